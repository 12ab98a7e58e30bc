package com.zennerix.openlog.extension.client;

/**
 * 请求方式
 *
 */
public enum HttpMethod {
    /**
     * 请求方式
     */
    POST, GET
}
