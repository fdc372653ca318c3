/*
 * Draws the last three face rects over the preview as a fading trail: drawFaceFrame shifts each
 * rect into older slots, and onDraw paints the oldest faintest (alpha 70, 140, then 255), so the
 * newest ends on top.
 */
package com.norderia.CelebrityMatchup.Match.Capture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.norderia.CelebrityMatchup.R;

public final class ViewFaceDetector extends View 
{
	private Rect mFrame = null;
	private Rect mFrame1 = null;
	private Rect mFrame2 = null;
	private final Paint mPaint;
	
	public ViewFaceDetector(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mPaint = new Paint();
		mPaint.setColor(getResources().getColor(R.color.face_frame));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3f);
	}
	
	@Override
	public void onDraw(Canvas canvas) 
	{
		if (mFrame2 != null)
		{
			mPaint.setAlpha(70);
			canvas.drawRect(mFrame2, mPaint);
		}
		if (mFrame1 != null)
		{
			mPaint.setAlpha(140);
			canvas.drawRect(mFrame1, mPaint);
		}
		if (mFrame != null)
		{
			mPaint.setAlpha(255);
			canvas.drawRect(mFrame, mPaint);
		}
	}
	
	public void drawFaceFrame(Rect rect)
	{
		mFrame2 = mFrame1;
		mFrame1 = mFrame;
		mFrame = rect;
		invalidate();
	}
	
	public void clearFaceFrame()
	{
		// Pushing null lets older frames fade out over the next results instead of vanishing at
		// once.
		drawFaceFrame(null);
	}
	
	public void clearAllFaceFrames()
	{
		// Used when a capture starts, removing the whole trail immediately.
		mFrame = null;
		mFrame1 = null;
		mFrame2 = null;
		invalidate();
	}
	
}
