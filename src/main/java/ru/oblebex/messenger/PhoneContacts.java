/*
 * Queries phone data rows sorted by display name and returns a JSON object with "items" (name and
 * phone pairs) and a "truncated" flag.
 */
package ru.oblebex.messenger;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Reads device contact phone numbers, deduplicated by their digits and capped.
final class PhoneContacts {
  static JSONObject read(Context context) throws Exception {
    JSONArray items = new JSONArray();
    Set<String> seen = new HashSet<>();
    boolean truncated = false;
    try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
      int scanned = 0;
      while (cursor != null && cursor.moveToNext()) {
        // Scanning stops after 10,000 rows or 1,500 kept entries, and the result is then marked
        // truncated.
        if (++scanned > 10_000 || items.length() >= 1_500) {
          truncated = true;
          break;
        }
        String number = cursor.getString(1), name = cursor.getString(0);
        if (number == null || number.length() > 64) continue;
        // Entries are deduplicated by digits only, so "+1 555-010-0123" and "15550100123" count as
        // one; entries with fewer than 7 digits are skipped. Names are cut to 120 characters, and
        // the first spelling of the number is kept.
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.length() < 7 || !seen.add(digits)) continue;
        items.put(new JSONObject().put("name", name == null ? "" : name.substring(0, Math.min(120, name.length())))
            .put("phone", number));
      }
    }
    return new JSONObject().put("items", items).put("truncated", truncated);
  }
}
