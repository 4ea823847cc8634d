package com.ralletor.cinemate;

import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.api.CordovaInterface;

/**
 * The web view client that CineMate installs in place of the default one.
 */
public class CustomCordovaWebViewClient extends CordovaWebViewClient {
	public CustomCordovaWebViewClient(CordovaInterface cordova) {
		super(cordova);
	}
}
