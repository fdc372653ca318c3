/*
 * Runs face detection on its own looper thread, using the platform FaceDetector to find a face and
 * native tracking to follow it. Each detect_face message carries one YUV preview frame. With no
 * tracked rect, the frame is converted, rotated and searched whole, and a hit seeds the tracker.
 * With a tracked rect, the tracker returns a new box, which is filtered by size and shape. Each
 * frame ends in exactly one face_detected or face_not_detected message to CaptureActivityHandler,
 * and five tracking failures in a row fall back to full detection.
 */
package com.norderia.CelebrityMatchup.Match.Capture;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.media.FaceDetector.Face;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norderia.CelebrityMatchup.Constants;
import com.norderia.CelebrityMatchup.R;

import java.util.concurrent.CountDownLatch;

final class FaceDetectThread extends Thread
{
	private final CaptureActivityHandler m_ActivityHandler;
	private Handler m_Handler;
	private final CountDownLatch m_HandlerReady = new CountDownLatch(1);
	
	/**
	 * Sized from the first frame and reused; after follow its first four entries hold the tracked
	 * box.
	 */
	private int[] m_img = null;
	/**
	 * Non-null selects tracking in detectFace.
	 */
	private Rect m_rect = null;
	/**
	 * Consecutive tracking failures, reset on each accepted box.
	 */
	private int m_fail = 0;

	private FaceDetector m_FaceDetector;
	
	private static final float EYES_TO_FACE_RATIO_X = 2.60f;
	private static final float EYES_TO_FACE_RATIO_Y = 3.40f;
	private static final float PADDING_RATIO_X = 1.652f;
	private static final float PADDING_RATIO_Y = 1.41f;
	private static final int MAX_FOLLOW_FAILS = 5;
			
	FaceDetectThread(CaptureActivityHandler activityHandler) 
	{
		m_ActivityHandler = activityHandler;
		m_FaceDetector = null;
	}
	
	/**
	 * Waits until run has created the handler, so a stop right after start can still post quit.
	 */
	Handler getHandler() 
	{
		try {m_HandlerReady.await();} catch (InterruptedException e) {}
		return m_Handler;
	}
	
	
	@Override
	public void run()
	{
		Looper.prepare();
		
		// The native methods below need this library, loaded before any message is handled.
		System.loadLibrary("norderia-celebritymatchup-jni");
		
		m_Handler = new Handler()
		{
			@Override
			public void handleMessage(Message message) 
			{
				switch (message.what) 
			    {
			    case R.id.detect_face:
			    	detectFace((byte[]) message.obj, message.arg1, message.arg2);
			    	break;
			    case R.id.quit:
			    	finishFollow();
			    	m_rect = null;
			    	// Quitting the looper ends run, which lets stop's join return.
			    	Looper.myLooper().quit();
			    	break;
			    }
			}
		};
		// Released only after m_Handler is assigned, so getHandler never returns it unset.
		m_HandlerReady.countDown();
		
		Looper.loop();
	}
	
	private void detectFace(byte[] yuv, int w, int h)
	{
		if (m_img == null) m_img = new int[w * h];
		long time = System.currentTimeMillis();
		
		if (m_rect == null)
		{
			YUVtoRGBandRotate(yuv, w, h, m_img);
			// The image is rotated, so the bitmap is h wide and w tall, e.g. 240x320 for a 320x240
			// preview.
			Bitmap rotate = Bitmap.createBitmap(m_img, h, w, Bitmap.Config.RGB_565);
			if (m_FaceDetector == null)
				m_FaceDetector = new FaceDetector(h, w, 1); 	
			Face[] faces = new Face[1];
			m_FaceDetector.findFaces(rotate, faces);
			m_ActivityHandler.setInfo("Face Detect - " + (System.currentTimeMillis()-time) + "ms");
			if (faces[0] == null)
			{
				faceNotDetected();
				Log.d("Android FD", "Not Detected");
				// Holds this thread, so the next queued frame waits at least 300 ms; a tracking
				// hit below waits 30 ms.
				try {sleep(300);} catch (InterruptedException e) {}
			}
			else
			{
				faceDetected(getFaceFrame(
						faces[0], rotate.getWidth(), rotate.getHeight(), 1f, true));
				Log.d("Android FD", "(" + rotate.getWidth() + ", " + rotate.getHeight() + ") "
					+ m_rect.left + ", " + m_rect.top + ", " + m_rect.right + ", " + m_rect.bottom);
				initFollow(yuv, rotate.getWidth(), rotate.getHeight(), m_img,
						m_rect.left, m_rect.top, m_rect.right, m_rect.bottom);
			}
		}
		else
		{
			follow(yuv, w, h, m_img);
			m_ActivityHandler.setInfo("Follow - " + (System.currentTimeMillis()-time) + "ms");
			
			int left = m_img[0];
			int top = m_img[1];
			int right = m_img[2];
			int bottom = m_img[3];
			// An all-zero box from follow means the tracker lost the face.
			if (left + top + right + bottom == 0)
			{
				faceNotDetected();
				Log.d("Our FD", "Not Detected");
			}
			else 
			{
				float width = right - left;
				float height = bottom - top;
				// 40x50 passes (area 2000, ratios 0.8 and 1.25); 30x30 fails on area 900.
				if (width * height > 1000 && width / height < 1.5f && height / width < 1.95f && width > 20)
				{
					m_fail = 0;
					faceDetected(new Rect(top, left, bottom, right));
					Log.d("Our FD", "(" + h + ", " + w + ") "
							+ m_rect.left + ", " + m_rect.top + ", " + m_rect.right + ", " + m_rect.bottom);
					try {sleep(30);} catch (InterruptedException e) {}
				}
				else
				{
					faceNotDetected();
					Log.d("Our FD", "Not Detected");
				}
			}
		}
		
	}
	
	
	private native int YUVtoRGBandRotate(byte[] yuv, int w, int h, int[] img);
	
	private native int initFollow(byte[] yuv, int w, int h, int[] img, int x1, int y1, int x2, int y2);
	
	private native int finishFollow();
	
	private native int follow(byte[] yuv, int w, int h, int[] img);
	
	
	private void faceDetected(Rect rect)
	{
		m_rect = rect;
		
		// Scales preview to screen pixels by ScreenWidth / PREVIEW_HEIGHT, e.g. 480/240 = 2, then
		// pads within ScreenHeight by ScreenWidth.
		Rect srcRect = scaleRect(rect, (float)Constants.ScreenWidth / Constants.PREVIEW_HEIGHT);
		Rect dstRect = padFaceRect(srcRect, Constants.ScreenHeight, Constants.ScreenWidth);
		
		Message message = Message.obtain(m_ActivityHandler, R.id.face_detected, dstRect);
        message.sendToTarget();
	}
	
	private void faceNotDetected()
	{
		// Only tracking failures count; on the fifth the tracker is freed and m_rect cleared, so
		// the next frame runs full detection.
		if (m_rect != null && ++m_fail >= MAX_FOLLOW_FAILS)
		{
			finishFollow();
			m_rect = null;
			m_fail = 0;
		}
		
		Message message = Message.obtain(m_ActivityHandler, R.id.face_not_detected);
        message.sendToTarget();
	}
		
	
	/**
	 * The box is 2.6d wide centred on the eye midpoint and 3.4d tall with a third of it above.
	 * E.g. midpoint (100,120) and d 40 give x 48, y 74 and 104x136, clamped inside w by h;
	 * isPortrait swaps axes to (74,48,210,152), then zoom scales every edge.
	 */
	public static Rect getFaceFrame(Face f, int w, int h, float zoom, boolean isPortrait)
	{
		PointF midPoint = new PointF();
		f.getMidPoint(midPoint);
		float eyesDistance = f.eyesDistance();
		
		int x = (int)(midPoint.x - EYES_TO_FACE_RATIO_X * eyesDistance / 2);
		int y = (int)(midPoint.y - EYES_TO_FACE_RATIO_Y * eyesDistance / 3);
		int wid = (int)(EYES_TO_FACE_RATIO_X * eyesDistance);
		int hei = (int)(EYES_TO_FACE_RATIO_Y * eyesDistance);
		
		// Clamping pins a corner at 0 without widening and trims the size at the far edge.
		if (x < 0) x = 0;
		if (y < 0) y = 0;
		if (wid > w - x)  wid = w - x;
		if (hei > h - y) hei = h - y;
	
		Rect ret;
		if (isPortrait)
			ret = new Rect(y, x, y + hei, x + wid);
		else 
			ret = new Rect(x, y, x + wid, y + hei); 
			
		if (zoom != 1f) ret = scaleRect(ret, zoom);
		
		return ret;
	}
	
	/* Scales every edge of the rectangle by the same factor */
	private static Rect scaleRect(Rect rect, float zoom)
	{
		return new Rect((int)(rect.left * zoom), (int)(rect.top * zoom),
				(int)(rect.right * zoom), (int)(rect.bottom * zoom));
	}
	
	/**
	 * Grows the box 1.652x wide and 1.41x tall about its centre, clamped like getFaceFrame:
	 * (100,100,200,200) becomes (67,79,232,220).
	 */
	public static Rect padFaceRect(Rect rect, int w, int h)
	{
		 int x = (int)(rect.left - (PADDING_RATIO_X - 1) * rect.width() / 2);
		 int y = (int)(rect.top - (PADDING_RATIO_Y - 1) * rect.height() / 2);
		 int wid = (int)(PADDING_RATIO_X * rect.width());
		 int hei = (int)(PADDING_RATIO_Y * rect.height());
		 
		 if (x < 0) x = 0;
		 if (y < 0) y = 0;
		 if (wid > w - x)  wid = w - x;
		 if (hei > h - y) hei = h - y;
		 
		 return new Rect(x, y, x + wid, y + hei);
	}
	
}
