package com.zalrato.tuning.core.util.transmit.driver.uart;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Serial (UART) driver for the device's tuning server, on jSerialComm. Each message, both ways,
 * is a 4-byte big-endian length followed by that many bytes of UTF-8 JSON, and each request gets
 * exactly one reply. The line is 8 data bits, no parity, one stop bit. The port is opened lazily
 * by request (at the last baud rate given to connect, else 115200), or by connect.
 */
public class UartClient {
    private static final int DEFAULT_BAUD_RATE = 115200;
    private static final String PING = "{\"category\":\"ISP\",\"key\":\"isEnable\"}";

    private String portName;
    private int baudRate = DEFAULT_BAUD_RATE;
    private SerialPort serialPort;

    public UartClient(String portName) {
        this.portName = portName;
    }

    /**
     * (Re)opens portName at baudRate and checks that the device answers a request for ISP
     * isEnable within timeout ms. Throws when the port cannot be opened or nothing answers.
     */
    public synchronized void connect(String portName, int timeout, int baudRate) throws IOException {
        close();
        this.portName = portName;
        this.baudRate = baudRate;
        request(PING, timeout);
    }

    /**
     * Sends one JSON request and returns the reply. Bytes left on the line from an earlier request
     * that timed out are dropped first. When no complete reply arrives within timeout ms a
     * SocketTimeoutException is thrown, which ClientHolder reports as a timeout.
     */
    public synchronized String request(String json, int timeout) throws IOException {
        open();
        long deadline = System.currentTimeMillis() + Math.max(1, timeout);
        byte[] stale = new byte[4096];
        while (serialPort.bytesAvailable() > 0) {
            if (serialPort.readBytes(stale, stale.length) < 0) {
                break;
            }
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        byte[] message = ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
        setTimeouts(deadline);
        int written = 0;
        while (written < message.length) {
            int n = serialPort.writeBytes(message, message.length - written, written);
            if (n < 0 || (n == 0 && System.currentTimeMillis() >= deadline)) {
                fail("cannot write to " + portName);
            }
            written += n;
        }
        byte[] head = new byte[4];
        read(head, deadline);
        int length = ByteBuffer.wrap(head).getInt();
        if (length < 0) {
            fail("bad reply length " + length + " on " + portName);
        }
        byte[] reply = new byte[length];
        read(reply, deadline);
        return new String(reply, StandardCharsets.UTF_8);
    }

    private void read(byte[] buffer, long deadline) throws IOException {
        int done = 0;
        while (done < buffer.length) {
            if (System.currentTimeMillis() >= deadline) {
                throw new SocketTimeoutException("no reply from " + portName);
            }
            setTimeouts(deadline);
            int n = serialPort.readBytes(buffer, buffer.length - done, done);
            if (n < 0) {
                fail("cannot read from " + portName);
            }
            done += n;
        }
    }

    private void setTimeouts(long deadline) {
        int left = (int) Math.max(1, deadline - System.currentTimeMillis());
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, left, left);
    }

    private void open() throws IOException {
        if (serialPort != null && serialPort.isOpen()) {
            return;
        }
        SerialPort port;
        try {
            port = SerialPort.getCommPort(portName);
        } catch (SerialPortInvalidPortException e) {
            throw new IOException("no serial port " + portName, e);
        }
        port.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        if (!port.openPort()) {
            throw new IOException("cannot open serial port " + portName + " (error " + port.getLastErrorCode() + ")");
        }
        serialPort = port;
    }

    private void fail(String message) throws IOException {
        close();
        throw new IOException(message);
    }

    /**
     * Closes the port, so that another client can open it.
     */
    public synchronized void close() {
        if (serialPort != null) {
            serialPort.closePort();
            serialPort = null;
        }
    }
}
