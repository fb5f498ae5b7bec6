/*
 * Handler that runs an incoming action request and returns its reply string.
 */
package rocks.imsofa.sjl;

public interface ActionCallback {
    public String onExecute(ActionRequest request);
}
