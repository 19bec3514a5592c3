/*
 * Exercises the page-facing jobs of MainActivity under Robolectric. start() launches the activity
 * from the package's launch intent and takes the WebView's "Native" JavaScript interface as a
 * MainActivity.Bridge. Each test calls bridge methods directly and parses their JSON answers, or
 * reads the messages the activity posts to the page, which the PageMessages shadow collects in its
 * posted list. lastMessage idles the main looper before reading, and awaitMessages polls for posts
 * made from worker threads. Shadowed system services stand in for permissions, started services,
 * activity results and notifications, and DeviceContent supplies content providers where a test
 * needs them.
 */
package ru.oblebex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.android.play.core.appupdate.AppUpdateManager;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The jobs as the page reaches them, through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageMessages.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> controller;

  @After
  public void done() {
    // PageMessages.posted is static, so it is emptied after each test; the update manager's
    // available version is reset to 0 for the same reason.
    PageMessages.posted.clear();
    AppUpdateManager.setUpdateAvailable(0);
  }

  /**
   * Starts the activity from the package's launch intent and returns the Native JavaScript
   * interface cast to MainActivity.Bridge.
   */
  private MainActivity.Bridge start() {
    controller = Robolectric.buildActivity(MainActivity.class,
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    return (MainActivity.Bridge) shadowOf(web()).getJavascriptInterface("Native");
  }

  private WebView web() {
    // The WebView is expected to be the first direct child of the content view.
    return (WebView) ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
  }

  /**
   * Idles first so that posts queued on the main looper reach PageMessages; with nothing posted
   * the index is -1 and the call throws.
   */
  private String lastMessage() {
    shadowOf(Looper.getMainLooper()).idle();
    return PageMessages.posted.get(PageMessages.posted.size() - 1);
  }

  /** Waits for the next messages that a worker thread posts to the page, and returns the last one's data. */
  private String awaitMessages(int more) throws InterruptedException {
    // Counts from the current size and waits for the given number of additions, at most 500 tries
    // of 10 ms, about 5 s; the looper is idled each time so that posts queued on it are delivered.
    for (int count = PageMessages.posted.size(), tries = 0; PageMessages.posted.size() < count + more && tries < 500; tries++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Posted entries hold a prefix, a space, then the data; the split keeps everything after the
    // first space.
    return lastMessage().split(" ", 2)[1];
  }

  @Test
  public void startsThePageAndAnswersTheBridge() throws Exception {
    MainActivity.Bridge bridge = start();
    assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(web()).getLastLoadedUrl());
    assertEquals(CompanyServer.DEFAULT, new JSONObject(bridge.server()).getString("origin"));
  }

  @Test
  public void refusesRequestsThePolicyDoesNotAllow() {
    start();
    assertEquals(403, web().getWebViewClient().shouldInterceptRequest(web(), request("https://elsewhere.example/x")).getStatusCode());
    // A null response leaves the company server's API request to the WebView's own loading, while
    // a foreign host gets 403 and the bundled page is served as text/html.
    assertNull(web().getWebViewClient().shouldInterceptRequest(web(), request(CompanyServer.DEFAULT + "/v1/me")));
    assertEquals("text/html", web().getWebViewClient().shouldInterceptRequest(web(),
        request("https://appassets.androidplatform.net/assets/index.html")).getMimeType());
  }

  private static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test
  public void notificationOpenWaitsForThePage() throws Exception {
    start();
    controller.newIntent(new Intent("messenger.push.open").putExtra("push.origin", CompanyServer.DEFAULT)
        .putExtra("push.kind", "message").putExtra("push.chat", "c1"));
    shadowOf(Looper.getMainLooper()).idle();
    // Before the page calls ready, the open is held and nothing is posted; ready then delivers it
    // as a push-open message with answer false.
    assertTrue(PageMessages.posted.isEmpty());
    ((MainActivity.Bridge) shadowOf(web()).getJavascriptInterface("Native")).ready();
    JSONObject open = new JSONObject(lastMessage().split(" ", 2)[1]);
    assertEquals("push-open", open.getString("type"));
    assertEquals("c1", open.getString("chat"));
    assertFalse(open.getBoolean("answer"));
  }

  @Test
  public void selectsTheServerAndRefusesAnInvalidOne() throws Exception {
    MainActivity.Bridge bridge = start();
    // A legacy host written in upper case with a trailing slash still resolves to
    // CompanyServer.DEFAULT, while a host with an explicit port is refused.
    assertEquals(CompanyServer.DEFAULT, new JSONObject(bridge.selectServer("https://LEGACY-chat.example/")).getString("origin"));
    assertEquals("Invalid company server", new JSONObject(bridge.selectServer("https://messenger.example:8443")).getString("error"));
    // A 32-character token signs in; a five-character one is answered with an error.
    assertTrue(new JSONObject(bridge.signIn("t".repeat(32))).getBoolean("signed_in"));
    assertTrue(new JSONObject(bridge.signIn("short")).has("error"));
  }

  @Test
  public void keepsDeviceSecretsPerUser() throws Exception {
    MainActivity.Bridge bridge = start();
    // The secret is stable for one user id and differs for another, and a non-UUID id gets an
    // error.
    String one = new JSONObject(bridge.e2ee("3f1c2a8e-5b7d-4e21-9a0c-6d2f8b1e4c77")).getString("secret");
    assertEquals(one, new JSONObject(bridge.e2ee("3f1c2a8e-5b7d-4e21-9a0c-6d2f8b1e4c77")).getString("secret"));
    assertFalse(one.equals(new JSONObject(bridge.e2ee("0b6d2c1e-9a3f-4e55-8c21-7d4e6f8a9b10")).getString("secret")));
    assertTrue(new JSONObject(bridge.e2ee("not-a-user")).has("error"));
  }

  @Test
  public void readsContactsOnlyAfterThePermission() throws Exception {
    MainActivity.Bridge bridge = start();
    // Without the permission, contacts answers pending and asks for it; the denial is then fed
    // back with request code 41 and -1, the framework's denied result, which posts an error to the
    // page.
    assertTrue(new JSONObject(bridge.contacts()).getBoolean("pending"));
    shadowOf(Looper.getMainLooper()).idle();
    controller.get().onRequestPermissionsResult(41, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {-1});
    assertTrue(lastMessage().contains("Contacts permission denied"));
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    // Once the permission is granted, the same call answers without an error.
    assertFalse(new JSONObject(bridge.contacts()).has("error"));
  }

  @Test
  public void fileChooserReturnsThePickedUris() throws Exception {
    start();
    Uri[][] chosen = new Uri[1][];
    // The callback stores the chosen Uris in the array so the test can read them after the picker
    // result.
    web().getWebChromeClient().onShowFileChooser(web(), value -> chosen[0] = value, new android.webkit.WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return null; }
    });
    Intent picker = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
    assertEquals(android.provider.MediaStore.ACTION_PICK_IMAGES, picker.getAction());
    shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picked/1")));
    assertEquals("content://media/picked/1", chosen[0][0].toString());
  }

  @Test
  @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
  public void galleryListsAndReadsThePhotos() throws Exception {
    DeviceContent.install();
    android.content.ContentValues row = new android.content.ContentValues();
    row.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "ic_messenger.png");
    row.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
    // The _data column points at a real file, which DeviceContent.openFile streams when the image
    // is read.
    row.put(android.provider.MediaStore.Images.Media.DATA, new java.io.File("src/main/res/drawable/ic_messenger.png").getAbsolutePath());
    app.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    MainActivity.Bridge bridge = start();
    JSONObject photo = new JSONObject(bridge.gallery(0, 10)).getJSONArray("items").getJSONObject(0);
    assertEquals("ic_messenger.png", photo.getString("name"));
    // The row's stored type is image/png, yet galleryRead is expected to report image/jpeg.
    assertEquals("image/jpeg", new JSONObject(bridge.galleryRead(photo.getString("id"))).getString("type"));
  }

  @Test
  public void meshExportWritesTheChosenDocument() throws Exception {
    DeviceContent.install();
    MainActivity.Bridge bridge = start();
    // The begin announces a three-byte file; the activity then asks for a document to create, and
    // the returned Uri maps through DeviceContent to target/storage/export-test.txt.
    bridge.exportBegin("{\"name\":\"export-test.txt\",\"size\":3}");
    shadowOf(Looper.getMainLooper()).idle();
    Intent create = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
    shadowOf(controller.get()).receiveResult(create, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aexport-test.txt")));
    // The first message after the document is chosen carries the transfer id that the chunk and
    // end commands must name.
    String id = new JSONObject(awaitMessages(1)).getString("id");
    bridge.exportCommand("mesh.file.chunk", "{\"id\":\"" + id + "\",\"data\":\"aGkh\"}");
    bridge.exportCommand("mesh.file.end", "{\"id\":\"" + id + "\"}");
    // Two messages follow the chunk and the end, the last reporting ok true; the file must then
    // hold the three bytes "hi!", matching the announced size.
    assertTrue(awaitMessages(2).contains("\"ok\":true"));
    assertEquals("hi!", new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/storage/export-test.txt"))));
  }

  @Test
  public void callAudioTakesTheSpeakerTheDeviceLists() throws Exception {
    // Both an earpiece and a built-in speaker are offered, so a speaker route is available to
    // pick.
    shadowOf(app.getSystemService(android.media.AudioManager.class)).setAvailableCommunicationDevices(java.util.List.of(
        org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder().setType(android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
        org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder().setType(android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
    MainActivity.Bridge bridge = start();
    bridge.signIn("token-0123456789abcdef0123");
    // Asking for the speaker gets it, and callRoute(false) moves off it; callStop then ends the
    // call audio.
    assertTrue(new JSONObject(bridge.callAudio("0b6d2c1e-9a3f-4e55-8c21-7d4e6f8a9b10", true)).getBoolean("speaker"));
    assertFalse(new JSONObject(bridge.callRoute(false)).getBoolean("speaker"));
    bridge.callStop();
  }

  @Test
  public void captureLeaseNeedsThePermissionAndEndsOnRelease() throws Exception {
    MainActivity.Bridge bridge = start();
    String id = "3f1c2a8e-5b7d-4e21-9a0c-6d2f8b1e4c77";
    // Refused without starting the service, which would have to enter the foreground.
    bridge.capture(id, CaptureLeases.AUDIO);
    assertTrue(lastMessage().contains("\"granted\":false"));
    assertNull(shadowOf(app).getNextStartedService());
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // With RECORD_AUDIO the service is started, and the grant is posted after its start command
    // runs.
    bridge.capture(id, CaptureLeases.AUDIO);
    shadowOf(Looper.getMainLooper()).idle();
    Robolectric.buildService(CaptureForegroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    assertTrue(lastMessage().contains("\"granted\":true"));
    // Asking to reduce the audio lease to VIDEO is answered with an error.
    assertTrue(new JSONObject(bridge.captureReduce(id, CaptureLeases.VIDEO)).has("error"));
    bridge.captureRelease(id);
    shadowOf(Looper.getMainLooper()).idle();
    // Releasing the lease stops the capture service.
    assertNotNull(shadowOf(app).getNextStoppedService());
  }

  @Test
  public void screenSharingRunsOnConsentAndStops() throws Exception {
    MainActivity.Bridge bridge = start();
    bridge.screenStart();
    shadowOf(Looper.getMainLooper()).idle();
    // The consent result from ScreenConsent.granted() leads to the capture service being started,
    // which the test then creates and runs by hand.
    Intent consent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
    shadowOf(controller.get()).receiveResult(consent, Activity.RESULT_OK, ScreenConsent.granted());
    org.robolectric.android.controller.ServiceController<ScreenCaptureService> service =
        Robolectric.buildService(ScreenCaptureService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    assertTrue(new JSONObject(bridge.screenFrame()).getBoolean("active"));
    bridge.screenStop();
    assertNotNull(shadowOf(app).getNextStoppedService());
    // screenStop asks the service to stop; destroying it by hand completes the stop, after which
    // screenFrame answers active false.
    service.destroy();
    assertFalse(new JSONObject(bridge.screenFrame()).getBoolean("active"));
  }

  @Test
  public void videoDownloadRefusesAPathOutsideTheAllowedOnes() throws Exception {
    MainActivity.Bridge bridge = start();
    // /v1/me is refused as a video path even with a token of valid length.
    assertEquals("Path not allowed", new JSONObject(bridge.saveVideo("/v1/me", "t".repeat(32))).getString("error"));
  }

  @Test
  public void playUpdateShowsTheReleaseNotice() throws Exception {
    MainActivity.Bridge bridge = start();
    bridge.playUpdate();
    // With no update available the phase is idle; once 412 is made available the phase becomes
    // available, and releaseNotice posts exactly one notification.
    assertTrue(lastMessage().contains("\"phase\":\"idle\""));
    AppUpdateManager.setUpdateAvailable(412);
    bridge.playUpdate();
    assertTrue(lastMessage().contains("\"phase\":\"available\""));
    bridge.releaseNotice();
    assertEquals(1, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
  }

  @Test
  public void relayHostingFollowsConsent() throws Exception {
    MainActivity.Bridge bridge = start();
    // Without notification permission the status reason is notifications; turning hosting off
    // reports disabled, and turning it on reports enabled true.
    assertEquals("notifications", new JSONObject(bridge.relayStatus()).getString("reason"));
    assertEquals("disabled", new JSONObject(bridge.relayEnable(false)).getString("reason"));
    assertTrue(new JSONObject(bridge.relayEnable(true)).getBoolean("enabled"));
  }

  @Test
  public void meetingRemindersRefuseAnotherServersScope() throws Exception {
    MainActivity.Bridge bridge = start();
    long now = System.currentTimeMillis();
    // The meeting starts ten minutes out with its reminder at five; a scope on the default server
    // syncs and schedules an alarm, while another server's scope is refused.
    String item = "{\"id\":\"3f1c2a8e-5b7d-4e21-9a0c-6d2f8b1e4c77\",\"title\":\"Plan\",\"revision\":1,\"start\":" + (now + 600_000) + ",\"at\":" + (now + 300_000) + "}";
    assertTrue(new JSONObject(bridge.meetings("{\"scope\":\"" + CompanyServer.DEFAULT + "/u\",\"items\":[" + item + "]}")).getBoolean("synced"));
    assertNotNull(shadowOf(app.getSystemService(android.app.AlarmManager.class)).peekNextScheduledAlarm());
    assertTrue(new JSONObject(bridge.meetings("{\"scope\":\"https://other.example/u\",\"items\":[" + item + "]}")).has("error"));
  }

  @Test
  public void notificationControlsNeedThePermission() throws Exception {
    MainActivity.Bridge bridge = start();
    // Without the permission the test notification is not posted; after granting and enabling for
    // a UUID user it is, disable reports enabled false, and a non-UUID user is refused.
    assertFalse(new JSONObject(bridge.notificationsTest()).getBoolean("posted"));
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    JSONObject status = new JSONObject(bridge.notificationsEnable("{\"user\":\"3f1c2a8e-5b7d-4e21-9a0c-6d2f8b1e4c77\"}"));
    assertTrue(status.getBoolean("enabled"));
    assertTrue(new JSONObject(bridge.notificationsTest()).getBoolean("posted"));
    assertFalse(new JSONObject(bridge.notificationsDisable()).getBoolean("enabled"));
    assertTrue(new JSONObject(bridge.notificationsEnable("{\"user\":\"x\"}")).has("error"));
  }

  @Test
  public void systemDeliveryReportsNoGoogleServices() throws Exception {
    MainActivity.Bridge bridge = start();
    assertFalse(new JSONObject(bridge.systemPushStatus()).getBoolean("allowed"));
    // Signed in with notifications on, Google wake-up waits for consent; the direct channel starts.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    bridge.signIn("token-0123456789abcdef0123");
    bridge.notificationsEnable("{\"user\":\"3f1c2a8e-5b7d-4e21-9a0c-6d2f8b1e4c77\"}");
    assertFalse(new JSONObject(bridge.systemPushStatus()).getBoolean("allowed"));
    // OwnPushService is the first service started after enabling.
    assertEquals(OwnPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    bridge.systemPushShow();
    // Showing the system push prompt posts an error to the page.
    assertTrue(lastMessage().contains("error"));
  }
}
