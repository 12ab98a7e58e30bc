/*
 * Keeps one replaceable WebSocketClient in a volatile field. The constructor connects at once,
 * then a single-thread scheduler runs a ping task and a reconnect check at fixed delays. Both
 * tasks share that one scheduler thread, so they never overlap, while sendMessage reads the field
 * from whatever thread calls it.
 */
package com.zennerix.openlog.extension.client.ws;

import com.zennerix.warcar.utils.NamedThreadFactory;

import java.net.URI;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * One WebSocket connection to the endpoint: it connects on creation, pings every heartCycle ms and
 * connects anew every reconnectionCycle ms while closed. Its threads are daemons.
 */
@Slf4j
public class WsOpenLogClientHandler {

    private final URI endpoint;
    private final ScheduledExecutorService scheduler =
            new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("WsOpenLogClientHandler"));
    private volatile WebSocketClient socket;

    public WsOpenLogClientHandler(WsOpenLogClientProperties properties) {
        endpoint = URI.create(properties.getEndpoint());
        socket = connect();
        // Fixed delay counts from the end of each run, so slow runs never stack up; with a heart
        // cycle of 30000 the first ping goes out 30 s after construction.
        scheduler.scheduleWithFixedDelay(this::heartbeat, properties.getHeartCycle(),
                properties.getHeartCycle(), TimeUnit.MILLISECONDS);
        scheduler.scheduleWithFixedDelay(this::reconnectIfClosed, properties.getReconnectionCycle(),
                properties.getReconnectionCycle(), TimeUnit.MILLISECONDS);
    }

    /**
     * Sends one text frame; throws WebsocketNotConnectedException while not connected.
     */
    public void sendMessage(String message) {
        socket.send(message);
    }

    /**
     * Closes the connection for good: no more heartbeats or reconnections.
     */
    public void close() {
        // Stopping the scheduler first keeps queued pings and reconnect checks from starting once
        // the connection has been closed.
        scheduler.shutdownNow();
        socket.close();
    }

    private void heartbeat() {
        // The field is read once, so the open check and the ping act on one and the same client.
        WebSocketClient current = socket;
        if (current.isOpen()) {
            current.sendPing();
        }
    }

    private void reconnectIfClosed() {
        // A client that is still connecting is not closed, so it is left alone rather than
        // replaced.
        if (socket.isClosed()) {
            log.info("Reconnecting to {}", endpoint);
            socket = connect();
        }
    }

    private WebSocketClient connect() {
        WebSocketClient client = new WebSocketClient(endpoint) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                log.info("Connected to {}", endpoint);
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                log.info("Disconnected from {}: {} {}", endpoint, code, reason);
            }

            @Override
            public void onError(Exception e) {
                log.warn("WebSocket {} error: {}", endpoint, e.toString());
            }
        };
        // The client's own thread is a daemon, so it cannot hold the JVM open; connect() starts
        // that thread and returns without waiting for the handshake.
        client.setDaemon(true);
        client.connect();
        return client;
    }
}
