/*
 * Starts the cache channel service through its two command-line entry points and reaches it over
 * RMI. One test uses the Windows service container with an instance name; the other uses the plain
 * main method with a fixed listener port.
 */
package com.telmerex.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.BindException;
import java.net.ServerSocket;
import java.rmi.Naming;
import java.rmi.NotBoundException;

import org.junit.jupiter.api.Test;

class CacheChannelServiceMainTest {

  @Test
  void containerStartsTheServiceWithTheGivenArguments() throws Exception {
    int port = TestConfigs.freePort();
    // The arguments are the start verb, the registry host and port, and the instance W. The
    // non-numeric -threadSize=many does not stop the service from starting.
    CacheChannelWinServiceContainer.main(new String[] {"start", "127.0.0.1:" + port, "-instanceIdentifier=W",
        "-threadSize=many", "-queueSize=2"});
    // The newest entry in getInstances is taken as the service this call just started.
    CacheChannelService service = CacheChannelService.getInstances().get(CacheChannelService.getInstances().size() - 1);
    assertEquals("127.0.0.1", service.getRmiHost());
    assertEquals(port, service.getRmiPort());
    RemoteCacheChannelService remote = (RemoteCacheChannelService) Naming.lookup(
        "//127.0.0.1:" + port + "/CacheChannelService_W");
    assertEquals(false, remote.isAlive("nobody"));
    // With an instance identifier, the service is bound only as CacheChannelService_W, so the
    // plain name is not bound.
    assertThrows(NotBoundException.class, () -> Naming.lookup("//127.0.0.1:" + port + "/CacheChannelService"));
  }

  @Test
  void rmiListenerPortIsWhereTheServiceListens() throws Exception {
    int registryPort = TestConfigs.freePort();
    int listenerPort = TestConfigs.freePort();
    CacheChannelService.main(new String[] {"-rmiListenerPort=" + listenerPort, "127.0.0.1:" + registryPort});
    RemoteCacheChannelService remote = (RemoteCacheChannelService) Naming.lookup(
        "//127.0.0.1:" + registryPort + "/CacheChannelService");
    // The stub's text shows the endpoint it connects to. Ending in the listener port shows the
    // object was exported there, not on an anonymous port.
    assertTrue(remote.toString().contains(":" + listenerPort + "]"), remote.toString());
    assertEquals(false, remote.isAlive("nobody"));
    // Binding the listener port again fails because the exported service holds it.
    assertThrows(BindException.class, () -> new ServerSocket(listenerPort).close());
  }
}
