/*
 * Hosts three tabs (match, rate, history) in a full-screen TabActivity with an ad banner, and runs
 * start-up work. On the first run a terms dialog is shown, and start-up (data layer init, server
 * registration, push notifications) waits for "I Agree". On later runs start-up happens at once
 * and a splash may be shown. A static instance field lets dialog callbacks and other classes reach
 * the activity.
 */
package com.norderia.CelebrityMatchup;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.NOWvPqEd.zvvsruvJ101905.Airpush;
import com.norderia.CelebrityMatchup.History.HistoryActivity;
import com.norderia.CelebrityMatchup.Match.MatchActivity;
import com.norderia.CelebrityMatchup.Network.DAL;
import com.norderia.CelebrityMatchup.Rate.RateActivity;
import com.smaato.SOMA.SOMABanner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MainActivity extends TabActivity implements TabHost.OnTabChangeListener
{
	private static final int MATCH_VIEW_INDEX = 0;
	private static final int RATE_VIEW_INDEX = 1;
	private static final int HISTORY_VIEW_INDEX = 2;

	public static MainActivity instance;
	private SOMABanner mBanner;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	// Set first because the dialog callbacks below finish the activity through this static
    	// field.
    	instance = this;
    	
    	// The screen size must be in Constants before Init, since the registration thread puts it
    	// in its URL.
    	InitScreenResolution();
    	CheckCropSupported();
    	
    	if(DAL.IsFirstRun(this))
    		ShowDisclaimer();
    	else
    	{
	    	Init();
	    	DisplaySplash();
    	}
    	
    	// The title feature must be requested before content is added to the window, so this stays
    	// ahead of the inflate below.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
        TabHost tabHost = getTabHost();
        
        LayoutInflater.from(this).inflate(R.layout.main, tabHost.getTabContentView(), true);
        
        // Attach to ad view
        mBanner = (SOMABanner) findViewById(R.id.BannerView);
        mBanner.setPublisherId(0);
        mBanner.setAdSpaceId(0);
        mBanner.setSOMABackgroundColor(0xFF000000);
        mBanner.setFontColor(getResources().getColor(R.color.pink));
        
        // Indicators are empty; each tab's look comes only from the background drawables set below
        // and swapped in onTabChanged.
        tabHost.addTab(tabHost.newTabSpec("Match").setIndicator("").setContent(new Intent(this, MatchActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("Rate").setIndicator("").setContent(new Intent(this, RateActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("History").setIndicator("").setContent(new Intent(this, HistoryActivity.class)));

        tabHost.setOnTabChangedListener(this);
        
        TabWidget tabWidget = getTabWidget();
        
        ViewGroup.LayoutParams params = tabWidget.getLayoutParams();
        tabWidget.setLayoutParams(params);
        ((LinearLayout)tabWidget.getParent()).setGravity(Gravity.CENTER_HORIZONTAL);
        
        // Set default tab button
        tabWidget.getChildTabViewAt(MATCH_VIEW_INDEX).setBackgroundResource(R.drawable.tab_match_select);
        tabWidget.getChildTabViewAt(RATE_VIEW_INDEX).setBackgroundResource(R.drawable.tab_rate_reg);
        tabWidget.getChildTabViewAt(HISTORY_VIEW_INDEX).setBackgroundResource(R.drawable.tab_history_reg);
    }
    
    @Override
    protected void onDestroy()
    {
    	// Cleared so the static reference does not outlive the activity.
    	instance = null;
    	
    	super.onDestroy();
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	mBanner.asyncLoadNewBanner(); 
    	// Auto refresh is on only while the activity is in the foreground; onPause turns it off
    	// again.
    	mBanner.setAutoRefresh(true);
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
    	
    	mBanner.setAutoRefresh(false);
    }
    
    private void Init()
    {
    	DAL.Init(this);
    	InitThread.Run();
    	
    	// Init. Airpush
    	Airpush airpush = new Airpush(getApplicationContext());
    	airpush.startPushNotification(false);
    }
    
    private void InitScreenResolution()
    {
    	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	
    	Constants.ScreenWidth = display.getWidth();
    	Constants.ScreenHeight = display.getHeight();
    }
    
    private void CheckCropSupported()
    {
    	Constants.CropSupported = (Build.MODEL.equals("HTC Desire") || Build.MODEL.equals("PC36100") || Build.MODEL.equals("Droid") || Build.MODEL.equals("Nexus One") || Build.MODEL.equals("Nexus S"));
    	Constants.CropSupported &= (Build.VERSION.SDK_INT >= 7);
    }
    
    private void DisplaySplash()
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	int count = prefs.getInt("ActivationCount", 0);
    	
    	// The splash shows when the stored count is below 30 and a multiple of 5, so for counts 0,
    	// 5, 10, 15, 20 and 25, six times in all. The count is incremented and saved on every
    	// call; e.g. a stored 5 shows the splash and saves 6.
    	if((count < 30) && ((count % 5) == 0))
    	{
	    	Intent intent = new Intent(this, SplashActivity.class);
	    	startActivity(intent);
    	}
    	
    	SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("ActivationCount", ++count).commit();    	
    }
    
    private void ShowDisclaimer()
    {
    	// Lines are rejoined with the platform line separator because readLine strips the line
    	// ends.
    	BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.disclaimer)));
    	StringBuilder disclaimer = new StringBuilder();
    	
    	try
    	{
	    	String line;
			while(((line = reader.readLine()) != null))
			{
			    disclaimer.append(line);
			    disclaimer.append(System.getProperty("line.separator"));
			}
    	}
    	catch(IOException ex)
    	{
    		// On a read error no dialog is shown, so Init is not run in this launch.
    		return;
    	}
    	finally
    	{
    		try { reader.close(); } catch(IOException ex) {}
    	}
		
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle("Celebrity Matchup\nTerms of Use");
    	alert.setMessage(disclaimer);
    	// Not cancelable, and the key listener below returns true for every key, so keys cannot
    	// dismiss it; Back and Home finish the activity instead.
    	alert.setCancelable(false);
    	alert.setPositiveButton("I Agree", new DialogInterface.OnClickListener()
    	{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Init();
			}
    	});
    	alert.setNegativeButton("I Disagree", new DialogInterface.OnClickListener()
    	{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				MainActivity.instance.finish();
			}
		});
    	alert.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME))
					MainActivity.instance.finish();
				return true;
			}
		});
    	alert.show();
    }
    
	@Override
	public void onTabChanged(String tabId)
	{
		// Each tab switch plays a click. Then each tab's background is set to its selected or
		// regular image by comparing its index with the current tab.
		SoundControl.PlayClick();

		int curTab = getTabHost().getCurrentTab();
		TabWidget tabWidget = getTabWidget();
		
		if(curTab == MATCH_VIEW_INDEX)
			tabWidget.getChildTabViewAt(MATCH_VIEW_INDEX).setBackgroundResource(R.drawable.tab_match_select);
		else
			tabWidget.getChildTabViewAt(MATCH_VIEW_INDEX).setBackgroundResource(R.drawable.tab_match_reg);
		if(curTab == RATE_VIEW_INDEX)
			tabWidget.getChildTabViewAt(RATE_VIEW_INDEX).setBackgroundResource(R.drawable.tab_rate_select);
		else
			tabWidget.getChildTabViewAt(RATE_VIEW_INDEX).setBackgroundResource(R.drawable.tab_rate_reg);
		if(curTab == HISTORY_VIEW_INDEX)
			tabWidget.getChildTabViewAt(HISTORY_VIEW_INDEX).setBackgroundResource(R.drawable.tab_history_select);
		else
			tabWidget.getChildTabViewAt(HISTORY_VIEW_INDEX).setBackgroundResource(R.drawable.tab_history_reg);
	}
	
	public int getAdHeight()
	{
		return mBanner.getHeight();
	}
	
	public void ShowAd()
	{
		mBanner.setVisibility(View.VISIBLE);
	}
	
	public void HideAd()
	{
		// GONE rather than INVISIBLE, so the banner gives up its space in the layout.
		mBanner.setVisibility(View.GONE);
	}
}
