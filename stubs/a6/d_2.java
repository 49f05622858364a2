// Stand-in for Google Maps' MarkerOptions (a map renderer, not served here): W = position,
// Y = title, X = snippet.
package a6;

import com.google.android.gms.maps.model.LatLng;

public class d_2
{
	public LatLng position;
	public String title, snippet;

	public d_2 W(LatLng position) {
		this.position = position;
		return this;
	}

	public d_2 Y(String title) {
		this.title = title;
		return this;
	}

	public d_2 X(String snippet) {
		this.snippet = snippet;
		return this;
	}
}
