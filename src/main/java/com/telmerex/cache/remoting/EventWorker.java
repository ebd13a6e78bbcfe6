/*
 * Drains a shared queue of cache event items on its own thread and forwards each event to every
 * registered remote listener except the sender. startEventSending must be called first, and the
 * loop runs until the thread is interrupted. Any listener whose call fails is removed from the
 * shared registry.
 */
package com.telmerex.cache.remoting;

import com.telmerex.cache.CacheEvent;
import com.telmerex.util.LoggingThread;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventWorker implements Runnable {
	private static final Logger LOG = LoggerFactory.getLogger(EventWorker.class);
	private volatile boolean running = false;
	private static final int DEFAULT_WAIT_TIME = 1000;

	private BlockingQueue<CacheEventItem> eventQueue;
	private ListenerRegistry listenerRegistry;

	public EventWorker(BlockingQueue<CacheEventItem> eventQueue, ListenerRegistry listenerRegistry) {
		this.eventQueue = eventQueue;
		this.listenerRegistry = listenerRegistry;
	}

	public void startEventSending()
	{
		if (!running)
		{
			// mark as running before the thread starts, so its loop does not exit at once
			running = true;
			LoggingThread loggingThread = new LoggingThread(this);
			loggingThread.start();
		}
	}

	private void broadcastEvent(CacheEventItem eventItem)
	{
       List<RemoteListener> listeners = listenerRegistry.getCurrentListeners();
       CacheEvent event = eventItem.getEvent();
       String guid = eventItem.getGuid();
	   LOG.debug("Notifying all listeners for key: " + event.getKey() + " from source: " + guid);
       // getCurrentListeners returns a copy, so removals during this loop leave the iteration
       // intact. A listener whose guid equals the source guid is skipped, so a sender never gets
       // its own event back.
       listeners.stream().filter(currentItem -> !currentItem.getGuid().equals(guid)).forEach(currentItem ->
       {
		   try {
			   currentItem.getListener().handleEvent(event);
		   } catch (Throwable e) {
			   LOG.error("Could not send message " + event + " to listener (" + currentItem.getGuid() + ") " +
					   currentItem.getListener(), e);
			   // remove listeners that can not be invoked properly
			   listenerRegistry.removeListener(currentItem);
		   }
	   });
	}

	@Override
	public void run() {
		// get events from queue
		while (running)
		{
			CacheEventItem eventItem = null;
			try
			{
				// The one-second poll timeout, instead of a blocking take, lets the outer loop
				// recheck running at least once a second. The inner loop handles queued events
				// back to back.
				while((eventItem = eventQueue.poll(DEFAULT_WAIT_TIME, TimeUnit.MILLISECONDS)) != null)
				{
					long startTime = System.currentTimeMillis();
					broadcastEvent(eventItem);
					long timePassed = System.currentTimeMillis() - startTime;
					LOG.debug("Finishing notification of all listeners for key: " + eventItem.getEvent().getKey() + " in " + timePassed + " ms.");
				}
			} catch (InterruptedException e)
			{
				// Restoring the interrupt flag and clearing running ends the outer loop, so one
				// interruption stops the thread.
				Thread.currentThread().interrupt();
				running = false;
				LOG.error("EventQueue polling was interrupted, stopping sender thread", e);
			}
		}
	}
}
