// Stand-in for the proxy engine's API: the proxylet's log, written to stderr. Debug output is
// on when the system property proxylet.debug is true.
package com.caltarex.proxylet;

public class ProxyletContext {

  public boolean isDebugEnabled() {
    return Boolean.getBoolean("proxylet.debug");
  }

  public void debug(String message) {
    System.err.println("DEBUG " + message);
  }

  public void warn(String message, Throwable t) {
    System.err.println("WARN " + message + ": " + t);
  }

  public void log(String message, Throwable t) {
    System.err.println("ERROR " + message + ": " + t);
  }
}
