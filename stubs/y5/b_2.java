// Stand-in for Google Maps' CameraUpdateFactory (a map renderer, not served here), called as
// b_2.a(bounds, padding) = newLatLngBounds.
package y5;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLngBounds;

public class b_2
{
	public static CameraUpdate a(LatLngBounds bounds, int padding) {
		return new CameraUpdate(bounds, padding);
	}
}
