/*
 * Stand-in for the Airpush push-ad SDK, which no registry serves: it does nothing.
 */
package com.NOWvPqEd.zvvsruvJ101905;

import android.content.Context;

public class Airpush
{
	public Airpush(Context context) {}
	
	public void startPushNotification(boolean testMode) {}
}
