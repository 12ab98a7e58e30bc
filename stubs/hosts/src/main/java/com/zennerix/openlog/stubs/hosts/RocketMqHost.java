/*
 * Stand-in host for tests and the example, on loopback only: the real RocketMQ 4.9.7 name server and
 * broker, started in this JVM on a temporary store, with the given topics created and routed.
 */
package com.zennerix.openlog.stubs.hosts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.UtilAll;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

public class RocketMqHost implements AutoCloseable {
    private static final String LOOPBACK = "127.0.0.1";
    private final int namesrvPort;
    private final int brokerPort;
    private Path store;
    private NamesrvController namesrv;
    private BrokerController broker;

    /**
     * The broker also listens on brokerPort - 2 (its VIP channel) and brokerPort + 1 (HA).
     */
    public RocketMqHost(int namesrvPort, int brokerPort) {
        this.namesrvPort = namesrvPort;
        this.brokerPort = brokerPort;
    }

    public String getNameSrvAddr() {
        return LOOPBACK + ":" + namesrvPort;
    }

    /**
     * Returns once the name server routes every topic to the broker.
     */
    public RocketMqHost start(String... topics) throws Exception {
        // As the start scripts do: without it the broker registers as version 0, and the name server
        // reads its topics in the old format, finding none.
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        store = Files.createTempDirectory("rocketmq-host");
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(store.resolve("kvConfig.json").toString());
        namesrvConfig.setConfigStorePath(store.resolve("namesrv.properties").toString());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(namesrvPort);
        namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr(getNameSrvAddr());
        brokerConfig.setBrokerName("openlog-broker");
        brokerConfig.setBrokerIP1(LOOPBACK);
        brokerConfig.setBrokerIP2(LOOPBACK);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(brokerPort);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(store.toString());
        storeConfig.setStorePathCommitLog(store.resolve("commitlog").toString());
        storeConfig.setMappedFileSizeCommitLog(64 * 1024 * 1024);
        storeConfig.setHaListenPort(brokerPort + 1);
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        if (!broker.initialize()) {
            throw new IllegalStateException("RocketMQ broker failed to initialize");
        }
        broker.start();

        for (String topic : topics) {
            broker.getTopicConfigManager().updateTopicConfig(
                    new TopicConfig(topic, 1, 1, PermName.PERM_READ | PermName.PERM_WRITE));
        }
        // Register the new topics at once rather than at the broker's next periodic registration.
        broker.registerBrokerAll(true, false, true);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        for (String topic : topics) {
            while (namesrv.getRouteInfoManager().pickupTopicRouteData(topic) == null) {
                if (System.nanoTime() > deadline) {
                    throw new IllegalStateException("No route for topic " + topic);
                }
                Thread.sleep(100);
            }
        }
        return this;
    }

    @Override
    public void close() {
        if (broker != null) {
            broker.shutdown();
        }
        if (namesrv != null) {
            namesrv.shutdown();
        }
        if (store != null) {
            UtilAll.deleteFile(store.toFile());
        }
    }
}
