/*
 * Stand-in for Google Play Services' LocationClient, the device's location service (old Play
 * Services is not served): the members that AppsBuilderExtra calls, answering from Android's
 * LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

	private final LocationManager manager;
	private boolean connected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks, GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Connects at once and never calls the callbacks, unlike Play Services, which connects
	 * asynchronously and reports through onConnected.
	 */
	public void connect() {
		connected = true;
	}

	/** The last known GPS fix, or null when there is none. */
	public Location getLastLocation() {
		if (!connected)
			throw new IllegalStateException("Not connected. Call connect() first.");
		return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}
}
