/*
 * Gzips a response body chunk by chunk as it streams through. doResponseHeaders adds
 * Content-Encoding: gzip first. Each doResponseBody call then feeds its chunk into one
 * GZIPOutputStream stored as a response attribute, so a single compressor spans all chunks and is
 * closed only on the last one.
 */
package com.caltarex.woptim;

import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpResponseProlog;
import com.caltarex.proxylet.http.StreamedHttpResponseProxylet;

import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class StreamedGZipProxylet extends GZipProxylet implements StreamedHttpResponseProxylet {

  public int accept(HttpResponseProlog prolog, HttpHeaders headers) {
    return accept(headers) ? 3 : 0;
  }

  public int doResponseHeaders(HttpResponseProlog prolog, HttpHeaders headers) throws ProxyletException {
    // Set content encoding to 'gzip'
    headers.addHeader("Content-Encoding", "gzip");
    return 10000;
  }

  public void doResponseBody(HttpBody b, boolean lastBuffer) throws ProxyletException {
    if (context.isDebugEnabled())
      context.debug("Ready to gzip");

    byte[] body = b.getContent();
    b.clearContent();
    // The first chunk finds no attribute and creates the stream, and later chunks reuse it under
    // the same key.
    Object att_os = b.getResponse().getAttribute("GZIPOutputStream");
    GZIPOutputStream gos = null;
    try {
      gos = att_os == null ? new GZIPOutputStream(b.getOutputStream()) : (GZIPOutputStream) att_os;
      if (att_os == null)
        b.getResponse().setAttribute("GZIPOutputStream", gos);
      gos.write(body, 0, body.length);
      if (lastBuffer) {
        // Closing on the last buffer writes the gzip trailer, and earlier chunks may leave bytes
        // held in the compressor.
        gos.close();
      }
    }
    catch (IOException ioe) {
      String s = "IOException while performing gzip compression";
      context.log(s, ioe);
      // After logging, the failure is rethrown as a ProxyletException.
      throw new ProxyletException(s);
    }
  }
}
