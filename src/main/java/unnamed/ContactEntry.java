package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import com.quavovia.Roshan.*;
import unnamed.*;

/*
 * One row of the contact list. Types: 0 group, 1 contact, 6 mail row, 7 link row, 8 the user's
 * own row (status editor), 99 a contact that can only be left a message.
 *
 * Contact (1, 99): id, groupId (the group it sits in), presence, username, displayName (nickname),
 * label (status message, shown after the name), phoneNumber, the form fields mobile ... notes,
 * and one handle + presence per network (presence 99 = no such handle):
 *   main = native (chat category 1), im2 = IM type 2 (category 4), im4 (6), im6 (8), im3 (5),
 *   im7 (7).
 * Group (0): id and groupId both the group id; name, title and label the group name;
 * memberCount (the list counts the members it holds); favourite; expanded = open.
 * Link row (7): link and displayName (or label) as the text.
 */
public class ContactEntry {
    /**
     * (username, type, id, presence). A contact gets its username as native handle with the row's
     * presence (a contact of the service always has it: offline, 99, is 0 there) and as the name
     * shown until the row names it; a group takes the first argument as its name and id as its
     * group id.
     */
    public ContactEntry(String username, int type, int id, int presence) {
        this.username = username;
        this.type = type;
        this.id = id;
        this.presence = presence;
        mainPresence = 99;
        im2Presence = 99;
        im4Presence = 99;
        im6Presence = 99;
        im3Presence = 99;
        im7Presence = 99;
        if (type == 0) {
            this.username = null;
            name = username;
            title = username;
            label = username;
            groupId = id;
            expanded = true;
        } else if (type == 1 || type == 99) {
            mainHandle = username;
            displayName = username;
            if (username != null) {
                mainPresence = presence == 99 ? 0 : presence;
            }
        }
    }

    /**
     * Sets a field by protocol key: 57 native handle, 59/77/75/79/81 the handles on IM types
     * 2/3/4/6/7 (chat categories 4/5/6/8/7), 1 the number or text. Other keys are ignored.
     */
    public void setField(int key, String value) {
        switch (key) {
            case 1:
                this.phoneNumber = value;
                break;
            case 57:
                mainHandle = value;
                break;
            case 59:
                im2Handle = value;
                break;
            case 75:
                im4Handle = value;
                break;
            case 79:
                im6Handle = value;
                break;
            case 77:
                im3Handle = value;
                break;
            case 81:
                im7Handle = value;
                break;
            default:
                break;
        }
    }

    /**
     * True when deleting the contact loses more than the name: stored phone numbers, e-mail,
     * address, notes or a handle on another network.
     */
    public boolean hasExtraInfo() {
        return !Strings.isEmpty(mobile) || !Strings.isEmpty(homePhone) || !Strings.isEmpty(officePhone)
                || !Strings.isEmpty(email) || !Strings.isEmpty(address) || !Strings.isEmpty(notes)
                || im2Handle != null || im4Handle != null || im6Handle != null
                || im3Handle != null || im7Handle != null;
    }

    public int type;

    public int id;

    public int presence;

    public int groupId;

    public String username;

    public String displayName;

    public String phoneNumber;

    public String label;

    public String title;

    public boolean favourite;

    public boolean expanded;

    public String link;

    public String name;

    public int memberCount;

    public String mobile;

    public String homePhone;

    public String officePhone;

    public String email;

    public String address;

    public String notes;

    public String mainHandle;

    public int mainPresence;

    public String im2Handle;

    public int im2Presence;

    public String im4Handle;

    public int im4Presence;

    public String im6Handle;

    public int im6Presence;

    public String im3Handle;

    public int im3Presence;

    public String im7Handle;

    public int im7Presence;
}
