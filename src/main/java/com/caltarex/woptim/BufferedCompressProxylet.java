/*
 * Compresses a fully buffered HTTP response body with the gzip or deflate algorithm configured in
 * the inherited algo field, once the inherited accept(headers) check has passed. doResponse hands
 * the response to doBody, which takes the whole content out, clears the body, writes compressed
 * bytes back through the body's output stream and then sets the Content-Encoding and
 * Content-Length headers. If compression fails, the original bytes are put back.
 */
package com.caltarex.woptim;

import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.BufferedHttpResponseProxylet;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpResponseProlog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

public class BufferedCompressProxylet extends CompressProxylet implements BufferedHttpResponseProxylet {

	protected static final String DEFLATE = "deflate";
	protected static final String GZIP = "gzip";

	public int accept(HttpResponseProlog prolog, HttpHeaders headers) {
		return accept(headers) ? 3 : 0;
	}

	public int doResponse(HttpResponse response) throws ProxyletException {
		doBody(response);
		return 10001;
	}

	private void doBody(HttpResponse response) {
		HttpBody b = response.getBody();
		// An empty body is left as is and gets no Content-Encoding header.
		if (b.getSize() == 0)
			return;

		if (context.isDebugEnabled())
			context.debug("Ready to compress");

		// The bytes are copied out before clearing, so the compressor writes into an empty body
		// and the original can still be restored on failure.
		byte[] body = b.getContent();
		b.clearContent();
		OutputStream os = null;
		try {
			if (algo.equalsIgnoreCase(GZIP))
				os = new GZIPOutputStream(b.getOutputStream());
			else if (algo.equalsIgnoreCase(DEFLATE))
				os = new DeflaterOutputStream(b.getOutputStream());
			else
				throw new IllegalArgumentException("unsupported algo: " + algo);
			os.write(body, 0, body.length);
			// Closing finishes the compressed stream, so every byte is in the body before its size
			// is read for Content-Length.
			os.close();
			response.getHeaders().addHeader("Content-Encoding", algo);
			response.getHeaders().setHeader("Content-Length", String.valueOf(response.getBody().getSize()));
			if (context.isDebugEnabled()) {
				context.debug("compression performed: Before: " + body.length + " bytes - After: " + b.getSize()
						+ " bytes");
				context.debug("BufferedCompressProxylet get CONTENT_LENGTH=: "
						+ response.getHeaders().getHeader("Content-Length"));
			}

		} catch (IOException | IllegalArgumentException ioe) {
			context.warn("IOException while performing compression (" + algo + ")", ioe);
			b.setContent(body);
		}
	}
}
