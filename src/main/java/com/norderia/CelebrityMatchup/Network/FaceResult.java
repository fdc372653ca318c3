/*
 * One matched face from a search reply, with its score, image URL and descriptive text fields, all
 * filled by ParseFacesResults. The internal flag, copied from its FaceQuery, picks where
 * GetImageFile caches the image.
 */
package com.norderia.CelebrityMatchup.Network;

import android.graphics.Bitmap;

public class FaceResult
{
	public float score;
	public String faceImageUrl;
	private Bitmap faceImage = null;
	public String name;
	public String WebLink;
	public String WebLinkNorderia;
	public String gender;
	public String birth_date;
	public String profession;
	public String religion;
	public String nationality;
	public String country;
	public String weight_kg;
	public String height_meters;
	public String hair_color;
	public String eye_color;
	public String skin_tone;
	
	public String faceResultReserved;
	
	public boolean internal;
	
	public FaceResult()
	{
	}
	
	public String GetImageFile()
	{
		return DAL.GetImageFile(faceImageUrl, internal);
	}

	/**
	 * Downloads once and keeps the bitmap; a null result is retried on the next call.
	 */
	public Bitmap getFaceImage()
	{
		if (this.faceImage != null) 
		{
			return this.faceImage;
		}
		else
		{
        	this.faceImage = DAL.LoadImage(this.faceImageUrl);
        	return this.faceImage;			
		}
		
	}
}
