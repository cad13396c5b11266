/*
 * Tests the websocket bridge. The page passes JSON with a ws URL to onSocketParamsGot, and the app
 * connects to a local SocketServer. Each message then reaches the page as
 * window.socketJsi.onMessage in the order it arrived, with quotes escaped. A close from the page
 * stays closed, a connection the server drops is reopened, and addresses that cannot be parsed
 * throw.
 */
package lt.lanlelin.protegus_gator.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import lt.lanlelin.protegus_gator.AppTest;
import standin.SocketServer;

public class SocketTest extends AppTest {
    private SocketServer server;
    private String params;

    @Before
    public void startServer() throws Exception {
        server = new SocketServer(0);
        server.start();
        // The server reports port 0 until it has bound, so the test waits for the real port before
        // building the URL.
        await(() -> server.getPort() > 0, 5000);
        params = "{\"url\":\"ws://127.0.0.1:" + server.getPort() + "/\"}";
    }

    @After
    public void stopServer() throws Exception {
        if (controller != null) {
            // The activity is taken down, when one was launched, before the server stops.
            controller.pause().stop().destroy();
        }
        server.stop(1000);
    }

    private void connect() throws Exception {
        launch();
        jsi().onSocketParamsGot(params);
        await(() -> server.getConnections().size() == 1, 5000);
    }

    private long messages() {
        // Counts over a copy of the scripts, since scripts may be appended while the stream runs.
        return new ArrayList<>(scripts).stream().filter(s -> s.startsWith("window.socketJsi.onMessage(")).count();
    }

    @Test
    public void messagesReachThePageInOrder() throws Exception {
        connect();
        server.broadcast("{\"event\":\"armed\"}");
        server.broadcast("it's on");
        // In the script the apostrophe is escaped as \' and double quotes as \".
        awaitScript("window.socketJsi.onMessage('it\\'s on')", 5000);
        // The JSON message must sit directly before the plain one, which shows the order was kept.
        assertEquals(scripts.indexOf("window.socketJsi.onMessage('it\\'s on')") - 1,
                scripts.indexOf("window.socketJsi.onMessage('{\\\"event\\\":\\\"armed\\\"}')"));
    }

    @Test
    public void closeFromThePageStaysClosed() throws Exception {
        connect();
        jsi().onSocketClose();
        await(() -> server.getConnections().isEmpty(), 5000);
        // Waits past the point where a reconnect would happen, to show that none does.
        Thread.sleep(1500);
        assertTrue(server.getConnections().isEmpty());
        server.broadcast("late");
        Thread.sleep(200);
        idle();
        assertEquals(0, messages());
    }

    @Test
    public void droppedConnectionReconnects() throws Exception {
        connect();
        for (WebSocket connection : server.getConnections()) {
            connection.close();
        }
        await(() -> server.getConnections().isEmpty(), 5000);
        // After the server drops it, the app opens a new connection within ten seconds.
        await(() -> server.getConnections().size() == 1, 10000);
        server.broadcast("back");
        awaitScript("window.socketJsi.onMessage('back')", 5000);
    }

    @Test
    public void addressThatIsNoneIsRefused() throws Exception {
        launch();
        try {
            // A space in the host makes the URI fail to parse. The next address has no scheme, so
            // building a URL from it fails.
            jsi().onSocketParamsGot("{\"url\":\"ws://bad host/\"}");
            fail();
        } catch (URISyntaxException expected) {
        }
        try {
            jsi().onSocketParamsGot("{\"url\":\"socket\"}");
            fail();
        } catch (MalformedURLException expected) {
        }
    }
}
