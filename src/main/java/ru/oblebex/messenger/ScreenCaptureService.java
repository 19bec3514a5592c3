/*
 * Runs as a foreground service that mirrors the screen through MediaProjection into an
 * ImageReader. It publishes the newest frame as a Base64 JPEG in the static frame field, where
 * other code can read it. The start intent carries the projection consent Intent as the "consent"
 * extra. Setup runs in order: notification, foreground start, projection, capture thread, reader,
 * then virtual display; only after that is active set. onDestroy clears the shared statics and
 * releases each resource that was created.
 */
package ru.oblebex.messenger;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;

public final class ScreenCaptureService extends Service {
  /**
   * Written on the capture thread and read elsewhere, hence volatile; it holds an empty string
   * when no frame is available.
   */
  volatile static String frame = "";
  /**
   * active gates publishing frames; pending is cleared here when setup succeeds, when it fails and
   * on destroy.
   */
  volatile static boolean active, pending;
  private MediaProjection projection;
  private VirtualDisplay display;
  private ImageReader reader;
  private HandlerThread thread;
  /**
   * Holds the time of the last encoded frame and is only touched on the capture handler thread.
   */
  private long last;

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or a start while a projection exists stops the service, and onDestroy then
    // tears down any current capture.
    if (intent == null || projection != null) { stopSelf(); return START_NOT_STICKY; }
    try {
      NotificationManager manager = getSystemService(NotificationManager.class);
      manager.createNotificationChannel(new NotificationChannel("screen-share",
        "Демонстрация экрана", NotificationManager.IMPORTANCE_LOW));
      // Request code 53 matches the notification id, and FLAG_IMMUTABLE keeps the stop intent
      // unchangeable.
      PendingIntent stop = PendingIntent.getActivity(this, 53,
        new Intent(this, MainActivity.class).setAction("messenger.stop-screen")
          .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification notification = new Notification.Builder(this, "screen-share")
        .setSmallIcon(android.R.drawable.ic_menu_view)
        .setContentTitle("Демонстрация экрана включена")
        .setContentText("Участники собрания видят ваш экран")
        .setOngoing(true)
        .addAction(new Notification.Action.Builder(null, "Остановить", stop).build()).build();
      // The foreground start comes before getMediaProjection, because recent Android versions
      // require a running media-projection foreground service to obtain a projection.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(53, notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
      else startForeground(53, notification);
      Intent consent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? intent.getParcelableExtra("consent", Intent.class)
        : intent.getParcelableExtra("consent");
      projection = getSystemService(MediaProjectionManager.class)
        .getMediaProjection(Activity.RESULT_OK, consent);
      thread = new HandlerThread("meeting-screen-capture"); thread.start();
      Handler handler = new Handler(thread.getLooper());
      // If the system or the user ends the projection, the service stops itself so onDestroy
      // releases everything.
      projection.registerCallback(new MediaProjection.Callback() {
        @Override public void onStop() { stopSelf(); }
      }, handler);
      DisplayMetrics metrics = getResources().getDisplayMetrics();
      // Scale the longer side down to at most 1280 px, keeping even dimensions.
      float scale = Math.min(1f, 1280f / Math.max(metrics.widthPixels, metrics.heightPixels));
      // For example, a 1080×2400 screen gives a scale of about 0.5333 and a 576×1280 capture; & ~1
      // clears the low bit to keep each side even.
      int width = Math.max(2, ((int) (metrics.widthPixels * scale)) & ~1);
      int height = Math.max(2, ((int) (metrics.heightPixels * scale)) & ~1);
      // Two buffers are enough because acquireLatestImage drops older frames.
      reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
      reader.setOnImageAvailableListener(source -> {
        Image image = null;
        try {
          image = source.acquireLatestImage();
          // Frames arriving within 200 ms of the last encoded one are skipped, giving at most five
          // per second; the finally block still closes them.
          if (image == null || !active || System.currentTimeMillis() - last < 200) return;
          last = System.currentTimeMillis();
          Image.Plane plane = image.getPlanes()[0];
          // Rows can be longer than width times pixelStride. For example, a stride of 2320 with
          // pixelStride 4 and width 576 gives 16 padding bytes, so the bitmap is 580 pixels wide
          // and is cropped next.
          int stride = plane.getRowStride(), padding = stride - plane.getPixelStride() * width;
          Bitmap padded = Bitmap.createBitmap(width + padding / plane.getPixelStride(), height,
            Bitmap.Config.ARGB_8888);
          padded.copyPixelsFromBuffer(plane.getBuffer());
          Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, width, height);
          try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, output);
            // Frames larger than 250000 JPEG bytes are dropped and the previous frame is kept;
            // active is checked again because onDestroy may have run meanwhile.
            if (output.size() <= 250000 && active)
              frame = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
          } finally {
            // createBitmap may return the source itself when no cropping is needed, so the crop is
            // recycled only when it is a distinct object.
            if (bitmap != padded) bitmap.recycle();
            padded.recycle();
          }
        } catch (Exception ignored) {
        } finally { if (image != null) image.close(); }
      }, handler);
      // AUTO_MIRROR copies the default display's content, scaled, onto the reader's surface.
      display = projection.createVirtualDisplay("Messenger meeting", width, height, metrics.densityDpi,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
        reader.getSurface(), null, handler);
      active = true; pending = false;
    } catch (Exception error) {
      // After a failure partway through setup, fields that were already assigned are released in
      // onDestroy.
      pending = false; stopSelf();
    }
    return START_NOT_STICKY;
  }

  @Override public void onDestroy() {
    // Clearing the flags first stops the listener from publishing a new frame during teardown.
    active = false; pending = false; frame = "";
    if (display != null) display.release();
    if (reader != null) reader.close();
    if (projection != null) projection.stop();
    if (thread != null) thread.quitSafely();
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
}
