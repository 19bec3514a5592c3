/*
 * Sends one relay request per call as an HTTPS POST over a given network and parses the JSON
 * reply. exchange first requires the network to be validated, unmetered Wi-Fi. It keeps each open
 * connection in a shared set so close can disconnect it from another thread. exchange removes and
 * disconnects the connection when it finishes. After close, new calls fail.
 */
package ru.oblebex.messenger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Gateway transport over a validated unmetered Wi-Fi network with hard deadlines and a bounded response. */
final class RelayForwarder implements RelayBridge.Transport {
  private final ConnectivityManager connectivity;
  private final Network network;
  /**
   * A concurrent set, because close may run on a different thread from exchange.
   */
  private final Set<HttpsURLConnection> connections = ConcurrentHashMap.newKeySet();
  private volatile boolean closed;

  RelayForwarder(Context context, Network network) {
    connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    this.network = network;
  }

  @Override public JSONObject exchange(JSONObject request) throws Exception {
    // Capabilities are re-read on each call; a network that has gone away gives null and fails the
    // call.
    NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
    HttpsURLConnection connection = null;
    if (closed || capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
      throw new IOException("No unmetered Wi-Fi uplink");
    try {
      connection = (HttpsURLConnection) network.openConnection(new URL("https://messenger.example/v1/peer-relay/exchange"));
      connections.add(connection);
      // Checked after adding: if close already ran its loop before the add, this check stops the
      // connection instead.
      if (closed) throw new IOException("Bridge stopped");
      connection.setRequestMethod("POST");
      // Redirects are not followed, so a redirect fails at the status check.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(1_500);
      connection.setReadTimeout(2_000);
      connection.setUseCaches(false);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
      // The body is sent with its exact byte count.
      connection.setFixedLengthStreamingMode(body.length);
      try (OutputStream output = connection.getOutputStream()) { output.write(body); }
      if (connection.getResponseCode() != 200) throw new IOException("Gateway unavailable");
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] chunk = new byte[4096];
        for (int read; (read = input.read(chunk)) != -1;) {
          // Example: 348,000 bytes buffered plus a 4,096-byte read exceeds 350,000 and fails.
          if (buffer.size() + read > 350_000) throw new IOException();
          buffer.write(chunk, 0, read);
        }
      }
      byte[] bytes = buffer.toByteArray();
      LanFrames.checkDepth(bytes);
      return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    } finally {
      if (connection != null) {
        connections.remove(connection);
        connection.disconnect();
      }
    }
  }

  @Override public void close() {
    closed = true;
    // Disconnecting here lets close end connections that exchange is still using.
    for (HttpsURLConnection connection : connections) connection.disconnect();
    connections.clear();
  }
}
