package com.telmerex.cache;

/**
 * Empty policy class, used whenever no eviction policy is configured.
 */
public class EmptyPolicy extends Policy implements CacheProcessor {
  /**
   * Creates a new empty cache eviction policy for the given region.
   *
   * @param region The region that the policy operates on.
   */
  public EmptyPolicy(Region region) {
    // Holds no state of its own. The put, get and flush handlers below do nothing, so no element
    // is tracked as an eviction candidate.
    super(region);
  }

  /**
   * @param element Cache element to put
   * @throws CacheException in case of an event processing exception
   */
  @Override
  public void processPut(CacheElement element) throws CacheException {}

  /**
   * @param element Cache element to get
   * @throws CacheException in case of an event processing exception
   */
  @Override
  public void processGet(CacheElement element) throws CacheException {
  }

  /**
   * @param element The element to be removed from the Cache
   * @param force   Forcibly remove object from the cache
   * @return Always "true"
   * @throws CacheException in case of an event processing exception
   */
  @Override
  public boolean processRemove(CacheElement element, boolean force) throws CacheException {
    // Never blocks removal, whether forced or not.
    return true;
  }

  /**
   * @throws CacheException in case of an event processing exception
   */
  @Override
  public void processFlush() throws CacheException {}
}
