/*
 * Streams an attachment or story media download into the caller's OutputStream after validating
 * the path and token. The size limit is enforced against Content-Length and again while reading.
 * The shorter overloads supply a default server and exactBytes of 0, which means no expected size.
 */
package ru.oblebex.messenger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class VideoDownload {
  private static final String UUID_PATTERN =
    "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

  static boolean allowedPath(String path) {
    // UUIDs match either case, and the optional photo query takes one to three digits.
    return path != null && (path.matches("/v1/chats/" + UUID_PATTERN + "/messages/" + UUID_PATTERN +
      "/attachment(?:[?]photo=[0-9]{1,3})?") || path.matches("/v1/stories/" + UUID_PATTERN + "/media"));
  }

  static void save(String path, String accessToken, OutputStream output) throws IOException {
    save("https://messenger.example", path, accessToken, output);
  }

  static void save(String server, String path, String accessToken, OutputStream output)
      throws IOException {
    save(server, path, accessToken, output, 0L);
  }

  static void save(String server, String path, String accessToken, OutputStream output,
      long exactBytes) throws IOException {
    String base = CompanyServer.checked(server);
    // The token is sent in a header, so it must be 16 to 512 characters long and contain no CR or
    // LF.
    if (!allowedPath(path) || accessToken == null || accessToken.length() < 16 ||
        accessToken.length() > 512 || accessToken.contains("\r") || accessToken.contains("\n"))
      throw new IOException("Invalid download");
    HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
    try {
      // With redirects disabled, any 3xx response fails the HTTP_OK check.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(30_000);
      connection.setRequestProperty("Authorization", "Bearer " + accessToken);
      connection.setRequestProperty("Cache-Control", "no-store");
      // Without an expected size, downloads are capped at 30 MiB.
      long limit = exactBytes > 0 ? exactBytes : 31_457_280L;
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK ||
          connection.getContentLengthLong() > limit) throw new IOException("File unavailable");
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[32_768];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1;) {
          total += read;
          // The check runs before each write, so output never receives more than limit bytes, but
          // bytes already written stay there.
          if (total > limit) throw new IOException("File too large");
          output.write(buffer, 0, read);
        }
        // A body shorter than exactBytes is also rejected after it has been written.
        if (exactBytes > 0 && total != exactBytes) throw new IOException("File incomplete");
      }
    } finally {
      connection.disconnect();
    }
  }
}
