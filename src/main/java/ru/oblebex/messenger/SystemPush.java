/*
 * A stub: available and ready report false and clear does nothing, while ensure starts
 * OwnPushService, the direct channel, which stays whatever the user chose for Google wake-up.
 */
package ru.oblebex.messenger;

import android.content.Context;

final class SystemPush {
  static boolean available(Context context) { return false; }
  static boolean ready(Context context) { return false; }
  static void clear(Context context) throws Exception {}

  static void ensure(Context context) {
    OwnPushService.start(context);
  }
}
