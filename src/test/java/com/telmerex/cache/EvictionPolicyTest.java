/*
 * Runs the same eviction scenarios against both LRU policy classes. Size limits are checked per
 * region and in total, and the memory limit is checked in bytes, including the refusal of one
 * oversized value. Each test reconfigures the factory with the policy under test, after all caches
 * are flushed so earlier entries do not count against the limits.
 */
package com.telmerex.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telmerex.configuration.ConfigurationException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * LRUPolicy and ImprovedLRUPolicy follow the same eviction rules; ImprovedLRUPolicy also takes a
 * MemSize in plain bytes.
 */
class EvictionPolicyTest {

  private final CacheFactory factory = CacheFactory.getInstance();

  @BeforeEach
  void emptyCaches() {
    factory.flushAllCaches();
  }

  private static void configure(String policy, String parameters) throws Exception {
    TestConfigs.configure("<CacheConfiguration Enabled=\"true\"><Policy Class=\"com.telmerex.cache." + policy + "\">"
        + parameters + "</Policy></CacheConfiguration>");
  }

  private static String parameter(String name, String value) {
    return "<Parameter name=\"" + name + "\">" + value + "</Parameter>";
  }

  @ParameterizedTest
  @ValueSource(strings = {"LRUPolicy", "ImprovedLRUPolicy"})
  void sizeEvictsTheLeastRecentlyUsedKey(String policy) throws Exception {
    // Size 3 applies to every region, while RegionSize:big gives the big region its own limit of
    // five.
    configure(policy, parameter("Size", "3") + parameter("RegionSize:big", "5"));
    Cache cache = factory.getCache("/" + policy + "/small");
    cache.put("a", 1);
    cache.put("b", 2);
    cache.put("c", 3);
    // Reading a makes it the most recent, so the order becomes b, c, a. Putting d then evicts b,
    // not a.
    assertEquals(1, cache.get("a"));
    cache.put("d", 4);
    assertNull(cache.get("b"));
    assertEquals(1, cache.get("a"));
    assertEquals(3, cache.get("c"));
    assertEquals(4, cache.get("d"));

    Cache big = factory.getCache("/" + policy + "/big");
    for (int i = 0; i < 5; i++) {
      big.put(i, i);
    }
    assertEquals(0, big.get(0), "the region keeps its own limit of five");
    assertEquals(4, cache.get("d"), "and leaves the others' keys alone");
    // Reading 0 left the order 1, 2, 3, 4, 0, so the sixth put evicts 1.
    big.put(5, 5);
    assertNull(big.get(1));
    assertEquals(0, big.get(0));
  }

  @ParameterizedTest
  @CsvSource({"LRUPolicy, 2K", "ImprovedLRUPolicy, 2048"})
  void memSizeEvictsByBytesAndRefusesLargeObjects(String policy, String memSize) throws Exception {
    configure(policy, parameter("MemSize", memSize));
    Cache cache = factory.getCache("/" + policy + "/mem");
    // each element is 80 bytes plus 44 for a two letter key and 4 for an Integer: 16 fit in 2048
    for (int i = 10; i < 26; i++) {
      cache.put("k" + (char) ('a' + i - 10), i);
    }
    assertEquals(10, cache.get("ka"));
    // ka was just read, so the seventeenth element pushes out kb, now the oldest unused.
    cache.put("kz", 0);
    assertNull(cache.get("kb"));
    assertNotNull(cache.get("ka"));

    // The value has 132 characters, which ObjectSize.sizeofString would estimate at 40 + 2 × 132 =
    // 304 bytes. The put is not kept, and it evicts nothing, so ka survives.
    cache.put("xl", "a value of well over a tenth of the memory size, so it is not kept".repeat(2));
    assertNull(cache.get("xl"));
    assertNotNull(cache.get("ka"));
  }

  @Test
  void malformedMemSizeIsAConfigurationError() throws Exception {
    // Each policy is built directly on a region and given the other's MemSize format, which it
    // must reject.
    Region region = factory.getRegionRegistry().getRegion("/malformed");
    assertThrows(ConfigurationException.class, () -> new LRUPolicy(region)
        .configure(TestConfigs.read("<Policy>" + parameter("MemSize", "2048") + "</Policy>")));
    assertThrows(ConfigurationException.class, () -> new ImprovedLRUPolicy(region)
        .configure(TestConfigs.read("<Policy>" + parameter("MemSize", "2X") + "</Policy>")));
  }
}
