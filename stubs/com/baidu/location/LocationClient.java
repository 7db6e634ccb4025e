/*
 * Stand-in for the location SDK's client (not served by any registry here). It hands on to the
 * platform's LocationManager: while started it asks the providers for a fix every scan span, a
 * request asks them for one fix now, and each fix reaches the listeners as a BDLocation with the
 * address text the platform's Geocoder finds, if any.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<BDAbstractLocationListener> listeners = new ArrayList<BDAbstractLocationListener>();
	private final LocationListener updates = new Relay();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDAbstractLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
		for (String provider : providers()) {
			// A scan span below 1000 ms still asks for repeated fixes here, unlike the real SDK,
			// which then locates only once.
			manager().requestLocationUpdates(provider, option.scanSpan, 0, updates, Looper.getMainLooper());
		}
	}

	public void stop() {
		started = false;
		manager().removeUpdates(updates);
	}

	public void requestLocation() {
		for (String provider : providers()) {
			manager().requestSingleUpdate(provider, new Relay(), Looper.getMainLooper());
		}
	}

	private LocationManager manager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private List<String> providers() {
		List<String> all = manager().getAllProviders();
		List<String> providers = new ArrayList<String>();
		if (option.openGps && all.contains(LocationManager.GPS_PROVIDER)) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		if (all.contains(LocationManager.NETWORK_PROVIDER)) {
			providers.add(LocationManager.NETWORK_PROVIDER);
		}
		return providers;
	}

	private String address(Location location) {
		if (!option.needAddress || !Geocoder.isPresent()) {
			return null;
		}
		try {
			List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (found == null || found.isEmpty()) {
				return null;
			}
			Address address = found.get(0);
			StringBuilder text = new StringBuilder();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				text.append(address.getAddressLine(i));
			}
			return text.toString();
		} catch (Exception e) {
			return null;
		}
	}

	private class Relay implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			// Coordinates pass on as the platform gives them, without the real SDK's conversion to
			// its configured coordinate type.
			BDLocation fix = new BDLocation(location.getLatitude(), location.getLongitude(), address(location),
					location.getProvider() + " location success");
			for (BDAbstractLocationListener listener : new ArrayList<BDAbstractLocationListener>(listeners)) {
				listener.onReceiveLocation(fix);
			}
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
}
