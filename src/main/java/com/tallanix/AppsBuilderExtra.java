/*
 * Starts location retrieval only when the app has GPS enabled: it creates a LocationClient with no
 * callbacks, stores it in the static AppsBuilderApplication.mLocationClient, and connects it.
 */
package com.tallanix;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/**
 * The user's location, retrieved through the location client when the app has GPS enabled.
 */
public class AppsBuilderExtra {

	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
		if (app.getGpsEnabled())
			setUserLocationRetrieve(activity);
	}

	public void setUserLocationRetrieve(Context context) {
		AppsBuilderApplication.mLocationClient = new LocationClient(context, null, null);
		AppsBuilderApplication.mLocationClient.connect();
	}
}
