/*
 * Stand-in for Cordova 2.x, which no registry serves: only the members this app calls.
 */
package org.apache.cordova;

import android.webkit.WebViewClient;

import org.apache.cordova.api.CordovaInterface;

public class CordovaWebViewClient extends WebViewClient {
	protected CordovaInterface cordova;
	protected CordovaWebView appView;

	public CordovaWebViewClient(CordovaInterface cordova) {
		this.cordova = cordova;
	}

	public void setWebView(CordovaWebView view) {
		appView = view;
	}
}
