/* Stand-in for the messenger gateway server (see Gateway): one entry in an account's contact list. */
package gateway;

public class Contact {
    public final int id;
    /** The contact's user name (an account name, or a name no account has yet). */
    public final String user;
    public int groupId;
    public String displayName;
    public String mobile;
    public String homePhone;
    public String officePhone;
    public String email;
    public String address;
    public String notes;
    /** The contact's handles on other IM networks, by IM type (2, 3, 4, 6, 7). */
    public final java.util.Map<Integer, String> handles = new java.util.TreeMap<>();

    public Contact(int id, String user, int groupId) {
        this.id = id;
        this.user = user;
        this.groupId = groupId;
    }
}
