/*
 * Base event carrying one deserialized log record; the listener builds subclasses reflectively
 * through a public (Object, KeyValueMap) constructor.
 */
package com.zennerix.openlog.sdk.listener.eventbus;

import com.zennerix.openlog.sdk.KeyValueMap;

import java.util.EventObject;

public abstract class OpenLogEvent extends EventObject {
    private final KeyValueMap log;

    public OpenLogEvent(Object source, KeyValueMap log) {
        super(source);
        this.log = log;
    }

    public KeyValueMap getLog() {
        return log;
    }
}
