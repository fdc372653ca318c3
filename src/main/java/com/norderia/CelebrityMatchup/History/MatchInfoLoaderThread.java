/*
 * Fetches fresh info for one match off the main thread, making up to three attempts through
 * ServerConnection.UpdateMatch, which fills the shared FaceQuery. On success it posts
 * match_info_loaded to the activity's handler. After Cancel, nothing is posted.
 */
package com.norderia.CelebrityMatchup.History;

import android.os.Handler;
import android.os.Message;

import com.norderia.CelebrityMatchup.Constants;
import com.norderia.CelebrityMatchup.Network.FaceQuery;
import com.norderia.CelebrityMatchup.Network.ServerConnection;
import com.norderia.CelebrityMatchup.R;

final class MatchInfoLoaderThread extends Thread 
{
	private static final String MATCH_INFO_URL =
			"http://api.example/NewMatch/API/getMatchInfo.jsp";
	
	private final Handler mActivityHandler;
	private final FaceQuery mMatch;
	/**
	 * Set by Cancel on the UI thread and read between attempts and once after the loop.
	 */
	private volatile boolean mStopThread;
	
	MatchInfoLoaderThread(
			Handler activityHandler,
			FaceQuery match)
	{
		mActivityHandler = activityHandler;
		mMatch = match;
	}

	public void Cancel()
	{
		mStopThread = true;
	}
	
	@Override
	public void run()
	{
	    try
	  	{
			// The request carries the device id, the match's search id and a freshly generated
			// verification code.
			String url = MATCH_INFO_URL +
					"?deviceid=" + Constants.DeviceID +
					"&searchid=" + Long.toString(mMatch.searchId) +
					"&v=" + Constants.GenerateVerificationCode();

			boolean success = false;
	  		
	  		// Each attempt opens a new connection and the loop stops at the first success.
	  		// Example: fail, fail, succeed uses all three attempts and then posts success.
	  		for ( int i=3; i>0 && success == false && mStopThread == false; i--)
	  		{
		  		ServerConnection conn = new ServerConnection( url);
		  		success = conn.UpdateMatch(mMatch);
	  		}
	  		
	    	if ( mStopThread)
	    	{
	    		return;
	    	}
	  		else if ( success )
	  		{
	  			success();
	  		}
	  		else
	    	{
	    		failure("Error loading match info");
	    	}
	    }
	  	catch (Exception e)
	  	{
	  		failure(e.getMessage());
	  	}
	}
	
	private void success()
	{
		// Message.obtain reuses a pooled message addressed to the handler; sendToTarget queues it
		// on the handler's thread.
		Message msg = Message.obtain(
				mActivityHandler, 
				R.id.match_info_loaded);
		
		msg.sendToTarget();
	}
	
	private void failure(String error)
	{
	}
}
