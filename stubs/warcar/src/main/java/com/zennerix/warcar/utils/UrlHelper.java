/*
 * Stand-in for com.zennerix.warcar.utils.UrlHelper (outside code, not served): UTF-8 URL encoding.
 */
package com.zennerix.warcar.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class UrlHelper {
    private UrlHelper() {
    }

    public static String urlEncode(String value) {
        return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
