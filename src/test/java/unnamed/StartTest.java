/*
 * Checks the first start on an empty record store, before any account exists. It covers the roster
 * screen with the first-step text, the sign-in form refusing an unfilled number, the roster's
 * options menu, keeping the port across starts, and key handling. The tests run in name order on
 * one app instance, and most begin with backToRoster. test9 runs last because it exits the
 * program, which leaves chatCanvas null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first start, before any account exists.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends PhoneTest {
    @Test
    public void test1StartShowsRosterAndFirstStep() {
        assertEquals("ROSTER", app.currentScreenKey);
        // The canvas starts in mode 3, the same mode test9 waits for with its exit dialog.
        assertEquals(3, app.chatCanvas.mode);
        assertEquals(AppConstants.STEP1_TEXT, shownText());
    }

    @Test
    public void test2YesOpensSignInAndPlusAloneIsRefused() throws Exception {
        press(LEFT_SOFT);
        assertEquals("EXTRACTNUMBER", app.currentScreenKey);
        BrowserPage form = (BrowserPage) app.getScreen("EXTRACTNUMBER");
        assertEquals("Sign In", form.header);
        assertEquals("Mobile Number", form.getTextItem(0).title);
        // Submitting the number field unedited raises an alert; its fire key closes the alert and
        // leaves no command queued.
        press(LEFT_SOFT);
        waitFor("the alert", new Condition() {
            public boolean holds() {
                return app.chatCanvas.mode == 1;
            }
        });
        assertEquals("Please enter your mobile number", shownText());
        press(fireKey());
        assertNull(app.peekCommand());
    }

    @Test
    public void test3RosterOptionsBeforeLogin() throws Exception {
        backToRoster();
        press(LEFT_SOFT);
        // Before login the options menu holds exactly three items.
        assertEquals(2, app.chatCanvas.mode);
        String[] items = app.getScreen("ROSTER").getItems();
        assertEquals(3, items.length);
        assertEquals("Login", items[0]);
        assertEquals("SETTINGS", items[1]);
        assertEquals("Exit", items[2]);
        press(RIGHT_SOFT);
        assertEquals(0, app.chatCanvas.mode);
    }

    @Test
    public void test4PortIsKeptAcrossStarts() throws Exception {
        backToRoster();
        press(LEFT_SOFT);
        // DOWN moves from Login to SETTINGS, whose first sub-item is Connection Settings.
        app.chatCanvas.onKeyDown();
        press(fireKey());
        assertEquals("Connection Settings", app.getScreen("ROSTER").getItems()[0]);
        press(fireKey());
        assertEquals("CONSETTINGS", app.currentScreenKey);
        BrowserPage form = (BrowserPage) app.getScreen("CONSETTINGS");
        form.setItemText(0, "5222");
        press(LEFT_SOFT);
        assertEquals("ROSTER", app.currentScreenKey);
        // a new start reads the settings from the record store again
        Field store = PreferenceStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        PreferenceStore.getInstance().init();
        LoginController.getInstance().port = 0;
        LoginController.getInstance().loadSettings();
        assertEquals(5222, LoginController.getInstance().port);
    }

    @Test
    public void test5HundredKeysThroughTheEmulatorAreAnswered() throws Exception {
        backToRoster();
        // Keys go through the emulator's DisplayAccess, so they are queued on its event thread
        // instead of being handled on the test thread.
        org.microemu.DisplayAccess keys = org.microemu.MIDletBridge.getMIDletAccess(app.midlet).getDisplayAccess();
        int down = app.chatCanvas.getKeyCode(javax.microedition.lcdui.Canvas.DOWN);
        keys.keyPressed(LEFT_SOFT);
        keys.keyReleased(LEFT_SOFT);
        for (int i = 0; i < 100; i++) {
            keys.keyPressed(down);
            keys.keyReleased(down);
            Thread.sleep(10);
        }
        final boolean[] answered = {false};
        // A callSerially runnable runs after the key events already queued, so once it has run,
        // all 100 DOWN presses have been handled.
        app.chatCanvas.display.callSerially(() -> answered[0] = true);
        waitFor("MicroEmulator's event thread", () -> answered[0]);
        // The menu opened by the left soft key has three items and the selection wraps, so 100
        // DOWN presses from row 0 end on 100 % 3 = 1.
        assertEquals(100 % 3, app.chatCanvas.selectedIndex);
        press(RIGHT_SOFT);
    }

    @Test
    public void test9ExitAsksAndEnds() throws Exception {
        backToRoster();
        press(LEFT_SOFT);
        // UP from the first item wraps to Exit, the last item.
        app.chatCanvas.onKeyUp();
        press(fireKey());
        assertEquals("Do you really want to exit?", shownText());
        waitFor("the exit dialog", new Condition() {
            public boolean holds() {
                return app.chatCanvas.mode == 3;
            }
        });
        press(LEFT_SOFT);
        // Confirming the exit ends the program, which leaves chatCanvas null.
        assertNull(app.chatCanvas);
    }
}
