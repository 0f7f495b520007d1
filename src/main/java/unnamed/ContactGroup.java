package unnamed;

import java.util.Vector;

/**
 * A named roster group and its contacts.
 */
public final class ContactGroup {
    public String name;
    public String type;
    public Vector contacts = new Vector();

    public ContactGroup(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
