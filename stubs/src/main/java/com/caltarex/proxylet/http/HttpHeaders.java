// Stand-in for the proxy engine's API: the headers of a request or a response, in order, with
// names compared case-insensitively. A response's headers reach both messages.
package com.caltarex.proxylet.http;

import java.util.ArrayList;
import java.util.List;

public class HttpHeaders {

  private final List<String[]> headers = new ArrayList<>();
  private final HttpRequest request;
  private final HttpResponse response;

  HttpHeaders(HttpRequest request, HttpResponse response) {
    this.request = request;
    this.response = response;
  }

  public HttpRequest getRequest() {
    return request;
  }

  public HttpResponse getResponse() {
    return response;
  }

  /** The name/value pairs, in order. */
  public List<String[]> getAll() {
    return headers;
  }

  public String getHeader(String name) {
    for (String[] h : headers)
      if (h[0].equalsIgnoreCase(name))
        return h[1];
    return null;
  }

  public void addHeader(String name, String value) {
    headers.add(new String[] { name, value });
  }

  public void setHeader(String name, String value) {
    removeHeader(name);
    addHeader(name, value);
  }

  public void removeHeader(String name) {
    headers.removeIf(h -> h[0].equalsIgnoreCase(name));
  }
}
