/*
 * Stand-in for com.zennerix.warcar.utils.NamedThreadFactory (outside code, not served): names each
 * thread "<prefix>-<n>"; its threads are daemons, so they never keep the JVM alive.
 */
package com.zennerix.warcar.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger number = new AtomicInteger(1);
    private final String prefix;

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix == null ? "pool" : prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, prefix + "-" + number.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
