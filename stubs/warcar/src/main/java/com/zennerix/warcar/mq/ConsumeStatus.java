/*
 * Stand-in for com.zennerix.warcar.mq.ConsumeStatus (outside code, not served).
 */
package com.zennerix.warcar.mq;

public enum ConsumeStatus {
    CONSUME_SUCCESS,
    /**
     * The message is delivered again later.
     */
    RECONSUME_LATER
}
