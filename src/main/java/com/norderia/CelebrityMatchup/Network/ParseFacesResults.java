/*
 * Builds one FaceQuery from a search reply by acting as the event handler for QDParser, which
 * calls startElement, text and endElement as it reads. The text of the element that just closed is
 * copied into the matching field of the query, the current result or the last comment. Results are
 * committed one behind: each Result start adds the previous one, and the closing Results element
 * adds the last. Each instance accumulates into a single FaceQuery, so every document needs a new
 * parser, as DAL.Load creates.
 */
package com.norderia.CelebrityMatchup.Network;

import com.norderia.CelebrityMatchup.Network.qdxml.DocHandler;
import com.norderia.CelebrityMatchup.Network.qdxml.EscapeChars;
import com.norderia.CelebrityMatchup.Network.qdxml.QDParser;

import java.io.StringReader;
import java.sql.Timestamp;
import java.util.Hashtable;

public class ParseFacesResults implements DocHandler
{
	/**
	 * Returned by parse and filled across one whole document.
	 */
	FaceQuery faceQuery = new FaceQuery();

	/**
	 * Holds the text of the element that just ended; an element with no text of its own gets an
	 * empty string, and skipping empty text keeps it from clearing fields.
	 */
	private String text;
	/**
	 * The result being filled; it is null until the first Result element starts.
	 */
	private FaceResult faceResult;
	
	public void startDocument()
	{
	}

	public void endDocument()
	{
	}

	public void startElement(String name, Hashtable atts)
	{
		// Starting a new Result first commits the one before it.
		if (name.equals("Result"))
		{
			InitVals();
		}
		else if (name.equals("Comment"))
		{
			// Later comment children always write into the last Comment added here.
			faceQuery.comments.add(new Comment());
		}
	}

	public void endElement(String name)
	{
		// Every branch skips null or empty text, so an element with no text of its own leaves its
		// field as it was. Number parsing errors escape parse and make Load return null.
		if (name.equals("SearchId") && text != null && !text.equals(""))
		{
			faceQuery.searchId = Long.parseLong(text);
		}
		else if (name.equals("TotalResults") && text != null && !text.equals(""))
		{
			faceQuery.totalResults = Integer.parseInt(text);
		}
		else if (name.equals("FaceQueryImage") && text != null && !text.equals(""))
		{
			faceQuery.queryImageUrl = EscapeChars.forCMURL(text);
		}
		else if (name.equals("VoteNum") && text != null && !text.equals(""))
		{
			faceQuery.voteNum = Integer.parseInt(text);
		}
		else if (name.equals("VoteSum") && text != null && !text.equals(""))
		{
			faceQuery.voteSum = Integer.parseInt(text);
		}
		else if (name.equals("QueryGender") && text != null && !text.equals(""))
		{
			faceQuery.queryGender = text;
		}
		else if (name.equals("UpdateDate") && text != null && !text.equals(""))
		{
			faceQuery.updateDate = text;
		}
		else if (name.equals("EffectName") && text != null && !text.equals(""))
		{
			faceQuery.effectName = text;
		}
		else if (name.equals("EffectImageUrl") && text != null && !text.equals(""))
		{
			faceQuery.effectImageUrl = EscapeChars.forCMURL(text);
		}
		else if (name.equals("Score") && text != null && !text.equals(""))
		{
			faceResult.score = Float.parseFloat(text);
		}
		else if (name.equals("FaceImage") && text != null && !text.equals(""))
		{
			// After EscapeChars.forCMURL, one fixed host string in the URL is swapped for another
			// before it is stored.
			faceResult.faceImageUrl = EscapeChars.forCMURL(text).replace("192.168.1.5", "www.facematch.example");
		}
		else if (name.equals("Name") && text != null && !text.equals(""))
		{
			faceResult.name = text;
		}
		else if (name.equals("WebLink") && text != null && !text.equals(""))
		{
			faceResult.WebLink = text;
		}
		else if (name.equals("WebLinkNorderia") && text != null && !text.equals(""))
		{
			faceResult.WebLinkNorderia = text;
		}
		else if (name.equals("Gender") && text != null && !text.equals(""))
		{
			faceResult.gender = text;
		}
		else if (name.equals("BirthDate") && text != null && !text.equals(""))
		{
			faceResult.birth_date = text;
		}
		else if (name.equals("Profession") && text != null && !text.equals(""))
		{
			faceResult.profession = text;
		}
		else if (name.equals("Religon") && text != null && !text.equals(""))
		{
			faceResult.religion = text;
		}
		else if (name.equals("Nationality") && text != null && !text.equals(""))
		{
			faceResult.nationality = text;
		}
		else if (name.equals("Country") && text != null && !text.equals(""))
		{
			faceResult.country = text;
		}
		else if (name.equals("WeightKg") && text != null && !text.equals(""))
		{
			faceResult.weight_kg = text;
		}
		else if (name.equals("HeightMeters") && text != null && !text.equals(""))
		{
			faceResult.height_meters = text;
		}
		else if (name.equals("EyeColor") && text != null && !text.equals(""))
		{
			faceResult.eye_color = text;
		}
		else if (name.equals("HairColor") && text != null && !text.equals(""))
		{
			faceResult.hair_color = text;
		}
		else if (name.equals("SkinTone") && text != null && !text.equals(""))
		{
			faceResult.skin_tone = text;
		}
		else if (name.equals("FaceResultReserved") && text != null && !text.equals(""))
		{
			faceResult.faceResultReserved = text;
		}
		else if (name.equals("Results") && faceResult != null)
		{
			faceQuery.results.add(faceResult);
		}
		else if (name.equals("CTimestamp") && text != null && !text.equals(""))
		{
			// Timestamp.valueOf needs the JDBC form yyyy-mm-dd hh:mm:ss[.f...] and otherwise
			// throws IllegalArgumentException, which also escapes parse.
			faceQuery.comments.get(faceQuery.comments.size() - 1).timestamp = Timestamp.valueOf(text);
		}
		else if (name.equals("CName") && text != null && !text.equals(""))
		{
			faceQuery.comments.get(faceQuery.comments.size() - 1).name = text;
		}
		else if (name.equals("CText") && text != null && !text.equals(""))
		{
			faceQuery.comments.get(faceQuery.comments.size() - 1).comment = text;
		}
	}

	public void text(String str)
	{
		this.text = str;
	}

	/**
	 * Runs the whole document through QDParser with this handler and returns the built query;
	 * parser errors are thrown to the caller.
	 */
	public FaceQuery parse (String xml) throws Exception
	{
		StringReader fr = new StringReader(xml);
		QDParser.parse(this, fr);
		fr.close();
		
		return faceQuery;
	}
	
	/**
	 * Adds the previous result to the query if there is one, then starts a fresh one.
	 */
	private void InitVals()
	{
		if (faceResult != null)
		{
			faceQuery.results.add(faceResult);
		}
		faceResult = new FaceResult();
	}
}
