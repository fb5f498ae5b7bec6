/*
 * Server-side handler given received text plus a context for replying or closing.
 */
package rocks.imsofa.sjl.simple;

public interface SimpleServerCallback {
    public void onReceive(String content, HandlerContext handlerContext);
}
