// Stand-in for Google Maps' OnMapReadyCallback (a map renderer, not served here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
	void onMapReady(GoogleMap map);
}
