/*
 * Receives the outcome of a request sent through execute: either a response or an error.
 */
package rocks.imsofa.sjl;

public interface ActionResultCallback {
    public void onResult(ActionRequest request, ActionResponse actionResponse);

    public void onError(ActionRequest request);
}
