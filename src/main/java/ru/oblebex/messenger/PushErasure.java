/*
 * Erases the push registrations that an older install left behind, and holds the small HTTPS
 * helper the push code shares. begin wipes the legacy SDK state on the primary route and queues
 * the route's registration for revocation; resume sends each queued revocation and keeps the
 * ones the server refuses or that fail, so a later resume retries them. status counts what is
 * still queued.
 */
package ru.oblebex.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class PushErasure {
  private static final String PREFS = "messenger.push.erasure";

  /** Status code and JSON body of one request; an empty or non-object body reads as {}. */
  static final class HttpResult {
    final int status;
    final JSONObject body;

    HttpResult(int status, JSONObject body) {
      this.status = status;
      this.body = body;
    }
  }

  static HttpResult request(String origin, String path, String method, String token, JSONObject body)
      throws Exception {
    // Same rules as the other server calls: checked origin, no redirects, short timeouts.
    HttpsURLConnection c = (HttpsURLConnection) new URL(CompanyServer.checked(origin) + path).openConnection();
    c.setConnectTimeout(5000); c.setReadTimeout(5000); c.setInstanceFollowRedirects(false);
    c.setRequestMethod(method);
    if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
    try {
      if (body != null) {
        c.setRequestProperty("Content-Type", "application/json"); c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      }
      int status = c.getResponseCode();
      InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      if (in != null) try (InputStream stream = in) { stream.transferTo(text); }
      JSONObject value;
      try { value = new JSONObject(text.toString("UTF-8")); } catch (Exception notJson) { value = new JSONObject(); }
      return new HttpResult(status, value);
    } finally {
      c.disconnect();
    }
  }

  static synchronized void begin(Context c, String route, String account, String id, String revoke,
      boolean primary) throws Exception {
    if (primary) {
      // The SDK state of the old install is local: it is wiped on the first route only.
      LegacyPushSdk.suspend(c);
      LegacyPushSdk.delete(c, "erase", deleted -> { });
      c.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit().clear().commit();
      String[] files = c.getFilesDir().list();
      if (files != null) for (String name : files) {
        if (name.startsWith("PersistedInstallation.") && name.endsWith(".json")) new java.io.File(c.getFilesDir(), name).delete();
      }
    }
    // A route without a stored registration has nothing to revoke.
    if (!id.isEmpty() && !revoke.isEmpty()) {
      JSONArray queued = queued(c);
      queued.put(new JSONObject().put("route", route).put("account", account).put("id", id).put("revoke", revoke));
      save(c, queued);
    }
    resume(c);
  }

  static synchronized void resume(Context c) throws Exception {
    JSONArray queued = queued(c), left = new JSONArray();
    for (int i = 0; i < queued.length(); i++) {
      JSONObject one = queued.getJSONObject(i);
      int status;
      try {
        status = request(one.getString("route"), "/v1/native-push/revoke", "POST", "",
            new JSONObject().put("account", one.getString("account")).put("id", one.getString("id"))
                .put("revoke", one.getString("revoke"))).status;
      } catch (Exception unreachable) {
        status = 0;
      }
      if (status >= 200 && status < 300) {
        // Revoked: the secrets of that route and account are no longer needed.
        DeviceSecrets.remove(c, "push-id:" + one.getString("route") + ":" + one.getString("account"));
        DeviceSecrets.remove(c, "push-revoke:" + one.getString("route") + ":" + one.getString("account"));
      } else {
        left.put(one.put("status", status));
      }
    }
    save(c, left);
  }

  static synchronized int status(Context c) throws Exception {
    return queued(c).length();
  }

  private static JSONArray queued(Context c) throws Exception {
    return new JSONArray(c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("queued", "[]"));
  }

  private static void save(Context c, JSONArray queued) {
    SharedPreferences.Editor edit = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
    if (!edit.putString("queued", queued.toString()).commit()) throw new IllegalStateException("Cleanup state unavailable");
  }
}
