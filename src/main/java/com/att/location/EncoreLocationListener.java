/*
 * Turns the first location fix into a refresh request. onLocationChanged unregisters this
 * listener, marks the get-my-location request as sent in InsertExtraTabs, and starts the
 * SyncManager service with a GET_MY_LOCATION action and the coordinates. The provider and status
 * callbacks do not touch that flow.
 */
package com.att.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;
import com.att.ui.screen.InsertExtraTabs;
import com.att.uinbox.syncmanager.SyncManager;

public class EncoreLocationListener implements LocationListener {

	private final LocationManager locationManager = (LocationManager) EncoreApplication
			.getContext().getSystemService(Context.LOCATION_SERVICE);

	@Override
	public void onLocationChanged(Location location) {
		// Unregistering first makes the listener one-shot, so one registration yields one refresh
		// request.
		locationManager.removeUpdates(this);
		Log.d("location", "**********************EncoreLocationListener Get My Location results. LAT = "
				+ location.getLatitude() + "LON =  " + location.getLongitude());
		Log.e("location", "********************* EncoreLocationListener onLocationChanged ");
		
		// Explicit intent to the SyncManager service; the synmanager-action extra selects the
		// location handling, and lat and lon carry the fix as doubles.
		Intent intent = new Intent("com.att.action.REFRESH", null,
				EncoreApplication.getContext(), SyncManager.class);
		intent.putExtra("synmanager-action", "GET_MY_LOCATION");
		intent.putExtra("lat", location.getLatitude());
		intent.putExtra("lon", location.getLongitude());
		// This is set before startService, which only queues the request, so the flag already
		// reads true when the service handles it.
		InsertExtraTabs.setGetMyLocationIntentSent(true);
		EncoreApplication.getContext().startService(intent);
		
	}

	@Override
	public void onProviderDisabled(String provider) {

		Toast.makeText(EncoreApplication.getContext(), "onProviderDisabled", Toast.LENGTH_LONG);
		Log.d("EncoreLocationListener =onProviderDisabled ");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Toast.makeText(EncoreApplication.getContext(), "onProviderEnabled", Toast.LENGTH_LONG);
		Log.d("EncoreLocationListener =onProviderDisabled ");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Toast.makeText(EncoreApplication.getContext(), "onProviderEnabled", Toast.LENGTH_LONG);
		Log.d("EncoreLocationListener =onProviderDisabled ");
	}

}
