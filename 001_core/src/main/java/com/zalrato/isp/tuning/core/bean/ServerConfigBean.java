/*
 * Holds connection settings selected by server type: host and port for network links, port name
 * and baud rate for UART.
 */
package com.zalrato.isp.tuning.core.bean;

import lombok.Data;

@Data
public class ServerConfigBean {
    public enum ServerType {
        HTTP,
        TCP,
        UART
    }

    private ServerType serverType = ServerType.HTTP;
    private String httpHost = "192.168.1.1";
    private String httpPort = "8080";
    private String uartName = "COM1";
    private int baudRate = 115200;
}
