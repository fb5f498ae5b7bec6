/*
 * Starts the broker in-process and two providers once for the class, then runs actions across them
 * and checks the reply each callback path delivers. Messenger provides test/one, Messenger2
 * provides test/two and test/none, so executing through one Messenger reaches the other's callback
 * by way of the broker.
 */
package rocks.imsofa.sjl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rocks.imsofa.sjl.simple.SimpleClient;
import rocks.imsofa.sjl.simple.SimpleClientCallback;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Messenger and Messenger2 are singletons, so both providers and the broker live for the whole class.
 */
class BrokerTest {
    @BeforeAll
    static void startBrokerAndProviders() throws Exception {
        Broker.main(new String[0]);
        Messenger.getInstance().init(List.of(new ActionCommand("test", "one")), 0);
        Messenger.getInstance().registerActionCallback(new ActionCommand("test", "one"), request -> "from messenger");
        // test/none is registered with the broker but gets no callback, so its requests reach
        // Messenger2 and come back as the not-supported reply.
        Messenger2.getInstance().init(List.of(new ActionCommand("test", "two"), new ActionCommand("test", "none")), 0);
        Messenger2.getInstance().registerActionCallback(new ActionCommand("test", "two"), request -> "from messenger2");
    }

    /**
     * Returns the reply JSON or the string onError, whichever callback fires first.
     */
    static String execute(boolean throughMessenger, String name, String requestJson) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        ActionResultCallback callback = new ActionResultCallback() {
            @Override
            public void onResult(ActionRequest request, ActionResponse actionResponse) {
                result.complete(actionResponse.getResponseJson());
            }

            @Override
            public void onError(ActionRequest request) {
                result.complete("onError");
            }
        };
        ActionRequest request = new ActionRequest(new ActionCommand("test", name), requestJson, true, 0);
        if (throughMessenger) {
            Messenger.getInstance().execute(request, callback);
        } else {
            Messenger2.getInstance().execute(request, callback);
        }
        // The timeout turns a lost reply into a failed test instead of a hang.
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    void eachMessengerExecutesTheOthersAction() throws Exception {
        assertEquals("from messenger2", execute(true, "two", ""));
        assertEquals("from messenger", execute(false, "one", ""));
    }

    @Test
    void packetLongerThanOneReadArrivesWhole() throws Exception {
        // A 20000-character body is likely to span several socket reads, so the reply proves the
        // provider reassembled one packet.
        assertEquals("from messenger2", execute(true, "two", "x".repeat(20000)));
    }

    @Test
    void commandNobodyRegisteredEndsInOnError() throws Exception {
        // No provider registered nobody, so the broker answers 404 and the Messenger must report
        // it as onError.
        assertEquals("onError", execute(true, "nobody", ""));
    }

    @Test
    void commandWithNoCallbackIsNotSupported() throws Exception {
        assertTrue(execute(true, "none", "").contains("not supported"));
    }

    @Test
    void simpleClientReportsUnreachablePort() throws Exception {
        int port;
        // Closing the socket right after binding leaves a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CompletableFuture<Throwable> error = new CompletableFuture<>();
        new SimpleClient("localhost", port).send("ping", new SimpleClientCallback() {
            @Override
            public void onResponse(String content) {
            }

            @Override
            public void onError(Throwable e) {
                error.complete(e);
            }
        });
        // send calls the callback before returning, so the future is checked at once without
        // waiting.
        assertTrue(error.isDone());
    }
}
