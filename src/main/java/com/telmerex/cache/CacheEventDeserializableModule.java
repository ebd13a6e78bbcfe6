/*
 * Supplies one shared Jackson module that reads any value declared as Serializable through
 * Jackson's string deserializer; a holder class builds it on first use.
 */
package com.telmerex.cache;

import com.fasterxml.jackson.databind.deser.std.StringDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.Serializable;

/**
 * Helper class for extended deserialization module.
 */
public class CacheEventDeserializableModule extends SimpleModule {

    private CacheEventDeserializableModule() {
        addDeserializer(Serializable.class, new StringDeserializer());
    }

    private static class CacheEventDeserializableModuleHolder {
         /**
          * The JVM initialises this holder class only when getInstance first reads it, so the
          * instance is created once and safely across threads.
          */
         private static final CacheEventDeserializableModule INSTANCE = new CacheEventDeserializableModule();
    }

    static CacheEventDeserializableModule getInstance() {
        return CacheEventDeserializableModuleHolder.INSTANCE;
    }
}
