/*
 * Holds one frame's byte array, sized from a StreamConfig, plus public per-frame fields left for
 * callers to set.
 */
package com.melrizo.camera;

public class FrameBuffer {
    public int   frameCount;
    public int   frameLength;
    public int   frameOffset;
    public int   position;
    /** Frame index, device time stamp in clock ticks, and that clock in Hz (0: no time stamps). */
    public int   frameIndex;
    public int   timestamp;
    public int   clockRate;

    private byte[] frameBytes;
    private int     streamId;
    
    public FrameBuffer(StreamConfig config) {
        // Two bytes per pixel.
        allocateFrame(config.height * config.width * 2);
        position = 0;
        streamId = config.streamId;
    }
    
    public int getStreamId() {
        return streamId;
    }
    
    /**
     * Drops the array. Allocation happens only in the constructor, so after this call
     * getFrameBytes returns null for the rest of this object's life.
     */
    public void reset() {
        position = 0;
        frameBytes = null;
    }
    
    public byte[] getFrameBytes() {
        return frameBytes;
    }
    
    private void allocateFrame (int bytes) {
        if (frameBytes != null) {
            frameBytes = null;
        }
        frameBytes = new byte[bytes];
        if (frameBytes == null) {
            throw new OutOfMemoryError("allocate frameBytes faile");
        }
    }
}
