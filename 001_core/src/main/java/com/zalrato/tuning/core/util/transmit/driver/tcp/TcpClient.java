package com.zalrato.tuning.core.util.transmit.driver.tcp;

import cn.hutool.core.io.IoUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * TCP driver for the device's tuning server. It uses two connections, both opened lazily:
 * <ul>
 * <li>the control connection on port: each message, both ways, is a 4-byte big-endian length
 * followed by that many bytes of UTF-8 JSON, and each request gets exactly one reply;</li>
 * <li>the stream connection on streamPort: while the device streams, it sends one message per
 * frame. A message is a header of seven big-endian 32-bit fields (magic "ISPF", width, height,
 * Output type index, Output :format index, bits, payload length) followed by the payload. Each
 * message, header included, is handed to outputPush, and takeFrame gives them back through
 * inputPop.</li>
 * </ul>
 */
public class TcpClient {
    /**
     * Connect timeout of both connections, in seconds. Set from isp_config.ini
     * (tcp.controlTimeout) before the driver is built.
     */
    public static int controlTimeout = 10;
    /**
     * Seconds without a frame after which the stream connection is closed; takeFrame opens it
     * again. Set from isp_config.ini (tcp.streamTimeout).
     */
    public static int streamTimeout = 10;

    private static final int FRAME_HEADER_SIZE = 28;
    private static final int FRAME_MAGIC = 0x49535046; // "ISPF"

    private final String host;
    private final int port;
    private final int streamPort;
    private final Supplier<byte[]> inputPop;
    private final Consumer<byte[]> outputPush;

    private Socket controlSocket;
    private Socket streamSocket;
    private final Object streamLock = new Object();
    private final Object frameSignal = new Object();

    public TcpClient(String host, int port, int streamPort, Supplier<byte[]> inputPop, Consumer<byte[]> outputPush) {
        this.host = host;
        this.port = port;
        this.streamPort = streamPort;
        this.inputPop = inputPop;
        this.outputPush = outputPush;
    }

    /**
     * Sends one JSON request on the control connection and returns the reply. A connection that
     * the server has closed since the last request is reopened once. When no reply arrives within
     * timeout ms the connection is dropped (a late reply would answer the next request) and
     * SocketTimeoutException is thrown.
     */
    public synchronized String request(String json, int timeout) throws InterruptedException, IOException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        boolean reused = controlSocket != null;
        try {
            return exchange(body, timeout);
        } catch (SocketTimeoutException e) {
            closeControl();
            throw e;
        } catch (IOException e) {
            closeControl();
            if (!reused) {
                throw e;
            }
        }
        try {
            return exchange(body, timeout);
        } catch (IOException e) {
            closeControl();
            throw e;
        }
    }

    private String exchange(byte[] body, int timeout) throws IOException {
        if (controlSocket == null) {
            controlSocket = open(port);
        }
        controlSocket.setSoTimeout(Math.max(1, timeout));
        DataOutputStream out = new DataOutputStream(controlSocket.getOutputStream());
        out.writeInt(body.length);
        out.write(body);
        out.flush();
        DataInputStream in = new DataInputStream(controlSocket.getInputStream());
        byte[] reply = new byte[in.readInt()];
        in.readFully(reply);
        return new String(reply, StandardCharsets.UTF_8);
    }

    /**
     * Returns the next stream frame (header and payload, see the class comment), or null when
     * none arrives within timeout ms. Opens the stream connection when it is not open.
     */
    public byte[] takeFrame(int timeout) throws InterruptedException, IOException {
        startStream();
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (frameSignal) {
            byte[] frame;
            while ((frame = inputPop.get()) == null) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                frameSignal.wait(left);
            }
            return frame;
        }
    }

    private void startStream() throws IOException {
        Socket socket;
        synchronized (streamLock) {
            if (streamSocket != null) {
                return;
            }
            socket = open(streamPort);
            socket.setSoTimeout(Math.max(1, streamTimeout) * 1000);
            streamSocket = socket;
        }
        Thread reader = new Thread(() -> readStream(socket), "tcp-stream " + host + ":" + streamPort);
        reader.setDaemon(true);
        reader.start();
    }

    private void readStream(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] header = new byte[FRAME_HEADER_SIZE];
                in.readFully(header);
                ByteBuffer fields = ByteBuffer.wrap(header);
                int length = fields.getInt(FRAME_HEADER_SIZE - 4);
                if (fields.getInt(0) != FRAME_MAGIC || length < 0) {
                    throw new IOException("not a stream frame");
                }
                byte[] frame = Arrays.copyOf(header, FRAME_HEADER_SIZE + length);
                in.readFully(frame, FRAME_HEADER_SIZE, length);
                outputPush.accept(frame);
                synchronized (frameSignal) {
                    frameSignal.notifyAll();
                }
            }
        } catch (IOException e) {
            // EOF, a stream timeout or a broken frame ends this connection.
        } finally {
            synchronized (streamLock) {
                if (streamSocket == socket) {
                    streamSocket = null;
                }
            }
            IoUtil.close(socket);
        }
    }

    /**
     * Closes both connections; the stream reader ends with its connection. A later request or
     * takeFrame opens them again.
     */
    public synchronized void close() {
        closeControl();
        synchronized (streamLock) {
            IoUtil.close(streamSocket);
        }
    }

    private Socket open(int toPort) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, toPort), Math.max(1, controlTimeout) * 1000);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        socket.setTcpNoDelay(true);
        return socket;
    }

    private void closeControl() {
        IoUtil.close(controlSocket);
        controlSocket = null;
    }
}
