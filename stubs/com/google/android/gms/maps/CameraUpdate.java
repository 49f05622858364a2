// Stand-in for Google Maps' CameraUpdate (a map renderer, not served here): the bounds a camera
// is to fit, with its padding in pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate
{
	public final LatLngBounds bounds;
	public final int padding;

	public CameraUpdate(LatLngBounds bounds, int padding) {
		this.bounds = bounds;
		this.padding = padding;
	}
}
