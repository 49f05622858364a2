/*
 * Sits between one interstitial network and the caller's listener during a waterfall load. Loaded,
 * displayed, clicked, hidden and display-failed events, each in a plain and a bundle form, go
 * straight to that listener through adapter.onMainThread. A failed load instead restarts
 * loadInterstitialFromWaterfall one position further down the same adapters list. It carries over
 * the same ad data, parameters, context, version, country and partner values.
 */
package com.evvilio.adapter

import android.content.Context
import android.os.Bundle

import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.adapter.listener.IxveTiaAdapterResponseParameters
import com.evvilio.ads.interstitial.IxveTiaInterstitialAdapterListener
import com.evvilio.network.AdData
import com.evvilio.network.DataItem

/**
 * Listener for interstitial ad events from a specific network.
 * If the ad fails to load, it will automatically try the next network in the waterfall.
 */
internal class InterstitialNetworkListener(
    private val adapter: EvviLioMediationAdapter,
    private val listener: IxveTiaInterstitialAdapterListener,
    private val adapters: List<DataItem>,
    private val adData: AdData,
    private val adapterName: String,
    private val parameters: IxveTiaAdapterResponseParameters,
    private val context: Context,
    private val index: Int,
    private val sdkVersion: String,
    private val country: String,
    private val adPartner: String
) : IxveTiaInterstitialAdapterListener {

    override fun onInterstitialAdLoaded() {
        adapter.onMainThread { listener.onInterstitialAdLoaded() }
    }

    override fun onInterstitialAdLoaded(bundle: Bundle?) {
        adapter.onMainThread { listener.onInterstitialAdLoaded(bundle) }
    }

    override fun onInterstitialAdDisplayed() {
        adapter.onMainThread { listener.onInterstitialAdDisplayed() }
    }

    override fun onInterstitialAdDisplayed(bundle: Bundle?) {
        adapter.onMainThread { listener.onInterstitialAdDisplayed(bundle) }
    }

    override fun onInterstitialAdClicked() {
        adapter.onMainThread { listener.onInterstitialAdClicked() }
    }

    override fun onInterstitialAdClicked(bundle: Bundle?) {
        adapter.onMainThread { listener.onInterstitialAdClicked(bundle) }
    }

    override fun onInterstitialAdHidden() {
        adapter.onMainThread { listener.onInterstitialAdHidden() }
    }

    override fun onInterstitialAdHidden(bundle: Bundle?) {
        adapter.onMainThread { listener.onInterstitialAdHidden(bundle) }
    }

    /**
     * The error may be null here and is forwarded as it is. A display failure never advances the
     * waterfall.
     */
    override fun onInterstitialAdDisplayFailed(error: IxveTiaAdapterError?) {
        adapter.onMainThread { listener.onInterstitialAdDisplayFailed(error) }
    }

    override fun onInterstitialAdDisplayFailed(error: IxveTiaAdapterError?, bundle: Bundle?) {
        adapter.onMainThread { listener.onInterstitialAdDisplayFailed(error, bundle) }
    }

    /**
     * Whatever the error, null included, it is not passed on. The next attempt gets index + 1, so
     * a failure at index 2 tries index 3. It receives the caller's own listener rather than this
     * wrapper, along with the same parameters object.
     */
    override fun onInterstitialAdLoadFailed(error: IxveTiaAdapterError?) {
        adapter.loadInterstitialFromWaterfall(
            adapters = adapters,
            adData = adData,
            adapterName = adapterName,
            parameters = parameters,
            context = context,
            index = index + 1,
            listener = listener,
            sdkVersion = sdkVersion,
            country = country,
            adPartner = adPartner
        )
    }
}
