/*
 * Exercises ReverseTetherPlugin: it opens the tethering settings screen, reports whether power
 * comes from USB, passes power events to a kept-open callback, and runs JavaScript in the app
 * view. The callback gets every power event, but a notification is posted only while the activity
 * is paused, and JavaScript stops running once the activity is destroyed. Power changes go through
 * power(), which updates the sticky battery intent before broadcasting and then idles the main
 * looper.
 */
package com.ralletor.cinemate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.webkit.WebView;

import com.ralletor.cinemate.reversetetherplugin.ReverseTetherPlugin;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class ReverseTetherPluginTest extends CineMateHost {
	@Test
	public void openTetherSettingsStartsSettingsScreen() throws Exception {
		String open = call("ReverseTetherPlugin", "openTetherSettings", "[]");
		assertEquals("com.android.settings.TetherSettings",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The action answers Done and closes its callback.
		assertEquals("[OK \"Done\", closed]", results(open).toString());
	}

	@Test
	public void isUSBConnectedOnlyForUsbPower() throws Exception {
		power(BatteryManager.BATTERY_PLUGGED_USB, Intent.ACTION_POWER_CONNECTED);
		String usb = call("ReverseTetherPlugin", "isUSBConnected", "[]");
		// AC power read after USB power must give disconnected, since only the plug type counts,
		// not whether any power is connected.
		power(BatteryManager.BATTERY_PLUGGED_AC, Intent.ACTION_POWER_CONNECTED);
		String ac = call("ReverseTetherPlugin", "isUSBConnected", "[]");
		assertEquals("[OK \"connected\", closed]", results(usb).toString());
		assertEquals("[OK \"disconnected\", closed]", results(ac).toString());
	}

	@Test
	public void powerEventsReachCallbackAndNotifyOnlyInBackground() throws Exception {
		String events = call("ReverseTetherPlugin", "setPowerDetectCallback", "[]");
		power(BatteryManager.BATTERY_PLUGGED_USB, Intent.ACTION_POWER_CONNECTED);
		// In the foreground the event reaches the callback but posts no notification.
		assertEquals(0, notifications().size());

		// Once paused, the same event also posts a notification titled CineMate whose content
		// intent opens CineMate.
		controller.pause();
		power(BatteryManager.BATTERY_PLUGGED_USB, Intent.ACTION_POWER_CONNECTED);
		assertEquals(1, notifications().size());
		assertEquals("CineMate", shadowOf(notifications().get(0)).getContentTitle());
		assertEquals(CineMate.class.getName(),
				shadowOf(notifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());

		// Unplugging cancels the notification, and the disconnected event becomes the third result
		// on the same kept-open callback.
		power(0, Intent.ACTION_POWER_DISCONNECTED);
		assertEquals(0, notifications().size());
		assertEquals(Arrays.asList("OK \"connected\", kept open", "OK \"connected\", kept open",
				"OK \"disconnected\", kept open"), results(events));
	}

	@Test
	public void sendJavascriptRunsInWebViewUntilDestroyed() throws Exception {
		WebView appView = (WebView) shadowOf(activity).getContentView();
		ReverseTetherPlugin.sendJavascript(new JSONObject("{\"a\":1}"));
		// sendJavascript only posts the load, so the main looper must be idled before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:ReverseTetherPlugin.callBackHandler({\"a\":1})",
				shadowOf(appView).getLastLoadedUrl());

		// After destroy the last loaded URL is still the first call's, so the second call ran
		// nothing.
		controller.pause().stop().destroy();
		ReverseTetherPlugin.sendJavascript(new JSONObject("{\"b\":2}"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:ReverseTetherPlugin.callBackHandler({\"a\":1})",
				shadowOf(appView).getLastLoadedUrl());
	}
}
