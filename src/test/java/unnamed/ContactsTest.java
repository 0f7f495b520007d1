/*
 * Runs as one ordered scenario: the tests run in name order and share the static logged-in user A
 * and the peer b created in test1. Later tests rely on earlier ones. test2 needs the contact
 * 15550104 that test1 added and closed, test5 and test7 look for the nickname "Bea" set in test3,
 * and the two test5 methods run Incoming before Roster, so the CHAT screen already exists when the
 * rows are checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Contacts, presence and one-to-one chat: the program is user A, Peer objects are B and others.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest extends PhoneTest {
    static final String A = "15550101";
    static Peer b;

    static ChatScreen roster() {
        return (ChatScreen) app.getScreen("ROSTER");
    }

    /** Moves the roster's cursor onto the contact, as the arrow keys do. */
    static void select(String jid) throws InterruptedException {
        backToRoster();
        final RosterTab tab = roster().rosterTab;
        Contact contact = AccountManager.getInstance().findContact(jid);
        int target = AccountManager.getInstance().indexOfGroup((String) contact.groups.elementAt(0));
        // Left and right presses step through the tabs toward the contact's first group; the loop
        // stops after ten presses so it cannot run forever.
        for (int i = 0; i < 10 && tab.selectedIndex != target; i++) {
            press(app.chatCanvas.getKeyCode(tab.selectedIndex > target ? Canvas.LEFT : Canvas.RIGHT));
        }
        ContactGroup group = AccountManager.getInstance().getGroup(tab.selectedIndex);
        final int row = group.contacts.indexOf(AccountManager.getInstance().findContact(jid));
        // Up and down presses move through the rows. The final wait confirms the row, since hidden
        // contacts are skipped and key handling may lag.
        for (int i = 0; i < 10 && tab.selectedRow != row; i++) {
            press(app.chatCanvas.getKeyCode(tab.selectedRow > row ? Canvas.UP : Canvas.DOWN));
        }
        waitFor("the row of " + jid, new Condition() {
            public boolean holds() {
                return tab.selectedRow == row;
            }
        });
    }

    static void waitForContact(final String jid, final String field, final String value) throws InterruptedException {
        waitFor(jid + " " + field + " " + value, new Condition() {
            public boolean holds() {
                Contact c = AccountManager.getInstance().findContact(jid);
                // field chooses which attribute is compared: "nickname", "presence", or anything
                // else for subscription.
                return c != null && value.equals(field.equals("nickname") ? c.nickname
                        : field.equals("presence") ? c.presence : c.subscription);
            }
        });
    }

    /** Types into the open chat input box and presses the soft key with the label. */
    static void input(ChatScreen screen, String text, String command) throws InterruptedException {
        screen.inputBox.setString(text);
        screen.commandAction(new Command(command, Command.OK, 0), screen.inputBox);
        // The pause gives the app time to act on the command before the test goes on.
        Thread.sleep(200);
    }

    @Test
    public void test1AddContactAndAnswerRequests() throws Exception {
        logIn(A, "pw", "You");
        b = new Peer(server.getPort(), "15550102", "pw");
        choose("Add Contact");
        String[] items = roster().getItems();
        // The first of the three add options is the plain phone-number contact used next.
        assertEquals(3, items.length);
        assertEquals("Add Google Contact", items[1]);
        assertEquals("Add Jabber Contact", items[2]);
        pick(items[0]);
        submit("ADDCONTACT", "+15550102", "Bee");
        String[] request = b.next("subscribe");
        // The subscribe request carries A's full jid as its second field.
        assertEquals(A + "@chatapp.example", request[1]);
        b.send("allow", request[1], "A");
        waitForContact(b.jid(), "subscription", "both");

        Peer c = new Peer(server.getPort(), "15550103", "pw");
        c.send("addcontact", A, "A");
        waitForDialog("Allow ");
        // Refusing C's request with the right soft key makes the server send C a "removed" notice.
        press(RIGHT_SOFT);
        c.next("removed");
        c.close();

        Peer d = new Peer(server.getPort(), "15550104", "pw");
        // A message from a stranger raises the allow dialog; accepting it makes the subscription
        // mutual and leaves the message unread.
        d.send("message", A + "@chatapp.example", "hi from d");
        waitForDialog("Allow 15550104 to add you");
        press(LEFT_SOFT);
        waitForContact(d.jid(), "subscription", "both");
        assertTrue(ChatManager.getInstance().hasUnread(d.jid()));
        d.close();
    }

    @Test
    public void test2RosterTabsAndOffline() throws Exception {
        // Closing d in test1 should turn that contact offline. The count check below then expects
        // exactly one offline contact hidden in b's group.
        waitForContact("15550104@chatapp.example", "presence", "OFFLINE");
        backToRoster();
        RosterTab tab = roster().rosterTab;
        assertEquals(AccountManager.getInstance().getGroupCount() + 2, tab.getTabCount());
        assertEquals("Chat Rooms", tab.getRowInfo(tab.getTabCount() - 2).text);
        assertEquals("Services", tab.getRowInfo(tab.getTabCount() - 1).text);
        select(b.jid());
        int all = tab.getSelectedCount();
        choose("Settings", "Show/Hide Offline");
        assertEquals(all - 1, tab.getSelectedCount());
        choose("Settings", "Show/Hide Offline");
        assertEquals(all, tab.getSelectedCount());
    }

    @Test
    public void test3ManageContact() throws Exception {
        b.send("presence", "AWAY", "at lunch");
        waitForContact(b.jid(), "presence", "AWAY");
        select(b.jid());
        choose("Manage Contact", "Contact Info");
        waitForScreen("CONTACTINFO");
        BrowserPage info = (BrowserPage) app.getScreen("CONTACTINFO");
        assertEquals("15550102", info.getTextItem(0).getText());
        assertEquals("Bee", info.getTextItem(1).getText());
        assertEquals("at lunch", info.getTextItem(2).getText());
        assertEquals("AWAY", info.getTextItem(3).getText());

        select(b.jid());
        choose("Manage Contact", "Edit Contact");
        submit("EDITCONTACT", null, "Bea");
        waitForContact(b.jid(), "nickname", "Bea");

        select(b.jid());
        choose("Manage Contact", "Set Group");
        waitForScreen("GROUPLIST");
        ListScreen groups = (ListScreen) app.getScreen("GROUPLIST");
        choose("Add Group");
        groups.groupNameBox.setString("Work");
        groups.commandAction(new Command("Add", Command.OK, 1), groups.groupNameBox);
        int work = AccountManager.getInstance().indexOfGroup("Work");
        // The indices are given as strings.
        groups.setSelectedIndices(new String[]{String.valueOf(work)});
        choose("Set Group");
        waitFor("the group on the server", new Condition() {
            public boolean holds() {
                // The server stores a contact's groups as a comma-terminated list.
                return server.account(A).roster.get(b.jid()).groups.equals("Work,");
            }
        });

        select("15550104@chatapp.example");
        choose("Manage Contact", "Delete Contact");
        waitFor("the contact removed", new Condition() {
            public boolean holds() {
                return AccountManager.getInstance().findContact("15550104@chatapp.example") == null;
            }
        });

        app.showAddContactForm("", "", "MSN");
        submit("ADDCONTACT", "bob@hotmail.com", "Bob");
        // The MSN address is expected back under the msn.hotmail.com domain.
        waitForContact("bob@msn.hotmail.com", "nickname", "Bob");
        LoginController.getInstance().removeContact("bob@msn.hotmail.com");
        // A contact on another network cannot be edited or deleted; each attempt shows an alert,
        // read from the third field of the pending command, and is dismissed with fire.
        LoginController.getInstance().addBuddy("bob@yahoo.chatapp.example", "Bob");
        waitForContact("bob@yahoo.chatapp.example", "nickname", "Bob");
        select("bob@yahoo.chatapp.example");
        choose("Manage Contact", "Edit Contact");
        waitForShown(app.peekCommand()[2]);
        assertTrue(shownText().startsWith("Can't edit non-"));
        press(fireKey());
        choose("Manage Contact", "Delete Contact");
        waitForShown(app.peekCommand()[2]);
        assertTrue(shownText().startsWith("Cannot delete non-"));
        press(fireKey());
    }

    @Test
    public void test4ChatSendsCopiesAndCloses() throws Exception {
        select(b.jid());
        choose("Communicate", "Chat");
        waitForScreen("CHAT");
        ChatScreen chat = (ChatScreen) app.getScreen("CHAT");
        assertEquals(b.jid(), ChatManager.getInstance().getChatTab(chat.chatTab.selectedIndex).address);
        // Fire opens the chat input box that input writes into.
        press(fireKey());
        input(chat, "hello :-)", "Send");
        String[] message = b.next("message");
        assertEquals("hello :-)", message[2]);
        input(chat, "copied", "Copy");
        chat.inputBox.setString("");
        // Paste should restore the text that Copy took, even after the box was cleared.
        chat.commandAction(new Command("Paste", Command.OK, 0), chat.inputBox);
        assertEquals("copied", chat.inputBox.getString());
        backToChat();
        choose("Close Chat");
        waitForScreen("ROSTER");
    }

    static void backToChat() throws InterruptedException {
        app.showChat();
        Thread.sleep(200);
    }

    @Test
    public void test5IncomingMessageOpensTabAndUnread() throws Exception {
        backToRoster();
        // With ticker alerts on, an incoming message queues a ticker entry whose first field is
        // the text shown.
        app.tickerAlertEnabled = true;
        b.send("message", A + "@chatapp.example", "are you there?");
        waitFor("the ticker alert", new Condition() {
            public boolean holds() {
                return app.chatCanvas.tickerQueue.size() > 0
                        && "Bea has sent you a message.".equals(((String[]) app.chatCanvas.tickerQueue.lastElement())[0]);
            }
        });
        assertTrue(ChatManager.getInstance().hasUnread(b.jid()));
        assertNotNull(ChatManager.getInstance().findChat(b.jid(), ""));
        press(LEFT_SOFT);
        // An unread chat puts "Unread" first in the options menu.
        assertEquals("Unread", roster().getItems()[0]);
        choose("Unread", "Bea");
        waitForScreen("CHAT");
        assertFalse(ChatManager.getInstance().hasUnread(b.jid()));
    }

    /** Whether the screen's panel shows anything but white under the widget's tab bar. */
    static boolean rowsDrawn(Widget widget) {
        // Pixels are read while holding the canvas's lock, so this reading runs apart from any
        // code that synchronizes on the canvas.
        synchronized (app.chatCanvas) {
            javax.microedition.lcdui.Image panel = NavigationManager.getInstance().getPanel("normal");
            int[] rgb = new int[panel.getWidth()];
            // This scans from just below the tab bar to half the panel height; any non-white
            // pixel, ignoring alpha, counts as a drawn row.
            for (int y = widget.headerHeight + 2; y < panel.getHeight() / 2; y++) {
                panel.getRGB(rgb, 0, rgb.length, 0, y, rgb.length, 1);
                for (int pixel : rgb) {
                    if ((pixel & 0xFFFFFF) != 0xFFFFFF) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Test
    public void test5RosterAndChatRowsAreDrawn() throws Exception {
        // The CHAT screen exists because the Incoming test, earlier in name order, opened it.
        waitFor("the chat's lines drawn", () -> rowsDrawn(((ChatScreen) app.getScreen("CHAT")).chatTab));
        backToRoster();
        waitFor("the roster's rows drawn", () -> rowsDrawn(roster().rosterTab));
    }

    @Test
    public void test6MyStatusReachesContactsAndIsKept() throws Exception {
        backToRoster();
        choose("My Status", "Coffee");
        assertEquals(0, app.chatCanvas.mode);
        String[] presence = b.next("presence");
        // The preset "Coffee" status goes out as presence AWAY with "Coffee" as its text.
        assertEquals("AWAY", presence[2]);
        assertEquals("Coffee", presence[3]);
        choose("My Status", "Custom Status");
        submit("CUSTOMSTATUS", null, "writing tests");
        presence = b.next("presence");
        assertEquals("writing tests", presence[3]);
        // A custom status is also saved under CUSTOMMSG so it is kept across runs.
        assertEquals("writing tests", PreferenceStore.getInstance().getString("CUSTOMMSG", ""));
    }

    @Test
    public void test7Broadcast() throws Exception {
        backToRoster();
        choose("Communicate", "Contacts");
        waitForScreen("BROADCASTMSG");
        ListScreen list = (ListScreen) app.getScreen("BROADCASTMSG");
        assertTrue(list.items.contains("Bea"));
        press(LEFT_SOFT);
        // Pressing the left soft key with nothing selected must only raise this alert.
        closeAlert("Please select first from the contact");
        list.setSelectedIndices(new String[]{String.valueOf(list.items.indexOf("Bea"))});
        choose("Create Message");
        submit("CREATEBROADMSG", "to all");
        assertEquals("to all", b.next("message")[2]);
    }

    @Test
    public void test8ViewProfile() throws Exception {
        select(b.jid());
        choose("Manage Contact", "View Profile");
        waitForScreen("BROWSERPAGE");
        select("bob@yahoo.chatapp.example");
        choose("Manage Contact", "View Profile");
        waitForShown(app.peekCommand()[2]);
        // A contact on another network has no profile, and an alert says so.
        assertTrue(shownText().startsWith("No Profile for non-"));
    }
}
