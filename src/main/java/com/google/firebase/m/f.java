package com.google.firebase.m;

/**
 * Tells which heartbeat is due for an SDK.
 */
public interface f {

  enum a_2 {
    NONE,
    SDK,
    GLOBAL,
    COMBINED
  }

  a_2 a(String sdkName);
}
