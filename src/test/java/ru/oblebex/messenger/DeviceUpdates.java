package ru.oblebex.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import android.content.pm.parsing.result.ParseInput;
import android.content.pm.parsing.result.ParseResult;
import android.database.Cursor;
import android.util.apk.ApkSignatureVerifier;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.CodeSigner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Host part: the device's download manager and package manager as far as an app update needs them.
 * fetch downloads each request the app enqueued (Robolectric's DownloadManager keeps requests but
 * never downloads them) to its destination, records its bytes and status, and sends the completion
 * broadcast. Signers reads an archive's JAR (v1) signers with the JVM's jar verifier, since
 * Robolectric lacks the native zip reader the framework uses; with RealSigningInfo, a SigningInfo
 * answers from its signing details. sign gives the installed app the signer in a certificate file.
 */
public class DeviceUpdates {
  static void fetch(Context app) {
    DownloadManager manager = app.getSystemService(DownloadManager.class);
    try (Cursor rows = manager.query(new DownloadManager.Query())) {
      while (rows.moveToNext()) {
        long id = rows.getLong(rows.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL || request.getStatus() == DownloadManager.STATUS_FAILED) continue;
        int status = DownloadManager.STATUS_FAILED;
        try {
          HttpURLConnection http = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
          if (http.getResponseCode() == 200) try (InputStream in = http.getInputStream()) {
            File file = new File(request.getDestination().getPath());
            file.getParentFile().mkdirs();
            long size = Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            request.setTotalSize(size);
            request.setBytesSoFar(size);
            status = DownloadManager.STATUS_SUCCESSFUL;
          }
        } catch (Exception failed) {
          System.out.println("download " + id + " failed: " + failed);
        }
        request.setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
      }
    }
  }

  static void sign(Context app, String certificate) throws Exception {
    PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    installed.signingInfo = new SigningInfo(new SigningDetails(new Signature[] {new Signature(Files.readAllBytes(Path.of(certificate)))},
        SigningDetails.SignatureSchemeVersion.JAR));
  }

  @Implements(ApkSignatureVerifier.class)
  public static class Signers {
    @Implementation
    protected static ParseResult<SigningDetails> verifySignatures(ParseInput input, String apk, int minScheme, boolean full) {
      try (JarFile jar = new JarFile(apk)) {
        JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
        jar.getInputStream(manifest).readAllBytes();
        CodeSigner[] signers = manifest.getCodeSigners();
        Signature[] signatures = new Signature[signers.length];
        for (int i = 0; i < signers.length; i++) signatures[i] = new Signature(signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
        return input.success(new SigningDetails(signatures, SigningDetails.SignatureSchemeVersion.JAR));
      } catch (Exception error) {
        return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, "Failed to collect certificates from " + apk, error);
      }
    }
  }

  @Implements(SigningInfo.class)
  public static class RealSigningInfo {
  }
}
