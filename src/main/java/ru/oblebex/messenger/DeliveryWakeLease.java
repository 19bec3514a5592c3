/*
 * Holds a wake lock with a 60-second timeout across repeated renew calls. renew re-acquires when
 * the lock is lost, when the last acquisition is at least 20 seconds old, or when the clock went
 * backwards. After close, renew does nothing.
 */
package ru.oblebex.messenger;

/** Bounded wake lease that is reacquired once it is older than RENEW_MS. */
final class DeliveryWakeLease implements AutoCloseable {
  static final long TIMEOUT_MS = 60_000L;
  static final long RENEW_MS = 20_000L;

  interface Lock {
    boolean held();
    void acquire(long timeoutMs);
    void release();
  }

  private final Lock lock;
  private long renewed;
  private boolean started;
  private boolean closed;

  DeliveryWakeLease(Lock lock) {
    this.lock = lock;
  }

  synchronized void renew(long now) {
    if (closed) return;
    // With renewed at 1000, a call at 15000 returns early, while 21000 or 500 re-acquire.
    if (lock.held() && started && now >= renewed && now - renewed < RENEW_MS) return;
    if (lock.held()) lock.release();
    lock.acquire(TIMEOUT_MS);
    renewed = now;
    started = true;
  }

  synchronized void release() {
    if (lock.held()) lock.release();
    started = false;
  }

  @Override
  public synchronized void close() {
    closed = true;
    release();
  }
}
