/*
 * Stand-in for the Smaato SOMA ad SDK's banner, which no registry serves: a plain banner of fixed
 * height in the colours it is given. It loads and shows no ads.
 */
package com.smaato.SOMA;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SOMABanner extends TextView
{
	private static final int HEIGHT_DP = 50;
	
	public SOMABanner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setText("Ad");
		setGravity(android.view.Gravity.CENTER);
		setHeight((int)(HEIGHT_DP * context.getResources().getDisplayMetrics().density));
	}
	
	public void setPublisherId(int id) {}
	
	public void setAdSpaceId(int id) {}
	
	public void setSOMABackgroundColor(int color)
	{
		setBackgroundColor(color);
	}
	
	public void setFontColor(int color)
	{
		setTextColor(color);
	}
	
	public void asyncLoadNewBanner() {}
	
	public void setAutoRefresh(boolean autoRefresh) {}
}
