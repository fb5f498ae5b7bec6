/*
 * Runs an HTTP broker on loopback port 8221 that relays action requests between Messengers. A
 * provider first posts its commands and port to /registerActionCommands. A request posted to
 * /executeActionCommand is acknowledged, then sent as a type 1 RemotePacket to the registered
 * port. When needResponse is set, the provider's reply goes back as a type 0 packet to the
 * request's sourcePort.
 */
package rocks.imsofa.sjl;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import rocks.imsofa.sjl.simple.DiscardingResponseSimpleClientCallback;
import rocks.imsofa.sjl.simple.SimpleClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * The broker on localhost:8221: remembers which port provides each command, sends each executed
 * request there and the provider's reply back to the request's sourcePort.
 */
public class Broker {
    /**
     * Keyed by group and name through ActionCommand's equals, so a later registration of the same
     * command replaces the earlier port; a concurrent map because the handlers run on pool
     * threads.
     */
    private static Map<ActionCommand, Integer> providerPorts = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8221), 0);
        server.createContext("/registerActionCommands", exchange -> {
            ActionCommandRegistrationRequest request = new Gson().fromJson(readBody(exchange), ActionCommandRegistrationRequest.class);
            for (ActionCommand actionCommand : request.getActionCommands()) {
                providerPorts.put(actionCommand, request.getPort());
            }
            answer(exchange, 200);
        });
        server.createContext("/executeActionCommand", exchange -> {
            Gson gson = new Gson();
            ActionRequest request = gson.fromJson(readBody(exchange), ActionRequest.class);
            Integer port = providerPorts.get(request.getActionCommand());
            // An unregistered command gets 404 and nothing is forwarded.
            if (port == null) {
                answer(exchange, 404);
                return;
            }
            // Answered before forwarding because send blocks until the provider closes its
            // connection, so the caller's exchange never waits on the provider.
            answer(exchange, 200);
            new SimpleClient("localhost", port).send(gson.toJson(new RemotePacket(request)), new DiscardingResponseSimpleClientCallback() {
                @Override
                public void onResponse(String content) {
                    if (request.isNeedResponse()) {
                        ActionResponse response = gson.fromJson(content, ActionResponse.class);
                        new SimpleClient("localhost", request.getSourcePort()).send(gson.toJson(new RemotePacket(response)), new DiscardingResponseSimpleClientCallback());
                    }
                }
            });
        });
        // Each exchange can take its own thread, so one blocking forward does not hold back
        // registrations or other executes.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status) throws IOException {
        // Length -1 sends the status with no body.
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
