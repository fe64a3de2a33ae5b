package com.google.firebase.p;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements i {
  private final d_2 b;
  private final String a;

  c_2(Set<f> libraryVersions, d_2 sdkInfo) {
    this.a = d(libraryVersions);
    this.b = sdkInfo;
  }

  public static Component<i> b() {
    return Component.builder(i.class)
        .add(Dependency.setOf(f.class))
        .factory(b_2.b())
        .build();
  }

  /**
   * Writes each entry as b()/c(), with single spaces between entries and no trailing space. Order
   * follows the set's iterator, and an empty set gives "".
   */
  private static String d(Set<f> libraryVersions) {
    StringBuilder builder = new StringBuilder();
    for (final Iterator<f> iterator = libraryVersions.iterator();
         iterator.hasNext(); ) {
      final f version = iterator.next();
      builder.append(version.b()).append('/').append(version.c());
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }
    return builder.toString();
  }

  /**
   * The registered part is fixed at construction, while b's libraries are read again on every
   * call. They are added after one space only when that set is non-empty.
   */
  @Override
  public String a() {
    Set<f> dependentLibraries = b.b();
    if (dependentLibraries.isEmpty()) {
      return a;
    } else {
      return a + ' ' + d(dependentLibraries);
    }
  }
}
