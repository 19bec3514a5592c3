/*
 * Drives the incoming call screen under Robolectric, starting it from the content intent of the
 * notification that a call push posts, as a tap would. ringing() builds that path, and page()
 * fetches the "Call" JavaScript interface from the screen's WebView, whose info and action methods
 * are invoked by reflection. Tests accept, decline, accept while the keyguard is locked, and open
 * an unknown call, then check the started activity, the active notifications and
 * LockedCallSession. One test checks which files CallUiAssets serves to the call pages.
 */
package ru.oblebex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The incoming call screen, opened from a call push as the notification opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageMessages.class)
public class CallsTest {
  /**
   * CALL is used as both the push's event and its call id; the locked test expects
   * LockedCallSession.currentId() to return it.
   */
  private static final String CALL = "0b6d2c1e-9a3f-4e55-8c21-7d4e6f8a9b10";
  private static final String CHAT = "5a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d";
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * The permission is granted and notifications enabled before the push, which expires a minute
   * ahead; the first active notification's content intent is what the screen is started with.
   */
  private ActivityController<IncomingCallActivity> ringing() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    NativeNotifications.enable(app, new JSONObject().put("user", "3f1c2a8e-5b7d-4e21-9a0c-6d2f8b1e4c77").toString());
    HashMap<String, String> push = new HashMap<>();
    push.put("kind", "call"); push.put("origin", CompanyServer.DEFAULT); push.put("event", CALL);
    push.put("call", CALL); push.put("chat", CHAT);
    push.put("expires_ms", Long.toString(System.currentTimeMillis() + 60_000));
    NativeNotifications.incoming(app, push);
    Intent open = shadowOf(app.getSystemService(android.app.NotificationManager.class).getActiveNotifications()[0]
        .getNotification().contentIntent).getSavedIntent();
    return Robolectric.buildActivity(IncomingCallActivity.class, open).setup();
  }

  /**
   * Walks first children down from the content view until it reaches a WebView; a non-ViewGroup on
   * the way would throw ClassCastException. The bridge is returned as Object and driven by
   * reflection.
   */
  private static Object page(ActivityController<IncomingCallActivity> screen) {
    android.view.View view = screen.get().findViewById(android.R.id.content);
    while (!(view instanceof WebView)) view = ((android.view.ViewGroup) view).getChildAt(0);
    return shadowOf((WebView) view).getJavascriptInterface("Call");
  }

  @Test
  public void answeringHandsTheCallToTheMainScreenOnce() throws Exception {
    ActivityController<IncomingCallActivity> screen = ringing();
    Object bridge = page(screen);
    assertTrue(bridge.getClass().getMethod("info").invoke(bridge).toString().contains("\"ringing\":true"));
    bridge.getClass().getMethod("action", String.class).invoke(bridge, "accept");
    // Idling runs the work that accept posted, including the start of MainActivity read next.
    shadowOf(Looper.getMainLooper()).idle();
    Intent handed = shadowOf(screen.get()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), handed.getComponent().getClassName());
    JSONObject opened = NativeNotifications.opened(app, handed);
    assertTrue(opened.getBoolean("answer"));
    assertEquals(CHAT, opened.getString("chat"));
    // The same extras under the plain open action give answer false, so the answer flag follows
    // the intent's action.
    handed.setAction("messenger.push.open");
    assertEquals(false, NativeNotifications.opened(app, handed).getBoolean("answer"));
  }

  @Test
  public void endingFromThePageDeclinesTheCall() throws Exception {
    ActivityController<IncomingCallActivity> screen = ringing();
    Object bridge = page(screen);
    bridge.getClass().getMethod("action", String.class).invoke(bridge, "end");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(screen.get().isFinishing());
    // Polls up to 50 times every 20 ms, about one second, so a notification removal that lands
    // after the idle still reaches zero.
    for (int i = 0; i < 50 && app.getSystemService(android.app.NotificationManager.class).getActiveNotifications().length > 0; i++) Thread.sleep(20);
    assertEquals(0, app.getSystemService(android.app.NotificationManager.class).getActiveNotifications().length);
  }

  @Test
  public void servesEveryFileTheCallPagesName() {
    for (String path : new String[] {"/locked-call-ui.css", "/locked-call-ui.js", "/locked-call-media.js",
        "/fonts/inter-4.1/InterVariable.woff2", "/fonts/inter-4.1/InterVariable-Italic.woff2"}) {
      // Each path is appended to ORIGIN without its leading slash, the same way other.js is; only
      // a 403 fails the check, so any other status passes.
      assertNotEquals(path, 403, CallUiAssets.response(app, request(CallUiAssets.ORIGIN + path.substring(1), false), "").getStatusCode());
    }
    assertNotEquals(403, CallUiAssets.response(app, request(CallUiAssets.ORIGIN, true), "locked-call.html").getStatusCode());
    // A file the pages do not name gets 403.
    assertEquals(403, CallUiAssets.response(app, request(CallUiAssets.ORIGIN + "other.js", false), "").getStatusCode());
  }

  private static android.webkit.WebResourceRequest request(String url, boolean main) {
    return new android.webkit.WebResourceRequest() {
      public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
      public boolean isForMainFrame() { return main; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
    };
  }

  @Test
  public void answeringWhileLockedRunsTheLockedCall() throws Exception {
    shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(true);
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    DeviceSession.write(app, "token-0123456789abcdef0123");
    ActivityController<IncomingCallActivity> screen = ringing();
    Object bridge = page(screen);
    bridge.getClass().getMethod("action", String.class).invoke(bridge, "accept");
    shadowOf(Looper.getMainLooper()).idle();
    // The capture service the session asked for grants its lease, and the call page loads.
    Intent lease = shadowOf(app).getNextStartedService();
    while (!lease.getComponent().getClassName().equals(CaptureForegroundService.class.getName())) lease = shadowOf(app).getNextStartedService();
    // Created and started with flags 0 and startId 1 from the very intent the app issued.
    Robolectric.buildService(CaptureForegroundService.class, lease).create().startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(CALL, LockedCallSession.currentId());
    // The interface is looked up again after the call page loads; it now reports ringing false.
    Object media = page(screen);
    assertTrue(media.getClass().getMethod("info").invoke(media).toString().contains("\"ringing\":false"));
    media.getClass().getMethod("action", String.class).invoke(media, "end");
    shadowOf(Looper.getMainLooper()).idle();
    // Ending clears the session id and finishes the screen.
    assertNull(LockedCallSession.currentId());
    assertTrue(screen.get().isFinishing());
  }

  @Test
  public void anUnknownCallClosesTheScreen() {
    // No push was received for this call id, so the screen finishes during setup.
    ActivityController<IncomingCallActivity> screen = Robolectric.buildActivity(IncomingCallActivity.class,
        new Intent("messenger.push.open").putExtra("push.call", CALL)).setup();
    assertTrue(screen.get().isFinishing());
  }
}
