/*
 * A call is too soon when it comes under 1000 ms after the last call that was not; calls at 0, 400
 * and 1200 ms give false, true, false.
 */
package com.melrizo.icamshow;

public class RateLimiter {

    private long intervalMs = 1000;
    private long lastTime;

    public boolean isTooSoon() {
        long nowMs = System.currentTimeMillis();
        long intervalMs = nowMs - lastTime;

        if (0 < intervalMs && intervalMs < this.intervalMs) {
            return true;
        }

        lastTime = nowMs;
        return false;

    }
}
