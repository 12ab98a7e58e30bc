/*
 * Immutable value, built via Lombok's builder, pairing a failed request's URL with its exception.
 */
package com.zennerix.openlog.extension.client;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * 异步请求失败时交给fallback的内容
 */
@Getter
@Builder
@ToString
public class Fallback {
    private final String url;
    private final Exception exception;
}
