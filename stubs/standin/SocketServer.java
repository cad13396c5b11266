// Stand-in for the portal's live socket: a WebSocket server that sends its clients what it is given
// (each line typed on its standard input when run by hand).
// Run: java -cp <class path> standin.SocketServer [port]
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;

public class SocketServer extends WebSocketServer {
    public SocketServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) throws IOException {
        SocketServer server = new SocketServer(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            server.broadcast(line);
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("Socket stand-in: client " + conn.getRemoteSocketAddress() + " connected");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("Socket stand-in: client left, " + code);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("Socket stand-in got: " + message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("Socket stand-in error: " + ex.getMessage());
    }

    @Override
    public void onStart() {
        System.out.println("Socket stand-in on ws://127.0.0.1:" + getPort() + "/");
    }
}
