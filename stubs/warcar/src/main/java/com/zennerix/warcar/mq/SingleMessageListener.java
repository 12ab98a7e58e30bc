/*
 * Stand-in for com.zennerix.warcar.mq.SingleMessageListener (outside code, not served): takes one
 * message at a time.
 */
package com.zennerix.warcar.mq;

public interface SingleMessageListener extends Listener {
    ConsumeStatus consume(Message message, Object context);
}
