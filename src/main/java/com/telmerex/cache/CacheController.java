package com.telmerex.cache;

import java.io.Serializable;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Cache wrapper for a single region.
 */
public class CacheController implements Cache
{
  private static final Logger LOG = LoggerFactory
      .getLogger(CacheController.class);

  /**
   * An interface to the class which processes the underlying objects
   */
  private CacheProcessor cacheProcessor;

  private Region region;

  /**
   * The constructor for this class.
   * 
   * @param region
   *          The Region to manage
   */
  public CacheController(Region region)
  {
    // Also creates the processor for the region.
    reconfigure(region);
  }

  /**
   * Store an object in the Cache.
   * 
   * @param key
   *          The object key
   * @param value
   *          The object value
   */
  @Override
  public void put(Serializable key, Object value)
  {
    // The region is updated first and the processor then sees the element. If the processor fails,
    // this is only logged and the value stays in the region.
    CacheElement element = region.putOrUpdate(key, value);
    try
    {
      cacheProcessor.processPut(element);
    }
    catch (CacheException e)
    {
      LOG.error("Could not insert " + key + " into cache " + cacheProcessor, e);
    }
  }

  /**
   * Retrieve an object from the cache.
   * 
   * @param key
   *          The object key
   * 
   * @return The object value
   */
  @Override
  public Object get(Serializable key)
  {
    CacheElement element = getCacheElement(key);
    return (element != null) ? element.getValue() : null;
  }

  /**
   * Retrieve a <code>CacheElement</code> from the cache.
   * 
   * @param key
   *          The object key
   * 
   * @return The <code>CacheElement</code>
   */
  @Override
  public CacheElement getCacheElement(Serializable key)
  {
    try
    {
      CacheElement element = region.get(key);
      if (element == null)
      {
        return null;
      }
      // processGet runs only for elements that exist. A processor failure is returned as null,
      // just like a miss.
      cacheProcessor.processGet(element);
      return element;
    }
    catch (CacheException e)
    {
      LOG.error("Could not retrieve " + key + " from cache " + cacheProcessor,
          e);
    }
    return null;
  }

  /**
   * Remove an object from the cache and ensure cascading deletion of all
   * referenced objects.
   * 
   * @param key
   *          The object key
   */
  @Override
  public void remove(Serializable key)
  {
    CacheElement element = region.get(key);
    try
    {
      // processRemove runs with cascading on, even when the key is absent and element is null. The
      // region entry goes only if the element exists and the processor did not throw.
      cacheProcessor.processRemove(element, true);
      if (element != null)
      {
        region.remove(element.getKey());
      }
    }
    catch (CacheException e)
    {
      LOG.error("Could not remove element by key: " + key, e);
    }
  }

  public void removeInternal(CacheElement element)
  {
    try
    {
      // Non-cascading. The region keeps the element unless the processor returns true.
      if (cacheProcessor.processRemove(element, false))
      {
        region.remove(element.getKey());
      }
    }
    catch (CacheException e)
    {
      LOG.error("Could not remove element " + element.getKey(), e);
    }
  }

  /**
   * Clears the full cache for the region being managed by this CacheController.
   */
  @Override
  public void flush()
  {
    LOG.debug("Flushing full region [" + region + "] ");
    Set keys = region.getKeys(); // Get keys in this region.
    // The keys are copied first because remove changes the region's key set during the loop.
    Object[] keyArray = keys.toArray();

    for (Object keyObject : keyArray)
    {
      remove((Serializable) keyObject);
    }
  }

  /**
   * Returns the Region being managed by this CacheController.
   * 
   * @return The Region managed by this CacheController.
   */
  Region getRegion()
  {
    return region;
  }

  /**
   * Set up a dependency between two Cache items.
   * 
   * @param dependentKey
   *          The key for the dependent object
   * @param regionPath
   *          The region path of the object which the dependent object depends
   *          on
   * @param dependsOnKey
   *          The object which the dependent object depends on
   */
  @Override
  public void addDependency(Serializable dependentKey, String regionPath,
      Serializable dependsOnKey)
  {
    // dependentKey == slave, dependOnKey = master.

    CacheElement slave = region.ensureElement(dependentKey);
    Region dependsOnRegion = RegionRegistry.getInstance().getRegion(regionPath);
    CacheElement element = dependsOnRegion.get(dependsOnKey);
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Adding a dependency from Object [" + dependsOnKey
          + "] in Region [" + dependsOnRegion + "] to Object [" + dependentKey
          + "] in Region [" + region + "]");
    }
    // If the master is not cached yet, a placeholder with a null value holds the dependency until
    // the real value is put.
    if (element != null)
    {
      // element found in region then add slave to it.
      element.addReference(slave, region, dependentKey);
    }
    else
    // create place holder for master element and add slave to it and add master
    // into the region.
    {
      CacheElement newElement = new CacheElement(dependsOnKey, null);
      newElement.setPlaceHolder(true);
      newElement.addReference(slave, region, dependentKey);
      dependsOnRegion.put(dependsOnKey, newElement);
    }
  }

  /**
   * Make the region managed by this CacheController depend on another region.
   * 
   * @param regionPath
   *          The region path of the region which this region depends on
   */
  @Override
  public void addDependency(String regionPath)
  {
    LOG.debug("Adding a dependency from Region [" + regionPath
        + "] on Region [" + region + "]");
    Region dependsOnRegion = CacheFactory.getInstance().getRegionRegistry()
        .getRegion(regionPath);
    dependsOnRegion.addReference(region);
  }

  /**
   * Set the Region for this CacheController.
   * 
   * @param theRegion
   *          The Region to manage
   */
  void reconfigure(Region theRegion)
  {
    region = theRegion;
    // Replacing the region also replaces the processor, so both always belong to the same region.
    cacheProcessor = CacheFactory.createCache(region);
  }
}
