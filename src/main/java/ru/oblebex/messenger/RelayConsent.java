/*
 * Stores the relay opt-in as a small versioned JSON object. A null or empty value counts as
 * enabled. A stored value needs revision 1 and a boolean true; unreadable JSON counts as disabled.
 */
package ru.oblebex.messenger;

import org.json.JSONObject;

final class RelayConsent {
  static final int REVISION = 1;

  static boolean enabled(String value) {
    if (value == null || value.isEmpty()) return true;
    try {
      JSONObject state = new JSONObject(value);
      // Compared by type, so a revision or enabled flag stored as a string does not match.
      return Integer.valueOf(REVISION).equals(state.opt("revision"))
          && Boolean.TRUE.equals(state.opt("enabled"));
    } catch (Exception ignored) {
      return false;
    }
  }

  static String encode(boolean enabled) {
    try {
      return new JSONObject().put("revision", REVISION).put("enabled", enabled).toString();
    } catch (Exception impossible) {
      throw new IllegalStateException(impossible);
    }
  }
}
