/*
 * Uploads the chosen picture on a background thread and posts the outcome to the activity's
 * handler. run writes the bitmap as a JPEG to a private temp file, which is overwritten on each
 * run, then sends it with the gender flag to the match service. A result with matches posts
 * match_succeeded carrying the FaceQuery. Otherwise it posts match_failed, with arg1 telling a
 * null reply (0, a connection error) apart from an empty result or an exception (1).
 */
package com.norderia.CelebrityMatchup.Match;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.norderia.CelebrityMatchup.Constants;
import com.norderia.CelebrityMatchup.Network.FaceQuery;
import com.norderia.CelebrityMatchup.Network.ServerConnection;
import com.norderia.CelebrityMatchup.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

final class MatchThread extends Thread
{

	private static final String MATCH_URL = "http://www.matchservice.example/NewMatch/API/facesResults.jsp";

	private final Context mContext;
	private final Handler mActivityHandler;
	private final Bitmap mPicture;
	private final boolean mIsFemale;

	MatchThread(Context context, Handler activityHandler, Bitmap picture,
			boolean isFemale)
	{
		mContext = context;
		mActivityHandler = activityHandler;
		mPicture = picture;
		mIsFemale = isFemale;
	}

	@Override
	public void run()
	{
		try
		{
			File localDir = mContext.getDir("temp", Context.MODE_PRIVATE);
			File file = new File (localDir, "uploadpic.jpg");
			
			FileOutputStream fosFile = new FileOutputStream(file);
			// JPEG at quality 90; the file, not the bitmap, is what gets uploaded.
			mPicture.compress(Bitmap.CompressFormat.JPEG, 90, fosFile);
			fosFile.close();
			
            // The device id and a fresh verification code travel as query parameters on each
            // request.
            String url = MATCH_URL + "?deviceid=" + Constants.DeviceID + "&v=" + Constants.GenerateVerificationCode();
            FileInputStream fis = new FileInputStream(file); 
            
            ServerConnection conn = new ServerConnection(url);
            FaceQuery res = conn.FindMatch(fis, file.getName(), mIsFemale);
    		// A null reply counts as a connection error, while a reply with no results counts as
    		// "no match".
    		if (res == null || res.results == null || res.results.size() == 0)
    			failure(res == null);
    		else
    			success(res);

		} catch (Exception e)
		{
			// Any exception is reported as "no match" (arg1 1), not as a connection error.
			failure(false);
		}
	}

	private void success(FaceQuery res)
	{

		Message message = Message.obtain(mActivityHandler,
				R.id.match_succeeded, res);
		message.sendToTarget();
	}

	private void failure(boolean connError)
	{
		Message message = Message.obtain(mActivityHandler,
				R.id.match_failed, connError? 0 : 1, 0);
		message.sendToTarget();
	}
}
