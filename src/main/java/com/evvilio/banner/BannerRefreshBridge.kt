package com.evvilio.banner

import android.content.Context
import com.evvilio.network.AdData
import com.evvilio.network.DataItem
import com.evvilio.tapmindsads.IxveTiaLog
import java.util.UUID

/**
 * Bridges the server bid config to banner load and refresh config.
 */
internal object BannerRefreshBridge {

    private const val AREA = "BannerConfig"

    /** Default render timeout when neither the tag nor the caller gives a positive timeout. */
    const val DEFAULT_PER_TAG_TIMEOUT_MS = 15_000

    const val DEFAULT_FLUSH_TTL_MS = 10_000

    /**
     * The batch size is always this value in bridged configs.
     */
    const val DEFAULT_FLUSH_BATCH_SIZE = 10

    /** Default no-fill retry delay when the backend gives no positive retry duration. */
    const val DEFAULT_NO_FILL_RETRY_MS = 10_000

    /** Default max no-fill attempts when the backend gives none. */
    const val DEFAULT_MAX_NO_FILL_ATTEMPTS = 3

    /** Load config plus refresh runtime config from one bid response. */
    data class ResolvedConfig(
        val load: BannerLoadConfig,
        val refresh: BannerRefreshRuntimeConfig,
        val requestId: String?
    )

    data class BannerLoadConfig(
        val tags: List<DataItem>,
        val defaultPerTagTimeoutMs: Int
    )

    data class BannerRefreshRuntimeConfig(
        val enableRefresh: Boolean,
        val refreshMs: Int?,
        val noFillRetryMs: Int,
        val maxNoFillAttempts: Int,
        val tags: List<DataItem>,
        val perTagTimeoutMs: Int,
        val eventFlushTtlMs: Int,
        val eventFlushBatchSize: Int
    )

    fun fromBidResponse(context: Context, data: AdData): ResolvedConfig {
        /**
         * Prefs must be initialised before updateFromConfig writes to them.
         */
        BannerEventFlushPrefs.INSTANCE.init(context)

        val loadTags = data.adapters ?: emptyList()
        val enableRefresh = data.enableRefresh == true
        /**
         * A refresh duration sent while refresh is disabled is dropped.
         */
        val refreshMs = if (enableRefresh) data.refreshDuration else null
        /**
         * Zero or negative retry durations fall back to the default.
         */
        val noFillRetryMs = (data.retryDuration?.takeIf { it > 0 }) ?: DEFAULT_NO_FILL_RETRY_MS
        val maxNoFillAttempts = data.retryAttempts ?: DEFAULT_MAX_NO_FILL_ATTEMPTS
        /**
         * An empty refresh list falls back to the load tags, just like a missing one.
         */
        val refreshTags = data.refreshAdapters?.takeIf { it.isNotEmpty() } ?: loadTags

        val eventFlushTtlMs = data.eventFlushTimeoutMs ?: DEFAULT_FLUSH_TTL_MS
        val eventFlushBatchSize = DEFAULT_FLUSH_BATCH_SIZE
        /**
         * Stored flush prefs change only when the backend sends a timeout; otherwise earlier
         * stored values stay in place.
         */
        if (data.eventFlushTimeoutMs != null) {
            BannerEventFlushPrefs.INSTANCE.updateFromConfig(eventFlushTtlMs, eventFlushBatchSize)
        }
        if (data.visibility != null) {
            // This overwrites a shared setting; when visibility is absent the previous value is
            // kept.
            BannerRefreshConfig.INSTANCE.setVISIBILITY_PERCENT(data.visibility)
        }
        val backendTimeout = data.timeOut ?: 0
        /**
         * Backend timeouts below 10 s are raised to 10 s, so a missing timeOut gives 10000, 5000
         * gives 10000 and 20000 stays 20000.
         */
        val minRenderMs = if (backendTimeout >= 10_000) backendTimeout else 10_000

        val load = BannerLoadConfig(loadTags, minRenderMs)
        val refresh = BannerRefreshRuntimeConfig(
            enableRefresh = enableRefresh,
            refreshMs = refreshMs,
            noFillRetryMs = noFillRetryMs,
            maxNoFillAttempts = maxNoFillAttempts,
            tags = refreshTags,
            perTagTimeoutMs = minRenderMs,
            eventFlushTtlMs = eventFlushTtlMs,
            eventFlushBatchSize = eventFlushBatchSize
        )
        IxveTiaLog.i(
            AREA,
            "bridge enableRefresh=$enableRefresh loadTags=${load.tags.size} refreshTags=${refresh.tags.size} " +
                "refreshMs=${refresh.refreshMs} noFillRetry=${refresh.noFillRetryMs}ms maxNoFill=${refresh.maxNoFillAttempts} " +
                "flushTtl=${refresh.eventFlushTtlMs}ms batch=${refresh.eventFlushBatchSize}"
        )
        return ResolvedConfig(load, refresh, data.requestId)
    }

    /** Render timeout per tag: backend [DataItem.timeoutMs] when present, else [defaultMs]; minimum 10 s. */
    fun perTagTimeoutMs(item: DataItem, defaultMs: Int): Int {
        val fromTag = item.timeoutMs?.takeIf { it > 0 }
        // For example, tag 0 and default 0 give 15000, and tag 3000 is raised to 10000.
        val base = fromTag ?: defaultMs.takeIf { it > 0 } ?: DEFAULT_PER_TAG_TIMEOUT_MS
        return base.coerceAtLeast(10_000)
    }

    /** Unique refresh cycle id: random UUID, request id, timestamp and cycle number. */
    fun buildRefreshId(requestId: String?, timestamp: Long, event: String, placementName: String?, refreshNumber: Int): String {
        // A blank request id becomes "no-req"; the random UUID keeps ids distinct even with equal
        // inputs.
        val rid = requestId?.takeIf { it.isNotBlank() } ?: "no-req"
        return "${UUID.randomUUID()}_${rid}_${timestamp}_$refreshNumber"
    }
}
