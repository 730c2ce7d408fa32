/*
 * Builds requests and responses in memory, as the host would, and calls the proxylets directly.
 * accept is used for the rules on Accept-Encoding, method, status, Content-Type and Location, then
 * doResponse or doResponseHeaders is called to see what the proxylet changes. An accept result of
 * 0 means refused, and any other value is what the proxylet returns when it takes the response.
 */
package com.caltarex.woptim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.ProxyletHost;
import com.caltarex.proxylet.http.BufferedHttpResponseProxylet;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpResponseProxylet;
import com.caltarex.proxylet.http.StreamedHttpResponseProxylet;

import org.junit.Test;

/** The rules that decide which responses the proxylets take, on messages built as the host builds them. */
public class RulesTest {

  static HttpResponseProxylet load(Class<?> proxylet, String... parameters) throws Exception {
    return ProxyletHost.load(proxylet.getName(), parameters);
  }

  /** A response to a request; headers are "Name: value", the request's first when prefixed by ">". */
  static HttpResponse response(String method, int status, String... headers) throws Exception {
    // Host is added before any caller header, so the redirect test can see whether a proxylet
    // removes it, and a relative Location must leave this URL alone.
    HttpRequest request = new HttpRequest(method, "http://127.0.0.1/page.html");
    request.getHeaders().addHeader("Host", "127.0.0.1");
    HttpResponse response = new HttpResponse(request, status);
    for (String h : headers) {
      // Every header string needs a colon, or substring throws. The name runs from after an
      // optional > to the colon and the value is the trimmed rest, so ">Accept-Encoding: gzip"
      // adds Accept-Encoding=gzip to the request.
      int colon = h.indexOf(':');
      (h.startsWith(">") ? request.getHeaders() : response.getHeaders())
          .addHeader(h.substring(h.startsWith(">") ? 1 : 0, colon), h.substring(colon + 1).trim());
    }
    return response;
  }

  static int accept(HttpResponseProxylet proxylet, HttpResponse response) {
    return proxylet.accept(response.getProlog(), response.getHeaders());
  }

  /**
   * null sends no Accept-Encoding header at all, which is not the same as an empty one.
   */
  static int acceptText(HttpResponseProxylet proxylet, String acceptEncoding) throws Exception {
    return accept(proxylet, acceptEncoding == null ? response("GET", 200, "Content-Type: text/html")
        : response("GET", 200, "Content-Type: text/html", ">Accept-Encoding: " + acceptEncoding));
  }

  @Test
  public void acceptEncodingIsParsedByBothCompressors() throws Exception {
    HttpResponseProxylet[] proxylets = { load(BufferedGZipProxylet.class),
        load(StreamedCompressProxylet.class, CompressProxylet.ALGO + "=gzip") };
    for (HttpResponseProxylet p : proxylets) {
      String name = p.getProxyletInfo();
      // These are taken: gzip listed in any case, gzip with a nonzero q, or gzip covered by a
      // wildcard.
      assertEquals(name, 3, acceptText(p, "deflate, GZIP"));
      assertEquals(name, 3, acceptText(p, "gzip; q=0.5"));
      assertEquals(name, 3, acceptText(p, "br, *"));
      // These are refused: no header, no gzip or wildcard, gzip or the wildcard at q=0, a q that
      // is not a number, or a parameter other than q, even when a wildcard is present.
      assertEquals(name, 0, acceptText(p, null));
      assertEquals(name, 0, acceptText(p, "deflate"));
      assertEquals(name, 0, acceptText(p, "gzip;q=0"));
      assertEquals(name, 0, acceptText(p, "*,gzip;q=0"));
      assertEquals(name, 0, acceptText(p, "*;q=0"));
      assertEquals(name, 0, acceptText(p, "gzip;q=high, *"));
      assertEquals(name, 0, acceptText(p, "gzip;level=1, *"));
    }
    // With IGNORE_ACC_ENC true, a missing Accept-Encoding no longer refuses the response, for
    // either family of proxylets.
    assertEquals(3, acceptText(load(StreamedGZipProxylet.class, GZipProxylet.IGNORE_ACC_ENC + "=true"), null));
    assertEquals(3, acceptText(load(BufferedCompressProxylet.class, CompressProxylet.ALGO + "=deflate",
        CompressProxylet.IGNORE_ACC_ENC + "=true"), null));
  }

  @Test
  public void methodsAndContentTypesRefused() throws Exception {
    HttpResponseProxylet gzip = load(BufferedGZipProxylet.class, GZipProxylet.IGNORE_ACC_ENC + "=true");
    HttpResponseProxylet compress = load(BufferedCompressProxylet.class, CompressProxylet.ALGO + "=gzip",
        CompressProxylet.IGNORE_ACC_ENC + "=true", CompressProxylet.IGNORED_CONTENT_TYPES + "=image/ text/css");
    // Both proxylets share these rules: POST is taken, HEAD is refused, and a body already
    // carrying a Content-Encoding is not encoded again.
    for (HttpResponseProxylet p : new HttpResponseProxylet[] { gzip, compress }) {
      assertEquals(3, accept(p, response("POST", 200, "Content-Type: text/plain")));
      assertEquals(0, accept(p, response("HEAD", 200, "Content-Type: text/plain")));
      assertEquals(0, accept(p, response("GET", 200, "Content-Type: text/plain", "Content-Encoding: br")));
    }
    // The gzip proxylet takes text/plain and text/html but refuses application/json and a response
    // with no Content-Type.
    assertEquals(0, accept(gzip, response("GET", 200, "Content-Type: application/json")));
    assertEquals(0, accept(gzip, response("GET", 200)));
    // The compress proxylet takes any type not listed, even none. Each space-separated entry
    // matches as a prefix regardless of case and parameters, so IMAGE/png and text/css with a
    // charset are refused.
    assertEquals(3, accept(compress, response("GET", 200, "Content-Type: application/json")));
    assertEquals(3, accept(compress, response("GET", 200)));
    assertEquals(0, accept(compress, response("GET", 200, "Content-Type: IMAGE/png")));
    assertEquals(0, accept(compress, response("GET", 200, "Content-Type: text/css; charset=UTF-8")));
  }

  @Test(expected = ProxyletException.class)
  public void compressWithoutAlgoFailsInit() throws Exception {
    // Without ALGO, init must throw, and load passes the exception on.
    load(BufferedCompressProxylet.class);
  }

  @Test
  public void emptyBodyLeftUntouched() throws Exception {
    // No body was set, so both proxylets see zero bytes. They are called without accept, one after
    // the other, on the same response, and must neither add a Content-Encoding nor turn the empty
    // body into a compressed stream.
    HttpResponse response = response("GET", 200, "Content-Type: text/html", ">Accept-Encoding: gzip");
    ((BufferedGZipProxylet) load(BufferedGZipProxylet.class)).doResponse(response);
    ((BufferedCompressProxylet) load(BufferedCompressProxylet.class, CompressProxylet.ALGO + "=gzip"))
        .doResponse(response);
    assertNull(response.getHeaders().getHeader("Content-Encoding"));
    assertEquals(0, response.getBody().getSize());
  }

  @Test
  public void bufferedBodyStatesItsLengthOrStaysWhole() throws Exception {
    // 13 bytes times 100 is 1300, the Content-Length stated before compression, which the proxylet
    // must replace with the compressed size.
    byte[] page = "<p>woptim</p>".repeat(100).getBytes();
    HttpResponse gzipped = response("GET", 200, "Content-Type: text/html", "Content-Length: " + page.length,
        ">Accept-Encoding: gzip");
    gzipped.getBody().setContent(page);
    ((BufferedHttpResponseProxylet) load(BufferedGZipProxylet.class)).doResponse(gzipped);
    assertEquals(String.valueOf(gzipped.getBody().getSize()), gzipped.getHeaders().getHeader("Content-Length"));
    assertArrayEquals(page, JobsTest.gunzip(gzipped.getBody().getContent()));

    // An ALGO the proxylet cannot produce still loads, but the body must stay as it was and carry
    // no Content-Encoding.
    HttpResponse unsupported = response("GET", 200, "Content-Type: text/html", ">Accept-Encoding: br");
    unsupported.getBody().setContent(page);
    ((BufferedHttpResponseProxylet) load(BufferedCompressProxylet.class, CompressProxylet.ALGO + "=br"))
        .doResponse(unsupported);
    assertNull(unsupported.getHeaders().getHeader("Content-Encoding"));
    assertArrayEquals(page, unsupported.getBody().getContent());
  }

  @Test
  public void redirectRefusals() throws Exception {
    // GET with 303 is taken, while POST, 307, an https Location and a missing Location are each
    // refused.
    HttpResponseProxylet redirect = load(RedirectProxylet.class);
    assertEquals(1, accept(redirect, response("GET", 303, "Location: http://127.0.0.2/")));
    assertEquals(0, accept(redirect, response("POST", 302, "Location: http://127.0.0.2/")));
    assertEquals(0, accept(redirect, response("GET", 307, "Location: http://127.0.0.2/")));
    assertEquals(0, accept(redirect, response("GET", 301, "Location: https://127.0.0.2/")));
    assertEquals(0, accept(redirect, response("GET", 302)));
  }

  @Test
  public void redirectRewritesRequestOnlyForValidLocation() throws Exception {
    StreamedHttpResponseProxylet redirect = (StreamedHttpResponseProxylet) load(RedirectProxylet.class);
    HttpResponse response = response("GET", 302, "Location: /relative");
    // A relative Location gives 10000 and leaves the URL and Host as they were, so the host passes
    // the 302 on to the client.
    assertEquals(10000, redirect.doResponseHeaders(response.getProlog(), response.getHeaders()));
    assertEquals("http://127.0.0.1/page.html", response.getRequest().getProlog().getURL().toString());
    assertEquals("127.0.0.1", response.getRequest().getHeaders().getHeader("Host"));

    response = response("GET", 302, "Location: http://127.0.0.2/new");
    // An absolute http Location gives 10003, the code on which the host sends the request again,
    // now with the new URL and without the old Host header.
    assertEquals(10003, redirect.doResponseHeaders(response.getProlog(), response.getHeaders()));
    assertEquals("http://127.0.0.2/new", response.getRequest().getProlog().getURL().toString());
    assertNull(response.getRequest().getHeaders().getHeader("Host"));
  }
}
