/*
 * Plays the same role as Messenger but runs its own Netty server. init binds a listener on the
 * loopback address and registers the offered commands and the bound port with the HTTP service on
 * localhost:8221; only then does it mark the class initialized. Each incoming packet is parsed as
 * a RemotePacket. A type 0 packet completes the matching entry in pendingRequests, and a type 1
 * packet runs the handler from actionCommandToCallbackMap and writes the answer back. In both
 * cases the connection is closed afterwards. execute posts outgoing requests on a thread pool, and
 * shutdown stops that pool and both event loop groups.
 */
package rocks.imsofa.sjl;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.json.JsonObjectDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public class Messenger2 {
    private static Messenger2 instance=null;

    /**
     * Static and only set after a successful registration; nothing resets it.
     */
    private static boolean initialized=false;

    private ExecutorService executorService = Executors.newCachedThreadPool();
    private Map<ActionRequest, ActionResultCallback> pendingRequests = Collections.synchronizedMap(new HashMap<>());
    private Map<ActionCommand, ActionCallback> actionCommandToCallbackMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Stays -1 until the bind succeeds; after that it holds the real bound port, which getPort
     * returns and execute stamps on requests.
     */
    private int port = -1;
    /**
     * bossGroup accepts connections, and workerGroup runs each connection's pipeline, so every
     * handler below runs on its threads.
     */
    private EventLoopGroup bossGroup;
    /**
     * Result of the bind; its channel is the listening socket, closed on registration failure and
     * awaited in shutdown.
     */
    private ChannelFuture f;
    private EventLoopGroup workerGroup;

    public synchronized void init(List<ActionCommand> providedActions) throws Exception {
        // Delegates with port 0, which lets the system pick a free port when binding.
        init(providedActions, 0);
    }

    public synchronized void init(List<ActionCommand> providedActions, int serverPort) throws Exception {
        // A second call returns at once, even when given other actions or another port.
        if (initialized) return;
        try {
            // Created before the bind and registration, so the catch below has groups to shut down
            // when either of those fails.
            bossGroup = new NioEventLoopGroup();
            workerGroup = new NioEventLoopGroup();
            ServerBootstrap b = new ServerBootstrap();
            b.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        public void initChannel(SocketChannel ch) throws Exception {
                            // Frames each whole JSON packet, however many reads it takes, before
                            // it is decoded as a string.
                            ch.pipeline().addLast(new JsonObjectDecoder());
                            // Turns each framed JSON object into a String using StringDecoder's
                            // default charset, which is the platform default.
                            ch.pipeline().addLast(new StringDecoder());
                            // Lets the handler write plain Strings back with writeAndFlush.
                            ch.pipeline().addLast(new StringEncoder());
                            // This handler runs on a worker event loop thread, so a slow onExecute
                            // or onResult holds up the other connections served by that thread.
                            ch.pipeline().addLast(new SimpleChannelInboundHandler<String>() {

                                @Override
                                protected void channelRead0(ChannelHandlerContext ctx, String str) throws Exception {
                                    System.out.println("str=" + str);
                                    Gson gson = new Gson();
                                    RemotePacket packet = gson.fromJson(str, RemotePacket.class);
                                    // type 0: response to one of our requests, type 1: incoming action request
                                    if (packet.getType() == 0) {
                                        ActionResponse actionResponse = packet.getActionResponse();
                                        ActionRequest request = actionResponse.getSourceRequest();
                                        // Matched by equality with the stored key; an unknown or
                                        // already answered request yields null and is dropped
                                        // without any callback.
                                        ActionResultCallback callback = pendingRequests.get(request);
                                        System.out.println("callback="+callback);
                                        if (callback != null) {
                                            callback.onResult(request, actionResponse);
                                            pendingRequests.remove(request);
                                        }
                                        // Nothing is written back for a reply; the connection is
                                        // closed whether or not a callback matched.
                                        ctx.close();
                                    } else if (packet.getType() == 1) {
                                        ActionRequest request = packet.getActionRequest();
                                        Logger.getLogger(this.getClass().getName()).info("action request received for " + request.getActionCommand());
                                        ActionCallback callback = actionCommandToCallbackMap.get(request.getActionCommand());
                                        ActionResponse actionResponse = null;
                                        if (callback != null) {
                                            // Runs the registered handler synchronously and wraps
                                            // its string with the error flag false.
                                            String response = callback.onExecute(request);
                                            actionResponse = new ActionResponse(request, response, false);
                                        } else {
                                            // Unregistered commands still get a reply, flagged as
                                            // an error.
                                            actionResponse = new ActionResponse(request, "{'message':'not supported'}", true);
                                        }
                                        String json = gson.toJson(actionResponse);
                                        // The answer goes back over the same connection; close is
                                        // issued after writeAndFlush on the same channel, so the
                                        // write is handled first.
                                        ctx.writeAndFlush(json);
                                        Logger.getLogger(this.getClass().getName()).info("response for action " + request.getActionCommand() + " is written " + json);
                                        ctx.close();
                                    }
                                }
                            });
                        }
                    });
            // Binds only to the loopback address, so only local processes can connect; sync blocks
            // until the socket is bound and throws if the bind fails, for example when the port is
            // taken.
            f = b.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), serverPort)).sync();
            // Reads the real port back from the bound address, so with serverPort 0 the port the
            // system picked, say 54321, is the one that gets registered.
            port = ((InetSocketAddress)f.channel().localAddress()).getPort();

            ActionCommandRegistrationRequest request = new ActionCommandRegistrationRequest();
            request.setPort(port);
            request.setActionCommands(providedActions);
            Gson gson = new Gson();
            String json = gson.toJson(request);
            // ok() is true only for status 200; an HttpRequestException from an unreachable
            // service is a RuntimeException, so it also ends in the catch below.
            boolean ok = HttpRequest.post("http://localhost:8221/registerActionCommands")
                    .contentType("application/json")
                    .send(json)
                    .ok();
            // On failure the channel is closed and initialized stays false.
            if (!ok) {
                f.channel().close();
                throw new Exception("unable to register action commands");
            } else {
                initialized=true;
            }
        } catch (Exception e) {
            // A failed bind or registration stops the event loop groups, so no threads or bound
            // port are left behind.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            throw e;
        }
    }

    public void execute(ActionRequest request, ActionResultCallback callback) throws Exception {
        if (!initialized) throw new Exception("messenger not initialized");
        // Set before the task stores the request, so the pendingRequests key already carries the
        // port.
        request.setSourcePort(port);
        executorService.submit(()->{
            Gson gson = new Gson();
            // Stored before the post is sent, so a reply arriving during or right after the post
            // finds its callback.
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
            // Only a failed or unreachable post triggers onError; a missing reply leaves the entry
            // pending forever.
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

    public static Messenger2 getInstance(){
        // Lazily creates the single instance under the class lock, so concurrent first calls share
        // one object.
        synchronized (Messenger2.class) {
            if (instance == null) instance = new Messenger2();
            return instance;
        }
    }

    public int getPort(){
        // Returns -1 before init has bound the server.
        return port;
    }

    public void shutdown(){
        // Already submitted posts still run; initialized stays true, so a later execute passes its
        // check and is then rejected by the stopped executor.
        executorService.shutdown();
        try {
            // Shutting the groups down closes the listening channel too, so waiting on its close
            // future returns once it is closed; before init these fields are null and this fails.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            f.channel().closeFuture().sync();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        // Demo peer on port 8001; Netty's event loop threads keep the JVM running after main
        // returns, and a request that arrives before the callback below is registered gets the
        // not-supported reply.
        Messenger2.getInstance().init(List.of(new ActionCommand("test", "test1")), 8001);
        Messenger2.getInstance().registerActionCallback(new ActionCommand("test", "test1"), new ActionCallback() {
            @Override
            public String onExecute(ActionRequest request) {
                return null;
            }
        });
    }

}
