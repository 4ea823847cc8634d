/*
 * Stand-in for Cordova 2.x, which no registry serves: only the members this app calls.
 */
package org.apache.cordova.api;

public class PluginResult {
	public enum Status {
		NO_RESULT, OK, ERROR, INVALID_ACTION
	}

	private final Status status;
	private final String message;
	private boolean keepCallback = false;

	public PluginResult(Status status) {
		this(status, null);
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = message;
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	@Override
	public String toString() {
		return status + (message == null ? "" : " \"" + message + "\"")
				+ (keepCallback ? ", kept open" : ", closed");
	}
}
