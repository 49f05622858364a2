/*
 * Builds a BannerQueuedEvent from a banner ad outcome and hands it to BannerEventQueue. queue
 * initializes the queue, stamps a random event id and a UTC time string, and derives the refresh
 * fields from the optional BannerEventContext. queueSessionEvent fills queue's long argument list
 * from a BannerSession and an optional partner DataItem. The call returns once the append is
 * scheduled on the queue's worker thread.
 */
package com.evvilio.banner

import android.content.Context
import com.evvilio.network.DataItem
import com.evvilio.tapmindsads.IxveTiaLog
import com.evvilio.tapmindsads.UTCTimeUtils
import java.util.UUID

object BannerEventReporter {
    private const val AREA = "BannerQueue"

    fun queue(
        context: Context,
        eventContext: BannerEventContext?,
        appId: String,
        adapterId: String,
        adUnitId: String,
        event: String,
        reason: String?,
        partner: String,
        status: String,
        adAdSetsId: String?,
        requestId: String?,
        adapter: String,
        sdkVersion: String,
        latencyMs: Long = 0L,
        country: String,
        customData: String,
        adPartner: String,
    ) {
        // init returns early after the first call, so repeating it per event is cheap. It also
        // ensures append has a context and does not drop the event.
        BannerEventQueue.init(context)
        val now = System.currentTimeMillis()
        val refreshNumber = eventContext?.refreshNumber ?: 0
        // An event counts as a refresh if it is flagged or its number is above 0. With a null
        // context the number is 0 and isRefresh is false.
        val isRefresh = eventContext?.isFromRefresh == true || refreshNumber > 0
        val eventRequestId = eventContext?.requestId
        val eventPlacementName = eventContext?.placementName
        // A random UUID gives each event the id that BannerEventQueue.ackEvents later matches
        // against.
        val eventId = UUID.randomUUID().toString()
        // A refresh id is built only when a context exists. Otherwise it stays null and the log
        // shows "—".
        val refreshId = if (eventContext != null) {
            BannerRefreshBridge.buildRefreshId(
                requestId = eventRequestId,
                timestamp = now,
                event = event,
                placementName = eventPlacementName,
                refreshNumber = refreshNumber,
            )
        } else {
            null
        }
        val queuedEvent = BannerQueuedEvent(
            eventId = eventId,
            refreshId = refreshId,
            requestId = eventRequestId,
            isRefresh = isRefresh,
            refreshNumber = if (eventContext != null) refreshNumber else null,
            appId = appId,
            adapterId = adapterId,
            adUnitId = adUnitId,
            event = event,
            sdkVersion = sdkVersion,
            reason = reason,
            partner = partner,
            status = status,
            adAdSetsId = adAdSetsId,
            requestIdValue = requestId,
            adapter = adapter,
            utc = UTCTimeUtils.getUtcTimeString(),
            customData = customData,
            country = country,
            adPartner = adPartner,
            latencyMs = latencyMs,
            placementName = eventPlacementName,
        )
        IxveTiaLog.d(AREA, "queue event=$event refresh#$refreshNumber is_refresh=$isRefresh refresh_id=${refreshId ?: "—"}")
        BannerEventQueue.append(queuedEvent)
    }

    fun queueSessionEvent(
        session: BannerSession,
        partner: DataItem?,
        event: String,
        reason: String?,
        status: String = "FAILURE",
        requestId: String? = null,
        customData: String = "",
    ) {
        // Falls back to the container view's context when the session returns none.
        val context = session.context() ?: session.container.context
        // Sessions without adData queue nothing.
        val ad = session.adData ?: return
        val eventContext = session.eventContext()
        queue(
            context = context,
            eventContext = eventContext,
            appId = ad.appId.toString(),
            adapterId = partner?.adapterId?.toString() ?: "0",
            adUnitId = ad.placementId.toString(),
            event = event,
            reason = reason,
            partner = partner?.partner ?: session.adPartner.orEmpty(),
            status = status,
            adAdSetsId = ad.versionId?.toString(),
            requestId = requestId,
            adapter = session.adapterName.orEmpty(),
            sdkVersion = session.sdkVersion.orEmpty(),
            country = session.country.orEmpty(),
            customData = customData,
            adPartner = session.adPartner.orEmpty(),
        )
    }
}
