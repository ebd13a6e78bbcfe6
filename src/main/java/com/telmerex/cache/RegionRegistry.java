package com.telmerex.cache;

import java.util.StringTokenizer;

/**
 * This is an registry that manages the Regions relationships, and provides a fast way of looking up a Region using it's name. Also, factory methods exist that
 * create new Regions if none exists.
 */
public class RegionRegistry
{
  /**
   * The empty root name makes every path from getPath start with the separator.
   */
  private Region root = new Region("", null);

  private static RegionRegistry instance = new RegionRegistry();

  private RegionRegistry()
  {
  }

  /**
   * Gets the current instance of this registry.
   *
   * @return the current instance of this registry.
   */
  public static RegionRegistry getInstance()
  {
    return instance;
  }

  /**
   * Replaces the root region with a new one. The old root region should not be used when this method is called, and the new root region should be previously
   * configured.
   *
   * @param rootRegion the new root region.
   */
  public void setRootRegion(final Region rootRegion)
  {
    // Regions fetched before this call still belong to the old tree.
    root = rootRegion;
  }

  /**
   * Gets the region with the given region path. If this does not exists, all Regions in the path are created.
   *
   * @param regionPath the path of the region to find.
   * @return the Region with the given path.
   */
  public Region getRegion(final String regionPath)
  {
    // StringTokenizer skips empty tokens, so "a/b", "/a/b" and "/a//b/" resolve to the same
    // region. An empty path or "/" returns the root.
    StringTokenizer tokenizer = new StringTokenizer(regionPath, Region.SEPARATOR);
    Region currentRegion = root;
    while (tokenizer.hasMoreTokens())
    {
      String currentName = tokenizer.nextToken();
      currentRegion = currentRegion.ensureChild(currentName);
    }
    return currentRegion;
  }

  /**
   * Reconfigures all regions, starting from the root region.
   */
  public void reconfigure()
  {
    root.reconfigure();
  }
}
