/*
 * Holds the state of one banner placement. Identity and sizing are fixed at construction. Bidding
 * data, the ad view inside the container, and a refresh timer on a main-looper Handler change over
 * time. scheduleRefresh posts a RefreshRunnable, and onRefreshTimer clears the pending runnable,
 * then calls the supplied callback unless the session was destroyed or refresh was stopped.
 * pauseTimer saves the time left, resumeTimer reschedules with that remainder, and cancelTimer
 * resets all timer state. clear tears the session down and marks it destroyed, which stops any
 * further scheduling.
 */
package com.evvilio.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.evvilio.adapter.listener.IxveTiaAdapterResponseParameters;
import com.evvilio.ads.banner.IxveTiaAdViewAdapterListener;
import com.evvilio.network.AdData;
import com.evvilio.network.DataItem;
import com.evvilio.tapmindsads.IxveTiaAdFormat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import unnamed.EmptyLists;
import unnamed.RefreshRunnable;

/**
 * Mutable per-placement banner state.
 *
 * The ad view is added/removed inside [container]. Refresh is timer-driven;
 * pausing keeps the remaining ms so resuming continues from there.
 */
public final class BannerSession {
    private final String sessionId;

    private final String placementName;

    private final String adPartner;

    private final FrameLayout container;

    private final IxveTiaAdapterResponseParameters params;

    private final IxveTiaAdFormat format;

    private final String adapterName;

    private final String sdkVersion;

    private final String country;

    private final int adSizeWidth;

    private final int adSizeHeight;

    /**
     * Getters and setters hand out the stored lists themselves rather than copies.
     */
    public List<DataItem> getTags() { return tags; }
    public void setTags(List<DataItem> tags) { this.tags = tags; }
    public List<DataItem> getRefreshTags() { return refreshTags; }
    public void setRefreshTags(List<DataItem> v) { this.refreshTags = v; }
    public int getCurrentWinnerIndex() { return currentWinnerIndex; }
    public void setCurrentWinnerIndex(int v) { this.currentWinnerIndex = v; }
    public boolean isFromRefresh() { return isFromRefresh; }
    public void setFromRefresh(boolean v) { this.isFromRefresh = v; }
    public int getRefreshNumber() { return refreshNumber; }
    public void setRefreshNumber(int v) { this.refreshNumber = v; }
    public int getNoFillAttempts() { return noFillAttempts; }
    public void setNoFillAttempts(int v) { this.noFillAttempts = v; }
    public int getMaxNoFillAttempts() { return maxNoFillAttempts; }
    public void setMaxNoFillAttempts(int v) { this.maxNoFillAttempts = v; }
    public int getNoFillRetryMs() { return noFillRetryMs; }
    public void setNoFillRetryMs(int v) { this.noFillRetryMs = v; }
    public int getMaxCount() { return maxCount; }
    public void setMaxCount(int v) { this.maxCount = v; }
    public int getDefaultPerTagTimeoutMs() { return defaultPerTagTimeoutMs; }
    public void setDefaultPerTagTimeoutMs(int v) { this.defaultPerTagTimeoutMs = v; }
    /**
     * The counter object itself is exposed so callers can increment it atomically. clear does not
     * reset it.
     */
    public AtomicInteger getTagAttemptSeq() { return tagAttemptSeq; }

    public AdData getAdData() { return adData; }
    public void setAdData(AdData data) { this.adData = data; }

    public View getCurrentAdView() { return currentAdView; }
    public void setCurrentAdView(View view) { this.currentAdView = view; }

    public String getSessionId() { return sessionId; }
    public String getPlacementName() { return placementName; }
    public String getAdPartner() { return adPartner; }
    public FrameLayout getContainer() { return container; }
    public IxveTiaAdapterResponseParameters getParams() { return params; }
    public IxveTiaAdFormat getFormat() { return format; }
    public String getAdapterName() { return adapterName; }
    public String getSdkVersion() { return sdkVersion; }
    public String getCountry() { return country; }
    public int getAdSizeWidth() { return adSizeWidth; }
    public int getAdSizeHeight() { return adSizeHeight; }

    /**
     * A weak reference keeps the session from holding the Context alive. context() returns null
     * before setContext or after collection.
     */
    private WeakReference<Context> contextRef;
    private AdData adData;
    private View currentAdView;
    private boolean hasNotifiedHost;

    /**
     * The only volatile field, so a destroy flag set on one thread is seen by the timer checks.
     */
    private volatile boolean isDestroyed;

    private List<DataItem> tags = EmptyLists.EMPTY;
    private List<DataItem> refreshTags = EmptyLists.EMPTY;
    /**
     * -1 means no winner. reorderTagsForRefresh ignores any index outside the chosen list.
     */
    private int currentWinnerIndex = -1;

    private boolean enableRefresh;
    /**
     * A null or non-positive interval blocks scheduling altogether. It also serves as the fallback
     * delay in resumeTimer.
     */
    private Integer refreshMs;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Runnable refreshRunnable;

    private boolean paused;
    /**
     * Wall-clock time the pending refresh should fire. pauseTimer uses it to compute the time
     * left.
     */
    private long nextFireAtMs;

    /**
     * 0 means nothing was left at pause time, and resumeTimer then falls back to a full refreshMs
     * interval.
     */
    private long remainingMsWhenPaused;

    /**
     * Set to the caller's label on scheduling and reset to "idle" by cancelTimer.
     */
    private String timerMode = "idle";

    private int noFillAttempts;
    private int noFillRetryMs = BannerRefreshBridge.DEFAULT_NO_FILL_RETRY_MS;
    private int maxNoFillAttempts = BannerRefreshBridge.DEFAULT_MAX_NO_FILL_ATTEMPTS;

    private boolean isLoading;

    private long lastBidAtMs;

    private String requestId;

    private IxveTiaAdViewAdapterListener hostListener;
    /**
     * Any value below 1 allows unlimited refreshes. The default of -1 is unlimited.
     */
    private int maxCount = -1;
    private int defaultPerTagTimeoutMs = BannerRefreshBridge.DEFAULT_PER_TAG_TIMEOUT_MS;
    private final AtomicInteger tagAttemptSeq = new AtomicInteger(0);

    private boolean isFromRefresh;
    private int refreshNumber;

    private boolean refreshStopped;

    public BannerSession(
        String sessionId,
        String placementName,
        String adPartner,
        FrameLayout container,
        IxveTiaAdapterResponseParameters params,
        IxveTiaAdFormat format,
        String adapterName,
        String sdkVersion,
        String country,
        int adSizeWidth,
        int adSizeHeight
    ) {
        this.sessionId = sessionId;
        this.placementName = placementName;
        this.adPartner = adPartner;
        this.container = container;
        this.params = params;
        this.format = format;
        this.adapterName = adapterName;
        this.sdkVersion = sdkVersion;
        this.country = country;
        this.adSizeWidth = adSizeWidth;
        this.adSizeHeight = adSizeHeight;
    }

    public Context context() {
        Context result = null;
        Reference<Context> ref = this.contextRef;
        if (ref != null) {
            result = ref.get();
        }
        return result;
    }

    public void setContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public boolean isDestroyed() { return isDestroyed; }

    public void setDestroyed(boolean v) { this.isDestroyed = v; }

    public Integer getRefreshMs() { return refreshMs; }

    public void setRefreshMs(Integer v) { this.refreshMs = v; }

    public boolean getEnableRefresh() { return enableRefresh; }

    public void setEnableRefresh(boolean v) { this.enableRefresh = v; }

    public boolean isLoading() { return isLoading; }

    public void setLoading(boolean v) { this.isLoading = v; }

    public String getRequestId() { return requestId; }

    public void setRequestId(String v) { this.requestId = v; }

    public IxveTiaAdViewAdapterListener getHostListener() { return hostListener; }

    public void setHostListener(IxveTiaAdViewAdapterListener v) { this.hostListener = v; }

    public boolean getHasNotifiedHost() { return hasNotifiedHost; }

    public void setHasNotifiedHost(boolean v) { this.hasNotifiedHost = v; }

    public long getLastBidAtMs() { return lastBidAtMs; }

    public void setLastBidAtMs(long v) { this.lastBidAtMs = v; }

    public boolean getRefreshStopped() { return refreshStopped; }

    public void setRefreshStopped(boolean v) { this.refreshStopped = v; }

    public void resumeTimer(String timerMode, Function1<? super BannerSession, Unit> onTimer) {
        // Acts only on a paused session whose refresh is still allowed. A destroyed or stopped
        // session stays paused and keeps its remainder.
        if (paused && !isDestroyed && !refreshStopped && enableRefresh) {
            paused = false;
            long remainingMs = remainingMsWhenPaused;
            if (remainingMs <= 0L) {
                // Nothing left from the pause: fall back to a full refresh interval, if any.
                if (refreshMs == null) {
                    return;
                }
                remainingMs = refreshMs;
            }
            remainingMsWhenPaused = 0L;
            // Example: paused with 3000 ms left, it fires in 3000 ms. Paused with 0 left and
            // refreshMs 30000, it waits the full 30000 ms.
            scheduleRefresh(remainingMs, timerMode, onTimer);
        }
    }

    public void pauseTimer() {
        // Pausing does nothing unless a refresh is pending, so a later resume on an idle session
        // does not schedule anything.
        if (!paused && refreshRunnable != null) {
            // Example: a deadline 4200 ms ahead saves 4200. A deadline already passed saves 0,
            // which makes resume use the full interval.
            long remainingMs = nextFireAtMs - System.currentTimeMillis();
            remainingMsWhenPaused = remainingMs < 0L ? 0L : remainingMs;
            Runnable runnable = refreshRunnable;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }

            refreshRunnable = null;
            paused = true;
        }
    }

    public void scheduleRefresh(
        long delayMs,
        String timerMode,
        Function1<? super BannerSession, Unit> onTimer
    ) {
        // Cancels first so at most one refresh is pending. This also drops any paused state, even
        // if the checks below then decline to schedule.
        this.cancelTimer();
        if (!isDestroyed && !refreshStopped && enableRefresh) {
            Integer interval = refreshMs;
            if (interval != null) {
                // The interval only gates scheduling here; the actual wait is delayMs.
                if (!(interval <= 0)) {
                    int max = maxCount;
                    // A max count below 1 means unlimited refreshes.
                    if (1 > max || max > refreshNumber) {
                        this.timerMode = timerMode;
                        // Kept in refreshRunnable so cancelTimer and pauseTimer can remove it from
                        // the handler.
                        Runnable runnable = (refreshRunnable = new RefreshRunnable(this, onTimer, (byte) (0)));
                        nextFireAtMs = System.currentTimeMillis() + delayMs;
                        handler.postDelayed(runnable, delayMs);
                    }
                }
            }
        }
    }

    /**
     * Public entry point to the private timer handler.
     */
    public static void runRefreshTimer(BannerSession session, Function1<? super BannerSession, Unit> onTimer) {
        onRefreshTimer(session, onTimer);
    }

    private static void onRefreshTimer(BannerSession session, Function1<? super BannerSession, Unit> onTimer) {
        // Cleared before the callback, so the callback can call scheduleRefresh again and
        // pauseTimer sees nothing pending.
        session.refreshRunnable = null;
        // Checks destroy and stop again at fire time. enableRefresh is not re-checked here.
        if (!session.isDestroyed && !session.getRefreshStopped()) {
            onTimer.invoke(session);
        }
    }

    public void cancelTimer() {
        Runnable runnable = refreshRunnable;
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }

        refreshRunnable = null;
        nextFireAtMs = 0L;
        remainingMsWhenPaused = 0L;
        paused = false;
        timerMode = "idle";
    }

    /**
     * Cancels the timer, marks the session destroyed and empties the container. Refresh and
     * no-fill counters, refreshStopped and the identity fields are kept.
     */
    public void clear() {
        this.cancelTimer();
        isDestroyed = true;
        isLoading = false;
        currentAdView = null;
        container.removeAllViews();
        setTags(EmptyLists.EMPTY);
        setRefreshTags(EmptyLists.EMPTY);
        adData = null;
        hasNotifiedHost = false;
        currentWinnerIndex = -1;
        setHostListener(null);
        requestId = null;
    }

    public BannerEventContext eventContext() {
        String session = sessionId;
        String request = requestId;
        String placement = placementName;
        int refreshCount = refreshNumber;
        // Example: refreshNumber 2 with isFromRefresh false still reports the event as coming from
        // a refresh.
        return new BannerEventContext(session, request, placement, refreshCount, isFromRefresh || refreshCount > 0);
    }

    /** Returns the refresh tags with the current winner moved to the end. */
    public List<DataItem> reorderTagsForRefresh() {
        // Prefers refreshTags when it is non-empty, and otherwise falls back to tags. The winner
        // index is applied to whichever list is chosen.
        List<DataItem> source;
        if (!refreshTags.isEmpty()) {
            source = refreshTags;
        } else {
            source = tags;
        }

        List<DataItem> ordered;
        if (source.isEmpty()) {
            ordered = EmptyLists.EMPTY;
        } else if (source.size() == 1) {
            ordered = source;
        } else {
            int winnerIndex = currentWinnerIndex;
            // Example: [A, B, C] with winner 0 gives [B, C, A]. An out-of-range winner such as -1
            // returns the session's own list unchanged, not a copy.
            if (0 <= winnerIndex && winnerIndex < source.size()) {
                ArrayList<DataItem> reordered = new ArrayList<>(source.size());
                int index = 0;

                for (int size = source.size(); index < size; ++index) {
                    if (index != currentWinnerIndex) {
                        reordered.add(source.get(index));
                    }
                }

                reordered.add(source.get(currentWinnerIndex));
                ordered = reordered;
            } else {
                ordered = source;
            }
        }

        return ordered;
    }

    public boolean shouldStopForNoFill() {
        // A negative limit never stops. Otherwise, example: limit 3 stops once attempts reach 3,
        // and limit 0 stops immediately.
        if (this.maxNoFillAttempts < 0) {
            return false;
        } else {
            return this.noFillAttempts >= this.maxNoFillAttempts;
        }
    }
}
