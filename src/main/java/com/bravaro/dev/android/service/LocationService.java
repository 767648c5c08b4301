package com.bravaro.dev.android.service;

import com.bravaro.dev.android.media.Display;

/**
 * The display's location: the latitude and longitude the server set for it (media/Display).
 */
public class LocationService {

	private LocationService() {
	}

	public static LocationService getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private static class InstanceHolder {
		private static final LocationService INSTANCE = new LocationService();
	}

	public Double getLatitude() {
		return Display.getDisplay().getLatitude();
	}

	public Double getLongitude() {
		return Display.getDisplay().getLongitude();
	}
}
