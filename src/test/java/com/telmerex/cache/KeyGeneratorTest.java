/*
 * Checks that KeyGenerator.createKey joins its arguments with colons, writes a null as "null", and
 * returns a single argument as the value itself (5 stays an Integer).
 */
package com.telmerex.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KeyGeneratorTest {

  @Test
  void createKeyJoinsItsPartsWithColons() {
    assertEquals(5, KeyGenerator.createKey(5));
    assertEquals("12:34", KeyGenerator.createKey(12, 34));
    assertEquals("1:2:3:null", KeyGenerator.createKey(1, 2, 3, (String) null));
    assertEquals("true:false:1:2:3:a:b", KeyGenerator.createKey(true, false, 1, 2, 3, "a", "b"));
    assertEquals("7:x:y", KeyGenerator.createKey(7, "x", "y"));
    assertEquals("a:null:5", KeyGenerator.createKey("a", null, (Object) 5));
  }
}
