/* Stand-in for the messenger gateway server (see Gateway): a chat room of the room directory. */
package gateway;

import java.util.*;

public class Room {
    public final String name;
    /** Id of the directory group (category) the room is listed under. */
    public final int category;
    public String topic = "";
    public final Set<Account> members = new LinkedHashSet<>();
    public final Set<String> moderators = new LinkedHashSet<>();

    public Room(String name, int category) {
        this.name = name;
        this.category = category;
    }
}
