/*
 * Checks the sounds item in the options menu and the install referrer broadcast. Sounds are turned
 * off and on from the Match, Rate and History tabs. Each tab's menu has to show the one shared
 * setting, the click on a tab switch has to follow it, and the last choice has to survive a
 * relaunch. A referrer broadcast has to reach the server once, with the referrer, the app version
 * and a user id.
 */
package com.norderia.CelebrityMatchup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** J11 sounds on every tab, J13 the install referrer */
public class SoundsAndInstallTest extends RunApp
{
	private static MenuItem sounds(Activity activity)
	{
		// A fresh RoboMenu on each call shows the title the activity gives the item when it builds
		// its menu.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.sounds);
	}

	@Test
	public void soundsTurnOffAndOnFromEveryTabAndAreRemembered() throws Exception
	{
		launchAgreed();
		MenuItem onMatch = sounds(match());
		assertEquals("Disable Sounds", onMatch.getTitle().toString());
		match().onOptionsItemSelected(onMatch);
		assertEquals("Sounds Disabled", ShadowToast.getTextOfLatestToast());
		assertEquals("Enable Sounds", onMatch.getTitle().toString());
		assertEquals(R.drawable.menu_enable_sounds, shadowOf(onMatch.getIcon()).getCreatedFromResId());

		Activity rate = tab(1);
		// With sounds off, switching to the Rate tab plays no click.
		assertFalse(shadowOf(soundPool()).wasResourcePlayed(R.raw.click));
		MenuItem onRate = sounds(rate);
		assertEquals("Enable Sounds", onRate.getTitle().toString());
		rate.onOptionsItemSelected(onRate);
		assertEquals("Sounds Enabled", ShadowToast.getTextOfLatestToast());
		// The item taken from the Match tab's menu changes as well, so toggling from one tab
		// updates the items of the others.
		assertEquals("Disable Sounds", onMatch.getTitle().toString());
		tab(2);
		// Once sounds are back on, switching to History plays the click.
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.click));

		Activity history = app.get().getLocalActivityManager().getCurrentActivity();
		// Sounds are turned off again from History, so the relaunch has to read "disabled" from
		// the stored setting.
		history.onOptionsItemSelected(sounds(history));
		relaunch();
		assertFalse(SoundControl.SoundsEnabled());
		assertEquals("Enable Sounds", sounds(match()).getTitle().toString());
	}

	@Test
	public void installReferrerIsSentWithUserIdAndVersion() throws Exception
	{
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend&utm_medium=sms"));
		ShadowLooper.idleMainLooper();
		// Polls until the server has recorded exactly one install.
		waitUntil(() -> server.installs.size() == 1);
		Map<String, String> install = server.installs.get(0);
		assertEquals("utm_source=friend&utm_medium=sms", install.get("referrer"));
		assertEquals("1.0", install.get("version"));
		// The user id is only checked to be longer than one character.
		assertTrue(install.get("userid").length() > 1);
	}
}
