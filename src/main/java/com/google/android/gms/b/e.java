package com.google.android.gms.b;

import com.google.android.gms.common.api.Api;

/**
 * Implementers must supply both overloads of a, along with everything Api.Client requires.
 */
public interface e extends Api.Client {

  public void a();

  public void a(com.google.android.gms.signin.internal.zad value);
}
