package com.telmerex.monitor.heartbeat.generator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Records, for each registered thread, the time by which its next heartbeat is due.
 */
public final class HeartbeatGenerator {

  /**
   * Due time in ms since the epoch, per thread.
   */
  private static final Map<Thread, Long> DEADLINES = new ConcurrentHashMap<>();

  private HeartbeatGenerator() {
  }

  /**
   * Records a heartbeat of the calling thread.
   *
   * @param timeoutSeconds Seconds within which the thread's next heartbeat is due
   */
  public static void registerThreadHeartbeat(int timeoutSeconds) {
    DEADLINES.put(Thread.currentThread(), System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeoutSeconds));
  }

  /**
   * Forgets the calling thread, which owes no more heartbeats.
   */
  public static void registerThreadTerminating() {
    DEADLINES.remove(Thread.currentThread());
  }
}
