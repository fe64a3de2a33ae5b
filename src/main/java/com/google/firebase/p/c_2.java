package com.google.firebase.p;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements UserAgentPublisher {
  private final GlobalLibraryVersionRegistrar registrar;
  private final String registeredUserAgent;

  c_2(Set<LibraryVersion> libraryVersions, GlobalLibraryVersionRegistrar sdkInfo) {
    this.registeredUserAgent = toUserAgent(libraryVersions);
    this.registrar = sdkInfo;
  }

  public static Component<UserAgentPublisher> component() {
    return Component.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(b_2.getInstance())
        .build();
  }

  /**
   * Writes each entry as getLibraryName()/getVersion(), with single spaces between entries and no
   * trailing space. Order follows the set's iterator, and an empty set gives "".
   */
  private static String toUserAgent(Set<LibraryVersion> libraryVersions) {
    StringBuilder builder = new StringBuilder();
    for (final Iterator<LibraryVersion> iterator = libraryVersions.iterator();
         iterator.hasNext(); ) {
      final LibraryVersion version = iterator.next();
      builder.append(version.getLibraryName()).append('/').append(version.getVersion());
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }
    return builder.toString();
  }

  /**
   * The registered part is fixed at construction, while the registrar's libraries are read again
   * on every call. They are added after one space only when that set is non-empty.
   */
  @Override
  public String getUserAgent() {
    Set<LibraryVersion> dependentLibraries = registrar.getRegisteredVersions();
    if (dependentLibraries.isEmpty()) {
      return registeredUserAgent;
    } else {
      return registeredUserAgent + ' ' + toUserAgent(dependentLibraries);
    }
  }
}
