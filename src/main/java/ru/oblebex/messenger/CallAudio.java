/*
 * Switches device audio into communication mode for a call and watches the server until the call
 * ends. start saves the prior mode and speaker setting on the first activation, routes audio, and
 * starts a single-thread scheduler that polls the call endpoint with the session token. route
 * picks an output device, status reports it, and stop restores the saved settings. A generation
 * counter ties each poll task and queued UI callback to the start that created it, so work left
 * over from an earlier start or from before stop is dropped. All state changes are synchronized on
 * the instance.
 */
package ru.oblebex.messenger;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class CallAudio {
    private final AudioManager audio;
    private final Context context;
    private final Runnable remoteEnded;
    /**
     * Scheduler for the current poll; start replaces it and stop shuts it down and clears it.
     */
    private ScheduledExecutorService heartbeat;
    /**
     * Raised by every start and by every stop; poll ticks and UI posts compare their captured
     * epoch with it before acting.
     */
    private long generation;
    private boolean active;
    /**
     * Saved only on the change from inactive to active, so repeated start calls keep the values
     * from before the call.
     */
    private int previousMode;
    private boolean previousSpeaker;

    CallAudio(Context context, Runnable remoteEnded) {
        this.context = context;
        this.remoteEnded = remoteEnded;
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    synchronized JSONObject start(String id, boolean speaker, String origin, String session) throws Exception {
        // UUID.fromString throws on a malformed id, and the normalized string is what goes into
        // the query and the row comparison.
        String call = UUID.fromString(id).toString();
        // Session tokens outside 20..512 characters are rejected before any audio setting changes.
        if (session.length() < 20 || session.length() > 512) throw new IllegalArgumentException();
        if (!active) {
            previousMode = audio.getMode();
            previousSpeaker = audio.isSpeakerphoneOn();
            active = true;
        }
        try {
            JSONObject out;
            // A routing failure doesn't abort the call; the current status is returned instead of
            // the routed one.
            try {
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                out = route(speaker);
            } catch (RuntimeException exception) {
                out = status();
            }
            if (heartbeat != null) heartbeat.shutdownNow();
            // Only one poller runs at a time: the old one stops before the new epoch is claimed.
            // Polls start two seconds in and repeat six seconds after each one finishes.
            heartbeat = Executors.newSingleThreadScheduledExecutor();
            final long epoch = generation + 1;
            generation = epoch;
            // Polls the server so the local call ends when the remote side ends it.
            heartbeat.scheduleWithFixedDelay(() -> {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(origin + "/v1/calls?call_id=" + call).openConnection();
                    boolean ended = false;
                    try {
                        // Redirects are not followed, so a 3xx reply is never retried elsewhere
                        // with the token; each timeout is five seconds.
                        connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        connection.setRequestProperty("Authorization", "Bearer " + session);
                        int status = connection.getResponseCode();
                        // A 401 or 403 counts as the call ending; any other non-200 code leaves it
                        // running.
                        if (status == 401 || status == 403) ended = true;
                        if (status == 200) {
                            try (InputStream input = connection.getInputStream();
                                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                                byte[] chunk = new byte[4096];
                                int count;
                                while ((count = input.read(chunk)) != -1) {
                                    // The body is capped at 128 KiB; a larger reply throws, the
                                    // outer catch swallows it, and that tick is skipped.
                                    if (output.size() + count > 128 * 1024) throw new IOException();
                                    output.write(chunk, 0, count);
                                }
                                JSONArray rows = new JSONObject(output.toString("UTF-8")).getJSONArray("items");
                                // An empty items list means ended. For the matching row, ended is
                                // true for state ended, or active but not mine. Example: a ringing
                                // row stays running, and a nonempty list with no matching row also
                                // stays running.
                                ended = rows.length() == 0;
                                for (int i = 0; i < rows.length(); i++) {
                                    JSONObject row = rows.getJSONObject(i);
                                    if (!call.equalsIgnoreCase(row.optString("id"))) continue;
                                    if ("active".equals(row.optString("state")) && row.optBoolean("mine"))
                                        deliverAnswer(row, call, origin, session, epoch);
                                    ended = "ended".equals(row.optString("state"))
                                            || "active".equals(row.optString("state")) && !row.optBoolean("mine");
                                    break;
                                }
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                    if (!ended) return;
                    // Rechecking generation under the lock keeps a tick from a replaced start from
                    // ending the newer call.
                    synchronized (CallAudio.this) {
                        if (generation != epoch) return;
                        stop();
                        remoteEnded.run();
                    }
                } catch (Exception ignored) {
                }
            }, 2, 6, TimeUnit.SECONDS);
            return out;
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    private void deliverAnswer(JSONObject row, String call, String origin, String session, long epoch) throws Exception {
        // Forwards the answer only if the context is MainActivity and origin and session still
        // match the current server and stored session.
        if (!(context instanceof MainActivity) || !origin.equals(CompanyServer.current(context)) || !session.equals(DeviceSession.read(context))) return;
        String owner = row.optString("caller_id");
        String sdp = row.optString("answer");
        // The caller id must pass CaptureLeases.valid, and the SDP must start with v=0 and stay
        // within 128 KiB.
        if (!CaptureLeases.valid(owner) || !sdp.startsWith("v=0") || sdp.length() > 128 * 1024) return;
        String message = new JSONObject().put("type", "sailmo-call-answer")
                .put("id", call).put("caller", owner).put("answer", sdp).toString();
        MainActivity target = (MainActivity) context;
        target.runOnUiThread(() -> {
            synchronized (CallAudio.this) {
                // Dropped if a stop or a new start happened, or the activity was destroyed, while
                // the post was queued; the lock is released before touching the WebView.
                if (epoch != generation || !active || target.isDestroyed()) return;
            }
            try {
                // Server and session are checked again on the UI thread because they may change
                // between the poll and this post.
                if (!origin.equals(CompanyServer.current(target))
                        || !session.equals(DeviceSession.read(target))) return;
                WebView web = mainWeb(target.findViewById(android.R.id.content));
                // The target origin limits delivery to a page loaded from that origin.
                if (web != null) web.postWebMessage(new WebMessage(message),
                        Uri.parse("https://appassets.androidplatform.net"));
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Depth-first search that returns the first WebView found in child order, or null.
     */
    private static WebView mainWeb(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView result = mainWeb(group.getChildAt(i));
                if (result != null) return result;
            }
        }
        return null;
    }

    synchronized JSONObject route(boolean speaker) throws Exception {
        if (!active) throw new IllegalStateException();
        // On API 31 and later: a speaker request takes the built-in speaker; otherwise the first
        // headset type found wins, and the earpiece is a fallback that a later headset can
        // replace. Example: [earpiece, wired headset] without speaker picks the headset. Older
        // releases only toggle speakerphone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo selected = null;
            for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                if (speaker && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    selected = device;
                    break;
                }
                if (speaker) continue;
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET
                        || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET
                        || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    selected = device;
                    break;
                }
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) selected = device;
            }
            if (selected != null) {
                // A device the system refuses, or a speaker request with no built-in speaker,
                // throws; with no device found and no speaker wanted, the selection is cleared.
                if (!audio.setCommunicationDevice(selected)) throw new IllegalStateException();
            } else if (speaker) {
                throw new IllegalStateException();
            } else audio.clearCommunicationDevice();
        } else audio.setSpeakerphoneOn(speaker);
        return status();
    }

    private JSONObject status() throws Exception {
        // On API 31 and later the speaker flag comes from the device the system actually set, not
        // from the request.
        boolean speaker = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? audio.getCommunicationDevice() != null
                && audio.getCommunicationDevice().getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                : audio.isSpeakerphoneOn();
        return new JSONObject().put("active", active).put("speaker", speaker);
    }

    synchronized void stop() {
        // Raised even when already inactive, so any pending tick or UI post from the last start is
        // dropped.
        generation++;
        if (heartbeat != null) {
            heartbeat.shutdownNow();
            heartbeat = null;
        }
        if (!active) return;
        active = false;
        // API 31 and later clear the chosen device; previousSpeaker is restored only on older
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice();
        else audio.setSpeakerphoneOn(previousSpeaker);
        audio.setMode(previousMode);
    }
}
