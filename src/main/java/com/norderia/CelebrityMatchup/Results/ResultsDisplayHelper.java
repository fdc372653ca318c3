/*
 * Drives the match result screen. The constructor sizes and places the fixed views as fractions of
 * Constants.ScreenWidth, and DisplayResults fills them from a FaceQuery, with the best match at
 * results index 0 and the rest in a ResultsGallery backed by ImageAdapter. onMatchInfoLoaded later
 * draws the average rating as stars. Clicking the best match picture or the centred gallery item
 * opens that result's web link, and the share button offers sites whose links carry the search id;
 * every browser launch goes through ExecuteWebPage. DisplayResults must run before any click or
 * onMatchInfoLoaded, since they read mMatch.
 */
package com.norderia.CelebrityMatchup.Results;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norderia.CelebrityMatchup.Constants;
import com.norderia.CelebrityMatchup.Network.FaceQuery;
import com.norderia.CelebrityMatchup.R;
import com.norderia.CelebrityMatchup.SoundControl;

import java.io.File;

public class ResultsDisplayHelper implements OnGallerySelectionChangedListener, View.OnTouchListener, AdapterView.OnItemClickListener, View.OnClickListener
{
	private static final String FACEBOOK = "http://www.facebook.com/sharer.php?u=http://www.celebmatch.example/NewMatch/match_results.jsp?searchid=";
	private static final String TWITTER = "http://twitter.com/home?status=http://www.celebmatch.example/NewMatch/match_results.jsp?searchid=";
	private static final String BUZZ = "http://www.google.com/reader/link?url=http://www.celebmatch.example/NewMatch/match_results.jsp?searchid=";
	private static final String MYSPACE = "http://www.myspace.com/Modules/PostTo/Pages/?u=http://www.celebmatch.example/NewMatch/match_results.jsp?searchid="; 

	/**
	 * Set by DisplayResults and null until then.
	 */
	public FaceQuery mMatch = null;
	
	private Activity mActivity;	
	private Gallery mGallery = null;
	/**
	 * The five rating star views, created only when the layout has LayoutRating; otherwise null,
	 * and DisplayResults skips the star reset.
	 */
	private ImageView[] mStars;
	private ImageView mShare = null;
	/**
	 * Set to true once a browser intent has been started; nothing in this class sets it back.
	 */
	public boolean mInWebPage;
	
	public ResultsDisplayHelper(Activity activity)
	{
		mActivity = activity;
		
		{
			// A third of the screen wide, with the height scaled by 48/43 in integer steps: a 480
			// pixel screen gives 160 by 178.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Constants.ScreenWidth/3, Constants.ScreenWidth/3*48/43);
			ImageView image = (ImageView)mActivity.findViewById(R.id.ImagePerson);
			image.setLayoutParams(params);
			image.setPadding(Constants.ScreenWidth/80, Constants.ScreenWidth/80, Constants.ScreenWidth/80, Constants.ScreenWidth/80);
		}
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Constants.ScreenWidth/3, Constants.ScreenWidth/3*48/43);
			ImageView image = (ImageView)mActivity.findViewById(R.id.ImageBestMatch);
			image.setLayoutParams(params);
			image.setPadding(Constants.ScreenWidth/80, Constants.ScreenWidth/80, Constants.ScreenWidth/80, Constants.ScreenWidth/80);
		}
		{
			ImageView image = (ImageView)mActivity.findViewById(R.id.ImageStripLeft);
			// AbsoluteLayout params take width, height, x and y; the left strip sits at x 0, a
			// quarter of the screen width down.
			image.setLayoutParams(new AbsoluteLayout.LayoutParams(Constants.ScreenWidth/10, Constants.ScreenWidth/10*55/43, 0, Constants.ScreenWidth/4));
		}
		{
			LinearLayout linear = (LinearLayout)mActivity.findViewById(R.id.LayoutOriginalPic);
			linear.setLayoutParams(new AbsoluteLayout.LayoutParams(Constants.ScreenWidth/3, AbsoluteLayout.LayoutParams.WRAP_CONTENT, Constants.ScreenWidth/10, 0));
		}
		{
			TextView bestMatch = (TextView)mActivity.findViewById(R.id.TextBestPercentage);
			// Example for a 420 pixel screen: 100 by 71 at x 160, y 84, with text one twelfth of
			// the width, 35 pixels.
			bestMatch.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(Constants.ScreenWidth/4.2), (int)(Constants.ScreenWidth/4.2*94/131), (int)(Constants.ScreenWidth*1.6/4.2), Constants.ScreenWidth/5));
			bestMatch.setTextSize(TypedValue.COMPLEX_UNIT_PX, Constants.ScreenWidth/12);
		}
		{
			LinearLayout bestLayout = (LinearLayout)mActivity.findViewById(R.id.LayoutBestMatch);
			bestLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(Constants.ScreenWidth/3, AbsoluteLayout.LayoutParams.WRAP_CONTENT, Constants.ScreenWidth*17/30, 0));
		}
		{
			ImageView image = (ImageView)mActivity.findViewById(R.id.ImageStripRight);
			image.setLayoutParams(new AbsoluteLayout.LayoutParams(Constants.ScreenWidth/10, Constants.ScreenWidth/10*55/43, Constants.ScreenWidth*9/10, Constants.ScreenWidth/4));
		}
		{
			TextView text = (TextView)mActivity.findViewById(R.id.TextBestMatch);
			// Indents the best match name by 14/30 of the screen width.
			text.setPadding(Constants.ScreenWidth*14/30, 0, 0, 0);
		}
		mShare = (ImageView)mActivity.findViewById(R.id.ImageShare);
		// The share button may be absent from the layout; onTouch makes the same null check.
		if ( mShare!=null ) 
		{
			mShare.setVisibility(View.VISIBLE);
			mShare.setOnTouchListener(this);
			mShare.setOnClickListener(this);
			mShare.setMaxWidth((int)(Constants.ScreenWidth/2.5));
			mShare.setMaxHeight((int)(Constants.ScreenWidth/7.5));
			mShare.setAdjustViewBounds(true);
		}
		if ( activity.findViewById(R.id.LayoutRating)!=null )
		{
			mStars = new ImageView[5];
			mStars[0] = (ImageView)activity.findViewById(R.id.ImageStar1);
			mStars[1] = (ImageView)activity.findViewById(R.id.ImageStar2);
			mStars[2] = (ImageView)activity.findViewById(R.id.ImageStar3);
			mStars[3] = (ImageView)activity.findViewById(R.id.ImageStar4);
			mStars[4] = (ImageView)activity.findViewById(R.id.ImageStar5);
		}
		
	 	mGallery = (Gallery) activity.findViewById(R.id.Gallery);
	 	// Only the gallery gets the touch listener here; the share button's listeners are set
	 	// above.
	 	mGallery.setOnTouchListener(this);
	}

	public void DisplayResults(FaceQuery match)
	{
		mMatch = match;
		
		//Display original image
		{
			ImageView imageView = (ImageView)mActivity.findViewById(R.id.ImagePerson);
			String image = mMatch.GetImageFile();
			if ( image!=null )
			{
				imageView.setImageURI(Uri.fromFile(new File(image)));
				// image failed to load from file system
				if(imageView.getDrawable() == null)
					imageView.setImageBitmap(BitmapFactory.decodeFile(image));
			}
			imageView.setAdjustViewBounds(true);
			imageView.refreshDrawableState();
		}
		
		{
			//Display best match image
			ImageView imageView = (ImageView)mActivity.findViewById(R.id.ImageBestMatch);
			// results.get(0) needs at least one result in the match.
			String image = mMatch.results.get(0).GetImageFile();
			if ( image!=null )
			{
				imageView.setImageURI(Uri.fromFile(new File(image)));
				// image failed to load from file system
				if(imageView.getDrawable() == null)
					imageView.setImageBitmap(BitmapFactory.decodeFile(image));
			}
			imageView.setAdjustViewBounds(true);
			imageView.refreshDrawableState();
			imageView.setOnClickListener(this);
		}
		
		{
			TextView textView = (TextView)mActivity.findViewById(R.id.TextBestPercentage);
			// Truncated like the gallery scores: 0.92 shows as 92%.
			textView.setText(((int)(mMatch.results.get(0).score*100))+"%");
		}
		
		{
			TextView textView = (TextView)mActivity.findViewById(R.id.TextBestMatch);
			textView.setText(mMatch.results.get(0).name);
		}
		
		if ( mStars!=null )
		{
			// Every star is switched off and the vote count set to 0 until onMatchInfoLoaded fills
			// them.
			for ( int curr=0; curr<5; curr++ )
				mStars[curr].setImageResource(R.drawable.star_off);
			TextView tv = (TextView)mActivity.findViewById(R.id.TextVotes);
			tv.setText("0");
		}

		ResultsGallery gallery = (ResultsGallery)mActivity.findViewById(R.id.Gallery);	
		// A new adapter on each call, so the previous match's gallery items are replaced.
		gallery.setAdapter(new ImageAdapter(mActivity, mMatch));		
		gallery.setOnGallerySelectionChangedListener(this); 
		gallery.setOnItemClickListener(this);
	}
	
	public void onMatchInfoLoaded()
	{
		// With no votes the stars and the 0 count set by DisplayResults remain.
		if ( mMatch.voteNum>0 )
		{
			float rate = (float)mMatch.voteSum/mMatch.voteNum;
			
			for ( int curr=0; curr<5; curr++ )
			{
				// Each star compares the average with its index: an average of 3.6 gives stars 0
				// to 2 fully on, star 3 half (0.6) and star 4 off (-0.4).
				if ( rate-curr<0.5 )
					mStars[curr].setImageResource(R.drawable.star_off);
				else if ( rate-curr<1 )
					mStars[curr].setImageResource(R.drawable.star_half);
				else
					mStars[curr].setImageResource(R.drawable.star_on);
			}
			
			TextView tv = (TextView)mActivity.findViewById(R.id.TextVotes);
			tv.setText(Integer.toString(mMatch.voteNum));
		}
	}
	
	public void onGallerySelectionChanged(int pos)
	{
	}
	
	public void onItemClick(AdapterView<?> adapter, View view, int index, long id)
	{
		// Only a click on the currently selected item opens its page; clicks on other items are
		// ignored here.
		if ( index==mGallery.getSelectedItemPosition() )
		{
			SoundControl.PlayClick();
			// Adding one maps the gallery position back to the results index.
			DisplayMoreInfo(index+1); //Note: the index 0 is best match
		}
	}
	
	public void onClick(View view) 
	{
		switch (view.getId()) 
		{
			case R.id.ImageBestMatch:
				SoundControl.PlayClick();
				DisplayMoreInfo(0);
				break;
				
			case R.id.ImageShare:
				SoundControl.PlayClick();
				Share();
				break;
		}
	}
	
    public boolean onTouch(View view, MotionEvent event) 
    {
    	//Turn to normal color
       	if ( event.getAction()==MotionEvent.ACTION_UP && mShare!=null )
	       	mShare.setImageResource(R.drawable.icon_share_reg);
       	
    	if ( view.getId()==R.id.ImageShare )
       	{
        	if ( event.getAction()==MotionEvent.ACTION_DOWN )
        	{
            	mShare.setImageResource(R.drawable.icon_share_over);
        	}
       	}
    		
        // Returning false leaves the event to the view's own handling, so the share button's click
        // listener still fires and the gallery still scrolls.
        return false;
    }
    
    private void DisplayMoreInfo(int index)
    {
       	ExecuteWebPage(mMatch.results.get(index).WebLinkNorderia);
    }
    
    public void Share()
    {
        // The order of these items must match the case numbers in the dialog listener below.
        final CharSequence[] items = {"Facebook", "Twitter", "Google Buzz", "MySpace"};
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Share on");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch ( item )
                {
                	case 0:
                        ExecuteWebPage(FACEBOOK+mMatch.searchId);
                        break;
                	case 1:
                        ExecuteWebPage(TWITTER+mMatch.searchId);
                        break;
                	case 2:
                        ExecuteWebPage(BUZZ+mMatch.searchId);
                        break;
                	case 3:
                        ExecuteWebPage(MYSPACE+mMatch.searchId);
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();

        alert.show();
    }
    
    private void ExecuteWebPage(String url)
    {
    	try
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        	// Starts the viewing activity in its own task.
        	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	mActivity.startActivity(i);
        	mInWebPage = true;
        }
        catch (Exception e)
        {
        	// When startActivity throws, for example when no app can open the URL, the message is
        	// shown through Constants.Error and mInWebPage is left unchanged.
        	Constants.Error(mActivity, e.getMessage());
        }
    }
}
