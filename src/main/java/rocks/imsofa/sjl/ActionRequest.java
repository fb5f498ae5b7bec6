package rocks.imsofa.sjl;

import java.util.Objects;

/**
 * One execution of an action; sourcePort is where the broker sends the reply. The copy that comes
 * back inside the reply equals the one sent, so all fields take part in equality.
 */
public class ActionRequest {
    private ActionCommand actionCommand;
    private String requestJson;
    private boolean needResponse;
    private int sourcePort;
    /**
     * Gson builds instances through this constructor and then fills all fields from the JSON.
     */
    public ActionRequest(){

    }

    public ActionRequest(ActionCommand actionCommand, String requestJson, boolean needResponse, int sourcePort) {
        this.actionCommand = actionCommand;
        this.requestJson = requestJson;
        this.needResponse = needResponse;
        this.sourcePort = sourcePort;
    }

    public ActionCommand getActionCommand() {
        return actionCommand;
    }

    public String getRequestJson() {
        return requestJson;
    }

    public boolean isNeedResponse() {
        return needResponse;
    }

    public int getSourcePort() {
        return sourcePort;
    }

    /**
     * sourcePort is part of hashCode, so set it before the request is stored as a hash key.
     */
    public void setSourcePort(int sourcePort) {
        this.sourcePort = sourcePort;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ActionRequest)) return false;
        ActionRequest other = (ActionRequest) o;
        // The copy that comes back is deserialized, so equality is by value. requestJson may be
        // null on either side.
        return Objects.equals(actionCommand, other.actionCommand) && Objects.equals(requestJson, other.requestJson)
                && needResponse == other.needResponse && sourcePort == other.sourcePort;
    }

    @Override
    public int hashCode() {
        return Objects.hash(actionCommand, requestJson, needResponse, sourcePort);
    }
}
