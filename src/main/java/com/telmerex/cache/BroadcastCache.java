package com.telmerex.cache;

import java.io.Serializable;

/**
 * This class is the cache implementation.
 * It encapsulates a cache controller and broadcasts the events on invalidation/flushes.
 *
 */
public class BroadcastCache implements Cache {
    /** Cache controller implementation. */
    private CacheController wrapped = null;
    /** Channel for broadcasting events to other VM's. */
    private CacheChannel channel = null;

    /**
     * Constructor for class initialization.
     * @param controller The underlying {@link CacheController}.
     * @param eventChannel The {@link CacheChannel} for broadcasting events.
     */
    public BroadcastCache(final CacheController controller, final CacheChannel eventChannel) {
        wrapped = controller;
        channel = eventChannel;
    }

    /**
     * While the channel disallows caching, the value is dropped rather than stored, so later gets
     * miss.
     */
    @Override
    public void put(final Serializable key, final Object value) {
        // Only cache if allowed
        if (isCachingAllowed()) {
            wrapped.put(key, value);
        }
    }

    @Override
    public Object get(final Serializable key) {
        return wrapped.get(key);
    }

    @Override
    public CacheElement getCacheElement(final Serializable key) {
        return wrapped.getCacheElement(key);
    }

    @Override
    public void remove(final Serializable key) {
        // Removal is local first. The broadcast only queues an event, so other VMs invalidate
        // later, from the event thread.
        wrapped.remove(key);
        broadcastInvalidate(key);
    }

    /**
     * Broadcasts an event indicating that the object associated with the given
     * key has been invalidated.
     *
     * @param key
     *            The key of the object which must be invalidated.
     */
    private void broadcastInvalidate(final Serializable key) {
        // Remote VMs look up the region by this path, so it must match across VMs.
        String regionPath = wrapped.getRegion().getPath();
        channel.broadcastInvalidate(regionPath, key);
    }

    @Override
    public void flush() {
        // Flush is local first, then a flush event with a null key is queued for other VMs.
        wrapped.flush();

        String regionPath = wrapped.getRegion().getPath();
        channel.broadcastFlush(regionPath);
    }

    @Override
    public void addDependency(final Serializable dependentKey, final String regionPath, final Serializable dependsOnKey) {
        if (isCachingAllowed()) {
            wrapped.addDependency(dependentKey, regionPath, dependsOnKey);
        }
    }

    @Override
    public void addDependency(String regionPath) {
        // Not guarded by isCachingAllowed
        wrapped.addDependency(regionPath);
    }

    /**
     * Checks whether we currently know that we can/should cache or not.
     * This method is used before put and dependency operations to ensure caching
     * is not performed when it is not allowed by the channel.
     *
     * @return True, if caching is allowed.
     */
    private boolean isCachingAllowed() {
        return channel.isCachingAllowed();
    }
}
