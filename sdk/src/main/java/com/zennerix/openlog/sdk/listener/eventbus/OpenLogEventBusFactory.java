/*
 * Registers event configs and message consumers within the Spring context. As each bean
 * implementing OpenLogEventBusBean finishes initialization, its configs go into one map keyed by
 * production and mt, and a RocketMQ consumer wrapping an EventBusSubscriberMessageListener is
 * created for that production's topic. Consumers are only built at that point; they start when the
 * application-started event arrives and shut down when the context destroys this bean.
 */
package com.zennerix.openlog.sdk.listener.eventbus;

import com.zennerix.openlog.sdk.Production;
import com.zennerix.openlog.sdk.Topic;
import com.zennerix.openlog.sdk.serial.Serialization;
import com.zennerix.warcar.integration.eventbus.EventPark;
import com.zennerix.warcar.mq.Consumer;
import com.zennerix.warcar.mq.Listener;
import com.zennerix.warcar.mq.SingleMessageListener;
import com.zennerix.warcar.mq.autoconfigure.rocketmq.RocketmqProperties;
import com.zennerix.warcar.mq.rocketmq.RocketmqConsumer;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.util.ClassUtils;

public class OpenLogEventBusFactory implements
        BeanPostProcessor,
        DisposableBean,
        ApplicationListener<ApplicationStartedEvent> {
    private static final Logger log = LoggerFactory.getLogger(OpenLogEventBusFactory.class);
    /**
     * Shared by every listener created here; a later config with the same production and mt
     * replaces the earlier one.
     */
    private final Map<String, OpenLogEventConfig> configFactoryMap = Maps.newHashMap();
    /**
     * Keyed by consumer id; a repeated id replaces the earlier consumer, so only the latest one is
     * started and shut down.
     */
    private final Map<String, Consumer> consumerMap = Maps.newHashMap();
    private final RocketmqProperties rocketmqProperties;
    private final Serialization serialization;

    public OpenLogEventBusFactory(RocketmqProperties rocketmqProperties, Serialization serialization) {
        this.rocketmqProperties = rocketmqProperties;
        this.serialization = serialization;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (!(bean instanceof OpenLogEventBusBean)) {
            return bean;
        }
        OpenLogEventBusBean busBean = (OpenLogEventBusBean) bean;
        String id = busBean.getId();
        Production production = busBean.getProduction();
        EventPark eventPark = busBean.getEventPark();

        // Production and EventPark must be present before any config is bound; Guava throws a
        // NullPointerException naming the missing value.
        Preconditions.checkNotNull(production, "production");
        Preconditions.checkNotNull(eventPark, "eventPark");

        List<OpenLogEventConfig> registry = Lists.newArrayList();
        // The bean adds its configs to this list; an empty list registers nothing and creates no
        // consumer.
        busBean.bindTo(registry);

        if (CollectionUtils.isEmpty(registry)) {
            return bean;
        }

        for (OpenLogEventConfig config : registry) {
            String mt = config.getMt();
            String key = getKey(production, mt);
            configFactoryMap.put(key, config);
            log.info("Registered OpenLogEvent {} - {}", key, ClassUtils.getShortName(config.getEventType()));
        }

        String topic = Topic.dispatchMtLog(production.getName());
        // Example: id audit and topic t give the consumer id "CID_EVENT_AUDIT_T".
        String consumerId = ("CID_EVENT_" + id + "_" + topic).toUpperCase();

        EventBusSubscriberMessageListener listener =
                new EventBusSubscriberMessageListener(topic, consumerId, serialization, eventPark, configFactoryMap);

        // The consumer is built here but not started, so nothing is consumed before the
        // application has started.
        Consumer consumer = createConsumer(listener);
        consumerMap.put(consumerId, consumer);

        if (log.isInfoEnabled()) {
            log.info("Registered consumer {} for topic {}", consumerId, topic);
        }
        return bean;
    }

    @Override
    public void destroy() throws Exception {
        for (Consumer consumer : consumerMap.values()) {
            consumer.shutdown();
        }
    }

    @Override
    public void onApplicationEvent(ApplicationStartedEvent event) {
        for (Consumer consumer : consumerMap.values()) {
            consumer.start();
            if (log.isInfoEnabled()) {
                Listener listener = consumer.getMessageListener();
                log.info("Consumer topic:{} id:{} instance:{} has been started!",
                        listener.getTopic(), listener.getConsumerId(), consumer);
            }
        }
    }

    /**
     * Relies on Production's string form; the listener calls this with the production parsed from
     * each message, so both sides must yield the same text.
     */
    static String getKey(Production production, String mt) {
        return production + "-" + mt;
    }

    private Consumer createConsumer(SingleMessageListener listener) {
        String nameSrvAddr = rocketmqProperties.getNameSrvAddr();
        // Takes the name server address and broker alias map from the RocketMQ properties; topic
        // and consumer id come from the listener.
        return new RocketmqConsumer(nameSrvAddr, listener, listener.getConsumerId(), rocketmqProperties.getBrokerAddrAliasMap());
    }

    public Map<String, OpenLogEventConfig> getConfigFactoryMap() {
        return configFactoryMap;
    }

    public Map<String, Consumer> getConsumerMap() {
        return consumerMap;
    }

    public RocketmqProperties getRocketmqProperties() {
        return rocketmqProperties;
    }

    public Serialization getSerialization() {
        return serialization;
    }
}
