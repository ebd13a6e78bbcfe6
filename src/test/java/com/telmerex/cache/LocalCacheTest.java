/*
 * Checks the local behaviour of caches from the CacheFactory singleton: values kept per region,
 * one region reached through several path spellings, and flushing one region or all regions.
 */
package com.telmerex.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class LocalCacheTest {

  private final CacheFactory factory = CacheFactory.getInstance();

  @Test
  void putGetRemoveFlushByRegion() {
    Cache cache = factory.getCache("/a/b");
    cache.put("k1", "v1");
    cache.put("k2", "v2");
    assertEquals("v1", cache.get("k1"));
    assertEquals("v2", cache.getCacheElement("k2").getValue());

    // one region under several spellings of its path
    assertEquals("v1", factory.getCache("a/b").get("k1"));
    // Leading, doubled and trailing slashes all resolve to the region "/a/b".
    assertEquals("v1", factory.getCache("/a//b/").get("k1"));
    // regions are independent
    assertNull(factory.getCache("/a").get("k1"));

    cache.remove("k1");
    assertNull(cache.get("k1"));
    assertNull(cache.getCacheElement("k1"));
    cache.flush();
    assertNull(cache.get("k2"));
  }

  @Test
  void flushAllCachesEmptiesEveryCache() {
    factory.getCache("/x").put("k", "v");
    factory.getCache("/y/z").put("k", "v");
    factory.flushAllCaches();
    assertNull(factory.getCache("/x").get("k"));
    assertNull(factory.getCache("/y/z").get("k"));
    // Repeated getCache calls for one path return the same Cache object.
    assertSame(factory.getCache("/x"), factory.getCache("/x"));
  }
}
