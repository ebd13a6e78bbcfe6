package com.telmerex.cache;

import com.telmerex.configuration.Configuration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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

  static int freePort() throws IOException {
    try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
