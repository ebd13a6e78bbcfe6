package com.telmerex.cache;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the cache of another JVM: records the events its connector receives.
 */
class RecordingListener implements CacheChannelEventListener {

  private final BlockingQueue<CacheEvent> events = new LinkedBlockingQueue<>();

  @Override
  public void handleRemoteEvent(CacheEvent cacheEvent) {
    events.add(cacheEvent);
  }

  @Override
  public void handleDisconnect() {
  }

  @Override
  public void handleConnect() {
  }

  /** Connects a connector of the other JVM, with this listener, to a CacheChannelService. */
  RMICacheChannelConnector connectOverRmi(int port, String instance) throws Exception {
    RMICacheChannelConnector connector = new RMICacheChannelConnector("127.0.0.1", port, instance);
    connector.setListener(this);
    connector.validate();
    return connector;
  }

  /** The next event received within ten seconds, or null. */
  CacheEvent next() throws InterruptedException {
    return events.poll(10, TimeUnit.SECONDS);
  }

  /** The next event received within the given milliseconds, or null. */
  CacheEvent next(long millis) throws InterruptedException {
    return events.poll(millis, TimeUnit.MILLISECONDS);
  }
}
