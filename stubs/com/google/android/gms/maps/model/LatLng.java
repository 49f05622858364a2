// Stand-in for Google Maps' LatLng (a map renderer, not served here): a point in degrees.
package com.google.android.gms.maps.model;

public class LatLng
{
	public final double latitude, longitude;

	/**
	 * Stored as given, whereas Maps clamps the latitude and wraps the longitude into range.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
