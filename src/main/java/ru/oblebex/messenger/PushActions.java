/*
 * Receives the decline action of a call notification, which ends the call off the main thread,
 * and the boot broadcast, which resets the delivery state and registers system wake again.
 */
package ru.oblebex.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PushActions extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Context app = context.getApplicationContext();
    if ("messenger.push.decline".equals(intent.getAction())) {
      // decline posts to the server, so the receiver stays alive until the thread ends.
      PendingResult pending = goAsync();
      new Thread(() -> {
        try { NativeNotifications.decline(app, intent); } finally { pending.finish(); }
      }, "messenger-decline").start();
    } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      NativeNotifications.systemRestart(app);
      SystemPush.ensure(app);
    }
  }
}
