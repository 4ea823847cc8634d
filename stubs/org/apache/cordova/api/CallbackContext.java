/*
 * Stand-in for Cordova 2.x, which no registry serves: only the members this app calls. Each
 * result is logged where Cordova would hand it on to the page.
 */
package org.apache.cordova.api;

import android.util.Log;

public class CallbackContext {
	private static final String LOG_TAG = "CallbackContext";
	private final String callbackId;

	public CallbackContext(String callbackId) {
		this.callbackId = callbackId;
	}

	public void sendPluginResult(PluginResult pluginResult) {
		Log.d(LOG_TAG, callbackId + ": " + pluginResult);
	}
}
