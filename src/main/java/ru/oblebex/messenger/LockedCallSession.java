/*
 * Runs one incoming call that is answered from the lock screen, inside a WebView page whose
 * requests go through bundled assets, while native code keeps the call state and talks to the call
 * server. start checks the device binding, the expiry time and the microphone permission, attaches
 * the WebView to the activity, and starts a one-second clock and a ring timeout. It loads the page
 * only after a capture foreground-service lease is granted. The page calls back through
 * MediaBridge: setup fetches the offer and config, answer posts the answer and then starts audio
 * and a server poll, and the other callbacks update flags that refresh sends back to the page as
 * JSON. One static field holds the live session, and close tears everything down exactly once.
 */
package ru.oblebex.messenger;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most fields are read and written on the main thread through ui posts. closed, answering,
 * accepted and lastConfirmed are volatile because bridge threads and the monitor thread also touch
 * them.
 */
final class LockedCallSession {
    /**
     * This URL is both the one loaded and the only origin that onPermissionRequest grants capture
     * to.
     */
    private static final String PAGE = "https://locked-call.invalid/";
    /**
     * Set in start only when no other live session exists, and cleared in close. Readers go
     * through current(), which hides an instance that is already closed.
     */
    private static LockedCallSession current;

    private final String id;
    private final Context app;
    private final MutableContextWrapper webContext;
    private final String caller;
    private final String account;
    private final String origin;
    private final String chat;
    private final long expires;
    /**
     * Read once in the constructor. bound compares it with a fresh read, so a changed device
     * session invalidates this call. It is empty when the read fails, which also makes bound
     * false.
     */
    private final String token;
    private final CallAudio audio;
    private Activity host;
    private WebView rtc;
    private volatile boolean closed;
    private volatile boolean answering;
    private volatile boolean accepted;
    /**
     * refresh does nothing until the page reports readiness through MediaBridge.uiReady.
     */
    private boolean uiReady;
    private boolean connected;
    /**
     * elapsedRealtime of the first connected report. Zero means the call never connected, and
     * refresh then sends an empty duration. It is not reset on reconnect, so the duration counts
     * from the first connect.
     */
    private long connectedAt;
    private boolean leased;
    private String statusText = "Подключаем…";
    private boolean muted;
    private boolean cameraOn;
    private boolean cameraAllowed;
    private boolean loud;
    private boolean mediaReady;
    private boolean cameraPending;
    /**
     * Written by the monitor thread and by the accept step. The poll compares it with the current
     * time to decide when to give up.
     */
    private volatile long lastConfirmed;

    /**
     * Reposts itself every second so the page's duration keeps advancing. The loop ends because
     * close removes all ui callbacks and the closed check prevents a repost.
     */
    private final Runnable clock = new Runnable() {
        @Override public void run() {
            if (closed) return;
            if (connected) {
                long seconds = (android.os.SystemClock.elapsedRealtime() - connectedAt) / 1000L;
                statusText = String.format(Locale.ROOT, "Разговор · %02d:%02d",
                    seconds / 60L, seconds % 60L);
            }
            refresh();
            ui.postDelayed(this, 1000L);
        }
    };
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One background thread, used only after an answer is accepted. shutdownNow in close stops the
     * polling.
     */
    private final ScheduledExecutorService monitor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Ends the session if no answer is accepted in time. The accept step removes it.
     */
    private final Runnable timeout = () -> finish();

    /**
     * The bundle fields fall back to defaults. A missing expires reads as 0, so start finishes the
     * session at once. When audio calls its callback, the session is finished on the main thread.
     */
    LockedCallSession(Activity activity, String callId, Bundle data) {
        host = activity;
        id = callId;
        app = activity.getApplicationContext();
        // The WebView is built on this wrapper so attach, detach and close can swap its base
        // context. A detached WebView then holds the application context instead of an old
        // activity.
        webContext = new MutableContextWrapper(activity);
        caller = data.getString("messenger.caller", "Звонок Sailmo");
        account = data.getString("messenger.account", "");
        origin = data.getString("messenger.origin", "");
        chat = data.getString("messenger.chat", "");
        expires = data.getLong("messenger.expires");
        token = session();
        audio = new CallAudio(app, () -> ui.post(this::finish));
    }

    static LockedCallSession current() {
        // Returns null for a closed instance even if close has not yet cleared the field.
        return current == null || current.closed ? null : current;
    }
    static String currentId() {
        LockedCallSession value = current();
        return value == null ? null : value.id;
    }
    static void stopCurrent() {
        LockedCallSession value = current();
        if (value != null) value.finish();
    }

    static Intent callIntent(Context context) {
        // When no session is live, currentId is null and the extra is set to null.
        return new Intent(context, IncomingCallActivity.class)
            .putExtra("push.call", currentId())
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    boolean matches(String callId) {
        // Besides the id, this requires the account, server and device session to still match.
        return id.equals(callId) && bound() && !closed;
    }

    private String session() {
        // Any failure yields an empty string, which bound treats as unbound.
        try { return DeviceSession.read(app); }
        catch (Exception ignored) { return ""; }
    }

    // The session stays valid only while account, server and device token are unchanged.
    private boolean bound() {
        // This is rechecked before every server request, page permission grant and page action, so
        // signing out or switching servers mid-call stops further use.
        return !account.isEmpty() && !token.isEmpty() && origin.equals(CompanyServer.current(app))
            && account.equals(NativeNotifications.prefs(app).getString("account", ""))
            && token.equals(session());
    }

    void start() {
        // Each failure path calls finish, which closes the session and finishes the activity.
        if (!bound() || expires <= System.currentTimeMillis() ||
            host.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }
        // An already live session keeps ownership, and this newer one finishes instead of
        // replacing it.
        if (current() != null) {
            finish();
            return;
        }
        current = this;
        rtc = new WebView(webContext);
        attach(host);
        ui.post(clock);
        // The delay is the smaller of 45 s and the time left before expiry. For example, an expiry
        // 20 s away gives 20 s. The check above guarantees it is positive.
        ui.postDelayed(timeout, Math.min(45_000L, expires - System.currentTimeMillis()));
        NativeNotifications.silenceCall(host, id);
        CaptureForegroundService.acquire(host, id, CaptureLeases.AUDIO, allowed -> {
            // If the session closed while the lease was pending, leased was never set, so close
            // could not release the lease. It is released here instead.
            if (closed) {
                if (allowed) CaptureForegroundService.release(app, id);
                return;
            }
            if (!allowed) {
                stage("capture_denied");
                finish();
                return;
            }
            stage("capture_ready");
            // leased is set only here, so close releases a lease only when one is held.
            leased = true;
            loadPage();
        });
    }

    void attach(Activity activity) {
        // Moves the WebView to a new activity. A view can have only one parent, so it is first
        // removed from the old one.
        if (closed) return;
        host = activity;
        webContext.setBaseContext(activity);
        if (rtc.getParent() instanceof ViewGroup) {
            ((ViewGroup) rtc.getParent()).removeView(rtc);
        }
        CallUiAssets.attach(activity, rtc);
        refresh();
    }

    /**
     * Pushes the whole UI state to the page. For example, connectedAt 65 s ago gives the duration
     * "01:05". Script errors and JSON errors are ignored.
     */
    private void refresh() {
        if (!uiReady || rtc == null || closed) return;
        try {
            long seconds = connectedAt == 0 ? 0
                : (android.os.SystemClock.elapsedRealtime() - connectedAt) / 1000L;
            JSONObject state = new JSONObject()
                .put("status", connected ? "Разговор" : statusText)
                .put("duration", connectedAt == 0 ? "" : String.format(
                    Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L))
                .put("muted", muted)
                .put("speaker", loud)
                .put("camera", cameraOn)
                .put("cameraPending", cameraPending)
                .put("ready", mediaReady)
                .put("accepted", accepted);
            // A JSONObject concatenated into the string gives its JSON text, which the script
            // reads as an object literal. The window.callUi guard avoids an error before the page
            // defines it.
            rtc.evaluateJavascript("window.callUi&&callUi.render(" + state + ")", null);
        } catch (Exception ignored) {}
    }

    private void hint(String text) {
        if (host != null) Toast.makeText(host, text, Toast.LENGTH_SHORT).show();
    }

    // Runs the action only once the device is unlocked and the same activity is still shown.
    private void unlock(Runnable action) {
        // The owner activity is captured so the action cannot run for a different activity
        // attached later. run checks the lock state again because dismissal succeeds
        // asynchronously.
        Activity owner = host;
        if (owner == null || closed) return;
        KeyguardManager keyguard = owner.getSystemService(KeyguardManager.class);
        // Without a KeyguardManager the action is dropped.
        if (keyguard == null) return;
        Runnable run = () -> {
            if (closed || host != owner || owner.isDestroyed()) return;
            if (!keyguard.isKeyguardLocked() && !keyguard.isDeviceLocked()) action.run();
        };
        if (!keyguard.isKeyguardLocked() && !keyguard.isDeviceLocked()) {
            run.run();
            return;
        }
        keyguard.requestDismissKeyguard(owner, new KeyguardManager.KeyguardDismissCallback() {
            @Override public void onDismissSucceeded() { ui.post(run); }
            @Override public void onDismissError() {
                hint("Разблокируйте телефон для перехода");
            }
        });
    }

    private void command(String name, boolean value) {
        // The name comes only from constants in this class, and a boolean concatenates as true or
        // false.
        if (rtc == null || closed) return;
        rtc.evaluateJavascript("window.callControls&&callControls." + name +
            "(" + value + ")", null);
    }

    private void toggleCamera() {
        // Ignored while a change is pending or before media is ready. cameraPending is cleared
        // when the page reports through controls or cameraError.
        if (cameraPending || !mediaReady) return;
        if (cameraOn) {
            cameraPending = true;
            refresh();
            command("camera", false);
            return;
        }
        if (host == null) return;
        // Without camera permission, the request is made after unlocking. The result comes back
        // through cameraPermission, which calls toggleCamera again.
        if (host.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            unlock(() -> host.requestPermissions(
                new String[]{Manifest.permission.CAMERA}, 763));
            return;
        }
        cameraPending = true;
        refresh();
        // cameraAllowed is set before the command so that onPermissionRequest will grant video
        // capture when the page asks for it.
        CaptureForegroundService.acquire(host, id, CaptureLeases.AUDIO | CaptureLeases.VIDEO, allowed -> {
            if (closed) return;
            if (!allowed) {
                cameraPending = false;
                refresh();
                hint("Камера недоступна");
                return;
            }
            cameraAllowed = true;
            command("camera", true);
        });
    }

    void cameraPermission(boolean granted) {
        // Receives the result of the camera permission request made in toggleCamera.
        if (granted) toggleCamera();
        else hint("Камера не включена. Разговор продолжается");
    }

    void detach(Activity activity) {
        // A late detach from an activity that has already been replaced does nothing.
        if (host != activity) return;
        if (rtc != null && rtc.getParent() instanceof ViewGroup) {
            ((ViewGroup) rtc.getParent()).removeView(rtc);
        }
        host = null;
        webContext.setBaseContext(app);
    }

    private static void stage(String value) {
        // Logs progress markers under one tag.
        Log.i("SailmoLockedCall", value);
    }

    @SuppressWarnings("SetJavaScriptEnabled")
    private void loadPage() {
        // Turns off file and content access, turns on JavaScript, and lets media play without a
        // gesture so remote audio can start. All navigations are blocked, and every request is
        // handed to CallUiAssets.response.
        stage("media_page");
        WebSettings settings = rtc.getSettings();
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        rtc.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                return true;
            }
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                return CallUiAssets.response(app, request, "locked-call.html");
            }
        });
        rtc.setWebChromeClient(new WebChromeClient() {
            // Grants capture only to the bundled page and only what the app itself may use.
            @Override public void onPermissionRequest(PermissionRequest request) {
                // A request origin may lack the trailing slash, so one is appended before
                // comparing it with PAGE.
                if (closed || !bound() || !PAGE.equals(
                        request.getOrigin().toString() +
                            (request.getOrigin().toString().endsWith("/") ? "" : "/"))) {
                    request.deny();
                    return;
                }
                // Any resource other than an allowed audio or video capture denies the whole
                // request. Video also needs cameraAllowed from toggleCamera.
                ArrayList<String> granted = new ArrayList<>();
                for (String resource : request.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                            && app.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) granted.add(resource);
                    else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                            && cameraAllowed && app.checkSelfPermission(Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) granted.add(resource);
                    else { request.deny(); return; }
                }
                request.grant(granted.toArray(new String[0]));
            }
        });
        // Exposed to the page as Call. close removes it before destroying the WebView.
        rtc.addJavascriptInterface(new MediaBridge(), "Call");
        rtc.loadUrl(PAGE);
    }

    /**
     * Caps the body at 262,144 bytes, checked before each write. For example, 260,000 bytes
     * already buffered plus a 4,096-byte read throws. The result is decoded as UTF-8.
     */
    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > 262_144) throw new IOException();
            output.write(buffer, 0, count);
        }
        return output.toString("UTF-8");
    }

    /**
     * Sends a GET when body is null and a JSON POST otherwise, using the bearer token. Redirects
     * are not followed. A non-2xx status makes getInputStream throw IOException, and a lost
     * binding throws before connecting.
     */
    private JSONObject request(String path, JSONObject body) throws Exception {
        if (!bound()) throw new IOException();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
            CompanyServer.checked(origin) + "/v1/calls" + path).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(read(input));
            }
        } finally {
            connection.disconnect();
        }
    }

    private JSONObject item() throws Exception {
        // Picks the entry whose id, callee and conversation all match this session. No match
        // throws IOException, which callers treat as a failure.
        JSONArray items = request("?call_id=" + id, null).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (id.equals(item.optString("id"))
                    && account.equals(item.optString("callee_id"))
                    && chat.equals(item.optString("conversation_id"))) return item;
        }
        throw new IOException();
    }

    private void endOwned() {
        // Runs on its own thread because it makes network calls. It ends the call on the server
        // only when the call is still active and owned, and ignores all errors.
        new Thread(() -> {
            try {
                JSONObject item = item();
                if (item.optBoolean("mine") && "active".equals(item.optString("state"))) {
                    request("/" + id, new JSONObject().put("action", "end"));
                }
            } catch (Exception ignored) {}
        }, "sailmo-locked-end").start();
    }

    private void finish() {
        // host is captured before close sets it to null.
        Activity activity = host;
        close();
        if (activity != null) activity.finish();
    }

    void close() {
        // The closed flag makes repeated calls do nothing. Clearing current first stops other code
        // from finding this session. Removing all ui callbacks also stops the clock and the
        // timeout.
        if (closed) return;
        closed = true;
        if (current == this) current = null;
        monitor.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        // answering is set as soon as answer starts, even if acceptance failed. endOwned checks
        // the server state first.
        if (answering) endOwned();
        audio.stop();
        if (rtc != null) {
            rtc.removeJavascriptInterface("Call");
            if (rtc.getParent() instanceof ViewGroup) {
                ((ViewGroup) rtc.getParent()).removeView(rtc);
            }
            rtc.destroy();
            rtc = null;
        }
        if (leased) CaptureForegroundService.release(app, id);
        host = null;
        webContext.setBaseContext(app);
    }

    /**
     * JavascriptInterface methods run on a WebView background thread. State changes are therefore
     * posted to ui, while setup and answer make their network calls directly and block the page's
     * call.
     */
    final class MediaBridge {
        @JavascriptInterface public String info() {
            return CallUiAssets.info(app, caller, false);
        }

        @JavascriptInterface public void uiReady() {
            ui.post(() -> {
                uiReady = true;
                if (host != null) host.findViewById(android.R.id.content).requestApplyInsets();
                refresh();
            });
        }

        /**
         * Rechecks closed and bound on the main thread. Unknown values are ignored.
         */
        @JavascriptInterface public void action(String value) {
            ui.post(() -> {
                if (closed || !bound()) return;
                switch (value) {
                    case "mute":
                        if (mediaReady) command("mute", !muted);
                        break;
                    case "speaker":
                        if (!accepted) break;
                        try {
                            // loud takes the speaker flag that the route reports, not the
                            // requested value.
                            loud = audio.route(!loud).optBoolean("speaker");
                            refresh();
                        } catch (Exception ignored) {
                            hint("Не удалось переключить звук");
                        }
                        break;
                    case "camera":
                        toggleCamera();
                        break;
                    case "end":
                        finish();
                        break;
                    case "chats":
                        unlock(() -> {
                            if (host == null || closed) return;
                            host.startActivity(new Intent(host, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                        });
                        break;
                }
            });
        }

        /**
         * Returns an empty string on any failure or when the call is not ringing. Otherwise it
         * returns JSON with the SDP offer, which must begin with the version line "v=0", and the
         * server config.
         */
        @JavascriptInterface public String setup() {
            try {
                stage("setup");
                if (closed || System.currentTimeMillis() >= expires) return "";
                JSONObject item = item();
                if (!"ringing".equals(item.optString("state"))) {
                    stage("not_ringing");
                    return "";
                }
                String offer = item.optString("offer", "");
                if (!offer.startsWith("v=0")) { stage("missing_offer"); return ""; }
                stage("offer_ok");
                JSONObject config = request("/config", null);
                stage("config_ok");
                return new JSONObject().put("offer", offer).put("config", config).toString();
            } catch (Exception exception) {
                stage("setup_failed_" + exception.getClass().getSimpleName());
                return "";
            }
        }

        @JavascriptInterface public boolean answer(String sdp) {
            // Setting answering before any network call makes a second call return false. SDP
            // longer than 131,072 characters is refused.
            if (closed || answering || sdp == null || sdp.length() > 131_072
                    || System.currentTimeMillis() >= expires) return false;
            answering = true;
            stage("answer_post");
            try {
                JSONObject response;
                try {
                    response = request("/" + id, new JSONObject()
                        .put("action", "answer")
                        .put("answer", sdp));
                } catch (IOException recovered) {
                    // The answer may have been applied even if the response was lost.
                    response = item();
                }
                // The call counts as accepted only when the server reports it active and owned by
                // this device.
                accepted = "active".equals(response.optString("state"))
                    && response.optBoolean("mine");
                stage(accepted ? "answer_active" : "answer_rejected");
                if (!accepted) return false;
                ui.post(() -> {
                    // If the session closed during the request, the accepted call is ended on the
                    // server instead.
                    if (closed) { endOwned(); return; }
                    try { audio.start(id, false, origin, token); } catch (Exception ignored) {}
                    ui.removeCallbacks(timeout);
                    refresh();
                    lastConfirmed = android.os.SystemClock.elapsedRealtime();
                    // Ends the call when the server no longer confirms it for too long.
                    monitor.scheduleWithFixedDelay(() -> {
                        try {
                            JSONObject current = item();
                            if (!current.optBoolean("mine")
                                    || !"active".equals(current.optString("state"))) {
                                ui.post(LockedCallSession.this::finish);
                            } else {
                                lastConfirmed = android.os.SystemClock.elapsedRealtime();
                            }
                        } catch (Exception failure) {
                            // Failures are tolerated until 35 s pass without a confirmation, about
                            // twelve polls, unless the binding is lost, which finishes at once.
                            if (!bound() || android.os.SystemClock.elapsedRealtime()
                                    - lastConfirmed > 35_000L) ui.post(LockedCallSession.this::finish);
                        }
                    }, 1L, 3L, TimeUnit.SECONDS);
                });
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }

        @JavascriptInterface public void connection(String state) {
            ui.post(() -> {
                if (closed) return;
                // States other than these two are ignored. connectedAt is set only on the first
                // connect.
                if ("connected".equals(state)) {
                    connected = true;
                    if (connectedAt == 0) connectedAt = android.os.SystemClock.elapsedRealtime();
                } else if ("disconnected".equals(state)) {
                    connected = false;
                    statusText = "Восстанавливаем соединение…";
                }
            });
        }

        @JavascriptInterface public void controls(boolean mic, boolean camera, boolean ready) {
            // The page reports the actual mic, camera and readiness state, and it overrides local
            // flags. When the camera is off, video grants are withdrawn and the lease is reduced
            // back to the value start acquired.
            ui.post(() -> {
                if (closed) return;
                muted = mic;
                cameraOn = camera;
                mediaReady = ready;
                cameraPending = false;
                if (!camera) {
                    cameraAllowed = false;
                    CaptureForegroundService.reduce(app, id, CaptureLeases.AUDIO);
                }
                refresh();
            });
        }

        @JavascriptInterface public void cameraError() {
            // Undoes the pending camera change and reduces the lease as controls does when the
            // camera is off.
            ui.post(() -> {
                if (closed) return;
                cameraPending = false;
                cameraAllowed = false;
                CaptureForegroundService.reduce(app, id, CaptureLeases.AUDIO);
                refresh();
                hint("Не удалось включить камеру. Разговор продолжается");
            });
        }

        @JavascriptInterface public void progress(int value) {
            // Maps a step index to a log name. Values out of range are ignored.
            String[] names = {"js_ready", "create_peer", "acquire_audio", "apply_offer",
                "create_answer", "gather_ice", "send_answer", "playing", "failed"};
            if (value >= 0 && value < names.length) stage(names[value]);
        }

        @JavascriptInterface public void failed() { ui.post(LockedCallSession.this::finish); }
    }
}
