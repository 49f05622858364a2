/*
 * Holds one process-wide visibility percentage, default 50, in a static field so every user of the
 * singleton's getter and setter sees the same value.
 */
package com.evvilio.banner;

public final class BannerRefreshConfig {
    public static final BannerRefreshConfig INSTANCE = new BannerRefreshConfig();

    private static int VISIBILITY_PERCENT = 50;

    private BannerRefreshConfig() { }

    public int getVISIBILITY_PERCENT() { return VISIBILITY_PERCENT; }

    public void setVISIBILITY_PERCENT(int visibilityPercent) { VISIBILITY_PERCENT = visibilityPercent; }
}
