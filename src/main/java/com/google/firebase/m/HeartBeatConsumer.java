package com.google.firebase.m;

/**
 * A handler of heartbeats, collected by the component runtime into the set d_2 receives.
 */
public interface HeartBeatConsumer {}
