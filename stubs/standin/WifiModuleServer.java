// Stand-in for the alarm's Wi-Fi module: the TCP service the app writes the home network's settings to.
// "POST" then "key=value" lines; "return-mac=1" saves ssid-sw7i / ssid-sw7p (ssid-sw7ih must be the SSID's
// UTF-8 bytes in hex, a password empty or 8 to 63 characters) and answers "MAC:" + 12 hex digits, otherwise
// "ERR:" and why; "return-status=1" answers "Status:wifi=…,protegus=…" from what it holds.
// Run: java -cp target/classes standin.WifiModuleServer [port] [mac]
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WifiModuleServer extends Thread {
    public volatile String ssid;
    public volatile String password;
    private final String mac;
    private final ServerSocket serverSocket;

    public WifiModuleServer(int port, String mac) throws IOException {
        this.mac = mac;
        this.serverSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        setDaemon(true);
    }

    public static void main(String[] args) throws IOException {
        WifiModuleServer module = new WifiModuleServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081,
                args.length > 1 ? args[1] : "a1b2c3d4e5f6");
        System.out.println("Wi-Fi module stand-in on 127.0.0.1:" + module.getPort());
        module.run();
    }

    public int getPort() {
        return this.serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        this.serverSocket.close();
    }

    @Override
    public void run() {
        while (!this.serverSocket.isClosed()) {
            try (Socket socket = this.serverSocket.accept()) {
                serve(socket);
            } catch (IOException e) {
                System.out.println("Wi-Fi module stand-in: " + e.getMessage());
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        Map<String, String> message = new HashMap<>();
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println("Wi-Fi module stand-in got: " + line);
            int equals = line.indexOf('=');
            if (line.equals("POST")) {
                message.clear();
            } else if (equals > 0) {
                message.put(line.substring(0, equals), line.substring(equals + 1));
            }
            if ("1".equals(message.remove("return-mac"))) {
                out.print(save(message) + "\r\n");
            } else if ("1".equals(message.remove("return-status"))) {
                int held = this.ssid == null ? 0 : 1;
                out.print("Status:wifi=" + held + ",protegus=" + held + "\r\n");
            }
            out.flush();
        }
    }

    private String save(Map<String, String> message) {
        String newSsid = message.getOrDefault("ssid-sw7i", "");
        String newPassword = message.getOrDefault("ssid-sw7p", "");
        StringBuilder hex = new StringBuilder();
        for (byte b : newSsid.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b & 255));
        }
        if (newSsid.isEmpty() || !hex.toString().equalsIgnoreCase(message.get("ssid-sw7ih"))) {
            return "ERR:ssid";
        }
        if (newPassword.length() > 63 || (newPassword.length() > 0 && newPassword.length() < 8)) {
            return "ERR:password";
        }
        this.ssid = newSsid;
        this.password = newPassword;
        System.out.println("Wi-Fi module stand-in saved network " + newSsid);
        return "MAC:" + this.mac;
    }
}
