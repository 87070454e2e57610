/*
 * Starts, for the tests, a socat process that links two pseudo-terminals and a Python process
 * serving HTTP, TCP, a stream port and the serial peer. It also queries that process over HTTP.
 * start must run before request, and stop ends both processes.
 */
package com.zalrato.isp.tuning.core.test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts the device stand-in of stubs/device (HTTP, TCP and a serial line on a socat
 * pseudo-terminal pair) for the command-line demo's tests, and reads its state over HTTP.
 */
final class StandIn {
    static final int HTTP_PORT = 28080;
    /**
     * The stream port is TCP_PORT + 1, which is 28079.
     */
    static final int TCP_PORT = 28078;
    /**
     * The system property isp.repo, or "..", joined with 001_core/target and made absolute, so the
     * link paths mean the same to socat and to Python.
     */
    private static final String RUN = new File(System.getProperty("isp.repo", ".."), "001_core/target").getAbsolutePath();
    static final String UART = RUN + "/ttyCLI0";

    private static Process socat;
    private static Process standIn;

    static void start() throws IOException, InterruptedException {
        String peer = RUN + "/ttyCLI1";
        File log = new File(RUN, "cli-standin.log");
        // socat creates two linked raw pseudo-terminals with echo off, reachable under the two
        // link names.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + UART, "pty,raw,echo=0,link=" + peer)
                .redirectErrorStream(true).redirectOutput(log).start();
        // Waits up to 50 x 100 ms = 5 s for the peer link before Python opens it, then starts
        // Python either way.
        for (int i = 0; i < 50 && !new File(peer).exists(); i++) {
            Thread.sleep(100);
        }
        standIn = new ProcessBuilder("python3", RUN + "/../../stubs/device/isp_device_standin.py",
                "--http-port", "" + HTTP_PORT, "--tcp-port", "" + TCP_PORT, "--stream-port", "" + (TCP_PORT + 1),
                "--serial", peer).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        // Polls up to 100 times, 100 ms apart (about 10 s), until the HTTP port accepts a
        // connection.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", HTTP_PORT)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IOException("the device stand-in did not start, see " + log);
    }

    static void stop() {
        // destroy asks each process to end but does not wait for it.
        standIn.destroy();
        socat.destroy();
    }

    /** The stand-in's answer to a JSON request sent over HTTP. */
    static String request(String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HTTP_PORT + "/").openConnection();
        // With output enabled, HttpURLConnection sends a POST whose body is the JSON.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response completes the exchange; an error status makes getInputStream throw
        // IOException.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
