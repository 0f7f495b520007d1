/*
 * Runs the account life cycle of one phone number against the IM server: first-run registration,
 * the login form, a saved password, HTTP polling, a password change, losing the server and logout.
 * Tests run in name order and build on each other: test1 creates the account, and later tests
 * restart the MIDlet and expect it to offer the stored number. Each check looks either at the
 * program's dialogs and alerts or at the server's record of the account.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import imserver.ImServer;

/**
 * Sign-up, login and logout against the IM server stand-in, over the socket and HTTP polling.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest extends PhoneTest {
    /**
     * Registered in test1; every restart then expects the login question for this number.
     */
    static final String NUMBER = "15550001";

    static void restart() throws InterruptedException {
        restart(NUMBER);
    }

    static void waitForLogin() throws InterruptedException {
        // Login ends with this alert; closing it and then waiting for connected confirms the
        // session is up.
        closeAlert("Login Complete.");
        waitFor("the login", new Condition() {
            public boolean holds() {
                return LoginController.getInstance().connected;
            }
        });
    }

    @Test
    public void test1FirstRunRegistersAndPicksAlias() throws Exception {
        press(LEFT_SOFT);
        // The number is typed with a plus, while the server keeps the account under the bare
        // number, as account(NUMBER) shows.
        submit("EXTRACTNUMBER", "+" + NUMBER);
        closeAlert(AppConstants.STEP2_TEXT);
        assertEquals("Account Registration", ((BrowserPage) app.getScreen("ENROLLMENT")).header);
        // Mismatched passwords are refused first; the matching pair then registers and logs in.
        submit("ENROLLMENT", "secret", "other");
        closeAlert("Passwords do not match.");
        submit("ENROLLMENT", "secret", "secret");
        waitForLogin();
        assertEquals("secret", server.account(NUMBER).password);
        waitForShown(AppConstants.STEP3_TEXT);
        press(RIGHT_SOFT);
        closeAlert(AppConstants.STEP4_TEXT);
        // An alias with a space is refused.
        submit("CHANGEALIAS", "two words");
        closeAlert("Please create a single word alias");
        submit("CHANGEALIAS", "Sam");
        waitForScreen("ROSTER");
        waitFor("the alias on the server", new Condition() {
            public boolean holds() {
                return "Sam".equals(server.account(NUMBER).alias);
            }
        });
        // Left soft opens the roster menu, whose first item is Communicate; right soft closes it.
        press(LEFT_SOFT);
        assertEquals("Communicate", app.getScreen("ROSTER").getItems()[0]);
        press(RIGHT_SOFT);
    }

    @Test
    public void test2LoginFormChecksFieldsAndSendsReminder() throws Exception {
        restart();
        press(LEFT_SOFT);
        // Empty fields give an alert; choosing Login then asks about the stored number.
        submit("LOGINFORM", "", "");
        closeAlert("Fill in the necessary info");
        choose("Login");
        waitForShown("Login in now as " + NUMBER + "?");
        press(LEFT_SOFT);
        waitForScreen("LOGINFORM");
        ((BrowserPage) app.getScreen("LOGINFORM")).setSelectedIndex(3);
        press(fireKey());
        closeAlert("A password reminder has been sent to your e-mail.");
        assertTrue(server.log.contains("reminder " + NUMBER));
    }

    @Test
    public void test3NextStartLogsInAndRemembersPassword() throws Exception {
        restart();
        press(LEFT_SOFT);
        submit("LOGINFORM", NUMBER, "wrong");
        closeAlert("Login Failed. Please check your password.");
        ((BrowserPage) app.getScreen("LOGINFORM")).getImageItem(2).checked = true;
        submit("LOGINFORM", NUMBER, "secret");
        waitForLogin();
        restart();
        press(LEFT_SOFT);
        waitForLogin();
        assertEquals("Sam", LoginController.getInstance().alias);
        restart();
        // Right soft on the login question asks about changing the number, and the second right
        // soft keeps the number, which test4 relies on.
        press(RIGHT_SOFT);
        waitForShown("Do you want to change the number you are using? \n\n"
                + "(Warning! user's data and services downloads will be lost)");
        press(RIGHT_SOFT);
    }

    @Test
    public void test4NextStartLogsInOverHttpPolling() throws Exception {
        // The flag is read from the store on start, so it is set before the restart; store and
        // controller are both reset at the end so the later tests use the socket again.
        PreferenceStore.getInstance().putString("httpenable", "true");
        restart();
        assertTrue(LoginController.getInstance().httpEnabled);
        press(LEFT_SOFT);
        waitForLogin();
        waitFor("the presence on the server", new Condition() {
            public boolean holds() {
                return "AVAILABLE".equals(server.account(NUMBER).presence);
            }
        });
        PreferenceStore.getInstance().putString("httpenable", "false");
        LoginController.getInstance().httpEnabled = false;
    }

    @Test
    public void test5ChangePassword() throws Exception {
        restart();
        press(LEFT_SOFT);
        waitForLogin();
        choose("Settings", "Preferences", "Change Password");
        submit("CHANGEPASSWORD", "secret", "newpass", "other");
        closeAlert("Password does not match");
        submit("CHANGEPASSWORD", "secret", "newpass", "newpass");
        waitFor("the new password on the server", new Condition() {
            public boolean holds() {
                return "newpass".equals(server.account(NUMBER).password);
            }
        });
        restart();
        press(LEFT_SOFT);
        waitForLogin();
    }

    @Test
    public void test6ServerGoneAndNoServer() throws Exception {
        int port = server.getPort();
        // Stopping the server drops the session, and a new login then fails to connect.
        server.stop();
        closeAlert("You've been Disconnected.");
        assertFalse(LoginController.getInstance().connected);
        choose("Login");
        waitForShown("Login in now as " + NUMBER + "?");
        press(LEFT_SOFT);
        closeAlert("Could Not Connect. Please make sure that you have access to the internet.");
        // The new server uses the same port the program has stored, and the same data file.
        server = new ImServer(port, serverData).start();
    }

    @Test
    public void test7LogoutAsksAndEnds() throws Exception {
        restart();
        press(LEFT_SOFT);
        waitForLogin();
        choose("Logout");
        waitFor("the logout dialog", new Condition() {
            public boolean holds() {
                return app.chatCanvas.mode == 3 && shownText().startsWith("Do you really want to logout from ");
            }
        });
        press(LEFT_SOFT);
        // Confirming logout drops the chat canvas at once; the server sees the number offline
        // shortly after.
        assertNull(app.chatCanvas);
        waitFor("the logout on the server", new Condition() {
            public boolean holds() {
                return !server.isOnline(NUMBER);
            }
        });
    }
}
