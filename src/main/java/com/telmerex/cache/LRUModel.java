package com.telmerex.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LRU model - size counters and a queue of cached elements.
 */
public class LRUModel
{
    /** Logger. */
    private static final Logger LOG = LoggerFactory.getLogger(LRUModel.class);

    /** Default list size. */
    public static final int DEFAULT_LIST_SIZE = 128;

    /** List size. */
    private AtomicInteger size = new AtomicInteger();

    /** Max list size. */
    private AtomicInteger maxSize = new AtomicInteger(DEFAULT_LIST_SIZE);

    /** Mem size. */
    private AtomicLong memSize = new AtomicLong();

    /** Max mem size. */
    private AtomicLong maxMemSize = new AtomicLong();

    /** List of elements. */
    private Queue<CacheElement> cachedElements = new ConcurrentLinkedQueue<>();

    /**
     * Both limits are stored as given. Nothing in this class enforces them or rejects negative
     * values.
     */
    public LRUModel(int maxSize, long maxMemSize)
    {
        this.maxSize.set(maxSize);
        this.maxMemSize.set(maxMemSize);
    }

    /**
     * The default limits are 128 elements and a memory limit of 0.
     */
    public LRUModel()
    {
        this.maxSize.set(DEFAULT_LIST_SIZE);
        this.maxMemSize.set(0L);
    }

    /**
     * Gets the list size.
     *
     * @return list size
     */
    public int getSize()
    {
        return this.size.get();
    }

    /**
     * Sets the list size.
     *
     * @param size list size
     */
    public void setSize(int size)
    {
        // Only the counter is overwritten and the queue is left alone. Callers must keep the count
        // in step with the queue.
        this.size.set(size);
    }

    /**
     * Increments the list size by specified amount.
     *
     * @param amount how much to increase size by.
     */
    public void incrementSize(int amount)
    {
        changeSize(amount, true);
    }

    /**
     * Decrements the list size by specified amount.
     *
     * @param amount how much to decrease size by
     */
    public void decrementSize(int amount)
    {
        changeSize(amount, false);
    }

    /**
     * Updates listSize
     * @param amount is the value.
     * @param increment
     *            if true increses size else decreases
     */
    private void changeSize(int amount, boolean increment)
    {
        if (increment)
        {
            this.size.addAndGet(amount);
        }
        else
        {
            // A negative amount makes the size grow. Nothing keeps the counter at or above zero.
            this.size.addAndGet(-amount);
        }
    }
    
    /**
     * Gets the mem size.
     *
     * @return the mem size
     */
    public long getMemSize()
    {
        return this.memSize.get();
    }

    /**
     * Sets the mem size.
     *
     * @param memSize the mem size
     */
    public void setMemSize(long memSize)
    {
        this.memSize.set(memSize);
    }

    /**
     * Increments the mem size by amount.
     *
     * @param amount amount the amount to increment mem size by.
     */
    public void incrementMemSize(long amount)
    {
        changeMemSize(amount, true);
    }

    /**
     * Decrements the mem size by amount.
     *
     * @param amount the amount
     */
    public void decrementMemSize(long amount)
    {
        changeMemSize(amount, false);
    }

    /**
     * Updates memSize
     * @param amount is the value.
     * @param increment
     *            if true increment, else decrement.
     */
    public void changeMemSize(long amount, boolean increment)
    {
        if (increment)
        {
            this.memSize.addAndGet(amount);
        }
        else
        {
            this.memSize.addAndGet(-amount);
        }
    }

    /**
     * Gets the max size.
     * @return the max size
     */
    public int getMaxSize()
    {
        return this.maxSize.get();
    }

    /**
     * Gets the max mem size.
     * @return the max mem size
     */
    public long getMaxMemSize()
    {
        return this.maxMemSize.get();
    }

    /**
     * Sets the max size.
     * @param maxSize the max size
     */
    public void setMaxSize(int maxSize)
    {
        this.maxSize.set(maxSize);
    }

    /**
     * Sets the max mem size.
     * @param maxMemSize the max mem size
     */
    public void setMaxMemSize(long maxMemSize)
    {
        this.maxMemSize.set(maxMemSize);
    }

    /**
     * Neither size nor memSize is changed here or in addCacheElement, so callers adjust both
     * counters alongside every add and remove. Removal matches by equals and scans the whole
     * queue.
     */
    public boolean removeCacheElement(CacheElement element)
    {
        return this.cachedElements.remove(element);
    }

    public void addCacheElement(CacheElement element)
    {
        this.cachedElements.add(element);
    }

    public Iterator<CacheElement> iterator()
    {
        // This iterates over a copy. Removing through the iterator does not touch the queue, and
        // changes made after this call are not seen.
        return getWeakListCopy().iterator();
    }

    public List<CacheElement> getWeakListCopy()
    {
        return new ArrayList<>(this.cachedElements);
    }


    /**
     * Debug checking of cache size.
     * @return true if cache size is valid
     */
    public boolean validateCacheSize()
    {
        int calcSize = 0;
        long calcMemSize = 0;
        // Elements are counted from a snapshot, but the counters are read afterwards. The result
        // is only reliable when no other thread changes the model during the check.
        for (CacheElement element : getWeakListCopy())
        {
            calcSize++;
            calcMemSize += element.getObjectSize();
        }
        boolean valid = true;
        LOG.debug("LRUModel: listSize = " + this.size.get()
                + "  memSize = " + this.memSize.get());
        if (calcSize != this.size.get())
        {
            LOG.debug("LRUModel inconsistency: calculated listSize = " + calcSize);
            valid = false;
        }
        if (calcMemSize != this.memSize.get())
        {
            LOG.debug("LRUModel inconsistency: calculated memSize = " + calcMemSize);
            valid = false;
        }
        return valid;
    }
}
