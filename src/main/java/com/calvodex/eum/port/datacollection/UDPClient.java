package com.calvodex.eum.port.datacollection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;

/**
 * One UDP exchange over a non-blocking DatagramChannel: the channel is registered for reads on
 * the given selector, so a receive waits at most the given time for a datagram.
 */
public class UDPClient {

    /** Largest payload of one UDP datagram. */
    private static final int MAX_DATAGRAM_SIZE = 65507;

    private final Selector selector;
    private final DatagramChannel channel;

    public UDPClient(Selector selector, DatagramChannel channel) throws IOException {
        this.selector = selector;
        this.channel = channel;
        channel.configureBlocking(false);
        channel.register(selector, SelectionKey.OP_READ);
    }

    public void bind(SocketAddress local) throws IOException {
        channel.bind(local);
    }

    public void connect(InetSocketAddress target) throws IOException {
        channel.connect(target);
    }

    public void send(byte[] data) throws IOException {
        channel.write(ByteBuffer.wrap(data));
    }

    /**
     * Waits up to timeoutMs for a reply and returns its bytes; throws SocketTimeoutException
     * when none arrives in time.
     */
    public byte[] receive(int timeoutMs) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        ByteBuffer buffer = ByteBuffer.allocate(MAX_DATAGRAM_SIZE);
        while (true) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0 || selector.select(left) == 0 && System.currentTimeMillis() >= deadline) {
                throw new SocketTimeoutException("No response received within " + timeoutMs + " ms");
            }
            selector.selectedKeys().clear();
            int read = channel.read(buffer);
            if (read > 0) {
                return Arrays.copyOf(buffer.array(), read);
            }
        }
    }

    public void shutDown() throws IOException {
        SelectionKey key = channel.keyFor(selector);
        if (key != null) {
            key.cancel();
        }
        channel.close();
    }

    public static void closeSelector(Selector selector) {
        try {
            if (selector != null && selector.isOpen()) {
                selector.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
