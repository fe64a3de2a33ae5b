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

/**
 * Decides on each call whether an SDK heartbeat, a global heartbeat, both or neither is due.
 */
public class d_2 implements f {
  private final Executor b;
  private Provider<g> a;

  private static final ThreadFactory c = c_2.a();

  d_2(
      Provider<g> heartBeatControllerProvider,
      Set<e> heartBeatHandlers,
      Executor executor) {
    this.a = heartBeatControllerProvider;
    this.b = executor;
  }

  /**
   * The executor keeps no idle thread and runs at most one task at a time. Its single thread ends
   * after 30 idle seconds. Extra tasks wait in an unbounded queue.
   */
  d_2(Context context, Set<e> heartBeatHandlers) {
    this(
        new Lazy(com.google.firebase.m.a_2.a(context)),
        heartBeatHandlers,
        new ThreadPoolExecutor(
            0,
            1,
            30L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            c));
  }

  /**
   * Declares f as built by b_2's shared factory, with Context and e as its dependencies.
   */
  public static Component<f> b() {
    return Component.builder(f.class)
        .add(Dependency.required(Context.class))
        .add(Dependency.setOf(e.class))
        .factory(b_2.b())
        .build();
  }

  static g access$1200(Context context) {
    return g.a(context);
  }

  static Thread access$1300(Runnable runnable) {
    return new Thread(runnable, "heartbeat-information-executor");
  }

  /**
   * Both checks always run with one shared timestamp, so the SDK and global answers refer to the
   * same instant. The pair maps to COMBINED, GLOBAL, SDK or NONE.
   */
  @Override
  public f.a_2 a(String sdkName) {
    long currentTimeMs = System.currentTimeMillis();
    boolean shouldSendSdkHeartBeat =
        a.get().d(sdkName, currentTimeMs);
    boolean shouldSendGlobalHeartBeat = a.get().c(currentTimeMs);
    if (shouldSendSdkHeartBeat && shouldSendGlobalHeartBeat) {
      return f.a_2.COMBINED;
    } else if (shouldSendGlobalHeartBeat) {
      return f.a_2.GLOBAL;
    } else if (shouldSendSdkHeartBeat) {
      return f.a_2.SDK;
    } else {
      return f.a_2.NONE;
    }
  }
}
