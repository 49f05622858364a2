/*
 * Records a live Android screen as a stream of replay events and hands them to an upload pipeline.
 * Root-view tracking attaches pre-draw and layout listeners to each window, and each of those
 * listeners calls submitSnapshot, which goes through the debouncer to captureSnapshot.
 * captureSnapshot builds a ViewNode tree on the calling thread, then passes it to the
 * single-thread backgroundProcessor. There processSnapshot encodes drawings and emits either a
 * full snapshot or an incremental diff against the previous tree. Every event goes through
 * storeEventsForSession, which holds some event types back until a full snapshot has been stored.
 * Changes to session id, device id, opt-out and remote config reset or pause this flow through
 * shouldRecord.
 */
package com.amplitude.android.sessionreplay

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import com.amplitude.EmptySnapshotException
import com.amplitude.android.sessionreplay.config.ConfigManager
import com.amplitude.android.sessionreplay.config.MaskLevel
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import com.amplitude.android.sessionreplay.config.RecordLogLevel
import com.amplitude.android.sessionreplay.config.RecordLogOptions
import com.amplitude.android.sessionreplay.config.RemoteConfigServer
import com.amplitude.android.sessionreplay.config.RemotePrivacyConfig
import com.amplitude.android.sessionreplay.config.SamplingConfig
import com.amplitude.android.sessionreplay.config.SessionReplayConfig
import com.amplitude.android.sessionreplay.internal.InternalOptions
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.AddedNode
import unnamed.AttributeMutation
import unnamed.BandwidthThrottler
import unnamed.BitmapEncoder
import unnamed.ConsoleLog
import unnamed.CustomEvent
import unnamed.DebugServer
import unnamed.Debouncer
import unnamed.DetectionResult
import unnamed.DeviceProperties
import unnamed.DeviceTierDetector
import unnamed.DiagnosticsPayload
import unnamed.EventPacker
import unnamed.FlutterViewManager
import unnamed.FullSnapshotEvent
import unnamed.HardwareInfo
import unnamed.IncrementalSnapshotData
import unnamed.IncrementalSnapshotEvent
import unnamed.LogIdentifier
import unnamed.Logger
import unnamed.MetaEvent
import unnamed.NoOpDebugServer
import unnamed.NodeIdGenerator
import unnamed.PendingView
import unnamed.PluginData
import unnamed.PluginEvent
import unnamed.QualityProfile
import unnamed.RRDocumentNode
import unnamed.RREvent
import unnamed.RRElementNode
import unnamed.RRNode
import unnamed.RRTextNode
import unnamed.RemovedNode
import unnamed.ReplayState
import unnamed.RootViewTracking
import unnamed.RootViewsChangedListener
import unnamed.Sampler
import unnamed.ServerZone
import unnamed.SessionReplayDispatchers
import unnamed.SessionReplayLogger
import unnamed.SessionReplayMapper
import unnamed.SessionReplayServer
import unnamed.SessionReplayStorage
import unnamed.SessionReplayUploader
import unnamed.SnapshotStats
import unnamed.SnapshotTouchListener
import unnamed.StringUtils
import unnamed.TouchEventListener
import unnamed.Transform
import unnamed.TreeDiff
import unnamed.UnmeteredConnectivityChecker
import unnamed.UnmeteredNetworkCallback
import unnamed.UnmeteredNetworkListener
import unnamed.UploadCommand
import unnamed.ViewAttachCount
import unnamed.ViewCache
import unnamed.ViewListeners
import unnamed.ViewNode
import unnamed.ViewTreeUtils
import unnamed.ViewWebManager
import unnamed.WebPrivacyConfig
import unnamed.WindowCallbacks
import unnamed.WindowLookup

/**
 * Coordinates capture, privacy masking, sampling, diagnostics and upload for one device and
 * session id pair. It registers itself for activity lifecycle and component callbacks, and it runs
 * coroutines on the main dispatcher under a SupervisorJob. Because of the SupervisorJob, one
 * failed child does not cancel the others, and shutdown cancels all of them. Every stored property
 * is declared before the init block, so bootstrap sees all of them initialized.
 */
internal class SessionReplayInternal(
    val apiKey: String,
    val context: Context,
    deviceId: String?,
    sessionId: Long,
    optOut: Boolean = false,
    private val sampleRate: Number = 0.0,
    var logger: Logger? = LogcatLogger(),
    val enableRemoteConfig: Boolean = true,
    var serverZone: ServerZone = ServerZone.US,
    serverUrl: String? = null,
    bandwidthLimitBytes: Int? = null,
    storageLimitMB: Int? = null,
    val internalOptions: InternalOptions = InternalOptions(),
    privacyConfig: PrivacyConfig = PrivacyConfig(),
    val library: String,
    private val autoStart: Boolean = true,
    val uiChangeCallback: (() -> Unit)? = null,
    val recordLogOptions: RecordLogOptions = RecordLogOptions(),
    private val captureWebViews: Boolean = false
) : Application.ActivityLifecycleCallbacks, ComponentCallbacks2, CoroutineScope {

    /**
     * Null means no device is known. While it is null, shouldRecord returns false and
     * getSessionReplayId yields null.
     */
    var deviceId: String? = deviceId
        private set

    /**
     * Volatile because it is read from the backgroundProcessor thread and the upload path, while
     * setOptOut writes it from the caller's thread.
     */
    @Volatile
    var optOut: Boolean = optOut
        private set

    private var serverUrl: String? = serverUrl

    /**
     * The locally requested privacy config. resolvedPrivacyConfig lets a remote mask level take
     * precedence over it.
     */
    @Volatile
    var privacyConfig: PrivacyConfig = privacyConfig
        private set

    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main

    val sessionReplayDispatchers = SessionReplayDispatchers(this)

    /**
     * Defaults to 10,000,000 bytes when no limit is given. The value is passed once to the
     * BandwidthThrottler below.
     */
    private var bandwidthLimitBytes: Int = bandwidthLimitBytes ?: 10 * 1000 * 1000

    /**
     * Has a floor of 90 MiB (94,371,840 bytes). The default 100 MB gives max(94,371,840,
     * 100,000,000) = 100,000,000, while 50 MB gives 94,371,840 because the floor wins.
     */
    var storageLimitBytes: Long = max(90L * 1024 * 1024, (storageLimitMB ?: 100) * 1000000L)

    /**
     * Kept as a String, so both numeric and non-numeric ids fit. isSessionIdValid and getSessionId
     * interpret it.
     */
    var customSessionId: String = sessionId.toString()
        private set

    private var unmeteredNetworkListener: UnmeteredNetworkListener? = null

    /**
     * Set by attachNetworkListener during bootstrap. startNetworkListener reads it, so bootstrap
     * must run attachNetworkListener before start can attach listeners.
     */
    private lateinit var unmeteredNetworkListenerRef: UnmeteredNetworkListener

    private var unmeteredConnectivityChecker: UnmeteredConnectivityChecker? = null

    // Image identifiers whose styles were already emitted; reset by fullSnapshot().
    private var existingImageIdentifiers = mutableListOf<String>()

    // Attributes per view id from the previous snapshot, used to diff incremental snapshots.
    // Reset by fullSnapshot().
    private val previousSnapshotAttributes = mutableMapOf<Int, Map<String, Any?>>()

    /**
     * Gives "<deviceId>/<customSessionId>", for example "abc/123". bootstrap and
     * resetSessionReplaySession recompute it whenever either part changes.
     */
    private var sessionReplayId: String? = getSessionReplayId()

    val sessionReplayLogger = SessionReplayLogger(logger)

    private val debouncer = Debouncer(this, sessionReplayLogger)

    private val viewCache = ViewCache(privacyConfig = privacyConfig, logger = sessionReplayLogger)

    /**
     * A single thread serializes snapshot processing, diagnostics, log recording and config
     * application. That is why the mutable snapshot state in this class is only touched there.
     */
    val backgroundProcessor: ScheduledExecutorService by lazy { Executors.newSingleThreadScheduledExecutor() }

    /**
     * Web content events come back through storeEventsForSessionInBackgroundQueue, so they pass
     * the same shouldRecord and full-snapshot gating as native events. The initial web privacy
     * config is derived from the local mask level, with MEDIUM as the fallback.
     */
    val webViewManager =
        ViewWebManager(
            ::storeEventsForSessionInBackgroundQueue,
            this,
            context,
            sessionReplayLogger,
            ViewTreeUtils.resolveWebPrivacyConfig(null, this.privacyConfig.maskLevel ?: MaskLevel.MEDIUM)
        )

    /**
     * Classifies the device by comparing its hardware against two tier limits. At or below the low
     * limit gives LOW, at or below the medium limit gives MEDIUM, and anything else gives HIGH. If
     * detection throws, the result is MEDIUM with zeroed hardware info.
     */
    private val detectionResult: DetectionResult =
        try {
            val info = DeviceTierDetector.detectHardware(context)
            val profile =
                if (DeviceTierDetector.isAtOrBelow(info, DeviceTierDetector.LOW_TIER_LIMIT)) {
                    QualityProfile.LOW
                } else if (DeviceTierDetector.isAtOrBelow(info, DeviceTierDetector.MEDIUM_TIER_LIMIT)) {
                    QualityProfile.MEDIUM
                } else {
                    QualityProfile.HIGH
                }
            DetectionResult(profile, info)
        } catch (e: Exception) {
            DetectionResult(QualityProfile.MEDIUM, HardwareInfo(0L, 0, null, null))
        }

    private val qualityProfile: QualityProfile = detectionResult.qualityProfile

    private val hardwareInfo: HardwareInfo = detectionResult.hardwareInfo

    val flutterViewManager =
        FlutterViewManager(
            ::storeEventsForSessionInBackgroundQueue,
            this,
            sessionReplayLogger,
            this.privacyConfig.maskLevel,
            qualityProfile
        )

    /**
     * serializeNulls keeps null-valued keys in the JSON. This matters for attribute mutations,
     * where a null value marks an attribute that is no longer present.
     */
    val gson: Gson = GsonBuilder().serializeNulls().create()

    val prettyGson: Gson = gson.newBuilder().setPrettyPrinting().create()

    val debugServer: DebugServer = NoOpDebugServer()

    val replayState = ReplayState()

    /**
     * Shared counter for all emitted events. Each event takes the next value with incrementAndGet,
     * so sequence numbers increase in emission order across event types.
     */
    val snapshotSequence = AtomicLong()

    // Log event deduplication
    private val recordLogCount = AtomicInteger(0)

    @Volatile
    private var lastLogIdentifier: LogIdentifier? = null

    private var remotePrivacyConfig: RemotePrivacyConfig? = null

    /**
     * Volatile because onConfigChangedHandler writes it and shouldRecord reads
     * resolvedCaptureEnabled from other threads.
     */
    @Volatile
    private var remoteSamplingConfig: SamplingConfig? = null

    private var webPrivacyConfig: WebPrivacyConfig? = null

    /**
     * Set only by checkMemory. While true, shouldRecord refuses every capture, and only
     * resetSessionReplaySession re-checks memory to clear it.
     */
    private var lowMemoryMode: Boolean = false

    private val snapshot =
        SessionReplayMapper(
            logger = sessionReplayLogger,
            viewCache = viewCache,
            webViewManager = webViewManager,
            flutterViewManager = flutterViewManager,
            trackWebViews = captureWebViews
        )

    private val packer = EventPacker()

    /**
     * Chooses the serializer once at construction: the packer when internalOptions.pack is set,
     * plain Gson JSON otherwise.
     */
    val packFn: (RREvent) -> String = if (internalOptions.pack) packer::pack else ::eventToJson

    /**
     * Replaced by onConfigChangedHandler each time the remote sampling config changes, so
     * shouldSample always uses the resolved rate.
     */
    var sampler = Sampler(sampleRate)

    private val transformer = Transform()

    val storage = SessionReplayStorage(this, context, sessionReplayLogger)

    val bandwidthThrottler = BandwidthThrottler(this.bandwidthLimitBytes, storage, sessionReplayLogger)

    val uploadPipeline =
        SessionReplayUploader(
            context = this,
            storage = storage,
            sessionReplayDispatchers = sessionReplayDispatchers,
            sessionReplayLogger = sessionReplayLogger,
            bandwidthThrottler = bandwidthThrottler
        )

    val sessionReplayServer = SessionReplayServer(sessionReplayLogger)

    private val remoteConfigServer: RemoteConfigServer = RemoteConfigServer(
        apiKey = apiKey,
        serverZone = serverZone,
        logger = sessionReplayLogger,
        storage = storage,
        context = context,
        library = library
    )

    /**
     * Starts with capture enabled at the locally given sample rate. Remote updates arrive through
     * onConfigChangedHandler.
     */
    val configManager: ConfigManager =
        ConfigManager(
            apiKey = apiKey,
            isOptedOut = this.optOut,
            trackServerConfig = enableRemoteConfig,
            sessionReplayConfig =
                SessionReplayConfig(
                    samplingConfig = SamplingConfig(captureEnabled = true, sampleRate = sampleRate.toDouble())
                ),
            configServer = remoteConfigServer,
            sessionReplayDispatchers = sessionReplayDispatchers,
            logger = sessionReplayLogger
        )

    /**
     * A weak reference, so this object does not keep the Application alive. Every use goes through
     * get() with a null-safe call.
     */
    private val application: WeakReference<Application?> =
        WeakReference(context.applicationContext as Application)

    /**
     * Called by the global root-view tracker whenever a window root appears or disappears, and
     * routes to attach or detach.
     */
    private val onRootViewsChangedListener = RootViewsChangedListener { view, added ->
        if (added) {
            rootViewAdded(view)
        } else {
            rootViewRemoved(view)
        }
    }

    private val windowManager: WindowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * startMutex and isStarted together make start and stop idempotent. Only the transition from
     * false to true attaches listeners, and only the transition from true to false detaches them.
     */
    val startMutex: Mutex = Mutex()
    val isStarted: AtomicBoolean = AtomicBoolean(false)
    /**
     * Ensures diagnostics are logged at most once per session. The first full snapshot wins the
     * compareAndSet, and resetSessionReplaySession clears the flag.
     */
    private val diagnosticsSent = AtomicBoolean(false)

    init {
        bootstrap()
    }

    /**
     * The early return compares mask levels only, so a config with the same level changes nothing
     * here, not even the Flutter manager. On a real change, cached masked views are cleared and a
     * fresh snapshot is requested so the new masking is visible at once.
     */
    private fun applyPrivacyConfig(resolvedConfig: PrivacyConfig) {
        if (resolvedConfig.maskLevel == viewCache.privacyConfig.maskLevel) return
        viewCache.privacyConfig = resolvedConfig
        // Drops cached view renderings made under the old mask level so they are not reused.
        viewCache.backViewCache.clearAll(-1)
        val manager = flutterViewManager
        val maskLevel = resolvedConfig.maskLevel
        if (manager.maskLevel != maskLevel) {
            manager.maskLevel = maskLevel
            // The Flutter manager's field is set synchronously, and the actual update runs on that
            // manager's own dispatcher.
            manager.scope.launch(manager.dispatcher) {
                manager.updateMaskLevel(maskLevel)
            }
        }
        submitSnapshot()
    }

    /**
     * Unlike applyPrivacyConfig, this always launches an update, even when nothing changed. The
     * web config is resolved from the remote web config, if any, together with the effective mask
     * level, with MEDIUM as the fallback.
     */
    private fun applyWebPrivacyConfig(
        webPrivacyConfig: WebPrivacyConfig?,
        resolvedPrivacyConfig: PrivacyConfig
    ) {
        val manager = webViewManager
        val maskLevel = resolvedPrivacyConfig.maskLevel ?: MaskLevel.MEDIUM
        val resolvedWebConfig = ViewTreeUtils.resolveWebPrivacyConfig(webPrivacyConfig, maskLevel)
        manager.scope.launch(manager.dispatcher) {
            manager.updatePrivacyConfig(resolvedWebConfig)
        }
    }

    /**
     * Registers the network callback, subscribes to root-view changes, attaches to every root that
     * already exists, and then registers the lifecycle and component callbacks. Any failure is
     * recorded and logged without propagating, except coroutine cancellation, which is rethrown so
     * cancellation still works.
     */
    fun attachAllListeners() {
        try {
            startNetworkListener()
            val tracker = RootViewTracking.tracker
            tracker.listeners.add(onRootViewsChangedListener)
            // Iterates a copy, because attaching may trigger tracker callbacks that change the
            // live collection.
            for (view in tracker.rootViews.toList()) {
                rootViewAdded(view)
            }
            application.get()?.registerActivityLifecycleCallbacks(this)
            application.get()?.registerComponentCallbacks(this)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Diagnostics.trackError(e, "startup")
            sessionReplayLogger.logWarn { "Failed to attach listeners: ${e.message}" }
        }
    }

    /**
     * Sets the throttler's initial metered state and prepares the listener that keeps it current
     * afterwards. Only a confirmed NOT_METERED capability, or a service that is not a
     * ConnectivityManager, counts as unmetered. A disabled checker or a thrown error leaves the
     * connection treated as metered.
     */
    private fun attachNetworkListener() {
        val connectivityChecker = UnmeteredConnectivityChecker(context, sessionReplayLogger)
        unmeteredConnectivityChecker = connectivityChecker
        var isUnmetered = false
        if (connectivityChecker.enabled) {
            @Suppress("TooGenericExceptionCaught")
            try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                if (connectivityManager is ConnectivityManager) {
                    val network = connectivityManager.activeNetwork
                    val connection = network?.let { connectivityManager.getNetworkCapabilities(it) }
                    isUnmetered =
                        connection?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true
                } else {
                    sessionReplayLogger.debug("Service is not an instance of ConnectivityManager. Offline mode is not supported")
                    isUnmetered = true
                }
            } catch (e: Throwable) {
                sessionReplayLogger.warn("Error checking network connectivity: ${e.message}")
                sessionReplayLogger.warn(e.stackTraceToString())
            }
        }
        bandwidthThrottler.isMetered = !isUnmetered
        // The same listener is stored in two fields: the lateinit one for startNetworkListener and
        // the nullable one for stopNetworkListener.
        val networkListener = UnmeteredNetworkListener(context, sessionReplayLogger)
        unmeteredNetworkListenerRef = networkListener
        unmeteredNetworkListener = networkListener
        networkListener.onChange = { unmetered -> bandwidthThrottler.isMetered = !unmetered }
    }

    /**
     * Every view is recorded in attachedViews. Observers and the touch listener are added only the
     * first time, so repeated calls for the same decor view never register duplicate callbacks.
     * Both tree observers route every draw and layout pass to submitSnapshot, and the debouncer
     * coalesces them.
     */
    fun attachToView(decorView: View, window: Window) {
        sessionReplayLogger.logDebug { "Attaching to view $decorView" }
        // Returning true lets the draw proceed. The listener only schedules a capture and never
        // cancels drawing.
        val preDrawListener = ViewTreeObserver.OnPreDrawListener { onViewUpdatedHandler() }
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { onViewUpdatedHandler() }
        val touchListener = onTouchEventListener
        val listeners = ViewListeners(preDrawListener, layoutListener, touchListener, window)
        if (!replayState.attachedViews.contains(decorView)) {
            replayState.attachedViews.add(decorView)
        }
        if (replayState.viewListeners.containsKey(decorView)) {
            return
        }
        replayState.viewListeners[decorView] = listeners
        decorView.viewTreeObserver.addOnPreDrawListener(preDrawListener)
        decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        WindowCallbacks.of(window).touchEventListeners.add(touchListener)
    }

    /**
     * The order matters. The network listener must exist before start, because
     * startNetworkListener reads the lateinit reference. The upload pipeline is enabled before its
     * command processor and upload loop are launched. autoStart runs last, once everything it
     * depends on is wired.
     */
    private fun bootstrap() {
        sessionReplayId = getSessionReplayId()

        attachNetworkListener()

        configManager.fetchRemoteConfig(onConfigChanged = ::onConfigChangedHandler)

        storageCleanup()
        sessionReplayDispatchers.launchIo {
            uploadPipeline.uploadStoredSessions()
        }
        uploadPipeline.isEnabled = true
        val dispatchers = uploadPipeline.dispatchers
        dispatchers.launchIo {
            uploadPipeline.processCommands()
        }
        dispatchers.scope.launch(dispatchers.dispatcher) {
            uploadPipeline.runUploadLoop()
        }
        if (enableRemoteConfig) {
            launch {
                configManager.observeRemoteConfig()
            }
        }
        if (autoStart) {
            start()
        }
    }

    /**
     * Walks each visible attached root breadth-first through the mapper. The first node produced
     * is that window's root. The roots are then joined as ordered siblings under a synthetic node
     * with id 2 sized to the screen. If any window fails, the whole capture is dropped and a new
     * one is requested. On success, processing moves to backgroundProcessor.
     */
    fun captureSnapshot() {
        if (!shouldRecord()) return

        val attachedViews = replayState.attachedViews.filter { StringUtils.isVisible(it) }
        if (attachedViews.isEmpty()) return
        val timestamp = System.currentTimeMillis()
        val dimensions = screenDimensions

        val results = attachedViews.map { view ->
            val queue = ArrayDeque<PendingView>()
            var root: ViewNode? = null
            try {
                queue.addLast(PendingView(view, null, null))
                while (queue.isNotEmpty()) {
                    val node = snapshot.processNext(queue)
                    if (root == null) {
                        root = node
                    }
                }
                // A walk that finishes without producing any node counts as a failure, reported as
                // EmptySnapshotException.
                root?.let { Result.success(it) } ?: Result.failure(EmptySnapshotException())
            } catch (e: Throwable) {
                Diagnostics.trackError(e, "Snapshot.create")
                Result.failure(e)
            }
        }

        val failure = results.firstOrNull { it.isFailure }
        if (failure != null) {
            val elapsed = System.currentTimeMillis() - timestamp
            sessionReplayLogger.logWarn { "Snapshot failed after ${elapsed}ms: ${failure.exceptionOrNull()}" }
            submitSnapshot()
            return
        }

        val nodes = results.mapNotNull { it.getOrNull() }
        // Chains the windows as siblings. With three roots A, B and C, A.nextId is B.id, B.nextId
        // is C.id and C.nextId is null, and all three have parentId 2.
        nodes.forEachIndexed { index, node ->
            node.parentId = 2
            node.nextId = nodes.getOrNull(index + 1)?.id
        }
        val rootNode = ViewNode(
            id = 2,
            name = SR_ROOT,
            width = dimensions.x,
            height = dimensions.y,
            children = ArrayList(nodes)
        )
        val elapsed = System.currentTimeMillis() - timestamp
        // Capture timing is accumulated only while the stats logger accepts DEBUG output.
        if (SnapshotStats.logger?.isLoggable(Logger.LogMode.DEBUG) == true) {
            SnapshotStats.totalCaptureTimeMs += elapsed.toFloat()
            SnapshotStats.captureCount++
        }
        sessionReplayLogger.logDebug { "Captured view tree in ${elapsed}ms" }
        backgroundProcessor.submit(
            Runnable {
                try {
                    processSnapshot(rootNode, timestamp, dimensions)
                } catch (e: Throwable) {
                    Diagnostics.trackError(e, "submitSnapshot")
                    sessionReplayLogger.logError(e) { "Failed to process snapshot" }
                }
            }
        )
    }

    /**
     * Asks ActivityManager whether the system reports low memory. If the service cannot be
     * reached, the state is UNKNOWN and lowMemoryMode keeps its previous value, so an unknown
     * reading neither enters nor leaves low memory mode.
     */
    private fun checkMemory() {
        val app = application.get()
        val activityManager = app?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        val memoryState = if (activityManager == null) {
            MemoryState.UNKNOWN
        } else {
            val memInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memInfo)
            if (memInfo.lowMemory) MemoryState.LOW else MemoryState.NORMAL
        }
        lowMemoryMode = when (memoryState) {
            MemoryState.NORMAL -> false
            MemoryState.LOW -> true
            MemoryState.UNKNOWN -> lowMemoryMode
        }
    }

    /**
     * Gathers one diagnostics record from memory, cache, upload and throttler state. Cache
     * utilization is a percentage of storageLimitBytes, so 50,000,000 bytes against a limit of
     * 100,000,000 gives 50.0. A limit of zero or less gives 0.0 instead of dividing by zero.
     */
    private fun createDiagnosticsSnapshot(): Diagnostics.DiagnosticsSnapshot {
        val runtime = Runtime.getRuntime()
        val javaMaxHeap = runtime.maxMemory()
        // Available heap is the maximum heap minus the heap currently in use (total minus free).
        val javaAvailable = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        val cacheBytes = storage.sizeBytes()
        val cacheUtilization = if (storageLimitBytes > 0) {
            (cacheBytes.toDouble() / storageLimitBytes.toDouble()) * 100.0
        } else {
            0.0
        }
        val profile = Diagnostics.SessionReplayDiagnostics(
            sampleRate = resolvedSampleRate,
            maskLevel = viewCache.privacyConfig.maskLevel?.name ?: "unknown",
            isLowMemoryMode = lowMemoryMode,
            maxCacheSizeBytes = storageLimitBytes,
            maxBandwidthBytes = bandwidthThrottler.budgetBytes
        )
        val isEmulator = DeviceProperties.isEmulator
        val qualityTierString = qualityProfile.name
        // Sums stored events over every pending session. A session whose events cannot be read
        // adds 0.
        var pendingEvents = 0L
        for (pendingSessionId in storage.sessionIds()) {
            pendingEvents += storage.eventsFor(pendingSessionId)?.size?.toLong() ?: 0L
        }
        // A duration of 0 or less becomes null, so an upload that has never run is not reported as
        // taking 0 ms.
        val lastUploadDuration = uploadPipeline.lastUploadDurationMs.get().takeIf { it > 0 }
        val consecutiveFailures = uploadPipeline.consecutiveFailures.get()
        val permanentFailures = uploadPipeline.permanentFailures.get()
        val lastError = Diagnostics.lastError

        return Diagnostics.DiagnosticsSnapshot(
            customSessionId,
            library,
            Build.VERSION.SDK_INT,
            isEmulator,
            qualityTierString,
            hardwareInfo.totalMemoryBytes,
            hardwareInfo.cpuCores,
            hardwareInfo.memoryClassMb,
            hardwareInfo.largeMemoryClassMb,
            Build.MANUFACTURER,
            profile,
            cacheBytes,
            cacheUtilization,
            javaMaxHeap,
            javaAvailable,
            pendingEvents,
            lastUploadDuration,
            consecutiveFailures,
            permanentFailures,
            lastError,
            bandwidthThrottler.currentUtilization,
            bandwidthThrottler.targetUtilization
        )
    }

    /**
     * Reverses attachAllListeners. Each attached view is detached by index over the count taken
     * before the loop. Errors other than cancellation are recorded and swallowed.
     */
    fun detachAllListeners() {
        try {
            stopNetworkListener()
            RootViewTracking.tracker.listeners.remove(onRootViewsChangedListener)
            val attachedViews = replayState.attachedViews
            val count = attachedViews.size
            for (i in 0 until count) {
                replayState.detachView(attachedViews[i])
            }
            application.get()?.unregisterComponentCallbacks(this)
            application.get()?.unregisterActivityLifecycleCallbacks(this)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Diagnostics.trackError(e, "detach all listeners")
        }
    }

    private fun detachFromView(decorView: View) {
        sessionReplayLogger.logDebug { "Detaching from view $decorView" }
        replayState.detachView(decorView)
    }

    /**
     * Clearing fullSnapshotSent means later incremental, log and custom events are gated again
     * until a new full snapshot is stored. Command 3 is then queued to the upload pipeline.
     */
    private fun discardQueuedReplay() {
        synchronized(replayState) {
            replayState.fullSnapshotSent = false
        }
        uploadPipeline.commands.trySend(UploadCommand(3, null))
    }

    fun eventToJson(event: RREvent): String = gson.toJson(event)

    /**
     * Emits a meta event and then a full snapshot event. Each takes its own sequence number, so if
     * the meta event gets n, the snapshot gets n + 1. The image and attribute state is cleared
     * first, so every image style and attribute baseline is rebuilt from this tree, and later
     * incremental diffs compare against it.
     */
    private fun fullSnapshot(
        viewNodeTree: ViewNode,
        screenSize: Point,
        timestamp: Long
    ) {
        sessionReplayLogger.logDebug { "Taking full snapshot" }
        val href = "android://${context.packageName}"
        val sequence = snapshotSequence.incrementAndGet()
        val meta = mapOf("href" to href, "width" to screenSize.x, "height" to screenSize.y)
        val metaEvent = MetaEvent(4, timestamp, meta, sequence)
        sessionReplayLogger.logDebug { "Meta event: ${eventToJson(metaEvent)}" }
        existingImageIdentifiers.clear()
        previousSnapshotAttributes.clear()
        val images = ArrayList<unnamed.ImageReference>()
        val transformedTree = transformer.transform(viewNodeTree, images, true, previousSnapshotAttributes)
        // Each distinct image id becomes one CSS rule, even if several nodes share it. All rules
        // are joined into a single style text.
        val styles = images.mapNotNull { image ->
            if (!existingImageIdentifiers.contains(image.id)) {
                existingImageIdentifiers.add(image.id)
                transformer.imageCss(image.data, image.id)
            } else {
                null
            }
        }.joinToString("\n")

        // In transform mode the tree is wrapped in html, head and body. The style element has the
        // fixed id 1 and body has id 0. incrementalSnapshot later attaches new image CSS text
        // nodes under parent 1, so both rely on these fixed ids.
        val root: RRNode = if (internalOptions.transform) {
            val styleNode = RRElementNode(1, "style", childNodes = listOf(RRTextNode(styles, NodeIdGenerator.next())))
            val headNode = RRElementNode(NodeIdGenerator.next(), "head", childNodes = listOf(styleNode))
            val bodyNode = RRElementNode(0, "body", childNodes = listOf(transformedTree))
            RRElementNode(NodeIdGenerator.next(), "html", childNodes = listOf(headNode, bodyNode))
        } else {
            viewNodeTree
        }

        val snapshotSequenceNumber = snapshotSequence.incrementAndGet()
        val data = mapOf(
            "node" to RRDocumentNode(NodeIdGenerator.next(), listOf(root)),
            "initialOffset" to mapOf("left" to 0, "top" to 0)
        )
        val recordingEvent = FullSnapshotEvent(2, timestamp, data, snapshotSequenceNumber)

        if (internalOptions.logPayloads && internalOptions.pack) {
            logger?.debug(prettyGson.toJson(recordingEvent))
        }

        val shouldFlushDiagnostics: Boolean
        // The events are stored, the screen size is recorded and the diagnostics flag is claimed
        // under one lock. The first full snapshot after a session reset is therefore the one that
        // schedules diagnostics.
        synchronized(replayState) {
            storeEventsForSession(listOf(metaEvent, recordingEvent))
            replayState.lastScreenSize = screenSize
            shouldFlushDiagnostics = diagnosticsSent.compareAndSet(false, true)
        }

        if (shouldFlushDiagnostics) {
            logDiagnosticsSnapshot()
        }
    }

    /**
     * A getter, so each access builds a new SnapshotTouchListener. attachToView takes one per
     * call.
     */
    private val onTouchEventListener: TouchEventListener
        get() = SnapshotTouchListener(this)

    /**
     * A remote sample rate, when present, overrides the constructor rate.
     */
    val resolvedSampleRate: Double
        get() = remoteSamplingConfig?.sampleRate ?: sampleRate.toDouble()

    /**
     * Capture counts as enabled unless a remote sampling config says otherwise.
     */
    val resolvedCaptureEnabled: Boolean
        get() = remoteSamplingConfig?.captureEnabled ?: true

    /**
     * Mask level precedence is remote first, then local, then MEDIUM. The result carries only the
     * mask level.
     */
    private val resolvedPrivacyConfig: PrivacyConfig
        get() {
            val maskLevel =
                remotePrivacyConfig?.maskLevel ?: privacyConfig.maskLevel ?: MaskLevel.MEDIUM
            return PrivacyConfig(maskLevel = maskLevel)
        }

    /**
     * On API 30 and above the size comes from the current window metrics. Older versions use the
     * display's real size. A change in this value is what forces a full snapshot and triggers the
     * refresh in onConfigurationChanged.
     */
    private val screenDimensions: Point
        get() {
            val point = Point()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bounds: Rect = windowManager.currentWindowMetrics.bounds
                point.x = bounds.width()
                point.y = bounds.height()
            } else {
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay.getRealSize(point)
            }

            return point
        }

    /**
     * A configured serverUrl always wins. Otherwise the EU zone gets its own endpoint, and every
     * other zone uses the default endpoint.
     */
    fun getServerUrl(serverZone: ServerZone): String {
        serverUrl?.let { return it }
        return if (serverZone == ServerZone.EU) {
            "https://api-sr.eu.amplitude.com/sessions/v2/track"
        } else {
            "https://api-sr.amplitude.com/sessions/v2/track"
        }
    }

    private fun getSessionReplayId(): String? {
        val currentDeviceId = deviceId
        return if (currentDeviceId != null) {
            "$currentDeviceId/$customSessionId"
        } else {
            null
        }
    }

    /**
     * Diffs the new tree against the last processed tree and emits one event with added nodes,
     * removed nodes, attribute mutations and new image styles. It does nothing if no earlier tree
     * exists or if nothing changed. Attribute baselines are staged in a copy and committed only
     * after the event is stored, so an early return leaves the baseline untouched.
     */
    private fun incrementalSnapshot(
        viewNodeTree: ViewNode,
        timestamp: Long
    ) {
        val previousTree = replayState.lastViewTree ?: return

        val images = ArrayList<unnamed.ImageReference>()
        val attributes = previousSnapshotAttributes.toMutableMap()
        sessionReplayLogger.logDebug { "Taking incremental snapshot" }
        val diff = TreeDiff()
        ViewTreeUtils.diffTrees(listOf(previousTree), listOf(viewNodeTree), diff)
        val added = diff.added
        val removed = diff.removed
        val updated = diff.updated
        if (added.isEmpty() && removed.isEmpty() && updated.isEmpty()) {
            sessionReplayLogger.logDebug { "No view tree changes" }
            return
        }

        // Added nodes keep their parent, with 0 used when it is missing, and their next sibling,
        // so the receiver can place them in order.
        val addedNodes = added.map { node ->
            val transformed: RRNode = if (internalOptions.transform) {
                transformer.transform(node, images, false, attributes)
            } else {
                attributes[node.id] = transformer.attributesOf(node, images)
                node
            }
            AddedNode(transformed, node.parentId ?: 0, node.nextId)
        }

        val removedNodes = removed.map { node ->
            attributes.remove(node.id)
            RemovedNode(node.id, node.parentId)
        }

        // Uses the stored attributes as the old values and recomputes them from the old node only
        // when none were stored. For old {a:1, b:2} and new {a:1, b:3}, the mutation is {b:3}.
        val attributeMutations = updated.mapNotNull { (oldNode, newNode) ->
            val oldAttributes = previousSnapshotAttributes[newNode.id]
                ?: transformer.attributesOf(oldNode, ArrayList())
            val newAttributes = transformer.attributesOf(newNode, images)
            val changed = LinkedHashMap<String, Any?>()
            for ((key, value) in newAttributes) {
                if (oldAttributes[key] != value) {
                    changed[key] = value
                }
            }
            val presentBefore = LinkedHashMap<String, Any?>()
            for ((key, value) in oldAttributes) {
                if (value != null) {
                    presentBefore[key] = value
                }
            }
            // Attributes that were non-null before and are now absent are reported as null. Old
            // {a:1, c:5} with new {a:1} adds c:null, while an old null value is never reported as
            // removed.
            for (key in presentBefore.keys - newAttributes.keys) {
                changed[key] = null
            }
            attributes[newNode.id] = newAttributes
            if (changed.isNotEmpty()) AttributeMutation(newNode.id, changed) else null
        }

        // Only image ids never seen since the last full snapshot produce CSS. Each becomes a text
        // node under parent 1, the style element built in fullSnapshot.
        val imageNodes = images.mapNotNull { image ->
            val imageId = image.id
            if (!existingImageIdentifiers.contains(imageId)) {
                existingImageIdentifiers.add(imageId)
                val nodeId = NodeIdGenerator.next()
                val css = transformer.imageCss(image.data, imageId)
                AddedNode(RRTextNode(css, nodeId), 1, null)
            } else {
                null
            }
        }

        // The tree diff may be non-empty while every update turns out to change no attribute. In
        // that case nothing is stored.
        if (addedNodes.isEmpty() && removedNodes.isEmpty() && attributeMutations.isEmpty() && imageNodes.isEmpty()) {
            sessionReplayLogger.logDebug { "No incremental changes to store" }
            return
        }

        val data = IncrementalSnapshotData(addedNodes + imageNodes, removedNodes, attributeMutations)
        val event = IncrementalSnapshotEvent(3, timestamp, data, snapshotSequence.incrementAndGet())

        if (internalOptions.logPayloads && internalOptions.pack) {
            logger?.debug(prettyGson.toJson(event))
        }

        storeEventsForSession(listOf(event))

        previousSnapshotAttributes.clear()
        previousSnapshotAttributes.putAll(attributes)
    }

    /**
     * A numeric id must be greater than zero. A non-numeric id only needs to be non-empty. "123"
     * is valid, "0" and "-5" are not, "abc" is valid and "" is not.
     */
    private val isSessionIdValid: Boolean
        get() {
            val id = customSessionId.toLongOrNull()
            return if (id != null) {
                id > 0
            } else {
                customSessionId.isNotEmpty()
            }
        }

    /**
     * The diagnostics record is built 1000 ms after the first full snapshot, on the background
     * thread.
     */
    private fun logDiagnosticsSnapshot() {
        backgroundProcessor.schedule(
            Runnable { logDiagnosticsSnapshotInBackground() },
            DIAGNOSTICS_DELAY_MS,
            TimeUnit.MILLISECONDS
        )
    }

    @Suppress("TooGenericExceptionCaught")
    private fun logDiagnosticsSnapshotInBackground() {
        try {
            if (!shouldRecord()) {
                return
            }
            val snapshotPayload = createDiagnosticsSnapshot()
            val payload = DiagnosticsPayload(snapshotPayload)
            storeEventsForSession(
                listOf(CustomEvent(5, System.currentTimeMillis(), payload, snapshotSequence.incrementAndGet()))
            )
        } catch (error: Throwable) {
            sessionReplayLogger.logError(error) { "Failed to record diagnostics: ${error.message}" }
        }
    }

    /**
     * Privacy work is sent to the background thread only when the mask level or the web privacy
     * config differs. The sampling config and the sampler are always updated, synchronously, so
     * the next shouldRecord call already uses the new rate.
     */
    fun onConfigChangedHandler(
        oldConfig: SessionReplayConfig,
        newConfig: SessionReplayConfig
    ) {
        // Skip background work if no privacy fields actually changed (e.g. sampling-only update).
        if (oldConfig.privacyConfig?.maskLevel != newConfig.privacyConfig?.maskLevel ||
            oldConfig.webPrivacyConfig != newConfig.webPrivacyConfig
        ) {
            backgroundProcessor.submit(Runnable { onConfigChangedInBackground(config = newConfig) })
        }
        remoteSamplingConfig = newConfig.samplingConfig
        sampler = Sampler(resolvedSampleRate)
    }

    /**
     * Web privacy is applied before native privacy. applyPrivacyConfig may request a new snapshot,
     * and both updates are then already in place.
     */
    private fun onConfigChangedInBackground(config: SessionReplayConfig) {
        remotePrivacyConfig = config.privacyConfig
        webPrivacyConfig = config.webPrivacyConfig

        applyWebPrivacyConfig(
            webPrivacyConfig = webPrivacyConfig,
            resolvedPrivacyConfig = resolvedPrivacyConfig
        )
        applyPrivacyConfig(resolvedPrivacyConfig)
    }

    private fun onViewUpdatedHandler(): Boolean {
        submitSnapshot()
        return true
    }

    /**
     * Dropping the cached view renderings frees memory when low memory mode starts.
     */
    private fun onTrimMemoryInBackground() {
        viewCache.backViewCache.clearAll(-1)
    }

    /**
     * Walks the whole tree depth-first. Any drawing recorded as a bitmap or picture but not yet
     * encoded is encoded to a string, and that string becomes the node's imageData. A picture
     * without a bitmap is drawn into a pooled bitmap of the capture's size. The bitmap is cleared
     * after encoding and, in the finally block, returned to the pool with the drawing references
     * dropped, even when encoding fails.
     */
    private fun postProcessSnapshot(viewNodeTree: ViewNode) {
        val capture = viewNodeTree.drawing.capture
        var encodedImage: String? = null
        if (capture != null) {
            try {
                if (capture.encoded == null && (capture.bitmap != null || capture.picture != null)) {
                    sessionReplayLogger.logDebug { "Encoding drawing $capture" }
                    val bitmap = capture.bitmap ?: viewCache.getBitmap(capture.width, capture.height)
                    val canvas = Canvas(bitmap)
                    capture.picture?.draw(canvas)
                    capture.encoded = BitmapEncoder.encode(bitmap)
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                    // Keeps the pooled bitmap on the capture so the finally block below releases
                    // it.
                    capture.bitmap = bitmap
                }
            } catch (e: Throwable) {
                sessionReplayLogger.logError(e) { "Failed to encode drawing" }
            } finally {
                // Return the bitmap to the pool and drop drawing references
                capture.bitmap?.let { viewCache.bitmapPool.release(it) }
                capture.bitmap = null
                capture.picture = null
            }
            encodedImage = capture.encoded
        }
        viewNodeTree.imageData = encodedImage

        for (child in viewNodeTree.children) {
            postProcessSnapshot(child)
        }
    }

    /**
     * Runs on backgroundProcessor. A snapshot older than 500 ms is dropped. Otherwise drawings are
     * encoded and the output type is chosen: incremental only if an earlier tree exists, a full
     * snapshot was stored and the screen size is the same. After a rotation from 1080x2400 to
     * 2400x1080, for example, a full snapshot is sent.
     */
    private fun processSnapshot(
        viewNodeTree: ViewNode,
        timestamp: Long,
        screenSize: Point
    ) {
        val snapshotAge = System.currentTimeMillis() - timestamp
        sessionReplayLogger.logDebug { "Processing snapshot taken ${snapshotAge}ms ago" }
        if (snapshotAge > BACKGROUND_SNAPSHOT_STALE_THRESHOLD_MS) {
            sessionReplayLogger.logDebug { "Dropping stale snapshot (${snapshotAge}ms old)" }
            return
        }

        postProcessSnapshot(viewNodeTree)

        if (SnapshotStats.logger?.isLoggable(Logger.LogMode.DEBUG) == true) {
            SnapshotStats.record(viewNodeTree)
            // Logs the five most frequent node kinds on every 50th processed snapshot.
            if (++SnapshotStats.processedCount % 50 == 0) {
                val sortedStats = SnapshotStats.nodeStats.values.sortedByDescending { it.count }
                SnapshotStats.logger?.logDebug { "Snapshot node statistics:" }
                for (i in 0 until min(5, sortedStats.size)) {
                    val stat = sortedStats[i]
                    val average = 0L / stat.count
                    SnapshotStats.logger?.logDebug { "$stat: $average" }
                }
            }
        }

        if (replayState.lastViewTree != null &&
            replayState.fullSnapshotSent &&
            replayState.lastScreenSize == screenSize
        ) {
            incrementalSnapshot(viewNodeTree, timestamp)
        } else {
            fullSnapshot(viewNodeTree, screenSize, timestamp)
        }
        // Stored after emitting, so the next incremental snapshot diffs against this tree.
        replayState.lastViewTree = viewNodeTree
    }

    /**
     * The timestamp is taken at call time, before the work is queued, so a log keeps the time it
     * was raised even though it is stored later.
     */
    fun recordLog(level: RecordLogLevel, message: String?, timestamp: Long = System.currentTimeMillis()) {
        if (!shouldRecord()) return
        backgroundProcessor.submit(
            Runnable {
                recordLogInBackground(message, level, timestamp)
            }
        )
    }

    /**
     * Allows at most logCountThreshold logs for each session and device pair. The counter goes up
     * on every attempt, including rejected ones. A message longer than maxMessageLength is cut, so
     * a limit of 5 turns "hello world" into "hello". A null message is stored as the text "null".
     */
    private fun recordLogInBackground(
        message: String?,
        level: RecordLogLevel,
        timestamp: Long
    ) {
        val identifier = LogIdentifier(customSessionId, deviceId)
        if (lastLogIdentifier != identifier) {
            recordLogCount.set(0)
            lastLogIdentifier = identifier
        }

        val currentCount = recordLogCount.getAndIncrement()
        if (currentCount >= recordLogOptions.logCountThreshold) {
            sessionReplayLogger.logDebug { "Log count threshold reached for session $customSessionId" }
            return
        }

        val truncatedMessage = message?.take(recordLogOptions.maxMessageLength) ?: "null"
        val consoleLog = ConsoleLog(level.rawValue, listOf(truncatedMessage))

        storeEventsForSession(
            listOf(PluginEvent(6, timestamp, PluginData(consoleLog), snapshotSequence.incrementAndGet()))
        )
    }

    /**
     * Starts a new replay session. It clears the diagnostics flag, re-checks memory if paused,
     * resets the web and Flutter managers and refetches remote config. It then cleans up storage,
     * recomputes the replay id, forces the next snapshot to be full, asks the pipeline to upload,
     * and, if recording may proceed, requests a capture.
     */
    private fun resetSessionReplaySession() {
        diagnosticsSent.set(false)
        if (lowMemoryMode) {
            checkMemory()
            if (!lowMemoryMode) {
                sessionReplayLogger.logInfo { "Leaving low memory mode" }
            }
        }
        val webManager = webViewManager
        webManager.scope.launch(webManager.dispatcher) {
            webManager.resetSession()
        }
        val flutterManager = flutterViewManager
        flutterManager.scope.launch(flutterManager.dispatcher) {
            flutterManager.resetSession()
        }
        configManager.fetchRemoteConfig(::onConfigChangedHandler)
        storageCleanup()
        sessionReplayId = getSessionReplayId()
        synchronized(replayState) {
            replayState.fullSnapshotSent = false
        }
        sessionReplayDispatchers.launchIo {
            uploadReplayEvents()
        }
        if (isStarted.get() && shouldRecord()) {
            submitSnapshot()
        }
    }

    /**
     * Windows that were never attached wait until their decor view is ready. Otherwise the
     * existing decor view is used at once. Views without a window are ignored.
     */
    private fun rootViewAdded(view: View) {
        val window = WindowLookup.windowOf(view) ?: return
        if (ViewAttachCount.windowAttachCount(view) == 0) {
            WindowLookup.onDecorViewReady(window) { decorView -> attachToView(decorView, window) }
            return
        }
        val decorView = window.peekDecorView() ?: return
        attachToView(decorView = decorView, window = window)
    }

    private fun rootViewRemoved(view: View) {
        val window = WindowLookup.windowOf(view) ?: return
        val decorView = window.peekDecorView() ?: return
        detachFromView(decorView)
    }

    /**
     * Resets the session only when the id actually changes. Passing the current id does nothing.
     */
    fun setCustomSessionId(customSessionId: String) {
        // ignore if already equals
        var newSessionId: String? = customSessionId
        if (newSessionId == this.customSessionId) {
            newSessionId = null
        }
        newSessionId ?: return
        this.customSessionId = newSessionId
        resetSessionReplaySession()
    }

    /**
     * A null device id also queues the discard of stored replay events on the background thread,
     * then resets the session like any other change.
     */
    fun setDeviceId(deviceId: String?) {
        if (deviceId == this.deviceId) {
            return
        }
        this.deviceId = deviceId

        // If deviceId is cleared, drop the queued replay events.
        if (deviceId == null) {
            backgroundProcessor.submit(Runnable { discardQueuedReplay() })
        }

        resetSessionReplaySession()
    }

    /**
     * Opting out queues a discard. Opting back in while started requests a capture. Setting the
     * same value does nothing.
     */
    fun setOptOut(optOut: Boolean) {
        if (this.optOut != optOut) {
            this.optOut = optOut
            if (optOut) {
                backgroundProcessor.submit(Runnable { discardQueuedReplay() })
            } else if (isStarted.get()) {
                submitSnapshot()
            }
        }
    }

    /**
     * Stores the local config at once. Resolution runs on the background thread, where a remote
     * mask level still wins over the local one and a warning says so.
     */
    fun setPrivacyConfig(privacyConfig: PrivacyConfig) {
        this.privacyConfig = privacyConfig
        backgroundProcessor.submit(
            Runnable {
                if (remotePrivacyConfig?.maskLevel != null) {
                    sessionReplayLogger.logger?.warn("[SessionReplay] RemoteConfig masking level is taking precedence.")
                }
                applyWebPrivacyConfig(webPrivacyConfig, resolvedPrivacyConfig)
                applyPrivacyConfig(resolvedConfig = resolvedPrivacyConfig)
            }
        )
    }

    fun setServerUrl(serverUrl: String) {
        this.serverUrl = serverUrl
    }

    /**
     * Each part is applied only if it differs from the current value, and the session is reset
     * once if either changed. A null device id never changes the stored one here; only setDeviceId
     * can clear it.
     */
    fun setSessionAndDeviceId(sessionId: Long? = null, deviceId: String? = null) {
        var newSessionId = sessionId?.toString()
        if (newSessionId == this.customSessionId) {
            newSessionId = null
        }
        if (newSessionId != null) {
            this.customSessionId = newSessionId
        }
        var newDeviceId = deviceId
        if (newDeviceId == this.deviceId) {
            newDeviceId = null
        }
        if (newDeviceId != null) {
            this.deviceId = newDeviceId
        }
        // ignore if neither changed
        if (newSessionId == null && newDeviceId == null) {
            return
        }
        resetSessionReplaySession()
    }

    fun setSessionId(sessionId: Long) {
        setCustomSessionId(sessionId.toString())
    }

    /**
     * The checks run in a fixed order: started, low memory, remote capture flag, opt-out, device
     * id, session id validity, and finally sampling. The first failing check returns false, and
     * each logs why it did. The opt-out message is logged only for a valid session id.
     */
    fun shouldRecord(): Boolean {
        if (!isStarted.get()) {
            sessionReplayLogger.logDebug { "Session replay is not started" }
            return false
        }
        if (lowMemoryMode) {
            sessionReplayLogger.logDebug { "Session replay is paused in low memory mode" }
            return false
        }
        if (!resolvedCaptureEnabled) {
            sessionReplayLogger.logDebug { "Capture is disabled by remote config" }
            return false
        }
        if (optOut) {
            if (isSessionIdValid) {
                sessionReplayLogger.logDebug { "Session $customSessionId is opted out" }
            }
            return false
        }
        if (deviceId == null) {
            sessionReplayLogger.logDebug { "Device id is not set" }
            return false
        }
        if (!isSessionIdValid) {
            sessionReplayLogger.logWarn { "Session id is not valid" }
            return false
        }

        val sampled = sampler.shouldSample(customSessionId)
        if (!sampled) {
            sessionReplayLogger.logDebug { "Session $customSessionId is not sampled" }
        }
        return sampled
    }

    /**
     * Listeners are detached before the upload job and command channel are cancelled. The drawing
     * thread is then asked to quit, and cancel() ends every coroutine started from this scope.
     */
    fun shutdown() {
        sessionReplayLogger.logger?.debug("shutdown")
        detachAllListeners()
        uploadPipeline.uploadJob.cancel(null)
        uploadPipeline.commands.cancel(null)
        uploadPipeline.isEnabled = false
        viewCache.drawingThread.quitSafely()
        cancel()
    }

    /**
     * Start session replay recording.
     */
    fun start() {
        // Main.immediate runs at once when already on the main thread. The mutex serializes this
        // with stop, so concurrent start and stop calls cannot interleave attach and detach.
        launch(Dispatchers.Main.immediate) {
            startMutex.withLock {
                if (!isStarted.getAndSet(true)) {
                    attachAllListeners()
                    submitSnapshot()
                }
            }
        }
    }

    /**
     * Stop session replay recording.
     */
    fun stop() {
        launch(Dispatchers.Main.immediate) {
            startMutex.withLock {
                if (isStarted.getAndSet(false)) {
                    detachAllListeners()
                }
            }
        }
    }

    /**
     * Used as the event callback for the web and Flutter managers. It checks shouldRecord on the
     * caller's thread and stores on backgroundProcessor.
     */
    fun storeEventsForSessionInBackgroundQueue(events: List<RREvent>) {
        if (shouldRecord()) {
            backgroundProcessor.submit(Runnable { storeEventsForSession(events) })
        }
    }

    /**
     * Storing an event of type 2, the full snapshot type, opens the gate. Until then, types 3, 5
     * and 6 are dropped. For example, an incremental event stored first is discarded, while a
     * batch with a meta event and a full snapshot passes whole. opt-out is checked again after
     * filtering, so a change made meanwhile still stops the enqueue.
     */
    fun storeEventsForSession(events: List<RREvent>) {
        if (optOut) return
        val eventsToProcess = ArrayList<RREvent>(events.size)
        for (event in events) {
            // The flag is set before the gating test, so later events in the same batch already
            // count as following a full snapshot.
            if (!replayState.fullSnapshotSent && event.type == 2) {
                replayState.fullSnapshotSent = true
            }
            if (!replayState.fullSnapshotSent && GATED_UNTIL_FULL_SNAPSHOT.contains(event.type)) {
                continue
            }
            eventsToProcess.add(event)
        }
        if (eventsToProcess.isEmpty() || optOut) return

        eventsToProcess.forEach { event ->
            uploadPipeline.commands.trySend(UploadCommand(1, event))
        }
    }

    private fun storageCleanup() {
        sessionReplayDispatchers.launchIo {
            storage.cleanup(storageLimitBytes)
        }
    }

    /**
     * Does not capture directly. It queues a request to the debouncer, so many draw or layout
     * callbacks lead to far fewer captures.
     */
    fun submitSnapshot() {
        debouncer.requests.trySend {
            captureSnapshot()
        }
    }

    private fun uploadReplayEvents() {
        try {
            // Command 2 carries no event; it asks the pipeline to act on what it already holds.
            uploadPipeline.commands.trySend(UploadCommand(2, null))
        } catch (e: Throwable) {
            Diagnostics.trackError(e, "uploadReplayEvents")
            sessionReplayLogger.logError(e) { "Failed to upload replay events" }
        }
    }

    /**
     * Returns without doing anything while opted out or while remote config disables capture.
     * Otherwise the upload request is queued behind earlier background work.
     */
    fun flush() {
        if (optOut) return
        if (!resolvedCaptureEnabled) return
        backgroundProcessor.submit(
            Runnable {
                uploadReplayEvents()
            }
        )
    }

    /**
     * A non-numeric session id is reported as -1.
     */
    fun getSessionId(): Long = customSessionId.toLongOrNull() ?: -1L

    /**
     * Returns the replay id property only while recording is allowed and a device id exists. In
     * every other case the map is empty.
     */
    fun getSessionReplayProperties(): Map<String, Any> {
        val properties = mutableMapOf<String, Any>()

        val sessionReplayId = sessionReplayId

        if (!shouldRecord() || sessionReplayId == null) return properties

        properties[AMPLITUDE_SR_ID] = sessionReplayId

        return properties
    }

    fun logRRMobileViewNodeHierarchy(rootNode: ViewNode) {
        // Indents by depth: the root prints as "- name", depth 1 as "|-- - name", and depth 2 as
        // "|  |-- - name".
        fun traverseNode(node: ViewNode, depth: Int = 0): String {
            val prefix = if (depth > 0) "|  ".repeat(depth - 1) + "|-- " else ""
            val line = prefix + "- " + node.name + " (id: " + node.id + ", width: " + node.width +
                ", height: " + node.height + ")"
            val children = node.children.joinToString("\n") { traverseNode(it, depth + 1) }
            return if (children.isNotEmpty()) line + "\n" + children else line
        }

        val hierarchy = traverseNode(rootNode)
        sessionReplayLogger.logDebug { hierarchy }
    }

    fun logViewHierarchy(rootView: View) {
        // Each level of depth adds one "|  " in front of the line. Children of a ViewGroup follow,
        // one per line, in child order.
        fun traverseViewHierarchy(view: View, depth: Int = 0): String {
            val line = "|  ".repeat(depth) + "- " + view.javaClass.simpleName + " (id: " + view.id +
                ", visible: " + (view.visibility == View.VISIBLE) + ")"
            val children = if (view is ViewGroup) {
                (0 until view.childCount).joinToString("\n") { traverseViewHierarchy(view.getChildAt(it), depth + 1) }
            } else {
                ""
            }
            return if (children.isNotEmpty()) line + "\n" + children else line
        }

        val hierarchy = traverseViewHierarchy(rootView)
        sessionReplayLogger.logDebug { hierarchy }
    }

    /**
     * Registers a callback for networks with the NOT_METERED capability. The callback is saved on
     * the listener so stopNetworkListener can unregister it. A failure is only logged.
     */
    private fun startNetworkListener() {
        val listener = unmeteredNetworkListenerRef
        try {
            val connectivityManager = listener.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED).build()
            val callback = UnmeteredNetworkCallback(listener)
            listener.networkCallback = callback
            connectivityManager.registerNetworkCallback(request, callback)
        } catch (e: Throwable) {
            listener.logger.warn("Error starting network listener: " + e.message)
        }
    }

    /**
     * Does nothing if no listener was created or no callback was saved. Unregistration errors are
     * ignored or logged, so detaching continues.
     */
    private fun stopNetworkListener() {
        val listener = unmeteredNetworkListener ?: return
        try {
            val connectivityManager = listener.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val callback = listener.networkCallback
            if (callback != null) {
                connectivityManager.unregisterNetworkCallback(callback)
            }
        } catch (e: IllegalArgumentException) {
            // callback was not registered
        } catch (e: IllegalStateException) {
            // callback was not registered
        } catch (e: Throwable) {
            listener.logger.warn("Error stopping network listener: " + e.message)
        }
    }

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?
    ) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    /**
     * Refreshes the Flutter and web managers each time an activity comes to the foreground.
     */
    override fun onActivityResumed(activity: Activity) {
        flutterViewManager.refresh()
        webViewManager.refresh()
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle
    ) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    /**
     * Refreshes only when no size has been recorded yet or when the current size differs from the
     * last full snapshot's size. A configuration change without a size change is ignored.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Detect rotation by comparing current screen dimensions to last known values.
        val currentDims = screenDimensions
        val lastDims = synchronized(replayState) { replayState.lastScreenSize }
        if (lastDims != null && lastDims.x == currentDims.x && lastDims.y == currentDims.y) {
            return
        }
        flutterViewManager.refresh()
        webViewManager.refresh()
    }

    override fun onLowMemory() {}

    /**
     * Acts only at critical trim levels and only while not already paused. Memory is then checked,
     * and if the system reports low memory, recording pauses and the view cache is cleared on the
     * background thread.
     */
    override fun onTrimMemory(level: Int) {
        if (lowMemoryMode) return
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            checkMemory()
            if (lowMemoryMode) {
                sessionReplayLogger.logInfo { "Entering low memory mode" }
                backgroundProcessor.submit(Runnable { onTrimMemoryInBackground() })
            }
        }
    }

    /**
     * UNKNOWN lets checkMemory keep its previous decision when ActivityManager is not available.
     */
    private enum class MemoryState { UNKNOWN, LOW, NORMAL }

    companion object {
        private const val AMPLITUDE_SR_ID = "[Amplitude] Session Replay ID"
        private const val CONSOLE_PLUGIN_NAME = "rrweb/console@1"
        private const val DATA_BLOCK_STORAGE_KEY = "replay-sequence"
        private const val DATA_BLOCK_URI_VERSION = "v2"
        private const val DEBOUNCER_DELAY_MS = 100L
        /**
         * Delay before the diagnostics record is built after the first full snapshot.
         */
        private const val DIAGNOSTICS_DELAY_MS = 1000L

        // Snapshots older than this are discarded rather than processed.
        private const val BACKGROUND_SNAPSHOT_STALE_THRESHOLD_MS = 500L

        /**
         * Name of the synthetic node with id 2 that captureSnapshot puts above all window roots.
         */
        private const val SR_ROOT = "sr_root"

        // Event types that are dropped until a full snapshot has been stored.
        private val GATED_UNTIL_FULL_SNAPSHOT = setOf(6, 5, 3)
    }
}
