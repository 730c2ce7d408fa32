// Stand-in for the proxy engine's API: the error a proxylet reports to the engine.
package com.caltarex.proxylet;

public class ProxyletException extends Exception {

  public ProxyletException(String message) {
    super(message);
  }
}
