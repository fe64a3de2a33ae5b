package com.google.firebase.p;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The process-wide registrar of library versions; versions registered here are added to the
 * set getRegisteredVersions() returns.
 */
public class GlobalLibraryVersionRegistrar {
  private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();

  private final Set<LibraryVersion> versions = new CopyOnWriteArraySet<>();

  public static GlobalLibraryVersionRegistrar getInstance() {
    return INSTANCE;
  }

  public Set<LibraryVersion> getRegisteredVersions() {
    return versions;
  }
}
