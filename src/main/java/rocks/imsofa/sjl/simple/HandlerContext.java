/*
 * Wraps a Netty channel context so server callbacks can send string replies or close the
 * connection without touching Netty types.
 */
package rocks.imsofa.sjl.simple;

import io.netty.channel.ChannelHandlerContext;

public class HandlerContext {
    private ChannelHandlerContext ctx;

    public HandlerContext(ChannelHandlerContext ctx) {
        this.ctx = ctx;
    }

    public void writeAndFlush(String str) {
        ctx.writeAndFlush(str);
    }

    public void close() {
        ctx.close();
    }
}
