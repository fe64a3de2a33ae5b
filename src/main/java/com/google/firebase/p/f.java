package com.google.firebase.p;

/**
 * A library's name and version, as the user agent lists them.
 */
public final class f {
  private final String a;
  private final String b;

  private f(String name, String version) {
    this.a = name;
    this.b = version;
  }

  public static f a(String name, String version) {
    return new f(name, version);
  }

  public String b() {
    return a;
  }

  public String c() {
    return b;
  }
}
