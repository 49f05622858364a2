/*
 * Relays native ad events from one waterfall network to an optional caller listener. Loaded,
 * displayed and clicked events run through adapter.onMainThread. A load failure asks
 * loadNativeAdFromWaterfall to try the next entry in the same adapters list, with all other inputs
 * unchanged.
 */
package com.evvilio.adapter

import android.content.Context
import android.os.Bundle

import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.adapter.listener.IxveTiaAdapterResponseParameters
import com.evvilio.ads.native_.IxveTiaNativeAd
import com.evvilio.ads.native_.IxveTiaNativeAdAdapterListener
import com.evvilio.network.AdData
import com.evvilio.network.DataItem

/**
 * Listener for native ad events from a specific network.
 * If the ad fails to load, it will automatically try the next network in the waterfall.
 */
internal class NativeNetworkListener(
    private val adapter: EvviLioMediationAdapter,
    private val listener: IxveTiaNativeAdAdapterListener?,
    private val adapters: List<DataItem>,
    private val adData: AdData,
    private val adapterName: String,
    private val params: IxveTiaAdapterResponseParameters,
    private val context: Context,
    private val index: Int,
    private val sdkVersion: String,
    private val country: String,
    private val adPartner: String
) : IxveTiaNativeAdAdapterListener {

    /**
     * The listener is nullable, so when it is absent each forwarded event is skipped silently.
     * When a listener is set, a null ad is still forwarded to it.
     */
    override fun onNativeAdLoaded(ad: IxveTiaNativeAd?, bundle: Bundle?) {
        adapter.onMainThread { listener?.onNativeAdLoaded(ad, bundle) }
    }

    override fun onNativeAdDisplayed(bundle: Bundle?) {
        adapter.onMainThread { listener?.onNativeAdDisplayed(bundle) }
    }

    override fun onNativeAdClicked() {
        adapter.onMainThread { listener?.onNativeAdClicked() }
    }

    override fun onNativeAdClicked(bundle: Bundle?) {
        adapter.onMainThread { listener?.onNativeAdClicked(bundle) }
    }

    /**
     * The error is not forwarded. Index + 1 moves, say, from 0 to 1, and a null listener is handed
     * on unchanged.
     */
    override fun onNativeAdLoadFailed(error: IxveTiaAdapterError) {
        adapter.loadNativeAdFromWaterfall(
            adapters = adapters,
            adData = adData,
            adapterName = adapterName,
            params = params,
            context = context,
            index = index + 1,
            listener = listener,
            sdkVersion = sdkVersion,
            country = country,
            adPartner = adPartner
        )
    }
}
