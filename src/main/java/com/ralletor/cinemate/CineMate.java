/*
 * Cordova launch activity: it sets up the web view, installs the custom web view client, loads the
 * configured start page and sets long-press handling by OS version.
 */
package com.ralletor.cinemate;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.DroidGap;

public class CineMate extends DroidGap {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.init();
		// The client is given the web view before it is installed.
		CordovaWebViewClient CWVC = new CustomCordovaWebViewClient(this);
		CWVC.setWebView(this.appView);
		this.appView.setWebViewClient(CWVC);

		super.loadUrl(Config.getStartUrl());

		disableTextSelection();
	}

	private void disableTextSelection() {
		boolean returnVal = false;
		// Below Jelly Bean the listener returns true, which consumes long presses. Later versions
		// get false, so long presses pass through.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			returnVal = true;
		}
		final boolean finalVal = returnVal;
		appView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return finalVal;
			}
		});
	}
}
