/*
 * Routes info, warning and error messages to one shared AbsConsoleLog sink set by
 * initConsoleLogger; a later call replaces it, and messages sent while no sink is set are dropped.
 */
package com.zalrato.isp.tuning.core.util;

/**
 * ConsoleLogger to output the message 
 *
 */
public class ConsoleLogger
{
  private static AbsConsoleLog consoleLogger;

  public static void initConsoleLogger(AbsConsoleLog _consoleLogger)
  {
    consoleLogger = _consoleLogger;
  }

  public static void print(String msg) {
    if (consoleLogger != null)
      consoleLogger.print(msg);
  }

  public static void printWarningMsg(String msg) {
    if (consoleLogger != null)
      consoleLogger.printWarningMsg(msg);
  }

  public static void printErrorMsg(String msg) {
    if (consoleLogger != null)
      consoleLogger.printErrorMsg(msg);
  }
}
