package com.telmerex.configuration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * One element of an XML configuration document. Settings are read from the element's attributes,
 * from its child elements and from <code>&lt;Parameter name="..."&gt;value&lt;/Parameter&gt;</code>
 * children. An absent child is an empty configuration, never null.
 */
public class Configuration {

  private static final String PARAMETER = "Parameter";

  private static final String PARAMETER_NAME = "name";

  /**
   * The element, or null for an empty configuration.
   */
  private final Element element;

  private Configuration(Element element) {
    this.element = element;
  }

  /**
   * Reads a configuration from an XML file; the document's root element is the configuration.
   *
   * @param file The XML file
   * @return The configuration of the root element
   * @throws ConfigurationException Raised when the file cannot be read or parsed
   */
  public static Configuration fromFile(File file) throws ConfigurationException {
    try {
      return new Configuration(DocumentBuilderFactory.newInstance().newDocumentBuilder()
              .parse(file).getDocumentElement());
    } catch (ParserConfigurationException | SAXException | IOException e) {
      throw new ConfigurationException("Could not read configuration from " + file, e);
    }
  }

  public boolean hasChild(String name) {
    return !getChildrenByName(name).isEmpty();
  }

  /**
   * Gets the first child element with the given name.
   *
   * @param name The element name
   * @return The child, or an empty configuration when there is none
   */
  public Configuration getChild(String name) {
    List<Configuration> children = getChildrenByName(name);
    return children.isEmpty() ? new Configuration(null) : children.get(0);
  }

  public List<Configuration> getChildrenByName(String name) {
    List<Configuration> result = new ArrayList<>();
    if (element != null) {
      for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
        if (node instanceof Element && name.equals(node.getNodeName())) {
          result.add(new Configuration((Element) node));
        }
      }
    }
    return result;
  }

  /**
   * Gets a required attribute.
   *
   * @param name The attribute name
   * @return The attribute value
   * @throws ConfigurationException Raised when the attribute is absent
   */
  public String getAttribute(String name) throws ConfigurationException {
    String value = getAttribute(name, null);
    if (value == null) {
      throw new ConfigurationException("Missing attribute " + name + " on " + getName());
    }
    return value;
  }

  public String getAttribute(String name, String defaultValue) {
    if (element == null || !element.hasAttribute(name)) {
      return defaultValue;
    }
    return element.getAttribute(name);
  }

  public int getAttributeAsInt(String name, int defaultValue) throws ConfigurationException {
    return toInt(name, getAttribute(name, null), defaultValue);
  }

  public boolean getBooleanValue(String name, boolean defaultValue) {
    String value = getAttribute(name, null);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  /**
   * Gets the text of the Parameter child with the given name.
   *
   * @param name The parameter name
   * @param defaultValue Returned when there is no such parameter
   * @return The trimmed parameter text
   */
  public String getParameterValue(String name, String defaultValue) {
    for (Configuration parameter : getChildrenByName(PARAMETER)) {
      if (name.equals(parameter.getAttribute(PARAMETER_NAME, null))) {
        return parameter.element.getTextContent().trim();
      }
    }
    return defaultValue;
  }

  public int getParameterValueAsInt(String name, int defaultValue) throws ConfigurationException {
    return toInt(name, getParameterValue(name, null), defaultValue);
  }

  private int toInt(String name, String value, int defaultValue) throws ConfigurationException {
    if (value == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      throw new ConfigurationException("Setting " + name + " on " + getName() + " is not a number: " + value, e);
    }
  }

  private String getName() {
    return element == null ? "an empty configuration" : element.getNodeName();
  }
}
