/*
 * Checks the DependencyTracker feature with an LRU policy that has no Size parameter. It covers
 * key-to-key dependencies across regions, dependents that share a key or a hash code, and a whole
 * region depending on another. The configuration is applied once for all tests, and each test uses
 * its own region names.
 */
package com.telmerex.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DependencyTest {

  private final CacheFactory factory = CacheFactory.getInstance();

  @BeforeAll
  static void configure() throws Exception {
    TestConfigs.configure("<CacheConfiguration Enabled=\"true\"><Policy Class=\"com.telmerex.cache.LRUPolicy\"/>"
        + "<Features><Feature Class=\"com.telmerex.cache.DependencyTracker\"/></Features></CacheConfiguration>");
  }

  @Test
  void removingAKeyRemovesItsDependentObjects() {
    Cache pages = factory.getCache("/pages");
    Cache links = factory.getCache("/links");
    pages.put("p1", "page");
    links.put("l1", "link to p1");
    links.addDependency("l1", "/pages", "p1");
    // the dependency is added before its key is cached
    links.addDependency("l2", "/pages", "p2");
    links.put("l2", "link to p2");
    pages.put("p2", "page 2");

    // Removing p1 removes only l1, which depends on it. l2 stays until p2, its own master, is
    // removed.
    pages.remove("p1");
    assertNull(links.get("l1"));
    assertEquals("link to p2", links.get("l2"));
    pages.remove("p2");
    assertNull(links.get("l2"));
  }

  @Test
  void dependentsWhoseKeysShareAHashAreAllRemoved() {
    Cache master = factory.getCache("/master");
    Cache left = factory.getCache("/left");
    Cache right = factory.getCache("/right");
    master.put("m", "master");
    // the same key in two regions, and two keys of one hash code ("Aa" and "BB") in one region
    left.put("d", "left");
    right.put("d", "right");
    left.put("Aa", "left Aa");
    left.put("BB", "left BB");
    left.addDependency("d", "/master", "m");
    right.addDependency("d", "/master", "m");
    left.addDependency("Aa", "/master", "m");
    left.addDependency("BB", "/master", "m");

    // One remove of m must reach all four dependents: d in two regions, and two keys with equal
    // hash codes in one region.
    master.remove("m");
    assertNull(left.get("d"));
    assertNull(right.get("d"));
    assertNull(left.get("Aa"));
    assertNull(left.get("BB"));
  }

  @Test
  void removingAKeyFlushesDependentRegions() {
    Cache a = factory.getCache("/a");
    Cache b = factory.getCache("/b");
    // Here the whole region /b depends on /a. Removing any key of /a flushes /b but leaves the
    // other keys of /a in place.
    b.addDependency("/a");
    a.put("k", "v");
    b.put("x", "y");
    a.put("other", "v");
    a.remove("k");
    assertNull(b.get("x"));
    assertEquals("v", a.get("other"));
  }
}
