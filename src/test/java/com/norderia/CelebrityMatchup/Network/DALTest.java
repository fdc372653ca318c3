/*
 * Checks DAL's saved-history rules directly, without the UI. Each match is built from minimal
 * server XML by reply, which parses it and keeps the text as the server connection does.
 */
package com.norderia.CelebrityMatchup.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.norderia.CelebrityMatchup.MainActivity;
import com.norderia.CelebrityMatchup.RunApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/** The rules the saved history rests on (J9, J10, J14) */
public class DALTest extends RunApp
{
	/**
	 * Builds a reply with the given search id and that many comments, each with the same text.
	 */
	private static FaceQuery reply(long searchId, int comments) throws Exception
	{
		StringBuilder xml = new StringBuilder("<FaceQuery><SearchId>" + searchId + "</SearchId><FaceQueryImage>http://h.example/up/" + searchId
				+ ".jpg</FaceQueryImage><Results><Result><Score>0.9</Score><FaceImage>http://h.example/c/1.png</FaceImage><Name>N</Name></Result></Results><Comments>");
		for (int i = 0; i < comments; i++)
			xml.append("<Comment><CText>c</CText></Comment>");
		FaceQuery fq = new ParseFacesResults().parse(xml.append("</Comments></FaceQuery>").toString());
		fq.xml = xml.toString();
		return fq;
	}

	@Test
	public void historyKeepsTheNewest50() throws Exception
	{
		MainActivity main = launchAgreed();
		for (int i = 1; i <= 51; i++)
		{
			assertTrue(DAL.AddMatch(reply(i, 0)));
			// The pause gives each match a different timestamp, which the saved file name is built
			// from.
			Thread.sleep(2);
		}
		// The 51st match pushes out the oldest, in the list and on disk alike.
		assertEquals(50, DAL.GetMatches().size());
		assertEquals(51, DAL.GetMatches().get(0).searchId);
		assertEquals(50, main.getDir("history", 0).list((dir, name) -> name.endsWith(".data")).length);
	}

	@Test
	public void unreadCountsAreWhatIsNewSinceLastSeenAndKeptAcrossLaunches() throws Exception
	{
		launchAgreed();
		DAL.AddMatch(reply(7, 2));
		FaceQuery match = DAL.GetMatches().get(0);
		HashMap<Long, Integer> counts = new HashMap<Long, Integer>();
		counts.put(7L, 3);
		DAL.UpdateUnreadComments(counts);
		// Before the match is opened, all 3 comments counted by the server are unread.
		assertEquals(3, match.unreadComments);
		assertTrue(DAL.ZeroUnreadComments(match));
		DAL.UpdateUnreadComments(counts);
		// Zeroing marks the match's 2 comments as seen, so a count of 3 leaves 1 unread.
		assertEquals(1, match.unreadComments);

		relaunch();
		counts.put(7L, 1);
		DAL.UpdateUnreadComments(counts);
		assertEquals(0, DAL.GetMatches().get(0).unreadComments);
		counts.put(7L, 5);
		DAL.UpdateUnreadComments(counts);
		// After a relaunch the seen count of 2 still applies: a count of 1 gives 0 unread and a
		// count of 5 gives 3.
		assertEquals(3, DAL.GetMatches().get(0).unreadComments);
	}

	@Test
	public void matchesGoToAMountedCardAndOldImagesAreRenamed() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = launchAgreed();
		DAL.AddMatch(reply(9, 0));
		// With the card mounted, saved matches go to the app's folder on external storage, not to
		// internal storage.
		File card = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.norderia.CelebrityMatchup/files");
		assertEquals(1, card.list((dir, name) -> name.endsWith(".data")).length);
		File old = new File(main.getDir("history", 0), "old.JPG");
		new FileOutputStream(old).close();

		relaunch();
		assertFalse(DAL.GetMatches().get(0).internal);
		assertEquals(9, DAL.GetMatches().get(0).searchId);
		assertFalse(old.exists());
		// On launch, a ".JPG" file in the internal history folder is renamed by adding ".pic".
		assertTrue(new File(main.getDir("history", 0), "old.JPG.pic").exists());

		// The card's folder can no longer be listed: the app still starts and clears its history
		for (File f : card.listFiles())
			f.delete();
		card.delete();
		// A plain file now sits where the folder was.
		new FileOutputStream(card).close();
		relaunch();
		DAL.ClearHistory();
		assertEquals(0, DAL.GetMatches().size());
	}
}
