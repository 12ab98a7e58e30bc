/*
 * Stand-in for com.zennerix.warcar.integration.eventbus.AsyncEventPark (outside code, not served):
 * a Guava AsyncEventBus on the given executor, whose queue holds the events not yet delivered.
 */
package com.zennerix.warcar.integration.eventbus;

import com.google.common.eventbus.AsyncEventBus;

import java.util.concurrent.ThreadPoolExecutor;

public class AsyncEventPark extends EventPark {
    private final ThreadPoolExecutor executor;

    public AsyncEventPark(ThreadPoolExecutor executor) {
        super(new AsyncEventBus(executor));
        this.executor = executor;
    }

    public int getQueueSize() {
        return executor.getQueue().size();
    }
}
