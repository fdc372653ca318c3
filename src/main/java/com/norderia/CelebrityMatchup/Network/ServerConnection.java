package com.norderia.CelebrityMatchup.Network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norderia.CelebrityMatchup.Network.qdxml.DocHandler;
import com.norderia.CelebrityMatchup.Network.qdxml.QDParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * One request to the server at the given URL. Every call returns null or false when the server
 * can't be reached, refuses the request or sends a reply that can't be read.
 */
public class ServerConnection
{
	private static final int TIMEOUT = 30000;
	private static final String FORM = "application/x-www-form-urlencoded";
	
	private String mUrl;
	
	public ServerConnection(String url)
	{
		mUrl = url;
	}
	
	/**
	 * The install receiver sends the user id and app version in the body; the device registration
	 * has everything in the URL.
	 */
	public boolean Register(String userId, String appVersion)
	{
		byte[] body = null;
		if (userId != null)
			body = Form("userid", userId, "version", appVersion);
		
		return Request(FORM, body) != null;
	}
	
	public Bitmap DownloadImage()
	{
		byte[] data = Request(null, null);
		if (data == null)
			return null;
		
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
	
	/**
	 * Uploads the JPEG with the gender to match against; the reply's text is kept in xml so the
	 * match can be saved and parsed again.
	 */
	public FaceQuery FindMatch(InputStream picture, String fileName, boolean female)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Copy(picture, bos);
			picture.close();
			
			mUrl += "&gender=" + (female ? "female" : "male") + "&filename=" + URLEncoder.encode(fileName, "UTF-8");
			return RequestMatch("image/jpeg", bos.toByteArray());
		}
		catch (IOException e)
		{
			return null;
		}
	}
	
	/**
	 * Reply: <CommentsInfo><Search id="..." comments="..."/>...</CommentsInfo>
	 */
	public HashMap<Long, Integer> GetCommentsInfo()
	{
		final HashMap<Long, Integer> info = new HashMap<Long, Integer>();
		String xml = RequestText(null, null);
		if (xml == null)
			return null;
		
		try
		{
			QDParser.parse(new DocHandler()
			{
				public void startDocument() {}
				public void endDocument() {}
				public void endElement(String elem) {}
				public void text(String str) {}
				public void startElement(String elem, Hashtable attrs)
				{
					if (elem.equals("Search"))
						info.put(Long.parseLong((String)attrs.get("id")), Integer.parseInt((String)attrs.get("comments")));
				}
			}, new StringReader(xml));
		}
		catch (Exception e)
		{
			return null;
		}
		
		return info;
	}
	
	/**
	 * Fills the match with the server's current votes and comments.
	 */
	public boolean UpdateMatch(FaceQuery match)
	{
		FaceQuery info = RequestMatch(null, null);
		if (info == null)
			return false;
		
		match.voteNum = info.voteNum;
		match.voteSum = info.voteSum;
		match.comments = info.comments;
		return true;
	}
	
	public boolean DeleteMatch()
	{
		return Request(null, null) != null;
	}
	
	/**
	 * Sends the comment (the rating is in the URL) and returns the next match to rate.
	 */
	public FaceQuery UpdateRating(String name, String comment)
	{
		return RequestMatch(FORM, Form("name", name, "comment", comment));
	}
	
	public FaceQuery GetRandomRating()
	{
		return RequestMatch(null, null);
	}
	
	private FaceQuery RequestMatch(String contentType, byte[] body)
	{
		String xml = RequestText(contentType, body);
		if (xml == null)
			return null;
		
		try
		{
			FaceQuery fq = new ParseFacesResults().parse(xml);
			fq.xml = xml;
			return fq;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	private String RequestText(String contentType, byte[] body)
	{
		byte[] data = Request(contentType, body);
		
		try
		{
			return (data == null) ? null : new String(data, "UTF-8");
		}
		catch (IOException e)
		{
			return null;
		}
	}
	
	/**
	 * A GET, or a POST when there is a body; returns the reply's bytes, null unless the server
	 * answers 200.
	 */
	private byte[] Request(String contentType, byte[] body)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (body != null)
			{
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream is = conn.getInputStream();
			Copy(is, bos);
			is.close();
			return bos.toByteArray();
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}
	
	private static byte[] Form(String name1, String value1, String name2, String value2)
	{
		try
		{
			String form = name1 + "=" + URLEncoder.encode(value1 == null ? "" : value1, "UTF-8") + "&" +
					name2 + "=" + URLEncoder.encode(value2 == null ? "" : value2, "UTF-8");
			return form.getBytes("UTF-8");
		}
		catch (IOException e)
		{
			return null;
		}
	}
	
	private static void Copy(InputStream is, OutputStream os) throws IOException
	{
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1)
			os.write(buffer, 0, n);
	}
}
