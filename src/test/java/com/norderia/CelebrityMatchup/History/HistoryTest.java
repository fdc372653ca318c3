/*
 * Drives the History tab through the base test class's helpers and the in-process match server.
 * The test code edits the server's searches map directly to add comments, votes or a different
 * owner, and then checks the rows, badges, match view and saved files that the app builds from the
 * server's replies.
 */
package com.norderia.CelebrityMatchup.History;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norderia.CelebrityMatchup.Network.DAL;
import com.norderia.CelebrityMatchup.Network.FaceQuery;
import com.norderia.CelebrityMatchup.R;
import com.norderia.CelebrityMatchup.RunApp;

import host.NewMatchServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** J7, J9, J10 and J14 on the History tab */
public class HistoryTest extends RunApp
{
	/** The texts of one history row */
	private static List<String> texts(View view, List<String> out)
	{
		// Only visible text views are collected, so a hidden unread badge adds nothing and "1"
		// shows up only while the badge is shown.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}

	private static ViewGroup rows(HistoryActivity history)
	{
		return (LinearLayout) history.findViewById(R.id.LayoutHistory);
	}

	/**
	 * Adds one comment to the server's record of the match, so the next comment count the app
	 * fetches includes it.
	 */
	private NewMatchServer.Search commented(FaceQuery match, String text)
	{
		NewMatchServer.Search search = server.searches.get(match.searchId);
		NewMatchServer.Comment comment = new NewMatchServer.Comment();
		comment.name = "Bo";
		comment.text = text;
		comment.time = "2010-11-05 20:15:00";
		search.comments.add(comment);
		return search;
	}

	@Test
	public void listShowsEachMatchWithUnreadBadgesAndClears() throws Exception
	{
		launchAgreed();
		matchFromGallery(0xFFE0B090, true);
		match().onKeyDown(KeyEvent.KEYCODE_BACK, null);
		matchFromGallery(0xFF604030, false);
		// The list is newest first, so index 1 is the first match picked: the female one with the
		// lighter colour.
		commented(DAL.GetMatches().get(1), "Twins!");

		HistoryActivity history = (HistoryActivity) tab(2);
		assertEquals(2, rows(history).getChildCount());
		// The older row's badge fills in later from the server's comment counts, so the test waits
		// until it reads "1".
		waitUntil(() -> texts(rows(history).getChildAt(1), new ArrayList<String>()).contains("1"));
		List<String> newest = texts(rows(history).getChildAt(0), new ArrayList<String>());
		FaceQuery male = DAL.GetMatches().get(0);
		assertTrue(newest.contains(male.results.get(0).name));
		// The percentage is the score times 100 cut to an int, e.g. 0.873 gives "87%".
		assertTrue(newest.contains((int) (male.results.get(0).score * 100) + "%"));
		assertTrue(newest.contains(history.getString(R.string.your_photo)));
		// The newest match has no comments, so its row shows no badge.
		assertFalse(newest.contains("1"));

		shadowOf(history).clickMenuItem(R.id.delete);
		AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Clear History", shadowOf(clear).getTitle().toString());
		clear.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the dialog's button before the list and saved matches are
		// checked.
		ShadowLooper.idleMainLooper();
		assertEquals(0, rows(history).getChildCount());
		assertTrue(DAL.GetMatches().isEmpty());
	}

	@Test
	public void matchViewRefreshesStarsVotesCommentsAndReadsThem() throws Exception
	{
		launchAgreed();
		matchFromGallery(0xFFE0B090, true);
		FaceQuery match = DAL.GetMatches().get(0);
		NewMatchServer.Search search = commented(match, "Same smile");
		// Two votes totalling 7 give an average of 3.5.
		search.voteNum = 2;
		search.voteSum = 7;

		HistoryActivity history = (HistoryActivity) tab(2);
		waitUntil(() -> match.unreadComments == 1);
		rows(history).getChildAt(0).performClick();
		assertTrue(shown(history, R.id.LayoutShowMatch));
		waitUntil(() -> ((TextView) history.findViewById(R.id.TextVotes)).getText().toString().equals("2"));
		int[] stars = {R.id.ImageStar1, R.id.ImageStar2, R.id.ImageStar3, R.id.ImageStar4, R.id.ImageStar5};
		// An average of 3.5 gives three full stars, a half fourth star and an empty fifth star.
		int[] expected = {R.drawable.star_on, R.drawable.star_on, R.drawable.star_on, R.drawable.star_half, R.drawable.star_off};
		for (int i = 0; i < 5; i++)
			assertEquals(expected[i], shadowOf(((ImageView) history.findViewById(stars[i])).getDrawable()).getCreatedFromResId());
		assertEquals("(1)", ((TextView) history.findViewById(R.id.TextComments)).getText().toString());
		assertTrue(texts(history.findViewById(R.id.LayoutComments), new ArrayList<String>()).contains("Same smile"));
		// Opening the match marks its comments as read.
		assertEquals(0, match.unreadComments);

		// Back from the match view returns to the list, and the badge no longer shows for the
		// match just read.
		history.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shown(history, R.id.ScrollViewHistory));
		assertFalse(texts(rows(history).getChildAt(0), new ArrayList<String>()).contains("1"));
	}

	@Test
	public void deleteKeepsTheMatchWhenTheServerRefusesAndDeletesItOtherwise() throws Exception
	{
		launchAgreed();
		matchFromGallery(0xFFE0B090, true);
		FaceQuery match = DAL.GetMatches().get(0);
		// Each saved match is a file named "match" plus its timestamp in milliseconds plus ".data"
		// in the app's "history" folder.
		File data = new File(match().getDir("history", 0), "match" + match.timestamp.getTime() + ".data");
		NewMatchServer.Search search = server.searches.get(match.searchId);
		HistoryActivity history = (HistoryActivity) tab(2);
		rows(history).getChildAt(0).performClick();

		// Only the owner may delete: the server refuses
		search.owner = "another device";
		shadowOf(history).clickMenuItem(R.id.delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A refused delete shows the connection-error message and leaves the file, the list entry
		// and the open match view unchanged.
		waitUntil(() -> history.getString(R.string.conn_error_msg).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertTrue(data.exists());
		assertEquals(1, DAL.GetMatches().size());
		assertTrue(shown(history, R.id.LayoutShowMatch));

		// With this device's ID as owner, the server accepts the delete.
		search.owner = com.norderia.CelebrityMatchup.Constants.DeviceID;
		shadowOf(history).clickMenuItem(R.id.delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shown(history, R.id.ScrollViewHistory));
		assertFalse(data.exists());
		assertTrue(DAL.GetMatches().isEmpty());
		// The delete removes the search on the server as well as the local list entry and file.
		assertTrue(server.searches.isEmpty());
		assertEquals(0, rows(history).getChildCount());
	}

	@Test
	public void historyIsKeptAcrossLaunchesNewestFirst() throws Exception
	{
		launchAgreed();
		matchFromGallery(0xFFE0B090, true);
		match().onKeyDown(KeyEvent.KEYCODE_BACK, null);
		matchFromGallery(0xFF604030, false);
		long newest = DAL.GetMatches().get(0).searchId;

		// The history is read back from the saved files, in the same newest-first order.
		relaunch();
		assertEquals(2, DAL.GetMatches().size());
		assertEquals(newest, DAL.GetMatches().get(0).searchId);
		HistoryActivity history = (HistoryActivity) tab(2);
		assertEquals(2, rows(history).getChildCount());
		assertTrue(texts(rows(history).getChildAt(0), new ArrayList<String>()).contains(DAL.GetMatches().get(0).results.get(0).name));
	}
}
