/*
 * Collects LogSubscriber beans while Spring initializes them and sets up one RocketMQ consumer per
 * consumer id on each production's dispatch topic. postProcessAfterInitialization validates each
 * subscriber, records it under each of its mt codes in a map keyed by production and id, and
 * creates a consumer whose listener gets that key's map. Consumers are created during bean
 * processing, started once the application-started event fires, and shut down in destroy.
 */
package com.zennerix.openlog.sdk.listener;

import com.zennerix.openlog.sdk.Production;
import com.zennerix.openlog.sdk.Topic;
import com.zennerix.openlog.sdk.serial.Serialization;
import com.zennerix.warcar.mq.Consumer;
import com.zennerix.warcar.mq.Listener;
import com.zennerix.warcar.mq.SingleMessageListener;
import com.zennerix.warcar.mq.autoconfigure.rocketmq.RocketmqProperties;
import com.zennerix.warcar.mq.rocketmq.RocketmqConsumer;
import com.zennerix.warcar.utils.MapHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;

/**
 * Openlog系统日志监听者母工厂，属于{@link BeanPostProcessor}的bean后置处理器。
 * 每次使用{@link #postProcessAfterInitialization(Object, String)}时，会判断这个bean是否继承{@link LogSubscriber}作为flag标识。
 * 然后根据{@link LogSubscriber#getProduction()} 和 {@link LogSubscriber#getMts()}进行唯一注册。
 * {@link #destroy()}则表示停止所有消费者，无需手动调用该方法。
 */
public class LogSubscriberFactory implements BeanPostProcessor, DisposableBean, ApplicationListener<ApplicationStartedEvent> {

    private static final Logger log = LoggerFactory.getLogger(LogSubscriberFactory.class);
    /**
     * key=production_id，value为mt到订阅者的映射
     */
    private final Map<String, Map<String, LogSubscriber>> subscribers = Maps.newHashMap();
    /**
     * 消息消费者，key为consumerId
     */
    private final Map<String, Consumer> consumerMap = Maps.newHashMap();
    /**
     * Supplies the name server address and broker alias map for every consumer this factory
     * creates.
     */
    private final RocketmqProperties rocketmqProperties;
    /**
     * Passed unchanged into each listener.
     */
    private final Serialization serialization;

    public LogSubscriberFactory(RocketmqProperties rocketmqProperties, Serialization serialization) {
        this.rocketmqProperties = rocketmqProperties;
        this.serialization = serialization;
    }


    @Override
    public void onApplicationEvent(ApplicationStartedEvent event) {
        // Starts every consumer registered by the time the application has started.
        for (Consumer consumer : consumerMap.values()) {
            consumer.start();
            if (log.isInfoEnabled()) {
                Listener msgListener = consumer.getMessageListener();
                log.info("Consumer topic:{} id:{} instance:{} has been started!", msgListener.getTopic(), msgListener.getConsumerId(), consumer);
            }
        }
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Beans that are not subscribers are returned unchanged.
        if (!(bean instanceof LogSubscriber)) {
            return bean;
        }
        LogSubscriber logSubscriber = (LogSubscriber) bean;
        Production production = logSubscriber.getProduction();
        String id = logSubscriber.getId();
        String[] mts = logSubscriber.getMts();
        // Validation runs before anything is registered, so an invalid subscriber leaves both maps
        // untouched.
        Preconditions.checkNotNull(production, bean + " production cannot be null!");
        Preconditions.checkNotNull(mts, bean + " mts cannot be blank!");
        Preconditions.checkArgument(StringUtils.isNotBlank(id), bean + " id cannot be blank!");

        // The map key uses the production's toString(), while the topic below uses getName().
        String subscriberMapKey = production + "_" + id;
        String topic = Topic.dispatchMtLog(production.getName());
        // For example id "foo" and production name "pangu" give topic "DISPATCH_LOG_PANGU" and
        // consumer id "CID_FOO_DISPATCH_LOG_PANGU".
        String consumerId = ("CID_" + id + "_" + topic).toUpperCase();
        for (String mt : mts) {
            Map<String, LogSubscriber> productionKeyMap = MapHelper.get(subscribers, subscriberMapKey, Maps.newHashMap());
            // Each mt code points to this subscriber; a later subscriber with the same key and mt
            // replaces the earlier entry.
            productionKeyMap.put(mt, logSubscriber);
            if (log.isInfoEnabled()) {
                log.info("Registered subscriber [{}] for production: {} mt: {} on id: {}", subscriberMapKey, production, mt, id);
            }
        }

        // Only the first subscriber that yields a given consumer id creates a consumer; later ones
        // are still recorded in the subscribers map above.
        if (consumerMap.containsKey(consumerId)) {
            return bean;
        }
        // The listener receives the mt-to-subscriber map stored for this subscriber's key.
        SingleMessageListener listener = new SubscriberMessageListener(id, topic, consumerId, serialization, this.subscribers.get(subscriberMapKey));
        Consumer consumer = createConsumer(listener);
        consumerMap.put(consumerId, consumer);
        if (log.isInfoEnabled()) {
            log.info("Registered consumer {} for topic {}", consumerId, topic);
        }
        return bean;
    }

    @Override
    public void destroy() {
        // Called when the bean factory disposes of this bean, so shutdown needs no manual call.
        for (Consumer consumer : consumerMap.values()) {
            consumer.shutdown();
        }
    }

    private Consumer createConsumer(SingleMessageListener listener) {
        String nameSrvAddr = rocketmqProperties.getNameSrvAddr();
        // Every consumer shares the name server address and broker alias map from
        // RocketmqProperties and is identified by the listener's consumer id.
        return new RocketmqConsumer(nameSrvAddr, listener, listener.getConsumerId(), rocketmqProperties.getBrokerAddrAliasMap());
    }

}
