package com.telmerex.cache;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central factory and configuration class for the caches.
 * <p>
 * This singleton holds the Region Registry, which is the centralized
 * property store for all cache regions.
 * </p>
 * <p>
 * In addition, this factory configures the eviction policy, which is implemented by, the
 * public facing Cache implementations. The configuration allows you to override the
 * following elements:
 * <ul>
 * <li>Policy - The eviction policy or algorithm used for calculating the eviction candidates</li>
 * </ul>
 * <p>
 * In order to customize the configuration, use the following XML structure:
 * <pre>&lt;CacheConfiguration Enabled="true">
 * &lt;Policy Class="com.telmerex.cache.policies.MRUPolicy" />
 * &lt;Features>
 * &lt;Feature Class="com.telmerex.sweep.SweepCache" />
 * &lt;/Features>
 * &lt;/CacheConfiguration></pre>
 */
public class CacheFactory implements Configurable {
  /**
   * The logger
   */
  private static final Logger LOG = LoggerFactory.getLogger(CacheFactory.class);

  /**
   * The Region registry data collector for this singleton
   */
  private static RegionRegistry registry = null;

  /**
   * Set by the private constructor when the class is loaded, so it is not null once getInstance
   * has returned.
   */
  public RegionRegistry getRegionRegistry() {
    return registry;
  }

  /**
   * An instance of its own class
   */
  private static CacheFactory instance = new CacheFactory();

  /**
   * The concurrent map of caches
   */
  private ConcurrentHashMap<String, Cache> cacheControllers = new ConcurrentHashMap<>();

  /**
   * The cache broadcast channel for remote cluster synchronization. Initialized to null
   * which means a local cache only.
   */
  private CacheChannel eventChannel = null;

  /**
   * Whether or not the cache is enabled.
   */
  private volatile boolean enabled = false;

  /**
   * The name of the Enabled configuration setting.
   */
  private static final String ENABLED_CONFIG = "Enabled";

  /**
   * The name of the Policy configuration element.
   */
  private static final String POLICY_CONFIG = "Policy";

  /**
   * The name of the Feature configuration element.
   */
  private static final String FEATURE_CONFIG = "Feature";

  /**
   * The name of the Features configuration element.
   */
  private static final String FEATURES_CONFIG = "Features";

  /**
   * The name of the Class attribute on the Policy and Feature configuration
   * elements.
   */
  private static final String CLASS_CONFIG = "Class";

  /**
   * The name of the RemoteSynchronization configuration setting
   */
  private static final String REMOTE_SYNCHRONIZATION_CONFIG = "RemoteSynchronization";

  /**
   * The policy class used for eviction.
   */
  private static Class policyClass = null;

  /**
   * The classes used as cache decorators to implement tracking or monitoring capabilities.
   */
  private static Class[] decoratorClasses = null;

  /**
   * The configuration used for initialization.
   */
  private static Configuration configuration = null;

  /**
   * Returns an instance of this singleton.
   *
   * @return An instance of this singleton
   */
  public static CacheFactory getInstance() {
    return instance;
  }

  /**
   * Private constructor. Reserved for internal usage. Obtains the region registry.
   */
  private CacheFactory() {
    // The static field registry is declared above instance, so its null initializer runs first and
    // this assignment is kept. If instance were declared above registry, registry would be reset
    // to null after construction.
    registry = RegionRegistry.getInstance();
  }

  /**
   * Gets the cache for the root region.
   *
   * @return The cache instance for the root region
   */
  public Cache getCache() {
    return getCache("/");
  }

  /**
   * Gets a cache by a region name.
   *
   * @param regionName The region to which the cache belongs
   * @return The cache instance for the region
   */
  public Cache getCache(String regionName) {
    // A candidate is built on every call, even when the region already has a cache. putIfAbsent
    // keeps only the first one stored, so concurrent callers share one cache and losing candidates
    // are dropped.
    Cache newCacheResult = createCacheByRegion(regionName);
    Cache oldCacheResult = cacheControllers.putIfAbsent(regionName, newCacheResult);
    if (oldCacheResult != null) {
      newCacheResult = oldCacheResult;
    }
    return newCacheResult;
  }

  /**
   * Factory method, creates a new cache by region name.
   *
   * @param regionName The region name
   * @return The new cache instance
   */
  private Cache createCacheByRegion(String regionName) {
    Region region = registry.getRegion(regionName);

    CacheController controller = region.getController();

    Cache result;
    // Read only when a region's cache is first stored. Caches created before configure sets a
    // channel stay local, because getCache keeps returning the stored instance.
    if (eventChannel != null) {
      LOG.info("Creating a broadcast cache for remote VM synchronisation");
      result = new BroadcastCache(controller, eventChannel);
    } else {
      // Without a channel the region's controller itself is the cache, with no wrapper.
      result = controller;
    }

    return result;
  }

  /**
   * Creates a policy cache base on all configured policy and decorators for the specified region
   *
   * @param region The region to be managed
   * @return The newly created policy cache processor
   */
  protected static CacheProcessor createCache(Region region) {
    // Stays null, or keeps a partly built chain, when construction or configuration fails. Those
    // exceptions are logged, not rethrown.
    CacheProcessor returnCache = null;

    try {
      if (policyClass == null) {
        LOG.info("No policy configured, creating a cache with an empty policy.");
        returnCache = new EmptyPolicy(region);
      } else {
        // The policy class needs a public constructor taking exactly one Region.
        Class[] policyConstructorParams = {Region.class};
        Constructor policyConstructor = policyClass.getConstructor(policyConstructorParams);
        Object[] policyArgs = {region};
        // A class that does not extend Policy fails this cast with a ClassCastException, which the
        // catches below do not handle.
        returnCache = (Policy) policyConstructor.newInstance(policyArgs);
      }

      if (configuration != null && returnCache instanceof Configurable) {
        Configurable configurable = (Configurable) returnCache;
        configurable.configure(configuration.getChild(POLICY_CONFIG));
      }

      // Decorators wrap in configuration order. For Features A then B, the chain is B(A(policy)),
      // so the last listed sees each call first.
      if (decoratorClasses != null) {
        for (Class decoratorClass : decoratorClasses) {
          // Each decorator class needs a public constructor taking (CacheProcessor, Region), in
          // that order.
          Class[] decoratorConstructorParams = {CacheProcessor.class, Region.class};
          Constructor decoratorConstructor = decoratorClass.getConstructor(decoratorConstructorParams);
          Object[] decoratorArgs = {returnCache, region};
          returnCache = (CacheProcessor) decoratorConstructor.newInstance(decoratorArgs);

          if (configuration != null && returnCache instanceof Configurable) {
            List<Configuration> featuresConfigs = configuration
                    .getChild(FEATURES_CONFIG)
                    .getChildrenByName(FEATURE_CONFIG);
            for (Configuration featuresConfig : featuresConfigs) {
              String featureClassName = featuresConfig.getAttribute(CLASS_CONFIG);
              // Feature elements are matched to the decorator by exact class name. If the same
              // class is listed twice, each instance is configured by both elements, the later one
              // last.
              if (featureClassName.equals(returnCache.getClass().getName())) {
                Configurable configurable = (Configurable) returnCache;
                configurable.configure(featuresConfig);
              }
            }
          }
        }
      }
    } catch (ReflectiveOperationException e) {
      LOG.error("Could not construct a policy or decorator, no matching constructor", e);
    } catch (ConfigurationException e) {
      LOG.error("Configuration errors when trying to construct a policy or decorator", e);
    }
    return returnCache;
  }

  /**
   * Configures the factory settings: the enabled flag, the policy class, the feature
   * classes and the optional remote synchronization channel.
   *
   * @param theConfiguration The cache configuration
   * @throws ConfigurationException Raised when config is invalid and no defaults could be assumed.
   */
  @Override
  public void configure(Configuration theConfiguration) throws ConfigurationException {
    // Kept in a static field. createCache reads it for every region built from now on, across all
    // instances.
    configuration = theConfiguration;
    // A missing Enabled setting means disabled.
    setEnabled(theConfiguration.getBooleanValue(ENABLED_CONFIG, false));

    String policyClassName = theConfiguration.getChild(POLICY_CONFIG).getAttribute(CLASS_CONFIG);
    try {
      policyClass = Class.forName(policyClassName);
    } catch (ClassNotFoundException e) {
      throw new ConfigurationException("Could not find policy class on CLASSPATH. ", e);
    }

    List<Configuration> featuresConfigs = theConfiguration
            .getChild(FEATURES_CONFIG).getChildrenByName(FEATURE_CONFIG);
    // With no Feature elements this is an empty array, not null, so createCache adds no
    // decorators.
    decoratorClasses = new Class[featuresConfigs.size()];
    try {
      for (int i = 0; i < featuresConfigs.size(); i++) {
        String decoratorClassName = featuresConfigs.get(i).getAttribute(CLASS_CONFIG);
        decoratorClasses[i] = Class.forName(decoratorClassName);
      }
    } catch (ClassNotFoundException e) {
      throw new ConfigurationException("Could not find decorator class on CLASSPATH. ", e);
    }

    // Instantiate remote cache synchronizer for this VM
    if (theConfiguration.hasChild(REMOTE_SYNCHRONIZATION_CONFIG)) {
      // The channel is only replaced when RemoteSynchronization is present. Without it, a channel
      // from an earlier configure stays in place.
      Configuration remoteConfig = theConfiguration.getChild(REMOTE_SYNCHRONIZATION_CONFIG);
      eventChannel = CacheChannel.createCacheChannel(remoteConfig);
    }

    // Runs only after the enabled flag, policy, decorator classes and channel are assigned, so
    // anything built through createCache from here sees the new values.
    registry.reconfigure();
  }

  /**
   * Return whether the cache is enable or disabled.
   *
   * @return Returns "true" if the cache is enabled.
   */
  public boolean isEnabled() {
    // enabled is volatile, so callers see the value set by configure without locking.
    return enabled;
  }

  /**
   * Enables or disables the cache.
   *
   * @param isEnabled "false" if the cache is disabled or "true" if the cache is enabled.
   */
  private void setEnabled(boolean isEnabled) {
    enabled = isEnabled;
  }

  /**
   * Gets the cache channel event channel.
   *
   * @return Returns the event channel for this cache factory
   */
  public CacheChannel getEventChannel() {
    return eventChannel;
  }

  /**
   * Function to flush all cache entries in this VM, as well as send a cluster-wide clear
   * signal to other connected VMs. Use with extreme care!
   */
  public void flushAllCaches() {
    LOG.debug("Flushing all connected and local caches");

    // a defensive copy to be sure that we work with an isolated snapshot of entries
    // (since it is possible to call cacheControllers.put via getCache from other threads)
    new ArrayList<>(cacheControllers.values()).forEach(Cache::flush);
  }
}
