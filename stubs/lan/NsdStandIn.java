/*
 * Stand-in for the host's network service discovery (the system's mDNS daemon behind NsdManager),
 * which Robolectric keeps inside one process. A registered service is a file "HOST PORT" under
 * DIR/TYPE/NAME, in a directory that every app instance of the run shares (-Dnsd.dir, default
 * target/nsd); discovery reads that directory every 200 ms and reports services that come and go,
 * and resolution reads the file. As on a device, listeners are called off the main thread. Only
 * the members the app calls.
 */
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

@Implements(NsdManager.class)
public class NsdStandIn extends ShadowNsdManager {
  private static final Path DIR = Path.of(System.getProperty("nsd.dir", "target/nsd"));
  private static final Map<NsdManager.RegistrationListener, NsdServiceInfo> registered = new ConcurrentHashMap<>();
  private static final Map<NsdManager.DiscoveryListener, Thread> discoveries = new ConcurrentHashMap<>();

  /**
   * The protocol is ignored here and in discoverServices, unlike NsdManager, which throws
   * IllegalArgumentException for any value but PROTOCOL_DNS_SD.
   */
  @Implementation
  protected void registerService(NsdServiceInfo info, int protocol, NsdManager.RegistrationListener listener) {
    try {
      // The service answers at its network's IPv4 address, as the device's mDNS responder does.
      String host = null;
      for (LinkAddress link : RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)
          .getLinkProperties(info.getNetwork()).getLinkAddresses())
        if (link.getAddress() instanceof Inet4Address) host = link.getAddress().getHostAddress();
      Path file = DIR.resolve(info.getServiceType()).resolve(info.getServiceName());
      Path written = Files.createTempFile(Files.createDirectories(file.getParent()).getParent(), "service", ".tmp");
      Files.writeString(written, host + " " + info.getPort());
      Files.move(written, file, StandardCopyOption.ATOMIC_MOVE);
      file.toFile().deleteOnExit();
      registered.put(listener, info);
      listener.onServiceRegistered(info);
    } catch (Exception error) {
      listener.onRegistrationFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
    }
  }

  @Implementation
  protected void unregisterService(NsdManager.RegistrationListener listener) {
    NsdServiceInfo info = registered.remove(listener);
    // A listener that is unknown or already unregistered is ignored silently, unlike NsdManager,
    // which throws IllegalArgumentException.
    if (info == null) return;
    try {
      Files.deleteIfExists(DIR.resolve(info.getServiceType()).resolve(info.getServiceName()));
      listener.onServiceUnregistered(info);
    } catch (Exception error) {
      listener.onUnregistrationFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
    }
  }

  @Implementation
  protected void discoverServices(String type, int protocol, NsdManager.DiscoveryListener listener) {
    Thread thread = new Thread(() -> {
      listener.onDiscoveryStarted(type);
      Set<String> known = new HashSet<>();
      try {
        while (!Thread.interrupted()) {
          Set<String> now = new HashSet<>();
          try (DirectoryStream<Path> files = Files.newDirectoryStream(DIR.resolve(type))) {
            for (Path file : files) now.add(file.getFileName().toString());
          } catch (NoSuchFileException none) {
          }
          for (String name : now) if (known.add(name)) listener.onServiceFound(service(name, type));
          for (String name : new HashSet<>(known)) if (!now.contains(name)) {
            known.remove(name);
            listener.onServiceLost(service(name, type));
          }
          Thread.sleep(200);
        }
      } catch (Exception stopped) {
      }
      listener.onDiscoveryStopped(type);
    }, "nsd-discovery");
    thread.setDaemon(true);
    discoveries.put(listener, thread);
    thread.start();
  }

  @Implementation
  protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
    Thread thread = discoveries.remove(listener);
    // An unknown listener is ignored silently here too, where NsdManager throws
    // IllegalArgumentException.
    if (thread != null) thread.interrupt();
  }

  @Implementation
  protected void resolveService(NsdServiceInfo service, NsdManager.ResolveListener listener) {
    Thread thread = new Thread(() -> {
      // The resolved info gets only name, type, host and port; TXT attributes, which NsdManager
      // returns with a resolved service, are never set.
      NsdServiceInfo resolved = service(service.getServiceName(), service.getServiceType());
      try {
        String[] entry = Files.readString(DIR.resolve(service.getServiceType()).resolve(service.getServiceName())).split(" ");
        resolved.setHost(InetAddress.getByName(entry[0]));
        resolved.setPort(Integer.parseInt(entry[1]));
      } catch (Exception gone) {
        listener.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
        return;
      }
      listener.onServiceResolved(resolved);
    }, "nsd-resolve");
    thread.setDaemon(true);
    thread.start();
  }

  private static NsdServiceInfo service(String name, String type) {
    NsdServiceInfo info = new NsdServiceInfo();
    info.setServiceName(name);
    info.setServiceType(type);
    return info;
  }
}
