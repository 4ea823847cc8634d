/*
 * Stand-in for Cordova 2.x, which no registry serves: only the members this app calls.
 */
package org.apache.cordova.api;

import android.app.Activity;

public interface CordovaInterface {
	Activity getActivity();
}
