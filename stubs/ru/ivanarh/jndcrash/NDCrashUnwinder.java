/* Stand-in for the native crash catcher's choice of stack unwinder (see NDCrash). */
package ru.ivanarh.jndcrash;

public enum NDCrashUnwinder {
    libunwind
}
