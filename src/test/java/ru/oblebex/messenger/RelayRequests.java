/*
 * Builds signed relay requests from Ed25519 keys derived from names, so "sender" and "recipient"
 * have the same keys in every run. A request wraps a payload in a control object that the caller
 * signs and that binds the payload by its SHA-256. A send payload is a frame signed by the sender
 * that carries the recipient's admission grant, and a poll payload carries that grant alone.
 */
package ru.oblebex.messenger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test helper: signed peer-relay requests as the page makes them, for keys derived from a name.
 * Run as a program it prints a bridge call for Start: `relayExchange` with a send from "sender"
 * to "recipient" (argument send BODY) or a poll by "recipient" (argument poll).
 */
final class RelayRequests {
  /**
   * One day in milliseconds: 24 × 60 × 60,000 = 86,400,000.
   */
  static final long DAY = 24 * 60 * 60_000L;

  static Ed25519PrivateKeyParameters key(String name) throws Exception {
    // SHA-256 yields exactly the 32-byte seed an Ed25519 private key takes, so the same name
    // always gives the same key pair.
    return new Ed25519PrivateKeyParameters(MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8)), 0);
  }

  static String key(Ed25519PrivateKeyParameters key) {
    // A 32-byte public key encodes to 43 Base64 characters without padding.
    return Base64.getEncoder().withoutPadding().encodeToString(key.generatePublicKey().getEncoded());
  }

  static String sign(Ed25519PrivateKeyParameters key, JSONObject value) throws Exception {
    // The bytes signed are RelayMailbox.canonical's rendering of the value, not toString, so a
    // verifier must rebuild that same text.
    byte[] bytes = RelayMailbox.canonical(value).getBytes(StandardCharsets.UTF_8);
    Ed25519Signer signer = new Ed25519Signer();
    signer.init(true, key);
    signer.update(bytes, 0, bytes.length);
    return Base64.getEncoder().withoutPadding().encodeToString(signer.generateSignature());
  }

  /** The recipient's signed grant admitting the sender for a day. */
  static JSONObject admission(Ed25519PrivateKeyParameters sender, Ed25519PrivateKeyParameters recipient, long now) throws Exception {
    // The grant is signed by the recipient, not the sender, and runs from now to now + DAY.
    JSONObject grant = new JSONObject().put("protocol", RelayMailbox.ADMISSION).put("sender_key", key(sender))
        .put("recipient_key", key(recipient)).put("created_ms", now).put("expires_ms", now + DAY);
    return new JSONObject().put("grant", grant).put("signature", sign(recipient, grant));
  }

  static JSONObject frame(Ed25519PrivateKeyParameters sender, Ed25519PrivateKeyParameters recipient, String body, long now) throws Exception {
    // Chat, account and device ids come from nameUUIDFromBytes of single bytes, so they stay the
    // same across runs. Only the frame id is random, and the frame expires 60,000 ms after now.
    JSONObject frame = new JSONObject().put("protocol", RelayMailbox.PROTOCOL).put("id", UUID.randomUUID().toString())
        .put("chat", UUID.nameUUIDFromBytes(new byte[] {1}).toString()).put("sender_id", UUID.nameUUIDFromBytes(new byte[] {2}).toString())
        .put("sender_device_id", UUID.nameUUIDFromBytes(new byte[] {3}).toString()).put("sender_key", key(sender))
        .put("recipient_id", UUID.nameUUIDFromBytes(new byte[] {4}).toString()).put("recipient_device_id", UUID.nameUUIDFromBytes(new byte[] {5}).toString())
        .put("recipient_key", key(recipient)).put("created_ms", now).put("expires_ms", now + 60_000).put("body", body);
    // The sender signs the frame, and the recipient's admission travels beside it.
    return new JSONObject().put("frame", frame).put("signature", sign(sender, frame)).put("admission", admission(sender, recipient, now));
  }

  /** A request {control, signature, payload} by caller, with payload as its signed JSON text. */
  static JSONObject request(Ed25519PrivateKeyParameters caller, String action, JSONObject payload, long now) throws Exception {
    String text = payload.toString();
    StringBuilder hash = new StringBuilder();
    // b & 255 widens a byte such as -1 to 255, printed as ff, giving 64 lowercase hex digits.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hash.append(String.format("%02x", b & 255));
    JSONObject control = new JSONObject().put("protocol", RelayMailbox.PROTOCOL).put("id", UUID.randomUUID().toString())
        .put("created_ms", now).put("action", action).put("key", key(caller)).put("payload_hash", hash.toString());
    // The payload travels as the very text that was hashed, so payload_hash matches those exact
    // bytes.
    return new JSONObject().put("control", control).put("signature", sign(caller, control)).put("payload", text);
  }

  static JSONObject send(String body, long now) throws Exception {
    return request(key("sender"), "send", frame(key("sender"), key("recipient"), body, now), now);
  }

  static JSONObject poll(long now) throws Exception {
    // A poll acknowledges nothing (empty ack) and presents the same grant admitting the sender.
    return request(key("recipient"), "poll", new JSONObject().put("ack", new JSONArray())
        .put("admission", admission(key("sender"), key("recipient"), now)), now);
  }

  public static void main(String[] args) throws Exception {
    long now = System.currentTimeMillis();
    // Any first argument other than send makes a poll, and send takes its body from the second
    // argument. The request is printed inside a one-element JSON array.
    System.out.println("relayExchange " + new JSONArray().put(args[0].equals("send") ? send(args[1], now) : poll(now)));
  }
}
