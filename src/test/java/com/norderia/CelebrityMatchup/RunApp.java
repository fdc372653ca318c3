/*
 * Base for the app tests. Before each test it resets DAL's static matches, comments info and data
 * folder and the picked picture, then starts a NewMatchServer and calls its proxyAppTraffic; after
 * each test it stops the server. Helpers launch MainActivity, agree to the terms, restart the app
 * with its data kept, switch tabs and return the embedded activity, and poll a condition while the
 * main looper runs. Further helpers feed a photo through the gallery using a small content
 * provider that answers every query with one file path.
 */
package com.norderia.CelebrityMatchup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.net.Uri;
import android.view.View;

import com.norderia.CelebrityMatchup.Match.MatchActivity;
import com.norderia.CelebrityMatchup.Network.DAL;

import host.NewMatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** Runs the app from its start, MainActivity in Robolectric, with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunApp
{
	protected NewMatchServer server;
	protected ActivityController<MainActivity> app;

	@Before
	public void startServer() throws Exception
	{
		// A new process: the app's static state starts empty
		ReflectionHelpers.setStaticField(DAL.class, "mMatches", null);
		ReflectionHelpers.setStaticField(DAL.class, "mCommentsInfo", new HashMap<Long, Integer>());
		ReflectionHelpers.setStaticField(DAL.class, "mExternalDataFolder", null);
		MatchActivity.mPictureTaken = null;
		// With columns null, the provider answers with whatever columns the query asked for.
		MediaProvider.columns = null;
		server = new NewMatchServer(0);
		server.proxyAppTraffic();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	protected MainActivity launch()
	{
		app = Robolectric.buildActivity(MainActivity.class).setup();
		// Idling the main looper runs the work posted during setup, so a dialog it posts, such as
		// the terms, is already up when the caller looks.
		ShadowLooper.idleMainLooper();
		return app.get();
	}

	/** First launch, terms agreed */
	protected MainActivity launchAgreed()
	{
		launch();
		// After a first launch the latest alert is the terms dialog, and its positive button is
		// the agree choice.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return app.get();
	}

	/** The app closed and started again, with its data kept */
	protected MainActivity relaunch()
	{
		app.pause().stop().destroy();
		// Only the in-memory matches are cleared, as a new process would have them; files and
		// preferences stay, so the next launch has to set the matches up again.
		ReflectionHelpers.setStaticField(DAL.class, "mMatches", null);
		return launch();
	}

	protected Activity tab(int index)
	{
		// Idling after setting the tab lets that tab's activity be created and shown before it is
		// returned.
		app.get().getTabHost().setCurrentTab(index);
		ShadowLooper.idleMainLooper();
		return app.get().getLocalActivityManager().getCurrentActivity();
	}

	protected MatchActivity match()
	{
		// "Match" is the id under which the local activity manager holds the Match tab's activity.
		return (MatchActivity) app.get().getLocalActivityManager().getActivity("Match");
	}

	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException
	{
		// Polls up to 500 times, 20 ms apart, which is about ten seconds. Each pass runs the main
		// looper, so results that background threads post back get delivered. The closing assert
		// fails the test if the condition never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	protected static Intent nextStarted(Activity activity)
	{
		// Each call takes the next started intent out of the shadow's queue, so later calls see
		// later starts, and it returns null when none is left.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The app's sounds, as SoundControl plays them */
	protected static SoundPool soundPool()
	{
		return ReflectionHelpers.getStaticField(SoundControl.class, "mSoundPool");
	}

	protected static boolean shown(Activity activity, int id)
	{
		// Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected static Bitmap photo(int width, int height, int color)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/** Picks a photo in the gallery: the picker's result, the file path from the media provider */
	protected void pickFromGallery(Bitmap photo) throws Exception
	{
		MatchActivity m = match();
		m.findViewById(R.id.ImageGallery).performClick();
		// The gallery button starts an activity for a result, and its intent is needed to deliver
		// the result to that same request.
		Intent pick = shadowOf(m).getNextStartedActivityForResult().intent;
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The photo is written as a JPEG in the cache directory, and its path is what the provider
		// returns for the picked item.
		MediaProvider.path = file.getPath();
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
	}

	/** A match through the Match tab: gallery photo, gender, results */
	protected void matchFromGallery(int color, boolean female) throws Exception
	{
		pickFromGallery(photo(200, 220, color));
		match().findViewById(female ? R.id.ImageFemale : R.id.ImageMale).performClick();
		// Waits for the result layout, which the Match tab shows only after the server has
		// replied.
		waitUntil(() -> shown(match(), R.id.LayoutShowMatch));
	}

	public static class MediaProvider extends ContentProvider
	{
		static String path;
		/** The provider's columns, when not those asked for */
		public static String[] columns;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
		{
			// The cursor holds one row whose only value is the path.
			MatrixCursor cursor = new MatrixCursor(columns != null ? columns : projection);
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		/**
		 * Only query is used by the tests; the other provider methods do nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
