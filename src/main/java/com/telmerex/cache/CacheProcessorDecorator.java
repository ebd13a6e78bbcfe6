package com.telmerex.cache;

/**
 * Class that provides a skeleton implementation for CacheProcessor feature
 * classes.
 */
public abstract class CacheProcessorDecorator implements CacheProcessor {
  /**
   * The cache processor to which requests are delegated.
   */
  private CacheProcessor cache;
  /**
   * The region to which this decorator belongs.
   */
  private Region region;

  /**
   * Constructor, initializes the decorator instance.
   *
   * @param cache  The cache processor to delegate to
   * @param region The instance of the Region object
   */
  public CacheProcessorDecorator(CacheProcessor cache, Region region) {
    // Both are set once and never replaced. Every method below forwards unchanged, so a subclass
    // overrides only the actions it alters.
    this.cache = cache;
    this.region = region;
  }

  /**
   * Puts an element data to a cache.
   *
   * @param element The cache element instance
   * @throws CacheException In case of an event processing exception.
   */
  @Override
  public void processPut(CacheElement element) throws CacheException {
    cache.processPut(element);
  }

  /**
   * Looks up an element.
   *
   * @param element The cache element instance
   * @throws CacheException In case of an event processing exception.
   */
  @Override
  public void processGet(CacheElement element) throws CacheException {
    cache.processGet(element);
  }

  /**
   * Removes an element from a cache.
   *
   * @param element The cache element instance
   * @param force   Forcibly remove a cache although there are references to an element. Set to
   *                "FALSE" if the cache element cannot be removed as there are still references to it.
   * @return Returns "true" if the element was removed, "false" otherwise.
   * @throws CacheException In case of an event processing exception.
   */
  @Override
  public boolean processRemove(CacheElement element, boolean force) throws CacheException {
    return cache.processRemove(element, force);
  }

  /**
   * Flush the items in a cache.
   *
   * @throws CacheException In case of an event processing exception.
   */
  @Override
  public void processFlush() throws CacheException {
    cache.processFlush();
  }

  /**
   * Get the cache update processor for a cache provider
   *
   * @return The cache update processor for a cache provider
   */
  public CacheProcessor getCache() {
    // The next inner processor in the chain that createCache builds, either the policy or an
    // earlier decorator.
    return cache;
  }

  /**
   * Get the region for a cache provider
   *
   * @return The region for a cache provider
   */
  public Region getRegion() {
    return region;
  }
}
