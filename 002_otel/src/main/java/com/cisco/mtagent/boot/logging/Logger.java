/*
 * Writes the agent's errors as plain lines to standard error, with no levels or buffering.
 */
package com.cisco.mtagent.boot.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/** The agent's log, written to standard error. */
public class Logger {

  /** Logs an error; with withStackTrace, the stack of the call is added. */
  public void logError(boolean withStackTrace, String msg) {
    System.err.println("[MTAgent] ERROR " + msg);
    if (withStackTrace) {
      // The new Throwable records the current call, so the printed stack begins at logError and
      // then its caller.
      System.err.println(getStackTrace(new Throwable()));
    }
  }

  public String getStackTrace(Throwable t) {
    StringWriter writer = new StringWriter();
    // printStackTrace also writes any causes, and the StringWriter turns all of it into one
    // string.
    t.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }
}
