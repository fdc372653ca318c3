/*
 * Runs a camera screen that follows a face in the live preview and, on a tap, takes a photo
 * cropped around the face. surfaceCreated opens the camera and starts a CaptureActivityHandler,
 * which owns a background FaceDetectThread. Each preview frame is posted to that thread, and the
 * result comes back to onFaceDetected or onFaceNotDetected, which re-arm the one-shot preview
 * callback, so frames are handled one at a time. A tap sets m_take_pic, which stops that
 * re-arming. Autofocus then leads to takePicture and onPictureTaken, which shuts the camera and
 * thread down, stores the crop in MatchActivity.mPictureTaken and finishes.
 */
package com.norderia.CelebrityMatchup.Match.Capture;

import android.app.Activity;
import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.media.FaceDetector;
import android.media.FaceDetector.Face;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.norderia.CelebrityMatchup.Constants;
import com.norderia.CelebrityMatchup.Match.MatchActivity;
import com.norderia.CelebrityMatchup.R;

public class CaptureActivity extends Activity
	implements SurfaceHolder.Callback, Camera.PictureCallback, Camera.PreviewCallback, 
	OnClickListener, OnTouchListener, AutoFocusCallback 
{
	private CaptureActivityHandler m_Handler;
	private ViewFaceDetector m_faceView;
	private SurfaceView m_Preview;
	private SurfaceHolder m_Holder;
	private Camera m_Camera;
	
	private TextView m_textInfo;
	/**
	 * Written from the detection thread through CaptureActivityHandler.setInfo and shown on the
	 * next detection result.
	 */
	public String mInfo;
	
	private Vibrator m_Vibrator;
	private long m_lastVibrateTime = 0;
	
	/**
	 * Set when a capture starts; it blocks repeated taps and stops later face results from
	 * touching the UI or re-arming preview frames.
	 */
	private boolean m_take_pic = false;
	
	/**
	 * In milliseconds; onFaceDetected vibrates for VIBRATE_DURATION ms at most once per this
	 * interval.
	 */
	private final int VIBRATE_INTERVAL = 500;
	private final int VIBRATE_DURATION = 50;
	
	private final int FINAL_DETECT_WIDTH = 640;
	private final int FINAL_DETECT_HEIGHT = 480;
	/**
	 * Requested picture size; onPictureTaken overwrites both with the decoded JPEG's real size.
	 */
	private int PICTURE_WIDTH = 1024;
	private int PICTURE_HEIGHT = 768;
	
	private FaceDetector m_FaceDetector;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		m_Vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
		
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.capture);
		
		m_faceView = (ViewFaceDetector) findViewById(R.id.ViewFaceDetector);
		m_Preview = (SurfaceView) findViewById(R.id.SurfacePreview);
		m_textInfo = (TextView)findViewById(R.id.TextInfo);
		ViewGroup.LayoutParams lp = m_Preview.getLayoutParams();
		// Lays the preview out 4:3 with its height equal to the screen width, e.g. a ScreenWidth
		// of 480 gives 640x480.
		lp.width = Constants.ScreenWidth * 4 / 3;
		lp.height = Constants.ScreenWidth;
		m_Preview.setLayoutParams(lp);
		
		ImageView imgView = (ImageView) findViewById(R.id.ImageTakePicture);
		imgView.setOnClickListener(this);
		imgView.setOnTouchListener(this);
		
		m_Holder = m_Preview.getHolder();
		m_Holder.addCallback(this);
		m_Holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}


	@Override
	public void onClick(View v) 
	{
		// A null camera means initCamera failed, so the tap is ignored.
		if (m_take_pic == false && m_Camera != null)
		{
			m_faceView.clearAllFaceFrames();
			m_take_pic = true;
			// Capture continues in onAutoFocus, which takes the picture whether focusing succeeded
			// or not.
			m_Camera.autoFocus(this);
		}
	}
	@Override
	public void onAutoFocus(boolean success, Camera camera) 
	{
		// This is passed only as the JPEG callback, so onPictureTaken receives compressed data.
		if (m_Camera != null)
			m_Camera.takePicture(null, null, this);
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// An exact class match, so an ImageView subclass would not swap images.
		if (v.getClass() == ImageView.class)
		{
			ImageView iv = (ImageView) v;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        	iv.setImageResource(R.drawable.icon_shoot_over);
			}else if (event.getAction() == MotionEvent.ACTION_UP) {
	        	iv.setImageResource(R.drawable.icon_shoot_reg);
	        }	
		}
		// Returning false lets the click still reach onClick.
		return false;
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Returning true consumes the focus, camera and search keys so the system does not act on
	    // them here.
	    switch(keyCode)
	        {
	        case KeyEvent.KEYCODE_FOCUS:
	    		return true;
	        case KeyEvent.KEYCODE_CAMERA:	  
	        	return true;
	        case KeyEvent.KEYCODE_SEARCH:	  
	        	return true;
	        }
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		// Null before start or after stop; the frame is then dropped, and nothing re-arms the
		// one-shot callback.
		Handler detectThreadHandler = m_Handler.getDetectThreadHandler();
		if (detectThreadHandler != null)
		{
			Message message = detectThreadHandler.obtainMessage(R.id.detect_face,
				Constants.PREVIEW_WIDTH, Constants.PREVIEW_HEIGHT, data);
			message.sendToTarget();
		}
	}
	
	
	@Override
	public void onPictureTaken(byte[] data, Camera camera) 
	{
		releaseCamera();
		m_Handler.stop();
		
		Bitmap landscape = BitmapFactory.decodeByteArray(data, 0, data.length);
		PICTURE_WIDTH = landscape.getWidth();
		PICTURE_HEIGHT = landscape.getHeight();
		// E.g. a 1024x768 JPEG gives scale 0.625, so the rotated detection bitmap is 480x640.
		float scale = (float)FINAL_DETECT_WIDTH / PICTURE_WIDTH;
		
		data = null;
		System.gc();
		
		Matrix matrix = new Matrix();
        matrix.postRotate(90);
        matrix.postScale(scale,scale);
		Bitmap detectBitmap = Bitmap.createBitmap(landscape, 0, 0, 
				landscape.getWidth(), landscape.getHeight(), matrix, false);
		
		if (m_FaceDetector == null)
			m_FaceDetector = new FaceDetector(detectBitmap.getWidth(), detectBitmap.getHeight(), 1); 	
		Face[] faces = new Face[1];
		m_FaceDetector.findFaces(detectBitmap, faces);	
		
		Rect rect;
		if (faces[0] == null)
		{
			// With no face a centred band is kept: for 1024x768, t = (1024 - 36864/43)/2 = (1024 -
			// 857)/2 = 83, giving rect (0, 83, 768, 941) in rotated coordinates.
			int t = (PICTURE_WIDTH - PICTURE_HEIGHT * 48 / 43) / 2;
			rect = new Rect(0, t, PICTURE_HEIGHT, PICTURE_WIDTH - t);
		}
		else 
		{
			// Zoom 1/scale maps the face back to full-size rotated coordinates, and padding is
			// clamped to the rotated picture, which is PICTURE_HEIGHT wide and PICTURE_WIDTH tall.
			rect = FaceDetectThread.getFaceFrame(faces[0], detectBitmap.getWidth(), 
					detectBitmap.getHeight(), 1/scale, false);
			rect = FaceDetectThread.padFaceRect(rect, PICTURE_HEIGHT, PICTURE_WIDTH);
		}
		detectBitmap.recycle();
		
		try {Thread.sleep(100);} catch (Exception ex) {}
		System.gc();
		try {Thread.sleep(100);} catch (Exception ex) {}
		
		Matrix matrix1 = new Matrix();
        matrix1.postRotate(90);
		// Rotated y is source x, and rotated x is source y counted from the bottom, so the source
		// region starts at (rect.top, PICTURE_HEIGHT - rect.right) and is rect.height() by
		// rect.width(). Rotating it gives the upright crop; the 1024x768 no-face case crops
		// 858x768 at (83, 0).
		MatchActivity.mPictureTaken = Bitmap.createBitmap(landscape, 
				rect.top, PICTURE_HEIGHT - rect.right, rect.height(), rect.width(), matrix1, false);
		landscape.recycle();
		
		try {Thread.sleep(100);} catch (Exception ex) {}
		System.gc();
		
		finish();
		
	}
	
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		System.gc();
		
		initCamera();
		// The handler is built here on the UI thread, so detection results are delivered there;
		// onPreviewFrame needs it to exist.
		m_Handler = new CaptureActivityHandler(this);
		m_Handler.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
	    releaseCamera();
		m_Handler.stop();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
	{
		// Preview starts once the surface has a size; after a failed open m_Camera is null and
		// this is skipped.
		if (m_Camera != null)
			m_Camera.startPreview();
	}
	
	
	private void initCamera()
	{
		if (m_Camera == null)
		{
			try 
			{
				m_Camera = Camera.open();
				setCameraParameters();
				// Only one frame is delivered; each detection result re-arms the callback.
				m_Camera.setOneShotPreviewCallback(this);
				m_Camera.setPreviewDisplay(m_Holder);
			} 
			catch (Exception ex) 
			{
				// Clearing m_Camera makes every later null check skip camera use.
				if (m_Camera != null) 
				{
					m_Camera.release();
					m_Camera = null;
				}
				Constants.Error(this, ex.getMessage());
			}
		}
	}
	
	private void releaseCamera()
	{
		if (m_Camera != null) 
		{
	        m_Camera.stopPreview();
	        m_Camera.release();
	        m_Camera = null;
	    }
	}
	
	private void setCameraParameters() throws Exception
	{
        // Tries preview sizes from smallest to largest, each first with flash mode set and then
        // without; the first set the camera accepts wins.
        if (setCameraParameters(320, 240, true)) return;
		if (setCameraParameters(320, 240, false)) return;
		if (setCameraParameters(640, 480, true)) return;
		if (setCameraParameters(640, 480, false)) return;
		if (setCameraParameters(800, 600, true)) return;
		if (setCameraParameters(800, 600, false)) return;
	    throw new Exception("Incompatible Camera");
	}
	
	private boolean setCameraParameters(int w, int h, boolean autoFocus) 
	{
		try
		{
			// Written before the attempt, so after a success they hold the accepted preview size
			// read by onPreviewFrame and FaceDetectThread.
			Constants.PREVIEW_WIDTH = w;
			Constants.PREVIEW_HEIGHT = h;
			Camera.Parameters params = m_Camera.getParameters();
			params.setPreviewSize(Constants.PREVIEW_WIDTH, Constants.PREVIEW_HEIGHT);
			params.setPictureSize(PICTURE_WIDTH, PICTURE_HEIGHT);
			if (autoFocus)
				params.set("flash-mode", "auto");
			m_Camera.setParameters(params);
			return true; 
		}
		catch (Exception ex)
		{
			return false;
		} 
	}
	
	
	public void onFaceDetected(Rect rect)
	{
		if (m_take_pic) return;
		
		m_textInfo.setText(mInfo);
		m_faceView.drawFaceFrame(rect);
		// Re-arming only after a result keeps at most one frame queued for detection.
		m_Camera.setOneShotPreviewCallback(this);
		
		long t = System.currentTimeMillis();
		// E.g. results at 0, 300 and 600 ms vibrate at 0 and 600 only.
		if (t - m_lastVibrateTime > VIBRATE_INTERVAL)
		{
			m_Vibrator.vibrate(VIBRATE_DURATION);
			m_lastVibrateTime = t;
		}
	}
	
	public void onFaceNotDetected()
	{
		if (m_take_pic) return;
		
		m_textInfo.setText(mInfo);
		m_faceView.clearFaceFrame();
		m_Camera.setOneShotPreviewCallback(this);
		m_Vibrator.cancel();
	}
	
}
