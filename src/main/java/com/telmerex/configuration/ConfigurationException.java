package com.telmerex.configuration;

/**
 * Raised when a configuration is missing a required setting or holds an invalid one.
 */
public class ConfigurationException extends Exception {

  private static final long serialVersionUID = 1L;

  public ConfigurationException(String message) {
    super(message);
  }

  public ConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }
}
