package com.caltarex.woptim;

import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpResponseProlog;
import com.caltarex.proxylet.http.StreamedHttpResponseProxylet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This proxylet compresses response bodies in a streaming way, one chunk of
 * the Http body at a time, using the java.util.zip classes (gzip and deflate
 * algorithms only). The compressing stream is kept as a response attribute
 * between chunks.
 */
public class StreamedCompressProxylet extends CompressProxylet implements
		StreamedHttpResponseProxylet {

	protected static final String DEFLATE = "deflate";
	protected static final String GZIP = "gzip";
	/**
	 * Each response keeps its own compressor under this identity key between chunks.
	 */
	protected static final Object COMPRESSOR = new Object();

	public int accept(HttpResponseProlog prolog, HttpHeaders headers) {
		return accept(headers) ? 3 : 0;
	}

	/**
	 * Content-Encoding is added before any body chunk is seen, so every accepted response carries
	 * it whatever its body size.
	 */
	public int doResponseHeaders(HttpResponseProlog prolog, HttpHeaders headers)
			throws ProxyletException {
		// Set content encoding to the algorithm
		headers.addHeader("Content-Encoding", algo);
		return 10000;
	}

	public void doResponseBody(HttpBody b, boolean lastBuffer)
			throws ProxyletException {
		if (context.isDebugEnabled())
			context.debug("Ready to compress");

		byte[] body = b.getContent();
		// The chunk is replaced by whatever compressed output the stream writes, which may be
		// nothing while the compressor buffers.
		b.clearContent();
		// The compressor is created on the first chunk and reused afterwards, so all chunks form a
		// single compressed stream.
		OutputStream os = (OutputStream) b.getResponse().getAttribute(
				COMPRESSOR);
		try {
			if (os == null) {
				if (algo.equalsIgnoreCase(DEFLATE))
					os = new DeflaterOutputStream(b.getOutputStream());
				else if (algo.equalsIgnoreCase(GZIP))
					os = new GZIPOutputStream(b.getOutputStream());
				else
					throw new RuntimeException("unsuported algo " + algo);
				b.getResponse().setAttribute(COMPRESSOR, os);
			}
			os.write(body, 0, body.length);
			// Only the last buffer closes the stream, which flushes the remaining data and trailer
			// into the final chunk.
			if (lastBuffer)
				os.close();
		} catch (Exception ioe) {
			String s = "IOException while performing compression (" + algo
					+ ")";
			context.log(s, ioe);
			// On failure the stream is closed and a ProxyletException is thrown; the chunk's
			// original bytes are not restored.
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
				}
			throw new ProxyletException(s);
		}
	}

}
