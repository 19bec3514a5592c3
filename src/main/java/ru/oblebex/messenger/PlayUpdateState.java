/*
 * Maps Play in-app update availability and install status to small JSON objects whose "phase" is
 * idle, available, downloading or ready. from() chooses the phase, install() handles a download
 * already in progress, and progress() and ready() add a "percent" value. Each builder wraps the
 * checked JSONException, which put only throws for a null key or a non-finite number, in an
 * IllegalStateException.
 */
package ru.oblebex.messenger;

import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.json.JSONObject;

final class PlayUpdateState {
  private static JSONObject phase(String value) {
    try {
      return new JSONObject().put("phase", value);
    } catch (Exception unreachable) {
      throw new IllegalStateException(unreachable);
    }
  }

  static JSONObject idle() {
    return phase("idle");
  }

  static JSONObject ready() {
    JSONObject value = phase("ready");
    try {
      return value.put("percent", 100).put("installLabel",
          "Обновление загружено. Перезапустить Sailmo");
    } catch (Exception unreachable) {
      throw new IllegalStateException(unreachable);
    }
  }

  static JSONObject progress(long done, long total) {
    // For example done=50 and total=200 gives 25.0; a total of 0 or less gives 0, a negative done
    // is clamped to 0, and done greater than total gives 100.
    double percent = total > 0
        ? Math.max(0, Math.min(100, Math.max(0L, done) * 100d / total)) : 0d;
    try {
      return phase("downloading").put("percent", percent);
    } catch (Exception unreachable) {
      throw new IllegalStateException(unreachable);
    }
  }

  static JSONObject install(int status, long done, long total) {
    if (status == InstallStatus.DOWNLOADED) return ready();
    if (status == InstallStatus.DOWNLOADING || status == InstallStatus.PENDING
        || status == InstallStatus.INSTALLING)
      return progress(done, total);
    return idle();
  }

  static JSONObject from(int availability, boolean flexibleAllowed, int status, long done,
      long total, boolean requestedNow) {
    // An install already underway takes precedence over availability; PENDING and INSTALLING are
    // shown as downloading progress.
    if (status == InstallStatus.DOWNLOADED || status == InstallStatus.DOWNLOADING
        || status == InstallStatus.PENDING || status == InstallStatus.INSTALLING)
      return install(status, done, total);
    // A just-requested update with no status yet shows downloading at 0 percent.
    if (requestedNow) return progress(0, 0);
    return availability == UpdateAvailability.UPDATE_AVAILABLE && flexibleAllowed
        ? phase("available") : idle();
  }
}
