/*
 * Receives errors as category, cause, code, message and extra parameter.
 */
package com.melrizo.icamshow;

public interface ErrorCallback {

    void onError(final String category, Throwable e, final int err, final String message, int param);

}
