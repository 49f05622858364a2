// Stand-in for Google Maps' GoogleMap (a map renderer, not served here): it draws no map. It keeps
// the markers and the camera it is given, and shows each marker's title as a line of text in the
// map fragment's view. a = addMarker, b = moveCamera, c = setOnMapLoadedCallback.
package y5;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;

import java.util.ArrayList;
import java.util.List;

public class c_2
{
	public final List<a6.d_2> markers = new ArrayList<>();
	public CameraUpdate camera;
	private final LinearLayout view;

	public c_2(LinearLayout view) {
		this.view = view;
	}

	public void a(a6.d_2 marker) {
		markers.add(marker);
		TextView title = new TextView(view.getContext());
		title.setText(marker.title);
		view.addView(title);
	}

	public void b(CameraUpdate update) {
		camera = update;
	}

	/** The map counts as loaded once its view has been laid out. */
	public void c(a_2 callback) {
		view.post(callback::a);
	}

	/** OnMapLoadedCallback: a() = onMapLoaded. */
	public interface a_2
	{
		void a();
	}
}
