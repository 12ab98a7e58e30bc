/*
 * Holds the string keys of shared request parameters as interface constants.
 */
package com.zennerix.openlog.sdk.params;

public interface PublicParam {
    String P = "p";
    String IP = "ip";
    String UA = "ua";
    String REFER = "refer";
    String MT = "mt";
    String VER = "ver";
    String X_TEMPLATE_ID = "x_template_id";
}
