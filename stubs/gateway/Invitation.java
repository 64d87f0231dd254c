/*
 * Stand-in for the messenger gateway server (see Gateway): one user asking another to join a room
 * (room set) or to be a contact (room null), until it is answered.
 */
package gateway;

public class Invitation {
    public final int id;
    public final String from;
    public final String room;
    /** How the app asks: 1 yes/no, 2 accept/decline. */
    public final int kind;
    /** 1 accepted, 0 declined, -1 not answered yet. */
    public int answer = -1;

    public Invitation(int id, String from, String room, int kind) {
        this.id = id;
        this.from = from;
        this.room = room;
        this.kind = kind;
    }
}
