package com.telmerex.cache;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is provided to allow starting the Cache Channel Service as a
 * windows service through procrun. The first argument is either 'start' or
 * 'stop'; the remaining arguments are passed on to the Cache Channel Service,
 * e.g. <code>StartParams=start;-instanceIdentifier=Cache_MessageQueue</code>
 */
public class CacheChannelWinServiceContainer
{
  private static final Logger LOG = LoggerFactory
      .getLogger(CacheChannelWinServiceContainer.class);

  public static void start(String[] args)
  {
    LOG.info("Starting Cache Channel Container");
    CacheChannelService.main(args);
  }

  public static void stop(String[] args)
  {
    LOG.info("Stopping Cache Channel container");
    // Ends the whole JVM with status 0, taking the RMI service and its workers with it.
    System.exit(0);
  }

  /**
   * The first argument is the procrun verb; any other verb does nothing. With no arguments at all,
   * copyOfRange throws before the verb is checked.
   */
  public static void main(String[] args)
  {
    String[] argsWithoutProcrun = Arrays.copyOfRange(args, 1, args.length);
    if ("start".equals(args[0]))
    {
      CacheChannelWinServiceContainer.start(argsWithoutProcrun);
    }
    else if ("stop".equals(args[0]))
    {
      CacheChannelWinServiceContainer.stop(argsWithoutProcrun);
    }
  }
}
