/*
 * Stand-in for the company messenger server, for local runs and tests: HTTPS with the keystore
 * that stubs/server/keys makes, state in a JSON file that every change writes back. It serves the
 * endpoints the app calls, each answer computed from the state and the request:
 *   GET  /v1/me                                  the account of the bearer token
 *   GET  /v1/native-push/status                  whether system wake is configured
 *   POST /v1/native-push/revoke                  removes a registration whose secret matches
 *   GET  /v1/notifications/stream                server-sent events: a sync hint on each state change,
 *                                                a heartbeat every 10 s, auth_expired when the token goes
 *   POST /v1/notifications/snapshot              reads and unavailable chats of watched chats, an event
 *                                                for each unread message from another account, and for
 *                                                each call to the account a call event while it rings
 *                                                (expiring in 60 s) and a call_end once it has ended
 *   POST /v1/peer-relay/exchange                 the relay gateway: the app's own RelayMailbox protocol
 *   GET  /v1/calls?call_id=ID, POST /v1/calls/ID the call (mine when the account placed or answered
 *                                                it), and its answer by the callee or its end
 *   GET  /v1/calls/config                        the calls' ICE servers
 *   GET  /v1/chats/C/messages/M/attachment, /v1/stories/S/media, avatars: stored media
 *   GET  /downloads/...                          stored downloads (the app update, on updates.example), no token
 * State keys: tokens {token: account}, registrations {id: revoke}, refuse_revocation, previews,
 * reads {chat: sequence}, chats [ids],
 * messages [{id, chat, sequence, from, text}], accounts {id: {name}},
 * calls {id: {id, caller_id, callee_id, conversation_id, state ringing|active|ended, offer}}, ice_servers [...],
 * media {path: base64}, downloads {path: base64}, wake_configured.
 * Usage: MessengerServer STATE.json KEYSTORE.p12 PASSWORD [PORT]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessengerServer {
  private final Path file;
  private JSONObject state;
  private final Object gateway;
  private final java.lang.reflect.Method gatewayExchange;

  MessengerServer(Path file) throws Exception {
    this.file = file;
    java.lang.reflect.Constructor<?> mailbox = Class.forName("ru.oblebex.messenger.RelayMailbox").getDeclaredConstructor();
    mailbox.setAccessible(true);
    gateway = mailbox.newInstance();
    gatewayExchange = gateway.getClass().getDeclaredMethod("exchange", JSONObject.class, String.class);
    gatewayExchange.setAccessible(true);
  }

  public static HttpsServer start(String stateFile, String keystore, String password, int port) throws Exception {
    MessengerServer server = new MessengerServer(Path.of(stateFile));
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keystore)) { keys.load(in, password.toCharArray()); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
    managers.init(keys, password.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    https.createContext("/", server::handle);
    https.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    https.start();
    return https;
  }

  public static void main(String[] args) throws Exception {
    start(args[0], args[1], args[2], args.length > 3 ? Integer.parseInt(args[3]) : 443);
    System.out.println("serving on " + (args.length > 3 ? args[3] : "443"));
  }

  private void handle(HttpExchange exchange) {
    if (exchange.getRequestURI().getPath().equals("/v1/notifications/stream")) stream(exchange);
    else synchronized (this) { answer(exchange); }
  }

  private void stream(HttpExchange exchange) {
    String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
    try {
      if (!signedIn(token)) { send(exchange, 401, new JSONObject().put("error", "unauthorized")); return; }
      exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
      exchange.sendResponseHeaders(200, 0);
      java.io.OutputStream out = exchange.getResponseBody();
      long seen = -1, beat = System.currentTimeMillis();
      while (true) {
        long changed = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : 0;
        if (changed != seen && !signedIn(token)) {
          out.write("data: {\"type\":\"auth_expired\"}\n\n".getBytes(StandardCharsets.UTF_8));
          break;
        }
        if (changed != seen) out.write("data: {\"type\":\"sync\"}\n\n".getBytes(StandardCharsets.UTF_8));
        else if (System.currentTimeMillis() - beat >= 10_000) out.write(": heartbeat\n\n".getBytes(StandardCharsets.UTF_8));
        else { Thread.sleep(200); continue; }
        out.flush();
        seen = changed;
        beat = System.currentTimeMillis();
      }
    } catch (Exception closed) {
      // The app disconnected.
    } finally {
      exchange.close();
    }
  }

  private synchronized boolean signedIn(String token) throws Exception {
    load();
    return map("tokens").has(token);
  }

  private void load() throws Exception {
    state = Files.exists(file) ? new JSONObject(Files.readString(file)) : new JSONObject();
  }

  private void answer(HttpExchange exchange) {
    try {
      load();
      String path = exchange.getRequestURI().getPath();
      String query = exchange.getRequestURI().getRawQuery();
      String method = exchange.getRequestMethod();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      String account = auth != null && auth.startsWith("Bearer ")
          ? map("tokens").optString(auth.substring(7), null) : null;
      if (path.equals("/v1/native-push/revoke") && method.equals("POST")) {
        JSONObject request = new JSONObject(body);
        JSONObject registrations = map("registrations");
        String stored = registrations.optString(request.getString("id"), null);
        if (state.optBoolean("refuse_revocation") || (stored != null && !stored.equals(request.getString("revoke")))) {
          send(exchange, 403, new JSONObject().put("error", "revocation refused"));
          return;
        }
        registrations.remove(request.getString("id"));
        save();
        send(exchange, 204, null);
        return;
      }
      if (path.equals("/v1/peer-relay/exchange") && method.equals("POST")) {
        send(exchange, 200, (JSONObject) gatewayExchange.invoke(gateway, new JSONObject(body), exchange.getRemoteAddress().getAddress().getHostAddress()));
        return;
      }
      if (map("downloads").has(path)) { sendBytes(exchange, map("downloads").getString(path)); return; }
      if (account == null) { send(exchange, 401, new JSONObject().put("error", "unauthorized")); return; }
      if (path.equals("/v1/me")) {
        send(exchange, 200, new JSONObject().put("id", account));
      } else if (path.equals("/v1/native-push/status")) {
        send(exchange, 200, new JSONObject().put("fcm_configured", state.optBoolean("wake_configured"))
            .put("system_wake_protocol", 1));
      } else if (path.equals("/v1/notifications/snapshot") && method.equals("POST")) {
        JSONObject request = new JSONObject(body);
        if (!state.optBoolean("previews", true) && (request.has("preview_name") || request.has("preview_text"))) {
          send(exchange, 422, new JSONObject().put("error", "previews unsupported"));
          return;
        }
        JSONArray watched = request.getJSONArray("watched_chats"), reads = new JSONArray(), gone = new JSONArray();
        JSONArray chats = state.optJSONArray("chats") == null ? new JSONArray() : state.getJSONArray("chats");
        for (int i = 0; i < watched.length(); i++) {
          String chat = watched.getString(i);
          if (!chats.toString().contains(JSONObject.quote(chat))) gone.put(chat);
          else if (map("reads").has(chat)) reads.put(new JSONObject().put("chat", chat).put("sequence", map("reads").getLong(chat)));
        }
        JSONArray messages = state.optJSONArray("messages") == null ? new JSONArray() : state.getJSONArray("messages"), events = new JSONArray();
        java.util.List<JSONObject> unreadMessages = new java.util.ArrayList<>();
        java.util.Map<String, Integer> unreadCounts = new java.util.HashMap<>();
        for (int i = 0; i < messages.length(); i++) {
          JSONObject message = messages.getJSONObject(i);
          if (account.equals(message.getString("from")) || message.getLong("sequence") <= map("reads").optLong(message.getString("chat"))) continue;
          unreadMessages.add(message);
          unreadCounts.merge(message.getString("chat"), 1, Integer::sum);
        }
        for (JSONObject message : unreadMessages) {
          String chat = message.getString("chat");
          int unread = unreadCounts.get(chat);
          JSONObject event = new JSONObject().put("kind", "message").put("event", message.getString("id")).put("chat", chat)
              .put("sequence", message.getLong("sequence")).put("unread_count", unread)
              .put("expires_ms", System.currentTimeMillis() + 3_600_000L);
          if (request.optBoolean("preview_name")) event.put("preview_sender_id", message.getString("from"))
              .put("preview_name", map("accounts").optJSONObject(message.getString("from")) == null ? "" : map("accounts").getJSONObject(message.getString("from")).optString("name"));
          if (request.optBoolean("preview_text")) event.put("preview_text", message.optString("text"));
          events.put(event);
        }
        for (java.util.Iterator<String> ids = map("calls").keys(); ids.hasNext(); ) {
          String id = ids.next();
          JSONObject call = map("calls").getJSONObject(id);
          String kind = "ringing".equals(call.optString("state")) ? "call" : "ended".equals(call.optString("state")) ? "call_end" : null;
          if (kind == null || !account.equals(call.optString("callee_id"))) continue;
          JSONObject event = new JSONObject().put("kind", kind).put("event", id).put("call", id)
              .put("chat", call.optString("conversation_id")).put("expires_ms", System.currentTimeMillis() + 60_000L);
          JSONObject caller = map("accounts").optJSONObject(call.optString("caller_id"));
          if (kind.equals("call") && request.optBoolean("preview_name") && caller != null) event.put("preview_name", caller.optString("name"));
          events.put(event);
        }
        send(exchange, 200, new JSONObject().put("actor", account).put("reads", reads).put("unavailable_chats", gone)
            .put("events", events).put("server_time_ms", System.currentTimeMillis()));
      } else if (path.equals("/v1/calls/config")) {
        send(exchange, 200, new JSONObject().put("iceServers", state.optJSONArray("ice_servers") == null ? new JSONArray() : state.getJSONArray("ice_servers")));
      } else if (path.startsWith("/v1/calls")) {
        String id = path.startsWith("/v1/calls/") ? path.substring(10).split("/")[0]
            : query != null && query.startsWith("call_id=") ? query.substring(8) : "";
        JSONObject call = map("calls").optJSONObject(id);
        if (call == null) { send(exchange, 404, new JSONObject().put("error", "unknown call")); return; }
        String action = method.equals("POST") ? new JSONObject(body).optString("action") : "";
        if ("end".equals(action)) call.put("state", "ended").put("ended_by", account);
        if ("answer".equals(action) && "ringing".equals(call.optString("state")) && account.equals(call.optString("callee_id")))
          call.put("state", "active").put("answer", new JSONObject(body).optString("answer")).put("answered_by", account);
        if (!action.isEmpty()) save();
        call = new JSONObject(call.toString()).put("mine", account.equals(call.optString("caller_id")) || account.equals(call.optString("answered_by")));
        send(exchange, 200, path.startsWith("/v1/calls/") ? call : new JSONObject().put("items", new JSONArray().put(call)));
      } else if (map("media").has(path)) {
        sendBytes(exchange, map("media").getString(path));
      } else {
        send(exchange, 404, new JSONObject().put("error", "not found"));
      }
    } catch (Exception error) {
      try { send(exchange, 400, new JSONObject().put("error", String.valueOf(error.getMessage()))); } catch (Exception ignored) { }
    }
  }

  private JSONObject map(String name) throws Exception {
    if (!state.has(name)) state.put(name, new JSONObject());
    return state.getJSONObject(name);
  }

  private void save() throws Exception {
    Files.writeString(file, state.toString(2));
  }

  private static void sendBytes(HttpExchange exchange, String base64) throws Exception {
    byte[] data = Base64.getDecoder().decode(base64);
    boolean jpeg = data.length > 1 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8;
    exchange.getResponseHeaders().set("Content-Type", jpeg ? "image/jpeg" : "application/octet-stream");
    exchange.sendResponseHeaders(200, data.length);
    exchange.getResponseBody().write(data);
    exchange.close();
  }

  private static void send(HttpExchange exchange, int status, JSONObject value) throws Exception {
    byte[] data = value == null ? new byte[0] : value.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
    if (data.length > 0) exchange.getResponseBody().write(data);
    exchange.close();
  }
}
