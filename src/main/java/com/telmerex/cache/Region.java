package com.telmerex.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents a region that holds cache elements, and can have zero, one or more child regions. The Region is also
 * the basic unit of caching. Each region has its own controller, created together with the region.
 */
public class Region
{
  /**
   * Character for seperating regions in the hierarychy.
   */
  public static final String SEPARATOR = "/";

  private String                       name         = null;
  private Region                       parent       = null;
  /**
   * Lookups through getChild take no lock; only ensureChild and addChild serialize creation, on
   * this map's monitor.
   */
  private final Map<String, Region>    children     = new ConcurrentHashMap<>();
  private final List<Region>           references   = new ArrayList<>();
  /**
   * Snapshot of references handed out by getReferences. It is rebuilt lazily and dropped whenever
   * addReference changes the list, always under the references lock.
   */
  private List<Region>                 iterationCopy = null;

  private final Map<Serializable, CacheElement> map = new ConcurrentHashMap<>();
  private CacheController              controller   = null;

  /**
   * Creates a new region with the given name and parent.
   *
   * @param name the name of the region.
   * @param parent the region's parent.
   */
  public Region(final String name, final Region parent)
  {
    this.name = name;
    this.parent = parent;
    controller = new CacheController(this);
  }

  /**
   * Adds a child to this region. If a child region with the same name exists,
   * the existing region is used.
   *
   * @param theChild
   *          the child region
   */
  public void addChild(final Region theChild)
  {
	    // The first region registered under a name wins. A later region with the same name is
	    // ignored, and the parent of theChild is not changed.
	    // Under the lock that ensureChild holds, so it cannot replace this region between its
	    // lookup and its put.
	    synchronized (children)
	    {
	      children.putIfAbsent(theChild.getName(), theChild);
	    }
  }

  /**
   * Ensures that a child with the given name for this region exists.
   *
   * @param theName the name of the child to look for or create.
   * @return the child region.
   */
  protected Region ensureChild(final String theName)
  {
    // Makes check-then-create atomic, so concurrent callers asking for the same name get the same
    // Region instance.
    synchronized (children)
    {
      Region result = children.get(theName);
      if (result == null)
      {
        result = new Region(theName, this);
        children.put(theName, result);
      }
      return result;
    }
  }

  /**
   * Returns the child with the given name.
   *
   * @param theName
   *          the name of the child region.
   * @return
   *          the child region.
   */
  public Region getChild(final String theName)
  {
    return children.get(theName);
  }

  /**
   * Returns the name of this region.
   *
   * @return the region's name
   */
  public String getName()
  {
    return name;
  }

  /**
   * Returns the full hierarchy path of this region, starting from the root (name will be an empty string).
   *
   * @return  the path of this region.
   */
  public String getPath()
  {
    // The root has a null parent and an empty name, so a child "a" with child "b" has path "/a/b".
    if (parent != null)
    {
      return parent.getPath() + SEPARATOR + name;
    }
    else
    {
      return name;
    }
  }

  /**
   * Adds a region to the list of dependent regions. These regions should also be notified of events on this region.
   *
   * @param dependentRegion
   *          a region that is dependent on this region.
   */
  public void addReference(Region dependentRegion)
  {
    synchronized (references)
    {
      if (!references.contains(dependentRegion))
      {
        references.add(dependentRegion);
        // re-initialise iteration copy to allows for thread-safe access
        iterationCopy = null;
      }
    }
  }

  /**
   * Return true if at least one references exist.
   *
   * @return  true if at least one references exist, false otherwise.
   */
  public boolean hasReferences()
  {
    synchronized (references)
    {
      return !references.isEmpty();
    }
  }

  /**
   * Gets the references.
   *
   * @return the references if at least one exists, otherwise null.
   */
  public Iterator getReferences()
  {
    synchronized (references)
    {
      // in case not initialized - do the copy
      if (iterationCopy == null)
      { // re-initialise iteration copy to allows for thread-safe access
        // Callers iterate this copy outside the lock, so a concurrent addReference cannot disturb
        // an iteration in progress.
        iterationCopy = Collections.unmodifiableList(new ArrayList<>(references));
      }
      // Gives null rather than an empty iterator when there are no references, so callers must
      // check for null.
      return iterationCopy.isEmpty() ? null : iterationCopy.iterator();
    }
  }

  /**
   * Returns the cache controller for this region.
   * @return   the cache controller for this region.
   * @see CacheController
   */
  public CacheController getController()
  {
    return controller;
  }


  CacheElement get(final Serializable key)
  {
    return map.get(key);
  }

  void put(final Serializable key, final CacheElement value)
  {
    map.put(key, value);
  }

  /**
   * Stores a value under the given key, creating a new cache element or updating the existing one.
   *
   * @param key
   *          the key identifying the element.
   * @param value
   *          the value to store.
   * @return the cache element holding the value.
   */
	CacheElement putOrUpdate(Serializable key, Object value) {
		// Makes get-then-put atomic against ensureElement, so one key never gets two elements
		// through these methods. The plain put and remove calls do not take this lock.
		synchronized (map) {
			CacheElement result = map.get(key);
			if (result == null) {
				result = new CacheElement(key, value);
				map.put(key, result);
			} else {
				result.setValue(value);
			}
			return result;
		}
	}

  CacheElement ensureElement(Serializable key)
  {
    synchronized(map)
    {
      CacheElement result = map.get(key);
      if (result == null)
      {
        // Placeholder element with a null value, filled in later by the caller.
        result = new CacheElement(key, null);
        map.put(key, result);
      }
      return result;
    }
  }

  void remove(Serializable key)
  {
    map.remove(key);
  }

  Set getKeys()
  {
    // Live view of the concurrent map. Iterating it sees concurrent changes and never throws
    // ConcurrentModificationException.
    return map.keySet();
  }

  /**
   * Gets the number of cache elements in this region.
   *
   * @return  the number of elements in this region.
   */
  int getSize()
  {
    return map.size();
  }

  /**
   * Flushes the entire region through its controller.
   *
   * @throws CacheException if an error occurred during the operation.
   */
  public void flush() throws CacheException
  {
    controller.flush();
  }

  /**
   * Gets the readable form of this region.
   *
   * @return  this region's path.
   */
  @Override
  public String toString()
  {
    return getPath();
  }

  /**
   * Reconfigure this region's controller, and those of all subregions.
   */
  public void reconfigure()
  {
    // Depth-first: this region's controller is reconfigured before any child, then the whole
    // subtree follows.
    controller.reconfigure(this);
    for (Region childRegion : children.values())
    {
        childRegion.reconfigure();
    }
  }
}
