package com.telmerex.configuration;

/**
 * Implemented by classes that take their settings from a {@link Configuration} element.
 */
public interface Configurable {

  /**
   * Applies the given configuration element to this instance.
   *
   * @param configuration The configuration element
   * @throws ConfigurationException Raised when the configuration is invalid
   */
  void configure(Configuration configuration) throws ConfigurationException;
}
