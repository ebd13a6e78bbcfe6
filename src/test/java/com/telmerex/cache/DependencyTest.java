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

    pages.remove("p1");
    assertNull(links.get("l1"));
    assertEquals("link to p2", links.get("l2"));
    pages.remove("p2");
    assertNull(links.get("l2"));
  }

  @Test
  void removingAKeyFlushesDependentRegions() {
    Cache a = factory.getCache("/a");
    Cache b = factory.getCache("/b");
    b.addDependency("/a");
    a.put("k", "v");
    b.put("x", "y");
    a.put("other", "v");
    a.remove("k");
    assertNull(b.get("x"));
    assertEquals("v", a.get("other"));
  }
}
