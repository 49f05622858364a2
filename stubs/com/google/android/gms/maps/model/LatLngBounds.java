// Stand-in for Google Maps' LatLngBounds (a map renderer, not served here): the box around the
// points given to its Builder. As in Maps, build() with no point throws IllegalStateException.
package com.google.android.gms.maps.model;

public class LatLngBounds
{
	public final LatLng southwest, northeast;

	LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static class Builder
	{
		private double south = Double.NaN, west, north, east;

		public Builder include(LatLng point) {
			if (Double.isNaN(south)) {
				south = north = point.latitude;
				west = east = point.longitude;
			}
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			// Plain minimum and maximum. The Maps builder may wrap the box across the 180th
			// meridian when that span is shorter.
			west = Math.min(west, point.longitude);
			east = Math.max(east, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (Double.isNaN(south))
				throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
