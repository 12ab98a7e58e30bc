package com.zennerix.openlog.extension.client.ws;

import com.zennerix.warcar.utils.NamedThreadFactory;

import java.net.URI;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

/**
 * One WebSocket connection to the endpoint: it connects on creation, pings every heartCycle ms and
 * reconnects every reconnectionCycle ms while closed. Its threads are daemons.
 */
@Slf4j
public class WsOpenLogClientHandler extends WebSocketClient {

    private final ScheduledExecutorService scheduler =
            new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("WsOpenLogClientHandler"));

    public WsOpenLogClientHandler(WsOpenLogClientProperties properties) {
        super(URI.create(properties.getEndpoint()));
        setDaemon(true);
        connect();
        scheduler.scheduleWithFixedDelay(this::heartbeat, properties.getHeartCycle(),
                properties.getHeartCycle(), TimeUnit.MILLISECONDS);
        scheduler.scheduleWithFixedDelay(this::reconnectIfClosed, properties.getReconnectionCycle(),
                properties.getReconnectionCycle(), TimeUnit.MILLISECONDS);
    }

    /**
     * Sends one text frame; throws WebsocketNotConnectedException while not connected.
     */
    public void sendMessage(String message) {
        send(message);
    }

    /**
     * Closes the connection for good: no more heartbeats or reconnections.
     */
    @Override
    public void close() {
        scheduler.shutdownNow();
        super.close();
    }

    private void heartbeat() {
        if (isOpen()) {
            sendPing();
        }
    }

    private void reconnectIfClosed() {
        if (getReadyState() == ReadyState.CLOSED) {
            log.info("Reconnecting to {}", getURI());
            reconnect();
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        log.info("Connected to {}", getURI());
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        log.warn("Disconnected from {}: {} {}", getURI(), code, reason);
    }

    @Override
    public void onError(Exception e) {
        log.warn("WebSocket {} error: {}", getURI(), e.toString());
    }
}
