/*
 * Stand-in for the host's per-network HTTP stack: Android opens a network's URL connection through
 * its own libcore, which the JVM that plays the host lacks. Here the connection is the JVM's own,
 * over the machine's network, which is the one the run reports; the rest is Robolectric's
 * ShadowNetwork.
 */
import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class NetworkStandIn extends ShadowNetwork {
  @Implementation
  protected URLConnection openConnection(URL url) throws IOException {
    return url.openConnection();
  }
}
