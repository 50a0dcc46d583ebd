/*
 * Hands out a fixed set of preallocated byte arrays: acquire returns null when all are out,
 * release returns one to the pool, and drain discards every pooled array.
 */
package com.melrizo.icamshow;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class FrameBufferPool {

    private Queue<byte[]> buffers;
    private final int poolSize;

    public FrameBufferPool(int poolSize, int bufSize) {

        Logger.logEnterMethod();
        this.poolSize = poolSize;
        // The queue holds exactly the poolSize arrays.
        buffers = new ArrayBlockingQueue<byte[]>(poolSize);

        for (int i = 0; i < poolSize; i++) {
            buffers.offer(new byte[bufSize]);
        }

        Logger.logExitMethod();

    }

    public byte[] acquire() {

        return buffers.poll();

    }

    public void release(byte[] buf) {

        // add throws IllegalStateException if the queue already holds poolSize arrays.
        buffers.add(buf);

    }

    public void drain() {

        byte[] p0 = buffers.poll();
        while (p0 != null) {

            p0 = buffers.poll();
        }

    }

}
