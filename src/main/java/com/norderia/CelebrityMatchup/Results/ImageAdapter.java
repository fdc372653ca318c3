/*
 * Feeds the results gallery with every match except the best one, which sits at index 0 of the
 * results list and is shown elsewhere on the screen. Each gallery item is a vertical column, built
 * anew on every getView call, holding the celebrity name, the picture in a pink frame and the
 * score as a percentage, all sized from the screen width. The constructor calls GetImageFile on
 * each remaining result before any item is drawn.
 */
package com.norderia.CelebrityMatchup.Results;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norderia.CelebrityMatchup.Constants;
import com.norderia.CelebrityMatchup.Network.FaceQuery;
import com.norderia.CelebrityMatchup.R;

import java.io.File;

public class ImageAdapter extends BaseAdapter
{
	/** The parent context */
	private Context _context;

	/** The images to showcase */
	private FaceQuery _data;

	/** The padding used for images in the gallery */
	private final static int IMAGE_PADDING = 4;

	public ImageAdapter(Context c, FaceQuery data)
	{
		_context = c;
		_data = data;
		
		// Starts at 1 to skip the best match, matching the offset applied in getView.
		for ( int curr=1; curr<data.results.size(); curr++ )
			data.results.get(curr).GetImageFile();
	}

	@Override
	public int getCount()
	{
		// One fewer than the result count because index 0 is skipped; for example, five results
		// give four gallery items.
		return _data.results.size()-1;
	}

	@Override
	public Object getItem(int pos)
	{
		// Returns the position itself; ResultsDisplayHelper turns it into a results index by
		// adding one.
		return pos;
	}

	@Override
	public long getItemId(int pos)
	{
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Example: gallery position 0 shows results.get(1).
		position++; //Skip the best match at index 0
		
		// convertView is never reused, so every call builds a new item.
		LinearLayout item = new LinearLayout(_context);
		item.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
		item.setOrientation(LinearLayout.VERTICAL);
		
		TextView label = new TextView(_context);
		label.setLayoutParams(new Gallery.LayoutParams(Constants.ScreenWidth/4, Constants.ScreenWidth/8));
		label.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
		label.setPadding(0, 0, 0, 2);
		label.setTextColor(_context.getResources().getColor(R.color.white));
		label.setTextSize(12);
		label.setText(_data.results.get(position).name);
		item.addView(label);
		
		// Display image
		ImageView iv = new ImageView(_context);
		// The 48/43 ratio is applied with integer division: a 480 pixel wide screen gives a 120 by
		// 133 picture.
		iv.setLayoutParams(new Gallery.LayoutParams(Constants.ScreenWidth/4, Constants.ScreenWidth/4*48/43));
		
		String image = _data.results.get(position).GetImageFile();
		if ( image!=null )
		{
			iv.setImageURI(Uri.fromFile(new File(image)));
			// image failed to load from file system
			// setImageURI can leave the drawable null, so the file is decoded directly as a second
			// try.
			if(iv.getDrawable() == null)
				iv.setImageBitmap(BitmapFactory.decodeFile(image));
		}

		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setPadding(IMAGE_PADDING, IMAGE_PADDING, IMAGE_PADDING, IMAGE_PADDING);
		iv.setBackgroundResource(R.drawable.frame_pink_small);
		
		item.addView(iv);
		
		label = new TextView(_context);
		label.setGravity(Gravity.CENTER);
		label.setPadding(0, 2, 0, 5);
		label.setLayoutParams(new Gallery.LayoutParams(Constants.ScreenWidth/4, Gallery.LayoutParams.WRAP_CONTENT));
		label.setTextColor(_context.getResources().getColor(R.color.pink));
		label.setTextSize(12);
		// The cast truncates, so a score of 0.876 shows as 87%.
		label.setText(((int)(_data.results.get(position).score*100))+"%");
		item.addView(label);
		
		return item;
	}
}
