/*
 * Reports an install to the server when its broadcast arrives. It takes the "referrer" string
 * extra and URL-encodes it into a query with a verification code. It then calls
 * ServerConnection.Register with a generated user ID and the app's version name.
 */
package com.norderia.CelebrityMatchup;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.norderia.CelebrityMatchup.Network.ServerConnection;

import java.net.URLEncoder;

public class PostInstallReceiver extends BroadcastReceiver
{
	private static final String INIT_URL = "http://www.service.example/NewMatch/API/install.jsp";

	public void onReceive(Context context, Intent intent)
	{
		String referrer = intent.getExtras().getString("referrer");
		
		String url = String.format("%s?referrer=%s&v=%s", INIT_URL, URLEncoder.encode(referrer), Constants.GenerateVerificationCode());
		
		ServerConnection conn = new ServerConnection(url);
		conn.Register(GetUserId(context), GetAppVersion(context));
	}
	
	private String GetUserId(Context context)
	{
		String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The nanoTime suffix makes each generated ID differ, even for the same device ID.
		return androidID + "-" + Long.toString(System.nanoTime());
	}
	
    private static String GetAppVersion(Context context)
    {
    	String s = "";
    	
        try
        {
            // The package name comes from the context's own class. If that package cannot be
            // found, the version stays empty.
            ComponentName comp = new ComponentName(context, context.getClass());
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);

            s = pinfo.versionName;
        }
        catch(PackageManager.NameNotFoundException e){}
        
        return s;
    }
}
