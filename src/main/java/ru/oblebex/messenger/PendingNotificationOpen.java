/*
 * Only a target passed with the push-open action is kept, a newer one replaces an older one, and
 * take() returns it once and then clears it.
 */
package ru.oblebex.messenger;

// Holds the target of a notification tap until it is taken.
final class PendingNotificationOpen<T> {
  private T pending;

  synchronized void accept(String action, T target) {
    if ("messenger.push.open".equals(action)) pending = target;
  }

  synchronized T take() {
    T target = pending;
    pending = null;
    return target;
  }
}
