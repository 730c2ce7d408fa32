// Stand-in for the proxy engine's API: a request's absolute URL.
package com.caltarex.proxylet.http;

import java.net.MalformedURLException;
import java.net.URL;

public class HttpURL {

  private URL url;

  HttpURL(String value) throws MalformedURLException {
    setValue(value);
  }

  public void setValue(String value) throws MalformedURLException {
    url = new URL(value);
  }

  public String toString() {
    return url.toString();
  }
}
