/*
 * Brings the app's posted notifications in line with a server snapshot. The full reconcile sends
 * the chats it currently shows plus the preview settings, then applies the reply in order: it
 * handles an auth failure, records reads, cancels notifications for unavailable or read chats,
 * refreshes unread counts for events already seen, and posts new ones. Each posted event key is
 * remembered with a local expiry in the "seen" preference. The short overload reads origin,
 * account, generation and token and supplies a current check that each step consults, so a
 * sign-out or account switch stops the run.
 */
package ru.oblebex.messenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationReconciler {
    /**
     * Synchronized so overlapping runs cannot post the same event twice or overwrite each other's
     * seen set; only this overload holds the lock, and the short one enters it by calling here.
     */
    static synchronized void reconcile(Context context, String origin, String account,
             String generation, String token, BooleanSupplier current)
            throws Exception {
        if (!current.getAsBoolean()) return;
        JSONArray watched = new JSONArray();
        Set<String> seen = new HashSet<>();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        StatusBarNotification[] initial = manager.getActiveNotifications();
        // Collects distinct chat ids from the app's tagged notifications, capped at 100, so the
        // server can report which of them are gone or read.
        for (StatusBarNotification posted : initial) {
            if ("messenger-native".equals(posted.getTag())) {
                String chat = posted.getNotification().extras.getString(
                        "messenger.chat",
                        ""
                );
                if (!chat.isEmpty() && seen.add(chat) && watched.length() < 100) {
                    watched.put(chat);
                }
            }
        }
        JSONObject body = new JSONObject().put("watched_chats", watched);
        // Preview flags are sent only when enabled, defaulting to on when never set.
        for (String preview : new String[]{"preview_name", "preview_text"}) {
            if (NativeNotifications.prefs(context).getBoolean(preview, true)) {
                body.put(preview, true);
            }
        }
        PushErasure.HttpResult result = PushErasure.request(
                origin,
                "/v1/notifications/snapshot",
                "POST",
                token,
                body
        );
        // A 422 to a body carrying preview flags is retried once with the chat list alone;
        // body.length() is 1 when no flag was added, and then there is no retry.
        if (result.status == 422 && body.length() > 1) {
            result = PushErasure.request(
                    origin,
                    "/v1/notifications/snapshot",
                    "POST",
                    token,
                    new JSONObject().put("watched_chats", watched)
            );
        }
        NativeNotifications.prefs(context).edit()
                .putInt("last_snapshot_status", result.status)
                .apply();
        // Auth failure disables notifications only if the run is still current, so a token already
        // replaced by a new sign-in does not switch them off.
        if ((result.status == 401 || result.status == 403) && current.getAsBoolean()) {
            NativeNotifications.disable(context);
            return;
        }
        if (result.status != 200) throw new IOException("Snapshot unavailable");
        // A snapshot for an actor other than the expected account is ignored.
        if (!current.getAsBoolean()
                || !account.equals(result.body.getString("actor"))) return;
        NativeNotifications.prefs(context).edit().putBoolean("connected", true).apply();
        JSONArray reads = result.body.getJSONArray("reads");
        NativeNotifications.read(context, new JSONObject()
                .put("user", account)
                .put("reads", reads)
                .toString());
        Set<String> closed = new HashSet<>();
        JSONArray unavailable = result.body.getJSONArray("unavailable_chats");
        for (int index = 0; index < unavailable.length(); index++) {
            closed.add(unavailable.getString(index));
        }
        // Chats whose read entry lacks a true eligible flag count as read; optBoolean treats a
        // missing flag as false.
        Set<String> read = new HashSet<>();
        for (int index = 0; index < reads.length(); index++) {
            if (!reads.getJSONObject(index).optBoolean("eligible")) {
                read.add(reads.getJSONObject(index).getString("chat"));
            }
        }
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if ("messenger-native".equals(posted.getTag())
                    && "message".equals(
                    posted.getNotification().extras.getString("messenger.kind")
            )) {
                Bundle extras = posted.getNotification().extras;
                String chat = extras.getString("messenger.chat");
                // Unavailable chats lose every message notification, secure or not; read chats
                // lose only non-secure ones.
                if (closed.contains(chat)
                        || (!extras.getBoolean("messenger.secure") && read.contains(chat))) {
                    manager.cancel(posted.getTag(), posted.getId());
                }
            }
        }
        JSONArray events = result.body.getJSONArray("events");
        // Remaining lifetime is measured against the server clock and then added to the device
        // clock, so a difference between the two clocks does not shift expiry.
        long serverNow = result.body.getLong("server_time_ms");
        long now = System.currentTimeMillis();
        JSONObject remembered = new JSONObject(
                NativeNotifications.prefs(context).getString("seen", "{}")
        );
        JSONArray previousNames = remembered.names();
        if (previousNames != null) {
            for (int index = 0; index < previousNames.length(); index++) {
                // Entries past their local expiry are dropped; a non-numeric value reads as 0 and
                // is dropped too.
                if (remembered.optLong(previousNames.getString(index)) <= now) {
                    remembered.remove(previousNames.getString(index));
                }
            }
        }
        // Unseen events are posted; already seen ones only get their unread count refreshed.
        StatusBarNotification[] active = manager.getActiveNotifications();
        // Events are keyed by kind and event id, so one event returned in several snapshots is
        // posted once.
        for (int index = 0; index < events.length(); index++) {
            if (!current.getAsBoolean()) return;
            JSONObject event = events.getJSONObject(index);
            String key = event.getString("kind") + ":" + event.getString("event");
            if (remembered.has(key)) {
                // A seen message event can still update its count; the loop uses the notifications
                // active before it began and reposts only where the sequence matches and the
                // number differs, without alerting again.
                if ("message".equals(event.getString("kind")) && event.has("unread_count")) {
                    int exact = NativeNotifications.unreadCount(
                            event.optString("unread_count")
                    );
                    for (StatusBarNotification posted : active) {
                        Notification notification = posted.getNotification();
                        if ("messenger-native".equals(posted.getTag())
                                && "message".equals(
                                notification.extras.getString("messenger.kind")
                        )
                                && account.equals(
                                notification.extras.getString("messenger.account")
                        )
                                && event.getString("chat").equals(
                                notification.extras.getString("messenger.chat")
                        )
                                && event.getLong("sequence")
                                == notification.extras.getLong("messenger.sequence")
                                && notification.number != exact) {
                            manager.notify(
                                    posted.getTag(),
                                    posted.getId(),
                                    Notification.Builder.recoverBuilder(
                                                    context,
                                                    notification
                                            )
                                            .setNumber(exact)
                                            .setOnlyAlertOnce(true)
                                            .build()
                            );
                        }
                    }
                }
                continue;
            }
            // Example: expires_ms 1,000,500,000 with server_time_ms 1,000,000,000 leaves 500,000
            // ms, stored as now plus 500,000. Expired events and those more than 24 hours out
            // (86,400,000 ms) are skipped and not remembered.
            long remaining = event.getLong("expires_ms") - serverNow;
            if (remaining <= 0 || remaining > 86_400_000L) continue;
            Map<String, String> data = new HashMap<>();
            // Every event field is copied as text, so nested values become their JSON text; the
            // fields added next overwrite any of the same name, including expires_ms, which
            // becomes local time.
            for (Iterator<String> fields = event.keys(); fields.hasNext(); ) {
                String field = fields.next();
                data.put(field, String.valueOf(event.get(field)));
            }
            data.put("account", account);
            data.put("generation", generation);
            data.put("origin", origin);
            data.put("expires_ms", Long.toString(now + remaining));
            // Secure message events pass on only user, chat, event and an optional name, not the
            // full field map.
            if (event.optBoolean("secure")
                    && "message".equals(event.getString("kind"))) {
                JSONObject secure = new JSONObject()
                        .put("user", account)
                        .put("chat", event.getString("chat"))
                        .put("event", event.getString("event"));
                if (event.has("preview_name")) {
                    secure.put("preview_name", event.getString("preview_name"));
                }
                NativeNotifications.secureMessage(context, secure);
            } else {
                NativeNotifications.incoming(context, data);
            }
            remembered.put(key, now + remaining);
            // Photos are fetched only for message events that name a sender and while name
            // previews are enabled.
            if ("message".equals(event.getString("kind"))
                    && data.containsKey("preview_sender_id")
                    && NativeNotifications.prefs(context).getBoolean("preview_name", true)) {
                MessageBanner.loadPhoto(context, origin, token, data, current);
            }
        }
        // Caps the set at 256 by removing whichever key names() lists first until it fits.
        while (remembered.length() > 256) {
            JSONArray names = remembered.names();
            remembered.remove(names.getString(0));
        }
        // A run that stopped being current does not save its seen set, leaving the new session's
        // state alone.
        if (!current.getAsBoolean()) return;
        NativeNotifications.prefs(context).edit()
                .putString("seen", remembered.toString())
                .putLong("last_snapshot_ok_at", System.currentTimeMillis())
                .commit();
    }

    static void reconcile(Context context) throws Exception {
        String origin = CompanyServer.current(context);
        String account = NativeNotifications.prefs(context).getString("account", "");
        String generation = NativeNotifications.prefs(context).getString("generation", "");
        String token = DeviceSession.read(context);
        // With no token or account stored there is nothing to fetch, so the run ends quietly.
        if (token.isEmpty() || account.isEmpty()) return;
        reconcile(
                context,
                origin,
                account,
                generation,
                token,
                () -> {
                    // Recomputed on each call, so a change to the enabled flag, permission,
                    // origin, account, generation or token is noticed mid-run; any exception
                    // counts as not current.
                    try {
                        return NativeNotifications.enabled(context)
                                && NativeNotifications.permission(context)
                                && origin.equals(CompanyServer.current(context))
                                && account.equals(
                                        NativeNotifications.prefs(context)
                                                .getString("account", "")
                                )
                                && generation.equals(
                                        NativeNotifications.prefs(context)
                                                .getString("generation", "")
                                )
                                && token.equals(DeviceSession.read(context));
                    } catch (Exception ignored) {
                        return false;
                    }
                }
        );
    }
}
