package com.telmerex.cache;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UID;
import java.rmi.server.UnicastRemoteObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension of UnicastRemoteObject to prevent RMI Cache channel from receiving its own events.
 * Also includes implementation of validate mechanism to test if the connection to the remote cache channel has failed.
 */
public class RMICacheChannelConnector extends UnicastRemoteObject implements RemoteCacheListener, Serializable, CacheChannelConnector
{
    /** Logger. */
    private static final Logger LOG = LoggerFactory.getLogger(RMICacheChannelConnector.class);

    /** Connection to the remote cache channel service. */
    private transient volatile RemoteCacheChannelService service = null;

    /** Flag indicating that the object has been closed. */
    private boolean isClosed = false;

    /** The name of the rmiHost configuration parameter. */
    protected static final String CONFIG_HOST = "Host";

    /** The name of the rmiPort configuration parameter. */
    protected static final String CONFIG_PORT = "Port";

    /** The name of the instance identifier configuration parameter. */
    protected static final String CONFIG_INSTANCE = "InstanceIdentifier";

    /** Default value for the rmiHost configuration parameter. */
    protected static final String DEFAULT_RMI_HOST = "127.0.0.1";

    /** Default value for the rmiPort configuration parameter. */
    protected static final int DEFAULT_RMI_PORT = 1099;

    /**
     * Optional identifier for the instance of the remote cache channel service running.
     * Will be appended to the name under which the service has been registered as "_&lt;instanceIdentifier&gt;".
     * Defaults to null (and no instance identifier appended).
     */
    private String rmiInstanceIdentifier = null;

    /** Stores the hostname part of the target rmiLookupURL for lazy lookup. */
    private String rmiHost = DEFAULT_RMI_HOST;

    /** Stores the port of the target rmiLookupURL for lazy lookup. */
    private int rmiPort = DEFAULT_RMI_PORT;

    //~--------------------------------------------------------------------------------------------------------------

    /** Used to generate a unique identifier for this instance of the cache channel connector. */
    private static final int FOUR = 4;

    /** Used to generate a unique identifier for this instance of the cache channel connector. */
    private static final int THREE = 3;

    /** Unique identifier for this instance of the cache channel connector. */
    private String guid = generateGUID();

    /** Empty listener. */
    private static CacheChannelEventListener emptyListener = new CacheChannelEventListener()
    {
        /** {@inheritDoc} */
        @Override
        public void handleRemoteEvent(CacheEvent event)
        {
            // Do nothing
        }

        /** {@inheritDoc} */
        @Override
        public void handleDisconnect()
        {
            // Do nothing
        }

        /** {@inheritDoc} */
        @Override
        public void handleConnect()
        {
            // Do nothing
        }
    };

    /** Cache channel listener. */
    private CacheChannelEventListener listener = emptyListener;

    //~--------------------------------------------------------------------------------------------------------------

    /**
     * Default constructor.
     *
     * @throws java.rmi.RemoteException the remote exception
     */
    public RMICacheChannelConnector() throws RemoteException
    {
        // Nothing to construct.
    }

    /**
     * Constructor that sets the location of the remote RMI cache channel service.
     * If an instance identifier is given, the service is looked up as
     * <pre>CacheChannelService_&lt;instanceIdentifier&gt;</pre>, otherwise as <pre>CacheChannelService</pre>.
     *
     * @param theRmiHost             host name of the remote RMI server
     * @param theRmiPort             port number of the remote RMI server
     * @param theRmiInstanceIdentifier optional instance identifier for the cache channel service, empty for no identifier
     *
     * @throws java.rmi.RemoteException if an error occurs during initialization
     */
    public RMICacheChannelConnector(String theRmiHost, int theRmiPort, String theRmiInstanceIdentifier)
            throws RemoteException
    {
        // This only stores the location. No connection is made until the first broadcastEvent or
        // validate call.
        this.init(theRmiHost, theRmiPort, theRmiInstanceIdentifier);
    }

    //~--------------------------------------------------------------------------------------------------------------

    /**
     * Configures the lookup URL on the remote RMI cache channel service.
     *
     * @param configuration the configuration element reference
     *
     * @throws com.telmerex.configuration.ConfigurationException
     *          if the configuration fails
     */
    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        // Host and port are read from attributes, not parameters. An empty InstanceIdentifier
        // means no identifier.
        this.init(configuration.getAttribute(CONFIG_HOST, DEFAULT_RMI_HOST),
                configuration.getAttributeAsInt(CONFIG_PORT, DEFAULT_RMI_PORT),
                configuration.getAttribute(CONFIG_INSTANCE, ""));
    }

    /**
     * Supports underlying initialization of the instance.
     *
     * @param theRmiHost             the rmi host
     * @param theRmiPort             the rmi port
     * @param theRmiInstanceIdentifier the rmi instance identifier
     */
    private void init(String theRmiHost, int theRmiPort, String theRmiInstanceIdentifier)
    {
        this.rmiHost = theRmiHost;
        this.rmiPort = theRmiPort;

        // An empty identifier is stored as null, so the service name gets no suffix.
        if ("".equals(theRmiInstanceIdentifier))
        {
            theRmiInstanceIdentifier = null;
        }
        this.rmiInstanceIdentifier = theRmiInstanceIdentifier;

        LOG.debug("RMIConnector Host {} Port {} (InstanceID: {})", theRmiHost, theRmiPort, theRmiInstanceIdentifier);
    }

    //~--------------------------------------------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public void broadcastEvent(CacheEvent event) throws CacheException
    {
        // This throws IllegalStateException once the instance is closed. The connection is made
        // lazily, and if connectService fails its CacheException propagates with service still
        // null, so the next call retries.
        verifyOpenState();
        if (this.service == null)
        {
            connectService();
        }

        try
        {
            LOG.debug("Starting broadcasting event for key: " + event.getKey());
            // The same guid is later passed to isAlive, so it must stay fixed for the life of this
            // instance.
            service.broadcastEvent(guid, event);
            LOG.debug("Broadcasting event finished for key: " + event.getKey());
        }
        catch (RemoteException e)
        {
            // Dropping the reference makes the next call reconnect. The listener hears of the
            // disconnect before the exception reaches the caller.
            this.service = null;
            this.listener.handleDisconnect();
            throw new CacheException("Unable to broadcast event", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setListener(CacheChannelEventListener listener)
    {
        // null is replaced by a do-nothing listener, so the listener calls elsewhere need no null
        // checks.
        this.listener = listener != null ? listener : emptyListener;
    }

    /**
     * Tests whether the connection to the remote cache service has failed.
     * <p>
     * If the service reports this client as no longer valid, or a <code>RemoteException</code> occurs,
     * the <code>service</code> is reset to null, the listener is notified of the disconnect, and
     * a reconnect is attempted.
     * </p>
     *
     * @throws com.telmerex.cache.CacheException
     *          is thrown when reconnecting to the cache channel service has failed.
     * @see com.telmerex.cache.CacheChannelConnector#validate()
     */
    @Override
    public void validate() throws CacheException
    {
        verifyOpenState();
        if (this.service != null)
        {
            try
            {
                // A false answer from isAlive is treated the same as a lost connection.
                if (!this.service.isAlive(this.guid))
                {
                    LOG.error("Client no longer valid according to service, will attempt to reconnect");
                    this.service = null;
                    this.listener.handleDisconnect();
                }
            }
            catch (RemoteException e)
            {
                LOG.error("RMI Cache channel connector lost connection, will attempt to reconnect", e);
                this.service = null;
                this.listener.handleDisconnect();
            }
        }

        // Attempt to reconnect as needed
        if (this.service == null)
        {
            // This is reached both when no connection was ever made and after a failed check. A
            // failed reconnect throws CacheException.
            connectService();
        }
    }

    //~--------------------------------------------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public void handleEvent(CacheEvent event) throws RemoteException
    {
        // Events that arrive after close are dropped silently instead of throwing.
        if (!isClosed)
        {
            this.listener.handleRemoteEvent(event);
        }
    }

    //~--------------------------------------------------------------------------------------------------------------

    /**
     * Looks up the cache channel service on the configured RMI host and port and registers this instance as listener.
     *
     * @throws com.telmerex.cache.CacheException
     *          if connect fails
     */
    private void connectService() throws CacheException
    {
        // For example, host h, port 1099 and identifier a give "//h:1099/CacheChannelService_a".
        String serviceName = "//" + this.rmiHost + ":" + this.rmiPort + "/" + RemoteCacheChannelService.RMI_BINDING;
        if (rmiInstanceIdentifier != null)
        {
            serviceName = serviceName + "_" + rmiInstanceIdentifier;
        }
        LOG.debug("Attempting to look up cache channel service on " + serviceName);
        try
        {
            // service stays null unless both the lookup and addListener succeed, so a service
            // whose registration failed is never used.
            this.service = null; // Be extra certain we're still set to null
            RemoteCacheChannelService newService = (RemoteCacheChannelService) Naming.lookup(serviceName);
            newService.addListener(this);
            this.service = newService; // Only assign it on success
            LOG.debug("Successfully set cache channel service");

            // handleConnect runs only after service is set. An unchecked exception from the
            // listener is not caught here.
            this.listener.handleConnect();
        }
        catch (NotBoundException e)
        {
            throw new CacheException("The remote CacheChannelService [" + this.service + "] was not bound to " + serviceName, e);
        }
        catch (MalformedURLException e)
        {
            throw new CacheException("Check configuration for the CacheChannelService [" + this.service + "] on " + serviceName, e);
        }
        catch (RemoteException e)
        {
            throw new CacheException("Could not get a connection with the CacheChannelService[" + this.service + "] on " + serviceName, e);
        }
    }

    /**
     * Tests that the current instance has not been closed.
     *
     * @throws java.lang.IllegalStateException
     *          the illegal state exception
     */
    private void verifyOpenState()
    {
        if (isClosed)
        {
            throw new IllegalStateException("Method was called on closed instance");
        }
    }

    //~--------------------------------------------------------------------------------------------------------------

    /** Closes this instance. */
    @Override
    public void close()
    {
        // After this, broadcastEvent and validate throw IllegalStateException and handleEvent
        // ignores events. handleDisconnect fires only if a connection was held. Unexported, this
        // object can no longer be called, and the service drops it at its next delivery.
        this.isClosed = true;
        try
        {
            UnicastRemoteObject.unexportObject(this, true);
        }
        catch (NoSuchObjectException ignore)
        {
            // already unexported
        }

        if (this.service != null)
        {
            this.listener.handleDisconnect();
            this.service = null;
        }
    }

    //~--------------------------------------------------------------------------------------------------------------

    /** Return the GUID used to uniquely identify this instance. */
    @Override
    public String getGUID() throws RemoteException
    {
        return this.guid;
    }

    //~--------------------------------------------------------------------------------------------------------------

    /** Generates a unique string identifier for this instance. */
    private static String generateGUID()
    {
        // A UID is unique only on the host that generates it, so bytes of the local address are
        // appended.
        String localUID = new UID().toString();

        String networkUID;

        try
        {
            InetAddress inetaddress = InetAddress.getLocalHost();
            byte[] ipbytes = inetaddress.getAddress();
            // Taking the last four address bytes works for both 4-byte and 16-byte addresses.
            // toHexString works on the int value: byte 10 gives "a" with no padding, and byte -64
            // gives "ffffffc0".
            networkUID = Integer.toHexString(ipbytes[ipbytes.length - FOUR]) + Integer.toHexString(ipbytes[ipbytes.length - THREE]) +
                    Integer.toHexString(ipbytes[ipbytes.length - 2]) +
                    Integer.toHexString(ipbytes[ipbytes.length - 1]);
        }
        catch (UnknownHostException e)
        {
            // This fixed text is used when the local host cannot be resolved. Instances that fall
            // back here share the same suffix and rely on the UID part alone.
            networkUID = "CE00007F";
        }

        return localUID + networkUID;
    }

}
