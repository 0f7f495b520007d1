/*
 * Drives the logged-in program through SMS, text-portal, invite, call, photo sharing, extra IM
 * accounts, key shortcuts and settings, with one JUnit test per area. Tests run in name order, so
 * test5 runs before test6, and each test starts from what the earlier ones left: test1 logs in as
 * A and creates the peer b, which the later tests reuse. Outgoing SMS are checked by reading the
 * log file named by the sms.log property. Effects on the other side are checked through the events
 * b receives. Menus, forms and dialogs are reached with the helpers inherited from PhoneTest.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Assume;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Phone features through the SMS and camera stand-ins, other IM accounts and the settings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DevicesTest extends PhoneTest {
    /**
     * Number the program logs in with in test1; its jid is what field 2 of b's photo events must
     * name.
     */
    static final String A = "15550401";
    /**
     * Second user, created in test1 and reused, still connected, by every later test.
     */
    static Peer b;

    /**
     * Returns everything logged as sent so far, or an empty string while no SMS has yet created
     * the log file.
     */
    static String smsSent() throws Exception {
        return smsLog.exists() ? new String(Files.readAllBytes(smsLog.toPath()), "UTF-8") : "";
    }

    static void waitForSms(final String line) throws InterruptedException {
        waitFor("the SMS " + line, new Condition() {
            public boolean holds() {
                try {
                    // The trailing newline makes the match stop where the expected text ends, so a
                    // longer line that merely starts with it does not count.
                    return smsSent().contains(line + "\n");
                } catch (Exception e) {
                    // A read failure counts as not yet, so waitFor simply tries again after its
                    // pause.
                    return false;
                }
            }
        });
    }

    /** Sends the command of the displayable on the screen, as its soft key does. */
    static void command(String label, int type) throws Exception {
        // A new Command with the given label and type goes straight to the listener of the shown
        // displayable, with no key mapping involved; the 300 ms pause lets the program react
        // before the next step.
        commandAction(app.getDisplay().getCurrent(), new Command(label, type, 1));
        Thread.sleep(300);
    }

    @Test
    public void test1SmsAndTxtPortal() throws Exception {
        logIn(A, "pw", "Ann");
        b = new Peer(server.getPort(), "15550402", "pw");
        // b asks to add A, the program shows an Allow dialog, and the left soft key accepts it;
        // the two-way subscription confirms that.
        b.send("addcontact", A, "A");
        waitForDialog("Allow ");
        press(LEFT_SOFT);
        ContactsTest.waitForContact(b.jid(), "subscription", "both");
        ContactsTest.select(b.jid());
        choose("Communicate", "SMS");
        submit("SENDSMS", null, "hi by sms");
        // Sending goes through a confirm dialog naming the number; in the log the number carries a
        // leading plus.
        waitForDialog("Local carrier rates apply, write SMS to:\n15550402 ?");
        press(LEFT_SOFT);
        waitForSms("to +15550402: hi by sms");

        ContactsTest.select(b.jid());
        choose("Communicate", "TXTPortal");
        submit("SENDSMS", null, "via portal");
        // The portal route sends no SMS from the phone; the server records it in its log instead.
        waitFor("the portal's SMS", new Condition() {
            public boolean holds() {
                return server.log.contains("sms +15550402 via portal");
            }
        });

        ContactsTest.select(b.jid());
        choose("Communicate", "SMS");
        // Field 1 replaces the number with text that is not a number, so after the confirm the
        // send fails with this alert.
        submit("SENDSMS", "bob", "not a number");
        waitForDialog("Local carrier rates apply");
        press(LEFT_SOFT);
        closeAlert("Can't send message to user via SMS");

        // Without the SMSC property the phone counts as unable to send SMS; the property is put
        // back right after so the later tests still have it.
        System.clearProperty("wireless.messaging.sms.smsc");
        ContactsTest.select(b.jid());
        choose("Communicate", "SMS");
        closeAlert("Your phone doesn't support SMS sending");
        System.setProperty("wireless.messaging.sms.smsc", "+15550000");
    }

    @Test
    public void test2InviteAndCall() throws Exception {
        backToRoster();
        choose("Invite a friend");
        // The invitation goes out as an SMS to the typed number, which here has no plus.
        submit("INVITE", "15559999");
        waitFor("the invitation", new Condition() {
            public boolean holds() {
                try {
                    return smsSent().contains("to 15559999: Please download and install");
                } catch (Exception e) {
                    return false;
                }
            }
        });
        ContactsTest.select(b.jid());
        choose("Communicate", "Call");
        // For b, whose jid is a phone number, Call leaves no dialog or alert queued.
        assertEquals(null, app.peekCommand());
        // A contact on another domain is added straight through the controller; calling it gives
        // the refusal alert.
        LoginController.getInstance().addBuddy("bob@yahoo.chatapp.example", "Bob");
        ContactsTest.waitForContact("bob@yahoo.chatapp.example", "nickname", "Bob");
        ContactsTest.select("bob@yahoo.chatapp.example");
        choose("Communicate", "Call");
        closeAlert("Can't place a call to this user");
    }

    @Test
    public void test3SharePhotos() throws Exception {
        ContactsTest.select(b.jid());
        // Existing walks the file picker into the photos folder and picks the PNG that
        // PhoneTest.start wrote.
        choose("Communicate", "Share a Photo", "Existing");
        ServicesTest.pickFile("photos/");
        ServicesTest.pickFile("beach.png");
        String[] photo = b.next("photo");
        assertEquals(A + "@chatapp.example", photo[2]);

        // Puts the chat canvas back on screen after the picker, before the menu is opened again.
        app.showDisplayable(app.chatCanvas);
        ContactsTest.select(b.jid());
        choose("Communicate", "Share a Photo", "New Image");
        // The capture has no canvas key, so its Command is sent to the camera screen's listener.
        command("Capture", Command.SCREEN);
        waitForScreen("CAPTUREPHOTO");
        // Kept by reference: the wait below ends once the retake has stored a different array,
        // whatever its bytes.
        byte[] first = app.sharedPhotoBytes;
        choose("Retake SnapShot");
        command("Capture", Command.SCREEN);
        waitFor("another snapshot", new Condition() {
            public boolean holds() {
                return app.sharedPhotoBytes != null && app.sharedPhotoBytes != first;
            }
        });
        choose("Send");
        // The second photo is the camera snapshot, named after the jpeg encoding that
        // PhoneTest.start sets.
        assertTrue(b.next("photo")[4].endsWith(".jpeg"));

        // The rest needs the server listening on port 80; when start could not bind it, JUnit
        // skips the rest of this test instead of failing it.
        Assume.assumeTrue("the image server has port 80", imageServer);
        backToRoster();
        // b uploads the bytes of the same PNG under another name, and the program offers to show
        // it.
        b.send("upload", A + "@chatapp.example", "cat.png", java.nio.file.Files.readAllBytes(
                new java.io.File(home, ".microemulator/filesystem/photos/beach.png").toPath()));
        waitForDialog("15550402 is sending you an image.. Would you like to view the image");
        press(LEFT_SOFT);
        waitForScreen("SHAREDPHOTO");
        // The first item of the shared-photo page holds a decoded image.
        assertNotNull(((ImageItem) ((BrowserPage) app.chatCanvas.activeMenu).getItem(0)).image);
        // Left soft leads to the download warning, which the right soft key dismisses.
        press(LEFT_SOFT);
        waitForDialog("Warning!\n Downloading the image might cause the application to close.");
        press(RIGHT_SOFT);
    }

    /** The drop-down as it is drawn. */
    static int[] drawn(ChoiceItem choice) {
        javax.microedition.lcdui.game.Sprite icon = choice.icon;
        // The image is exactly the sprite's size, so the pixels returned cover the sprite and
        // nothing around it.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(icon.getWidth(), icon.getHeight());
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        // The sprite paints at its own x and y; translating by their negatives puts its top-left
        // corner at 0,0 of the image.
        g.translate(-icon.getX(), -icon.getY());
        // Fixing frame 0 makes two calls compare the same frame, whatever frame was current
        // before.
        icon.setFrame(0);
        icon.paint(g);
        int[] rgb = new int[icon.getWidth() * icon.getHeight()];
        // Width times height ARGB values, row by row, with the scan length equal to the width.
        image.getRGB(rgb, 0, icon.getWidth(), 0, 0, icon.getWidth(), icon.getHeight());
        return rgb;
    }

    @Test
    public void test4OtherImAccounts() throws Exception {
        app.showDisplayable(app.chatCanvas);
        backToRoster();
        choose("Select IM List");
        waitForScreen("OTHERIMLIST");
        choose("Add IM");
        waitForScreen("ADDOTHERIM");
        BrowserPage addIm = (BrowserPage) app.chatCanvas.activeMenu;
        // Pixels of the host drop-down before its text changes; the assert below checks that
        // setting the text leaves the drawing as it was.
        int[] startingHost = drawn((ChoiceItem) addIm.getItem(1));
        addIm.setItemText(1, "yahoo");
        assertArrayEquals(drawn((ChoiceItem) addIm.getItem(1)), startingHost);
        // The null keeps field 1 as just set; fields 0, 2 and 3 take the profile name, user and
        // password, as the asserts after the edit show.
        submit("ADDOTHERIM", "home", null, "ann.y", "secret");
        assertEquals("home", ImList.getInstance().getOtherIm(0).profileName);
        // The account is also written to the store under imindex.
        assertTrue(PreferenceStore.getInstance().getString("imindex", "").indexOf("ann.y") != -1);
        waitForScreen("OTHERIMLIST");
        choose("Edit IM");
        submit("EDITOTHERIM", "home2", null, "ann.y2", "secret");
        assertEquals("home2", ImList.getInstance().getOtherIm(0).profileName);
        assertEquals("ann.y2", ImList.getInstance().getOtherIm(0).user);
        waitForScreen("OTHERIMLIST");
        // After the restart and a new login, the list must still hold the one account.
        restart(A);
        press(LEFT_SOFT);
        NetworkTest.waitForLogin();
        choose("Select IM List");
        waitForScreen("OTHERIMLIST");
        assertEquals(1, ImList.getInstance().items.size());
        choose("Login");
        // Logging in from the list adds the account name to the controller, and the canvas leaves
        // mode 4.
        waitFor("yahoo logged in", new Condition() {
            public boolean holds() {
                return LoginController.getInstance().getAccountNames().contains("YAHOO") && app.chatCanvas.mode != 4;
            }
        });
        choose("Add Contact", "Add YAHOO contact");
        submit("ADDCONTACT", "ann.b", "Bee");
        ContactsTest.waitForContact("ann.b@yahoo.chatapp.example", "nickname", "Bee");
        // Removes the contact again through the controller.
        LoginController.getInstance().removeContact("ann.b@yahoo.chatapp.example");
        choose("Select IM List");
        waitForScreen("OTHERIMLIST");
        choose("Login");
        // A second login from the same entry; the Logout menu then offers two accounts.
        waitFor("the second yahoo login", () -> app.chatCanvas.mode != 4);
        choose("Logout");
        assertArrayEquals(new String[]{"Logout YAHOO", "Logout YehBA*"}, ((ChatScreen) app.getScreen("ROSTER")).getItems());
        pick("Logout YAHOO");
        waitForDialog("Do you really want to logout from YAHOO?");
        press(LEFT_SOFT);
        waitFor("yahoo logged off", new Condition() {
            public boolean holds() {
                return !LoginController.getInstance().getAccountNames().contains("YAHOO");
            }
        });
        choose("Select IM List");
        waitForScreen("OTHERIMLIST");
        // Deleting the only entry empties the list.
        choose("Delete IM");
        assertEquals(0, ImList.getInstance().items.size());
    }

    @Test
    public void test6PreferencesAndRestoreDefault() throws Exception {
        ContactsTest.select(b.jid());
        choose("Settings", "Preferences", "Alert & Sound Settings");
        waitForScreen("SOUNDSETTINGS");
        BrowserPage sound = (BrowserPage) app.chatCanvas.activeMenu;
        // The last item of the sound page opens the file picker for the alert tone.
        sound.setSelectedIndex(sound.items.size() - 1);
        press(fireKey());
        ServicesTest.pickFile("tones/");
        ServicesTest.pickFile("ring.mid");
        waitFor("the tone", new Condition() {
            public boolean holds() {
                return LoginController.getInstance().alertTone.endsWith("tones/ring.mid");
            }
        });
        // Returns from the picker to the canvas; the sound page taken above is still the page that
        // gets submitted.
        app.showDisplayable(app.chatCanvas);
        ((CheckItem) sound.getItem(2)).checked = false;
        submit("SOUNDSETTINGS");
        assertEquals("false", PreferenceStore.getInstance().getString("SETTINGS_TICKER", ""));

        ContactsTest.select(b.jid());
        choose("Settings", "Preferences", "Display & Input Settings");
        waitForScreen("DISPLAYSETTINGS");
        BrowserPage display = (BrowserPage) app.chatCanvas.activeMenu;
        ((CheckItem) display.getItem(0)).checked = false;
        // Item 2 takes the font size as text; afterwards getFontSizeStyle returns the large font.
        display.setItemText(2, "large");
        submit("DISPLAYSETTINGS");
        assertEquals("false", PreferenceStore.getInstance().getString("numerickey", ""));
        assertEquals(BaseCanvas.largeFont, org.d3s.ybjava.midlet.YBMidlet.getFontSizeStyle(true));

        // Clearing the field and reloading from the store shows that the tone and ticker choices
        // were saved, not just held in memory.
        LoginController.getInstance().alertTone = "";
        LoginController.getInstance().loadSettings();
        assertTrue(LoginController.getInstance().alertTone.endsWith("tones/ring.mid"));
        assertFalse(app.tickerAlertEnabled);

        // Login and the earlier tests sent bytes, so the counter is positive before the Consumed
        // Bytes alert.
        long sent = LoginController.getInstance().bytesSent;
        assertTrue(sent > 0);
        ContactsTest.select(b.jid());
        choose("Settings", "Consumed Bytes");
        waitFor("the bytes", new Condition() {
            public boolean holds() {
                // Mode 1 with text starting with Sent: is the byte count alert.
                return app.chatCanvas.mode == 1 && String.valueOf(alertText()).startsWith("Sent: ");
            }
        });
        // Once the alert has been shown, the counter is below the value read before it.
        assertTrue(LoginController.getInstance().bytesSent < sent);
        press(fireKey());

        ContactsTest.select(b.jid());
        // After confirmation, the stored user reads back as empty rather than the fallback, and
        // the tone and recent rooms hold their default values.
        choose("Settings", "Restore Default");
        waitForDialog("Stored settings including your username and password will be removed.");
        press(LEFT_SOFT);
        assertEquals("", PreferenceStore.getInstance().getString("user", "x"));
        assertEquals("Default.mid", PreferenceStore.getInstance().getString("alertmsgtone", ""));
        assertEquals("0!", PreferenceStore.getInstance().getString("RECENTROOMS2", ""));
    }

    @Test
    public void test5KeysAboutDebuggerAndMinimize() throws Exception {
        // Key 7 is checked with an unread chat from b waiting.
        b.send("message", A + "@chatapp.example", "a chat for key 7");
        waitFor("the chat", new Condition() {
            public boolean holds() {
                return ChatManager.getInstance().hasUnread(b.jid());
            }
        });
        backToRoster();
        // From the roster, keys 0, 9, 7 and # switch screens directly; # goes back to the roster
        // with its service tab selected.
        press(Canvas.KEY_NUM0);
        assertEquals("CHATROOM", app.currentScreenKey);
        press(Canvas.KEY_NUM9);
        assertEquals("CHATROOMLIST", app.currentScreenKey);
        press(Canvas.KEY_NUM7);
        assertEquals("CHAT", app.currentScreenKey);
        press(Canvas.KEY_POUND);
        assertEquals("ROSTER", app.currentScreenKey);
        assertTrue(((ChatScreen) app.getScreen("ROSTER")).rosterTab.isServiceSelected());

        ContactsTest.select(b.jid());
        choose("Settings", "About");
        // About shows the name, website and version on separate lines.
        waitForShown(AppConstants.APP_NAME + " \n " + AppConstants.WEBSITE_URL + " \n " + AppConstants.VERSION);
        press(fireKey());

        // This key sequence, sent with no pauses between keys, turns the debugger on, as the alert
        // confirms.
        for (int key : new int[]{Canvas.UP, Canvas.UP, Canvas.UP, Canvas.UP, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN,
                Canvas.LEFT, Canvas.RIGHT, Canvas.LEFT, Canvas.RIGHT}) {
            // getKeyCode maps each game action to this canvas's key code.
            app.chatCanvas.keyPressed(app.chatCanvas.getKeyCode(key));
        }
        closeAlert("DEBUGGER ON");

        // Star either hides the program, which sets isMiminize, or shows an alert when the phone
        // cannot do that.
        press(Canvas.KEY_STAR);
        waitFor("the program hidden or the alert", new Condition() {
            public boolean holds() {
                return org.d3s.ybjava.midlet.YBMidlet.isMiminize || "Your phone has no minimizing feature".equals(shownText());
            }
        });
        if (org.d3s.ybjava.midlet.YBMidlet.isMiminize) {
            // When hidden, startApp brings the program back to the roster on the chat canvas.
            app.midlet.startApp();
            waitForScreen("ROSTER");
            assertTrue(app.getDisplay().getCurrent() == app.chatCanvas);
        }
    }
}
