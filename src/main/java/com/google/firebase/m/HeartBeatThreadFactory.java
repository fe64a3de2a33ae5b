/*
 * A single shared ThreadFactory that leaves the making of each thread to d_2.newExecutorThread.
 */
package com.google.firebase.m;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the thread of d_2's executor.
 */
final class HeartBeatThreadFactory implements ThreadFactory {
  /**
   * getInstance() always hands out this one instance.
   */
  private static final HeartBeatThreadFactory INSTANCE = new HeartBeatThreadFactory();

  private HeartBeatThreadFactory() {}

  static ThreadFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    return d_2.newExecutorThread(runnable);
  }
}
