package rocks.imsofa.sjl;

import com.github.kevinsawicki.http.HttpRequest;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Runs in a JVM of its own, with no broker at first and then a stand-in on port 8221 that accepts
 * every registration and is stopped before the requests.
 */
class BrokerDownTest {
    @Test
    void unreachableBrokerFreesThePortAndEndsInOnError() throws Exception {
        int port;
        // Opening and closing a socket finds a free port. Nothing listens on it afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<ActionCommand> actions = List.of(new ActionCommand("test", "down"));
        // There is no broker yet. The second init reuses this port, so it only succeeds if the
        // failed init released it.
        assertThrows(HttpRequest.HttpRequestException.class, () -> Messenger.getInstance().init(actions, port));

        HttpServer broker = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8221), 0);
        // Answers 200 with no body on every path.
        broker.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        broker.start();
        Messenger.getInstance().init(actions, port);
        Messenger2.getInstance().init(actions, 0);
        // Stopped before executing, so both directions are expected to end in onError.
        broker.stop(0);

        assertEquals("onError", BrokerTest.execute(true, "down", ""));
        assertEquals("onError", BrokerTest.execute(false, "down", ""));
    }
}
