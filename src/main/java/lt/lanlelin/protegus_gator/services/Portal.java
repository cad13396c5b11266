/*
 * Sends one HTTP request to the portal and returns the whole response body, throwing IOException
 * for any non-2xx answer. The services call it from their worker threads, and requestText decodes
 * the body as UTF-8.
 */
package lt.lanlelin.protegus_gator.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import lt.lanlelin.protegus_gator.AppPrefs;

// the portal's HTTP calls the services make, with the session's token
final class Portal {
    static final String DEFAULT_URL = "https://web.portal.example/";

    private Portal() {
    }

    static byte[] request(String method, String path, String jsonBody) throws IOException {
        AppPrefs prefs = AppPrefs.getInstance();
        // The path is appended to the configured base, or DEFAULT_URL, with no separator added:
        // DEFAULT_URL plus api/push-token gives one slash between them, while a path starting with
        // a slash would give two.
        HttpURLConnection connection = (HttpURLConnection) new URL(prefs.getString(AppPrefs.PORTAL_URL, DEFAULT_URL) + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // This is the page's session token, stored under angular_token; when none is stored,
            // the request goes without an Authorization header.
            String token = prefs.getString("angular_token");
            if (!token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (jsonBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 204 gives 2 and passes, 302 gives 3 and
            // 404 gives 4 and both throw, and -1 for an unreadable response gives 0 and throws
            // too.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            // Runs on success and on exceptions alike, freeing the connection.
            connection.disconnect();
        }
    }

    static String requestText(String method, String path, String jsonBody) throws IOException {
        return new String(request(method, path, jsonBody), StandardCharsets.UTF_8);
    }
}
