/*
 * Gives JavaScript three actions through execute: open the system tether settings, store a
 * callback for power events, and report whether the device is charging over USB. Static fields
 * link it to PowerChangeReceiver. The receiver sends its state strings to pwrDetectCallback
 * through sendResultBack, and reads gForeground, which the lifecycle hooks toggle, to decide
 * whether to notify. gWebView, kept from initialize until onDestroy, lets sendJavascript run a
 * callBackHandler call in the page.
 */
package com.ralletor.cinemate.reversetetherplugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that opens the tether settings and reports USB power state.
 */
public class ReverseTetherPlugin extends CordovaPlugin {

	  public static final String LOG_TAG = "ReverseTetherPlugin";
	  private static final String CONNECTED = "connected";
	  private static final String DISCONNECTED = "disconnected";
	  
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d(LOG_TAG, "This is a native function called from PhoneGap/Cordova!");
        PluginResult r = null;
        
        if (action.equals("openTetherSettings")) {
            
        	openAndroidTetherSettings();
            r = new PluginResult(PluginResult.Status.OK, "Done");
            callbackContext.sendPluginResult(r);
            return true;
        }
        else if ("setPowerDetectCallback".equals(action)) {
        	// No result is sent now, so the callback stays pending for later sendResultBack calls;
        	// calling this again replaces the earlier callback.
        	ReverseTetherPlugin.pwrDetectCallback = callbackContext;
        	return true;
        }
        else if ("isUSBConnected".equals(action)) {
        	boolean isUsbConnected = isUSBConnected();
        	// Only USB charging counts here, so on AC power this reports "disconnected" even
        	// though the receiver sends "connected" for any power source.
        	if (isUsbConnected) {
        		r = new PluginResult(PluginResult.Status.OK, CONNECTED);
        	}
        	else {
        		r = new PluginResult(PluginResult.Status.OK, DISCONNECTED);
        	}
        	
        	// Send the result back to caller.
        	callbackContext.sendPluginResult(r);
        	r.setKeepCallback(true);
        	return true;
        }
        // Unknown actions return an invalid action result.
        else  {
        	r = new PluginResult(PluginResult.Status.INVALID_ACTION);
	    	callbackContext.sendPluginResult(r);
	    	return false;
        }

	    
    }
    
    private void openAndroidTetherSettings() {
        Intent tetherSettings = new Intent();
        // The component is named explicitly in the settings package; on a device without it,
        // startActivity throws ActivityNotFoundException.
        tetherSettings.setClassName("com.android.settings", "com.android.settings.TetherSettings");
        cordova.getActivity().startActivity(tetherSettings);
    }
    
    /**
     * Null until JavaScript calls setPowerDetectCallback; it is static so the receiver can reach
     * it without a plugin instance.
     */
    private static CallbackContext pwrDetectCallback;

	public static void sendResultBack(String connected) {
		if (pwrDetectCallback != null) {
			PluginResult r = new PluginResult(PluginResult.Status.OK, connected);
			// Without keep-callback the first result would end the callback, and later power
			// events could not reach JavaScript.
			r.setKeepCallback(true); // Keeps alive so we can repeatedly execute callback
			pwrDetectCallback.sendPluginResult(r);
		} else {
			Log.e(LOG_TAG, "callback context is null");
		}
	}
	
	// Reads the sticky battery broadcast to see whether power comes over USB.
	private boolean isUSBConnected() {
		Context appContext = cordova.getActivity().getApplicationContext();
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver returns the last sticky battery intent without subscribing,
		// so nothing has to be unregistered.
		Intent batteryStatus = appContext.registerReceiver(null, ifilter);
		// -1 is the fallback when the extra is missing; it never equals BATTERY_PLUGGED_USB, so
		// the result is false.
		int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		return (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
	}
	
	/**
	 * False until initialize. After that it is true while running, false after onPause or
	 * onDestroy, and true again after onResume.
	 */
	private static boolean gForeground = false;
	private static CordovaWebView gWebView;
	
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        gForeground = true;
        gWebView = this.webView;
    }
    
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        gForeground = false;
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);    
        gForeground = true;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        gForeground = false;
        gWebView = null;
    }
    
    public static  boolean isInForeground() {
    	return gForeground;
    }
        
	public static void sendJavascript(JSONObject _json)
	{
		// For example, {"a":1} becomes javascript:ReverseTetherPlugin.callBackHandler({"a":1}), so
		// the page needs a global ReverseTetherPlugin object with that handler.
		String _d = "javascript:" + LOG_TAG + ".callBackHandler(" + _json.toString() + ")";
		Log.v(LOG_TAG,"sendJavascript: " + _d);
		
		// Before initialize or after onDestroy, the call is only logged.
		if (gWebView != null)
		{
			gWebView.sendJavascript(_d);
		}
	}    
}
