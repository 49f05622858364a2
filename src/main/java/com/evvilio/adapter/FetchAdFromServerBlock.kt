/*
 * Builds a bid request from an optional payload, sends it, then switches to the main dispatcher to
 * report the outcome. For banner requests it also sends queued banner events taken from a snapshot
 * of the queue. On success, a banner request whose snapshot held event IDs acknowledges those
 * events and records a successful flush, and this happens before the adapter list is checked. A
 * missing or empty adapter list is reported as error 204. Otherwise the adapters reach onSuccess
 * ordered by priority, and a network failure is mapped to onFailure.
 */
package com.evvilio.adapter

import android.os.Build
import android.util.Log
import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.banner.BannerEventFlushPrefs
import com.evvilio.banner.BannerEventQueue
import com.evvilio.network.AdData
import com.evvilio.network.AdRequest
import com.evvilio.network.AdRequestPayload
import com.evvilio.network.AdRestManagerImpl
import com.evvilio.network.DataItem
import com.evvilio.network.Failure
import com.evvilio.network.Result
import com.evvilio.network.Success
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Performs the async server fetch and invokes [onSuccess] or [onFailure] on the
 * main thread.
 *
 * [onSuccess] receives the sorted adapter list plus the full raw [AdData].
 */
internal suspend fun fetchAdFromServerBlock(
    isBanner: Boolean,
    adPayload: AdRequestPayload?,
    onFailure: (IxveTiaAdapterError) -> Unit,
    onSuccess: (List<DataItem>, AdData, AdRequestPayload?) -> Unit,
) {
    // Non-banner requests carry an empty sidecar snapshot
    val snapshot = if (isBanner) {
        // The flush batch size from prefs caps how many queued events are sent with this bid.
        val batch = BannerEventFlushPrefs.INSTANCE.batchSize()
        BannerEventQueue.snapshotForBid(maxEvents = batch, forceEventFlush = false)
    } else {
        BannerEventQueue.SidecarSnapshot(emptyList(), emptyList(), false)
    }

    // Banner sizes fall back to 320x50 when missing or not positive, so a width of 0 becomes 320.
    // Events and eventFlush are sent only when the snapshot holds events; otherwise both are null.
    val request = AdRequest(
        appName = adPayload?.appName,
        bundleId = adPayload?.packageName,
        pid = adPayload?.placementName,
        appVersion = adPayload?.appVersion,
        appVersionCode = adPayload?.appVersionCode,
        os = "Android",
        osVersion = Build.VERSION.RELEASE,
        adType = adPayload?.adType,
        country = adPayload?.country,
        sdkVersion = adPayload?.sdkVersion,
        adPartner = adPayload?.adPartner,
        evRevShare = adPayload?.placementFlag,
        mode = adPayload?.mode,
        adWidth = if (isBanner) (adPayload?.adSizeWidth?.takeIf { it > 0 } ?: 320) else adPayload?.adSizeWidth,
        adHeight = if (isBanner) (adPayload?.adSizeHeight?.takeIf { it > 0 } ?: 50) else adPayload?.adSizeHeight,
        events = snapshot.events.takeIf { it.isNotEmpty() },
        eventFlush = snapshot.eventFlush.takeIf { snapshot.events.isNotEmpty() },
        adTempType = "NG",
    )
    val result = AdRestManagerImpl().bidRequest(request)

    // The callbacks and the event acknowledgement below all run on the main dispatcher.
    withContext(Dispatchers.Main) {
        when (result) {
            is Success -> {
                val adData = result.data
                // When the response lists no acked IDs (null or empty), every ID in the snapshot
                // is acknowledged instead.
                if (isBanner && snapshot.eventIds.isNotEmpty()) {
                    val ackFromNetwork = adData.ackedEventIds
                    if (ackFromNetwork != null && ackFromNetwork.isNotEmpty()) {
                        BannerEventQueue.ackEvents(ackFromNetwork)
                    } else {
                        BannerEventQueue.ackEvents(snapshot.eventIds)
                    }
                    // This runs even if the adapter list turns out to be empty, because it comes
                    // before that check.
                    BannerEventFlushPrefs.INSTANCE.markFlushSuccess()
                }
                val adapterData = adData.adapters
                if (adapterData.isNullOrEmpty()) {
                    onFailure(
                        IxveTiaAdapterError(
                            204,
                            "No adapters in response",
                        ),
                    )
                    // This leaves only the withContext block, so onSuccess is skipped.
                    return@withContext
                }
                // Adapters with a null priority sort last, so priorities 2, null, 1 come out as 1,
                // 2, null. sortedBy is stable, so ties keep their response order.
                val sorted = adapterData.sortedBy { it.priority ?: Int.MAX_VALUE }
                Log.d("IxveTiaAdapter", "fetchAdFromServer: ${result.data}")
                onSuccess(sorted, adData, adPayload)
            }

            is Failure -> {
                Log.e("IxveTiaAdapterAdmob", "fetchAdFromServer: ${result.error}")
                // A null error message is reported as "Unknown error".
                onFailure(
                    IxveTiaAdapterError(
                        result.error.errorCode,
                        result.error.errorMessage ?: "Unknown error",
                    ),
                )
            }
        }
    }
}
