/*
 * Handles the outcome of one interstitial load. A failure is reported and passed to the listener.
 * A success is stored in the manager's interstitialAds under a key derived from the request
 * parameters, given an InterstitialEventCallback that carries that key, reported as onAdLoaded and
 * then announced to the listener. Load time is measured from loadStartMs with
 * SystemClock.elapsedRealtime and is only logged.
 */
package com.evvilio.admob

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd
import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.adapter.listener.IxveTiaAdapterResponseParameters
import com.evvilio.ads.interstitial.IxveTiaInterstitialAdapterListener
import com.evvilio.network.AdData
import com.evvilio.network.DataItem
import com.evvilio.tapmindsads.EvvilioSdkUtils

internal class InterstitialLoadCallback(
    private val loadStartMs: Long,
    private val parameters: IxveTiaAdapterResponseParameters?,
    private val gen: AdMobManagerNextGen,
    private val adapter: DataItem?,
    private val adData: AdData,
    private val adapterName: String,
    private val sdkVersion: String,
    private val country: String,
    private val adPartner: String,
    private val listener: IxveTiaInterstitialAdapterListener
) : AdLoadCallback<InterstitialAd> {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        val loadTimeMs = SystemClock.elapsedRealtime() - loadStartMs
        Log.w(gen.TAG, gen.TAG1 + " interstitial onAdFailedToLoad loadTimeMs=" + loadTimeMs + "ms err=" + adError.message)
        // No ad exists on failure, so the creative id is sent as an empty string and the SDK
        // message fills the description. The listener then gets code 204.
        gen.fireImpressionApi(
            adData, adapter, "Interstitial", "onAdFailedToLoad",
            adError.message ,
            "",
            internalAdapterName = adapterName,
            sdkVersion = sdkVersion,
            country = country,
            size_id = "" ,
            adPartner = adPartner
        )
        listener.onInterstitialAdLoadFailed(IxveTiaAdapterError(204, adError.message))
    }

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        val loadTimeMs = SystemClock.elapsedRealtime() - loadStartMs
        // The key is the parameters' hashCode, or 0 when the parameters are null. Storing replaces
        // any ad already held under that key; for example, two loads without parameters both use
        // 0, and the second ad replaces the first.
        val key = if (parameters != null) parameters.hashCode() else 0
        gen.interstitialAds[key] = interstitialAd

        var creativeId: String? = null
        try {
            creativeId = interstitialAd.responseInfo?.responseId
        } catch (_: Throwable) {
        }

        Log.d(gen.TAG, "Interstitial loaded at priority=" + adapter?.priority)
        Log.d(gen.TAG, "Interstitial ad loaded in " + loadTimeMs + " ms")

        // Any failure to attach the callback is swallowed. The ad then stays stored but gets no
        // event reporting and is never removed from the store on dismissal.
        try {
            interstitialAd.adEventCallback = InterstitialEventCallback(
                gen,
                adData,
                adapter,
                creativeId,
                adapterName,
                sdkVersion,
                country,
                adPartner,
                listener,
                key
            )
        } catch (_: Throwable) {
        }

        gen.fireImpressionApi(
            adData, adapter, "Interstitial", "onAdLoaded", "",creativeId,
            internalAdapterName = adapterName,
            sdkVersion = sdkVersion,
            country = country,
            size_id = "" ,
            adPartner = adPartner
        )

        // The bundle overload is used only when the creative id is a valid string. Otherwise the
        // no-argument onInterstitialAdLoaded is called.
        if (EvvilioSdkUtils.isValidString(creativeId)) {
            val bundle = Bundle(1)
            bundle.putString("creative_id", creativeId)
            listener.onInterstitialAdLoaded(bundle)
        } else {
            listener.onInterstitialAdLoaded()
        }
    }
}
