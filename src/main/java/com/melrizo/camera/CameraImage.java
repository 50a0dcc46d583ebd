package com.melrizo.camera;

import java.util.Arrays;
import java.util.Iterator;

/**
 * The image side of an opened camera: its stream configs, starting and stopping a stream, and
 * reading frames. Native results are turned into status codes by ErrorCodeMapper.
 */
public class CameraImage {
    private final AlCamHAL hal;

    CameraImage(AlCamHAL hal) {
        this.hal = hal;
    }

    /**
     * A fresh iterator on each call, in the camera's own order.
     */
    public Iterator<StreamConfig> getStreamConfigs() {
        return Arrays.asList(hal.getStreamConfigs()).iterator();
    }

    public int videoStart(StreamConfig config) {
        return ErrorCodeMapper.mapErrorCode(hal.startStream(config));
    }

    public void videoStop(StreamConfig config) throws CameraException {
        int status = ErrorCodeMapper.mapErrorCode(hal.stopStream());
        if (status != 0) {
            throw new CameraException("videoStop fail (" + ErrorStrings.describe(status) + ")", status);
        }
    }

    /**
     * Fills the frame's bytes, position and counters; 0 on success.
     */
    public int getFrame(FrameBuffer frame, int timeoutMs) {
        return ErrorCodeMapper.mapErrorCode(hal.getFrame(frame, timeoutMs));
    }
}
