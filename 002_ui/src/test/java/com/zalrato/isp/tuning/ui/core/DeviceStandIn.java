package com.zalrato.isp.tuning.ui.core;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the device stand-in of stubs/device (HTTP, TCP and a serial line on a socat
 * pseudo-terminal pair) once for all tests, and points the plug-in's server settings at it.
 */
public final class DeviceStandIn {
    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 18080;
    public static final int TCP_PORT = 18078;
    private static final String RUN_DIR = new File(System.getProperty("isp.test.reports", "target")).getAbsolutePath();
    public static final String UART = RUN_DIR + "/ttyISP0";
    private static final String UART_PEER = RUN_DIR + "/ttyISP1";

    private static Process socat;
    private static Process standIn;
    private static boolean hooked;

    private DeviceStandIn() {
    }

    public static synchronized void start() throws IOException, InterruptedException {
        if (standIn != null && standIn.isAlive()) {
            return;
        }
        File log = new File(RUN_DIR, "standin.log");
        log.getParentFile().mkdirs();
        if (!hooked) {
            log.delete(); // one log a run: the restarts of this run append to it
        }
        Files.deleteIfExists(Paths.get(UART_PEER));
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + UART, "pty,raw,echo=0,link=" + UART_PEER)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        for (int i = 0; i < 50 && !Files.exists(Paths.get(UART_PEER)); i++) {
            Thread.sleep(100);
        }
        String script = System.getProperty("isp.repo", ".") + "/stubs/device/isp_device_standin.py";
        standIn = new ProcessBuilder("python3", script, "--http-port", "" + HTTP_PORT, "--tcp-port", "" + TCP_PORT,
                "--serial", UART_PEER).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        if (!hooked) {
            Runtime.getRuntime().addShutdownHook(new Thread(DeviceStandIn::stop));
            hooked = true;
        }
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket(HOST, HTTP_PORT)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IOException("the device stand-in did not start, see " + log);
    }

    public static synchronized void stop() {
        for (Process p : new Process[] { standIn, socat }) {
            if (p != null) {
                p.destroy();
                try {
                    p.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * A device just switched on: restarts the stand-in (and its serial line), so its store holds
     * the seeded defaults again, and points the server settings at it as use does.
     */
    public static void restart(String serverType) throws IOException, InterruptedException {
        stop();
        use(serverType);
    }

    /** No device link: the plug-in works on the project's values only, as before Server Config. */
    public static void disconnect() {
        DialogSettingManager.getInstance().setIsConnected(false);
    }

    /**
     * Starts the stand-in and points the server settings at it over HTTP, TCP or UART.
     */
    public static void use(String serverType) throws IOException, InterruptedException {
        start();
        DialogSettingManager settings = DialogSettingManager.getInstance();
        settings.setServerType(serverType);
        settings.setHttpList(new String[] { HOST + ":" + ("TCP".equals(serverType) ? TCP_PORT : HTTP_PORT) });
        settings.setConnectionTypeList(new String[] { "TCP".equals(serverType) ? "TCP" : "HTTP" });
        settings.setHttpIndex(0);
        settings.setUartName(UART);
        settings.setClientHolder();
        settings.setIsConnected(true);
    }
}
