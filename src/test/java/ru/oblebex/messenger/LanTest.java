package ru.oblebex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Relay hosting, the relay client and the LAN direct link between two app instances, each the
 * README's start (Start) run on the run's own LAN (stubs/lan/net), with the server stand-in there.
 */
public class LanTest {
  private static final List<Process> processes = new ArrayList<>();
  private static Instance first, second;

  @BeforeClass
  public static void up() throws Exception {
    assertEquals(0, new ProcessBuilder("stubs/lan/net", "up").inheritIO().start().waitFor());
    Path state = Files.createTempFile("server", ".json");
    Files.writeString(state, "{}");
    processes.add(java("MessengerServer", state.toString(), "target/server/server.p12", "changeit", "443"));
    first = new Instance();
    second = new Instance();
    first.read("started");
    second.read("started");
  }

  @AfterClass
  public static void down() throws Exception {
    for (Process process : processes) process.destroy();
    for (Process process : processes) process.waitFor();
    new ProcessBuilder("stubs/lan/net", "down").inheritIO().start().waitFor();
  }

  @Test
  public void relayCarriesAMessageThroughTheHostAndTheServerBack() throws Exception {
    first.call("grant android.permission.POST_NOTIFICATIONS");
    first.call("relayEnable [true]");
    assertTrue(first.call("relayStatus").contains("\"reason\":\"running\""));
    // The client's first call starts its discovery; only relays resolved before a call are used.
    second.call(exchange(RelayRequests.poll(System.currentTimeMillis())) + "\nwait 1500");
    String accepted = second.until(exchange(RelayRequests.send("hello through the relay", System.currentTimeMillis())), "\"accepted\":true");
    assertTrue(accepted, accepted.contains("\"accepted\":true"));
    // The host forwarded it to the server: a poll has the host fetch it from there, a later one
    // hands it to the recipient.
    String received = "";
    for (int polls = 0; polls < 4 && !received.contains("hello through the relay"); polls++)
      received = second.call(exchange(RelayRequests.poll(System.currentTimeMillis())) + "\nwait 1500");
    assertTrue(received, received.contains("hello through the relay"));
    // Without consent the host stops, and the client finds no relay.
    assertTrue(first.call("relayEnable [false]").contains("\"reason\":\"disabled\""));
    second.call("wait 1000");
    String refused = second.call(exchange(RelayRequests.send("refused", System.currentTimeMillis())) + "\nwait 1500");
    assertTrue(refused, refused.contains("Relay unavailable"));
  }

  @Test
  public void lanPeersExchangeTwoFramesEachWay() throws Exception {
    String a = UUID.randomUUID().toString(), b = UUID.randomUUID().toString();
    first.call("lanOpen " + new JSONArray().put(a).put(b));
    second.call("lanOpen " + new JSONArray().put(b).put(a));
    first.call("wait 1000");
    assertTrue(first.call("lanPoll").contains("\"peers\":1"));
    String sentByA = "", sentByB = "";
    for (int index = 1; index <= 2; index++) {
      sentByA += first.call("lanSend " + new JSONArray().put(frame(a, b, "from a " + index, 0)) + "\nwait 500");
      sentByB += second.call("lanSend " + new JSONArray().put(frame(b, a, "from b " + index, 0)) + "\nwait 500");
    }
    assertEquals(sentByA, 2, sentByA.split("\"sent\":true", -1).length - 1);
    assertEquals(sentByB, 2, sentByB.split("\"sent\":true", -1).length - 1);
    String atA = first.call("lanPoll"), atB = second.call("lanPoll");
    assertTrue(atA, atA.contains("from b 1") && atA.contains("from b 2") && !atA.contains("from a"));
    assertTrue(atB, atB.contains("from a 1") && atB.contains("from a 2") && !atB.contains("from b"));
    // An expired frame gets no acknowledgement.
    first.call("lanSend " + new JSONArray().put(frame(a, b, "late", -120_000)));
    assertTrue(first.call("wait 1000").contains("\"sent\":false"));
  }

  private static JSONObject frame(String sender, String recipient, String body, long age) throws Exception {
    long created = System.currentTimeMillis() + age;
    return new JSONObject().put("signature", "A".repeat(86)).put("frame", new JSONObject().put("id", UUID.randomUUID().toString())
        .put("protocol", "pro-elhovka.reconnect/1").put("sender_device_id", sender).put("recipient_device_id", recipient)
        .put("created_ms", created).put("expires_ms", created + 60_000).put("body", body));
  }

  private static String exchange(JSONObject request) {
    return "relayExchange " + new JSONArray().put(request);
  }

  private static Process java(String... main) throws Exception {
    List<String> command = new ArrayList<>(List.of("stubs/lan/net", "exec", System.getProperty("java.home") + "/bin/java", "-cp",
        "target/test-classes:target/classes:target/monitor/classes.jar:" + Files.readString(Path.of("target/classpath.txt")).trim(),
        "-Drobolectric.usePreinstrumentedJars=false", "-Djava.security.properties=stubs/keystore.security",
        "-Djdk.net.hosts.file=stubs/server/hosts", "-Djavax.net.ssl.trustStore=target/server/trust.p12",
        "-Djavax.net.ssl.trustStorePassword=changeit"));
    command.addAll(List.of(main));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    processes.add(process);
    return process;
  }

  /** One app instance: bridge calls and system events typed in, its printed lines read back. */
  private static final class Instance {
    final Process process;
    final Writer in;
    final BufferedReader out;

    Instance() throws Exception {
      process = java("org.junit.runner.JUnitCore", "ru.oblebex.messenger.Start");
      in = new java.io.OutputStreamWriter(process.getOutputStream());
      out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    /** The lines printed up to and including one that starts with prefix. */
    String read(String prefix) throws Exception {
      StringBuilder lines = new StringBuilder();
      for (String line; (line = out.readLine()) != null; ) {
        lines.append(line).append('\n');
        if (line.startsWith(prefix)) return lines.toString();
      }
      throw new AssertionError("instance ended: " + lines);
    }

    /** Types the lines, then waits up to ten times half a second until the instance prints text; returns all it printed. */
    String until(String lines, String text) throws Exception {
      String printed = call(lines);
      for (int tries = 0; !printed.contains(text) && tries < 10; tries++) printed += call("wait 500");
      return printed;
    }

    /** Types the lines, and returns what the instance printed for them. */
    String call(String lines) throws Exception {
      in.write(lines + "\nwait 0\n");
      in.flush();
      return read("> wait 0");
    }
  }
}
