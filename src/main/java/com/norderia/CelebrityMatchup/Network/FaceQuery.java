/*
 * One search, saved or just received, with its query image, matched faces and scores, votes,
 * comments and the raw XML kept for saving. DAL stores and sorts these, and the internal flag
 * picks the folder its images are cached in.
 */
package com.norderia.CelebrityMatchup.Network;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;

public class FaceQuery implements Comparable
{
	public long searchId;
	public int totalResults;
	public int voteNum;
	public int voteSum;
	public String updateDate;
	public String queryImageUrl;
	public String queryGender;
	public String reserved;
	public String effectName; 
	public String effectImageUrl; 
	/**
	 * Kept so AddMatch can store the reply as received and Load can parse it again.
	 */
	public String xml;
	public ArrayList<FaceResult> results = new ArrayList<FaceResult>();
	public ArrayList<Comment> comments = new ArrayList<Comment>();
	public Date timestamp;
	
	/**
	 * Set by DAL from seen and total comment counts; the parser does not fill it.
	 */
	public int unreadComments;
	
	private Bitmap queryImage = null;
	public boolean internal;
	
	public String GetImageFile()
	{
		return DAL.GetImageFile(queryImageUrl, internal);
	}

	/**
	 * Downloads once and keeps the bitmap. A null download is not cached, so the next call tries
	 * again.
	 */
	public Bitmap getQueryImage()
	{
		if (this.queryImage != null) 
		{
			return this.queryImage;
		}
		else
		{
        	this.queryImage = DAL.LoadImage(this.queryImageUrl);
        	return this.queryImage;			
		}
	}
	
	/**
	 * Negated so that sorting puts the newest timestamp first.
	 */
	@Override
	public int compareTo(Object o)
	{
		FaceQuery fq = (FaceQuery)o;
		return -this.timestamp.compareTo(fq.timestamp);
	}
	
	/**
	 * Pushes the flag into every current result so their images resolve to the same folder;
	 * results added later keep their own value.
	 */
	public void setInternal(boolean internal)
	{
		this.internal = internal;
		for (FaceResult fr : this.results)
		{
			fr.internal = internal;
		}
	}
}
