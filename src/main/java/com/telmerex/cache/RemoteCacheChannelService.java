package com.telmerex.cache;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This defines the remote cache channel. The services exposed by this interface are used to check
 * liveness using {@link #isAlive(String)}, to send events using {@link #broadcastEvent(String, CacheEvent)},
 * and to register listeners that receive messages using {@link #addListener(RemoteCacheListener)}.
 *
 */
public interface RemoteCacheChannelService extends Remote
{
  /**
   * The default RMI binding name for the cache channel.
   */
  String RMI_BINDING = "CacheChannelService";

  /**
   * Every call is an RMI call and can fail with RemoteException when the remote side is
   * unreachable.
   */
  void addListener(RemoteCacheListener listener) throws RemoteException;
  /**
   * guid names the sender. Listeners with that guid are skipped when the event is delivered.
   */
  void broadcastEvent(String guid, CacheEvent event) throws RemoteException;
  boolean isAlive(String guid) throws RemoteException;
}
