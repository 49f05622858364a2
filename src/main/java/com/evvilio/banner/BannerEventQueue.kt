/*
 * Keeps banner events in a persistent queue, stored as one JSON array in a file under the app's
 * files directory, so they survive until acknowledged by id. Appends and acks run as jobs on one
 * daemon worker thread, and each read-modify-write also holds fileLock. That lock keeps them
 * atomic against snapshotForBid, which reads on the caller's thread. init must run first: until
 * appContext is set, append and ackEvents drop their work and reads return empty. cachedCount
 * mirrors the list size after each mutation, so queuedCount never touches the disk.
 */
package com.evvilio.banner

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evvilio.tapmindsads.IxveTiaLog
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object BannerEventQueue {
    private const val FILE_NAME = "banner_event.json"
    private const val AREA = "BannerQueue"

    private val gson = Gson()
    private val listType = object : TypeToken<List<BannerQueuedEvent>>() {}.type
    /**
     * One worker thread means append and ack jobs run in the order they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "AdSdk-BannerEventQueue").apply { isDaemon = true }
    }
    /**
     * Volatile so the unlocked null checks here and in the other methods see a context published
     * by another thread.
     */
    @Volatile private var appContext: Context? = null
    private val fileLock = Any()
    /** Pending row count; updated on every queue path mutation (must stay in sync with file). */
    private val cachedCount = AtomicInteger(0)

    fun init(context: Context) {
        // Double-checked: this check skips the lock once initialized, and the repeat inside
        // synchronized lets only one caller initialize.
        if (appContext != null) return
        synchronized(this) {
            if (appContext != null) return
            // Only the application context is kept, so no Activity passed in is retained.
            appContext = context.applicationContext
            BannerEventFlushPrefs.INSTANCE.init(context)
            // The count refresh and periodic flush scheduling run off the caller's thread, after
            // the context is published.
            io.execute {
                refreshCachedCount()
                BannerEventFlushScheduler.ensurePeriodicFlush(context.applicationContext)
            }
        }
    }

    /**
     * Reads 0 until init's refresh job has run, and can lag behind jobs still queued on the worker
     * thread.
     */
    fun queuedCount(): Int = cachedCount.get()

    fun append(event: BannerQueuedEvent) {
        val ctx = appContext ?: return
        io.execute {
            synchronized(fileLock) {
                // The whole file is read, extended and rewritten on every append.
                val list = readLocked(ctx).toMutableList()
                list.add(event)
                writeLocked(ctx, list)
                cachedCount.set(list.size)
            }
            // Logging and the scheduler notification run after the lock is released.
            IxveTiaLog.d(AREA, "APPEND event=${event.event} refresh_id=${event.refreshId}")
            BannerEventFlushScheduler.onEventAppended(ctx)
        }
    }

    fun readAllAsync(callback: (List<BannerQueuedEvent>) -> Unit) {
        val ctx = appContext
        // Without a context the callback runs at once on the caller's thread; otherwise it runs
        // later on the worker thread.
        if (ctx == null) {
            callback(emptyList())
            return
        }
        io.execute {
            val list = synchronized(fileLock) {
                readLocked(ctx).toList()
            }
            callback(list)
        }
    }

    fun ackEvents(eventIds: Collection<String>) {
        val ctx = appContext ?: return
        if (eventIds.isEmpty()) return
        io.execute {
            synchronized(fileLock) {
                val list = readLocked(ctx).toMutableList()
                val before = list.size
                // Unknown ids are ignored. For example, with 5 pending events and an ack for 2
                // known ids plus 1 unknown, the log shows removed 2 and remaining=3.
                list.removeAll { it.eventId in eventIds }
                writeLocked(ctx, list)
                cachedCount.set(list.size)
                IxveTiaLog.i(AREA, "ACK removed ${before - list.size} events, remaining=${list.size}")
            }
        }
    }

    data class SidecarSnapshot(
        val events: List<BannerQueuedEvent>,
        val eventIds: List<String>,
        /** True when a flush was requested and the snapshot holds events. */
        val eventFlush: Boolean,
    )

    /**
     * Snapshot up to [maxEvents] (at least one) for the bid sidecar, oldest first.
     * Does not remove events.
     */
    fun snapshotForBid(maxEvents: Int, forceEventFlush: Boolean): SidecarSnapshot {
        /**
         * Runs synchronously on the caller's thread and waits while the worker thread holds
         * fileLock.
         */
        val ctx = appContext ?: return SidecarSnapshot(emptyList(), emptyList(), false)
        return synchronized(fileLock) {
            val pending = readLocked(ctx)
            if (pending.isEmpty()) {
                return@synchronized SidecarSnapshot(emptyList(), emptyList(), false)
            }
            // A maxEvents of 0 or less still takes 1 event. With 3 pending and maxEvents 10, all 3
            // are returned.
            val snapshot = pending.take(maxEvents.coerceAtLeast(1))
            SidecarSnapshot(
                events = snapshot,
                eventIds = snapshot.map { it.eventId },
                eventFlush = forceEventFlush && snapshot.isNotEmpty(),
            )
        }
    }

    private fun queueFile(context: Context) = File(context.filesDir, FILE_NAME)

    /**
     * A missing file, blank content, a JSON null, or any read or parse exception all yield an
     * empty list. The next write then replaces the file's content.
     */
    private fun readLocked(context: Context): List<BannerQueuedEvent> {
        val file = queueFile(context)
        if (!file.exists()) return emptyList()
        return try {
            val json = file.readText()
            if (json.isBlank()) emptyList() else gson.fromJson<List<BannerQueuedEvent>>(json, listType) ?: emptyList()
        } catch (e: Exception) {
            IxveTiaLog.e(AREA, "read failed: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Called from init's worker-thread job, so the count reflects events persisted by an earlier
     * process.
     */
    private fun refreshCachedCount() {
        val ctx = appContext ?: return
        synchronized(fileLock) {
            cachedCount.set(readLocked(ctx).size)
        }
    }

    /**
     * FileOutputStream truncates the file and rewrites it in full. Exceptions are logged and not
     * rethrown.
     */
    private fun writeLocked(context: Context, list: List<BannerQueuedEvent>) {
        val file = queueFile(context)
        try {
            val json = gson.toJson(list)

            FileOutputStream(file).use { stream ->
                stream.write(json.toByteArray(Charsets.UTF_8))
            }

        } catch (e: Exception) {
            IxveTiaLog.e(AREA, "write failed: ${e.message}", e)
        }
    }
}
