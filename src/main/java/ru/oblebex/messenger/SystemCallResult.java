/*
 * Maps how a call ended to a DisconnectCause code, with connection failures giving ERROR before
 * any other check.
 */
package ru.oblebex.messenger;

import android.telecom.DisconnectCause;

final class SystemCallResult {
  static int ended(boolean incoming, boolean answered, String reason) {
    if ("network_failed".equals(reason) || "setup_failed".equals(reason) ||
        "disconnected".equals(reason)) return DisconnectCause.ERROR;
    if (answered) return DisconnectCause.REMOTE;
    if ("declined".equals(reason)) {
      return incoming ? DisconnectCause.REJECTED : DisconnectCause.BUSY;
    }
    return incoming ? DisconnectCause.MISSED : DisconnectCause.CANCELED;
  }
}
