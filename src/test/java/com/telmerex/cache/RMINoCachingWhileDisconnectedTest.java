/*
 * With FlushCacheDuringDisconnectInterval 0 and nothing listening on the chosen port, the channel
 * stays disconnected and a put is not kept, so the next get returns null.
 */
package com.telmerex.cache;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class RMINoCachingWhileDisconnectedTest {

  @Test
  void putsAreNotKeptWhileDisconnected() throws Exception {
    TestConfigs.configure("<CacheConfiguration Enabled=\"true\"><Policy Class=\"com.telmerex.cache.LRUPolicy\"/>"
        + "<RemoteSynchronization Host=\"127.0.0.1\" Port=\"" + TestConfigs.freePort() + "\""
        + " FlushCacheDuringDisconnectInterval=\"0\"/></CacheConfiguration>");
    Cache cache = CacheFactory.getInstance().getCache("/nocache");
    cache.put("k", "v");
    assertNull(cache.get("k"));
  }
}
