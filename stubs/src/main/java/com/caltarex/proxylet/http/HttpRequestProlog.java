// Stand-in for the proxy engine's API: a request's line, its method and URL.
package com.caltarex.proxylet.http;

public class HttpRequestProlog {

  private final String method;
  private final HttpURL url;

  HttpRequestProlog(String method, HttpURL url) {
    this.method = method;
    this.url = url;
  }

  public String getMethod() {
    return method;
  }

  public HttpURL getURL() {
    return url;
  }
}
