/*
 * Returns a per-account random password kept encrypted on the device, handing it out only after
 * the signed-in session is shown to belong to that account. secret first binds the current server
 * origin and session token to an account id, asking the server's /v1/me once per binding and
 * caching the answer. It then decrypts the stored password for the origin and account pair with
 * one AES-GCM key held in the Android keystore, or creates, encrypts and stores a new one on first
 * use.
 */
package ru.oblebex.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

final class MeshVault {
    /**
     * Synchronized so two callers cannot both miss the cached owner or the stored password and
     * race to write different values for the same scope.
     */
    static synchronized String secret(Context context, String account) throws Exception {
        // Any account that is not a UUID is rejected with IllegalArgumentException before any
        // lookup or network call.
        UUID.fromString(account);
        String token = DeviceSession.read(context);
        String origin = CompanyServer.current(context);
        if (token.isEmpty()) throw new IllegalStateException();
        // The cache key hashes origin and token together, so a new token or a different server
        // needs a fresh check, and the token itself is not used as a key.
        String digest = "binding:" + android.util.Base64.encodeToString(
                MessageDigest.getInstance("SHA-256")
                        .digest((origin + "|" + token).getBytes(StandardCharsets.UTF_8)),
                android.util.Base64.NO_WRAP
        );
        SharedPreferences owners = context.getSharedPreferences("sailmo.normal.vault-owners", Context.MODE_PRIVATE);
        String owner = owners.getString(digest, null);
        if (owner == null) {
            HttpURLConnection me = (HttpURLConnection) new URL(origin + "/v1/me").openConnection();
            try {
                me.setInstanceFollowRedirects(false);
                me.setConnectTimeout(4000);
                me.setReadTimeout(4000);
                me.setRequestProperty("Authorization", "Bearer " + token);
                // Redirects are not followed, so a 3xx also lands here and fails.
                if (me.getResponseCode() != 200) throw new IllegalStateException("Account verification unavailable");
                byte[] profile;
                try (InputStream input = me.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The loop reads at most 16385 bytes, one past the limit, which is enough to
                    // tell an oversize body apart. For a 20000-byte body, eight 2048-byte reads
                    // reach 16384, the next asks for 1 byte, the size becomes 16385 and the check
                    // below throws.
                    byte[] buffer = new byte[2048];
                    int read;
                    while (out.size() <= 16384 && (read = input.read(buffer, 0, Math.min(buffer.length, 16385 - out.size()))) != -1) out.write(buffer, 0, read);
                    profile = out.toByteArray();
                }
                if (profile.length > 16384) throw new IllegalStateException();
                owner = new JSONObject(new String(profile, StandardCharsets.UTF_8)).getString("id");
                // Token and origin are read again because the session may have changed while the
                // request was in flight, and caching the answer under the old digest would then
                // bind the wrong session.
                if (!account.equals(owner) || !token.equals(DeviceSession.read(context)) || !origin.equals(CompanyServer.current(context))) {
                    throw new IllegalStateException("Account mismatch");
                }
                // commit is synchronous, so a failed write surfaces as an exception here.
                if (!owners.edit().putString(digest, owner).commit()) throw new IllegalStateException();
            } finally {
                me.disconnect();
            }
        }
        // Also rejects a cached owner that differs from the requested account.
        if (!account.equals(owner)) throw new IllegalStateException("Account mismatch");
        String scope = CompanyServer.current(context) + "|" + account;
        String alias = "sailmo.normal.vault";
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // One key under a fixed alias serves every scope and is created only the first time.
        if (!keyStore.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        SecretKey key = (SecretKey) keyStore.getKey(alias, null);
        SharedPreferences vaults = context.getSharedPreferences("sailmo.normal.vaults", Context.MODE_PRIVATE);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (vaults.contains(scope)) {
            JSONObject saved = new JSONObject(vaults.getString(scope, ""));
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128,
                    android.util.Base64.decode(saved.getString("iv"), android.util.Base64.NO_WRAP)));
            // The scope is bound as associated data, so a blob copied under another origin or
            // account fails the GCM tag check in doFinal.
            cipher.updateAAD(scope.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(android.util.Base64.decode(
                    saved.getString("data"), android.util.Base64.NO_WRAP)), StandardCharsets.UTF_8);
        }
        // 32 random bytes become a 44-character Base64 password, which is what gets encrypted and
        // returned.
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        String password = android.util.Base64.encodeToString(secret, android.util.Base64.NO_WRAP);
        // No IV is passed, so the provider chooses a fresh one, and getIV below reads it back for
        // storage.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(scope.getBytes(StandardCharsets.UTF_8));
        String data = android.util.Base64.encodeToString(cipher.doFinal(
                password.getBytes(StandardCharsets.UTF_8)), android.util.Base64.NO_WRAP);
        String iv = android.util.Base64.encodeToString(cipher.getIV(), android.util.Base64.NO_WRAP);
        if (!vaults.edit().putString(scope, new JSONObject().put("iv", iv).put("data", data).toString()).commit()) {
            throw new IllegalStateException();
        }
        return password;
    }
}
