/*
 * Receives a client request's string response, or the error raised instead.
 */
package rocks.imsofa.sjl.simple;

public interface SimpleClientCallback {
    public void onResponse(String content);
    public void onError(Throwable e);
}
