package com.norderia.CelebrityMatchup.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.norderia.CelebrityMatchup.Constants;
import com.norderia.CelebrityMatchup.RunApp;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** The server replies (qdxml, ParseFacesResults) and ServerConnection's calls through the stand-in */
public class ServerConnectionTest extends RunApp
{
	private static final String API = "http://www.matchservice.example/NewMatch/API/";

	@Test
	public void parsesAReplyWithResultsAndComments() throws Exception
	{
		FaceQuery fq = new ParseFacesResults().parse("<?xml version=\"1.0\"?>\n<!-- reply -->\n<FaceQuery>\n"
				+ " <SearchId>42</SearchId> <TotalResults>2</TotalResults> <VoteNum>3</VoteNum> <VoteSum>11</VoteSum>\n"
				+ " <FaceQueryImage>http://host.example/up/my photo.jpg?a=1&amp;b=%20</FaceQueryImage>\n"
				+ " <Results>\n"
				+ "  <Result><Score>0.87</Score><FaceImage>http://192.168.1.5/c/1.png</FaceImage><Name>Ren&#233;e &lt;R&gt;</Name><Profession></Profession></Result>\n"
				+ "  <Result kind=\"second\"><Score>0.5</Score><Name>Bo &quot;B&quot; O&apos;Neil</Name><Gender/></Result>\n"
				+ " </Results>\n"
				+ " <Comments><Comment><CName>Ann</CName><CText>So alike</CText><CTimestamp>2010-11-05 20:15:00</CTimestamp></Comment>"
				+ "<Comment><CText>Not really</CText></Comment></Comments>\n"
				+ "</FaceQuery>");
		assertEquals(42, fq.searchId);
		assertEquals(3, fq.voteNum);
		assertEquals(11, fq.voteSum);
		assertEquals("http://host.example/up/my%20photo.jpg?a=1&b=%20", fq.queryImageUrl);
		assertEquals(2, fq.results.size());
		assertEquals(0.87f, fq.results.get(0).score, 0);
		assertEquals("http://www.facematch.example/c/1.png", fq.results.get(0).faceImageUrl);
		assertEquals("Ren\u00e9e <R>", fq.results.get(0).name);
		// An element with no text of its own takes no other's
		assertNull(fq.results.get(0).profession);
		assertNull(fq.results.get(1).gender);
		assertEquals("Bo \"B\" O'Neil", fq.results.get(1).name);
		assertEquals(2, fq.comments.size());
		assertEquals("Ann", fq.comments.get(0).name);
		assertEquals(java.sql.Timestamp.valueOf("2010-11-05 20:15:00"), fq.comments.get(0).timestamp);
		assertNull(fq.comments.get(1).name);
		assertNull(fq.comments.get(1).timestamp);
	}

	@Test
	public void malformedRepliesThrow()
	{
		for (String xml : new String[] {"<A><B></A></B>", "<A><B></B>", "<A>&nbsp;</A>", "<A x=1></A>", "", "<A></A><B></B>"})
		{
			try
			{
				new ParseFacesResults().parse(xml);
				fail(xml);
			}
			catch (Exception expected)
			{
			}
		}
	}

	private static InputStream jpeg(int color)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		photo(64, 64, color).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	private static String code()
	{
		return "&v=" + Constants.GenerateVerificationCode();
	}

	@Test
	public void callsReachTheServer() throws Exception
	{
		FaceQuery match = new ServerConnection(API + "facesResults.jsp?deviceid=d1" + code()).FindMatch(jpeg(0xFFF0C8A8), "my pic.jpg", false);
		assertEquals(4, match.results.size());
		assertEquals("Leo Varga", match.results.get(0).name);
		assertTrue(match.results.get(0).score >= match.results.get(1).score);
		assertTrue(match.xml.contains("<SearchId>" + match.searchId + "</SearchId>"));
		Bitmap uploaded = new ServerConnection(match.queryImageUrl).DownloadImage();
		assertEquals(64, uploaded.getWidth());

		FaceQuery rating = new ServerConnection(API + "updateRating.jsp?deviceid=d2&searchid=" + match.searchId + "&add=4" + code())
				.UpdateRating("Ana", "Twins & more");
		assertEquals(match.searchId, rating.searchId);
		assertEquals(1, rating.voteNum);
		assertEquals(4, rating.voteSum);
		assertEquals("Twins & more", rating.comments.get(0).comment);
		assertNotNull(rating.comments.get(0).timestamp);
		assertEquals(match.searchId, new ServerConnection(API + "getRating.jsp").GetRandomRating().searchId);

		assertEquals(Integer.valueOf(1), new ServerConnection(API + "getCommentSummary.jsp?deviceid=d1&searchids=" + match.searchId + ",7" + code())
				.GetCommentsInfo().get(match.searchId));
		assertTrue(new ServerConnection(API + "getMatchInfo.jsp?deviceid=d1&searchid=" + match.searchId + code()).UpdateMatch(match));
		assertEquals(1, match.voteNum);
		assertEquals("Ana", match.comments.get(0).name);

		assertFalse(new ServerConnection(API + "deleteMatch.jsp?deviceid=d2&searchid=" + match.searchId + code()).DeleteMatch());
		assertTrue(new ServerConnection(API + "deleteMatch.jsp?deviceid=d1&searchid=" + match.searchId + code()).DeleteMatch());
		assertTrue(server.searches.isEmpty());
	}

	@Test
	public void refusedOrUnreachableCallsGiveNullOrFalse() throws Exception
	{
		String register = API + "register.jsp?deviceid=d1&v=";
		assertTrue(new ServerConnection(register + Constants.GenerateVerificationCode()).Register(null, null));
		assertFalse(new ServerConnection(register + "12345-67890").Register(null, null));
		assertNull(new ServerConnection(API + "getMatchInfo.jsp?searchid=99").GetRandomRating());
		FaceQuery unreadable = new ServerConnection(API + "facesResults.jsp?deviceid=d1").FindMatch(new ByteArrayInputStream(new byte[] {1, 2}), "x.jpg", true);
		assertEquals(0, unreadable.results.size());

		server.stop();
		assertFalse(new ServerConnection(register + Constants.GenerateVerificationCode()).Register("u", "1.0"));
		assertNull(new ServerConnection(API + "facesResults.jsp?deviceid=d1").FindMatch(jpeg(0xFF808080), "x.jpg", true));
		assertNull(new ServerConnection(API + "getCommentSummary.jsp?searchids=1").GetCommentsInfo());
		assertFalse(new ServerConnection(API + "getMatchInfo.jsp?searchid=1").UpdateMatch(new FaceQuery()));
		assertFalse(new ServerConnection(API + "deleteMatch.jsp?searchid=1").DeleteMatch());
		assertNull(new ServerConnection(API + "updateRating.jsp?searchid=1&add=1").UpdateRating("a", "b"));
		assertNull(new ServerConnection("http://www.facematch.example/c/1.png").DownloadImage());
	}
}
