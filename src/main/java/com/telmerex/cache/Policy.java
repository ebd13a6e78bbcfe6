package com.telmerex.cache;

/**
 * Base class of the eviction policies. Each region's cache processor chain starts with one policy
 * instance, created by {@link CacheFactory} for that region.
 */
public abstract class Policy implements CacheProcessor {

  /**
   * The region whose elements this policy manages.
   */
  private final Region region;

  /**
   * Creates the policy for a region.
   *
   * @param region The region that the policy operates on
   */
  protected Policy(Region region) {
    this.region = region;
  }

  /**
   * Gets the region this policy manages.
   *
   * @return The region
   */
  public Region getRegion() {
    return region;
  }
}
