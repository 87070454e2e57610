/*
 * Runs ClientHolder.shortenLogString on the largest sample log message and prints what it returns.
 * Each sample is a JSON setting entry of type file, with zero to three base64 data URIs in
 * value.current.
 */
package com.zalrato.isp.tuning.core.test;

import com.zalrato.isp.tuning.core.transfer.ClientHolder;

public class ClientHolderTest {
    /**
     * Sample with no value object at all.
     */
    private static final String case1 = "{\"category\":\"ST\",\"key\":\"Setting\",\"type\":\"file\"}";

    /**
     * Sample whose value.current holds one data URI.
     */
    private static final String case2 = "{\"category\":\"ST\",\"key\":\"Setting\",\"type\":\"file\",\"value\":{\"current\":[\"data:text/json;base64,ewogICJBUkNIIjogIlZTSV9TSU1VTEFUT1JfODIwMExfVj\"]}}";

    /**
     * Sample whose value.current holds the same data URI twice.
     */
    private static final String case3 = "{\"category\":\"ST\",\"key\":\"Setting\",\"type\":\"file\",\"value\":{\"current\":[\"data:text/json;base64,ewogICJBUkNIIjogIlZTSV9TSU1VTEFUT1JfODIwMExfVj\", \"data:text/json;base64,ewogICJBUkNIIjogIlZTSV9TSU1VTEFUT1JfODIwMExfVj\"]}}";

    /**
     * Sample whose value.current holds three different data URIs.
     */
    private static final String case4 = "{\"category\":\"ST\",\"key\":\"Setting\",\"type\":\"file\",\"value\":{\"current\":[\"data:text/json;base64,ewogICJBUkNIIjogIlZTSV9TSU1VTEFUT1JfODIwMExfVj\", \"data:text/json;base64,ewogICJBUkNIIsfsfsfsfdjogIlZTSV9TSU1VTEFUT1JfODIwMExfVj\", \"data:text/json;base64,ewogICJBUkNIIjogIlZTSV9TasfasgasSU1VTEFUT1JfODIwMExfVjasffff\"]}}";

    public static void main(String[] args) {
        ClientHolder clientHolder = ClientHolder.getInstance();
        // Only case4 is run; to try another sample, change the argument here.
        String shortString = clientHolder.shortenLogString(case4);
                System.out.println(shortString);

    }
}
