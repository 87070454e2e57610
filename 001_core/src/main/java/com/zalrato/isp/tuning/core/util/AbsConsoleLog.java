package com.zalrato.isp.tuning.core.util;

/**
 * implement of the console printing abstract class
 * Implement 3 functions to output info, error and warning message
 *
 */
public interface AbsConsoleLog {
    /**
     * Plain informational output; warnings and errors go through the two methods below.
     */
    public void print(String msg);
    public void printWarningMsg(String msg);
    public void printErrorMsg(String msg);
}
