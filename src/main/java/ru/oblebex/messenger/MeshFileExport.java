/*
 * Saves an incoming file to a document the user picks, in three steps. begin opens the system
 * create-document screen, selected takes the chosen URI and opens it for writing, and command
 * writes Base64 chunks, finishes or aborts. The fields id, destination, output and the two byte
 * counters describe a single transfer, and begin refuses a second one while it runs. Opening,
 * writing and cleanup run in order on one worker thread, and each reply reaches its callback on
 * the UI thread; close ends the object for good.
 */
package ru.oblebex.messenger;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

final class MeshFileExport {
    static final int REQUEST = 26;
    private final Activity activity;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Callback waiting for the picker result; it is set only between begin and selected.
     */
    private Consumer<JSONObject> pending;
    private String id;
    private Uri destination;
    private OutputStream output;
    private long expected;
    private long written;
    /**
     * volatile because the worker thread reads it while close sets it from another thread.
     */
    private volatile boolean closed;

    MeshFileExport(Activity activity) {
        this.activity = activity;
    }

    void begin(String json, Consumer<JSONObject> done) throws Exception {
        if (closed || pending != null || id != null) {
            throw new IllegalStateException("Export busy");
        }
        JSONObject request = new JSONObject(json);
        Object reported = request.get("size");
        // The size must be an integral number.
        if (!(reported instanceof Number)
            || ((Number) reported).doubleValue()
            != ((Number) reported).longValue()) {
            throw new IllegalArgumentException();
        }
        expected = ((Number) reported).longValue();
        // Sizes outside 0..281474976645120 bytes are refused; a size of 0 allows an empty file
        // that is finished by end alone.
        if (expected < 0 || expected > 281474976645120L) {
            throw new IllegalArgumentException();
        }
        // Control characters, slashes and backslashes become underscores, so a/b becomes a_b; an
        // empty name or one over 255 characters is refused.
        String name = request.getString("name").replaceAll("[\\p{Cntrl}/\\\\]", "_");
        if (name.isEmpty() || name.length() > 255) {
            throw new IllegalArgumentException();
        }
        pending = done;
        id = UUID.randomUUID().toString();
        written = 0;
        // If the picker cannot be launched, pending and id are reset so that a new begin is
        // accepted.
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, name),
                REQUEST);
        } catch (Exception error) {
            pending = null;
            id = null;
            throw error;
        }
    }

    void selected(int resultCode, Intent data) {
        // pending is cleared first, so only the first result after begin is handled.
        Consumer<JSONObject> done = pending;
        pending = null;
        if (done == null) return;
        if (resultCode != Activity.RESULT_OK || data == null
            || data.getData() == null) {
            id = null;
            done.accept(error());
            return;
        }
        destination = data.getData();
        // Only content URIs are written; any other scheme ends with the error reply.
        if (!"content".equals(destination.getScheme())) {
            destination = null;
            id = null;
            done.accept(error());
            return;
        }
        worker.execute(() -> {
            JSONObject response;
            try {
                // A command that failed while the picker was open has already ended the transfer
                // and freed id, so the chosen document is deleted with the error reply.
                if (closed || id == null) throw new IllegalStateException();
                // Mode wt opens the document for writing and truncates any existing content.
                output = activity.getContentResolver().openOutputStream(destination, "wt");
                if (output == null) throw new IllegalStateException();
                // The reply carries the transfer id, which every later command must send back.
                response = new JSONObject().put("id", id);
            } catch (Exception failure) {
                cleanup(true);
                response = error();
            }
            JSONObject result = response;
            activity.runOnUiThread(() -> done.accept(result));
        });
    }

    void command(String type, String json, Consumer<JSONObject> done) {
        worker.execute(() -> {
            JSONObject response;
            try {
                JSONObject request = new JSONObject(json);
                // Every failure below, including a wrong id or a command sent before the output is
                // open, ends in cleanup(true), which deletes the partial document.
                if (closed || id == null || !id.equals(request.getString("id"))
                    || output == null) throw new IllegalStateException();
                if ("mesh.file.chunk".equals(type)) {
                    String encoded = request.getString("data");
                    // 65,536 bytes encode to at most 87,384 characters (21,846 groups of 4), so
                    // longer text is refused before decoding.
                    if (encoded.length() > 87_384
                        || !encoded.matches("[A-Za-z0-9+/]*={0,2}")) {
                        throw new IllegalArgumentException();
                    }
                    byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
                    // Only canonical Base64 is accepted.
                    if (data.length > 65_536
                        || !Base64.encodeToString(data, Base64.NO_WRAP).equals(encoded)
                        || written + data.length > expected) {
                        // A chunk that would go past the declared size is refused, so written
                        // never exceeds expected.
                        throw new IllegalArgumentException();
                    }
                    output.write(data);
                    written += data.length;
                } else if ("mesh.file.end".equals(type)) {
                    // end succeeds only after exactly expected bytes and keeps the document, while
                    // abort deletes it.
                    if (written != expected) throw new IllegalStateException();
                    output.close();
                    output = null;
                    destination = null;
                    id = null;
                } else if ("mesh.file.abort".equals(type)) {
                    cleanup(true);
                } else {
                    throw new IllegalArgumentException();
                }
                response = new JSONObject().put("ok", true);
            } catch (Exception failure) {
                cleanup(true);
                response = error();
            }
            JSONObject result = response;
            activity.runOnUiThread(() -> done.accept(result));
        });
    }

    private static JSONObject error() {
        try {
            return new JSONObject().put("error", "Не удалось сохранить файл");
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Closes the stream, deletes the document when asked and a destination is known, and always
     * frees id so a new export can begin. Errors in either step are ignored.
     */
    private void cleanup(boolean delete) {
        try {
            if (output != null) output.close();
        } catch (Exception ignored) {
        }
        output = null;
        if (delete && destination != null) {
            try {
                DocumentsContract.deleteDocument(activity.getContentResolver(), destination);
            } catch (Exception ignored) {
            }
        }
        destination = null;
        id = null;
    }

    /**
     * A waiting picker callback gets the error at once. The cleanup is queued behind any commands
     * already on the worker, and shutdown lets those queued tasks finish first.
     */
    void close() {
        closed = true;
        if (pending != null) {
            pending.accept(error());
            pending = null;
        }
        worker.execute(() -> cleanup(true));
        worker.shutdown();
    }
}
