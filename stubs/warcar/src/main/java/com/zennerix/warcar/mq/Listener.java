/*
 * Stand-in for com.zennerix.warcar.mq.Listener (outside code, not served).
 */
package com.zennerix.warcar.mq;

public interface Listener {
    String getTopic();

    /**
     * The consumer group.
     */
    String getConsumerId();
}
