/*
 * Keeps an in-memory ring of 100 log entries behind one shared instance, each entry holding a
 * packed code and sometimes a message. Each public log or record method first tests a level bit in
 * flags. append or appendCode then stamps the caller's line number into the slot at index and
 * advances index. flags is set only in the constructor, and only when LogConfig.debugEnabled is
 * true; otherwise it stays 0 and every call returns before writing.
 */
package com.melrizo.camera;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugLog {

    private static DebugLog instance;
    private static int      index;
    private static LogEntry []  entries;
    private boolean         enabled;
    private int             flags;
    
    public static int   getIndex() {
        return index;
    }
    
    public static synchronized DebugLog getInstance() {   
        if (instance == null) {
            instance = new DebugLog();
        }
        return instance;
    }
    
    private DebugLog() {
        entries = new LogEntry [100];
        for (int i = 0; i < 100; i++) {
            entries[i] = new LogEntry();
        }
        enabled = LogConfig.debugEnabled;
        if (!enabled) {
            return;
        }
        // Sets bits 1, 2 and 4 only. recordTrace tests bit 16, so it records nothing even when
        // enabled.
        flags = 1 | 2 | 4;
        logHeader();
    }
    
    public static LogEntry [] getEntries() {
        return entries;
    }
    
    public void logInfo(int entry,  String fmt, Object ... args) {
        if ((flags & 1) == 0) {
            return;
        }
        String msg = "XXXXXXX" + String.format(fmt, args) + "XXXXXXXXXX";
        append(entry, msg);
    }
    
    public void logDetail(int entry, String fmt, Object ... args)  {
        if ((flags & 4) == 0) {
            return;
        }
        String msg = String.format(fmt, args);
        append(entry, msg);
    }
    
    public void recordInfo(int entry) {
        if ((flags & 1) == 0) {
            return;
        }
        appendCode(entry);
    }

    
    public void recordDetail(int entry) {
        if ((flags & 4) == 0) {
            return;
        }
        appendCode(entry);
    }

    public void recordTrace(int entry) {
        if ((flags & 16) == 0) {
            return;
        }
        appendCode(entry);
    }

    
    private void append(int entry, String msg) {
        rotateIfFull();
        entries[index].message = msg;
        entry <<= 24;
        entry |= currentLineNumber();
        entries[index].setCode(entry);
        index++;
        if (enabled) {
            Log.d("Camera-Debug", msg);
        }
    }

    private void appendCode(int entry) {
        rotateIfFull();
        entry <<= 24;
        entry |= currentLineNumber();
        entries[index].setCode(entry);
        index++;
    }
    
    private void rotateIfFull() {
        // On wrap, slots 0 and 1 take separator entries with a fixed marker code and writing
        // resumes at slot 2. After the first pass those two slots never hold log data.
        if (index == 100) {
            index = 0;
            entries[index].setEntry("=============================================", 0xABABABAB);
            index++;
            entries[index].setEntry("=============================================", 0xABABABAB);
            index++;
        }
     }

    // Line number of the code that called the public logging method.
    public static int currentLineNumber() {
        Exception e = new Exception();
        // Frame 0 is this method, 1 is append or appendCode, and 2 is the public log or record
        // method, so frame 3 is that method's caller.
        StackTraceElement callerElement = e.getStackTrace()[3];
        return callerElement.getLineNumber();
    }
    
    private void logHeader() {
        Date now = new Date();
        SimpleDateFormat formatted = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String strDate = formatted.format(now);
        StringBuilder builder = new StringBuilder();
        builder.append("=================");
        builder.append(strDate);
        builder.append("=================");
        builder.append("\n");
        writeLine(builder.toString());
    }

    protected void writeLine(String line) {
        // Does nothing by default.
    }
    
}
