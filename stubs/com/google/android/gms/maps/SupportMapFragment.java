// Stand-in for Google Maps' SupportMapFragment (a map renderer, not served here): its view is a
// plain list of the marker titles (see GoogleMap). getMapAsync hands the map over on the main
// thread once the fragment has its view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment
{
	public GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout view = new LinearLayout(inflater.getContext());
		view.setOrientation(LinearLayout.VERTICAL);
		view.setPadding(32, 32, 32, 32);
		map = new GoogleMap(view);
		return view;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		// Throws before the fragment has a view, whereas Maps accepts the call then and answers
		// later.
		getView().post(() -> callback.onMapReady(map));
	}
}
