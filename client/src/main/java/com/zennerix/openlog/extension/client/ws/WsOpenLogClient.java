/*
 * Sends log query strings through a fixed set of WsOpenLogClientHandler objects, picking them in
 * turn, either on the caller's thread or through a bounded thread pool. parseUrl reduces each URL
 * to a query string that carries a p parameter, and request hands that string to the next handler.
 * Every asynchronous overload ends in asyncRequest(url, fallback), which runs request on the pool
 * and passes failures to the fallback. The timer and counters stay null until bindTo runs, so
 * requests made before then are not measured. close drains the pool before closing the handlers.
 */
package com.zennerix.openlog.extension.client.ws;

import com.zennerix.openlog.extension.client.Fallback;
import com.zennerix.openlog.extension.client.HttpMethod;
import com.zennerix.openlog.extension.client.OpenLogClient;
import com.zennerix.warcar.utils.NamedThreadFactory;
import com.google.common.base.Preconditions;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.util.ClassUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * WsOpenLogClient
 *
 */
@Slf4j
@ConditionalOnProperty(value = WsOpenLogClientProperties.PROPERTY_ENABLE, havingValue = "true")
@EnableConfigurationProperties(WsOpenLogClientProperties.class)
public class WsOpenLogClient implements OpenLogClient {

    /**
     * Set by bindTo and null until then, which is why every use is null-checked.
     */
    private Timer timer;
    private Counter success;
    private Counter fail;
    private final ThreadPoolExecutor executor;

    /**
     * Round-robin cursor shared by all threads calling request.
     */
    private final AtomicInteger count = new AtomicInteger(0);
    private final List<WsOpenLogClientHandler> handlers = new ArrayList<>();

    /**
     * Builds socketSize handlers from the same properties, then the pool. Up to coreSize threads
     * start first, further tasks wait in a queue bounded by queueSize, and threads grow toward
     * maxSize only once that queue is full. keepAlive is read as milliseconds.
     */
    public WsOpenLogClient(WsOpenLogClientProperties properties) {
        Integer socketSize = properties.getSocketSize();
        Preconditions.checkNotNull(socketSize, "socketSize must be not null");
        Preconditions.checkArgument(socketSize > 0,"socketSize must be greater than 0");
        WsOpenLogClientProperties.ThreadPoolConfig threadPoolConfig = properties.getThreadPoolConfig();
        for (int i = 0; i < socketSize; i++) {
            handlers.add(new WsOpenLogClientHandler(properties));
        }
        executor = new ThreadPoolExecutor(
                threadPoolConfig.getCoreSize(),
                threadPoolConfig.getMaxSize(),
                threadPoolConfig.getKeepAlive(),
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(threadPoolConfig.getQueueSize()),
                new NamedThreadFactory(threadPoolConfig.getThreadPrefix()));

    }

    @Override
    public void bindTo(MeterRegistry registry) {
        // getUserClass strips a CGLIB proxy subclass, so the meter tag names the declared class
        // rather than the generated one.
        Class<?> clazz = ClassUtils.getUserClass(this);
        registerGauge(registry, this, clazz);
        registerTimer(registry, this, clazz);
        registerCounter(registry, this, clazz);
    }

    /**
     * Returns the query unchanged when it already has a p parameter, which drops the path. For
     * example, "/abc/x?p=7&a=1" gives "p=7&a=1". Otherwise it prepends p, taken from the first
     * path segment.
     */
    public String parseUrl(String url) {
        UriComponents components = UriComponentsBuilder.fromUriString(url).build();
        String path = components.getPath();
        String query = components.getQuery();
        MultiValueMap<String, String> queryParams = components.getQueryParams();
        String productParamName = "p";
        if (queryParams.containsKey(productParamName)) {
            return query;
        }
        // 未带产品参数时，取路径的第一段作为产品参数
        String p = "";
        if (path != null && path.contains("/")) {
            // For "/abc/x?a=1", split gives ["", "abc", "x"], so index 1 is the first segment and
            // the result is "p=abc&a=1", or "p=abc" without a query. A path of "/" splits to an
            // empty array and leaves p empty.
            String[] split = path.split("/");
            if (split.length > 1) {
                p = split[1];
            }
        }
        return productParamName + "=" + p + (query == null ? "" : "&" + query);
    }

    @Override
    public boolean request(String url) throws IOException {

        long start = System.nanoTime();
        String query = parseUrl(url);
        try {
            // 轮询选择连接
            WsOpenLogClientHandler handler = handlers.get(Math.abs(count.addAndGet(1) % handlers.size()));
            handler.sendMessage(query);
            if (Objects.nonNull(success)) {
                success.increment();
            }
            return true;
        } catch (Exception e) {
            if (Objects.nonNull(fail)) {
                fail.increment();
            }
            throw new IOException(e);
        } finally {
            if (Objects.nonNull(timer)) {
                timer.record(System.nanoTime() - start, TimeUnit.NANOSECONDS);
            }
        }
    }

    /**
     * The method is ignored, and every request takes the same handler path.
     */
    @Override
    public boolean request(String url, HttpMethod httpMethod) throws IOException {
        return request(url);
    }

    @Override
    public void asyncRequest(String url, Consumer<Fallback> fallback) {
        // If the queue is full and maxSize threads are busy, the pool's default policy throws
        // RejectedExecutionException to the caller and the task does not run.
        executor.execute(() -> {
            try {
                if (!request(url) && Objects.nonNull(fallback)) {
                    fallback.accept(Fallback.builder().url(url).build());
                }
            } catch (IOException e) {
                // The wrapped failure reaches the fallback together with the url. With no
                // fallback, it is dropped.
                if (Objects.nonNull(fallback)) {
                    fallback.accept(Fallback.builder().url(url).exception(e).build());
                }
            }
        });
    }

    @Override
    public void asyncRequest(String url, Consumer<Fallback> fallback, HttpMethod httpMethod) {
        asyncRequest(url, fallback);
    }

    @Override
    public void asyncRequest(String url) {
        // GET is passed along but has no effect, because the method is ignored downstream.
        asyncRequest(url, HttpMethod.GET);
    }

    @Override
    public void asyncRequest(String url, HttpMethod httpMethod) {
        // A null fallback means failures are discarded after request has already counted them.
        asyncRequest(url, null, httpMethod);
    }

    @Override
    public int queueSize() {
        // Counts waiting tasks only, not the ones already running.
        return executor.getQueue().size();
    }

    @Override
    public void close() {
        // Already queued tasks still run. The wait gives them up to 30 seconds, and they are not
        // interrupted if it runs out; then the sockets close.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(30L, TimeUnit.SECONDS)) {
                log.warn("This executor was forced terminated!");
            }
        } catch (InterruptedException e) {
            log.error("awaitTermination: ", e);
        }
        // Handlers close only after the wait, so queued sends still have open connections.
        handlers.forEach(WsOpenLogClientHandler::close);
    }

    private void registerGauge(MeterRegistry registry, OpenLogClient client, Class<?> clazz) {
        // The 0 is only the state object; the gauge reads queueSize each time it is sampled.
        Gauge.builder("OpenLogClient.queue", 0, value -> client.queueSize())
                .tags("name", clazz.getName())
                .register(registry);
    }

    private void registerTimer(MeterRegistry registry, OpenLogClient client, Class<?> clazz) {
        timer = Timer.builder("OpenLogClient.timer")
                .tag("name", clazz.getName())
                .register(registry);
        log.info("Registering OpenLogClient {} timer meter successful.", client);
    }

    private void registerCounter(MeterRegistry registry, OpenLogClient client, Class<?> clazz) {
        // Both counters share one meter name and differ only by the name tag. Unlike the timer,
        // they carry no class tag, so several clients on one registry would share them.
        success = Counter.builder("OpenLogClient.counter")
                .tag("name", "success")
                .register(registry);
        fail = Counter.builder("OpenLogClient.counter")
                .tag("name", "fail")
                .register(registry);
        log.info("Registering OpenLogClient {} counter meter successful.", client);
    }
}
