/*
 * Wraps the Google next-generation mobile ads SDK behind the host's adapter listener interfaces,
 * loading and showing banner, interstitial, native and rewarded ads. `initialize` must succeed
 * first: every load method checks the `initialized` flag and then `MobileAds.isInitialized` before
 * building a request. Each request goes through `applyCommonRequestExtras`, which copies consent,
 * bidding and content fields from the adapter parameters. Load callbacks notify the host listener
 * and report each event through `fireImpressionApi`, `firePaidEvent` or `reportBannerEvent`.
 * Loaded full-screen ads wait in maps keyed by the parameters' hash code until a show call removes
 * them; native ads are mapped into the host's native type and bound to a `NativeAdView` in
 * `prepareForInteraction`.
 */
package com.evvilio.admob

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest
import com.google.android.libraries.ads.mobile.sdk.common.Ad
import com.google.android.libraries.ads.mobile.sdk.common.AdChoicesView
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.BaseRequestBuilder
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.Image
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaContent
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback
import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.adapter.listener.IxveTiaAdapterParameters
import com.evvilio.adapter.listener.IxveTiaAdapterResponseParameters
import com.evvilio.adapter.listener.EvviLioAdapter
import com.evvilio.adapter.listener.EvviLioAdapterInitializationParameters
import com.evvilio.ads.banner.IxveTiaAdViewAdapterListener
import com.evvilio.ads.interstitial.IxveTiaInterstitialAdapterListener
import com.evvilio.ads.native_.IxveTiaNativeAd
import com.evvilio.ads.native_.IxveTiaNativeAdAdapterListener
import com.evvilio.ads.native_.IxveTiaNativeAdView
import com.evvilio.ads.reward.IxveTiaReward
import com.evvilio.ads.reward.IxveTiaRewardedAdapterListener
import com.evvilio.banner.BannerEventContext
import com.evvilio.banner.BannerEventReporter
import com.evvilio.network.AdData
import com.evvilio.network.ApiUtils
import com.evvilio.network.DataItem
import com.evvilio.tapmindsads.BundleUtils
import com.evvilio.tapmindsads.IxveTiaAdFormat
import com.evvilio.tapmindsads.EvvilioSdkUtils
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.gq

/**
 * One shared instance, reached through `getInstance`, holds all state, so the current banner, the
 * current native ad, the pending full-screen ads and the last reward are shared by every caller in
 * the process.
 */
class AdMobManagerNextGen {

    /**
     * Becomes true only after `MobileAds.initialize` returns without throwing; every load method
     * refuses to run until then.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Set by `compareAndSet` when initialization starts and cleared only on failure, so a failed
     * attempt can be retried while a successful one leaves it set behind `initialized`.
     */
    private val isInitializing = AtomicBoolean(false)

    /**
     * Holds only the most recent banner; each `loadAdViewAd` call replaces it, and `onDestroy`
     * destroys whichever one is held then.
     */
    internal var bannerAdView: AdView? = null
    /**
     * Holds only the most recent native ad, written on each successful native load and released by
     * `onDestroy`.
     */
    internal var nativeAd: NativeAd? = null
    internal val TAG = "IxveTiaSDK"
    internal val TAG1 = "AdMobManagerNextGen"

    private val ADAPTIVE_BANNER_TYPE_INLINE = "inline"
    private val apiUtils = ApiUtils()

    /**
     * Loaded interstitials waiting to be shown, keyed by the hash code of the response parameters
     * that loaded them; a null parameters object keys to 0, which is also what the show method
     * computes for null.
     */
    internal val interstitialAds = mutableMapOf<Int, InterstitialAd>()
    /**
     * Loaded rewarded ads waiting to be shown, keyed the same way as `interstitialAds`.
     */
    internal val rewardedAds = mutableMapOf<Int, RewardedAd>()

    /**
     * Type and amount of the last reward the SDK granted; `buildReward` reads these live, so they
     * stay at null and 0 until a rewarded ad pays out.
     */
    private var rewardType: String? = null
    private var rewardAmount: Int = 0

    companion object {
        @Volatile
        private var instance: AdMobManagerNextGen? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second null check inside the lock stops two threads that both saw null from creating
         * two instances.
         */
        @JvmStatic
        fun getInstance(): AdMobManagerNextGen =
            instance ?: synchronized(this) {
                instance ?: AdMobManagerNextGen().also { instance = it }
            }

        /**
         * Tag a host layout can put on its own ad-disclosure view; when it is found, the view is
         * brought to the front and no default badge is added.
         */
        const val HOST_NATIVE_AD_DISCLOSURE_VIEW_TAG: String = "ixvetia_host_ad_attribution"

        /**
         * The integer tags below are matched against `View.tag` cast to `Int` in
         * `prepareForInteraction` to learn which asset each clickable view shows; a view whose tag
         * is missing or not an `Int` is ignored.
         */
        private const val MEDIA_VIEW_CONTAINER_TAG: Int = 2

        private const val TITLE_LABEL_TAG: Int = 1

        private const val ICON_VIEW_TAG: Int = 3

        private const val BODY_VIEW_TAG: Int = 4

        private const val CALL_TO_ACTION_VIEW_TAG: Int = 5

        private const val ADVERTISER_VIEW_TAG: Int = 8
    }

    /**
     * Reports through `listener` in every case: immediately when already initialized or already in
     * progress, otherwise on the UI thread after the SDK call on an IO coroutine finishes or
     * throws.
     */
    fun initialize(
        parameters: EvviLioAdapterInitializationParameters?,
        context: Context,
        listener: EvviLioAdapter.OnCompletionListener
    ) {
        // Checked before `isInitializing`, because that flag stays true after a success; so a
        // repeat call after success answers INITIALIZED_SUCCESS, not INITIALIZING.
        if (initialized.get()) {
            listener.onCompletion(
                EvviLioAdapter.InitializationStatus.INITIALIZED_SUCCESS,
                "AdMob SDK already initialized"
            )
            return
        }

        // Fast path only: a call that gets past this check can still lose the `compareAndSet` race
        // below.
        if (isInitializing.get()) {
            listener.onCompletion(
                EvviLioAdapter.InitializationStatus.INITIALIZING,
                "AdMob SDK initialization in progress"
            )
            return
        }

        // The app id is taken from the first of four server keys that holds a value; with no
        // parameters or none of the keys, it ends up as the empty string.
        val serverParameters = parameters?.serverParameters
        val appId = serverParameters?.getString("app_id")
            ?: serverParameters?.getString("admob_app_id")
            ?: serverParameters?.getString("application_id")
            ?: serverParameters?.getString("appid")
            ?: ""

        // Any id without the expected prefix, the empty one included, is replaced by the fixed
        // literal id before initialization.
        val finalAppId =
            if (!appId.startsWith("ca-app-pub-")) "ca-app-pub-0000000000000000~0000000000" else appId
        // Claims the initialization atomically, so of two threads that both passed the check
        // above, only one builds the config and launches the coroutine; the other reports
        // INITIALIZING.
        if (!isInitializing.compareAndSet(false, true)) {
            listener.onCompletion(
                EvviLioAdapter.InitializationStatus.INITIALIZING,
                "AdMob SDK initialization in progress"
            )
            return
        }

        Log.d(TAG,"serverParameters: $serverParameters")
        Log.d(TAG,"appId: $finalAppId")

        val initConfig = com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig.Builder(
            finalAppId
        ).build()

        // Initialization runs off the caller's thread on the IO dispatcher, so this method returns
        // before the result is known and the listener is always called back later.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                MobileAds.initialize(context, initConfig) {}
                EvvilioSdkUtils.runOnUiThread {
                    listener.onCompletion(
                        EvviLioAdapter.InitializationStatus.INITIALIZED_SUCCESS,
                        "AdMob SDK initialized (Next-Gen)"
                    )
                }
                // Set after the success callback is posted, so a listener that starts a load as
                // soon as it is called back may still see `isInitialized()` return false.
                initialized.set(true)
            } catch (e: Throwable) {
                // Clearing the in-progress flag lets a later `initialize` call try again;
                // `initialized` stays false, so every load keeps failing with code -5204 until
                // then.
                isInitializing.set(false)
                EvvilioSdkUtils.runOnUiThread {
                    listener.onCompletion(
                        EvviLioAdapter.InitializationStatus.INITIALIZED_FAILURE,
                        "AdMob SDK init failed: ${e.message}"
                    )
                }
            }
        }
    }

    fun isInitialized(): Boolean = initialized.get()

    /**
     * A positive width and height give a fixed size. Otherwise it picks an adaptive banner whose
     * width comes from the extras or the screen. For example, width 320 and height 0 fall through
     * to the adaptive path.
     */
    fun bannerAdSize(
        activity: Context,
        width: Int,
        height: Int,
        parameters: IxveTiaAdapterParameters
    ): AdSize {
        if (width > 0 && height > 0) return AdSize(width, height)

        // Width in dp: an `Int` under `adaptive_banner_width` in the local extras, or else the
        // display width converted from pixels.
        val adaptiveWidth = getAdaptiveBannerWidth(parameters, activity)
        // Inline adaptive only when the local extras hold the string "inline" in any letter case
        // under `adaptive_banner_type`; any other value, or none, gives a large anchored banner.
        return if (isInlineAdaptiveBanner(parameters)) {
            val maxHeight = getInlineAdaptiveBannerMaxHeight(parameters)
            // A positive maximum height caps the inline banner; 0, which is also the result when
            // the extra is missing or not an `Int`, lets the SDK size it for the current
            // orientation.
            if (maxHeight > 0) AdSize.getInlineAdaptiveBannerAdSize(adaptiveWidth, maxHeight)
            else AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(activity, adaptiveWidth)
        } else {
            AdSize.getLargeAnchoredAdaptiveBannerAdSize(activity, adaptiveWidth)
        }
    }

    // ===================== Common request builder =====================

    private fun <T : BaseRequestBuilder<T>> applyCommonRequestExtras(
        builder: T,
        parameters: IxveTiaAdapterParameters?
    ) {
        // Adds the fields every ad request shares: a request agent, and an extras bundle built
        // from the bid state, `event_id`, consent, do-not-sell and content rating. It also adds
        // content and neighboring URLs. `npa` is set to 1 only when consent is explicitly false,
        // and `rdp` to 1 only when do-not-sell is true; a null answer adds neither. Each builder
        // call that may throw is wrapped, so one rejected field does not stop the rest.
        val serverParameters = parameters?.serverParameters

        // Detect dv360 bids from response parameters
        val responseParameters = parameters as? IxveTiaAdapterResponseParameters
        // A bid exists only when the parameters are response parameters carrying a valid bid
        // response; plain parameters or a null object give false.
        val hasBid = EvvilioSdkUtils.isValidString(responseParameters?.bidResponse)
        val bidderName = if (hasBid) {
            BundleUtils.getString("bidder", "", serverParameters)
        } else null
        // The bidder name is compared ignoring case, so "DV360" counts. Without a bid,
        // `bidderName` is null and this is false no matter what the server sent.
        val isDv360 = hasBid && bidderName != null && bidderName.equals("dv360", true)

        // requestAgent
        try {
            // The agent string depends only on `isDv360`, so every request without a dv360 bid
            // gets the same default agent.
            builder.setRequestAgent(if (isDv360) "applovin_dv360" else "applovin")
        } catch (_: Throwable) { }

        // GoogleExtrasBundle
        val extras = Bundle()

        // The query-info type is written only when there is a bid, and its value picks the dv360
        // or the other requester type.
        if (hasBid) {
            extras.putString("query_info_type", if (isDv360) "requester_type_3" else "requester_type_2")
        }

        // An `event_id` that `isValidString` rejects is dropped here, so `placement_req_id` is
        // only ever a valid string.
        BundleUtils.getString("event_id", null, serverParameters)?.let { evId ->
            val cleaned = evId.takeIf { EvvilioSdkUtils.isValidString(it) }
            cleaned?.let { extras.putString("placement_req_id", it) }
        }

        // npa
        parameters?.hasUserConsent()?.let { granted ->
            if (!granted) extras.putInt("npa", 1)
        }

        // rdp (restrict data processing)
        parameters?.isDoNotSell()?.let { dns ->
            if (dns) extras.putInt("rdp", 1)
        }

        // MAX content rating (String)
        (parameters?.localExtraParameters?.get("google_max_ad_content_rating") as? String)?.let {
            // Only a `String` value is copied; a value of any other type under this key is
            // silently skipped, as are the two URL extras below.
            extras.putString("max_ad_content_rating", it)
        }

        // Content URL
        (parameters?.localExtraParameters?.get("google_content_url") as? String)?.let {
            // Content URL and neighboring URLs go on the builder itself, not into the extras
            // bundle.
            try { builder.setContentUrl(it) } catch (_: Throwable) {}
        }

        // Neighboring content URLs
        (parameters?.localExtraParameters?.get("google_neighbouring_content_url_strings") as? List<String>)?.let {
            // The list is cast without checking its element type, so a list holding non-strings
            // passes the cast and can fail later inside the builder; that failure is swallowed
            // here.
            try { builder.setNeighboringContentUrls(it.toList()) } catch (_: Throwable) {}
        }

        // Apply extras
        try { builder.setGoogleExtrasBundle(extras) } catch (_: Throwable) {}
    }

    /**
     * Request builder for interstitial and rewarded ads. The `placement` custom targeting key is
     * added only for GAM partners and only when `placementId` is neither null nor empty.
     */
    private fun buildAdRequest(
        adUnitId: String,
        isGam: Boolean,
        placementId: String?,
        parameters: IxveTiaAdapterParameters?
    ): AdRequest {
        val builder: AdRequest.Builder = AdRequest.Builder(adUnitId)

        applyCommonRequestExtras(builder, parameters)

        if (isGam && !placementId.isNullOrEmpty()) {
            try { builder.putCustomTargeting("placement", placementId) } catch (_: Throwable) {}
        }
        return builder.build()
    }

    // ===================== Reporting =====================

    internal fun fireImpressionApi(
        data: AdData,
        item: DataItem?,
        adFormat: String,
        eventName: String,
        reason: String,
        adParameters: String?,
        adapterInfo: String,
        downloadTime: String,
        extraDetails: String,
        loadTime: String,
        adDetails: String
    ) {
        // Every event goes out with status "SUCCESS" and revenue 0; the outcome is carried by
        // `eventName`. A null `item` turns the adapter id and partner into the text "null", and
        // any exception from the API call is swallowed.
        try {
            apiUtils.callImpressionRequestAPI(
                data.appId.toString(),
                item?.adapterId.toString(),
                data.placementId.toString(),
                adFormat,
                eventName,
                reason,
                item?.partner.toString(),
                "SUCCESS",
                data.requestId.toString(),
                data.versionId.toString(),
                adParameters ?: "",
                adapterInfo,
                downloadTime,
                0L,
                extraDetails,
                loadTime,
                adDetails
            )
        } catch (_: Throwable) {}
    }

    /**
     * Uses the same API call as impressions with event name "revenue", an empty reason and the
     * revenue in micros. The currency code and precision go in the last two argument positions,
     * where impressions pass load time and ad details.
     */
    internal fun firePaidEvent(
        data: AdData,
        item: DataItem?,
        adFormat: String,
        adParameters: String?,
        adapterInfo: String,
        downloadTime: String,
        extraDetails: String,
        currencyCode: String,
        precision: String,
        revenueMicros: Long
    ) {
        try {
            apiUtils.callImpressionRequestAPI(
                data.appId.toString(),
                item?.adapterId.toString(),
                data.placementId.toString(),
                adFormat,
                "revenue",
                "",
                item?.partner.toString(),
                "SUCCESS",
                data.requestId.toString(),
                data.versionId.toString(),
                adParameters ?: "",
                adapterInfo,
                downloadTime,
                revenueMicros,
                extraDetails,
                currencyCode,
                precision
            )
        } catch (_: Throwable) {}
    }

    // Banner events are queued when an event context exists, otherwise sent directly.
    internal fun reportBannerEvent(
        context: Context,
        bannerEventContext: BannerEventContext?,
        appId: String,
        adapterId: String,
        placementId: String,
        eventName: String,
        reason: String?,
        partner: String,
        status: String,
        requestId: String?,
        versionId: String?,
        adParameters: String?,
        adapterInfo: String,
        downloadTime: String,
        revenueMicros: Long = 0L,
        extraDetails: String,
        loadTime: String,
        adDetails: String
    ) {
        // With an event context, the event is handed to `BannerEventReporter.queue` and
        // `requestId` is not passed on; without one, it is sent at once with the format fixed to
        // "Banner".
        if (bannerEventContext != null) {
            BannerEventReporter.queue(
                context, bannerEventContext, appId, adapterId, placementId, eventName, reason, partner,
                status, versionId, adParameters, adapterInfo, downloadTime, revenueMicros, extraDetails,
                loadTime, adDetails
            )
            return
        }
        // Unlike `fireImpressionApi`, this direct call is not wrapped, so an exception from the
        // API reaches the caller, which here is a banner load callback.
        apiUtils.callImpressionRequestAPI(
            appId, adapterId, placementId, "Banner", eventName, reason ?: "", partner, status,
            requestId ?: "", versionId ?: "", adParameters ?: "", adapterInfo, downloadTime, revenueMicros,
            extraDetails, loadTime, adDetails
        )
    }

    // ===================== Reward =====================

    private fun buildReward(): IxveTiaReward {
        // The returned object reads `rewardAmount` and `rewardType` each time a getter is called,
        // not when it is built, so an earlier reward object shows later rewards too.
        return object : IxveTiaReward {
            /**
             * A zero or negative amount is reported as 0; for example, -3 becomes 0.
             */
            override fun getAmount(): Int = if (rewardAmount > 0) rewardAmount else 0
            override fun getLabel(): String = rewardType ?: ""
        }
    }

    // ===================== Banner =====================

    fun loadAdViewAd(
        data: com.evvilio.network.AdData,
        item: com.evvilio.network.DataItem?,
        parameters: com.evvilio.adapter.listener.IxveTiaAdapterResponseParameters,
        format: IxveTiaAdFormat,
        activity: Context,
        listener: IxveTiaAdViewAdapterListener,
        adParameters: String,
        adapterId: String,
        downloadTime: String,
        extraDetails: String,
        adSizeWidth: Int,
        adSizeHeight: Int,
        bannerEventContext: BannerEventContext? = null
    ) {
        // The checks run in a fixed order: SDK state, then ad data, then ad unit id, and each
        // failure calls `onAdViewAdLoadFailed` once and returns without sending any event report.
        if (!isInitialized()) {
            listener.onAdViewAdLoadFailed(IxveTiaAdapterError(-5204, "AdMob SDK not initialized"))
            return
        }
        // Only a null placement id or app id fails this check; empty strings pass.
        if (!isAdDataConfigurationValid(data)) {
            listener.onAdViewAdLoadFailed(IxveTiaAdapterError.INVALID_CONFIGURATION)
            return
        }
        // Applies the server's mute setting before the request is built, so it holds for this
        // load.
        updateMuteState(parameters.serverParameters)

        // A null item or a null ad unit id both become the empty string and fail with code 204.
        val adUnitId: String = (item?.adUnitId ?: "")
        if (adUnitId.isEmpty()) {
            listener.onAdViewAdLoadFailed(IxveTiaAdapterError(204, "Missing ad unit id"))
            return
        }

        Log.d(TAG,"Banner Waterfall → priority=${item?.priority}, partner=${item?.partner}, adUnitId=$adUnitId")

        // Non-GAM banners use this size: the caller's width and height when both are positive,
        // else the standard banner size; the item's size list is not used for them.
        val fallbackSize: AdSize = when {
            adSizeWidth > 0 && adSizeHeight > 0 -> AdSize(adSizeWidth, adSizeHeight)
            else -> AdSize.BANNER
        }
        // Keeps only sizes with both dimensions present and positive; for example, entries of
        // 300x250, 0x50 and a null width by 90 leave just 300x250.
        val rawSizes = item?.sizes
            ?.mapNotNull { s ->
                val width: Int? = s.width
                val height: Int? = s.height
                if (width != null && height != null && width > 0 && height > 0)
                    AdSize(width, height)
                else null
            }?.toMutableList() ?: mutableListOf()

        // `allSizes` is never empty: with no valid configured size it holds the standard banner
        // size alone.
        val allSizes: Array<AdSize> = if (rawSizes.isNotEmpty()) {
            rawSizes.toTypedArray()
        } else {
            arrayOf(AdSize.BANNER)
        }

        // On a nullable receiver, `equals` with `ignoreCase` is false for a null partner, so a
        // missing item or partner counts as non-GAM.
        val isGam : Boolean = item?.partner.equals("GAM", ignoreCase = true)

        // GAM requests pick their size from the configured size list.
        val adSize: AdSize = if (isGam) {
            gq.R(allSizes)
        } else {
            fallbackSize
        }

        // The banner request gets the same shared extras as every other format; GAM banners also
        // get the placement id as custom targeting.
        val bannerRequestBuilder = BannerAdRequest.Builder(adUnitId, adSize)
        applyCommonRequestExtras(bannerRequestBuilder, parameters)

        if (isGam) {
            try {
                bannerRequestBuilder.putCustomTargeting("placement", "${data.placementId}")
            } catch (_: Throwable) {}
        }

        val request = bannerRequestBuilder.build()
        // Load time is measured on the monotonic clock from just before the load starts, so
        // changes to the wall clock do not affect it.
        val startTime = SystemClock.elapsedRealtime()
        val adView = AdView(activity)
        // Publishes the new view under the manager's lock, replacing any earlier banner reference
        // without destroying it.
        synchronized(this@AdMobManagerNextGen) { bannerAdView = adView }

        // The SDK's own state is checked as well as the local flag; if it reports not initialized,
        // the load fails with code -5204 and no view is loaded.
        if (MobileAds.isInitialized) {
            adView.loadAd(request, object : AdLoadCallback<com.google.android.libraries.ads.mobile.sdk.banner.BannerAd> {
                // Success notifies the host first with the loaded `AdView`, then reports SUCCESS.
                // The ad details JSON goes in the reason slot, with load time in milliseconds and
                // an empty `adDetails`.
                override fun onAdLoaded(ad: com.google.android.libraries.ads.mobile.sdk.banner.BannerAd) {
                    Log.d(TAG, "Banner onAdLoaded: adUnitId=$adUnitId  adMediationAdapter=${ad.responseInfo.mediationAdapterClassName} partner=${item?.partner}")
                    val loadTime = SystemClock.elapsedRealtime() - startTime
                    listener.onAdViewAdLoaded(adView)
                    // The details JSON is built from the `bannerAdView` field, not from the local
                    // `adView`, so it describes whichever banner the manager holds when the
                    // callback runs.
                    reportBannerEvent(
                        activity, bannerEventContext,
                        data.appId.toString(), item?.adapterId.toString(), data.placementId.toString(),
                        IxveTiaMediation.Banner.SUCCESS, EvvilioSdkUtils.getAdDetailsJson(bannerAdView).toString(),
                        item?.partner.toString(), "SUCCESS", data.requestId.toString(), data.versionId.toString(),
                        adParameters, adapterId, downloadTime,
                        extraDetails = extraDetails, loadTime = loadTime.toString(), adDetails = ""
                    )
                }

                // Failure converts the SDK error's cause and message into the host error, then
                // reports FAILED with the error JSON as the reason and an empty load time.
                override fun onAdFailedToLoad(error: com.google.android.libraries.ads.mobile.sdk.common.LoadAdError) {
                    Log.d(TAG, "Banner event id: $bannerEventContext  adUnitId: $adUnitId  responseInfo: $error ")

                    listener.onAdViewAdLoadFailed(IxveTiaAdapterError(error.cause, error.message))
                    val reasonJson = EvvilioSdkUtils.getAdFailedDetailsJsonString(error)
                    // The status argument is the same "SUCCESS" string as on the success path;
                    // only the event name tells the two apart.
                    reportBannerEvent(
                        activity, bannerEventContext,
                        data.appId.toString(), item?.adapterId.toString(), data.placementId.toString(),
                        IxveTiaMediation.Banner.FAILED, reasonJson,
                        item?.partner.toString(), "SUCCESS", data.requestId.toString(), data.versionId.toString(),
                        adParameters, adapterId, downloadTime,
                        extraDetails = extraDetails, loadTime = "", adDetails = ""
                    )
                }
            })
        } else {
            listener.onAdViewAdLoadFailed(IxveTiaAdapterError(-5204, "AdMob SDK not initialized"))
        }
    }

    // ===================== Interstitial =====================

    fun loadInterstitialAd(
        data: com.evvilio.network.AdData,
        parameters: IxveTiaAdapterResponseParameters?,
        item: com.evvilio.network.DataItem?,
        activity: Context,
        listener: IxveTiaInterstitialAdapterListener,
        adParameters: String,
        adapterId: String,
        downloadTime: String,
        extraDetails: String
    ) {
        // Same guard order as the banner load: local init flag, ad data, then ad unit id, each
        // failing through `onInterstitialAdLoadFailed`.
        if (!isInitialized()) {
            listener.onInterstitialAdLoadFailed(IxveTiaAdapterError(-5204, "AdMob SDK not initialized"))
            return
        }
        if (!isAdDataConfigurationValid(data)) {
            listener.onInterstitialAdLoadFailed(IxveTiaAdapterError.INVALID_CONFIGURATION)
            return
        }

        Log.d(TAG,"$TAG1 loadInterstitialAd placement=${data.placementId} adUnit=${item?.adUnitId}")

        // Mute state is applied only when parameters exist and contain `is_muted`.
        updateMuteState(parameters?.serverParameters)

        val adUnitId: String = item?.adUnitId ?: ""
        if (adUnitId.isEmpty()) {
            listener.onInterstitialAdLoadFailed(IxveTiaAdapterError(204, "Missing ad unit id"))
            return
        }

        val isGam = item?.partner.equals("GAM", ignoreCase = true)
        // The placement id is passed as text; GAM requests add it as the `placement` custom
        // targeting value.
        val request = buildAdRequest(adUnitId, isGam, "${data.placementId}", parameters)
        val startTime = SystemClock.elapsedRealtime()

        if (MobileAds.isInitialized) {
            // Impression is reported by the event callback set on the ad in onAdLoaded.
            com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd.load(
                request,
                object : AdLoadCallback<com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd> {
                    // The host is told the ad loaded before it is stored, so a show call made from
                    // inside `onAdLoaded` would not yet find it in the map.
                    override fun onAdLoaded(ad: com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd) {
                        try {
                            listener.onAdLoaded()
                        } catch (e: Exception) {
                        }
                        // For null parameters, `hashCode()` on a nullable value returns 0, the
                        // same key `showInterstitialAd` computes for null.
                        interstitialAds[parameters.hashCode()] = ad

                        // Mediation impression: fires when the creative renders.
                        ad.adEventCallback = object : com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback {
                            // A display failure is reported first and then passed to the host; an
                            // exception thrown by the host listener is swallowed.
                            override fun onAdFailedToShowFullScreenContent(error: com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError) {
                                fireImpressionApi(
                                    data, item, "Interstitial",
                                    IxveTiaMediation.Interstitial.DISPLAY_FAILED,
                                    EvvilioSdkUtils.getFullAdFailedDetailsJsonString(error),
                                    adParameters, adapterId, downloadTime, extraDetails, "", ""
                                )
                                try {
                                    listener.onInterstitialAdDisplayFailed(
                                        IxveTiaAdapterError(error.cause, error.message)
                                    )
                                } catch (_: Exception) {
                                }
                            }

                            override fun onAdImpression() {
                                // Measured from when the request was built, so the value includes
                                // any time the ad waited in the map before it was shown.
                                val loadTime = SystemClock.elapsedRealtime() - startTime
                                fireImpressionApi(
                                    data, item, "Interstitial",
                                    IxveTiaMediation.Interstitial.IMPRESSION,
                                    EvvilioSdkUtils.getAdDetailsJson(ad).toString(),
                                    adParameters, adapterId, downloadTime, extraDetails,
                                    loadTime.toString(), ""
                                )
                                try {
                                    listener.onInterstitialAdDisplayed()
                                } catch (e: Exception) {
                                }
                            }

                            // Nothing is reported when the ad is shown; the impression callback
                            // reports the display instead.
                            override fun onAdShowedFullScreenContent() {}

                            override fun onAdDismissedFullScreenContent() {
                                try {
                                    listener.onInterstitialAdHidden()
                                } catch (e: Exception) {
                                }
                                // Clearing the callback after dismissal means nothing from this ad
                                // reaches the host or the reporting API afterwards.
                                ad.adEventCallback = null
                            }

                            override fun onAdClicked() {
                                fireImpressionApi(
                                    data, item, "Interstitial",
                                    IxveTiaMediation.Interstitial.CLICKED,
                                    EvvilioSdkUtils.getAdDetailsJson(ad).toString(),
                                    adParameters, adapterId, downloadTime, extraDetails, "", ""
                                )
                                try {
                                    listener.onInterstitialAdClicked()
                                } catch (_: Exception) {
                                }
                            }
                        }

                        // Each paid event is reported as a revenue event with the value in micros,
                        // the currency code and the precision as text.
                        ad.onPaidEvent { adValue ->
                            firePaidEvent(
                                data, item, "Interstitial",
                                adParameters, adapterId, downloadTime, extraDetails,
                                adValue.currencyCode,
                                adValue.precision.toString(),
                                adValue.valueMicros
                            )
                        }
                    }

                    // Load failures are reported before the host listener is called, and unlike
                    // the success callbacks this listener call is not wrapped.
                    override fun onAdFailedToLoad(
                        loadAdError: LoadAdError
                    ) {

                        val reasonJson = EvvilioSdkUtils.getAdFailedDetailsJsonString(
                            loadAdError
                        )

                        fireImpressionApi(
                            data, item, "Interstitial",
                            IxveTiaMediation.Interstitial.FAILED,
                            reasonJson,
                            adParameters, adapterId, downloadTime, extraDetails, "", ""
                        )

                        listener.onInterstitialAdLoadFailed(
                            IxveTiaAdapterError(
                                loadAdError.cause,
                                loadAdError.message
                            )
                        )
                    }
                }
            )
        } else {
            listener.onInterstitialAdLoadFailed(IxveTiaAdapterError(-5204, "AdMob SDK not initialized"))
        }
    }

    // ===================== Native =====================

    fun loadNativeAd(
        data: com.evvilio.network.AdData,
        parameters: IxveTiaAdapterResponseParameters,
        item: com.evvilio.network.DataItem,
        activity: Context?,
        listener: IxveTiaNativeAdAdapterListener,
        adParameters: String,
        adapterId: String,
        downloadTime: String,
        extraDetails: String
    ) {
        // Besides the usual guards, native loads fail with code 204 when no context is given,
        // because one is needed to build the asset views.
        if (!isInitialized()) {
            listener.onNativeAdLoadFailed(IxveTiaAdapterError(-5204, "AdMob SDK not initialized"))
            return
        }
        if (!isAdDataConfigurationValid(data)) {
            listener.onNativeAdLoadFailed(IxveTiaAdapterError.INVALID_CONFIGURATION)
            return
        }

        Log.d(TAG,"$TAG1 loadNativeAd placement=${data.placementId} adUnit=${item.adUnitId}")

        if (activity == null) {
            listener.onNativeAdLoadFailed(IxveTiaAdapterError(204, "Missing context"))
            return
        }

        updateMuteState(parameters.serverParameters)

        // `item` is non-null here, so only a null or empty ad unit id is rejected.
        val adUnitId: String = item.adUnitId ?: ""
        if (adUnitId.isEmpty()) {
            listener.onNativeAdLoadFailed(IxveTiaAdapterError(204, "Missing ad unit id"))
            return
        }

        val startTime = SystemClock.elapsedRealtime()
        val isGam = item.partner.equals("GAM", ignoreCase = true)

        // Requests only the NATIVE ad type, with the shared extras and, for GAM, the placement
        // targeting applied inside the builder scope.
        val request = NativeAdRequest.Builder(
            adUnitId,
            listOf(NativeAd.NativeAdType.NATIVE)
        ).apply {
            // `this` is the native request builder, which `applyCommonRequestExtras` accepts
            // through its generic builder bound.
            applyCommonRequestExtras(this, parameters)
            if (isGam) {
                try {
                    putCustomTargeting("placement", "${data.placementId}")
                } catch (_: Throwable) {}
            }
        }.build()


        if (MobileAds.isInitialized) {
            NativeAdLoader.load(
                request,
                object : NativeAdLoaderCallback {
                    override fun onNativeAdLoaded(ad: com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd) {
                        // Hold a strong ref so the Google NativeAd (with its media content)
                        // stays alive until the creative is rendered. Released in onDestroy().
                        nativeAd = ad
                        // Passes the mapped ad together with a reward object; for native ads that
                        // reward reads whatever the last rewarded show stored, or 0 and an empty
                        // label if none.
                        try {
                            listener.onNativeAdLoaded(mapNativeAd(ad, activity), buildReward())
                        } catch (_: Exception) {}

                        // Native clicks and impressions are only reported here; the host listener
                        // gets no callback for either.
                        ad.adEventCallback = object :
                            com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdEventCallback {
                            override fun onAdClicked() {
                                fireImpressionApi(
                                    data, item, "Native",
                                    IxveTiaMediation.Native.CLICKED,
                                    EvvilioSdkUtils.getAdDetailsJson(ad).toString(),
                                    adParameters, adapterId, downloadTime, extraDetails, "", ""
                                )
                            }

                            // Load time is computed at impression, from request build to render.
                            override fun onAdImpression() {
                                fireImpressionApi(
                                    data, item, "Native",
                                    IxveTiaMediation.Native.IMPRESSION,
                                    EvvilioSdkUtils.getAdDetailsJson(ad).toString(),
                                    adParameters, adapterId, downloadTime, extraDetails,
                                    (SystemClock.elapsedRealtime() - startTime).toString(), ""
                                )
                            }
                        }

                        ad.onPaidEvent { adValue ->
                            firePaidEvent(
                                data, item, "Native",
                                adParameters, adapterId, downloadTime, extraDetails,
                                adValue.currencyCode,
                                adValue.precision.toString(),
                                adValue.valueMicros
                            )
                        }

                    }

                    // The failure is reported before the host is notified.
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        val reasonJson = EvvilioSdkUtils.getAdFailedDetailsJsonString(adError)
                        fireImpressionApi(
                            data, item, "Native",
                            IxveTiaMediation.Native.FAILED,
                            reasonJson,
                            adParameters, adapterId, downloadTime, extraDetails, "", ""
                        )
                        listener.onNativeAdLoadFailed(IxveTiaAdapterError(adError.cause, adError.message))
                    }
                }
            )
        } else {
            listener.onNativeAdLoadFailed(IxveTiaAdapterError(-5204, "AdMob SDK not initialized"))
        }
    }

    // ===================== Rewarded =====================

    fun loadRewardedAd(
        data: com.evvilio.network.AdData,
        parameters: IxveTiaAdapterResponseParameters?,
        item: com.evvilio.network.DataItem,
        activity: Context,
        listener: IxveTiaRewardedAdapterListener,
        adParameters: String,
        adapterId: String,
        downloadTime: String,
        extraDetails: String
    ) {
        // Rewarded loads run the same guards as interstitial loads, including mute handling when
        // parameters are null.
        if (!isInitialized()) {
            listener.onRewardedAdLoadFailed(IxveTiaAdapterError(-5204, "AdMob SDK not initialized"))
            return
        }
        if (!isAdDataConfigurationValid(data)) {
            listener.onRewardedAdLoadFailed(IxveTiaAdapterError.INVALID_CONFIGURATION)
            return
        }

        updateMuteState(parameters?.serverParameters)

        val adUnitId: String = item.adUnitId ?: ""
        if (adUnitId.isEmpty()) {
            listener.onRewardedAdLoadFailed(IxveTiaAdapterError(204, "Missing ad unit id"))
            return
        }

        val startTime = SystemClock.elapsedRealtime()

        val isGam = item.partner.equals("GAM", ignoreCase = true)
        val request = buildAdRequest(adUnitId, isGam, "${data.placementId}", parameters)

        if (MobileAds.isInitialized) {
            RewardedAd.load(request, object : AdLoadCallback<RewardedAd> {
                // The ad is stored under the parameters' hash code, 0 for null, only after the
                // host listener returns; an exception from the listener is swallowed.
                override fun onAdLoaded(ad: RewardedAd) {
                    try { listener.onRewardedAdLoaded() } catch (_: Exception) {}
                    rewardedAds[parameters.hashCode()] = ad

                    ad.onPaidEvent { adValue ->
                        firePaidEvent(
                            data, item, "Rewarded",
                            adParameters, adapterId, downloadTime, extraDetails,
                            adValue.currencyCode,
                            adValue.precision.toString(),
                            adValue.valueMicros)

                    }

                    // Unlike the interstitial callback, this one is never cleared, so it stays
                    // attached to the ad after dismissal.
                    ad.adEventCallback = object : RewardedAdEventCallback {
                        // Impressions are reported with their load time, without any host
                        // callback.
                        override fun onAdImpression() {
                            fireImpressionApi(
                                data, item, "Rewarded",
                                IxveTiaMediation.Rewarded.IMPRESSION,
                                EvvilioSdkUtils.getAdDetailsJson(ad).toString(),
                                adParameters, adapterId, downloadTime, extraDetails,
                                (SystemClock.elapsedRealtime() - startTime).toString(), ""
                            )
                        }

                        override fun onAdClicked() {
                            fireImpressionApi(
                                data, item, "Rewarded",
                                IxveTiaMediation.Rewarded.CLICKED,
                                EvvilioSdkUtils.getAdDetailsJson(ad).toString(),
                                adParameters, adapterId, downloadTime, extraDetails, "", ""
                            )
                            try { listener.onRewardedAdClicked() } catch (_: Exception) {}
                        }

                        // Dismissal is reported as CLOSED before the host's `onRewardedAdClosed`.
                        override fun onAdDismissedFullScreenContent() {
                            fireImpressionApi(
                                data, item, "Rewarded",
                                IxveTiaMediation.Rewarded.CLOSED,
                                EvvilioSdkUtils.getAdDetailsJson(ad).toString(),
                                adParameters, adapterId, downloadTime, extraDetails, "", ""
                            )
                            try { listener.onRewardedAdClosed() } catch (_: Exception) {}
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: FullScreenContentError) {
                            fireImpressionApi(
                                data, item, "Rewarded",
                                IxveTiaMediation.Rewarded.DISPLAY_FAILED,
                                EvvilioSdkUtils.getFullAdFailedDetailsJsonString(adError),
                                adParameters, adapterId, downloadTime, extraDetails, "", ""
                            )
                            try { listener.onRewardedAdDisplayFailed(IxveTiaAdapterError(adError.cause, adError.message)) } catch (_: Exception) {}
                        }

                        // SHOW is reported and the host told the ad is displayed when full-screen
                        // content appears, separately from the impression event.
                        override fun onAdShowedFullScreenContent() {
                            fireImpressionApi(
                                data, item, "Rewarded",
                                IxveTiaMediation.Rewarded.SHOW,
                                EvvilioSdkUtils.getAdDetailsJson(ad).toString(),
                                adParameters, adapterId, downloadTime, extraDetails, "", ""
                            )
                            try { listener.onRewardedAdDisplayed() } catch (_: Exception) {}
                        }

                    }

                }

                // Failure is reported as FAILED with the error JSON, then passed to the host as
                // cause and message.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    val reasonJson = EvvilioSdkUtils.getAdFailedDetailsJsonString(loadAdError)
                    fireImpressionApi(
                        data, item, "Rewarded",
                        IxveTiaMediation.Rewarded.FAILED,
                        reasonJson,
                        adParameters, adapterId, downloadTime, extraDetails, "", ""
                    )
                    listener.onRewardedAdLoadFailed(IxveTiaAdapterError(loadAdError.cause, loadAdError.message))
                }
            })
        } else {
            listener.onRewardedAdLoadFailed(IxveTiaAdapterError(-5204, "AdMob SDK not initialized"))
        }
    }

    // ===================== Show =====================

    fun showInterstitialAd(
        parameters: IxveTiaAdapterResponseParameters?,
        activity: Activity,
        listener: IxveTiaInterstitialAdapterListener
    ) {
        // Computes the same key as the load methods; for example, null parameters give 0, the key
        // under which a null-parameter load stored its ad.
        val key = parameters?.hashCode() ?: 0
        val ad = interstitialAds[key]
        if (ad != null) {
            // Removing before `show` means each stored ad can be shown at most once; a second call
            // with the same parameters gets AD_NOT_READY.
            interstitialAds.remove(key)
            ad.show(activity)
        } else {
            // With no stored ad, for a wrong key, an ad already shown or a load still pending, the
            // host gets AD_DISPLAY_FAILED carrying AD_NOT_READY's code and message.
            listener.onInterstitialAdDisplayFailed(
                IxveTiaAdapterError(
                    IxveTiaAdapterError.AD_DISPLAY_FAILED,
                    IxveTiaAdapterError.AD_NOT_READY.errorCode,
                    IxveTiaAdapterError.AD_NOT_READY.errorMessage
                )
            )
        }
    }

    fun showRewardedAd(
        parameters: IxveTiaAdapterResponseParameters?,
        activity: Activity,
        listener: IxveTiaRewardedAdapterListener
    ) {
        val key = parameters?.hashCode() ?: 0
        val ad = rewardedAds[key]

        // Logs the lookup key and every key currently stored, so a key mismatch between load and
        // show shows up in the log.
        Log.d(TAG,"showRewardedAd — key:$key map:${rewardedAds.keys}")
        if (ad != null) {
            // As for interstitials, the entry is removed before show(), so each loaded ad is shown
            // at most once, rewarded or not, and a second call reports not ready.
            rewardedAds.remove(key)
            // The reward callback stores the granted type and amount on the manager before
            // building the reward, so the object passed to the host reads those values.
            ad.show(activity) { item ->
                rewardType = item.type
                rewardAmount = item.amount
                listener.onUserRewarded(buildReward())
            }

        } else {
            Log.e(TAG,"Rewarded ad failed to show (ad is null) key:$key")
            // The not-ready error is built from AD_NOT_READY's `code` and `message`, whereas the
            // interstitial path uses its `errorCode` and `errorMessage`.
            listener.onRewardedAdDisplayFailed(
                IxveTiaAdapterError(
                    IxveTiaAdapterError.AD_DISPLAY_FAILED,
                    IxveTiaAdapterError.AD_NOT_READY.code,
                    IxveTiaAdapterError.AD_NOT_READY.message
                )
            )
        }
    }



    /**
     * Releases only the most recent banner and native ad; each destroy is wrapped so a failure in
     * one does not stop the other or the clearing of both fields.
     */
    fun onDestroy() {
        try { bannerAdView?.destroy() } catch (_: Throwable) {}
        // The native ad is destroyed through the SDK `Ad` type, via a safe cast that does nothing
        // when the field is null.
        try { (nativeAd as? Ad)?.destroy() } catch (_: Throwable) {}
        bannerAdView = null
        nativeAd = null
    }

    // ===================== Helpers =====================

    private fun updateMuteState(bundle: Bundle?) {
        // Mute state is only changed once the SDK is initialized and a bundle is given.
        if (!initialized.get() || bundle == null) return
        // The mute flag is changed only when the key is present; an absent key leaves the SDK's
        // current mute state untouched.
        if (bundle.containsKey("is_muted")) {
            try {
                MobileAds.setUserMutedApp(bundle.getBoolean("is_muted"))
            } catch (_: Throwable) {
                // ignore silently
            }
        }
    }

    private fun getAdaptiveBannerWidth(parameters: IxveTiaAdapterParameters, context: Context): Int {
        // An extra of any type other than `Int` is ignored and the screen width is used instead.
        val widthFromExtras = parameters.localExtraParameters["adaptive_banner_width"]
        return if (widthFromExtras is Int) widthFromExtras else {
            // Reads the full display width in pixels through the default display, then converts it
            // to dp, the unit the adaptive size calls take.
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getMetrics(metrics)
            EvvilioSdkUtils.pxToDp(context, metrics.widthPixels)
        }
    }

    private fun isInlineAdaptiveBanner(parameters: IxveTiaAdapterParameters): Boolean {
        // A non-string value under the key counts as not inline.
        val bannerType = parameters.localExtraParameters["adaptive_banner_type"]
        return bannerType is String && ADAPTIVE_BANNER_TYPE_INLINE.equals(bannerType, ignoreCase = true)
    }

    private fun getInlineAdaptiveBannerMaxHeight(parameters: IxveTiaAdapterParameters): Int {
        // A missing or non-`Int` value gives 0, which `bannerAdSize` treats as no maximum.
        return (parameters.localExtraParameters["inline_adaptive_banner_max_height"] as? Int) ?: 0
    }

    private fun isAdDataConfigurationValid(data: com.evvilio.network.AdData): Boolean {
        // Only checks for nulls; the id values themselves are not checked.
        return data.placementId != null && data.appId != null
    }


    // ===================== Native mapping =====================

    /**
     * Maps a Google [NativeAd] into the SDK's [IxveTiaNativeAd]. Each asset getter is read
     * defensively so a failing getter only drops that asset.
     */
    internal fun mapNativeAd(ad: NativeAd, activity: Context): IxveTiaNativeAd {
        // 1) Extract media content
        val mediaContent: MediaContent? = runCatching { ad.mediaContent }.getOrNull()
        // A missing media content, or one whose getter threw, counts as no video and an aspect
        // ratio of 0.
        val hasVideo: Boolean = mediaContent?.hasVideoContent ?: false
        val aspectRatio: Float = mediaContent?.aspectRatio ?: 0f
        // The main image is read separately so it can fill an `ImageView` when there is no media
        // content.
        val mainImage: android.graphics.drawable.Drawable? =
            runCatching { mediaContent?.mainImage }.getOrNull()

        // 2) Build a MediaView from the media content when available, else an ImageView
        //    for the main image.
        val mediaView: View? = when {
            // Any media content, even with no video and no image, produces a `MediaView`; the
            // `ImageView` path is used only when media content is null but a main image exists.
            mediaContent != null -> {
                com.google.android.libraries.ads.mobile.sdk.nativead.MediaView(activity).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    setMediaContent(mediaContent)
                }
            }
            mainImage != null -> ImageView(activity).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageDrawable(mainImage)
            }
            else -> null
        }

        // 3) Icon image, from its drawable or else its URI
        val icon: Image? = runCatching { ad.icon }.getOrNull()
        val iconDrawable: android.graphics.drawable.Drawable? = icon?.drawable
        val iconUri: Uri? = icon?.uri
        // The drawable is preferred over the URI; an icon with neither, or a failed icon getter,
        // gives no icon.
        val iconImage: IxveTiaNativeAd.IxveTiaNativeAdImage? = when {
            iconDrawable != null -> IxveTiaNativeAd.IxveTiaNativeAdImage(iconDrawable)
            iconUri != null -> IxveTiaNativeAd.IxveTiaNativeAdImage(iconUri)
            else -> null
        }

        // 4) AdChoices — only build a view if the SDK actually has an AdChoicesInfo payload
        val adChoiceView: View? = runCatching {
            // The AdChoices view is built only when the ad carries AdChoices info, and any
            // exception while building it yields null.
            if (ad.adChoicesInfo != null) {
                com.google.android.libraries.ads.mobile.sdk.common.AdChoicesView(activity).apply {
                    // Anchored top-end with 4 dp margins and at least 24 dp square; the view made
                    // by `attachSdkAdChoicesIfNeeded` uses 6 dp margins instead.
                    layoutParams = android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.END or Gravity.TOP
                        topMargin = EvvilioSdkUtils.dpToPx(activity, 4)
                        marginEnd = EvvilioSdkUtils.dpToPx(activity, 4)
                    }
                    minimumWidth = EvvilioSdkUtils.dpToPx(activity, 24)
                    minimumHeight = EvvilioSdkUtils.dpToPx(activity, 24)
                }
            } else null
        }.getOrNull()

        val builder = IxveTiaNativeAd.Builder()
            .setAdFormat(IxveTiaAdFormat.NATIVE)
            .setHasVideoContent(hasVideo)

        // A non-positive aspect ratio, including the 0 used for missing media content, is left
        // unset.
        if (aspectRatio > 0) builder.setMediaContentAspectRatio(aspectRatio)
        if (mediaView != null) builder.setMediaView(mediaView)
        if (mainImage != null) builder.setMainImage(IxveTiaNativeAd.IxveTiaNativeAdImage(mainImage))

        // 5) Remaining assets
        if (adChoiceView != null) builder.setAdChoise(adChoiceView)
        if (iconImage != null) builder.setIcon(iconImage)
        // Each text asset is read inside `runCatching`, so a getter that throws or returns null
        // just leaves that field unset.
        runCatching { ad.headline }.getOrNull()?.let { builder.setTitle(it) }
        runCatching { ad.body }.getOrNull()?.let { builder.setBody(it) }
        runCatching { ad.callToAction }.getOrNull()?.let { builder.setCallToAction(it) }
        runCatching { ad.advertiser }.getOrNull()?.let { builder.setAdvertiser(it) }
        // The star rating is converted to `Double` for the builder.
        runCatching { ad.starRating }.getOrNull()?.let { builder.setStarRating(it.toDouble()) }
        runCatching { ad.store }.getOrNull()?.let { builder.setStore(it) }
        runCatching { ad.price }.getOrNull()?.let { builder.setPrice(it) }

        // Returns the wrapper that keeps the Google ad, so `prepareForInteraction` can later
        // register it with a `NativeAdView`.
        return IxveTiaNextGenNativeAd(builder, ad)
    }

    /**
     * [IxveTiaNativeAd] backed by a Google [NativeAd]; binds the host's views to a
     * [NativeAdView] and registers the ad when the SDK prepares it for interaction.
     */
    inner class IxveTiaNextGenNativeAd(
        builder: IxveTiaNativeAd.Builder,
        private val googleAd: NativeAd
    ) : IxveTiaNativeAd(builder) {

        /**
         * Returns true once the Google ad is registered with a `NativeAdView` and false if any
         * step throws. Three container shapes are handled: the host's native view, a bare
         * `NativeAdView`, and any other `ViewGroup`. In each case the asset views are assigned
         * before registration, and the AdChoices view, plus any disclosure view or default badge,
         * is brought to the front afterwards.
         */
        override fun prepareForInteraction(clickableViews: List<View>, listenerContainer: ViewGroup): Boolean {
            return try {
                when (listenerContainer) {
                    is IxveTiaNativeAdView -> {
                        // The host's native view keeps its asset views as properties, so no tags
                        // are read on this path.
                        val compositeRoot: View? = listenerContainer.mainView
                        val existingGav: NativeAdView? = compositeRoot as? NativeAdView
                        // When the composite root is already a `NativeAdView`, it is reused in
                        // place and no default badge is added.
                        if (existingGav != null) {
                            existingGav.iconView       = listenerContainer.iconView
                            existingGav.headlineView   = listenerContainer.titleView
                            existingGav.advertiserView = listenerContainer.advertiserView
                            existingGav.bodyView       = listenerContainer.bodyView
                            existingGav.callToActionView = listenerContainer.callToActionView

                            // Prefer a MediaView already inside the host layout.
                            val hostMediaView: MediaView? =
                                existingGav.findFirstMediaViewInSubtree() ?: (getMediaViewInternal() as? MediaView)

                            // AdChoices is attached before registration so the ad is registered
                            // with its AdChoices view already set.
                            existingGav.attachSdkAdChoicesIfNeeded()
                            // With no media view in the layout or from the SDK, a new empty
                            // `MediaView` is passed so registration still has one.
                            existingGav.registerNativeAd(googleAd, hostMediaView ?: MediaView(listenerContainer.context))
                            existingGav.adChoicesView?.bringToFront()

                            existingGav.findViewWithTag<View>(HOST_NATIVE_AD_DISCLOSURE_VIEW_TAG)?.bringToFront()
                            true
                        } else {
                            // Move the composite content into a new NativeAdView wrapper.
                            val gav = NativeAdView(listenerContainer.context)
                            // The root must leave its current parent before it can be added to the
                            // wrapper, since an Android view may have only one parent. A null root
                            // makes `addView` throw, and the method returns false.
                            listenerContainer.removeView(compositeRoot)
                            gav.addView(compositeRoot)
                            // The wrapper takes the root's place inside the host view, so the
                            // host's asset views now sit inside the `NativeAdView` they are
                            // assigned to.
                            listenerContainer.addView(gav)

                            gav.iconView       = listenerContainer.iconView
                            gav.headlineView   = listenerContainer.titleView
                            gav.advertiserView = listenerContainer.advertiserView
                            gav.bodyView       = listenerContainer.bodyView
                            gav.callToActionView = listenerContainer.callToActionView

                            // This path only uses the SDK-supplied view; it does not search the
                            // moved layout for a `MediaView`.
                            val mediaViewFromSdk: MediaView? = getMediaViewInternal() as? MediaView

                            gav.attachSdkAdChoicesIfNeeded()
                            gav.registerNativeAd(googleAd, mediaViewFromSdk ?: MediaView(listenerContainer.context))
                            // Only this wrapper path and the generic path add the default badge,
                            // and the badge is skipped when the host already has a tagged
                            // disclosure view.
                            ensureAdAttributionBadge(gav)
                            gav.adChoicesView?.bringToFront()
                            true
                        }
                    }
                    is NativeAdView -> {
                        // Already a NativeAdView — wire the host's tagged views in.
                        clickableViews.forEach { v ->
                            when (v.tag as? Int) {
                                // The media container tag is not handled on this path; the media
                                // view is found by searching the subtree instead.
                                TITLE_LABEL_TAG -> listenerContainer.headlineView = v
                                BODY_VIEW_TAG -> listenerContainer.bodyView = v
                                CALL_TO_ACTION_VIEW_TAG -> listenerContainer.callToActionView = v
                                ADVERTISER_VIEW_TAG -> listenerContainer.advertiserView = v
                                ICON_VIEW_TAG -> listenerContainer.iconView = v
                            }
                        }
                        // Prefer whatever MediaView the host already placed; fall back to the
                        // SDK-supplied one only if their layout doesn't include one.
                        val hostMediaView: MediaView? =
                            listenerContainer.findFirstMediaViewInSubtree() ?: (getMediaViewInternal() as? MediaView)

                        // Reuses an AdChoices view already set or present in the host layout, and
                        // creates one only if none is found.
                        listenerContainer.attachSdkAdChoicesIfNeeded()
                        listenerContainer.registerNativeAd(googleAd, hostMediaView ?: MediaView(listenerContainer.context))
                        listenerContainer.adChoicesView?.bringToFront()

                        // A host-provided disclosure view, if any, goes in front of the ad
                        // content; no default badge is added on this path.
                        val disclosureView = listenerContainer.findViewWithTag<View>(
                            HOST_NATIVE_AD_DISCLOSURE_VIEW_TAG
                        )
                        disclosureView?.bringToFront()
                        true
                    }
                    else -> {
                        // Generic containers get a new `NativeAdView` holding the SDK media view.
                        // It is added on top of either the tagged media container or the listener
                        // container itself.
                        val gav = NativeAdView(listenerContainer.context)

                        var parentLayout: ViewGroup? = null
                        clickableViews.forEach { v ->
                            when (v.tag as? Int) {
                                ICON_VIEW_TAG -> gav.iconView = v
                                TITLE_LABEL_TAG -> gav.headlineView = v
                                BODY_VIEW_TAG -> gav.bodyView = v
                                CALL_TO_ACTION_VIEW_TAG -> gav.callToActionView = v
                                ADVERTISER_VIEW_TAG -> gav.advertiserView = v
                                // A view tagged as the media container becomes the parent for the
                                // new `NativeAdView` when it is a `ViewGroup`; otherwise the
                                // listener container is used.
                                MEDIA_VIEW_CONTAINER_TAG -> parentLayout = v as? ViewGroup
                            }
                        }

                        // If several views carry the media container tag, the last one in
                        // `clickableViews` wins.
                        val safeContainer = parentLayout ?: listenerContainer
                        // Only `RelativeLayout` and `FrameLayout` parents get a plain match-parent
                        // add; any other `ViewGroup` has the view measured and laid out by hand
                        // first.
                        val isReal = (safeContainer is RelativeLayout) || (safeContainer is FrameLayout)

                        // Move the SDK media view into the NativeAdView.
                        val mediaViewInternal: View? = getMediaViewInternal()
                        // The SDK media view is detached from any earlier parent, for example a
                        // previous binding, before being added full-size to the new
                        // `NativeAdView`.
                        if (mediaViewInternal != null) {
                            (mediaViewInternal.parent as? ViewGroup)?.removeView(mediaViewInternal)
                            gav.addView(
                                mediaViewInternal,
                                ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                            )
                        }

                        // If the stored media view is an `ImageView` from the image fallback, it
                        // is still added to the layout, but a fresh empty `MediaView` is what gets
                        // registered.
                        val hostMediaView: MediaView =
                            (mediaViewInternal as? MediaView) ?: MediaView(listenerContainer.context)

                        gav.attachSdkAdChoicesIfNeeded()
                        gav.registerNativeAd(googleAd, hostMediaView)
                        ensureAdAttributionBadge(gav)

                        gav.adChoicesView?.bringToFront()

                        if (isReal) {
                            safeContainer.addView(gav, ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            ))
                        } else {
                            // Forces an exact size equal to the container's current size; for a
                            // container not yet laid out, its width and height are 0, so the new
                            // view is measured and placed at 0 by 0.
                            gav.measure(
                                View.MeasureSpec.makeMeasureSpec(safeContainer.width, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(safeContainer.height, View.MeasureSpec.EXACTLY)
                            )
                            gav.layout(0, 0, safeContainer.width, safeContainer.height)
                            safeContainer.addView(gav)
                        }
                        // Every branch returns true once registration completes; only a thrown
                        // exception produces false.
                        true
                    }
                }
            } catch (_: Throwable) {
                false
            }
        }

        /**
         * Exposes the media view set on the built ad: the `MediaView` or the `ImageView` chosen in
         * `mapNativeAd`, or null.
         */
        fun getMediaViewInternal(): View? = mediaView
    }

    /**
     * Adds a default "Ad" badge at the top-start corner unless the host already supplies a tagged
     * disclosure view; calling it again reuses and re-shows the existing badge instead of adding
     * another.
     */
    private fun ensureAdAttributionBadge(nativeAdView: NativeAdView) {
        if (nativeAdView.findViewWithTag<View>(HOST_NATIVE_AD_DISCLOSURE_VIEW_TAG) != null) {
            return
        }

        // The badge is found by its own string tag, so repeated binding to the same `NativeAdView`
        // finds it rather than stacking copies.
        var sdkView: View? = nativeAdView.findViewWithTag<View>("tm_nextgen_ad_badge")

        if (sdkView == null) {
            // White bold 13sp text padded 8 dp by 2 dp, on a rounded rectangle of a fixed color,
            // raised by elevation so it draws above sibling content.
            sdkView = TextView(nativeAdView.context).apply {
                setTag("tm_nextgen_ad_badge")
                setText("Ad")
                setTextColor(Color.WHITE)
                setTextSize(13f)
                setTypeface(typeface, Typeface.BOLD)
                setPadding(
                    EvvilioSdkUtils.dpToPx(context, 8),
                    EvvilioSdkUtils.dpToPx(context, 2),
                    EvvilioSdkUtils.dpToPx(context, 8),
                    EvvilioSdkUtils.dpToPx(context, 2)
                )

                background = GradientDrawable().apply {
                    setShape(GradientDrawable.RECTANGLE)
                    cornerRadius = EvvilioSdkUtils.dpToPx(context, 2).toFloat()
                    setColor(Color.parseColor("#FF9800"))
                }
                elevation = EvvilioSdkUtils.dpToPx(context, 8).toFloat()
            }

            // The layout params are `FrameLayout` params, matching the frame-based `NativeAdView`
            // it is added to, and set 6 dp from the top-start corner.
            val params: FrameLayout.LayoutParams = android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                        gravity = Gravity.START or Gravity.TOP
                        leftMargin = EvvilioSdkUtils.dpToPx(nativeAdView.context, 6)
                        topMargin = EvvilioSdkUtils.dpToPx(nativeAdView.context, 6)
            }
            nativeAdView.addView(sdkView, params)
        } else {
            // A badge hidden earlier is made visible again instead of being replaced.
            sdkView.visibility = View.VISIBLE
        }
        // Brought to the front in both the create and reuse paths, so content added after it does
        // not cover it.
        sdkView.bringToFront()
    }

    /**
     * Makes sure the `NativeAdView` has an AdChoices view: keeps one already set, adopts the first
     * one found in its subtree, or else adds a new one at the top-end with 6 dp margins and a 24
     * dp minimum size.
     */
    private fun NativeAdView.attachSdkAdChoicesIfNeeded() {
        if (adChoicesView != null) return
        // Adopting a view from the host layout keeps the host's placement and avoids a second
        // AdChoices view.
        findFirstAdChoicesInSubtree()?.let { existing ->
            adChoicesView = existing
            return
        }

        val hostCtx = context
        val adChoices = AdChoicesView(hostCtx).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.END or Gravity.TOP
                topMargin = EvvilioSdkUtils.dpToPx(hostCtx, 6)
                marginEnd = EvvilioSdkUtils.dpToPx(hostCtx, 6)
            }
            minimumWidth = EvvilioSdkUtils.dpToPx(hostCtx, 24)
            minimumHeight = EvvilioSdkUtils.dpToPx(hostCtx, 24)
        }
        // The view is added to the layout before it is assigned, so the SDK receives a view that
        // already has a parent.
        addView(adChoices)
        adChoicesView = adChoices
    }

    private fun NativeAdView.findFirstAdChoicesInSubtree(): AdChoicesView? =
        findFirstOfType(AdChoicesView::class.java)

    /**
     * Depth-first, pre-order search that checks the view itself first, then each child in index
     * order, returning the first match. For example, a frame holding a linear layout that contains
     * a `MediaView`, followed by a second `MediaView`, returns the nested one.
     */
    private fun <T : View> View.findFirstOfType(type: Class<T>): T? {
        if (type.isInstance(this)) return type.cast(this)
        if (this is ViewGroup) {
            for (i in 0 until childCount) {
                // Recursion stops at the first hit, so later siblings are never visited once a
                // match is found.
                val hit = getChildAt(i).findFirstOfType(type)
                if (hit != null) return hit
            }
        }
        return null
    }

    /**
     * Searches the whole subtree, the receiver included, for the first `MediaView` in depth-first
     * order; it returns null when the layout has none.
     */
    private fun ViewGroup.findFirstMediaViewInSubtree(): MediaView? =
        findFirstOfType(MediaView::class.java)

}
