/*
 * Picks the sound URI for messages or calls. A previous choice is kept unless it is an
 * android.resource URI of this package outside /raw/. With no previous choice, it returns null
 * when existing is set, and otherwise the package's bundled raw resource.
 */
package ru.oblebex.messenger;

import java.net.URI;

/** Pure migration rules isolated from Android sound services. */
final class PushSoundPolicy {
  static String messageUri(String packageName, String previous, boolean existing) {
    return resourceUri(packageName, previous, existing, "message_alert");
  }

  static String callUri(String packageName, String previous, boolean existing) {
    return resourceUri(packageName, previous, existing, "call_ring");
  }

  private static String resourceUri(
      String packageName, String previous, boolean existing, String name) {
    if (existing && previous == null) return null;
    // Unparseable text, or a URI whose path is null, throws into the catch and is returned
    // unchanged.
    if (previous != null) {
      try {
        URI value = new URI(previous);
        if (!"android.resource".equals(value.getScheme())
            || !packageName.equals(value.getAuthority()) || value.getPath().startsWith("/raw/"))
          return previous;
      } catch (Exception ignored) {
        return previous;
      }
    }
    return "android.resource://" + packageName + "/raw/" + name;
  }
}
