/*
 * Turns a push message's string map into an immutable record, or returns null when any field is
 * missing, malformed or out of range. parse checks the origin and the expiry window first. It then
 * checks the kind against a fixed list, applies per-kind UUID and emptiness rules, and finally
 * reads the optional sequence number.
 */
package ru.oblebex.messenger;

import java.util.Map;
import java.util.UUID;

final class PushPayload {
  final String kind, chat, call, event, origin;
  final long expires, sequence;

  private PushPayload(
      String kind, String chat, String call, String event, String origin, long expires, long sequence) {
    this.kind = kind;
    this.chat = chat;
    this.call = call;
    this.event = event;
    this.origin = origin;
    this.expires = expires;
    this.sequence = sequence;
  }

  /**
   * Any read or conversion that throws, such as a missing expires_ms or a non-UUID id, lands in
   * the catch and yields null. Example: with nowMillis 1,000, an expiry of 1,000 is already past,
   * and 86,401,001 is more than 24 hours ahead; both are rejected.
   */
  static PushPayload parse(Map<String, String> value, String expectedOrigin, long nowMillis) {
    try {
      String kind = value.get("kind");
      String origin = value.get("origin");
      String chat = value.getOrDefault("chat", "");
      String call = value.getOrDefault("call", "");
      String event = value.get("event");
      long expires = Long.parseLong(value.get("expires_ms"));
      if (!expectedOrigin.equals(origin) || expires <= nowMillis
          || expires > nowMillis + 86_400_000L) return null;
      if (!("call".equals(kind) || "call_end".equals(kind) || "message".equals(kind)
          || "reminder".equals(kind) || "test".equals(kind) || "new_login".equals(kind))) return null;
      // The round trip rejects non-canonical spellings such as upper-case hex, since UUID.toString
      // prints lower case.
      if (!UUID.fromString(event).toString().equals(event)) return null;
      // Only test and new_login may carry an empty or non-UUID chat.
      if (!"test".equals(kind) && !"new_login".equals(kind)
          && !UUID.fromString(chat).toString().equals(chat)) return null;
      // Call kinds need the call id to equal the event id, and must expire within 120,000 ms,
      // tighter than the general limit.
      if (("call".equals(kind) || "call_end".equals(kind)) && (
          !UUID.fromString(call).toString().equals(call)
          || !call.equals(event) || expires > nowMillis + 120_000L)) return null;
      if ("new_login".equals(kind) && (!chat.isEmpty() || !call.isEmpty())) return null;
      // A missing sequence becomes 0.
      long sequence = Long.parseLong(value.getOrDefault("sequence", "0"));
      if (sequence < 0 || sequence > 9_007_199_254_740_991L) return null;
      return new PushPayload(kind, chat, call, event, origin, expires, sequence);
    } catch (Exception ignored) {
      return null;
    }
  }
}
