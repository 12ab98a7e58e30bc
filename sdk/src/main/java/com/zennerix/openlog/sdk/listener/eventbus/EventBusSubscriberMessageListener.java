/*
 * Turns each message from the log topic into an application event. consume deserializes the body
 * into a KeyValueMap, builds a key from its production and mt with OpenLogEventBusFactory.getKey,
 * and looks up the config registered under that key in the map shared with the factory. A config's
 * optional condition filters the record. If the record passes, an instance of the config's event
 * type is created reflectively with this listener as source and posted on the config's EventPark,
 * or on the one given at construction when that is null.
 */
package com.zennerix.openlog.sdk.listener.eventbus;

import com.zennerix.openlog.sdk.KeyValueMap;
import com.zennerix.openlog.sdk.Production;
import com.zennerix.openlog.sdk.serial.Serialization;
import com.zennerix.warcar.integration.eventbus.EventPark;
import com.zennerix.warcar.mq.ConsumeStatus;
import com.zennerix.warcar.mq.Message;
import com.zennerix.warcar.mq.SingleMessageListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class EventBusSubscriberMessageListener implements SingleMessageListener, BeanPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(EventBusSubscriberMessageListener.class);
    private final String topic;
    private final String consumerId;
    private final Serialization serialization;
    private final EventPark eventPark;
    /**
     * Same map instance the factory fills from every bean, so configs registered after this
     * listener was created are visible to it too.
     */
    private final Map<String, OpenLogEventConfig> configFactoryMap;

    /**
     * Package-private, so only the factory creates listeners.
     */
    EventBusSubscriberMessageListener(final String topic, final String consumerId, final Serialization serialization, final EventPark eventPark, final Map<String, OpenLogEventConfig> configFactoryMap) {
        this.topic = topic;
        this.consumerId = consumerId;
        this.serialization = serialization;
        this.eventPark = eventPark;
        this.configFactoryMap = configFactoryMap;
    }

    /**
     * Every path returns CONSUME_SUCCESS: unknown keys, rejected records and exceptions from
     * deserializing, creating or posting are only logged, so the broker never redelivers a message
     * because of this listener.
     */
    @Override
    public ConsumeStatus consume(Message message, Object context) {
        try {
            KeyValueMap keyValueMap = serialization.deserialize(message.getBody());

            Production production = Production.of(keyValueMap.getProduction());
            String mt = keyValueMap.getMt();
            // Example: a production whose string form is P and mt login give the key "P-login",
            // which must match the key built at registration.
            String key = OpenLogEventBusFactory.getKey(production, mt);
            OpenLogEventConfig config = configFactoryMap.get(key);

            // Records whose production and mt have no registered config are acknowledged and
            // dropped.
            if (Objects.isNull(config)) {
                return ConsumeStatus.CONSUME_SUCCESS;
            }

            // A null condition means every record that matches the key is posted.
            boolean isSendEvent = true;
            Predicate<KeyValueMap> condition = config.getCondition();
            if (Objects.nonNull(condition)) {
                isSendEvent = condition.test(keyValueMap);
            }

            if (isSendEvent) {
                OpenLogEvent logEvent = newInstance(config.getEventType(), this, keyValueMap);
                // A per-config EventPark takes precedence over the bean's default one passed to
                // the constructor.
                EventPark configEventPark = config.getEventPark();
                if (Objects.nonNull(configEventPark)) {
                    configEventPark.post(logEvent);
                } else {
                    eventPark.post(logEvent);
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Check condition failed!");
                }
            }

        } catch (Exception e) {
            log.error("consume: ", e);
        }

        return ConsumeStatus.CONSUME_SUCCESS;
    }

    /**
     * getConstructor only finds a public constructor taking (Object, KeyValueMap); if it is
     * missing or throws, the error is logged and null is returned.
     */
    private static <T extends OpenLogEvent> T newInstance(Class<T> clazz, Object source, KeyValueMap keyValueMap) {
        try {
            Constructor<T> constructor = clazz.getConstructor(Object.class, KeyValueMap.class);
            return constructor.newInstance(source, keyValueMap);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            log.error("newInstance: ", e);
        }
        return null;
    }

    /**
     * Get topic
     *
     * @return topic topic
     */
    @Override
    public String getTopic() {
        return topic;
    }

    /**
     * Get consumer id
     *
     * @return consumer id
     */
    @Override
    public String getConsumerId() {
        return consumerId;
    }

    public Serialization getSerialization() {
        return serialization;
    }

    public EventPark getEventPark() {
        return eventPark;
    }

    public Map<String, OpenLogEventConfig> getConfigFactoryMap() {
        return configFactoryMap;
    }
}
