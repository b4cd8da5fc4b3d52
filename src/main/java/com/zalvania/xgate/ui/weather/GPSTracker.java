package com.zalvania.xgate.ui.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

/**
 * Current position from the location service. canGetLocation() is false when neither the GPS
 * nor the network provider is on (or location access is refused). When a provider is on but no
 * fix is known yet, waitingForLocation is true; updates are then asked for, so a later tracker
 * finds the fix.
 */
public class GPSTracker implements LocationListener {

	private static final long MIN_TIME_BW_UPDATES = 60 * 1000;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	private final Context mContext;
	private LocationManager locationManager;
	private boolean canGetLocation = false;
	public boolean waitingForLocation = false;
	private double latitude;
	private double longitude;

	public GPSTracker(Context context) {
		mContext = context;
		getLocation();
	}

	private void getLocation() {
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!isGPSEnabled && !isNetworkEnabled) {
			return;
		}
		try {
			Location location = null;
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (!locationManager.isProviderEnabled(provider)) {
					continue;
				}
				Location last = locationManager.getLastKnownLocation(provider);
				// The newest of the providers' last fixes wins.
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			}
			canGetLocation = true;
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
			else {
				waitingForLocation = true;
				if (isGPSEnabled) {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				}
				if (isNetworkEnabled) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				}
			}
		}
		catch (SecurityException e) {
			Log.e("@@@", "no permission to read the location: " + e);
			canGetLocation = false;
			waitingForLocation = false;
		}
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public boolean waitingForLocation() {
		return waitingForLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Asks the user to turn location on; Settings opens the system's location settings.
	 */
	public void showSettingsAlert() {
		new AlertDialog.Builder(mContext).setTitle("Location settings")
				.setMessage("Location is not enabled. Do you want to go to the settings menu?")
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.show();
	}

	@Override
	public void onLocationChanged(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		waitingForLocation = false;
		// One fix is enough; the next tracker reads it as the last known location.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
