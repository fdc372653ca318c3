/*
 * Background worker for one rating round. Given a match id, it posts the stars, name and comment
 * to the update endpoint and keeps any match that returns. When there is no id or no usable match,
 * it asks the random-rating endpoint up to three times. It reports to the activity's Handler
 * either rate_loaded with the FaceQuery or rate_failed with arg1 0 for cancel and 1 for error.
 * Cancel only sets a flag checked between attempts, so a request already under way completes
 * first.
 */
package com.norderia.CelebrityMatchup.Rate;

import android.os.Handler;
import android.os.Message;

import com.norderia.CelebrityMatchup.Constants;
import com.norderia.CelebrityMatchup.Network.FaceQuery;
import com.norderia.CelebrityMatchup.Network.ServerConnection;
import com.norderia.CelebrityMatchup.R;

final class RateThread extends Thread 
{
	private boolean mCancel;	
	private final Handler mActivityHandler;
	private final long mSearchId;
	private final int mRating;
	private final String mName;
	private final String mComment;
	
  private static final String GET_RATING_URL = 
    	"http://www.matchup-service.example/NewMatch/API/getRating.jsp";
	private static final String UPDATE_RATING_URL = 
  	"http://www.matchup-service.example/NewMatch/API/updateRating.jsp";
    
  RateThread(Handler activityHandler, long searchId, int rating,
  		String name, String comment) 
  {
  	mActivityHandler = activityHandler;
  	mSearchId = searchId;
  	mRating = rating;
  	mName = name;
  	mComment = comment;
  }
    
  public void Cancel()
  {
  	mCancel = true;
  } 
  
  public boolean IsCanceling()
  {
  	return mCancel;
  }
  
  public void run()
  {
    try 
		{
      FaceQuery rating = null;
      if (mSearchId > 0)
      {
      	// Query carries the device id, the match id, the stars being added and a verification
      	// code.
      	String url = UPDATE_RATING_URL + "?" +
          "deviceid=" + Constants.DeviceID + "&" +
          "searchid=" + Long.toString(mSearchId) + "&" +
          "add=" + Integer.toString(mRating) + "&" +
          "v=" + Constants.GenerateVerificationCode();
        ServerConnection conn = new ServerConnection(url);      
        rating = conn.UpdateRating(mName, mComment);
      } 
      
      // try to get new rating if no rating have been retrieved yet
      int tryCount = 3;      
      // The post-decrement runs only while no usable match exists. tryCount ends at -1 only after
      // three empty attempts (3→2, 2→1, 1→0, then 0 fails and becomes -1). A success leaves it at
      // 0 or above.
      while (!mCancel && 
      	   (rating == null || rating.results == null || 
      	     rating.results.size() == 0) && tryCount-- > 0)
      {
        ServerConnection conn = new ServerConnection(GET_RATING_URL);        
      	rating = conn.GetRandomRating();
      }
      
  		// A cancel wins even if a match was fetched.
  		if (mCancel || tryCount == -1)
  			failure();
  		else
  		{
  			// Both image getters run here on the worker thread before the result is handed to the
  			// activity, which calls them again in onRateLoaded.
  			rating.getQueryImage();
  			rating.results.get(0).getFaceImage();
  			success(rating);
  		}      	
    } 
		catch(Exception e)
    {
      // Any exception, from the network or from an empty result, is reported as failure.
      failure(); 
    }
  }
  
  private void success(FaceQuery result) 
  {
    Message message = Message.obtain(mActivityHandler, 
    		R.id.rate_loaded, result);
    message.sendToTarget();
  }
  
  private void failure() 
  {    
    Message message = Message.obtain(mActivityHandler, 
    		R.id.rate_failed, mCancel ? 0 : 1, 0);
    message.sendToTarget();
  }
}
