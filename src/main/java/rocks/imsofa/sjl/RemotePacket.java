package rocks.imsofa.sjl;

/**
 * What the broker sends to a Messenger's server: type 0 carries the reply to one of its requests,
 * type 1 an action request for it to execute.
 */
public class RemotePacket {
    /**
     * 1 means actionRequest is set, 0 means actionResponse is set. The other field stays null.
     */
    private int type;
    private ActionRequest actionRequest;
    private ActionResponse actionResponse;
    /**
     * Gson builds instances through this constructor, so type stays 0 until it is filled from the
     * JSON.
     */
    public RemotePacket(){

    }

    public RemotePacket(ActionRequest actionRequest) {
        this.type = 1;
        this.actionRequest = actionRequest;
    }

    public RemotePacket(ActionResponse actionResponse) {
        this.type = 0;
        this.actionResponse = actionResponse;
    }

    public int getType() {
        return type;
    }

    public ActionRequest getActionRequest() {
        return actionRequest;
    }

    public ActionResponse getActionResponse() {
        return actionResponse;
    }
}
