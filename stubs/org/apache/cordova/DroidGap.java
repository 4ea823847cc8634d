/*
 * Stand-in for Cordova 2.x, which no registry serves: the activity that hosts the web view and
 * the plugins named in config.xml, and hands the page's cordova.exec calls and its own pause,
 * resume and destroy on to them.
 */
package org.apache.cordova;

import android.app.Activity;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DroidGap extends Activity implements CordovaInterface {
	protected CordovaWebView appView;
	private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<String, CordovaPlugin>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Config.init(this);
	}

	public void init() {
		appView = new CordovaWebView(this);
		setContentView(appView);
		for (Map.Entry<String, String> entry : Config.plugins.entrySet()) {
			try {
				CordovaPlugin plugin = (CordovaPlugin) Class.forName(entry.getValue()).newInstance();
				plugin.initialize(this, appView);
				plugins.put(entry.getKey(), plugin);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("plugin " + entry.getKey(), e);
			}
		}
	}

	public void loadUrl(String url) {
		appView.loadUrl(url);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	/** What the page's cordova.exec(success, fail, service, action, args) reaches. */
	public boolean exec(String service, String action, String callbackId, String arguments)
			throws JSONException {
		return plugins.get(service).execute(action, new JSONArray(arguments), new CallbackContext(callbackId));
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (CordovaPlugin plugin : plugins.values()) {
			plugin.onPause(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (CordovaPlugin plugin : plugins.values()) {
			plugin.onResume(true);
		}
	}

	@Override
	protected void onDestroy() {
		for (CordovaPlugin plugin : plugins.values()) {
			plugin.onDestroy();
		}
		super.onDestroy();
	}
}
