/*
 * Drives the chat-room features end to end. The program logs in under its own number, and a Peer
 * connected to the test server's port acts as the second member: it sends room commands and
 * returns what the server forwards to it. The tests run in name order and depend on each other.
 * test1 creates the static peer, test2 joins three rooms, and test3 leaves one of them and creates
 * a password room owned by the program. The later tests use that room for moderation, rename the
 * program, and finally restart it. Replies arrive asynchronously, so the helpers move focus with
 * simulated key presses from the roster and then poll ChatManager until a room is known or joined.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chat rooms: the program is A (alias Ann), B (alias Bob) is a Peer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomsTest extends PhoneTest {
    /**
     * The program's number; later tests build its account address from it and restart with it.
     */
    static final String A = "15550201";
    /**
     * Created in test1 and reused by every later test, so those tests need test1 to have run
     * first.
     */
    static Peer b;

    static ListScreen roomList() {
        return (ListScreen) app.getScreen("CHATROOMLIST");
    }

    static ChatRoom room(String name) {
        return ChatManager.getInstance().getRoom(name);
    }

    /**
     * Polls ChatManager until the room is known; rooms show up only after a list or search reply
     * has been received.
     */
    static void waitForRoom(final String name) throws InterruptedException {
        waitFor("the room " + name, new Condition() {
            public boolean holds() {
                return room(name) != null;
            }
        });
    }

    /** Key 9, then the arrows onto the room's row. */
    static void selectRoom(String name) throws InterruptedException {
        backToRoster();
        press(Canvas.KEY_NUM9);
        // The row is the room's position in ChatManager.rooms, which the list rows are expected to
        // follow; an unknown room gives -1, and the assertion below then fails.
        final int row = ChatManager.getInstance().rooms.indexOf(room(name));
        // Presses at most ten arrows toward the row, re-reading the selection after each one; for
        // example, selection 0 and row 2 take two DOWN presses. The cap ends the loop when the row
        // cannot be reached.
        for (int i = 0; i < 10 && roomList().selectedIndex != row; i++) {
            press(app.chatCanvas.getKeyCode(roomList().selectedIndex > row ? Canvas.UP : Canvas.DOWN));
        }
        assertEquals(row, roomList().selectedIndex);
    }

    static void waitForJoined(final String name) throws InterruptedException {
        waitFor("joined " + name, new Condition() {
            public boolean holds() {
                // Both conditions must hold: the room object is known, and that same object is in
                // joinedRooms.
                return room(name) != null && ChatManager.getInstance().joinedRooms.contains(room(name));
            }
        });
    }

    /** Opens the room's tab and sends the text from its input box. */
    static void say(String name, String text) throws InterruptedException {
        backToRoster();
        // Key 0 opens the CHATROOM screen, whose tabs follow the order of joinedRooms, so the room
        // must already be joined.
        press(Canvas.KEY_NUM0);
        ChatScreen screen = (ChatScreen) app.getScreen("CHATROOM");
        // The tab is set before the fire key, which opens the input box of the selected tab.
        screen.chatTab.selectedIndex = ChatManager.getInstance().joinedRooms.indexOf(room(name));
        press(fireKey());
        ContactsTest.input(screen, text, "Send");
    }

    static String lastMessage(String name) {
        ChatRoom room = room(name);
        // Returns "" for a room without messages. Otherwise it joins the last message's lines with
        // single spaces, so a message wrapped over several lines still matches a substring search.
        return room.getMessageCount() == 0 ? "" : String.join(" ", room.getMessage(room.getMessageCount() - 1).lines);
    }

    @Test
    public void test1RoomListSearchAndPages() throws Exception {
        logIn(A, "pw", "Ann");
        // The peer logs in with its own number and then sets an alias, which its room messages
        // carry from then on.
        b = new Peer(server.getPort(), "15550202", "pw");
        b.send("alias", "Bob");
        // Joining dev gives that room one member, the count checked after the search below.
        b.send("join", "dev");
        waitForRoom("Lobby");
        selectRoom("Lobby");
        assertEquals("0 member(s)/ (1)public", roomList().getItemDescription(roomList().selectedIndex));
        choose("Search");
        // Searching for the prefix "de" must be enough to bring dev into ChatManager.
        submit("SEARCHCHATROOM", "de");
        waitForRoom("dev");
        selectRoom("dev");
        assertEquals("1 member(s)/ (2)public", roomList().getItemDescription(roomList().selectedIndex));
        // After the peer leaves, the stored count changes when Refresh List reloads it, so the
        // wait polls for it to drop from 1 to 0.
        b.send("leave", "dev");
        choose("Refresh List");
        waitFor("the refreshed count", new Condition() {
            public boolean holds() {
                return room("dev").getMemberCount() == 0;
            }
        });
        choose("List Rooms");
        waitForScreen("BROWSERPAGE");
    }

    @Test
    public void test2JoinPasswordInviteAndLimit() throws Exception {
        selectRoom("Lobby");
        choose("Join Room");
        waitForJoined("Lobby");
        assertEquals("CHATROOM", app.currentScreenKey);
        // Joining records the room in the RECENTROOMS2 preference as the name followed by '!';
        // test7 relies on this entry after a restart.
        assertTrue(PreferenceStore.getInstance().getString("RECENTROOMS2", "").indexOf("Lobby!") != -1);

        // The peer creates a password room; joining it asks for the password through the
        // MUCPASSWORD form.
        b.send("joinpassword", "vault", "pw");
        backToRoster();
        choose("Search");
        submit("SEARCHCHATROOM", "vault");
        waitForRoom("vault");
        selectRoom("vault");
        choose("Join Room");
        submit("MUCPASSWORD", "pw");
        waitForJoined("vault");

        b.send("join", "third");
        b.send("invite", "third", A + "@chatapp.example");
        // The invitation dialog's left soft key accepts the invitation and joins the room.
        waitForDialog("15550202( 15550202@chatapp.example ) is inviting you to join the third room.");
        press(LEFT_SOFT);
        waitForJoined("third");

        b.send("join", "fourth");
        backToRoster();
        choose("Search");
        submit("SEARCHCHATROOM", "fourth");
        waitForRoom("fourth");
        selectRoom("fourth");
        choose("Join Room");
        // Lobby, vault and third are joined by now, so a fourth join is refused with this alert.
        closeAlert("You cannot join more than 3 rooms at a time.");
    }

    @Test
    public void test3CreateRoom() throws Exception {
        // Saying a line opens the tab of third, so Leave Room applies to it; this frees a slot
        // under the three-room limit for creating mine.
        say("third", "bye");
        choose("Leave Room");
        waitFor("left third", new Condition() {
            public boolean holds() {
                return !ChatManager.getInstance().joinedRooms.contains(room("third"));
            }
        });
        selectRoom("Lobby");
        choose("Create Room");
        // Two invalid names are each rejected with an alert before a valid name is sent.
        submit("CREATEROOM", "a@b");
        closeAlert("Please don't use '@' in creating a room");
        submit("CREATEROOM", "two words");
        closeAlert("One word room name only");
        ((BrowserPage) app.chatCanvas.activeMenu).getImageItem(1).checked = true;
        // The second image item of the form was ticked above, which makes the new room
        // password-protected, as the server-side type check below confirms.
        submit("CREATEROOM", "mine", null, "secret");
        waitForJoined("mine");
        assertEquals("password", server.room("mine").type);
        // The creator gets the OWNER role in the new room.
        assertEquals("OWNER", room("mine").getUserRole("Ann"));
    }

    @Test
    public void test4RoomChatSubjectPageAndLeave() throws Exception {
        b.send("join", "Lobby");
        say("Lobby", "hello room");
        // The peer must receive the room message with this text in field 3.
        b.next("roommessage", 3, "hello room");
        b.send("roommessage", "Lobby", "hi Ann");
        waitFor("Bob's message", new Condition() {
            public boolean holds() {
                return lastMessage("Lobby").indexOf("<Bob> hi Ann") != -1;
            }
        });
        choose("Toggle Fast Chat");
        closeAlert("Fast Chat Mode Enabled");
        say("Lobby", "fast one");
        // In fast chat mode the sent line is asserted at once, without waiting.
        assertTrue(lastMessage("Lobby").indexOf("fast one") != -1);
        choose("Change Subject");
        submit("CHANGESUB", "plans");
        // The peer receives the subject change, with the subject in field 2, before the program's
        // own topic for the room is checked.
        assertEquals("plans", b.next("subject")[2]);
        waitFor("the subject", new Condition() {
            public boolean holds() {
                return "plans".equals(room("Lobby").topic);
            }
        });
        choose("View RoomPage");
        waitForScreen("BROWSERPAGE");
        say("Lobby", "leaving");
        choose("Leave Room");
        // Leaving is announced to the peer with the program's alias in field 2.
        assertEquals("Ann", b.next("roomleft")[2]);
    }

    /** Opens View Members of the room and moves onto the member. */
    static ListScreen member(String roomName, String alias) throws InterruptedException {
        // Saying an empty line reaches the room's tab; showChatRoom then brings back the room
        // screen whose menu is used.
        say(roomName, "");
        app.showChatRoom();
        choose("View Members");
        waitForScreen("MEMBERLIST");
        ListScreen members = (ListScreen) app.chatCanvas.activeMenu;
        // Selects the last row whose label equals the alias; if no row matches, the selection
        // stays where it was.
        for (int i = 0; i < members.getItemCount(); i++) {
            if (members.getItemLabel(i).equals(alias)) {
                members.selectedIndex = i;
            }
        }
        return members;
    }

    @Test
    public void test5MembersWhisperAndModeration() throws Exception {
        // The peer joins the password room from test3 with its password and gets the PARTICIPANT
        // role.
        b.send("joinpassword", "mine", "secret");
        waitFor("Bob in mine", new Condition() {
            public boolean holds() {
                return room("mine").getUserRole("Bob").equals("PARTICIPANT");
            }
        });
        member("mine", "Ann");
        choose("Whisper");
        // Whispering to, or banning, one's own alias is refused with an alert.
        closeAlert("Cannot whisper yourself");
        member("mine", "Bob");
        choose("Whisper");
        waitForScreen("CHAT");
        ChatScreen chat = (ChatScreen) app.getScreen("CHAT");
        press(fireKey());
        ContactsTest.input(chat, "psst", "Send");
        String[] whisper = b.next("message");
        // The private message reaches the peer from a room-scoped address, not from the program's
        // account address.
        assertEquals("ann.mine@chat.chatapp.example", whisper[1]);

        member("mine", "Bob");
        choose("Add Contact");
        // Add Contact sends the peer a subscription request whose field 1 is the program's account
        // address.
        assertEquals(A + "@chatapp.example", b.next("subscribe")[1]);
        member("mine", "Bob");
        choose("View Profile");
        waitForScreen("BROWSERPAGE");

        member("mine", "Bob");
        choose("Mute");
        // Mute sends the peer an alert that names the room.
        assertEquals("You have been muted in mine.", b.next("alert")[1]);
        member("mine", "Bob");
        choose("Grant Moderator");
        waitFor("Bob a moderator", new Condition() {
            public boolean holds() {
                // The moderator role is checked in the server's record for the peer's address.
                return "MODERATOR".equals(server.room("mine").roles.get(b.jid()));
            }
        });
        member("mine", "Bob");
        choose("Grant Moderator");
        // Granting the role a second time is refused with an alert.
        closeAlert("member is already a moderator");
        member("mine", "Bob");
        choose("Ungrant moderator");
        member("mine", "Bob");
        choose("KICK");
        // Kicking asks for confirmation first, while BAN below does not; in both cases field 1 of
        // the peer's kicked notice gives the kind.
        waitForDialog("Do you want to kick Bob");
        press(LEFT_SOFT);
        assertEquals("kick", b.next("kicked")[1]);
        b.send("joinpassword", "mine", "secret");
        waitFor("Bob back in mine", new Condition() {
            public boolean holds() {
                return room("mine").getUserRole("Bob").equals("PARTICIPANT");
            }
        });
        member("mine", "Bob");
        choose("BAN");
        assertEquals("ban", b.next("kicked")[1]);
        // After a ban, rejoining even with the right password is answered with a banned alert.
        b.send("joinpassword", "mine", "secret");
        assertEquals("You are banned from the room mine.", b.next("alert")[1]);
        member("mine", "Ann");
        choose("BAN");
        closeAlert("You can't BAN yourself");
    }

    @Test
    public void test6AliasAndRoomMessages() throws Exception {
        selectRoom("Lobby");
        choose("Change Alias");
        // An alias containing '@' is refused, just as room names with '@' are.
        submit("CHANGEALIAS", "a@b");
        closeAlert("No '@' please");
        submit("CHANGEALIAS", "Annie");
        waitFor("the alias on the server", new Condition() {
            public boolean holds() {
                // Waits until the rename reaches the server's account record.
                return "Annie".equals(server.account(A).alias);
            }
        });
        selectRoom("Lobby");
        choose("Create Entrance Message");
        submit("GENERICFORM", "hi all");
        selectRoom("Lobby");
        choose("Create Exit Message");
        submit("GENERICFORM", "see you");
        selectRoom("Lobby");
        // Rejoining Lobby sends the stored entrance message under the new alias; leaving the room
        // later sends the exit message.
        choose("Join Room");
        String[] entrance = b.next("roommessage");
        assertEquals("Annie", entrance[2]);
        assertEquals("hi all", entrance[3]);
        say("Lobby", "x");
        choose("Leave Room");
        b.next("roommessage", 3, "see you");
    }

    @Test
    public void test7NextStartAfterJoiningLogsIn() throws Exception {
        // Depends on the recent-rooms entry from test2 still being stored.
        assertTrue(PreferenceStore.getInstance().getString("RECENTROOMS2", "").indexOf("Lobby") != -1);
        restart(A);
        // key 9 shows the room list, which opens the remembered rooms again
        press(Canvas.KEY_NUM9);
        // With remembered rooms, key 9 first asks to log in again; the wait accepts either the
        // login form or a finished connection.
        waitForShown("Login in now as " + A + "?");
        press(LEFT_SOFT);
        waitFor("the login form or the login",
                () -> "LOGINFORM".equals(app.currentScreenKey) || LoginController.getInstance().connected);
    }
}
