package com.telmerex.cache;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.monitor.heartbeat.generator.HeartbeatGenerator;
import com.telmerex.util.LoggingThread;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A channel to communicate cache events both to remote VMs and between CacheControllers
 * on the local VM.
 */
public class CacheChannel extends UnicastRemoteObject implements Configurable, CacheChannelEventListener, RemoteCacheListener, Serializable {

    /** private logger. */
    private static final Logger LOG = LoggerFactory.getLogger(CacheChannel.class);

    /**
     * CacheChannelConnector instance set during construction.
     */
    private transient CacheChannelConnector connector;

    /**
     * Configuration xml attribute name for queue size to use for asynchronously processing events from the cache
     * queue.
     */
    private static final String CONFIG_QUEUE_SIZE = "Queuesize";

    /** Configuration xml attribute name for how frequently the connection status is checked. */
    private static final String CONFIG_SERVICE_MONITOR_INTERVAL = "ServiceMonitorInterval";

    /** Configuration xml attribute for how long to wait after disconnection before flushing all cache, -1 = don't. */
    private static final String CONFIG_FLUSH_CACHE_ON_DISCONNECT_INTERVAL = "FlushCacheDuringDisconnectInterval";

    /** Configuration xml subsection for Connector */
    private static final String CONFIG_SECTION_CONNECTOR = "Connector";

    /** Configuration xml subsection attribute for Class property of connector */
    private static final String CONFIG_SECTION_CONNECTOR_CLASS = "Class";

    // Sizes used for collections:

    /** Initial capacity of the event queue. */
    private static final int INITIAL_QUEUE_CAPACITY = 64;

    /**
     * Converts between ms and seconds: 60 * MILLIS_PER_SECOND gives the 60000 ms default, and
     * interval / MILLIS_PER_SECOND gives heartbeat seconds.
     */
    private static final int MILLIS_PER_SECOND = 1000;

    /**
     * Used to calculate the heartbeat timeout of the CacheChannel thread
     * (Timeout = HEARTBEAT_TIMEOUT_INTERVALS * ServiceMonitorInterval).
     */
    private static final int HEARTBEAT_TIMEOUT_INTERVALS = 3;

    /** Default message queue size to use for dispatching messages. */
    protected static final int DEFAULT_QUEUE_SIZE = 128;

    /** Default period to wait between attempts to connect. */
    protected static final int DEFAULT_SERVICE_MONITOR_INTERVAL = 60 * MILLIS_PER_SECOND;

    /** Default disconnect duration for flushing caches, -1 == disabled. */
    protected static final int DEFAULT_FLUSH_CACHE_DURING_DISCONNECT_INTERVAL = -1;

    /** Maximum number of events kept in the queue. */
    private int maxQueueSize = DEFAULT_QUEUE_SIZE;

    /**
     * How frequently we should attempt to reconnect to the server in ms set during configuration.
     */
    private int serviceMonitorInterval = DEFAULT_SERVICE_MONITOR_INTERVAL;

    /**
     * How long to wait after disconnect to flush the cache, -1 == disabled.
     */
    private int flushCacheDuringDisconnectInterval = DEFAULT_FLUSH_CACHE_DURING_DISCONNECT_INTERVAL;

    /** Keep reference to when the cache was last altogether flushed. */
    private long lastFlushTime = 0;

    /** The event queue. */
    private final List<CacheEvent> eventQueue = new ArrayList<>(INITIAL_QUEUE_CAPACITY);

    /** Is the connection valid. */
    private volatile boolean validConnector = false;

    /** Tells if the service can currently be contacted. */
    private volatile boolean isConnected = false;

    /**
     * The accessor for interval time for flushing the cache during disconnect.
     * @return Returns the flushCacheDuringDisconnectInterval.
     */
    public int getFlushCacheDuringDisconnectInterval() {
        return flushCacheDuringDisconnectInterval;
    }

    /**
     * The modifier for interval time for flushing the cache during disconnect.
     * @param flushCacheDuringDisconnectInterval The flushCacheDuringDisconnectInterval to set.
     */
    public void setFlushCacheDuringDisconnectInterval(final int flushCacheDuringDisconnectInterval) {
        // This setter bypasses the clamp applied in init.
        this.flushCacheDuringDisconnectInterval = flushCacheDuringDisconnectInterval;
    }

    /**
     * Constructor connecting to the remote cache channel service.
     *
     * @param rmiHost
     *            - The IP ADDRESS or the Host name in the case of a DNS
     *            resolvable host name of the remote machine running the cache
     *            manager.
     * @param rmiPort
     *            - The port number to use when connecting to the server
     * @param eventQueueSize
     *            - The maximum number of events to store in the event queue.
     *            i.e. messages to other VM. (Strategy = first in first out
     * @param rmiInstanceIdentifier
     *            - The identifier after the / in the
     *            rmi://host:port/CacheChannel URL
     * @param serviceMonitorInterval
     *            - The time interval at witch we try to reconnect if the RMI
     *            connection fails in ms
     * @param theFlushCacheDuringDisconnectInterval
     *            - Flush the cache if the server is down this number of ms
     *            (-1 == disabled)
     *
     * @throws CacheException
     *             when problems instantiating CacheChannelConnector
     * @throws RemoteException
     *             when any connection error to remote {@link CacheManager}
     */
    public CacheChannel(final String rmiHost, final int rmiPort, final String rmiInstanceIdentifier,
                        final int eventQueueSize, final int serviceMonitorInterval,
                        final int theFlushCacheDuringDisconnectInterval) throws CacheException, RemoteException {
        this(new RMICacheChannelConnector(rmiHost, rmiPort, rmiInstanceIdentifier), eventQueueSize,
                serviceMonitorInterval, theFlushCacheDuringDisconnectInterval);
    }

    public CacheChannel(final String rmiHost, final int rmiPort, final String rmiInstanceIdentifier,
                        final int eventQueueSize, final int serviceMonitorInterval) throws CacheException, RemoteException {
        this(rmiHost, rmiPort, rmiInstanceIdentifier, eventQueueSize, serviceMonitorInterval, DEFAULT_FLUSH_CACHE_DURING_DISCONNECT_INTERVAL);
    }

    public CacheChannel(final String rmiHost, final int rmiPort, final int eventQueueSize, final int serviceMonitorInterval) throws CacheException, RemoteException {
        // A null instance identifier is passed straight on to the connector.
        this(rmiHost, rmiPort, null, eventQueueSize, serviceMonitorInterval);
    }

    /**
     * Contructor for CacheChannel.
     *
     * @param rmiHost - Host name of the server
     * @param rmiPort - The port number to use when connecting to the server
     * @param eventQueueSize - The maximum number of events to store in the event queue and i.e. messages to other VM.
     *   (Strategy = first in first out)
     * @throws CacheException when problems instantiating CacheChannelConnector
     * @throws RemoteException when any connection error to remote {@link CacheManager}
     */
    public CacheChannel(final String rmiHost, final int rmiPort, final int eventQueueSize) throws CacheException, RemoteException {
        this(rmiHost, rmiPort, eventQueueSize, DEFAULT_SERVICE_MONITOR_INTERVAL);
    }

    /**
     * Constructor CacheChannel.
     * @param rmiHost - The IP ADDRESS or the Host name in the case of a DNS resolvable host name of the remote machine
     *   running the cache manager.
     * @param rmiPort - The port number to use when connecting to the server
     * @throws CacheException when problems instantiating CacheChannelConnector
     * @throws RemoteException when any connection error to remote {@link CacheManager}
     */
    public CacheChannel(final String rmiHost, final int rmiPort) throws CacheException, RemoteException {
        this(rmiHost, rmiPort, DEFAULT_QUEUE_SIZE, DEFAULT_SERVICE_MONITOR_INTERVAL);
    }

    /**
     * Constructor CacheChannel.
     * @param rmiHost - The IP ADDRESS or the Host name in the case of a DNS resolvable host name of the remote machine
     *   running the cache manager.
     * @throws CacheException when problems instantiating CacheChannelConnector
     * @throws RemoteException when any connection error to remote {@link CacheManager}
     */
    public CacheChannel(final String rmiHost) throws CacheException, RemoteException {
        this(rmiHost, RMICacheChannelConnector.DEFAULT_RMI_PORT, DEFAULT_QUEUE_SIZE, DEFAULT_SERVICE_MONITOR_INTERVAL);
    }

    /**
     * Constructor CacheChannel.
     * @throws CacheException when problems instantiating CacheChannelConnector
     * @throws RemoteException when any connection error to remote {@link CacheManager}
     */
    public CacheChannel() throws CacheException, RemoteException {
        this(RMICacheChannelConnector.DEFAULT_RMI_HOST, RMICacheChannelConnector.DEFAULT_RMI_PORT, DEFAULT_QUEUE_SIZE,
                DEFAULT_SERVICE_MONITOR_INTERVAL);
    }

    /**
     * Alternative constructor, which takes a {@link CacheChannelConnector} instead of rmi parameters.
     *
     * @param cacheChannelConnector The {@link CacheChannelConnector} connection to the remote service
     * @param theEventQueueSize the event queue size
     * @param theServiceMonitorInterval the service monitor interval
     * @param theFlushCacheDuringDisconnectInterval the flush cache during disconnect interval
     * @throws CacheException when problems instantiating CacheChannelConnector
     * @throws RemoteException when any connection error to remote {@link CacheManager}
     */
    public CacheChannel(final CacheChannelConnector cacheChannelConnector, final int theEventQueueSize,
                        final int theServiceMonitorInterval, final int theFlushCacheDuringDisconnectInterval) throws CacheException, RemoteException {
        init(cacheChannelConnector, theEventQueueSize, theServiceMonitorInterval, theFlushCacheDuringDisconnectInterval);
    }

    /**
     * Creates an unconfigured channel; used by {@link #createCacheChannel(Configuration)} before configuring it.
     *
     * @param dummy the dummy
     * @throws RemoteException when the remote object cannot be exported
     */
    private CacheChannel(final boolean dummy) throws RemoteException {
        // Only exports the remote object. connector stays null and no event thread runs until
        // configure calls init.
        super();
    }

    /**
     * Create instance.
     *
     * @param configuration the configuration
     * @return the cache channel
     * @throws ConfigurationException when problems instantiating CacheChannel from configuration
     */
    public static CacheChannel createCacheChannel(final Configuration configuration) throws ConfigurationException {
        try {
            // The boolean only selects the unconfigured constructor.
            CacheChannel result = new CacheChannel(true);
            result.configure(configuration);
            return result;
        } catch (RemoteException ex) {
            throw new ConfigurationException("Unable to construct CacheChannel", ex);
        }
    }

    /**
     * Initializes the object from configuration.
     *
     * @param configuration The configuration.
     * @throws ConfigurationException when problems instantiating CacheChannel from configuration
     */
    @Override
    public void configure(final Configuration configuration) throws ConfigurationException {
        CacheChannelConnector channelConnector;
        // With a Connector subsection, the named class needs a public no-arg constructor and
        // receives only that subsection. Otherwise the RMI connector receives the whole channel
        // configuration.
        if (configuration.hasChild(CONFIG_SECTION_CONNECTOR)) {
            Configuration connectorConfig = configuration.getChild(CONFIG_SECTION_CONNECTOR);
            String connectorClassName = connectorConfig.getAttribute(CONFIG_SECTION_CONNECTOR_CLASS);
            try {
                // Reflection failures become ConfigurationException. A class that is not a
                // CacheChannelConnector fails on the cast instead.
                channelConnector = (CacheChannelConnector) Class.forName(connectorClassName).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new ConfigurationException("Unable to create cachechannel connector from class name "
                        + connectorClassName, e);
            }
            channelConnector.configure(connectorConfig);
        } else {
            // Default to RMIConnector
            try {
                channelConnector = new RMICacheChannelConnector();
            } catch (RemoteException e) {
                throw new ConfigurationException("Unable to construct RMI Connector", e);
            }
            channelConnector.configure(configuration);
        }
        // Missing attributes fall back to 128 events, 60000 ms and -1 (no flush while
        // disconnected).
        init(channelConnector,
                configuration.getAttributeAsInt(CONFIG_QUEUE_SIZE, DEFAULT_QUEUE_SIZE),
                configuration.getAttributeAsInt(CONFIG_SERVICE_MONITOR_INTERVAL, DEFAULT_SERVICE_MONITOR_INTERVAL),
                configuration.getAttributeAsInt(CONFIG_FLUSH_CACHE_ON_DISCONNECT_INTERVAL,
                        DEFAULT_FLUSH_CACHE_DURING_DISCONNECT_INTERVAL));
    }

    /**
     * Initializes the channel and starts the event thread.
     *
     * @param cacheChannelConnector The {@link CacheChannelConnector} connection to the remote service
     * @param eventQueueSize the event queue size
     * @param theServiceMonitorInterval the service monitor interval
     * @param theFlushCacheDuringDisconnectInterval the flush cache during disconnect interval
     */
    private void init(final CacheChannelConnector cacheChannelConnector, final int eventQueueSize,
                      final int theServiceMonitorInterval, final int theFlushCacheDuringDisconnectInterval) {

        LOG.debug("Creating a cache channel with Connector " + cacheChannelConnector.getClass().getName()
                + " for a queue of size " + eventQueueSize + " and monitoring service every "
                + theServiceMonitorInterval + "ms");

        connector = cacheChannelConnector;

        // Store class copy variables
        maxQueueSize = eventQueueSize;
        serviceMonitorInterval = theServiceMonitorInterval;
        flushCacheDuringDisconnectInterval = theFlushCacheDuringDisconnectInterval;
        // Zero and -1 keep their special meanings and are not clamped. For example, 30000 with a
        // 60000 ms monitor interval is raised to 60000, and the warning prints that new value.
        if ((theFlushCacheDuringDisconnectInterval > 0) && (theFlushCacheDuringDisconnectInterval < theServiceMonitorInterval)) {
            LOG.warn("FlushCacheDuringDisconnectInterval parameter must be at least as large as ServiceMonitorInterval "
                    + "(FlushCacheDuringDisconnectInterval was set to " + serviceMonitorInterval + "ms)");
            flushCacheDuringDisconnectInterval = serviceMonitorInterval;
        }

        // Register callback listener and connect to the cache manager.
        connector.setListener(this);

        // A failed validate does not abort setup. The channel starts unconnected, and the event
        // thread keeps retrying.
        try {
            connector.validate();
            validConnector = true;
        } catch (CacheException e) {
            LOG.error("Could not connect to Cache Channel Service on startup, will attempt again in "
                    + theServiceMonitorInterval + "ms", e);
            // The event thread retries the connection.
            validConnector = false;
        }

        // Start the thread whether or not we were successful in the above try/catch.
        Thread eventThread = new LoggingThread(new EventThread(), "CacheChannelEventThread");
        // Daemon, so this endless loop does not keep the JVM alive.
        eventThread.setDaemon(true);
        eventThread.start();
    }

    /**
     *Accessor method to get the event queue size.
     * @return Returns the maxQueueSize.
     */
    public int getEventQueueSize() {
        return maxQueueSize;
    }

    /**
     * Modifier method for the queueSize.
     * @param eventQueueSize The new maximum event queue size.
     */
    public void setEventQueueSize(final int eventQueueSize) {
        // Affects only later addEvent checks. A smaller size does not trim events already queued.
        maxQueueSize = eventQueueSize;
    }

    /**
     * Flushes all caches in this VM.
     */
    private void flushAllCaches() {
        CacheFactory.getInstance().flushAllCaches();
        // doIntervalFlush measures its interval from this timestamp.
        lastFlushTime = System.currentTimeMillis();
    }

    /**
     * Return whether the remote cache channel is valid and properly connected.
     *
     * @return true if the channel is available for transferring events.
     */
    public boolean isServiceValid() {
        return isConnected;
    }

   /**
     * Check whether caching can proceed: either the service is connected or
     * the flush during disconnect interval is not zero.
     *
     * @return true if it is allowable to cache the object.
     */
    boolean isCachingAllowed() {
        // 0 means no caching while disconnected. -1 or a positive value still allows caching.
        return isServiceValid() || flushCacheDuringDisconnectInterval != 0;
    }

    @Override
    public String getGUID() throws RemoteException {
        // In some cases the connector won't be an RMICacheChannelConnector.
        return connector instanceof RMICacheChannelConnector ? ((RMICacheChannelConnector)connector).getGUID() : "";
    }

    @Override
    public void handleEvent(final CacheEvent event) throws RemoteException {
        LOG.debug("Received event from another VM " + event);
        // Get the region related to this event
        Region region = CacheFactory.getInstance().getRegionRegistry().getRegion(event.getRegionPath());
        // Get the CacheController used by this Region
        CacheController controller = region.getController();

        // Codes match broadcastFlush (0) and broadcastInvalidate (1). The controller is called
        // directly, not through BroadcastCache, so received events are never broadcast again.
        switch (event.getEventType()) {
            case 0:
                controller.flush();
                break;
            case 1:
                controller.remove(event.getKey());
                break;
            default:
                LOG.warn("Received an unsupported event: " + event);
        }
    }

    @Override
    public void handleRemoteEvent(final CacheEvent event) {
        try {
            // Only the RemoteException declared by handleEvent is caught. Runtime exceptions
            // propagate to the connector.
            handleEvent(event);
        } catch (RemoteException ex) {
            LOG.error("Could not handle {}", event, ex);
        }
    }

    @Override
    public void handleDisconnect() {
        // When we know we're offline, empty all caches
        validConnector = false; // Just stop outgoing events whilst we empty the cache
        // Flushes only on a connected-to-disconnected transition, and only when the interval is
        // not -1. Repeated disconnect callbacks do not flush again.
        if (isConnected && flushCacheDuringDisconnectInterval != -1) {
            flushAllCaches();
        }
        isConnected = false;
    }

    @Override
    public void handleConnect() {
        // Every disconnected-to-connected transition flushes, including the first connect after
        // startup, whatever the interval setting.
        if (!isConnected) {
            // Flush the whole cache because we may have missed invalidations.
            flushAllCaches();
        }
        isConnected = true;
    }

    /**
     * General operation to broadcast remote invalidation request.
     *
     * @param regionPath The path of the region
     * @param key The key of the object to remove
     */
    public void broadcastInvalidate(final String regionPath, final Serializable key) {
        // Type 1 is handled as a remove by handleEvent on the receiving side.
        CacheEvent cacheEvent = new CacheEvent(regionPath, key, 1);
        addEvent(cacheEvent);
    }

    /**
     * General operation to broadcast remote flush request.
     * <p/>
     * Use with CAUTION !!!!.
     * <p/>
     *
     * @param regionPath The path of the region
     */
    public void broadcastFlush(final String regionPath) {
        // Type 0 is handled as a flush. The key is null because the whole region is affected.
        final CacheEvent cacheEvent = new CacheEvent(regionPath, null, 0);
        addEvent(cacheEvent);
    }

    /**
     * Main workhorse for adding an event to the queue, called by the broadcast methods.
     *
     * @param cacheEvent the cache event
     */
    private void addEvent(final CacheEvent cacheEvent) {
        // The drop is logged after the lock is released.
        CacheEvent droppedEvent = null;
        synchronized (eventQueue) {
            // Add this event to the queue
            // Rechecked after every wake-up: another producer may have taken the freed slot.
            while (eventQueue.size() >= maxQueueSize) {
                if (validConnector) {
                    try {
                        LOG.debug("No slot available in event processing queue, waiting for available slot");
                        eventQueue.wait();
                    } catch (InterruptedException ex) {
                        LOG.error("Interruption detected", ex);
                        Thread.currentThread().interrupt();
                        // On interrupt the flag is restored and the oldest event is dropped to
                        // make room.
                        droppedEvent = eventQueue.remove(0);
                    }
                } else {
                    droppedEvent = eventQueue.remove(0);
                }
                LOG.debug("Slot in event processing queue became available");
            }
            eventQueue.add(cacheEvent);
            LOG.trace("Added event '{}' to the event queue. We now have {} events in the queue.",
                    cacheEvent, eventQueue.size());
            // Wakes the event thread waiting in waitForEvents.
            eventQueue.notifyAll();
        }
        if (droppedEvent != null) {
            LOG.error("Did not process cache event because communication queue size " + maxQueueSize
                    + " was exceeded (" + droppedEvent.toString() + " was dropped).");
        }
    }

    /**
     * This inner class is used as a thread for processing events from the event queue
     * and delivering them.
     */
    private class EventThread implements Runnable {

        /** If an exception has already occurred and been logged. */
        private volatile boolean cacheErrorAlreadyLogged = false;

        /**
         * Removes the first event from the queue, if any, and wakes up waiting producers.
         *
         * @return the removed event, or null if the queue was empty
         */
        private CacheEvent removeFirstFromQueue() {
            CacheEvent result = null;
            synchronized (eventQueue) {
                if (!eventQueue.isEmpty()) {
                    result = eventQueue.remove(0);
                    LOG.trace("Removed event '{}' from the event queue. We now have {} events in the queue.",
                            result, eventQueue.size());
                }
                LOG.trace("Item removed from event queue, notifying everyone");
                // Notifies even when nothing was removed, waking producers blocked in addEvent.
                eventQueue.notifyAll();
            }
            return result;
        }

        /**
         * Add removed event back into the queue after a failed delivery.
         *
         * @param event the event to requeue
         */
        private void requeueEvent(final CacheEvent event) {
            synchronized (eventQueue) {
                // Appended at the tail, after any events queued in the meantime, and without a
                // capacity check.
                eventQueue.add(event);
                LOG.trace("Added back event '{}' to the event queue. We now have {} events in the queue.",
                        event, eventQueue.size());
            }
        }

        /**
        * While disconnected and with a positive flush interval, flushes all caches
        * once the interval has passed since the last flush.
        */
        private void doIntervalFlush() {
            // Acts only while disconnected and with a positive interval. For example, with 300000
            // ms and the last flush at t, the next flush happens after t + 300000. The initial
            // lastFlushTime of 0 makes the first check flush at once.
            if (!isServiceValid()
                    && flushCacheDuringDisconnectInterval > 0) {

                // Have we waited a configuration length of time since we last flushed the caches ?
                final long nextFlushTime = lastFlushTime + flushCacheDuringDisconnectInterval;
                if (nextFlushTime < System.currentTimeMillis()) {
                    flushAllCaches();
                }
            }
        }

        /**
         * Block until there are events to process from the queue.
         *
         * @param time Millisecond interval to wait on the queue
         */
        private void waitForEvents(final long time) {
            // Nothing to do, lets wait until some data arrives
            synchronized (eventQueue) {
                // Only wait if the queue is empty.
                if (eventQueue.isEmpty()) {
                    try {
                        // The timeout bounds idling, so validate runs at least once every
                        // serviceMonitorInterval.
                        eventQueue.wait(time);
                    } catch (InterruptedException ex) {
                        LOG.error("Interruption detected", ex);
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        /**
         * Blocking wait for a timeout before continuing with processing.
         *
         * @param time Millisecond
         */
        private void waitForRetry(final long time) {
            try {
                // Unlike waitForEvents, this sleep is not cut short by newly queued events.
                Thread.sleep(time);
            } catch (InterruptedException ex) {
                LOG.error("Interruption detected", ex);
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Do normal event processing. Any communication exception is noted, but swallowed - the caller should know what
         * to do
         *
         * @return true if the connector could be validated
         */
        private boolean processQueue() {
            CacheEvent event;

            boolean result = false;

            try {
                // Validates on every pass. Success sets validConnector, which lets addEvent block
                // again.
                connector.validate();
                validConnector = true;
                result = true;
                // Clear the flag that we've already logged an exception, to catch when things go south again
                cacheErrorAlreadyLogged = false;

                // Loop until no more items (null) to process or we get an exception
                while ((event = removeFirstFromQueue()) != null) {
                    try {
                        connector.broadcastEvent(event);
                    } catch (CacheException e) {
                        // Put the event back on the queue and rethrow the exception
                        requeueEvent(event);
                        // Rethrown so the outer catch marks the connector invalid.
                        throw e;
                    }
                }
            } catch (CacheException ex) {
                // Only log an error if one hasn't already been logged. But remember we still have exceptions
                if (!cacheErrorAlreadyLogged) {
                    LOG.error("CacheChannel error while delivering event.", ex);
                    cacheErrorAlreadyLogged = true;
                }
                validConnector = false;
            }
            return result;
        }

        /** Processes events, backing off exponentially while disconnected. */
        @Override
        public void run() {
            // Backoff while disconnected: 1, 2, 4, 8, 16, 32, then 60 s with the default interval.
            // It resets to 1 s only after validate succeeds.
            long failureSleepTime = MILLIS_PER_SECOND; // 1 Second
            boolean keepRunning = true;
            while (keepRunning) {
                try {
                    // Timeout in seconds: 3 * 60000 / 1000 = 180 by default. Integer division
                    // truncates.
                    HeartbeatGenerator.registerThreadHeartbeat(HEARTBEAT_TIMEOUT_INTERVALS * serviceMonitorInterval / MILLIS_PER_SECOND);

                    try {
                        //DO ONE (AND ONLY ONE) PASS AT SENDING PENDING EVENTS
                        if (processQueue()) {
                            failureSleepTime = MILLIS_PER_SECOND;
                        }
                    } finally {
                        // In finally, so the interval flush still runs when processQueue throws
                        // unexpectedly.
                        doIntervalFlush();
                    }

                    // isConnected is set by the connector callbacks, not by validate. A validate
                    // that succeeds without handleConnect still takes the retry branch.
                    if (isServiceValid()) {
                        //STILL CONNECTED, WAIT FOR EVENTS FOR AT MOST ONE MONITOR INTERVAL
                        waitForEvents(serviceMonitorInterval);
                    } else {
                        //DISCONNECTED, SLEEP (EXPONENTIALLY)

                        waitForRetry(failureSleepTime);

                        failureSleepTime *= 2;
                        // The cap keeps doubling from growing without bound.
                        if (failureSleepTime > serviceMonitorInterval) {
                            failureSleepTime = serviceMonitorInterval;
                        }
                    }
                } catch (Throwable throwable) {
                    // Catching Throwable keeps the thread alive, and the one-second pause avoids a
                    // tight error loop.
                    LOG.error("Unexpected error in CacheChannel", throwable);
                    waitForRetry(TimeUnit.SECONDS.toMillis(1));
                }
            }
            HeartbeatGenerator.registerThreadTerminating();
        }
    }
}
