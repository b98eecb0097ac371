package com.sunmi.emv.l2.cache;

import com.sunmi.api.SingletonManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide key/value cache shared between threads. Putting null removes the key.
 */
public final class MemoryCache {

    private final Map<String, Object> map = new ConcurrentHashMap<>();

    private MemoryCache() {
    }

    public static MemoryCache getInstance() {
        return SingletonManager.getObjectInstance(MemoryCache.class);
    }

    public void put(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    /**
     * The stored value, or null for a missing key.
     */
    public Object get(String key) {
        return map.get(key);
    }
}
