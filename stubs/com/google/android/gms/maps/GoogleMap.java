// Stand-in for Google Maps' GoogleMap (a map renderer, not served here): it draws no map. It keeps
// the markers and the camera it is given, and shows each marker's title as a line of text in the
// map fragment's view.
package com.google.android.gms.maps;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
	public final List<MarkerOptions> markers = new ArrayList<>();
	public CameraUpdate camera;
	private final LinearLayout view;

	public GoogleMap(LinearLayout view) {
		this.view = view;
	}

	public void addMarker(MarkerOptions marker) {
		markers.add(marker);
		TextView title = new TextView(view.getContext());
		title.setText(marker.title);
		view.addView(title);
	}

	/**
	 * Only stores the update. Maps moves the camera, and throws IllegalStateException for padded
	 * bounds before the map is laid out.
	 */
	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	/** The map counts as loaded once its view has been laid out. */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		view.post(callback::onMapLoaded);
	}

	public interface OnMapLoadedCallback
	{
		void onMapLoaded();
	}
}
