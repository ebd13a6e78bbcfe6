package com.telmerex.cache;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DependencyTracker class is responsible for flushing all regions which depend from
 * the one being flushed.
 *
 */
public class DependencyTracker extends CacheProcessorDecorator {

  /**
   * The logger.
   */
  private static final Logger LOG = LoggerFactory.getLogger(DependencyTracker.class);


  /**
   * Constructor, initializes the decorator instance.
   *
   * @param cache  The cache processor to delegate to
   * @param region The region to be managed
   */
  public DependencyTracker(CacheProcessor cache, Region region) {
    super(cache, region);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Creating a dependency tracker for region " + region);
    }
  }

  /**
   * Puts an element data to a cache.
   *
   * @param element The cache element instance
   * @throws CacheException In case of an event processing exception.
   */
  @Override
  public void processPut(CacheElement element) throws CacheException {
    getCache().processPut(element);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean processRemove(CacheElement element, boolean force) throws CacheException {
    // Forced removal works in a fixed order: dependent regions are flushed, then dependent objects
    // are removed, then the element itself. The inner result is returned.
    if (force) {
      flushDependentRegions(getRegion(), element);
      removeDependentObjects(element);
      return getCache().processRemove(element, true);
    }
    // Here the inner result is ignored, and the answer depends only on whether the element still
    // has references.
    getCache().processRemove(element, false);
    // return true for null element, as it is not in cache and therefore will be evicted
    return element == null || !element.hasReferences();
  }

  /**
   * Depth first: a region's own dependents are flushed before the region. A CacheException ends
   * the loop for this region only, while the caller's loop goes on with its next region.
   */
  private void flushDependentRegions(Region currentRegion, CacheElement element) {
    try {
      // get dependent regions for currentRegion
      Iterator iterator = currentRegion.getReferences();
      if (iterator != null) {
        // while there is a dependent region
        while (iterator.hasNext()) {
          // get next region to be flushed
          Region nextRegion = (Region) iterator.next();
          LOG.debug("[" + currentRegion + "] Flushing dependent region [" + nextRegion + "] by event " + (element == null ? " null " : element.getKey()));
          // flush dependent regions for next region
          flushDependentRegions(nextRegion, element);
          // flush next region itself
          nextRegion.flush();
        }
      }
    } catch (CacheException e) {
      LOG.warn("Could not flush referred region " + currentRegion.getName(), e);
    }
  }

  private void removeDependentObjects(CacheElement currentElement) {
    if (currentElement != null) {
      // get dependent objects for current element
      Iterator iterator = currentElement.getReferences();
      if (iterator != null) {
        // The references are cleared after the iterator is taken and before the dependent removals
        // run.
        currentElement.clearReferences();
        // while there is a dependent object
        while (iterator.hasNext()) {
          // get next reference to be flushed
          CacheElement.Reference reference = (CacheElement.Reference) iterator.next();
          if (reference != null) {
            CacheController nextController = reference.getRegion().getController();
            // The removal goes through the dependent region's own controller, not through this
            // decorator chain.
            nextController.remove(reference.getKey());
          }
        }
      }
    }
  }
}
