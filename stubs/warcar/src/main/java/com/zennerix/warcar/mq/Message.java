/*
 * Stand-in for com.zennerix.warcar.mq.Message (outside code, not served): a received message.
 */
package com.zennerix.warcar.mq;

public class Message {
    private final byte[] body;

    public Message(byte[] body) {
        this.body = body;
    }

    public byte[] getBody() {
        return body;
    }
}
