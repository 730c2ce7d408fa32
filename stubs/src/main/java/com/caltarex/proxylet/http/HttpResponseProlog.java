// Stand-in for the proxy engine's API: a response's status line.
package com.caltarex.proxylet.http;

public class HttpResponseProlog {

  private final int status;
  private final HttpRequest request;

  HttpResponseProlog(int status, HttpRequest request) {
    this.status = status;
    this.request = request;
  }

  public int getStatus() {
    return status;
  }

  public HttpRequest getRequest() {
    return request;
  }
}
