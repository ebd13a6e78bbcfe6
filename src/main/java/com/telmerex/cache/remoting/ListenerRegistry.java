/*
 * Keeps remote listeners keyed by the guid each reported when it registered, so a guid maps to at
 * most one listener. EventWorker reads snapshots of this registry and removes listeners whose
 * calls fail.
 */
package com.telmerex.cache.remoting;

import com.telmerex.cache.RemoteCacheListener;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListenerRegistry {
	private static final Logger LOG = LoggerFactory.getLogger(ListenerRegistry.class);

	private final ConcurrentMap<String, RemoteListener> listenerItems = new ConcurrentHashMap<>();

	public ListenerRegistry() {
	}

	public void addListener(RemoteCacheListener remoteListener)
			throws RemoteException {
		// Building the RemoteListener makes a remote getGUID call, so a RemoteException there
		// leaves the registry unchanged.
		RemoteListener item = new RemoteListener(remoteListener);
		// putIfAbsent keeps the first listener for a guid, and a later one with the same guid is
		// ignored.
		RemoteListener oldItem = listenerItems.putIfAbsent(item.getGuid(), item);
		if (oldItem == null)
		{
			if (LOG.isDebugEnabled()) {
				LOG.debug("Registering " + item);
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("addListener() " + remoteListener + " currently " + listenerItems.size() + " registered listeners");
			}
		}
	}

	public void removeListener(RemoteListener listener) {
		if (listenerItems.remove(listener.getGuid()) != null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("removeListener() " + listener + " currently " + listenerItems.size() + " registered listeners");
			}
		}
	}

	public boolean isValidListener(String guid) {
		return listenerItems.containsKey(guid);
	}

	public List<RemoteListener> getCurrentListeners() {
		// The copy lets callers iterate a fixed list while listeners are added or removed
		// concurrently.
		return Collections.unmodifiableList(new ArrayList<RemoteListener>(listenerItems.values()));
	}
}
