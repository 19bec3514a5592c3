/*
 * Runs a foreground service that holds a long-lived HTTPS server-sent-events connection as a
 * fallback delivery path while system push is not ready. start() and onStartCommand decide whether
 * the service should run, post the channel notification, go foreground and launch a single worker
 * thread running runConnection. That loop connects, reads frames and calls reconcile on each sync
 * hint or heartbeat, then backs off and reconnects. The worker and the main thread share the
 * volatile stopping flag and stream; onDestroy sets stopping, disconnects the stream and
 * interrupts the worker so that a blocked read or a sleep ends.
 */
package ru.oblebex.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class OwnPushService extends Service {
  /**
   * Starts only when native notifications are both enabled and permitted; if system push is ready,
   * it stops any running instance instead.
   */
  static void start(Context context) {
    if (!NativeNotifications.enabled(context) || !NativeNotifications.permission(context))
      return;
    // When system push is available this service is not needed.
    if (SystemPush.ready(context)) {
      context.stopService(new Intent(context, OwnPushService.class));
      return;
    }
    context.startForegroundService(new Intent(context, OwnPushService.class));
  }

  private static final String CHANNEL = "sailmo.connection.v1";
  private static final String PAUSE = "ru.sailmo.messenger.PAUSE_DELIVERY";
  /**
   * Written in onDestroy on the main thread and read by the worker, so it is volatile to make the
   * write visible to the loop.
   */
  private volatile boolean stopping;
  /**
   * Set by the worker and closed from the main thread by disconnect(), which makes the worker's
   * blocked readLine fail.
   */
  private volatile HttpsURLConnection stream;
  private Thread worker;
  /**
   * Saved with each failure to show how far the attempt got: "stream_connect" at the start of
   * every attempt, "snapshot" once reconcile runs.
   */
  private String diagnosticPhase = "connect";
  private DeliveryWakeLease wakeLease;

  @Override
  public void onCreate() {
    super.onCreate();
    // With reference counting off, one release() frees the lock however many times acquire() ran;
    // DeliveryWakeLease decides the timeouts and only reaches the lock through this adapter.
    PowerManager.WakeLock lock = getSystemService(PowerManager.class)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            getPackageName() + ":delivery"
        );
    lock.setReferenceCounted(false);
    wakeLease = new DeliveryWakeLease(new DeliveryWakeLease.Lock() {
      @Override
      public void acquire(long timeoutMillis) {
        lock.acquire(timeoutMillis);
      }

      @Override
      public boolean held() {
        return lock.isHeld();
      }

      @Override
      public void release() {
        lock.release();
      }
    });
  }

  /**
   * Uses elapsedRealtime, which keeps counting while the device sleeps, and skips renewal once the
   * service is stopping or delivery is turned off.
   */
  private void renewWakeLease() {
    if (!stopping && NativeNotifications.enabled(this)
        && NativeNotifications.permission(this))
      wakeLease.renew(SystemClock.elapsedRealtime());
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int id) {
    // The checks run in a fixed order: system push first, then the pause action, then enabled and
    // permission, so a pause intent never brings the service to the foreground.
    if (SystemPush.ready(this)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (intent != null && PAUSE.equals(intent.getAction())) {
      try {
        NativeNotifications.disable(this);
      } catch (Exception failure) {
        stopSelf();
      }
      return START_NOT_STICKY;
    }
    if (!NativeNotifications.enabled(this) || !NativeNotifications.permission(this)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // The channel is created on every start; creating an existing channel ID updates it instead of
    // adding a second one.
    NotificationManager manager = getSystemService(NotificationManager.class);
    NotificationChannel channel = new NotificationChannel(CHANNEL, "Подключение Sailmo", NotificationManager.IMPORTANCE_LOW);
    channel.setShowBadge(false);
    channel.setSound(null, null);
    manager.createNotificationChannel(channel);
    PendingIntent open = PendingIntent.getActivity(this, 74032, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Intent settings = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName())
        .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, CHANNEL);
    // The "hide" action opens the system settings for this channel, letting the user silence the
    // ongoing notice without stopping delivery.
    PendingIntent hide = PendingIntent.getActivity(this, 74034, settings, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notice = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_sailmo_notification)
        .setContentTitle("Sailmo · доставка сообщений и звонков")
        .setContentText("Можно скрыть в настройках канала «Подключение Sailmo».")
        .setContentIntent(open).setOngoing(false).setOnlyAlertOnce(true)
        .addAction(new Notification.Action.Builder(null, "Скрыть уведомление", hide).build()).build();
    // On Android 14 and later a foreground service type must be passed, here special use.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      startForeground(74032, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    else startForeground(74032, notice);
    // Start the delivery connection immediately after declaring the foreground
    // contract.
    renewWakeLease();
    // Dropping the current stream makes the running worker fail its read and reconnect after its
    // backoff with freshly read settings; only the first start creates the worker.
    disconnect();
    if (worker == null) {
      worker = new Thread(this::runConnection, "sailmo-own-notifications");
      worker.start();
    }
    // START_STICKY lets the system restart the service with a null intent, which then passes the
    // enabled and permission checks again.
    return START_STICKY;
  }

  private void disconnect() {
    HttpsURLConnection active = stream;
    if (active != null) active.disconnect();
  }

  @Override
  public void onDestroy() {
    stopping = true;
    if (wakeLease != null) wakeLease.close();
    disconnect();
    if (worker != null) worker.interrupt();
    NativeNotifications.prefs(this).edit().putBoolean("connected", false).apply();
    super.onDestroy();
  }

  /**
   * Compares the values captured when the connection opened against the live ones. Any change of
   * server, account, generation or token makes it false, so the read loop ends and the next
   * attempt uses the new values.
   */
  private boolean current(String server, String account, String generation, String token) throws Exception {
    return !stopping && NativeNotifications.enabled(this) && NativeNotifications.permission(this)
        && server.equals(CompanyServer.current(this))
        && account.equals(NativeNotifications.prefs(this).getString("account", ""))
        && generation.equals(NativeNotifications.prefs(this).getString("generation", ""))
        && token.equals(DeviceSession.read(this));
  }

  /**
   * Backoff starts at 1 second and doubles after each attempt, capped at 30: 1, 2, 4, 8, 16, 30,
   * 30 seconds, each plus 0–500 ms of random jitter. Every successful reconcile resets it to 1.
   */
  private void runConnection() {
    int backoff = 1;
    while (!stopping && NativeNotifications.enabled(this) && NativeNotifications.permission(this)) {
      String server = CompanyServer.current(this);
      String account = NativeNotifications.prefs(this).getString("account", "");
      String generation = NativeNotifications.prefs(this).getString("generation", "");
      try {
        renewWakeLease();
        String token = DeviceSession.read(this);
        // With no device session there is nothing to authenticate, so the loop ends, the wake
        // lease is released and the service stops.
        if (token.isEmpty())
          break;
        diagnosticPhase = "stream_connect";
        stream = (HttpsURLConnection) new URL(CompanyServer.checked(server) + "/v1/notifications/stream").openConnection();
        HttpsURLConnection active = stream;
        // With redirects off, a 3xx answer is not followed and fails the status-200 check below.
        active.setInstanceFollowRedirects(false);
        active.setConnectTimeout(10_000);
        // Reads that receive nothing for 30 seconds throw, which is caught and causes a reconnect,
        // so the server must send heartbeats more often than that.
        active.setReadTimeout(30_000);
        active.setRequestProperty("Authorization", "Bearer " + token);
        active.setRequestProperty("Accept", "text/event-stream");
        int code = active.getResponseCode();
        NativeNotifications.prefs(this).edit().putInt("last_stream_status", code).apply();
        if (code == 401 || code == 403) {
          // The session was rejected: turn delivery off if nothing changed meanwhile.
          if (current(server, account, generation, token)) NativeNotifications.prefs(this).edit().putBoolean("enabled", false).commit();
          break;
        }
        if (code != 200 || !active.getContentType().startsWith("text/event-stream")) throw new IOException("Connection unavailable");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(active.getInputStream(), StandardCharsets.UTF_8))) {
          String line;
          int frame = 0;
          // current() is checked again before every line, so a change of account or token stops
          // reading at the next line.
          while (current(server, account, generation, token) && (line = reader.readLine()) != null) {
            // Line terminators are not counted: two 5,000-character lines in one frame give
            // 10,000, which is more than 8192 and aborts the stream.
            frame += line.length();
            if (frame > 8192) throw new IOException("Invalid hint");
            // SSE frames end at a blank line; a frame larger than 8 KiB drops
            // the whole stream.
            if (line.isEmpty()) frame = 0;
            if (line.startsWith("data:")) {
              // Text after "data:" must be a single JSON object; malformed JSON throws, is
              // recorded below, and leads to a reconnect.
              JSONObject hint = new JSONObject(line.substring(5).trim());
              String type = hint.optString("type");
              // The server signals that the session has expired.
              if ("auth_expired".equals(type))
                throw new IOException("Session expired");
              if ("sync".equals(type)) {
                reconcile(server, account, generation, token);
                backoff = 1;
              }
            } else if (line.startsWith(": heartbeat")) {
              reconcile(server, account, generation, token);
              backoff = 1;
            }
          }
        }
      } catch (Exception failure) {
        // Record the failure's type, site and phase for diagnostics.
        StackTraceElement[] stack = failure.getStackTrace();
        // The site is the top stack frame as class.method:line, or "unknown" when the trace is
        // empty.
        String site = stack.length == 0 ? "unknown" : stack[0].getClassName()
            + "." + stack[0].getMethodName() + ":" + stack[0].getLineNumber();
        NativeNotifications.prefs(this).edit()
            .putString("delivery_error_class", failure.getClass().getSimpleName())
            .putString("delivery_error_site", site)
            .putString("delivery_error_stage", diagnosticPhase)
            .putLong("delivery_error_at", System.currentTimeMillis()).apply();
      } finally {
        // This also runs on the break paths, so the connection is closed and "connected" is
        // cleared however the attempt ended.
        disconnect();
        stream = null;
        NativeNotifications.prefs(this).edit().putBoolean("connected", false).apply();
      }
      // Renewed before sleeping so the device stays awake during the backoff wait.
      renewWakeLease();
      try {
        Thread.sleep(backoff * 1_000L
            + new SecureRandom().nextInt(501));
      } catch (InterruptedException interrupted) {
        // onDestroy interrupts the worker, which ends the loop here without waiting for the
        // backoff to finish.
        break;
      }
      backoff = Math.min(30, backoff * 2);
    }
    // Reached when the loop ends for any reason, including delivery being turned off, so the lease
    // is released and the service stops itself.
    if (wakeLease != null) wakeLease.release();
    stopSelf();
  }

  private void reconcile(String server, String account, String generation, String token) throws Exception {
    diagnosticPhase = "snapshot";
    // The reconciler polls this during its work; an exception while checking counts as stale, so
    // it aborts instead of acting for an outdated session.
    BooleanSupplier stillCurrent = () -> {
      try {
        return current(server, account, generation, token);
      } catch (Exception stale) {
        return false;
      }
    };
    NotificationReconciler.reconcile(this, server, account, generation, token, stillCurrent);
    renewWakeLease();
  }
}
