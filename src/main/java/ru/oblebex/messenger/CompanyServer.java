package ru.oblebex.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.util.Locale;

final class CompanyServer {
  static final String DEFAULT = "https://messenger.example";
  static final String LEGACY = "https://legacy-chat.example";

  /**
   * Lets resolve run against any storage, not only SharedPreferences.
   */
  interface OriginStore {
    String selected();

    boolean save(String origin);
  }

  static String checked(String value) {
    try {
      final var uri = new URI(value);
      // Port 443 and a path of "/" are accepted but dropped, and the host is lowercased. Other
      // schemes, user info, other ports, queries, fragments and longer paths throw.
      if (
        !"https".equals(uri.getScheme()) ||
        uri.getHost() == null ||
        uri.getRawUserInfo() != null ||
        (uri.getPort() != -1 && uri.getPort() != 443) ||
        uri.getRawQuery() != null ||
        uri.getRawFragment() != null ||
        (!"".equals(uri.getRawPath()) && !"/".equals(uri.getRawPath()))
      ) throw new IllegalArgumentException();
      return "https://" + uri.getHost().toLowerCase(Locale.ROOT);
    } catch (Exception ignored) {
      // Every failure, including a null or unparsable value, ends up as this one exception.
      throw new IllegalArgumentException("Invalid company server");
    }
  }

  static boolean personal(String origin) {
    return DEFAULT.equals(origin) || LEGACY.equals(origin);
  }

  static String canonical(String origin) {
    final var checked = checked(origin);
    return LEGACY.equals(checked) ? DEFAULT : checked;
  }

  /**
   * No stored value gives DEFAULT. A stored value that normalises differently, such as the legacy
   * origin or an uppercase host, is saved back. A failed save throws. An invalid stored value
   * makes checked throw IllegalArgumentException.
   */
  static String resolve(OriginStore store) {
    final var selected = store.selected();
    final var resolved = selected == null ? DEFAULT : canonical(selected);
    if (!resolved.equals(selected) && !store.save(resolved)) {
      throw new IllegalStateException("Server selection unavailable");
    }
    return resolved;
  }

  static synchronized String current(Context context) {
    final var preferences = context.getSharedPreferences(
      "messenger.server",
      Context.MODE_PRIVATE
    );
    final var current = resolve(
      new OriginStore() {
        @Override
        public String selected() {
          return preferences.getString("origin", null);
        }

        @Override
        public boolean save(String origin) {
          return preferences.edit().putString("origin", origin).commit();
        }
      }
    );
    if (DEFAULT.equals(current)) {
      final var push = context.getSharedPreferences(
        "messenger.native.push",
        Context.MODE_PRIVATE
      );
      // Push settings still naming the legacy origin are moved to the default one.
      if (
        LEGACY.equals(push.getString("origin", "")) &&
        !push.edit().putString("origin", DEFAULT).commit()
      ) throw new IllegalStateException("Notification settings unavailable");
    }
    return current;
  }

  /**
   * The value is validated and normalised before anything is written, so an invalid origin never
   * reaches storage.
   */
  static synchronized void select(Context context, String value) {
    final var origin = canonical(value);
    if (
      !context.getSharedPreferences("messenger.server", Context.MODE_PRIVATE)
        .edit()
        .putString("origin", origin)
        .commit()
    ) throw new IllegalStateException();
  }

  static String sessionKey(Context context) {
    final var origin = current(context);
    // Both personal origins share the unsuffixed name. Other servers get their host appended, so
    // their sessions stay separate.
    return personal(origin) ?
      "messenger.device.session" :
      "messenger.device.session." + URI.create(origin).getHost();
  }
}
