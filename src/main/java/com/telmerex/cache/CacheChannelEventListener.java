package com.telmerex.cache;

/**
 * Interface for receiving cache events from remote systems.
 */
public interface CacheChannelEventListener {
    /**
     * Callback: notifies local code that an event has occurred in the remote manager.
     *
     * @param cacheEvent An event that needs to be sent to this VM.
     */
    void handleRemoteEvent(CacheEvent cacheEvent);

    /** Callback: notifies local code that the remote server has become unavailable */
    void handleDisconnect();

    /** Callback: notifies local code that the remote server has came back online */
    void handleConnect();
}
