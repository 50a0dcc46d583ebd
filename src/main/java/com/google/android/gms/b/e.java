package com.google.android.gms.b;

import com.google.android.gms.common.api.a;

/**
 * Implementers must supply both overloads of a, along with everything a.f requires.
 */
public interface e extends a.f {

  public void a();

  public void a(com.google.android.gms.b.a.e value);
}
