/*
 * Relays one interstitial ad's later events to the manager's reporting and to the mediation
 * listener. It also removes the ad from the manager's interstitialAds store once the ad is
 * dismissed or fails to show. InterstitialLoadCallback creates each instance with the store key it
 * used, so both removals here target that same entry. Each event is reported with adType
 * "Interstitial" and an empty size_id before any listener call, through fireImpressionApi or, for
 * revenue, through firePaidEvent.
 */
package com.evvilio.admob

import android.util.Log
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback
import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.ads.interstitial.IxveTiaInterstitialAdapterListener
import com.evvilio.network.AdData
import com.evvilio.network.DataItem

internal class InterstitialEventCallback(
    private val gen: AdMobManagerNextGen,
    private val adData: AdData,
    private val adapter: DataItem?,
    private val responseId: String?,
    private val adapterName: String,
    private val sdkVersion: String,
    private val country: String,
    private val adPartner: String,
    private val listener: IxveTiaInterstitialAdapterListener,
    private val key: Int
) : InterstitialAdEventCallback {
    /**
     * The click is reported before onInterstitialAdClicked is called. Its description is empty, as
     * it is for every event except a show failure.
     */
    override fun onAdClicked() {
        Log.d(gen.TAG, gen.TAG1 + " Interstitial ad clicked: " + adData.placementId)
        gen.fireImpressionApi(
            adData, adapter, "Interstitial", "onAdClicked", "",
            responseId,
            internalAdapterName = adapterName,
            sdkVersion = sdkVersion,
            country = country,
            size_id = "" ,
            adPartner = adPartner
        )
        listener.onInterstitialAdClicked()
    }

    /**
     * The store entry is removed after the listener hears the ad is hidden, so a later lookup by
     * this key finds no ad.
     */
    override fun onAdDismissedFullScreenContent() {
        Log.d(gen.TAG, gen.TAG1 + " Interstitial ad hidden: " + adData.placementId)
        gen.fireImpressionApi(
            adData, adapter, "Interstitial", "onAdDismissedFullScreenContent", "",
            responseId ,
            internalAdapterName = adapterName,
            sdkVersion = sdkVersion,
            country = country,
            size_id = "" ,
            adPartner = adPartner
        )
        listener.onInterstitialAdHidden()
        gen.interstitialAds.remove(key)
    }

    /**
     * The SDK message serves as both the reported description and part of the listener error. That
     * error also carries AD_DISPLAY_FAILED and the SDK's numeric code. The store entry is removed
     * on this path as well.
     */
    override fun onAdFailedToShowFullScreenContent(error: FullScreenContentError) {
        Log.d(gen.TAG, gen.TAG1 + " Interstitial ad (" + adData.placementId + ") failed to show with error: " + error.message)
        gen.fireImpressionApi(
            adData, adapter, "Interstitial", "onAdFailedToShowFullScreenContent",
            error.message,
            responseId,
            internalAdapterName = adapterName,
            sdkVersion = sdkVersion,
            country = country,
            size_id = "" ,
            adPartner = adPartner
        )
        listener.onInterstitialAdDisplayFailed(
            IxveTiaAdapterError(
                IxveTiaAdapterError.AD_DISPLAY_FAILED,
                error.code.value,
                error.message
            )
        )
        gen.interstitialAds.remove(key)
    }

    override fun onAdImpression() {
        Log.d(gen.TAG, gen.TAG1 + " Interstitial ad impression recorded: " + adData.placementId)
        gen.fireImpressionApi(
            adData, adapter, "Interstitial", "onAdImpression", "",
            responseId,
            internalAdapterName = adapterName,
            sdkVersion = sdkVersion,
            country = country,
            size_id = "" ,
            adPartner = adPartner
        )
        listener.onInterstitialAdDisplayed()
    }

    /**
     * valueMicros is carried in the loadTimeMs argument of firePaidEvent. The listener gets no
     * revenue callback.
     */
    override fun onAdPaid(value: AdValue) {
        Log.d("IxveTiaAdapter", "valueMicros: "+value.valueMicros)
        gen.firePaidEvent(
            adData, adapter, "Interstitial",responseId,
            adapterName,
            sdkVersion,
            country,
            size_id = "" ,
            adPartner ,
            loadTimeMs =  value.valueMicros
        )
    }

    /**
     * This event is only reported, not logged or forwarded. The listener's displayed signal comes
     * from onAdImpression instead.
     */
    override fun onAdShowedFullScreenContent() {
        gen.fireImpressionApi(
            adData, adapter, "Interstitial", "onAdShowedFullScreenContent", "",
            responseId,
            internalAdapterName = adapterName,
            sdkVersion = sdkVersion,
            country = country,
            size_id = "" ,
            adPartner = adPartner
        )
    }
}
