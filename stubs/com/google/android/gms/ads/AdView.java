// Stand-in for Google Mobile Ads' AdView (an ad service, not served here): an empty view that
// loads nothing from any network. loadAd reports the ad as loaded on the main thread, to the
// listener set by then, as the SDK does once a request has been answered.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View
{
	private String adUnitId;
	private AdSize adSize;
	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Always reports a loaded ad and ignores the request. The SDK's AdView fetches an ad and may
	 * call onAdFailedToLoad instead.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null)
				listener.onAdLoaded();
		});
	}

	/** The banner takes its ad size, as the SDK's view does. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(adSize == null ? 0 : Math.round(adSize.width * density),
				adSize == null ? 0 : Math.round(adSize.height * density));
	}

	public ResponseInfo getResponseInfo() {
		return new ResponseInfo();
	}
}
