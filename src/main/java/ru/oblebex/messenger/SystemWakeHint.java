/*
 * Accepts a wake hint only when a non-empty vapidId equals the sender and the data is exactly
 * wake=1.
 */
package ru.oblebex.messenger;

import java.util.Map;

final class SystemWakeHint {
  static boolean accepts(Map<String, String> data, String vapidId, String sender) {
    return vapidId != null && !vapidId.isEmpty() && vapidId.equals(sender) &&
      data != null && data.size() == 1 && "1".equals(data.get("wake"));
  }
}
