/*
 * Registers a LibraryVersion into the container's LibraryVersion set in one of two ways. The
 * version is either a fixed string or is extracted from the Context when the component is created,
 * through the g factory.
 */
package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class h {

  public interface VersionExtractor<T> {
    String extract(T t);
  }

  public static Component<?> create(String name, String version) {
    return Component.intoSet(
        LibraryVersion.create(name, version), LibraryVersion.class);
  }

  public static Component<?> fromContext(
      String name, VersionExtractor<Context> extractor) {
    return Component.intoSetBuilder(LibraryVersion.class)
        .add(Dependency.required(Context.class))
        .factory(g.create(name, extractor))
        .build();
  }
}
