/*
 * Turns an integer status into a short English message for exception texts and logs; a single
 * switch lists the codes that have their own wording.
 */
package com.melrizo.camera;

/**
 * Readable texts for the status codes that ErrorCodeMapper and the control calls return.
 */
public class ErrorStrings {

    public static String describe(int status) {
        switch (status) {
            case 0:
                return "success";
            case 146:
                return "insufficient memory";
            case 162:
                return "access denied";
            case 163:
                return "device busy";
            case 164:
                return "operation timed out";
            case 165:
                return "overflow";
            case 177:
                return "invalid parameter";
            case 178:
                return "not supported";
            case 193:
                return "no such device";
            case 196:
                return "already attached";
            case 198:
                return "I/O error";
            case 199:
                return "not found";
            // Any code not listed falls through here, negative ones included: 148 gives "error
            // 0x94" and -1 gives "error 0xffffffff", because Integer.toHexString prints the
            // two's-complement bits.
            default:
                return "error 0x" + Integer.toHexString(status);
        }
    }
}
