/*
 * Keeps a foreground service running while capture leases hold microphone or camera use, and
 * answers each lease request through a caller callback. acquire stores the reply in pending and
 * starts the service with the lease id and mask. onStartCommand checks runtime permissions,
 * records the lease, posts the notification and completes the reply. A 4-second main-looper
 * timeout fails any reply still pending and restores the mask the lease had before. The static
 * fields are shared between the static entry points and the running instance, so release, reduce
 * and stop act on that instance's leases, and the service stops once the combined mask is zero.
 */
package ru.oblebex.messenger;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class CaptureForegroundService extends Service {
  private static final String CHANNEL = "sailmo.active-capture";
  private static final String LEASE = "lease";
  private static final String MASK = "mask";
  /**
   * Set in onCreate; onDestroy clears it only if no newer instance has replaced it.
   */
  private static CaptureForegroundService active;
  /**
   * Replies waiting for onStartCommand, keyed by lease id, with at most 8 entries. complete
   * removes an entry before invoking it, so each reply runs at most once.
   */
  private static final Map<String, Consumer<Boolean>> pending =
    new HashMap<>();
  /**
   * Runs when stop is called with notify, or when the service is destroyed while leases remain.
   */
  private static Runnable stopped;
  private final CaptureLeases leases = new CaptureLeases();

  static void listener(Runnable listener) {
    stopped = listener;
  }

  static void acquire(
    Activity context,
    String id,
    int mask,
    Consumer<Boolean> reply
  ) {
    // The id must be a canonical UUID string and the mask must be 1 to 3, so it asks for audio,
    // video or both. For example, 0 and 4 are rejected. A request is also refused when 8 replies
    // are outstanding or this id already has one, or when a permission it needs is missing, since
    // a service started for the foreground must not stop before entering it.
    if (!CaptureLeases.valid(id)
      || mask < CaptureLeases.AUDIO
      || mask > (CaptureLeases.AUDIO | CaptureLeases.VIDEO)
      || pending.size() >= 8
      || pending.containsKey(id)
      || (mask & CaptureLeases.AUDIO) != 0 && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED
      || (mask & CaptureLeases.VIDEO) != 0 && context.checkSelfPermission(Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {
      reply.accept(false);
      return;
    }
    // Snapshot of this lease's mask before the request, or 0 if the service is not running or the
    // id is new. The timeout restores it.
    final var previous = active == null ? 0 : active.leases.get(id);
    pending.put(id, reply);
    // If the platform refuses to start the service, the reply fails at once and no timeout is
    // scheduled.
    try {
      context.startForegroundService(
        new Intent(context, CaptureForegroundService.class)
          .putExtra(LEASE, id)
          .putExtra(MASK, mask)
      );
    } catch (RuntimeException ignored) {
      complete(id, false);
      return;
    }
    // Roll back the lease if the service has not confirmed it in time.
    new Handler(Looper.getMainLooper()).postDelayed(
      () -> {
        if (pending.containsKey(id)) {
          complete(id, false);
          // By this point complete has already removed the reply, so release only drops the lease
          // and may stop the service.
          if (previous == 0) release(context, id);
          else if (active != null) {
            active.leases.add(id, previous);
            try {
              active.notice();
            } catch (RuntimeException ignored) {}
          }
        }
      },
      4000
    );
  }

  private static void complete(String id, boolean success) {
    final var reply = pending.remove(id);
    if (reply != null) reply.accept(success);
  }

  /**
   * The pending reply is failed first, so a later start intent for this id finds nothing pending
   * and adds no lease. When no lease is left, the service stops without the listener. Otherwise
   * the notification is refreshed, and if that throws, the service stops with the listener.
   */
  static void release(Context context, String id) {
    complete(id, false);
    if (active == null) return;
    active.leases.remove(id);
    if (active.leases.mask() == 0) stop(context, false);
    else try {
      active.notice();
    } catch (RuntimeException ignored) {
      stop(context, true);
    }
  }

  /**
   * CaptureLeases.reduce throws IllegalArgumentException for an unknown id or a mask that is not a
   * subset. Nothing here catches it. A mask of 0 drops the lease.
   */
  static void reduce(Context context, String id, int mask) {
    if (active == null) return;
    active.leases.reduce(id, mask);
    if (active.leases.mask() == 0) stop(context, false);
    else try {
      active.notice();
    } catch (RuntimeException ignored) {
      stop(context, true);
    }
  }

  static void stop(Context context, boolean notify) {
    LockedCallSession.stopCurrent();
    // Keys are copied to an array because complete removes entries from the map during the loop.
    for (final var id : pending.keySet().toArray(new String[0]))
      complete(id, false);
    if (active != null) {
      // Leases are cleared before stopSelf, so onDestroy sees no lease and does not run the
      // listener a second time.
      active.leases.clear();
      active.stopForeground(STOP_FOREGROUND_REMOVE);
      active.stopSelf();
    }
    // Also stops a service whose onCreate has not run yet, when active is still null.
    context.stopService(new Intent(context, CaptureForegroundService.class));
    if (notify && stopped != null) stopped.run();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    active = this;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent arrives when the system restarts the service; it holds nothing then, so it
    // stops.
    if (intent == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // This action comes from the notification's stop button.
    if ("messenger.stop-capture".equals(intent.getAction())) {
      stop(this, true);
      return START_NOT_STICKY;
    }
    final var id = intent.getStringExtra(LEASE);
    final var mask = intent.getIntExtra(MASK, 0);
    // The request already timed out, was released or was stopped, so its mask is ignored. The
    // service stops only if it holds no other lease.
    if (!pending.containsKey(id)) {
      if (leases.mask() == 0) stopSelf();
      return START_NOT_STICKY;
    }
    final var previous = leases.get(id);
    try {
      // A missing permission throws SecurityException, and the catch below handles it like any
      // other failure.
      if (
        (mask & CaptureLeases.AUDIO) != 0 && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
          != PackageManager.PERMISSION_GRANTED
      )
        throw new SecurityException();
      if (
        (mask & CaptureLeases.VIDEO) != 0 && checkSelfPermission(Manifest.permission.CAMERA)
          != PackageManager.PERMISSION_GRANTED
      )
        throw new SecurityException();
      // add replaces the mask instead of merging it: a lease at 3 asked again with 1 becomes 1.
      leases.add(id, mask);
      notice();
      complete(id, true);
    } catch (RuntimeException ignored) {
      // Restores the lease as it was before this request and fails the reply. A failed refresh of
      // the notification ends everything with the listener.
      if (previous == 0) leases.remove(id);
      else leases.add(id, previous);
      complete(id, false);
      if (leases.mask() == 0) stopSelf();
      else try {
        notice();
      } catch (RuntimeException failure) {
        stop(this, true);
      }
    }
    return START_NOT_STICKY;
  }

  /**
   * Rebuilds the notification and re-enters the foreground from the current combined mask, so it
   * must run after every lease change. Request codes 74 and 75 differ, so the stop and open
   * PendingIntents do not overwrite each other. Tapping the notification opens the call screen
   * when LockedCallSession has a current session, otherwise the main activity.
   */
  private void notice() {
    final var audio = (leases.mask() & CaptureLeases.AUDIO) != 0;
    final var video = (leases.mask() & CaptureLeases.VIDEO) != 0;
    getSystemService(NotificationManager.class)
      .createNotificationChannel(
        new NotificationChannel(
          CHANNEL,
          "Активный микрофон и камера",
          NotificationManager.IMPORTANCE_LOW
        )
      );
    final var stop =
      new Intent(this, CaptureForegroundService.class)
        .setAction("messenger.stop-capture");
    final var stopIntent = PendingIntent.getService(
      this,
      74,
      stop,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    final var open = LockedCallSession.current() != null
      ? LockedCallSession.callIntent(this)
      : new Intent(this, MainActivity.class).addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
      );
    final var openIntent = PendingIntent.getActivity(
      this,
      75,
      open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    final var notification =
      new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_sailmo_notification)
        .setContentTitle(
          "Sailmo · " + (audio && video
            ? "микрофон и камера"
            : audio
            ? "микрофон"
            : "камера")
        )
        .setContentText("Звонок или запись продолжается")
        .setContentIntent(openIntent)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .addAction(
          new Notification.Action.Builder(null, "Остановить", stopIntent)
            .build()
        )
        .build();
    // On API 30 and later the type follows the mask; for example, audio only gives the microphone
    // type and both give camera and microphone.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      startForeground(
        74,
        notification,
        (video ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0)
          | (audio ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0)
      );
    } else startForeground(74, notification);
  }

  @Override
  public void onDestroy() {
    // This is true only when leases remain, meaning destruction did not go through stop, which
    // clears them first.
    final var hadLease = leases.mask() != 0;
    leases.clear();
    if (active == this) active = null;
    stopForeground(STOP_FOREGROUND_REMOVE);
    if (hadLease) LockedCallSession.stopCurrent();
    if (hadLease && stopped != null) stopped.run();
    super.onDestroy();
  }
}
