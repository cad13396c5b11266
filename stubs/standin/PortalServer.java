// Stand-in for the service's web portal, for the app's session services: texts, device id, push token and
// switch icons, from its own small data. The session's calls need a Bearer token (401 without one); what it
// gets is kept and printed. Run: java -cp target/classes standin.PortalServer [port]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PortalServer {
    public final List<String> deviceIds = new CopyOnWriteArrayList<>();
    public final List<String> tokens = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public PortalServer(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/api/translations", exchange -> {
            if (authorized(exchange)) {
                String query = String.valueOf(exchange.getRequestURI().getQuery());
                respond(exchange, 200, resource(query.contains("lang=lt") ? "texts_lt.json" : "texts_en.json"));
            }
        });
        this.server.createContext("/api/device-id", exchange -> keep(exchange, this.deviceIds, "device id"));
        this.server.createContext("/api/push-token", exchange -> keep(exchange, this.tokens, "push token"));
        this.server.createContext("/api/switch-icons", exchange -> respond(exchange, 200,
                "[{\"name\":\"switch_on.png\",\"url\":\"icons/switch_on.png\"},{\"name\":\"switch_off.png\",\"url\":\"icons/switch_off.png\"}]"
                        .getBytes(StandardCharsets.UTF_8)));
        this.server.createContext("/icons/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/icons/".length());
            byte[] image = name.matches("switch_(on|off)\\.png") ? resource(name) : null;
            respond(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image);
        });
    }

    public static void main(String[] args) throws IOException {
        PortalServer portal = new PortalServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        portal.start();
        System.out.println("Portal stand-in on http://127.0.0.1:" + portal.getPort() + "/");
    }

    public void start() {
        this.server.start();
    }

    public void stop() {
        this.server.stop(0);
    }

    public int getPort() {
        return this.server.getAddress().getPort();
    }

    private void keep(HttpExchange exchange, List<String> received, String what) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(body);
        System.out.println("Portal stand-in got " + what + ": " + body);
        respond(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
    }

    private static boolean authorized(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ") && authorization.length() > 7) {
            return true;
        }
        System.out.println("Portal stand-in refused " + exchange.getRequestURI() + ": no session token");
        respond(exchange, 401, new byte[0]);
        return false;
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = PortalServer.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
