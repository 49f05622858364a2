/*
 * Relays a loaded banner's later events to the manager's reporting and to the mediation listener.
 * AdViewLoadCallback builds one instance per loaded banner, so every field belongs to that one ad:
 * the response id and matched size id come from the loaded banner, and the rest comes from the
 * request. Each callback sends exactly one reportBannerEvent with event_status SUCCESS. Only
 * click, dismiss and impression then notify the listener, and reporting always runs before the
 * listener call.
 */
package com.evvilio.admob

import android.content.Context
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.evvilio.ads.banner.IxveTiaAdViewAdapterListener
import com.evvilio.banner.BannerEventContext
import com.evvilio.network.AdData
import com.evvilio.network.DataItem

/**
 * Fields are copied as they are into every report. Nullable values become text through "" + value,
 * so a null adapter gives adapter_id and partner of "null", and a null matchedSizeId gives size_id
 * "null".
 */
internal class AdViewEventCallback(
    private val gen: AdMobManagerNextGen,
    private val context: Context,
    private val bannerEventContext: BannerEventContext,
    private val adData: AdData,
    private val adapter: DataItem?,
    private val responseId: String?,
    private val adapterName: String,
    private val sdkVersion: String,
    private val country: String,
    private val matchedSizeId: Int?,
    private val adPartner: String,
    private val listener: IxveTiaAdViewAdapterListener
) : BannerAdEventCallback {
    override fun onAdClicked() {
        // loadTimeMs is sent as 0 for every event except revenue. The real load duration is only
        // logged by AdViewLoadCallback and is never reported here.
        gen.reportBannerEvent(
            context = context,
            eventContext = bannerEventContext,
            app_id = "" + adData.appId,
            adapter_id = "" + adapter?.adapterId,
            placement_id = "" + adData.placementId,
            event_name = "onAdClicked",
            description = "",
            partner = "" + adapter?.partner,
            event_status = "SUCCESS",
            request_id = adData.requestId,
            version_id = "" + adData.versionId,
            creative_id = responseId,
            internalAdapterName = adapterName,
            sdkVersion = sdkVersion,
            loadTimeMs = 0,
            country = country,
            size_id = "" + matchedSizeId,
            adPartner = adPartner
        )

        listener.onAdViewAdClicked()
    }

    /**
     * Dismissing full-screen content opened from the banner is reported as "onAdClosed" and mapped
     * to the listener's hidden callback.
     */
    override fun onAdDismissedFullScreenContent() {
        gen.reportBannerEvent(
            context = context,
            eventContext = bannerEventContext,
            app_id = "" + adData.appId,
            adapter_id = "" + adapter?.adapterId,
            placement_id = "" + adData.placementId,
            event_name = "onAdClosed",
            description = "",
            partner = "" + adapter?.partner,
            event_status = "SUCCESS",
            request_id = adData.requestId,
            version_id = "" + adData.versionId,
            creative_id = responseId,
            internalAdapterName = adapterName,
            sdkVersion = sdkVersion,
            loadTimeMs = 0,
            country = country,
            size_id = "" + matchedSizeId,
            adPartner = adPartner
        )

        listener.onAdViewAdHidden()
    }

    /**
     * The listener treats the SDK impression as the displayed signal, while the report keeps the
     * name "onAdImpression".
     */
    override fun onAdImpression() {
        gen.reportBannerEvent(
            context = context,
            eventContext = bannerEventContext,
            app_id = "" + adData.appId,
            adapter_id = "" + adapter?.adapterId,
            placement_id = "" + adData.placementId,
            event_name = "onAdImpression",
            description = "",
            partner = "" + adapter?.partner,
            event_status = "SUCCESS",
            request_id = adData.requestId,
            version_id = "" + adData.versionId,
            creative_id = responseId,
            internalAdapterName = adapterName,
            sdkVersion = sdkVersion,
            loadTimeMs = 0,
            country = country,
            size_id = "" + matchedSizeId,
            adPartner = adPartner
        )

        listener.onAdViewAdDisplayed()
    }

    /**
     * Revenue is reported under the event name "revenue" and reuses the loadTimeMs slot for the
     * paid amount in micros; for example, valueMicros 1500 is sent as loadTimeMs 1500. The
     * listener is not told about revenue.
     */
    override fun onAdPaid(value: AdValue) {
        gen.reportBannerEvent(
            context = context,
            eventContext = bannerEventContext,
            app_id = "" + adData.appId,
            adapter_id = "" + adapter?.adapterId,
            placement_id = "" + adData.placementId,
            event_name = "revenue",
            description = "",
            partner = "" + adapter?.partner,
            event_status = "SUCCESS",
            request_id = adData.requestId,
            version_id = "" + adData.versionId,
            creative_id = responseId,
            internalAdapterName = adapterName,
            sdkVersion = sdkVersion,
            loadTimeMs = (value.valueMicros).toLong(),
            country = country,
            size_id = "" + matchedSizeId,
            adPartner = adPartner
        )
    }

    /**
     * This event is only reported, as "onAdOpened". The listener has no matching call, so opening
     * full-screen content shows up only in reports.
     */
    override fun onAdShowedFullScreenContent() {
        gen.reportBannerEvent(
            context = context,
            eventContext = bannerEventContext,
            app_id = "" + adData.appId,
            adapter_id = "" + adapter?.adapterId,
            placement_id = "" + adData.placementId,
            event_name = "onAdOpened",
            description = "",
            partner = "" + adapter?.partner,
            event_status = "SUCCESS",
            request_id = adData.requestId,
            version_id = "" + adData.versionId,
            creative_id = responseId,
            internalAdapterName = adapterName,
            sdkVersion = sdkVersion,
            loadTimeMs = 0,
            country = country,
            size_id = "" + matchedSizeId,
            adPartner = adPartner
        )
    }
}
