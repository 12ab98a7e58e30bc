/*
 * Delegates both directions to JsonHelper: a raw parameter map or a KeyValueMap becomes JSON
 * bytes, and deserialize reads bytes back only as a KeyValueMap.
 */
package com.zennerix.openlog.sdk.serial;

import com.zennerix.openlog.sdk.KeyValueMap;
import com.zennerix.warcar.utils.JsonHelper;

import java.util.Map;

/**
 * JSON: each key maps to the array of its values.
 */
public class JsonSerialization implements Serialization {

    @Override
    public byte[] serialize(Map<String, String[]> params) {
        return JsonHelper.convert2bytes(params);
    }

    @Override
    public byte[] serialize(KeyValueMap keyValueMap) {
        return JsonHelper.convert2bytes(keyValueMap);
    }

    @Override
    public KeyValueMap deserialize(byte[] data) {
        return JsonHelper.convert(data, KeyValueMap.class);
    }
}
