package com.telmerex.util;

/**
 * Estimates of the heap size of objects.
 */
public final class ObjectSize {

  /**
   * The String object (header, fields) and the header of its character array.
   */
  private static final int STRING_OVERHEAD = 40;

  private ObjectSize() {
  }

  /**
   * Estimates the heap bytes of a String: its object header plus two bytes per character.
   *
   * @param value The string
   * @return The estimated size in bytes
   */
  public static int sizeofString(String value) {
    return STRING_OVERHEAD + Character.BYTES * value.length();
  }
}
