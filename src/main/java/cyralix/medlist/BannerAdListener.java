package cyralix.medlist;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;

class BannerAdListener extends AdListener
{
	final BannerAdLoader owner;

	BannerAdListener(BannerAdLoader bannerAdLoader) {
		this.owner = bannerAdLoader;
	}

	@Override
	public void onAdLoaded() {
		// Shows the banner only when ads are not removed and adView exists; the adapter is logged
		// only when logging is enabled. It replaces container's contents and reveals the cushion view.
		if (!owner.activity.adsRemoved && owner.activity.adView != null) {
			if (MyApplication.getLoggingEnabled())
				Log.i("Rou", "Banner adapter class name: " +
						owner.activity.adView.getResponseInfo().getMediationAdapterClassName());
			owner.container.removeAllViews();
			owner.container.addView(owner.activity.adView);
			owner.activity.adView.setVisibility(View.VISIBLE);
			owner.activity.adShown = true;
			owner.activity.findViewById(R.id.adviewCushion).setVisibility(View.VISIBLE);
		}
	}
}
