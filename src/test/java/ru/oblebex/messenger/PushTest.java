/*
 * Exercises push handling under Robolectric through the app's static entry points and its
 * PushActions receiver. It covers clearing stored push registrations with their revocations,
 * pruning seen events after a restart, and a boot broadcast. It also covers an incoming call push
 * that both posts a notification and adds a Telecom incoming call. Each test seeds its own
 * preferences or secrets first, and a broadcast only reaches its receiver once the main looper is
 * idled.
 */
package ru.oblebex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telecom.TelecomManager;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push erasure, the push receiver and system calls, as the system and the app reach them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private static final String ACCOUNT = "3f1c2a8e-5b7d-4e21-9a0c-6d2f8b1e4c77";
  private static final String CALL = "0b6d2c1e-9a3f-4e55-8c21-7d4e6f8a9b10";
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void legacyCleanupKeepsARevocationThatFailed() throws Exception {
    // An older install left a registration on both personal routes; the server can't be reached.
    app.getSharedPreferences("messenger.native.push", 0).edit().putString("account", ACCOUNT).commit();
    // Each route gets a registration id and a revocation secret under keys shaped
    // push-id:ROUTE:ACCOUNT and push-revoke:ROUTE:ACCOUNT, the same keys the assertions read back.
    for (String route : new String[] {CompanyServer.DEFAULT, CompanyServer.LEGACY}) {
      DeviceSecrets.write(app, "push-id:" + route + ":" + ACCOUNT, "id-" + route);
      DeviceSecrets.write(app, "push-revoke:" + route + ":" + ACCOUNT, "revoke-" + route);
    }
    NativeNotifications.clear(app);
    // One pending cleanup per route, so two routes whose revocations could not go through give 2.
    assertEquals(2, NativeNotifications.status(app).getInt("cleanup"));
    NativeNotifications.retryCleanup(app);
    // A retry that fails again keeps both entries rather than dropping them.
    assertEquals(2, NativeNotifications.status(app).getInt("cleanup"));
    // The legacy route's id stays stored, so a later retry can still revoke it.
    assertEquals("id-" + CompanyServer.LEGACY, DeviceSecrets.read(app, "push-id:" + CompanyServer.LEGACY + ":" + ACCOUNT));
  }

  @Test
  public void restartKeepsOnlyUnexpiredSeenEvents() throws Exception {
    long now = System.currentTimeMillis();
    // The input maps event ids to expiry times in ms: "old" expired 1 ms ago and is dropped, while
    // "new" expires 60,000 ms from now and keeps its time.
    JSONObject seen = new JSONObject(PushSeenState.afterSystemRestart(
        new JSONObject().put("old", now - 1).put("new", now + 60_000).toString()));
    assertEquals(1, seen.length());
    assertEquals(now + 60_000, seen.getLong("new"));
    // Text that is not JSON yields an empty object instead of an exception.
    assertEquals("{}", PushSeenState.afterSystemRestart("not json"));
  }

  @Test
  public void bootMintsANewGeneration() {
    NativeNotifications.prefs(app).edit().putString("generation", "before").commit();
    // setClass sends the boot broadcast straight to PushActions, and idling the looper runs its
    // receiver.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, PushActions.class));
    shadowOf(Looper.getMainLooper()).idle();
    assertNotEquals("before", NativeNotifications.prefs(app).getString("generation", ""));
    // The default of true means this passes only if false was actually stored.
    assertFalse(NativeNotifications.prefs(app).getBoolean("connected", true));
  }

  /**
   * Shared setup for the call tests: it enables notifications for ACCOUNT with the permission
   * granted, then delivers a call push whose event id equals the call id and which expires a
   * minute from now.
   */
  private void ring() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    NativeNotifications.enable(app, new JSONObject().put("user", ACCOUNT).toString());
    HashMap<String, String> push = new HashMap<>();
    push.put("kind", "call"); push.put("origin", CompanyServer.DEFAULT); push.put("event", CALL);
    push.put("call", CALL); push.put("chat", "5a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d");
    push.put("expires_ms", Long.toString(System.currentTimeMillis() + 60_000));
    NativeNotifications.incoming(app, push);
  }

  @Test
  public void declineEndsTheRingingCall() throws Exception {
    ring();
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    assertEquals(1, manager.getActiveNotifications().length);
    app.sendBroadcast(new Intent("messenger.push.decline").setClass(app, PushActions.class)
        .putExtra("push.call", CALL).putExtra("push.origin", CompanyServer.DEFAULT));
    shadowOf(Looper.getMainLooper()).idle();
    // Polls up to 50 times 20 ms, about one second, because the notification may go away only
    // after the looper is idle.
    for (int i = 0; i < 50 && manager.getActiveNotifications().length > 0; i++) Thread.sleep(20);
    assertEquals(0, manager.getActiveNotifications().length);
  }

  @Test
  public void ringingCallIsASystemCallThatRecentsResolve() throws Exception {
    ring();
    TelecomManager telecom = app.getSystemService(TelecomManager.class);
    // Besides the notification, ring reports an incoming call to Telecom, whose address carries
    // the account and chat in the form RecentsAddress builds.
    Uri address = shadowOf(telecom).getLastIncomingCall().extras.getParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS);
    assertEquals(RecentsAddress.forChat(ACCOUNT, "5a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d"), address.getSchemeSpecificPart());
    // resolve maps that address back to the same chat id.
    assertEquals("5a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d", SystemCalls.resolve(app, address));
    // allowIncomingCall has the system create the connection, so its callbacks can be driven.
    android.telecom.Connection connection = shadowOf(telecom).allowIncomingCall(shadowOf(telecom).getLastIncomingCall());
    connection.onReject();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(android.telecom.DisconnectCause.REJECTED, connection.getDisconnectCause().getCode());
  }
}
