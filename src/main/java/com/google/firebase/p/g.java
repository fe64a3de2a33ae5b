package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Holds a name and an extractor until creation. Only then does it read the Context, derive the
 * version from it and pair the two.
 */
final class g implements ComponentFactory {
  private final String a;
  private final h.a_2 b;

  private g(String name, h.a_2 extractor) {
    this.a = name;
    this.b = extractor;
  }

  public static ComponentFactory b(String name, h.a_2 extractor) {
    return new g(name, extractor);
  }

  @Override
  public Object create(ComponentContainer container) {
    return f.a(a, b.a(container.get(Context.class)));
  }
}
