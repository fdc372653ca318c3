/*
 * Shows the saved look-alike matches as a list and, when a row is tapped, one match's details on
 * the same screen, switching visibility between the history scroll view and the match layout.
 * onResume rebuilds the list from DAL.GetMatches() and starts a background load of unread-comment
 * counts. Tapping a row hands its FaceQuery to the results and comments helpers and starts a
 * MatchInfoLoaderThread. Worker threads report back only through mHandler, so every UI and DAL
 * update after network work runs on the main thread. mDisplayingResults decides which view, menu
 * titles and back-key behaviour apply, and menu items are addressed by position.
 */
package com.norderia.CelebrityMatchup.History;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norderia.CelebrityMatchup.Constants;
import com.norderia.CelebrityMatchup.MainActivity;
import com.norderia.CelebrityMatchup.Network.DAL;
import com.norderia.CelebrityMatchup.Network.FaceQuery;
import com.norderia.CelebrityMatchup.R;
import com.norderia.CelebrityMatchup.Results.CommentsDisplayHelper;
import com.norderia.CelebrityMatchup.Results.DeleteMatchThread;
import com.norderia.CelebrityMatchup.Results.ResultsDisplayHelper;
import com.norderia.CelebrityMatchup.SoundControl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class HistoryActivity extends Activity implements OnClickListener
{
	/**
	 * Default pixel sizes, shared by all instances because they are static; onCreate overwrites
	 * all four with values derived from the screen width.
	 */
	private static int IMAGE_WIDTH = 107;
	private static int IMAGE_HEIGHT = 120;
	private static int IMAGE_PADDING = 5;
	private static int IMAGE_MARGIN = 10;
	
	private ScrollView mScrollView = null;
	private ResultsDisplayHelper mResultsDisplay = null;
	private CommentsDisplayHelper mCommentsDisplayHelper; 
	private Menu mMenu;
	/**
	 * True while the single-match view is visible; the menu titles, the back key and onResume all
	 * branch on it.
	 */
	private boolean mDisplayingResults = false;  
	private MatchInfoLoaderThread mMatchInfoThread;
	private DeleteMatchThread mDeleteThread;
	/**
	 * Incremented before each delete, so each delete gets its own managed ProgressDialog from
	 * onCreateDialog; the same value is passed to dismissDialog when the delete thread reports
	 * back.
	 */
	private int mDialogID = 0;
	private CommentsInfoLoaderThread mCommentsInfoThread;
	/**
	 * One badge per row, in the order of DAL.GetMatches(); UpdateUnreadComments pairs badges with
	 * matches by index.
	 */
	private ArrayList<TextView> mUnreadCommentsViews = new ArrayList<TextView>(); 
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
          
        // Example: on a 480-pixel-wide screen the thumbnail is 96 wide and 96*48/43 = 107 high
        // after integer division, with padding 5 and margin 10.
        IMAGE_WIDTH = Constants.ScreenWidth / 5;
        IMAGE_HEIGHT = IMAGE_WIDTH * 48 / 43;

        IMAGE_PADDING = Constants.ScreenWidth / 96;
        IMAGE_MARGIN = Constants.ScreenWidth / 48;
        
        mScrollView = (ScrollView)findViewById(R.id.ScrollViewHistory);
        mResultsDisplay = new ResultsDisplayHelper(this);
        mCommentsDisplayHelper = new CommentsDisplayHelper(this);
    }

	/**
	 * Every id gets the same progress dialog, which cannot be cancelled, so the user cannot
	 * dismiss it while a delete runs; onMatchDeleted or onMatchNotDeleted closes it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Deleting Match...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		return progressDialog;
	}

	@Override
	protected void onResume() 
	{
		// When coming back with a match open, the screen returns to the list unless the results
		// helper set mInWebPage on leaving for a web page, in which case the match stays open. The
		// flag is then reset.
		if ( mDisplayingResults && mResultsDisplay.mInWebPage == false)
			ReturnToHistoryView();
		
		mResultsDisplay.mInWebPage = false;
		
		// The counts arrive later through mHandler, after this method returns, so
		// LoadHistoryLayout has already created the badges they fill.
		UpdateCommentsInfo();
		LoadHistoryLayout();
		
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// For MatchInfoLoaderThread, Cancel only sets a flag that is checked between attempts, so
		// a request already in progress still completes.
		if ( mMatchInfoThread != null)
		{
			mMatchInfoThread.Cancel();
		}
		
		if ( mCommentsInfoThread != null)
		{
			mCommentsInfoThread.Cancel();
		}
		
		super.onPause();
	}
	
	private void UpdateCommentsInfo()
	{
		// A new load starts only when none is running; onCommentsInfoLoaded nulls the reference
		// when it finishes. Example: with three saved matches, searchIDs holds their three search
		// ids in list order.
		if ( mCommentsInfoThread == null ||
			mCommentsInfoThread.isAlive() == false)
		{
			int i = 0;
			long [] searchIDs = new long [ DAL.GetMatches().size()];
			for ( FaceQuery match :  DAL.GetMatches())
			{
				searchIDs[i++] = match.searchId; 
			}
			
			mCommentsInfoThread =  new CommentsInfoLoaderThread(mHandler, searchIDs);
			mCommentsInfoThread.start();
		}
	}
	
    /**
     * Rebuilds the whole list each time. The bottom margin equal to the ad height keeps the last
     * row clear of the ad.
     */
    private void LoadHistoryLayout()
    {
		MarginLayoutParams params = new MarginLayoutParams(
				LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT);
		
		params.bottomMargin = MainActivity.instance.getAdHeight();
		
		mScrollView.setLayoutParams(
				new LinearLayout.LayoutParams(params));
    	
    	// Badges are recreated with the rows, so the old references are dropped to keep badge i
    	// matched to match i.
    	mUnreadCommentsViews.clear();
    	
    	LinearLayout layout = (LinearLayout)findViewById(R.id.LayoutHistory);
    	layout.removeAllViews();
    	
    	// Each row is a FrameLayout that stacks a stretched separator under a horizontal strip:
    	// texts, user photo, top result photo, then score and name. Each match is expected to have
    	// at least one result, because results.get(0) supplies the second image, the score and the
    	// name. The row's tag carries the FaceQuery for onClick.
    	for ( FaceQuery match : DAL.GetMatches())
    	{
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			
			FrameLayout item = new FrameLayout(this);
			
			ImageView v = new ImageView(this);
			v.setImageResource(R.drawable.separator);
			v.setScaleType(ScaleType.FIT_XY);
			item.addView(v, imageParams);
			

			LinearLayout hItem = new LinearLayout(this);
			hItem.setOrientation(LinearLayout.HORIZONTAL);
			hItem.setGravity(Gravity.CENTER_VERTICAL);
			
			AddLeftTexts(hItem, match);
			
	    	AddImage(hItem, 
	    			match.GetImageFile(), 
	    			R.drawable.frame_gray_small,
	    			true); // Original Image
	    	
	    	//Show first similar person's image.
	    	AddImage(hItem, 
	    			match.results.get(0).GetImageFile(),
	    			R.drawable.frame_pink_small,
	    			false); // Result Image
	    	
			AddRightTexts(hItem, match);
			
			item.setOnClickListener(this);
			item.setTag(match);
			
			item.addView(hItem, imageParams);
			
			layout.addView(item, imageParams);
    	}
    }
    
    /**
     * Weight 1 makes this column and the right-hand column split the width left after the
     * fixed-size images.
     */
    private void AddLeftTexts(
    		LinearLayout item,
    		FaceQuery match)
    {
		LinearLayout vItem = new LinearLayout(this);
		vItem.setOrientation(LinearLayout.VERTICAL);
		vItem.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		
		TextView textView = new TextView(this);
		textView.setGravity(Gravity.RIGHT);
		textView.setTextColor(getResources().getColor(R.color.gray));
		textView.setTextSize(12);
		
		// Uses the device's short date format for the match timestamp.
		textView.setText(
				DateFormat.getDateFormat(this).format(match.timestamp));		
		vItem.addView(textView);
		
		textView = new TextView(this);
		textView.setGravity(Gravity.RIGHT);
		textView.setTextColor(getResources().getColor(R.color.white));
		textView.setTextSize(14);
		
		textView.setText(R.string.your_photo);
		vItem.addView(textView);
		
		textView = new TextView(this);
		textView.setLayoutParams( new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		textView.setGravity(Gravity.RIGHT);

		textView.setBackgroundResource(R.drawable.rounded_pink_box);
		textView.setTextColor(getResources().getColor(R.color.white));
		textView.setTextSize(12);
		textView.setPadding(5, 0, 5, 0); // Only for left and right padding
		// INVISIBLE rather than GONE keeps the badge's space, so rows do not shift when the counts
		// arrive.
		textView.setVisibility(View.INVISIBLE);
		
		vItem.addView(textView);
		
		// Added in row order; this is the list UpdateUnreadComments walks.
		mUnreadCommentsViews.add(textView);

		LinearLayout.LayoutParams params = new LinearLayout
				.LayoutParams(
						LayoutParams.FILL_PARENT, 
						LayoutParams.WRAP_CONTENT);
		
		params.weight = 1f;
		
		item.addView(vItem, 
				params);
    }
    
    private void AddImage(
    		LinearLayout item,
    		String imageURI, 
    		int frameResource,
    		boolean leftSpace)
    {
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
				IMAGE_WIDTH,
				IMAGE_HEIGHT);

		imageParams.leftMargin = IMAGE_MARGIN;
		// The first image gets no right margin, so the two images are one margin apart rather than
		// two. Example with margin 10: the left image has 10 on its left and 0 on its right, and
		// the right image has 10 on both sides, which leaves a 10-pixel gap.
		imageParams.rightMargin = leftSpace ? 0 : IMAGE_MARGIN;
		imageParams.topMargin = IMAGE_MARGIN;
		imageParams.bottomMargin = IMAGE_MARGIN;

		ImageView imageView = new ImageView(this);
		
		imageView.setPadding(IMAGE_PADDING, IMAGE_PADDING, IMAGE_PADDING, IMAGE_PADDING);
		
		imageView.setScaleType(ScaleType.CENTER_CROP);
		
   		//sets the frame drawable
		imageView.setBackgroundResource(frameResource);
    	
    	// With a null path only the frame background is shown.
    	if ( imageURI != null )
    	{
    		imageView.setImageURI(Uri.fromFile(new File(imageURI)));
    		
    		// When setImageURI leaves no drawable, the file is decoded directly as a second
    		// attempt.
    		if ( imageView.getDrawable() == null )
    		{
    			imageView.setImageBitmap(BitmapFactory.decodeFile(imageURI));
    		}
    	}
		
		item.addView(imageView, imageParams);
    }
    
    private void AddRightTexts(
    				LinearLayout item,
    				FaceQuery match)
    {
		LinearLayout vItem = new LinearLayout(this);
		vItem.setOrientation(LinearLayout.VERTICAL);
		
		// ***** Percentage
		LinearLayout hItem = new LinearLayout(this);
		hItem.setOrientation(LinearLayout.HORIZONTAL);
		
		TextView textView = new TextView(this);
		textView.setTextColor(getResources().getColor(R.color.white));
		textView.setTextSize(18);
		textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		
		// The score is scaled and truncated to a whole percent: 0.876 becomes 87%.
		textView.setText(((int)(match.results.get(0).score * 100)) + "%");
		hItem.addView(textView);
		
		textView = new TextView(this);
		textView.setTextColor(getResources().getColor(R.color.white));
		textView.setTextSize(12);
		
		textView.setText(" Match");
		hItem.addView(textView);
		
		vItem.addView(hItem);
		
		textView = new TextView(this);
		textView.setTextColor(getResources().getColor(R.color.pink));
		textView.setTextSize(14);
		
		textView.setText(match.results.get(0).name);
		vItem.addView(textView);

		LinearLayout.LayoutParams params = new LinearLayout
			.LayoutParams(
					LayoutParams.FILL_PARENT, 
					LayoutParams.WRAP_CONTENT);
		
		params.weight = 1f;
		
		item.addView(vItem, params);
    }
    
    /**
     * Walks the matches and badges together by index, so it relies on the badge list built by
     * LoadHistoryLayout for the same matches. A count of zero or less hides the badge.
     */
    private void UpdateUnreadComments()
    {
    	int i=0;
    	
    	for ( FaceQuery match : DAL.GetMatches())
    	{
    		TextView tv = mUnreadCommentsViews.get(i++);
    		
    		if ( match.unreadComments > 0)
    		{
    			tv.setText(Integer.toString(match.unreadComments));
    			tv.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			tv.setVisibility(View.INVISIBLE);
    		}
    	}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Kept so onClick and ReturnToHistoryView can change the items later, when the view
		// switches.
		mMenu = menu;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		
		// Item 0 is shown only while a match is open; item 1 serves as either delete-match or
		// clear-history depending on the view.
		if ( mDisplayingResults)
		{
			menu.getItem(0).setVisible(true);
			menu.getItem(1).setTitle(
				getResources().getText(R.string.delete_match));
		}
		else
		{
			menu.getItem(0).setVisible(false);
			menu.getItem(1).setTitle(
				getResources().getText(R.string.clear_history));
		}
		
		SoundControl.RegisterSoundMenuItem(
			this, 
			menu.getItem(2));
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
        {
        	case R.id.share:
        		mResultsDisplay.Share();
        		break;
        		
			case R.id.delete:
				onDeleteClicked();
				break;
				
			case R.id.sounds:
				SoundControl.ToggleSounds(this);
				break;
        }
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * With a match open, deletion goes to the server on a DeleteMatchThread behind the progress
	 * dialog, and the local copy is removed only on success. On the list, history is cleared
	 * locally at once and the list is rebuilt. "No" only closes the alert.
	 */
	private void onDeleteClicked()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(HistoryActivity.this);
		
		if ( mDisplayingResults )
		{
			alert.setTitle("Delete Match");
			alert.setMessage("Wow, delete this match forever??");
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					SoundControl.PlayClick();
					// The dialog is shown before the thread starts, so mDialogID already holds the
					// id that the completion handlers dismiss.
					showDialog(++mDialogID);
					mDeleteThread = new DeleteMatchThread(mHandler, mResultsDisplay.mMatch.searchId);
					mDeleteThread.start();
				}
			});
		}
		else
		{
			alert.setTitle("Clear History");
			alert.setMessage("Are you sure you wish to clear your look-alikes history?");
			
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					SoundControl.PlayClick();
					DAL.ClearHistory();
					LoadHistoryLayout();
				}
			});
		}
		
		alert.setNegativeButton("No", null); 
		alert.show();
	}
	
	@Override
	public void onClick(View v) 
	{
		// The tag was set in LoadHistoryLayout.
		FaceQuery match = (FaceQuery)v.getTag();
		
		SoundControl.PlayClick();
		
		SwitchViews(R.id.ScrollViewHistory, R.id.LayoutShowMatch);
		
		mResultsDisplay.DisplayResults(match);
		mCommentsDisplayHelper.DisplayComments(match);
		
		mDisplayingResults = true;
		
	    TextView textView = (TextView)findViewById(R.id.TextComments);
	    // Shows the comment count already stored; onMatchInfoLoaded refreshes it after the server
	    // reply.
	    textView.setText("(" + match.comments.size() + ")");
	    
	    MainActivity.instance.HideAd();
	    
	    if ( mMenu != null)
	    {
	    	mMenu.getItem(0).setVisible(true);
	    	mMenu.getItem(1).setTitle(
				getResources().getText(R.string.delete_match));
	    }
			
	    // A loader still running for an earlier match is cancelled, so that its reply is not
	    // taken for this one.
	    if ( mMatchInfoThread != null)
	    	mMatchInfoThread.Cancel();
	    mMatchInfoThread = new MatchInfoLoaderThread(mHandler, match);
	    mMatchInfoThread.start();
	}

	/**
	 * Stores the counts in DAL, refreshes the badges and clears the reference so
	 * UpdateCommentsInfo can start another load.
	 */
	private void onCommentsInfoLoaded(HashMap<Long, Integer> commentsInfo)
	{
		DAL.UpdateUnreadComments(commentsInfo);
		UpdateUnreadComments();
		mCommentsInfoThread = null;
	}
	
	/**
	 * Runs on the main thread after the thread has updated the match through
	 * ServerConnection.UpdateMatch. It redraws the results and comments, then zeroes the match's
	 * unread count; the badge shows this when Back calls UpdateUnreadComments.
	 */
	private void onMatchInfoLoaded()
	{
		mResultsDisplay.onMatchInfoLoaded();
		mCommentsDisplayHelper.DisplayComments(
				mResultsDisplay.mMatch);

	    TextView textView = (TextView)findViewById(R.id.TextComments);
	    textView.setText("(" + mResultsDisplay.mMatch.comments.size() + ")");
	    
	    DAL.ZeroUnreadComments(mResultsDisplay.mMatch);
		
		mMatchInfoThread = null;
	}

	private void onMatchDeleted()
	{
		// Local removal happens only after the server confirms the delete; the list is then
		// rebuilt without the match.
		DAL.DeleteMatch(mResultsDisplay.mMatch);
		
		dismissDialog(mDialogID);
		
		ReturnToHistoryView();
		LoadHistoryLayout();
		UpdateUnreadComments();
	}
	
	private void onMatchNotDeleted()
	{
		dismissDialog(mDialogID);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.conn_error_title);
		alert.setMessage(R.string.conn_error_msg);
		alert.setPositiveButton("OK", null); 
		alert.show();
	}	
	
	/**
	 * Worker threads post here with msg.what set to a resource id. Because the handler is created
	 * with the activity on the main thread, these callbacks run on the UI thread. Unknown ids are
	 * ignored.
	 */
	Handler mHandler = new Handler() 
	{
        @Override 
        public void handleMessage(Message msg) 
        {
        	switch ( msg.what)
        	{
	        	case R.id.match_info_loaded:
	        		onMatchInfoLoaded();
	        		break;
	        		
	        	case R.id.match_deleted:
	        		onMatchDeleted();
	        		break;

	        	case R.id.match_not_deleted:
	        		onMatchNotDeleted();
	        		break;
	
	        	case R.id.comments_info_loaded:
	        		onCommentsInfoLoaded((HashMap<Long, Integer>)msg.obj);
	        		break;
            }
        }
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = true;
		
		// While a delete is running every key is consumed, so Back cannot leave the screen in the
		// middle of a delete.
		if ( mDeleteThread != null && mDeleteThread.isAlive())
		{
			//Avoid cancel the operation
			result = true;
		}
		else if ( keyCode == KeyEvent.KEYCODE_BACK && mDisplayingResults)
		{
			// Back with a match open returns to the list and refreshes the badges, picking up any
			// count zeroed in onMatchInfoLoaded.
			ReturnToHistoryView();
			UpdateUnreadComments();
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	private void ReturnToHistoryView()
	{
		SwitchViews(R.id.LayoutShowMatch, R.id.ScrollViewHistory);
		mDisplayingResults = false;
		MainActivity.instance.ShowAd();
		
		if ( mMenu != null)
		{
			mMenu.getItem(0).setVisible(false);
			mMenu.getItem(1).setTitle(getResources().getText(R.string.clear_history));
		}
	}
	
	private void SwitchViews(int fromViewId, int toViewId)
	{
		// GONE, so the hidden view takes no layout space.
		findViewById(fromViewId).setVisibility(View.GONE);
		findViewById(toViewId).setVisibility(View.VISIBLE);
    }	
}
