package com.nordetra.android.mobilesz;

/**
 * 地图上的热点简要信息
 */
public class BriefInfo {
	private String sid;
	private String name;
	private double longitude;
	private double latitude;
	private String address;

	public BriefInfo(String sid, String name, double longitude, double latitude, String address) {
		this.sid = sid;
		this.name = name;
		this.longitude = longitude;
		this.latitude = latitude;
		this.address = address;
	}

	public String getSid() {
		return sid;
	}

	public String getName() {
		return name;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getAddress() {
		return address;
	}
}
