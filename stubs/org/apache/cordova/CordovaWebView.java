/*
 * Stand-in for Cordova 2.x, which no registry serves: only the members this app calls.
 */
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

public class CordovaWebView extends WebView {
	public CordovaWebView(Context context) {
		super(context);
	}

	/** Runs a javascript: URL in the page, from any thread. */
	public void sendJavascript(final String statement) {
		post(new Runnable() {
			@Override
			public void run() {
				loadUrl(statement);
			}
		});
	}
}
