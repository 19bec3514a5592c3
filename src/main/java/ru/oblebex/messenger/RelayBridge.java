/*
 * Queues authenticated relay requests onto one worker thread and applies each gateway response to
 * the mailbox. submit copies the request and deduplicates it by key and id. It throttles empty
 * polls and permits per key and action, then hands a Job to the executor. Every path returns a
 * future, which completes false on refusal, rejection, expiry, closure or failure. The Job
 * re-checks closure and age, calls the transport without holding the lock, and then imports the
 * results under the lock. Both maps and the closed flag are guarded by the bridge's monitor.
 */
package ru.oblebex.messenger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Relay bridge with bounded transmit work and empty poll suppression. */
final class RelayBridge implements AutoCloseable {
  interface Transport extends AutoCloseable {
    JSONObject exchange(JSONObject request) throws Exception;

    @Override
    void close();
  }

  /**
   * One thread with an 8-slot queue; AbortPolicy makes a full queue throw
   * RejectedExecutionException, which submit turns into false.
   */
  private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
      1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8), new ThreadPoolExecutor.AbortPolicy());
  private final RelayMailbox mailbox;
  private final Transport transport;
  private final LongSupplier clock;
  /**
   * Time of the last accepted empty request per key:action; entries older than 60,000 ms are
   * purged on each submit.
   */
  private final Map<String, Long> lastPoll = new HashMap<>();
  /**
   * In-flight jobs keyed by key:id; removed when a job finishes or is rejected.
   */
  private final Map<String, Job> jobs = new HashMap<>();
  private boolean closed;

  RelayBridge(RelayMailbox mailbox, Transport transport) {
    this(mailbox, transport, System::currentTimeMillis);
  }

  RelayBridge(RelayMailbox mailbox, Transport transport, LongSupplier clock) {
    this.mailbox = mailbox;
    this.transport = transport;
    this.clock = clock;
  }

  synchronized CompletableFuture<Boolean> submit(JSONObject authenticated) {
    try {
      if (closed) return CompletableFuture.completedFuture(false);
      // Copying through toString detaches the queued request from the caller's object.
      JSONObject request = new JSONObject(authenticated.toString());
      JSONObject control = request.getJSONObject("control");
      String id = control.getString("key") + ":" + control.getString("id");
      long now = clock.getAsLong();
      Job prior = jobs.get(id);
      // A repeat of a queued or running request shares its future instead of being sent twice.
      if (prior != null) return prior.done;
      // A permit always counts as empty; a poll counts as empty only when its payload acknowledges
      // nothing.
      boolean empty = "permit".equals(control.getString("action")) || ("poll".equals(control.getString("action"))
          && new JSONObject(request.getString("payload")).getJSONArray("ack").length() == 0);
      lastPoll.values().removeIf(value -> now - value > 60_000L);
      String pollKey = control.getString("key") + ":" + control.getString("action");
      long interval = "permit".equals(control.getString("action")) ? 1_000L : 2_500L;
      if (empty) {
        Long old = lastPoll.get(pollKey);
        // Example: an empty poll for key k accepted at 10,000 ms makes one at 12,000 fail, since
        // 2,000 < 2,500, while one at 12,500 passes. A new key is refused once 512 are tracked.
        if ((old != null && now - old < interval) || (lastPoll.size() >= 512 && !lastPoll.containsKey(pollKey)))
          return CompletableFuture.completedFuture(false);
      }
      Job job = new Job(request, id, control.getString("key"));
      jobs.put(id, job);
      try {
        worker.execute(job);
        // Recorded only after the executor accepted the job, so a rejected empty request does not
        // throttle the next one.
        if (empty) lastPoll.put(pollKey, now);
      } catch (RejectedExecutionException backpressure) {
        jobs.remove(id);
        job.done.complete(false);
      }
      return job.done;
    } catch (Exception error) {
      return CompletableFuture.completedFuture(false);
    }
  }

  @Override
  public void close() {
    synchronized (this) {
      if (closed) return;
      closed = true;
      // Pending futures complete false now; a running job's later complete call then has no
      // effect.
      for (Job job : jobs.values()) job.done.complete(false);
      jobs.clear();
      lastPoll.clear();
      worker.shutdownNow();
    }
    transport.close();
  }

  private final class Job implements Runnable {
    final JSONObject request;
    final String id;
    final String key;
    final CompletableFuture<Boolean> done = new CompletableFuture<>();

    Job(JSONObject request, String id, String key) {
      this.request = request;
      this.id = id;
      this.key = key;
    }

    @Override public void run() {
      boolean success = false;
      try {
        synchronized (RelayBridge.this) {
          // A request created more than 30,000 ms ago is dropped unsent and completes false.
          if (closed || request.getJSONObject("control").getLong("created_ms")
              < clock.getAsLong() - 30_000L) return;
        }
        // The exchange runs outside the monitor, so submit and close are not blocked while it
        // waits.
        JSONObject response = transport.exchange(request);
        synchronized (RelayBridge.this) {
          if (closed) return;
          if ("poll".equals(request.getJSONObject("control").getString("action"))) {
            JSONArray items = response.getJSONArray("items");
            // More than 16 items fails the whole response; a single bad item is skipped and the
            // rest still imported.
            if (items.length() > 16) throw new IllegalArgumentException();
            for (int index = 0; index < items.length(); index++) {
              try { mailbox.importForwarded(items.getJSONObject(index), key); }
              catch (Exception ignored) {}
            }
          }
          if ("permit".equals(request.getJSONObject("control").getString("action")) && !response.isNull("admission"))
            mailbox.importAdmission(response.getJSONObject("admission"), key,
                new JSONObject(request.getString("payload")).getString("recipient_key"));
          // A send is recorded as forwarded only when the gateway reports it accepted.
          if ("send".equals(request.getJSONObject("control").getString("action")) && response.optBoolean("accepted"))
            mailbox.forwarded(new JSONObject(request.getString("payload")));
          success = true;
        }
      } catch (Exception ignored) {
        success = false;
      } finally {
        // Runs on every exit, including the early returns; removal comes before completion so the
        // same id can be submitted again.
        synchronized (RelayBridge.this) { jobs.remove(id); }
        done.complete(success);
      }
    }
  }
}
