/*
 * Maps how a call ended to a numeric code, with connection failures giving 1 before any other
 * check.
 */
package ru.oblebex.messenger;

final class SystemCallResult {
  static int ended(boolean incoming, boolean answered, String reason) {
    if ("network_failed".equals(reason) || "setup_failed".equals(reason) ||
        "disconnected".equals(reason)) return 1;
    if (answered) return 3;
    if ("declined".equals(reason)) return incoming ? 6 : 7;
    return incoming ? 5 : 4;
  }
}
