/*
 * Creates a banner AdView for the activity, sized from container, and starts loading it;
 * BannerAdListener later puts the view into container. Any error during setup is only logged.
 */
package cyralix.medlist;

import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

class BannerAdLoader implements Runnable
{
	final AccountsActivity activity;
	final LinearLayout container;

	BannerAdLoader(AccountsActivity activity, LinearLayout container) {
		this.activity = activity;
		this.container = container;
	}

	@Override
	public void run() {
		try {
			AdRequest adRequest = new AdRequest.Builder().build();
			// The view is stored in activity.adView, which the listener reads once the ad has
			// loaded.
			activity.adView = new AdView(activity.context);
			activity.adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			AdSize adSize = activity.getAdSize(container);
			activity.adView.setAdSize(adSize);
			activity.adView.loadAd(adRequest);
			activity.adView.setAdListener(new BannerAdListener(BannerAdLoader.this));
		} catch (Throwable e) {
			Log.e("Rou", e.toString(), e);
		}
	}
}
