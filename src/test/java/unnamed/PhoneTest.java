/*
 * Shared base of the UI tests: once per class it starts the IM server, builds the phone's file
 * system and device properties, launches the MIDlet in MicroEmulator's headless host and waits for
 * its first dialog. Tests then drive the program only through static helpers that press canvas
 * keys, pick menu items, fill forms and wait for screens, dialogs or alerts. Each wait polls a
 * condition for about ten seconds. All state is static and shared by every test of a class, so the
 * tests depend on the order they run in.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import imserver.ImServer;

/**
 * Starts the IM server stand-in and the MIDlet in MicroEmulator's headless host, and drives the
 * program through the canvas keys, as a user would.
 */
public abstract class PhoneTest {
    /**
     * Key codes the canvas takes for the left and right soft keys.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static AppController app;
    static ImServer server;
    static File serverData, home, smsLog;
    /**
     * True once the server also listens on port 80; the tests that need that are skipped
     * otherwise.
     */
    static boolean imageServer;

    @BeforeClass
    public static void start() throws Exception {
        serverData = File.createTempFile("imserver", ".dat");
        // Only a fresh path is wanted, so the file is deleted before the server gets it.
        serverData.delete();
        server = new ImServer(0, serverData).start();
        try {
            // Binding port 80 can fail; the failure is only reported.
            server.listenAlso(80);
            imageServer = true;
        } catch (java.io.IOException e) {
            System.err.println("The image server needs port 80: " + e);
        }
        // The phone's file system: MicroEmulator keeps it under user.home/.microemulator/filesystem
        home = java.nio.file.Files.createTempDirectory("phone").toFile();
        File photos = new File(home, ".microemulator/filesystem/photos");
        photos.mkdirs();
        // An all-black 40 by 30 image, saved as PNG, is the photo the picker offers.
        java.awt.image.BufferedImage photo = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(photo, "png", new File(photos, "beach.png"));
        new File(home, ".microemulator/filesystem/tones").mkdirs();
        // The tone is copied from the program's resources, on a path relative to the working
        // directory.
        java.nio.file.Files.copy(new File("src/main/resources/Default.mid").toPath(),
                new File(home, ".microemulator/filesystem/tones/ring.mid").toPath());
        // Set before the emulator starts, so its file system ends up in the temporary home.
        System.setProperty("user.home", home.getPath());
        // the device properties the README's start command sets
        System.setProperty("wireless.messaging.sms.smsc", "+15550000");
        System.setProperty("video.snapshot.encodings", "encoding=jpeg");
        System.setProperty("audio.encodings", "audio/x-wav");
        smsLog = new File(home, "sms.txt");
        // DevicesTest reads outgoing SMS back from this file.
        System.setProperty("sms.log", smsLog.getPath());
        // The host runs on its own thread, so start can carry on and wait for the program.
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                        "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "devices.SmsCenter", "org.d3s.ybjava.midlet.YBMidlet"});
            }
        }.start();
        app = AppController.getInstance();
        // The program is up once its canvas exists and shows a dialog in mode 3.
        waitFor("the first dialog", new Condition() {
            public boolean holds() {
                return app.chatCanvas != null && app.chatCanvas.mode == 3;
            }
        });
        usePort(server.getPort());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
        serverData.delete();
    }

    /** What the Connection Settings form stores. */
    static void usePort(int port) {
        // Stored and also set on the live controller, so both the current session and later starts
        // use the port.
        PreferenceStore.getInstance().putString("port", String.valueOf(port));
        LoginController.getInstance().port = port;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c) throws InterruptedException {
        // At most 200 checks, 50 ms apart, about 10 seconds in all; one last check decides, and
        // the failure message shows what was on screen.
        for (int i = 0; i < 200 && !c.holds(); i++) {
            Thread.sleep(50);
        }
        if (!c.holds()) {
            throw new AssertionError("waited for " + what + " (shown: " + shownText() + ", alert: " + alertText() + ", mode "
                    + app.chatCanvas.mode + ", screen " + app.currentScreenKey + ")");
        }
    }

    static void press(int key) throws InterruptedException {
        app.chatCanvas.keyPressed(key);
        // The pause gives the program time to act on the key.
        Thread.sleep(200);
    }

    static int fireKey() {
        return app.chatCanvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE);
    }

    static String shownText() {
        String[] command = app.peekCommand();
        // Field 2 of the top queued command is its text; null when nothing is queued.
        return command == null ? null : command[2];
    }

    /** The text of the alert on the screen. */
    static String alertText() {
        try {
            // messageText is private to MainCanvas, so it is read by reflection.
            java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("messageText");
            f.setAccessible(true);
            return (String) f.get(app.chatCanvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the alert or dialog with this text is shown. */
    static void waitForShown(final String text) throws InterruptedException {
        waitFor("\"" + text + "\"", new Condition() {
            public boolean holds() {
                int mode = app.chatCanvas.mode;
                // In mode 1 the alert text is compared, in mode 3 the dialog text; either match
                // ends the wait.
                return mode == 1 && text.equals(alertText()) || mode == 3 && text.equals(shownText());
            }
        });
    }

    /** Waits for the alert and closes it. */
    static void closeAlert(String text) throws InterruptedException {
        waitForShown(text);
        press(fireKey());
    }

    static void waitForDialog(final String start) throws InterruptedException {
        waitFor("a dialog " + start, new Condition() {
            public boolean holds() {
                return app.chatCanvas.mode == 3 && shownText() != null && shownText().startsWith(start);
            }
        });
    }

    /** Makes the account on the server and logs the program in to it from the roster's menu. */
    static void logIn(String number, String password, String alias) throws Exception {
        // Peer registers the number or logs it in; the alias is set and the connection closed, so
        // only the program stays online for that number.
        Peer account = new Peer(server.getPort(), number, password);
        account.send("alias", alias);
        account.close();
        // Right soft leaves the first dialog; user, password and autoLogin are set directly on the
        // controller, so Login only asks for confirmation.
        press(RIGHT_SOFT);
        LoginController.getInstance().user = number;
        LoginController.getInstance().password = password;
        LoginController.getInstance().autoLogin = true;
        choose("Login");
        waitForShown("Login in now as " + number + "?");
        press(LEFT_SOFT);
        closeAlert("Login Complete.");
        waitFor("the login", new Condition() {
            public boolean holds() {
                return LoginController.getInstance().connected;
            }
        });
    }

    static void waitForScreen(final String key) throws InterruptedException {
        waitFor("screen " + key + " (now " + app.currentScreenKey + ")", new Condition() {
            public boolean holds() {
                // The key must match and, when a screen object exists for it, that object must
                // also be the active menu.
                return key.equals(app.currentScreenKey) && (app.getScreen(key) == null || app.chatCanvas.activeMenu == app.getScreen(key));
            }
        });
    }

    /** Opens the options menu of the current screen afresh and picks the items in turn. */
    static void choose(String... labels) throws InterruptedException {
        // In mode 2 right soft is pressed first, so that left soft then opens the menu afresh.
        if (app.chatCanvas.mode == 2) {
            press(RIGHT_SOFT);
        }
        press(LEFT_SOFT);
        for (String label : labels) {
            pick(label);
        }
    }

    /** Picks the item of the open options menu. */
    static void pick(String label) throws InterruptedException {
        {
            String[] items = app.chatCanvas.activeMenu.getItems();
            // Moves down at most once per item until the selection shows the label; the assert
            // then fails with the menu's items if it was never reached.
            for (int i = 0; i < items.length && !label.equals(items[app.chatCanvas.selectedIndex]); i++) {
                app.chatCanvas.onKeyDown();
            }
            assertTrue(label + " in the menu " + java.util.Arrays.toString(items), label.equals(items[app.chatCanvas.selectedIndex]));
            press(fireKey());
        }
    }

    /** Fills the form's text fields in order and submits it with the left soft key. */
    static void submit(String screenKey, String... texts) throws InterruptedException {
        waitForScreen(screenKey);
        BrowserPage form = (BrowserPage) app.chatCanvas.activeMenu;
        for (int i = 0; i < texts.length; i++) {
            // A null leaves that field as it is; text i goes to item i, so fields are skipped by
            // position.
            if (texts[i] != null) {
                form.setItemText(i, texts[i]);
            }
        }
        press(LEFT_SOFT);
    }

    /** Gives the command to the listener of the displayable, as its soft key does. */
    static void commandAction(javax.microedition.lcdui.Displayable shown, javax.microedition.lcdui.Command command) throws Exception {
        // Displayable keeps its listener in a private field, read here by reflection; the command
        // is then delivered on the calling thread.
        java.lang.reflect.Field listener = javax.microedition.lcdui.Displayable.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((javax.microedition.lcdui.CommandListener) listener.get(shown)).commandAction(command, shown);
    }

    /** Ends the MIDlet and starts it again, as the phone's next start would. */
    static void restart(String number) throws InterruptedException {
        backToRoster();
        // destroyApp and then initMIDlet start the MIDlet again from the stored settings; the
        // login question shows that the number was kept.
        app.midlet.destroyApp(true);
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForShown("Login in now as " + number + "?");
    }

    static void backToRoster() throws InterruptedException {
        // Pops every queued dialog or alert before showing the roster, so no leftover question
        // takes the next key.
        while (app.peekCommand() != null) {
            app.popCommand();
        }
        app.showRoster();
        Thread.sleep(200);
    }
}
