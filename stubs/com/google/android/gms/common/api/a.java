/* Stand-in for a Play services sign-in type that com.google.android.gms.b.e extends; empty. */
package com.google.android.gms.common.api;

public class a {
    public interface f {
    }
}
