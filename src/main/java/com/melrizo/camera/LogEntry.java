/*
 * One slot of DebugLog's ring, holding a message, a packed code and a nanoTime stamp. The stamp is
 * written only when timingEnabled is true, which starts false and is set nowhere here.
 */
package com.melrizo.camera;

public class LogEntry {
    
    public String message;
    public int code;
    public long timestamp;
    private boolean timingEnabled = false;
    
    public void setEntry(String msg, int code) {
        if (timingEnabled) {
            timestamp = System.nanoTime();
        }
        this.code = code;
        this.message = msg;
    }
    
    public void setCode(int code) {
        if (timingEnabled) {
            timestamp = System.nanoTime();
        }
        this.code = code;
    }
}
