/*
 * Stand-in for Play Core's update manager (not served here; this machine has no Play store). It
 * answers "no update available" unless setUpdateAvailable names a newer build.
 */
package com.google.android.play.core.appupdate;

import com.google.android.play.core.tasks.Task;

public final class AppUpdateManager {
  private static volatile int available;

  public static void setUpdateAvailable(int versionCode) { available = versionCode; }

  public Task<AppUpdateInfo> getAppUpdateInfo() { return new Task<>(new AppUpdateInfo(available), null); }
}
