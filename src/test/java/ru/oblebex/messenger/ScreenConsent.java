package ru.oblebex.messenger;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.RemoteException;

/**
 * Host part: the system's screen-capture consent, which Robolectric lacks. Its answer carries a
 * projection that MediaProjectionManager hands to the app; stopping it tells the app's callback, as
 * the system does when the user ends the sharing.
 */
class ScreenConsent extends IMediaProjection.Stub {
  private IMediaProjectionCallback callback;
  private boolean valid = true;

  /** The consent screen's OK answer. */
  static Intent granted() {
    Bundle extras = new Bundle();
    extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new ScreenConsent());
    return new Intent().putExtras(extras);
  }

  @Override public void start(IMediaProjectionCallback callback) { this.callback = callback; }
  @Override public void stop() throws RemoteException {
    if (valid && callback != null) callback.onStop();
    valid = false;
  }
  @Override public boolean canProjectAudio() { return false; }
  @Override public boolean canProjectVideo() { return true; }
  @Override public boolean canProjectSecureVideo() { return false; }
  @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
  @Override public void registerCallback(IMediaProjectionCallback callback) { this.callback = callback; }
  @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
  @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
  @Override public int getTaskId() { return -1; }
  @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
  @Override public void setTaskId(int task) { }
  @Override public boolean isValid() { return valid; }
  @Override public void notifyVirtualDisplayCreated(int display) { }
}
