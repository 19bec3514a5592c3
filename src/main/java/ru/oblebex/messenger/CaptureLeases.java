/*
 * Holds up to eight capture leases and reports the OR of their masks. add validates and replaces a
 * lease's mask, reduce narrows it to a subset, and invalid input throws IllegalArgumentException.
 */
package ru.oblebex.messenger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Capture leases keyed by UUID, each holding an audio/video mask. */
final class CaptureLeases {
  static final int AUDIO = 1;
  static final int VIDEO = 2;

  private final Map<String, Integer> leases = new HashMap<>();

  static boolean valid(String id) {
    try {
      // The round trip accepts only the canonical lowercase form. An uppercase UUID parses but
      // differs after toString, so it is rejected, as are null and malformed ids.
      return id != null && UUID.fromString(id).toString().equals(id);
    } catch (Exception ignored) {
      return false;
    }
  }

  void add(String id, int mask) {
    // The cap counts new ids only, so an existing id can be updated even when 8 are held.
    if (
      !valid(id)
      || mask < AUDIO
      || mask > (AUDIO | VIDEO)
      || (!leases.containsKey(id) && leases.size() >= 8)
    ) {
      throw new IllegalArgumentException();
    }
    leases.put(id, mask);
  }

  int get(String id) {
    return leases.getOrDefault(id, 0);
  }

  void remove(String id) {
    leases.remove(id);
  }

  void reduce(String id, int mask) {
    final var current = leases.get(id);
    // The mask must be a subset of the current one. For example, current 3 with 1 is fine, current
    // 1 with 2 throws, and 0 removes the lease.
    if (current == null || mask < 0 || (current & mask) != mask) {
      throw new IllegalArgumentException();
    }
    if (mask == 0) leases.remove(id);
    else leases.put(id, mask);
  }

  void clear() {
    leases.clear();
  }

  /**
   * For example, leases {1, 2} give 3, and no leases give 0.
   */
  int mask() {
    var mask = 0;
    for (final var value : leases.values()) mask |= value;
    return mask;
  }
}
