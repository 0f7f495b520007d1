/*
 * Tests the services tab, the server's pages shown in a BrowserPage, and the questions the server
 * asks. The checks run against a test server whose log records every page request, form post and
 * answer. The tests run in name order on one login: test1 leaves the account with three services
 * and turns page images off, and test3 turns image loading back on. launch selects a service,
 * clears the log and waits for the page, so the log checks that follow see only that launch's
 * requests. waitForLog polls the log for a line prefix, because the server writes to it from its
 * own thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Assume;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Services, the server's pages (through the image server stand-in) and its questions.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest extends PhoneTest {
    /**
     * This class's own number, so its account is separate from those used by the other test
     * classes.
     */
    static final String A = "15550301";

    static Vector entries() {
        return Notifier.getInstance().entries;
    }

    /** The roster's Services tab, and the arrows onto the service's row. */
    static void selectService(String id) throws InterruptedException {
        // Presses RIGHT until the roster's services tab is selected, at most ten times.
        backToRoster();
        RosterTab tab = ((ChatScreen) app.getScreen("ROSTER")).rosterTab;
        for (int i = 0; i < 10 && !tab.isServiceSelected(); i++) {
            press(app.chatCanvas.getKeyCode(Canvas.RIGHT));
        }
        ListScreen list = (ListScreen) app.getScreen("SERVICES");
        int row = -1;
        // The row is the last entry with this name, or -1 if there is none; -1 fails the assertion
        // below.
        for (int i = 0; i < entries().size(); i++) {
            if (((ServiceEntry) entries().elementAt(i)).name.equals(id)) {
                row = i;
            }
        }
        // Moves at most ten arrows toward the row, re-reading the selection each time.
        for (int i = 0; i < 10 && list.selectedIndex != row; i++) {
            press(app.chatCanvas.getKeyCode(list.selectedIndex > row ? Canvas.UP : Canvas.DOWN));
        }
        assertEquals(row, list.selectedIndex);
    }

    static BrowserPage launch(String id) throws InterruptedException {
        selectService(id);
        // The log is cleared before launching, so later checks see only this launch's requests.
        server.log.clear();
        choose("Launch Service");
        return page();
    }

    static BrowserPage page() throws InterruptedException {
        waitForScreen("BROWSERPAGE");
        waitFor("the page", new Condition() {
            public boolean holds() {
                // Waits until the canvas has left mode 4 and shows the browser page as its active
                // menu, so a page that is still loading is not returned.
                return app.chatCanvas.mode != 4 && app.getBrowserPage() != null && app.chatCanvas.activeMenu == app.getBrowserPage();
            }
        });
        return app.getBrowserPage();
    }

    static int indexOf(BrowserPage page, Class<?> type, int nth) {
        for (int i = 0; i < page.items.size(); i++) {
            // nth counts down only on items of the type, because && skips the decrement otherwise;
            // for example, nth 1 passes the first TextItem and returns the index of the second.
            if (type.isInstance(page.items.elementAt(i)) && nth-- == 0) {
                return i;
            }
        }
        // Throws instead of returning -1, so a missing item fails the test with the type's name.
        throw new AssertionError("no " + type.getSimpleName());
    }

    static void waitForLog(final String start) throws InterruptedException {
        waitFor("the server's record " + start + " in " + server.log, new Condition() {
            public boolean holds() {
                // Walks the log under its lock while the server may be appending to it from
                // another thread.
                synchronized (server.log) {
                    for (String line : server.log) {
                        if (line.startsWith(start)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void test1ServicesList() throws Exception {
        logIn(A, "pw", "Ann");
        choose("Services");
        waitFor("the services", new Condition() {
            public boolean holds() {
                // The account starts with two services, news and form.
                return entries().size() == 2;
            }
        });
        selectService("news");
        choose("Description");
        closeAlert("Today's headlines, with pictures");
        choose("Add Service");
        submit("ADDSERVICE", "photo");
        waitFor("three services", new Condition() {
            public boolean holds() {
                return entries().size() == 3;
            }
        });
        // An added service is stored in the server's account as well as in the list.
        assertTrue(server.account(A).services.contains("photo"));
        selectService("form");
        choose("Delete Service");
        waitFor("form deleted", new Condition() {
            public boolean holds() {
                return !server.account(A).services.contains("form") && entries().size() == 2;
            }
        });
        selectService("news");
        choose("Add Service");
        // form is added back so that later tests can launch it; the refresh brings the count to
        // three.
        submit("ADDSERVICE", "form");
        selectService("news");
        choose("Refresh Service List");
        waitFor("three services", new Condition() {
            public boolean holds() {
                return entries().size() == 3;
            }
        });
        selectService("news");
        choose("Service Settings");
        ((BrowserPage) app.chatCanvas.activeMenu).getImageItem(0).checked = false;
        // With the first image item unticked, the settings are stored as "false", and the news
        // page launched below has no ImageItem.
        submit("SERVICESETTINGS");
        assertEquals("false", PreferenceStore.getInstance().getString("SERVICESETTINGS", ""));
        BrowserPage news = launch("news");
        assertTrue(server.log.contains("page http://www.imserver.example/news"));
        for (int i = 0; i < news.items.size(); i++) {
            assertFalse(news.items.elementAt(i) instanceof ImageItem);
        }
    }

    @Test
    public void test2PageFieldsLinksAndButtons() throws Exception {
        BrowserPage form = launch("form");
        // The page image must reach the bottom of the content, which shows that the text after the
        // checkbox was laid out below it.
        assertTrue("the text after the checkbox is below it", form.contentTop + form.pageImage.getHeight() >= form.contentHeight);
        form.setItemText(indexOf(form, TextItem.class, 0), "Ann");
        form.setItemText(indexOf(form, TextItem.class, 1), "hush");
        ((CheckItem) form.items.elementAt(indexOf(form, CheckItem.class, 0))).checked = true;
        // The second-to-last item submits by GET; the last item, used below, posts the form.
        form.setSelectedIndex(form.items.size() - 2);
        press(fireKey());
        waitForLog("page http://www.imserver.example/form/get?");
        String sent = server.log.get(server.log.size() - 1);
        // The query must carry both typed fields, the ticked box as true, and the values the form
        // already held.
        assertTrue(sent, sent.contains("name=Ann") && sent.contains("secret=hush") && sent.contains("city=mnl")
                && sent.contains("news=true") && sent.contains("source=phone"));

        form = launch("form");
        form.setItemText(indexOf(form, TextItem.class, 0), "Bo");
        form.setSelectedIndex(form.items.size() - 1);
        press(fireKey());
        waitForLog("form http://www.imserver.example/form/post name=Bo");

        BrowserPage news = launch("news");
        assertTrue(news.linkTargets.contains("http://www.imserver.example/ask/drop"));
        // An italic TextStyle must give an italic font at index 0.
        TextStyle italic = new TextStyle(true);
        italic.addFont("010", "small");
        assertEquals(javax.microedition.lcdui.Font.STYLE_ITALIC, italic.getFontAt(0).getStyle());
        String area = (String) news.linkAreas.elementAt(0);
        // Here a link area reads "top|left|...": field 0 gives the y and field 1 the x. The cursor
        // is placed 2 pixels inside that corner, shifted by the page's scroll.
        String[] bounds = area.split("\\|");
        news.cursor.icon.setPosition(Integer.parseInt(bounds[1]) + 2 + news.scrollX, Integer.parseInt(bounds[0]) + 2 + news.scrollY);
        server.log.clear();
        press(fireKey());
        // Firing on a link highlights it before the linked page loads.
        assertTrue(news.hasHighlight);
        waitForLog("page http://www.imserver.example/news/weather");
        page();
        // The right soft key leaves the page and returns to the roster.
        press(RIGHT_SOFT);
        waitForScreen("ROSTER");
    }

    @Test
    public void test3PageImagesThroughTheImageServer() throws Exception {
        // Skipped unless the image server could bind port 80.
        Assume.assumeTrue("the image server has port 80", imageServer);
        // Turns image loading back on after test1 switched it off.
        LoginController.getInstance().loadImages = "true";
        BrowserPage news = launch("news");
        ImageItem sun = (ImageItem) news.items.elementAt(indexOf(news, ImageItem.class, 0));
        ImageItem missing = (ImageItem) news.items.elementAt(indexOf(news, ImageItem.class, 1));
        assertNotNull(sun.image);
        // The first image is three times as wide as its alternate height; the second image is
        // expected not to load at all.
        assertEquals(sun.getAltHeight() * 3, sun.image.getWidth());
        assertTrue("the right-aligned image is on the page", sun.icon.getX() + sun.icon.getWidth() <= news.viewWidth);
        assertNull(missing.image);
    }

    @Test
    public void test4ImageUpload() throws Exception {
        BrowserPage photo = launch("photo");
        assertTrue("the text after the upload box is below it", photo.contentTop + photo.pageImage.getHeight() >= photo.contentHeight);
        // Submitting with the last item before any picture is chosen gives an alert.
        photo.setSelectedIndex(photo.items.size() - 1);
        press(fireKey());
        closeAlert("You must upload a picture before you submit");
        photo = launch("photo");
        photo.setSelectedIndex(photo.items.size() - 2);
        press(fireKey());
        waitForDialog("Upload Image from Existing file?");
        press(LEFT_SOFT);
        // Walks the emulator's file browser into photos/ and picks the file; once loaded, it fills
        // sharedPhotoBytes.
        pickFile("photos/");
        pickFile("beach.png");
        waitFor("the picture", new Condition() {
            public boolean holds() {
                return app.sharedPhotoBytes != null;
            }
        });
        // Puts the canvas back on the display, which the file browser had replaced.
        app.showDisplayable(app.chatCanvas);
        photo.setSelectedIndex(photo.items.size() - 1);
        press(fireKey());
        waitForLog("form http://www.imserver.example/photo/post");
        // The server logs the posted size, which must equal the file's length plus 8.
        assertTrue(server.log.get(server.log.size() - 1).endsWith("with " + (8 + new java.io.File(home,
                ".microemulator/filesystem/photos/beach.png").length()) + " bytes"));
    }

    /** Picks the entry of the file browser on the screen, as its select key does. */
    static void pickFile(final String name) throws Exception {
        // Waits for a List on the display that shows this entry, since each pick replaces the
        // list.
        waitFor("the file browser with " + name, new Condition() {
            public boolean holds() {
                Displayable d = app.getDisplay().getCurrent();
                if (!(d instanceof List)) {
                    return false;
                }
                for (int i = 0; i < ((List) d).size(); i++) {
                    if (((List) d).getString(i).equals(name)) {
                        return true;
                    }
                }
                return false;
            }
        });
        List list = (List) app.getDisplay().getCurrent();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(name)) {
                // Selects the matching entry, then sends SELECT_COMMAND just as the select key
                // would.
                list.setSelectedIndex(i, true);
            }
        }
        commandAction(list, List.SELECT_COMMAND);
    }

    /** Waits until the form that the server's question builds is on the screen. */
    static void waitForForm(String key) throws InterruptedException {
        // A form counts as shown only when it exists and is also the canvas's active menu.
        waitFor("the form " + key, () -> app.getScreen(key) != null && app.chatCanvas.activeMenu == app.getScreen(key));
    }

    @Test
    public void test5QuestionsFromTheServer() throws Exception {
        backToRoster();
        // Opening an ask URL makes the server send a question instead of a page.
        LoginController.getInstance().openPage("http://www.imserver.example/ask/yesno");
        waitForDialog("Do you like the news service?");
        // The left soft key answers YES, which the server logs.
        press(LEFT_SOFT);
        waitForLog("answer likes YES");
        LoginController.getInstance().openPage("http://www.imserver.example/ask/drop");
        waitForForm("GENERICFORM1");
        // The choice's text is read before submitting, so the logged answer can be compared with
        // whatever is selected by default.
        ChoiceItem colours = (ChoiceItem) ((BrowserPage) app.chatCanvas.activeMenu).items.elementAt(0);
        submit("GENERICFORM1");
        waitForLog("answer colour " + colours.getText());
        LoginController.getInstance().openPage("http://www.imserver.example/ask/prompt");
        waitForForm("GENERICFORM");
        submit("GENERICFORM", "Sammy");
        // The prompt's answer is recorded as a setting holding the typed name.
        waitForLog("setting infobot@infobot.chatapp.example Sammy");
    }
}
