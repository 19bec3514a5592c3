/*
 * Stores per-id string secrets in private SharedPreferences, encrypted with AES-GCM under an
 * Android Keystore key created on first use. Each entry is named by the Base64 SHA-256 of its id
 * and holds a JSON envelope with "iv" and "data". The id is bound as AAD, so an envelope copied
 * under another entry fails to decrypt. e2ee builds an id from the server origin and user id, then
 * returns the stored secret or creates and stores a random one.
 */
package ru.oblebex.messenger;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class DeviceSecrets {
  private static final String ALIAS = "messenger.device.secrets.v1";

  /**
   * Generates the AES key under the alias on first use, limited to GCM without padding. Later
   * calls load the same key.
   */
  private static SecretKey key() throws Exception {
    final var store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(ALIAS)) {
      final var generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore"
      );
      generator.init(
        new KeyGenParameterSpec.Builder(
          ALIAS,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build()
      );
      generator.generateKey();
    }
    return (SecretKey) store.getKey(ALIAS, null);
  }

  /**
   * Hashing keeps the id out of the preference key and fixes its length. NO_WRAP keeps line breaks
   * out of the key.
   */
  private static String name(String id) throws Exception {
    final var digest = MessageDigest.getInstance("SHA-256").digest(
      id.getBytes(StandardCharsets.UTF_8)
    );
    return Base64.encodeToString(digest, Base64.NO_WRAP);
  }

  synchronized static String read(Context context, String id) throws Exception {
    final var preferences = context.getSharedPreferences(
      ALIAS,
      Context.MODE_PRIVATE
    );
    final var stored = preferences.getString(name(id), null);
    // A missing entry gives "". A corrupt or tampered entry throws instead of being cleared.
    if (stored == null) return "";
    final var envelope = new JSONObject(stored);
    final var cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Uses a 128-bit authentication tag and the IV saved in the envelope.
    cipher.init(
      Cipher.DECRYPT_MODE,
      key(),
      new GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.NO_WRAP))
    );
    cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
    return new String(
      cipher.doFinal(Base64.decode(envelope.getString("data"), Base64.NO_WRAP)),
      StandardCharsets.UTF_8
    );
  }

  synchronized static void write(
    Context context,
    String id,
    String value
  ) throws Exception {
    final var cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, so the provider picks a fresh one that getIV returns afterwards.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    // Must match the AAD in read, or decryption fails its tag check.
    cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
    final var envelope = new JSONObject()
      .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
      .put(
        "data",
        Base64.encodeToString(
          cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)),
          Base64.NO_WRAP
        )
      );
    // commit writes synchronously, and a false result turns into an exception.
    if (
      !context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE)
        .edit()
        .putString(name(id), envelope.toString())
        .commit()
    ) throw new IllegalStateException("Secret storage unavailable");
  }

  synchronized static void remove(Context context, String id) throws Exception {
    if (
      !context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE)
        .edit()
        .remove(name(id))
        .commit()
    ) throw new IllegalStateException("Secret removal unavailable");
  }

  synchronized static String e2ee(Context context, String userId) throws Exception {
    // Only validates the id: a user id that is not a UUID throws IllegalArgumentException.
    UUID.fromString(userId);
    // Personal servers key their secrets under the LEGACY constant, while other servers use their
    // own origin.
    final var origin = CompanyServer.personal(CompanyServer.current(context))
      ? CompanyServer.LEGACY
      : CompanyServer.current(context);
    final var id = "e2ee:" + origin + ":" + userId;
    final var existing = read(context, id);
    if (!existing.isEmpty()) return existing;
    final var bytes = new byte[32];
    // 32 random bytes encode to 43 URL-safe characters without padding.
    new SecureRandom().nextBytes(bytes);
    final var secret = Base64.encodeToString(
      bytes,
      Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING
    );
    write(context, id, secret);
    return secret;
  }
}
