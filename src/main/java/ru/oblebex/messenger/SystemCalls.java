/*
 * Shows a ringing call as a self-managed system call, so it reaches car kits, watches and Recents.
 * track registers the phone account and asks Telecom for an incoming call addressed to the chat's
 * RecentsAddress; the connection service answers through IncomingCallActivity, declines like the
 * notification's decline action, and ends with the SystemCallResult cause once the call's
 * notification is gone. resolve maps a Recents entry back to its chat.
 */
package ru.oblebex.messenger;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

final class SystemCalls {
  private static PhoneAccountHandle handle(Context c) {
    return new PhoneAccountHandle(new ComponentName(c, Service.class), "messenger.calls");
  }

  /** Extras of the call's ringing notification, or null once it is gone. */
  private static Bundle ringing(Context c, String call) {
    for (StatusBarNotification one : c.getSystemService(NotificationManager.class).getActiveNotifications()) {
      Bundle extras = one.getNotification().extras;
      if ("messenger-native".equals(one.getTag()) && "call".equals(extras.getString("messenger.kind"))
          && call.equals(extras.getString("messenger.call"))) return extras;
    }
    return null;
  }

  static void track(Context c, String call) {
    try {
      Bundle extras = ringing(c, call);
      if (extras == null) return;
      TelecomManager telecom = c.getSystemService(TelecomManager.class);
      telecom.registerPhoneAccount(PhoneAccount.builder(handle(c), "Messenger")
          .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build());
      String address = RecentsAddress.forChat(extras.getString("messenger.account", ""), extras.getString("messenger.chat", ""));
      // resolve looks the chat up by its address when the Recents entry is opened.
      NativeNotifications.prefs(c).edit().putString("recents:" + address, extras.getString("messenger.chat", "")).apply();
      Bundle request = new Bundle();
      request.putString("messenger.call", call);
      request.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts(PhoneAccount.SCHEME_SIP, address, null));
      telecom.addNewIncomingCall(handle(c), request);
    } catch (RuntimeException ignored) {
      // Without Telecom the notification alone rings.
    }
  }

  static String resolve(Context c, Uri recipient) {
    return RecentsAddress.resolve(NativeNotifications.prefs(c).getString("account", ""),
        recipient.getSchemeSpecificPart(), address -> NativeNotifications.prefs(c).getString("recents:" + address, null));
  }

  public static final class Service extends ConnectionService {
    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
      Tracked connection = new Tracked(getApplicationContext(), request.getExtras().getString("messenger.call"));
      connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
      connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
      connection.setRinging();
      connection.watch.run();
      return connection;
    }
  }

  static final class Tracked extends Connection {
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String call;
    private boolean answered;
    /** Ends the connection when the ringing notification and any locked session for it are gone. */
    final Runnable watch = new Runnable() { public void run() {
      if (ringing(context, call) == null && !call.equals(LockedCallSession.currentId())) end("");
      else timer.postDelayed(this, 500);
    }};

    Tracked(Context context, String call) {
      this.context = context;
      this.call = call;
    }

    @Override
    public void onAnswer() {
      answered = true;
      setActive();
      context.startActivity(new Intent(context, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .putExtra("push.call", call).putExtra("push.answer", true));
    }

    @Override
    public void onReject() {
      Intent intent = new Intent().putExtra("push.call", call).putExtra("push.origin", CompanyServer.current(context));
      new Thread(() -> NativeNotifications.decline(context, intent), "messenger-decline").start();
      end("declined");
    }

    @Override
    public void onDisconnect() { end(answered ? "" : "declined"); }

    private void end(String reason) {
      timer.removeCallbacks(watch);
      if (getState() == STATE_DISCONNECTED) return;
      setDisconnected(new DisconnectCause(SystemCallResult.ended(true, answered, reason)));
      destroy();
    }
  }
}
