package com.telmerex.cache;

import java.io.Serializable;

/**
 * Interface for a simple cache which supports dependencies.
 *
 */
public interface Cache {

  /**
   * Place desired object into a region; the object cannot be retrieved using other cache regions.
   * @param key [required] a key uniquely identifying the object.
   * @param object [required] to cache
   */
  void put(Serializable key, Object object);

  /**
   * Return requested object from a region.
   * Can only retrieve objects from the same region for which a key was specified.
   * @param key [required] a key uniquely identifying the object to return.
   * @return the object or <code>null</code> if none was found with input parameters.
   */
  Object get(Serializable key);

  /**
   * Return requested cache element from a region.
   * Can only retrieve objects from the same region for which a key was specified.
   * @param key [required] a key uniquely identifying the object to return.
   * @return the element or <code>null</code> if none was found with input parameters.
   */
  CacheElement getCacheElement(Serializable key);

  /**
   * Invalidates or flushes object from the region.
   * @param key [required] identifying the object to invalidate.
   */
  void remove(Serializable key);

  /**
   * Invalidates or flushes a region from the cache.
   * All objects in region are marked as invalid.
   */
  void flush();

  /**
   * Adds a dependency relation between two objects.
   * The <code>dependentKey</code> object will be invalidated when the <code>key</code> object is invalidated
   * @param dependentKey [required] key identifying the object which depends on the other.
   * @param regionPath [required] region path where the dependent object is cached
   * @param key [required] key identifying the object the other depends on
   */
  void addDependency(Serializable dependentKey, String regionPath, Serializable key);

  /**
   * Adds a dependency to a region or the whole cache.
   * The dependent object (key specified at get/put) will be invalidated when the region specified here is invalidated.
   * This makes most sense if the same key is used for all objects cached in the dependent region.
   * @param regionPath [required]. If specified, the dependent object will invalidate if specified region is invalidated
   */
  void addDependency(String regionPath);

}
