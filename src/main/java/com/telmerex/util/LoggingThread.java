package com.telmerex.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread that logs any Throwable escaping its runnable instead of leaving it to the default
 * handler.
 */
public class LoggingThread extends Thread {

  private static final Logger LOG = LoggerFactory.getLogger(LoggingThread.class);

  public LoggingThread(Runnable runnable) {
    super(runnable);
  }

  public LoggingThread(Runnable runnable, String name) {
    super(runnable, name);
  }

  @Override
  public void run() {
    try {
      super.run();
    } catch (Throwable throwable) {
      LOG.error("Thread " + getName() + " ended with an uncaught error", throwable);
    }
  }
}
