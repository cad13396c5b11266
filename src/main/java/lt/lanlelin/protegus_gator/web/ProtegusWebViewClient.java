/*
 * Connects a WebView to its screen and to the page. Page start, finish and load errors go to the
 * PageListener; callJs turns typed arguments into a JavaScript call run on the main thread; and
 * startGoogleLogin opens Google sign-in from the listener, which must therefore be an Activity.
 * The class also owns at most one WebSocket client, whose text messages go to
 * window.socketJsi.onMessage. socketEnabled and socketClient are shared with the socket's threads,
 * and a closed client reconnects only while it is still current and the socket is enabled.
 */
package lt.lanlelin.protegus_gator.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import lt.lanlelin.protegus_gator.R;
import lt.lanlelin.protegus_gator.socket.model.SocketParams;
import lt.lanlelin.protegus_gator.utils.AppLogger;

public class ProtegusWebViewClient extends WebViewClient {
    private static final String TAG = "ProtegusWebViewClient";
    private final Context context;
    private final PageListener pageListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * connectSocket never sets this, so a dropped connection is retried only after
     * setSocketEnabled(true).
     */
    private volatile boolean socketEnabled = false;
    private volatile WebSocketClient socketClient;

    public interface PageListener {
        void onPageStarted(String url);

        void onPageFinished(String url);

        void onErrorOccurred(int errorCode, String description);
    }

    public ProtegusWebViewClient(Context context, PageListener pageListener) {
        this.context = context;
        this.pageListener = pageListener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        this.pageListener.onPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        this.pageListener.onPageFinished(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        this.pageListener.onErrorOccurred(errorCode, description);
    }

    // args: first letter the type, 's' a string, 'n' a number
    public void callJs(final WebView webView, String function, String[] args) {
        // For example, window.back with args sx and n2 gives window.back('x', 2).
        StringBuilder js = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                js.append(", ");
            }
            // Every arg needs at least its type letter, because an empty string throws here.
            String value = args[i].substring(1);
            if (args[i].startsWith("s")) {
                // quote escapes backslashes, double quotes and control characters; its outer
                // double quotes are then dropped and single quotes escaped, so it's becomes
                // 'it\'s' inside the single-quoted literal.
                String quoted = JSONObject.quote(value);
                js.append('\'').append(quoted.substring(1, quoted.length() - 1).replace("'", "\\'")).append('\'');
            } else {
                // Any letter other than s inserts the value as raw script text.
                js.append(value);
            }
        }
        final String script = js.append(')').toString();
        AppLogger.log(false, TAG, "callJs " + script);
        // WebView must be used on its main thread, and socket messages call this method from the
        // socket's own thread.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    public void goBack(WebView webView) {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    // "angular": the answer goes to the page (101), otherwise the portal's check page loads (100)
    public void startGoogleLogin(String mode) {
        String clientId = this.context.getString(R.string.google_web_client_id);
        // The same web client id is requested for both the ID token and the server auth code.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId).requestServerAuthCode(clientId).build();
        ((Activity) this.pageListener).startActivityForResult(
                GoogleSignIn.getClient(this.context, options).getSignInIntent(), "angular".equals(mode) ? 101 : 100);
    }

    public void setSocketEnabled(boolean enabled) {
        this.socketEnabled = enabled;
    }

    public void connectSocket(final WebView webView, SocketParams params) throws MalformedURLException, URISyntaxException {
        URI uri = new URI(params.url);
        // A URI with no host, such as a bare word, is refused before the old client is closed.
        if (uri.getHost() == null) {
            throw new MalformedURLException("No socket address: " + params.url);
        }
        // The old client is dropped first, so its onClose no longer sees itself as current and
        // does not reconnect.
        closeClient();
        this.socketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                AppLogger.log(false, TAG, "socket open " + getURI());
            }

            @Override
            public void onMessage(String message) {
                callJs(webView, "window.socketJsi.onMessage", new String[]{"s" + message});
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                AppLogger.log(false, TAG, "socket closed " + code + " " + reason);
                final WebSocketClient client = this;
                // A deliberate close, or a client that has since been replaced, stops here.
                if (!socketEnabled || socketClient != client) {
                    return;
                }
                // reconnect from another thread: the socket's own thread may not
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            return;
                        }
                        // Checked again after the wait, because closeSocket or a new connectSocket
                        // may have run in the meantime.
                        if (socketEnabled && socketClient == client) {
                            client.reconnect();
                        }
                    }
                }).start();
            }

            @Override
            public void onError(Exception ex) {
                AppLogger.log(true, TAG, "socket error " + ex.getMessage());
            }
        };
        // connect returns at once, and the handshake runs on the client's own thread.
        this.socketClient.connect();
    }

    public void closeSocket() {
        // The socket is disabled before closing, so the onClose that close() causes does not
        // reconnect.
        this.socketEnabled = false;
        closeClient();
    }

    private void closeClient() {
        // The field is cleared before close, so the closing client's onClose finds it is no longer
        // current.
        WebSocketClient client = this.socketClient;
        this.socketClient = null;
        if (client != null) {
            client.close();
        }
    }
}
