package com.ralletor.cinemate;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.jmdns.JmDNS;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts CineMate and makes plugin calls as the page's cordova.exec does; each call's results are
 * read from what the Cordova stand-in logs for its callback id.
 */
@RunWith(CineMateHost.Runner.class)
public abstract class CineMateHost {
	/**
	 * Robolectric loads javax.* (the jmdns stand-in among them) outside its sandbox, so the
	 * callback type that the stand-in takes from the app must be loaded there too.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquireClass("com.ralletor.cinemate.IServiceInfoDetectedCallBack").build();
		}
	}


	/** The closing result of a search. */
	protected static final String DONE = "OK \"Done\", closed";
	private static final AtomicInteger calls = new AtomicInteger();
	protected ActivityController<CineMate> controller;
	protected CineMate activity;

	@Before
	public void startApp() {
		controller = Robolectric.buildActivity(CineMate.class).setup();
		activity = controller.get();
		// A device always has a battery state: it starts unplugged.
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
	}

	/** Sets the battery's plug state and sends the power broadcast, as the device does. */
	protected void power(int plugged, String action) {
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
		activity.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected List<Notification> notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	/** Calls the plugin and gives the call's callback id. */
	protected String call(String service, String action, String args) throws Exception {
		String callbackId = service + calls.incrementAndGet();
		activity.exec(service, action, callbackId, args);
		return callbackId;
	}

	protected static List<String> results(String callbackId) {
		List<String> results = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CallbackContext")) {
			if (item.msg.startsWith(callbackId + ": ")) {
				results.add(item.msg.substring(callbackId.length() + 2));
			}
		}
		return results;
	}

	/** Waits up to ten seconds for the result, e.g. {@code OK "Done", closed}. */
	protected static void await(String callbackId, String result) throws InterruptedException {
		for (int i = 0; i < 200 && !results(callbackId).contains(result); i++) {
			Thread.sleep(50);
		}
		assertTrue(results(callbackId).toString(), results(callbackId).contains(result));
	}

	/**
	 * Makes the mDNS search call twice, then ends the first search's listing as its time-out does:
	 * the second search's instance must go on running until it is stopped.
	 */
	protected void assertEarlierSearchLeavesNewerRunning(String type, Supplier<JmDNS> running,
			String service, String action, String args) throws Exception {
		MdnsResponder responder = new MdnsResponder(type, "host");
		call(service, action, args);
		responder.awaitAnswered(1);
		JmDNS first = running.get();
		String second = call(service, action, args);
		for (int i = 0; i < 100 && running.get() == first; i++) {
			Thread.sleep(50);
		}
		JmDNS newer = running.get();
		first.set_needToWaitForInfos(type, false);
		// The first search's "Done" goes to the latest caller.
		await(second, DONE);
		assertSame(newer, running.get());
		await(call(service, "stopDiscovery", "[]"), DONE);
		responder.socket.close();
	}
}
