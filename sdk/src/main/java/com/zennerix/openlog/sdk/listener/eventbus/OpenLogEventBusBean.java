package com.zennerix.openlog.sdk.listener.eventbus;

import com.zennerix.openlog.sdk.Production;
import com.zennerix.warcar.integration.eventbus.EventPark;

import java.util.Collection;

/**
 * Every Spring bean of this type gets one consumer; production and event park must be non-null,
 * and bindTo fills the configs.
 */
public interface OpenLogEventBusBean {
    /**
     * Get event id
     *
     * @return id
     */
    String getId();

    /**
     * Get Production
     *
     * @return production
     */
    Production getProduction();

    /**
     * Get EventPark
     *
     * @return event park
     */
    EventPark getEventPark();

    /**
     * Bind to event configs
     *
     * @param registry
     */
    void bindTo(Collection<OpenLogEventConfig> registry);
}
