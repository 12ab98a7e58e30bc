/*
 * Starts a collector stub and a RocketMQ stub on ports from application.properties, then a Spring
 * Boot context holding a log subscriber and an event bus for the PANGU production. main first
 * sends two records through OpenLogClient, printing what the collector got and the OpenLogClient
 * meters. It then publishes the same records to the dispatch topic and waits on CONSUMED for both
 * consumers. Try-with-resources closes in reverse order, so the context stops before the broker
 * and the collector.
 */
package com.zennerix.openlog.example;

import com.google.common.eventbus.Subscribe;
import com.zennerix.openlog.extension.client.OpenLogClient;
import com.zennerix.openlog.sdk.KeyValueMap;
import com.zennerix.openlog.sdk.Production;
import com.zennerix.openlog.sdk.Topic;
import com.zennerix.openlog.sdk.listener.EnableLogSubscriberFactory;
import com.zennerix.openlog.sdk.listener.LogSubscriber;
import com.zennerix.openlog.sdk.listener.eventbus.EnableOpenLogEventBusFactory;
import com.zennerix.openlog.sdk.listener.eventbus.OpenLogEvent;
import com.zennerix.openlog.sdk.listener.eventbus.OpenLogEventBusBean;
import com.zennerix.openlog.sdk.listener.eventbus.OpenLogEventConfig;
import com.zennerix.openlog.sdk.mt.Pangu;
import com.zennerix.openlog.sdk.serial.JsonSerialization;
import com.zennerix.openlog.sdk.serial.Serialization;
import com.zennerix.openlog.stubs.hosts.OpenLogCollector;
import com.zennerix.openlog.stubs.hosts.RocketMqHost;
import com.zennerix.warcar.integration.eventbus.AsyncEventPark;
import com.zennerix.warcar.integration.eventbus.EventPark;
import com.zennerix.warcar.mq.ConsumeStatus;
import com.zennerix.warcar.utils.NamedThreadFactory;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Plays the caller of both parts: sends two log lines to the collector, and consumes the same two
 * records from the dispatch log, which it also publishes as the OpenLog dispatcher would.
 */
@SpringBootApplication
@EnableLogSubscriberFactory
@EnableOpenLogEventBusFactory
public class ExampleApplication {
    /**
     * For PANGU this is DISPATCH_LOG_PANGU, the topic the stub creates and the consumers read.
     */
    private static final String TOPIC = Topic.dispatchMtLog(Production.PANGU.getName());
    /**
     * Two records reach the subscriber and two the event bus.
     */
    private static final CountDownLatch CONSUMED = new CountDownLatch(4);

    /**
     * Event types bound to mts in bindTo; each record is posted as an instance of the type bound
     * to its mt.
     */
    public static class ShowEvent extends OpenLogEvent {
        public ShowEvent(Object source, KeyValueMap log) {
            super(source, log);
        }
    }

    public static class ClickEvent extends OpenLogEvent {
        public ClickEvent(Object source, KeyValueMap log) {
            super(source, log);
        }
    }

    @Bean
    static Serialization serialization() {
        return new JsonSerialization();
    }

    @Bean
    LogSubscriber panguSubscriber() {
        return new LogSubscriber() {
            public String getId() {
                return "example";
            }

            public Production getProduction() {
                return Production.PANGU;
            }

            public String[] getMts() {
                // Only Show and Click records are routed to this subscriber; a record of another
                // mt is acknowledged and dropped by the listener.
                return new String[]{Pangu.Show.original(), Pangu.Click.original()};
            }

            public ConsumeStatus consume(KeyValueMap message) {
                System.out.println("Subscriber received: " + message);
                CONSUMED.countDown();
                return ConsumeStatus.CONSUME_SUCCESS;
            }
        };
    }

    @Bean
    OpenLogEventBusBean panguEventBus() {
        // One worker and an unbounded FIFO queue: events are handled one at a time, in the order
        // posted, off the consumer thread.
        EventPark park = new AsyncEventPark(new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                new NamedThreadFactory("example-events")));
        park.register(new Object() {
            @Subscribe
            public void on(OpenLogEvent event) {
                System.out.println("Event bus received: " + event.getClass().getSimpleName() + " " + event.getLog());
                CONSUMED.countDown();
            }
        });
        return new OpenLogEventBusBean() {
            public String getId() {
                return "example";
            }

            public Production getProduction() {
                return Production.PANGU;
            }

            public EventPark getEventPark() {
                return park;
            }

            public void bindTo(Collection<OpenLogEventConfig> registry) {
                // Show records are posted as ShowEvent and Click records as ClickEvent, whose
                // simple name the handler prints.
                registry.add(OpenLogEventConfig.builder().mt(Pangu.Show.original()).eventType(ShowEvent.class).build());
                registry.add(OpenLogEventConfig.builder().mt(Pangu.Click.original()).eventType(ClickEvent.class).build());
            }
        };
    }

    public static void main(String[] args) throws Exception {
        // The ports are read before any stub starts; a missing key makes Integer.parseInt throw
        // NumberFormatException.
        Properties settings = PropertiesLoaderUtils.loadAllProperties("application.properties");
        try (OpenLogCollector collector = new OpenLogCollector(
                Integer.parseInt(settings.getProperty("example.collector.port"))).start();
             RocketMqHost rocketmq = new RocketMqHost(
                     Integer.parseInt(settings.getProperty("example.rocketmq.namesrv-port")),
                     Integer.parseInt(settings.getProperty("example.rocketmq.broker-port"))).start(TOPIC);
             ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            // The same two records go first to the collector and later through the broker.
            List<KeyValueMap> records = List.of(record(Pangu.Show), record(Pangu.Click));

            OpenLogClient client = context.getBean(OpenLogClient.class);
            // The synchronous call runs before the asynchronous one, whose failures only print
            // through the fallback.
            client.request(records.get(0).createOpenLogRequestUri("http://openlog.example"));
            client.asyncRequest(records.get(1).createOpenLogRequestUri("http://openlog.example"),
                    fallback -> System.out.println("Not sent: " + fallback));
            // Polls at most 100 times, 100 ms apart, so it gives up after about 10 s or stops as
            // soon as two lines have arrived.
            for (int i = 0; i < 100 && collector.getReceived().size() < 2; i++) {
                Thread.sleep(100);
            }
            collector.getReceived().forEach(line -> System.out.println("Collector received: " + line));
            for (Meter meter : context.getBean(MeterRegistry.class).getMeters()) {
                if (meter.getId().getName().startsWith("OpenLogClient")) {
                    System.out.println("Meter " + meter.getId().getName() + " " + meter.getId().getTags() + " " + meter.measure());
                }
            }

            // Plays the OpenLog dispatcher, publishing each serialized record to TOPIC for the
            // consumers above.
            DefaultMQProducer producer = new DefaultMQProducer("example-dispatcher");
            producer.setNamesrvAddr(rocketmq.getNameSrvAddr());
            producer.start();
            Serialization serialization = context.getBean(Serialization.class);
            for (KeyValueMap record : records) {
                producer.send(new Message(TOPIC, serialization.serialize(record)));
            }
            // Returns false after 60 s if fewer than four countdowns happened; the producer is
            // shut down either way.
            boolean consumed = CONSUMED.await(60, TimeUnit.SECONDS);
            producer.shutdown();
            System.out.println(consumed ? "All records consumed." : "Timed out waiting for the records.");
        }
    }

    private static KeyValueMap record(Pangu mt) {
        // Builds a PANGU record of the given mt with fixed ip and ua values.
        KeyValueMap record = new KeyValueMap().setProduction(Production.PANGU).setMt(mt.original());
        record.setIp("127.0.0.1").setUa("example");
        return record;
    }
}
