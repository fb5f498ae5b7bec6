package rocks.imsofa.sjl;

/**
 * A provider's answer to one request; error is set when the provider has no callback for it.
 */
public class ActionResponse {
    private ActionRequest sourceRequest;
    private String responseJson;
    private boolean error;
    /**
     * Gson builds instances through this constructor and then fills the fields from the JSON.
     */
    public ActionResponse(){

    }

    /**
     * sourceRequest carries the request back so the requester can match the reply to it.
     */
    public ActionResponse(ActionRequest sourceRequest, String responseJson, boolean error) {
        this.sourceRequest = sourceRequest;
        this.responseJson = responseJson;
        this.error = error;
    }

    public ActionRequest getSourceRequest() {
        return sourceRequest;
    }

    public String getResponseJson() {
        return responseJson;
    }
}
