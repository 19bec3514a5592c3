/*
 * Runs a peer-to-peer message relay over the current Wi-Fi IPv4 network, either as a host that
 * serves relay requests or as a client that forwards requests to nearby hosts. A host binds a
 * server socket to its LAN address and advertises it over DNS-SD. It accepts only peers in its own
 * subnet and hands each framed JSON request to the mailbox and the bridge on a two-thread pool. A
 * client discovers advertised relays, resolves them one at a time into endpoints, and sends each
 * request to up to three ranked endpoints, merging their replies. Any NSD start or registration
 * failure, and `close`, tear down all sockets, listeners and workers.
 */
package ru.oblebex.messenger;

import android.content.Context;
import android.net.LinkAddress;
import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Each instance is tied to the address, prefix and network found at construction, and cannot be
 * reopened once closed.
 */
final class RelayLan implements AutoCloseable {
    private static final String TYPE = "_pmrelay._tcp.";
    private final Context context;
    private final boolean hosting;
    private final NsdManager nsd;
    private final InetAddress address;
    private final int prefix;
    private final Network network;
    /**
     * Incoming `receive` tasks and outgoing `exchangeAsync` calls share these two threads and
     * eight queue slots. With two tasks running and eight queued, `execute` throws
     * `RejectedExecutionException`, which each caller handles.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            2, 2, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8),
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Keyed by service name. `onServiceFound` caps this map at 8 entries, so further relays are
     * ignored until one is lost.
     */
    private final Map<String, NsdServiceInfo> services = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, InetSocketAddress> endpoints = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Holds the `elapsedRealtime` time of the last resolve attempt per service, whether or not
     * that attempt succeeded.
     */
    private final Map<String, Long> resolved = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Tracked so that `close` can close sockets that are blocked in connect, read or write.
     */
    private final Set<Socket> sockets = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final RelayMailbox mailbox = new RelayMailbox();
    private final RelaySession session = new RelaySession(android.os.SystemClock.elapsedRealtime());
    private final RelayForwarder forwarder;
    private final RelayBridge bridge;
    private ServerSocket server;
    private NsdManager.RegistrationListener registration;
    private NsdManager.DiscoveryListener discovery;
    /**
     * `resolving` keeps at most one NSD resolve in flight, because resolves are chained one after
     * another.
     */
    private volatile boolean closed, resolving;

    /**
     * Throws `IOException` when no eligible address or network exists. If hosting setup or
     * discovery start fails, `close` releases what was already created before the exception is
     * rethrown.
     */
    RelayLan(Context context, boolean hosting) throws Exception {
        this.context = context.getApplicationContext();
        this.hosting = hosting;
        nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        LinkAddress lan = LanDiscovery.lanAddress(context, hosting);
        if (lan == null) throw new IOException("No eligible Wi-Fi IPv4");
        address = lan.getAddress();
        prefix = lan.getPrefixLength();
        network = LanDiscovery.networkFor(context, address);
        if (network == null) throw new IOException();
        forwarder = new RelayForwarder(context, network);
        bridge = new RelayBridge(mailbox, forwarder);
        try {
            if (hosting) {
                RelayMailbox.cryptoReady();
                server = new ServerSocket();
                server.setReuseAddress(true);
                // Port 0 lets the system pick a free port, with a backlog of 8. `announce` reads
                // the chosen port back from the socket, so it must run after `bind`.
                server.bind(new InetSocketAddress(address, 0), 8);
                // The one-second accept timeout lets the accept loop wake up and notice `closed`.
                server.setSoTimeout(1000);
                announce();
                new Thread(this::accept, "messenger-relay-listener").start();
            } else {
                discover();
            }
        } catch (Exception failure) {
            close();
            throw failure;
        }
    }

    boolean transferSessionExpired() {
        return session.expired(android.os.SystemClock.elapsedRealtime());
    }

    /**
     * Returns false once closed, or when the Wi-Fi address, its prefix or the matching network
     * differs from the values captured at construction.
     */
    boolean current() {
        LinkAddress now = LanDiscovery.lanAddress(context, hosting);
        return !closed && now != null && now.getAddress().equals(address)
                && now.getPrefixLength() == prefix
                && network.equals(LanDiscovery.networkFor(context, address));
    }

    private void announce() {
        registration = new NsdManager.RegistrationListener() {
            public void onServiceRegistered(NsdServiceInfo info) {}
            public void onRegistrationFailed(NsdServiceInfo info, int error) { close(); }
            public void onServiceUnregistered(NsdServiceInfo info) {}
            public void onUnregistrationFailed(NsdServiceInfo info, int error) {}
        };
        NsdServiceInfo info = new NsdServiceInfo();
        // A random 12-character suffix keeps service names distinct, and the "pmr-" prefix is what
        // `discover` filters on.
        info.setServiceName("pmr-" + UUID.randomUUID().toString().substring(0, 12));
        info.setServiceType(TYPE);
        info.setPort(server.getLocalPort());
        info.setAttribute("v", "1");
        // Pinning the registration to the Wi-Fi network is only possible on API 33 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) info.setNetwork(network);
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration);
    }

    private void discover() {
        discovery = new NsdManager.DiscoveryListener() {
            public void onDiscoveryStarted(String type) {}
            public void onServiceFound(NsdServiceInfo info) {
                if (!closed && info.getServiceName().startsWith("pmr-") && services.size() < 8) {
                    services.put(info.getServiceName(), info);
                    resolveNext();
                }
            }
            public void onServiceLost(NsdServiceInfo info) {
                services.remove(info.getServiceName());
                endpoints.remove(info.getServiceName());
                resolved.remove(info.getServiceName());
            }
            public void onDiscoveryStopped(String type) {}
            public void onStartDiscoveryFailed(String type, int error) { close(); }
            public void onStopDiscoveryFailed(String type, int error) {}
        };
        nsd.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, discovery);
    }

    /**
     * Picks the first service whose last attempt is more than 15 s old. The default of -15001
     * makes services that were never tried eligible, for example `now` = 0 gives 0 - (-15001) =
     * 15001 > 15000. The timestamp is stored before resolving, so a failed service also waits 15 s
     * before it is retried.
     */
    private synchronized void resolveNext() {
        if (closed || resolving) return;
        long now = android.os.SystemClock.elapsedRealtime();
        NsdServiceInfo selected = null;
        for (NsdServiceInfo info : services.values()) {
            if (now - resolved.getOrDefault(info.getServiceName(), -15001L) > 15000) {
                selected = info;
                break;
            }
        }
        if (selected == null) return;
        resolving = true;
        String name = selected.getServiceName();
        resolved.put(name, now);
        try {
            nsd.resolveService(selected, new NsdManager.ResolveListener() {
                public void onResolveFailed(NsdServiceInfo info, int error) {
                    resolving = false;
                    endpoints.remove(name);
                    resolveNext();
                }
                public void onServiceResolved(NsdServiceInfo info) {
                    resolving = false;
                    // An endpoint is stored only if the service is still known, the port is in
                    // 1..65535 and the host is in the same subnet. Either way, the callback chains
                    // on to the next eligible service.
                    if (!closed && services.containsKey(name) && info.getPort() > 0 && info.getPort() <= 65535
                            && LanFrames.sameSubnet(address, info.getHost(), prefix)) {
                        endpoints.put(name, new InetSocketAddress(info.getHost(), info.getPort()));
                    }
                    resolveNext();
                }
            });
        } catch (RuntimeException ignored) {
            resolving = false;
            endpoints.remove(name);
        }
    }

    private void accept() {
        while (!closed) {
            try {
                Socket socket = server.accept();
                // Peers outside the subnet are closed before they can take up a worker slot.
                if (!LanFrames.sameSubnet(address, socket.getInetAddress(), prefix)) {
                    socket.close();
                    continue;
                }
                sockets.add(socket);
                // The 1.5 s read timeout limits how long a slow peer can hold one of the two
                // workers.
                socket.setSoTimeout(1500);
                try {
                    workers.execute(() -> receive(socket));
                } catch (RejectedExecutionException rejected) {
                    sockets.remove(socket);
                    socket.close();
                }
            } catch (SocketTimeoutException ignored) {
            } catch (IOException failure) {
                if (!closed) close();
            }
        }
    }

    /**
     * Handles exactly one request frame and writes back one response frame. The session counts a
     * transfer when the mailbox accepted the request or returned a non-empty `items` array. If
     * parsing, the mailbox or `bridge.submit` throws, the reply becomes {"error":true}, even when
     * the mailbox had already produced a response.
     */
    private void receive(Socket socket) {
        try (Socket peer = socket) {
            JSONObject request;
            JSONObject response;
            try {
                byte[] payload = LanFrames.read(peer.getInputStream());
                request = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                response = mailbox.exchange(request, peer.getInetAddress().getHostAddress());
                if (response.optBoolean("accepted")
                        || (response.optJSONArray("items")!=null && response.optJSONArray("items").length()>0)) {
                    session.transferred(android.os.SystemClock.elapsedRealtime());
                }
                bridge.submit(request);
            } catch (Exception rejected) {
                response = new JSONObject().put("error", true);
            }
            LanFrames.write(peer.getOutputStream(), response.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        } finally {
            sockets.remove(socket);
        }
    }

    /**
     * Only endpoints that were already resolved are used; `resolveNext` just starts refreshing
     * them for later calls. `required` stays 1 unless the nested payload, frame and body JSON
     * parses and its `kind` is "reply".
     */
    private JSONObject exchange(JSONObject request) throws Exception {
        if (!current()) throw new IOException("LAN changed");
        resolveNext();
        JSONObject combined = RelayReplies.empty();
        boolean any = false;
        int attempts = 0, accepted = 0, required = 1;
        // Replies are delivered over two accepting relays instead of one.
        try {
            JSONObject wrapper = new JSONObject(request.getString("payload"));
            JSONObject frame = wrapper.getJSONObject("frame");
            JSONObject plaintext = new JSONObject(frame.getString("body"));
            if ("reply".equals(plaintext.optString("kind"))) required = 2;
        } catch (Exception ignored) {}
        JSONObject payload = new JSONObject(request.getString("payload"));
        String action = request.getJSONObject("control").getString("action");
        // The recipient key is read from a different place per action: `control.key` for poll,
        // `payload.recipient_key` for permit, and `payload.frame.recipient_key` otherwise.
        String recipient = "poll".equals(action) ? request.getJSONObject("control").getString("key")
                : "permit".equals(action) ? payload.getString("recipient_key")
                : payload.getJSONObject("frame").getString("recipient_key");
        // The set removes duplicate endpoints that were advertised under several service names.
        List<InetSocketAddress> targets = new ArrayList<>(new java.util.HashSet<>(endpoints.values()));
        // Each recipient gets a stable ordering of endpoints, so repeated requests for one
        // recipient tend to reach the same relays.
        targets.sort(java.util.Comparator.comparing(address -> routeRank(recipient, address)));
        if (targets.size() > 3) targets = new ArrayList<>(targets.subList(0, 3));
        boolean transfer = "send".equals(request.getJSONObject("control").optString("action"));
        // Spread sends over the best-ranked relays based on the transfer id.
        if (transfer && !targets.isEmpty()) {
            // The first eight hex digits of the id always fit in a non-negative long. For example,
            // "0000000a" gives 10, and with 3 targets 10 % 3 = 1, so rotating by -1 moves the
            // second-ranked relay to the front.
            long transferId = Long.parseLong(request.getJSONObject("control")
                    .getString("id").substring(0, 8), 16);
            java.util.Collections.rotate(targets, -(int) (transferId % Math.min(3, targets.size())));
        }
        delivery:
        for (InetSocketAddress target : targets) {
            if (++attempts > 3) break;
            Socket socket = new Socket();
            sockets.add(socket);
            try (Socket peer = socket) {
                // Binding routes the connection over the Wi-Fi network even if another network is
                // the default. Connects are bounded at 500 ms and reads at 800 ms.
                network.bindSocket(peer);
                peer.connect(target, 500);
                peer.setSoTimeout(800);
                LanFrames.write(peer.getOutputStream(), request.toString()
                        .getBytes(StandardCharsets.UTF_8));
                JSONObject response = new JSONObject(new String(LanFrames.read(peer.getInputStream()), StandardCharsets.UTF_8));
                RelayReplies.merge(combined, request, response);
                any = true;
                // Only sends stop early, once enough relays have accepted. Polls and permits query
                // every target and merge all replies.
                if (transfer && response.optBoolean("accepted") && ++accepted >= required) break delivery;
            } catch (Exception connectionFailed) {
            } finally {
                sockets.remove(socket);
            }
        }
        // Fails only when no relay returned a parseable reply; error replies still count as
        // answered.
        if (!any) throw new IOException("No nearby relay");
        return combined;
    }

    /**
     * Returns the lowercase hex SHA-256 of "recipient|host:port". Comparing these strings orders
     * endpoints the same way as comparing the raw hash bytes.
     */
    private static String routeRank(String recipient, InetSocketAddress endpoint) {
        try {
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest((recipient+"|"+endpoint.getAddress().getHostAddress()+":"+endpoint.getPort()).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte value : hash) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
            return hex.toString();
        } catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * The callback runs on a worker thread and receives null when `exchange` throws. When the pool
     * rejects the task, the callback receives null at once on the calling thread.
     */
    void exchangeAsync(JSONObject request, java.util.function.Consumer<JSONObject> callback) {
        try {
            workers.execute(() -> {
                JSONObject response = null;
                try { response = exchange(request); } catch (Exception ignored) {}
                callback.accept(response);
            });
        } catch (RejectedExecutionException rejected) {
            callback.accept(null);
        }
    }

    /**
     * Idempotent and synchronized, because NSD failure callbacks and the accept loop may also call
     * it. Closing the server and the tracked sockets unblocks pending I/O, and `shutdownNow`
     * interrupts the workers.
     */
    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        services.clear();
        endpoints.clear();
        resolved.clear();
        bridge.close();
        mailbox.close();
        if (server != null) try { server.close(); } catch (IOException ignored) {}
        for (Socket socket : sockets) try { socket.close(); } catch (IOException ignored) {}
        workers.shutdownNow();
        try { if (discovery != null) nsd.stopServiceDiscovery(discovery); } catch (Exception ignored) {}
        try { if (registration != null) nsd.unregisterService(registration); } catch (Exception ignored) {}
    }
}
