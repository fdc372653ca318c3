/*
 * Wraps an ImageView found by id so it acts as a button with a pressed image. Touch down swaps in
 * the "over" background, and release or cancel restores the regular one. An optional extra touch
 * listener sees the same events. Disabling stops the swaps and detaches the click listener.
 */
package com.norderia.CelebrityMatchup;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.widget.ImageView;

public class ImageButtonHandler implements OnTouchListener
{
	private ImageView mImageView;
	private OnClickListener mClickListener;
	private OnTouchListener mMoveListener;
	private int mRegularId;
	private int mOverId;
	private boolean mEnabled;

	ImageButtonHandler(Activity activity, OnClickListener clickListener, int viewId, int regularId, int overId)
	{
		mImageView = (ImageView)activity.findViewById(viewId);
		mImageView.setOnClickListener(clickListener);
		mImageView.setOnTouchListener(this);	
		mClickListener = clickListener;
		mRegularId = regularId;
		mOverId = overId;
		mEnabled = true;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if(mEnabled)
		{
			switch(event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				mImageView.setBackgroundResource(mOverId);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mImageView.setBackgroundResource(mRegularId);
				break;
			}
			if(mMoveListener != null)
				mMoveListener.onTouch(v, event);
		}
		
		// Returning false leaves the event unconsumed, so the view's own click handling still runs
		// and the click listener fires.
		return false;
	}

	public void SetOnMoveListener(OnTouchListener listener)
	{
		mMoveListener = listener;
	}
	
	public void SetEnabled(boolean enable)
	{
		mEnabled = enable;
		// The listener stays stored in mClickListener, so re-enabling restores it.
		mImageView.setOnClickListener(enable ? mClickListener : null);
	}
	
	public boolean IsEnabled()
	{
		return mEnabled;
	}
	
	public boolean SetVisible(boolean visible)
	{
		// True only when the requested state differs from the current one; e.g. asking for visible
		// while the view is GONE gives true.
		boolean changed = (visible ^ (mImageView.getVisibility() == View.VISIBLE));
		
		mImageView.setVisibility(!visible ? View.GONE : View.VISIBLE);
		
		return changed;
	}
	
	public void Animate(Animation anim)
	{
		mImageView.startAnimation(anim);
	}

	public void PadSides(int left, int right)
	{
		mImageView.setPadding(left, 0, right, 0);
	}
	
	public void Clear()
	{
		mImageView.setBackgroundResource(mRegularId);
	}
}
