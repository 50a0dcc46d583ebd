/*
 * Stand-in for the native crash catcher, which can't be had here: it installs no signal
 * handler, only reports that initialisation went well.
 */
package ru.ivanarh.jndcrash;

public class NDCrash {

    /** Initialises crash reporting to the report file with the given unwinder. */
    public static NDCrashError initializeInProcess(String reportPath, NDCrashUnwinder unwinder) {
        return NDCrashError.ok;
    }
}
