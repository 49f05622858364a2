/*
 * Wraps the caller's banner listener for one attempt in a waterfall of ad networks. Every display,
 * click, expand, collapse, hide and display-failure event, with or without a bundle, is handed
 * unchanged to that listener inside adapter.onMainThread. A load failure is not reported to the
 * caller. Instead, the same waterfall inputs go back to the adapter with the position moved one
 * step on.
 */
package com.evvilio.adapter

import android.content.Context
import android.os.Bundle
import android.view.View

import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.adapter.listener.IxveTiaAdapterResponseParameters
import com.evvilio.ads.banner.IxveTiaAdViewAdapterListener
import com.evvilio.network.AdData
import com.evvilio.network.DataItem
import com.evvilio.tapmindsads.IxveTiaAdFormat

/**
 * Listener for banner ad events from a specific network.
 * If the ad fails to load, it will automatically try the next network in the waterfall.
 */
internal class BannerNetworkListener(
    private val adapter: EvviLioMediationAdapter,
    private val listener: IxveTiaAdViewAdapterListener,
    private val adapters: List<DataItem>,
    private val adData: AdData,
    private val adapterName: String,
    private val params: IxveTiaAdapterResponseParameters,
    private val format: IxveTiaAdFormat,
    private val context: Context,
    private val index: Int,
    private val sdkVersion: String,
    private val country: String,
    private val adPartner: String,
    private val adSizeWidth: Int?,
    private val adSizeHeight: Int?
) : IxveTiaAdViewAdapterListener {

    /**
     * Both load overloads forward the view as is. The bundle form passes a null bundle through as
     * null rather than falling back to the bundle-less call.
     */
    override fun onAdViewAdLoaded(adView: View) {
        adapter.onMainThread { listener.onAdViewAdLoaded(adView) }
    }

    override fun onAdViewAdLoaded(adView: View, bundle: Bundle?) {
        adapter.onMainThread { listener.onAdViewAdLoaded(adView, bundle) }
    }

    override fun onAdViewAdDisplayed() {
        adapter.onMainThread { listener.onAdViewAdDisplayed() }
    }

    override fun onAdViewAdDisplayed(bundle: Bundle?) {
        adapter.onMainThread { listener.onAdViewAdDisplayed(bundle) }
    }

    override fun onAdViewAdClicked() {
        adapter.onMainThread { listener.onAdViewAdClicked() }
    }

    override fun onAdViewAdClicked(bundle: Bundle?) {
        adapter.onMainThread { listener.onAdViewAdClicked(bundle) }
    }

    override fun onAdViewAdExpanded() {
        adapter.onMainThread { listener.onAdViewAdExpanded() }
    }

    override fun onAdViewAdExpanded(bundle: Bundle?) {
        adapter.onMainThread { listener.onAdViewAdExpanded(bundle) }
    }

    override fun onAdViewAdCollapsed() {
        adapter.onMainThread { listener.onAdViewAdCollapsed() }
    }

    override fun onAdViewAdCollapsed(bundle: Bundle?) {
        adapter.onMainThread { listener.onAdViewAdCollapsed(bundle) }
    }

    override fun onAdViewAdHidden() {
        adapter.onMainThread { listener.onAdViewAdHidden() }
    }

    override fun onAdViewAdHidden(bundle: Bundle?) {
        adapter.onMainThread { listener.onAdViewAdHidden(bundle) }
    }

    /**
     * Display failures are forwarded, not retried. Only a load failure moves the waterfall on, so
     * an ad that loaded but then failed to show ends here.
     */
    override fun onAdViewAdDisplayFailed(error: IxveTiaAdapterError) {
        adapter.onMainThread { listener.onAdViewAdDisplayFailed(error) }
    }

    override fun onAdViewAdDisplayFailed(error: IxveTiaAdapterError, bundle: Bundle?) {
        adapter.onMainThread { listener.onAdViewAdDisplayFailed(error, bundle) }
    }

    /**
     * The error is dropped, and the caller's original listener, not this wrapper, is passed on, so
     * the caller only hears of a load failure if loadBannerFromWaterfall reports one. Every other
     * argument is reused, including the size pair even when either value is null. For example, a
     * failure at index 0 retries with index 1.
     */
    override fun onAdViewAdLoadFailed(error: IxveTiaAdapterError) {
        adapter.loadBannerFromWaterfall(
            adapters = adapters,
            adData = adData,
            adapterName = adapterName,
            params = params,
            format = format,
            context = context,
            index = index + 1,
            listener = listener,
            sdkVersion = sdkVersion,
            country = country,
            adPartner = adPartner,
            adSizeWidth = adSizeWidth,
            adSizeHeight = adSizeHeight
        )
    }
}
