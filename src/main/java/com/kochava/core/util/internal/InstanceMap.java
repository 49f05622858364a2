package com.kochava.core.util.internal;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import j$.util.concurrent.ConcurrentHashMap;

/**
 * An object that creates instances of type T for keys. Only up to one instance of T per key
 * will ever be returned.
 */
@SuppressWarnings({"unused", "WeakerAccess", "SynchronizeOnNonFinalField", "SynchronizationOnLocalVariableOrMethodParameter"})
public abstract class InstanceMap<T>
{
    // Static, so one lock is shared by every InstanceMap. Creation, remove and reset are
    // serialized across all maps, not just this one.
    final static Object LOCK = new Object();

    private final ConcurrentHashMap<String, T> instances = new ConcurrentHashMap<>(1);

    /**
     * Gets an instance of type T specific to the given key.
     * Only up to one instance of T will ever be returned for a single key.
     * Generates an instance by calling {@link #instantiate(String)} if needed.
     * @param key Unique key.
     * @return Instance of type T.
     */
    @AnyThread
    @NonNull
    public final T get(@NonNull final String key)
    {
        final T instance = instances.get(key);

        // Skip synchronizing around the lock unless that is needed.
        if (instance != null) {
            return instance;
        }

        // The second lookup under the lock makes sure two threads racing on the same key never
        // both call instantiate.
        synchronized (LOCK) {
            // Was an instance added while we waited to obtain a lock?
            final T instance2 = instances.get(key);

            if (instance2 != null) {
                return instance2;
            }
            // instantiate runs while holding the shared lock. A slow implementation blocks
            // instance creation for every key in every map.
            final T newInstance = instantiate(key);
            instances.put(key, newInstance);
            return newInstance;
        }
    }

    /**
     * Return a new instance of type T for a given key.
     * @param key Unique key.
     * @return Instance of type T.
     */
    @AnyThread
    @NonNull
    public abstract T instantiate(@NonNull final String key);

    /**
     * Removes the key and its associated instance from the instance map.
     * @param key Unique key.
     */
    @AnyThread
    public final void remove(@NonNull final String key)
    {
        synchronized (LOCK) {
            instances.remove(key);
        }
    }

    /**
     * Resets and clears this InstanceMap. No instances will be held after calling this.
     */
    @AnyThread
    public final void reset()
    {
        synchronized (LOCK) {
            instances.clear();
        }
    }
}
