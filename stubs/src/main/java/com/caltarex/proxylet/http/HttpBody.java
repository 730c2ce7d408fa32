// Stand-in for the proxy engine's API: a response's body, or its current chunk. The output
// stream writes into whatever the body holds at the time.
package com.caltarex.proxylet.http;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class HttpBody {

  private final ByteArrayOutputStream content = new ByteArrayOutputStream();
  private final HttpResponse response;

  HttpBody(HttpResponse response) {
    this.response = response;
  }

  public HttpResponse getResponse() {
    return response;
  }

  public int getSize() {
    return content.size();
  }

  public byte[] getContent() {
    return content.toByteArray();
  }

  public void clearContent() {
    content.reset();
  }

  public void setContent(byte[] bytes) {
    content.reset();
    content.writeBytes(bytes);
  }

  public OutputStream getOutputStream() {
    return content;
  }
}
