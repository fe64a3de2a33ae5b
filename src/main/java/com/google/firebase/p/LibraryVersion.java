package com.google.firebase.p;

/**
 * A library's name and version, as the user agent lists them.
 */
public final class LibraryVersion {
  private final String libraryName;
  private final String version;

  private LibraryVersion(String name, String version) {
    this.libraryName = name;
    this.version = version;
  }

  public static LibraryVersion create(String name, String version) {
    return new LibraryVersion(name, version);
  }

  public String getLibraryName() {
    return libraryName;
  }

  public String getVersion() {
    return version;
  }
}
