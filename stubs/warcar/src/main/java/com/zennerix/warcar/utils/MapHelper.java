/*
 * Stand-in for com.zennerix.warcar.utils.MapHelper (outside code, not served).
 */
package com.zennerix.warcar.utils;

import java.util.Map;

public final class MapHelper {
    private MapHelper() {
    }

    /**
     * The value of key; when absent, defaultValue is put under key and returned.
     */
    public static <K, V> V get(Map<K, V> map, K key, V defaultValue) {
        return map.computeIfAbsent(key, k -> defaultValue);
    }
}
