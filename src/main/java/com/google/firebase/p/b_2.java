package com.google.firebase.p;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Stateless, so one shared instance serves every container; builds c_2 from the set of
 * LibraryVersion and GlobalLibraryVersionRegistrar.getInstance().
 */
final class b_2 implements ComponentFactory {
  private static final b_2 INSTANCE = new b_2();

  private b_2() {}

  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Object create(ComponentContainer container) {
    return new c_2(
        container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
  }
}
