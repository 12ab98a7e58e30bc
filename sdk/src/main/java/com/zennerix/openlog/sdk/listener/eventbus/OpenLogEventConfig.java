/*
 * Describes one subscription: which mt value to match, which OpenLogEvent subclass to build, an
 * optional filter on the record and an optional EventPark to post on. Instances are made through
 * the nested builder, handed to the factory by OpenLogEventBusBean.bindTo, and read by the
 * listener for each incoming message. equals, hashCode and toString all cover the same four
 * fields.
 */
package com.zennerix.openlog.sdk.listener.eventbus;

import com.zennerix.openlog.sdk.KeyValueMap;
import com.zennerix.warcar.integration.eventbus.EventPark;

import java.util.function.Predicate;

public class OpenLogEventConfig {
    /**
     * Combined with the bean's production into the lookup key at registration; changing it
     * afterwards does not move the config in the factory's map.
     */
    private String mt;
    /**
     * Needs a public constructor taking (Object, KeyValueMap) for the listener to instantiate it.
     */
    private Class<? extends OpenLogEvent> eventType;
    /**
     * When null, every record with this mt is posted.
     */
    private Predicate<KeyValueMap> condition;
    /**
     * When null, the listener posts on the bean's own EventPark.
     */
    private EventPark eventPark;

    OpenLogEventConfig(final String mt, final Class<? extends OpenLogEvent> eventType, final Predicate<KeyValueMap> condition, final EventPark eventPark) {
        this.mt = mt;
        this.eventType = eventType;
        this.condition = condition;
        this.eventPark = eventPark;
    }

    public static OpenLogEventConfigBuilder builder() {
        return new OpenLogEventConfigBuilder();
    }

    public String getMt() {
        return mt;
    }

    public Class<? extends OpenLogEvent> getEventType() {
        return eventType;
    }

    public Predicate<KeyValueMap> getCondition() {
        return condition;
    }

    public EventPark getEventPark() {
        return eventPark;
    }

    public void setMt(final String mt) {
        this.mt = mt;
    }

    public void setEventType(final Class<? extends OpenLogEvent> eventType) {
        this.eventType = eventType;
    }

    public void setCondition(final Predicate<KeyValueMap> condition) {
        this.condition = condition;
    }

    public void setEventPark(final EventPark eventPark) {
        this.eventPark = eventPark;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof OpenLogEventConfig)) return false;
        final OpenLogEventConfig other = (OpenLogEventConfig) o;
        // Asking the other object lets a subclass that narrows canEqual refuse equality with a
        // plain config, keeping equals symmetric.
        if (!other.canEqual(this)) return false;
        final Object thisMt = this.getMt();
        final Object otherMt = other.getMt();
        if (thisMt == null ? otherMt != null : !thisMt.equals(otherMt)) return false;
        final Object thisEventType = this.getEventType();
        final Object otherEventType = other.getEventType();
        if (thisEventType == null ? otherEventType != null : !thisEventType.equals(otherEventType)) return false;
        final Object thisCondition = this.getCondition();
        final Object otherCondition = other.getCondition();
        // Predicates are compared with their own equals; lambdas do not override it, so two
        // separately created identical lambdas make the configs unequal.
        if (thisCondition == null ? otherCondition != null : !thisCondition.equals(otherCondition)) return false;
        final Object thisEventPark = this.getEventPark();
        final Object otherEventPark = other.getEventPark();
        if (thisEventPark == null ? otherEventPark != null : !thisEventPark.equals(otherEventPark)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof OpenLogEventConfig;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as result times 59 plus its hash, with 43 for null; with all
        // four null the steps give 102, 6061, 357642 and 21100921, while real hashes overflow and
        // wrap in int arithmetic.
        final int PRIME = 59;
        int result = 1;
        final Object mt = this.getMt();
        result = result * PRIME + (mt == null ? 43 : mt.hashCode());
        final Object eventType = this.getEventType();
        result = result * PRIME + (eventType == null ? 43 : eventType.hashCode());
        final Object condition = this.getCondition();
        result = result * PRIME + (condition == null ? 43 : condition.hashCode());
        final Object eventPark = this.getEventPark();
        result = result * PRIME + (eventPark == null ? 43 : eventPark.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "OpenLogEventConfig(mt=" + this.getMt() + ", eventType=" + this.getEventType() + ", condition=" + this.getCondition() + ", eventPark=" + this.getEventPark() + ")";
    }

    public static class OpenLogEventConfigBuilder {
        private String mt;
        private Class<? extends OpenLogEvent> eventType;
        private Predicate<KeyValueMap> condition;
        private EventPark eventPark;

        /**
         * Package-private; callers obtain a builder through OpenLogEventConfig.builder().
         */
        OpenLogEventConfigBuilder() {
        }

        public OpenLogEventConfigBuilder mt(final String mt) {
            this.mt = mt;
            return this;
        }

        public OpenLogEventConfigBuilder eventType(final Class<? extends OpenLogEvent> eventType) {
            this.eventType = eventType;
            return this;
        }

        public OpenLogEventConfigBuilder condition(final Predicate<KeyValueMap> condition) {
            this.condition = condition;
            return this;
        }

        public OpenLogEventConfigBuilder eventPark(final EventPark eventPark) {
            this.eventPark = eventPark;
            return this;
        }

        /**
         * No field is checked; unset values stay null, so a config without mt is registered under
         * a key ending in "-null".
         */
        public OpenLogEventConfig build() {
            return new OpenLogEventConfig(this.mt, this.eventType, this.condition, this.eventPark);
        }

        public String toString() {
            return "OpenLogEventConfig.OpenLogEventConfigBuilder(mt=" + this.mt + ", eventType=" + this.eventType + ", condition=" + this.condition + ", eventPark=" + this.eventPark + ")";
        }
    }
}
