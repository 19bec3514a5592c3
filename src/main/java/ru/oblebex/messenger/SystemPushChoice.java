/*
 * Stores and applies the user's consent to Firebase Cloud Messaging wake-up delivery, tied to the
 * current server, account and session. Consent is kept in two places: a per-session record in its
 * own preferences file, bound by a scope hash of server, account id and hashed session token, and
 * an account-wide opt-out flag in the delivery preferences, keyed by a hash of server and account
 * id only. allowed reads the session record first and falls back to the opt-out flag, while record
 * and forget write under a lock on SystemPush.class. show checks server support off the main
 * thread, then builds the disclosure dialog on the UI thread and reports the outcome through its
 * callback; settings offers it from a menu.
 */
package ru.oblebex.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

final class SystemPushChoice {
  /**
   * REVISION and the hash of TEXT are written with every recorded choice and returned by status,
   * tying a choice to this exact wording.
   */
  static final String REVISION = "system-delivery-2026-11-19.1";
  static final String TITLE = "Системная доставка уведомлений";
  /**
   * Also forms the start of the dialog body; show derives the privacy link offset from this
   * string's length, so editing it moves the link with it.
   */
  static final String TEXT = "Чтобы Sailmo мог получать уведомления, когда телефон находится в режиме сна, можно включить пробуждение через Google Firebase Cloud Messaging.\n"
      + "\nGoogle получит идентификатор установки Firebase, токен доставки и технические сведения о приложении, SDK, устройстве и соединении, включая IP-адрес. "
      + "Обработка не ограничена Россией: Firebase использует глобальную инфраструктуру.\n"
      + "\nSailmo отправляет через Google только сигнал пробуждения. Текст переписки, фото, файлы, номер телефона и ключи переписки в этот сигнал не включаются. "
      + "После пробуждения приложение получает события с вашего сервера Sailmo.\n"
      + "\nБез включения фоновые уведомления отключены. Выбор можно изменить в настройках уведомлений. "
      + "При отключении Sailmo запускает отзыв регистрации и запросы удаления токена/FID. "
      + "Удаление внешних данных не мгновенное; по правилам Firebase удаление FID из рабочих и резервных систем после API-запроса может занимать до180 дней.";
  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("sailmo.system-push-choice", Context.MODE_PRIVATE);
  }
  /**
   * Returns lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters; masking with 0xff
   * keeps negative bytes at two digits, e.g. byte -1 becomes "ff".
   */
  private static String hash(String value) throws Exception {
    byte[] out = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder result = new StringBuilder();
    for (byte b : out) result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return result.toString();
  }
  /**
   * Returns empty when either the account id or the session token is empty, which callers treat as
   * logged out; a new token gives a new scope, so a choice made under an earlier session no longer
   * matches.
   */
  private static String scope(Context context) throws Exception {
    String accountId = NativeNotifications.prefs(context).getString("account", "");
    String token = DeviceSession.read(context);
    if (accountId.isEmpty() || token.isEmpty()) return "";
    return hash(CompanyServer.current(context) + "\n" + accountId + "\n" + hash(token));
  }
  /**
   * Leaves out the session token, so this key stays the same across re-logins to the same server
   * and account.
   */
  private static String disabledKey(Context context) throws Exception {
    String accountId = NativeNotifications.prefs(context).getString("account", "");
    return hash(CompanyServer.current(context) + "\n" + accountId);
  }
  static boolean allowed(Context context) {
    try {
      SharedPreferences prefs = prefs(context);
      String scope = scope(context);
      if (scope.isEmpty()) return false;
      // A stored choice counts only if it was recorded under the scope computed now; otherwise the
      // result is true only if the account's last recorded choice allowed it.
      if (scope.equals(prefs.getString("scope", "")) && prefs.contains("allowed"))
        return prefs.getBoolean("allowed", false);
      // Without a choice for this session, fall back to the account's stored opt-out, which counts
      // as set until a choice is recorded.
      return !context.getSharedPreferences("sailmo.delivery.preferences", Context.MODE_PRIVATE)
          .getBoolean(disabledKey(context), true);
    } catch (Exception ignored) {
      // Any failure while reading preferences or hashing reports delivery as not allowed.
      return false;
    }
  }
  /**
   * choice_at is 0 when no choice is stored, including after forget or a logged-out revoke cleared
   * the file.
   */
  static JSONObject status(Context context) throws Exception {
    SharedPreferences prefs = prefs(context);
    return new JSONObject()
        .put("allowed", allowed(context))
        .put("revision", REVISION)
        .put("text_hash", hash(TEXT))
        .put("choice_at", prefs.getLong("choice_at", 0L));
  }
  private static void record(Context context, boolean allowed, String expectedScope)
      throws Exception {
    // Re-derives the scope under the lock, so a choice made for a session that changed since the
    // caller read it, such as while the dialog was open, throws instead of being stored for a
    // different session.
    synchronized (SystemPush.class) {
      if (expectedScope.isEmpty() || !expectedScope.equals(scope(context))) {
        throw new IllegalStateException("Сеанс изменился.");
      }
      // The opt-out is committed first and synchronously; if it fails, nothing else is written,
      // but if the later commit fails the opt-out has already changed.
      if (!context
          .getSharedPreferences("sailmo.delivery.preferences", Context.MODE_PRIVATE)
          .edit()
          .putBoolean(disabledKey(context), !allowed)
          .commit()) {
        throw new IllegalStateException("Выбор не сохранён.");
      }
      // clear() drops any record left by an earlier scope, so the file holds only one session's
      // choice.
      if (!prefs(context)
          .edit()
          .clear()
          .putBoolean("allowed", allowed)
          .putString("scope", expectedScope)
          .putString("revision", REVISION)
          .putString("text_hash", hash(TEXT))
          .putLong("choice_at", System.currentTimeMillis())
          .commit()) {
        throw new IllegalStateException("Выбор не сохранён.");
      }
    }
  }

  static void enable(Context context) throws Exception {
    // Both notification permission and availability are checked before anything is written.
    if (!NativeNotifications.permission(context) || !SystemPush.available(context)) {
      throw new IllegalStateException("Уведомления недоступны.");
    }
    // The scope read here is checked again inside record, and an empty scope makes record throw.
    record(context, true, scope(context));
    SystemPush.ensure(context);
  }

  static void revoke(Context context) throws Exception {
    String expectedScope = scope(context);
    // Empty scope means no account id or token, so record would reject any write.
    if (expectedScope.isEmpty()) {
      // Logged out: clear the local choice; the delivery opt-out is left as it is.
      prefs(context).edit().clear().commit();
    } else {
      record(context, false, expectedScope);
    }
    // Runs on both branches, including when logged out.
    SystemPush.clear(context);
  }

  /** Clears the stored choice, first keeping a refusal for the current session as the account's opt-out. */
  static void forget(Context context) {
    // Shares the lock with record so a concurrent choice cannot interleave with the copy and
    // clear.
    synchronized (SystemPush.class) {
      SharedPreferences prefs = prefs(context);
      try {
        // Only an explicit refusal stored under the current scope is copied; the default of true
        // means a missing value never counts as a refusal.
        if (prefs.contains("allowed")
            && !prefs.getBoolean("allowed", true)
            && scope(context).equals(prefs.getString("scope", "")))
          context
              .getSharedPreferences("sailmo.delivery.preferences", Context.MODE_PRIVATE)
              .edit()
              .putBoolean(disabledKey(context), true)
              .commit();
      } catch (Exception ignored) {
      }
      // Runs even when the copy above threw, because that exception is swallowed.
      prefs.edit().clear().commit();
    }
  }

  static void settings(Activity activity) {
    // The second label reflects allowed at the moment the menu is built.
    String[] actions =
        new String[] {
          "Системные настройки уведомлений",
          allowed(activity)
              ? "Системная доставка через Google — выключить"
              : "Системная доставка уведомлений"
        };
    new AlertDialog.Builder(activity)
        .setTitle("Уведомления и звуки")
        .setItems(
            actions,
            (dialog, which) -> {
              try {
                // Index 0 is the first label; the other branch re-reads allowed at click time, so
                // it acts on the current state even if it changed after the labels were chosen.
                if (which == 0) {
                  activity.startActivity(
                      new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                          .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                } else if (allowed(activity)) {
                  revoke(activity);
                  new AlertDialog.Builder(activity)
                      .setTitle("Системная доставка выключена")
                      .setMessage(
                          "Прямой канал сохранён. Отзыв регистрации и запросы удаления токена/FID выполняются с повторными попытками при ошибке сети. Принятие запроса SDK не означает удаления всех внешних копий.")
                      .setPositiveButton("Понятно", null)
                      .show();
                } else {
                  // The callback receives null on success or cancel and a message on failure;
                  // errors show throws immediately land in the catch below.
                  show(activity, error -> {
                    if (error != null)
                      Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                  });
                }
              } catch (Exception e) {
                Toast.makeText(
                        activity, "Не удалось изменить системную доставку.", Toast.LENGTH_LONG)
                    .show();
              }
            })
        .show();
  }

  /**
   * Checks the server's system wake support in the background, then shows the disclosure
   * dialog and records the user's choice for the session that opened it.
   */
  static void show(Activity activity, Consumer<String> done) throws Exception {
    String expectedScope = scope(activity);
    String server = CompanyServer.current(activity);
    // These checks throw on the calling thread before any network work starts.
    if (expectedScope.isEmpty() || !SystemPush.available(activity)) {
      throw new IllegalStateException("Системная доставка недоступна.");
    }
    // The status request runs off the main thread; only the dialog work is posted back to the UI
    // thread.
    new Thread(
            () -> {
              boolean ready = false;
              try {
                PushErasure.HttpResult response =
                    PushErasure.request(
                        server,
                        "/v1/native-push/status",
                        "GET",
                        DeviceSession.read(activity),
                        null);
                // Support requires HTTP 200, fcm_configured true and system_wake_protocol exactly
                // 1; a missing field or any exception leaves ready false, so the dialog still
                // opens with enabling turned off.
                ready =
                    response.status == 200
                        && response.body.optBoolean("fcm_configured")
                        && response.body.optInt("system_wake_protocol") == 1;
              } catch (Exception ignored) {
              }
              // Copies ready into a variable that is never reassigned, so the UI lambda below can
              // capture it.
              boolean push = ready;
              activity.runOnUiThread(
                  () -> {
                    // Reports an error to the callback instead of building a dialog on a finishing
                    // activity.
                    if (activity.isFinishing()) {
                      done.accept("Окно закрыто.");
                      return;
                    }
                    try {
                      // A logout or re-login during the request aborts here before the user is
                      // asked.
                      if (!expectedScope.equals(scope(activity))) {
                        done.accept("Сеанс изменился.");
                        return;
                      }
                    } catch (Exception ignored) {
                      done.accept("Сеанс изменился.");
                      return;
                    }
                    TextView summary = new TextView(activity);
                    // Converts 20 dp to pixels, e.g. density 2.0 gives 40 px.
                    int pad =
                        (int) (20 * activity.getResources().getDisplayMetrics().density);
                    summary.setPadding(pad, pad, pad, pad);
                    summary.setTextSize(14);
                    summary.setTextColor(0xffdae8f2);
                    String text =
                        TEXT
                            + "\n\nПолитика конфиденциальности\n"
                                + (push ? "" : "\nСистемная доставка пока недоступна на выбранном сервере.");
                    SpannableString linked = new SpannableString(text);
                    // Skips the two newlines after TEXT so the span covers exactly the link label
                    // that follows them.
                    int linkStart = TEXT.length() + 2;
                    linked.setSpan(
                        new URLSpan(server + "/legal/privacy"),
                        linkStart,
                        linkStart + "Политика конфиденциальности".length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    summary.setText(linked);
                    summary.setMovementMethod(LinkMovementMethod.getInstance());

                    Dialog dialog =
                        new Dialog(
                            activity,
                            android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
                    LinearLayout root = new LinearLayout(activity);
                    root.setOrientation(LinearLayout.VERTICAL);
                    root.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
                    root.setBackgroundColor(0xff172631);
                    TextView title = new TextView(activity);
                    title.setText(TITLE);
                    title.setTextSize(20);
                    title.setTextColor(0xffdae8f2);
                    title.setPadding(pad, pad, pad, pad / 2);
                    root.addView(title);
                    ScrollView scroll = new ScrollView(activity);
                    scroll.addView(summary);
                    // Height 0 with weight 1 gives the scroll view all remaining space, keeping
                    // both buttons on screen when the text is long.
                    root.addView(
                        scroll,
                        new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                    Button enable = new Button(activity);
                    enable.setText("Включить системную доставку");
                    enable.setAllCaps(false);
                    // Stays enabled only when the server reported support and notification
                    // permission is granted.
                    enable.setEnabled(push && NativeNotifications.permission(activity));
                    root.addView(
                        enable,
                        new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    Button decline = new Button(activity);
                    decline.setText("Пока не включать");
                    decline.setAllCaps(false);
                    root.addView(
                        decline,
                        new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    enable.setOnClickListener(
                        ignored -> {
                          try {
                            // Records against the scope captured when the dialog opened, so if the
                            // session changed meanwhile, record throws and its message reaches the
                            // callback.
                            record(activity, true, expectedScope);
                            SystemPush.ensure(activity);
                            dialog.dismiss();
                            done.accept(null);
                          } catch (Exception e) {
                            dialog.dismiss();
                            done.accept(e.getMessage());
                          }
                        });
                    decline.setOnClickListener(
                        ignored -> {
                          try {
                            // A refusal writes the account opt-out through record before clearing
                            // push registration.
                            record(activity, false, expectedScope);
                            SystemPush.clear(activity);
                            dialog.dismiss();
                            done.accept(null);
                          } catch (Exception e) {
                            dialog.dismiss();
                            done.accept(e.getMessage());
                          }
                        });
                    // Dismissing from a button does not fire this listener, so each path calls the
                    // callback once; back or outside-tap cancel reports null without recording a
                    // choice.
                    dialog.setOnCancelListener(ignored -> done.accept(null));
                    dialog.setContentView(root);
                    dialog.show();
                    if (dialog.getWindow() != null) {
                      // setDecorFitsSystemWindows exists only from API 30.
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        dialog.getWindow().setDecorFitsSystemWindows(true);
                      }
                      // Applied after show() so the window exists, e.g. a 1080x2400 screen gives a
                      // 1015x2040 dialog.
                      dialog.getWindow()
                          .setLayout(
                              (int)
                                  (activity.getResources().getDisplayMetrics().widthPixels
                                      * 0.94f),
                              (int)
                                  (activity.getResources().getDisplayMetrics().heightPixels
                                      * 0.85f));
                    }
                  });
            },
            "sailmo-system-push-choice")
        .start();
  }
}
