// Stand-in for the proxy engine: an HTTP proxy on 127.0.0.1 that loads one response proxylet
// and runs every answer through it. It does the engine's part for these proxylets and no more.
// Start: java -cp target/classes com.caltarex.proxylet.ProxyletHost PORT CLASS [name=value ...]
package com.caltarex.proxylet;

import com.caltarex.proxylet.http.BufferedHttpResponseProxylet;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpResponseProxylet;
import com.caltarex.proxylet.http.StreamedHttpResponseProxylet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ProxyletHost {

  /** Headers that frame the message: the host sends its own. */
  private static final Set<String> FRAMING = Set.of("content-length", "transfer-encoding", "connection");
  private static final int CHUNK = 8192;

  public static void main(String[] args) throws Exception {
    HttpResponseProxylet proxylet = load(args[1], Arrays.copyOfRange(args, 2, args.length));
    System.out.println(proxylet.getProxyletInfo());
    start(Integer.parseInt(args[0]), proxylet);
  }

  /** Creates the proxylet and inits it with the "name=value" parameters. */
  public static HttpResponseProxylet load(String className, String... nameValues) throws Exception {
    Map<String, String> parameters = new HashMap<>();
    for (String nameValue : nameValues) {
      int eq = nameValue.indexOf('=');
      parameters.put(nameValue.substring(0, eq), nameValue.substring(eq + 1));
    }
    HttpResponseProxylet proxylet = (HttpResponseProxylet) Class.forName(className).getDeclaredConstructor()
        .newInstance();
    proxylet.init(new ProxyletConfig(parameters));
    return proxylet;
  }

  public static HttpServer start(int port, HttpResponseProxylet proxylet) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      try {
        serve(exchange, proxylet);
      } catch (Exception e) {
        System.err.println("ERROR " + exchange.getRequestURI() + ": " + e);
        if (exchange.getResponseCode() == -1)
          exchange.sendResponseHeaders(502, -1);
      } finally {
        exchange.close();
      }
    });
    server.start();
    return server;
  }

  private static void serve(HttpExchange exchange, HttpResponseProxylet proxylet) throws Exception {
    HttpRequest request = new HttpRequest(exchange.getRequestMethod(), exchange.getRequestURI().toString());
    exchange.getRequestHeaders().forEach((name, values) -> values.forEach(v -> request.getHeaders().addHeader(name, v)));
    byte[] requestBody = exchange.getRequestBody().readAllBytes();
    while (true) {
      HttpURLConnection c = forward(request, requestBody);
      HttpResponse response = new HttpResponse(request, c.getResponseCode());
      HttpHeaders headers = response.getHeaders();
      for (int i = 0; c.getHeaderField(i) != null; i++)
        if (c.getHeaderFieldKey(i) != null)
          headers.addHeader(c.getHeaderFieldKey(i), c.getHeaderField(i));
      InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
      if (in == null)
        in = InputStream.nullInputStream();
      HttpBody body = response.getBody();
      boolean accepted = proxylet.accept(response.getProlog(), headers) != 0;
      if (accepted && proxylet instanceof StreamedHttpResponseProxylet) {
        StreamedHttpResponseProxylet streamed = (StreamedHttpResponseProxylet) proxylet;
        if (streamed.doResponseHeaders(response.getProlog(), headers) == 10003) {
          c.disconnect();
          continue;
        }
        sendHeaders(exchange, response, 0);
        byte[] chunk = new byte[CHUNK];
        boolean last;
        do {
          int n = in.readNBytes(chunk, 0, CHUNK);
          last = n < CHUNK;
          body.setContent(Arrays.copyOf(chunk, n));
          streamed.doResponseBody(body, last);
          exchange.getResponseBody().write(body.getContent());
        } while (!last);
      } else {
        body.setContent(in.readAllBytes());
        if (accepted && proxylet instanceof BufferedHttpResponseProxylet)
          ((BufferedHttpResponseProxylet) proxylet).doResponse(response);
        sendHeaders(exchange, response, body.getSize() == 0 ? -1 : body.getSize());
        exchange.getResponseBody().write(body.getContent());
      }
      return;
    }
  }

  private static HttpURLConnection forward(HttpRequest request, byte[] body) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(request.getProlog().getURL().toString()).openConnection();
    c.setInstanceFollowRedirects(false);
    c.setRequestMethod(request.getProlog().getMethod());
    for (String[] h : request.getHeaders().getAll())
      c.addRequestProperty(h[0], h[1]);
    if (body.length > 0) {
      c.setDoOutput(true);
      c.getOutputStream().write(body);
    }
    return c;
  }

  private static void sendHeaders(HttpExchange exchange, HttpResponse response, long length) throws IOException {
    for (String[] h : response.getHeaders().getAll())
      if (!FRAMING.contains(h[0].toLowerCase()))
        exchange.getResponseHeaders().add(h[0], h[1]);
    exchange.sendResponseHeaders(response.getProlog().getStatus(), length);
  }
}
