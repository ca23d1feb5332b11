/*
 * Wraps a Java-WebSocket client so that subclasses implement plain event hooks instead of
 * extending the library type, with the inner Client forwarding each library callback to the
 * matching method here. The socket field is kept alongside the client so setSocket and
 * initWebSocketClient can run in either order: whichever runs second hands the socket to the
 * library. The connect, send, ping, close and SSL methods delegate to the client field, so
 * initWebSocketClient must run before any of them.
 */
package com.calvodex.eum.websocket.datacollection;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSession;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;

/**
 * Base of the WebSocket collector. The subclass is created without a URI and opens the TCP or TLS
 * socket itself; initWebSocketClient then builds a Java-WebSocket client for the URI, draft and
 * headers, the subclass hands it the connected socket with setSocket, and Java-WebSocket does the
 * handshake and framing, calling back the hooks below.
 */
public abstract class WebSocketClient {

    /**
     * Set by initWebSocketClient and left for subclasses to read.
     */
    protected URI uri;
    /**
     * Null until initWebSocketClient runs; each call replaces it with a new Client.
     */
    private org.java_websocket.client.WebSocketClient client;
    /**
     * May be set before or after the client exists, and stays here after clearSocket leaves the
     * client holding its own reference.
     */
    private Socket socket;

    public WebSocketClient() {
    }

    public void initWebSocketClient(URI serverUri, Draft draft, Map<String, String> headers, int connectTimeout, int receiveBufferSize) {
        this.uri = serverUri;
        // A new library client is built on every call, so settings from an earlier client (buffer
        // size, socket) are applied again below.
        this.client = new Client(serverUri, draft, headers, connectTimeout);
        this.client.setReceiveBufferSize(receiveBufferSize);
        // If setSocket ran first, the stored socket is passed on now; without one the library
        // would open its own connection.
        if (socket != null) {
            this.client.setSocket(socket);
        }
    }

    public void initWebSocketClient(URI serverUri, Draft draft, int connectTimeout, int receiveBufferSize) {
        // Null headers means the handshake carries no extra headers.
        initWebSocketClient(serverUri, draft, null, connectTimeout, receiveBufferSize);
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
        // Before initWebSocketClient there is no client yet; the socket is only stored and handed
        // over when the client is built.
        if (client != null) {
            client.setSocket(socket);
        }
    }

    public Socket getSocket() {
        return socket;
    }

    /** Closes the socket under the connection; Java-WebSocket then reports the close. */
    public void closeSocket() {
        try {
            // Null when no socket was set or after clearSocket; the isClosed check skips a second
            // close.
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        } catch (IOException e) {
            // The close failure goes to the same hook as library errors.
            onError(e);
        }
    }

    /** Forgets the socket, so that a retry starts with a new one. */
    public void clearSocket() {
        // Only drops the reference: the socket is not closed and the current client is not told.
        socket = null;
    }

    public boolean connectBlocking(long timeout, TimeUnit timeUnit) throws InterruptedException {
        // Returns whether the connection opened within the timeout.
        return client.connectBlocking(timeout, timeUnit);
    }

    public void closeBlocking() throws InterruptedException {
        client.closeBlocking();
    }

    public void send(String text) {
        client.send(text);
    }

    public void sendPing() {
        client.sendPing();
    }

    public abstract void onOpen(ServerHandshake handshakeData);

    public abstract void onMessage(String message);

    public abstract void onClose(int code, String reason, boolean remote);

    public abstract void onError(Exception ex);

    /**
     * These library hooks default to doing nothing; subclasses override only the ones they need.
     */
    public void onWebsocketPong(WebSocket conn, Framedata framedata) {
    }

    public void onWebsocketHandshakeReceivedAsClient(WebSocket conn, ClientHandshake request, ServerHandshake response) throws InvalidDataException {
    }

    public void onWebsocketHandshakeSentAsClient(WebSocket conn, ClientHandshake request) throws InvalidDataException {
    }

    public boolean hasSSLSupport() {
        return client.hasSSLSupport();
    }

    public SSLSession getSSLSession() {
        return client.getSSLSession();
    }

    public IProtocol getProtocol() {
        return client.getProtocol();
    }

    /** The Java-WebSocket client, handing every event to the hooks of this object. */
    private class Client extends org.java_websocket.client.WebSocketClient {

        /**
         * connectTimeout is passed straight to the library client.
         */
        Client(URI serverUri, Draft draft, Map<String, String> headers, int connectTimeout) {
            super(serverUri, draft, headers, connectTimeout);
        }

        @Override
        public void onOpen(ServerHandshake handshakeData) {
            // The qualified call reaches the outer object's hook; an unqualified call would invoke
            // this inner override again.
            WebSocketClient.this.onOpen(handshakeData);
        }

        @Override
        public void onMessage(String message) {
            WebSocketClient.this.onMessage(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            WebSocketClient.this.onClose(code, reason, remote);
        }

        @Override
        public void onError(Exception ex) {
            WebSocketClient.this.onError(ex);
        }

        @Override
        public void onWebsocketPong(WebSocket conn, Framedata framedata) {
            WebSocketClient.this.onWebsocketPong(conn, framedata);
        }

        @Override
        public void onWebsocketHandshakeReceivedAsClient(WebSocket conn, ClientHandshake request, ServerHandshake response) throws InvalidDataException {
            WebSocketClient.this.onWebsocketHandshakeReceivedAsClient(conn, request, response);
        }

        @Override
        public void onWebsocketHandshakeSentAsClient(WebSocket conn, ClientHandshake request) throws InvalidDataException {
            WebSocketClient.this.onWebsocketHandshakeSentAsClient(conn, request);
        }
    }
}
