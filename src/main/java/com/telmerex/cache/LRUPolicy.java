package com.telmerex.cache;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache policy using last recently used algorithm for expiring objects.
 *
 * The LRU policy looks for the following configuration parameters:
 * <ul>
 * <li>Size - maximum cache size (in objects).
 * <li>MemSize - maximum memory size (in K, M or G)
 * <li>RegionSize:RegionName - size of the specific region
 * <li>RegionMemSize:RegionName - memory size of the specific region
 * </ul>
 *
 * Example:
 *   &lt;Cache&gt;
 *      &lt;DefaultPolicy&gt;com.telmerex.cache.LRUPolicy&lt;/DefaultPolicy&gt;
 *      &lt;Parameter name="Size"&gt;1024&lt;/Parameter&gt;
 *      &lt;Parameter name="MemSize"&gt;10M&lt;/Parameter&gt;
 *   &lt;/Cache&gt;
 *
 * Should you wish to override default size values ensure that size limit
 * has been set as attribute of the region
 * Example:
 *   &lt;Region name="TopicSpecificationCache"&gt;
 *      &lt;Policy&gt;com.telmerex.cache.LRUPolicy&lt;/Policy&gt;
 *      &lt;Parameter name="RegionSize:TopicSpecificationCache"&gt;64&lt;/Parameter&gt;
 *   &lt;/Region&gt;
 */
public class LRUPolicy extends Policy implements CacheProcessor, Configurable
{
    /** Logger. */
    private static final Logger LOG = LoggerFactory.getLogger(LRUPolicy.class);

    /** Cache size. */
    public static final String CONFIG_SIZE = "Size";

    /** Memory size parameter. */
    private static final String CONFIG_MEM_SIZE = "MemSize";

    /** Local list size prefix. */
    private static final String REGION_LIST_SIZE_PREFIX = "RegionSize:";

    /** Prefix for setting region memory size parameters. */
    private static final String REGION_MEM_SIZE_PREFIX = "RegionMemSize:";

    /** Default LRU list size. */
    private static final int DEFAULT_LIST_SIZE = 128;

    /** Fraction of overall cache memory from which it is considered that object is too large to be cached */
    private static final double LARGE_OBJECT_FACTOR = 0.1;

    /** Bytes in 1K. */
    private static final int KILO = 1024;

    /**
     * Gets the LRU model used by this policy.
     *
     * @return the LRU model
     */
    public LRUModel getLruModel()
    {
        // Inside this file the name LRUModel means the nested class below. It shadows the
        // top-level com.telmerex.cache.LRUModel of the same package.
        return this.lruModel;
    }

    /**
     * LRU cache model: a doubly linked list of cache elements.
     */
    static class LRUModel
    {
        /** First element in the list . */
        private volatile CacheElement first = null;

        /** Last element in the list. */
        private volatile CacheElement last = null;

        /** List size. */
        private AtomicInteger size = new AtomicInteger();

        /** Max list size. */
        private AtomicInteger maxSize = new AtomicInteger(DEFAULT_LIST_SIZE);

        /** Mem size. */
        private AtomicLong memSize = new AtomicLong();

        /** Max mem size. */
        private AtomicLong maxMemSize = new AtomicLong();

        /**
         * Debug checking of cache size.
         * @return true if cache size is valid
         */
        public boolean validateCacheSize()
        {
            // This follows next links from first, so it checks the linked chain itself against
            // both counters. processPut runs it only when debug logging is on.
            int calcSize = 0;
            long calcMemSize = 0;
            for (CacheElement element = first; element != null; element = element.getNext())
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

        /**
         * Gets the first.
         *
         * @return the first
         */
        CacheElement getFirst()
        {
            return this.first;
        }

        /**
         * Gets the last.
         *
         * @return the last
         */
        CacheElement getLast()
        {
            return this.last;
        }
    }

    /** LRU model for the global LRU Policy. */
    private static AtomicReference<LRUModel> globalLRUModel = new AtomicReference<LRUModel>();

    /** LRU model for the specific instance of the policy. */
    private volatile LRUModel lruModel = globalLRUModel.get();

    static
    {
        // This one model is shared by every policy instance that has no region-specific limits. It
        // is set during class initialisation, before any instance exists, so the lruModel field
        // initialiser never reads null.
        globalLRUModel.set(new LRUModel());
    }

    /**
     * Creates the LRU policy for the cache region.
     *
     * @param region cache region
     */
    public LRUPolicy(Region region)
    {
        super(region);
        LOG.info("Creating LRU Policy for region " + region);
    }

    //~--------------------------------------------------------------------------------------------------------------
    /** Gets the current memory size of the model. */
    long getMemSize()
    {
        return this.lruModel.memSize.get();
    }

    /** Gets the maximum memory size of the model. */
    long getMaxMemSize()
    {
        return this.lruModel.maxMemSize.get();
    }

    /** {@inheritDoc} */
    @Override
    public void processPut(CacheElement element)
    {
        // An element counts as new only when it has no links and is not the head. The head of a
        // one-element list also has no links, which is why first != element is tested.
        if (this.lruModel.first != element && element.getNext() == null && element.getPrevious() == null)
        {
            int size = element.getObjectSize();
            // A limit of 0 means no memory limit. With MemSize 10M (10485760 bytes), any object
            // larger than 1048576 bytes becomes a placeholder and is neither listed nor counted.
            if (this.lruModel.maxMemSize.get() != 0 && size > LARGE_OBJECT_FACTOR * this.lruModel.maxMemSize.get())
            {
                LOG.debug("Object with size " + size + " is too large to cache");
                element.setValue(null);
                element.setPlaceHolder(true);
                return;
            }
            // addFirst also records this region on the element. The eviction loops below use that
            // region to remove it.
            addFirst(element); // element is not in the list; add
            this.lruModel.size.incrementAndGet();
            this.lruModel.memSize.addAndGet(size);
            // memSize is later reduced by getOldObjectSize(), both on update and on removal. That
            // is why resetSize() follows every credit to memSize.
            element.resetSize();
        }
        else
        {
            makeFirst(element);
            if (element.isUpdated())
            {
                // Only the change in size is applied. For example, growing from 300 to 500 bytes
                // adds 200.
                this.lruModel.memSize.addAndGet(element.getObjectSize() - element.getOldObjectSize());
                element.resetSize();
            }
        }
        if (LOG.isDebugEnabled())
        {
            this.lruModel.validateCacheSize();
        }

        // check list size
        if (this.lruModel.maxSize.get() != 0 && this.lruModel.size.get() > this.lruModel.maxSize.get())
        {
            // A maxSize of 0 means no count limit. The number of excess elements is computed once,
            // and each pass asks the current tail's own region controller to remove it. With a
            // shared model that tail may belong to a different region.
            LOG.debug("LRUPolicy.processPut: maximum list size exceeded");
            for (int i = this.lruModel.size.get() - this.lruModel.maxSize.get(); i > 0; i--)
            {
                if (this.lruModel.last != null)
                {
                    Region lastElementRegion = this.lruModel.last.getRegion();
                    lastElementRegion.getController().removeInternal(this.lruModel.last);
                }
            }
            LOG.debug("LRUPolicy.processPut: reduced list size to " + this.lruModel.size.get());
        }
        // check memory usage
        if (this.lruModel.maxMemSize.get() != 0 && this.lruModel.memSize.get() > this.lruModel.maxMemSize.get())
        {
            LOG.debug("LRUPolicy.processPut: maximum memory size exceeded");
            int n = this.lruModel.size.get();
            // The loop is bounded by the element count at its start, so it ends even if removals
            // free no memory. It stops as soon as memSize is back within the limit.
            for (int i = 0; i < n && this.lruModel.memSize.get() > this.lruModel.maxMemSize.get(); i++)
            {
                if (this.lruModel.last != null)
                {
                    Region lastElementRegion = this.lruModel.last.getRegion();
                    lastElementRegion.getController().removeInternal(this.lruModel.last);
                }
            }
            LOG.debug("LRUPolicy.processPut: reduced memory size to " + this.lruModel.memSize.get());
        }
    }

    /** {@inheritDoc} */
    @Override
    public void processGet(CacheElement element)
    {
        makeFirst(element);
    }

    /** {@inheritDoc} */
    @Override
    public boolean processRemove(CacheElement element, boolean force)
    {
        if (element != null)
        {
            // The counters change only when the element was actually linked. The value is cleared
            // and the placeholder flag set either way, and the method always returns true.
            if (removeNode(element))
            {
                this.lruModel.size.decrementAndGet();
                // This uses the recorded old size, which matches what processPut credited.
                this.lruModel.memSize.addAndGet(- element.getOldObjectSize());
            }
            element.setValue(null);
            element.setPlaceHolder(true);
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void processFlush()
    {
        // Only the head, tail and counters are reset. When this policy uses the shared global
        // model, tracking is emptied for every region on that model.
        this.lruModel.first = null;
        this.lruModel.last = null;
        this.lruModel.size.set(0);
        this.lruModel.memSize.set(0);
    }

    /**
     * Removes the node.
     *
     * @param element element to remove
     *
     * @return true if the element was removed.
     */
    private boolean removeNode(CacheElement element)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Removing node with key " + element.getKey());
        }
        if (element.getNext() == null)
        {
            if (element.getPrevious() == null)
            {
                // With no links, the element is either the sole element, so head and tail are
                // cleared, or it is not in the list at all.
                if (element == this.lruModel.first && element == this.lruModel.last)
                {
                    this.lruModel.first = null;
                    this.lruModel.last = null;
                }
                else if (element != this.lruModel.first && element != this.lruModel.last)
                {
                    // The element has no links and is neither head nor tail, so it is not listed.
                    // Returning false makes processRemove leave the counters alone.
                    return false;
                }
            }
            else
            {
                // Removing the tail: its predecessor becomes the new tail.
                this.lruModel.last = element.getPrevious();
                this.lruModel.last.setNext(null);
                element.setPrevious(null);
            }
        }
        else
        {
            if (element.getPrevious() == null)
            {
                // Removing the head: its successor becomes the new head.
                this.lruModel.first = element.getNext();
                this.lruModel.first.setPrevious(null);
                element.setNext(null);
            }
            else
            {
                element.getPrevious().setNext(element.getNext());
                element.getNext().setPrevious(element.getPrevious());
                element.setPrevious(null);
                element.setNext(null);
            }
        }
        return true;
    }

    /**
     * Adds the element to the head of the list. Only for new elements!
     *
     * @param element element to add
     */
    private void addFirst(CacheElement element)
    {
        element.setRegion(getRegion());
        // A null last means the list is empty. The element then becomes both head and tail.
        if (this.lruModel.last == null)
        {
            // the list is empty
            this.lruModel.last = element;
        }
        else
        {
            this.lruModel.first.setPrevious(element);
            element.setNext(this.lruModel.first);
        }
        this.lruModel.first = element;
    }

    /**
     * Moves element to the head of the list.
     *
     * @param element element to move
     */
    public void makeFirst(CacheElement element)
    {
        // No predecessor means the element is already the head or is not listed. Either way
        // nothing moves, so processGet on an unlisted element does nothing.
        if (element.getPrevious() == null)
        {
            return;
        }
        element.getPrevious().setNext(element.getNext());
        if (element.getNext() == null)
        {
            // Moving the tail: its predecessor becomes the new tail.
            this.lruModel.last = element.getPrevious();
            this.lruModel.last.setNext(null);
        }
        else
        {
            element.getNext().setPrevious(element.getPrevious());
        }
        if (this.lruModel.first != null)
        {
            this.lruModel.first.setPrevious(element);
            element.setNext(this.lruModel.first);
        }
        element.setPrevious(null);
        this.lruModel.first = element;
    }

    /** {@inheritDoc} */
    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Configuring LRU Policy for region {}", getRegion());
        }
        // Every LRUPolicy instance reconfigures the shared global model. The limits of whichever
        // policy was configured last therefore apply to all regions that share it.
        configureGlobalLRUModel(configuration);
        String regionName = this.getRegion().getName();
        if (regionName != null)
        {
            LRUModel localModel = configureLocalLRUModel(configuration, regionName);
            // null means the region sets neither RegionSize nor RegionMemSize, so it keeps the
            // shared global model.
            if (localModel != null)
            {
                this.lruModel = localModel;
            }
        }
    }

    /**
     * Configures global LRU model.
     *
     * @param configuration configuration data
     *
     * @throws com.telmerex.configuration.ConfigurationException
     *          on configuration failure
     */
    private void configureGlobalLRUModel(Configuration configuration) throws ConfigurationException
    {
        // An absent Size reads as 0. Negative values are clamped to 0, which means no count limit.
        int listSize = configuration.getParameterValueAsInt(CONFIG_SIZE, 0);
        if (listSize < 0)
        {
            listSize = 0;
        }
        long memSize = getMemorySize(configuration, CONFIG_MEM_SIZE);
        if (memSize < 0)
        {
            memSize = 0;
        }
        // With neither limit set, the global model falls back to 128 elements, so it is never left
        // unbounded.
        if (listSize == 0 && memSize == 0)
        {
            listSize = DEFAULT_LIST_SIZE;
        }
        if (globalLRUModel.get().maxSize.get() != listSize || globalLRUModel.get().maxMemSize.get() != memSize)
        {
            globalLRUModel.get().maxSize.set(listSize);
            globalLRUModel.get().maxMemSize.set(memSize);
            if (LOG.isDebugEnabled())
            {
                LOG.debug("List size of global LRU Policy = " + listSize);
                // This uses integer division, so 1500 bytes is logged as 1K.
                LOG.debug("Memory size of global LRU Policy = " + memSize / KILO + "K");
            }
        }
    }

    /**
     * Configures local LRU model.
     *
     * @param configuration configuration data
     * @param regionName region's name
     * @return local LRU model
     *
     * @throws com.telmerex.configuration.ConfigurationException
     *          on configuration failure
     */
    private LRUModel configureLocalLRUModel(Configuration configuration, String regionName)
            throws ConfigurationException
    {
        int listSize = configuration.getParameterValueAsInt(REGION_LIST_SIZE_PREFIX + regionName, 0);
        if (listSize < 0)
        {
            listSize = 0;
        }
        long memSize = getMemorySize(configuration, REGION_MEM_SIZE_PREFIX + regionName);
        if (memSize < 0)
        {
            memSize = 0;
        }
        LRUModel model = null;
        // No default is applied here. A region with only RegionMemSize set has no count limit, and
        // a region with only RegionSize set has no memory limit.
        if (listSize != 0 || memSize != 0)
        {
            model = new LRUModel();
            model.maxSize.set(listSize);
            model.maxMemSize.set(memSize);
            if (LOG.isDebugEnabled())
            {
                LOG.debug("List size of LRU Policy for region " + regionName + " = " + listSize);
                LOG.debug("Memory size of LRU Policy for region " + regionName + " = " + memSize / KILO + "K");
            }
        }
        return model;
    }

    /**
     * Extracts memory configuration value from configuration data.
     *
     * @param configuration configuration data
     * @param parameter parameter name to use for extraction
     * @return memory size in bytes or -1 if the parameter is absent
     * @throws com.telmerex.configuration.ConfigurationException
     *          on configuration failure
     */
    private long getMemorySize(Configuration configuration, String parameter) throws ConfigurationException
    {
        String text = configuration.getParameterValue(parameter, null);
        if (text == null)
        {
            // An absent parameter returns -1, which callers clamp to 0 (no memory limit). A value
            // that is present but malformed throws.
            return -1;
        }
        long size = convertToMemSize(text);
        if (size >= 0)
        {
            return size;
        }
        String message = "Incorrect memory specification: " + parameter + " = " + text;
        throw new ConfigurationException(message);
    }

    /**
     * Converts text to memory size in bytes.
     *
     * @param text text to convert to memory size
     * @return memory size in bytes or -1 on conversion failure
     */
    private long convertToMemSize(String text)
    {
        // A unit is required: "10M" and " 10 mb " match. A bare "10" fails, because the possessive
        // digit group keeps every digit and \w++ is left with nothing. Decimals such as "1.5G"
        // also fail.
        Pattern pattern = Pattern.compile("\\s*(\\d++)\\s*(\\w++)\\s*");
        Matcher matcher = pattern.matcher(text);
        if (matcher.matches())
        {
            String valueString = matcher.group(1);
            try
            {
                // Digit strings too long for a long end up here and yield -1.
                long value = Long.parseLong(valueString);
                String units = matcher.group(2);
                return convertToMemSize(value, units);
            }
            catch (NumberFormatException e)
            {
                LOG.error("Not a long: " + valueString, e);
                return -1;
            }
        }
        LOG.error("Incorrect memory format: " + text);
        return -1;
    }

    /**
     * Converts value and units to memory size in bytes.
     *
     * @param value value of memory size
     * @param units units of memory (K, M, G)
     * @return memory size in bytes or -1 on conversion failure
     */
    private long convertToMemSize(long value, String units)
    {
        // Units are case-insensitive. For example, 10M is 10 × 1024 × 1024 = 10485760 bytes.
        if ("k".equalsIgnoreCase(units) || "kb".equalsIgnoreCase(units))
        {
            return value * KILO;
        }
        if ("m".equalsIgnoreCase(units) || "mb".equalsIgnoreCase(units))
        {
            return value * KILO * KILO;
        }
        if ("g".equalsIgnoreCase(units) || "gb".equalsIgnoreCase(units))
        {
            return value * KILO * KILO * KILO;
        }
        LOG.error("Unknown memory units: " + units);
        return -1;
    }
}
