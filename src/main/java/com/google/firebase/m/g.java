package com.google.firebase.m;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

/**
 * Keeps, in the app's shared preferences, when each SDK's heartbeat and the global one were last
 * sent. A heartbeat is due when none was recorded in the day before; a due one is recorded.
 */
class g {
  private static final String GLOBAL = "fire-global";
  private static final long DAY_MS = TimeUnit.DAYS.toMillis(1);

  private final SharedPreferences a;

  private g(Context context) {
    this.a = context.getSharedPreferences("FirebaseHeartBeat", Context.MODE_PRIVATE);
  }

  static g a(Context context) {
    return new g(context);
  }

  synchronized boolean d(String sdkName, long timeMs) {
    return b(sdkName, timeMs);
  }

  synchronized boolean c(long timeMs) {
    return b(GLOBAL, timeMs);
  }

  private boolean b(String key, long timeMs) {
    if (a.contains(key) && timeMs - a.getLong(key, 0) < DAY_MS) {
      return false;
    }
    a.edit().putLong(key, timeMs).apply();
    return true;
  }
}
