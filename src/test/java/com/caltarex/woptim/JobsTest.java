/*
 * An origin server on a loopback port serves a 21000-byte HTML page and a 302 that points to it.
 * Each test fetches one of them through a proxy host running one proxylet and checks the answer.
 * Compressed bodies are decoded here and must equal the page byte for byte, so a wrong format
 * fails as surely as wrong content.
 */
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
    // Port 0 lets the system choose a free port, and url reads the chosen one back, so url works
    // only after this line.
    origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    origin.createContext("/page.html", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "text/html");
      exchange.sendResponseHeaders(200, PAGE.length);
      exchange.getResponseBody().write(PAGE);
      exchange.close();
    });
    origin.createContext("/moved", exchange -> {
      // This is built when the request arrives, so the Location is absolute and names this
      // server's own port.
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

  /** What the client got: two of the answer's headers and its body. */
  record Answer(String contentEncoding, String contentLength, byte[] body) {
  }

  /** GETs the path through a host running the proxylet. */
  static Answer get(String path, Class<?> proxylet, String... parameters) throws Exception {
    // Every call gets a new host and a freshly initialised proxylet, and the finally stops the
    // host even when an assertion fails, so no state carries over between calls.
    HttpServer host = ProxyletHost.start(0, ProxyletHost.load(proxylet.getName(), parameters));
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(url(path))
          .openConnection(new Proxy(Proxy.Type.HTTP, host.getAddress()));
      // The client never follows a 302 itself, so the redirect test can reach 200 only if the
      // proxy follows it.
      c.setInstanceFollowRedirects(false);
      c.setRequestProperty("Accept-Encoding", "gzip, deflate");
      assertEquals(200, c.getResponseCode());
      try (InputStream in = c.getInputStream()) {
        return new Answer(c.getHeaderField("Content-Encoding"), c.getHeaderField("Content-Length"), in.readAllBytes());
      }
    } finally {
      host.stop(0);
    }
  }

  static byte[] gunzip(byte[] bytes) throws Exception {
    return new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
  }

  /**
   * The default Inflater expects a zlib header and checksum, so a raw deflate stream fails here.
   */
  static byte[] inflate(byte[] bytes) throws Exception {
    return new InflaterInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
  }

  @Test
  public void bufferedGZipCompressesText() throws Exception {
    Answer answer = get("/page.html", BufferedGZipProxylet.class);
    assertEquals("gzip", answer.contentEncoding());
    assertArrayEquals(PAGE, gunzip(answer.body()));
  }

  @Test
  public void streamedGZipCompressesTextChunks() throws Exception {
    // 14 bytes times 1500 is 21000, which the host reads as 8192, 8192 and 4616, so the gzip
    // stream must span calls and end on the short chunk.
    Answer answer = get("/page.html", StreamedGZipProxylet.class);
    assertEquals("gzip", answer.contentEncoding());
    assertArrayEquals(PAGE, gunzip(answer.body()));
  }

  @Test
  public void bufferedCompressDeflates() throws Exception {
    Answer answer = get("/page.html", BufferedCompressProxylet.class, CompressProxylet.ALGO + "=deflate");
    assertEquals("deflate", answer.contentEncoding());
    // The host frames a buffered answer with the body's size after the proxylet ran, so this is
    // the compressed length.
    assertEquals(String.valueOf(answer.body().length), answer.contentLength());
    assertArrayEquals(PAGE, inflate(answer.body()));
    answer = get("/page.html", BufferedCompressProxylet.class, CompressProxylet.ALGO + "=GZIP");
    assertArrayEquals(PAGE, gunzip(answer.body()));
  }

  @Test
  public void streamedCompressGZipsChunks() throws Exception {
    Answer answer = get("/page.html", StreamedCompressProxylet.class, CompressProxylet.ALGO + "=gzip");
    assertEquals("gzip", answer.contentEncoding());
    assertArrayEquals(PAGE, gunzip(answer.body()));
    answer = get("/page.html", StreamedCompressProxylet.class, CompressProxylet.ALGO + "=GZIP");
    assertArrayEquals(PAGE, gunzip(answer.body()));
  }

  @Test
  public void redirectIsFollowedInTheProxy() throws Exception {
    // After the 302, the host forwards the rewritten request again, so the client receives the
    // page itself, with no compression.
    assertArrayEquals(PAGE, get("/moved", RedirectProxylet.class).body());
  }
}
