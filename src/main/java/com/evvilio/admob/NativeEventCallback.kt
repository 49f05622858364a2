/*
 * Relays one loaded native ad's events to the manager's reporting and, for clicks and impressions
 * only, to the mediation listener. Every event goes through fireImpressionApi with adType
 * "Native", an empty description and size_id, and the fixed responseId. The one exception is
 * revenue, which goes through firePaidEvent.
 */
package com.evvilio.admob

import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdEventCallback
import com.evvilio.ads.native_.IxveTiaNativeAdAdapterListener
import com.evvilio.network.AdData
import com.evvilio.network.DataItem

internal class NativeEventCallback(
    private val gen: AdMobManagerNextGen,
    private val adData: AdData,
    private val adapter: DataItem?,
    private val responseId: String?,
    private val adapterName: String,
    private val sdkVersion: String,
    private val country: String,
    private val adPartner: String,
    private val listener: IxveTiaNativeAdAdapterListener
) : NativeAdEventCallback{
    /**
     * Clicks are reported as "nativeAdDidRecordClick" rather than "onAdClicked", unlike in the
     * banner and interstitial callbacks.
     */
    override fun onAdClicked() {
        gen.fireImpressionApi(
            adData, adapter, "Native", "nativeAdDidRecordClick", "",
            responseId,
            internalAdapterName = adapterName,
            sdkVersion = sdkVersion,
            country = country,
            size_id = "" ,
            adPartner = adPartner
        )
        listener.onNativeAdClicked()

    }

    /**
     * Dismissing and opening full-screen content are reported as "onAdClosed" and "onAdOpened",
     * but neither event reaches the listener.
     */
    override fun onAdDismissedFullScreenContent() {
        gen.fireImpressionApi(
            adData, adapter, "Native", "onAdClosed", "",
            responseId ,
            internalAdapterName = adapterName,
            sdkVersion = sdkVersion,
            country = country,
            size_id = "" ,
            adPartner = adPartner
        )
    }

    override fun onAdImpression() {
        gen.fireImpressionApi(
           adData, adapter, "Native", "onAdImpression", "",
            responseId,
            internalAdapterName = adapterName,
            sdkVersion = sdkVersion,
            country = country,
            size_id = "" ,
            adPartner = adPartner
        )
        // The displayed callback receives null because this class builds no bundle of details.
        listener.onNativeAdDisplayed(null)

    }

    /**
     * As for interstitials, the paid amount in micros is carried in the loadTimeMs argument.
     */
    override fun onAdPaid(value: AdValue) {
        gen.firePaidEvent(
            adData, adapter, "Native",responseId,
            adapterName,
            sdkVersion,
            country,
            size_id = "" ,
            adPartner ,
            loadTimeMs =  value.valueMicros
        )
    }

    override fun onAdShowedFullScreenContent() {
        gen.fireImpressionApi(
            adData, adapter, "Native", "onAdOpened", "",
            responseId,
            internalAdapterName = adapterName,
            sdkVersion = sdkVersion,
            country = country,
            size_id = "" ,
            adPartner = adPartner
        )
    }

    /**
     * Swipe-gesture clicks are reported under their own name and, unlike ordinary clicks, do not
     * call onNativeAdClicked.
     */
    override fun onAdSwipeGestureClicked() {
        gen.fireImpressionApi(
            adData, adapter, "Native", "onAdSwipeGestureClicked", "",
            responseId,
            internalAdapterName = adapterName,
            sdkVersion = sdkVersion,
            country = country,
            size_id = "" ,
            adPartner = adPartner
        )
    }
}
