/* Stand-in for the messenger gateway server (see Gateway): one user account, kept in memory. */
package gateway;

import java.util.*;

public class Account {
    public final int id;
    public final String user;
    public String password;
    public String displayName;
    public String mobile = "";
    public boolean mobileVerified;
    /** 1 online, 3, 4, 99 invisible/offline; what others see while the user is logged in. */
    public int presence = 99;
    public String statusMessage = "";
    public final List<Group> groups = new ArrayList<>();
    public final List<Contact> contacts = new ArrayList<>();
    /** Link rows of the contact list (packets 500 of type 7). */
    public final List<Packet> links = new ArrayList<>();
    /** Lower-case user names whose messages the gateway drops. */
    public final Set<String> blocked = new HashSet<>();
    /** Accounts on other IM networks: protocol IM type (2, 3, 4, 6, 7) to the user's handle there. */
    public final Map<Integer, String> imAccounts = new TreeMap<>();
    /** The IM types signed in now. */
    public final Set<Integer> imOnline = new TreeSet<>();
    /** Packets waiting for the user's next poll (HTTP) or next login. */
    public final List<Packet> queue = new ArrayList<>();
    public String language = "en-US";
    public String picture = "";
    /** Privacy flags as sent: default, show status, show photos. */
    public String privacy = "1 1 1";
    /** Uploaded photos by reference. */
    public final Map<String, byte[]> photos = new LinkedHashMap<>();
    /** Alerts: text and link. */
    public final List<String[]> alerts = new ArrayList<>();
    public boolean alertsOn;
    /** Invitations to this user, answered or not. */
    public final List<Invitation> invitations = new ArrayList<>();
    /** The code last sent to the mobile number, to verify it. */
    public String code;
    /** The session the user is logged in with, or null. */
    public Session session;
    int nextId = 1;

    public Account(int id, String user, String password) {
        this.id = id;
        this.user = user;
        this.password = password;
        this.displayName = user;
    }

    public boolean online() {
        return session != null;
    }

    /** Presence as the user's contacts see it. */
    public int visiblePresence() {
        return session == null ? 99 : presence;
    }

    public Contact contact(String user) {
        for (Contact c : contacts) {
            if (c.user.equalsIgnoreCase(user)) {
                return c;
            }
        }
        return null;
    }

    public Contact contact(int id) {
        for (Contact c : contacts) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    public Group group(int id) {
        for (Group g : groups) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    public Group addGroup(String name) {
        Group g = new Group(nextId++, name);
        groups.add(g);
        return g;
    }

    public Contact addContact(String user, int groupId) {
        Contact c = new Contact(nextId++, user, groupId);
        contacts.add(c);
        return c;
    }
}
