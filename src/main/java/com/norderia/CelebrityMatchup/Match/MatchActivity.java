/*
 * Runs the match screen as a four-step flow held in mStep: 1 pick a picture (camera or gallery), 2
 * pick a gender, 3 upload and wait with a looping animation, 4 show the result. NextStep and
 * PrevStep are the only places that change mStep, and each switches one layout off and the next
 * on. The picture is held in the static mPictureTaken. MatchThread and DeleteMatchThread work off
 * the UI thread and report back through mHandler, whose callbacks (onMatchFound, onMatchNotFound,
 * onMatchDeleted, onMatchNotDeleted) move the flow forward or back. onResume decides whether a
 * return to this screen keeps the current step or resets to step 1.
 */
package com.norderia.CelebrityMatchup.Match;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norderia.CelebrityMatchup.Constants;
import com.norderia.CelebrityMatchup.MainActivity;
import com.norderia.CelebrityMatchup.Match.Capture.CaptureActivity;
import com.norderia.CelebrityMatchup.Network.DAL;
import com.norderia.CelebrityMatchup.Network.FaceQuery;
import com.norderia.CelebrityMatchup.R;
import com.norderia.CelebrityMatchup.Results.DeleteMatchThread;
import com.norderia.CelebrityMatchup.Results.ResultsDisplayHelper;
import com.norderia.CelebrityMatchup.SoundControl;
import com.norderia.CelebrityMatchup.WebActivity;

public class MatchActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener, DialogInterface.OnClickListener
{
	private static final int RATE_APP_DIALOG_ID = 2;

	/**
	 * Set once any rating-dialog button is pressed, so onResume asks at most once per activity
	 * instance even when the user chose "remind me".
	 */
	private boolean mAskedForRating = false;

	private static final int DELETE_DIALOG_ID = 1;
	private static final int MAX_PIC_SIZE = 1024;

	/**
	 * Read by onResume after the camera screen returns: the flow advances only if this is non-null
	 * by then. PrevStep from step 2 recycles it and sets it back to null.
	 */
	public static Bitmap mPictureTaken = null;
	/**
	 * Lets onResume tell a return from the camera screen apart from other resumes.
	 */
	private boolean mWaitingForCapture = false;
	/**
	 * Set when a gallery picture is accepted, so the onResume that follows keeps step 2 instead of
	 * resetting to step 1.
	 */
	private boolean mReturnedFromGallery = false;
	private int mStep = 1;
	private boolean mFemale;
	private MatchActivityHandler mHandler;
	private MatchThread mMatchThread;
	private DeleteMatchThread mDeleteThread;
	private ResultsDisplayHelper mResultsDisplay;
	private Menu mMenu = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.match);

		ImageView view = (ImageView) findViewById(R.id.ImageCamera);
		view.setOnClickListener(this);
		view.setOnTouchListener(this);
		view = (ImageView) findViewById(R.id.ImageGallery);
		view.setOnClickListener(this);
		view.setOnTouchListener(this);
		view = (ImageView) findViewById(R.id.ImageFemale);
		view.setOnClickListener(this);
		view.setOnTouchListener(this);
		view = (ImageView) findViewById(R.id.ImageMale);
		view.setOnClickListener(this);
		view.setOnTouchListener(this);
		view = (ImageView) findViewById(R.id.ImageSpectrum);
		view.setOnClickListener(this);
		view.setOnTouchListener(this);

		mHandler = new MatchActivityHandler(this);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case RATE_APP_DIALOG_ID:
			// Show rate requester dialog
			View dialogView = LayoutInflater.from(this).inflate(
					R.layout.rate_app_dialog, null);
			dialogView.findViewById(R.id.ButtonRateNow).setOnClickListener(this);
			dialogView.findViewById(R.id.ButtonRemindMe).setOnClickListener(this);
			dialogView.findViewById(R.id.ButtonNoThanks).setOnClickListener(this);

			// Not cancelable, so the dialog closes only through one of the three buttons, each of
			// which dismisses it in onClick(View).
			return new AlertDialog.Builder(this).setView(dialogView)
					.setCancelable(false).create();

		// Reached for DELETE_DIALOG_ID, shown while DeleteMatchThread runs and removed by
		// onMatchDeleted or onMatchNotDeleted.
		default:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Deleting Match...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);

			return progressDialog;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Kept so NextStep and PrevStep can show or hide the delete item later; it stays null
		// until the menu is first built, which is why they check for null.
		mMenu = menu;
		getMenuInflater().inflate(R.menu.menu, menu);
		menu.getItem(0).setVisible(false);
		menu.getItem(1).setTitle(getResources().getText(R.string.delete_match));
		// The delete item only makes sense on the results screen (step 4).
		menu.getItem(1).setVisible(mStep == 4);
		SoundControl.RegisterSoundMenuItem(this, menu.getItem(2));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.sounds:
			SoundControl.ToggleSounds(this);
			break;

		case R.id.delete:
			if (mStep == 4)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Delete Match");
				alert.setMessage("Wow, delete this match forever??");
				alert.setPositiveButton("Yes", this);
				alert.setNegativeButton("No", null);
				alert.show();
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only the "Yes" button of the delete confirmation reaches here, since "No" has no listener.
	 * The delete runs on DeleteMatchThread for the search id of the shown match, and its outcome
	 * returns through mHandler.
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		// Yes, delete the match
		SoundControl.PlayClick();

		// Start delete thread
		showDialog(DELETE_DIALOG_ID);
		mDeleteThread = new DeleteMatchThread(mHandler,
				mResultsDisplay.mMatch.searchId);
		mDeleteThread.start();
	}

	public void onMatchDeleted()
	{
		// Two PrevStep calls go from step 4 to step 2 and then to step 1, so the deleted match's
		// picture is released and the user starts over.
		DAL.DeleteMatch(mResultsDisplay.mMatch);
		removeDialog(DELETE_DIALOG_ID);
		PrevStep();
		PrevStep();
	}

	public void onMatchNotDeleted()
	{
		removeDialog(DELETE_DIALOG_ID);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.conn_error_title);
		alert.setMessage(R.string.conn_error_msg);
		alert.setPositiveButton("OK", null);
		alert.show();
	}

	public void onClick(View v)
	{
		SoundControl.PlayClick();

		switch (v.getId())
		{
		case R.id.ImageCamera:
			Intent captureActivity = new Intent(Intent.ACTION_VIEW);
			captureActivity.setClassName(this, CaptureActivity.class.getName());
			// A negative request code means no result is delivered, so the camera's outcome is
			// picked up in onResume through mWaitingForCapture instead of onActivityResult.
			startActivityForResult(captureActivity, -1);
			mWaitingForCapture = true;
			break;

		case R.id.ImageGallery:
			SelectFromGallery();
			break;

		case R.id.ImageSpectrum:
			Intent webActivity = new Intent(Intent.ACTION_VIEW);
			webActivity.setClassName(this, WebActivity.class.getName());
			startActivity(webActivity);
			break;

		case R.id.ImageFemale:
			mFemale = true;
			NextStep();
			break;

		case R.id.ImageMale:
			mFemale = false;
			NextStep();
			break;

		case R.id.ButtonRateNow:
			// Call the market - Rate
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=com.norderia.CelebrityMatchup"));
			startActivity(goToMarket);
			// Marks the app as rated so DAL.ShouldAskForAppRating can stop the prompt; "No thanks"
			// does the same, while "Remind me" only ends it for this instance.
			DAL.SetDontRateApp();
			mAskedForRating = true;
			dismissDialog(RATE_APP_DIALOG_ID);
			break;

		case R.id.ButtonRemindMe:
			mAskedForRating = true;
			dismissDialog(RATE_APP_DIALOG_ID);
			break;

		case R.id.ButtonNoThanks:
			// Dont ask again
			DAL.SetDontRateApp();
			mAskedForRating = true;
			dismissDialog(RATE_APP_DIALOG_ID);
			break;
		}
	}

	private static final int PHOTO_PICKED = 3021;

	private void SelectFromGallery()
	{
		Point outImage = new Point();
		outImage.x = Constants.ScreenWidth;
		// Crop size keeps a 43:48 width-to-height ratio at screen width, using integer division;
		// for example, a width of 430 gives a height of 480.
		outImage.y = outImage.x * 48 / 43;

		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);

		photoPickerIntent.setType("image/*");

		if (Constants.CropSupported)
		{
			photoPickerIntent.putExtra("noFaceDetection", true);
			photoPickerIntent.putExtra("crop", "true");
			photoPickerIntent.putExtra("scale", "true");
			photoPickerIntent.putExtra("aspectX", outImage.x);
			photoPickerIntent.putExtra("aspectY", outImage.y);
			photoPickerIntent.putExtra("outputX", outImage.x);
			photoPickerIntent.putExtra("outputY", outImage.y);
		}
		// Asks the picker to return the bitmap itself in the "data" extra, which onActivityResult
		// reads when cropping is supported.
		photoPickerIntent.putExtra("return-data", true);

		startActivityForResult(photoPickerIntent, PHOTO_PICKED);
	}

	/**
	 * Swaps each icon between its "over" and "reg" drawable to show a pressed state. ImageSpectrum
	 * has no case here, so its image never changes.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		if (v.getClass() == ImageView.class)
		{
			ImageView iv = (ImageView) v;
			// ACTION_DOWN counts as inside. Actions other than DOWN and MOVE, such as UP or
			// CANCEL, leave this false and restore the regular image.
			boolean isInView = (event.getAction() == MotionEvent.ACTION_DOWN);

			if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				// The touch position is relative to the view itself
				if (event.getX() <= 0
						|| event.getX() >= iv.getWidth()
						|| event.getY() <= 0
						|| event.getY() >= iv.getHeight())
				{
					isInView = false;
				} else
				{
					isInView = true;
				}
			}

			if (event.getAction() == MotionEvent.ACTION_DOWN || isInView)
				switch (iv.getId())
				{
				case R.id.ImageCamera:
					iv.setImageResource(R.drawable.icon_camera_over);
					break;

				case R.id.ImageGallery:
					iv.setImageResource(R.drawable.icon_gallery_over);
					break;

				case R.id.ImageFemale:
					iv.setImageResource(R.drawable.icon_female_over);
					break;

				case R.id.ImageMale:
					iv.setImageResource(R.drawable.icon_male_over);
					break;
				}

			if (event.getAction() == MotionEvent.ACTION_UP || !isInView)
				switch (iv.getId())
				{
				case R.id.ImageCamera:
					iv.setImageResource(R.drawable.icon_camera_reg);
					break;

				case R.id.ImageGallery:
					iv.setImageResource(R.drawable.icon_gallery_reg);
					break;

				case R.id.ImageFemale:
					iv.setImageResource(R.drawable.icon_female_reg);
					break;

				case R.id.ImageMale:
					iv.setImageResource(R.drawable.icon_male_reg);
					break;
				}
		}

		// Returning false leaves the event unconsumed, so the click listener still gets the tap.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed picks are ignored and the flow stays on step 1.
		if (resultCode != RESULT_OK)
		{
			// Failed returning from gallery

		} else
		{
			switch (requestCode)
			{
			case PHOTO_PICKED:

				Bitmap bm;

				if (Constants.CropSupported)
				{
					// With cropping, the picker hands back the cropped bitmap directly.
					bm = (Bitmap) data.getParcelableExtra("data");
				} else
				{
					// load the bitmap from URI for manipulation
					Uri selectedImage = data.getData();
					String[] filePathColumn =
					{ MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor
							.getColumnIndex(filePathColumn[0]);
					// A provider may give no file path for the picture
					String filePath = columnIndex == -1 ? null : cursor.getString(columnIndex);
					cursor.close();

					// The file is decoded here, down-sampled if large; a null path or a failed
					// decode gives null, and the picture is then ignored.
					bm = LoadScaledBitmap(filePath);
				}

				// Check if crop is happening a second time; a picture that
				// could not be loaded is not taken
				if (mPictureTaken == null && bm != null)
				{
					// Set before NextStep so the onResume that follows this result does not reset
					// the flow back to step 1.
					mReturnedFromGallery = true;
					mPictureTaken = bm;
					NextStep();
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Decodes the file at path, shrinking by a power-of-two sample size so that neither side stays
	 * much above MAX_PIC_SIZE. Any exception is swallowed and null is returned.
	 */
	private Bitmap LoadScaledBitmap(String path)
	{
		Bitmap bitmap = null;
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass reads only the dimensions, without allocating pixels.
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(path, options);

			if (options.outWidth > MAX_PIC_SIZE || options.outHeight > MAX_PIC_SIZE)
			{
				int sampleSize = 1;
				float scale = 1.0f;
				if (options.outWidth > options.outHeight)
				{
					scale = (float) options.outWidth / MAX_PIC_SIZE;
				} else
				{
					scale = (float) options.outHeight / MAX_PIC_SIZE;
				}

				// Sample size is the next power of two at or above scale. For a 3000x2000 image:
				// scale 3000/1024 ≈ 2.93, log2 ≈ 1.55, ceil 2, sample size 4, which decodes to
				// about 750x500.
				sampleSize = (int) Math.pow(2, (int) Math.ceil(Math.log(scale)
						/ Math.log(2)));

				options.inSampleSize = sampleSize;
			}

			options.inJustDecodeBounds = false;

			bitmap = BitmapFactory.decodeFile(path, options);
		} catch (Exception e)
		{
		}
		return bitmap;
	}

	@Override
	protected void onResume()
	{
		// Back from the camera screen: advance only if a picture was set; otherwise stay on step
		// 1.
		if (mWaitingForCapture)
		{
			if (mPictureTaken != null)
			{
				NextStep();
			}
			mWaitingForCapture = false;
		} else
		{
			// Returns from the gallery or from a results web page keep the current step; only
			// their flags are cleared.
			if (mReturnedFromGallery || (mResultsDisplay != null && mResultsDisplay.mInWebPage))
			{
				mReturnedFromGallery = false;
				if (mResultsDisplay != null)
					mResultsDisplay.mInWebPage = false;
			} else
			{
				// Any other resume starts over. Each PrevStep lowers the step (4→2→1, 3→2→1), so
				// the loop ends at step 1.
				while (mStep > 1)
					PrevStep();
				// Prompts for a rating only when at least three matches are stored and the prompt
				// has not been answered in this instance.
				if (!mAskedForRating
						&& DAL.GetMatches() != null
						&& DAL.GetMatches().size() >= 3
						&& DAL.ShouldAskForAppRating())
					showDialog(RATE_APP_DIALOG_ID);
			}

		}

		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e)
	{
		// While a match or delete thread is alive, every key is swallowed (returns true), so the
		// flow cannot move under a running thread.
		if ((mMatchThread != null && mMatchThread.isAlive())
				|| (mDeleteThread != null && mDeleteThread.isAlive()))
		{
			// Disabling back button since the matching is being done
		} else if (keyCode == KeyEvent.KEYCODE_BACK && mStep > 1)
		{
			PrevStep();
		} else
			return super.onKeyDown(keyCode, e);

		return true;
	}

	/**
	 * Advances the flow by one step, from any of steps 1 to 3; at step 4 it does nothing.
	 */
	private void NextStep()
	{
		switch (mStep)
		{
		case 1:

			// Set as camera/gallery picture
			ImageView img = (ImageView) findViewById(R.id.ImageSelected);
			img.setImageBitmap(mPictureTaken);
			img.setAdjustViewBounds(true);
			img.refreshDrawableState();

			MainActivity.instance.HideAd();
			SwitchViews(R.id.LayoutSelectImage, R.id.LayoutSelectGender);
			mStep = 2;
			break;

		case 2:
			// Set as camera/gallery picture again, for the loading screen
			ImageView img1 = (ImageView) findViewById(R.id.ImageSelected2);

			ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Bottom margin equal to the ad height keeps the loading picture from being covered by
			// the ad shown just after.
			mlp.bottomMargin = MainActivity.instance.getAdHeight();
			img1.setLayoutParams(new LinearLayout.LayoutParams(mlp));
			img1.setImageBitmap(mPictureTaken);
			img1.setAdjustViewBounds(true);
			img1.refreshDrawableState();

			// The animation starts before the upload, and mHandler.stop in step 3 or in PrevStep
			// ends it.
			mHandler.start();
			MainActivity.instance.ShowAd();
			SwitchViews(R.id.LayoutSelectGender, R.id.LayoutLoading);
			UploadAndMatch();
			mStep = 3;
			break;

		case 3:
			// Loading ended
			mHandler.stop();
			MainActivity.instance.ShowAd();

			// Set views to show the match results
			findViewById(R.id.ImageLogo).setVisibility(View.GONE);
			((TextView) findViewById(R.id.TextMatchTitle))
					.setText(R.string.match_results);
			if (mMenu != null)
				mMenu.getItem(1).setVisible(true);
			SwitchViews(R.id.LayoutLoading, R.id.LayoutShowMatch);
			mStep = 4;
			break;
		}
	}

	/**
	 * Goes back one step; at step 1 it does nothing. Step 4 skips the loading screen and returns
	 * straight to gender selection (step 2).
	 */
	private void PrevStep()
	{
		switch (mStep)
		{
		case 2:
			// Release the selected picture
			if (mPictureTaken != null)
			{
				mPictureTaken.recycle();
				mPictureTaken = null;
				System.gc();
			}

			MainActivity.instance.ShowAd();
			SwitchViews(R.id.LayoutSelectGender, R.id.LayoutSelectImage);
			mStep = 1;
			break;

		case 3:
			// Loading in progress. Cancel it.
			mHandler.stop();

			MainActivity.instance.HideAd();
			SwitchViews(R.id.LayoutLoading, R.id.LayoutSelectGender);
			mStep = 2;
			break;

		case 4:
			// Clear views
			ImageView view = (ImageView) findViewById(R.id.ImageLogo);
			view.setVisibility(View.VISIBLE);

			TextView txt = (TextView) findViewById(R.id.TextMatchTitle);
			txt.setText(R.string.match_title);
			if (mMenu != null)
				mMenu.getItem(1).setVisible(false);

			// Dropping the helper leaves mResultsDisplay null, which onResume and the delete path
			// depend on.
			mResultsDisplay = null;
			System.gc();

			MainActivity.instance.HideAd();
			SwitchViews(R.id.LayoutShowMatch, R.id.LayoutSelectGender);
			mStep = 2;
			break;
		}
	}

	private void SwitchViews(int displayOff, int displayOn)
	{
		findViewById(displayOff).setVisibility(View.GONE);
		findViewById(displayOn).setVisibility(View.VISIBLE);
	}

	public void onLoading(int count)
	{
		ImageView img = (ImageView) findViewById(R.id.ImageLoading);
		// First of eight consecutive loading animation frames
		img.setImageResource(R.drawable.loading1 + count % 8);
	}

	private void UploadAndMatch()
	{
		mMatchThread = new MatchThread(this, mHandler, mPictureTaken, mFemale);
		mMatchThread.start();
	}

	public void onMatchFound(FaceQuery result)
	{
		// Called at step 3; the results are drawn and the match saved through DAL before NextStep
		// moves to step 4.
		mResultsDisplay = new ResultsDisplayHelper(this);
		mResultsDisplay.DisplayResults(result);
		DAL.AddMatch(result);

		SoundControl.PlayMatch();
		NextStep();
	}

	/**
	 * connectionError picks the message text; the title is the connection-error title either way.
	 * PrevStep then goes from step 3 back to gender selection.
	 */
	public void onMatchNotFound(boolean connectionError)
	{
		SoundControl.PlayNoMatch();

		// Alert
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.conn_error_title);
		if (connectionError)
			alert.setMessage(R.string.conn_error_msg);
		else
			alert.setMessage("You look so good, we couldn't find you a match :-)");
		alert.setPositiveButton("OK", null);
		alert.show();

		PrevStep();
	}
}
