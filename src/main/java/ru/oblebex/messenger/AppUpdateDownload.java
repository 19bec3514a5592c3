/*
 * Downloads an app update through the system DownloadManager and hands it to the package installer
 * once it passes checks. apply starts or reuses a download and records its id, source URL and file
 * name in private preferences. status reads that record back, queries DownloadManager and maps the
 * row to a phase of idle, downloading, ready or error. A finished file is checked against the
 * installed app before it counts as ready, and the static verified field lets later polls skip
 * that check. Without install permission, apply opens the settings screen and
 * resumeAfterPermission continues when the user returns.
 */
package ru.oblebex.messenger;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

final class AppUpdateDownload {
    /**
     * Request code given to startActivityForResult when the user is sent to the unknown-sources
     * settings screen.
     */
    static final int INSTALL_PERMISSION_REQUEST = 73;
    /**
     * Download id that last passed validPackage in this process, or -1 for none; it is held only
     * in memory, so after a process restart status checks the file again.
     */
    private static long verified = -1;

    /**
     * Holds the keys id, url and file for the one tracked download; a failed check clears all of
     * them together.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("app-update-download", Context.MODE_PRIVATE);
    }

    private static DownloadManager manager(Context c) {
        return (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private static boolean allowed(String url) {
        return RemoteRequestPolicy.updateAllowed("https://updates.example", url);
    }

    /**
     * Reports idle when no id is stored or the stored url differs from the one asked about, so a
     * query for another URL never sees the tracked download.
     */
    synchronized static JSONObject status(Context c, String url) throws Exception {
        if (!allowed(url)) throw new IllegalArgumentException();
        JSONObject out = new JSONObject().put("phase", "idle");
        long id = prefs(c).getLong("id", -1);
        if (id < 0 || !url.equals(prefs(c).getString("url", ""))) return out;
        try (Cursor row = manager(c).query(new DownloadManager.Query().setFilterById(id))) {
            // A stored id with no matching DownloadManager row is reported as error, not idle.
            if (row == null || !row.moveToFirst()) return out.put("phase", "error");
            int state = row.getInt(row.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (state == DownloadManager.STATUS_FAILED) return out.put("phase", "error");
            long done = row.getLong(row.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = row.getLong(row.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            // Paused downloads still report downloading, with a label chosen by pause reason; any
            // reason other than the two named ones gets the generic resume label.
            if (state == DownloadManager.STATUS_PAUSED) {
                int reason = row.getInt(row.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                String label = "Ожидание возобновления загрузки";
                if (reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI) label = "Ожидание Wi-Fi";
                else if (reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK) label = "Ожидание сети";
                out.put("progressLabel", label);
            }
            // Pending, running and paused rows all land here. Example: 2,500,000 of 10,000,000
            // bytes gives 25.0; a total of 0 or less gives 0, and the clamp keeps the value within
            // 0..100.
            if (state != DownloadManager.STATUS_SUCCESSFUL)
                return out.put("phase", "downloading")
                        .put("percent", total > 0 ? Math.max(0d, Math.min(100d, done * 100d / total)) : 0);
            // A finished download is checked once per download id before it is offered for installation.
            if (verified != id && !validPackage(c, new File(c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), prefs(c).getString("file", "missing")))) {
                // A rejected file is removed and the record wiped, so the next apply starts a
                // fresh download instead of offering the same file again.
                manager(c).remove(id);
                prefs(c).edit().clear().apply();
                return out.put("phase", "error");
            }
            verified = id;
            return out.put("phase", "ready").put("percent", 100);
        }
    }

    // Accepts only a newer build of this package signed with the same certificates.
    private static boolean validPackage(Context c, File apk) throws Exception {
        PackageManager pm = c.getPackageManager();
        // API 28 and later read certificates through SigningInfo and long version codes; older
        // releases use the signatures array and the int versionCode.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo fresh = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo current = pm.getPackageInfo(c.getPackageName(), flags);
        if (fresh == null || !c.getPackageName().equals(fresh.packageName)) return false;
        long freshCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? fresh.getLongVersionCode() : fresh.versionCode;
        long currentCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? current.getLongVersionCode() : current.versionCode;
        Signature[] freshSigs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? fresh.signingInfo.getApkContentsSigners() : fresh.signatures;
        Signature[] currentSigs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? current.signingInfo.getApkContentsSigners() : current.signatures;
        // Example: with installed versionCode 411, only 412 or higher passes. Signature arrays
        // must match element for element in the same order, and a null or empty set fails.
        return freshCode > currentCode && freshSigs != null && currentSigs != null
                && freshSigs.length > 0 && Arrays.equals(freshSigs, currentSigs);
    }

    private static void openInstaller(Activity a) {
        // Uses the id stored by apply; the content URI with a read grant lets the installer open a
        // file kept in the app's own external files directory.
        Uri apk = manager(a).getUriForDownloadedFile(prefs(a).getLong("id", -1));
        if (apk == null) throw new IllegalStateException();
        a.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(
                apk, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /**
     * Does nothing while permission is still missing; any failure, including a status error,
     * becomes a toast instead of an exception.
     */
    static void resumeAfterPermission(Activity activity) {
        if (!activity.getPackageManager().canRequestPackageInstalls()) return;
        String url = prefs(activity).getString("url", "");
        try {
            if (allowed(url) && "ready".equals(status(activity, url).getString("phase"))) openInstaller(activity);
        } catch (Exception error) {
            Toast.makeText(activity, "Не удалось открыть установщик. Повторите установку.", Toast.LENGTH_LONG).show();
        }
    }

    synchronized static JSONObject apply(Activity a, String url) throws Exception {
        if (!allowed(url)) throw new IllegalArgumentException();
        JSONObject current = status(a, url);
        String phase = current.getString("phase");
        if ("ready".equals(phase)) {
            // The settings intent targets this package's own page, and its result returns with
            // INSTALL_PERMISSION_REQUEST.
            if (!a.getPackageManager().canRequestPackageInstalls()) {
                a.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + a.getPackageName())), INSTALL_PERMISSION_REQUEST);
                return current;
            }
            openInstaller(a);
            return current;
        }
        // A download already in progress is returned unchanged rather than restarted.
        if ("downloading".equals(phase)) return current;
        // For idle or error, any earlier download is removed first so only one download is
        // tracked, and the verified mark is reset.
        long old = prefs(a).getLong("id", -1);
        if (old >= 0) manager(a).remove(old);
        verified = -1;
        // A random name per download keeps a new file from colliding with an earlier one in the
        // same directory.
        String name = "Sailmo-update-" + UUID.randomUUID() + ".apk";
        long id = manager(a).enqueue(new DownloadManager.Request(Uri.parse(url))
                .setTitle("\u0420\u045b\u0420\u00b1\u0420\u0405\u0420\u0455\u0420\u0406\u0420\u00bb\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u00b5 Sailmo").setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(a, Environment.DIRECTORY_DOWNLOADS, name));
        // The record is written after enqueue so the final status call finds it and reports the
        // new download's first phase.
        prefs(a).edit().putLong("id", id).putString("url", url).putString("file", name).apply();
        return status(a, url);
    }
}
