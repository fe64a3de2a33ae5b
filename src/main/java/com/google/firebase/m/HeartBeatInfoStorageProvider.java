/*
 * Supplies a heartbeat store on each get() by calling d_2.getStorage with the context the provider
 * was created with.
 */
package com.google.firebase.m;

import android.content.Context;

import com.google.firebase.inject.Provider;

/**
 * Provides the heartbeat store of an app.
 */
final class HeartBeatInfoStorageProvider implements Provider<HeartBeatInfoStorage> {
  private final Context context;

  private HeartBeatInfoStorageProvider(Context context) {
    this.context = context;
  }

  static Provider<HeartBeatInfoStorage> create(Context context) {
    return new HeartBeatInfoStorageProvider(context);
  }

  @Override
  public HeartBeatInfoStorage get() {
    // Each call goes through to d_2 again; this provider keeps no store of its own.
    return d_2.getStorage(context);
  }
}
