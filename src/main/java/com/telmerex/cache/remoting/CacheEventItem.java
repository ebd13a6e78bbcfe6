/*
 * Bundles a cache event with the guid of the listener that sent it and the time it was queued, so
 * a worker can later skip that sender.
 */
package com.telmerex.cache.remoting;

import com.telmerex.cache.CacheEvent;

public class CacheEventItem {
	private String guid;
	private CacheEvent event;
	private long enteredQueue;

	public CacheEventItem(String guid, CacheEvent event,
			long enteredQueue) {
		super();
		this.guid = guid;
		this.event = event;
		this.enteredQueue = enteredQueue;
	}

	public long getEnteredQueue() {
		return enteredQueue;
	}

	public CacheEvent getEvent() {
		return event;
	}

	public String getGuid() {
		return guid;
	}
}
