package com.google.firebase.p;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The process-wide registrar of library versions; versions registered here are added to the
 * set b() returns.
 */
public class d_2 {
  private static final d_2 a = new d_2();

  private final Set<f> b = new CopyOnWriteArraySet<>();

  public static d_2 a() {
    return a;
  }

  public Set<f> b() {
    return b;
  }
}
