package com.telmerex.util;

/**
 * Implemented by objects that estimate their own heap size.
 */
public interface ObjectSizeProvider {

  /**
   * Gets the estimated heap size.
   *
   * @return The estimated size in bytes
   */
  int getObjectSize();
}
