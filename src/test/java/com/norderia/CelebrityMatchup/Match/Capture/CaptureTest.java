package com.norderia.CelebrityMatchup.Match.Capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norderia.CelebrityMatchup.Match.MatchActivity;
import com.norderia.CelebrityMatchup.R;
import com.norderia.CelebrityMatchup.RunApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** J5: the camera follows the face and takes the picture for the Match tab */
@Config(shadows = CaptureTest.PlatformFaceDetector.class)
public class CaptureTest extends RunApp
{
	/** The platform face detector (the host's part): finds the dark face-like patch, eyes a third of the way down */
	@Implements(FaceDetector.class)
	public static class PlatformFaceDetector
	{
		@RealObject FaceDetector real;

		@Implementation
		public int findFaces(Bitmap bitmap, FaceDetector.Face[] faces)
		{
			int left = bitmap.getWidth(), top = bitmap.getHeight(), right = -1, bottom = -1;
			for (int y = 0; y < bitmap.getHeight(); y++)
				for (int x = 0; x < bitmap.getWidth(); x++)
					if (Color.green(bitmap.getPixel(x, y)) < 60)
					{
						left = Math.min(left, x);
						right = Math.max(right, x);
						top = Math.min(top, y);
						bottom = Math.max(bottom, y);
					}
			if (right < 0)
				return 0;
			faces[0] = ReflectionHelpers.callConstructor(FaceDetector.Face.class, ClassParameter.from(FaceDetector.class, real));
			ReflectionHelpers.setField(faces[0], "mMidPointX", (left + right) / 2f);
			ReflectionHelpers.setField(faces[0], "mMidPointY", top + (bottom - top + 1) / 3f);
			ReflectionHelpers.setField(faces[0], "mEyesDist", (right - left + 1) / 2.6f);
			ReflectionHelpers.setField(faces[0], "mConfidence", 0.5f);
			return 1;
		}
	}

	/**
	 * A 320x240 NV21 preview frame, grey, with a face-like patch at (x, y) unless x < 0: 52 px
	 * across and 40 down, its top on the left as a portrait face shows in the landscape frame
	 */
	private static byte[] frame(int x, int y)
	{
		byte[] f = new byte[320 * 240 * 3 / 2];
		Arrays.fill(f, (byte) 128);
		for (int i = 0; x >= 0 && i < 40; i++)
			for (int j = 0; j < 52; j++)
				f[(y + i) * 320 + x + j] = (byte) (j >= 14 && j < 20 && (i / 8 == 1 || i / 8 == 3) ? 220 : 30);
		return f;
	}

	private static Rect shown(ViewFaceDetector view)
	{
		return ReflectionHelpers.getField(view, "mFrame");
	}

	/** Shows the camera a face at (x, y) and checks that the frame drawn is centred on it on the screen */
	private static void faceAt(Camera camera, ViewFaceDetector view, int x, int y) throws Exception
	{
		Rect before = shown(view);
		shadowOf(camera).invokePreviewCallback(frame(x, y));
		waitUntil(() -> shown(view) != null && shown(view) != before);
		float zoom = (float) com.norderia.CelebrityMatchup.Constants.ScreenWidth / com.norderia.CelebrityMatchup.Constants.PREVIEW_HEIGHT;
		assertEquals((x + 26) * zoom, shown(view).exactCenterX(), 3);
		assertEquals((y + 20) * zoom, shown(view).exactCenterY(), 3);
	}

	@Test
	public void cameraFollowsTheFaceAndCropsThePicture() throws Exception
	{
		launchAgreed();
		match().findViewById(R.id.ImageCamera).performClick();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, nextStarted(match())).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.SurfacePreview)).getFakeSurfaceHolder();
		// The surface may go at once, before the detector thread is ready, and come back
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
		{
			callback.surfaceCreated(holder);
			callback.surfaceDestroyed(holder);
			callback.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getField(capture, "m_Camera");
		ViewFaceDetector view = (ViewFaceDetector) capture.findViewById(R.id.ViewFaceDetector);
		assertEquals(320, com.norderia.CelebrityMatchup.Constants.PREVIEW_WIDTH);

		CaptureActivityHandler handler = ReflectionHelpers.getField(capture, "m_Handler");
		waitUntil(() -> handler.getDetectThreadHandler() != null);
		faceAt(camera, view, 100, 60);
		// The tracker follows the face across and down, then back up
		faceAt(camera, view, 109, 78);
		faceAt(camera, view, 100, 60);

		shadowOf(camera).invokePreviewCallback(frame(-1, 0));
		waitUntil(() -> shown(view) == null);

		// The shutter: focus, then the camera's JPEG, a face at the centre of the left half
		capture.findViewById(R.id.ImageTakePicture).performClick();
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		Bitmap picture = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GRAY);
		Paint dark = new Paint();
		dark.setColor(Color.rgb(20, 20, 20));
		new Canvas(picture).drawRect(200, 300, 328, 428, dark);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		capture.onPictureTaken(jpeg.toByteArray(), camera);
		assertTrue(capture.isFinishing());

		app.pause().resume();
		MatchActivity m = match();
		assertTrue(shown(m, R.id.LayoutSelectGender));
		Bitmap cropped = MatchActivity.mPictureTaken;
		assertNotNull(cropped);
		assertTrue(cropped.getWidth() < 768 && cropped.getHeight() < 1024 && cropped.getHeight() > cropped.getWidth());
	}
}
