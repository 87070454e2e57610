/*
 * Adapts the driver-level TCP client to IClient. The constructor builds a driver for the
 * configured host and port and wires it to a new BufferQueue. request passes text through that
 * driver under a lock, so calls on one instance run one at a time. testConnection does not use the
 * driver; it opens and closes a separate plain socket.
 */
package com.zalrato.isp.tuning.core.transfer;

import com.zalrato.isp.tuning.core.bean.ServerConfigBean;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;
import com.zalrato.tuning.core.util.transmit.buffer.BufferQueue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Client that can send request and receive reply through tcp client
 *
 */
public class TcpClient implements IClient {
    private String httpHost;
    private String httpPort;
    private String uri;

    /**
     * This field is static, so every instance shares one driver and each new instance replaces it.
     * dispose closes whichever driver is current.
     */
    private static com.zalrato.tuning.core.util.transmit.driver.tcp.TcpClient tcpClient;

    private Lock lock = new ReentrantLock();

    public TcpClient(ServerConfigBean config) {
        httpHost = config.getHttpHost();
        httpPort = config.getHttpPort();
        uri = "tcp://" + httpHost + ":" + httpPort;

        BufferQueue bufferQueue = new BufferQueue(4);

        // The queue's inputPop and outputPush are handed to the driver as method references. After
        // this, the queue is reachable only through the driver.
        tcpClient = new com.zalrato.tuning.core.util.transmit.driver.tcp.TcpClient(httpHost, Integer.parseInt(httpPort), 45679,
                bufferQueue::inputPop, bufferQueue::outputPush);
    }

    public com.zalrato.tuning.core.util.transmit.driver.tcp.TcpClient getTcpClient() {
        return tcpClient;
    }

    @Override
    public String getURI() {
        return uri;
    }

    @Override
    public String request(String request, int timeout) throws Exception {
        String reponseStr = null;
        // An interrupt while waiting is printed and null is returned. Any other exception
        // propagates, and the finally block releases the lock in both cases.
        try {
            lock.lock();
            reponseStr = tcpClient.request(request, timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

        return reponseStr;
    }

    @Override
    public String request(String request) throws Exception {
        return request(request, 5000);
    }

    @Override
    public void dispose() {
        tcpClient.close();
    }

    @Override
    public boolean testConnection() {
        boolean connected = false;
        try {
            InetAddress serverAddr = InetAddress.getByName(this.httpHost);
            // Success only means the port accepted a connection. No request is exchanged, and the
            // socket is closed right away.
            Socket s = new Socket(serverAddr, Integer.parseInt(this.httpPort));
            connected = s.isConnected();
            ConsoleLogger.print("Tcp connection successful");
            s.close();
        } catch (IOException e) {
            ConsoleLogger.print("Error: " + e.getMessage());
        }

        return connected;
    }
}
