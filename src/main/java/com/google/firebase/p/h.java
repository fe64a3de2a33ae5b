package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class h {

  public interface a_2<T> {
    String a(T t);
  }

  /**
   * The version is known up front, so the value is registered directly with no dependencies.
   */
  public static Component<?> a(String name, String version) {
    return Component.intoSet(
        f.a(name, version), f.class);
  }

  /**
   * The version is derived later from the Context by the extractor, so Context is declared as a
   * dependency.
   */
  public static Component<?> b(
      String name, a_2<Context> extractor) {
    return Component.intoSetBuilder(f.class)
        .add(Dependency.required(Context.class))
        .factory(g.b(name, extractor))
        .build();
  }
}
