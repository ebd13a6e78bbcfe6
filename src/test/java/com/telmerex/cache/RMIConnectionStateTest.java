/*
 * Configures RMI synchronisation toward a port with no service yet and
 * FlushCacheDuringDisconnectInterval -1, then checks that the cache still keeps values while
 * disconnected. Starting a CacheChannelService on that port must make the channel valid and flush
 * the cache. Unexporting that service must make the channel invalid. Starting a second service
 * must reconnect it, shown by a listener connected to the new service receiving a local remove.
 */
package com.telmerex.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.rmi.server.UnicastRemoteObject;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A channel that starts before its service (FlushCacheDuringDisconnectInterval -1).
 */
class RMIConnectionStateTest {

  @Test
  void channelCachesWhileDisconnectedAndConnectsWhenTheServiceStarts() throws Exception {
    int port = TestConfigs.freePort();
    String[] serviceArgs = {"127.0.0.1:" + port};
    TestConfigs.configure("<CacheConfiguration Enabled=\"true\"><Policy Class=\"com.telmerex.cache.LRUPolicy\"/>"
        + "<RemoteSynchronization Host=\"127.0.0.1\" Port=\"" + port + "\" ServiceMonitorInterval=\"1000\""
        + " FlushCacheDuringDisconnectInterval=\"-1\"/></CacheConfiguration>");
    CacheChannel channel = CacheFactory.getInstance().getEventChannel();
    Cache cache = CacheFactory.getInstance().getCache("/state");
    assertFalse(channel.isServiceValid());
    cache.put("k", "v");
    assertEquals("v", cache.get("k"));

    CacheChannelService.main(serviceArgs);
    assertTrue(TestConfigs.await(channel::isServiceValid));
    assertNull(cache.get("k"), "connecting flushes the caches, invalidations may have been missed");

    List<CacheChannelService> services = CacheChannelService.getInstances();
    // The last instance is the service just started; forcing the unexport drops it even with calls
    // in progress, which cuts the channel's connection.
    UnicastRemoteObject.unexportObject(services.get(services.size() - 1), true);
    assertTrue(TestConfigs.await(() -> !channel.isServiceValid()));

    CacheChannelService.main(serviceArgs);
    assertTrue(TestConfigs.await(channel::isServiceValid));
    RecordingListener other = new RecordingListener();
    other.connectOverRmi(port, "");
    cache.remove("k");
    assertEquals("k", other.next().getKey());
  }
}
