// Stand-in for the proxy engine's API: the answer to a request, with attributes that
// proxylets keep on it between calls.
package com.caltarex.proxylet.http;

import java.util.HashMap;
import java.util.Map;

public class HttpResponse {

  private final HttpResponseProlog prolog;
  private final HttpHeaders headers;
  private final HttpBody body = new HttpBody(this);
  private final Map<Object, Object> attributes = new HashMap<>();

  public HttpResponse(HttpRequest request, int status) {
    prolog = new HttpResponseProlog(status, request);
    headers = new HttpHeaders(request, this);
  }

  public HttpResponseProlog getProlog() {
    return prolog;
  }

  public HttpRequest getRequest() {
    return prolog.getRequest();
  }

  public HttpHeaders getHeaders() {
    return headers;
  }

  public HttpBody getBody() {
    return body;
  }

  public Object getAttribute(Object key) {
    return attributes.get(key);
  }

  public void setAttribute(Object key, Object value) {
    attributes.put(key, value);
  }
}
