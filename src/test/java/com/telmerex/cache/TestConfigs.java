package com.telmerex.cache;

import com.telmerex.configuration.Configuration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Configures the cache from XML text, the way an application reads its configuration file.
 */
final class TestConfigs {

  private TestConfigs() {
  }

  static Configuration read(String xml) throws Exception {
    File file = File.createTempFile("cache", ".xml");
    file.deleteOnExit();
    Files.writeString(file.toPath(), xml);
    return Configuration.fromFile(file);
  }

  static void configure(String xml) throws Exception {
    CacheFactory.getInstance().configure(read(xml));
  }

  /** Waits up to ten seconds for the condition. */
  static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    return condition.getAsBoolean();
  }

  /** Sends one event. */
  interface Broadcast {
    void send(CacheEvent event) throws Exception;
  }

  /** Threads a and b each send the events a0..a199 and b0..b199 of the region at once; a failure is rethrown. */
  static void broadcastFromTwoThreads(String region, Broadcast broadcast) throws Exception {
    ExecutorService threads = Executors.newFixedThreadPool(2);
    try {
      for (Future<Object> done : threads.invokeAll(List.of(events(region, "a", broadcast), events(region, "b", broadcast)))) {
        done.get();
      }
    } finally {
      threads.shutdown();
    }
  }

  private static Callable<Object> events(String region, String thread, Broadcast broadcast) {
    return () -> {
      for (int i = 0; i < 200; i++) {
        broadcast.send(new CacheEvent(region, thread + i, 1));
      }
      return null;
    };
  }

  static int freePort() throws IOException {
    try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
