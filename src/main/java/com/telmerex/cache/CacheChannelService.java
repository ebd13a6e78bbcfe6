package com.telmerex.cache;

import com.telmerex.cache.remoting.CacheEventItem;
import com.telmerex.cache.remoting.EventWorker;
import com.telmerex.cache.remoting.ListenerRegistry;
import com.telmerex.util.TelmerexRMISocketFactory;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote RMI object. Each instance owns a bounded event queue that its own worker threads drain.
 * Instances started through main are also kept in a static list.
 */
public class CacheChannelService extends UnicastRemoteObject implements
    RemoteCacheChannelService
{
  private static final Logger LOG = LoggerFactory
      .getLogger(CacheChannelService.class);

  private static final long serialVersionUID = -7549656001560413215L;

  /**
   * Written only from the synchronized static main. getInstances hands out a copy, so callers
   * never change this list.
   */
  private static volatile List<CacheChannelService> services = new ArrayList<>();

  private static final String EVENT_THREADS_SIZE = "-threadSize=";
  private static final String EVENT_QUEUE_SIZE = "-queueSize=";
  public static final String INSTANCE_ID_COMMAND_LINE_ARGUMENT_PREFIX = "-instanceIdentifier=";
  private static final String RMI_LISTENER_PORT = "-rmiListenerPort=";

  private static final String PORT_DELIMITER = ":";

  public static final String DEFAULT_RMI_HOST = "127.0.0.1";
  public static final int DEFAULT_RMI_PORT = 1099;
  // LogicalIP for JVM
  private static final String LOCAL_HOST = "localhost";
  /**
   * One worker per available processor, e.g. 8 processors give 8 event threads.
   */
  private static final int DEFAULT_THREAD_COUNT = Runtime.getRuntime()
      .availableProcessors();
  private static final int DEFAULT_QUEUE_SIZE = 1024;

  private String rmiHost = DEFAULT_RMI_HOST;
  private int rmiPort = DEFAULT_RMI_PORT;
  /**
   * Unique String which defines channel service pair and also distinguishes
   * between multiple cache servers, which are running on the same machine.
   */
  private String rmiInstanceIdentifier = null;
  private ListenerRegistry listenerRegistry = new ListenerRegistry();

  /**
   * Blocking wait queue for sending event messages to remote client
   */
  private BlockingQueue<CacheEventItem> eventQueue;

  /**
   * 
   * @return List of RemoteCacheChannelService instances
   */
  public static List<CacheChannelService> getInstances()
  {
    return new ArrayList<CacheChannelService>(services);
  }
  
  /**
   * @return the rmiHost
   */
  public String getRmiHost()
  {
    return this.rmiHost;
  }

  /**
   * @return the rmiPort
   */
  public int getRmiPort()
  {
    return this.rmiPort;
  }

  /**
   * A general CacheChannelService constructor
   *
   * @param rmiHost Sets rmiHost value
   * @param rmiPort Sets rmiPort value
   * @param rmiInstanceIdentifier for instance of Cache Channel Service
   * @param queueSize Max Event queue size
   * @param threadCount No of threads to be used to send events
   * @throws java.rmi.RemoteException
   */
  public CacheChannelService(String rmiHost, int rmiPort,
      String rmiInstanceIdentifier, int queueSize, int threadCount)
      throws RemoteException
  {
    super();
    if (rmiHost != null && rmiHost.length() > 0)
    {
      this.rmiHost = rmiHost;
    }
    if (rmiPort != -1)
    {
      this.rmiPort = rmiPort;
    }
    // With a null identifier the bound service name gets no suffix.
    if (rmiInstanceIdentifier != null)
    {
      this.rmiInstanceIdentifier = rmiInstanceIdentifier;
    }
    LOG.debug("Creating a new Cache Channel Service on host " + this.rmiHost
        + " port " + this.rmiPort);

    LOG.info("Starting " + threadCount + " event processing threads");
    LOG.info("Created a Queue with max size: " + queueSize);
    // ArrayBlockingQueue rejects a capacity below 1, so queueSize must be at least 1 or
    // construction fails.
    this.eventQueue = new ArrayBlockingQueue<CacheEventItem>(queueSize);
    // A threadCount of zero or less starts no workers at all.
    for (int i = 0; i < threadCount; i++)
    {
      EventWorker eventThread = new EventWorker(eventQueue, listenerRegistry);
      eventThread.startEventSending();
    }
  }

  public CacheChannelService(String rmiHost, int rmiPort,
      String rmiInstanceIdentifier) throws RemoteException
  {
    this(rmiHost, rmiPort, rmiInstanceIdentifier, DEFAULT_QUEUE_SIZE,
        DEFAULT_THREAD_COUNT);
  }

  public CacheChannelService(String rmiHost, int rmiPort)
      throws RemoteException
  {
    this(rmiHost, rmiPort, null, DEFAULT_QUEUE_SIZE, DEFAULT_THREAD_COUNT);
  }

  public CacheChannelService(String rmiHost) throws RemoteException
  {
    this(rmiHost, DEFAULT_RMI_PORT);
  }

  public CacheChannelService() throws RemoteException
  {
    this(DEFAULT_RMI_HOST, DEFAULT_RMI_PORT);
  }

  public Logger getLogger()
  {
    return CacheChannelService.LOG;
  }

  @Override
  public void addListener(RemoteCacheListener listener) throws RemoteException
  {
    this.listenerRegistry.addListener(listener);
  }

  @Override
  public void broadcastEvent(String guid, CacheEvent event)
      throws RemoteException
  {
    LOG.debug("Received a broadcast event " + event + " from " + guid);
    try
    {
      CacheEventItem cacheEventItem = new CacheEventItem(guid, event,
          System.currentTimeMillis());
      // put blocks while the queue is full, so the remote caller waits for a free slot. An
      // interrupt during that wait reaches the caller as a RemoteException.
      this.eventQueue.put(cacheEventItem);
    }
    catch (InterruptedException e)
    {
      throw new RemoteException("Unable to add event to Queue", e);
    }
  }

  @Override
  public boolean isAlive(String guid) throws RemoteException
  {
    return this.listenerRegistry.isValidListener(guid);
  }

  void initRegistry()
  {
    // A registry on the same host as the JVM is created here, a remote one is only located
    if (this.rmiHost.equals(DEFAULT_RMI_HOST) || this.rmiHost.equals(LOCAL_HOST))
    {
      LOG.info("Starting RMI registry on " + LOCAL_HOST + " at port "
          + this.rmiPort);
      try
      {
        // Creation commonly fails when the port already holds a registry, so this falls back to
        // the existing one.
        LocateRegistry.createRegistry(this.rmiPort);
      }
      catch (RemoteException e)
      {
        LOG.info(
            "Could not create RMI registry on " + LOCAL_HOST
                + ", will try connect to a possibly pre-existing one instead...",
            e);
        try
        {
          LocateRegistry.getRegistry(this.rmiPort);
        }
        catch (RemoteException re)
        {
          LOG.error(
              "Could not connect to an RMI registry on locahost at port "
                  + this.rmiPort, re);
          System.exit(-1);
        }
      }
    }
    else
    {
      LOG.info("Trying to locate RMI registry on " + this.rmiHost + " at port "
          + this.rmiPort);
      try
      {
        LocateRegistry.getRegistry(this.rmiHost, this.rmiPort);
      }
      catch (RemoteException e)
      {
        LOG.error("Could not connect to RMI registry on host " + this.rmiHost
            + " at port " + this.rmiPort, e);
        System.exit(-1);
      }
    }
  }

  /**
   * Bind the service with name = "//" + rmiHost + ":" + rmiPort + "/" +
   * "CacheChannelService" + "_" + rmiInstanceIdentifier
   */
  private void bindService()
  {
    String serviceName = "//" + this.rmiHost + PORT_DELIMITER + this.rmiPort
        + "/" + RMI_BINDING;
    // Adding instance_Identifier to to service name
    if (this.rmiInstanceIdentifier != null)
    {
      serviceName += "_" + this.rmiInstanceIdentifier;
    }
    try
    {
      // bind the service name: serviceName with object implementation itself
      // to point to the actual remote object
      Naming.rebind(serviceName, this);
      LOG.info(CacheChannelService.class.getSimpleName()
          + " bound as " + serviceName);
    }
    catch (RemoteException e)
    {
      LOG.error(CacheChannelService.class.getSimpleName()
          + " could not not bind as " + serviceName, e);
      System.exit(-1);
    }
    catch (MalformedURLException e)
    {
      LOG.error(CacheChannelService.class.getSimpleName()
          + " could not bind as " + serviceName, e);
      System.exit(-1);
    }
  }

  /**
   * Arguments are read in order, and a later one of the same kind overrides an earlier one. Any
   * argument without a known prefix is taken as host or host:port.
   */
  public synchronized static void main(String[] args)
  {
    /*
     * Service instances can run on multiple servers/ports, so each should use a
     * unique identifier for its service name, the following parameters can be
     * set instanceIdentifier, rmiListenerPort
     */
    String instanceIdentifier = null;
    // The host to bind to for remote registry
    String host = null;
    // The port to bind to for remote registry
    int port = -1;
    int threadCount = DEFAULT_THREAD_COUNT;
    int queueSize = DEFAULT_QUEUE_SIZE;

    for (String arg : args)
    {
      String argument = arg.trim();
      if (argument.startsWith(INSTANCE_ID_COMMAND_LINE_ARGUMENT_PREFIX))
      {
        instanceIdentifier = argument.substring(INSTANCE_ID_COMMAND_LINE_ARGUMENT_PREFIX
              .length());
      }
      // Only the listener part of the RMI socket factory is set here
      else if (argument.startsWith(RMI_LISTENER_PORT))
      {
        String rmiPortStr = argument.substring(RMI_LISTENER_PORT
            .length());
        // The port text is passed on unparsed.
        TelmerexRMISocketFactory.setRMIChannelListener(rmiPortStr);
      }
      else if (argument.startsWith(EVENT_THREADS_SIZE))
      {
        try
        {
          String threadSizeValue = argument.substring(EVENT_THREADS_SIZE
              .length());
          // Any int is accepted here; the range in the log message is not checked.
          threadCount = Integer.parseInt(threadSizeValue);
        }
        catch (NumberFormatException e)
        {
          LOG.error("Invalid threadSize value specified, please use "
              + EVENT_THREADS_SIZE + "0..99");
          threadCount = DEFAULT_THREAD_COUNT;
        }
      }
      else if (argument.startsWith(EVENT_QUEUE_SIZE))
      {
        try
        {
          String queueSizeValue = argument.substring(EVENT_QUEUE_SIZE
              .length());
          queueSize = Integer.parseInt(queueSizeValue);
        }
        catch (NumberFormatException e)
        {
          LOG.error("Invalid queueSize value specified, please use "
              + EVENT_QUEUE_SIZE + "0..9999");
          queueSize = DEFAULT_QUEUE_SIZE;
        }
      }
      else
      {
        // Splits at the first colon, e.g. "cachehost:1100" gives host cachehost and port 1100. A
        // leading colon (index 0) makes the whole argument the host. A non-numeric port throws
        // NumberFormatException out of main.
        int portIndex = argument.indexOf(PORT_DELIMITER);
        if (portIndex > 0)
        {
          // The host to bind to for remote registry
          host = argument.substring(0, portIndex);
          // The port to bind to for remote registry
          port = Integer.parseInt(argument.substring(portIndex + 1,
              argument.length()));
        }
        else
        {
          host = argument;
        }
      }
    }
    // Before binding the remote service start registry service,
    try
    {
      // Creating instance of the Cache Channel Service and bind the service
      CacheChannelService service = new CacheChannelService(host, port,
          instanceIdentifier, queueSize, threadCount);
      // The registry must be created or located before bindService rebinds into it.
      service.initRegistry();
      services.add(service);
      service.bindService();
    }
    catch (RemoteException e)
    {
      // Construction failed, so nothing is added to the list and nothing is bound.
      LOG.error("Could not initialise services", e);
    }
  }
}
