/*
 * Turns request parameters or a KeyValueMap into bytes, and reads bytes back into a KeyValueMap.
 */
package com.zennerix.openlog.sdk.serial;

import com.zennerix.openlog.sdk.KeyValueMap;

import java.util.Map;

public interface Serialization {
    byte[] serialize(Map<String, String[]> params);

    byte[] serialize(KeyValueMap keyValueMap);

    KeyValueMap deserialize(byte[] data);
}
