/*
 * Drives the Rate tab against the server. The first test makes a match through the gallery so the
 * server holds one search, then rates it with the star row, adds a comment and checks the votes
 * and comment the server records and the figures the screen shows. The second starts with no match
 * made and expects the connection error dialog. The third sends the request to a socket that
 * accepts but never answers, cancels the loading dialog and checks that no error follows.
 */
package com.norderia.CelebrityMatchup.Rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norderia.CelebrityMatchup.Network.DAL;
import com.norderia.CelebrityMatchup.R;
import com.norderia.CelebrityMatchup.RunApp;

import host.NewMatchServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.net.Socket;

/** J8: rating other users' matches */
public class RateTest extends RunApp
{
	private static String text(View screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static int star(RateActivity rate, int id)
	{
		// The resource id that the drawable was created from is what tells star_on from star_off.
		return shadowOf(((ImageView) rate.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static boolean dialogShowing()
	{
		// Every dialog shown so far is checked, so a leftover dialog counts even when a newer one
		// has replaced it as the latest.
		return ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing);
	}

	@Test
	public void rateAndCommentThenTheNextMatchShows() throws Exception
	{
		launchAgreed();
		matchFromGallery(0xFF805040, true);
		// The gallery match is the only search the server holds, so it is the one the Rate tab has
		// to load.
		NewMatchServer.Search search = server.searches.values().iterator().next();

		RateActivity rate = (RateActivity) tab(1);
		View screen = rate.getWindow().getDecorView();
		// The celebrity name comes from the first result of that search, and it appearing means
		// the match has finished loading.
		waitUntil(() -> text(screen, R.id.TextCelebName).equals(search.results.get(0).name));
		// A search with no votes yet shows "None" as its rating and "0" as its vote count.
		assertEquals("None", text(screen, R.id.TextRating));
		assertEquals("0", text(screen, R.id.TextVotes));
		assertNotNull(((ImageView) rate.findViewById(R.id.ImagePerson)).getDrawable());
		assertNotNull(((ImageView) rate.findViewById(R.id.ImageCeleb)).getDrawable());
		// "Loading Match..." is gone, so Back goes to the tab
		assertFalse(dialogShowing());
		rate.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		// Touching the stars at the third one sets three
		View third = rate.findViewById(R.id.ImageStar3);
		long now = SystemClock.uptimeMillis();
		// The touch lands at the horizontal centre of the third star, 5 px from the top of the
		// star row, and the checks below require stars 1 to 3 to turn on while the fourth stays
		// off.
		rate.findViewById(R.id.LayoutStars).dispatchTouchEvent(
				MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, third.getLeft() + third.getWidth() / 2f, 5, 0));
		assertEquals(R.drawable.star_on, star(rate, R.id.ImageStar3));
		assertEquals(R.drawable.star_off, star(rate, R.id.ImageStar4));

		rate.findViewById(R.id.ImageComment).performClick();
		AlertDialog comment = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) comment.findViewById(R.id.EditName)).setText("Ana");
		((EditText) comment.findViewById(R.id.EditComment)).setText("Spot on & funny");
		comment.getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming the comment dialog raises the shown comment count to (1) before any rating is
		// sent, and the name is stored through DAL.
		assertEquals("(1)", text(screen, R.id.TextComments));
		assertEquals("Ana", DAL.GetUserName());

		rate.findViewById(R.id.ImageRate).performClick();
		// The comment travels with the rating: once ImageRate is clicked, the server's search
		// holds one vote, and the comment text with its & arrives whole.
		waitUntil(() -> search.voteNum == 1 && text(screen, R.id.TextVotes).equals("1"));
		assertEquals(3, search.voteSum);
		assertEquals("Spot on & funny", search.comments.get(0).text);
		assertEquals("Ana", search.comments.get(0).name);
		// One vote worth 3 gives voteSum / voteNum = 3 / 1, which is shown as 3.0.
		assertEquals("3.0", text(screen, R.id.TextRating));

		// The name is remembered for the next comment
		rate.findViewById(R.id.ImageComment).performClick();
		assertEquals("Ana", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.EditName)).getText().toString());
	}

	@Test
	public void noMatchToRateAfterRetriesIsAConnectionError() throws Exception
	{
		launchAgreed();
		RateActivity rate = (RateActivity) tab(1);
		// No match was made, so the server has nothing to offer. The test polls until the latest
		// alert carries the connection error message.
		waitUntil(() -> rate.getString(R.string.conn_error_msg).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void loadingCanBeCancelled() throws Exception
	{
		launchAgreed();
		// A server that takes the request and never answers
		ServerSocket silent = new ServerSocket(0);
		System.setProperty("http.proxyPort", Integer.toString(silent.getLocalPort()));
		RateActivity rate = (RateActivity) tab(1);
		// accept() blocks until a connection reaches the port set as http.proxyPort, so the Rate
		// tab's request is pending before the loading dialog is checked.
		Socket request = silent.accept();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		loading.cancel();
		ShadowLooper.idleMainLooper();
		// Cancelling shows a "Canceling..." alert while the request is still stuck.
		assertEquals("Canceling...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Closing the socket ends the pending request, which lets the rate thread finish and
		// mRateThread become null.
		request.close();
		silent.close();
		waitUntil(() -> ReflectionHelpers.getField(rate, "mRateThread") == null);
		// No connection error after a cancel, and no dialog left
		assertFalse(dialogShowing());
		// The latest alert is still the cancelling one, so the failed request that followed raised
		// no connection error.
		assertEquals("Canceling...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
