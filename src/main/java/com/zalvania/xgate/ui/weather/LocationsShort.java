package com.zalvania.xgate.ui.weather;

/**
 * Name and position of an active weather location, as listed by WeatherDatabase.getActiveLocations.
 */
public class LocationsShort {

	private String name;
	private double latitude;
	private double longitude;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
