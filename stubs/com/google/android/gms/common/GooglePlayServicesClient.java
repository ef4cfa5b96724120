/*
 * Stand-in for Google Play Services' GooglePlayServicesClient (not served): only the listener
 * types that LocationClient's constructor names.
 */
package com.google.android.gms.common;

public interface GooglePlayServicesClient {

	/**
	 * Empty, unlike the SDK, whose callbacks declare onConnected and onDisconnected.
	 */
	interface ConnectionCallbacks {
	}

	interface OnConnectionFailedListener {
	}
}
