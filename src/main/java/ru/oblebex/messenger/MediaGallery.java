/*
 * Builds JSON pages of device images for a caller. list walks the MediaStore image table newest
 * first and turns each row into a small Base64 JPEG data URI. read returns one image, either as
 * raw GIF bytes or as a JPEG scaled down to 1600 pixels. Both rely on decode to shrink a bitmap
 * and on encode to compress it to JPEG and Base64 text without line breaks. Each bitmap is
 * recycled once it is encoded.
 */
package ru.oblebex.messenger;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediaGallery {
    static JSONObject list(Context context, int offset, int thumbnailSize) throws Exception {
        // The thumbnail side is clamped to 256..768 and the offset to 0..100000, so a requested
        // size of 100 becomes 256 and a negative offset starts at the first row.
        int size = Math.max(256, Math.min(768, thumbnailSize));
        int requestedOffset = Math.max(0, Math.min(100000, offset));
        // The first page is smaller than the following ones.
        int pageSize = requestedOffset == 0 ? 9 : 30;
        JSONArray items = new JSONArray();
        boolean next = false;
        // Rows are ordered by date added and then by id, both descending, so rows that share a
        // date keep a fixed order from page to page.
        try (Cursor cursor = context.getContentResolver().query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME},
            null, null,
            MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC")) {
            if (cursor != null && cursor.moveToPosition(requestedOffset)) {
                int scanned = 0;
                do {
                    // The row after the page's last one is read but not rendered; reaching it only
                    // proves that more rows exist, which sets next. Failed rows still count, so
                    // next is always offset plus page size: offset 0 gives 9, and offset 9 gives
                    // 39.
                    if (scanned++ >= pageSize) {
                        next = true;
                        break;
                    }
                    long id = cursor.getLong(0);
                    Uri uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    // A row whose image cannot be loaded or encoded is left out of items without
                    // ending the page.
                    try {
                        // From API 29 the platform thumbnail loader is used; earlier versions
                        // decode and scale the image here.
                        Bitmap bitmap = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? context.getContentResolver().loadThumbnail(uri, new Size(size, size), null)
                            : decode(context, uri, size);
                        String thumbnail = encode(bitmap, 85);
                        bitmap.recycle();
                        items.put(new JSONObject()
                            .put("id", Long.toString(id))
                            .put("name", cursor.getString(1))
                            .put("thumbnail", "data:image/jpeg;base64," + thumbnail));
                    } catch (Exception ignored) {
                    }
                } while (cursor.moveToNext());
            }
        }
        // next is JSON null when the cursor ran out before a row past the page was reached.
        return new JSONObject().put("items", items)
            .put("next", next ? requestedOffset + pageSize : JSONObject.NULL);
    }

    /**
     * Returns a bitmap whose longer side is at most maximum; images are never scaled up.
     */
    static Bitmap decode(Context context, Uri uri, int maximum) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source source = ImageDecoder.createSource(
                context.getContentResolver(), uri);
            return ImageDecoder.decodeBitmap(source, (decoder, info, ignored) -> {
                int width = info.getSize().getWidth();
                int height = info.getSize().getHeight();
                // A 4000 by 3000 image with maximum 768 gives scale 0.192 and a target of 768 by
                // 576, and each side is kept at least 1. The software allocator keeps the pixels
                // in ordinary memory instead of a hardware bitmap.
                double scale = Math.min(1.0, maximum / (double) Math.max(width, height));
                decoder.setTargetSize(Math.max(1, (int) (width * scale)),
                    Math.max(1, (int) (height * scale)));
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first pass reads only the dimensions and uses up the stream, so the pixels are
        // decoded from a second stream below.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // inSampleSize doubles until the longer side is at most twice maximum. A side of 4000 with
        // maximum 768 goes 4000, 2000, 1000 and stops at 4, so about 1000 by 750 is decoded, and
        // the exact scale below brings it to 768 by 576.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize
            > maximum * 2) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            decoded = BitmapFactory.decodeStream(input, null, options);
        }
        if (decoded == null) throw new IOException();
        float scale = Math.min(1f, maximum / (float) Math.max(
            decoded.getWidth(), decoded.getHeight()));
        // An image already within maximum is returned as decoded. Otherwise the scaled copy
        // replaces the decoded bitmap, which is then recycled.
        if (scale >= 1f) return decoded;
        Bitmap scaled = Bitmap.createScaledBitmap(decoded,
            Math.max(1, (int) (decoded.getWidth() * scale)),
            Math.max(1, (int) (decoded.getHeight() * scale)), true);
        decoded.recycle();
        return scaled;
    }

    static String encode(Bitmap bitmap, int quality) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
            throw new IOException();
        }
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    static JSONObject read(Context context, String id) throws Exception {
        // The id must be 1 to 19 digits; a 19-digit value above Long.MAX_VALUE still fails in
        // parseLong.
        if (!id.matches("[0-9]{1,19}")) {
            throw new IOException();
        }
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            Long.parseLong(id));
        ContentResolver resolver = context.getContentResolver();
        // GIFs are returned byte for byte so their animation survives, while every other type is
        // re-encoded as JPEG.
        if ("image/gif".equalsIgnoreCase(resolver.getType(uri))) {
            try (InputStream input = resolver.openInputStream(uri)) {
                if (input == null) throw new IOException("Не удалось открыть GIF");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The cap is checked before each write, so output never holds more than
                    // 10,485,760 bytes.
                    if (output.size() + read > 10 * 1024 * 1024) {
                        throw new IOException("GIF должен быть до 10 МБ");
                    }
                    output.write(buffer, 0, read);
                }
                if (output.size() == 0) throw new IOException("Пустой GIF");
                return new JSONObject().put("name", "Sailmo-" + id + ".gif")
                    .put("type", "image/gif")
                    .put("data", Base64.encodeToString(output.toByteArray(),
                        Base64.NO_WRAP));
            }
        }
        Bitmap bitmap = decode(context, uri, 1600);
        // finally recycles the bitmap even when encoding throws.
        try {
            return new JSONObject()
                .put("name", "Sailmo-" + id + ".jpg").put("type", "image/jpeg")
                .put("data", encode(bitmap, 85));
        } finally {
            bitmap.recycle();
        }
    }
}
