/*
 * Shows one list whose rows, row text and option menu all depend on the listType string given to
 * the constructor: group names, broadcast recipients, other IM profiles, services, roster groups,
 * members of the current chat room, chat rooms, or contacts to invite. The constructors choose
 * menuItems and listItems. These are either vectors owned by singletons such as ImList, Notifier,
 * AccountManager or ChatManager, or the locally built items vector with a parallel itemIds vector
 * of identifiers. The base screen draws rows through getItemCount, getItemLabel, getItemIcon and
 * getItemDescription. activate picks the option menu, and handleMenuSelect turns the chosen menu
 * label into calls on LoginController and the app. Recently joined rooms are kept in the
 * preference store as one "!"-separated string, and at most five are remembered.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

public final class ListScreen extends BaseScreen implements CommandListener {
    /**
     * Roster singleton holding groups and contacts; buildRecipientList fetches it again because
     * the two-argument constructor never sets it.
     */
    public AccountManager rosterStore;
    public LoginController connection;
    public PreferenceStore settings;
    /**
     * Created only for GROUPLIST; commandAction reads its text when the user confirms a new group
     * name.
     */
    public TextBox groupNameBox;
    /**
     * Parallel to items: the label at position i belongs to the identifier at position i, and
     * selected row indexes are mapped through this vector to get addresses or group names.
     */
    public Vector itemIds;

    /**
     * Key compared by nearly every method to choose behaviour; an unmatched value leaves listItems
     * unset.
     */
    public String listType;
    /**
     * Entries of the form "room!description", loaded once by loadRecentRooms and capped at five by
     * rememberRoom.
     */
    public Vector recentRooms;
    public ChatRoom invitedRoom;
    /**
     * Labels built by this screen; release empties it only when it is the vector being shown.
     */
    public Vector items;

    /**
     * Each branch pairs a menu with a row source; MEMBERLIST sets no menu here because activate
     * chooses one from the user's role in the room each time.
     */
    public ListScreen(String listType) {
        // The singletons are fetched before the branches because buildContactNames and
        // buildRecipientList read rosterStore.
        this.rosterStore = AccountManager.getInstance();
        this.connection = LoginController.getInstance();
        this.settings = PreferenceStore.getInstance();

        this.listType = listType;
        if (this.listType.equals("BROADCASTMSGCONTACT")) {
            this.menuItems = this.app.createMessageMenuItems;
            this.items = buildContactNames();
            this.listItems = this.items;
        } else if (this.listType.equals("BROADCASTMSG")) {
            this.menuItems = this.app.createMessageMenuItems;
            this.items = buildRecipientList();
            this.listItems = this.items;
        } else if (this.listType.equals("OTHERIMLIST")) {
            this.menuItems = this.app.otherImMenuItems;
            this.listItems = ImList.getInstance().items;
        } else if (this.listType.equals("SERVICES")) {
            this.menuItems = this.app.serviceMenuItems;
            this.listItems = Notifier.getInstance().entries;
        } else if (this.listType.equals("GROUPLIST")) {
            this.menuItems = this.app.groupMenuItems;
            this.listItems = this.rosterStore.groups;

            // Group names are limited to 30 characters; this screen listens for the OK and BACK
            // commands itself.
            this.groupNameBox = new TextBox("Group Name", "", 30, TextField.ANY);
            this.groupNameBox.addCommand(new Command("Add", Command.OK, 1));
            this.groupNameBox.addCommand(new Command("Back", Command.BACK, 1));
            this.groupNameBox.setCommandListener(this);
        } else if (this.listType.equals("MEMBERLIST")) {
            // Rows for MEMBERLIST are actually counted and read through currentRoom() directly, so
            // this sorted vector mainly fixes the order of the room's members.
            this.listItems = currentRoom().sortMembers();
        } else if (this.listType.equals("CHATROOMLIST")) {
            // Loading recent rooms first opens them in ChatManager, so they are already in the
            // rooms vector assigned below.
            loadRecentRooms();
            this.menuItems = this.app.chatRoomMenuItems;
            this.listItems = ChatManager.getInstance().rooms;
        }
    }

    /**
     * Only INVITEMUC is handled here; extra must be the ChatRoom the invitations are for.
     */
    public ListScreen(String listType, Object extra) {
        this.connection = LoginController.getInstance();

        this.listType = listType;
        if (this.listType.equals("INVITEMUC")) {
            this.invitedRoom = (ChatRoom)extra;
            this.items = buildRecipientList();
            this.listItems = this.items;
        }
    }

    /**
     * Both the label and the identifier are the group name, so selectedNames yields group names
     * and selectedMessageTargets can look each group up again by name.
     */
    private Vector buildContactNames() {
        Vector result = new Vector();

        this.itemIds = new Vector();
        int size = this.rosterStore.getGroupCount();
        for (int i = 0; i < size; i++) {
            result.addElement(this.rosterStore.getGroup(i).name);

            this.itemIds.addElement(this.rosterStore.getGroup(i).name);
        }
        return result;
    }

    /**
     * Filters the roster's contacts into labels and parallel addresses; any other listType returns
     * empty vectors. Rows follow the hashtable's enumeration order, which has no fixed sort.
     */
    private Vector buildRecipientList() {
        Vector v = new Vector();
        this.itemIds = new Vector();
        this.rosterStore = AccountManager.getInstance();
        Enumeration enum1 = this.rosterStore.contacts.keys();
        while (enum1.hasMoreElements()) {
            String address = (String)enum1.nextElement();
            Contact c = (Contact)this.rosterStore.contacts.get(address);
            // Invite candidates must have an address containing "@" plus the server domain, a
            // status of AVAILABLE or CHAT, and an entry in the roster.
            if (this.listType.equals("INVITEMUC")) {
                c.getDisplayName();
                String find = new StringBuffer().append("@").append(
                        this.connection.domain).toString();
                if ((address.indexOf(find) != -1) &&
                        ((c.getStatus().equals("AVAILABLE")) || (c.getStatus().equals("CHAT")))) {
                    String display = c.getDisplayName();
                    if (this.rosterStore.isInRoster(address)) {
                        v.addElement(display);

                        this.itemIds.addElement(address);
                    }
                }
                // Skips the broadcast test so an invite list never picks up offline or
                // out-of-domain contacts.
                continue;
            }
            // Broadcast lists take every roster contact. For example, an offline contact named Bob
            // at "bob@x" shows as "Bob(offline)" and keeps "bob@x" as its identifier.
            if (this.listType.equals("BROADCASTMSG") && this.rosterStore.isInRoster(address)) {
                String s2 = c.getDisplayName();
                if (c.getStatus().equals("OFFLINE")) {
                    s2 = new StringBuffer().append(s2).append(
                            "(offline)").toString();
                }
                v.addElement(s2);

                this.itemIds.addElement(address);
            }
        }

        return v;
    }

    /**
     * In canvas mode 0 it sets the option menu and opens it, mode 2 behaves like showing the
     * screen again, and every other mode falls back to the base class.
     */
    public final void activate() {
        switch (this.app.chatCanvas.mode) {
        case 0:

            if (this.listType.equals("OTHERIMLIST")) {
                this.menuItems = this.app.otherImMenuItems;
                this.app.chatCanvas.openOptions();
            } else if (this.listType.equals("INVITEMUC")) {
                // The invite goes to every selected address and returns straight to the chat room
                // without opening a menu.
                LoginController.getInstance().sendInvite(this.invitedRoom.name,
                                                                        selectedItemIds());

                this.app.showChatRoom();
            } else if (this.listType.equals("BROADCASTMSG")) {
                // A broadcast needs at least one selected row; otherwise only an alert is shown.
                if (selectedNames().length == 0) {
                    this.app.pushCommand("ALERT", "",
                                         "Please select first from the contact", "");
                } else {
                    this.menuItems = this.app.createMessageMenuItems;

                    this.app.chatCanvas.openOptions();
                }
            } else if (this.listType.equals("BROADCASTMSGCONTACT")) {
                if (selectedNames().length == 0) {
                    this.app.pushCommand("ALERT", "",
                                         "Please select first from the Group", "");
                } else {
                    this.menuItems = this.app.createMessageMenuItems;

                    this.app.chatCanvas.openOptions();
                }
            } else if (this.listType.equals("SERVICES")) {
                this.menuItems = this.app.serviceMenuItems;
                this.app.chatCanvas.openOptions();
            } else if (this.listType.equals("GROUPLIST")) {
                this.menuItems = this.app.groupMenuItems;
                this.app.chatCanvas.openOptions();
            } else if (this.listType.equals("MEMBERLIST")) {
                // The menu depends on the user's own role, read by alias from the current room,
                // and the Mute/UnMute label follows the selected member's muted flag.
                String username = this.connection.alias;

                ContactInfo contact =
                        currentRoom().getMember(this.selectedIndex);

                boolean muted = contact.muted;

                String role = currentRoom().getUserRole(username);

                // The roles are matched by prefix, and the shared app menu arrays are edited in
                // place, so the changed slot 3 label persists in those arrays.
                if (role.startsWith("ADMIN")) {
                    if (muted) {
                        this.app.ownerMenuItems[3] = "UnMute";
                    } else {
                        this.app.ownerMenuItems[3] = "Mute";
                    }
                    this.menuItems = this.app.ownerMenuItems;
                } else if ((role.startsWith("MODERATOR")) ||
                           (role.startsWith("OWNER"))) {
                    if (muted) {
                        this.app.adminMenuItems[3] = "UnMute";
                    } else {
                        this.app.adminMenuItems[3] = "Mute";
                    }
                    // When the room's announcement is "public", moderators and owners both get
                    // only the first four entries.
                    if (currentRoom().announcement.equals("public")) {
                        String[] menuItems = new String[4];
                        for (int i = 0; i < 4; i++)
                            menuItems[i] = this.app.adminMenuItems[i];
                        this.menuItems = menuItems;
                    } else if (role.startsWith("OWNER")) {
                        this.menuItems = this.app.adminMenuItems;
                    } else if (role.startsWith("MODERATOR")) {
                        // Moderators of a non-public room get the first six entries, so
                        // adminMenuItems must hold at least six.
                        String[] menuItems = new String[6];
                        for (int i = 0; i < 6; i++) {
                            menuItems[i] = this.app.adminMenuItems[i];
                        }
                        this.menuItems = menuItems;
                    }
                } else if (role.startsWith("PARTICIPANT")) {
                    // Participants of a non-public room lose the last menu entry; for example, a
                    // five-entry member menu becomes its first four.
                    if (currentRoom().announcement.equals("public")) {
                        this.menuItems = this.app.memberMenuItems;
                    } else {
                        String[] menuItems =
                            new String[this.app.memberMenuItems.length -
                                       1];

                        for (int i = 0;
                                     i < this.app.memberMenuItems.length - 1;
                                     i++) {
                            menuItems[i] = this.app.memberMenuItems[i];
                        }
                        this.menuItems = menuItems;
                    }
                }
                // A role matching none of the prefixes keeps whatever menuItems held before the
                // options open.
                this.app.chatCanvas.openOptions();
            } else if (this.listType.equals("CHATROOMLIST")) {
                this.menuItems = this.app.chatRoomMenuItems;
                this.app.chatCanvas.openOptions();
            }
            break;
        case 2:
            onShow();
            break;
        default:
            super.activate();
        }
    }

    /**
     * Every branch reads the row at index from the source this listType uses; an unknown type
     * gives an empty label.
     */
    public final String getItemLabel(int index) {
        if (this.listType.equals("BROADCASTMSG")) {
            return (String)this.items.elementAt(index);
        } else if (this.listType.equals("BROADCASTMSGCONTACT")) {
            return (String)this.items.elementAt(index);
        } else if (this.listType.equals("OTHERIMLIST")) {
            return ((OtherIm)this.listItems.elementAt(index)).profileName;
        } else if (this.listType.equals("SERVICES")) {
            return ((ServiceEntry)this.listItems.elementAt(index)).name;
        } else if (this.listType.equals("GROUPLIST")) {
            return this.rosterStore.getGroup(index).name;
        } else if (this.listType.equals("MEMBERLIST")) {
            return stripDomain(
                currentRoom().getMember(index).name);
        } else if (this.listType.equals("CHATROOMLIST")) {
            ChatRoom room = (ChatRoom)this.listItems.elementAt(index);
            String label = room.name;
            // Rooms already loaded are marked with "[*]", the same flag joinRoomAt uses to decide
            // between opening and joining.
            if (room.fullyLoaded) {
                label = new StringBuffer().append(label).append(
                        "[*]").toString();
            }
            return label;
        } else if (this.listType.equals("INVITEMUC")) {
            return (String)this.items.elementAt(index);
        }
        return "";
    }

    /**
     * Members are counted live from the current room, so the count follows joins and bans without
     * rebuilding the screen.
     */
    public final int getItemCount() {
        if (this.listType.equals("MEMBERLIST")) {
            return currentRoom().getMemberCount();
        }
        return this.listItems.size();
    }

    /**
     * Only OTHERIMLIST rows have icons. The host is compared case-insensitively, giving frame 0
     * for yahoo and frame 1 for msn, and other hosts leave the sprite's frame unchanged.
     */
    public final Sprite getItemIcon(int index) {
        if (this.listType.equals("OTHERIMLIST")) {
            Sprite icon = this.app.getSprite("IMhost");

            String protocol =
                ((OtherIm)this.listItems.elementAt(index)).host;
            if (protocol.toLowerCase().equals("yahoo")) {
                icon.setFrame(0);
            } else {
                if (protocol.toLowerCase().equals("msn")) {
                    icon.setFrame(1);
                }
            }

            return icon;
        }
        return null;
    }

    /**
     * Gives the second line of a row: a member's role, a service's description, or a summary for a
     * chat room; other types get "".
     */
    public final String getItemDescription(int index) {
        String message = "";

        if (this.listType.equals("MEMBERLIST")) {
            message =
                    currentRoom().getMember(index).role;
        } else if (this.listType.equals("CHATROOMLIST")) {
            int count = ((ChatRoom)this.listItems.elementAt(index)).
                        getMemberCount();

            int ownerCount =
                ((ChatRoom)this.listItems.elementAt(index)).
                ownerId;

            String desc = getRoomDescription(index);

            // For example, a room with 4 members, ownerId 2 and announcement "public" gives "4
            // member(s)/ (2)public".
            message =
                    new StringBuffer().append(count).append(
                    " member(s)/ (").append(
                    ownerCount).append(")").append(desc).
                    toString();
        } else if (this.listType.equals("SERVICES")) {
            message = ((ServiceEntry)this.listItems.elementAt(index)).
                      description;
        }

        return message;
    }

    /**
     * Looks up the menu label at the chosen position and compares it with the app's label fields
     * in turn; the first equal label runs, and an unmatched label does nothing.
     */
    public final void handleMenuSelect(int selectedIndex) {
        String selectedItem = this.menuItems[selectedIndex];
        if (selectedItem.equals(this.app.createMessageLabel)) {
            // Broadcast rows already carry contact addresses, while the group list must be
            // expanded into the addresses of each selected group's contacts.
            if (this.listType.equals("BROADCASTMSG")) {
                this.app.showCreateBroadcastForm(selectedNames());
            } else {
                this.app.showCreateBroadcastForm(selectedMessageTargets());
            }
        } else if (selectedItem.equals(this.app.loginLabel)) {
            dismiss(0);
            dismiss(0);
            // ImList's vector is the same one shown as listItems, so selectedIndex indexes both.
            if (this.listItems.size() > 0) {
                OtherIm im = ImList.getInstance().getOtherIm(this.selectedIndex);

                this.connection.loginOtherIm(im.host,
                        im.user,
                        im.password,
                        this.connection.server);

                this.app.showRoster();
                this.app.chatCanvas.showWait("Logging in to " + im.host);
            }
        } else if (selectedItem.equals(this.app.addImLabel)) {
            AppController.getInstance().showAddOtherImForm();
            dismiss(0);
        } else if (selectedItem.equals(this.app.editImLabel)) {
            if (this.listItems.size() > 0) {
                OtherIm im = ImList.getInstance().getOtherIm(this.selectedIndex);

                this.app.showEditOtherImForm(im.profileName, im.host,
                        im.user, im.password);
            }
            dismiss(0);
        } else if (selectedItem.equals(this.app.deleteImLabel)) {
            if (this.listItems.size() > 0) {
                ImList.getInstance().removeOtherIm(this.selectedIndex);
                ImList.getInstance().save();
            }
            dismiss(0);
        } else if (selectedItem.equals(this.app.addServiceLabel)) {
            this.app.showAddServiceForm();
        } else if (selectedItem.equals(this.app.deleteServiceLabel)) {
            // The service name is read before the entry is removed, and the list is then fetched
            // again from the server.
            if (Notifier.getInstance().entries.size() != 0) {
                dismiss(0);
                String userid = Notifier.getInstance().getServiceName(this.selectedIndex);
                this.app.chatCanvas.showWait("Unsubcribing service");
                this.connection.setServiceStatus(userid, 2);
                Notifier.getInstance().removeSelectedService();
                this.connection.loadServices();
            } else {
                this.app.pushCommand("ALERT", "", "No item to delete", "");
            }
        } else if (selectedItem.equals(this.app.launchServiceLabel)) {
            if (Notifier.getInstance().entries.size() != 0) {
                loadServicePage();
            }
            dismiss(0);
        } else if (selectedItem.equals(this.app.refreshServiceLabel)) {
            this.app.chatCanvas.showWait("Refreshing Service list");
            this.connection.loadServices();
            dismiss(0);
        } else if (selectedItem.equals(this.app.descriptionLabel)) {
            if (Notifier.getInstance().entries.size() == 0) {
                dismiss(0);
            } else {
                String message = Notifier.getInstance().getServiceDescription(this.
                        selectedIndex);
                this.app.pushCommand("ALERT", "", message, "");
            }
        } else if (selectedItem.equals(this.app.serviceSettingsLabel)) {
            this.app.showServiceSettings();
            dismiss(0);
        } else if (selectedItem.equals(this.app.setGroupMenuLabel)) {
            // For GROUPLIST this is the number of roster groups. The product-name group is
            // skipped, and selectedIndices holds indexes as strings, hence the String.valueOf
            // lookup.
            int size = getItemCount();
            this.app.getScreen("ROSTER");
            String userid = ChatScreen.selectedContact = ChatScreen.getSelectedContact();
            for (int i = 0; i < size; i++) {
                String groupName = this.rosterStore.getGroup(i).name;
                if (groupName.equals(AppConstants.PRODUCT_NAME)) {
                    continue;
                }
                this.rosterStore.assignGroup(i, userid);

                if (this.selectedIndices.indexOf(String.valueOf(i)) != -1) {
                    this.rosterStore.addToGroup(i, userid);
                } else {
                    this.rosterStore.assignGroup(i, userid);
                }
            }
            // With nothing selected the contact is put into the product-name group, so it still
            // belongs to at least one group before the group list is saved.
            if (this.selectedIndices.size() == 0) {
                int index = this.rosterStore.
                            indexOfGroup(AppConstants.PRODUCT_NAME);
                this.rosterStore.addToGroup(
                    index, userid);
            }
            // The group names are read back from the roster after the loop so that the server
            // receives the final membership.
            String[] groupNames = this.rosterStore.
                                  getGroupNames(userid);

            this.connection.saveGroup(userid,
                                                     groupNames);
            this.app.showRoster();
        } else if (selectedItem.equals(this.app.addGroupLabel)) {
            // The group name is entered in the text box; commandAction finishes the work.
            this.app.showDisplayable(this.groupNameBox);
            this.app.chatCanvas.setState(0);
        } else if (selectedItem.equals(this.app.viewProfileItemLabel)) {
            ContactInfo matched =
                currentRoom().getMember(this.selectedIndex);

            String name = matched.getName();
            this.connection.viewProfile(currentRoom().name,
                    name);
            this.app.chatCanvas.setState(0);
        } else if (selectedItem.equals(this.app.whisperLabel)) {
            String name =
                    currentRoom().getMember(this.selectedIndex).
                    getName();

            String username = this.connection.alias;

            String server = this.connection.domain;
            if (!name.equals(username)) {
                name.indexOf("@");

                String id = new StringBuffer().append(name).append(".").append(
                        currentRoom().name).append("@chat.").append(
                        server).toString().toLowerCase();
                Contact contact = this.rosterStore.findContact(id);
                ChatEntry chat;
                int index;
                // An unknown id is first added as a contact in group "Others" with status
                // AVAILABLE, then looked up again so its display name can go into the opening
                // message.
                if (contact == null) {
                    String[] groups = {
                                      "Others"};
                    this.rosterStore.addContact(id,
                                                "",
                                                "AVAILABLE",
                                                "none",
                                                groups);
                    contact = this.rosterStore.findContact(id);

                    String label = contact.getDisplayName();

                    chat = ChatManager.getInstance().openChat(id,
                                                              new StringBuffer().
                                                              append(
                                                                      "Opened conversation with ").
                                                              append(label).
                                                              toString());

                    index = ChatManager.getInstance().indexOfChat(chat);
                } else {
                    chat = ChatManager.getInstance().findChat(id, "");

                    index = ChatManager.getInstance().indexOfChat(chat);
                    // An existing contact without an open chat gets a new one, so index only stays
                    // -1 if ChatManager cannot place the chat.
                    if (index == -1) {
                        String label =
                                contact.getDisplayName();
                        chat = ChatManager.getInstance().openChat(
                                id,
                                new StringBuffer().append(
                                "Opened conversation with ").append(
                                label).toString());

                        index = ChatManager.getInstance().indexOfChat(chat);
                    }
                }
                this.app.showChat();
                Screen scr = this.app.getScreen("CHAT");
                // The chat tab is switched only when the chat was found and the chat screen
                // exists.
                if ((index != -1) && (scr != null))
                    ((ChatScreen)scr).chatTab.selectedIndex = index;

                dismiss(0);
            } else {
                this.app.pushCommand("ALERT", "", "Cannot whisper yourself", "");
            }
        } else if (selectedItem.equals(this.app.addContactLabel)) {
            ChatRoom room = currentRoom();

            String roomId = room.name;

            String myAddress = this.connection.alias;

            String memberName = currentRoom().getMember(this.selectedIndex).
                                   name;

            // The member's domain is removed before comparing with the user's alias, so the user
            // cannot add themselves.
            String recipient = stripDomain(memberName);
            if (!recipient.equals(myAddress)) {
                this.connection.addRoomContact(roomId,
                        recipient);

                dismiss(0);
            } else {
                this.app.pushCommand("ALERT", "", "Cannot Add yourself", "");
            }
        } else if (selectedItem.equals(this.app.muteLabel)) {
            ChatRoom room = currentRoom();
            String roomId = room.name;
            String myAddress = this.connection.alias;

            ContactInfo member = currentRoom().getMember(this.selectedIndex);
            // Mute is refused for the user themselves and for ADMIN or OWNER members. The local
            // muted flag is set before the request, so the next menu shows UnMute.
            if (!myAddress.equals(member.getName())) {
                if (!member.role.equals("ADMIN")) {
                    if (!member.role.equals("OWNER")) {
                        member.muted = true;
                        String recipient = member.getName();
                        this.connection.setMuted(roomId,
                                recipient,
                                true);

                        dismiss(0);
                    } else {
                        this.app.pushCommand("ALERT", "",
                                             "Action can't be done member is" +
                                             member.role,
                                             "");
                    }
                } else {
                    this.app.pushCommand("ALERT", "",
                                         "Action can't be done member is" +
                                         member.role, "");
                }
            } else {
                this.app.pushCommand("ALERT", "", "You cant mute Yourself",
                                     "");
            }
        } else if (selectedItem.equals(this.app.unmuteLabel)) {
            ChatRoom room = currentRoom();
            String roomId = room.name;
            String myAddress = this.connection.alias;
            ContactInfo member = currentRoom().getMember(this.selectedIndex);
            // Same checks as mute, clearing the local flag instead.
            if (!myAddress.equals(member.getName())) {
                if (!member.role.equals("ADMIN")) {
                    if (!member.role.equals("OWNER")) {
                        member.muted = false;
                        String recipient = member.getName();
                        this.connection.setMuted(roomId,
                                recipient,
                                false);

                        dismiss(0);
                    } else {
                        this.app.pushCommand("ALERT", "",
                                             "Action can't be done member is" +
                                             member.role,
                                             "");
                    }
                } else {
                    this.app.pushCommand("ALERT", "",
                                         "Action can't be done member is" +
                                         member.role, "");
                }
            } else {
                this.app.pushCommand("ALERT", "", "You cant unmute Yourself",
                                     "");
            }
        } else if (selectedItem.equals(this.app.banLabel)) {
            ChatRoom room = currentRoom();
            String roomId = room.name;

            ContactInfo member = currentRoom().getMember(this.selectedIndex);
            String myAddress = this.connection.alias;
            String recipient = member.getName();
            String myRole = currentRoom().getUserRole(myAddress);
            // An ADMIN may ban anyone except another ADMIN. A MODERATOR or OWNER may ban only
            // members who are neither ADMIN nor OWNER, and other roles send nothing. After a
            // request the member is removed locally at the selected index.
            if (!myAddress.equals(recipient)) {
                if (myRole.equals("ADMIN")) {
                    if (member.role.equals("ADMIN")) {
                        this.app.pushCommand("ALERT", "",
                                             "Action cannot be done... member is a admin",
                                             "");
                    } else {
                        this.connection.banMember(roomId,
                                recipient);

                        currentRoom().removeMember(this.selectedIndex);
                    }
                } else if ((myRole.equals("MODERATOR")) ||
                           (myRole.equals("OWNER"))) {
                    if ((member.role.equals("ADMIN")) ||
                            (member.role.equals("OWNER"))) {
                        this.app.pushCommand("ALERT", "",
                                             "Action cannot be done...You don't have the power",
                                             "");
                    } else {
                        this.connection.banMember(roomId,
                                recipient);

                        currentRoom().removeMember(this.selectedIndex);
                    }
                }
                this.app.showChatRoom();

                dismiss(0);
            } else {
                this.app.pushCommand("ALERT", "", "You can't BAN yourself",
                                     "");
            }

            // These two calls run on every path, including after the self-ban alert.
            this.app.showChatRoom();
            dismiss(0);
        } else if (selectedItem.equals(this.app.kickLabel)) {
            ChatRoom room = currentRoom();
            String roomId = room.name;
            ContactInfo member = currentRoom().getMember(this.selectedIndex);
            String myAddress = this.connection.alias;

            String myRole = currentRoom().getUserRole(myAddress);

            String recipient = member.getName();
            // A kick is never sent from here: a KICKAMEMBER dialog asks for confirmation and
            // carries "room|member|" as its data.
            if (!recipient.equals(myAddress)) {
                // A PARTICIPANT role cannot kick moderators, and other roles cannot kick an ADMIN.
                if (myRole.equals("PARTICIPANT")) {
                    if (member.role.equals("MODERATOR")) {
                        this.app.pushCommand("ALERT", "",
                                             "Action cannot be done... member is a moderator",
                                             "");
                    } else {
                        this.app
                                .pushCommand("DIALOG",
                                             "KICKAMEMBER",
                                             new StringBuffer().append(
                                "Do you want to kick ").append(recipient).
                                toString(),
                                             new StringBuffer().append(roomId).
                                append("|").append(recipient).append("|").
                                toString());
                    }
                } else if (member.role.equals("ADMIN")) {
                    this.app.pushCommand("ALERT", "",
                                         "Action cannot be done... member is a moderator",
                                         "");
                } else {
                    this.app
                            .pushCommand("DIALOG",
                                         "KICKAMEMBER",
                                         new StringBuffer().append(
                            "Do you want to kick ").append(recipient).
                            toString(),
                                         new StringBuffer().append(roomId).
                            append("|").append(recipient).append("|").toString());
                }
            } else {
                this.app.pushCommand("ALERT", "", "You can't Kick yourself", "");
            }
        } else if (selectedItem.equals(this.app.ungrantModeratorLabel)) {
            ChatRoom room = currentRoom();
            String roomId = room.name;

            ContactInfo member = currentRoom().getMember(this.selectedIndex);
            String myAddress = this.connection.alias;
            currentRoom().getUserRole(myAddress);
            String recipient;
            if (!(recipient = member.getName()).equals(myAddress)) {
                // ADMIN and OWNER members keep their role; anyone else is revoked on the server
                // and marked PARTICIPANT locally.
                if ((member.role.equals("ADMIN")) ||
                        (member.role.equals("OWNER"))) {
                    this.app.pushCommand("ALERT", "",
                                         "Action cannot be done... you can't ungrant them",
                                         "");
                } else {
                    this.connection.revokeModerator(roomId,
                            recipient);

                    member.role = "PARTICIPANT";
                }
                this.app.showChatRoom();

                dismiss(0);
            } else {
                this.app.pushCommand("ALERT", "",
                                     "Action cannot be done... you can't ungrant yourself",
                                     "");
            }
        } else if (selectedItem.equals(this.app.grantModeratorLabel)) {
            ChatRoom room = currentRoom();
            String roomId = room.name;

            ContactInfo member = currentRoom().getMember(this.selectedIndex);
            String recipient = member.getName();
            if (!this.connection.alias.equals(recipient)) {
                // Only a PARTICIPANT is promoted; moderators and other roles get an alert naming
                // their current role.
                if (member.role.equals("MODERATOR")) {
                    this.app.pushCommand("ALERT", "",
                                         "member is already a moderator", "");
                } else if (member.role.equals("PARTICIPANT")) {
                    this.connection.grantModerator(roomId,
                            recipient);

                    member.role = "MODERATOR";
                } else {
                    this.app.pushCommand("ALERT", "",
                                         new StringBuffer().append(
                                                 "member is").append(
                            member.role).toString(), "");
                }
                this.app.showChatRoom();

                dismiss(0);
            } else {
                this.app.pushCommand("ALERT", "", "You can't grant yourself",
                                     "");
            }
        } else if (selectedItem.equals(this.app.joinRoomLabel)) {
            // The menu is dismissed before joining so the wait message from joinRoom is what
            // remains on screen.
            dismiss(0);
            joinRoomAt(this.selectedIndex);
        } else if (selectedItem.equals(this.app.changeAliasLabel)) {
            this.app.showChangeAliasForm(this.connection.alias);
            dismiss(0);
        } else if (selectedItem.equals(this.app.createRoomLabel)) {
            this.app.showCreateRoomForm();
            dismiss(0);
        } else if (selectedItem.equals(this.app.searchLabel)) {
            this.app.showSearchRoomForm();
            dismiss(0);
        } else if (selectedItem.equals(this.app.createEntranceMsgLabel)) {
            this.app.showGenericForm("Create an Entrance Message",
                                     "Create Entrance Msg", "chatentrancemsg");
            dismiss(0);
        } else if (selectedItem.equals(this.app.createExitMsgLabel)) {
            this.app.showGenericForm("Create an Exit Message",
                                     "Create Exit Msg", "chatexitmsg");
            dismiss(0);
        } else if (selectedItem.equals(this.app.listRoomsLabel)) {
            this.connection.listRooms();
            this.app.chatCanvas.showWait("Page loading");
        } else if (selectedItem.equals(this.app.refreshListLabel)) {
            // Every known room is requested again from the server, whether joined or not.
            int count = ChatManager.getInstance().rooms.size();
            for (int i = 0; i < count; i++) {
                String roomName = ChatManager.getInstance().getRoomAt(i).
                                  name;
                this.connection.openRoom(roomName);
            }
            dismiss(0);
        } else if (selectedItem.equals(this.app.toggleFastChatLabel)) {
            // The flag lives on the connection singleton, so the change applies to every screen.
            this.connection.fastChatMode = !this.connection.fastChatMode;
            String message = null;
            if (this.connection.fastChatMode) {
                message = "Fast Chat Mode Enabled";
            } else {
                message = "Fast Chat Mode Disabled";
            }
            this.app.pushCommand("ALERT", "", message, "");
        }
    }

    /**
     * selectedIndices stores row indexes as strings; each one is parsed and mapped through
     * itemIds, keeping the order of selection.
     */
    private Vector selectedItemIds() {
        Vector v = new Vector();
        for (int i = 0; i < this.selectedIndices.size(); i++) {
            String index = this.selectedIndices.elementAt(i).toString();
            Object id = this.itemIds.elementAt(Integer.parseInt(index));
            v.addElement(id);
        }
        return v;
    }

    /**
     * Each selected group name is resolved to its group and its contacts' addresses are collected.
     * A contact in two selected groups appears twice; for example, groups of 2 and 3 contacts give
     * 5 addresses. count adds up the group sizes, so the array exactly fits the vector.
     */
    private String[] selectedMessageTargets() {
        int count = 0;
        Vector v = new Vector();
        Vector members = null;
        for (int i = 0; i < this.selectedIndices.size(); i++) {
            String index = this.selectedIndices.elementAt(i).toString();
            String id = this.itemIds.elementAt(Integer.parseInt(index)).
                        toString();
            ContactGroup g = this.rosterStore.getGroup(id);
            members = g.contacts;
            for (int j = 0; j < members.size(); j++) {
                Contact c = (Contact)members.elementAt(j);
                v.addElement(c.address);
            }
            count += members.size();
        }

        String[] ids = new String[count];
        v.copyInto(ids);
        return ids;
    }

    /**
     * Same mapping as selectedItemIds but as strings; an empty selection gives a zero-length
     * array, which activate uses as its guard.
     */
    private String[] selectedNames() {
        String[] ids = new String[this.selectedIndices.size()];

        for (int i = 0; i < this.selectedIndices.size(); i++) {
            String index = this.selectedIndices.elementAt(i).toString();
            Object id = this.itemIds.elementAt(Integer.parseInt(index));

            ids[i] = id.toString();
        }
        return ids;
    }

    /**
     * The wait message is drawn before the request so it shows while the page loads.
     */
    private void loadServicePage() {
        this.app.chatCanvas.showWait("Page loading");
        this.app.refreshCanvas();

        String url = Notifier.getInstance().getServiceUrl(this.selectedIndex);
        this.connection.openPage(url);
    }

    /**
     * SERVICES launches the selected service if there is one, and CHATROOMLIST opens or joins the
     * selected room; activate routes canvas mode 2 here.
     */
    public final void onShow() {
        super.onShow();
        if (this.listType.equals("SERVICES")) {
            if (Notifier.getInstance().entries.size() != 0) {
                loadServicePage();
            }
        } else if (this.listType.equals("CHATROOMLIST")) {
            dismiss(0);
            joinRoomAt(this.selectedIndex);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // Only the group-name box uses this listener. OK adds a group with the typed text,
        // including an empty one, then refreshes the selections.
        if ((d instanceof TextBox)) {
            if (c.getCommandType() == Command.OK) {
                String name = this.groupNameBox.getString();
                this.rosterStore.addGroup(name, "yB");

                reloadRoster();
                this.app.refreshCanvas();
            } else if (c.getCommandType() == Command.BACK) {
                this.app.refreshCanvas();
            }
        }
    }

    /**
     * Resets the cursor and reselects each group that the roster's selected contact belongs to. A
     * group name with no index leaves a null entry in the array passed to setSelectedIndices.
     */
    public final void reloadRoster() {
        this.selectedIndex = 0;
        this.app.getScreen("ROSTER");
        String userid = ChatScreen.getSelectedContact();
        String[] groupNames = this.rosterStore.getGroupNames(userid);

        String[] selections = new String[groupNames.length];
        this.selectedIndices.removeAllElements();
        for (int i = 0; i < groupNames.length; i++) {
            int index = -1;
            if ((index = this.rosterStore.indexOfGroup(groupNames[i])) !=
                -1) {
                selections[i] = String.valueOf(index);
            }
        }
        setSelectedIndices(selections);
    }

    /**
     * Depends on the CHATROOM screen existing, since its tab index is read without a null check.
     */
    private ChatRoom currentRoom() {
        int index = currentRoomIndex();
        return ChatManager.getInstance().getRoom(index);
    }

    private int currentRoomIndex() {
        ChatScreen chatScreen = (ChatScreen)this.app.getScreen("CHATROOM");
        return chatScreen.chatTab.selectedIndex;
    }

    // Returns the part of an address before "@", or the whole string if there is none.
    private static String stripDomain(String address) {
        String result = address;
        int index;
        if ((index = address.indexOf("@")) != -1) {
            result = address.substring(0, index);
        }
        return result;
    }

    /**
     * Runs once per screen, because recentRooms is non-null afterwards. The stored form is
     * "count!room!desc!...": for example, "2!a!x!b!y!" opens rooms a and b with descriptions x and
     * y. The default "!" gives an empty count, and nothing is loaded.
     */
    private void loadRecentRooms() {
        if (this.recentRooms == null) {
            this.recentRooms = new Vector();
            String roomSettings =
                this.settings.getString("RECENTROOMS2", "!");
            DelimitedReader r;
            String count = DelimitedReader.nextField(r = new DelimitedReader(), roomSettings, "!");
            if (count.length() != 0) {
                try {
                    int c = Integer.parseInt(count);

                    for (int j = 0; j < c; j++) {
                        String roomName =
                                DelimitedReader.nextField(r, roomSettings, "!");
                        String description = DelimitedReader.nextField(r,
                                roomSettings,
                                "!");
                        this.recentRooms.addElement(new StringBuffer().append(
                                roomName).append("!").append(
                                description).toString());

                        // Each remembered room is registered locally with 30 and true, and is also
                        // requested from the server.
                        ChatManager.getInstance().openRoom(roomName, 30,
                                description, true);
                        this.connection.openRoom(roomName);
                    }
                } catch (NumberFormatException e) {
                    // A count that does not parse stops before any room is added.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the format loadRecentRooms reads; entries already hold "room!desc", so one entry
     * "a!x" becomes "1!a!x!".
     */
    private void saveRecentRooms() {
        int size = this.recentRooms.size();
        String roomSettings = new StringBuffer().append(size).append("!").
                              toString();

        for (int i = 0; i < size; i++) {
            roomSettings =
                    new StringBuffer().append(roomSettings).append(this.
                    recentRooms.
                    elementAt(i)).
                    append("!").toString();
        }
        this.settings.putString("RECENTROOMS2", roomSettings);
    }

    /**
     * Needs recentRooms loaded first. An identical entry is ignored, and at five entries the
     * oldest is dropped. Room ids and descriptions must not contain "!", since it is the
     * separator.
     */
    public final void rememberRoom(String roomId, String description) {
        if (this.recentRooms.indexOf(new StringBuffer().append(roomId).append(
                "!").append(description).toString()) == -1) {
            if (this.recentRooms.size() == 5) {
                this.recentRooms.removeElementAt(0);
            }
            this.recentRooms.addElement(new StringBuffer().append(roomId).
                                        append("!").append(description).
                                        toString());

            saveRecentRooms();
        }
    }

    public final void release() {
        super.release();
        // Only this screen's own items are emptied. Otherwise listItems is the same Vector as
        // ImList, Notifier, rosterStore.groups, the room's members or ChatManager.rooms, which
        // stay as they are.
        if (this.listItems == this.items) {
            this.listItems.removeAllElements();
        }
        this.listItems = null;
    }

    /**
     * Rooms already loaded are only shown; others are joined.
     */
    private void joinRoomAt(int index) {
        ChatRoom room = (ChatRoom)this.listItems.elementAt(index);
        String roomId = room.name;
        if (room.fullyLoaded) {
            openRoomDetails(index);
        } else {
            joinRoom(roomId, room);
        }
    }

    /**
     * At most three rooms can be joined at once. The room is remembered with its announcement only
     * when the join is sent.
     */
    public final void joinRoom(String roomId, ChatRoom room) {
        if (ChatManager.getInstance().joinedRooms.size() < 3) {
            this.connection.enterRoom(roomId);
            this.app.chatCanvas.showWait(new StringBuffer().append(
                    "Joining ").append(roomId).toString());

            rememberRoom(roomId, room.announcement);
        } else {
            this.app.pushCommand("ALERT", "",
                                 "You cannot join more than 3 rooms at a time.",
                                 "");
        }
    }

    private String getRoomDescription(int index) {
        ChatRoom room = (ChatRoom)this.listItems.elementAt(index);
        String s = room.announcement;

        return s;
    }

    /**
     * The tab index is the room's position among joined rooms; a room that is not joined leaves
     * the tab unchanged, but the room screen is still shown.
     */
    private void openRoomDetails(int roomIndex) {
        ChatRoom room = (ChatRoom)this.listItems.elementAt(roomIndex);
        Screen scr = this.app.getScreen("CHATROOM");
        int index = ChatManager.getInstance().joinedRooms.indexOf(room);
        if ((scr != null) && (index != -1)) {
            ((ChatScreen)scr).chatTab.selectedIndex = index;
        }
        this.app.showChatRoom();
    }

    /**
     * Indexes ChatManager.rooms, which is the vector CHATROOMLIST shows, so the room must be in
     * that list.
     */
    public final void selectRoom(ChatRoom room) {
        int index = ChatManager.getInstance().rooms.indexOf(room);
        openRoomDetails(index);
    }

    /**
     * Every loaded room is marked unloaded and its members cleared; the rooms are saved only if at
     * least one changed.
     */
    public final void clearSelection() {
        boolean needsLog = false;
        for (int i = 0; i < this.listItems.size(); i++) {
            ChatRoom room = (ChatRoom)this.listItems.elementAt(i);
            if (room.fullyLoaded) {
                room.fullyLoaded = false;
                room.clearMembers();
                needsLog = true;
            }
        }

        if (needsLog)
            ChatManager.getInstance().saveRooms();
    }
}
