/*
 * Turns a file chooser's activity result into an array of picked URIs, or null. It reads ClipData
 * first and falls back to the single data URI.
 */
package ru.oblebex.messenger;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.LinkedHashSet;

/** Converts an activity result into a unique URI array only after any pick succeeds. */
final class FileChooserResult {
  static Uri[] parse(int resultCode, Intent data, boolean multiple) {
    // A cancelled or empty result gives null.
    if (resultCode != Activity.RESULT_OK || data == null) return null;
    // A LinkedHashSet drops duplicate URIs and keeps pick order.
    final var uris = new LinkedHashSet<Uri>();
    final var clip = data.getClipData();
    if (clip != null) {
      for (var index = 0; index < clip.getItemCount(); index++) {
        final var uri = clip.getItemAt(index).getUri();
        if (uri != null) uris.add(uri);
        // In single mode the loop stops after the first non-null URI.
        if (!multiple && !uris.isEmpty()) break;
      }
    }
    if (uris.isEmpty() && data.getData() != null) uris.add(data.getData());
    // Returns null instead of an empty array when nothing usable was picked.
    return uris.isEmpty() ? null : uris.toArray(new Uri[0]);
  }
}
