// Stand-in for the proxy engine's API: a request on its way to the origin server.
package com.caltarex.proxylet.http;

import java.net.MalformedURLException;

public class HttpRequest {

  private final HttpRequestProlog prolog;
  private final HttpHeaders headers = new HttpHeaders(this, null);

  public HttpRequest(String method, String url) throws MalformedURLException {
    prolog = new HttpRequestProlog(method, new HttpURL(url));
  }

  public HttpRequestProlog getProlog() {
    return prolog;
  }

  public HttpHeaders getHeaders() {
    return headers;
  }
}
