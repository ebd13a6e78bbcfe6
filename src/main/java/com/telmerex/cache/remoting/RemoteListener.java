/*
 * Pairs a remote cache listener with its guid, fetched once in the constructor so later lookups
 * and comparisons make no remote call.
 */
package com.telmerex.cache.remoting;

import com.telmerex.cache.RemoteCacheListener;

import java.rmi.RemoteException;

public class RemoteListener {
	private String guid = null;
	private RemoteCacheListener listener = null;

	public RemoteListener(RemoteCacheListener listener) throws RemoteException {
		super();
		this.listener = listener;
		this.guid = listener.getGUID();
	}

	public String getGuid() {
		return guid;
	}

	public RemoteCacheListener getListener() {
		return listener;
	}
}
