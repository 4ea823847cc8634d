package com.ralletor.cinemate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command: CineMate launched under Robolectric, then the steps of the system property
 * "steps" (separated by ';'), each done as the page or the device would: "Plugin action [args]",
 * usb, ac, unplug, background, foreground, wait seconds. Logs, results among them, go to stdout.
 */
public class Start extends CineMateHost {
	private List<Notification> shown = new ArrayList<Notification>();

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		WebView appView = (WebView) shadowOf(activity).getContentView();
		System.out.println("loaded: " + shadowOf(appView).getLastLoadedUrl());
		for (String step : System.getProperty("steps", "").split(";")) {
			String[] words = step.trim().split(" ", 3);
			if (step.trim().isEmpty()) {
				continue;
			}
			System.out.println("> " + step.trim());
			if (words[0].equals("usb")) {
				power(BatteryManager.BATTERY_PLUGGED_USB, Intent.ACTION_POWER_CONNECTED);
			} else if (words[0].equals("ac")) {
				power(BatteryManager.BATTERY_PLUGGED_AC, Intent.ACTION_POWER_CONNECTED);
			} else if (words[0].equals("unplug")) {
				power(0, Intent.ACTION_POWER_DISCONNECTED);
			} else if (words[0].equals("background")) {
				controller.pause();
			} else if (words[0].equals("foreground")) {
				controller.resume();
			} else if (words[0].equals("wait")) {
				long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
				while (System.currentTimeMillis() < end) {
					Thread.sleep(50);
					report();
				}
			} else if (words.length > 1) {
				call(words[0], words[1], words.length > 2 ? words[2] : "[]");
			}
			report();
		}
	}


	/** Lets the main looper run, then prints the activities started and notifications changed. */
	private void report() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
			System.out.println("activity started: " + started.getComponent().getClassName());
		}
		List<Notification> now = notifications();
		for (Notification notification : now) {
			if (!shown.contains(notification)) {
				System.out.println("notification posted: " + shadowOf(notification).getContentTitle()
						+ ": " + shadowOf(notification).getContentText());
			}
		}
		if (!now.containsAll(shown)) {
			System.out.println("notifications cancelled");
		}
		shown = now;
	}
}
