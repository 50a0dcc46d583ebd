/*
 * Holds a context, display flags, an offset, a limit and an error listener; of these, only the
 * listener has a setter.
 */
package com.melrizo.icamshow;

import android.content.Context;

public class PreviewConfig {

    private Context context;
    private boolean enabled = false;
    private boolean visible = true;
    int offset = 0;
    private int limit = 100;
    private ErrorCallback listener;

    public PreviewConfig(Context context) {

        this.context = context;
        this.enabled = false;
    }

    public void setListener(ErrorCallback listener) {

        this.listener = listener;
    }
}
