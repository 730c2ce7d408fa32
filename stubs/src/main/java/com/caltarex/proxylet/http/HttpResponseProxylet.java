// Stand-in for the proxy engine's API: the lifecycle and the accept call shared by the
// response proxylets. accept returns 0 when the response is not for this proxylet.
package com.caltarex.proxylet.http;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;

public interface HttpResponseProxylet {

  void init(ProxyletConfig config) throws ProxyletException;

  String getProxyletInfo();

  void destroy();

  int accept(HttpResponseProlog prolog, HttpHeaders headers);
}
