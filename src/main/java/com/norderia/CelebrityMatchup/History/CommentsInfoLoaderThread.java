/*
 * Builds a comma-separated list of search IDs and asks the comment summary service, on a
 * background thread, for a count per search. A successful map is handed back to the activity's
 * Handler as a message. Cancel only sets a flag, which the retry loop and the final report both
 * check, so a cancelled thread sends nothing.
 */
package com.norderia.CelebrityMatchup.History;

import android.os.Handler;
import android.os.Message;

import com.norderia.CelebrityMatchup.Constants;
import com.norderia.CelebrityMatchup.Network.ServerConnection;
import com.norderia.CelebrityMatchup.R;

import java.util.HashMap;

final class CommentsInfoLoaderThread extends Thread
{

	//Static vars
	private static final String COMMENTS_INFO_URL = "http://www.photo-match.example/NewMatch/API/getCommentSummary.jsp";

	//Private vars
	private final Handler mActivityHandler;
	/**
	 * Joined in array order into the searchids query value; an empty array sends an empty value.
	 */
	private final long[] mSearchIDs;
	private volatile boolean mStopThread;
	

	//Methods
	CommentsInfoLoaderThread(Handler activityHandler, long[] searchIDs)
	{
		mActivityHandler = activityHandler;
		mSearchIDs = searchIDs;
	}

	//Cancel search
	public void Cancel()
	{
		mStopThread = true;
	}

	@Override
	public void run()
	{

		//Get results
		try
		{
			//Get list of comma delimited search IDs
			StringBuilder sb = new StringBuilder();
			int i = 0;
			while (i < mSearchIDs.length)
			{
				// A comma goes only between items, so {5, 9, 12} becomes "5,9,12" with no trailing
				// comma.
				if (i > 0) sb.append(',');
				sb.append(mSearchIDs[i]);
				
				//Next
				i++;
			}
			//Create url
			final String url = COMMENTS_INFO_URL + "?deviceid=" + Constants.DeviceID + "&searchids=" + sb + "&v=" + Constants.GenerateVerificationCode(); 

			//Connect to server
			HashMap<Long, Integer> commentsInfo = null;
			int tries = 3;
			// Post-decrement allows at most three attempts (3, 2 and 1 pass; 0 stops). The loop
			// also ends on the first non-null result or on cancel.
			while (tries-- > 0 && commentsInfo == null && !mStopThread)
			{
				ServerConnection conn = new ServerConnection(url);
				commentsInfo = conn.GetCommentsInfo();
			}

			//Return if stopped
			if (mStopThread) return;

			//Report status
			if (commentsInfo != null)
			{
				success(commentsInfo);
			}
			else
			{
				failure("Error loading comments info");
			}
		}
		catch (Exception e)
		{
			failure(e.getMessage());
		}

	}
	
	private void success(HashMap<Long, Integer> commentsInfo)
	{
		// The map travels as the message's obj with what set to R.id.comments_info_loaded, so the
		// handler's thread reads it, not this one.
		Message msg = Message.obtain(mActivityHandler, R.id.comments_info_loaded, commentsInfo);
		msg.sendToTarget();	
	}
	
	private void failure(String error)
	{
		//nothing to do
	}
	
}
