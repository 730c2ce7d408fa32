// Stand-in for the proxy engine's API: a proxylet given the whole response at once.
package com.caltarex.proxylet.http;

import com.caltarex.proxylet.ProxyletException;

public interface BufferedHttpResponseProxylet extends HttpResponseProxylet {

  int doResponse(HttpResponse response) throws ProxyletException;
}
