package com.telmerex.cache;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface defines the callback for the remote events on the cache. It receives cache events
 * sent through the remote cache channel.
 */
public interface RemoteCacheListener extends Remote
{
  /**
   * This method is called for each event.
   *
   * @param event
   *          The cache event.
   */
  void handleEvent(CacheEvent event) throws RemoteException;

  /**
   * Gets the unique id identifying the listener instance.
   *
   * @return
   *          A uniquely generated id for the given instance.
   */
  String getGUID() throws RemoteException;
}
