/*
 * Stand-in for com.zennerix.warcar.mq.Consumer (outside code, not served).
 */
package com.zennerix.warcar.mq;

public interface Consumer {
    void start();

    void shutdown();

    Listener getMessageListener();
}
