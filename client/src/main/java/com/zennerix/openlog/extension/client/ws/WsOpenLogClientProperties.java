/*
 * Binds the openlog.ws settings that WsOpenLogClient reads. The client is built only when
 * openlog.ws.enable is true, socketSize sets how many handlers it creates, and the nested pool
 * settings size its executor, with keepAlive in milliseconds.
 */
package com.zennerix.openlog.extension.client.ws;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = WsOpenLogClientProperties.PREFIX)
public class WsOpenLogClientProperties {
    public static final String PREFIX = "openlog.ws";
    public static final String PROPERTY_ENABLE = PREFIX + ".enable";
    private String endpoint;
    /**
     * Must be positive, because the client constructor rejects null or zero.
     */
    private Integer socketSize = 1;
    private Integer heartCycle = 30 * 1000;
    private Integer reconnectionCycle = 1000;
    private ThreadPoolConfig threadPoolConfig = new ThreadPoolConfig();

    /**
     * 线程池配置
     */
    @Data
    public static class ThreadPoolConfig {

        private Integer coreSize = 10;
        private Integer maxSize = 20;
        private Integer keepAlive = 1000;
        private Integer queueSize = 10000;
        private String threadPrefix;
    }
}
