/*
 * Configures the shared CacheFactory from XML strings and checks the results. These cover the
 * enabled flag, the policy with its parameters, the features, and how Configuration reads
 * attributes, parameters and absent children. Errors in any of these must surface as
 * ConfigurationException.
 */
package com.telmerex.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;

import org.junit.jupiter.api.Test;

class CacheFactoryConfigurationTest {

  private final CacheFactory factory = CacheFactory.getInstance();

  @Test
  void configureSetsEnabledPolicyAndFeatures() throws Exception {
    // Size 2 keeps two keys, so the third put, of c, evicts a, the least recently used.
    TestConfigs.configure("<CacheConfiguration Enabled=\"true\">"
        + "<Policy Class=\"com.telmerex.cache.LRUPolicy\"><Parameter name=\"Size\">2</Parameter></Policy>"
        + "<Features><Feature Class=\"com.telmerex.cache.DependencyTracker\"/></Features>"
        + "</CacheConfiguration>");
    assertTrue(factory.isEnabled());
    Cache cache = factory.getCache("/configured");
    cache.put("a", 1);
    cache.put("b", 2);
    cache.put("c", 3);
    assertEquals(null, cache.get("a"), "the LRU policy with Size 2 evicts");
    // Makes d in /configured depend on c in the same region, even though d is put only afterwards.
    cache.addDependency("d", "/configured", "c");
    cache.put("d", 4);
    cache.remove("c");
    assertEquals(null, cache.get("d"), "the DependencyTracker feature removes dependents");

    TestConfigs.configure("<CacheConfiguration><Policy Class=\"com.telmerex.cache.EmptyPolicy\"/></CacheConfiguration>");
    assertFalse(factory.isEnabled(), "a missing Enabled means disabled");
  }

  @Test
  void missingOrUnknownClassesAreConfigurationErrors() {
    // A CacheConfiguration without a Policy child is rejected, as are a Policy or Feature class
    // that does not exist.
    assertThrows(ConfigurationException.class, () -> TestConfigs.configure("<CacheConfiguration/>"));
    assertThrows(ConfigurationException.class, () -> TestConfigs.configure(
        "<CacheConfiguration><Policy Class=\"com.telmerex.cache.NoPolicy\"/></CacheConfiguration>"));
    assertThrows(ConfigurationException.class, () -> TestConfigs.configure(
        "<CacheConfiguration><Policy Class=\"com.telmerex.cache.EmptyPolicy\"/>"
            + "<Features><Feature Class=\"com.telmerex.NoFeature\"/></Features></CacheConfiguration>"));
  }

  @Test
  void configurationReadsAttributesAndParameters() throws Exception {
    // The attribute Size and the parameter Size are read separately: the attribute x is not a
    // number, while the parameter " 7 " is trimmed to 7.
    Configuration configuration = TestConfigs.read("<Policy Size=\"x\" Port=\"12\">"
        + "<Parameter name=\"Size\"> 7 </Parameter><Parameter name=\"Bad\">many</Parameter></Policy>");
    assertEquals(12, configuration.getAttributeAsInt("Port", 1));
    assertEquals(1, configuration.getAttributeAsInt("Missing", 1));
    assertThrows(ConfigurationException.class, () -> configuration.getAttributeAsInt("Size", 1));
    assertThrows(ConfigurationException.class, () -> configuration.getAttribute("Missing"));
    assertEquals(7, configuration.getParameterValueAsInt("Size", 0));
    assertThrows(ConfigurationException.class, () -> configuration.getParameterValueAsInt("Bad", 0));
    assertEquals("d", configuration.getParameterValue("None", "d"));
    // getChild on an absent name returns an empty configuration whose element is null.
    // getChildrenByName then gives an empty list instead of failing.
    assertTrue(configuration.getChild("Absent").getChildrenByName("Any").isEmpty());
    // An unclosed element cannot be parsed, and the parse error is reported as a
    // ConfigurationException.
    assertThrows(ConfigurationException.class, () -> TestConfigs.read("<Broken>"));
  }
}
