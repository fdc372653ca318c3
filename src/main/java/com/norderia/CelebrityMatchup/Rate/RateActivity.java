/*
 * Screen that shows one face-to-celebrity match and lets the user rate it with five stars and add
 * a comment. onResume resets the match id and calls GetNewRating, which shows the loading dialog
 * and starts a RateThread. The thread posts rate_loaded or rate_failed to mHandler on the UI
 * thread, which either fills the views or shows an error. The stars and any confirmed comment for
 * the current match are sent with the request that loads the next match. Cancelling the loading
 * dialog flags the thread and keeps a non-cancelable "Canceling..." dialog until the thread
 * reports back.
 */
package com.norderia.CelebrityMatchup.Rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norderia.CelebrityMatchup.Constants;
import com.norderia.CelebrityMatchup.MainActivity;
import com.norderia.CelebrityMatchup.Network.DAL;
import com.norderia.CelebrityMatchup.Network.FaceQuery;
import com.norderia.CelebrityMatchup.Network.FaceResult;
import com.norderia.CelebrityMatchup.R;
import com.norderia.CelebrityMatchup.Results.CommentsDisplayHelper;
import com.norderia.CelebrityMatchup.SoundControl;

public class RateActivity extends Activity implements View.OnTouchListener,
				View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
	/**
	 * Ids for showDialog and removeDialog. onCreateDialog builds the comment dialog for 1 and the
	 * loading dialog for any other id.
	 */
	private static final int COMMENT_DIALOG_ID      = 1;
	private static final int LOAD_RATE_DIALOG_ID    = 2;	
	    
	/**
	 * Progress dialog most recently built by onCreateDialog. onCancel switches it to a
	 * non-cancelable "Canceling..." state.
	 */
	private ProgressDialog         mLoadingDialog;
	/**
	 * Worker for the current request. It is set back to null once its result or failure has been
	 * handled, and GetNewRating starts a new one only when none is alive.
	 */
	private RateThread             mRateThread;
	private CommentsDisplayHelper  mCommentsDisplayHelper;
	private ImageView[]            mStars;
	private EditText               mTextName;
	private EditText               mTextComment;
	/**
	 * Number of lit stars, from 0 to 5. It is recounted on each touch of the star row, reset to 0
	 * after each load, and sent with the next request.
	 */
	private int                    mCurrentRating = 0;
	private int                    mNumOfComments;
	/**
	 * Id of the match on screen. 0 means none is loaded, so the next thread only fetches a match
	 * and submits no rating.
	 */
	private long                   mSearchId = 0;
	private boolean                mFirstInteraction = true;
	private boolean                mShowAd = true;
	/**
	 * When true, the comment button does nothing. It starts true so no comment can be opened
	 * before a match loads, is cleared on each load, and is set again by OK in the comment dialog.
	 */
	private boolean                mCommentAdded = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate);
		
		ScrollView scroll = (ScrollView)findViewById(R.id.LayoutRate);		
		scroll.setOnTouchListener(this);
		// Bottom margin equal to the ad height keeps the ad from covering the end of the scrolling
		// content.
		ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		marginParams.bottomMargin = MainActivity.instance.getAdHeight();		
		scroll.setLayoutParams(new LinearLayout.LayoutParams(marginParams));
				
		LinearLayout stars = (LinearLayout)findViewById(R.id.LayoutStars);		
		stars.setOnTouchListener(this);
		// The empty listener makes the star row clickable. A clickable view consumes ACTION_DOWN,
		// so it keeps receiving the move events of a drag across the stars.
		stars.setOnClickListener(new View.OnClickListener()
			{ public void onClick(View v)	{ } });
		
		// Images are two fifths of the screen width, with a 43:48 width-to-height ratio. For
		// example, a 480 px screen gives 192 x 214 px images with 9 px padding.
		int width = (int)(Constants.ScreenWidth/2.5);
		int height = (int)(Constants.ScreenWidth/2.5*48.0/43.0);		
		
		ImageView img = (ImageView)findViewById(R.id.ImagePerson);
		LinearLayout.LayoutParams params = 
				new LinearLayout.LayoutParams(width,height);
		img.setLayoutParams(params);
		img.setPadding(
				Constants.ScreenWidth/50, 
				Constants.ScreenWidth/50, 
				Constants.ScreenWidth/50, 
				Constants.ScreenWidth/50);
		
		img = (ImageView)findViewById(R.id.ImageCeleb);
		params = new LinearLayout.LayoutParams(width,height);
		img.setLayoutParams(params);
		img.setPadding(
				Constants.ScreenWidth/50, 
				Constants.ScreenWidth/50, 
				Constants.ScreenWidth/50, 
				Constants.ScreenWidth/50);
		
		// Stars are stored left to right, and onTouch counts how many of them lie left of the
		// touch.
		mStars = new ImageView[5];
		mStars[0] = (ImageView)findViewById(R.id.ImageStar1);
		mStars[1] = (ImageView)findViewById(R.id.ImageStar2);
		mStars[2] = (ImageView)findViewById(R.id.ImageStar3);
		mStars[3] = (ImageView)findViewById(R.id.ImageStar4);
		mStars[4] = (ImageView)findViewById(R.id.ImageStar5);
		
		img = (ImageView)findViewById(R.id.ImageRate);
		img.setOnClickListener(this);
		img.setOnTouchListener(this);
		
		img = (ImageView)findViewById(R.id.ImageComment);
		img.setOnClickListener(this);
		img.setOnTouchListener(this);
		
		TextView text = (TextView)findViewById(R.id.TextAddComment);
		text.setOnClickListener(this);
		text.setOnTouchListener(this);
		
		mCommentsDisplayHelper = new CommentsDisplayHelper(this);
		
    // A tall screen (width/height below 0.66, e.g. 480x800 = 0.6) keeps the ad. A wider one (e.g.
    // 480x640 = 0.75) hides it.
    if ((float)Constants.ScreenWidth / Constants.ScreenHeight < 0.66f)
      mShowAd = true;
    else
      mShowAd = false;
		
		if (!mShowAd)
			MainActivity.instance.HideAd();
	}
	
	
	@Override
  public boolean onCreateOptionsMenu(Menu menu) 
	{
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu, menu);
    // Only the third menu item, the sound toggle, stays visible.
    menu.getItem(0).setVisible(false);
    menu.getItem(1).setVisible(false);
    SoundControl.RegisterSoundMenuItem(this, menu.getItem(2));
    return super.onCreateOptionsMenu(menu);
  }
	
	
	@Override
  public boolean onOptionsItemSelected(MenuItem item) 
	{   
     // Any selection toggles sound, because the sound item is the only visible one.
     SoundControl.ToggleSounds(this);
     return super.onOptionsItemSelected(item);
  }
	
	
	@Override
	protected void onResume()
	{
	  super.onResume();
	  // With the id reset, the first request after a resume fetches a fresh match without
	  // submitting a rating or comment for the one shown before.
	  mSearchId = 0;
	  GetNewRating();
	}
	

	@Override
  protected void onPause()
  {
    // Removing rather than dismissing makes onCreateDialog rebuild both dialogs on their next
    // show. The loading dialog then picks up the thread's cancel state, and the comment dialog
    // picks up the saved name.
    removeDialog(LOAD_RATE_DIALOG_ID);
    removeDialog(COMMENT_DIALOG_ID);
    super.onPause();
  }
	
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	  Dialog dialog = null;
	  
	  if (id == COMMENT_DIALOG_ID)
	   {
	     LayoutInflater inflater = LayoutInflater.from(this);
       View textEntryView = inflater.inflate(R.layout.comment_dialog, null);
                             
       // These fields outlive the dialog. The OK handler and GetNewRating read them after the
       // dialog closes.
       mTextName = (EditText) textEntryView.findViewById(R.id.EditName);
       mTextComment = (EditText) textEntryView.findViewById(R.id.EditComment);
       
       String savedName = DAL.GetUserName();
       // A stored name is prefilled, and focus moves straight to the comment field.
       if (!savedName.equals(""))
       {
         mTextName.setText(savedName);
         mTextComment.requestFocus();
       }
       
       dialog = new AlertDialog.Builder(this).setTitle(R.string.add_comment)
           .setView(textEntryView)
           .setPositiveButton("OK", this)
           .setNegativeButton("Cancel", this)
           .create();
	   }
	  else
	   {
	    mLoadingDialog = new ProgressDialog(this);	    
	    // If the dialog is rebuilt while a cancelled thread is still running, for instance after a
	    // pause, it stays in the canceling state so it cannot be cancelled twice.
	    if (mRateThread != null && mRateThread.IsCanceling())	    	
	    {
	      mLoadingDialog.setCancelable(false);
	      mLoadingDialog.setMessage("Canceling...");	    	
	    }
	    else
	    {
	      mLoadingDialog.setCancelable(true);
	      mLoadingDialog.setMessage("Loading Match...");
	    }
	    mLoadingDialog.setIndeterminate(true);	    
	    mLoadingDialog.setOnCancelListener(this);
	    dialog = mLoadingDialog;
	  }
		
	  return dialog;
	}
	
	
	public void onCancel(DialogInterface dialog)
  {
	  // Cancelling dismisses the dialog, so it is shown again in the canceling state. The thread
	  // reports failure with arg1 0, which onRateFailed treats as silent.
	  mRateThread.Cancel();
	  mLoadingDialog.setCancelable(false);
	  mLoadingDialog.setMessage("Canceling...");
	  mLoadingDialog.show();
  }
	

	public void onClick(View v) 
	{
	  switch (v.getId())
	  {
	    case R.id.ImageRate:
	    	SoundControl.PlayClick();
	    	// Submits the current stars and any confirmed comment, then loads the next match.
	    	GetNewRating();
	    	break;

      case R.id.ImageComment:
      case R.id.TextAddComment:
        // Only one comment is allowed per match, until the next load clears the flag.
        if (!mCommentAdded)
      	{
      	  SoundControl.PlayClick();
      	  showDialog(COMMENT_DIALOG_ID);
      	}
        break;
	  }		
	}
	
		
	public boolean onTouch(View view, MotionEvent event) 
	{
	  // Any ACTION_UP restores the normal button images; the comment image shows as disabled once
	  // a comment was added. Other actions are handled per view.
	  if (event.getAction() == MotionEvent.ACTION_UP)
	  {
	    ImageView img = (ImageView)findViewById(R.id.ImageRate);
    	img.setImageResource(R.drawable.icon_rate_reg);
    	
    	img = (ImageView)findViewById(R.id.ImageComment);
    	img.setImageResource(mCommentAdded ? 
    			R.drawable.icon_comment_disabled : 
    			R.drawable.icon_comment_reg);
	  }
	  else
	  {
  		switch (view.getId())
  		{
  	    case R.id.LayoutStars:    	    	
  	    	// A star lights once the touch is at least a quarter of a star width past its left
  	    	// edge. For example, with 40 px stars at 0, 40, 80, 120 and 160, a touch at x=95 gives
  	    	// starX 85, so three stars light and the rating is 3.
  	    	float starX = event.getX() - mStars[0].getWidth()/4;
  	    	mCurrentRating = 0;
  		    for (int i = 0; i < 5; i++)
  		    {
  		    	if (mStars[i].getLeft() > starX)
  		    		mStars[i].setImageResource(R.drawable.star_off);
  		    	else
  		    	{
  		    		mStars[i].setImageResource(R.drawable.star_on);
  		    	  mCurrentRating++;
  		    	}
  		    }
  	      break;
  	    case R.id.ImageRate:    	    	
  	    	// Only the press shows the highlighted image. Moves leave it unchanged, and the
  	    	// release resets it above.
  	    	if (event.getAction() == MotionEvent.ACTION_DOWN)
  	    		((ImageView) view).setImageResource(R.drawable.icon_rate_over);
  	      break;
  	    case R.id.ImageComment:
  	    case R.id.TextAddComment:
  	    	if (event.getAction() == MotionEvent.ACTION_DOWN && !mCommentAdded)
  	    	{
  	    		ImageView img = (ImageView)findViewById(R.id.ImageComment);
  	    		img.setImageResource(R.drawable.icon_comment_over);
  	    	}
  	      break;  	    
  		}
	  }
		// Returning false lets the view's own handling continue, so onClick still fires.
		return false;
	}
	
	
	@Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // ignore key presses while thread is running
    if (mRateThread != null && mRateThread.isAlive())
      return true;
    return super.onKeyDown(keyCode, event);
  }
	
	
	private void GetNewRating()
  {
    // The dialog is shown even when a thread is already alive. In that case no second thread
    // starts, and the running one still ends the dialog.
    showDialog(LOAD_RATE_DIALOG_ID);
    if (mRateThread == null || !mRateThread.isAlive())
    {
      // Name and comment are sent only after OK for a loaded match, so mTextName exists whenever
      // it is read. Otherwise empty strings are sent.
      if (mCommentAdded && mSearchId > 0)
        mRateThread = new RateThread(mHandler, mSearchId, mCurrentRating, 
            mTextName.getText().toString(), 
            mTextComment.getText().toString());
      else
    	  mRateThread = new RateThread(mHandler, mSearchId, mCurrentRating, 
            "", "");
      mRateThread.start();    
    }
  }
	
	
	/**
	 * Created on the UI thread, so the worker's messages run here and can touch views.
	 */
	Handler mHandler = new Handler() 
	  {
		  @Override
		  public void handleMessage(Message message) 
		  {      
	      switch (message.what) 
	      {
	        case R.id.rate_loaded:
	        	onRateLoaded((FaceQuery)message.obj);
	          break;
	        case R.id.rate_failed:
	        	// arg1 is 0 when the thread was cancelled.
	        	onRateFailed(message.arg1 == 0);
	          break;      
	      }
	    }	    
	 };
	 
	 
	 private void onRateLoaded(FaceQuery rating) 
	 {
		 ScrollView scroll = (ScrollView)findViewById(R.id.LayoutRate);
		 // Scrolls back to the top for the new match.
		 scroll.scrollTo(0, 0);
		 
	   mSearchId = rating.searchId;  	
	   // Only the first result is shown. The thread hands over a query only when its result list
	   // is non-empty.
	   FaceResult result = rating.results.get(0);
	   String voteRatingString = "None";
	   // With no votes the text is "None", which also avoids dividing by zero. With integer
	   // counts, a sum of 17 over 4 votes gives 170/4 = 42, then 4.2.
	   if (rating.voteNum > 0)
	     voteRatingString = 
	       Float.toString(rating.voteSum*10/rating.voteNum/10.0f);
		 TextView text = (TextView)findViewById(R.id.TextRating);  	
	   text.setText(voteRatingString);  	
	   text = (TextView)findViewById(R.id.TextVotes);  	
	   text.setText(Integer.toString(rating.voteNum));  	
	   
	   ImageView img = (ImageView)findViewById(R.id.ImagePerson);
	   img.setImageBitmap(rating.getQueryImage());
	   img.setAdjustViewBounds(true);
	   img.refreshDrawableState();
	   
	   img = (ImageView)findViewById(R.id.ImageCeleb);
	   img.setImageBitmap(result.getFaceImage());
	   img.setAdjustViewBounds(true);
	   img.refreshDrawableState();
	   
	   text = (TextView)findViewById(R.id.TextCelebName);
	   text.setText(result.name);
	   
	   text = (TextView)findViewById(R.id.TextComments);
	   text.setText("(" + rating.comments.size() + ")");
	   mCommentsDisplayHelper.DisplayComments(rating);
	   // Re-enables commenting for the new match. mNumOfComments lets a locally added comment bump
	   // the shown count.
	   mCommentAdded = false;
	   mNumOfComments = rating.comments.size();
	   // mTextComment stays null until the comment dialog has been built once.
	   if (mTextComment != null)
	     mTextComment.setText("");
	   img = (ImageView)findViewById(R.id.ImageComment);
	   img.setImageResource(R.drawable.icon_comment_reg);
	   
	   // Each match starts unrated, so untouched stars submit 0.
	   mCurrentRating = 0;
     for (int i = 0; i < 5; i++)
       mStars[i].setImageResource(R.drawable.star_off);
     
     if (mShowAd)
     	MainActivity.instance.ShowAd();

     removeDialog(LOAD_RATE_DIALOG_ID);
     // Clearing the thread lets the next GetNewRating start a fresh one.
     mRateThread = null;
	 }
	 
	 
	 private void onRateFailed(boolean canceled) 
	 {
     removeDialog(LOAD_RATE_DIALOG_ID);
     mRateThread = null;
     // A cancelled request closes silently, and only real failures show the connection error.
     if (!canceled)
     {
       AlertDialog.Builder alert = new AlertDialog.Builder(this);       
       alert.setTitle(R.string.conn_error_title);
       alert.setMessage(R.string.conn_error_msg);
       alert.setPositiveButton("OK", null);
       alert.show();      
     }
	 }

	
	public void onClick(DialogInterface dialog, int whichButton) 
	{
	  // OK records the comment only locally: it saves the name, disables the button, appends the
	  // comment and raises the count. The server receives it with the next GetNewRating. Cancel
	  // changes nothing.
	  if (whichButton == Dialog.BUTTON_POSITIVE)
	  {
	    mCommentAdded = true;
	    mNumOfComments += 1;      
	    DAL.UpdateUserName(mTextName.getText().toString());
      
	    ImageView img = (ImageView)findViewById(R.id.ImageComment);
      img.setImageResource(R.drawable.icon_comment_disabled);
	    
	    if (mCommentsDisplayHelper != null)
	    {
	      mCommentsDisplayHelper.AddComment(mTextName.getText().toString(),
	          mTextComment.getText().toString());
	      TextView comments = (TextView)findViewById(R.id.TextComments);
	      comments.setText("(" + mNumOfComments + ")");	    
	    }	  
	  }
	}	
}
