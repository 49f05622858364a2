/*
 * Delivers the outcome of one native ad load. On success it stores the ad in gen.nativeAd, reads
 * its response ID, attaches the event callback built by createNativeAdEventCallback, and reports
 * onAdLoaded through gen.fireImpressionApi. It then maps the ad on the UI thread and hands it to
 * the listener with a bundle. On failure it logs, reports onAdFailedToLoad and gives the listener
 * a 204 error. All constructor values are fixed for the load, so each callback instance serves
 * exactly one request.
 */
package com.evvilio.admob

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.util.Log

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback
import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.ads.native_.IxveTiaNativeAdAdapterListener
import com.evvilio.network.AdData
import com.evvilio.network.DataItem
import com.evvilio.tapmindsads.EvvilioSdkUtils

/**
 * Passes the ad SDK's native load result to the IxveTia listener and reports each load or failure
 * through gen.fireImpressionApi.
 */
class NativeAdLoadCallback(
    private val nativeLoadStartMs: Long,
    private val gen: AdMobManagerNextGen,
    private val adData: AdData,
    private val adapter: DataItem,
    private val adapterName: String,
    private val sdkVersion: String,
    private val country: String,
    private val adPartner: String,
    private val listener: IxveTiaNativeAdAdapterListener,
    private val context: Context,
) : NativeAdLoaderCallback {

    override fun onNativeAdLoaded(ad: NativeAd) {
        // The elapsed time is only meaningful if nativeLoadStartMs was also read from
        // SystemClock.elapsedRealtime, since that clock counts from boot rather than wall time.
        val loadTimeMs = SystemClock.elapsedRealtime() - nativeLoadStartMs
        gen.nativeAd = ad

        // runCatching turns any exception into null, so responseId may be null from here on and is
        // passed unchanged to the event callback and the load report.
        val responseId = runCatching {
            ad.responseInfo?.responseId
        }.getOrNull()

        // Attach event callback
        runCatching {
            // If attaching the callback throws, the failure is swallowed and the load is still
            // reported and delivered, but later ad events would then not be reported.
            ad.setAdEventCallback(
                createNativeAdEventCallback(
                    gen = gen,
                    adData = adData,
                    adapter = adapter,
                    responseId = responseId,
                    adapterName = adapterName,
                    sdkVersion = sdkVersion,
                    country = country,
                    adPartner = adPartner,
                    listener = listener
                )
            )
        }

        // This report goes out before mapping, so onAdLoaded is recorded even when mapping later
        // fails and the listener receives a load failure instead.
        gen.fireImpressionApi(
            adData = adData,
            adapter = adapter,
            adType = "Native",
            event = "onAdLoaded",
            error = "",
            responseId = responseId,
            adapterName = adapterName,
            sdkVersion = sdkVersion,
            country = country,
            price = "",
            adPartner = adPartner)

        // Map and deliver on the UI thread
        EvvilioSdkUtils.runOnUiThread {

            try {
                // Mapping and delivery run inside the posted UI-thread block, so they happen after
                // onNativeAdLoaded has already returned.
                val mapped = gen.mapNativeAd(ad, context)

                val bundle = Bundle().apply {
                    // creative_id is added only when isValidString accepts the response ID;
                    // otherwise the listener gets an empty bundle.
                    if (EvvilioSdkUtils.isValidString(responseId)) {
                        putString("creative_id", responseId)
                    }
                }

                listener.onNativeAdLoaded(mapped, bundle)

            } catch (t: Throwable) {

                Log.e(gen.TAG, gen.TAG1 + " native mapping failure: ${t.message}", t)
                // Any Throwable from mapping or from the listener's own onNativeAdLoaded ends up
                // here as an UNSPECIFIED failure, so the listener may see both a load and a
                // failure if its own callback throws.
                listener.onNativeAdLoadFailed(IxveTiaAdapterError.UNSPECIFIED)
            }
        }
    }

    override fun onAdFailedToLoad(e: LoadAdError) {
        val loadTimeMs = SystemClock.elapsedRealtime() - nativeLoadStartMs
        Log.w(gen.TAG, gen.TAG1 + " native onAdFailedToLoad loadTimeMs=${loadTimeMs}ms err=${e.message}")
        // No response exists on failure, so responseId is sent as an empty string instead of null.
        gen.fireImpressionApi(
            adData = adData,
            adapter = adapter,
            adType = "Native",
            event = "onAdFailedToLoad",
            error = e.message,
            responseId = "",
            adapterName = adapterName,
            sdkVersion = sdkVersion,
            country = country,
            price = "",
            adPartner = adPartner
        )

        // The error code is always 204, whatever the SDK's error; only the SDK message carries the
        // actual reason.
        listener.onNativeAdLoadFailed(IxveTiaAdapterError(204, e.message))

    }
}
