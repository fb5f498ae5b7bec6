package rocks.imsofa.sjl.simple;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends one message to host:port and hands all that comes back until the other side closes, or the
 * error, to the callback.
 */
public class SimpleClient {
    private String host;
    private int port;

    public SimpleClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Synchronous: the callback runs on the caller's thread before this returns. onResponse is
     * outside the try, so its exceptions never reach onError.
     */
    public void send(String content, SimpleClientCallback callback) {
        String response;
        try (Socket socket = new Socket(host, port)) {
            socket.getOutputStream().write(content.getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            // readAllBytes returns only once the other side closes.
            response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            callback.onError(e);
            return;
        }
        callback.onResponse(response);
    }
}
