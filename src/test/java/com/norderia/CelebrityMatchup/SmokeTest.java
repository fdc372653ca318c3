package com.norderia.CelebrityMatchup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest
{
	@Test
	public void starts() throws Exception
	{
		host.NewMatchServer server = new host.NewMatchServer(0);
		server.proxyAppTraffic();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("DIALOG " + ShadowDialog.getLatestDialog());
		System.out.println("TAB " + a.getTabHost().getCurrentTab() + " " + a.getLocalActivityManager().getCurrentActivity());
	}
}
