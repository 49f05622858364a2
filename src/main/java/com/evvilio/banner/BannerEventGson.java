/*
 * Builds one Gson when the class loads, with BannerQueuedEventAdapter registered for
 * BannerQueuedEvent, so every getInstance caller serializes queued banner events in the same wire
 * format.
 */
package com.evvilio.banner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Gson configured with the adapter for [BannerQueuedEvent].
 */
public final class BannerEventGson {
    public static final BannerEventGson INSTANCE = new BannerEventGson();

    private static final Gson instance;

    static {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(BannerQueuedEvent.class, new BannerQueuedEventAdapter());
        instance = builder.create();
    }

    private BannerEventGson() { }

    public Gson getInstance() { return instance; }
}
