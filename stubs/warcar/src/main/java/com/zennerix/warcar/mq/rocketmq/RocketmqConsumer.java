/*
 * Stand-in for com.zennerix.warcar.mq.rocketmq.RocketmqConsumer (outside code, not served): a
 * rocketmq-client DefaultMQPushConsumer whose group is the consumerId, subscribed to all tags of the
 * listener's topic, handing each message to the listener. The broker address alias map is taken and
 * not applied: rocketmq-client 4.9.7 offers no hook to rewrite the broker addresses of a route.
 */
package com.zennerix.warcar.mq.rocketmq;

import com.zennerix.warcar.mq.ConsumeStatus;
import com.zennerix.warcar.mq.Consumer;
import com.zennerix.warcar.mq.Message;
import com.zennerix.warcar.mq.SingleMessageListener;

import java.util.Map;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;

public class RocketmqConsumer implements Consumer {
    private final DefaultMQPushConsumer consumer;
    private final SingleMessageListener messageListener;

    public RocketmqConsumer(String nameSrvAddr, SingleMessageListener messageListener, String consumerId,
                            Map<String, String> brokerAddrAliasMap) {
        this.messageListener = messageListener;
        consumer = new DefaultMQPushConsumer(consumerId);
        consumer.setNamesrvAddr(nameSrvAddr);
        consumer.registerMessageListener((MessageListenerConcurrently) (messages, context) -> {
            for (MessageExt message : messages) {
                if (messageListener.consume(new Message(message.getBody()), context) != ConsumeStatus.CONSUME_SUCCESS) {
                    return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                }
            }
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
    }

    @Override
    public void start() {
        try {
            consumer.subscribe(messageListener.getTopic(), "*");
            consumer.start();
        } catch (MQClientException e) {
            throw new IllegalStateException("Cannot start consumer " + messageListener.getConsumerId(), e);
        }
    }

    @Override
    public void shutdown() {
        consumer.shutdown();
    }

    @Override
    public SingleMessageListener getMessageListener() {
        return messageListener;
    }

    public DefaultMQPushConsumer getConsumer() {
        return consumer;
    }
}
