/*
 * Exposes AdMob initialize, load, show and destroy operations through a lazily created
 * process-wide singleton. Each call fetches AdMobManagerNextGen.getInstance() afresh and passes
 * its arguments on unchanged, returning that result where there is one. The wrapper keeps no ad or
 * SDK state of its own, so every call sees whatever AdMobManagerNextGen holds. Any required order
 * of calls is set there, not here.
 */
package com.evvilio.admob

import android.app.Activity
import android.content.Context
import com.evvilio.adapter.listener.IxveTiaAdapterParameters
import com.evvilio.adapter.listener.IxveTiaAdapterResponseParameters
import com.evvilio.adapter.listener.EvviLioAdapter
import com.evvilio.adapter.listener.EvviLioAdapterInitializationParameters
import com.evvilio.ads.banner.IxveTiaAdViewAdapterListener
import com.evvilio.ads.interstitial.IxveTiaInterstitialAdapterListener
import com.evvilio.ads.native_.IxveTiaNativeAdAdapterListener
import com.evvilio.ads.reward.IxveTiaRewardedAdapterListener
import com.evvilio.banner.BannerEventContext
import com.evvilio.network.AdData
import com.evvilio.network.DataItem
import com.evvilio.tapmindsads.IxveTiaAdFormat

/**
 * Legacy compatibility wrapper for AdMob ad loading operations.
 * Delegates to AdMobManagerNextGen for all actual work.
 */
@Suppress("unused")
class AdMobManager private constructor() {
    private val TAG1 = "AdMobManager(legacy)"

    private val TAG = "IxveTiaAdapter"

    fun bannerAdSize(context: Context, width: Int, height:Int,
                     parameters: IxveTiaAdapterParameters):Any?{
        return null
    }

    /**
     * Initializes the AdMob SDK.
     * Delegates to AdMobManagerNextGen.
     */
    fun initialize(
        parameters: EvviLioAdapterInitializationParameters?,
        activity: Activity,
        listener: EvviLioAdapter.OnCompletionListener
    ) {
        // Nothing is returned, so any outcome reaches the caller only through listener.
        AdMobManagerNextGen.getInstance().initialize(parameters, activity, listener)
    }

    fun isInitialized(): Boolean {
        // Reads the flag from AdMobManagerNextGen on every call, so this wrapper and direct users
        // of the next-gen manager report the same state.
        return AdMobManagerNextGen.getInstance().isInitialized()
    }

    /**
     * Loads a banner (AdView) ad from AdMob.
     * Delegates to AdMobManagerNextGen; the banner event context is not passed on.
     */
    fun loadAdViewAd(
        data: AdData,
        item:DataItem?,
        parameters: IxveTiaAdapterResponseParameters,
        adFormat: IxveTiaAdFormat,
        context: Context,
        listener: IxveTiaAdViewAdapterListener,
        adapterClassName: String,
        kode:String,
        siteid:String,
        sdk:String,
        width: Int,
        height: Int,
        bannerEventContext: BannerEventContext? = null
    ) {
        // Arguments are passed by position. Here item comes before parameters, while the
        // interstitial, native and rewarded loaders put parameters first. Any reordering on either
        // side must keep the two signatures aligned.
        AdMobManagerNextGen.getInstance().loadAdViewAd(
            data, item, parameters, adFormat, context, listener,
            adapterClassName, kode, siteid, sdk, width, height
        )
    }

    /**
     * Loads an interstitial ad from AdMob.
     * Delegates to AdMobManagerNextGen.
     */
    fun loadInterstitialAd(
        data: AdData,
        parameters: IxveTiaAdapterResponseParameters?,
        item:DataItem?,
        context: Context,
        listener: IxveTiaInterstitialAdapterListener,
        adapterClassName: String,
        kode: String,
        siteid: String,
        sdk: String
    ) {
        // Both parameters and item may be null here, and this wrapper passes them on without any
        // check.
        AdMobManagerNextGen.getInstance().loadInterstitialAd(
            data, parameters, item, context, listener, adapterClassName, kode, siteid, sdk
        )
    }

    /**
     * Loads a native ad from AdMob.
     * Delegates to AdMobManagerNextGen.
     */
    fun loadNativeAd(
        data: AdData,
        parameters: IxveTiaAdapterResponseParameters,
        item:DataItem,
        context: Context?,
        listener: IxveTiaNativeAdAdapterListener,
        adapterClassName: String,
        kode: String,
        siteid: String,
        sdk: String
    ) {
        // Here context is the nullable argument while item is required, which is the reverse of
        // the interstitial loader.
        AdMobManagerNextGen.getInstance().loadNativeAd(
            data, parameters, item, context, listener, adapterClassName, kode, siteid, sdk
        )
    }

    /**
     * Loads a rewarded ad from AdMob.
     * Delegates to AdMobManagerNextGen.
     */
    fun loadRewardedAd(
        data: AdData,
        parameters: IxveTiaAdapterResponseParameters?,
        listItem: DataItem,
        context: Context,
        listener: IxveTiaRewardedAdapterListener,
        adapterClassName: String,
        kode: String,
        siteid: String,
        sdk: String
    ) {
        // listItem must be non-null for rewarded loads, while a null parameters object is passed
        // through unchecked.
        AdMobManagerNextGen.getInstance().loadRewardedAd(
            data, parameters, listItem, context, listener, adapterClassName, kode, siteid, sdk
        )
    }

    fun onDestroy() {
        // Only the next-gen manager is torn down. This wrapper's INSTANCE is kept, so getInstance
        // returns the same object after onDestroy.
        AdMobManagerNextGen.getInstance().onDestroy()
    }

    /**
     * Shows an interstitial ad from AdMob.
     * Delegates to AdMobManagerNextGen.
     */
    fun showInterstitialAd(
        parameters: IxveTiaAdapterResponseParameters?,
        activity: Activity,
        listener: IxveTiaInterstitialAdapterListener
    ) {
        AdMobManagerNextGen.getInstance().showInterstitialAd(parameters, activity, listener)
    }

    /**
     * Shows a rewarded ad from AdMob.
     * Delegates to AdMobManagerNextGen.
     */
    fun showRewardedAd(
        parameters: IxveTiaAdapterResponseParameters?,
        activity: Activity,
        listener: IxveTiaRewardedAdapterListener
    ) {
        // Showing takes an Activity rather than a Context, unlike the loaders.
        AdMobManagerNextGen.getInstance().showRewardedAd(parameters, activity, listener)
    }

    companion object {
        /**
         * Volatile makes a write to INSTANCE visible to other threads, so the unlocked read in
         * getInstance sees a fully built object.
         */
        @Volatile
        private var INSTANCE: AdMobManager? = null

        fun getInstance(): AdMobManager {
            // This is double-checked locking. The first read skips the lock once an instance
            // exists. The second read, inside the lock on the companion object, stops two threads
            // that both saw null from each building an instance, so the later thread gets the
            // earlier one's object.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AdMobManager().also { INSTANCE = it }
            }
        }
    }
}
