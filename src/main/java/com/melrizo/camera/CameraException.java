package com.melrizo.camera;

/**
 * A camera failure; errorCode keeps the status the camera layer gave (0 when it gave none).
 */
public class CameraException extends Exception {
    private final int errorCode;

    public CameraException(String message) {
        this(message, 0);
    }

    public CameraException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCodeHexString() {
        return "0x" + Integer.toHexString(errorCode);
    }
}
