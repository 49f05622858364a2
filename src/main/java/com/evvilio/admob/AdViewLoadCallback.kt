/*
 * Handles the result of one banner load request. On failure it tells the listener; on success it
 * registers the BannerAd with the AdView, attaches an AdViewEventCallback for later events,
 * reports onAdLoaded and gives the listener a bundle of creative details. Load time is measured
 * from bannerLoadStartMs on the SystemClock.elapsedRealtime clock, so the caller must capture that
 * start value from the same clock.
 */
package com.evvilio.admob

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.ads.banner.IxveTiaAdViewAdapterListener
import com.evvilio.banner.BannerEventContext
import com.evvilio.network.AdData
import com.evvilio.network.DataItem
import com.evvilio.tapmindsads.EvvilioSdkUtils

internal class AdViewLoadCallback(
    private val bannerLoadStartMs: Long,
    private val adapter: DataItem?,
    private val gen: AdMobManagerNextGen,
    private val context: Context,
    private val adView: AdView,
    private val bannerEventContext: BannerEventContext,
    private val adData: AdData,
    private val adapterName: String,
    private val sdkVersion: String,
    private val country: String,
    private val adPartner: String,
    private val listener: IxveTiaAdViewAdapterListener
) : AdLoadCallback<BannerAd> {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        // Failures are only logged and then passed on with code 204 and the SDK message. No banner
        // event is reported for them.
        val loadTimeMs = SystemClock.elapsedRealtime() - bannerLoadStartMs
        Log.e("IxveTiaAdapter", gen.TAG1 + " banner onAdFailedToLoad loadTimeMs=" + loadTimeMs + "ms code=" + adError.code + " message=" + adError.message)
        listener.onAdViewAdLoadFailed(IxveTiaAdapterError(204, adError.message))
    }

    override fun onAdLoaded(bannerAd: BannerAd) {
        val loadTimeMs = SystemClock.elapsedRealtime() - bannerLoadStartMs
        // The response id and size are read defensively: any Throwable leaves the value null, and
        // the load still counts as a success.
        var bannerCreativeId: String? = null
        try {
            bannerCreativeId = bannerAd.responseInfo.responseId
        } catch (_: Throwable) {
        }
        var bannerSize: AdSize? = null
        try {
            bannerSize = bannerAd.adSize
        } catch (_: Throwable) {
        }
        // Match the loaded banner size against the sizes configured for this adapter
        val matchedSize = if (adapter != null) {
            adapter.sizes
                ?.firstOrNull { s -> s.width == bannerSize?.width && s.height == bannerSize?.height }
        } else {
            null
        }
        val sizeIdStr = matchedSize?.sizeId
        Log.d(gen.TAG, gen.TAG1 + " banner onAdLoaded loadTimeMs=" + loadTimeMs + "ms responseId=" + bannerCreativeId + " size=" + bannerSize?.width + "x" + bannerSize?.height)
        // Registration needs an Activity. With any other Context the banner is not registered with
        // the AdView, but the callback, the report and the listener call below still run.
        if (context is Activity) {
            adView.registerBannerAd(bannerAd, context)
        } else {
            Log.e(gen.TAG, "AdView registration failed: Context is not an Activity")
        }
        // The event callback is set before onAdLoaded is reported and before the listener is told,
        // so events that follow the listener call are already captured.
        bannerAd.adEventCallback = AdViewEventCallback(
            gen,
            context,
            bannerEventContext,
            adData,
            adapter,
            bannerCreativeId,
            adapterName,
            sdkVersion,
            country,
            sizeIdStr,
            adPartner,
            listener
        )

        // loadTimeMs is reported as 0 here, even though the real duration was computed above and
        // logged.
        gen.reportBannerEvent(
            context = context,
            eventContext = bannerEventContext,
            app_id = "" + adData.appId,
            adapter_id = "" + adapter?.adapterId,
            placement_id = "" + adData.placementId,
            event_name = "onAdLoaded",
            description = "",
            partner = "" + adapter?.partner,
            event_status = "SUCCESS",
            request_id = adData.requestId,
            version_id = "" + adData.versionId,
            creative_id = bannerCreativeId,
            internalAdapterName = adapterName,
            sdkVersion = sdkVersion,
            loadTimeMs = 0,
            country = country,
            size_id = "" + sizeIdStr,
            adPartner = adPartner
        )

        // Keys are added only when known: creative_id needs a valid string, and ad_width and
        // ad_height need a size. The bundle can therefore end up empty.
        val bundle = Bundle(3)
        if (EvvilioSdkUtils.isValidString(bannerCreativeId)) {
            bundle.putString("creative_id", bannerCreativeId)
        }
        if (bannerSize != null) {
            bundle.putInt("ad_width", bannerSize.width)
            bundle.putInt("ad_height", bannerSize.height)
        }

        // The view handed over is the manager's bannerAdView, not the adView field. It must
        // already be set when the load completes, or the !! throws.
        listener.onAdViewAdLoaded(gen.bannerAdView!!, bundle)
    }
}
