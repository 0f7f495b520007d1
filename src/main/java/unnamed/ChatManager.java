package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The open conversations (tabs), the known chat rooms, the rooms joined, and the unread state of
 * each address ("unread" or "read").
 */
public final class ChatManager {
    private static ChatManager instance;
    public Vector chats = new Vector();
    public Vector rooms = new Vector();
    public Vector joinedRooms = new Vector();
    public Hashtable unreadMap = new Hashtable();

    public static ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    public final int getChatCount() {
        return this.chats.size();
    }

    /**
     * An index past the tabs gives an empty entry, which the chat panel closes.
     */
    public final ChatEntry getChatTab(int index) {
        return index >= 0 && index < this.chats.size() ? (ChatEntry) this.chats.elementAt(index) : new ChatEntry("");
    }

    public final int indexOfChat(ChatEntry entry) {
        return entry == null ? -1 : this.chats.indexOf(entry);
    }

    public final ChatEntry findChat(String address, String message) {
        for (int i = 0; i < this.chats.size(); i++) {
            if (getChatTab(i).address.equals(address)) {
                return getChatTab(i);
            }
        }
        return null;
    }

    /**
     * Returns the tab of the address, opening it first when there is none. A non-empty message is
     * added to a new tab as its first line.
     */
    public final ChatEntry openChat(String address, String message) {
        ChatEntry entry = findChat(address, message);
        if (entry == null) {
            entry = new ChatEntry(address);
            this.chats.addElement(entry);
            if (message.length() > 0) {
                entry.addMessage(new MessageItem(address, message, new String[]{message}, "", "0x000000"));
            }
        }
        return entry;
    }

    /**
     * Adds the message to the tab of its address (the message title).
     */
    public final void addMessage(MessageItem message) {
        openChat(message.title, "").addMessage(message);
    }

    public final void closeTab(String address) {
        ChatEntry entry = findChat(address, "");
        if (entry != null) {
            this.chats.removeElement(entry);
        }
        this.unreadMap.remove(address);
    }

    /**
     * Opens the tab of a sender and marks it unread.
     */
    public final void registerContact(String address) {
        openChat(address, "");
        this.unreadMap.put(address, "unread");
    }

    public final boolean hasUnread(String address) {
        return "unread".equals(this.unreadMap.get(address));
    }

    public final boolean hasUnread() {
        for (Enumeration e = this.unreadMap.elements(); e.hasMoreElements();) {
            if ("unread".equals(e.nextElement())) {
                return true;
            }
        }
        return false;
    }

    public final void clearUnread(String address) {
        this.unreadMap.put(address, "read");
    }

    /**
     * A conversation is open while its contact is online.
     */
    public final boolean isOpen(String address) {
        Contact contact = AccountManager.getInstance().findContact(address);
        return contact != null && !contact.presence.equals("OFFLINE");
    }

    /**
     * Returns the known room of that name, adding it to the room list when it is new.
     */
    public final ChatRoom openRoom(String name, int id, String type, boolean isPrivate) {
        ChatRoom room = getRoom(name);
        if (room == null) {
            room = new ChatRoom(name, id, type);
            this.rooms.addElement(room);
        }
        return room;
    }

    public final ChatRoom getRoom(String name) {
        for (int i = 0; i < this.rooms.size(); i++) {
            if (getRoomAt(i).name.equals(name)) {
                return getRoomAt(i);
            }
        }
        return null;
    }

    public final ChatRoom getRoomAt(int index) {
        return (ChatRoom) this.rooms.elementAt(index);
    }

    public final ChatRoom getRoomById(int id) {
        for (int i = 0; i < this.rooms.size(); i++) {
            if (getRoomAt(i).ownerId == id) {
                return getRoomAt(i);
            }
        }
        return null;
    }

    /**
     * A joined room by its tab index.
     */
    /**
     * The joined room at index; past the joined rooms, an empty room.
     */
    public final ChatRoom getRoom(int index) {
        return index >= 0 && index < this.joinedRooms.size() ? (ChatRoom) this.joinedRooms.elementAt(index) : new ChatRoom();
    }

    /**
     * Marks the room joined.
     */
    public final void addRoom(ChatRoom room) {
        if (!this.rooms.contains(room)) {
            this.rooms.addElement(room);
        }
        if (!this.joinedRooms.contains(room)) {
            this.joinedRooms.addElement(room);
        }
    }

    public final void removeRoom(ChatRoom room) {
        this.joinedRooms.removeElement(room);
    }

    public final void addMember(String roomName, ContactInfo member) {
        getRoom(roomName).addMember(member);
    }

    public final void addRoomMessage(String roomName, MessageItem message) {
        getRoom(roomName).addMessage(message);
    }

    /**
     * Sets the status of every room member with that address.
     */
    public final void setMemberStatus(String address, String status) {
        for (int i = 0; i < this.rooms.size(); i++) {
            Vector members = getRoomAt(i).members;
            for (int j = 0; j < members.size(); j++) {
                ContactInfo member = (ContactInfo) members.elementAt(j);
                if (address.equals(member.address)) {
                    member.status = status;
                }
            }
        }
    }

    /**
     * Stores the type of every known room, in the "count!type!" form of the room settings.
     */
    public final void saveRooms() {
        StringBuffer types = new StringBuffer().append(this.rooms.size()).append("!");
        for (int i = 0; i < this.rooms.size(); i++) {
            types.append(getRoomAt(i).announcement).append("!");
        }
        PreferenceStore.getInstance().putString("recentroomstype", types.toString());
    }
}
