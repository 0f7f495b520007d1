/*
 * Keeps the contact list in one shared instance: contacts keyed by address in a Hashtable, and
 * groups in a Vector whose positions serve as group indexes. Membership is stored on both sides,
 * each group holding Contact objects and each contact holding group names, and addToGroup and
 * assignGroup always change both sides together so they stay in step. addContact creates or
 * updates a contact and brings its groups in line with the given names, creating missing groups on
 * the way. reload rebuilds the links from the names each contact still carries.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The roster: contacts by address and the contact groups, in the order the server sent them.
 */
public final class AccountManager {
    private static AccountManager instance;
    /**
     * Keys are addresses and values are Contact objects; findContact, isInRoster and removeContact
     * all look entries up here.
     */
    public Hashtable contacts = new Hashtable();
    /**
     * ContactGroup objects in insertion order; a group's position here is the int index that
     * getGroup, assignGroup and addToGroup take.
     */
    public Vector groups = new Vector();

    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * Adds the contact, or updates the one with that address, and puts it into the named groups.
     */
    public final void addContact(String jid, String nickname, String presence, String subscription, String[] groupNames) {
        Contact contact = findContact(jid);
        if (contact == null) {
            contact = new Contact(jid, nickname, presence, subscription);
            this.contacts.put(jid, contact);
        } else {
            contact.nickname = nickname;
            contact.presence = presence;
            contact.subscription = subscription;
            // An existing contact first leaves every group not in groupNames, so after the loop
            // below its groups match the list exactly; e.g. member of "A","B" with new names
            // {"B","C"}: leaves A, stays in B (addToGroup skips the duplicate), joins C.
            for (int i = 0; i < this.groups.size(); i++) {
                if (!contains(groupNames, getGroup(i).name)) {
                    assignGroup(i, jid);
                }
            }
        }
        for (int i = 0; i < groupNames.length; i++) {
            int index = indexOfGroup(groupNames[i]);
            if (index == -1) {
                // A missing group is appended, so its index is the last position of groups.
                addGroup(groupNames[i], "yB");
                index = this.groups.size() - 1;
            }
            addToGroup(index, jid);
        }
    }

    /**
     * Exact, case-sensitive match; an empty array gives false, so an updated contact with no group
     * names leaves every group.
     */
    private static boolean contains(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public final void removeContact(String jid) {
        // Leaving every group first means no ContactGroup keeps a reference to the Contact after
        // its entry is gone.
        for (int i = 0; i < this.groups.size(); i++) {
            assignGroup(i, jid);
        }
        this.contacts.remove(jid);
    }

    public final Contact findContact(String jid) {
        // The null check matters because Hashtable.get throws on a null key.
        return jid == null ? null : (Contact) this.contacts.get(jid);
    }

    public final boolean isInRoster(String jid) {
        return this.contacts.containsKey(jid);
    }

    public final String getDisplayName(String jid) {
        Contact contact = findContact(jid);
        if (contact != null) {
            return contact.getDisplayName();
        }
        // Unknown addresses show their part before the first "@", e.g. "ann@host" gives "ann"; a
        // string without "@" is returned whole.
        int at = jid.indexOf("@");
        return at == -1 ? jid : jid.substring(0, at);
    }

    public final String getContactName(String jid) {
        return getDisplayName(jid);
    }

    public final int getGroupCount() {
        return this.groups.size();
    }

    public final ContactGroup getGroup(int index) {
        // Any out-of-range index, including the -1 of indexOfGroup, gives null, so
        // getGroup(String) returns null for an unknown name.
        if (index < 0 || index >= this.groups.size()) {
            return null;
        }
        return (ContactGroup) this.groups.elementAt(index);
    }

    public final ContactGroup getGroup(String name) {
        return getGroup(indexOfGroup(name));
    }

    public final int indexOfGroup(String name) {
        for (int i = 0; i < this.groups.size(); i++) {
            if (getGroup(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public final void addGroup(String name, String type) {
        // Group names stay unique; adding an existing name does nothing, and its type is not
        // changed.
        if (indexOfGroup(name) == -1) {
            this.groups.addElement(new ContactGroup(name, type));
        }
    }

    /**
     * Takes the contact out of group index.
     */
    public final void assignGroup(int index, String jid) {
        Contact contact = findContact(jid);
        ContactGroup group = getGroup(index);
        if (contact != null && group != null) {
            group.contacts.removeElement(contact);
            contact.groups.removeElement(group.name);
        }
    }

    /**
     * Puts the contact into group index, once.
     */
    public final void addToGroup(int index, String jid) {
        Contact contact = findContact(jid);
        ContactGroup group = getGroup(index);
        // The contains check keeps both lists free of duplicates when a contact is added to the
        // same group twice.
        if (contact != null && group != null && !group.contacts.contains(contact)) {
            group.contacts.addElement(contact);
            contact.groups.addElement(group.name);
        }
    }

    public final String[] getGroupNames(String jid) {
        Contact contact = findContact(jid);
        if (contact == null) {
            return new String[0];
        }
        // Returns a copy, so a caller changing the array does not touch contact.groups.
        String[] names = new String[contact.groups.size()];
        contact.groups.copyInto(names);
        return names;
    }

    /**
     * Forgets the local roster.
     */
    public final void clearLocal() {
        this.contacts.clear();
        this.groups.removeAllElements();
    }

    /**
     * Puts every contact back into the groups it names, after the groups were rebuilt.
     */
    public final void reload() {
        // Each contact's old name list is set aside and replaced by an empty Vector, which
        // addToGroup then refills as every group is found or created, so the names end up matching
        // real memberships.
        for (Enumeration e = this.contacts.elements(); e.hasMoreElements();) {
            Contact contact = (Contact) e.nextElement();
            Vector names = contact.groups;
            contact.groups = new Vector();
            for (int i = 0; i < names.size(); i++) {
                // Creating the group before the lookup means indexOfGroup below never returns -1.
                addGroup((String) names.elementAt(i), "yB");
                addToGroup(indexOfGroup((String) names.elementAt(i)), contact.address);
            }
        }
    }
}
