package com.caltarex.woptim;

import alcatel.tess.hometop.gateways.utils.Utils;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpHeaders;

import java.util.StringTokenizer;

/**
 * The GzipProxylet. Basically, this proxylet gzip text content if the request
 * possesses a 'Accept-Encoding=gzip' header.
 */
public class GZipProxylet {

  /**
   * This parameter name differs from the one CompressProxylet reads.
   */
  public static final String IGNORE_ACC_ENC = "gzip.force";
  public static final String GZIP = "gzip";
  protected boolean useAcceptEncoding = true;
  protected ProxyletContext context;
  protected String info = this.getClass().getName();

  public void init(ProxyletConfig config) throws ProxyletException {
    context = config.getProxyletContext();
    // With gzip.force set to true, the Accept-Encoding check is skipped.
    useAcceptEncoding = !config.getBooleanParameter(IGNORE_ACC_ENC, false);
  }

  public String getProxyletInfo() {
    return info;
  }

  public void destroy() {
  }

  /**
   * These are the same rules as CompressProxylet.accept, but the algorithm is fixed to gzip and
   * only content types starting with "text/" qualify.
   */
  protected boolean accept(HttpHeaders headers) {
    // Compression is only done for GET or POST method
    String method = headers.getResponse().getRequest().getProlog().getMethod();
    if (context.isDebugEnabled()) {
      context.debug("Request method:" + method);
    }
    if (!method.equalsIgnoreCase("GET") && !method.equalsIgnoreCase("POST")) {
      return false;
    }

    // This proxylet only compresses 'text' content
    String contentType = headers.getHeader("Content-Type");
    if (context.isDebugEnabled()) {
      context.debug("Content-type:" + contentType);
    }
    // startsWith is case-sensitive, and a response without a Content-Type is never compressed.
    if (contentType == null || !contentType.startsWith("text/")) {
      return false;
    }
    // This proxylet does not support 'Content-Encoding'
    String ce = headers.getHeader("Content-Encoding");
    if (context.isDebugEnabled()) {
      context.debug("Content-encoding:" + ce);
    }
    // A body that already has an encoding is left alone so it is never encoded twice.
    if (ce != null) {
      return false;
    }

    // Unless proxylet param IGNORE_ACC_ENC is set to true, the
    // 'Accept-Encoding' header must be set
    if (useAcceptEncoding) {
      String acc = headers.getRequest().getHeaders().getHeader(
          "Accept-Encoding");
      if (context.isDebugEnabled()) {
        context.debug("Accept-encoding:" + acc);
      }
      if (acc == null) {
        return false;
      }

      // Requirements for compression were met i.e:
      // - method is 'GET' or 'POST'
      // - content-type starts with 'text/'
      // - content-encoding header is not set
      // - The client claims to support the algorithm
      boolean algoFound = false;
      boolean wildcardFound = false;
      // Spaces are removed so tokens like "gzip; q=0" split and compare correctly.
      acc = Utils.removeSpaces(acc);

      StringTokenizer st = new StringTokenizer(acc, ",");
      while (st.hasMoreTokens()) {
        String value = st.nextToken();
        int posSemicolon = value.indexOf(';');
        if (posSemicolon == -1) {
          // no qvalue OK
          if ((algoFound = value.equalsIgnoreCase(GZIP))) {
            break;
          }
          wildcardFound |= value.equals("*");
        }
        else if (posSemicolon == 0) {
          // A token starting with ';' has no coding name and is skipped.
          continue;
        }
        else {
          String _algo = value.substring(0, posSemicolon);
          boolean isAlgo;
          if ((isAlgo = _algo.equalsIgnoreCase(GZIP)) || _algo.equals("*")) {
            int len = value.length();
            // The token must hold ";q=" plus at least one character, e.g. "gzip;q=1" gives 8 - 4 =
            // 4.
            if ((len - posSemicolon) >= 4
                && value.charAt(posSemicolon + 1) == 'q'
                && value.charAt(posSemicolon + 2) == '=') {
              try {
                if (Float.parseFloat(value.substring(posSemicolon + 3)) == 0) {
                  if (isAlgo) {
                    // q=0 for gzip refuses it outright, even after a "*" was accepted.
                    algoFound = wildcardFound = false;
                    break;
                  }
                  algoFound = false;
                  continue;
                }
                // here, qvalue != 0
                if ((algoFound = isAlgo)) {
                  break;
                }
                // If code is the wildcard, loop continues
                wildcardFound = true;
                continue;
              }
              catch (NumberFormatException nfe) {
                // A qvalue that does not parse is treated like q=0.
                if (isAlgo) {
                  algoFound = wildcardFound = false;
                  break;
                }
                algoFound = false;
                continue;
              }
            }
            // a parameter other than a qvalue refuses gzip
            if (isAlgo) {
              algoFound = wildcardFound = false;
              break;
            }
          }
        }
      }
      // Either gzip was named with a nonzero qvalue, or a wildcard was accepted and gzip was never
      // refused.
      if (algoFound || wildcardFound) {
        return true;
      }
    }
    else {
      if (context.isDebugEnabled()) {
        context.debug("Ignoring Accept-encoding");
      }
      return true;
    }
    return false;
  }
}
