/*
 * Starts a RocketMQ stub with the Pangu and SDK dispatch topics, a producer that plays the
 * dispatcher, and a Spring Boot context with subscriber and event bus factories and MQ flow
 * control on. Each test dispatches records tagged with its own test value, because the consumers
 * and the static recorders are shared, and reads back only records carrying that tag. Recorders
 * wait on a latch before recording: OPEN lets events through at once, while FLOW_GATE holds the
 * SDK handler until released, which backs up the asynchronous park for the flow control test.
 */
package com.zennerix.openlog.sdk;

import com.google.common.eventbus.Subscribe;
import com.zennerix.openlog.sdk.consts.Sdk;
import com.zennerix.openlog.sdk.listener.EnableLogSubscriberFactory;
import com.zennerix.openlog.sdk.listener.LogSubscriber;
import com.zennerix.openlog.sdk.listener.eventbus.EnableOpenLogEventBusFactory;
import com.zennerix.openlog.sdk.listener.eventbus.EventBusSubscriberMessageListener;
import com.zennerix.openlog.sdk.listener.eventbus.OpenLogEvent;
import com.zennerix.openlog.sdk.listener.eventbus.OpenLogEventBusBean;
import com.zennerix.openlog.sdk.listener.eventbus.OpenLogEventBusFactory;
import com.zennerix.openlog.sdk.listener.eventbus.OpenLogEventConfig;
import com.zennerix.openlog.sdk.mt.Pangu;
import com.zennerix.openlog.sdk.serial.JsonSerialization;
import com.zennerix.openlog.sdk.serial.Serialization;
import com.zennerix.openlog.stubs.hosts.RocketMqHost;
import com.zennerix.warcar.integration.eventbus.AsyncEventPark;
import com.zennerix.warcar.integration.eventbus.EventPark;
import com.zennerix.warcar.mq.ConsumeStatus;
import com.zennerix.warcar.mq.rocketmq.RocketmqConsumer;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * The dispatch log consumers in one Spring Boot application, against a RocketMQ broker started once
 * for all of them.
 */
class DispatchLogConsumersTest {
    /**
     * One instance serializes on the producer side and is also the context's Serialization bean,
     * so both ends agree.
     */
    private static final Serialization SERIALIZATION = new JsonSerialization();
    private static RocketMqHost rocketmq;
    private static DefaultMQProducer producer;
    private static ConfigurableApplicationContext context;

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

    public static class Recorder {
        final List<OpenLogEvent> events = new CopyOnWriteArrayList<>();
        final CountDownLatch gate;

        Recorder(CountDownLatch gate) {
            this.gate = gate;
        }

        @Subscribe
        public void on(OpenLogEvent event) throws InterruptedException {
            gate.await();
            events.add(event);
        }

        /**
         * Keeps only events whose log has the given first value under the test key.
         */
        List<OpenLogEvent> of(String test) {
            return events.stream().filter(e -> test.equals(e.getLog().getFirst("test"))).toList();
        }
    }

    static class PanguSubscriber implements LogSubscriber {
        /**
         * Copy-on-write, since consumer threads add while the test thread reads.
         */
        final List<KeyValueMap> received = new CopyOnWriteArrayList<>();

        public String getId() {
            return "test";
        }

        public Production getProduction() {
            return Production.PANGU;
        }

        public String[] getMts() {
            return new String[]{Pangu.Show.original(), Pangu.Click.original()};
        }

        public ConsumeStatus consume(KeyValueMap message) {
            received.add(message);
            return ConsumeStatus.CONSUME_SUCCESS;
        }
    }

    static class Bus implements OpenLogEventBusBean {
        final Production production;
        final EventPark park;
        final Collection<OpenLogEventConfig> configs;

        Bus(Production production, EventPark park, OpenLogEventConfig... configs) {
            this.production = production;
            this.park = park;
            this.configs = List.of(configs);
        }

        public String getId() {
            return "test";
        }

        public Production getProduction() {
            return production;
        }

        public EventPark getEventPark() {
            return park;
        }

        /**
         * Copies the configs fixed at construction into the factory's registry.
         */
        public void bindTo(Collection<OpenLogEventConfig> registry) {
            registry.addAll(configs);
        }
    }

    /**
     * A count of zero makes await return at once.
     */
    static final CountDownLatch OPEN = new CountDownLatch(0);
    /**
     * Count one: handlers on this gate block until a single countDown.
     */
    static final CountDownLatch FLOW_GATE = new CountDownLatch(1);
    static final Recorder BUS_EVENTS = new Recorder(OPEN);
    static final Recorder SHOW_EVENTS = new Recorder(OPEN);
    static final Recorder SDK_EVENTS = new Recorder(FLOW_GATE);

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableLogSubscriberFactory
    @EnableOpenLogEventBusFactory
    static class App {
        @Bean
        static Serialization serialization() {
            return SERIALIZATION;
        }

        @Bean
        PanguSubscriber panguSubscriber() {
            return new PanguSubscriber();
        }

        @Bean
        Bus panguBus() {
            EventPark park = new EventPark();
            park.register(BUS_EVENTS);
            EventPark showPark = new EventPark();
            showPark.register(SHOW_EVENTS);
            // Click records become ClickEvent on this bus's park only when their first post value
            // is yes; Show records become ShowEvent on showPark instead, so they never reach
            // BUS_EVENTS.
            return new Bus(Production.PANGU, park,
                    OpenLogEventConfig.builder().mt(Pangu.Click.original()).eventType(ClickEvent.class)
                            .condition(m -> "yes".equals(m.getFirst("post"))).build(),
                    OpenLogEventConfig.builder().mt(Pangu.Show.original()).eventType(ShowEvent.class)
                            .eventPark(showPark).build());
        }

        @Bean
        Bus sdkBus() {
            // One worker with an unbounded queue: while SDK_EVENTS is blocked, one event holds the
            // worker and the rest wait in the queue.
            AsyncEventPark park = new AsyncEventPark(
                    new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>()));
            park.register(SDK_EVENTS);
            return new Bus(Production.SDK, park,
                    OpenLogEventConfig.builder().mt(Sdk.Mt.Show.original()).eventType(ShowEvent.class).build());
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Ports come from system properties, defaulting to 19876 and 19911; the topics are
        // DISPATCH_LOG_PANGU and DISPATCH_LOG_SDK.
        rocketmq = new RocketMqHost(Integer.getInteger("rocketmq.namesrv.port", 19876),
                Integer.getInteger("rocketmq.broker.port", 19911))
                .start(Topic.dispatchMtLog("pangu"), Topic.dispatchMtLog("sdk"));
        producer = new DefaultMQProducer("test-dispatcher");
        producer.setNamesrvAddr(rocketmq.getNameSrvAddr());
        producer.start();
        // Points the consumers at the stub and turns flow control on with threshold 2 and interval
        // 1.
        context = new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).properties(
                "warcar.rocketmq.name-srv-addr=" + rocketmq.getNameSrvAddr(),
                "mq.flow.control.enable=true",
                "mq.flow.control.threshold=2",
                "mq.flow.control.interval-time=1").run();
    }

    @AfterAll
    static void stop() {
        // Releases any SDK handler still blocked, so no handler thread waits on the gate while the
        // context shuts down.
        FLOW_GATE.countDown();
        context.close();
        producer.shutdown();
        rocketmq.close();
        // Shutdown counts as finished only once no live thread named MqFlowControlScheduler
        // remains.
        await().until(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getName().startsWith("MqFlowControlScheduler")));
    }

    /**
     * keyValues are read in pairs, and an odd count throws ArrayIndexOutOfBoundsException; for
     * example PANGU, Click, j8, post, yes sends p=pangu, Click's mt, test=j8 and post=yes to
     * DISPATCH_LOG_PANGU.
     */
    private static void dispatch(Production production, String mt, String test, String... keyValues) throws Exception {
        KeyValueMap record = new KeyValueMap().setProduction(production).setMt(mt);
        record.put("test", test);
        for (int i = 0; i < keyValues.length; i += 2) {
            record.put(keyValues[i], keyValues[i + 1]);
        }
        producer.send(new Message(Topic.dispatchMtLog(production.getName()), SERIALIZATION.serialize(record)));
    }

    @Test
    void subscriberReceivesTheRecordsOfItsMts() throws Exception {
        PanguSubscriber subscriber = context.getBean(PanguSubscriber.class);
        // DpFail is not among the subscriber's mts, so its listener acknowledges and drops it.
        dispatch(Production.PANGU, Pangu.DpFail.original(), "j7");
        dispatch(Production.PANGU, Pangu.Show.original(), "j7");
        dispatch(Production.PANGU, Pangu.Click.original(), "j7");
        // Waits up to 60 s for the Show and Click records, whose mts are 4 and 5.
        await().atMost(Duration.ofSeconds(60)).until(() -> subscriber.received.stream()
                .filter(r -> "j7".equals(r.getFirst("test"))).map(KeyValueMap::getMt).toList(),
                mts -> mts.containsAll(List.of("4", "5")));
        // during makes the condition hold for the whole 500 ms, so the record with DpFail's mt 9
        // must never arrive.
        await().during(Duration.ofMillis(500)).until(() -> subscriber.received.stream()
                .noneMatch(r -> "j7".equals(r.getFirst("test")) && "9".equals(r.getMt())));
    }

    @Test
    void busPostsTheConfiguredEventToItsPark() throws Exception {
        // The post=no click fails the condition and must yield no event.
        dispatch(Production.PANGU, Pangu.Click.original(), "j8", "post", "no");
        dispatch(Production.PANGU, Pangu.Click.original(), "j8", "post", "yes");
        dispatch(Production.PANGU, Pangu.Show.original(), "j8");
        await().atMost(Duration.ofSeconds(60)).until(() -> BUS_EVENTS.of("j8").size() == 1 && SHOW_EVENTS.of("j8").size() == 1);
        // Still one bus event after 500 ms: the rejected click and the Show record, bound to
        // showPark, stayed off this park.
        await().during(Duration.ofMillis(500)).until(() -> BUS_EVENTS.of("j8").size() == 1);

        OpenLogEvent click = BUS_EVENTS.of("j8").get(0);
        assertThat(click).isInstanceOf(ClickEvent.class);
        assertThat(click.getLog().getFirst("post")).isEqualTo("yes");
        // The listener that posts the event is its source.
        assertThat(click.getSource()).isInstanceOf(EventBusSubscriberMessageListener.class);
        assertThat(SHOW_EVENTS.of("j8").get(0)).isInstanceOf(ShowEvent.class);
    }

    @Test
    void flowControlSuspendsWhileTheAsyncParkIsBackedUp() throws Exception {
        // Finds the factory's consumer for the SDK dispatch topic and unwraps the RocketMQ push
        // consumer to read its pause state.
        DefaultMQPushConsumer consumer = context.getBean(OpenLogEventBusFactory.class).getConsumerMap().values().stream()
                .filter(c -> c.getMessageListener().getTopic().equals(Topic.dispatchMtLog("sdk")))
                .map(c -> ((RocketmqConsumer) c).getConsumer()).findFirst().orElseThrow();
        try {
            // With FLOW_GATE closed the first record holds the worker and the others queue; above
            // the threshold of 2 the consumer is expected to pause.
            for (int i = 0; i < 4; i++) {
                dispatch(Production.SDK, Sdk.Mt.Show.original(), "j9");
            }
            await().atMost(Duration.ofSeconds(60)).until(() -> consumer.getDefaultMQPushConsumerImpl().isPause());
        } finally {
            // Released in finally, so a failed wait still lets the blocked handler go.
            FLOW_GATE.countDown();
        }
        // With the gate open the queue drains, the consumer resumes within 10 s, and all four
        // events are recorded.
        await().atMost(Duration.ofSeconds(10)).until(() -> !consumer.getDefaultMQPushConsumerImpl().isPause());
        await().until(() -> SDK_EVENTS.of("j9").size() == 4);
    }
}
