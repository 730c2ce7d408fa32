// Stand-in for the proxy engine's utility class: only what the proxylets call.
package alcatel.tess.hometop.gateways.utils;

public class Utils {

  /** The value with all its white space removed. */
  public static String removeSpaces(String s) {
    return s.replaceAll("\\s", "");
  }
}
