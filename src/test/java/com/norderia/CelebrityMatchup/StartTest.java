/*
 * Covers start-up. On a first launch, agreeing to the terms sets up DAL's matches, creates a file
 * in the history folder and registers the device model with the server, while disagreeing or
 * pressing Back closes the app. Later launches count up in preferences and start the splash on a
 * schedule. The splash either opens the web page or goes on, and the tab bar swaps its
 * backgrounds, plays the click and hides or shows the banner.
 */
package com.norderia.CelebrityMatchup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabWidget;

import com.norderia.CelebrityMatchup.Network.DAL;
import com.norderia.CelebrityMatchup.Rate.RateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/** J1 to J3: terms of use, later launches and the splash, tabs */
public class StartTest extends RunApp
{
	@Test
	public void firstLaunchShowsTermsAndAgreeInitialises() throws Exception
	{
		// The model set here is what the server must record for this device, keyed by
		// Constants.DeviceID.
		ShadowBuild.setModel("Galaxy S");
		MainActivity main = launch();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(terms.isShowing());
		assertTrue(shadowOf(terms).getMessage().toString().startsWith("By using this application you agree"));
		// DAL holds no matches before the terms are agreed.
		assertNull(DAL.GetMatches());

		terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNotNull(DAL.GetMatches());
		File deviceId = new File(main.getDir("history", 0), "dummy");
		// Agreeing creates a file named dummy in the app's history directory.
		assertTrue(deviceId.exists());
		waitUntil(() -> "Galaxy S".equals(server.devices.get(Constants.DeviceID)));
		// The first launch starts no splash.
		assertNull(nextStarted(main));
	}

	@Test
	public void disagreeOrBackClosesTheApp()
	{
		launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(app.get().isFinishing());
		// Disagreeing finishes the app without setting up DAL's matches.
		assertNull(DAL.GetMatches());

		launch();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		terms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(app.get().isFinishing());
		// Back on the terms dialog finishes the activity, and the dialog itself is not dismissed.
		assertTrue(terms.isShowing());
	}

	@Test
	public void laterLaunchesCountAndShowTheSplashEveryFifth()
	{
		launchAgreed();
		// Six relaunches follow the agreed first launch. Each one adds one to ActivationCount, so
		// the count read afterwards is launch + 1. A splash opens when launch % 5 is 0, which is
		// at counts 1 and 6, with none at counts 2 to 5.
		for (int launch = 0; launch <= 5; launch++)
		{
			MainActivity main = relaunch();
			// Later launches show no terms dialog.
			assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			Intent next = nextStarted(main);
			assertEquals("launch " + launch, launch % 5 == 0, next != null && next.getComponent().getClassName().equals(SplashActivity.class.getName()));
			assertEquals(launch + 1, PreferenceManager.getDefaultSharedPreferences(main).getInt("ActivationCount", 0));
		}
	}

	@Test
	public void splashScheduleEndsAfterLaunch25()
	{
		MainActivity main = launchAgreed();
		for (int count : new int[] {25, 30})
		{
			// These are the counts stored before a relaunch. In the loop above, stored values 0
			// and 5 gave a splash; 25 still gives one, but 30 no longer does.
			PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("ActivationCount", count).commit();
			main = relaunch();
			assertEquals(count == 25, nextStarted(main) != null);
		}
	}

	@Test
	public void splashOpensThePromoPageOrContinues()
	{
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.ImageContinue).performClick();
		assertTrue(splash.isFinishing());
		// Continue finishes the splash without starting anything.
		assertNull(shadowOf(splash).getNextStartedActivity());

		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Tapping anywhere on the splash layout opens WebActivity and finishes the splash.
		splash.findViewById(R.id.LayoutSplash).performClick();
		assertTrue(splash.isFinishing());
		Intent web = shadowOf(splash).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());

		// The intent the splash started builds the WebActivity, which loads the promo page and
		// shows a progress dialog while it loads.
		WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
		ShadowWebView view = shadowOf((android.webkit.WebView) page.findViewById(R.id.WebViewResults));
		assertEquals("http://m.promo-site.example", view.getLastLoadedUrl());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void spectrumButtonOpensThePromoPage()
	{
		launchAgreed();
		match().findViewById(R.id.ImageSpectrum).performClick();
		// The spectrum button on the Match tab opens the same WebActivity.
		assertEquals(WebActivity.class.getName(), shadowOf(match()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tabsSwitchActivityBackgroundsAndBanner()
	{
		MainActivity main = launchAgreed();
		TabWidget tabs = main.getTabWidget();
		View banner = main.findViewById(R.id.BannerView);
		// Each tab's background is identified by its drawable resource id: the selected tab uses
		// its _select drawable and the others their _reg one.
		assertEquals(R.drawable.tab_match_select, shadowOf(tabs.getChildTabViewAt(0).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, banner.getVisibility());

		assertTrue(tab(1) instanceof RateActivity);
		assertEquals(R.drawable.tab_match_reg, shadowOf(tabs.getChildTabViewAt(0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.tab_rate_select, shadowOf(tabs.getChildTabViewAt(1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.tab_history_reg, shadowOf(tabs.getChildTabViewAt(2).getBackground()).getCreatedFromResId());
		// Switching tabs plays the click sound.
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.click));
		// The Rate screen hides the banner on a screen this wide for its height
		assertEquals(View.GONE, banner.getVisibility());

		tab(2);
		assertEquals(R.drawable.tab_history_select, shadowOf(tabs.getChildTabViewAt(2).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.tab_rate_reg, shadowOf(tabs.getChildTabViewAt(1).getBackground()).getCreatedFromResId());
		// Tab 2 is not the Rate activity.
		assertFalse(app.get().getLocalActivityManager().getCurrentActivity() instanceof RateActivity);
	}
}
