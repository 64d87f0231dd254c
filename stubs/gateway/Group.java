/* Stand-in for the messenger gateway server (see Gateway): a contact group of one account. */
package gateway;

public class Group {
    public final int id;
    public String name;

    public Group(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
