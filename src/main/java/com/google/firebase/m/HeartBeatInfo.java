package com.google.firebase.m;

/**
 * Tells which heartbeat is due for an SDK.
 */
public interface HeartBeatInfo {

  enum HeartBeat {
    NONE,
    SDK,
    GLOBAL,
    COMBINED
  }

  HeartBeat getHeartBeatCode(String sdkName);
}
