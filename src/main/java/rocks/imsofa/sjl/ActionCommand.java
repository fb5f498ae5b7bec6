package rocks.imsofa.sjl;

import java.util.Objects;

/**
 * Names an action as group/name; the key under which a provider's callback and the broker's
 * provider port are found.
 */
public class ActionCommand {
    private String group;
    private String name;
    /**
     * Gson builds instances through this constructor and then fills both fields from the JSON.
     */
    public ActionCommand(){

    }

    public ActionCommand(String group, String name) {
        this.group = group;
        this.name = name;
    }

    /**
     * Instances are keys in the broker's port map, so equals and hashCode must use the same
     * fields. A null group or name equals only null.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ActionCommand)) return false;
        ActionCommand other = (ActionCommand) o;
        return Objects.equals(group, other.group) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(group, name);
    }

    @Override
    public String toString() {
        return group + "/" + name;
    }
}
