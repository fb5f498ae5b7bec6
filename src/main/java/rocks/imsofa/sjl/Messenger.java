/*
 * Links this process to the HTTP service on localhost:8221. init starts a SimpleServer listener
 * and registers the offered commands with that service, and execute posts outgoing requests to it.
 * Each packet the listener receives is either a reply to one of our requests or a request for one
 * of our commands. pendingRequests holds a sent request's result callback until its reply packet
 * arrives, and actionCommandToCallbackMap supplies handlers for incoming requests. One instance is
 * shared through getInstance, and init must succeed before execute is called.
 */
package rocks.imsofa.sjl;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import rocks.imsofa.sjl.simple.SimpleServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public class Messenger {
    private static Messenger instance=null;

    /**
     * Static, so it belongs to the class rather than the instance; it becomes true only after
     * registration succeeds, and nothing resets it.
     */
    private static boolean initialized=false;

    /**
     * Runs each outgoing HTTP post, so execute returns without waiting for the network.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * A reply is matched with get, so the deserialized source request must equal the stored key
     * under ActionRequest's equals and hashCode.
     */
    private Map<ActionRequest, ActionResultCallback> pendingRequests = Collections.synchronizedMap(new HashMap<>());
    private Map<ActionCommand, ActionCallback> actionCommandToCallbackMap = Collections.synchronizedMap(new HashMap<>());
    private SimpleServer simpleServer = null;

    public synchronized void init(List<ActionCommand> providedActions) throws Exception {
        // Port 0 is passed to SimpleServer as is; the port actually in use is read back afterwards
        // with getPort.
        init(providedActions, 0);
    }

    public synchronized void init(List<ActionCommand> providedActions, int serverPort) throws Exception {
        // A second call returns at once, even when given other actions or another port.
        if (initialized) return;
        simpleServer=new SimpleServer(serverPort, (message, ctx)->{
            Gson gson = new Gson();
            RemotePacket packet = gson.fromJson(message, RemotePacket.class);
            // type 0: response to one of our requests, type 1: incoming action request
            if (packet.getType() == 0) {
                ActionResponse actionResponse = packet.getActionResponse();
                ActionRequest request = actionResponse.getSourceRequest();
                // An unknown or already answered request yields null here and the reply is dropped
                // without any callback.
                ActionResultCallback callback = pendingRequests.get(request);
                System.out.println("callback="+callback);
                if (callback != null) {
                    callback.onResult(request, actionResponse);
                    pendingRequests.remove(request);
                }
                ctx.close();
            } else if (packet.getType() == 1) {
                ActionRequest request = packet.getActionRequest();
                Logger.getLogger(this.getClass().getName()).info("action request received for " + request.getActionCommand());
                ActionCallback callback = actionCommandToCallbackMap.get(request.getActionCommand());
                ActionResponse actionResponse = null;
                if (callback != null) {
                    // Runs the registered handler inline in this message handler and wraps its
                    // string with the error flag false.
                    String response = callback.onExecute(request);
                    actionResponse = new ActionResponse(request, response, false);
                } else {
                    // Unregistered commands still get a reply, flagged as an error.
                    actionResponse = new ActionResponse(request, "{'message':'not supported'}", true);
                }
                String responseJson = gson.toJson(actionResponse);
                // The answer is written to the same ctx the request came in on, and ctx is closed
                // afterwards.
                ctx.writeAndFlush(responseJson);
                Logger.getLogger(this.getClass().getName()).info("response for action " + request.getActionCommand() + " is written " + responseJson);
                ctx.close();
            }
        });
        // The port registered with the service is the one the server reports, which need not equal
        // serverPort.
        int port=simpleServer.getPort();

        ActionCommandRegistrationRequest request = new ActionCommandRegistrationRequest();
        request.setPort(port);
        request.setActionCommands(providedActions);
        Gson gson = new Gson();
        String json = gson.toJson(request);
        boolean ok;
        try {
            // An HttpRequestException from an unreachable service and any status other than 200
            // both stop the server; initialized stays false, so init can be called again.
            ok = HttpRequest.post("http://localhost:8221/registerActionCommands")
                    .contentType("application/json")
                    .send(json)
                    .ok();
        } catch (HttpRequest.HttpRequestException e) {
            simpleServer.shutdown();
            throw e;
        }
        if (!ok) {
            simpleServer.shutdown();
            throw new Exception("unable to register action commands");
        } else {
            initialized=true;
        }
    }

    public void execute(ActionRequest request, ActionResultCallback callback) throws Exception {
        if (!initialized) throw new Exception("messenger not initialized");
        // Set before the task stores the request, so the pendingRequests key already carries the
        // port.
        request.setSourcePort(simpleServer.getPort());
        executorService.submit(()->{
            Gson gson = new Gson();
            // Stored before the post is sent, so a reply that arrives during or right after the
            // post finds its callback.
            pendingRequests.put(request, callback);
            String json = gson.toJson(request);
            boolean ok;
            try {
                ok = HttpRequest.post("http://localhost:8221/executeActionCommand")
                        .contentType("application/json")
                        .send(json)
                        .ok();
            } catch (HttpRequest.HttpRequestException e) {
                ok = false;
            }
            // Only a failed or unreachable HTTP post reports onError; a post that succeeds with no
            // reply ever leaves the entry pending.
            if (!ok) {
                pendingRequests.remove(request);
                callback.onError(request);
            }
        });
    }

    public void registerActionCallback(ActionCommand actionCommand, ActionCallback callback) {
        // A later registration for an equal command replaces the earlier handler.
        actionCommandToCallbackMap.put(actionCommand, callback);
    }

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls share one
     * object.
     */
    public static Messenger getInstance(){
        synchronized (Messenger.class) {
            if (instance == null) instance = new Messenger();
            return instance;
        }
    }

    public int getPort(){
        // Valid only after init; simpleServer is null before then, so this throws a
        // NullPointerException.
        return simpleServer.getPort();
    }

    public void shutdown(){
        // Stops new tasks but lets already submitted posts finish; initialized stays true, so a
        // later execute passes its check and is then rejected by the stopped executor.
        executorService.shutdown();
        try {
            simpleServer.shutdown();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        // Demo peer on port 8001 offering test/test1; the handler is registered after init, so a
        // request arriving in between gets the not-supported reply.
        Messenger.getInstance().init(List.of(new ActionCommand("test", "test1")), 8001);
        Messenger.getInstance().registerActionCallback(new ActionCommand("test", "test1"), new ActionCallback() {
            @Override
            public String onExecute(ActionRequest request) {
                System.out.println("action executed");
                return "hello";
            }
        });
    }

}
