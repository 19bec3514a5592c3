/*
 * Checks whether a URL may be requested by parsing it with java.net.URI and testing its parts.
 * Each method catches any parse or null-dereference exception and returns false rather than
 * throwing. playUpdateAllowed accepts one fixed store page. updateAllowed accepts store links or
 * versioned APK downloads on the server's host. allowed applies per-path method and query rules
 * for requests to the server's host.
 */
package ru.oblebex.messenger;

import java.net.URI;
import java.util.Arrays;

final class RemoteRequestPolicy {
  static boolean playUpdateAllowed(String url) {
    try {
      URI uri = new URI(url);
      // The raw query must equal the single id parameter exactly, so adding "&hl=en" or reordering
      // parameters makes the URL fail.
      return "https".equals(uri.getScheme()) && "play.google.com".equals(uri.getHost())
        && uri.getUserInfo() == null && uri.getFragment() == null
        && (uri.getPort() == -1 || uri.getPort() == 443)
        && "/store/apps/details".equals(uri.getRawPath())
        && "id=com.example.messenger".equals(uri.getRawQuery());
    } catch (Exception error) {
      return false;
    }
  }

  static boolean updateAllowed(String server, String url) {
    try {
      URI request = new URI(url);
      URI origin = new URI(server);
      if (!"https".equals(request.getScheme()) || request.getUserInfo() != null ||
          (request.getPort() != -1 && request.getPort() != 443) || request.getFragment() != null) return false;
      // Once scheme, user info, port and fragment pass, any path and query on play.google.com is
      // accepted here, unlike in playUpdateAllowed.
      if ("play.google.com".equals(request.getHost())) return true;
      // A server URI without a host makes origin.getHost() null, and the resulting exception is
      // caught as false.
      if (!origin.getHost().equals(request.getHost()) || request.getRawQuery() != null) return false;
      String path = request.getRawPath();
      // For example, "/downloads/messenger-android-2.14.0.apk" passes, but "-2.14.0-beta.apk" or a
      // two-part version does not.
      return path.matches("/downloads/messenger-android-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk");
    } catch (Exception error) {
      return false;
    }
  }

  static boolean allowed(String server, String url, String method) {
    try {
      URI base = new URI(server);
      URI uri = new URI(url);
      if (!"https".equals(uri.getScheme()) || uri.getHost() == null || !uri.getHost().equals(base.getHost())
          || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)
          || uri.getFragment() != null) return false;
      String path = uri.getRawPath();
      String query = uri.getRawQuery();
      // Any /v1/ path passes whatever the method or query.
      if (path.startsWith("/v1/")) return true;
      if (path.equals("/large-media/control")) {
        return Arrays.asList("GET", "POST", "OPTIONS").contains(method)
          && (query == null || query.matches("after=-?[0-9]{1,16}"));
      }
      if (path.equals("/large-media/chat")) {
        return Arrays.asList("GET", "POST", "OPTIONS").contains(method)
          && query != null && query.matches("epoch=[1-9][0-9]{0,15}&after=[0-9]{1,16}");
      }
      if (path.equals("/large-media/participants")) {
        return Arrays.asList("GET", "POST", "OPTIONS").contains(method)
          && query != null
          && query.matches("epoch=[1-9][0-9]{0,15}&offset=[0-9]{1,4}&since=(-1|[0-9]{1,16})");
      }
      // Matches the bare path, the path plus a 36-character segment of hex digits and hyphens, or
      // that segment plus "/exchange"; hyphen positions are not checked.
      return path.matches("/meeting-media/automatic(/[0-9a-f-]{36}(/exchange)?)?")
        && query == null && Arrays.asList("POST", "DELETE", "OPTIONS").contains(method);
    } catch (Exception error) {
      return false;
    }
  }
}
