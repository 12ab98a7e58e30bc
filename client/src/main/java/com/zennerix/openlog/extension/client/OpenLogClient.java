package com.zennerix.openlog.extension.client;

import io.micrometer.core.instrument.binder.MeterBinder;

import java.io.Closeable;
import java.io.IOException;
import java.util.function.Consumer;

/**
 * OpenLog客户端
 *
 */
public interface OpenLogClient extends MeterBinder, Closeable {

    /**
     * 同步请求
     *
     * @param url url
     * @return 请求结果
     */
    boolean request(String url) throws IOException;

    /**
     * 同步请求
     *
     * @param url        url
     * @param httpMethod httpMethod
     * @return 请求结果
     */
    boolean request(String url, HttpMethod httpMethod) throws IOException;

    /**
     * 异步请求
     *
     * @param url url
     */
    void asyncRequest(String url);

    /**
     * 异步请求
     *
     * @param url        url
     * @param httpMethod httpMethod
     */
    void asyncRequest(String url, HttpMethod httpMethod);

    /**
     * 异步请求，失败时进行fallback
     *
     * @param url      url
     * @param fallback fallback
     */
    void asyncRequest(String url, Consumer<Fallback> fallback);

    /**
     * 异步请求，失败时进行fallback
     *
     * @param url        url
     * @param fallback   fallback
     * @param httpMethod httpMethod
     */
    void asyncRequest(String url, Consumer<Fallback> fallback, HttpMethod httpMethod);

    /**
     * 任务阻塞队列大小
     *
     * @return int
     */
    int queueSize();

    /**
     * 关闭客户端
     */
    @Override
    void close();
}
