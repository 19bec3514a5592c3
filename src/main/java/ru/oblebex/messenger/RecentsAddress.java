/*
 * Maps chats to and from pseudo e-mail addresses in the reserved .invalid domain. forChat derives
 * an opaque address from a hash of the owner device id and the chat id. resolve accepts either a
 * canonical UUID address or such a hashed address. It confirms the hashed form by looking up the
 * chat and recomputing the hash.
 */
package ru.oblebex.messenger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

final class RecentsAddress {
  interface Lookup { String get(String address); }

  static String forChat(String ownerDeviceId, String chatId) {
    try {
      // Only the first 10 digest bytes are kept, each written as two lower-case hex digits, giving
      // 20 digits.
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(
          (ownerDeviceId + "|" + chatId).getBytes(StandardCharsets.UTF_8));
      StringBuilder value = new StringBuilder("Sailmo@");
      for (int index = 0; index < 10; index++) {
        value.append(Character.forDigit((digest[index] & 0xff) >>> 4, 16));
        value.append(Character.forDigit(digest[index] & 0x0f, 16));
      }
      return value.append(".invalid").toString();
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException(error);
    }
  }

  static String resolve(String ownerDeviceId, String recipient, Lookup directChatId) {
    // Matching is case-insensitive; the hashed form is rebuilt with its capitalised prefix because
    // forChat produces that exact spelling.
    String value = recipient.toLowerCase(Locale.ROOT);
    if (value.endsWith("@sailmo.invalid")) {
      String candidate = value.substring(0, value.indexOf('@'));
      // A local part that is not a UUID makes fromString throw IllegalArgumentException, ending
      // like an unknown address.
      if ((UUID.fromString(candidate) + "@sailmo.invalid").equals(value)) {
        return candidate;
      }
    }
    if (value.matches("sailmo@[0-9a-f]{20}[.]invalid")) {
      String requested = "Sailmo" + value.substring(6);
      String chatId = directChatId.get(requested);
      // Accepted only when recomputing forChat for the returned chat id reproduces the requested
      // address.
      if (chatId != null && forChat(ownerDeviceId, chatId).equals(requested)) {
        return chatId;
      }
    }
    throw new IllegalArgumentException("Unknown Sailmo address");
  }
}
