/*
 * Stand-in for com.zennerix.warcar.integration.eventbus.EventPark (outside code, not served): a
 * Guava EventBus; subscribers are objects with @Subscribe methods.
 */
package com.zennerix.warcar.integration.eventbus;

import com.google.common.eventbus.EventBus;

public class EventPark {
    private final EventBus eventBus;

    public EventPark() {
        this(new EventBus());
    }

    protected EventPark(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void register(Object subscriber) {
        eventBus.register(subscriber);
    }

    public void post(Object event) {
        eventBus.post(event);
    }
}
