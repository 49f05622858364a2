/*
 * Wraps a caller's rewarded listener for one position in a waterfall of ad networks. Display,
 * click, reward, hide and load-success events go to the matching callback method inside
 * adapter.onMainThread. A load failure instead starts the attempt at the following position. The
 * constructor values other than adapter and callback are kept unchanged only so that this call can
 * be rebuilt, and index names the position this listener was made for.
 */
package com.evvilio.adapter

import android.content.Context
import android.os.Bundle
import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.adapter.listener.IxveTiaAdapterResponseParameters
import com.evvilio.ads.reward.IxveTiaReward
import com.evvilio.ads.reward.IxveTiaRewardedAdapterListener
import com.evvilio.network.AdData
import com.evvilio.network.DataItem

/**
 * Forwards rewarded ad events to the callback on the main thread; on a load
 * failure it moves on to the next entry of the waterfall.
 */
class LoadRewardedNetworkListener(
    private val adapter: EvviLioMediationAdapter,
    private val callback: IxveTiaRewardedAdapterListener,
    private val adapters: List<DataItem>,
    private val adData: AdData,
    private val adapterName: String,
    private val parameters: IxveTiaAdapterResponseParameters,
    private val context: Context,
    private val index: Int,
    private val sdkVersion: String,
    private val country: String,
    private val adPartner: String
) : IxveTiaRewardedAdapterListener {

    override fun onRewardedAdClicked() {
        adapter.onMainThread { callback.onRewardedAdClicked() }
    }

    override fun onRewardedAdDisplayFailed(error: IxveTiaAdapterError?) {
        adapter.onMainThread { callback.onRewardedAdDisplayFailed(error) }
    }

    override fun onRewardedAdDisplayed(bundle: Bundle) {
        adapter.onMainThread { callback.onRewardedAdDisplayed(bundle) }
    }

    override fun onRewardedAdHidden() {
        adapter.onMainThread { callback.onRewardedAdHidden() }
    }

    /**
     * The error is not passed to callback here. The same arguments go back to
     * loadRewardedFromWaterfall with index + 1, so a failure at entry 0 leads to an attempt at
     * entry 1. Unlike every other method in this class, this call is not wrapped in onMainThread,
     * so it runs on the thread that reported the failure.
     */
    override fun onRewardedAdLoadFailed(error: IxveTiaAdapterError) {
        adapter.loadRewardedFromWaterfall(
            adapters, adData, adapterName, parameters,
            context, index + 1, callback, sdkVersion, country, adPartner
        )
    }

    override fun onRewardedAdLoaded() {
        adapter.onMainThread { callback.onRewardedAdLoaded() }
    }

    override fun onUserRewarded(reward: IxveTiaReward) {
        adapter.onMainThread { callback.onUserRewarded(reward) }
    }

    /**
     * Bundle overloads forward to the callback's bundle overloads and never to the no-argument
     * forms, so the callback receives the same variant the network called.
     */
    override fun onRewardedAdClicked(bundle: Bundle?) {
        adapter.onMainThread { callback.onRewardedAdClicked(bundle) }
    }

    override fun onRewardedAdDisplayFailed(error: IxveTiaAdapterError?, bundle: Bundle?) {
        adapter.onMainThread { callback.onRewardedAdDisplayFailed(error, bundle) }
    }

    override fun onRewardedAdHidden(bundle: Bundle?) {
        adapter.onMainThread { callback.onRewardedAdHidden(bundle) }
    }

    override fun onRewardedAdLoaded(bundle: Bundle?) {
        adapter.onMainThread { callback.onRewardedAdLoaded(bundle) }
    }

    override fun onUserRewarded(reward: IxveTiaReward?, bundle: Bundle?) {
        adapter.onMainThread { callback.onUserRewarded(reward, bundle) }
    }

    override fun onRewardedAdDisplayed() {
        adapter.onMainThread { callback.onRewardedAdDisplayed() }
    }
}
