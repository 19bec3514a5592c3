/* Stand-in for Play Core's update manager factory (not served here). */
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
  public static AppUpdateManager create(Context context) { return new AppUpdateManager(); }
}
