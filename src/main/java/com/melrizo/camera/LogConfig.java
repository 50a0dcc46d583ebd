/*
 * Holds the debug switch that DebugLog reads once, when its instance is built.
 */
package com.melrizo.camera;

public final class LogConfig {
    public static final Boolean  debugEnabled = false;
}
