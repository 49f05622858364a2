/*
 * Runs banner ad sessions: each load gets a wrapper container, a session record in a shared map,
 * and a waterfall that tries ad tags one at a time until one fills or all fail. createAndLoad
 * builds the session and starts loadWaterfall at index 0. Each tag attempt ends once, by fill,
 * failure or timeout, and failures and timeouts move to the next index. A fill goes through
 * onTagLoaded, which swaps the view into the container. The first display arms a refresh timer
 * whose callback, onRefreshTimer, reruns the waterfall as a soft refresh. Detaching from the
 * window pauses the timer and, after a grace period, destroys the session.
 */
package com.evvilio.banner

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.libraries.ads.mobile.sdk.common.BaseAdAssetViewContainer
import com.evvilio.R
import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.adapter.listener.IxveTiaAdapterResponseParameters
import com.evvilio.admob.AdMobManagerNextGen
import com.evvilio.ads.banner.IxveTiaAdViewAdapterListener
import com.evvilio.network.AdData
import com.evvilio.network.DataItem
import com.evvilio.tapmindsads.AdapterActivityHolder
import com.evvilio.tapmindsads.IxveTiaAdFormat
import com.evvilio.tapmindsads.IxveTiaLog
import android.os.Bundle
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Lifecycle + waterfall orchestration for banners.
 */
object BannerSessionManager {

    /**
     * Log area passed to every IxveTiaLog call in this object.
     */
    private const val AREA = "DDDDDDDDDDDDDDD"
    /**
     * Main-looper handler for tag timeouts, deferred UI swaps, deferred destroys and
     * session.clear(), so all of that work runs on the UI thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Live sessions keyed by a random UUID. Removal from this map is what marks a session as gone
     * for the attach listener and for repeat destroy calls.
     */
    private val sessions = ConcurrentHashMap<String, BannerSession>()

    fun activeSessionCount(): Int = sessions.size

    /**
     * Turns false as soon as destroySession removes the entry, even before the posted clear() has
     * run.
     */
    fun isSessionActive(sessionId: String): Boolean = sessions.containsKey(sessionId)

    /**
     * Sets up one session and starts its first waterfall. The host listener later receives the
     * wrapper container, not the network's own view, so the host keeps one view across refreshes.
     */
    fun createAndLoad(
        params: IxveTiaAdapterResponseParameters,
        format: IxveTiaAdFormat,
        context: Context,
        listener: IxveTiaAdViewAdapterListener,
        defaultTags: List<DataItem>,
        adData: AdData,
        adapterName: String?,
        sdkVersion: String?,
        country: String?,
        adPartner: String?,
        adSizeWidth: Int,
        adSizeHeight: Int,
        placement: String?
    ) {
        // The event queue is initialised before any session event can be queued by the waterfall
        // below.
        BannerEventQueue.init(context)
        // The bridge derived from the bid response supplies the load and refresh tag lists, the
        // request id and all refresh timings used below.
        val bridge = BannerRefreshBridge.fromBidResponse(context, adData)
        val sessionId = UUID.randomUUID().toString()

        val container = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            )
            // Stores the session id on the view so destroySessionForView can find the session from
            // the container alone.
            setTag(R.id.ixvetia_banner_session_id, sessionId)
        }
        // The listener must be registered before the host attaches the container, or the first
        // detach would not pause or destroy the session.
        BannerSessionManager.attachDestroyOnDetach(container, sessionId)

        val session = BannerSession(
            sessionId,
            placement,
            adPartner,
            container,
            params,
            format,
            adapterName,
            sdkVersion,
            country,
            adSizeWidth,
            adSizeHeight,
        )

        session.context = context
        val loadTags = bridge.load.tags
        // An empty load tag list falls back to defaultTags. If both are empty, loadWaterfall
        // reaches its end at index 0 and reports the 204 failure straight away.
        session.tags = if (loadTags.isEmpty()) defaultTags else loadTags
        session.refreshTags = bridge.refresh.tags
        session.adData = adData
        session.hostListener = listener
        session.lastBidAtMs = System.currentTimeMillis()
        // A request id from the bridge takes precedence over the one on adData.
        session.requestId = bridge.requestId ?: adData.requestId
        session.enableRefresh = bridge.refresh.enableRefresh
        // refreshMs stays null when refresh is off, and scheduleSuccessRefresh treats null or
        // non-positive values as no auto-refresh.
        session.refreshMs = if (bridge.refresh.enableRefresh) bridge.refresh.refreshMs else null
        session.noFillRetryMs = bridge.refresh.noFillRetryMs
        session.maxNoFillAttempts = bridge.refresh.maxNoFillAttempts
        session.defaultPerTagTimeoutMs = bridge.refresh.perTagTimeoutMs
        session.refreshNumber = 0
        session.noFillAttempts = 0
        session.isFromRefresh = false
        session.refreshStopped = false

        // The session is registered before the waterfall starts, so a destroySession triggered
        // inside the first loadWaterfall call can find and remove it.
        sessions[sessionId] = session

        // Builds a log summary in the form "partnerA:unit1(p1) → partnerB:unit2(p2)".
        val tagSummary = session.tags.joinToString(" → ") { tag ->
            "${tag.partner}:${tag.adUnitId}(p${tag.priority})"
        }
        IxveTiaLog.i(
            AREA,
            "LOADING session=${shortId(sessionId)} placement=$placement requestId=${session.requestId} " +
                "partner=$adPartner tags=${session.tags.size} enableRefresh=${session.enableRefresh} " +
                "refresh=${session.refreshMs}ms maxNoFill=${session.maxNoFillAttempts} " +
                "tagTimeout=${session.defaultPerTagTimeoutMs}ms | $tagSummary"
        )
        loadWaterfall(session, session.tags, 0, isSoftRefresh = false)
    }

    /**
     * Walks the tags recursively by index. Each call arms a timeout and starts one network load,
     * and the callbacks or the timeout call back in with tagIndex + 1. Running past the end is a
     * no-fill: a soft refresh keeps the shown ad, while an initial load fails to the host and ends
     * the session.
     */
    internal fun loadWaterfall(
        session: BannerSession,
        tags: List<DataItem>,
        tagIndex: Int,
        isSoftRefresh: Boolean,
    ) {
        // Stops any pending chain, including a late timeout or callback, once the session is
        // destroyed or soft refresh has stopped.
        if (session.isDestroyed || session.refreshStopped) return
        val hostListener = session.hostListener
        if (isSoftRefresh) {
            session.isFromRefresh = true
        }
        if (tagIndex >= tags.size) {
            session.isLoading = false
            // On refresh, exhaustion counts as a no-fill attempt and the previous ad stays in the
            // container. It then either stops refreshing or waits noFillRetryMs before trying
            // again.
            if (isSoftRefresh) {
                session.noFillAttempts++
                IxveTiaLog.i(
                    AREA,
                    "REFRESH NO-FILL session=${shortId(session.sessionId)} keeping previous ad | " +
                        "noFill ${session.noFillAttempts}/${session.maxNoFillAttempts}"
                )
                if (session.shouldStopForNoFill()) {
                    stopSoftRefresh(
                        session,
                        "max no-fill attempts (${session.noFillAttempts}/${session.maxNoFillAttempts})"
                    )
                    return
                }
                scheduleNoFillRetry(session)
                return
            }
            IxveTiaLog.i(
                AREA,
                "LOAD FAILED session=${shortId(session.sessionId)} — no fill from any tag"
            )
            // The session-level failure event is credited to the top tag, or to no tag when the
            // waterfall was empty.
            val failTag = tags.firstOrNull()
            BannerEventReporter.queueSessionEvent(
                session,
                failTag,
                "onAdFailedToLoad",
                "No fill from all networks",
                "FAILURE",
            )
            hostListener?.onAdViewAdLoadFailed(
                IxveTiaAdapterError(204, "No fill from all networks")
            )
            // After this the host receives no further callbacks for the session, because the
            // session is removed and cleared.
            destroySession(session.sessionId)
            return
        }

        val tag = tags[tagIndex]
        // Falls back to the container's own context when the session no longer holds one.
        val context = session.context() ?: session.container.context
        val adData = session.adData
        // This check applies to soft refreshes as well, so a missing adData at refresh time also
        // reports a load failure to the host and destroys the session.
        if (adData == null) {
            hostListener?.onAdViewAdLoadFailed(
                IxveTiaAdapterError(204, "Missing ad data")
            )
            destroySession(session.sessionId)
            return
        }

        session.isLoading = true
        // The tag's own timeout takes precedence when it has one, otherwise the session default
        // applies.
        val tagTimeoutMs = BannerRefreshBridge.perTagTimeoutMs(tag, session.defaultPerTagTimeoutMs)
        // Each attempt takes a new number from a sequence shared by the whole session. The timeout
        // below compares against it so that only the most recent attempt's timer can advance the
        // waterfall.
        val loadAttemptId = session.tagAttemptSeq.incrementAndGet()
        val attemptReason = if (isSoftRefresh) "REFRESH TRY" else "LOAD TRY"
        IxveTiaLog.i(
            AREA,
            "$attemptReason session=${shortId(session.sessionId)} refresh#=${session.refreshNumber} is_refresh=${session.isFromRefresh} tag ${tagIndex + 1}/${tags.size} → ${tag.partner} ${tag.adUnitId} " +
                "timeout=${tagTimeoutMs}ms (priority=${tag.priority})"
        )

        // Set once this tag has either responded or timed out.
        var tagAttemptDone = false
        // Declared lateinit so completeTagAttempt can cancel this same Runnable instance.
        lateinit var timeoutRunnable: Runnable
        timeoutRunnable = Runnable {
            if (tagAttemptDone) return@Runnable
            // A newer attempt has already started, for example the next tag or a refresh cycle, so
            // this stale timer does nothing.
            if (loadAttemptId != session.tagAttemptSeq.get()) return@Runnable
            // Marked done before advancing, so any later load or failure callback from this tag's
            // network is ignored.
            tagAttemptDone = true
            IxveTiaLog.w(
                AREA,
                "TAG TIMEOUT ${tag.partner} ${tag.adUnitId} ${tagTimeoutMs}ms → next tag"
            )
            IxveTiaLog.i(
                AREA,
                "TAG TIMEOUT ${tag.partner} ${tag.adUnitId} → next tag"
            )
            BannerEventReporter.queueSessionEvent(
                session,
                tag,
                "onAdFailedToLoad",
                "Tag timeout after ${tagTimeoutMs}ms",
                "FAILURE",
            )
            loadWaterfall(session, tags, tagIndex + 1, isSoftRefresh)
        }
        // The timer is armed before the network call, so a network that never calls back still
        // moves the waterfall on after tagTimeoutMs.
        mainHandler.postDelayed(timeoutRunnable, tagTimeoutMs.toLong())

        // Idempotent way to finish the attempt. It marks it done and cancels the pending timeout
        // so the waterfall does not advance twice.
        fun completeTagAttempt() {
            if (tagAttemptDone) return
            tagAttemptDone = true
            mainHandler.removeCallbacks(timeoutRunnable)
        }

        // Load results pass through the tagAttemptDone gate and drive the waterfall. Every other
        // event is forwarded to the host listener, or ignored when there is none.
        val networkListener = object : IxveTiaAdViewAdapterListener {
            override fun onAdViewAdLoaded(view: View) {
                // A fill that arrives after the timeout has already moved to the next tag is
                // dropped, as a late failure is.
                if (tagAttemptDone) return
                completeTagAttempt()
                onTagLoaded(session, tag, view, isSoftRefresh, tags)
            }

            override fun onAdViewAdLoaded(view: View, extras: Bundle?) {
                if (tagAttemptDone) return
                completeTagAttempt()
                onTagLoaded(session, tag, view, isSoftRefresh, tags)
            }

            override fun onAdViewAdLoadFailed(error: IxveTiaAdapterError) {
                if (tagAttemptDone) return
                completeTagAttempt()
                IxveTiaLog.i(
                    AREA,
                    "TAG FAIL ${tag.partner} ${tag.adUnitId} code=${error.errorCode} msg=${error.message} → next tag"
                )
                BannerEventReporter.queueSessionEvent(
                    session,
                    tag,
                    "onAdFailedToLoad",
                    "${error.errorCode}: ${error.message}",
                    "FAILURE",
                )
                loadWaterfall(session, tags, tagIndex + 1, isSoftRefresh)
            }

            override fun onAdViewAdClicked() = hostListener?.onAdViewAdClicked() ?: Unit
            override fun onAdViewAdClicked(extras: Bundle?) =
                hostListener?.onAdViewAdClicked(extras) ?: Unit

            override fun onAdViewAdCollapsed() = hostListener?.onAdViewAdCollapsed() ?: Unit
            override fun onAdViewAdCollapsed(extras: Bundle?) =
                hostListener?.onAdViewAdCollapsed(extras) ?: Unit

            // During a soft refresh the host already shows an ad, so a display failure of the
            // replacement is not reported.
            override fun onAdViewAdDisplayFailed(error: IxveTiaAdapterError) {
                if (!isSoftRefresh) hostListener?.onAdViewAdDisplayFailed(error)
            }

            override fun onAdViewAdDisplayFailed(error: IxveTiaAdapterError, extras: Bundle?) {
                if (!isSoftRefresh) hostListener?.onAdViewAdDisplayFailed(error, extras)
            }

            override fun onAdViewAdDisplayed() {
                // The refresh timer is armed when an ad is displayed, not when it loads, so every
                // display, including a refreshed one, schedules the next cycle.
                scheduleSuccessRefresh(session)
                hostListener?.onAdViewAdDisplayed()
            }

            override fun onAdViewAdDisplayed(extras: Bundle?) {
                scheduleSuccessRefresh(session)
                hostListener?.onAdViewAdDisplayed(extras)
            }

            override fun onAdViewAdExpanded() = hostListener?.onAdViewAdExpanded() ?: Unit
            override fun onAdViewAdExpanded(extras: Bundle?) =
                hostListener?.onAdViewAdExpanded(extras) ?: Unit

            override fun onAdViewAdHidden() = hostListener?.onAdViewAdHidden() ?: Unit
            override fun onAdViewAdHidden(extras: Bundle?) =
                hostListener?.onAdViewAdHidden(extras) ?: Unit
        }

        // Null strings in the session are passed as empty strings, because the network call takes
        // non-null values.
        AdMobManagerNextGen.instance.loadAdViewAd(
            adData,
            tag,
            session.params,
            session.format,
            context,
            networkListener,
            session.adapterName ?: "",
            session.sdkVersion ?: "",
            session.country ?: "",
            session.adPartner ?: "",
            session.adSizeWidth,
            session.adSizeHeight,
            session.eventContext(),
        )
    }

    /**
     * Handles the winning tag. It clears the no-fill count, records the winner's position and
     * swaps the new view into the container on the main thread. The host is notified only for the
     * first non-refresh load.
     */
    internal fun onTagLoaded(
        session: BannerSession,
        tag: DataItem,
        adView: View,
        isSoftRefresh: Boolean,
        tags: List<DataItem>,
    ) {
        // A fill that arrives after destruction has its view destroyed here, so the ad is not left
        // alive without a container.
        if (session.isDestroyed) {
            (adView as? BaseAdAssetViewContainer)?.destroy()
            return
        }
        session.isLoading = false
        // Any fill resets the no-fill streak, so the max-no-fill limit counts only consecutive
        // empty cycles.
        session.noFillAttempts = 0
        // On refresh the winner is looked up in the refresh tag list when it is non-empty,
        // otherwise in the load list.
        val effectiveTags = when {
            isSoftRefresh -> session.refreshTags.takeIf { it.isNotEmpty() } ?: session.tags
            else -> session.tags
        }
        // Tags match on adUnitId, priority and partner together. If none matches, the indexOf
        // fallback uses equals and yields -1 when the tag is absent.
        val winnerIndex = effectiveTags.indexOfFirst { t ->
            t.adUnitId == tag.adUnitId && t.priority == tag.priority && t.partner == tag.partner
        }
        session.currentWinnerIndex = if (winnerIndex >= 0) winnerIndex else effectiveTags.indexOf(tag)

        // Checks destruction again, because this may run later from a posted message after
        // destroySession.
        fun runOnUi() {
            if (session.isDestroyed) {
                (adView as? BaseAdAssetViewContainer)?.destroy()
                return
            }
            // A view that already has a parent cannot be added to another ViewGroup, so it is
            // first detached from whatever holds it.
            if (adView.parent is ViewGroup) {
                val parent = adView.parent as ViewGroup
                parent.removeView(adView)
            }
            // The old view is captured before the container is cleared and destroyed only after
            // the new one is added. The identity check keeps a re-delivered view from destroying
            // itself.
            val previousAdView = session.currentAdView
            session.container.removeAllViews()
            session.container.addView(
                adView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
            session.currentAdView = adView
            if (previousAdView != null && previousAdView !== adView) {
                (previousAdView as? BaseAdAssetViewContainer)?.destroy()
            }
            val hostListener = session.hostListener
            // The host receives onAdViewAdLoaded once per session, and it gets the container,
            // never the network view.
            if (!isSoftRefresh && !session.hasNotifiedHost) {
                session.hasNotifiedHost = true
                hostListener?.onAdViewAdLoaded(session.container)
            }
            if (isSoftRefresh) {
                IxveTiaLog.i(
                    AREA,
                    "REFRESH SUCCESS session=${shortId(session.sessionId)} winner=${tag.partner} ${tag.adUnitId} " +
                        "| refresh#=${session.refreshNumber} is_refresh=${session.isFromRefresh}"
                )
            } else {
                IxveTiaLog.i(
                    AREA,
                    "AD LOADED session=${shortId(session.sessionId)} winner=${tag.partner} ${tag.adUnitId} " +
                        "| refresh every ${session.refreshMs ?: 0}ms (maxNoFill=${session.maxNoFillAttempts})"
                )
            }
        }
        // Runs inline on the main thread, otherwise posts, because the view operations above need
        // the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runOnUi()
        } else {
            mainHandler.post { runOnUi() }
        }
    }

    /**
     * Gates a refresh on the container being attached and VISIBLE, an activity that is neither
     * finishing nor destroyed, a non-empty on-screen area and a minimum visible percentage. The
     * first gate that fails is logged and returns false.
     */
    private fun canRefreshNow(session: BannerSession): Boolean {
        val container = session.container
        if (!container.isAttachedToWindow) {
            IxveTiaLog.d(AREA, "gate: not attached")
            return false
        }
        if (container.visibility != View.VISIBLE) {
            IxveTiaLog.d(AREA, "gate: container not VISIBLE")
            return false
        }
        // The holder's activity is preferred. The container's context is used only when that is
        // null.
        val activity = AdapterActivityHolder.getActivity()
            ?: (container.context as? Activity)
        if (activity == null ||
            activity.isFinishing ||
            activity.isDestroyed
        ) {
            IxveTiaLog.d(AREA, "gate: no resumed activity")
            return false
        }
        val visibleRect = Rect()
        val onScreen = container.getGlobalVisibleRect(visibleRect) &&
            visibleRect.width() > 0 &&
            visibleRect.height() > 0
        if (!onScreen) {
            IxveTiaLog.d(AREA, "gate: not on screen")
            return false
        }
        val visMinPct = BannerRefreshConfig.INSTANCE.getVISIBILITY_PERCENT()
        val totalArea = container.width * container.height
        // An unmeasured container with zero area passes, since no percentage can be computed.
        if (totalArea <= 0) return true
        val visArea = visibleRect.width() * visibleRect.height()
        // Integer percentage. For example, a 320×50 container with a 320×25 visible part gives
        // 8000*100/16000 = 50.
        val visPct = (visArea * 100) / totalArea
        if (visPct < visMinPct) {
            IxveTiaLog.d(AREA, "gate: visible=${visPct}% < ${visMinPct}%")
            return false
        }
        return true
    }

    /**
     * Arms the next refresh after refreshMs. It does nothing when refresh is disabled, refreshMs
     * is null or non-positive, or refresh has been stopped.
     */
    internal fun scheduleSuccessRefresh(session: BannerSession) {
        if (!session.enableRefresh) {
            IxveTiaLog.i(AREA, "Refresh DISABLED (enableRefresh=false) session=${shortId(session.sessionId)}")
            return
        }
        val ms = session.refreshMs
        if (ms == null || ms <= 0) {
            IxveTiaLog.i(AREA, "No auto-refresh for session=${shortId(session.sessionId)}")
            return
        }
        if (session.refreshStopped) return
        IxveTiaLog.i(
            AREA,
            "TIMER ${ms}ms → next refresh session=${shortId(session.sessionId)} " +
                "refresh#=${session.refreshNumber} noFill=${session.noFillAttempts}"
        )
        // The timer is owned by the session. When it fires it calls onRefreshTimer with that
        // session.
        session.scheduleRefresh(ms, "refresh") { s -> onRefreshTimer(s) }
    }

    /**
     * Starts one soft-refresh cycle if all checks pass. A visibility failure or an attempt still
     * in flight does not cancel refreshing; it reschedules a full refreshMs wait.
     */
    internal fun onRefreshTimer(session: BannerSession) {
        if (session.isDestroyed || session.refreshStopped) return
        if (!session.enableRefresh) return
        if (session.shouldStopForNoFill()) {
            stopSoftRefresh(
                session,
                "max no-fill attempts (${session.noFillAttempts}/${session.maxNoFillAttempts})"
            )
            return
        }
        if (!canRefreshNow(session)) {
            IxveTiaLog.i(
                AREA,
                "REFRESH SKIPPED (not visible / not resumed) session=${shortId(session.sessionId)} — will retry"
            )
            scheduleSuccessRefresh(session)
            return
        }
        if (session.isLoading) {
            IxveTiaLog.w(AREA, "Skip refresh, already loading session=${shortId(session.sessionId)}")
            scheduleSuccessRefresh(session)
            return
        }
        // The counter only advances for cycles that actually start a waterfall, so skipped gate
        // checks do not count.
        session.refreshNumber++
        session.isFromRefresh = true
        // This cycle runs over the tag order the session returns here, starting again at index 0.
        val tags = session.reorderTagsForRefresh()
        IxveTiaLog.i(
            AREA,
            "REFRESH CYCLE #${session.refreshNumber} session=${shortId(session.sessionId)} " +
                "is_refresh=true order=${tags.map { it.adUnitId }}"
        )
        loadWaterfall(session, tags, 0, isSoftRefresh = true)
    }

    /**
     * Can be called more than once: a repeat call only cancels the timer again, and the stop log
     * is written once.
     */
    private fun stopSoftRefresh(session: BannerSession, reason: String) {
        if (session.refreshStopped) {
            session.cancelTimer()
            return
        }
        session.refreshStopped = true
        session.cancelTimer()
        IxveTiaLog.i(
            AREA,
            "STOP soft-refresh timer session=${shortId(session.sessionId)} — $reason"
        )
    }

    /**
     * After an empty refresh cycle, waits noFillRetryMs rather than refreshMs, then goes back
     * through onRefreshTimer and its visibility and loading checks.
     */
    private fun scheduleNoFillRetry(session: BannerSession) {
        if (!session.enableRefresh || session.refreshStopped) {
            IxveTiaLog.i(
                AREA,
                "Refresh DISABLED/STOPPED — skip no-fill retry session=${shortId(session.sessionId)}"
            )
            return
        }
        if (session.shouldStopForNoFill()) {
            stopSoftRefresh(
                session,
                "max no-fill attempts (${session.noFillAttempts}/${session.maxNoFillAttempts})"
            )
            return
        }
        val delay = session.noFillRetryMs
        IxveTiaLog.i(
            AREA,
            "NO-FILL WAIT ${delay}ms session=${shortId(session.sessionId)} " +
                "attempts=${session.noFillAttempts}/${session.maxNoFillAttempts}"
        )
        session.scheduleRefresh(delay, "no_fill_retry") { onRefreshTimer(it) }
    }

    /**
     * A null view, or one without a String session tag, resolves to null, which destroySession
     * ignores.
     */
    fun destroySessionForView(view: View?) {
        val sessionId = view?.getTag(R.id.ixvetia_banner_session_id) as? String
        destroySession(sessionId)
    }

    fun destroySession(sessionId: String?) {
        if (sessionId.isNullOrBlank()) return
        // Removing first makes repeat calls no-ops and makes the attach listener and the refresh
        // guards see the session as gone.
        val session = sessions.remove(sessionId) ?: return
        IxveTiaLog.i(
            AREA,
            "DESTROYED session=${shortId(sessionId)} refresh#=${session.refreshNumber} " +
                "noFillAttempts=${session.noFillAttempts}"
        )
        // clear() is posted to the main thread, so the view and timer cleanup runs on the UI
        // thread whatever thread called destroy.
        mainHandler.post { session.clear() }
    }

    /**
     * A detach pauses the timer and schedules a destroy 2 seconds later. A reattach within that
     * window cancels the destroy and resumes the "refresh" timer, which tolerates moves such as a
     * list recycling the view.
     */
    private fun attachDestroyOnDetach(container: FrameLayout, sessionId: String) {
        container.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                private var pendingDestroy: Runnable? = null

                override fun onViewAttachedToWindow(v: View) {
                    // Cancels a destroy still pending from an earlier detach.
                    pendingDestroy?.let { mainHandler.removeCallbacks(it) }
                    pendingDestroy = null
                    // Once the session has been destroyed, attach events are ignored.
                    val session = sessions[sessionId] ?: return
                    session.resumeTimer("refresh") { s -> onRefreshTimer(s) }
                    IxveTiaLog.d(AREA, "ATTACHED session=${shortId(sessionId)} → resume timer")
                }

                override fun onViewDetachedFromWindow(v: View) {
                    val session = sessions[sessionId] ?: return
                    session.pauseTimer()
                    IxveTiaLog.d(AREA, "DETACHED session=${shortId(sessionId)} → pause timer")
                    val runnable = Runnable {
                        // Checked again when the runnable fires, in case the view was reattached
                        // without this listener cancelling it.
                        if (!v.isAttachedToWindow) {
                            destroySession(sessionId)
                        }
                    }
                    pendingDestroy = runnable
                    mainHandler.postDelayed(runnable, 2_000L)
                }
            }
        )
    }

    /**
     * Shortens ids for logs to the first eight characters, for example "123e4567-e89b-…" becomes
     * "123e4567". Shorter ids are returned unchanged.
     */
    internal fun shortId(sessionId: String): String =
        if (sessionId.length > 8) sessionId.take(8) else sessionId
}
