package com.caltarex.woptim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.caltarex.proxylet.ProxyletHost;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each proxylet loaded by the proxy host and run on an origin server's answers, on loopback. */
public class JobsTest {

  /** Three chunks of the host's 8192 bytes. */
  static final byte[] PAGE = "<p>woptim</p>\n".repeat(1500).getBytes();
  static HttpServer origin;

  @BeforeClass
  public static void startOrigin() throws Exception {
    origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    origin.createContext("/page.html", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "text/html");
      exchange.sendResponseHeaders(200, PAGE.length);
      exchange.getResponseBody().write(PAGE);
      exchange.close();
    });
    origin.createContext("/moved", exchange -> {
      exchange.getResponseHeaders().add("Location", url("/page.html"));
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    origin.start();
  }

  @AfterClass
  public static void stopOrigin() {
    origin.stop(0);
  }

  static String url(String path) {
    return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
  }

  /** GETs the path through a host running the proxylet; returns the answer's body. */
  static byte[] get(String path, Map<String, String> headers, Class<?> proxylet, String... parameters)
      throws Exception {
    HttpServer host = ProxyletHost.start(0, ProxyletHost.load(proxylet.getName(), parameters));
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(url(path))
          .openConnection(new Proxy(Proxy.Type.HTTP, host.getAddress()));
      c.setInstanceFollowRedirects(false);
      c.setRequestProperty("Accept-Encoding", "gzip, deflate");
      assertEquals(200, c.getResponseCode());
      headers.put("Content-Encoding", c.getHeaderField("Content-Encoding"));
      headers.put("Content-Length", c.getHeaderField("Content-Length"));
      try (InputStream in = c.getInputStream()) {
        return in.readAllBytes();
      }
    } finally {
      host.stop(0);
    }
  }

  static byte[] gunzip(byte[] bytes) throws Exception {
    return new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
  }

  static byte[] inflate(byte[] bytes) throws Exception {
    return new InflaterInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
  }

  @Test
  public void bufferedGZipCompressesText() throws Exception {
    Map<String, String> headers = new HashMap<>();
    byte[] body = get("/page.html", headers, BufferedGZipProxylet.class);
    assertEquals("gzip", headers.get("Content-Encoding"));
    assertArrayEquals(PAGE, gunzip(body));
  }

  @Test
  public void streamedGZipCompressesTextChunks() throws Exception {
    Map<String, String> headers = new HashMap<>();
    byte[] body = get("/page.html", headers, StreamedGZipProxylet.class);
    assertEquals("gzip", headers.get("Content-Encoding"));
    assertArrayEquals(PAGE, gunzip(body));
  }

  @Test
  public void bufferedCompressDeflates() throws Exception {
    Map<String, String> headers = new HashMap<>();
    byte[] body = get("/page.html", headers, BufferedCompressProxylet.class, CompressProxylet.ALGO + "=deflate");
    assertEquals("deflate", headers.get("Content-Encoding"));
    assertEquals(String.valueOf(body.length), headers.get("Content-Length"));
    assertArrayEquals(PAGE, inflate(body));
  }

  @Test
  public void streamedCompressGZipsChunks() throws Exception {
    Map<String, String> headers = new HashMap<>();
    byte[] body = get("/page.html", headers, StreamedCompressProxylet.class, CompressProxylet.ALGO + "=gzip");
    assertEquals("gzip", headers.get("Content-Encoding"));
    assertArrayEquals(PAGE, gunzip(body));
  }

  @Test
  public void redirectIsFollowedInTheProxy() throws Exception {
    Map<String, String> headers = new HashMap<>();
    assertArrayEquals(PAGE, get("/moved", headers, RedirectProxylet.class));
  }
}
