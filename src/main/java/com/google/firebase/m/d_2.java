/*
 * Picks which heartbeat kind to report for an SDK. It asks a storage object whether an
 * SDK-specific heartbeat and a global heartbeat are due at the current time, then folds the two
 * answers into one of four HeartBeat values. The storage comes from a provider. The context-based
 * constructor wraps the storage factory in Lazy, so storage is built on first use. component()
 * registers this class with the component container through the shared b_2 factory.
 */
package com.google.firebase.m;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements HeartBeatInfo {
  private final Executor backgroundExecutor;
  private Provider<HeartBeatInfoStorage> storageProvider;

  private static final ThreadFactory THREAD_FACTORY = HeartBeatThreadFactory.getInstance();

  d_2(
      Provider<HeartBeatInfoStorage> heartBeatControllerProvider,
      Set<HeartBeatConsumer> heartBeatHandlers,
      Executor executor) {
    this.storageProvider = heartBeatControllerProvider;
    this.backgroundExecutor = executor;
  }

  d_2(Context context, Set<HeartBeatConsumer> heartBeatHandlers) {
    // Core size 0 with maximum 1 allows at most one worker thread, which ends after 30 seconds
    // idle. The unbounded queue holds extra tasks in arrival order.
    this(
        new Lazy(HeartBeatInfoStorageProvider.create(context)),
        heartBeatHandlers,
        new ThreadPoolExecutor(
            0,
            1,
            30L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            THREAD_FACTORY));
  }

  /**
   * Declares HeartBeatInfo as built by b_2's shared factory, with Context and HeartBeatConsumer as
   * its dependencies.
   */
  public static Component<HeartBeatInfo> component() {
    return Component.builder(HeartBeatInfo.class)
        .add(Dependency.required(Context.class))
        .add(Dependency.setOf(HeartBeatConsumer.class))
        .factory(b_2.getInstance())
        .build();
  }

  static HeartBeatInfoStorage getStorage(Context context) {
    return HeartBeatInfoStorage.getInstance(context);
  }

  static Thread newExecutorThread(Runnable runnable) {
    return new Thread(runnable, "heartbeat-information-executor");
  }

  @Override
  public HeartBeat getHeartBeatCode(String sdkName) {
    // Both checks get the same timestamp, so they judge the same instant.
    long currentTimeMs = System.currentTimeMillis();
    boolean shouldSendSdkHeartBeat =
        storageProvider.get().shouldSendSdkHeartBeat(sdkName, currentTimeMs);
    boolean shouldSendGlobalHeartBeat =
        storageProvider.get().shouldSendGlobalHeartBeat(currentTimeMs);
    // Both due gives COMBINED, only global gives GLOBAL, only SDK gives SDK, and neither gives
    // NONE.
    if (shouldSendSdkHeartBeat && shouldSendGlobalHeartBeat) {
      return HeartBeat.COMBINED;
    } else if (shouldSendGlobalHeartBeat) {
      return HeartBeat.GLOBAL;
    } else if (shouldSendSdkHeartBeat) {
      return HeartBeat.SDK;
    } else {
      return HeartBeat.NONE;
    }
  }
}
