/*
 * Component factory that builds one LibraryVersion entry for the set. It takes the Context from
 * the container, passes it to the stored extractor to get the version string, and pairs that
 * string with the stored name.
 */
package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class g implements ComponentFactory {
  private final String name;
  private final h.VersionExtractor extractor;

  private g(String name, h.VersionExtractor extractor) {
    this.name = name;
    this.extractor = extractor;
  }

  public static ComponentFactory create(String name, h.VersionExtractor extractor) {
    return new g(name, extractor);
  }

  @Override
  public Object create(ComponentContainer container) {
    return LibraryVersion.create(name, extractor.extract(container.get(Context.class)));
  }
}
