/*
 * Exchanges JSON messages directly with one peer device over the local IPv4 network. Construction
 * picks a Wi-Fi or Ethernet address, binds a server socket on it, starts a listener thread and
 * advertises a DNS-SD service named from this device's id, then discovers the service named from
 * the peer's id. A found peer is resolved into endpoint, which send and sendAsync use, waiting for
 * a one-byte acknowledgement. Incoming connections are checked, parsed and queued in inbox, which
 * poll drains. The volatile closed flag is shared by every thread, and close stops the socket,
 * workers and NSD in one pass.
 */
package ru.oblebex.messenger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LanDiscovery implements AutoCloseable {
    private static final String TYPE = "_pmmsg._tcp.";
    private final Context context; final String device; final String peer;
    private final InetAddress address; private final int prefix; private final NsdManager nsd;
    private final Network network; private final ServerSocket server;
    /**
     * When 64 messages are waiting, further frames are refused and their sender gets no
     * acknowledgement.
     */
    private final ArrayBlockingQueue<JSONObject> inbox=new ArrayBlockingQueue<>(64);
    /**
     * Two threads serve both incoming receives and sendAsync jobs; once 16 more are queued,
     * AbortPolicy throws RejectedExecutionException, which the callers turn into a closed socket
     * or a false result.
     */
    private final ThreadPoolExecutor workers=new ThreadPoolExecutor(2,2,10,TimeUnit.SECONDS,new ArrayBlockingQueue<>(16),new ThreadPoolExecutor.AbortPolicy());
    /**
     * Every open connection is tracked so close can close them and wake threads blocked in connect
     * or read.
     */
    private final Set<Socket> sockets=ConcurrentHashMap.newKeySet();
    private NsdManager.RegistrationListener registration; private NsdManager.DiscoveryListener discovery;
    /**
     * endpoint is null until a resolution succeeds and again after the peer is lost or resolution
     * fails; these fields are volatile because NSD callbacks, the listener and the workers all
     * read them.
     */
    private volatile InetSocketAddress endpoint; private volatile boolean closed=false; private volatile boolean resolving=false;
    private volatile NsdServiceInfo lastService; private volatile long resolvedAt; private final Handler main=new Handler(Looper.getMainLooper());

    /**
     * Only lowercase hex in 8-4-4-4-12 groups passes, so null or uppercase ids are rejected.
     */
    static boolean uuid(String s) { return s != null && s.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"); }
    static LinkAddress lanAddress(Context context) { return lanAddress(context,false); }
    /**
     * Returns the first site-local IPv4 address with a prefix from 8 to 30 on a non-VPN Wi-Fi or
     * Ethernet network; unmeteredWifiOnly also skips Ethernet and metered Wi-Fi. Returns null when
     * none qualifies.
     */
    static LinkAddress lanAddress(Context context,boolean unmeteredWifiOnly) {
        ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for(Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps=cm.getNetworkCapabilities(network); LinkProperties props=cm.getLinkProperties(network);
            if(caps==null||props==null||caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)||(!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)&&!caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))||(unmeteredWifiOnly&&(!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)||!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)))) continue;
            for(LinkAddress link : props.getLinkAddresses()) if(link.getAddress() instanceof Inet4Address && link.getAddress().isSiteLocalAddress() && link.getPrefixLength()>=8 && link.getPrefixLength()<=30) return link;
        }
        return null;
    }
    static Network networkFor(Context context, InetAddress value) {
        ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns the network whose link addresses include exactly this address, or null.
        for(Network n:cm.getAllNetworks()){LinkProperties p=cm.getLinkProperties(n);if(p!=null)for(LinkAddress a:p.getLinkAddresses())if(a.getAddress().equals(value))return n;}
        return null;
    }
    /**
     * Any change in the LAN address, prefix or owning network since construction, or closing,
     * makes this false.
     */
    boolean current(){LinkAddress a=lanAddress(context);return !closed&&a!=null&&address.equals(a.getAddress())&&prefix==a.getPrefixLength()&&network.equals(networkFor(context,address));}

    LanDiscovery(Context applicationContext,String local,String remote) throws IOException {
        // Equal ids would make the peer's service name match this device's own advertisement.
        if(!uuid(local)||!uuid(remote)||local.equals(remote)) throw new IllegalArgumentException();
        context=applicationContext.getApplicationContext(); device=local; peer=remote;
        LinkAddress selected=lanAddress(applicationContext); if(selected==null) throw new IOException("No local IPv4 network");
        address=selected.getAddress(); prefix=selected.getPrefixLength(); network=networkFor(applicationContext,address); if(network==null) throw new IOException("No LAN network");
        nsd=(NsdManager)applicationContext.getSystemService(Context.NSD_SERVICE);
        // Port 0 lets the system pick a free port, which announce advertises; the 1 s accept
        // timeout lets the listener notice closed.
        server=new ServerSocket(); try { server.setReuseAddress(true); server.bind(new InetSocketAddress(address,0),8); server.setSoTimeout(1000); } catch(IOException error){server.close();throw error;}
        // The listener starts before the advertisement, so the advertised port already accepts
        // connections.
        new Thread(this::accept,"messenger-lan-listener").start();
        // A synchronous failure closes what was already started before rethrowing; failures
        // reported later through the NSD callbacks call close instead.
        try { announce(); } catch(RuntimeException error){close();throw error;}
    }

    private void announce() {
        registration=new NsdManager.RegistrationListener(){public void onRegistrationFailed(NsdServiceInfo i,int c){close();}public void onUnregistrationFailed(NsdServiceInfo i,int c){}public void onServiceRegistered(NsdServiceInfo i){}public void onServiceUnregistered(NsdServiceInfo i){}};
        // The advertised name is the hash of this device's id, with the server's port and the
        // attribute v=1; the network is pinned only on API 33 and later.
        NsdServiceInfo info=new NsdServiceInfo(); info.setServiceName(LanFrames.serviceName(device)); info.setServiceType(TYPE); info.setPort(server.getLocalPort()); info.setAttribute("v","1");
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) info.setNetwork(network);
        nsd.registerService(info,NsdManager.PROTOCOL_DNS_SD,registration);
        discovery=new NsdManager.DiscoveryListener(){public void onDiscoveryStarted(String t){}public void onDiscoveryStopped(String t){}public void onStartDiscoveryFailed(String t,int c){close();}public void onStopDiscoveryFailed(String t,int c){}
            // The peer is matched by prefix of its hashed name rather than by equality; losing it
            // clears endpoint, so send fails until the peer is found again.
            public void onServiceLost(NsdServiceInfo service){if(service.getServiceName().startsWith(LanFrames.serviceName(peer))){endpoint=null;lastService=null;}}
            // The found service is kept in lastService so poll can resolve it again later.
            public void onServiceFound(NsdServiceInfo service){if(!closed&&service.getServiceName().startsWith(LanFrames.serviceName(peer))){lastService=service;resolve(service);}}};
        nsd.discoverServices(TYPE,NsdManager.PROTOCOL_DNS_SD,discovery);
    }

    private void resolve(NsdServiceInfo service) {
        // resolving allows only one resolution at a time; resolvedAt holds its start time, which
        // poll measures against.
        if(closed||resolving)return; resolving=true; resolvedAt=android.os.SystemClock.elapsedRealtime();
        try{nsd.resolveService(service,new NsdManager.ResolveListener(){public void onResolveFailed(NsdServiceInfo i,int c){resolving=false;endpoint=null;}
        // Only a port from 1 to 65535 and a host in this device's subnet are accepted; a rejected
        // result leaves endpoint as it was.
        public void onServiceResolved(NsdServiceInfo info){resolving=false;if(!closed&&info.getPort()>0&&info.getPort()<=65535&&LanFrames.sameSubnet(address,info.getHost(),prefix))endpoint=new InetSocketAddress(info.getHost(),info.getPort());}});}
        catch(RuntimeException ignored){resolving=false;endpoint=null;}
    }

    private void accept() {
        // A timeout just restarts the loop; any other I/O error closes the whole instance unless
        // it is already closed.
        while(!closed) try {
            Socket socket=server.accept();
            // Connections from outside the subnet are closed before anything is read.
            if(!LanFrames.sameSubnet(address,socket.getInetAddress(),prefix)){socket.close();continue;}
            // The 1.5 s read timeout limits how long a slow sender can occupy one of the two
            // workers.
            sockets.add(socket); socket.setSoTimeout(1500);
            // When the worker queue is full, the connection is dropped unread.
            try{workers.execute(()->receive(socket));}catch(RejectedExecutionException ignored){sockets.remove(socket);socket.close();}
        } catch(SocketTimeoutException ignored) { } catch(IOException error) { if(!closed)close(); }
    }

    // Accepts only fresh frames addressed from the peer to this device; anything else drops the connection.
    private void receive(Socket socket){try(socket){
        // LanFrames.read enforces the size and nesting limits before the JSON parser sees the
        // bytes.
        JSONObject message=new JSONObject(new String(LanFrames.read(socket.getInputStream()),StandardCharsets.UTF_8));
        JSONObject frame=message.getJSONObject("frame");long now=System.currentTimeMillis();
        // Missing numbers read as 0, so a frame without expires_ms counts as expired. With
        // created_ms = now, an expires_ms of now + 60000 passes, but now + 60001 exceeds the 60000
        // ms lifetime limit.
        if(!device.equals(frame.optString("recipient_device_id"))||!peer.equals(frame.optString("sender_device_id"))
            ||!"pro-elhovka.reconnect/1".equals(frame.optString("protocol"))||frame.optLong("expires_ms")<now
            ||frame.optLong("created_ms")>now+30000||frame.optLong("expires_ms")-frame.optLong("created_ms")>60000
            ||!uuid(frame.optString("id"))||message.optString("signature").length()!=86)throw new IOException();
        // A closing instance or a full inbox rejects the frame, so no acknowledgement is written.
        if(closed||!inbox.offer(message))throw new IOException();
        // Any failure is swallowed; try-with-resources closes the socket either way, and the
        // sender sees no acknowledgement byte.
        socket.getOutputStream().write(1);socket.getOutputStream().flush();
    } catch(Exception ignored){} finally{sockets.remove(socket);}}

    /**
     * Re-resolves when more than 15 s have passed since the last resolution started, then returns
     * at most 16 messages; with 20 queued, 16 come now and 4 on the next call. peers is 1 only
     * while endpoint is known.
     */
    JSONObject poll()throws JSONException{if(lastService!=null&&android.os.SystemClock.elapsedRealtime()-resolvedAt>15000)resolve(lastService);JSONArray array=new JSONArray();for(int i=0;i<16;i++){JSONObject item=inbox.poll();if(item==null)break;array.put(item);}return new JSONObject().put("started",!closed).put("peers",endpoint==null?0:1).put("messages",array);} 

    /**
     * endpoint is read once, so a concurrent clear cannot change the target partway through.
     */
    void send(String recipient,JSONObject message)throws Exception{InetSocketAddress remote=endpoint;if(closed||!peer.equals(recipient)||remote==null)throw new IOException("Peer not discovered");
        // Outgoing frames must run from this device to the peer, the reverse of what receive
        // requires.
        JSONObject frame=message.getJSONObject("frame");if(!device.equals(frame.optString("sender_device_id"))||!peer.equals(frame.optString("recipient_device_id")))throw new IOException();
        // The size limit matches the reader; LanFrames.write also rejects frames under 2 bytes.
        byte[] bytes=message.toString().getBytes(StandardCharsets.UTF_8);if(bytes.length>LanFrames.MAX_BYTES)throw new IOException();
        // bindSocket sends the traffic over the LAN network even when another network is the
        // default; any reply other than byte 1, including end of stream, fails the send.
        Socket socket=new Socket();sockets.add(socket);try(socket){network.bindSocket(socket);socket.connect(remote,800);socket.setSoTimeout(1500);LanFrames.write(socket.getOutputStream(),bytes);if(socket.getInputStream().read()!=1)throw new IOException();}
        finally{sockets.remove(socket);}}

    /**
     * The synchronized closed check makes repeated calls do nothing; closing the server and
     * sockets wakes blocked threads, and shutdownNow interrupts the workers.
     */
    @Override public synchronized void close(){if(closed)return;closed=true;endpoint=null;inbox.clear();try{server.close();}catch(IOException ignored){}for(Socket socket:sockets)try{socket.close();}catch(IOException ignored){}workers.shutdownNow();
        // NSD shutdown runs on the main looper, and each stop is tried separately, so one failing
        // does not skip the other.
        main.post(()->{try{if(discovery!=null)nsd.stopServiceDiscovery(discovery);}catch(Exception ignored){}try{if(registration!=null)nsd.unregisterService(registration);}catch(Exception ignored){}});
    }

    /**
     * On a worker the callback gets true only after an acknowledgement; if the queue rejects the
     * job, it gets false at once on the caller's thread.
     */
    void sendAsync(String recipient,JSONObject message,Consumer<Boolean> result){try{workers.execute(()->{boolean ok=false;try{send(recipient,message);ok=true;}catch(Exception ignored){}result.accept(ok);});}catch(RejectedExecutionException ignored){result.accept(false);}}
}
