/*
 * Builds Android intents for choosing images or videos from an HTML-style accept list. On API 33
 * and above, choose uses the system photo picker; below that it falls back to the document picker,
 * and content reuses that intent with GET_CONTENT. mime derives the MIME type from the accept
 * string.
 */
package ru.oblebex.messenger;

import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;

final class ScopedPhotoPicker {
  /**
   * Returns true only if every comma-separated entry starts with image/ or video/; "image/png,"
   * fails on its empty last entry.
   */
  static boolean visual(String accept) {
    if (accept == null || accept.trim().isEmpty()) return false;
    for (String type : accept.split(",")) {
      String value = type.trim();
      if (!value.startsWith("image/") && !value.startsWith("video/")) return false;
    }
    return true;
  }

  static Intent document(String accept, boolean multiple) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
    mime(intent, accept, true);
    return intent;
  }

  static Intent choose(int version, String accept, boolean multiple) {
    if (version < Build.VERSION_CODES.TIRAMISU) return document(accept, multiple);
    Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // With any set to false, a mixed image and video accept list leaves the photo picker intent
    // with no type.
    mime(intent, accept, false);
    if (multiple) {
      intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,
        Math.min(10, MediaStore.getPickImagesMaxLimit()));
    }
    return intent;
  }

  // Same as the document picker, but through GET_CONTENT.
  static Intent content(String accept, boolean multiple) {
    Intent intent = document(accept, multiple);
    intent.setAction(Intent.ACTION_GET_CONTENT);
    return intent;
  }

  private static void mime(Intent intent, String accept, boolean any) {
    boolean image = accept.contains("image/");
    boolean video = accept.contains("video/");
    if (image && video) {
      if (any) intent.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES,
        new String[] { "image/*", "video/*" });
    } else intent.setType(video ? "video/*" : "image/*");
  }
}
