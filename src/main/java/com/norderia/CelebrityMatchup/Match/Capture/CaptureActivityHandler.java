/*
 * Relays between the UI thread and FaceDetectThread: start launches the thread, the face results
 * it posts reach handleMessage and go on to the activity, and stop ends the thread.
 */
package com.norderia.CelebrityMatchup.Match.Capture;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.norderia.CelebrityMatchup.R;

public final class CaptureActivityHandler extends Handler 
{
	private final CaptureActivity m_Activity;
	private FaceDetectThread m_FaceDetectThread;
	
	CaptureActivityHandler(CaptureActivity activity) 
	{
		m_Activity = activity;
	}
	
	public void start()
	{
		m_FaceDetectThread = new FaceDetectThread(this);
		m_FaceDetectThread.start();
	}
	
	public void stop()
	{
		if (m_FaceDetectThread != null)
		{
			Message quit = Message.obtain(m_FaceDetectThread.getHandler(), R.id.quit);
			quit.sendToTarget();
			// The join waits for the looper to quit; then results already queued here are removed,
			// so none reach the activity after stop.
			try {m_FaceDetectThread.join(); m_FaceDetectThread = null;} catch (InterruptedException e) {}
			
			removeMessages(R.id.face_detected);
			removeMessages(R.id.face_not_detected);
		}
	}
	
	@Override
	public void handleMessage(Message message) 
	{
		switch (message.what) 
	    {
			case R.id.face_detected:
	        	m_Activity.onFaceDetected((Rect)message.obj);
	        	break;
	        case R.id.face_not_detected:
	        	m_Activity.onFaceNotDetected();
	        	break;
	     }
	}
	
	public Handler getDetectThreadHandler()
	{
		// Null once stop has cleared the thread, which makes onPreviewFrame drop frames.
		return m_FaceDetectThread == null ? null : m_FaceDetectThread.getHandler();
	}
	
	
	public void setInfo(String s)
	{
		// Called on the detection thread.
		m_Activity.mInfo = s;
	}
	
}
