/*
 * Binds flow-control settings under the mq.flow.control prefix: a queue-size threshold at which
 * message pulling pauses, and a check period in seconds.
 */
package com.zennerix.openlog.sdk.scheduler;

import lombok.Data;
import lombok.ToString;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = MqFlowControlProperties.PREFIX)
@Data
@ToString
public class MqFlowControlProperties {
    public static final String PREFIX = "mq.flow.control";
    /**
     * Key that the scheduler's conditional check reads; only the value true enables it.
     */
    public static final String PROPERTY_ENABLE = PREFIX + ".enable";
    /**
     * 消息堆积多少条暂停拉取消息
     */
    private int threshold = 10000;
    /**
     * 检查周期
     */
    private int intervalTime = 5;
}
