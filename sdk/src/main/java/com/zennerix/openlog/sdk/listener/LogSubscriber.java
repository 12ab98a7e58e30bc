package com.zennerix.openlog.sdk.listener;

import com.zennerix.openlog.sdk.KeyValueMap;
import com.zennerix.openlog.sdk.Production;
import com.zennerix.warcar.mq.ConsumeStatus;

/**
 * Openlog的日志流的订阅者
 */
public interface LogSubscriber {

    /**
     * 消费者的ID，不可为空
     *
     * @return id名称
     */
    String getId();

    /**
     * {@link LogSubscriber}所属的Production
     * @return 不为null
     */
    Production getProduction();

    /**
     * mt数组，不为null，对应每次onMessage时的{@link #consume(KeyValueMap)}
     */
    String[] getMts();

    /**
     * 消费Openlog日志流，该消息已经为production分组。
     */
    ConsumeStatus consume(KeyValueMap message);
}
