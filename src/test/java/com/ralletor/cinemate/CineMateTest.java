/*
 * Checks that CineMate starts on its start page with its own web view client, and that plugins
 * reject calls they cannot handle.
 */
package com.ralletor.cinemate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

public class CineMateTest extends CineMateHost {
	@Test
	public void opensStartPageWithCustomClient() {
		WebView appView = (WebView) shadowOf(activity).getContentView();
		assertEquals("file:///android_asset/www/index.html", shadowOf(appView).getLastLoadedUrl());
		assertTrue(shadowOf(appView).getWebViewClient() instanceof CustomCordovaWebViewClient);
		// Returning false means the app view does not consume long presses itself.
		assertFalse(shadowOf(appView).getOnLongClickListener().onLongClick(appView));
	}

	@Test
	public void wrongCallsAnswerInvalidAction() throws Exception {
		assertFalse(activity.exec("DeviceDiscoveryPlugin", "nosuchaction", "w1", "[]"));
		// Search kind 4 is outside the kinds 0 to 3 used by the discovery tests, so the call
		// counts as an invalid action.
		assertFalse(activity.exec("DeviceDiscoveryPlugin", "getDeviceList", "w2", "[4]"));
		assertFalse(activity.exec("BonjourDiscoveryPlugin", "nosuchaction", "w3", "[]"));
		assertFalse(activity.exec("ReverseTetherPlugin", "nosuchaction", "w4", "[]"));
		for (String callbackId : new String[] {"w1", "w2", "w3", "w4"}) {
			// Besides exec returning false, each wrong call gets exactly one result,
			// INVALID_ACTION, which closes its callback.
			assertEquals("[INVALID_ACTION, closed]", results(callbackId).toString());
		}
	}
}
