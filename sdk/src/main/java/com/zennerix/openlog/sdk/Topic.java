/*
 * Builds upper-cased topic names from a fixed prefix and a production name, for example "pangu"
 * gives "SOURCE_LOG_PANGU" or "DISPATCH_LOG_PANGU".
 */
package com.zennerix.openlog.sdk;

import org.apache.commons.lang.StringUtils;

public class Topic {
    private static final String SOURCE_LOG = "source_log";
    private static final String DISPATCH_LOG = "dispatch_log";

    public static String sourceLog(String production) {
        // A null production joins as an empty string, giving "SOURCE_LOG_".
        return StringUtils.join(new String[]{SOURCE_LOG, production}, "_").toUpperCase();
    }

    public static String dispatchMtLog(String production) {
        return StringUtils.join(new String[]{DISPATCH_LOG, production}, "_").toUpperCase();
    }
}
