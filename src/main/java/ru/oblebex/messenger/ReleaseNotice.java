/*
 * Runs a persisted periodic job that calls PlayUpdates.checkReleaseNotice, and posts an update
 * notification through show only for a build above both this one and the last one recorded in
 * private preferences. The same ID serves as job id, notification id and PendingIntent request
 * code.
 */
package ru.oblebex.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class ReleaseNotice extends JobService {
  private static final String CHANNEL = "sailmo.updates.v1";
  private static final int ID = 418_902;

  static void schedule(Context context) {
    try {
      JobScheduler scheduler = context.getSystemService(JobScheduler.class);
      // Scheduling only when none is pending keeps an existing period; the interval is 21_600_000
      // ms, six hours, on any network, surviving reboot.
      if (scheduler.getPendingJob(ID) == null) {
        scheduler.schedule(new JobInfo.Builder(ID, new ComponentName(context, ReleaseNotice.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
            .setPeriodic(21_600_000).build());
      }
      // No build newer than this one has been announced, so any shown notice is stale.
      if (context.getSharedPreferences("sailmo.updates.v1", MODE_PRIVATE).getInt("build", 0)
          <= BuildConfig.VERSION_CODE) {
        context.getSystemService(NotificationManager.class).cancel(ID);
      }
    } catch (RuntimeException ignored) {
      // Scheduling failures are ignored.
    }
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    try {
      // Returning true keeps the job running until the callback calls jobFinished without
      // reschedule; a RuntimeException ends it at once.
      PlayUpdates.checkReleaseNotice(getApplicationContext(), () -> jobFinished(params, false));
      return true;
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // Returning false asks for no retry when the system stops the job.
    return false;
  }

  static synchronized void show(Context context, int build) {
    try {
      SharedPreferences prefs = context.getSharedPreferences("sailmo.updates.v1", MODE_PRIVATE);
      // The static lock keeps this check and the later record together, so concurrent calls in one
      // process post a build once.
      if (build <= BuildConfig.VERSION_CODE || build <= prefs.getInt("build", 0)) return;
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      if (!manager.areNotificationsEnabled()) return;
      manager.createNotificationChannel(new NotificationChannel(CHANNEL,
          "Обновления Sailmo", NotificationManager.IMPORTANCE_DEFAULT));
      // Recreating an existing channel keeps the user's importance, so a channel turned off stays
      // off.
      if (manager.getNotificationChannel(CHANNEL).getImportance()
          == NotificationManager.IMPORTANCE_NONE) {
        return;
      }
      Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      if (launch == null) return;
      int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
      PendingIntent pending = PendingIntent.getActivity(context, ID, launch, flags);
      manager.notify(ID, new Notification.Builder(context, CHANNEL)
          .setSmallIcon(R.drawable.ic_sailmo_notification)
          .setContentTitle("Доступна новая версия Sailmo")
          .setContentText("Откройте Sailmo и нажмите стрелку обновления в списке чатов.")
          .setVisibility(Notification.VISIBILITY_PUBLIC)
          .setAutoCancel(true).setContentIntent(pending).build());
      // Recorded only after posting, so a suppressed or failed attempt leaves the build eligible
      // later.
      prefs.edit().putInt("build", build).apply();
    } catch (RuntimeException ignored) {
      // Notification failures are ignored.
    }
  }
}
