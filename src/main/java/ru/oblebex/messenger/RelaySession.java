/*
 * Decides relay session expiry from its start and last transfer times.
 */
package ru.oblebex.messenger;

final class RelaySession {
  static final long IDLE_MS = 90_000, MAX_MS = 10 * 60_000;
  private final long started;
  private long activity;

  RelaySession(long now) {
    activity = now;
    started = now;
  }

  synchronized void transferred(long now) {
    if (now >= activity && !expired(now)) activity = now;
  }

  synchronized boolean expired(long now) {
    // A clock that moved backwards counts as expired, as do 10 minutes total or 90 s idle.
    return now < started || now - started >= MAX_MS || now < activity
        || now - activity >= IDLE_MS;
  }
}
