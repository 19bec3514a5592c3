/*
 * The launcher: a WebView that shows the app's page from the assets and joins it to the native
 * helpers through the "Native" bridge. Bridge methods answer with JSON text, a failure with
 * {"error": ...}; work that finishes later answers through postWebMessage with a "type" the page
 * tells apart. Requests to the company server pass RemoteRequestPolicy, others get 403. Intents
 * that open a notification wait in PendingNotificationOpen until the page says it is ready.
 */
package ru.oblebex.messenger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the page in one WebView and keeps the native helpers it drives, namely the mesh exporter,
 * call audio, relay client and LAN link, which onDestroy closes. A bridge call either returns its
 * result at once through answer, or starts the work and returns {"pending": true}; the result then
 * arrives later through post under a fixed type string. Activity and permission results arrive on
 * the activity, and the fields files, filesMultiple and notificationFilter carry the page's
 * request over to them. Notification opens are held until the page calls ready, so an intent
 * handled before the page loads is kept.
 */
public final class MainActivity extends Activity {
  /**
   * Origin of the asset loader. It prefixes the local URLs and is the only target origin that post
   * sends to.
   */
  private static final String ASSETS = "https://appassets.androidplatform.net";
  /**
   * Request codes that route onActivityResult and onRequestPermissionsResult back to the bridge
   * call that started each request.
   */
  private static final int CONTACTS_REQUEST = 41;
  private static final int FILES_REQUEST = 42;
  private static final int SCREEN_REQUEST = 43;
  private static final int NOTIFICATIONS_REQUEST = 44;

  /**
   * Holds notification-open intents that arrive before the page has called ready. handle feeds
   * every intent in, and deliverOpen takes one out.
   */
  private final PendingNotificationOpen<Intent> pendingOpen = new PendingNotificationOpen<>();
  private WebView web;
  /**
   * Set on the UI thread by Bridge.ready. Until then, handle only queues opens.
   */
  private boolean ready;
  private MeshFileExport meshExport;
  private CallAudio callAudio;
  private RelayLan relay;
  private LanDiscovery lan;
  /**
   * Remote peer given to lanOpen; lanSend addresses it.
   */
  private String lanPeer;
  /**
   * Filter from notificationsEnable, kept while the POST_NOTIFICATIONS dialog is open. Null means
   * no request is waiting.
   */
  private String notificationFilter;
  /**
   * The WebView's file chooser callback, kept until the picker returns, then answered once and
   * cleared.
   */
  private ValueCallback<Uri[]> files;
  /**
   * Whether the chooser allowed several files; FileChooserResult.parse needs the same mode.
   */
  private boolean filesMultiple;

  /** One bridge answer; whatever it throws becomes {"error": ...}. */
  private interface Answer { Object run() throws Exception; }

  /**
   * Turns one bridge call into the text the page receives: a null result becomes "{}", any other
   * value its toString, and any exception the error object from failure. No exception reaches the
   * WebView.
   */
  private static String answer(Answer work) {
    try {
      Object value = work.run();
      return value == null ? "{}" : value.toString();
    } catch (Exception error) {
      return failure(error).toString();
    }
  }

  /**
   * Uses the exception message, or the class's simple name when there is none; a bare
   * IllegalStateException gives {"error":"IllegalStateException"}.
   */
  private static JSONObject failure(Exception error) {
    try {
      return new JSONObject().put("error", error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName());
    } catch (Exception unreachable) {
      throw new IllegalStateException(unreachable);
    }
  }

  /** Posts {"type": type, ...value} to the page, on the UI thread, unless the activity is gone. */
  void post(String type, JSONObject value) {
    // Bridge threads and worker threads both call post, so it hops to the UI thread, where WebView
    // methods must run.
    runOnUiThread(() -> {
      // Callbacks that arrive after onDestroy find web null and are dropped.
      if (isDestroyed() || web == null) return;
      try {
        // The type key is written into the given object and replaces any "type" it already had.
        // The target origin limits delivery to the asset page.
        web.postWebMessage(new WebMessage((value == null ? new JSONObject() : value).put("type", type).toString()), Uri.parse(ASSETS));
      } catch (Exception ignored) {
      }
    });
  }

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    // File URLs are off; local content is served only through the interceptor below.
    web.getSettings().setAllowFileAccess(false);
    web.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Scheme and host must match the asset origin exactly, and the path must start with
        // /assets/, for the request to be served from the APK.
        if (ASSETS.equals(url.getScheme() + "://" + url.getHost()) && url.getPath().startsWith("/assets/")) {
          try {
            // substring(8) drops the "/assets/" prefix, so /assets/index.html opens the asset
            // index.html. Only .html gets an explicit MIME type; other files pass null.
            return new WebResourceResponse(url.getPath().endsWith(".html") ? "text/html" : null, "utf-8",
                getAssets().open(url.getPath().substring(8)));
          } catch (Exception missing) {
            // A missing asset answers with an empty 404 and is not passed to the network.
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", Map.of(), new ByteArrayInputStream(new byte[0]));
          }
        }
        // Returning null lets the WebView fetch the request itself. Anything the policy rejects,
        // including other hosts, gets an empty 403.
        if (RemoteRequestPolicy.allowed(CompanyServer.current(MainActivity.this), url.toString(), request.getMethod())) return null;
        return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", Map.of(), new ByteArrayInputStream(new byte[0]));
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A chooser still open is answered with null first, so the page's earlier request ends
        // instead of waiting.
        if (files != null) files.onReceiveValue(null);
        files = callback;
        // Remembered for onActivityResult, which parses the picker's answer in the same mode.
        filesMultiple = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
        try {
          startActivityForResult(ScopedPhotoPicker.choose(Build.VERSION.SDK_INT,
              String.join(",", params.getAcceptTypes()), filesMultiple), FILES_REQUEST);
        } catch (RuntimeException error) {
          // Returning false tells the WebView no chooser was shown, so the callback is dropped
          // here and never answered later.
          files = null;
          return false;
        }
        return true;
      }
    });
    // Exposes Bridge to the page as window.Native.
    web.addJavascriptInterface(new Bridge(), "Native");
    setContentView(web);
    meshExport = new MeshFileExport(this);
    // Call audio and capture report their own endings to the page through post.
    callAudio = new CallAudio(this, () -> post("call-ended", null));
    CaptureForegroundService.listener(() -> post("capture-stopped", null));
    ReleaseNotice.schedule(this);
    // The launch intent is handled before the page loads; ready is still false, so any
    // notification open waits in pendingOpen.
    handle(getIntent());
    web.loadUrl(ASSETS + "/assets/index.html");
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return this newest intent.
    setIntent(intent);
    handle(intent);
  }

  private void handle(Intent intent) {
    if (intent == null) return;
    // The stop action from the screen capture notification stops the service and tells the page.
    if ("messenger.stop-screen".equals(intent.getAction())) {
      stopService(new Intent(this, ScreenCaptureService.class));
      post("screen-stopped", null);
    } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
      // A Recents entry of a system call names its chat by RecentsAddress.
      try {
        // A failed lookup still sends recents-open, carrying the error object.
        post("recents-open", new JSONObject().put("chat", SystemCalls.resolve(this, intent.getData())));
      } catch (Exception error) {
        post("recents-open", failure(error));
      }
    }
    // Every intent goes through accept with its action; what to keep is decided by
    // PendingNotificationOpen.
    pendingOpen.accept(intent.getAction(), intent);
    // Before ready the open stays queued, and Bridge.ready delivers it.
    if (ready) deliverOpen();
  }

  private void deliverOpen() {
    // An empty queue gives null, and nothing is posted.
    Intent open = pendingOpen.take();
    if (open == null) return;
    try {
      post("push-open", NativeNotifications.opened(this, open));
    } catch (Exception error) {
      post("push-open", failure(error));
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Relay hosting is started again on every resume.
    ParticipantRelayService.startWhileVisible(this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == MeshFileExport.REQUEST) meshExport.selected(resultCode, data);
    else if (requestCode == AppUpdateDownload.INSTALL_PERMISSION_REQUEST) AppUpdateDownload.resumeAfterPermission(this);
    else if (requestCode == FILES_REQUEST && files != null) {
      // The files null check above skips a result whose chooser was already answered or dropped.
      Uri[] chosen = FileChooserResult.parse(resultCode, data, filesMultiple);
      // The WebView gets the parsed URIs, possibly null. The page also gets them as strings in a
      // "files" message, an empty list when chosen is null.
      files.onReceiveValue(chosen);
      // Cleared so the next chooser starts fresh and this callback is not answered twice.
      files = null;
      JSONArray names = new JSONArray();
      if (chosen != null) for (Uri one : chosen) names.put(one.toString());
      try { post("files", new JSONObject().put("uris", names)); } catch (Exception ignored) { }
    } else if (requestCode == SCREEN_REQUEST) {
      // A refused or empty consent answers "screen" with an error and starts nothing.
      if (resultCode != RESULT_OK || data == null) { post("screen", failure(new SecurityException("Screen capture refused"))); return; }
      // The consent result goes to the capture service as the "consent" extra, and an empty
      // "screen" message tells the page it started.
      startForegroundService(new Intent(this, ScreenCaptureService.class).putExtra("consent", data));
      post("screen", null);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    // Only the first result is read, since each request here asks for one permission. An empty
    // array, as when the dialog is cancelled, counts as denied.
    boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
    if (requestCode == CONTACTS_REQUEST) {
      try {
        // Contacts are read here only on a grant; otherwise the page gets the denial as an error.
        post("contacts", granted ? PhoneContacts.read(this) : failure(new SecurityException("Contacts permission denied")));
      } catch (Exception error) {
        post("contacts", failure(error));
      }
    } else if (requestCode == NOTIFICATIONS_REQUEST && notificationFilter != null) {
      // The null check above ignores a result when no notificationsEnable call is waiting. The
      // saved filter is applied, the status posted, and the filter cleared afterwards even if
      // enabling failed.
      try {
        NativeNotifications.enable(this, notificationFilter);
        post("notifications", NativeNotifications.status(this));
      } catch (Exception error) {
        post("notifications", failure(error));
      }
      notificationFilter = null;
    }
  }

  @Override
  protected void onDestroy() {
    // The native helpers are closed and the bridge detached before the WebView is destroyed.
    // Setting web to null turns later post calls into no-ops.
    callAudio.stop();
    meshExport.close();
    if (relay != null) relay.close();
    if (lan != null) lan.close();
    web.removeJavascriptInterface("Native");
    web.destroy();
    web = null;
    super.onDestroy();
  }

  /** The page's bridge; its methods run on a WebView thread, so UI work goes to the UI thread. */
  final class Bridge {
    /**
     * The page's signal that it can receive messages. The flag and delivery run on the UI thread,
     * the same thread that runs handle, so the flag and the queue are not touched from two
     * threads.
     */
    @JavascriptInterface public String ready() {
      runOnUiThread(() -> { ready = true; deliverOpen(); });
      return "{}";
    }

    // Server choice and session.
    @JavascriptInterface public String server() {
      return answer(() -> new JSONObject().put("origin", CompanyServer.current(MainActivity.this)));
    }
    @JavascriptInterface public String selectServer(String origin) {
      // Changing the server also tells notifications the session changed. The answer is the new
      // origin, taken from server().
      return answer(() -> {
        CompanyServer.select(MainActivity.this, origin);
        NativeNotifications.sessionChanged(MainActivity.this);
        return server();
      });
    }
    @JavascriptInterface public String signIn(String token) {
      return answer(() -> {
        // The answer reports whether a non-empty token is stored after the write, read back rather
        // than taken from the argument.
        DeviceSession.write(MainActivity.this, token);
        NativeNotifications.sessionChanged(MainActivity.this);
        return new JSONObject().put("signed_in", !DeviceSession.read(MainActivity.this).isEmpty());
      });
    }
    @JavascriptInterface public String signOut() {
      return answer(() -> {
        // Reports through the same read-back as signIn.
        DeviceSession.clear(MainActivity.this);
        NativeNotifications.sessionChanged(MainActivity.this);
        return new JSONObject().put("signed_in", !DeviceSession.read(MainActivity.this).isEmpty());
      });
    }

    // Device secrets and vault.
    @JavascriptInterface public String e2ee(String user) {
      return answer(() -> new JSONObject().put("secret", DeviceSecrets.e2ee(MainActivity.this, user)));
    }
    @JavascriptInterface public String vaultSecret(String account) {
      return answer(() -> new JSONObject().put("secret", MeshVault.secret(MainActivity.this, account)));
    }

    // Phone contacts, after the permission.
    @JavascriptInterface public String contacts() {
      return answer(() -> {
        // If the permission is already granted, the contacts come back in this call. Otherwise the
        // dialog opens on the UI thread and the page waits for a "contacts" message.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
          return PhoneContacts.read(MainActivity.this);
        runOnUiThread(() -> requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, CONTACTS_REQUEST));
        return new JSONObject().put("pending", true);
      });
    }

    // Media gallery.
    @JavascriptInterface public String gallery(int offset, int size) {
      return answer(() -> MediaGallery.list(MainActivity.this, offset, size));
    }
    @JavascriptInterface public String galleryRead(String id) {
      return answer(() -> MediaGallery.read(MainActivity.this, id));
    }

    // Video download into the app's movies folder.
    @JavascriptInterface public String saveVideo(String path, String token) {
      return answer(() -> {
        // Paths are checked before they name a file.
        if (!VideoDownload.allowedPath(path)) throw new IllegalArgumentException("Path not allowed");
        // Splitting on slash and question mark, /v1/stories/abc gives ["", "v1", "stories",
        // "abc"], so parts[3] names abc.mp4. Other paths take the sixth piece, parts[5].
        String[] parts = path.split("[/?]");
        File target = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES),
            (path.startsWith("/v1/stories/") ? parts[3] : parts[5]) + ".mp4");
        // Read on the bridge thread, so the download uses the origin current at the time of the
        // call.
        String server = CompanyServer.current(MainActivity.this);
        // The download runs on its own thread and reports through a "video" message, while the
        // bridge call returns pending at once.
        new Thread(() -> {
          try (OutputStream out = new FileOutputStream(target)) {
            VideoDownload.save(server, path, token, out);
            out.close();
            post("video", new JSONObject().put("path", target.getPath()).put("bytes", target.length()));
          } catch (Exception error) {
            // A failed download deletes the partial file before reporting the error.
            target.delete();
            post("video", failure(error));
          }
        }, "messenger-video").start();
        return new JSONObject().put("pending", true);
      });
    }

    // Mesh file export.
    @JavascriptInterface public String exportBegin(String json) {
      // begin runs on the UI thread, and its errors come back as a "mesh-export" error; the call
      // itself returns {} at once.
      runOnUiThread(() -> {
        try {
          meshExport.begin(json, result -> post("mesh-export", result));
        } catch (Exception error) {
          post("mesh-export", failure(error));
        }
      });
      return "{}";
    }
    @JavascriptInterface public String exportCommand(String type, String json) {
      // Unlike begin, commands run on the bridge thread; their results share the "mesh-export"
      // type.
      meshExport.command(type, json, result -> post("mesh-export", result));
      return "{}";
    }

    // APK update.
    @JavascriptInterface public String appUpdate(String url) {
      return answer(() -> AppUpdateDownload.apply(MainActivity.this, url));
    }
    @JavascriptInterface public String appUpdateStatus(String url) {
      return answer(() -> AppUpdateDownload.status(MainActivity.this, url));
    }

    // Play update and release notice.
    @JavascriptInterface public String playUpdate() {
      // Answered later as a "play-update" message.
      PlayUpdates.state(MainActivity.this, state -> post("play-update", state));
      return "{}";
    }
    @JavascriptInterface public String releaseNotice() {
      // Sends an empty "release-notice" message once the check finishes, whether or not it
      // succeeded.
      PlayUpdates.checkReleaseNotice(getApplicationContext(), () -> post("release-notice", null));
      return "{}";
    }
    @JavascriptInterface public String openStore(String url) {
      return answer(() -> {
        // Only store pages the policy allows are opened.
        if (!RemoteRequestPolicy.playUpdateAllowed(url)) throw new IllegalArgumentException("Store page not allowed");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return new JSONObject().put("opened", true);
      });
    }

    // Call audio.
    @JavascriptInterface public String callAudio(String id, boolean speaker) {
      // Audio uses the current server and the stored session token, both read at call time.
      return answer(() -> callAudio.start(id, speaker, CompanyServer.current(MainActivity.this),
          DeviceSession.read(MainActivity.this)));
    }
    @JavascriptInterface public String callRoute(boolean speaker) {
      return answer(() -> callAudio.route(speaker));
    }
    @JavascriptInterface public String callStop() {
      callAudio.stop();
      return "{}";
    }

    // Capture leases.
    @JavascriptInterface public String capture(String id, int mask) {
      // The lease is taken on the UI thread. Its grant or refusal comes back as "capture" with the
      // same id, so replies can be matched to requests.
      runOnUiThread(() -> CaptureForegroundService.acquire(MainActivity.this, id, mask, granted -> {
        try { post("capture", new JSONObject().put("id", id).put("granted", granted)); } catch (Exception ignored) { }
      }));
      return "{}";
    }
    @JavascriptInterface public String captureRelease(String id) {
      runOnUiThread(() -> CaptureForegroundService.release(MainActivity.this, id));
      return "{}";
    }
    @JavascriptInterface public String captureReduce(String id, int mask) {
      return answer(() -> {
        CaptureForegroundService.reduce(MainActivity.this, id, mask);
        return new JSONObject().put("reduced", true);
      });
    }
    @JavascriptInterface public String captureStop() {
      runOnUiThread(() -> CaptureForegroundService.stop(MainActivity.this, false));
      return "{}";
    }

    // Screen sharing.
    @JavascriptInterface public String screenStart() {
      runOnUiThread(() -> startActivityForResult(
          getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), SCREEN_REQUEST));
      return "{}";
    }
    @JavascriptInterface public String screenFrame() {
      // Reads the capture service's static fields directly, so the page polls for frames instead
      // of receiving messages.
      return answer(() -> new JSONObject().put("active", ScreenCaptureService.active).put("frame", ScreenCaptureService.frame));
    }
    @JavascriptInterface public String screenStop() {
      stopService(new Intent(MainActivity.this, ScreenCaptureService.class));
      return "{}";
    }

    // Relay hosting and client.
    @JavascriptInterface public String relayStatus() {
      return answer(() -> ParticipantRelayService.status(MainActivity.this));
    }
    @JavascriptInterface public String relayEnable(boolean enabled) {
      return answer(() -> {
        ParticipantRelayService.setEnabled(MainActivity.this, enabled);
        // Enabling also starts hosting at once, as onResume does.
        if (enabled) ParticipantRelayService.startWhileVisible(MainActivity.this);
        return ParticipantRelayService.status(MainActivity.this);
      });
    }
    @JavascriptInterface public String relayExchange(String json) {
      return answer(() -> {
        synchronized (this) {
          // A new client replaces one that is missing or no longer current. The lock on the bridge
          // keeps two concurrent calls from each creating one.
          if (relay == null || !relay.current()) relay = new RelayLan(getApplicationContext(), false);
        }
        // A null response is turned into a "Relay unavailable" error, so the page gets an error
        // object instead of null.
        relay.exchangeAsync(new JSONObject(json), response -> post("relay-exchange",
            response == null ? failure(new IllegalStateException("Relay unavailable")) : response));
        return new JSONObject().put("pending", true);
      });
    }

    // LAN direct link.
    @JavascriptInterface public String lanOpen(String local, String remote) {
      return answer(() -> {
        synchronized (this) {
          // Opening again closes the previous link first; remote is kept as the peer for lanSend.
          if (lan != null) lan.close();
          lan = new LanDiscovery(getApplicationContext(), local, remote);
          lanPeer = remote;
        }
        // The first poll result is the answer to lanOpen.
        return lan.poll();
      });
    }
    @JavascriptInterface public String lanSend(String json) {
      return answer(() -> {
        // lanSend and lanPoll rely on an earlier lanOpen. Without one, the failure comes back
        // through answer as an error object.
        lan.sendAsync(lanPeer, new JSONObject(json), sent -> {
          try { post("lan-sent", new JSONObject().put("sent", sent)); } catch (Exception ignored) { }
        });
        return new JSONObject().put("pending", true);
      });
    }
    @JavascriptInterface public String lanPoll() {
      return answer(() -> lan.poll());
    }
    @JavascriptInterface public String lanClose() {
      if (lan != null) lan.close();
      return "{}";
    }

    // Meeting reminders.
    @JavascriptInterface public String meetings(String json) {
      return answer(() -> {
        // The JSON goes to MeetingReminders.sync unchanged; the answer only confirms that the call
        // returned.
        MeetingReminders.sync(MainActivity.this, json);
        return new JSONObject().put("synced", true);
      });
    }
    @JavascriptInterface public String meetingsClear() {
      MeetingReminders.clear(MainActivity.this);
      return "{}";
    }

    // Notification controls.
    @JavascriptInterface public String notificationsEnable(String filter) {
      return answer(() -> {
        // From API 33, without the permission, the filter is parked and the system dialog opened;
        // the result arrives as "notifications" from onRequestPermissionsResult. Below API 33
        // there is no runtime request, so it enables directly.
        if (!NativeNotifications.permission(MainActivity.this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          notificationFilter = filter;
          runOnUiThread(() -> requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS_REQUEST));
          return new JSONObject().put("pending", true);
        }
        NativeNotifications.enable(MainActivity.this, filter);
        return NativeNotifications.status(MainActivity.this);
      });
    }
    @JavascriptInterface public String notificationsDisable() {
      // These controls answer with the status after the change, rather than a bare
      // acknowledgement.
      return answer(() -> { NativeNotifications.disable(MainActivity.this); return NativeNotifications.status(MainActivity.this); });
    }
    @JavascriptInterface public String notificationsClear() {
      return answer(() -> { NativeNotifications.clear(MainActivity.this); return NativeNotifications.status(MainActivity.this); });
    }
    @JavascriptInterface public String notificationsStatus() {
      return answer(() -> NativeNotifications.status(MainActivity.this));
    }
    @JavascriptInterface public String notificationsTest() {
      return answer(() -> NativeNotifications.test(MainActivity.this));
    }
    @JavascriptInterface public String notificationsRead(String json) {
      return answer(() -> { NativeNotifications.read(MainActivity.this, json); return new JSONObject().put("read", true); });
    }
    @JavascriptInterface public String photoFailed(String json) {
      // photoFailed and secureMessage parse the page's JSON first, so a malformed string comes
      // back as an error.
      return answer(() -> new JSONObject().put("posted", NativeNotifications.photoFailed(MainActivity.this, new JSONObject(json))));
    }
    @JavascriptInterface public String secureMessage(String json) {
      return answer(() -> new JSONObject().put("posted", NativeNotifications.secureMessage(MainActivity.this, new JSONObject(json))));
    }
    @JavascriptInterface public String retryCleanup() {
      return answer(() -> { NativeNotifications.retryCleanup(MainActivity.this); return NativeNotifications.status(MainActivity.this); });
    }
    @JavascriptInterface public String sessionChanged() {
      NativeNotifications.sessionChanged(MainActivity.this);
      return "{}";
    }

    // System delivery choice.
    @JavascriptInterface public String systemPushStatus() {
      return answer(() -> SystemPushChoice.status(MainActivity.this));
    }
    @JavascriptInterface public String systemPushSettings() {
      // Settings open on the UI thread, and nothing is reported back to the page.
      runOnUiThread(() -> SystemPushChoice.settings(MainActivity.this));
      return "{}";
    }
    @JavascriptInterface public String systemPushShow() {
      // show runs on the UI thread. The user's choice comes back as "system-push", and a failure
      // to show comes back as an error of the same type.
      runOnUiThread(() -> {
        try {
          SystemPushChoice.show(MainActivity.this, result -> {
            try { post("system-push", new JSONObject().put("result", result)); } catch (Exception ignored) { }
          });
        } catch (Exception error) {
          post("system-push", failure(error));
        }
      });
      return "{}";
    }
  }
}
