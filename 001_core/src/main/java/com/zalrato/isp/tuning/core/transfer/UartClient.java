package com.zalrato.isp.tuning.core.transfer;

import com.zalrato.isp.tuning.core.bean.ServerConfigBean;

/**
 * Client that can send request and receive reply through uart client
 *
 */
public class UartClient implements IClient {
    private String portControl;
    private int baudRate;
    private String uri;

    private com.zalrato.tuning.core.util.transmit.driver.uart.UartClient uartClient;

    public UartClient(ServerConfigBean config) {
        portControl = config.getUartName();
        baudRate = config.getBaudRate();
        // No port follows the colon; a UART is identified by its name alone.
        uri = "uart://" + portControl + ":";

        // baudRate is not given to the driver here; only testConnection passes it, through
        // connect.
        uartClient = new com.zalrato.tuning.core.util.transmit.driver.uart.UartClient(portControl);
    }

    @Override
    public String getURI() {
        return uri;
    }

    @Override
    public String request(String request, int timeout) throws Exception {
        return uartClient.request(request, timeout);
    }

    @Override
    public String request(String request) throws Exception {
        // 2 * 1000 * 60 = 120000 ms.
        return request(request, 2 * 1000 * 60); // timeout to 2min
    }

    @Override
    public void dispose() {
        // The port is opened exclusively, so a client that replaces this one could not open it.
        uartClient.close();
    }

    @Override
    public boolean testConnection() {
        try {
            // Any exception, including a timeout after 2 min, is reported as false.
            uartClient.connect(portControl, 2 * 1000 * 60, baudRate); //timeout to 2min
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
