/*
 * Asks Play's in-app update service for the current state. checkReleaseNotice hands an available
 * build to ReleaseNotice.show; state gives the page the phase from PlayUpdateState.
 */
package ru.oblebex.messenger;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Queries the Play update info once per call and answers through a callback, so callers never
 * block. checkReleaseNotice shows a notice only when an update is available; state turns the info
 * into the page's JSON, using the idle state when the query fails.
 */
final class PlayUpdates {
  static void checkReleaseNotice(Context context, Runnable done) {
    AppUpdateManagerFactory.create(context).getAppUpdateInfo()
        .addOnSuccessListener(info -> {
          if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            // The notice is given the available version code.
            ReleaseNotice.show(context, info.availableVersionCode());
          }
          // done runs after a successful query whether or not an update was found, and the failure
          // listener runs it too.
          done.run();
        })
        .addOnFailureListener(error -> done.run());
  }

  static void state(Context context, Consumer<JSONObject> done) {
    // A failed query answers with PlayUpdateState.idle(), so the caller still gets a value.
    AppUpdateManagerFactory.create(context).getAppUpdateInfo()
        .addOnSuccessListener(info -> done.accept(PlayUpdateState.from(info.updateAvailability(),
            info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE), info.installStatus(),
            info.bytesDownloaded(), info.totalBytesToDownload(), false)))
        .addOnFailureListener(error -> done.accept(PlayUpdateState.idle()));
  }
}
