package com.melrizo.icamshow;

import com.melrizo.camera.CameraException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Direct buffers in native byte order: two are allocated up front, and a background Trimmer keeps
 * at most trimThreshold (8) in the list.
 */
public class BufferPool {

    private final int initialCount = 2;
    private final int trimThreshold = initialCount * 4;
    private final Object lock = new Object();

    final ArrayList<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
    private Trimmer trimmer;

    public BufferPool(int size) throws CameraException {

        for (int i = 0; i < this.initialCount; i++) {
            try {
                buffers.add(allocateBuffer(size));
            } catch (Exception ex) {
                // Thrown before the Trimmer starts, so a failed constructor leaves no thread
                // running.
                throw new CameraException("Fail to allocate ByteBuffer with size:" + size);
            }
        }

        this.trimmer = new Trimmer();
        this.trimmer.start();

    }

    private static ByteBuffer allocateBuffer(int length) {
        return ByteBuffer.allocateDirect(length).order(ByteOrder.nativeOrder());
    }

    /**
     * Empties the list under the pool lock, then waits for the Trimmer to end. This can take up to
     * one 1.5 s sleep, and join is retried on interrupt; the interrupt status is kept.
     */
    public void release() {

        synchronized (lock) {
            for (int i = buffers.size() - 1; i >= 0; i--) {
                ByteBuffer buf = buffers.get(i);
                ((Buffer) buf).clear();
                buffers.remove(buf);
            }
        }

        //free Trimmer
        trimmer.running = false;
        boolean retry = true;
        boolean interrupted = false;
        while (retry) {
            try {
                trimmer.join();
                retry = false;
            } catch (InterruptedException e) {
                // we will try it again and again, and restore the interrupt once joined
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    class Trimmer extends Thread {

        private final Object lock = new Object();
        public volatile boolean running = true;

        @Override
        public void run() {

            while (running) {

                try {
                    sleep(1500, 0);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                // Holds the pool lock so release cannot empty the list during a trim.
                synchronized (BufferPool.this.lock) {
                    // Example: 11 buffers give n = 3, so the three smallest are removed. n <= 0
                    // removes nothing.
                    int n = buffers.size() - trimThreshold; //sub numbers

                    // drop the smallest buffers until only trimThreshold remain
                    for (int count = n; count > 0; count--) {
                        ByteBuffer buf = buffers.get(0);
                        for (int i = 1; i < buffers.size(); i++) {
                            ByteBuffer temp;
                            if (buf.capacity() > (temp = buffers.get(i)).capacity()) {
                                buf = temp;
                            }
                        }
                        buffers.remove(buf);
                    }
                }
            }
        }
    }
}
