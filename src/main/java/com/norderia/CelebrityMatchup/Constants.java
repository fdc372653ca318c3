package com.norderia.CelebrityMatchup;

import android.content.Context;
import android.widget.Toast;

import java.util.Random;

public class Constants
{
	// Set by MainActivity.InitScreenResolution; 0 until then
	public static int ScreenWidth = 0;
	public static int ScreenHeight = 0;
	
	// Set by MainActivity.CheckCropSupported
	public static boolean CropSupported = false;
	
	// Set by DAL.Init
	public static String DeviceID = null;
	
	// Camera preview size, set by CaptureActivity.setCameraParameters
	public static int PREVIEW_WIDTH = 320;
	public static int PREVIEW_HEIGHT = 240;
	
	private static final Random mRandom = new Random();
	
	/**
	 * A fresh code for every request: a random number and its check value, so that the server can
	 * tell a request made by the app ("12345-67890").
	 */
	public static String GenerateVerificationCode()
	{
		int n = mRandom.nextInt(100000);
		
		return n + "-" + ((n * 7919L + 1301) % 100003);
	}
	
	public static void Error(Context context, String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
