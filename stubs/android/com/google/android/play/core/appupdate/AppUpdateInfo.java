/* Stand-in for Play Core's update info (not served here): what the app reads of it. */
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdateInfo {
  private final int availableVersionCode;

  AppUpdateInfo(int availableVersionCode) {
    this.availableVersionCode = availableVersionCode;
  }

  public int updateAvailability() {
    return availableVersionCode > 0 ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
  }

  public int availableVersionCode() { return availableVersionCode; }

  /**
   * Ignores type, unlike Play Core, which decides per type: allowed whenever availableVersionCode
   * is positive.
   */
  public boolean isUpdateTypeAllowed(int type) { return availableVersionCode > 0; }

  public int installStatus() { return InstallStatus.UNKNOWN; }

  public long bytesDownloaded() { return 0; }

  public long totalBytesToDownload() { return 0; }
}
