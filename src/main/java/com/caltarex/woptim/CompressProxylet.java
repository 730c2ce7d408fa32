package com.caltarex.woptim;

import alcatel.tess.hometop.gateways.utils.Utils;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpHeaders;

import java.util.StringTokenizer;

/**
 * The CompressProxylet. The code of GZipProxylet is duplicated here, to handle
 * any configured algorithm.
 */
public class CompressProxylet {

	public static final String IGNORE_ACC_ENC = "woptim.cmp.force";
	public static final String ALGO = "woptim.cmp.algo";
	public static final String IGNORED_CONTENT_TYPES = "woptim.cmp.ignoredContentTypes";
	protected boolean useAcceptEncoding = true;
	protected ProxyletContext context;
	protected String info = this.getClass().getName();
	protected String algo;
	protected String[] ignoredContentTypes;

	public void init(ProxyletConfig config) throws ProxyletException {
		context = config.getProxyletContext();
		// Setting woptim.cmp.force to true skips the Accept-Encoding check, so every otherwise
		// eligible response is compressed.
		useAcceptEncoding = !config.getBooleanParameter(IGNORE_ACC_ENC, false);
		// The algorithm name is both the token looked for in Accept-Encoding and the
		// Content-Encoding value the subclasses send.
		algo = config.getStringParameter(ALGO);
		String ignoredCT = config.getStringParameter(IGNORED_CONTENT_TYPES, "");

		if (context.isDebugEnabled())
			context.debug(this.getClass().getName() + ": algo used=" + algo + ", ignoredContentTypes=" + ignoredCT);
		// The ignored types are a space-separated list of prefixes; an empty parameter gives an
		// empty array, so nothing is ignored.
		StringTokenizer st = new StringTokenizer(ignoredCT, " ");
		ignoredContentTypes = new String[st.countTokens()];
		int idx = 0;
		while (st.hasMoreTokens()) {
			ignoredContentTypes[idx++] = st.nextToken().trim();
		}
	}

	public String getProxyletInfo() {
		return info;
	}

	public void destroy() {
	}

	/**
	 * True only for GET or POST, a content type not ignored, no existing Content-Encoding, and a
	 * request that accepts the algorithm unless the check is forced off.
	 */
	protected boolean accept(HttpHeaders headers) {
		// Compression is only done for GET or POST method
		String method = headers.getResponse().getRequest().getProlog().getMethod();
		if (context.isDebugEnabled())
			context.debug("Request method:" + method);
		if (!method.equalsIgnoreCase("GET") && !method.equalsIgnoreCase("POST"))
			return false;

		// Ignored content types are not compressed
		String contentType = headers.getHeader("Content-Type");
		if (context.isDebugEnabled())
			context.debug("Content-type:" + contentType);

		if (contentTypeIgnored(headers.getHeader("Content-Type")))
			return false;

		// This proxylet does not support 'Content-Encoding'
		String ce = headers.getHeader("Content-Encoding");
		if (context.isDebugEnabled())
			context.debug("Content-encoding:" + ce);
		if (ce != null)
			return false;

		// Unless proxylet param IGNORE_ACC_ENC is set to true, the
		// 'Accept-Encoding' header must be set
		if (useAcceptEncoding) {
			String acc = headers.getRequest().getHeaders().getHeader("Accept-Encoding");
			if (context.isDebugEnabled())
				context.debug("Accept-encoding:" + acc);
			if (acc == null)
				return false;

			// Requirements for compression were met i.e:
			// - method is 'GET' or 'POST'
			// - content-type is not ignored
			// - content-encoding header is not set
			// - The client claims to support the algorithm
			boolean algoFound = false;
			boolean wildcardFound = false;
			// Spaces are stripped first so "gzip; q=0.5" is parsed as "gzip;q=0.5".
			acc = Utils.removeSpaces(acc);

			StringTokenizer st = new StringTokenizer(acc, ",");
			while (st.hasMoreTokens()) {
				String value = st.nextToken();
				int posSemicolon = value.indexOf(';');
				if (posSemicolon == -1) {
					// no qvalue OK
					if ((algoFound = value.equalsIgnoreCase(algo)))
						break;
					wildcardFound |= value.equals("*");
				} else if (posSemicolon != 0) {
					String _algo = value.substring(0, posSemicolon);
					boolean isAlgo;
					if ((isAlgo = _algo.equalsIgnoreCase(algo)) || _algo.equals("*")) {
						int len = value.length();
						// At least ";q=" plus one character is needed: for "gzip;q=0" the length
						// is 8 and the semicolon is at 4, giving 4.
						if ((len - posSemicolon) >= 4 && value.charAt(posSemicolon + 1) == 'q'
								&& value.charAt(posSemicolon + 2) == '=') {
							try {
								if (Float.parseFloat(value.substring(posSemicolon + 3)) == 0) {
									if (isAlgo) {
										// An explicit q=0 for the algorithm refuses it even if "*"
										// was seen earlier, so "*,gzip;q=0" is rejected.
										algoFound = wildcardFound = false;
										break;
									}
									algoFound = false;
									continue;
								}
								// here, qvalue != 0
								if ((algoFound = isAlgo))
									break;
								// If code is the wildcard, loop continues
								wildcardFound = true;
								continue;
							} catch (NumberFormatException nfe) {
								// An unparseable qvalue is handled like q=0.
								if (isAlgo) {
									algoFound = wildcardFound = false;
									break;
								}
								algoFound = false;
								continue;
							}
						}
						// a parameter other than a qvalue refuses the algorithm
						if (isAlgo) {
							algoFound = wildcardFound = false;
							break;
						}
					}
				}
			}
			if (algoFound || wildcardFound)
				return true;
		} else {
			if (context.isDebugEnabled())
				context.debug("Ignoring Accept-encoding");
			return true;
		}
		return false;
	}

	private boolean contentTypeIgnored(String type) {
		if (type == null)
			return false;
		type = type.trim();
		for (int i = 0; i < ignoredContentTypes.length; i++) {
			// Case-insensitive prefix match: an ignored "text/html" also matches "TEXT/HTML;
			// charset=UTF-8".
			if (type.regionMatches(true, 0, ignoredContentTypes[i], 0, ignoredContentTypes[i].length())) {
				return true;
			}
		}
		return false;
	}
}
