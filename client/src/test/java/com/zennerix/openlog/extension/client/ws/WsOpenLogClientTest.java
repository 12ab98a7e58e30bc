package com.zennerix.openlog.extension.client.ws;

import com.zennerix.openlog.extension.client.Fallback;
import com.zennerix.openlog.extension.client.HttpMethod;
import com.zennerix.openlog.extension.client.OpenLogClient;
import com.zennerix.openlog.stubs.hosts.OpenLogCollector;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

/**
 * Runs a local collector stub and a Spring Boot context with openlog.ws enabled, then drives the
 * OpenLogClient bean against it and reads its meters. The collector, client and registry are
 * static and shared by every test, so assertions use containsAll and lower bounds, and the failure
 * test restarts the collector before it ends.
 */
class WsOpenLogClientTest {
    private static final String SHOW = "http://openlog.example/pangu/s.gif?mt=4&ua=x";
    private static final String CLICK = "http://openlog.example/s.gif?p=sdk&mt=2";
    private static OpenLogCollector collector;
    private static ConfigurableApplicationContext context;
    private static OpenLogClient client;
    private static MeterRegistry registry;

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    private static ConfigurableApplicationContext run(String... properties) {
        return new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).properties(properties).run();
    }

    private static ConfigurableApplicationContext runEnabled() {
        return run("openlog.ws.enable=true", "openlog.ws.endpoint=" + collector.getEndpoint(), "openlog.ws.socket-size=2");
    }

    @BeforeAll
    static void start() throws Exception {
        collector = new OpenLogCollector(Integer.getInteger("openlog.collector.port", 18765)).start();
        context = runEnabled();
        client = context.getBean(OpenLogClient.class);
        registry = context.getBean(MeterRegistry.class);
    }

    @AfterAll
    static void stop() throws Exception {
        context.close();
        collector.close();
    }

    private static double count(String name) {
        return registry.get("OpenLogClient.counter").tag("name", name).counter().count();
    }

    @Test
    void sendsTheQueryOfEachUrl() {
        // request is retried, with exceptions ignored, until it returns true, which lets the
        // sockets finish connecting first.
        await().ignoreExceptions().until(() -> client.request(SHOW));
        await().ignoreExceptions().until(() -> client.request(CLICK, HttpMethod.POST));
        await().ignoreExceptions().until(() -> client.request("http://openlog.example/zjz/s.gif"));
        // The collector sees only the query, with the path segment turned into p:
        // /pangu/s.gif?mt=4&ua=x arrives as p=pangu&mt=4&ua=x, and /zjz/s.gif with no query
        // arrives as p=zjz.
        await().until(() -> collector.getReceived().containsAll(List.of("p=pangu&mt=4&ua=x", "p=sdk&mt=2", "p=zjz")));
        assertThat(count("success")).isGreaterThanOrEqualTo(3);
        assertThat(registry.get("OpenLogClient.timer").timer().count()).isGreaterThanOrEqualTo(3);
        assertThat(registry.get("OpenLogClient.queue").gauge().value()).isZero();
    }

    @Test
    void failuresGoToFallbackUntilTheCollectorIsBack() throws Exception {
        collector.stop();
        // Waits until the client has noticed the drop and a synchronous request fails with
        // IOException.
        await().untilAsserted(() -> assertThatThrownBy(() -> client.request(SHOW)).isInstanceOf(IOException.class));
        // The baseline is taken after that wait, so the check below counts exactly the one
        // asynchronous failure.
        double failed = count("fail");

        // A copy-on-write list, since the fallback may be called on another thread while await
        // polls the list.
        List<Fallback> fallbacks = new CopyOnWriteArrayList<>();
        client.asyncRequest(CLICK, fallbacks::add);
        await().until(() -> fallbacks.size() == 1);
        assertThat(fallbacks.get(0).getUrl()).isEqualTo(CLICK);
        assertThat(fallbacks.get(0).getException()).isInstanceOf(IOException.class);
        assertThat(count("fail")).isEqualTo(failed + 1);

        collector.start();
        // The extra parameter tells this line apart from those sent before the collector stopped.
        await().ignoreExceptions().until(() -> client.request(SHOW + "&again=1"));
        await().until(() -> collector.getReceived().contains("p=pangu&mt=4&ua=x&again=1"));
    }

    @Test
    void clientBeanOnlyWhenEnabledAndClosedWithTheContext() {
        OpenLogClient other;
        try (ConfigurableApplicationContext enabled = runEnabled()) {
            other = enabled.getBean(OpenLogClient.class);
        }
        // Closing the context shut down the client's executor, so a later asynchronous request is
        // rejected.
        assertThatThrownBy(() -> other.asyncRequest(SHOW)).isInstanceOf(RejectedExecutionException.class);
        // Without openlog.ws.enable no OpenLogClient bean is created, even with an endpoint set.
        try (ConfigurableApplicationContext disabled = run("openlog.ws.endpoint=" + collector.getEndpoint())) {
            assertThat(disabled.getBeansOfType(OpenLogClient.class)).isEmpty();
        }
    }
}
