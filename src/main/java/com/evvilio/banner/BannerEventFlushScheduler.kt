/*
 * Sends queued banner events to the backend in batches. A flush starts in one of three ways:
 * onEventAppended sees the queue reach the batch size, a self-reposting tick on a dedicated
 * handler thread finds events queued, or a caller invokes flushAsync directly. flushAsync runs
 * doFlush on an IO coroutine behind a volatile flag. doFlush snapshots the queue, wraps the events
 * in an AdRequest built from the stored payload, and acks them on success. Failed events stay
 * queued. Batch size and TTL are read from BannerEventFlushPrefs, which configure sets.
 */
package com.evvilio.banner

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import com.evvilio.network.AdRequest
import com.evvilio.network.AdRequestPayload
import com.evvilio.network.AdRequestPayloadHolder
import com.evvilio.network.AdRestManagerImpl
import com.evvilio.network.Success
import com.evvilio.tapmindsads.IxveTiaLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Flushes queued banner events when the batch is full, on a TTL tick, or when forced. */
object BannerEventFlushScheduler {

    private const val AREA = "BannerFlush"
    /**
     * SupervisorJob keeps the scope usable after one flush coroutine throws, and the IO dispatcher
     * suits the network call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The flag is set before launch and cleared in the finally block, so a flush that throws does
     * not block later flushes. Volatile lets the tick thread and caller threads see the same
     * value.
     */
    @Volatile
    private var flushing = false

    /**
     * The thread starts when the object initializes, and every tick runs on its looper rather than
     * the caller's thread.
     */
    private val flushHandler = Handler(
        HandlerThread("IxveTia-BannerFlush").apply { start() }.looper
    )
    /**
     * This becomes non-null once the tick chain is posted, which turns later ensurePeriodicFlush
     * calls into no-ops after queue init.
     */
    private var tickRunnable: Runnable? = null

    fun configure(batchSize: Int, ttlMs: Int) {
        // The prefs method takes the TTL first and the batch size second, the reverse of this
        // method's parameter order.
        BannerEventFlushPrefs.INSTANCE.updateFromConfig(ttlMs, batchSize)
    }

    /** Start TTL tick so queue flushes even without new events. */
    fun ensurePeriodicFlush(context: Context) {
        BannerEventQueue.init(context)
        if (tickRunnable != null) return
        val appCtx = context.applicationContext
        val ticker = object : Runnable {
            override fun run() {
                val batch = BannerEventFlushPrefs.INSTANCE.batchSize()
                val queued = BannerEventQueue.queuedCount()
                if (queued > 0) {
                    IxveTiaLog.i(
                        AREA,
                        "tick queued=$queued batch=$batch → flush",
                    )
                    // A tick comes once per TTL, so whatever is queued is due; force the flush
                    // past the batch and TTL checks.
                    flushAsync(appCtx, force = true)
                } else {
                    IxveTiaLog.d(
                        AREA,
                        "tick queued=0 — wait",
                    )
                }
                // The ticker reposts itself with the TTL read at this moment, so a configure
                // change applies from the next interval. A TTL of 0 or below becomes 1 ms.
                flushHandler.postDelayed(
                    this,
                    BannerEventFlushPrefs.INSTANCE.ttlMs().coerceAtLeast(1).toLong(),
                )
            }
        }
        tickRunnable = ticker
        val interval = BannerEventFlushPrefs.INSTANCE.ttlMs().coerceAtLeast(1).toLong()
        IxveTiaLog.i(AREA, "periodic flush started interval=${interval}ms")
        flushHandler.postDelayed(ticker, interval)
    }

    fun flushAsync(context: Context, force: Boolean = false) {
        // Every public entry point initializes the queue, so whichever one is called first still
        // finds it ready.
        BannerEventQueue.init(context)
        if (flushing) {
            IxveTiaLog.d(AREA, "flush already in progress")
            return
        }
        flushing = true
        scope.launch {
            try {
                doFlush(force)
            } finally {
                flushing = false
            }
        }
    }

    /** Call after an event is appended to the queue. */
    fun onEventAppended(context: Context) {
        BannerEventQueue.init(context)
        ensurePeriodicFlush(context)
        val batch = BannerEventFlushPrefs.INSTANCE.batchSize()
        val queued = BannerEventQueue.queuedCount()
        // With a batch of 20, the 20th queued event forces a flush. At 19 events the queue waits
        // for the tick instead.
        if (queued >= batch) {
            IxveTiaLog.i(AREA, "batch full ($batch) → flush")
            flushAsync(context, force = true)
        }
    }

    private fun buildFlushRequest(
        payload: AdRequestPayload?,
        snapshot: BannerEventQueue.SidecarSnapshot,
    ): AdRequest {
        // With no payload, bundleId falls back to an empty string and adType to "Banner". os and
        // osVersion always come from the device.
        return AdRequest(
            appName = payload?.appName,
            bundleId = payload?.packageName ?: "",
            placementName = payload?.placementName,
            appVersion = payload?.appVersion,
            appBuild = payload?.appVersionCode,
            os = "Android",
            osVersion = Build.VERSION.RELEASE,
            adType = payload?.adType ?: "Banner",
            country = payload?.country,
            sdkVersion = payload?.sdkVersion,
            bundleIdentifier = payload?.adPartner,
            mediationFlag = payload?.placementFlag,
            mode = payload?.mode,
            adSizeW = payload?.adSizeWidth,
            adSizeH = payload?.adSizeHeight,
            evtArr = snapshot.events,
            eventFlush = snapshot.eventFlush,
        )
    }

    private suspend fun doFlush(force: Boolean) {
        val batch = BannerEventFlushPrefs.INSTANCE.batchSize()
        val queued = BannerEventQueue.queuedCount()
        if (queued == 0) return

        val shouldByBatch = queued >= batch
        // Example: with 5 queued, a batch of 20 and no force, the flush goes ahead only if the TTL
        // check passes.
        if (!force && !shouldByBatch && !BannerEventFlushPrefs.INSTANCE.shouldFlushByTtl()) {
            IxveTiaLog.d(AREA, "skip flush queued=$queued force=$force")
            return
        }

        // The snapshot's ids are kept so that an optimistic ack covers exactly the events that
        // were sent.
        val snapshot = BannerEventQueue.snapshotForBid(batch, force)
        if (snapshot.events.isEmpty()) return

        val request = buildFlushRequest(AdRequestPayloadHolder.payload, snapshot)

        IxveTiaLog.i(AREA, "FLUSH ${snapshot.events.size} events event_flush=${snapshot.eventFlush}")
        val result = AdRestManagerImpl().bidRequest(request)
        when (result) {
            is Success -> {
                // Backend-acked ids are preferred. When the backend returns none, every id in the
                // snapshot is treated as delivered.
                val acked = result.data.ackedEventIds
                if (!acked.isNullOrEmpty()) {
                    BannerEventQueue.ackEvents(acked)
                    IxveTiaLog.i(AREA, "ACK ${acked.size} from backend")
                } else {
                    BannerEventQueue.ackEvents(snapshot.eventIds)
                    IxveTiaLog.i(AREA, "ACK ${snapshot.eventIds.size} (optimistic)")
                }
                // The flush timestamp is only updated on success, so the TTL check stays due after
                // a failure.
                BannerEventFlushPrefs.INSTANCE.markFlushSuccess()
                IxveTiaLog.i(AREA, "FLUSH OK acked=${snapshot.eventIds.size}")
            }
            else -> {
                // Events left in the queue are retried on the next tick or the next full batch.
                IxveTiaLog.w(AREA, "FLUSH failed — events kept in queue")
            }
        }
    }
}
