/*
 * Sends recorded session replay data blocks to the server and turns each response into discard and
 * counter decisions. sendBlock filters on capture, opt-out, block URI, remote-config source,
 * sampling and device ID. It then POSTs the events with query parameters and headers and adds the
 * uploaded bytes to the throttler's daily total. handleFailure routes a response: a 402 or 200
 * discards the block, a 4xx "Session Not In Sample" discards it without touching counters, and
 * other codes keep it for a later attempt. Counters and flags are shared with the lambda that
 * queues upload requests.
 */
package unnamed

import com.amplitude.android.sessionreplay.Diagnostics
import com.amplitude.android.sessionreplay.SessionReplayInternal
import com.amplitude.android.sessionreplay.config.ConfigSource
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

internal class SessionReplayUploader(
    internal val sessionReplay: SessionReplayInternal,
    internal val sessionReplayConfig: SessionReplayConfig,
    internal val dispatchers: SessionReplayDispatchers,
    internal val logger: Logger,
    internal val bandwidthThrottler: BandwidthThrottler,
) {
    internal var pendingBlocks: List<String> = emptyList()
    internal val retryCount = AtomicInteger(0)
    internal val lastUploadTime = AtomicLong(0L)
    internal val errorCount = AtomicInteger(0)
    internal val quotaExceededCount = AtomicInteger(0)
    internal val sequenceNumber = AtomicInteger(1)
    /**
     * isRunning and isSending are read and set by the delayed upload lambda; isSending blocks a
     * second pending send.
     */
    internal var isRunning = false
    internal var isSending = false
    /**
     * Unlimited capacity means trySend never fails for lack of room.
     */
    internal val uploadQueue = Channel<Any>(Channel.UNLIMITED)
    internal val retryQueue = Channel<Any>(Channel.UNLIMITED)

    init {
        // Each constructed uploader registers its own shutdown hook with the runtime.
        Runtime.getRuntime().addShutdownHook(UploaderShutdownHook(this))
    }

    private suspend fun handleResponse(
        response: UploadResponse,
        dataBlockUri: String,
    ) {
        val isSuccess = response.code == SUCCESS_RESPONSE_CODE
        val isQuotaExceeded = response.code == QUOTA_EXCEEDED_RESPONSE_CODE
        val shouldDiscard = isSuccess || isQuotaExceeded

        // The discard is awaited on the IO dispatcher, so the block is gone before any counter
        // changes.
        if (shouldDiscard) {
            dispatchers.scope.async(dispatchers.ioDispatcher) {
                sessionReplay.discardBlock(dataBlockUri)
            }.await()
        }

        when {
            isSuccess -> {
                handleSuccessResponse()
            }
            isQuotaExceeded -> {
                handleQuotaExceededResponse(response)
            }
            else -> {
                handleErrorResponse(response)
            }
        }
    }

    internal fun sendBlock(dataBlockUri: String, events: ArrayList<*>): UploadResponse? {
        if (!sessionReplay.resolvedCaptureEnabled) {
            return UploadResponse("Session replay is disabled", 4)
        }
        if (sessionReplay.optOut) {
            return UploadResponse("Session is opted out", 4)
        }
        val dataBlock =
            SessionReplayInternal.parseBlockUri(dataBlockUri) ?: run {
                Diagnostics.trackError("InvalidDataBlockUri", "upload")
                sessionReplay.sessionReplayLogger.error(InvalidUriLog(dataBlockUri))
                return UploadResponse("Invalid session replay storage block uri", 4)
            }
        val sessionId = dataBlock.sessionId
        // Returns null, not a response, while remote config is enabled but still served from the
        // local source, so callers must handle null; sampling is checked only otherwise.
        if (sessionReplay.enableRemoteConfig && sessionReplay.configManager.configSource.value == ConfigSource.LOCAL) {
            return null
        } else if (!sessionReplay.sampler.isInSample(sessionId)) {
            return UploadResponse("Session not in sample", 4)
        }
        sessionReplay.sessionReplayLogger.debug(EventsLog(events))
        if (sessionReplay.internalOptions.logPayloads) {
            sessionReplay.logger?.debug(sessionReplay.prettyGson.h(events))
        }
        // A missing device ID stops the upload before any request is built.
        val deviceId = sessionReplay.deviceId ?: return UploadResponse("Device ID is not set", 4)
        val server = sessionReplay.sessionReplayServer
        val serverUrl = sessionReplay.getServerUrl(sessionReplay.serverZone)
        val apiKey = sessionReplay.apiKey
        // The seq_number parameter comes from the block URI, not from the sequenceNumber counter.
        val sequenceNumber = dataBlock.sequence
        val bundleId = sessionReplay.context.packageName
        val library = sessionReplay.library
        val sampleRate = sessionReplay.resolvedSampleRate
        val queryParams = listOf(
            QueryParam("device_id", deviceId),
            QueryParam("session_id", sessionId),
            QueryParam("seq_number", sequenceNumber.toString()),
            QueryParam("mobile_translation", "false"),
        )
        // The body wraps the events with version 2 and is serialized by the shared gson instance.
        val body = SessionReplayServer.gson.h(mapOf("version" to 2, "events" to events))
        val headers = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "*/*",
            "Authorization" to "Bearer $apiKey",
            "X-Client-Version" to 2.toString(),
            "X-Client-Bundle-Id" to bundleId,
            "X-Client-Sample-Rate" to sampleRate.toString(),
            "X-Sampling-Hash-Alg" to "xxhash32",
            "X-Client-Library" to library,
            "X-Client-Platform" to "Android",
        )
        val response = HttpRequest("POST", serverUrl, body, headers, queryParams, server.logger).execute()

        // Accumulate the bytes uploaded today and persist them for bandwidth throttling
        val throttler = sessionReplay.bandwidthThrottler
        var uploadedBytes = response.uploadedBytes
        // Example: if lastUploadDate is today and bytesSentToday is 1000, a 500-byte upload stores
        // 1500 and persists "today|1500"; on another date the total restarts at 500. Zero-byte
        // responses change nothing.
        if (throttler.enabled && uploadedBytes != 0) {
            val today = BandwidthThrottler.dateFormat.format(Date())
            if (throttler.lastUploadDate == today) {
                uploadedBytes += throttler.bytesSentToday
                throttler.bytesSentToday = uploadedBytes
            } else {
                throttler.bytesSentToday = uploadedBytes
            }
            throttler.storage.put("upload-history", "$today|$uploadedBytes")
        }
        sessionReplay.sessionReplayLogger.debug(UploadResultLog(events, response))
        return response
    }

    internal suspend fun handleFailure(
        response: UploadResponse,
        dataBlockUri: String,
    ) {
        // check if it is a 402 error and discard the data block in that case
        if (response.code == QUOTA_EXCEEDED_RESPONSE_CODE) {
            // A 402 goes through handleResponse, which discards the block and raises
            // quotaExceededCount.
            handleResponse(response, dataBlockUri)
            return
        }

        // check if it is a client error and if the session is not in sample and handle accordingly
        if (response.code >= CLIENT_ERROR_MIN_CODE && response.code < CLIENT_ERROR_MAX_CODE &&
            response.message == "Session Not In Sample"
        ) {
            // This discard runs on the session replay dispatchers rather than the uploader's own
            // dispatchers field.
            sessionReplay.sessionReplayLogger.info(SessionNotInSampleLog)
            val sessionDispatchers = sessionReplay.sessionReplayDispatchers
            sessionDispatchers.scope.async(sessionDispatchers.ioDispatcher) {
                sessionReplay.discardBlock(dataBlockUri)
            }.await()
            return
        }
        // Any other code, including 200, goes to handleResponse: 200 discards the block and resets
        // errorCount, and other codes keep the block and increment errorCount.
        handleResponse(response, dataBlockUri)
    }

    private fun handleSuccessResponse() {
        lastUploadTime.set(System.currentTimeMillis())
        errorCount.set(0)
    }

    private fun handleErrorResponse(response: UploadResponse) {
        logger.error("Error response: ${response.code}. Keeping data block for next upload attempt.")
        // errorCount grows with each consecutive failure until a success resets it.
        errorCount.incrementAndGet()
    }

    private fun handleQuotaExceededResponse(response: UploadResponse) {
        logger.warn("Quota exceeded (${response.code}). Discarding data block without retry.")
        quotaExceededCount.incrementAndGet()
    }

    private companion object {
        /**
         * Client errors span 400 up to, but not including, 500.
         */
        private const val CLIENT_ERROR_MIN_CODE = 400
        private const val CLIENT_ERROR_MAX_CODE = 500
        private const val SUCCESS_RESPONSE_CODE = 200
        private const val QUOTA_EXCEEDED_RESPONSE_CODE = 402
    }
}
