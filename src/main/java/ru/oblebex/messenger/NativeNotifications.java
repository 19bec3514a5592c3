/*
 * Keeps the app's notification state and posts, updates and dismisses its system notifications.
 * All active state lives in one private preferences file: account, origin, generation, enabled
 * flag, content toggles, read watermarks, and maps of seen events and ended calls. Each account's
 * content toggles are also copied into a separate file per origin and account. Wakeups reach
 * incoming(), which checks the enabled flag, permission, account, generation and origin, parses
 * the payload, then picks the channel, notification id, text and actions. enable, disable,
 * sessionChanged and systemRestart each store a fresh random generation, so a wakeup stamped with
 * an older generation is dropped. Most state-changing entry points are synchronized on the class,
 * so their preference read-modify-write steps do not interleave.
 */
package ru.oblebex.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder with no instance state; everything persists in SharedPreferences or in the
 * system NotificationManager.
 */
final class NativeNotifications {
  /**
   * Tag given to every notification posted by incoming(); cancel(), read() and silenceCall()
   * filter active notifications by it. photoFailed() posts under its own per-photo tag, so those
   * sweeps leave it alone.
   */
  private static final String TAG = "messenger-native";

  /**
   * Name of the preferences file that holds the active state read by nearly every method here.
   */
  private static final String PREFS = "messenger.self.push";
  /**
   * Older messages channel id; channels() copies its user settings into MESSAGES, then deletes it.
   */
  private static final String LEGACY_MESSAGES = "messenger.messages.v1";
  private static final String MESSAGES = "messenger.messages.v2";
  private static final String CALLS = "messenger.calls.v2";
  private static final String TESTS = "messenger.tests.v2";
  private static final String SECURITY = "messenger.security.v2";
  /**
   * Fixed id, so test() can find its own notification among the active ones after posting.
   */
  private static final int TEST_NOTIFICATION_ID = -164419;
  /**
   * Content toggles that are copied per account by saveUserSettings() and restored by enable().
   */
  private static final String[] CONTENT_SETTINGS = {
    "message_banner", "preview_name", "preview_text", "messages", "calls"
  };

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Requires both the app-level notification switch and, from API 33, the POST_NOTIFICATIONS
   * runtime grant. Below 33 that runtime permission does not exist, so the switch alone decides.
   */
  static boolean permission(Context c) {
    NotificationManager m = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    return m.areNotificationsEnabled()
        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED);
  }

  /**
   * Snapshot for the UI layer. fullscreen_allowed is true below API 34 because
   * canUseFullScreenIntent() only exists from 34. backend_registered needs both the enabled check
   * and SystemPush.ready().
   */
  static JSONObject status(Context c) throws Exception {
    boolean enabled = enabled(c);
    return new JSONObject()
        .put("configured", true)
        .put("transport", "sailmo-system-wake/1")
        .put("system_wake_available", SystemPush.available(c))
        .put("system_wake_choice", SystemPushChoice.status(c))
        .put("system_wake_registered", SystemPush.ready(c))
        .put("legacy_cleanup_sdk", false)
        .put("version", BuildConfig.VERSION_NAME)
        .put(
            "fullscreen_allowed",
            Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                    .canUseFullScreenIntent())
        .put("permission", permission(c))
        .put("enabled", enabled)
        .put("messages", prefs(c).getBoolean("messages", true))
        .put("calls", prefs(c).getBoolean("calls", true))
        .put("registration_managed", true)
        .put("backend_registered", enabled && SystemPush.ready(c))
        .put("cleanup", PushErasure.status(c));
  }

  /**
   * Posts a message notification for a wakeup addressed to the current account.
   * Returns false when the wakeup is rejected or already handled.
   */
  static synchronized boolean secureMessage(Context c, JSONObject p) throws Exception {
    // event, user and chat are required; up to three preview fields may follow.
    if (p.length() < 3
        || p.length() > 6
        || !enabled(c)
        || !permission(c)
        || !prefs(c).getBoolean("messages", true)) {
      // length() counts every key, including unknown ones. Three required keys plus four others
      // gives 7 and is rejected. A missing required key makes getString throw instead.
      return false;
    }
    String account = p.getString("user");
    String chat = p.getString("chat");
    String event = p.getString("event");
    // The fromString/toString round trip accepts only canonical lowercase UUIDs. An uppercase chat
    // id parses but prints lowercase, so it is rejected; an unparsable one throws.
    if (!account.equals(prefs(c).getString("account", ""))
        || !UUID.fromString(chat).toString().equals(chat)
        || !UUID.fromString(event).toString().equals(event)) {
      return false;
    }

    // Replay markers are kept apart from the read watermarks and expire after a day.
    long now = System.currentTimeMillis();
    // 24 × 60 × 60 × 1000 = 86,400,000 ms after now.
    long expires = now + 24L * 60L * 60L * 1000L;
    JSONObject seen = new JSONObject(prefs(c).getString("secureSeen", "{}"));
    // optLong gives 0 for an unknown event, which is never greater than now, so first deliveries
    // pass.
    if (seen.optLong(event) > now) return false;
    JSONArray existing = seen.names();
    if (existing != null) {
      for (int i = 0; i < existing.length(); i++) {
        String key = existing.getString(i);
        // Expired markers are dropped. While the map still holds 512 or more, each key visited is
        // removed regardless of age, so at most 511 remain before the new event is added. The
        // pruned map is saved only on the success path below.
        if (seen.optLong(key) <= now || seen.length() >= 512) seen.remove(key);
      }
    }

    // Ensures MESSAGES exists before it is read, so the lookup below does not return null on a
    // fresh install.
    channels(c);
    NotificationChannel messages =
        c.getSystemService(NotificationManager.class).getNotificationChannel(MESSAGES);
    // A channel the user switched off means nothing can be shown. The event is not recorded, so
    // the same wakeup can be accepted later.
    if (messages.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;

    Map<String, String> data = new HashMap<>();
    data.put("kind", "message");
    data.put("chat", chat);
    data.put("event", event);
    // incoming() drops the wakeup if the account or generation no longer match.
    data.put("account", account);
    // The current generation is stamped in here, so incoming()'s generation check passes unless
    // the generation changes first.
    data.put("generation", prefs(c).getString("generation", ""));
    data.put("origin", CompanyServer.current(c));
    data.put("expires_ms", Long.toString(expires));
    // Only the known preview fields are copied, each within a size limit.
    for (String name : new String[] {"preview_name", "preview_text", "preview_avatar"}) {
      String value = p.optString(name, "");
      // Avatar data may be up to 24,000 characters, name and text up to 240. Longer values are
      // dropped whole, not truncated.
      int limit = "preview_avatar".equals(name) ? 24_000 : 240;
      if (!value.isEmpty() && value.length() <= limit) data.put(name, value);
    }

    // encrypted=true binds the tap intent to the account and flags the notification as secure for
    // read().
    incoming(c, data, true);
    // The event is marked seen and true is returned once incoming() has run, even if incoming()
    // chose not to post, for example because of the read watermark.
    seen.put(event, expires);
    prefs(c).edit().putString("secureSeen", seen.toString()).apply();
    return true;
  }

  /** Shows a notification for a photo that could not be sent. */
  static boolean photoFailed(Context c, JSONObject p) throws Exception {
    // Unlike secureMessage, ids are normalized here rather than compared; an unparsable value
    // throws.
    String chat = UUID.fromString(p.getString("chat")).toString();
    String id = UUID.fromString(p.getString("id")).toString();
    if (!permission(c)
        || !SystemPushChoice.allowed(c)
        || !prefs(c).getBoolean("message_banner", true)) return false;
    NotificationManager manager = c.getSystemService(NotificationManager.class);
    String channel = "messenger.upload.errors";
    NotificationChannel details =
        new NotificationChannel(channel, "Ошибки отправки", NotificationManager.IMPORTANCE_DEFAULT);
    details.setShowBadge(false);
    // Recreating an existing channel does not override the importance the user set, so a
    // user-disabled channel stays disabled and is caught below.
    manager.createNotificationChannel(details);
    if (manager.getNotificationChannel(channel).getImportance()
        == NotificationManager.IMPORTANCE_NONE) {
      // A disabled channel is reported to the caller as not shown.
      return false;
    }
    // The data URI carries the message id. PendingIntents with request code 0 for different photos
    // therefore stay distinct instead of overwriting each other's extras.
    Intent open =
        new Intent(c, MainActivity.class)
            .setAction("messenger.push.open")
            .setData(Uri.parse("messenger-native:message:" + id))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("push.chat", chat)
            .putExtra("push.kind", "message")
            .putExtra("push.origin", CompanyServer.current(c));
    PendingIntent tap =
        PendingIntent.getActivity(
            c, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // One tag per failed message keeps simultaneous failures apart.
    Notification notification =
        new Notification.Builder(c, channel)
            .setSmallIcon(R.drawable.ic_sailmo_notification)
            .setContentTitle("Sailmo")
            .setContentText("Не удалось отправить фото. Откройте чат и повторите отправку.")
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build();
    manager.notify("photo-failed:" + id, 0, notification);
    return true;
  }

  /**
   * Reports whether a test notification actually appeared, with a user-facing reason when it did
   * not.
   */
  static JSONObject test(Context c) throws Exception {
    if (!enabled(c))
      return new JSONObject().put("posted", false).put("reason", "Сначала включите уведомления.");
    if (!permission(c))
      return new JSONObject().put("posted", false).put("reason", "Уведомления запрещены в настройках Android.");
    channels(c);
    NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel channel = manager.getNotificationChannel(TESTS);
    if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
      return new JSONObject().put("posted", false).put("reason", "Канал проверки отключён в настройках уведомлений Android.");
    HashMap<String,String> data = new HashMap<>();
    // The random event id only feeds the payload; the notification itself uses
    // TEST_NOTIFICATION_ID.
    String event = UUID.randomUUID().toString();
    data.put("kind", "test");
    data.put("origin", CompanyServer.current(c));
    data.put("event", event);
    // The test expires in 60 s, which incoming() turns into a 60,000 ms auto-dismiss timeout.
    data.put("expires_ms", Long.toString(System.currentTimeMillis() + 60_000L));
    // The payload has no account key, so incoming() skips the account and generation check for it.
    incoming(c, data);
    boolean posted = false;
    // Success is judged by scanning the active notifications for the tag and fixed id, not by the
    // notify call itself.
    for (StatusBarNotification one : manager.getActiveNotifications()) {
      if (TAG.equals(one.getTag()) && one.getId() == TEST_NOTIFICATION_ID) posted = true;
    }
    return new JSONObject()
        .put("posted", posted)
        .put("reason", posted ? "" : "Android не подтвердил создание уведомления. Проверьте системные настройки уведомлений.");
  }

  /**
   * Switching to another server makes this false without clearing the stored state.
   */
  static boolean enabled(Context c) {
    return prefs(c).getBoolean("enabled", false)
        && CompanyServer.current(c).equals(prefs(c).getString("origin", ""));
  }

  /**
   * Resets the delivery state after a system restart: keeps the filtered seen
   * state, mints a new generation and marks the client as disconnected.
   */
  static void systemRestart(Context c) {
    // commit() is synchronous, so the new generation is on disk before any further wakeup is
    // processed; a failed write throws.
    SharedPreferences saved = prefs(c);
    if (!saved
        .edit()
        .putString("seen", PushSeenState.afterSystemRestart(saved.getString("seen", "{}")))
        .putString("generation", UUID.randomUUID().toString())
        .putBoolean("connected", false)
        .commit()) {
      throw new IllegalStateException("Notification recovery unavailable");
    }
  }

  private static SharedPreferences accountSettings(Context c, String origin, String account) {
    // The origin is encoded so it is safe inside a preferences file name.
    String scope = Uri.encode(origin) + ":" + account;
    return c.getSharedPreferences("sailmo.notification-settings:" + scope, Context.MODE_PRIVATE);
  }

  /**
   * Copies only the toggles explicitly present in the active file. Nothing is saved when account
   * or origin is empty, and a failed write throws.
   */
  private static void saveUserSettings(Context c) {
    SharedPreferences env = prefs(c);
    String account = env.getString("account", "");
    String origin = env.getString("origin", "");
    if (account.isEmpty() || origin.isEmpty()) return;
    SharedPreferences.Editor saved = accountSettings(c, origin, account).edit();
    for (String key : CONTENT_SETTINGS) {
      if (env.contains(key)) saved.putBoolean(key, env.getBoolean(key, true));
    }
    if (!saved.commit()) throw new IllegalStateException("Notification settings unavailable");
  }

  static synchronized void enable(Context c, String filter) throws Exception {
    JSONObject options = new JSONObject(filter);
    String account = options.getString("user");
    // Throws on an account that is not a UUID before any state is touched.
    UUID.fromString(account);
    // Returns quietly without permission, leaving notifications disabled.
    if (!permission(c)) return;
    migrateLegacy(c);
    if (!account.equals(prefs(c).getString("account", "")) || !CompanyServer.current(c).equals(prefs(c).getString("origin", ""))) {
      // Another account or server: keep the old account's settings and start clean.
      saveUserSettings(c);
      SystemPushChoice.forget(c);
      SystemPush.clear(c);
      cancel(c);
      // Wipes the active file, so the merge below starts from the account's saved toggles.
      if (!prefs(c).edit().clear().commit()) throw new IllegalStateException();
    }
    SharedPreferences.Editor editor = prefs(c).edit();
    // Explicit options win, then current values, then the account's saved settings.
    SharedPreferences saved = accountSettings(c, CompanyServer.current(c), account);
    for (String key : CONTENT_SETTINGS) {
      // Example: options has no "calls", the active file has none after a switch, and the saved
      // file has calls=false, so false is stored. With nothing anywhere, the default is true.
      editor.putBoolean(key, options.has(key) ? options.getBoolean(key) : prefs(c).getBoolean(key, saved.getBoolean(key, true)));
    }
    // Everything is committed together with a new generation, so wakeups minted for earlier state
    // are rejected.
    if (!editor.putString("account", account).putString("origin", CompanyServer.current(c)).putString("generation", UUID.randomUUID().toString()).putBoolean("enabled", true).commit()) throw new IllegalStateException("Notification settings unavailable");
    channels(c);
    // Channels and system wake registration are set up only after the enabled state is committed.
    SystemPush.ensure(c);
  }

  static void tokenChanged(Context c, String token) {
    // Errors are swallowed, so this callback never fails its caller.
    try {
      migrateLegacy(c);
      PushErasure.resume(c);
    } catch (Exception ignored) {
    }
  }

  static void migrateLegacy(Context c) throws Exception {
    SharedPreferences legacy = c.getSharedPreferences("messenger.native.push", Context.MODE_PRIVATE);
    // Runs once per install; the receipt lives in the old preferences file, so wiping PREFS does
    // not reset it.
    if (legacy.getBoolean("migrated_to_self", false)) return;
    // Any entry in that SDK preferences file, or any PersistedInstallation.*.json in the files
    // directory, counts as leftover state that still needs erasure.
    boolean sdkState = !c.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getAll().isEmpty();
    String[] files = c.getFilesDir().list();
    if (files != null) for (String name : files) if (name.startsWith("PersistedInstallation.") && name.endsWith(".json")) sdkState = true;
    // Nothing to migrate: only record that the migration is done.
    if (!legacy.contains("account") && !sdkState) {
      if (!legacy.edit().putBoolean("migrated_to_self", true).commit()) {
        throw new IllegalStateException("Migration receipt unavailable");
      }
      return;
    }
    String account = legacy.getString("account", "");
    String origin = legacy.getString("origin", CompanyServer.current(c));
    // Personal origins are erased on two routes, the origin and the other member of a fixed pair;
    // any other origin uses one route.
    String[] routes = CompanyServer.personal(origin)
        ? new String[] {
            origin,
            origin.equals(CompanyServer.DEFAULT) ? CompanyServer.LEGACY : CompanyServer.DEFAULT
          }
        : new String[] {origin};
    // Only the first route is passed as primary to PushErasure.begin.
    boolean primary = true;
    for (String route : routes) {
      // Stored secrets are keyed by route and account, so each route gets its own id and
      // revocation value.
      String id = DeviceSecrets.read(c, "push-id:" + route + ":" + account);
      String revoke = DeviceSecrets.read(c, "push-revoke:" + route + ":" + account);
      PushErasure.begin(c, route, account, id, revoke, primary);
      primary = false;
    }
    // Old keys are cleared and the receipt written in one commit; a failure throws so the
    // migration is retried.
    if (!legacy.edit().clear().putBoolean("migrated_to_self", true).commit()) {
      throw new IllegalStateException("Legacy cleanup unavailable");
    }
  }

  static synchronized void disable(Context c) throws Exception {
    SystemPushChoice.forget(c);
    // State is committed before external teardown; a failed write throws before SystemPush is
    // touched.
    if (!prefs(c)
        .edit()
        .putBoolean("enabled", false)
        .putBoolean("connected", false)
        .putString("generation", UUID.randomUUID().toString())
        .commit()) throw new IllegalStateException();
    SystemPush.clear(c);
    c.stopService(new Intent(c, OwnPushService.class));
    cancel(c);
  }

  static synchronized void clear(Context c) throws Exception {
    // Keep the account's choices for a later sign-in before wiping the active state.
    saveUserSettings(c);
    disable(c);
    prefs(c).edit().clear().commit();
    // Runs after the wipe because its receipt is kept in a separate file.
    migrateLegacy(c);
  }

  static void retryCleanup(Context c) throws Exception {
    migrateLegacy(c);
    PushErasure.resume(c);
    // Re-registers system wake only when notifications are both enabled and permitted.
    if (enabled(c) && permission(c)) SystemPush.ensure(c);
  }

  /**
   * Drops the system wake registration after a session change and mints a new
   * generation, then registers again if notifications stay enabled.
   */
  static synchronized void sessionChanged(Context c) {
    // Any failure is swallowed, leaving whatever steps already succeeded.
    try {
      SystemPushChoice.forget(c);
      prefs(c).edit()
          .putString("generation", UUID.randomUUID().toString())
          .putBoolean("connected", false)
          .commit();
      SystemPush.clear(c);
      if (enabled(c)) {
        SystemPush.ensure(c);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Only notifications under TAG are removed; photo failure notifications stay.
   */
  static void cancel(Context c) {
    NotificationManager m = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    for (StatusBarNotification one : m.getActiveNotifications()) {
      if (TAG.equals(one.getTag())) m.cancel(TAG, one.getId());
    }
  }

  private static void post(String origin, String path, String session, JSONObject body) throws Exception {
    // The origin goes through CompanyServer.checked before use. Redirects are refused and both
    // timeouts are 5 s.
    HttpsURLConnection c = (HttpsURLConnection) new URL(CompanyServer.checked(origin) + path).openConnection();
    c.setConnectTimeout(5000); c.setReadTimeout(5000); c.setInstanceFollowRedirects(false);
    c.setRequestMethod("POST"); c.setRequestProperty("Authorization", "Bearer " + session);
    c.setRequestProperty("Content-Type", "application/json"); c.setDoOutput(true);
    try {
      try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      int status = c.getResponseCode();
      // Any non-2xx status throws, which callers such as decline() swallow.
      if (status < 200 || status >= 300) throw new IllegalStateException("Push request rejected");
    } finally {
      // Runs on success and on failure, releasing the connection either way.
      c.disconnect();
    }
  }

  /**
   * Creating an existing channel keeps its user settings, so most values here only apply the first
   * time each channel is made.
   */
  static void channels(Context c) {
    NotificationManager m = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel current = m.getNotificationChannel(MESSAGES);
    NotificationChannel old = m.getNotificationChannel(LEGACY_MESSAGES);
    // When only the old messages channel exists, carry its settings over to the new one.
    NotificationChannel chat = new NotificationChannel(MESSAGES,"Сообщения",old != null && current == null?old.getImportance():NotificationManager.IMPORTANCE_HIGH);
    AudioAttributes chatSound=new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    String previousSound = old != null && old.getSound() != null ? old.getSound().toString() : null;
    // PushSoundPolicy decides the sound from the package, the old sound and whether this is a
    // migration; a null result means a silent channel.
    String chatUri=PushSoundPolicy.messageUri(
        c.getPackageName(),
        previousSound,
        old != null && current == null);
    // The old channel's audio attributes are kept when present; otherwise communication-instant
    // attributes are used.
    chat.setSound(chatUri == null ? null : Uri.parse(chatUri),old != null&&old.getAudioAttributes()!=null?old.getAudioAttributes():chatSound);
    if (old != null && current == null) {
      chat.setShowBadge(old.canShowBadge());
      chat.setLockscreenVisibility(old.getLockscreenVisibility());
      chat.enableVibration(old.shouldVibrate());
      if (old.getVibrationPattern() != null) chat.setVibrationPattern(old.getVibrationPattern());
      chat.enableLights(old.shouldShowLights());
      chat.setLightColor(old.getLightColor());
    }
    m.createNotificationChannel(chat);
    // The old channel is deleted only after the new one is confirmed to exist, so its settings are
    // never lost.
    if (old != null && m.getNotificationChannel(MESSAGES) != null) m.deleteNotificationChannel(LEGACY_MESSAGES);
    NotificationChannel calls = new NotificationChannel(CALLS,"Входящие звонки",NotificationManager.IMPORTANCE_HIGH);
    // Calls use ringtone audio attributes and the call sound from PushSoundPolicy, with no
    // previous sound.
    calls.setSound(Uri.parse(PushSoundPolicy.callUri(c.getPackageName(),null,false)),new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    calls.enableVibration(true); calls.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    m.createNotificationChannel(chat);
    createSoundChannel(c, m, calls, "messenger.calls.v1");
    NotificationChannel tests = new NotificationChannel(TESTS,"Проверка уведомлений",NotificationManager.IMPORTANCE_HIGH);
    tests.setShowBadge(false);
    // Test and security channels reuse the messages channel's sound and attributes.
    tests.setSound(chat.getSound(), chat.getAudioAttributes());
    createSoundChannel(c, m, tests, "messenger.tests.v1");
    NotificationChannel security=new NotificationChannel(SECURITY,"Безопасность аккаунта",NotificationManager.IMPORTANCE_HIGH);
    security.setShowBadge(false); security.setSound(chat.getSound(),chat.getAudioAttributes());
    security.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    createSoundChannel(c,m,security,"messenger.security.v1");
  }

  /**
   * Creates a channel, migrating user settings from a legacy id when the channel does not exist
   * yet.
   */
  private static void createSoundChannel(
      Context c, NotificationManager m, NotificationChannel channel, String legacyId) {
    // An existing channel is left untouched, so the legacy channel is consulted only on first
    // creation.
    if (m.getNotificationChannel(channel.getId()) != null) return;
    NotificationChannel old = m.getNotificationChannel(legacyId);
    if (old != null) {
      channel.setImportance(old.getImportance());
      String previous = old.getSound() == null ? null : old.getSound().toString();
      // The calls channel takes its migrated sound from the call policy; every other channel takes
      // it from the message policy.
      String sound = CALLS.equals(channel.getId())
          ? PushSoundPolicy.callUri(c.getPackageName(), previous, true)
          : PushSoundPolicy.messageUri(c.getPackageName(), previous, true);
      channel.setSound(sound == null ? null : Uri.parse(sound), old.getAudioAttributes());
      channel.setShowBadge(old.canShowBadge());
      channel.setLockscreenVisibility(old.getLockscreenVisibility());
      channel.enableVibration(old.shouldVibrate());
      if (old.getVibrationPattern() != null) channel.setVibrationPattern(old.getVibrationPattern());
      channel.enableLights(old.shouldShowLights());
      channel.setLightColor(old.getLightColor());
    }
    m.createNotificationChannel(channel);
    // The legacy channel is removed only once the replacement is confirmed.
    if (old != null && m.getNotificationChannel(channel.getId()) != null) {
      m.deleteNotificationChannel(legacyId);
    }
  }

  /**
   * Keeps only the latest call delivery step and its time, written asynchronously. The steps used
   * are received, invalid_payload, already_ended, calls_disabled and posted.
   */
  private static void callDiagnostic(Context c, String state) {
    prefs(c).edit().putString("call_delivery_state", state).putLong("call_delivery_at", System.currentTimeMillis()).apply();
  }

  static synchronized void incoming(Context c, Map<String,String> data) {
    // Plain wakeups are not bound to an account and not marked secure.
    incoming(c, data, false);
  }

  private static synchronized void incoming(Context c, Map<String,String> data, boolean encrypted) {
    boolean callPayload="call".equals(data.get("kind"));
    // Logged before any check, so even dropped call wakeups leave a trace.
    if(callPayload)callDiagnostic(c,"received");
    if(!prefs(c).getBoolean("enabled",false)||!permission(c))return;
    // The account and generation check applies only to payloads that carry an account key.
    if (data.containsKey("account")
        && (!data.get("account").equals(prefs(c).getString("account", ""))
            || !data.get("generation").equals(prefs(c).getString("generation", "")))) {
      return;
    }
    String origin=CompanyServer.current(c);
    if(!origin.equals(prefs(c).getString("origin","")))return;
    PushPayload p=PushPayload.parse(data,origin,System.currentTimeMillis());
    // A null parse result means the payload was rejected; only call payloads record that.
    if(p==null){if(callPayload)callDiagnostic(c,"invalid_payload");return;}
    // Skip messages the chat's read watermark already covers.
    if("message".equals(p.kind)&&p.sequence>0
        &&prefs(c).getLong("read:"+p.chat,0)>=p.sequence) return;
    if("call_end".equals(p.kind)){
      // The end is recorded before cancelling, so a late or retried invite for the same call is
      // refused by wasEnded().
      try{rememberEnded(c,p.call,p.expires);}catch(Exception ignored){}
      ((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(TAG,p.call.hashCode());
      return;
    }
    // An invite that arrives or is retried after cancellation must not create a
    // new ringing notification.
    if("call".equals(p.kind)&&wasEnded(c,p.call)){callDiagnostic(c,"already_ended");return;}
    // Calls obey the calls toggle; messages and reminders obey the messages toggle. Other kinds
    // are not gated here.
    if(("call".equals(p.kind)&&!prefs(c).getBoolean("calls",true))||(("message".equals(p.kind)||"reminder".equals(p.kind))&&!prefs(c).getBoolean("messages",true))){if(callPayload)callDiagnostic(c,"calls_disabled"); return;}
    channels(c);
    // Calls open IncomingCallActivity, everything else MainActivity. The data URI holds kind and
    // event, keeping PendingIntents for different events apart.
    Intent open=new Intent(c,"call".equals(p.kind)?IncomingCallActivity.class:MainActivity.class).setAction("messenger.push.open").setData(Uri.parse("messenger-native:"+p.kind+":"+p.event)).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP)
      .putExtra("push.event",p.event).putExtra("push.chat",p.chat).putExtra("push.call",p.call).putExtra("push.kind",p.kind).putExtra("push.origin",origin);
    if(encrypted) {
      // opened() rejects this intent unless the same account is still signed in.
      open.putExtra("push.account", prefs(c).getString("account", ""));
    }
    PendingIntent tap=PendingIntent.getActivity(c,0,open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    boolean call="call".equals(p.kind);
    boolean test="test".equals(p.kind);
    // read(), silenceCall() and this method's own chat sweep read these extras back from active
    // notifications.
    Bundle nativeMetadata = new Bundle();
    nativeMetadata.putString("messenger.kind", p.kind);
    nativeMetadata.putString("messenger.call", p.call);
    nativeMetadata.putString("messenger.origin", origin);
    nativeMetadata.putString("messenger.account", prefs(c).getString("account", ""));
    nativeMetadata.putLong("messenger.expires", p.expires);
    nativeMetadata.putString("messenger.chat", p.chat);
    nativeMetadata.putLong("messenger.sequence", p.sequence);
    // Channel by kind: call to CALLS, test to TESTS, new_login to SECURITY, anything else to
    // MESSAGES.
    Notification.Builder b=new Notification.Builder(c,call?CALLS:test?TESTS:"new_login".equals(p.kind)?SECURITY:MESSAGES)
      .setExtras(nativeMetadata).setSmallIcon(R.drawable.ic_sailmo_notification).setContentTitle(call?"Входящий звонок":"Sailmo")
        .setContentText(call?"Нажмите, чтобы ответить"
            :"test".equals(p.kind)?"Уведомления подключены"
            :"new_login".equals(p.kind)?"Новый вход в аккаунт":"Новое сообщение")
      .setContentIntent(tap)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setTimeoutAfter(Math.max(1L, p.expires-System.currentTimeMillis())).setAutoCancel(!call).setOnlyAlertOnce(true);
    if(encrypted) {
      // read() checks this flag before dismissing the notification on a single explicit read.
      nativeMetadata.putBoolean("messenger.secure", true);
      b.addExtras(nativeMetadata);
    }
    boolean reminder = "reminder".equals(p.kind);
    boolean message = "message".equals(p.kind);
    if ((reminder || message) && !prefs(c).getBoolean("message_banner", true)) {
      // Without banners, post to a lower-importance copy of the messages channel.
      NotificationManager channels = c.getSystemService(NotificationManager.class);
      NotificationChannel source = channels.getNotificationChannel(MESSAGES);
      // Nothing is posted when the messages channel is missing or switched off.
      if (source == null || source.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
      String fallback = MESSAGES + ".no_banner";
      // The copy is created once, so later changes to the source channel are not carried over.
      if (channels.getNotificationChannel(fallback) == null) {
        NotificationChannel muted = new NotificationChannel(
            fallback,
            "Сообщения без баннера",
            Math.min(source.getImportance(), NotificationManager.IMPORTANCE_DEFAULT));
        muted.setSound(source.getSound(), source.getAudioAttributes());
        muted.setShowBadge(source.canShowBadge());
        muted.setLockscreenVisibility(source.getLockscreenVisibility());
        muted.enableVibration(source.shouldVibrate());
        channels.createNotificationChannel(muted);
      }
      b.setChannelId(fallback);
    }
    if (reminder) {
      b.setContentTitle("Напоминание").setContentText("Откройте «Избранное», чтобы посмотреть сообщение.");
    }
    if (message) {
      // setNumber gets at least 1; see unreadCount().
      int unreadCount = unreadCount(data.get("unread_count"));
      b.setCategory(Notification.CATEGORY_MESSAGE)
          .setNumber(unreadCount);
      // Preview content is applied only as far as the name and text toggles allow.
      MessageBanner.apply(b, data, prefs(c).getBoolean("preview_name", true), prefs(c).getBoolean("preview_text", true));
      // Messages are grouped per chat and alert on every update.
      b.setGroup("sailmo.messages." + p.chat).setOnlyAlertOnce(false);
    }
    if(call){
      // The caller name is shown only with the name preview on; a blank result falls back to the
      // generic title.
      String caller=prefs(c).getBoolean("preview_name",true)?data.getOrDefault("preview_name","").trim():"";
      if(caller.isEmpty())caller="Входящий звонок";
      b.setContentTitle(caller);
      nativeMetadata.putString("messenger.caller", caller);
      b.addExtras(nativeMetadata);
      // The data URI holds the call id, so decline intents for different calls stay distinct.
      Intent decline=new Intent(c,PushActions.class).setAction("messenger.push.decline").setData(Uri.parse("messenger-native:decline:"+p.call)).putExtra("push.call",p.call).putExtra("push.origin",origin);
      PendingIntent endIntent=PendingIntent.getBroadcast(c,0,decline,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
      // Request code 1 keeps this apart from the tap intent, which has the same data but code 0;
      // extras alone would not separate them.
      PendingIntent answer=PendingIntent.getActivity(c,1,new Intent(open).putExtra("push.answer",true),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
      b.setCategory(Notification.CATEGORY_CALL).setOngoing(true);
      // On Android 14 and later full-screen intents may be denied; plain action
      // buttons are used then.
      boolean fullscreen=Build.VERSION.SDK_INT<Build.VERSION_CODES.UPSIDE_DOWN_CAKE||((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).canUseFullScreenIntent();
      // CallStyle needs API 31 and is used only when full-screen intents are allowed; otherwise
      // plain accept and decline buttons are added.
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&&fullscreen){
        b.setStyle(Notification.CallStyle.forIncomingCall(new Person.Builder().setName(caller).setImportant(true).build(),endIntent,answer));
      }else{
        b.addAction(new Notification.Action.Builder(null,"Отклонить",endIntent).build()).addAction(new Notification.Action.Builder(null,"Принять",answer).build());
      }
      if(fullscreen)b.setFullScreenIntent(tap,true);
    }
    // FLAG_INSISTENT repeats the alert sound until the notification is cancelled or opened.
    Notification n=b.build(); if(call)n.flags|=Notification.FLAG_INSISTENT;
    NotificationManager m=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
    // One notification per chat; the test notification has a fixed id.
    int id=message?("message:"+p.chat).hashCode():test?TEST_NOTIFICATION_ID:p.event.hashCode();
    m.notify(TAG,id,n);
    // After posting, other message notifications for the same chat under a different id are
    // removed, so the chat keeps one.
    if(message){
      for(StatusBarNotification previous:m.getActiveNotifications()){
        Bundle previousData=previous.getNotification().extras;
        if(TAG.equals(previous.getTag())
            &&previous.getId()!=id
            &&"message".equals(previousData.getString("messenger.kind"))
            &&p.chat.equals(previousData.getString("messenger.chat"))) {
          m.cancel(TAG, previous.getId());
        }
      }
    }
    // Hands the call id to SystemCalls.track once the notification is up.
    if(call) { callDiagnostic(c,"posted"); SystemCalls.track(c,p.call); }
  }

  /**
   * Parses the unread count, clamped to at least one. Missing or invalid
   * values count as one.
   */
  static int unreadCount(String value) {
    long count;
    try {
      // Long.parseLong throws NumberFormatException for null too, so a missing count ends up at
      // the return below.
      count = Long.parseLong(value);
    } catch (NumberFormatException ignored) {
      return 1;
    }
    if (count < 1) return 1;
    // Values above int range clamp: "5000000000" becomes 2,147,483,647.
    return (int) Math.min(Integer.MAX_VALUE, count);
  }

  static synchronized void read(Context c,String json) throws Exception {
    JSONObject body=new JSONObject(json);
    // Reads for another server or account are ignored silently rather than rejected.
    if(!CompanyServer.current(c).equals(prefs(c).getString("origin","")) || !body.getString("user").equals(prefs(c).getString("account","")))return;
    JSONArray reads=body.getJSONArray("reads");
    // More than 2,000 entries is rejected outright.
    if (reads.length() > 2_000) throw new IllegalArgumentException();
    Map<String,Long> wanted=new HashMap<>();
    for(int i=0;i<reads.length();i++){
      JSONObject item=reads.getJSONObject(i);
      String chat=item.getString("chat");
      if (!UUID.fromString(chat).toString().equals(chat)) throw new IllegalArgumentException();
      long sequence = item.getLong("sequence");
      // 9,007,199,254,740,991 is 2^53 − 1, the largest integer a JavaScript number holds exactly.
      if (sequence < 0 || sequence > 9_007_199_254_740_991L) throw new IllegalArgumentException();
      // A watermark never moves backwards. Repeated entries for one chat are each compared with
      // the stored value, so the last wins: entries with 5 then 3 over a stored 0 end at 3.
      wanted.put(chat, Math.max(sequence,prefs(c).getLong("read:"+chat,0)));
    }
    SharedPreferences.Editor marks=prefs(c).edit();
    for(Map.Entry<String,Long> item:wanted.entrySet())marks.putLong("read:"+item.getKey(),item.getValue());
    // Watermarks are written asynchronously, while the dismissals below use the in-memory map.
    marks.apply();
    boolean cleanup=body.optBoolean("cleanup",false);
    // Notifications of the old format are cleared once by the first cleanup request.
    boolean legacy_format=cleanup&&prefs(c).getInt("notificationFormat",1)<2;
    NotificationManager m=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
    for(StatusBarNotification item:m.getActiveNotifications()){
      if(!TAG.equals(item.getTag()))continue;
      Notification n=item.getNotification();
      Bundle data=n.extras;
      String kind=data.getString("messenger.kind","");
      String chat=data.getString("messenger.chat","");
      long sequence=data.getLong("messenger.sequence",0);
      boolean confirmed_message=false;
      // A message is covered when its sequence is positive and at or below its chat's new
      // watermark.
      if("message".equals(kind)&&wanted.containsKey(chat)&&sequence>0&&sequence<=wanted.get(chat))confirmed_message=true;
      // Secure messages are dismissed only by a single explicit read of their chat.
      boolean confirmed_secure=data.getBoolean("messenger.secure",false)&&!cleanup
          &&reads.length()==1&&!reads.getJSONObject(0).has("eligible")&&wanted.containsKey(chat);
      if(!(confirmed_message||confirmed_secure)&&!(cleanup&&"test".equals(kind))){
        // On the old format, MESSAGES notifications without a kind extra are also swept.
        boolean legacy=legacy_format&&MESSAGES.equals(n.getChannelId())&&kind.isEmpty();
        if(!legacy)continue;
      }
      m.cancel(TAG, item.getId());
    }
    // Marks format 2, so the sweep of old-format notifications runs once.
    if(cleanup)prefs(c).edit().putInt("notificationFormat",2).apply();
  }

  private static boolean wasEnded(Context c,String call){
    // Unreadable stored JSON counts as not ended instead of failing the caller.
    try{return new JSONObject(prefs(c).getString("ended","{}")).optLong(call,0)>System.currentTimeMillis();}catch(Exception e){return false;}
  }

  private static void rememberEnded(Context c,String call,long expires) throws Exception{
    JSONObject offers=new JSONObject(prefs(c).getString("ended","{}"));
    // Drop expired entries and keep at most 64 before adding the new one.
    JSONArray known=offers.names();
    long now=System.currentTimeMillis();
    // Entries whose expiry has passed are removed first.
    if(known!=null)for(int i=0;i<known.length();i++)if(offers.optLong(known.getString(i),0)<=now)offers.remove(known.getString(i));
    // At 64 entries, the first name listed by names() is removed until there is room.
    while(offers.length()>=64){JSONArray n=offers.names();if(n==null)break;offers.remove(n.getString(0));}
    offers.put(call,expires);
    prefs(c).edit().putString("ended",offers.toString()).apply();
  }

  static void decline(Context c, Intent i) {
    try {
      // Only end calls on the currently selected server.
      if (!CompanyServer.current(c).equals(i.getStringExtra("push.origin"))) return;
      String call = i.getStringExtra("push.call");
      // Throws on a non-UUID call id; the catch below swallows it, so nothing is cancelled or
      // sent.
      UUID.fromString(call);
      ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(TAG, call.hashCode());
      String session=DeviceSession.read(c);
      // The end request is sent only with a stored session. Network errors are swallowed after the
      // notification is already gone.
      if(!session.isEmpty())post(CompanyServer.current(c),"/v1/calls/"+call,session,new JSONObject().put("action","end"));
    } catch (Exception ignored) {}
  }

  /** Cancels the incoming-call notifications of the given call for the current account. */
  static void silenceCall(Context context, String value) {
    // Throws on a non-UUID value before any notification is touched.
    UUID.fromString(value);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    for (StatusBarNotification notification : manager.getActiveNotifications()) {
      Bundle metadata = notification.getNotification().extras;
      // Kind, call id, origin and account must all match, so another account's or server's ringing
      // call is kept.
      if (TAG.equals(notification.getTag())
          && "call".equals(metadata.getString("messenger.kind"))
          && value.equals(metadata.getString("messenger.call"))
          && CompanyServer.current(context).equals(metadata.getString("messenger.origin"))
          && prefs(context).getString("account", "").equals(metadata.getString("messenger.account"))) {
        manager.cancel(notification.getTag(), notification.getId());
      }
    }
  }

  static JSONObject opened(Context context, Intent intent) throws Exception {
    if (intent == null
        || !"messenger.push.open".equals(intent.getAction())
        || !CompanyServer.current(context).equals(intent.getStringExtra("push.origin"))) {
      // An empty object tells the caller there is nothing to act on.
      return new JSONObject();
    }
    // An intent bound to an account is accepted only for that account.
    if (intent.hasExtra("push.account")
        && !prefs(context).getString("account", "").equals(intent.getStringExtra("push.account"))) {
      return new JSONObject();
    }
    String call = intent.getStringExtra("push.call");
    String proof = intent.getStringExtra("push.answer-proof");
    // An answer counts only when the proof extra matches the value stored for this call.
    boolean accepted = proof != null
        && !proof.isEmpty()
        && proof.equals(prefs(context).getString("answer-proof:" + call, ""));
    // The stored proof is removed on use, so one proof answers at most once.
    if (accepted) prefs(context).edit().remove("answer-proof:" + call).commit();
    JSONObject result = new JSONObject()
        .put("answer", accepted)
        .put("kind", intent.getStringExtra("push.kind"))
        .put("event", intent.getStringExtra("push.event"))
        .put("chat", intent.getStringExtra("push.chat"))
        .put("call", call);
    // An accepted answer also removes any still-ringing notification for that call.
    if (accepted && call != null && !call.isEmpty()) silenceCall(context, call);
    // Consume the action so a redelivered intent is not handled twice.
    intent.setAction(null);
    return result;
  }
}
