package com.google.firebase.m;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Stateless, so one shared instance serves every container; builds d_2 from the Context and the
 * set of HeartBeatConsumer.
 */
final class b_2 implements ComponentFactory {
  private static final b_2 INSTANCE = new b_2();

  private b_2() {}

  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Object create(ComponentContainer container) {
    return new d_2(container.get(Context.class), container.setOf(HeartBeatConsumer.class));
  }
}
