package ru.oblebex.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The README's start command: the host's part only. Builds MainActivity from its launcher intent,
 * then runs one line at a time from standard input (or the file in -Dstart.file) and prints each
 * answer and every message the app posts to its page:
 *   METHOD [json array of arguments]  a call of the page's "Native" bridge
 *   intent {action, data, extras}      an intent delivered to MainActivity
 *   broadcast {class, action, extras}  a broadcast to one of the app's receivers
 *   grant PERMISSION / allow / deny    a runtime permission, or the answer to the last request
 *   contact PHONE NAME                 adds a contact with a phone number to the device
 *   photo FILE                         adds a photo to the device's media store, read from FILE
 *   choose ACCEPT [multiple]           opens the page's file chooser as the WebView does
 *   result OK|CANCELED [URI ...]       answers the activity the app last started for a result
 *   alarm                              fires the next scheduled alarm
 *   notifications                      lists the posted notifications
 *   tap ID [ACTION]                    taps a posted notification, or its action named by title or by
 *                                      CallStyle's answer/decline, sending its intent as the system does
 *   page METHOD [json arguments]       a call of the JavaScript bridge of the screen in front, as its
 *                                      page makes it; prints the script the app last ran in the page
 *   lock / unlock                      locks or unlocks the keyguard
 *   telecom [answer|reject|hangup]     the system's call screen: acts on the latest system call still up
 *                                      (or the last one) and prints its state and disconnect cause
 *   wait MILLISECONDS                  lets background work finish, the main thread's clock moving on
 * After each line, the downloads the app enqueued are fetched (DeviceUpdates).
 * -Dstart.signer=CERTIFICATE gives the installed app that signer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageMessages.class, DeviceUpdates.Signers.class, DeviceUpdates.RealSigningInfo.class})
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The system's part: the device is on mains power, and each site-local IPv4 address of this
    // machine is a validated, unmetered Wi-Fi network.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    int netId = 100;
    for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (InterfaceAddress address : face.getInterfaceAddresses()) {
        if (!face.isUp() || !(address.getAddress() instanceof Inet4Address) || !address.getAddress().isSiteLocalAddress()) continue;
        Network network = ShadowNetwork.newInstance(netId++);
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress(address.getAddress(), address.getNetworkPrefixLength()));
        shadowOf(connectivity).setLinkProperties(network, properties);
      }
    }
    DeviceContent.install();
    if (!System.getProperty("start.signer", "").isEmpty()) DeviceUpdates.sign(app, System.getProperty("start.signer"));
    // ...the device lists an earpiece and a speaker for calls.
    shadowOf(app.getSystemService(android.media.AudioManager.class)).setAvailableCommunicationDevices(java.util.List.of(
        org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder().setType(android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
        org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder().setType(android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    MainActivity activity = controller.get();
    WebView web = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    Object bridge = shadowOf(web).getJavascriptInterface("Native");
    System.out.println("started " + shadowOf(web).getLastLoadedUrl());
    String file = System.getProperty("start.file", "");
    BufferedReader in = new BufferedReader(file.isEmpty() ? new InputStreamReader(System.in) : new FileReader(file));
    java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> services = new java.util.HashMap<>();
    // The screens the app shows, the one in front last, and the system calls Telecom connected.
    java.util.List<ActivityController<? extends Activity>> screens = new java.util.ArrayList<>(java.util.List.of(controller));
    java.util.List<android.telecom.Connection> connections = new java.util.ArrayList<>();
    for (String line; (line = in.readLine()) != null; ) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      String[] parts = line.split("\\s+", 2);
      String rest = parts.length > 1 ? parts[1] : "";
      Activity front = screens.get(screens.size() - 1).get();
      try {
        switch (parts[0]) {
          case "intent": controller.newIntent(intent(new JSONObject(rest))); break;
          case "broadcast": {
            JSONObject spec = new JSONObject(rest);
            app.sendBroadcast(intent(spec).setClassName(app, "ru.oblebex.messenger." + spec.getString("class")));
            break;
          }
          case "grant": shadowOf(app).grantPermissions(rest); break;
          case "allow": case "deny": {
            String[] asked = shadowOf(front).getLastRequestedPermission().requestedPermissions;
            int code = shadowOf(front).getLastRequestedPermission().requestCode;
            if (parts[0].equals("allow")) shadowOf(app).grantPermissions(asked);
            int[] results = new int[asked.length];
            java.util.Arrays.fill(results, parts[0].equals("allow") ? 0 : -1);
            front.onRequestPermissionsResult(code, asked, results);
            break;
          }
          case "contact": {
            String[] words = rest.split("\\s+", 2);
            android.content.ContentValues row = new android.content.ContentValues();
            row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, words[0]);
            row.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, words[1]);
            System.out.println("< " + app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row));
            break;
          }
          case "photo": {
            java.io.File photo = new java.io.File(rest).getAbsoluteFile();
            android.content.ContentValues row = new android.content.ContentValues();
            row.put(MediaStore.Images.Media.DISPLAY_NAME, photo.getName());
            row.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            row.put(MediaStore.Images.Media.MIME_TYPE, java.net.URLConnection.guessContentTypeFromName(photo.getName()));
            row.put(MediaStore.Images.Media.DATA, photo.getPath());
            System.out.println("< " + app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row));
            break;
          }
          case "choose": {
            String[] words = rest.split("\\s+");
            web.getWebChromeClient().onShowFileChooser(web, chosen -> System.out.println("< chosen " + java.util.Arrays.toString(chosen)),
                new android.webkit.WebChromeClient.FileChooserParams() {
                  public int getMode() { return words.length > 1 ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
                  public String[] getAcceptTypes() { return words[0].split(","); }
                  public boolean isCaptureEnabled() { return false; }
                  public CharSequence getTitle() { return null; }
                  public String getFilenameHint() { return null; }
                  public Intent createIntent() { return null; }
                });
            break;
          }
          case "result": {
            String[] words = rest.split("\\s+");
            org.robolectric.shadows.ShadowActivity.IntentForResult asked = null;
            // Permission requests are answered by allow and deny, not here.
            for (org.robolectric.shadows.ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; )
              if (!android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) asked = next;
            if (asked == null) { System.out.println("< nothing asked"); break; }
            // On the install-permission screen, OK is the user allowing installs from this app.
            if (android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(asked.intent.getAction()))
              shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(words[0].equals("OK"));
            // The screen-capture consent's answer carries the system's projection.
            Intent data = app.getSystemService(android.media.projection.MediaProjectionManager.class).createScreenCaptureIntent()
                .filterEquals(asked.intent) ? ScreenConsent.granted() : new Intent();
            for (int i = 1; i < words.length; i++) {
              if (i == 1) data.setData(Uri.parse(words[i]));
              if (data.getClipData() == null) data.setClipData(android.content.ClipData.newRawUri(null, Uri.parse(words[i])));
              else data.getClipData().addItem(new android.content.ClipData.Item(Uri.parse(words[i])));
            }
            shadowOf(activity).receiveResult(asked.intent, words[0].equals("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            break;
          }
          case "alarm": {
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
            if (next == null) System.out.println("< no alarm");
            else { alarms.fireAlarm(next); System.out.println("< fired"); }
            break;
          }
          case "notifications":
            for (StatusBarNotification one : app.getSystemService(NotificationManager.class).getActiveNotifications())
              System.out.println("< " + one.getTag() + " " + one.getId() + " " + one.getNotification().extras.getCharSequence("android.title")
                  + " | " + one.getNotification().extras.getCharSequence("android.text"));
            break;
          case "tap": {
            String[] words = rest.split("\\s+", 2);
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            for (StatusBarNotification one : manager.getActiveNotifications()) {
              if (one.getId() != Integer.parseInt(words[0])) continue;
              android.app.Notification shown = one.getNotification();
              android.app.PendingIntent sent = words.length == 1 ? shown.contentIntent
                  : shown.extras.getParcelable("android." + words[1] + "Intent", android.app.PendingIntent.class);
              if (words.length > 1 && shown.actions != null) for (android.app.Notification.Action action : shown.actions)
                if (words[1].contentEquals(action.title)) sent = action.actionIntent;
              if (words.length == 1 && (shown.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(one.getTag(), one.getId());
              sent.send();
              System.out.println("< sent " + shadowOf(sent).getSavedIntent());
            }
            break;
          }
          case "page": {
            String[] words = rest.split("\\s+", 2);
            android.view.View view = front.findViewById(android.R.id.content);
            while (!(view instanceof WebView)) view = ((android.view.ViewGroup) view).getChildAt(0);
            org.robolectric.shadows.ShadowWebView page = shadowOf((WebView) view);
            Object js = page.getJavascriptInterface(front instanceof MainActivity ? "Native" : "Call");
            System.out.println("< " + call(js, words[0], words.length > 1 ? new JSONArray(words[1]) : new JSONArray()));
            shadowOf(Looper.getMainLooper()).idle();
            // The script the app last ran in the page.
            if (page.getLastEvaluatedJavascript() != null) System.out.println("< ran " + page.getLastEvaluatedJavascript());
            break;
          }
          case "lock": case "unlock": {
            org.robolectric.shadows.ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(android.app.KeyguardManager.class));
            keyguard.setIsDeviceLocked(parts[0].equals("lock"));
            keyguard.setKeyguardLocked(parts[0].equals("lock"));
            break;
          }
          case "telecom": {
            android.telecom.Connection connection = connections.get(connections.size() - 1);
            for (android.telecom.Connection one : connections) if (one.getState() != android.telecom.Connection.STATE_DISCONNECTED) connection = one;
            if (rest.equals("answer")) connection.onAnswer();
            else if (rest.equals("reject")) connection.onReject();
            else if (rest.equals("hangup")) connection.onDisconnect();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("< " + android.telecom.Connection.stateToString(connection.getState()) + " " + connection.getDisconnectCause());
            break;
          }
          case "wait":
            // Background work runs meanwhile, and the main thread's clock moves on with it.
            for (long left = Long.parseLong(rest); left > 0; left -= 100) {
              Thread.sleep(Math.min(100, left));
              shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(100, left)));
            }
            break;
          default: System.out.println("< " + call(bridge, parts[0], rest.isEmpty() ? new JSONArray() : new JSONArray(rest)));
        }
      } catch (Exception error) {
        System.out.println("! " + error);
      }
      DeviceUpdates.fetch(app);
      shadowOf(Looper.getMainLooper()).idle();
      // The system's part: services the app started or stopped are created, started and destroyed.
      for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
        Intent started = next;
        Class<? extends android.app.Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Service.class);
        services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type, started).create()).withIntent(started).startCommand(0, 1);
      }
      for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
        org.robolectric.android.controller.ServiceController<?> service = services.remove(stopped.getComponent().getClassName());
        if (service != null) service.destroy();
      }
      // Activities the app started are created and shown (a running one gets the new intent), and
      // finished ones go.
      for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
        if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
          System.out.println("< started " + next);
          continue;
        }
        ActivityController<? extends Activity> running = null;
        for (ActivityController<? extends Activity> one : screens) if (one.get().getClass().getName().equals(next.getComponent().getClassName())) running = one;
        String action = next.getAction();
        if (running != null) { screens.remove(running); screens.add(running); running.newIntent(next); }
        else screens.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
        System.out.println("< shown " + next.getComponent().getShortClassName() + " " + action);
        shadowOf(Looper.getMainLooper()).idle();
      }
      for (ActivityController<? extends Activity> one : new java.util.ArrayList<>(screens)) {
        if (one != controller && one.get().isFinishing()) { screens.remove(one); one.pause().stop().destroy(); System.out.println("< closed " + one.get().getLocalClassName()); }
      }
      // Telecom creates the connection of each incoming call the app added, through its service.
      android.telecom.TelecomManager telecom = app.getSystemService(android.telecom.TelecomManager.class);
      for (int i = connections.size(); i < shadowOf(telecom).getAllIncomingCalls().size(); i++) {
        connections.add(shadowOf(telecom).allowIncomingCall(shadowOf(telecom).getAllIncomingCalls().get(i)));
        System.out.println("< system call " + android.telecom.Connection.stateToString(connections.get(i).getState()) + " sip:" + connections.get(i).getAddress().getSchemeSpecificPart());
      }
      while (!PageMessages.posted.isEmpty()) System.out.println("message " + PageMessages.posted.remove(0));
    }
    controller.pause().stop().destroy();
  }

  private static Intent intent(JSONObject spec) throws Exception {
    Intent intent = new Intent(spec.optString("action", null));
    if (spec.has("data")) intent.setData(Uri.parse(spec.getString("data")));
    JSONObject extras = spec.optJSONObject("extras");
    if (extras != null) for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = extras.get(key);
      if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
      else intent.putExtra(key, value.toString());
    }
    return intent;
  }

  private static Object call(Object bridge, String name, JSONArray args) throws Exception {
    for (Method method : bridge.getClass().getDeclaredMethods()) {
      if (!method.getName().equals(name) || method.getParameterCount() != args.length()) continue;
      Object[] values = new Object[args.length()];
      Class<?>[] types = method.getParameterTypes();
      for (int i = 0; i < values.length; i++) {
        values[i] = types[i] == int.class ? args.getInt(i) : types[i] == boolean.class ? args.getBoolean(i) : args.get(i).toString();
      }
      method.setAccessible(true);
      return method.invoke(bridge, values);
    }
    throw new NoSuchMethodException(name + " with " + args.length() + " arguments");
  }
}
