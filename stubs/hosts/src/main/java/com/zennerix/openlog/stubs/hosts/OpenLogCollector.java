/*
 * Stand-in host for tests and the example, on loopback only: the OpenLog collector, a WebSocket
 * server that logs and records each text message it receives. It can be stopped and started again.
 */
package com.zennerix.openlog.stubs.hosts;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenLogCollector implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(OpenLogCollector.class);
    private final int port;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private WebSocketServer server;

    public OpenLogCollector(int port) {
        this.port = port;
    }

    public String getEndpoint() {
        return "ws://127.0.0.1:" + port;
    }

    /**
     * The text messages received so far, in order.
     */
    public List<String> getReceived() {
        return received;
    }

    /**
     * Returns once the server listens.
     */
    public synchronized OpenLogCollector start() throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                log.info("Collector received: {}", message);
                received.add(message);
            }

            @Override
            public void onError(WebSocket conn, Exception e) {
                log.warn("Collector error", e);
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.setReuseAddr(true);
        server.setDaemon(true);
        server.start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Collector did not start on port " + port);
        }
        return this;
    }

    public synchronized void stop() throws InterruptedException {
        if (server != null) {
            // Drop each connection at once, as a collector that goes down would.
            for (WebSocket conn : server.getConnections()) {
                conn.closeConnection(CloseFrame.GOING_AWAY, "collector stopped");
            }
            server.stop(1000);
            server = null;
        }
    }

    @Override
    public void close() throws InterruptedException {
        stop();
    }
}
