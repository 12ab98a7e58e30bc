/*
 * Stand-in for com.zennerix.warcar.utils.TypeHelper (outside code, not served).
 */
package com.zennerix.warcar.utils;

public final class TypeHelper {
    private TypeHelper() {
    }

    /**
     * null stays null; anything else is its string form.
     */
    public static String castToString(Object value) {
        return value == null ? null : value.toString();
    }
}
