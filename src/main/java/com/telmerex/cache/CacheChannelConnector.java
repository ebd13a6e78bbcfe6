package com.telmerex.cache;

import com.telmerex.configuration.Configurable;

/**
 * Provides an abstraction of broadcasting events between cache managers.
 * Implementations provide {@link CacheChannel} with operational abilities
 * such as verifying connectivity, broadcasting events, and handling events
 * from other cachemanagers.
 */
public interface CacheChannelConnector extends Configurable {

    /**
     * Broadcast a cacheevent to other cachemanagers.
     * @param cacheEvent an individual [required] event for processing.
     * @throws CacheException any exception in broadcasting to remote.
     */
    void broadcastEvent(CacheEvent cacheEvent) throws CacheException;

    /**
     * Validates the connection between two or more cache channels.
     * Throws an cache exception if any problems connecting.
     * @throws CacheException any exception in validation
     */
    void validate() throws CacheException;

    /**
     * Sets the consumer of remote events generated from any cachemanager broadcastEvent.
     * @param listener event listener for remotely fired events
     */
    void setListener(CacheChannelEventListener listener);

    /** Close the connection **/
    void close();
}
