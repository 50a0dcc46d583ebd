/*
 * Formats log messages, sends each one to Crashlytics and stores it in a shared ring buffer,
 * echoing it to logcat under the AlCamera tag only when verbose is set. The level methods first
 * check their bit in logLevel, while the enter and exit methods record whatever the level.
 * callerLocation and its siblings read the stack frame two above themselves, so they give the
 * right caller only when called directly from a Logger method. dumpLog separately replays the
 * native DebugLog entries.
 */
package com.melrizo.icamshow;

import android.util.Log;

import com.melrizo.camera.DebugLog;
import com.melrizo.camera.LogEntry;
import com.crashlytics.android.Crashlytics;

/**
 * Logging helper. Every message is sent to Crashlytics and kept in a ring
 * buffer of the last 150 lines; it is echoed to logcat only when
 * &quot;verbose&quot; is true. <br>
 * logLevel is a bit mask that enables the message kinds: 0x01 error,
 * 0x02 warning, 0x04 debug, 0x08 verbose, 0x10 traced values and lines. <br>
 * traceLines enables logVerboseValue, traceLineNumbers enables
 * logVerboseLine.
 */
public class Logger
{
  public static boolean verbose = false;

  /**
   * A ring of 150 slots written at bufferIndex. bufferIndex always points just past the newest
   * line, and once the ring has wrapped, slot 0 holds a fixed marker.
   */
  protected static String[] logBuffer = new String[150];
  protected static int bufferIndex = 0;

  private static boolean traceLines = false;
  private static boolean traceLineNumbers = false;

  // error, warning, debug and trace enabled; verbose disabled
  private static byte logLevel = 0x17;

  /**
   * Trace: after slot 149 is written the index reaches 150, slot 0 gets the marker and writing
   * resumes at 1. After the first wrap, only 149 slots hold messages.
   */
  private static void advanceBuffer() {
    ++bufferIndex;
    if (bufferIndex == logBuffer.length) {
      bufferIndex = 0;
      logBuffer[bufferIndex] = "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550";
      ++bufferIndex;
    }
  }

  /**
   * With {@link Logger}'s verbose-log, you can use
   * 1. "p:%d, %s, %X"
   * 2. "trace:" + sth
   * 3. "rtnCode=" + sth
   * <br />
   */
  public static void logVerbose(String p, Object... args) {
    // With the default level 0x17 this bit is clear, so logVerbose returns before formatting.
    if ((0x08 & logLevel) == 0) {
      return;
    }
    // Every message goes through String.format, so a literal percent sign in p must be written as
    // %%.
    String log = "XXXXXXXXXXXXXX" + String.format(p, args);
    Crashlytics.log(log);
    logBuffer[bufferIndex] = log;
    advanceBuffer();
    if ((verbose))
      Log.d(TAG_LOG, log);
  }


  /**
   * With {@link Logger}'s debug-log, you can use <br />
   * 1. "p:%d, %s, %X"<br />
   * 2. "trace:" + sth<br />
   * 3. "rtnCode=" + sth<br />
   */
  public static void logDebug(String p, Object... args) {
    if ((0x04 & logLevel) == 0) {
      return;
    }
    // Unlike the other levels, debug lines are prefixed with the caller's file and line rather
    // than a fixed prefix.
    String log = callerLocation() + String.format(p, args);
    Crashlytics.log(log);
    logBuffer[bufferIndex] = log;
    advanceBuffer();
    if ((verbose))
      Log.d(TAG_LOG, log);
  }

  public static void logWarn(String p, Object... args) {
    if ((0x02 & logLevel) == 0) {
      return;
    }
    String tag = "XXXXXXXXXXXXXX";
    String log = new StringBuffer(tag).append(String.format(p, args))
            .toString();
    Crashlytics.log(log);
    logBuffer[bufferIndex] = log;
    advanceBuffer();
    if ((verbose))
      Log.w(TAG_LOG, log);
  }

  public static void logError(String p, Object... args) {
    if ((0x01 & logLevel) == 0) {
      return;
    }
    String tag = "XXXXXXXXXXXXXX";
    String log = new StringBuffer(tag).append(String.format(p, args))
            .toString();
    Crashlytics.log(log);
    logBuffer[bufferIndex] = log;
    advanceBuffer();
    if ((verbose))
      Log.e(TAG_LOG, log);
  }

  /**
   * Records only when bit 0x10 is set and traceLines is true; with the default values it records
   * nothing.
   */
  public static void logVerboseValue(int p) {
    if ((0x10 & logLevel) == 0) {
      return;
    }
    if (traceLines == true) {
      String log = Integer.toString(p);
      Crashlytics.log(log);
      logBuffer[bufferIndex] = log;
      advanceBuffer();
    }
    if ((verbose) && (traceLines == true))
      Log.d(TAG_LOG, Integer.toString(p));
  }

  /**
   * Gated like logVerboseValue but by traceLineNumbers. The stack is walked a second time for the
   * logcat copy.
   */
  public static void logVerboseLine() {
    if ((0x10 & logLevel) == 0) {
      return;
    }
    if (traceLineNumbers == true) {
      String log = Integer.toString(callerLine());
      Crashlytics.log(log);
      logBuffer[bufferIndex] = log;
      advanceBuffer();
    }
    if ((verbose) && (traceLineNumbers == true))
      Log.d(TAG_LOG, Integer.toString(callerLine()));
  }

  protected static final String TAG_LOG = "AlCamera";

  /**
   * Enter and exit lines skip the logLevel check and are recorded whatever the level.
   */
  public static void logEnterMethod() {
    String arrow = "============>";
    String log = new StringBuffer(arrow).append(callerLocation())
            .toString();
    Crashlytics.log(log);
    logBuffer[bufferIndex] = log;
    advanceBuffer();
    if ((verbose))
      Log.d(TAG_LOG, log);
  }

  public static void logEnterWith(String p, Object... args) {
    String arrow = "============>";
    String log = new StringBuffer(arrow).append(callerLocation())
            .append(String.format(p, args)).toString();
    Crashlytics.log(log);
    logBuffer[bufferIndex] = log;
    advanceBuffer();
    if ((verbose))
      Log.d(TAG_LOG, log);
  }

  public static void logExitMethod() {
    String arrow = "<-----------------";
    String log = new StringBuffer(arrow).append(callerLocation())
            .toString();
    Crashlytics.log(log);
    logBuffer[bufferIndex] = log;
    advanceBuffer();
    if ((verbose))
      Log.d(TAG_LOG, log);
  }

  public static void logExitWith(String p, Object... args) {
    String arrow = "<-----------------";
    String log = new StringBuffer(arrow).append(callerLocation())
            .append(String.format(p, args)).toString();

    Crashlytics.log(log);
    logBuffer[bufferIndex] = log;
    advanceBuffer();
    // The logcat copy names the caller by file and method, while the buffered line uses file and
    // line.
    if ((verbose)) {
      Log.d(TAG_LOG, arrow + "[" + callerFile() + "-" + callerMethod()
              + "]:" + String.format(p, args));
    }
  }

  /**
   * Writes the native debug log entries to Crashlytics, oldest first.
   */

  public static void dumpLog() {
    // Reads a 100-entry native ring whose index marks the newest entry. For index 41 it logs
    // entries 42 to 99 and then 0 to 41, oldest first.
    LogEntry[] logentry = DebugLog.getEntries();
    int idx = DebugLog.getIndex();
    for (idx++; idx < 100; idx++) {
      Crashlytics.log(" [" + idx + "]Debug msg:0x"
              + Integer.toHexString(logentry[idx].code) + " msg:"
              + logentry[idx].message);
    }
    for (int i = 0; i < DebugLog.getIndex() + 1; i++) {
      Crashlytics.log(" [" + i + "]Debug msg:0x"
              + Integer.toHexString(logentry[i].code) + " msg:"
              + logentry[i].message);
    }
  }

  static String callerLocation() {
    // Index 0 is this method and 1 is the Logger method that called it, so index 2 is the code
    // that called the logger. Any extra call layer in between shifts the reported location.
    StackTraceElement sTrace = new Exception().getStackTrace()[2];
    return new StringBuffer("[").append(sTrace.getFileName()).append(" | ")
            .append(sTrace.getLineNumber()).append(" ] ").toString();
  }

  public static String callerFile() {
    return new Exception().getStackTrace()[2].getFileName();
  }

  public static String callerMethod() {
    return new Exception().getStackTrace()[2].getMethodName();
  }

  public static int callerLine() {
    return new Exception().getStackTrace()[2].getLineNumber();
  }
}
