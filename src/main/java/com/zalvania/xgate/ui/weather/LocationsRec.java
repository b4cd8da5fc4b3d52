package com.zalvania.xgate.ui.weather;

/**
 * One row of the weather locations table: id, name, position in decimal degrees, sort index,
 * status (1 = active) and timestamp in seconds since the epoch.
 */
public class LocationsRec {

	int id;
	String name;
	public double latitude;
	public double longitude;
	int sortindex;
	int status;
	int timestamp;

	public LocationsRec(String name, double latitude, double longitude) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public LocationsRec(String name, double latitude, double longitude, int sortindex, int status, int timestamp) {
		this(name, latitude, longitude);
		this.sortindex = sortindex;
		this.status = status;
		this.timestamp = timestamp;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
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

	public int getSortindex() {
		return sortindex;
	}

	public int getStatus() {
		return status;
	}

	public int getTimestamp() {
		return timestamp;
	}
}
