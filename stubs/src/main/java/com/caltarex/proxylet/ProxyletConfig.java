// Stand-in for the proxy engine's API: a proxylet's name/value parameters and its context.
package com.caltarex.proxylet;

import java.util.Map;

public class ProxyletConfig {

  private final ProxyletContext context = new ProxyletContext();
  private final Map<String, String> parameters;

  public ProxyletConfig(Map<String, String> parameters) {
    this.parameters = parameters;
  }

  public ProxyletContext getProxyletContext() {
    return context;
  }

  public String getStringParameter(String name) throws ProxyletException {
    String value = parameters.get(name);
    if (value == null)
      throw new ProxyletException("missing parameter " + name);
    return value;
  }

  public String getStringParameter(String name, String defaultValue) {
    return parameters.getOrDefault(name, defaultValue);
  }

  public boolean getBooleanParameter(String name, boolean defaultValue) {
    String value = parameters.get(name);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }
}
