/*
 * Throttles RocketMQ push consumers whose messages feed an asynchronous event park, pausing and
 * resuming their pulls based on the park's queue size. Once the application is ready, it collects
 * the consumers held by every OpenLogEventBusFactory bean and keeps those whose listener hands
 * events to an AsyncEventPark. It pairs each such consumer with its park in a map. A single
 * scheduled task then checks each pair at a fixed period, and destroying the bean stops that task.
 */
package com.zennerix.openlog.sdk.scheduler;

import com.zennerix.openlog.sdk.listener.eventbus.EventBusSubscriberMessageListener;
import com.zennerix.openlog.sdk.listener.eventbus.OpenLogEventBusFactory;
import com.zennerix.warcar.integration.eventbus.AsyncEventPark;
import com.zennerix.warcar.integration.eventbus.EventPark;
import com.zennerix.warcar.mq.SingleMessageListener;
import com.zennerix.warcar.mq.rocketmq.RocketmqConsumer;
import com.zennerix.warcar.utils.NamedThreadFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationListener;

@ConditionalOnClass({RocketmqConsumer.class, OpenLogEventBusFactory.class})
@ConditionalOnProperty(value = MqFlowControlProperties.PROPERTY_ENABLE, havingValue = "true")
@EnableConfigurationProperties(MqFlowControlProperties.class)
public class MqFlowControlScheduler implements ApplicationListener<ApplicationReadyEvent>, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(MqFlowControlScheduler.class);
    // Keyed by consumer, so a consumer found twice keeps only the last park seen.
    private final Map<DefaultMQPushConsumer, AsyncEventPark> map = new HashMap<>();
    // One thread runs every check, so two checks never overlap.
    private final ScheduledExecutorService scheduledExecutorService =
            new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("MqFlowControlScheduler"));
    private final MqFlowControlProperties properties;

    public MqFlowControlScheduler(MqFlowControlProperties properties) {
        this.properties = properties;
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        final ConfigurableListableBeanFactory beanFactory = event.getApplicationContext().getBeanFactory();
        // Factories without a consumer map are skipped, and only RocketMQ consumers are kept
        // because they expose a DefaultMQPushConsumer that can be suspended.
        List<RocketmqConsumer> rocketmqConsumers = beanFactory.getBeansOfType(OpenLogEventBusFactory.class)
                .values()
                .stream()
                .filter(x -> x.getConsumerMap() != null)
                .flatMap(x -> x.getConsumerMap().values().stream())
                .filter(x -> x instanceof RocketmqConsumer)
                .map(x -> (RocketmqConsumer) x)
                .collect(Collectors.toList());

        for (RocketmqConsumer rocketmqConsumer : rocketmqConsumers) {
            SingleMessageListener messageListener = rocketmqConsumer.getMessageListener();
            // Only event-bus listeners carry an event park whose backlog can be measured.
            if (!(messageListener instanceof EventBusSubscriberMessageListener)) {
                continue;
            }

            EventBusSubscriberMessageListener listener =
                    (EventBusSubscriberMessageListener) messageListener;
            EventPark eventPark = listener.getEventPark();
            // Other park types have no queue size to watch, so their consumers are never
            // throttled.
            if (!(eventPark instanceof AsyncEventPark)) {
                continue;
            }

            DefaultMQPushConsumer consumer = rocketmqConsumer.getConsumer();
            map.put(consumer, (AsyncEventPark) eventPark);
        }

        // With nothing to watch, no task is scheduled and the executor stays idle.
        if (map.size() > 0) {
            startScheduler();
        }
    }

    private void startScheduler() {
        // The first run is immediate and later runs follow every intervalTime seconds. The
        // interval is read once here, so changing the property afterwards does not reschedule the
        // task.
        scheduledExecutorService.scheduleAtFixedRate(() -> {
            for (Map.Entry<DefaultMQPushConsumer, AsyncEventPark> entry : map.entrySet()) {
                DefaultMQPushConsumer consumer = entry.getKey();
                // The current pause flag, read so that each branch below acts only when the state
                // must change.
                boolean pause = consumer.getDefaultMQPushConsumerImpl().isPause();

                // Suspend pulling while the async queue is backed up, resume once it drains
                int queueSize = entry.getValue().getQueueSize();
                int threshold = properties.getThreshold();
                // With threshold 10000, a running consumer whose queue reaches 10000 is suspended,
                // and a paused one is resumed once the queue drops to 9999. All other cases keep
                // the current state, which avoids repeated calls and logs.
                if (queueSize >= threshold && !pause) {
                    consumer.suspend();
                    log.info("Consumer suspend, consumerGroup: {}, queueSize: {}",
                            consumer.getConsumerGroup(), queueSize);
                }

                if (queueSize < threshold && pause) {
                    consumer.resume();
                    log.info("Consumer resume, consumerGroup: {}, queueSize: {}",
                            consumer.getConsumerGroup(), queueSize);
                }
            }
        }, 0, properties.getIntervalTime(), TimeUnit.SECONDS);
    }

    @Override
    public void destroy() {
        // Stops future runs of the check, while a run already in progress is allowed to finish.
        scheduledExecutorService.shutdown();
    }
}
