package com.google.firebase.p;

/**
 * Gives the user-agent string of the libraries in use.
 */
public interface UserAgentPublisher {
  String getUserAgent();
}
