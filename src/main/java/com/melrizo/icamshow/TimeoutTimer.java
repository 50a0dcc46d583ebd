/*
 * Polled wall-clock timeout: isExpired is true once the time since start reaches the given
 * milliseconds.
 */
package com.melrizo.icamshow;

public class TimeoutTimer {

    long startTime;
    long timeoutMillis;
    long elapsedMillis;

    public void start(long millis) {
        startTime = System.currentTimeMillis();
        timeoutMillis = millis;
    }

    public boolean isExpired() {
        elapsedMillis = System.currentTimeMillis() - startTime;
        return elapsedMillis >= timeoutMillis;
    }
}
