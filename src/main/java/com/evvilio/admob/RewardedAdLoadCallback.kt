/*
 * Delivers the load and full-screen lifecycle of one rewarded ad. On load it stores the ad in
 * gen.rewardedAds, keyed by the parameters' hash. It attaches an event callback that reports each
 * event through gen.fireImpressionApi, or gen.firePaidEvent for paid events, and forwards some of
 * them to the listener. It then reports the load and notifies the listener last. The map entry is
 * removed when showing fails, when the ad is dismissed, or when a load under the same key fails.
 */
package com.evvilio.admob

import android.os.SystemClock
import android.util.Log

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback
import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.adapter.listener.IxveTiaAdapterResponseParameters
import com.evvilio.ads.reward.IxveTiaRewardedAdapterListener
import com.evvilio.network.AdData
import com.evvilio.network.DataItem

/**
 * Passes the ad SDK's rewarded load and show events to the IxveTia listener, reports each event
 * through gen, and keeps the loaded ad in gen.rewardedAds.
 */
class RewardedAdLoadCallback(
    private val rewardedLoadStartMs: Long,
    private val parameters: IxveTiaAdapterResponseParameters?,
    private val gen: AdMobManagerNextGen,
    private val adData: AdData,
    private val adapter: DataItem,
    private val adapterName: String,
    private val sdkVersion: String,
    private val country: String,
    private val adPartner: String,
    private val listener: IxveTiaRewardedAdapterListener
) : AdLoadCallback<RewardedAd> {

    override fun onAdLoaded(ad: RewardedAd) {
        val loadTimeMs = SystemClock.elapsedRealtime() - rewardedLoadStartMs
        // The map key is parameters.hashCode(), or 0 when parameters is null. All loads without
        // parameters therefore share key 0, and a second such load replaces the first ad in
        // gen.rewardedAds.
        val hashCode: Int = parameters?.hashCode() ?: 0

        // The ad is stored before the event callback is attached and before the listener hears of
        // the load, so a show triggered by onRewardedAdLoaded can already find it.
        gen.rewardedAds[hashCode] = ad

        // Safe response ID extraction
        val responseId = runCatching {
            ad.responseInfo?.responseId
        }.getOrNull()

        // If the response ID lookup threw or returned null, the log prints the text null here.
        Log.d(
            gen.TAG,
            gen.TAG1 + " rewarded onAdLoaded loadTimeMs=${loadTimeMs}ms responseId=${responseId}"
        )

        // Set event callback once
        runCatching {
            // Exceptions from setAdEventCallback are swallowed, and the load is still reported and
            // announced. In that case no show, impression, click, dismiss or paid events would be
            // reported for this ad.
            ad.setAdEventCallback(
                object : RewardedAdEventCallback {

                    // Showing is only reported and logged here. The listener's displayed signal
                    // comes from onAdImpression instead.
                    override fun onAdShowedFullScreenContent() {
                        gen.fireImpressionApi(
                            adData = adData,
                            adapter = adapter,
                            adType = "Rewarded",
                            event = "onAdShowedFullScreenContent",
                            error = "",
                            responseId = responseId,
                            adapterName = adapterName,
                            sdkVersion = sdkVersion,
                            country = country,
                            price = "",
                            adPartner = adPartner
                        )

                        Log.d(gen.TAG, "Rewarded ad shown: ${adData.placementId}")
                    }

                    // Every event below reuses the responseId captured at load time, so all
                    // reports for this ad carry the same ID.
                    override fun onAdFailedToShowFullScreenContent(adError: FullScreenContentError) {
                        gen.fireImpressionApi(
                            adData = adData,
                            adapter = adapter,
                            adType = "Rewarded",
                            event = "onAdFailedToShowFullScreenContent",
                            error = adError.message,
                            responseId = responseId,
                            adapterName = adapterName,
                            sdkVersion = sdkVersion,
                            country = country,
                            price = "",
                            adPartner = adPartner
                        )

                        // The listener gets the IxveTia AD_DISPLAY_FAILED code together with the
                        // SDK's own code value and message.
                        listener.onRewardedAdDisplayFailed(
                            IxveTiaAdapterError(
                                IxveTiaAdapterError.AD_DISPLAY_FAILED,
                                adError.code.value,
                                adError.message
                            )
                        )
                        Log.d(gen.TAG, "Rewarded ad (" + adData.placementId + ")")
                        // After a failed show the entry under this ad's key is removed, so the key
                        // no longer maps to this ad. If a newer ad was stored under the same key,
                        // that ad is removed instead.
                        gen.rewardedAds.remove(hashCode)
                    }

                    override fun onAdImpression() {
                        Log.d(gen.TAG, "Rewarded ad impression recorded: ${adData.placementId}")
                        gen.fireImpressionApi(
                            adData = adData,
                            adapter = adapter,
                            adType = "Rewarded",
                            event = "onAdImpression",
                            error = "",
                            responseId = responseId,
                            adapterName = adapterName,
                            sdkVersion = sdkVersion,
                            country = country,
                            price = "",
                            adPartner = adPartner
                        )

                        // The listener learns that the ad was displayed only once the SDK records
                        // an impression, not when the content is shown.
                        listener.onRewardedAdDisplayed()
                    }

                    override fun onAdClicked() {
                        Log.d(gen.TAG, "Rewarded ad clicked: ${adData.placementId}")
                        gen.fireImpressionApi(
                            adData = adData,
                            adapter = adapter,
                            adType = "Rewarded",
                            event = "onAdClicked",
                            error = "",
                            responseId = responseId,
                            adapterName = adapterName,
                            sdkVersion = sdkVersion,
                            country = country,
                            price = "",
                            adPartner = adPartner
                        )
                        // The click is reported before the listener is told, the same
                        // report-then-notify order used by the other events.
                        listener.onRewardedAdClicked()
                    }

                    override fun onAdDismissedFullScreenContent() {
                        gen.fireImpressionApi(
                            adData = adData,
                            adapter = adapter,
                            adType = "Rewarded",
                            event = "onAdDismissedFullScreenContent",
                            error = "",
                            responseId = responseId,
                            adapterName = adapterName,
                            sdkVersion = sdkVersion,
                            country = country,
                            price = "",
                            adPartner = adPartner
                        )
                        Log.d(gen.TAG, "Rewarded ad hidden: ${adData.placementId}")
                        // The listener is told the ad is hidden before the map entry is removed,
                        // so code it runs at that point can still find the ad under the key.
                        listener.onRewardedAdHidden()
                        gen.rewardedAds.remove(hashCode)
                    }


                    // Paid events go through gen.firePaidEvent rather than fireImpressionApi, and
                    // do not notify the listener.
                    override fun onAdPaid(adValue: AdValue) {

                        Log.d("IxveTiaAdapter", "valueMicros: ${adValue.valueMicros}")

                        // Revenue is passed as the SDK's micro-unit value with no conversion. For
                        // example, 1500 micros stays 1500, and price stays empty.
                        gen.firePaidEvent(
                            adData = adData,
                            adapter = adapter,
                            adType = "Rewarded",
                            responseId = responseId,
                            adapterName = adapterName,
                            sdkVersion = sdkVersion,
                            country = country,
                            price = "",
                            adPartner = adPartner,
                            revenue = adValue.valueMicros
                        )
                    }

                })
        }

        // The load is reported only after the event callback has been attached, and the listener
        // is notified after that report.
        gen.fireImpressionApi(
            adData = adData,
            adapter = adapter,
            adType = "Rewarded",
            event = "onAdLoaded",
            error = "",
            responseId = responseId,
            adapterName = adapterName,
            sdkVersion = sdkVersion,
            country = country,
            price = "",
            adPartner = adPartner
        )

        listener.onRewardedAdLoaded()
    }

    override fun onAdFailedToLoad(e: LoadAdError) {
        // The key is recomputed the same way as in onAdLoaded, so with null parameters this
        // removes key 0. Any ad stored earlier under the same key is dropped, even though this
        // failure concerns a different request.
        gen.rewardedAds.remove(parameters?.hashCode() ?: 0)
        val loadTimeMs = SystemClock.elapsedRealtime() - rewardedLoadStartMs
        Log.w(gen.TAG, gen.TAG1 + " rewarded onAdFailedToLoad loadTimeMs=${loadTimeMs}ms err=${e.message}")

        // A failed load has no response, so responseId is sent as an empty string.
        gen.fireImpressionApi(
            adData = adData,
            adapter = adapter,
            adType = "Rewarded",
            event = "onAdFailedToLoad",
            error = e.message,
            responseId = "",
            adapterName = adapterName,
            sdkVersion = sdkVersion,
            country = country,
            price = "",
            adPartner = adPartner
        )

        // As with native loads, the code is always 204, and the SDK's message is the only detail
        // passed on.
        listener.onRewardedAdLoadFailed(IxveTiaAdapterError(204, e.message))
    }

}
