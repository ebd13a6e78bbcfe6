/*
 * Starts services X and Y on one RMI registry before configuring this JVM's channel for X, and the
 * test checks isServiceValid straight away without waiting. Connectors built by RecordingListener
 * act as other JVMs. invalidationsTravelBetweenJvms checks events in both directions: a remote
 * remove or flush applied locally, and local removes and flushes published with their region, key
 * and type. instanceIdentifierSelectsTheService checks that an event goes only to listeners on the
 * service the channel is configured for.
 */
package com.telmerex.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two CacheChannelService instances, X and Y, on one registry; this JVM's cache talks to X, and
 * connectors with listeners stand in for the other JVMs.
 */
class RMISynchronisationTest {

  private static int port;

  @BeforeAll
  static void startServicesAndConfigure() throws Exception {
    port = TestConfigs.freePort();
    // Both services share the registry port and differ only by instance identifier.
    CacheChannelService.main(new String[] {"127.0.0.1:" + port, "-instanceIdentifier=X"});
    CacheChannelService.main(new String[] {"127.0.0.1:" + port, "-instanceIdentifier=Y"});
    TestConfigs.configure("<CacheConfiguration Enabled=\"true\"><Policy Class=\"com.telmerex.cache.LRUPolicy\"/>"
        + "<RemoteSynchronization Host=\"127.0.0.1\" Port=\"" + port + "\" InstanceIdentifier=\"X\""
        + " ServiceMonitorInterval=\"1000\"/></CacheConfiguration>");
  }

  @Test
  void invalidationsTravelBetweenJvms() throws Exception {
    RecordingListener listener = new RecordingListener();
    RMICacheChannelConnector other = listener.connectOverRmi(port, "X");
    assertTrue(CacheFactory.getInstance().getEventChannel().isServiceValid());

    Cache cache = CacheFactory.getInstance().getCache("/rmi/news");
    assertTrue(cache instanceof BroadcastCache);
    cache.put("k", "v");
    cache.put("kept", "v");
    // Type 1 with key "k" removes only that key, so "kept" must survive.
    other.broadcastEvent(new CacheEvent("/rmi/news", "k", 1));
    assertTrue(TestConfigs.await(() -> cache.get("k") == null));
    assertEquals("v", cache.get("kept"));
    // The sending connector's own listener must not get the event back; the wait is only half a
    // second.
    assertNull(listener.next(500), "the sender does not receive its own event");

    cache.remove("kept");
    CacheEvent removed = listener.next();
    assertEquals("/rmi/news", removed.getRegionPath());
    assertEquals("kept", removed.getKey());
    assertEquals(1, removed.getEventType());

    cache.put("again", "v");
    cache.flush();
    CacheEvent flushed = listener.next();
    // A local flush is published as type 0 for the region.
    assertEquals(0, flushed.getEventType());
    assertEquals("/rmi/news", flushed.getRegionPath());

    cache.put("late", "v");
    other.broadcastEvent(new CacheEvent("/rmi/news", null, 0));
    assertTrue(TestConfigs.await(() -> cache.get("late") == null), "a flush from another JVM empties the region");
  }

  @Test
  void instanceIdentifierSelectsTheService() throws Exception {
    RecordingListener onX = new RecordingListener();
    onX.connectOverRmi(port, "X");
    RecordingListener onY = new RecordingListener();
    onY.connectOverRmi(port, "Y");
    CacheFactory.getInstance().getCache("/rmi/instances").remove("k");
    assertEquals("k", onX.next().getKey());
    // The channel talks only to X, so Y's listener must see nothing within a second.
    assertNull(onY.next(1000));
  }
}
