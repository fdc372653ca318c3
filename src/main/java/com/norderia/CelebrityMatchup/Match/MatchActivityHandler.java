/*
 * Runs on the UI thread and turns messages into MatchActivity callbacks: a self-repeating loading
 * message drives the animation every 100 ms, and the result messages from MatchThread and the
 * delete thread move the flow.
 */
package com.norderia.CelebrityMatchup.Match;

import android.os.Handler;
import android.os.Message;

import com.norderia.CelebrityMatchup.Network.FaceQuery;
import com.norderia.CelebrityMatchup.R;

public final class MatchActivityHandler extends Handler
{
	private final MatchActivity mActivity;
	private int mLoadingCount = 0;


	MatchActivityHandler(MatchActivity activity)
	{
		mActivity = activity;
	}

	public void start()
	{
		// Resets the frame counter so each loading run begins at the first frame.
		mLoadingCount = 0;
		Message msg = Message.obtain(this, R.id.loading);
		msg.sendToTarget();
	}

	public void stop()
	{
		// Removing pending loading messages breaks the self-repost chain and stops the animation.
		removeMessages(R.id.loading);
	}

	@Override
	public void handleMessage(Message message)
	{
		switch (message.what)
		{
		case R.id.loading:
			// Show the next loading frame
			mActivity.onLoading(mLoadingCount++);

			// repeat for next image
			Message msg = Message.obtain(this, R.id.loading);
			sendMessageDelayed(msg, 100);
			break;

		case R.id.match_succeeded:
			// Match succeded, show results on screen
			mActivity.onMatchFound((FaceQuery)message.obj);
			break;

		case R.id.match_failed:
			// Show the error
			mActivity.onMatchNotFound(message.arg1 == 0);
			break;
			
		case R.id.match_deleted:
			mActivity.onMatchDeleted();
			break;
			
		case R.id.match_not_deleted:
			// Show the error
			mActivity.onMatchNotDeleted();
			break;
		}
	}
}
