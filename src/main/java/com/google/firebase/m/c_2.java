package com.google.firebase.m;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the thread of d_2's executor.
 */
final class c_2 implements ThreadFactory {
  private static final c_2 a = new c_2();

  private c_2() {}

  static ThreadFactory a() {
    return a;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    return d_2.access$1300(runnable);
  }
}
