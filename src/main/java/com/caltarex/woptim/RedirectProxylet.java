package com.caltarex.woptim;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponseProlog;
import com.caltarex.proxylet.http.HttpURL;
import com.caltarex.proxylet.http.StreamedHttpResponseProxylet;

import java.net.MalformedURLException;

/**
 * 
 * This proxylet implements redirection for GET requests answered with a 301,
 * 302 or 303 status. The redirection url is in the 'Location' header. When
 * doing the redirect, this proxylet sets the target url in the request and
 * removes its 'Host' header.
 * 
 */
public class RedirectProxylet implements StreamedHttpResponseProxylet {

  ProxyletContext context;
  String info = getClass().getName();

  public void init(ProxyletConfig config) throws ProxyletException {
    context = config.getProxyletContext();
  }

  public String getProxyletInfo() {
    return info;
  }

  public void destroy() {
  }

  /**
   * Only 301, 302 or 303 answers to a GET with a non-https Location return 1; everything else
   * returns 0.
   */
  public int accept(HttpResponseProlog prolog, HttpHeaders headers) {
    int status = prolog.getStatus();

    switch (status) {
      case 301:
      case 302:
      case 303:
        String method = prolog.getRequest().getProlog().getMethod();

        // Requests other than GET are never redirected here.
        if (!"GET".equalsIgnoreCase(method)) {
          if (context.isDebugEnabled()) {
            context.debug("Found redirect code : " + status
                + " - cannot redirect : request method is <" + method + '>');
          }
          return 0;
        }

        if (context.isDebugEnabled()) {
          context.debug("Found redirect code: " + status);
        }

        String location = headers.getHeader("Location");
        if (location == null) {
          if (context.isDebugEnabled()) {
            context.debug("Cannot redirect - Location header is null");
          }
          return 0;
        }
        if (location.startsWith("https://")) {
          if (context.isDebugEnabled()) {
            context.debug("Cannot redirect - Redirect url is secure");
          }
          return 0;
        }

        return 1;
      default:
        return 0;
    }
  }

  /**
   * This relies on accept having already checked that Location is present.
   */
  public int doResponseHeaders(HttpResponseProlog prolog, HttpHeaders headers) {
    // Set url to the redirection url, check it has the right syntax
    String url = headers.getHeader("Location");
    if (context.isDebugEnabled()) {
      context.debug("Performing a redirect to: " + url);
    }

    HttpRequest req = prolog.getRequest();
    HttpURL httpUrl = req.getProlog().getURL();
    // The current URL is kept so the request can be restored if the Location value is rejected.
    String saved = httpUrl.toString();

    try {
      httpUrl.setValue(url);
    } catch (MalformedURLException e) {
      // Reset the request url to its previous value
      try {
        // A failure while restoring is ignored, since the old value was accepted before.
        httpUrl.setValue(saved);
      } catch (MalformedURLException e1) {
      }
      if (context.isDebugEnabled())
        context.debug("Invalid redirect url: " + url);
      // An invalid Location leaves the request URL and its Host header as they were.
      return 10000;
    }

    // Lastly, remove the 'Host' header (it does not have to match the
    // redirection url)
    req.getHeaders().removeHeader("Host");

    // The Host header is removed only once the new URL has been set.
    return 10003;
  }

  public void doResponseBody(HttpBody body, boolean last) {
  }
}
