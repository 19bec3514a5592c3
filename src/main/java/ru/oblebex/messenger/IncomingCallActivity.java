/*
 * Shows the incoming-call screen for one call id, over the lock screen, only while a matching call
 * notification is still active or a locked call session for the same id exists. current() is the
 * shared gate: it searches the active notifications for the call and returns its extras, or null
 * once the call is gone. onCreate either reattaches an existing LockedCallSession or builds a
 * ringing WebView whose "Call" bridge reports caller info and accept or end actions, while a 500
 * ms timer closes the screen when the notification disappears. Answering while the keyguard is
 * locked starts a LockedCallSession inside this activity; otherwise open() stores a one-time proof
 * and hands the call to MainActivity.
 */
package ru.oblebex.messenger;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.UUID;

public final class IncomingCallActivity extends Activity {
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 500 ms and finishes the activity as soon as current() returns null, so
     * the ringing screen closes when the call expires or is withdrawn. onDestroy removes it.
     */
    private final Runnable verify = new Runnable() { public void run() {
        if (current() == null) finish(); else timer.postDelayed(this, 500);
    }};
    private LockedCallSession lockedSession;
    private WebView ringing;
    private String id;
    private Bundle call;
    private boolean opening;

    private Bundle current() {
        // Disabled native notifications or a missing permission count as no call, so every caller
        // closes the screen in that case.
        if(!NativeNotifications.enabled(this) || !NativeNotifications.permission(this)) return null;
        for(StatusBarNotification item : getSystemService(NotificationManager.class).getActiveNotifications()) {
            Bundle extras = item.getNotification().extras;
            // A notification matches only with the fixed tag, kind "call", this id, the current
            // server origin, the stored account and an expiry still in the future; a missing
            // expiry reads as 0 and never matches.
            if("messenger-native".equals(item.getTag()) && "call".equals(extras.getString("messenger.kind"))
                && id.equals(extras.getString("messenger.call"))
                && CompanyServer.current(this).equals(extras.getString("messenger.origin"))
                && NativeNotifications.prefs(this).getString("account", "").equals(extras.getString("messenger.account"))
                && extras.getLong("messenger.expires", 0L) > System.currentTimeMillis())
                return extras;
        }
        return null;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        id = getIntent().getStringExtra("push.call");
        // A null or malformed extra makes fromString throw, so the activity finishes before
        // current() can use id.
        try { UUID.fromString(id); } catch(Exception exception) { finish(); return; }
        lockedSession = LockedCallSession.current();
        // A locked session is reused only for this same id; otherwise a live notification is
        // required.
        if(lockedSession == null || !lockedSession.matches(id)) {
            lockedSession = null;
            call = current();
            if(call == null) { finish(); return; }
        }
        // API 27 and later use the activity methods; older versions use the equivalent window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true);
        } else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // This path returns before the WebView exists, so call can stay null here and no bridge is
        // ever created.
        if(lockedSession != null) { lockedSession.attach(this); return; }
        ringing = new WebView(this); ringing.getSettings().setJavaScriptEnabled(true); ringing.getSettings().setAllowFileAccess(false);
        ringing.getSettings().setAllowContentAccess(false);
        ringing.setWebViewClient(new WebViewClient() {
            // Returning true blocks every navigation away from the ringing page.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Every request, including the initial load below, is answered by CallUiAssets
                // with the ringing page.
                return CallUiAssets.response(getApplicationContext(), request, "locked-ringing.html");
            }
        });
        ringing.addJavascriptInterface(new RingingBridge(), "Call");
        CallUiAssets.attach(this, ringing); ringing.loadUrl("https://locked-call.invalid/");
        timer.post(verify);
        // The answer extra answers at once, after the check timer has started.
        if(getIntent().getBooleanExtra("push.answer", false)) answer();
    }

    private void clearRinging() {
        // The null check makes repeated calls harmless, for example from answer and then
        // onDestroy.
        if(ringing == null) return;
        ringing.removeJavascriptInterface("Call");
        if(ringing.getParent() instanceof ViewGroup) ((ViewGroup)ringing.getParent()).removeView(ringing);
        ringing.destroy(); ringing = null;
    }

    private void answer() {
        // opening blocks a second answer, such as a button tap racing the answer extra.
        if(opening || current() == null) return;
        opening = true; clearRinging(); KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        if(keyguard != null && keyguard.isKeyguardLocked()) {
            call = current();
            if(call == null) { finish(); return; }
            // The locked session takes over the call, so the notification timer must not finish
            // the activity under it.
            timer.removeCallbacks(verify);
            lockedSession = new LockedCallSession(this, id, call); lockedSession.start(); return;
        }
        open();
    }

    private void open() {
        call = current();
        if(call == null) { finish(); return; }
        String proof = UUID.randomUUID().toString();
        // commit writes synchronously, so the proof is stored before MainActivity receives it; if
        // the write fails, opening is reset and the activity stays open.
        if(!NativeNotifications.prefs(this).edit().putString("answer-proof:" + id, proof).commit()) { opening = false; return; }
        NativeNotifications.silenceCall(this, id);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking another one
        // on top of it.
        startActivity(new Intent(this, MainActivity.class).setAction("messenger.push.open").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("push.kind", "call").putExtra("push.call", id).putExtra("push.chat", call.getString("messenger.chat")).putExtra("push.origin", CompanyServer.current(this)).putExtra("push.answer-proof", proof)); finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Only request code 763 is forwarded, and only to a locked session; an empty result array
        // counts as denied.
        if(requestCode == 763 && lockedSession != null) lockedSession.cameraPermission(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onBackPressed() { moveTaskToBack(true); }

    @Override
    protected void onDestroy() {
        // Passing null removes the verify loop and every other pending post before the WebView is
        // destroyed.
        timer.removeCallbacksAndMessages(null); clearRinging();
        if(lockedSession != null) lockedSession.detach(this);
        super.onDestroy();
    }

    /**
     * Bridge methods are invoked on a WebView background thread, so any work that touches the UI
     * goes through runOnUiThread.
     */
    final class RingingBridge {
        @JavascriptInterface
        public String info() {
            // A fixed fallback label is used when the notification carries no caller name.
            return CallUiAssets.info(getApplicationContext(), call.getString("messenger.caller", "Входящий звонок"), true);
        }
        @JavascriptInterface
        public void uiReady() { runOnUiThread(() -> findViewById(android.R.id.content).requestApplyInsets()); }
        @JavascriptInterface
        public void action(String action) { runOnUiThread(() -> {
            // State is checked again on the UI thread because the call may have ended or been
            // answered after the page sent the action.
            if(isDestroyed() || opening || current() == null) return;
            if("accept".equals(action)) answer();
            else if("end".equals(action)) {
                Intent intent = new Intent().putExtra("push.call", id).putExtra("push.origin", CompanyServer.current(IncomingCallActivity.this));
                // The decline is sent on its own thread with the application context, so the
                // activity finishes without waiting for it.
                new Thread(() -> NativeNotifications.decline(getApplicationContext(), intent), "sailmo-decline").start(); finish();
            }
        }); }
    }
}
