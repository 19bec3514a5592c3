/*
 * Runs app jobs against a MessengerServer class loaded by name, started fresh before each test on
 * port 443 with the keystore target/server/server.p12. The server's data lives in a temporary JSON
 * file that each test rewrites to shape the answers, relying on the next request seeing the
 * rewrite. Before each test that file maps TOKEN to ACCOUNT and lists one chat, and the app's
 * session holds TOKEN. After each test the server is stopped.
 */
package ru.oblebex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs against the server stand-in of stubs/server, started by the test on port 443. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
  private static final String ACCOUNT = "3f1c2a8e-5b7d-4e21-9a0c-6d2f8b1e4c77";
  private static final String TOKEN = "token-0123456789abcdef0123";
  private final Application app = RuntimeEnvironment.getApplication();
  private Path state;
  private com.sun.net.httpserver.HttpServer server;

  @Before
  public void serve() throws Exception {
    state = Files.createTempFile("server", ".json");
    write(new JSONObject().put("tokens", new JSONObject().put(TOKEN, ACCOUNT)).put("chats", new org.json.JSONArray().put("c1")));
    // Reflection ties the test only to the class name and a static start(state path, keystore,
    // password, port) returning an HttpServer, which is kept for stop.
    server = (com.sun.net.httpserver.HttpServer) Class.forName("MessengerServer")
        .getMethod("start", String.class, String.class, String.class, int.class)
        .invoke(null, state.toString(), "target/server/server.p12", "changeit", 443);
    // From here on the app's requests carry TOKEN.
    DeviceSession.write(app, TOKEN);
  }

  @After
  public void stop() {
    // A delay of 0 stops at once, freeing port 443 for the next test's server.
    server.stop(0);
  }

  private void write(JSONObject value) throws Exception {
    // Replaces the whole state, so callers that keep the token extend the content read back from
    // the file.
    Files.writeString(state, value.toString());
  }

  @Test
  public void vaultSecretBelongsToTheSignedInAccount() throws Exception {
    String secret = MeshVault.secret(app, ACCOUNT);
    assertEquals(secret, MeshVault.secret(app, ACCOUNT));
    // This token is absent from the state, so the next request is expected to fail.
    DeviceSession.write(app, "unknown-token-000000000000");
    try {
      MeshVault.secret(app, "0b6d2c1e-9a3f-4e55-8c21-7d4e6f8a9b10");
      // AssertionError is an Error, not an Exception, so it passes the catch below and fails the
      // test.
      throw new AssertionError("an unknown token was accepted");
    } catch (Exception expected) {
    }
  }

  @Test
  public void refusedRevocationStaysUntilTheServerAccepts() throws Exception {
    // refuse_revocation makes the server reject revocation, while registrations lists id-1 with
    // its revoke secret.
    JSONObject value = new JSONObject(Files.readString(state)).put("refuse_revocation", true)
        .put("registrations", new JSONObject().put("id-1", "revoke-1"));
    write(value);
    app.getSharedPreferences("messenger.native.push", 0).edit().putString("account", ACCOUNT).commit();
    DeviceSecrets.write(app, "push-id:" + CompanyServer.DEFAULT + ":" + ACCOUNT, "id-1");
    DeviceSecrets.write(app, "push-revoke:" + CompanyServer.DEFAULT + ":" + ACCOUNT, "revoke-1");
    NativeNotifications.clear(app);
    // With the refusal on, the single registration stays pending, giving a count of 1.
    assertEquals(1, NativeNotifications.status(app).getInt("cleanup"));
    // value still holds the registration, so only the refusal is switched off.
    write(value.put("refuse_revocation", false));
    NativeNotifications.retryCleanup(app);
    assertEquals(0, NativeNotifications.status(app).getInt("cleanup"));
    assertFalse(new JSONObject(Files.readString(state)).getJSONObject("registrations").has("id-1"));
    // Once the server accepts, it drops id-1 and the device's stored id reads back empty.
    assertEquals("", DeviceSecrets.read(app, "push-id:" + CompanyServer.DEFAULT + ":" + ACCOUNT));
  }

  @Test
  public void streamedSyncPostsANotificationPerChat() throws Exception {
    String anna = "0b6d2c1e-9a3f-4e55-8c21-7d4e6f8a9b10", chat = "11111111-2222-4333-8444-555555555555";
    // Two messages from Anna in two chats, with sequences 4 and 9, and accounts gives the sender's
    // display name.
    write(new JSONObject(Files.readString(state)).put("accounts", new JSONObject().put(anna, new JSONObject().put("name", "Anna")))
        .put("messages", new org.json.JSONArray()
            .put(new JSONObject().put("id", "a1b2c3d4-0000-4000-8000-000000000001").put("chat", chat).put("sequence", 4).put("from", anna).put("text", "Hello"))
            .put(new JSONObject().put("id", "a1b2c3d4-0000-4000-8000-000000000002").put("chat", "66666666-7777-4888-9999-aaaaaaaaaaaa")
                .put("sequence", 9).put("from", anna).put("text", "Second chat"))));
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    NativeNotifications.enable(app, new JSONObject().put("user", ACCOUNT).toString());
    // Creates the push service and starts it with start id 1, and the sync it triggers is awaited
    // below.
    org.robolectric.Robolectric.buildService(OwnPushService.class).create().startCommand(0, 1);
    android.app.NotificationManager manager = app.getSystemService(android.app.NotificationManager.class);
    // Waits up to 50 × 100 ms, five seconds, for three notifications.
    for (int wait = 0; wait < 50 && manager.getActiveNotifications().length < 3; wait++) Thread.sleep(100);
    // The delivery notice and one notification for each chat, titled by the sender.
    assertEquals(3, manager.getActiveNotifications().length);
    java.util.Set<String> texts = new java.util.HashSet<>();
    for (android.service.notification.StatusBarNotification posted : manager.getActiveNotifications())
      texts.add(posted.getNotification().extras.getCharSequence("android.title") + ": " + posted.getNotification().extras.getCharSequence("android.text"));
    assertTrue(texts.toString(), texts.contains("Anna: Hello") && texts.contains("Anna: Second chat"));
  }

  @Test
  public void storyVideoIsSavedFromTheServer() throws Exception {
    String path = "/v1/stories/5f0e7c1a-2b3d-4e5f-8a9b-0c1d2e3f4a5b/media";
    // media maps a request path to the Base64 content the server returns for it.
    write(new JSONObject(Files.readString(state)).put("media", new JSONObject()
        .put(path, java.util.Base64.getEncoder().encodeToString("story video".getBytes()))));
    java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
    // Writes the downloaded bytes into saved, using TOKEN for the request.
    VideoDownload.save(path, TOKEN, saved);
    assertEquals("story video", saved.toString());
  }

  @Test
  public void snapshotRetriesWithoutPreviewsAndAnUnauthorizedOneDisables() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    NativeNotifications.enable(app, new JSONObject().put("user", ACCOUNT).toString());
    // With previews off, the reconcile is still expected to end with status 200 and the connection
    // marked.
    write(new JSONObject(Files.readString(state)).put("previews", false));
    NotificationReconciler.reconcile(app);
    assertEquals(200, NativeNotifications.prefs(app).getInt("last_snapshot_status", 0));
    assertTrue(NativeNotifications.prefs(app).getBoolean("connected", false));
    // An empty token map makes TOKEN unknown, so the next snapshot gets 401 and notifications are
    // expected to switch off.
    write(new JSONObject().put("tokens", new JSONObject()));
    NotificationReconciler.reconcile(app);
    assertEquals(401, NativeNotifications.prefs(app).getInt("last_snapshot_status", 0));
    assertFalse(NativeNotifications.enabled(app));
  }

  @Test
  @org.robolectric.annotation.Config(shadows = {DeviceUpdates.Signers.class, DeviceUpdates.RealSigningInfo.class})
  public void newerSameSignedUpdateOpensTheInstallerAfterPermission() throws Exception {
    String url = "https://updates.example/downloads/messenger-android-1.0.1.apk";
    // The APK built under target/update is served at the URL's download path.
    write(new JSONObject(Files.readString(state)).put("downloads", new JSONObject().put("/downloads/messenger-android-1.0.1.apk",
        java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("target/update/newer.apk"))))));
    DeviceUpdates.sign(app, "target/update/release.cer");
    MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class,
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    // The page's bridge is the JavascriptInterface named Native on the WebView that is the content
    // view's first child.
    MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf((android.webkit.WebView)
        ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getJavascriptInterface("Native");
    // The first appUpdate call starts the download and reports downloading.
    assertEquals("downloading", new JSONObject(bridge.appUpdate(url)).getString("phase"));
    // fetch completes the queued download, after which the same call reports ready and first asks
    // for the unknown-sources permission.
    DeviceUpdates.fetch(app);
    assertEquals("ready", new JSONObject(bridge.appUpdate(url)).getString("phase"));
    org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.intent.getAction());
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    // Once installs are allowed, an OK result leads to the installer, an intent typed as an
    // Android package.
    shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK, null);
    assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());
  }
}
