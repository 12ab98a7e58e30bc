package com.zennerix.openlog.sdk.listener;

import com.zennerix.openlog.sdk.KeyValueMap;
import com.zennerix.openlog.sdk.serial.Serialization;
import com.zennerix.warcar.mq.ConsumeStatus;
import com.zennerix.warcar.mq.Message;
import com.zennerix.warcar.mq.SingleMessageListener;

import java.util.Map;
import java.util.Objects;

/**
 * Consumes the dispatched log messages of one production and subscriber id, and hands each record
 * to the subscriber of its mt.
 */
public class SubscriberMessageListener implements SingleMessageListener {
    private final String topic;
    private final String consumerId;
    private final Serialization serialization;
    /**
     * The factory's live map of mt to subscriber for this production and id.
     */
    private final Map<String, LogSubscriber> subscribers;

    SubscriberMessageListener(final String id, final String topic, final String consumerId, final Serialization serialization, final Map<String, LogSubscriber> subscribers) {
        this.topic = topic;
        this.consumerId = consumerId;
        this.serialization = serialization;
        this.subscribers = subscribers;
    }

    /**
     * A record whose mt has no subscriber is acknowledged and dropped.
     */
    @Override
    public ConsumeStatus consume(Message message, Object context) {
        KeyValueMap keyValueMap = serialization.deserialize(message.getBody());
        LogSubscriber subscriber = subscribers.get(keyValueMap.getMt());
        if (Objects.isNull(subscriber)) {
            return ConsumeStatus.CONSUME_SUCCESS;
        }
        return subscriber.consume(keyValueMap);
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public String getConsumerId() {
        return consumerId;
    }
}
