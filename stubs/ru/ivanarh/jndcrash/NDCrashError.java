/* Stand-in for the native crash catcher's initialisation result (see NDCrash). */
package ru.ivanarh.jndcrash;

public enum NDCrashError {
    ok
}
