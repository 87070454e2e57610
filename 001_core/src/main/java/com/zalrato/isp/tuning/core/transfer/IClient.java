/*
 * Contract shared by the HTTP, TCP and UART clients that ClientHolder switches between.
 */
package com.zalrato.isp.tuning.core.transfer;

public interface IClient {


    public String request(final String request, int timeout) throws Exception;

    public String request(final String request) throws Exception;

    public boolean testConnection();

    public void dispose();

    public String getURI();
}
