/*
 * Starts a Netty TCP server whose per-connection pipeline cuts the byte stream into whole JSON
 * objects and hands each one, as a string, to the callback together with a context it can write a
 * reply to. The constructor returns only once the port is bound, so getPort is valid right after
 * it. shutdown stops both loop groups and waits for the listening channel to close.
 */
package rocks.imsofa.sjl.simple;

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

import java.net.InetSocketAddress;

/**
 * Netty server, bound when constructed, that hands each received JSON object, as a string, to the
 * callback; port 0 takes a free port.
 */
public class SimpleServer {
    /**
     * Accepts incoming connections; workerGroup runs the pipelines of the accepted ones.
     */
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private ChannelFuture f;

    public SimpleServer(int port, SimpleServerCallback callback) throws InterruptedException {
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) throws Exception {
                        // Order matters: frames are split on JSON object boundaries first, so an
                        // object spread over several reads arrives joined and two objects in one
                        // read arrive separately, before being turned into strings.
                        ch.pipeline().addLast(new JsonObjectDecoder());
                        ch.pipeline().addLast(new StringDecoder());
                        ch.pipeline().addLast(new StringEncoder());
                        ch.pipeline().addLast(new SimpleChannelInboundHandler<String>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, String str) throws Exception {
                                // Runs on a worker event-loop thread, so a slow callback delays
                                // the other connections on that loop.
                                callback.onReceive(str, new HandlerContext(ctx));
                            }
                        });
                    }
                });
        // sync blocks until the bind finishes and rethrows its failure, for example a port already
        // in use.
        f = b.bind(port).sync();
    }

    /**
     * With port 0 this reports the port the system actually picked.
     */
    public int getPort() {
        return ((InetSocketAddress) f.channel().localAddress()).getPort();
    }

    public void shutdown() throws InterruptedException {
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
        f.channel().closeFuture().sync();
    }
}
