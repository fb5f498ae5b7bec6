/*
 * Request body, turned into JSON by Gson, that lists the action commands this process serves and
 * the local port it listens on for them.
 */
package rocks.imsofa.sjl;

import java.util.ArrayList;
import java.util.List;

public class ActionCommandRegistrationRequest {
    /**
     * Starts as an empty list, so a bean built with the no-arg constructor returns a list rather
     * than null until a setter replaces it.
     */
    private List<ActionCommand> actionCommands=new ArrayList<>();
    private int port;
    public ActionCommandRegistrationRequest(){

    }

    public ActionCommandRegistrationRequest(List<ActionCommand> actionCommands, int port) {
        this.actionCommands = actionCommands;
        this.port = port;
    }

    public List<ActionCommand> getActionCommands() {
        return actionCommands;
    }

    public void setActionCommands(List<ActionCommand> actionCommands) {
        this.actionCommands = actionCommands;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
