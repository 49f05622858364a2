package cyralix.medlist;

import android.util.Log;
import android.view.View;

import p3.AdListener;

class BannerAdListener extends AdListener
{
	final BannerAdLoader owner;

	BannerAdListener(BannerAdLoader bannerAdLoader) {
		this.owner = bannerAdLoader;
	}

	@Override
	public void o() {
		// Shows the banner only when ads are not removed, logging is enabled and adView exists. It
		// replaces container's contents and reveals the cushion view.
		if (!owner.activity.adsRemoved && MyApplication.getLoggingEnabled() &&
				owner.activity.adView != null) {
			Log.i("Rou", "Banner adapter class name: " +
					owner.activity.adView.getResponseInfo().a());
			owner.container.removeAllViews();
			owner.container.addView(owner.activity.adView);
			owner.activity.adView.setVisibility(View.VISIBLE);
			owner.activity.adShown = true;
			owner.activity.findViewById(R.id.adviewCushion).setVisibility(View.VISIBLE);
		}
	}
}
