/*
 * Keeps one encrypted session token per server, in a preferences file named by
 * CompanyServer.sessionKey, using AES-GCM with an Android Keystore key. For non-personal servers
 * the origin is added as AAD, so a token decrypts only while that same origin is current. read
 * returns "" when nothing is stored and wipes the entry on any decryption failure.
 */
package ru.oblebex.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class DeviceSession {
  private static final String KEY = "messenger.device.session";

  private static SecretKey key() throws Exception {
    final var store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(KEY)) {
      final var generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore"
      );
      generator.init(
        new KeyGenParameterSpec.Builder(
          KEY,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build()
      );
      generator.generateKey();
    }
    return (SecretKey) store.getKey(KEY, null);
  }

  synchronized static void write(Context context, String value) throws Exception {
    // Length is checked in chars, not bytes, and must be 20 to 512.
    if (value.length() < 20 || value.length() > 512) throw new IllegalArgumentException();
    final var cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    // This AAD rule must match the one in read.
    if (!CompanyServer.personal(CompanyServer.current(context))) {
      cipher.updateAAD(CompanyServer.current(context).getBytes(StandardCharsets.UTF_8));
    }
    final var data = Base64.encodeToString(
      cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)),
      Base64.NO_WRAP
    );
    // data and iv go in one commit, so they stay paired.
    if (
      !context.getSharedPreferences(
        CompanyServer.sessionKey(context),
        Context.MODE_PRIVATE
      )
        .edit()
        .putString("data", data)
        .putString(
          "iv",
          Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
        )
        .commit()
    ) throw new IllegalStateException();
  }

  synchronized static String read(Context context) throws Exception {
    final var preferences = context.getSharedPreferences(
      CompanyServer.sessionKey(context),
      Context.MODE_PRIVATE
    );
    if (!preferences.contains("data")) return "";
    try {
      final var cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
        Cipher.DECRYPT_MODE,
        key(),
        new GCMParameterSpec(
          128,
          Base64.decode(preferences.getString("iv", ""), Base64.NO_WRAP)
        )
      );
      if (!CompanyServer.personal(CompanyServer.current(context))) {
        cipher.updateAAD(CompanyServer.current(context).getBytes(StandardCharsets.UTF_8));
      }
      return new String(
        cipher.doFinal(
          Base64.decode(preferences.getString("data", ""), Base64.NO_WRAP)
        ),
        StandardCharsets.UTF_8
      );
    } catch (Exception ignored) {
      clear(context);
      return "";
    }
  }

  /**
   * Clears only the current server's file, and the commit result is not checked.
   */
  synchronized static void clear(Context context) {
    context.getSharedPreferences(
      CompanyServer.sessionKey(context),
      Context.MODE_PRIVATE
    )
      .edit()
      .clear()
      .commit();
  }
}
