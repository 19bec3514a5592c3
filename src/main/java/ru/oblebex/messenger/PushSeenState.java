/*
 * Filters the map of seen push events (event id -> expiry in ms) that survives a system restart:
 * entries that already expired are dropped, and unreadable state starts empty.
 */
package ru.oblebex.messenger;

import java.util.Iterator;

import org.json.JSONObject;

final class PushSeenState {
  static String afterSystemRestart(String seen) {
    try {
      JSONObject value = new JSONObject(seen);
      long now = System.currentTimeMillis();
      for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
        if (value.optLong(keys.next()) <= now) keys.remove();
      }
      return value.toString();
    } catch (Exception unreadable) {
      return "{}";
    }
  }
}
