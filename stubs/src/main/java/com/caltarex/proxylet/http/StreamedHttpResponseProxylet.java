// Stand-in for the proxy engine's API: a proxylet given the headers, then the body chunk by
// chunk. doResponseHeaders returning 10003 means the request's URL was changed: send it again.
package com.caltarex.proxylet.http;

import com.caltarex.proxylet.ProxyletException;

public interface StreamedHttpResponseProxylet extends HttpResponseProxylet {

  int doResponseHeaders(HttpResponseProlog prolog, HttpHeaders headers) throws ProxyletException;

  void doResponseBody(HttpBody body, boolean last) throws ProxyletException;
}
