package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import com.quavovia.Roshan.*;
import unnamed.*;

public class Contact3 {
    public Contact3(String a0, int a1, int a2, int a3) {
    }

    public void setField(int a0, String a1) {
    }

    public boolean hasExtraInfo() {
        return false;
    }

    public int type;

    public int id;

    public int presence;

    public int groupId;

    public String username;

    public String displayName;

    public String value;

    public String label;

    public String title;

    public boolean checked;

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

    public String secondHandle;

    public int secondPresence;

    public String thirdHandle;

    public int thirdPresence;

    public String fourthHandle;

    public int fourthPresence;

    public String fifthHandle;

    public int fifthPresence;

    public String sixthHandle;

    public int sixthPresence;
}
