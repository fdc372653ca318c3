/*
 * Feeds one full FaceQuery reply to ParseFacesResults and checks each field it maps: the search id
 * and vote counts read as numbers, the query image URL, the list of results with score, image URL
 * and name, and the list of comments with name and timestamp. It also checks what happens when an
 * element is empty or missing.
 */
package com.norderia.CelebrityMatchup.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The server replies as ParseFacesResults maps them through qdxml */
public class ParseFacesResultsTest
{
	@Test
	public void parsesAReplyWithResultsAndComments() throws Exception
	{
		FaceQuery fq = new ParseFacesResults().parse("<?xml version=\"1.0\"?>\n<FaceQuery>\n"
				+ " <SearchId>42</SearchId> <VoteNum>3</VoteNum> <VoteSum>11</VoteSum>\n"
				+ " <FaceQueryImage>http://host.example/up/my photo.jpg?a=1&amp;b=%20</FaceQueryImage>\n"
				+ " <Results>\n"
				+ "  <Result><Score>0.87</Score><FaceImage>http://192.168.1.5/c/1.png</FaceImage><Name>Ren &lt;R&gt;</Name></Result>\n"
				+ "  <Result><Score>0.5</Score><Name></Name></Result>\n"
				+ " </Results>\n"
				+ " <Comments><Comment><CName>Ann</CName><CText>So alike</CText><CTimestamp>2010-11-05 20:15:00</CTimestamp></Comment>"
				+ "<Comment><CText>Not really</CText></Comment></Comments>\n"
				+ "</FaceQuery>");
		assertEquals(42, fq.searchId);
		assertEquals(3, fq.voteNum);
		assertEquals(11, fq.voteSum);
		// XML's &amp; must come back as a plain &, the space in the path must become %20, and the
		// %20 already in the query must stay as it is rather than be escaped again.
		assertEquals("http://host.example/up/my%20photo.jpg?a=1&b=%20", fq.queryImageUrl);
		assertEquals(2, fq.results.size());
		assertEquals(0.87f, fq.results.get(0).score, 0);
		// The assertion requires that the host in the reply's result URL is replaced by another
		// host while the path /c/1.png is kept.
		assertEquals("http://www.facematch.example/c/1.png", fq.results.get(0).faceImageUrl);
		assertEquals("Ren <R>", fq.results.get(0).name);
		// An element with no text of its own takes no other's
		assertNull(fq.results.get(1).name);
		assertEquals(2, fq.comments.size());
		assertEquals("Ann", fq.comments.get(0).name);
		assertEquals(java.sql.Timestamp.valueOf("2010-11-05 20:15:00"), fq.comments.get(0).timestamp);
		// The second comment carries only CText, so its name and timestamp stay null instead of
		// being filled.
		assertNull(fq.comments.get(1).name);
		assertNull(fq.comments.get(1).timestamp);
	}
}
