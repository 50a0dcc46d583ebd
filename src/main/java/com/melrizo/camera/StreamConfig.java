package com.melrizo.camera;

/**
 * One stream the camera offers: frame size, format, frame rate and the stream it belongs to.
 */
public class StreamConfig {
    public int   width;
    public int   height;
    public int   format;
    public int   fps;
    public byte  streamId;

    public StreamConfig() {
    }

    /**
     * 6 is MJPEG, the format the app previews and records; 4 is uncompressed YUY2.
     */
    public static String getFormatString(int format) {
        switch (format) {
            case 4:
                return "YUY2";
            case 6:
                return "MJPEG";
            default:
                return "FORMAT" + format;
        }
    }
}
