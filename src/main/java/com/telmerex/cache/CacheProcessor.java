package com.telmerex.cache;

/**
 * The cache processor interface. This interface describes the event processing for each
 * cache action. All functions of a backing store should throw the checked exception that
 * this function throws.
 */
interface CacheProcessor {

  /**
   * Handler for a put action.
   *
   * @param element The element to be put into the cache
   * @throws CacheException In case of an event processing exception.
   */
  void processPut(CacheElement element) throws CacheException;


  /**
   * Handler for a get action.
   *
   * @param element The element to be looked up
   * @throws CacheException In case of an event processing exception.
   */
  void processGet(CacheElement element) throws CacheException;


  /**
   * Handler for a remove action.
   *
   * @param element The element to be removed from the Cache
   * @param force   Forcibly remove object from the cache
   * @return Returns "true" if the object may be removed from the cache, "false" otherwise
   * @throws CacheException In case of an event processing exception.
   */
  boolean processRemove(CacheElement element, boolean force) throws CacheException;


  /**
   * Handler for a flush action.
   *
   * @throws CacheException In case of an event processing exception.
   */
  void processFlush() throws CacheException;
}
