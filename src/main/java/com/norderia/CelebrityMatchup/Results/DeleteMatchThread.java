/*
 * Sends the delete request for one search on its own thread and reports the outcome to the given
 * Handler. The request URL carries the device id, the search id and a freshly generated
 * verification code. It is tried up to three times and stops at the first success, then posts
 * either match_deleted or match_not_deleted with an error text.
 */
package com.norderia.CelebrityMatchup.Results;

import android.os.Handler;
import android.os.Message;

import com.norderia.CelebrityMatchup.Constants;
import com.norderia.CelebrityMatchup.Network.ServerConnection;
import com.norderia.CelebrityMatchup.R;

/**
 * Asks the server to delete one search and reports back through R.id.match_deleted on success,
 * or R.id.match_not_deleted with the error as obj.
 */
public final class DeleteMatchThread extends Thread
{
    private static final String DELETE_MATCH_URL = 
        "http://www.celebmatch.example/NewMatch/API/deleteMatch.jsp";
    
    private final Handler mActivityHandler;
    private final long mSearchId;

    public DeleteMatchThread(Handler activityHandler, long searchId)
    {
        mActivityHandler = activityHandler;
        mSearchId = searchId;
    }

	public void run()
    {
        try
        {
			// Build the request URL.
        	String url = DELETE_MATCH_URL+"?deviceid="+Constants.DeviceID+"&searchid="+Long.toString(mSearchId)+
				"&v="+Constants.GenerateVerificationCode();
			
			boolean result = false;
			// The counter runs 3, 2, 1, so at most three attempts are made, each on a new
			// ServerConnection; the loop ends as soon as DeleteMatch returns true.
			for ( int retry=3; retry>0 && !result; retry-- )
			{
				ServerConnection connection = new ServerConnection(url);
				result = connection.DeleteMatch();
			}
			if ( result ) 
				success();
			else
				failure("Error deleting match");			
        }
        catch (Exception e)
        {
			// Any exception, including one raised while building the URL, ends the retries and
			// reports its message, which may be null.
			failure(e.getMessage());
        }
    }

    private void success()
    {
		Message msg = Message.obtain(mActivityHandler, R.id.match_deleted);
		msg.sendToTarget();
    }
    
    private void failure(String error)
    {
		Message msg = Message.obtain(mActivityHandler, R.id.match_not_deleted, error);
		msg.sendToTarget();
    }
}
