/*
 * Enumerates two HTTP request methods, POST and GET, as constants.
 */
package com.zennerix.openlog.extension.client;

public enum HttpMethodEnum {
    /**
     * post
     */
    POST,
    /**
     * get
     */
    GET;
}
