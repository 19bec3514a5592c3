/*
 * Checks the framing, relay mailbox and consent rules as plain JUnit without Robolectric. refused
 * wraps an input that must be rejected and fails with "accepted" when nothing is thrown. The
 * mailbox gets a fixed clock at NOW, so message ages are exact.
 */
package ru.oblebex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.Test;

/** The rules LanFrames, RelayMailbox and RelayConsent enforce. */
public class LanRulesTest {
  private static final long NOW = 1_800_000_000_000L;

  /**
   * Any exception counts as a refusal, so a case can also pass on an unrelated failure.
   */
  private static void refused(Refusal action) {
    try {
      action.run();
    } catch (Exception expected) {
      return;
    }
    throw new AssertionError("accepted");
  }

  private interface Refusal {
    void run() throws Exception;
  }

  @Test
  public void framesKeepToTheSubnetSizeAndNesting() throws Exception {
    InetAddress host = InetAddress.getByName("10.77.0.1");
    // A /24 prefix keeps 10.77.0.x together and splits 10.77.1.x off.
    assertTrue(LanFrames.sameSubnet(host, InetAddress.getByName("10.77.0.200"), 24));
    assertFalse(LanFrames.sameSubnet(host, InetAddress.getByName("10.77.1.2"), 24));
    assertFalse(LanFrames.sameSubnet(host, InetAddress.getByName("8.8.8.8"), 8));
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    LanFrames.write(written, "{\"a\":[1]}".getBytes());
    assertEquals("{\"a\":[1]}", new String(LanFrames.read(new ByteArrayInputStream(written.toByteArray()))));
    refused(() -> LanFrames.read(new ByteArrayInputStream(new byte[] {0, 2, 0, 1})));
    // Writing one byte more than MAX_BYTES is refused.
    refused(() -> LanFrames.write(new ByteArrayOutputStream(), new byte[LanFrames.MAX_BYTES + 1]));
    refused(() -> LanFrames.checkDepth("[[[[[[[[[[[[[[[[[]]]]]]]]]]]]]]]]]".getBytes()));
    refused(() -> LanFrames.checkDepth("{\"a\":\"}".getBytes()));
  }

  @Test
  public void mailboxRefusesReplaysForgeriesAndOversizedOrExcessMessages() throws Exception {
    RelayMailbox mailbox = new RelayMailbox(() -> NOW);
    JSONObject send = RelayRequests.send("hello", NOW);
    assertTrue(mailbox.exchange(send, "10.77.0.1").getBoolean("accepted"));
    refused(() -> mailbox.exchange(send, "10.77.0.1"));
    JSONObject forged = RelayRequests.send("hello", NOW);
    // Changing created_ms after send built the request is refused, though one millisecond is far
    // inside the age limit.
    forged.getJSONObject("control").put("created_ms", NOW - 1);
    refused(() -> mailbox.exchange(forged, "10.77.0.1"));
    refused(() -> mailbox.exchange(RelayRequests.send("x".repeat(100_001), NOW), "10.77.0.1"));
    // A message 31 seconds behind the mailbox clock is too old.
    refused(() -> mailbox.exchange(RelayRequests.send("stale", NOW - 31_000), "10.77.0.1"));
    for (int count = 2; count <= 8; count++) mailbox.exchange(RelayRequests.send("hello " + count, NOW), "10.77.0.1");
    refused(() -> mailbox.exchange(RelayRequests.send("ninth", NOW), "10.77.0.1"));
    // The recipient gets them one per poll, the first one first.
    assertEquals("hello", new JSONObject(mailbox.exchange(RelayRequests.poll(NOW), "10.77.0.2").getJSONArray("items")
        .getJSONObject(0).toString()).getJSONObject("frame").getString("body"));
  }

  @Test
  public void consentNeedsItsRevisionAndATrueFlag() {
    // No stored value counts as enabled; a record with revision "1" is refused even though its
    // flag is true.
    assertTrue(RelayConsent.enabled(null));
    assertTrue(RelayConsent.enabled(RelayConsent.encode(true)));
    assertFalse(RelayConsent.enabled(RelayConsent.encode(false)));
    assertFalse(RelayConsent.enabled("{\"revision\":\"1\",\"enabled\":true}"));
    assertFalse(RelayConsent.enabled("not json"));
  }
}
