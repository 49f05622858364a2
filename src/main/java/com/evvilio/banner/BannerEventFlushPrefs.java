/*
 * Stores the banner event flush settings and the time of the last successful flush in a private
 * SharedPreferences file, through one shared instance. init must run first. Until then, updates
 * and flush marks are dropped, and reads return the BannerRefreshBridge defaults, or 0 for the
 * last flush time. shouldFlushByTtl compares the stored last-flush time against the TTL to decide
 * whether a time-based flush is due.
 */
package com.evvilio.banner;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvilio.tapmindsads.IxveTiaLog;

/**
 * Holds the flush TTL / batch size from config.
 * Defaults: 10s TTL, 10 events batch.
 */
public final class BannerEventFlushPrefs {
    private static final String PREFS = "ixvetia_banner_flush";
    private static final String KEY_TTL_MS = "banner_flush_ttl_ms";
    private static final String KEY_BATCH_SIZE = "banner_flush_batch_size";
    private static final String KEY_LAST_FLUSH_AT = "banner_last_flush_at";
    private static final String AREA = "BannerFlush";

    public static final BannerEventFlushPrefs INSTANCE = new BannerEventFlushPrefs();

    /**
     * Published once by init with double-checked locking. Each reader copies it to a local, so the
     * null check and the use see the same value.
     */
    private static volatile SharedPreferences prefs;

    private BannerEventFlushPrefs() { }

    public void init(Context context) {
        if (prefs != null) return;
        synchronized (this) {
            // Uses the application context, so the cached preferences do not hold on to the
            // caller's Activity or other short-lived Context.
            if (prefs == null) prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }
    }

    public void updateFromConfig(int ttlMs, int batchSize) {
        SharedPreferences p = prefs;
        if (p == null) return;
        // Values are stored as given. apply() persists them in the background, but later getInt
        // calls see them at once.
        p.edit()
            .putInt(KEY_TTL_MS, ttlMs)
            .putInt(KEY_BATCH_SIZE, batchSize)
            .apply();
        IxveTiaLog.d(AREA, "prefs ttl=" + ttlMs + "ms batch=" + batchSize);
    }

    public int ttlMs() {
        SharedPreferences p = prefs;
        return p != null ? p.getInt(KEY_TTL_MS, BannerRefreshBridge.DEFAULT_FLUSH_TTL_MS)
            : BannerRefreshBridge.DEFAULT_FLUSH_TTL_MS;
    }

    public int batchSize() {
        SharedPreferences p = prefs;
        return p != null ? p.getInt(KEY_BATCH_SIZE, BannerRefreshBridge.DEFAULT_FLUSH_BATCH_SIZE)
            : BannerRefreshBridge.DEFAULT_FLUSH_BATCH_SIZE;
    }

    public long lastFlushAtMs() {
        SharedPreferences p = prefs;
        return p != null ? p.getLong(KEY_LAST_FLUSH_AT, 0L) : 0L;
    }

    public void markFlushSuccess() {
        SharedPreferences p = prefs;
        if (p == null) return;
        SharedPreferences.Editor editor = p.edit();
        if (editor == null) return;
        editor.putLong(KEY_LAST_FLUSH_AT, System.currentTimeMillis()).apply();
    }

    public boolean shouldFlushByTtl() {
        long last = lastFlushAtMs();
        // A last-flush time of 0 means no successful flush has been recorded, so the TTL alone
        // never triggers the first flush.
        if (last <= 0L) return false;
        // Example: last flush at 1000, TTL 10000 and now 11000 gives 10000 >= 10000, so a flush is
        // due. At now 10999 it is not.
        return (System.currentTimeMillis() - last) >= ttlMs();
    }
}
