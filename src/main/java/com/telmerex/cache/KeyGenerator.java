package com.telmerex.cache;

import java.io.Serializable;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Utility class for generating cache key objects. A number of convenience methods are provided for generating common keys.
 */
public class KeyGenerator
{
    /** A delimiter used between objects when generating composite keys. */
    public static final String KEY_DELIMITER = ":";

    //~--------------------------------------------------------------------------------------------
    // Integer keys
    //~--------------------------------------------------------------------------------------------

    /** <code>publicationId</code> key. */
    public static Serializable createKey(int id1)
    {
        // This overload returns a boxed Integer, not a String. So createKey(5) does not equal the
        // text key "5", and it is the only overload here that gives a non-String key.
        return id1;
    }

    /** <code>publicationId, typeId</code> key. */
    public static Serializable createKey(int id1, int id2)
    {
        // The int comes first, but the delimiter is a String, so the + is concatenation and never
        // addition. For example, createKey(12, 34) gives "12:34".
        return id1 + KEY_DELIMITER + id2;
    }

    /** <code>publicationId, typeId, someId</code> key. */
    public static Serializable createKey(int id1, int id2, int id3)
    {
        return id1 + KEY_DELIMITER + id2 + KEY_DELIMITER + id3;
    }

    /** <code>publicationId, typeId, someId, int</code> key. */
    public static Serializable createKey(int id1, int id2, int id3, int id4)
    {
        return id1 + KEY_DELIMITER + id2 + KEY_DELIMITER + id3 + KEY_DELIMITER + id4;
    }

    //~--------------------------------------------------------------------------------------------
    // String keys
    //~--------------------------------------------------------------------------------------------

    /** <code>publicationId, typeId, intId, string</code> key. */
    public static Serializable createKey(int id1, int id2, int id3, String id4)
    {
        // A null string part is written as the text "null". For example, createKey(1, 2, 3, null)
        // gives "1:2:3:null".
        return id1 + KEY_DELIMITER + id2 + KEY_DELIMITER + id3 + KEY_DELIMITER + id4;
    }

    /** <code>publicationId, typeId, someId, string1, string2</code> key. */
    public static Serializable createKey(int id1, int id2, int id3, String id4, String id5)
    {
        return id1 + KEY_DELIMITER + id2 + KEY_DELIMITER + id3 + KEY_DELIMITER + id4 + KEY_DELIMITER + id5;
    }

    //~--------------------------------------------------------------------------------------------
    // Boolean keys
    //~--------------------------------------------------------------------------------------------

    /** <code>boolean1, boolean2, publicationId, typeId, intId, string1, string2</code> key. */
    public static Serializable createKey(boolean id1, boolean id2, int id3, int id4, int id5, String id6, String id7)
    {
        // Booleans are written as "true" or "false". For example, createKey(true, false, 1, 2, 3,
        // "a", "b") gives "true:false:1:2:3:a:b".
        return id1 + KEY_DELIMITER + id2 + KEY_DELIMITER + id3 + KEY_DELIMITER + id4 + KEY_DELIMITER + id5 + KEY_DELIMITER + id6 + KEY_DELIMITER + id7;
    }

    /** <code>boolean1, boolean2, publicationId, typeId, intId, int2, string1, string2,</code> key. */
    public static Serializable createKey(boolean id1, boolean id2, int id3, int id4, int id5, int id6, String id7, String id8)
    {
        return id1 + KEY_DELIMITER + id2 + KEY_DELIMITER + id3 + KEY_DELIMITER + id4 + KEY_DELIMITER + id5 + KEY_DELIMITER + id6 + KEY_DELIMITER + id7 + KEY_DELIMITER + id8;
    }

    /** <code>boolean1, boolean2, publicationId, typeId, intId, int2, int3, string1, string2,</code> key. */
    public static Serializable createKey(boolean id1, boolean id2, int id3, int id4, int id5, int id6, int id7, String id8, String id9)
    {
        return id1 + KEY_DELIMITER + id2 + KEY_DELIMITER + id3 + KEY_DELIMITER + id4 + KEY_DELIMITER + id5 + KEY_DELIMITER + id6 + KEY_DELIMITER + id7
               + KEY_DELIMITER + id8 + KEY_DELIMITER + id9;
    }

    /** <code>boolean1, publicationId, typeId, string1, string2, string3, string4</code> key. */
    public static Serializable createKey(boolean id1, int id2, int id3, String id4, String id5, String id6, String id7)
    {
        return id1 + KEY_DELIMITER + id2 + KEY_DELIMITER + id3 + KEY_DELIMITER + id4 + KEY_DELIMITER + id5 + KEY_DELIMITER + id6 + KEY_DELIMITER + id7;
    }

    /** <code>boolean1, publicationId, typeId, string1, string2, string3, string4 string5</code> key. */
    public static Serializable createKey(boolean id1, int id2, int id3, String id4, String id5, String id6, String id7, String id8)
    {
        return id1 + KEY_DELIMITER + id2 + KEY_DELIMITER + id3 + KEY_DELIMITER + id4 + KEY_DELIMITER + id5 + KEY_DELIMITER + id6 + KEY_DELIMITER + id7
               + KEY_DELIMITER + id8;
    }

    //~--------------------------------------------------------------------------------------------
    // Mixed keys
    //~--------------------------------------------------------------------------------------------

    /** <code>publicationId, string</code> key. */
    public static Serializable createKey(int id1, String s1)
    {
        return id1 + KEY_DELIMITER + s1;
    }

    /** <code>publicationId, typeId,string</code> key. */
    public static Serializable createKey(int id1, int id2, String s1)
    {
        return id1 + KEY_DELIMITER + id2 + KEY_DELIMITER + s1;
    }

    /** <code>publicationId, typeId, string1, string2</code> key. */
    public static Serializable createKey(int id1, int id2, String s1, String s2)
    {
        return id1 + KEY_DELIMITER + id2 + KEY_DELIMITER + s1 + KEY_DELIMITER + s2;
    }

    /** <code>publicationId, string, string</code> key. */
    public static Serializable createKey(int id1, String s1, String s2)
    {
        return id1 + KEY_DELIMITER + s1 + KEY_DELIMITER + s2;
    }

    /** <code>objects separated by :</code> key. */
    public static Serializable createKey(Object... sourceKeys)
    {
        // Java picks this varargs form only when no fixed overload fits, even after unboxing. So
        // createKey(Integer.valueOf(5)) goes to the int overload, while createKey((Object) 5)
        // comes here and gives "5". Null elements are written as "null", and an empty argument
        // list gives "".
        return Arrays.stream(sourceKeys).map(key -> key == null ? null : key.toString()).collect(Collectors.joining(KEY_DELIMITER));
    }
}
