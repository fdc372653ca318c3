/*
 * Builds the match result screen's comment list from views created in code, filling LayoutComments
 * with one block per comment followed by a separator image. DisplayComments rebuilds the whole
 * list from a FaceQuery, while AddComment appends a single block with no timestamp. Both then call
 * FillView, which keeps at most one padding view at the bottom so the comment background reaches
 * down to the ad. The header view may be absent from the layout, so its visibility is only set
 * when it exists.
 */
package com.norderia.CelebrityMatchup.Results;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norderia.CelebrityMatchup.Constants;
import com.norderia.CelebrityMatchup.MainActivity;
import com.norderia.CelebrityMatchup.Network.Comment;
import com.norderia.CelebrityMatchup.Network.FaceQuery;
import com.norderia.CelebrityMatchup.R;

import java.sql.Timestamp;

public class CommentsDisplayHelper
{
	private Activity mActivity;
	/**
	 * The padding view last added by FillView, or null; it is kept so the next fill can remove it
	 * before remeasuring.
	 */
	private View mFillView;
	
	public CommentsDisplayHelper(Activity activity)
	{
		mActivity = activity;
	}
	
	public void DisplayComments(FaceQuery match)
	{
		View header = mActivity.findViewById(R.id.LayoutCommentsHeader);
		if ( header!=null )
			header.setVisibility(match.comments.size()>0? View.VISIBLE: View.GONE);
		
		LinearLayout layComments =  (LinearLayout)mActivity.findViewById(R.id.LayoutComments);
		layComments.removeAllViews();
		
		// removeAllViews has already detached the old padding view, so the reference is dropped
		// rather than removed a second time.
		mFillView = null;
		for ( Comment comment: match.comments )
			DisplayComment(layComments, comment.name, comment.timestamp, comment.comment);
		// Padding is added when there are comments, or when the layout has no header at all; with
		// a header and no comments the list stays empty.
		if ( header==null || match.comments.size()!=0 ) FillView(layComments);
	}
		
	private void FillView(LinearLayout layComments)
	{
		//Pad the comments so they reach the bottom of the screen, above the ad
		if ( mFillView!=null ) layComments.removeView(mFillView);
		mFillView = null;
		// measure(0, 0) passes UNSPECIFIED specs, so the measured height is the natural height of
		// the comment blocks, without the padding view removed above.
		layComments.measure(0, 0);
		int[] coord = new int[2];
		layComments.getLocationOnScreen(coord);
		
		// Example: screen height 800, list top at 500, content 200 and ad 50 leave 50 pixels of
		// padding; a result of zero or less adds no view.
		int remainingSpace = Constants.ScreenHeight - coord[1] - layComments.getMeasuredHeight() - MainActivity.instance.getAdHeight();
		if ( remainingSpace>0 )
		{
			mFillView = new View(mActivity);
			mFillView.setMinimumHeight(remainingSpace);
			mFillView.setBackgroundColor(mActivity.getResources().getColor(R.color.comments_bg));
			layComments.addView(mFillView);
		}
	}
	
	private void DisplayComment(LinearLayout layComments, String name, Timestamp ts, String comment)
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout layComment = new LinearLayout(mActivity);
		layComment.setLayoutParams(params);
		layComment.setOrientation(LinearLayout.VERTICAL);
		layComment.setPadding(0, 5, 0, 5);
		{
			LinearLayout layInfo = new LinearLayout(mActivity);
			layInfo.setLayoutParams(params);
			layInfo.setOrientation(LinearLayout.HORIZONTAL);
			{
				TextView label = new TextView(mActivity); 
				label.setPadding(0, 0, 30, 0); 
				label.setMinWidth(Constants.ScreenWidth/3);
				label.setTextColor(mActivity.getResources().getColor(R.color.pink));
				label.setTextSize(14);
				label.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				label.setText(name); 
				layInfo.addView(label);
			}
			{
				TextView label = new TextView(mActivity); 
				label.setTextColor(mActivity.getResources().getColor(R.color.gray));
				label.setTextSize(12);
				// A null timestamp marks a comment added locally through AddComment, which has no
				// server time.
				label.setText(ts==null? "just now": ts.toLocaleString());
				layInfo.addView(label);
			}
			layComment.addView(layInfo);
		}	
		{
			TextView label = new TextView(mActivity); 
			label.setPadding(0, 10, 0, 5); 
			label.setTextColor(mActivity.getResources().getColor(R.color.black));
			label.setTextSize(12);
			label.setSingleLine(false);
			label.setText(comment);
			layComment.addView(label);
		}
		// Each comment adds two children to the list, the block and the separator below it.
		layComments.addView(layComment, params);
		
		{
			ImageView image = new ImageView(mActivity);
			image.setImageResource(R.drawable.comments_separator);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			layComments.addView(image, params);
		}
	}

	public void AddComment(String name, String comment)
	{
		View header = mActivity.findViewById(R.id.LayoutCommentsHeader);
		if ( header!=null )
			header.setVisibility(View.VISIBLE);
		LinearLayout layComments =  (LinearLayout)mActivity.findViewById(R.id.LayoutComments);
		// Appended after the existing blocks; FillView then removes the old padding view and
		// recomputes it, so the padding always stays last.
		DisplayComment(layComments, name, null, comment);
		FillView(layComments);
	}
}
