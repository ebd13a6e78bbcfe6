package com.telmerex.cache;

import java.io.Serializable;

/**
 * An invalidation or flush of a region, sent to the other VMs through the {@link CacheChannel}.
 * Event type 0 flushes the region, 1 removes the key.
 */
public class CacheEvent implements Serializable {

  private static final long serialVersionUID = 1L;

  private String regionPath;

  private Serializable key;

  private int eventType;

  /**
   * For JSON deserialization, which fills the fields afterwards.
   */
  private CacheEvent() {
  }

  /**
   * Creates an event.
   *
   * @param regionPath The path of the region
   * @param key The key of the object, null for a flush
   * @param eventType The event type
   */
  public CacheEvent(String regionPath, Serializable key, int eventType) {
    this.regionPath = regionPath;
    this.key = key;
    this.eventType = eventType;
  }

  public String getRegionPath() {
    return regionPath;
  }

  public Serializable getKey() {
    return key;
  }

  public int getEventType() {
    return eventType;
  }

  @Override
  public String toString() {
    return "[CacheEvent region=" + regionPath + ", key=" + key + ", type=" + eventType + "]";
  }
}
