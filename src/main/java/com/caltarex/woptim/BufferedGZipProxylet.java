/*
 * Gzips a fully buffered HTTP response body when the inherited GZipProxylet.accept(headers) check
 * allows it. doResponse passes the response to doBody, which copies the content out, clears the
 * body, writes a gzip stream back into it and then sets Content-Encoding to gzip and
 * Content-Length to the compressed size. On an IOException the original bytes are restored.
 */
package com.caltarex.woptim;

import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.BufferedHttpResponseProxylet;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpResponseProlog;

import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class BufferedGZipProxylet extends GZipProxylet implements BufferedHttpResponseProxylet {

  public BufferedGZipProxylet() {
  }

  public int accept(HttpResponseProlog prolog, HttpHeaders headers) {
    return accept(headers) ? 3 : 0;
  }

  public int doResponse(HttpResponse response) throws ProxyletException {
    doBody(response);
    return 10001;
  }

  private void doBody(HttpResponse response) {
    HttpBody b = response.getBody();
    if (b.getSize() == 0)
      return;

    if (context.isDebugEnabled())
      context.debug("Ready to gzip");

    byte[] body = b.getContent();
    b.clearContent();
    GZIPOutputStream gos = null;
    try {
      gos = new GZIPOutputStream(b.getOutputStream());
      gos.write(body, 0, body.length);
      // Closing writes the gzip trailer, so b.getSize() below counts the complete compressed body.
      gos.close();
      response.getHeaders().addHeader("Content-Encoding", "gzip");
      response.getHeaders().setHeader("Content-Length", String.valueOf(b.getSize()));

      if (context.isDebugEnabled())
        context.debug("gzip compression performed: Before: " + body.length + " bytes - After: " + b.getSize()
            + " bytes");

    } catch (IOException ioe) {
      context.log("IOException while performing gzip compression", ioe);
      b.setContent(body);
    }
  }
}
