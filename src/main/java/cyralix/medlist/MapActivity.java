package cyralix.medlist;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

public class MapActivity extends AppCompatActivity
        implements y5.e_2
{
    List<Pharmacy> pharmacies;

    @Override
    public void d(final y5.c_2 googleMap)
    {
        if (pharmacies != null)
        {
            for (Pharmacy pharmacy: pharmacies)
            {
                googleMap.a(new a6.d_2()
                        .W(new LatLng(pharmacy.latitude, pharmacy.longitude))
                        .Y(pharmacy.name)
                        .X(pharmacy.address + " " + pharmacy.city));
            }
        }

        if (pharmacies == null || pharmacies.isEmpty()) return;
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (pharmacies != null)
        {
            for (Pharmacy pharmacy: pharmacies)
                builder.include(new LatLng(pharmacy.latitude, pharmacy.longitude));
        }

        final LatLngBounds bounds = builder.build();

        googleMap.c(new y5.c_2.a_2()
        {
            @Override
            public void a()
            {
                googleMap.b(y5.b_2.a(bounds, 100));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        pharmacies = (List<Pharmacy>)getIntent().getSerializableExtra("pharmacies");
        if(pharmacies == null)
        {
            finish();

            return;
        }

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00006A")));

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.e(this);
    }
}
