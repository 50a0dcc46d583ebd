/* Stand-in for a Play services sign-in type that com.google.android.gms.b.e takes; empty. */
package com.google.android.gms.b.a;

public interface e {
}
