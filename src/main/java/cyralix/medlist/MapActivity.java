/*
 * Shows a map with one marker per pharmacy received in the starting intent and frames the camera
 * around all of them. onCreate reads the list and requests the map asynchronously. onMapReady then
 * adds the markers and builds the bounds, and the camera move waits for the map's loaded callback.
 */
package cyralix.medlist;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class MapActivity extends AppCompatActivity
        implements OnMapReadyCallback
{
    /**
     * Set only from the intent extra; when it is null the activity finishes before any map is
     * requested.
     */
    List<Pharmacy> pharmacies;

    @Override
    public void onMapReady(final GoogleMap googleMap)
    {
        if (pharmacies != null)
        {
            for (Pharmacy pharmacy: pharmacies)
            {
                googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(pharmacy.latitude, pharmacy.longitude))
                        .title(pharmacy.name)
                        .snippet(pharmacy.address + " " + pharmacy.city));
            }
        }

        // An empty list returns before build(), which throws IllegalStateException when no point
        // was included.
        if (pharmacies == null || pharmacies.isEmpty()) return;
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (pharmacies != null)
        {
            for (Pharmacy pharmacy: pharmacies)
                builder.include(new LatLng(pharmacy.latitude, pharmacy.longitude));
        }

        final LatLngBounds bounds = builder.build();

        // newLatLngBounds with padding needs the map view to have been laid out, so the move waits
        // for onMapLoaded. The 100 is padding in pixels around the bounds.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
        {
            @Override
            public void onMapLoaded()
            {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        // The caller must supply a serializable List of Pharmacy under the "pharmacies" key; if
        // the data is missing, the activity ends at once.
        pharmacies = (List<Pharmacy>)getIntent().getSerializableExtra("pharmacies");
        if(pharmacies == null)
        {
            finish();

            return;
        }

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00006A")));

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }
}
