/*
 * Turns a meeting schedule into alarms that post a notification shortly before each meeting. sync
 * validates a schedule, stores it in private preferences and calls schedule, which sets one alarm
 * for each item not yet delivered. onReceive then posts the notification and records an
 * id:revision key in the delivered map, so each revision is shown once. The scope, schedule and
 * delivered values are shared state, and every method that touches them holds the MeetingReminders
 * class lock. A broadcast with any action other than meeting sets all alarms again from the stored
 * schedule.
 */
package ru.oblebex.messenger;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MeetingReminders extends BroadcastReceiver {
    private static final String STORE = "meeting-reminders";
    private static final String CHANNEL = "meetings";

    /**
     * Creates the high-importance channel on first use and otherwise renames the existing one;
     * passing a channel with an existing id updates it.
     */
    public static void ensureChannel(Context context) {
        NotificationManager manager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        if (channel == null) {
            channel = new NotificationChannel(CHANNEL, "Встречи",
                NotificationManager.IMPORTANCE_HIGH);
        } else {
            channel.setName("Встречи");
        }
        manager.createNotificationChannel(channel);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /**
     * Every reminder uses request code 0, but the data URI carries the meeting id, so each id gets
     * its own PendingIntent. Asking again for the same id matches the earlier one, which lets
     * AlarmManager.cancel find it.
     */
    private static PendingIntent alarm(Context context, String id) {
        return PendingIntent.getBroadcast(context, 0,
            new Intent(context, MeetingReminders.class).setAction("meeting")
                .setData(Uri.parse("messenger-reminder:" + id)),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Cancels the alarm, and optionally the notification, of every id in the stored schedule; a
     * schedule that is missing or cannot be read cancels nothing.
     */
    private static void cancel(Context context, boolean removeNotifications) {
        try {
            JSONArray old = new JSONObject(prefs(context).getString("schedule",
                "{\"items\":[]}")).getJSONArray("items");
            for (int i = 0; i < old.length(); i++) {
                String id = old.getJSONObject(i).getString("id");
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                    .cancel(alarm(context, id));
                if (removeNotifications) {
                    ((NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE)).cancel(id, 0);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public synchronized static void clear(Context context) {
        cancel(context, true);
        prefs(context).edit().clear().commit();
    }

    public synchronized static void sync(Context context, String json) throws JSONException {
        // Input longer than 250,000 characters is refused before parsing. The scope must start
        // with CompanyServer.current(context) and a slash and hold at most 400 characters, and
        // more than 500 items is refused.
        if (json.length() > 250_000) throw new IllegalArgumentException();
        JSONObject value = new JSONObject(json);
        String scope = value.getString("scope");
        JSONArray items = value.getJSONArray("items");
        if (scope.length() > 400
            || !scope.startsWith(CompanyServer.current(context) + "/")
            || items.length() > 500) {
            throw new IllegalArgumentException();
        }
        Set<String> ids = new HashSet<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String id = item.getString("id");
            // UUID.fromString throws on a malformed id, which fails the whole sync.
            UUID.fromString(id);
            // Meetings must start within the next eight days.
            if (!ids.add(id) || item.getString("title").length() > 200
                || item.getInt("revision") < 1
                || item.getLong("start") <= now
                || item.getLong("start") > now + 8 * 86_400_000L
                || item.getLong("at") > item.getLong("start")
                || item.getLong("at") < now - 60_000L) {
                // A duplicate id, a title over 200 characters, a revision below 1, a start already
                // past, or a reminder time after the start or more than a minute in the past
                // rejects the whole list before anything stored changes.
                throw new IllegalArgumentException();
            }
        }

        String oldScope = prefs(context).getString("scope", "");
        // Delivered keys survive only when the scope is unchanged. A new scope starts with an
        // empty map and also removes the old scope's notifications, while a sync in the same scope
        // cancels only the alarms.
        String delivered = oldScope.equals(scope) ? prefs(context)
            .getString("delivered", "{}") : "{}";
        cancel(context, !oldScope.equals(scope));
        // commit writes synchronously, so schedule reads the new values back from preferences.
        prefs(context).edit().putString("scope", scope)
            .putString("schedule", value.toString())
            .putString("delivered", delivered).commit();
        schedule(context);
    }

    /**
     * Sets alarms from the stored schedule and rebuilds the delivered map. Only keys of items
     * still in the schedule are kept, so removed ids and older revisions drop out, and a new
     * revision of an already delivered meeting gets a fresh reminder.
     */
    private static synchronized void schedule(Context context) {
        try {
            JSONObject delivered = new JSONObject(prefs(context)
                .getString("delivered", "{}"));
            JSONArray items = new JSONObject(prefs(context)
                .getString("schedule", "{\"items\":[]}")).getJSONArray("items");
            AlarmManager manager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
            long now = System.currentTimeMillis();
            JSONObject remembered = new JSONObject();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String key = item.getString("id") + ":" + item.getInt("revision");
                if (delivered.optBoolean(key)) {
                    remembered.put(key, true);
                } else if (item.getLong("start") > now) {
                    // A reminder time that has already passed fires one second from now instead,
                    // and items whose start has passed get no alarm.
                    long at = Math.max(now + 1000L, item.getLong("at"));
                    PendingIntent action = alarm(context, item.getString("id"));
                    // From API 31 exact alarms need permission; without it an inexact alarm is
                    // set, which may fire late.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && !manager.canScheduleExactAlarms()) {
                        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            at, action);
                    } else {
                        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            at, action);
                    }
                }
            }
            prefs(context).edit().putString("delivered", remembered.toString())
                .commit();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"meeting".equals(intent.getAction())) {
            schedule(context);
            return;
        }
        synchronized (MeetingReminders.class) {
            try {
                JSONObject stored = new JSONObject(prefs(context).getString(
                    "schedule", "{}"));
                // Nothing is shown when the stored scope no longer starts with
                // CompanyServer.current(context) and a slash.
                if (!stored.getString("scope").startsWith(
                    CompanyServer.current(context) + "/")) return;
                JSONArray items = stored.getJSONArray("items");
                // The data URI is messenger-reminder: followed by the id, so the scheme-specific
                // part is the meeting id.
                String id = intent.getData().getSchemeSpecificPart();
                long now = System.currentTimeMillis();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // An alarm counts only if the meeting has not started and the alarm fires no
                    // more than a second before at, which matches the one-second floor used in
                    // schedule.
                    if (!item.getString("id").equals(id)
                        || item.getLong("start") < now
                        || item.getLong("at") > now + 1000L) continue;
                    JSONObject delivered = new JSONObject(prefs(context)
                        .getString("delivered", "{}"));
                    String key = id + ":" + item.getInt("revision");
                    // An already delivered key, or a missing notification permission on API 33 and
                    // above, ends without recording delivery, so a later alarm for the same
                    // revision can still show it.
                    if (delivered.optBoolean(key) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED)) return;
                    NotificationManager manager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                    ensureChannel(context);
                    Intent open = new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent tap = PendingIntent.getActivity(context, 0,
                        open, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
                    Notification notification =
                        new Notification.Builder(context, CHANNEL)
                            .setSmallIcon(R.drawable.ic_sailmo_notification)
                            .setContentTitle("Скоро встреча")
                            .setContentText(item.getString("title"))
                            .setContentIntent(tap).setAutoCancel(true)
                            .setVisibility(Notification.VISIBILITY_PRIVATE).build();
                    // The tag id with number 0 is the same pair that cancel uses to remove the
                    // notification; the key is recorded only after notify returns.
                    manager.notify(id, 0, notification);
                    delivered.put(key, true);
                    prefs(context).edit().putString("delivered", delivered.toString())
                        .commit();
                    return;
                }
            } catch (Exception ignored) {
            }
        }
    }
}
