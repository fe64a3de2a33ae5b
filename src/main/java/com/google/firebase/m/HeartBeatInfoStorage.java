package com.google.firebase.m;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

/**
 * Keeps, in the app's shared preferences, when each SDK's heartbeat and the global one were last
 * sent. A heartbeat is due when none was recorded in the day before; a due one is recorded.
 */
class HeartBeatInfoStorage {
  private static final String GLOBAL = "fire-global";
  private static final long DAY_MS = TimeUnit.DAYS.toMillis(1);

  private final SharedPreferences preferences;

  private HeartBeatInfoStorage(Context context) {
    this.preferences = context.getSharedPreferences("FirebaseHeartBeat", Context.MODE_PRIVATE);
  }

  static HeartBeatInfoStorage getInstance(Context context) {
    return new HeartBeatInfoStorage(context);
  }

  synchronized boolean shouldSendSdkHeartBeat(String sdkName, long timeMs) {
    return shouldSend(sdkName, timeMs);
  }

  synchronized boolean shouldSendGlobalHeartBeat(long timeMs) {
    return shouldSend(GLOBAL, timeMs);
  }

  private boolean shouldSend(String key, long timeMs) {
    if (preferences.contains(key) && timeMs - preferences.getLong(key, 0) < DAY_MS) {
      return false;
    }
    preferences.edit().putLong(key, timeMs).apply();
    return true;
  }
}
