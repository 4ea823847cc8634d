/*
 * Cordova plugin that searches the local network for mDNS services of a type chosen by JavaScript
 * and streams each host it finds back to the page. "browse" builds the service type, then starts a
 * background thread that holds a Wi-Fi multicast lock, creates a JmDNS instance and lists that
 * type with a callback. Each result is sent as a "hostname=… ip-address=…" string. Every member
 * shares static fields, and a run counter makes callbacks from earlier runs go silent. Each run
 * ends by sending "Done" and closing the JavaScript callback.
 */
package com.ralletor.cinemate;

import android.net.wifi.WifiManager;
import android.util.Log;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONException;

public class BonjourDiscoveryPlugin extends CordovaPlugin {

	public static final String LOG_TAG = "BonjourDiscoveryPlugin";

	/**
	 * Passed to JmDNS as the time-out for the blocking list call.
	 */
	public static final long GDC_DETECTION_TIME_OUT = 180000L;

	public static JmDNS jmdns = null;
	public static SampleListener listener = null;
	public static String searchString;
	public static Boolean sendCallBackToGDC = true;

	public static CallbackContext callbackContent;
	public static int counter = 0;

	@Override
	public boolean execute(String action, CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {

		Log.d(LOG_TAG, "This is a native function called from PhoneGap/Cordova!");
		// Overwritten on every call, so results and the final "Done" go to whichever callback
		// arrived last, including one from stopDiscovery.
		callbackContent = callbackContext;
		Log.d(LOG_TAG, "action: " + action);
		if (action.equals("browse")) {
			String mdnsService = args.getString(0);
			String mdnsProtocol = args.getString(1);
			// For example, service "_x._tcp" and protocol ".local" give "_x._tcp.local.".
			searchString = mdnsService.concat(mdnsProtocol).concat(".");
			getDeviceListForGDCDevices();
			// NO_RESULT with keep-callback leaves the JavaScript callback open for the OK results
			// the thread sends later.
			PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
			r.setKeepCallback(true);
			callbackContent.sendPluginResult(r);
		} else if (action.equals("stopDiscovery")) {
			// Sends no result of its own; the browse thread's final "Done" is what reaches
			// JavaScript.
			stopDiscovery();
		} else {
			PluginResult r = new PluginResult(PluginResult.Status.INVALID_ACTION);
			callbackContent.sendPluginResult(r);
			return false;
		}
		return true;
	}

	/**
	 * Keep-callback lets one callback receive many results.
	 */
	public static void callbackJavaScript(final String result) {
		PluginResult r = new PluginResult(PluginResult.Status.OK, result);
		r.setKeepCallback(true);
		callbackContent.sendPluginResult(r);

	}

	private void stopDiscovery() {
		Log.d(LOG_TAG, "stopDiscovery() called");
		stopGDCDiscovery();
	}

	private void getDeviceListForGDCDevices() {
		Log.d(LOG_TAG, "getDeviceListForGDCDevices() called for" + searchString);
		Thread thread = new Thread() {
			@Override
			public void run() {
				WifiManager.MulticastLock multicastLock = null;
				try {
					WifiManager wifi = (WifiManager) cordova.getActivity().getSystemService(
							android.content.Context.WIFI_SERVICE);
					multicastLock = wifi.createMulticastLock("multicastLock");
					// With reference counting on, each acquire needs one release; the finally
					// block does the release.
					multicastLock.setReferenceCounted(true);
					multicastLock.acquire();
					Log.d(LOG_TAG, "Acquiring multicast lock");
					// Kept so that this run closes its own instance, even once a newer run replaced it.
					JmDNS ownJmdns = jmdns = JmDNS.create();
					if (jmdns == null) {
						Log.d(LOG_TAG, "Service not created");
					} else {
						listener = new SampleListener();
						jmdns.addServiceListener(searchString, listener);
						// Each run gets a new number, and its callback keeps that number.
						counter++;
						IServiceInfoDetectedCallBack callBack = new ServiceInfoDetectedCallBackImpl(counter);
						// Re-enables reporting after an earlier stop cleared the flag.
						sendCallBackToGDC = true;

						// Blocks until the detection time-out has passed or discovery is stopped
						jmdns.list(searchString,
								GDC_DETECTION_TIME_OUT, callBack);
						// If jmdns still holds this run's instance, it is fully torn down. If a
						// stop or newer run has replaced it, only this run's own instance is
						// closed.
						if (jmdns == ownJmdns) {
							stopGDCDiscovery();
						} else {
							ownJmdns.close();
						}

					}
				} catch (Exception exception) {
					exception.printStackTrace();
				} finally {
					if (multicastLock != null) {
						Log.d(LOG_TAG, "Releasing multicast lock");
						multicastLock.release();
					}
					// Keep-callback false makes this the last message the JavaScript callback
					// receives.
					final PluginResult r = new PluginResult(PluginResult.Status.OK, "Done");
					r.setKeepCallback(false);

					callbackContent.sendPluginResult(r);
				}
			}
		};
		thread.start();
	}

	private void stopGDCDiscovery() {
		Log.d(LOG_TAG, "Stop GDC Discovery called -------->");
		try {
			if (jmdns != null) {
				// Cleared first so that detected() stops reporting even if a later step throws.
				sendCallBackToGDC = false;
				jmdns.set_needToWaitForInfos(searchString, false);
				jmdns.removeServiceListener(searchString, listener);
				jmdns.close();
				jmdns = null;
				listener = null;
			}
		} catch (Exception imoe) {
			Log.d(LOG_TAG, "Execption while stoping GDC search" + imoe.toString());
		}
	}

	/**
	 * Only logs events; the results themselves come through the list callback.
	 */
	static class SampleListener implements ServiceListener {
		@Override
		public void serviceAdded(ServiceEvent event) {
			Log.d(LOG_TAG, "Service added   :" + event.getName() + "." + event.getType());
		}

		@Override
		public void serviceRemoved(ServiceEvent event) {
			Log.d(LOG_TAG, "Service removed : " + event.getName() + "." + event.getType());
		}

		@Override
		public void serviceResolved(ServiceEvent event) {
			Log.d(LOG_TAG, "Service resolved: " + event.getInfo());

		}
	}

	class ServiceInfoDetectedCallBackImpl implements IServiceInfoDetectedCallBack {
		/**
		 * Shadows the outer static counter, with which detected() compares it.
		 */
		private int counter = 0;

		public ServiceInfoDetectedCallBackImpl(int number) {
			counter = number;
		}

		@Override
		public void detected(ServiceInfo[] infos) {
			// Only report results of the most recent, still running discovery
			if (sendCallBackToGDC && (counter == BonjourDiscoveryPlugin.counter)) {
				for (ServiceInfo info : infos) {
					Log.d(LOG_TAG, "Service info " + info.toString());
					try {
						StringBuilder gdcKeyValuePair = new StringBuilder();

						String hostName = info.getServer();
						// Keeps the first label, so "cam1.local." gives "cam1". A name with no dot
						// throws here, and the catch skips that entry.
						hostName = hostName.substring(0, hostName.indexOf("."));
						gdcKeyValuePair.append("hostname=" + hostName).append(' ')
								.append("ip-address=" + info.getHostAddress());
						callbackJavaScript(gdcKeyValuePair.toString());
					} catch (Exception ex) {
						Log.d(LOG_TAG, "Exception while parsing service info ------------>");
					}
				}
			}
		}
	}
}
