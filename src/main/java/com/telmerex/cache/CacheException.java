package com.telmerex.cache;

/**
 * Raised when a cache action or a cache channel operation fails.
 */
public class CacheException extends Exception {

  private static final long serialVersionUID = 1L;

  public CacheException(String message) {
    super(message);
  }

  public CacheException(String message, Throwable cause) {
    super(message, cause);
  }
}
