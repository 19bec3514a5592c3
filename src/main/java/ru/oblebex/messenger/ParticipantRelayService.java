/*
 * Runs a foreground service that hosts a RelayLan node only while the user has consented,
 * notifications are allowed, the device is plugged in and a LAN address exists. The static helpers
 * read and write consent, compute eligibility and build the status JSON, and startWhileVisible
 * starts the service from an activity. Once hosting, a main-thread handler rechecks the conditions
 * every 5 seconds and tears the node down when any of them fails. The static running flag and the
 * active instance let status() and setEnabled see and stop the current instance.
 */
package ru.oblebex.messenger;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParticipantRelayService extends Service {
  private static final String CHANNEL = "participant-relay";
  private static final String START = "ru.sailmo.messenger.START_RELAY";
  private static final String STOP = "ru.sailmo.messenger.STOP_RELAY";
  /**
   * Set only after the node is created and cleared by stopHosting; status() reports it.
   */
  private static volatile boolean running;
  /**
   * Cleared in onDestroy only if it still points to this instance, so a newer instance is not
   * unregistered.
   */
  private static ParticipantRelayService active;
  private RelayLan node;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Stops when eligibility is lost, the node is gone or no longer current, or its transfer session
   * has expired; otherwise it runs again 5 seconds later.
   */
  private final Runnable check = new Runnable() {
    @Override
    public void run() {
      if (!eligible(ParticipantRelayService.this) || node == null || !node.current()
          || node.transferSessionExpired()) {
        stopHosting();
        stopSelf();
        return;
      }
      handler.postDelayed(this, 5_000);
    }
  };

  static boolean enabled(Context context) {
    return RelayConsent.enabled(context.getSharedPreferences("participant-relay-consent", MODE_PRIVATE)
        .getString("state", ""));
  }

  /**
   * On disable, hosting is stopped before the save result is checked, so a failed write still
   * stops the relay and then throws.
   */
  static void setEnabled(Context context, boolean enabled) {
    boolean committed = context.getSharedPreferences("participant-relay-consent", MODE_PRIVATE)
        .edit().putString("state", RelayConsent.encode(enabled)).commit();
    if (!enabled) {
      // Stop a running instance right away, then the service itself.
      if (active != null) active.stopHosting();
      context.stopService(new Intent(context, ParticipantRelayService.class));
    }
    if (!committed) throw new IllegalStateException("Relay preference could not be saved");
  }

  static boolean notificationsAllowed(Context context) {
    // Below Android 13 this always returns false, so the relay is never eligible there and
    // status() reports "unsupported".
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) return false;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
    // A channel that does not exist yet counts as allowed; only an explicit
    // importance-none setting denies.
    return manager.areNotificationsEnabled()
        && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
  }

  static boolean eligible(Context context) {
    if (!enabled(context) || !notificationsAllowed(context)) return false;
    // Registering a null receiver for this sticky broadcast returns the last battery intent
    // without subscribing; EXTRA_PLUGGED of 0 means running on battery.
    Intent battery = context.registerReceiver(null,
        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        && LanDiscovery.lanAddress(context, true) != null;
  }

  static JSONObject status(Context context) throws JSONException {
    boolean enabled = enabled(context);
    boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    // The first matching reason wins: for example enabled, notifications allowed, not running and
    // unplugged gives "power_or_wifi".
    String reason = !supported ? "unsupported"
        : !enabled ? "disabled"
        : !notificationsAllowed(context) ? "notifications"
        : running ? "running"
        : !eligible(context) ? "power_or_wifi" : "ready";
    return new JSONObject().put("supported", supported).put("enabled", enabled)
        .put("running", running).put("reason", reason);
  }

  static void startWhileVisible(Activity activity) {
    if (!eligible(activity)) return;
    try {
      // A failed foreground start throws a RuntimeException, which is dropped so a visible
      // activity is not affected.
      activity.startForegroundService(new Intent(activity, ParticipantRelayService.class)
          .setAction(START));
    } catch (RuntimeException ignored) {}
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Register this instance so setEnabled can stop it directly.
    active = this;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // STOP is handled before the eligibility check, so the notification action works even after
    // conditions have changed.
    if (intent != null && STOP.equals(intent.getAction())) {
      // The notification action withdraws consent, not only the current run.
      try {
        setEnabled(this, false);
      } catch (RuntimeException preferenceUnavailable) {
        // setEnabled already called stopHosting before it threw; calling it again does no more
        // than stop the foreground state again, because the node is already null.
        stopHosting();
      } finally {
        stopSelf();
      }
      return START_NOT_STICKY;
    }
    // A system restart delivers a null intent, which stops the service rather than resuming
    // hosting.
    if (intent == null || !START.equals(intent.getAction()) || !eligible(this)) {
      stopHosting();
      stopSelf();
      return START_NOT_STICKY;
    }
    // A repeated START while a node exists is ignored.
    if (node != null) return START_NOT_STICKY;
    NotificationManager manager = getSystemService(NotificationManager.class);
    NotificationChannel channel = new NotificationChannel(CHANNEL,
        "Передача зашифрованных пакетов", NotificationManager.IMPORTANCE_LOW);
    channel.setSound(null, null);
    channel.enableVibration(false);
    manager.createNotificationChannel(channel);
    Intent stopIntent = new Intent(this, ParticipantRelayService.class).setAction(STOP);
    // Request codes 1 and 2 keep the stop and open pending intents separate.
    PendingIntent stop = PendingIntent.getService(this, 1, stopIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent open = PendingIntent.getActivity(this, 2,
        new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT
            | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle("Sailmo · передача пакетов")
        .setContentText("Wi-Fi · до 10 минут, остановка при простое")
        .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
        .addAction(new Notification.Action.Builder(null, "Остановить", stop).build()).build();
    try {
      // Android 10 and later take the data-sync foreground type, which onTimeout below handles
      // when the system ends the allowed run time.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        startForeground(73, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      else startForeground(73, notification);
      // The node is created only after going foreground; any failure here rolls back through
      // stopHosting.
      node = new RelayLan(this, true);
      running = true;
      handler.postDelayed(check, 5_000);
    } catch (Exception failure) {
      stopHosting();
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTimeout(int startId, int fgsType) {
    stopHosting();
    stopSelf();
  }

  /**
   * Can run repeatedly: it clears running, removes pending checks, closes the node once and
   * removes the notification.
   */
  private void stopHosting() {
    running = false;
    handler.removeCallbacksAndMessages(null);
    if (node != null) {
      node.close();
      node = null;
    }
    stopForeground(STOP_FOREGROUND_REMOVE);
  }

  @Override
  public void onDestroy() {
    stopHosting();
    if (active == this) active = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
