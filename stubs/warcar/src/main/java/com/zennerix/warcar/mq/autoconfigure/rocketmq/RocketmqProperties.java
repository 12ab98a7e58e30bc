/*
 * Stand-in for com.zennerix.warcar.mq.autoconfigure.rocketmq.RocketmqProperties (outside code, not
 * served): bound from "warcar.rocketmq.*", registered by this stub's auto-configuration imports.
 */
package com.zennerix.warcar.mq.autoconfigure.rocketmq;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = RocketmqProperties.PREFIX)
public class RocketmqProperties {
    public static final String PREFIX = "warcar.rocketmq";
    /**
     * Name server address, "host:port".
     */
    private String nameSrvAddr;
    /**
     * Broker address as the name server gives it, to the address this client reaches it at.
     */
    private Map<String, String> brokerAddrAliasMap = new HashMap<>();

    public String getNameSrvAddr() {
        return nameSrvAddr;
    }

    public void setNameSrvAddr(String nameSrvAddr) {
        this.nameSrvAddr = nameSrvAddr;
    }

    public Map<String, String> getBrokerAddrAliasMap() {
        return brokerAddrAliasMap;
    }

    public void setBrokerAddrAliasMap(Map<String, String> brokerAddrAliasMap) {
        this.brokerAddrAliasMap = brokerAddrAliasMap;
    }
}
