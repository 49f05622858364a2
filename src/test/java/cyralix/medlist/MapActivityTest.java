/*
 * Checks that MapActivity turns the pharmacies passed in its intent into one map marker each and
 * fits the camera to them. showMap builds the activity and lets the main looper run for a second
 * of clock time. It then returns the map held by the SupportMapFragment, whose markers and camera
 * the tests inspect.
 */
package cyralix.medlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest
{
	/**
	 * Builds a Pharmacy with only the fields the map reads: name, address, city and coordinates.
	 */
	static Pharmacy pharmacy(String name, String address, String city, double latitude, double longitude) {
		Pharmacy p = new Pharmacy();
		p.name = name;
		p.address = address;
		p.city = city;
		p.latitude = latitude;
		p.longitude = longitude;
		return p;
	}

	static GoogleMap showMap(ArrayList<Pharmacy> pharmacies) {
		MapActivity activity = Robolectric.buildActivity(MapActivity.class,
				new Intent().putExtra("pharmacies", pharmacies)).setup().get();
		// Lets delayed main-looper work run for one second of clock time, so markers and camera
		// are set before they are read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The activity must still be running after receiving the given list.
		assertFalse(activity.isFinishing());
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).map;
	}

	@Test
	public void showsAMarkerPerPharmacyAndFitsTheCameraToThem() {
		ArrayList<Pharmacy> pharmacies = new ArrayList<>();
		pharmacies.add(pharmacy("Corner Pharmacy", "1 Main St", "Springfield", 40.0, -75.0));
		pharmacies.add(pharmacy("Night Pharmacy", "9 Elm Rd", "Shelbyville", 41.5, -74.0));
		GoogleMap map = showMap(pharmacies);

		// Markers keep list order; each title is the name and each snippet joins address and city
		// with a space.
		assertEquals(2, map.markers.size());
		assertEquals("Night Pharmacy", map.markers.get(1).title);
		assertEquals("9 Elm Rd Shelbyville", map.markers.get(1).snippet);
		assertEquals(41.5, map.markers.get(1).position.latitude, 0);
		// The bounds span the extremes: southwest takes the lowest latitude and longitude, 40.0
		// and -75.0, and northeast the highest, 41.5 and -74.0.
		assertEquals(40.0, map.camera.bounds.southwest.latitude, 0);
		assertEquals(-75.0, map.camera.bounds.southwest.longitude, 0);
		assertEquals(41.5, map.camera.bounds.northeast.latitude, 0);
		assertEquals(-74.0, map.camera.bounds.northeast.longitude, 0);
	}

	@Test
	public void anEmptyListShowsAnEmptyMap() {
		GoogleMap map = showMap(new ArrayList<>());
		assertEquals(0, map.markers.size());
		// With no pharmacies no marker is added and no camera update is made, so camera stays
		// null.
		assertNull(map.camera);
	}
}
