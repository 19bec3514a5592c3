/*
 * Holds a bounded in-memory relay mailbox. Signed requests arrive through exchange, which checks
 * the control envelope, its Ed25519 signature, replay nonces and per-source budgets before
 * dispatching to permit, poll or send. Stored frames, nonces, budgets, acknowledgements and
 * admission grants live in five maps, which importAdmission, exchange and importForwarded first
 * prune against the injected clock. Signatures cover the output of canonical, so signer and
 * verifier must encode JSON identically. Messages leave through poll acknowledgements, forwarded,
 * expiry or close.
 */
package ru.oblebex.messenger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.LongSupplier;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RelayMailbox {
  static final String PROTOCOL = "pro-elhovka.peer-relay/2";
  static final String ADMISSION = "pro-elhovka.relay-admission/1";
  private static final int MAX_BYTES = 8 * 1024 * 1024, MAX_MESSAGES = 128;
  private static final int MAX_SENDER = 8, MAX_RECIPIENT = 32, MAX_BODY = 100_000;
  private static final int MAX_IP = 180, MAX_KEY = 120, MAX_SEND_IP = 128, MAX_PERMIT = 32;
  private static final int MAX_NONCES = 1_024, MAX_SOURCES = 512, MAX_SIGNED = 120_000;
  private static final int MAX_FRAME = 110_000;
  private static final int MAX_ACKS = 1_024, MAX_RECIPIENT_ACKS = 128, MAX_ACK_BATCH = 64;
  private static final int MAX_ADMISSIONS = 512;
  /**
   * MAX_AGE bounds a frame's age and lifetime, WINDOW is how long nonces and budget counters live,
   * and PEER_LIFETIME caps an admission grant's span at 24 hours.
   */
  private static final long MAX_AGE = 60_000, WINDOW = 60_000, PEER_LIFETIME = 24 * 60 * 60_000;
  private static final long MAX_SKEW = 30_000;
  private static final long ACK_LIFETIME = 90_000;
  /**
   * Stored bodies keyed recipient_key:frame id; insertion order decides which message poll hands
   * out first.
   */
  private final LinkedHashMap<String, JSONObject> messages = new LinkedHashMap<>();
  private final Map<String, Long> nonces = new HashMap<>();
  /**
   * Per-source counters as {window end ms, count}.
   */
  private final Map<String, long[]> budgets = new HashMap<>();
  /**
   * Acknowledged recipient_key:id pairs mapped to their expiry, used to drop re-delivered copies.
   */
  private final Map<String, Long> acknowledgements = new HashMap<>();
  /**
   * Admission envelopes keyed recipient_key:sender_key, least recently stored first, so eviction
   * drops the oldest.
   */
  private final LinkedHashMap<String, JSONObject> admissions = new LinkedHashMap<>();
  private boolean closed;
  private final LongSupplier clock;

  RelayMailbox(LongSupplier clock) {
    this.clock = clock;
  }

  RelayMailbox() {
    this(System::currentTimeMillis);
  }

  static String quote(String value) {
    StringBuilder out = new StringBuilder("\"");
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      out.append(switch (c) {
        case '\\' -> "\\\\";
        case '"' -> "\\\"";
        case '\b' -> "\\b";
        case '\f' -> "\\f";
        case '\n' -> "\\n";
        case '\r' -> "\\r";
        case '\t' -> "\\t";
        default -> {
          if (c < 0x20) yield String.format(Locale.ROOT, "\\u%04x", (int) c);
          if (Character.isHighSurrogate(c)) {
            if (i + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(i + 1))) {
              throw new IllegalArgumentException();
            }
            // The valid pair is appended directly and the empty yield adds nothing; ++i skips the
            // low half.
            out.append(c).append(value.charAt(++i));
            yield "";
          }
          if (Character.isLowSurrogate(c)) throw new IllegalArgumentException();
          yield String.valueOf(c);
        }
      });
    }
    return out.append('"').toString();
  }

  static String canonical(Object value) throws JSONException {
    return canonical(value, 0);
  }

  /**
   * Keys are sorted by String order, no whitespace is emitted, integers must lie within ±(2^53−1),
   * and a value more than 16 containers deep throws. Doubles, BigInteger and other types throw, so
   * signed data holds only strings, booleans, nulls, integers, objects and arrays.
   */
  private static String canonical(Object value, int depth) throws JSONException {
    if (depth > 16) throw new IllegalArgumentException();
    if (value == null || value == JSONObject.NULL) return "null";
    if (value instanceof String s) return quote(s);
    if (value instanceof Boolean) return value.toString();
    if (value instanceof Byte || value instanceof Short
        || value instanceof Integer || value instanceof Long) {
      long n = ((Number) value).longValue();
      if (n < -9007199254740991L || n > 9007199254740991L) throw new IllegalArgumentException();
      return Long.toString(n);
    }
    if (value instanceof JSONObject object) {
      TreeSet<String> names = new TreeSet<>();
      for (Iterator<String> it = object.keys(); it.hasNext(); ) names.add(it.next());
      List<String> fields = new ArrayList<>();
      for (String name : names) {
        fields.add(quote(name) + ":" + canonical(object.get(name), depth + 1));
      }
      return "{" + String.join(",", fields) + "}";
    }
    if (value instanceof JSONArray array) {
      List<String> items = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) items.add(canonical(array.get(i), depth + 1));
      return "[" + String.join(",", items) + "]";
    }
    throw new IllegalArgumentException();
  }

  /**
   * Accepts only unpadded standard Base64 of the exact decoded length. The regex rejects '=',
   * URL-safe characters and the empty string, and re-encoding rejects spellings with stray
   * trailing bits, so each byte string has one accepted form: a 32-byte key is 43 characters, a
   * 64-byte signature 86.
   */
  static byte[] decode(String value, int length) {
    if (!value.matches("[A-Za-z0-9+/]+")) throw new IllegalArgumentException();
    byte[] bytes = Base64.getDecoder().decode(value);
    if (bytes.length != length
        || !Base64.getEncoder().withoutPadding().encodeToString(bytes).equals(value)) {
      throw new IllegalArgumentException();
    }
    return bytes;
  }

  /**
   * Only builds and discards a signer; if the Bouncy Castle classes cannot load, the failure
   * surfaces here rather than in verify.
   */
  static void cryptoReady() {
    new Ed25519Signer();
  }

  /**
   * Throws IllegalArgumentException unless key is a valid Ed25519 point and signature verifies
   * over the UTF-8 canonical form of value; success returns nothing, so callers rely on the
   * exception.
   */
  static void verify(String key, String signature, JSONObject value) throws Exception {
    byte[] k = decode(key, 32), bytes = canonical(value).getBytes(StandardCharsets.UTF_8);
    if (!Ed25519.validatePublicKeyFull(k, 0)) throw new IllegalArgumentException();
    Ed25519Signer verifier = new Ed25519Signer();
    verifier.init(false, new Ed25519PublicKeyParameters(k, 0));
    verifier.update(bytes, 0, bytes.length);
    if (!verifier.verifySignature(decode(signature, 64))) throw new IllegalArgumentException();
  }

  /**
   * Each key present must be removed from the allowed set, so an extra key throws, and any name
   * left over means a required field was missing.
   */
  private static void fields(JSONObject value, String... names) {
    Set<String> allowed = new HashSet<>(Arrays.asList(names));
    for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
      if (!allowed.remove(keys.next())) throw new IllegalArgumentException();
    }
    if (!allowed.isEmpty()) throw new IllegalArgumentException();
  }

  /**
   * Only lowercase hyphenated 8-4-4-4-12 hex strings pass; uppercase or non-string ids throw.
   */
  private static String uuid(Object value) {
    if (!(value instanceof String id) || !id.matches(
        "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
      throw new IllegalArgumentException();
    }
    return id;
  }

  /**
   * Accepts only values held as Integer or Long, so a fractional number or numeric string throws.
   */
  private static long integer(JSONObject value, String key) throws JSONException {
    Object item = value.get(key);
    if (!(item instanceof Integer) && !(item instanceof Long)) throw new IllegalArgumentException();
    return ((Number) item).longValue();
  }

  /**
   * The grant must be signed by its own recipient key; a null sender or recipient skips that
   * match. created may be at most 30 s ahead, and the grant must be unexpired, end after it starts
   * and span at most 24 h: created = now with expires = now + 86_400_000 passes, one millisecond
   * more fails.
   */
  private static JSONObject admission(JSONObject value, String sender, String recipient,
      long now) throws Exception {
    fields(value, "grant", "signature");
    JSONObject grant = value.getJSONObject("grant");
    fields(grant, "protocol", "sender_key", "recipient_key", "created_ms", "expires_ms");
    String recipientKey = grant.getString("recipient_key"), senderKey = grant.getString("sender_key");
    decode(recipientKey, 32);
    decode(senderKey, 32);
    long created = integer(grant, "created_ms"), expires = integer(grant, "expires_ms");
    if (!ADMISSION.equals(grant.getString("protocol"))
        || sender != null && !sender.equals(senderKey)
        || recipient != null && !recipient.equals(recipientKey) || created > now + MAX_SKEW
        || expires <= now || expires <= created || expires - created > PEER_LIFETIME) {
      throw new IllegalArgumentException();
    }
    // Signature is checked last, after the cheaper field and time checks.
    verify(recipientKey, value.getString("signature"), grant);
    return grant;
  }

  /**
   * Uses the wall clock, not a mailbox's injected clock.
   */
  static void checkAdmission(JSONObject value, String sender, String recipient) throws Exception {
    admission(value, sender, recipient, System.currentTimeMillis());
  }

  private void rememberAdmission(JSONObject value, String sender, String recipient, long now)
      throws Exception {
    JSONObject grant = admission(value, sender, recipient, now);
    String key = grant.getString("recipient_key") + ":" + grant.getString("sender_key");
    // Removing first moves a refreshed pair to the end of insertion order; the copy is reparsed
    // from text so later changes to value do not reach it, and past 512 entries the least recently
    // stored is evicted.
    admissions.remove(key);
    admissions.put(key, new JSONObject(value.toString()));
    while (admissions.size() > MAX_ADMISSIONS) {
      admissions.remove(admissions.keySet().iterator().next());
    }
  }

  synchronized void importAdmission(JSONObject value, String sender, String recipient)
      throws Exception {
    if (closed) throw new IllegalStateException("Mailbox closed");
    long now = clock.getAsLong();
    prune(now);
    rememberAdmission(value, sender, recipient, now);
  }

  /**
   * The window is fixed when key first appears and the count only resets when prune drops it. The
   * increment precedes the check, so a refused call still counts: with limit 180 the 181st call
   * throws. New keys are refused once 512 are tracked, a cap shared by every prefix.
   */
  private void budget(String key, long now, int limit) {
    long[] item = budgets.get(key);
    if (item == null) {
      if (budgets.size() >= MAX_SOURCES) throw new IllegalArgumentException();
      budgets.put(key, item = new long[]{now + WINDOW, 0});
    }
    if (++item[1] > limit) throw new IllegalArgumentException();
  }

  /**
   * Handles one request {control, signature, payload}; control names the action and the caller's
   * key and commits to the payload by its SHA-256 hex. Any failed check throws.
   */
  synchronized JSONObject exchange(JSONObject request, String address) throws Exception {
    if (closed) throw new IllegalStateException("Mailbox closed");
    long now = clock.getAsLong();
    prune(now);
    // Charged before any parsing, so malformed requests still use the address's budget.
    budget("ip:" + address, now, MAX_IP);
    fields(request, "control", "signature", "payload");
    JSONObject control = request.getJSONObject("control");
    fields(control, "protocol", "id", "created_ms", "action", "key", "payload_hash");
    if (!(request.get("payload") instanceof String)) throw new IllegalArgumentException();
    String key = control.getString("key"), id = uuid(control.get("id"));
    String action = control.getString("action"), payload = request.getString("payload");
    long created = integer(control, "created_ms");
    // created must lie within 30 s of now either way, and the payload may be at most 120_000 UTF-8
    // bytes.
    if (!PROTOCOL.equals(control.getString("protocol")) || created < now - MAX_SKEW
        || created > now + MAX_SKEW
        || payload.getBytes(StandardCharsets.UTF_8).length > MAX_SIGNED) {
      throw new IllegalArgumentException();
    }
    byte[] sum = MessageDigest.getInstance("SHA-256")
        .digest(payload.getBytes(StandardCharsets.UTF_8));
    StringBuilder hex = new StringBuilder();
    // Two lowercase hex digits per byte, so payload_hash must be 64 lowercase characters.
    for (byte b : sum) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    if (!hex.toString().equals(control.getString("payload_hash"))) throw new IllegalArgumentException();
    verify(key, request.getString("signature"), control);
    // Charged only after the signature verifies, so only requests signed by key count against it.
    budget("key:" + key, now, MAX_KEY);
    String nonce = key + ":" + id;
    // A repeated key:id is refused while its nonce is held, 60 s from first use; with 1024 held,
    // every new request is refused until some expire.
    if (nonces.containsKey(nonce) || nonces.size() >= MAX_NONCES) throw new IllegalArgumentException();
    nonces.put(nonce, now + WINDOW);
    LanFrames.checkDepth(payload.getBytes(StandardCharsets.UTF_8));
    JSONObject body = new JSONObject(payload);
    // permit: the caller is the sender asking whether recipient_key granted it admission; it gets
    // a copy of the stored envelope or JSON null.
    if ("permit".equals(action)) {
      fields(body, "recipient_key");
      String recipient = body.getString("recipient_key");
      decode(recipient, 32);
      JSONObject granted = admissions.get(recipient + ":" + key);
      return new JSONObject().put("admission", granted == null ? JSONObject.NULL
          : new JSONObject(granted.toString()));
    }
    // poll: the caller is a recipient that acknowledges delivered ids, re-presents an admission it
    // signed, and receives at most one waiting message.
    if ("poll".equals(action)) {
      fields(body, "ack", "admission");
      JSONArray acknowledged = body.getJSONArray("ack");
      if (acknowledged.length() > MAX_ACK_BATCH) throw new IllegalArgumentException();
      // A set, so an id repeated in one batch counts once.
      Set<String> batch = new HashSet<>();
      for (int i = 0; i < acknowledged.length(); i++) {
        batch.add(key + ":" + uuid(acknowledged.get(i)));
      }
      int newAcks = 0, recipientAcks = 0;
      // Both caps are checked before anything changes: at most 1024 acknowledgements overall and
      // 128 per recipient, counting only ids not already held.
      for (String item : acknowledgements.keySet()) if (item.startsWith(key + ":")) recipientAcks++;
      for (String item : batch) if (!acknowledgements.containsKey(item)) newAcks++;
      if (acknowledgements.size() + newAcks > MAX_ACKS
          || recipientAcks + newAcks > MAX_RECIPIENT_ACKS) {
        throw new IllegalArgumentException();
      }
      JSONObject offered = body.getJSONObject("admission");
      // The offered grant must name the caller as recipient; admission-ip is charged only for a
      // pair not yet stored, so refreshing a known grant costs nothing.
      JSONObject offeredGrant = admission(offered, null, key, now);
      if (!admissions.containsKey(key + ":" + offeredGrant.getString("sender_key"))) {
        budget("admission-ip:" + address, now, MAX_PERMIT);
      }
      rememberAdmission(offered, null, key, now);
      // Acknowledged ids are held 90 s so storeFrame silently drops a resent copy.
      for (String item : batch) {
        messages.remove(item);
        acknowledgements.put(item, now + ACK_LIFETIME);
      }
      JSONArray items = new JSONArray();
      // Returns only the first waiting message for this recipient in insertion order, so a queue
      // drains one per poll.
      for (Map.Entry<String, JSONObject> item : messages.entrySet()) {
        if (item.getKey().startsWith(key + ":")) {
          items.put(item.getValue());
          break;
        }
      }
      return new JSONObject().put("items", items);
    }
    if (!"send".equals(action)) throw new IllegalArgumentException();
    storeFrame(body, key, null, now, address);
    return new JSONObject().put("accepted", true);
  }

  /**
   * Drops entries whose expiry is at or before now; messages and admissions read it from their
   * JSON, the others from the map value or window end.
   */
  private void prune(long now) {
    messages.values().removeIf(item -> item.optJSONObject("frame").optLong("expires_ms") <= now);
    nonces.values().removeIf(expires -> expires <= now);
    budgets.values().removeIf(item -> item[0] <= now);
    acknowledgements.values().removeIf(expires -> expires <= now);
    admissions.values().removeIf(item -> item.optJSONObject("grant").optLong("expires_ms") <= now);
  }

  /**
   * The frame must be for recipient but may come from any sender, and no address budget is
   * charged.
   */
  synchronized void importForwarded(JSONObject value, String recipient) throws Exception {
    if (closed) throw new IllegalStateException("Mailbox closed");
    long now = clock.getAsLong();
    prune(now);
    storeFrame(value, null, recipient, now, null);
  }

  /**
   * Removes a stored message only when value matches it exactly in canonical form; a closed
   * mailbox ignores the call, and nothing is pruned here.
   */
  synchronized void forwarded(JSONObject value) throws Exception {
    if (closed) return;
    JSONObject frame = value.getJSONObject("frame");
    String key = frame.getString("recipient_key") + ":" + frame.getString("id");
    JSONObject sent = messages.get(key);
    if (sent != null && canonical(sent).equals(canonical(value))) messages.remove(key);
  }

  /**
   * Party and frame ids must be UUIDs, created lies within the last 60 s or up to 30 s ahead,
   * lifetime is at most 60 s, body at most 100_000 bytes and canonical frame at most 110_000; the
   * admission must bind this sender to this recipient, and the sender must have signed the frame.
   */
  private void storeFrame(JSONObject body, String expectedSender, String expectedRecipient,
      long now, String address) throws Exception {
    fields(body, "frame", "signature", "admission");
    JSONObject frame = body.getJSONObject("frame");
    fields(frame, "protocol", "id", "chat", "sender_id", "sender_device_id", "sender_key",
        "recipient_id", "recipient_device_id", "recipient_key", "created_ms",
        "expires_ms", "body");
    String key = frame.getString("sender_key");
    if ((expectedSender != null && !expectedSender.equals(key))
        || expectedRecipient != null && !expectedRecipient.equals(
        frame.getString("recipient_key"))) {
      throw new IllegalArgumentException();
    }
    for (String name : new String[]{"id", "chat", "sender_id", "sender_device_id",
        "recipient_id", "recipient_device_id"}) uuid(frame.get(name));
    long created = integer(frame, "created_ms"), expires = integer(frame, "expires_ms");
    if (!(frame.get("body") instanceof String) || !PROTOCOL.equals(frame.getString("protocol"))
        || created < now - MAX_AGE || created > now + MAX_SKEW || expires <= now
        || expires <= created || expires - created > MAX_AGE
        || frame.getString("body").getBytes(StandardCharsets.UTF_8).length > MAX_BODY
        || canonical(frame).getBytes(StandardCharsets.UTF_8).length > MAX_FRAME) {
      throw new IllegalArgumentException();
    }
    String recipient = frame.getString("recipient_key");
    decode(recipient, 32);
    admission(body.getJSONObject("admission"), key, recipient, now);
    verify(key, body.getString("signature"), frame);
    String messageKey = recipient + ":" + frame.getString("id");
    JSONObject previous = messages.get(messageKey);
    // Same id again: an identical body is a no-op, a different one is refused.
    if (previous != null) {
      if (!canonical(previous).equals(canonical(body))) throw new IllegalArgumentException();
      return;
    }
    // Acknowledged ids are dropped without error and before the send budget is charged.
    if (acknowledgements.containsKey(messageKey)) return;
    if (address != null) budget("send-ip:" + address, now, MAX_SEND_IP);
    // Only body text counts toward the 8 MiB total, which includes the new body.
    long bytes = frame.getString("body").getBytes(StandardCharsets.UTF_8).length;
    for (JSONObject item : messages.values()) {
      bytes += item.getJSONObject("frame").getString("body").getBytes(StandardCharsets.UTF_8).length;
    }
    if (bytes > MAX_BYTES) throw new IllegalArgumentException();
    // Fewer than 8 from this sender and 32 in all may already wait for this recipient, and fewer
    // than 128 overall; a sender with 8 queued for one recipient is refused a ninth.
    int recipientCount = 0, senderCount = 0;
    for (Map.Entry<String, JSONObject> item : messages.entrySet()) {
      if (item.getKey().startsWith(recipient + ":")) {
        recipientCount++;
        if (key.equals(item.getValue().getJSONObject("frame").getString("sender_key"))) {
          senderCount++;
        }
      }
    }
    if (senderCount >= MAX_SENDER || recipientCount >= MAX_RECIPIENT
        || messages.size() >= MAX_MESSAGES) {
      throw new IllegalArgumentException();
    }
    // Stores a reparsed copy, independent of the caller's object.
    messages.put(messageKey, new JSONObject(body.toString()));
  }

  /**
   * Afterwards exchange and both imports throw IllegalStateException and forwarded does nothing.
   */
  synchronized void close() {
    closed = true;
    messages.clear();
    nonces.clear();
    budgets.clear();
    acknowledgements.clear();
    admissions.clear();
  }
}
