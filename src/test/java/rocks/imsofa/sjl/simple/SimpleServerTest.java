/*
 * Starts a SimpleServer on a free port, writes one JSON object over a plain socket, and checks
 * that the callback received it whole and that its reply came back.
 */
package rocks.imsofa.sjl.simple;

import org.junit.jupiter.api.Test;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SimpleServerTest {
    @Test
    void messageReachesCallbackAndItsReplyComesBack() throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        SimpleServer server = new SimpleServer(0, (content, ctx) -> {
            received.set(content);
            ctx.writeAndFlush("reply to " + content);
            // Closing after the reply ends the stream, which is what lets readAllBytes on the
            // client side return.
            ctx.close();
        });
        try (Socket socket = new Socket("localhost", server.getPort())) {
            socket.getOutputStream().write("{\"message\":\"ping\"}".getBytes(StandardCharsets.UTF_8));
            assertEquals("reply to {\"message\":\"ping\"}", new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("{\"message\":\"ping\"}", received.get());
        server.shutdown();
    }
}
