/*
 * Drives the Match tab through the base test class's helpers and the in-process match server. The
 * tests cover each way a photo arrives (a gallery file, a cropped picker result), the request made
 * when a gender is picked, and the results screen with its links, share menu and delete. They also
 * cover the rate-the-app prompt that appears once enough matches are saved. The server's searches
 * map is read to check what the app sent and what it was given back.
 */
package com.norderia.CelebrityMatchup.Match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.norderia.CelebrityMatchup.Network.DAL;
import com.norderia.CelebrityMatchup.Network.FaceQuery;
import com.norderia.CelebrityMatchup.R;
import com.norderia.CelebrityMatchup.RunApp;

import host.NewMatchServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** J4, J6, J7 and J12 on the Match tab */
public class MatchTest extends RunApp
{

	@Test
	public void galleryPhotoIsMatchedShownAndSaved() throws Exception
	{
		launchAgreed();
		// A provider that gives no file path: the photo step stays
		MediaProvider.columns = new String[] {"_id"};
		// With no file path from the provider, the 20x20 photo is never loaded and the image step
		// stays on screen.
		pickFromGallery(photo(20, 20, 0xFFD0A080));
		assertTrue(shown(match(), R.id.LayoutSelectImage));
		// Null columns bring back the provider's usual columns, which include a file path.
		MediaProvider.columns = null;
		pickFromGallery(photo(2400, 1800, 0xFFD0A080));
		MatchActivity m = match();
		assertTrue(shown(m, R.id.LayoutSelectGender));
		// Scaled to 1024 px at most
		Bitmap picked = ((BitmapDrawable) ((ImageView) m.findViewById(R.id.ImageSelected)).getDrawable()).getBitmap();
		// The test only bounds the width between 512 and 1024, so it does not pin down how far a
		// 2400-pixel photo is scaled.
		assertTrue(picked.getWidth() <= 1024 && picked.getWidth() >= 512);

		m.findViewById(R.id.ImageMale).performClick();
		// The loading layout stays up while the request runs on another thread, so the results
		// screen has to be waited for.
		assertTrue(shown(m, R.id.LayoutLoading));
		waitUntil(() -> shown(m, R.id.LayoutShowMatch));

		NewMatchServer.Search search = server.searches.values().iterator().next();
		// Tapping the male image sends the male gender to the server.
		assertFalse(search.female);
		assertEquals("Jack Harlan", search.results.get(0).name);
		assertEquals("Jack Harlan", ((TextView) m.findViewById(R.id.TextBestMatch)).getText().toString());
		// The best match's percentage is its score times 100 cut to an int.
		assertEquals((int) (search.scores.get(0) * 100) + "%", ((TextView) m.findViewById(R.id.TextBestPercentage)).getText().toString());
		assertTrue(((ImageView) m.findViewById(R.id.ImagePerson)).getDrawable() != null);
		assertTrue(((ImageView) m.findViewById(R.id.ImageBestMatch)).getDrawable() != null);
		assertEquals(3, ((Gallery) m.findViewById(R.id.Gallery)).getAdapter().getCount());
		// The match is saved to history under the server's search id.
		assertEquals(search.id, DAL.GetMatches().get(0).searchId);
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.match));
	}

	@Test
	public void croppedPickerResultIsUsedWhereCropIsSupported() throws Exception
	{
		// This device model makes the app's crop check report support, so the gallery picker is
		// asked to crop.
		ShadowBuild.setModel("Nexus One");
		launchAgreed();
		MatchActivity m = match();
		m.findViewById(R.id.ImageGallery).performClick();
		Intent pick = shadowOf(m).getNextStartedActivityForResult().intent;
		// The crop request is the string "true", not a boolean extra.
		assertEquals("true", pick.getStringExtra("crop"));
		Bitmap cropped = photo(320, 357, 0xFF808080);
		shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// The cropped bitmap from the "data" extra is used as is, the same instance, with no
		// loading from a file.
		assertSame(cropped, MatchActivity.mPictureTaken);
		assertTrue(shown(m, R.id.LayoutSelectGender));
	}

	@Test
	public void noMatchAndConnectionErrorGoBackToTheGenderStep() throws Exception
	{
		launchAgreed();
		// Pure blue is far from every celebrity's colour
		pickFromGallery(photo(200, 200, 0xFF0000FF));
		MatchActivity m = match();
		m.findViewById(R.id.ImageFemale).performClick();
		// With no match, the app returns to the gender step and shows the no-match message and
		// sound.
		waitUntil(() -> shown(m, R.id.LayoutSelectGender));
		assertEquals("You look so good, we couldn't find you a match :-)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.no_match));

		// With the server stopped, the request fails and the same step shows the connection-error
		// message instead.
		server.stop();
		m.findViewById(R.id.ImageMale).performClick();
		waitUntil(() -> shown(m, R.id.LayoutSelectGender));
		assertEquals(m.getString(R.string.conn_error_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Neither failure saves anything to history.
		assertTrue(DAL.GetMatches().isEmpty());
	}

	@Test
	public void resultsOpenCelebrityPagesAndShareLinks() throws Exception
	{
		launchAgreed();
		matchFromGallery(0xFFE0B090, true);
		MatchActivity m = match();
		FaceQuery result = DAL.GetMatches().get(0);

		m.findViewById(R.id.ImageBestMatch).performClick();
		assertEquals(result.results.get(0).WebLinkNorderia, nextStarted(m).getDataString());

		Gallery gallery = (Gallery) m.findViewById(R.id.Gallery);
		int centred = gallery.getSelectedItemPosition();
		gallery.performItemClick(gallery.getSelectedView(), centred, centred);
		// The gallery lists the results after the best one, so gallery position i opens result i +
		// 1; position 0 opens results[1].
		assertEquals(result.results.get(centred + 1).WebLinkNorderia, nextStarted(m).getDataString());

		m.findViewById(R.id.ImageShare).performClick();
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		// The share list's third item is labelled with this service's name.
		assertEquals("Google Buzz", shadowOf(share).getItems()[2].toString());
		// Item 1 opens a status link carrying the match's results page URL with its search id.
		shadowOf(share).clickOnItem(1);
		assertEquals("http://twitter.com/home?status=http://www.celebmatch.example/NewMatch/match_results.jsp?searchid=" + result.searchId,
				nextStarted(m).getDataString());
	}

	@Test
	public void deleteFromResultsMenuDeletesOnTheServerThenLocally() throws Exception
	{
		launchAgreed();
		matchFromGallery(0xFFE0B090, true);
		MatchActivity m = match();
		FaceQuery result = DAL.GetMatches().get(0);
		File data = new File(m.getDir("history", 0), "match" + result.timestamp.getTime() + ".data");
		assertTrue(data.exists());

		shadowOf(m).clickMenuItem(R.id.delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the confirm's posted work run so the deleting dialog is showing before it is
		// captured.
		ShadowLooper.idleMainLooper();
		Dialog deleting = ShadowDialog.getLatestDialog();
		waitUntil(() -> shown(m, R.id.LayoutSelectImage));
		// Once the app is back at the image step, the deleting dialog has been dismissed and the
		// match is gone from the server, the list and storage.
		assertFalse(deleting.isShowing());
		assertTrue(server.searches.isEmpty());
		assertTrue(DAL.GetMatches().isEmpty());
		assertFalse(data.exists());
	}

	@Test
	public void rateAppPromptOnceThreeMatchesAreSaved() throws Exception
	{
		launchAgreed();
		// Three matches are saved, leaving the results screen after each one.
		for (int i = 0; i < 3; i++)
		{
			matchFromGallery(0xFF604030, false);
			match().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		}
		// Each button is tried on its own launch, and the prompt must appear each time until "Rate
		// now".
		for (int button : new int[] {R.id.ButtonRemindMe, R.id.ButtonNoThanks, R.id.ButtonRateNow})
		{
			relaunch();
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(prompt.isShowing());
			ShadowLooper.idleMainLooper();
			prompt.findViewById(button).performClick();
			assertFalse(prompt.isShowing());
			// "No thanks" writes a "dontrate" file to the history folder. Deleting it, which also
			// proves it was written, lets the prompt appear again on the next launch.
			if (button == R.id.ButtonNoThanks)
				assertTrue(new File(match().getDir("history", 0), "dontrate").delete());
		}
		// "Rate now" opens the app's market page.
		assertEquals("market://details?id=com.norderia.CelebrityMatchup", nextStarted(match()).getDataString());
		relaunch();
		// After "Rate now", the next launch leaves no prompt showing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
