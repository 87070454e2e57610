/*
 * Implements IClient over HTTP with hutool. Each request posts the text as the body to the
 * configured host and port and returns the reply body, and testConnection counts any reply to a
 * fixed query as success.
 */
package com.zalrato.isp.tuning.core.transfer;

import cn.hutool.http.HttpRequest;

import com.zalrato.isp.tuning.core.bean.ServerConfigBean;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;

/**
 * Client that can send request and receive reply through http client
 *
 */
public class HttpClient implements IClient {
    private String httpHost;
    private String httpPort;
    private String uri;

    private static final int TIME_OUT = 5 * 1000; // milliseconds;

    public HttpClient(ServerConfigBean config) {
        httpHost = config.getHttpHost();
        httpPort = config.getHttpPort();
        uri = "http://" + httpHost + ":" + httpPort;
    }

    @Override
    public String getURI() {
        return uri;
    }

    @Override
    public String request(String request, int timeout) throws Exception {
        // The target has no scheme, unlike uri, which only getURI reports. Failures reach the
        // caller as exceptions.
        return HttpRequest.post(httpHost + ":" + httpPort).body(request).timeout(timeout).execute().body();
    }

    @Override
    public String request(String request) throws Exception {
        return request(request, TIME_OUT);
    }

    @Override
    public void dispose() {
        // no operation.
    }

    @Override
    public boolean testConnection() {
        System.out.println("HttpClient.testConnection()");
        String jsonStr = "{\"category\":\"ISP\",\"key\":\"isEnable\"}";

        boolean connected = false;
        try {
            // The reply's content is not checked. The connection counts as up whenever no
            // exception is thrown.
            request(jsonStr);
            connected = true;
            System.out.println("connected: " + connected);
            ConsoleLogger.print("Http connection successful");
        } catch (Exception e) {
            ConsoleLogger.print("Error: " + e.getMessage());
            e.printStackTrace();
        }
        return connected;
    }
}
