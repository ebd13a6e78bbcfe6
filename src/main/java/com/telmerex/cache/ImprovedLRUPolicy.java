/*
 * Keeps cache elements in a doubly linked recency list, newest at the head and eviction candidates
 * at the tail, and evicts from the tail when an item count or byte limit is exceeded. The put, get
 * and remove callbacks link, move or unlink elements and keep the model's item count and byte
 * total in step, each locking the model it uses. Every instance shares one static model until
 * configure gives a region its own limits, so configure must run before elements are placed if the
 * region's own model is to hold them. Byte limits are parsed from strings such as "512m".
 */
package com.telmerex.cache;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;

import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Title: Improved Cache Policy</p>
 * <p>Description: Based on the LRU policy, and now takes into account the objectSize</p>
 */


public class ImprovedLRUPolicy extends Policy implements CacheProcessor, Configurable {
    private static final Logger LOG = LoggerFactory.getLogger(ImprovedLRUPolicy.class);
    /**
     * Accepts a decimal number followed by an optional unit word, with whitespace allowed around
     * both; both quantifiers are possessive, so "64 kb" splits into "64" and "kb".
     */
    private static final Pattern MEM_SIZE_PATTERN = Pattern.compile("\\s*(\\d++)\\s*(\\w++)?\\s*");
    public static final String CONFIG_SIZE = "Size";
    private static final String CONFIG_MEM_SIZE = "MemSize";
    private static final String REGION_LIST_SIZE_PREFIX = "RegionSize:";
    private static final String REGION_MEM_SIZE_PREFIX = "RegionMemSize:";
    private static final int DEFAULT_LIST_SIZE = 128;
    private static final double LARGE_OBJECT_FACTOR = 0.1; // large object size is used to prevent memory cache from being "polluted"
    private static final Long KILO = 1024L;

    /**
     * Holds one recency list with its counters and limits; a maxSize or maxMemSize of 0 or below
     * switches that limit off, because the reduce methods return early for it.
     */
    static class LRUModel {
        private CacheElement first = null;
        private CacheElement last = null;
        private int size = 0;
        private int maxSize = DEFAULT_LIST_SIZE;
        private long memSize = 0;
        private long maxMemSize = 0;


        /**
         * Clamps a negative item count or byte total back to zero so later limit checks compare
         * against non-negative values; the result is always true.
         */
        public boolean validateCacheSize() {
            if (this.size < 0)
                this.size = 0;
            if (this.memSize < 0)
                this.memSize = 0;
            return true;
        }

        CacheElement getFirst() {
            return this.first;
        }

        CacheElement getLast() {
            return this.last;
        }

        void setFirst(CacheElement el) {
            this.first = el;
        }

        void setLast(CacheElement el) {
            this.last = el;
        }


        int getSize() {
            return size;
        }

        long getMemSize() {
            return memSize;
        }

        void setMaxSize(int size) {
            this.maxSize = size;
        }

        void setMaxMemSize(long memSize) {
            this.maxMemSize = memSize;
        }

        void setSize(int size) {
            this.size = size;
        }

        void setMemSize(long memSize) {
            this.memSize = memSize;
        }

        /**
         * Clears the list ends and counters but keeps maxSize and maxMemSize, so the limits
         * survive a flush.
         */
        void reset() {
            this.first = null;
            this.last = null;
            this.size = 0;
            this.memSize = 0;
        }
    }

    /**
     * Static, so every policy instance in the JVM that has no region-specific limits shares this
     * one list and its limits.
     */
    private static AtomicReference<LRUModel> globalLRUModel = new AtomicReference<>(new LRUModel());
    private AtomicReference<LRUModel> lruModel = new AtomicReference<>(globalLRUModel.get());  // use global model on initialization

    public ImprovedLRUPolicy(Region region) {
        super(region);
        LOG.info("Creating Improved LRU Policy for region " + region);
    }

    /**
     * Reads under the model's lock so the value is consistent with concurrent puts and removals.
     */
    int getSize() {
        LRUModel model = this.lruModel.get();
        synchronized (model) {
            return model.size;
        }
    }

    long getMemSize(){
        LRUModel model = this.lruModel.get();
        synchronized (model) {
            return model.memSize;
        }
    }

    long getMaxMemSize(){
        LRUModel model = this.lruModel.get();
        synchronized (model) {
            return model.maxMemSize;
        }
    }
    //Place the CacheElement at the beginning of the list
    public void processPut(CacheElement ce) {

        LRUModel model = this.lruModel.get();
        synchronized (model) {
            // An element counts as new only when it is not the head and has no links; a lone head
            // element also has no links, which is why the head test sends it to the move branch
            // instead.
            if (model.first != ce && ce.getNext() == null && ce.getPrevious() == null) {
                // a new element has been inserted
                int memSize = ce.getObjectSize();
                // With a limit of 10,485,760 bytes (10 MB) the threshold is 1,048,576, so a 2 MB
                // object is turned into a placeholder and never linked or counted; a limit of 0
                // disables this check.
                if (model.maxMemSize != 0 && memSize > LARGE_OBJECT_FACTOR * model.maxMemSize) {
                    // prevent memory cache from being "polluted" by large objects
                    if(ce.getValue()!=null){
                        LOG.debug(ce.getValue().getClass().getCanonicalName() +" with size "+memSize+" is too large ");
                    }
                    ce.setValue(null);
                    ce.setPlaceHolder(true);
                    return;
                }
                addFirst(ce);
                model.size++;
                model.memSize += memSize;
                model.validateCacheSize();
                ce.resetSize();
            }
            else {
                // Existing element: move it to the head, and if its value was replaced add only
                // the size difference, e.g. going from 300 to 500 bytes adds 200.
                makeFirst(ce);
                if (ce.isUpdated()) {
                    model.memSize += ce.getObjectSize() - ce.getOldObjectSize();
                    model.validateCacheSize();
                    ce.resetSize();
                }
            }
            model.validateCacheSize();
            // Count eviction runs before memory eviction; both take from the tail, so the least
            // recently used elements go first.
            reduceBySizeIfPossible(model);
            reduceByMemoryIfPossible(model);
        }
    }

    /**
     * Evicts tail elements until the byte total is at or under maxMemSize. The gap is re-read from
     * model.memSize after every removal, so it only shrinks if the controller's removal updates
     * this model; the loop is capped at the item count read on entry. Returns true whenever
     * eviction was attempted, even if bytes remain over the limit.
     */
    boolean reduceByMemoryIfPossible(LRUModel model) {
        if (model.maxMemSize <= 0) {
            return false;
        }
        long reduceBy = model.memSize - model.maxMemSize;
        if (reduceBy <= 0) {
            return false;
        }
        LOG.trace("Maximum memory size exceeded (" + reduceBy + " bytes)");
        for (int i = model.size; i > 0; i--) {
            if (reduceBy <= 0 || model.last == null) {
                break;
            }
            informCacheControllerToRemoveItem(model.last);
            reduceBy = model.memSize - model.maxMemSize;
        }
        LOG.debug("LRUPolicy: reduced memory size to " + model.memSize + ", still need to free up " + reduceBy + " bytes");
        return true;
    }

    /**
     * Uses the element's own region, set by addFirst, because with the shared global model the
     * tail element may belong to another region whose controller must handle it.
     */
    void informCacheControllerToRemoveItem(CacheElement cacheElement) {
        // Go through the controller to persist the element back to the disk if necessary
        Region region = cacheElement.getRegion();
        region.getController().removeInternal(cacheElement);
    }

    /**
     * Removes size minus maxSize tail elements, e.g. 130 items with a limit of 128 removes two;
     * the count is fixed on entry, and iterations that find an empty list do nothing.
     */
    boolean reduceBySizeIfPossible(LRUModel model) {
        if (model.maxSize <= 0) {
            return false;
        }
        int reduceBy = model.size - model.maxSize;
        if (reduceBy <= 0) {
            return false;
        }
        LOG.trace("Maximum list size exceeded (" + reduceBy + " items)");
        for (int i = reduceBy; i > 0; i--)
            if (model.last != null)
                informCacheControllerToRemoveItem(model.last);
        LOG.debug("Cache size reduced to " + model.size + " items");
        return true;
    }

    /**
     * Touches no counters; makeFirst ignores an unlinked element unless the list is empty, in
     * which case it becomes the sole element.
     */
    public void processGet(CacheElement ce) {
        makeFirst(ce);
    }

    /**
     * A null element counts as removed. Counters change only when removeNode actually unlinked the
     * element, subtracting its recorded old size; the value is cleared and the element marked as a
     * placeholder in every case, and the force flag is not consulted.
     */
    public boolean processRemove(CacheElement ce, boolean force) {
        if (ce == null) {
            return true;
        }

        LRUModel model = this.lruModel.get();
        boolean res = false;
        synchronized (model) {
            if (removeNode(ce)) {
                model.size--;
                model.memSize -= ce.getOldObjectSize();
                model.validateCacheSize();
                res = true;
            }
        }
        ce.setValue(null);
        ce.setPlaceHolder(true);
        return res;
    }

    public void processFlush() {
        LRUModel model = this.lruModel.get();
        synchronized (model) {
            model.reset();
        }
    }

    /**
     * Unlinks a node and fixes the model's head and tail; it returns false for a node with no
     * links that is not the sole element, meaning it was not in the list. It takes no lock itself,
     * so callers hold the model's lock, as processRemove does.
     */
    boolean removeNode(CacheElement node) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Removing node with key " + node.getKey());
        }
        LRUModel model = this.lruModel.get();
        if (node.getNext() == null) {
            // this is last node
            if (node.getPrevious() != null) {
                // this is last node, but not the single node, not the first node
                node.getPrevious().setNext(null);
                model.last = node.getPrevious();
                node.setPrevious(null);
                return true;
            } else if (node == model.first && node == model.last) {
                // this is last node, but also first node - only one node in the list
                model.first = null;
                model.last = null;
                return true;
            } else {
                // node has no neighbours and is not the single node, so it is not in the list
                return false;
            }
        } else if (node.getPrevious() == null) {
            // this is the first node, but not the last
            node.getNext().setPrevious(null);
            model.first = node.getNext();
            node.setNext(null);
            return true;
        }
        // this is node, not the first, not the last, and the list contains more than one node
        node.getPrevious().setNext(node.getNext());
        node.getNext().setPrevious(node.getPrevious());
        node.setPrevious(null);
        node.setNext(null);
        return true;
    }

    /**
     * Links an item in front of the current head and marks it as belonging to this policy's
     * region; on an empty list it becomes both head and tail. The lock is reentrant, so calls from
     * processPut and makeFirst that already hold it proceed.
     */
    void addFirst(CacheElement item) {
        item.setRegion(getRegion());
        LRUModel model = this.lruModel.get();
        synchronized (model) {
            if (model.last == null) {
                model.last = item;    // first node also will be the last
            } else {
                // at least one node in the list, set this node as a first one
                model.first.setPrevious(item);
                item.setNext(model.first);
            }
            item.setPrevious(null);
            model.first = item;
        }
    }

    //Re-arranges the cache so this element is first
    public void makeFirst(CacheElement ce) {
        LRUModel model = this.lruModel.get();
        synchronized (model) {
            // Empty list: the element becomes head and tail without changing size or memSize.
            if (model.getFirst() == null) {
                model.setFirst(ce);
                model.setLast(ce);
                ce.setNext(null);
                ce.setPrevious(null);
                return;
            }
            if (model.getFirst() == ce) {    // node is already first in the list
                return;
            }
            // Not the head, yet without a predecessor, means the element is not in the list, so it
            // is left unlinked.
            if (ce.getPrevious() == null) {
                return;
            }

            // Unlink from the current position, moving the tail back when ce was last; the list
            // still has its head, so addFirst then links ce in front of it.
            if (ce.getNext() == null) {
                model.last = ce.getPrevious();
                ce.getPrevious().setNext(null);
            } else {
                ce.getNext().setPrevious(ce.getPrevious());
                ce.getPrevious().setNext(ce.getNext());
            }
            // add node as the first in the list, will set ce.previous to null and ce.next to first
            addFirst(ce);
        }
    }


    /**
     * Configures this policy: reads the global maximum number of items and
     * memory size, and, if the region has its own limits configured, uses
     * a separate LRU model for this region.
     *
     * @param configuration the configuration
     * @throws ConfigurationException the configuration exception
     */
    public void configure(Configuration configuration)
            throws ConfigurationException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Configuring LRU Policy for region " + getRegion());
        }

        // The shared global limits are rewritten on every configure call, whichever region's
        // policy makes it.
        configureGlobalLRUModel(configuration);

        String regionName = getRegion().getName();
        if (regionName == null) {
            return;
        }

        // A region gets its own model, and stops sharing the global one, only when at least one of
        // its limits is nonzero; its keys are the prefixes plus the region name, e.g.
        // "RegionSize:orders".
        LRUModel model = configureLocalLRUModel(configuration, regionName);
        if (model != null) {
            this.lruModel.set(model);
        }
    }

    private void configureGlobalLRUModel(Configuration configuration) throws ConfigurationException {
        // A missing Size or MemSize both end up as 0.
        int listSize = configuration.getParameterValueAsInt(CONFIG_SIZE, 0);
        if (listSize < 0) {
            listSize = 0;
        }

        long memSize = getMemorySize(configuration, CONFIG_MEM_SIZE);
        if (memSize < 0) {
            memSize = 0;
        }

        // A byte limit at or above the JVM's maximum heap can never be reached, so it is dropped;
        // if that leaves both limits at 0, the list falls back to 128 items.
        if (memSize >= Runtime.getRuntime().maxMemory()) {
            LOG.debug("Memory limit is set out of memory, 0 will be used");
            memSize = 0;
        }

        if (listSize == 0 && memSize == 0) {
            LOG.debug("Neither memory limit nor list size is not set");
            listSize = DEFAULT_LIST_SIZE;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("List size of global LRU Policy = " + listSize);
            LOG.debug("Memory size of global LRU Policy = " + (memSize / KILO) + "Kb");
        }

        LRUModel model = globalLRUModel.get();
        synchronized (model) {
            if (model.maxSize != listSize || model.maxMemSize != memSize) {
                model.maxSize = listSize;
                model.maxMemSize = memSize;
            }
        }
    }

    private LRUModel configureLocalLRUModel(Configuration configuration, String regionName) throws ConfigurationException {
        String listSizeName = REGION_LIST_SIZE_PREFIX + regionName;
        int listSize = configuration.getParameterValueAsInt(listSizeName, 0);
        if (listSize < 0) {
            listSize = 0;
        }

        String memSizeName = REGION_MEM_SIZE_PREFIX + regionName;
        long memSize = getMemorySize(configuration, memSizeName);
        if (memSize < 0) {
            memSize = 0;
        }

        LRUModel model = null;
        // Unlike the global limits, a region's byte limit is not checked against the heap size and
        // no default item count is applied, so a region given only a byte limit has no item limit.
        if (listSize != 0 || memSize != 0) {
            model = new LRUModel();
            model.maxSize = listSize;
            model.maxMemSize = memSize;
            model.validateCacheSize();
            if (LOG.isDebugEnabled()) {
                LOG.debug("List size of LRU Policy for region " + regionName + " = " + listSize);
                LOG.debug("Memory size of LRU Policy for region " + regionName + " = " + (memSize / KILO) + "Kb");
            }
        }
        return model;
    }

    /**
     * Returns -1 when the parameter is absent, which callers clamp to 0; a present but unparsable
     * value raises ConfigurationException instead.
     */
    private long getMemorySize(Configuration configuration, String paramName) throws ConfigurationException {
        String paramValue = configuration.getParameterValue(paramName, null);
        if (paramValue == null) {
            return -1;
        }
        long memSize = convertToMemSize(paramValue);
        if (memSize >= 0) {
            return memSize;
        }
        throw new ConfigurationException("Incorrect memory specification: " + paramName + " = " + paramValue);
    }

    /**
     * E.g. " 64 KB " parses to 64 and "KB", giving 65,536. Digits too long for a long fail parsing
     * and, like a non-matching string, return -1.
     */
    private long convertToMemSize(String memSizeStr) {
        Matcher m = MEM_SIZE_PATTERN.matcher(memSizeStr);
        if (m.matches()) {
            String value = m.group(1);
            try {
                long size = Long.parseLong(value);
                String type = m.group(2);
                return convertToMemSize(size, type);
            } catch (NumberFormatException e) {
                LOG.error("Cannot parse value for memory size: " + value, e);
                return -1;
            }
        }
        LOG.error("Incorrect memory format: " + memSizeStr);
        return -1;
    }

    /**
     * Units are binary multiples matched case-insensitively: k/kb times 1,024, m/mb times
     * 1,048,576, g/gb times 1,073,741,824; no unit means bytes, and any other unit yields -1.
     */
    private long convertToMemSize(long size, String type) {
        if (type == null || type.isEmpty()) {
            return size;
        }
        if ("k".equalsIgnoreCase(type) || "kb".equalsIgnoreCase(type)) {
            return size * KILO;
        }
        if ("m".equalsIgnoreCase(type) || "mb".equalsIgnoreCase(type)) {
            return size * KILO * KILO;
        }
        if ("g".equalsIgnoreCase(type) || "gb".equalsIgnoreCase(type)) {
            return size * KILO * KILO * KILO;
        }
        LOG.error("Unknown memory units: " + type);
        return -1;
    }

    /**
     * Returns whichever model is in use now, the shared global one or the region's own.
     */
    LRUModel getLruModel() {
        return lruModel.get();
    }
}
