package com.telmerex.cache;

import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for holding a Cache object and its dependencies in communication with
 * a Region.
 */
public class CacheElement implements ObjectSizeProvider,
    Comparable<CacheElement>
{
  private static final Logger LOG = LoggerFactory
      .getLogger(CacheElement.class);

  private static final int MILLIS_PER_SECOND = 1000;
  private static final int HASH_CODE_MULTIPLE = 39;

  // this is the approximations of the number of references and integers in this
  // calculation, it is not accurate and is used as a fudge factor.
  private static final int REFERENCES_TOTAL = 7;
  private static final int LONG_TOTAL = 4;
  private static final int BOOLEAN_TOTAL = 4;
  private static final int INTEGERS_TOTAL = 2;
  private static final double CAPACITY_FACTOR = 1.5;
  /*
   * This is to add the fudge factor for a map, this is the assumption of the
   * number of object references in a map object.
   */
  private static final int REFERENCES_TOTAL_IN_MAP = 5;

  private final Serializable key;
  private Object value;
  /**
   * oldSize keeps the size as it was at the last resetSize; updated marks that this snapshot has
   * been taken.
   */
  private volatile int curSize;
  private volatile int oldSize;
  private volatile boolean updated;

  /**
   * A placeholder flag to mark buckets as place holders.
   */
  private volatile boolean placeHolder;

  /**
   * The objects dependent on this cache element.
   */
  private Map references = null;

  private volatile CacheElement previous = null;
  private volatile CacheElement next = null;
  /**
   * -1 means unset. The element stays eternal until setMaxLifeTime or setIdleTime is called.
   */
  private volatile long maxLife = -1;
  private volatile long idle = -1;
  private long creationTime = 0L;
  private volatile long lastAccessTime = 0L;
  private AtomicLong usages = new AtomicLong();
  private volatile boolean eternal = true;
  private volatile boolean newElement = true;
  private volatile Region region;

  /**
   * The constructor for this class.
   * 
   * @param key
   *          The key of the element
   * @param value
   *          The value of the element
   */
  public CacheElement(final Serializable key, final Object value)
  {
    this.key = key;
    this.updated = false;
    // A null value marks the element as a placeholder. curSize already includes the key.
    setValue(value);
    this.newElement = true;
  }

  /**
   * Approximates the memory size of the given object; collections are summed
   * per item, sets and maps are estimated from their number of entries.
   */
  int calcSize(final Object input)
  {
    if (null == input)
    {
      return 0;
    }

    if (input instanceof String)
    {
      return ObjectSize.sizeofString((String) input);
    }

    if (input instanceof Integer)
    {
      // Byte counts: Integer 4, Float 4, Double 8 (Long.SIZE has the same width).
      return Integer.SIZE / Byte.SIZE;
    }

    if (input instanceof Double)
    {
      return Long.SIZE / Byte.SIZE;
    }

    if (input instanceof Float)
    {
      return Float.SIZE / Byte.SIZE;
    }

    // Checked before Set, Map and Collection, so an object's own size estimate always takes
    // precedence.
    if (input instanceof ObjectSizeProvider)
    {
      return ((ObjectSizeProvider) input).getObjectSize();
    }

    // Set comes before Collection, so set items are never summed one by one. Sets and maps are
    // sized from their entry count only, e.g. 10 entries give 40 * 10 * 1.5 = 600.
    if (input instanceof Set)
    {
      return (int) (40 * ((Set) input).size() * CAPACITY_FACTOR);
    }

    if (input instanceof Map)
    {
      return (int) (40 * ((Map) input).size() * CAPACITY_FACTOR);
    }

    if (input instanceof Collection)
    {
      int result = 0;
      for (final Object item : (Collection) input)
      {
        result += calcSize(item);
      }
      return result;
    }

    // fallback to shallow size for all unknown objects.
    return Long.SIZE / Byte.SIZE;

  }

  int calculateSize()
  {
    // fixed base size of the element itself
    int size = 80;
    size += calcSize(key);
    if (value != null)
    {
      size += calcSize(value);
    }
    return size;
  }

  @Override
  public int getObjectSize()
  {
    // Never reports a negative size.
    return Math.max(curSize, 0);
  }

  int getOldObjectSize()
  {
    return Math.max(oldSize, 0);
  }

  boolean isUpdated()
  {
    return updated;
  }

  /**
   * Indicates that the CacheElement is just a place holder. Place holders are
   * placed in the cache when some other object has a dependency on a
   * non-existent object.
   */
  public boolean isPlaceHolder()
  {
    return this.placeHolder;
  }

  void setPlaceHolder(final boolean placeHolder)
  {
    this.placeHolder = placeHolder;
  }

  void resetSize()
  {
    // The current size becomes the baseline, and the next setValue takes a fresh snapshot.
    this.oldSize = this.curSize;
    this.updated = false;
  }

  /**
   * Set the value for this element.
   * 
   * @param theValue
   *          The value to set
   */
  public void setValue(final Object theValue)
  {
    if (theValue == null)
    {
      // setValue never clears this flag; only setPlaceHolder(false) does.
      this.setPlaceHolder(true);
    }
    this.value = theValue;
    // Only the first update since the last reset records oldSize. Example: at 100 bytes, setting
    // values of 150 and then 200 leaves oldSize 100 and curSize 200.
    if (!this.updated)
    {
      this.oldSize = this.curSize;
      this.updated = true;
    }
    this.curSize = calculateSize();
  }

  /**
   * Get the value for this element.
   * 
   * @return The value
   */
  public Object getValue()
  {
    return this.value;
  }

  /**
   * Get the key for this element.
   * 
   * @return The key
   */
  public Serializable getKey()
  {
    return this.key;
  }

  protected synchronized void setRegion(final Region theRegion)
  {
    this.region = theRegion;
  }

  protected synchronized Region getRegion()
  {
    return this.region;
  }

  /**
   * Add a reference to a new dependent object.
   * 
   * @param referringElement
   *          The CacheElement of the referenced object
   * @param theRegion
   *          The Region of the referenced object
   * @param theKey
   *          The key of the referenced object
   */
  public synchronized void addReference(
      final CacheElement referringElement, final Region theRegion,
      final Serializable theKey)
  {
    if (this.references == null)
    {
      // Weak keys: a dependent element does not stay reachable through this map, and its entry
      // disappears once it is collected.
      this.references = new WeakHashMap<>();
    }
    this.references.put(referringElement, new Reference(theRegion, theKey));
  }

  /**
   * Check if this element has dependencies.
   * 
   * @return <code>true</code> if it has dependencies
   */
  public synchronized boolean hasReferences()
  {
    return ((this.references != null) && !this.references.isEmpty());
  }

  /**
   * Get the references to this element.
   * 
   * @return The references
   */
  public synchronized Iterator getReferences()
  {
    if (this.references == null)
    {
      // null when no reference was ever added. Otherwise the iterator runs over a copy, so later
      // addReference calls do not affect it.
      return null;
    }

    final List copy = new ArrayList(this.references.values());
    return Collections.unmodifiableList(copy).iterator();
  }

  /**
   * Remove all references on this element - which disconnects this element from
   * all its dependences.
   */
  public synchronized void clearReferences()
  {
    // The next addReference starts a new map.
    this.references = null;
  }

  /**
   * Set the maximum lifetime for this element.
   * 
   * @param maxLifeTime
   *          The maximum lifetime, in seconds
   */
  public synchronized void setMaxLifeTime(final long maxLifeTime)
  {
    this.maxLife = maxLifeTime;
    this.eternal = false;
  }

  /**
   * Get the maximum lifetime for this element.
   * 
   * @return The maximum lifetime
   */
  public synchronized long getMaxLifeTime()
  {
    return this.maxLife;
  }

  /**
   * Set the time this element may have no activity.
   * 
   * @param idleTime
   *          The idle time
   */
  public synchronized void setIdleTime(final long idleTime)
  {
    this.idle = idleTime;
    this.eternal = false;
  }

  /**
   * The creation time of this element.
   * 
   * @return The creation time
   */
  public synchronized long getCreationTime()
  {
    return this.creationTime;
  }

  /**
   * Set the creation time to now.
   */
  public synchronized void setCreateTime()
  {
    this.creationTime = System.currentTimeMillis();
  }

  /**
   * Get the idle time for this element
   * 
   * @return The idle time
   */
  public synchronized long getIdleTime()
  {
    return this.idle;
  }

  /**
   * Get the time for this element to live.
   * 
   * @return The time to live
   */
  public long getTimeToLive()
  {
    final long now = System.currentTimeMillis();
    // maxLife is in seconds and times are in milliseconds. Example: created at T, maxLife 60, now
    // T+45000 gives 15000. A negative result means expired, and the unset value -1 always gives a
    // negative result.
    return getCreationTime() + this.getMaxLifeTime() * MILLIS_PER_SECOND - now;
  }

  /**
   * The time of the last access to this element.
   * 
   * @return The last access time
   */
  public synchronized long getLastAccessTime()
  {
    return this.lastAccessTime;
  }

  /**
   * Set the last access time to now.
   */
  public synchronized void setLastAccessTimeNow()
  {
    this.lastAccessTime = System.currentTimeMillis();
  }

  /**
   * Check if this element will expire.
   * 
   * @return The eternal setting.
   */
  public boolean getIsEternal()
  {
    return this.eternal;
  }

  /**
   * Set the eternal flag.
   * 
   * @param isEternal
   *          The flag to set.
   */
  public void setIsEternal(final boolean isEternal)
  {
    this.eternal = isEternal;
  }

  /**
   * Get the previous element.
   * 
   * @return The previous element.
   */
  public CacheElement getPrevious()
  {
    return this.previous;
  }

  /**
   * Set the previous element.
   * 
   * @param previous
   *          The previous to set
   */
  public void setPrevious(final CacheElement previous)
  {
    this.previous = previous;
  }

  /**
   * Get the next element.
   * 
   * @return The next element
   */
  public CacheElement getNext()
  {
    return this.next;
  }

  /**
   * Set the next element.
   * 
   * @param next
   *          The next element to set
   */
  public void setNext(final CacheElement next)
  {
    this.next = next;
  }

  /**
   * Check if this element is new.
   * 
   * @return <code>true</code> if it is new
   */
  public boolean isNewElement()
  {
    return this.newElement;
  }

  /**
   * Set the new element flag.
   * 
   * @param newElement
   *          The new element flag
   */
  public void setNewElement(final boolean newElement)
  {
    this.newElement = newElement;
  }

  @Override
  public int hashCode()
  {
    // A null key makes this throw a NullPointerException.
    return this.key.hashCode();
  }

  @Override
  public boolean equals(final Object obj)
  {
    // Each element stands for one key in one region, so only the same instance is equal. This is
    // also how the WeakHashMap of references tells dependents apart.
    return obj == this;
  }

  @Override
  public String toString()
  {
    return "[CacheElement key=" + this.key + ", value=" + this.value + "]";
  }

  @Override
  public int compareTo(final CacheElement o)
  {
    // Orders by last access time ascending, so the least recently accessed element sorts first.
    return Long.compare(this.getLastAccessTime(), o.getLastAccessTime());
  }

  /**
   * Identifies a dependent object by its Region and key.
   */
  public static class Reference
  {
    private Region region;
    private Serializable key;
    private int hashCode;

    /**
     * The constructor for the class.
     * 
     * @param region
     *          The Region of the referenced object
     * @param key
     *          The key of the referenced object
     */
    public Reference(final Region region, final Serializable key)
    {
      this.region = region;
      this.key = key;
      // Computed once from the key hash plus 39 times the region hash; a null part adds 0.
      this.hashCode = 0;
      if (key != null)
      {
        this.hashCode += key.hashCode();
      }
      if (region != null)
      {
        this.hashCode += region.hashCode() * HASH_CODE_MULTIPLE;
      }
    }

    @Override
    public int hashCode()
    {
      return this.hashCode;
    }

    @Override
    public boolean equals(final Object obj)
    {
      if (obj instanceof Reference)
      {
        final Reference otherReference = (Reference) obj;
        // Null-safe: two null keys or two null regions count as equal.
        return compareObjects(this.key, otherReference.key)
            && compareObjects(this.region, otherReference.region);
      }
      else
      {
        return false;
      }
    }

    private boolean compareObjects(final Object object1,
        final Object object2)
    {
      if (object1 == null)
      {
        return object2 == null;
      }
      else
      {
        return object1.equals(object2);
      }
    }

    /**
     * Get the region.
     * 
     * @return The region
     */
    public Region getRegion()
    {
      return this.region;
    }

    /**
     * Get the key.
     * 
     * @return The key
     */
    public Serializable getKey()
    {
      return this.key;
    }
  }

  /**
   * Returns the number of times element has been used.
   */
  public long getUsages()
  {
    return usages.get();
  }

  /**
   * Increment number of elements usages.
   */
  public void incrementUsages()
  {
    this.usages.incrementAndGet();
  }
}
