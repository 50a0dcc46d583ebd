/*
 * Measures intervals with System.nanoTime: mark records a point, and elapsedNanos returns the
 * nanoseconds since the latest mark.
 */
package com.melrizo.camera;

public class FrameTimer {
    private long   startNanos;
    private long   markNanos;
    @SuppressWarnings("unused")
    private long   pauseNanos;
    private long   totalNanos;
    @SuppressWarnings("unused")
    private float  meanValue;
    @SuppressWarnings("unused")
    private float  peakValue;
    @SuppressWarnings("unused")
    private int    sampleCount;
    @SuppressWarnings("unused")
    private int    dropCount;
    @SuppressWarnings("unused")
    private float  jitter;
    @SuppressWarnings("unused")
    private int    errorCount;
 
    @SuppressWarnings("unused")
    protected void reset() {
        startNanos = 0;
        totalNanos = 0;
        pauseNanos = 0;
        meanValue = 0.0f;
        peakValue = 0.0f;
        sampleCount = 0;
        dropCount = 0;
        jitter = 0f;
        errorCount = 0;
    }
    
    /**
     * reset clears startNanos and the counters but not markNanos, so a mark taken before start
     * still anchors elapsedNanos.
     */
    protected void start() {
        reset();
        startNanos = System.nanoTime();
    }
    
    protected void mark() {
        markNanos = System.nanoTime();
    }

    /**
     * Before any mark, markNanos is 0 and the result is the raw nanoTime value, which has no fixed
     * origin.
     */
    protected long elapsedNanos() {
        return System.nanoTime() - markNanos;
    }
}
