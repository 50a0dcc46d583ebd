package com.melrizo.icamshow;

public class TimeoutTimer {

    long startTime;
    long timeoutMillis;
    long elapsedMillis;

    public void start(long timMillis) {
        startTime = System.currentTimeMillis();
        timeoutMillis = timMillis;
    }

    /**
     * Expired once elapsed time reaches the timeout. The elapsed time is recorded in
     * elapsedMillis.
     */
    public boolean isExpired() {
        elapsedMillis = System.currentTimeMillis() - startTime;
        return elapsedMillis >= timeoutMillis;
    }
}
