/*
 * Fills in message notifications and later upgrades them with a sender or group photo. apply sets
 * title, text and a 96-pixel round icon from the push data, drawing either an embedded photo or a
 * coloured initial, with every shown field passed through clean. loadPhoto queues a download on a
 * small background pool, rechecks under the NativeNotifications class lock that the run is still
 * current and name previews are on, and reposts each matching active notification with the photo.
 */
package ru.oblebex.messenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import java.io.DataInputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

final class MessageBanner {
    /**
     * With one core thread and a bounded queue, tasks queue first; a second thread starts only
     * once all 8 slots are full, and anything beyond that is dropped without error, so a burst of
     * pushes can skip photos.
     */
    private static final Executor photos = new ThreadPoolExecutor(
            1,
            2,
            15,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8),
            new ThreadPoolExecutor.DiscardPolicy()
    );

    static String clean(String value) {
        return value == null
                ? ""
                : value.replaceAll("[\\p{Cc}\\u202a-\\u202e\\u2066-\\u2069]+", " ").trim();
    }

    static void apply(
            Notification.Builder builder,
            Map<String, String> data,
            boolean names,
            boolean text
    ) {
        // names and text are the caller's preview switches; a disabled field becomes empty and
        // falls through to the fallbacks below.
        String sender = names ? clean(data.get("preview_name")) : "";
        String chatName = names ? clean(data.get("preview_chat")) : "";
        // The chat name wins as title. With both switches on, chat "Team", sender "Ann" and text
        // "hi" give title "Team" and body "Ann: hi"; without a chat name the title is "Ann" and
        // the body "hi".
        String title = chatName.isEmpty() ? sender : chatName;
        String body = text ? clean(data.get("preview_text")) : "";
        if (body.isEmpty()) body = "Новое сообщение";
        if (!chatName.isEmpty() && !sender.isEmpty()) body = sender + ": " + body;
        builder.setContentTitle(title.isEmpty() ? "Sailmo" : title)
                .setContentText(body);
        // Guarded because icon takes the first code point of the title and would throw on an empty
        // string.
        if (!title.isEmpty()) builder.setLargeIcon(icon(title, data.get("preview_avatar")));
    }

    static void loadPhoto(
            Context context,
            String origin,
            String token,
            Map<String, String> data,
            BooleanSupplier current
    ) {
        photos.execute(() -> {
            HttpsURLConnection connection = null;
            try {
                if (!current.getAsBoolean()) return;
                // Malformed ids throw into the catch below; toString yields the canonical
                // lower-case form used in the path and the later comparison.
                String chat = UUID.fromString(data.get("chat")).toString();
                String sender = UUID.fromString(data.get("preview_sender_id")).toString();
                // A preview_chat key marks a group message, whose avatar is the group's; otherwise
                // the sender's profile photo is fetched.
                String path = data.containsKey("preview_chat")
                        ? "/v1/chats/" + chat + "/group/avatar"
                        : "/v1/profiles/" + sender + "/avatar";
                // The cast lets only an HTTPS origin proceed; a plain HTTP connection fails it and
                // the photo is skipped.
                connection = (HttpsURLConnection) new URL(origin + path).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                if (connection.getResponseCode() != 200
                        || !"image/jpeg".equals(connection.getContentType())) return;
                int length = connection.getContentLength();
                // An unknown length of -1 or anything over 1,500,000 bytes is refused, so the
                // buffer is sized exactly and readFully fills it or throws.
                if (length <= 0 || length > 1_500_000) return;
                byte[] jpeg = new byte[length];
                try (DataInputStream input =
                             new DataInputStream(connection.getInputStream())) {
                    input.readFully(jpeg);
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
                if (bounds.outWidth < 1 || bounds.outHeight < 1) return;
                bounds.inJustDecodeBounds = false;
                // Doubles inSampleSize until the longer side divided by it is at most 192. A 1000
                // by 800 JPEG goes 1000, 500, 250, 125 and decodes at sample size 8; the unset
                // default 0 counts as 1.
                while (Math.max(bounds.outWidth, bounds.outHeight)
                        / Math.max(1, bounds.inSampleSize) > 192) {
                    bounds.inSampleSize = Math.max(1, bounds.inSampleSize) * 2;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
                if (bitmap == null) return;
                NotificationManager manager =
                        context.getSystemService(NotificationManager.class);
                synchronized (NativeNotifications.class) {
                    if (!current.getAsBoolean()
                            || !NativeNotifications.prefs(context).getBoolean("preview_name", true)) return;
                    for (StatusBarNotification posted : manager.getActiveNotifications()) {
                        Notification notification = posted.getNotification();
                        // Matches only the same chat, account and message sequence and skips
                        // secure notifications; a missing account or sequence in data throws and
                        // the photo is dropped.
                        if ("messenger-native".equals(posted.getTag())
                                && "message".equals(
                                notification.extras.getString("messenger.kind")
                        )
                                && chat.equals(notification.extras.getString("messenger.chat"))
                                && !notification.extras.getBoolean("messenger.secure")
                                && data.get("account").equals(
                                notification.extras.getString("messenger.account")
                        )
                                && Long.parseLong(data.get("sequence"))
                                == notification.extras.getLong("messenger.sequence")) {
                            // recoverBuilder keeps the posted content and only swaps the large
                            // icon; setOnlyAlertOnce stops the repost from alerting again.
                            manager.notify(
                                    posted.getTag(),
                                    posted.getId(),
                                    Notification.Builder.recoverBuilder(context, notification)
                                            .setLargeIcon(
                                                    Bitmap.createScaledBitmap(
                                                            bitmap,
                                                            96,
                                                            96,
                                                            true
                                                    )
                                            )
                                            .setOnlyAlertOnce(true)
                                            .build()
                            );
                        }
                    }
                }
            } catch (Exception ignored) {
                // A photo that cannot be loaded is skipped.
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Always returns a 96 by 96 bitmap: a circular crop of the embedded photo when it decodes to
     * exactly 96 by 96, otherwise a filled circle with the title's first letter.
     */
    private static Bitmap icon(String title, String encoded) {
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Base64 longer than 24,000 characters is not decoded; bad Base64 throws
        // IllegalArgumentException and reaches the fallback.
        if (encoded != null && encoded.length() <= 24_000) {
            try {
                byte[] jpeg = Base64.decode(encoded, Base64.DEFAULT);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
                if (bounds.outWidth == 96 && bounds.outHeight == 96) {
                    Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                    if (photo != null) {
                        paint.setShader(new BitmapShader(
                                photo,
                                Shader.TileMode.CLAMP,
                                Shader.TileMode.CLAMP
                        ));
                        canvas.drawCircle(48, 48, 48, paint);
                        return bitmap;
                    }
                }
            } catch (IllegalArgumentException ignored) {
                // Falls back to the drawn initial below.
            }
        }
        paint.setColor(0xFF357BB4);
        canvas.drawCircle(48, 48, 48, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(40);
        // offsetByCodePoints takes a whole code point, so a surrogate pair such as an emoji is not
        // split.
        String initial = title.substring(
                0,
                title.offsetByCodePoints(0, 1)
        ).toUpperCase(Locale.ROOT);
        // ascent is negative, so subtracting half of ascent plus descent lowers the baseline to
        // centre the glyph on 48; ascent -37 and descent 10 give 61.5.
        canvas.drawText(
                initial,
                48,
                48 - (paint.ascent() + paint.descent()) / 2,
                paint
        );
        return bitmap;
    }
}
