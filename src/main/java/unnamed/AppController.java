/*
 * Acts as the central coordinator of the client UI: it loads and caches images, sprites and the
 * smiley table, builds form and list screens on demand, keeps them in a keyed screen cache and
 * hands the chosen one to the single MainCanvas. Each show method sets currentScreenKey, reuses or
 * builds a page whose title equals that key, then calls setMenu and showAt(0). onFormSubmit and
 * onFormCancel dispatch on that title and read fields by position, so a form's item order and its
 * handler must change together. Alerts and dialogs wait in a queue of four-string commands, and
 * handleCommand or handleCommandFallback pops the head entry and runs the accepting or declining
 * action for its type. init must run before any other instance call, and destroyScreens tears this
 * shared state down again.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import org.d3s.ybjava.midlet.YBMidlet;

/**
 * Used as a process-wide singleton through getInstance; most of its fields are public, so state
 * such as loggedIn, the label arrays and the screen cache can be read and changed directly.
 */
public final class AppController {

    /**
     * Reset to false by init; while true, the login form locks its username field on reuse and the
     * number form clears account data instead of checking the number.
     */
    public boolean loggedIn;

    /**
     * Must be set before showDisplayable, getDisplay, refreshCanvas, minimizeApp or any exit path
     * runs, since each passes it to Display.getDisplay or calls it directly.
     */
    public YBMidlet midlet;
    /**
     * The one canvas every screen here is shown on; created by init and set to null by
     * destroyScreens.
     */
    public MainCanvas chatCanvas;

    /**
     * Keyed by the same strings stored in currentScreenKey and in each page's title; putScreen may
     * evict entries, so a later lookup can return null for anything except the keys it protects.
     */
    public Hashtable screens;
    /**
     * Filled by initImages; initSprites slices several of these images into frames, so this table
     * must be loaded first.
     */
    public Hashtable images;
    /**
     * Maps sprite names to the shared Sprite objects built by initSprites; every caller gets the
     * same instance, so frame changes are visible to all of them.
     */
    public Hashtable sprites;
    /**
     * Read by minimizeApp, the sound settings form and the camera fallback to choose
     * platform-specific paths by comparing name prefixes.
     */
    public String platformName;
    /**
     * Written by every show method before it looks up its screen; showChatRoomList overwrites the
     * ROSTER value that its call to showRoster stored.
     */
    public String currentScreenKey;
    /**
     * initSprites uses this field as a scratch variable for each sprite it builds, so after init
     * it refers to the last one built, the hourglass sprite; getSprite("statusicons") is the way
     * to reach the status icons.
     */
    public Sprite statusSprite;
    /**
     * Label passed to the generic forms; its prefix picks the branch taken by onFormSubmit and
     * onFormCancel, and it is handed back to LoginController as the query or setting key.
     */
    private String genericFormKey;
    /**
     * Sender id remembered by showGenericDropForm and passed back to answerQuery when GENERICFORM1
     * is submitted.
     */
    private String genericFormTarget;
    /**
     * Type string (starting with TEXT, NONE or DROP) that decided which input GENERICFORM1 holds
     * and therefore how its answer is read on submit.
     */
    private String genericFormType;
    /**
     * Shown as the ticker alert checkbox of the sound form and saved as SETTINGS_TICKER when that
     * form is submitted.
     */
    public boolean tickerAlertEnabled = true;
    /**
     * The default of 3 matches the value resetSettings writes under setting_speed_ticker.
     */
    public int tickerSpeed = 3;

    // queued alerts and dialogs, each entry is {type, key, text, payload}
    private Vector commandStack;
    /**
     * Set true by init and again at the start of both command handlers; nothing in this class sets
     * it back to false.
     */
    public boolean startupPending;
    /**
     * Last captured photo; showCapturedPhoto only overwrites it when it is given non-null bytes.
     */
    public byte[] sharedPhotoBytes = null;

    /**
     * Label strings; the menu arrays below copy these references while the instance is built, so
     * reassigning a label afterwards does not change an array that already holds the old value.
     */
    public String loginLabel = "Login";
    public String connectionSettingsLabel = "Connection Settings";
    public String exitLabel = "Exit";
    public String settingsLabel = "SETTINGS";
    public String communicateLabel = "Communicate";
    public String myStatusLabel = "My Status";
    public String selectImListLabel = "Select IM List";
    public String inviteFriendLabel = "Invite a friend";
    public String contactsLabel = "Contacts";
    public String groupsLabel = "Groups";
    public String addContactLabel = "Add Contact";
    public String manageContactLabel = "Manage Contact";
    public String chatRoomsLabel = "Chat Rooms";
    public String servicesLabel = "Services";
    public String settingsMenuLabel = "Settings";
    public String aboutLabel = "About";
    public String logoutLabel = "Logout";
    public String viewProfileLabel = "View Profile";
    public String chatLabel = "Chat";
    public String smsLabel = "SMS";
    public String txtPortalLabel = "TXTPortal";
    public String callLabel = "Call";
    public String sharePhotoLabel = "Share a Photo";
    public String closeChatLabel = "Close Chat";
    public String viewProfileItemLabel = "View Profile";
    public String availableLabel = "Available";
    public String chatStatusLabel = "CHAT";
    public String awayLabel = "Away";
    public String doNotDisturbLabel = "Do Not Disturb";
    public String invisibleLabel = "Invisible to Everyone";
    public String drivingLabel = "Driving";
    public String commutingLabel = "Commuting";
    public String eatingLabel = "Eating";
    public String coffeeLabel = "Coffee";
    public String meetingLabel = "Meeting";
    public String movieLabel = "Movie";
    public String customStatusLabel = "Custom Status";
    public String contactInfoLabel = "Contact Info";
    public String setGroupLabel = "Set Group";
    public String editContactLabel = "Edit Contact";
    public String deleteContactLabel = "Delete Contact";
    public String preferencesLabel = "Preferences";
    public String showHideOfflineLabel = "Show/Hide Offline";
    public String addImLabel = "Add IM";
    public String editImLabel = "Edit IM";
    public String deleteImLabel = "Delete IM";
    public String joinRoomLabel = "Join Room";
    public String createRoomLabel = "Create Room";
    public String searchLabel = "Search";
    public String changeAliasLabel = "Change Alias";
    public String refreshListLabel = "Refresh List";
    public String listRoomsLabel = "List Rooms";
    public String createEntranceMsgLabel = "Create Entrance Message";
    public String createExitMsgLabel = "Create Exit Message";
    public String viewMembersLabel = "View Members";
    public String viewRoomPageLabel = "View RoomPage";
    public String inviteLabel = "Invite";
    public String leaveRoomLabel = "Leave Room";
    public String toggleFastChatLabel = "Toggle Fast Chat";
    public String whisperLabel = "Whisper";
    public String muteLabel = "Mute";
    public String unmuteLabel = "UnMute";
    public String changePasswordLabel = "Change Password";
    public String alertSoundLabel = "Alert & Sound Settings";
    public String displayInputLabel = "Display & Input Settings";
    public String separatorLabel = "--------------";
    public String kickLabel = "KICK";
    public String banLabel = "BAN";
    public String grantModeratorLabel = "Grant Moderator";
    public String ungrantModeratorLabel = "Ungrant moderator";
    public String createMessageLabel = "Create Message";
    public String conversationsLabel = "Conversations";
    public String setGroupMenuLabel = "Set Group";
    public String addGroupLabel = "Add Group";
    public String changeSubjectLabel = "Change Subject";
    public String launchServiceLabel = "Launch Service";
    public String addServiceLabel = "Add Service";
    public String deleteServiceLabel = "Delete Service";
    public String refreshServiceLabel = "Refresh Service List";
    public String descriptionLabel = "Description";
    public String serviceSettingsLabel = "Service Settings";
    public String unreadLabel = "Unread";
    public String restoreDefaultLabel = "Restore Default";
    public String minimizeLabel = "Minimize";
    /**
     * Field initializers run in declaration order, so this array can only use labels declared
     * above it; both labels it uses are.
     */
    public String[] connectionMenuItems = new String[]{connectionSettingsLabel, restoreDefaultLabel};
    public String existingLabel = "Existing";
    public String newImageLabel = "New Image";
    public String[] imageSourceOptions = new String[]{existingLabel, newImageLabel};
    /**
     * Twenty-six names, one per frame of the smileys sprite in order, matching the first
     * twenty-six entries that initSmileys adds to smileyTable.
     */
    public String[] smileyNames = new String[]{"HAPPY", "BIG_SMILE", "SAD", "BLEH", "COOL", "BAD", "ANGRY", "OOH", "WINK", "SKEPTIC",
            "SLEEP", "STRAIGHT_FACE", "NAUGHTY", "LOVE", "LOL", "WHISTLE", "DROOL", "CRY", "EWW", "OMG", "NICE",
            "BLUSH", "KISS", "CLOWN", "ALIEN", "COFFEE"};
    /**
     * Static, so it is already set when the instance initializers run and can be used in
     * settingsMenuItems below.
     */
    public static String consumedBytesLabel = "Consumed Bytes";
    public String[] loginMenuItems = new String[]{loginLabel, settingsLabel, exitLabel};
    public String[] createMessageMenuItems = new String[]{createMessageLabel};
    public String[] statusMenuItems = new String[]{communicateLabel, myStatusLabel, inviteFriendLabel, selectImListLabel, addContactLabel, manageContactLabel, servicesLabel, settingsMenuLabel, minimizeLabel, logoutLabel};
    /**
     * Same entries as statusMenuItems with unreadLabel in front, so every other entry sits one
     * index later than in that array.
     */
    public String[] unreadStatusMenuItems = new String[]{unreadLabel, communicateLabel, myStatusLabel, inviteFriendLabel, selectImListLabel, addContactLabel, manageContactLabel, servicesLabel, settingsMenuLabel, minimizeLabel, logoutLabel};
    public String[] contactMenuItems = new String[]{chatLabel, smsLabel, txtPortalLabel, callLabel, sharePhotoLabel, contactsLabel, groupsLabel};
    public String[] chatMenuItems = new String[]{chatLabel, communicateLabel, contactInfoLabel, chatRoomsLabel, closeChatLabel};
    public String[] statusOptions = new String[]{availableLabel, chatStatusLabel, awayLabel, doNotDisturbLabel, invisibleLabel, drivingLabel, commutingLabel, eatingLabel, coffeeLabel, meetingLabel, movieLabel, customStatusLabel};
    public String[] contactInfoMenuItems = new String[]{viewProfileLabel, contactInfoLabel, setGroupLabel, editContactLabel, deleteContactLabel};
    public String[] settingsMenuItems = new String[]{preferencesLabel, connectionSettingsLabel, showHideOfflineLabel, consumedBytesLabel, restoreDefaultLabel, minimizeLabel, aboutLabel};
    public String[] otherImMenuItems = new String[]{loginLabel, addImLabel, editImLabel, deleteImLabel};
    public String[] chatRoomMenuItems = new String[]{joinRoomLabel, createRoomLabel, searchLabel, refreshListLabel, listRoomsLabel, changeAliasLabel, createEntranceMsgLabel, createExitMsgLabel, toggleFastChatLabel};
    public String[] roomMemberMenuItems = new String[]{chatLabel, viewMembersLabel, inviteLabel, changeSubjectLabel, viewRoomPageLabel, toggleFastChatLabel, conversationsLabel, leaveRoomLabel};
    public String[] memberMenuItems = new String[]{viewProfileItemLabel, whisperLabel, addContactLabel, kickLabel};
    /**
     * ownerMenuItems and adminMenuItems hold identical entries; memberMenuItems is the shorter set
     * without mute, ban, the separator and the moderator actions.
     */
    public String[] ownerMenuItems = new String[]{viewProfileItemLabel, whisperLabel, addContactLabel, muteLabel, kickLabel, banLabel, separatorLabel, grantModeratorLabel, ungrantModeratorLabel};
    public String[] adminMenuItems = new String[]{viewProfileItemLabel, whisperLabel, addContactLabel, muteLabel, kickLabel, banLabel, separatorLabel, grantModeratorLabel, ungrantModeratorLabel};
    public String[] aliasMenuItems = new String[]{changeAliasLabel, changePasswordLabel, alertSoundLabel, displayInputLabel, selectImListLabel};
    public String[] groupMenuItems = new String[]{setGroupMenuLabel, addGroupLabel};
    public String[] serviceMenuItems = new String[]{launchServiceLabel, addServiceLabel, deleteServiceLabel, refreshServiceLabel, descriptionLabel, serviceSettingsLabel};

    /**
     * Remembered from showSendSmsForm; on submit, true queues a confirm dialog for a device SMS
     * and false routes the text through the portal bot.
     */
    public boolean sendSmsDirect = true;
    public String blankText = "";

    private static AppController instance;

    /**
     * Creates the controller on the first call and returns that same object afterwards; init still
     * has to be called separately before the instance is usable.
     */
    public static AppController getInstance() {
        if (instance == null) {
            instance = new AppController();
        }
        return instance;
    }

    /**
     * Keeps the presence and message in LoginController memory and in preferences under PRESENCE
     * and CUSTOMMSG; it sends nothing itself, which is why the CUSTOMSTATUS submit also calls the
     * LoginController method of the same name.
     */
    public static void setPresence(String presence, String statusMessage) {
        LoginController.getInstance().presence = presence;
        LoginController.getInstance().customMessage = statusMessage;

        PreferenceStore.getInstance().putString("PRESENCE", presence);
        PreferenceStore.getInstance().putString("CUSTOMMSG", statusMessage);
    }

    /**
     * Resets the screen cache, the command queue and the login flags; images and sprites are
     * rebuilt only when their tables are null, which is the case on first start and after
     * destroyScreens.
     */
    public final void init() {
        this.screens = new Hashtable();
        this.commandStack = new Vector();
        this.startupPending = true;
        this.loggedIn = false;

        // check for alternate way of getting "standard" platform identifier
        this.platformName = System.getProperty("microedition.platform");
        // A platform reporting the generic value "j2me" is replaced by the device.model property
        // when that exists, so later prefix checks compare against the model string.
        if (this.platformName.equals("j2me")) {
            String deviceModel = System.getProperty("device.model");
            if (deviceModel != null) {
                this.platformName = deviceModel;
            }
        }

        // Images must be loaded before sprites, since initSprites builds every sprite from
        // getImage.
        if (this.images == null) {
            this.initImages();
        }

        if (this.sprites == null) {
            this.initSprites();
        }

        // The canvas is created before initSmileys and before LoginController receives it; the
        // stored numerickey preference turns numeric input off only when it is exactly "false".
        this.chatCanvas = new MainCanvas();
        String numericKey = PreferenceStore.getInstance().getOrSet("numerickey", "true");
        if (numericKey.equals("false")) {
            this.chatCanvas.numericKeys = false;
        }

        this.initSmileys();
        LoginController.getInstance().canvas = this.chatCanvas;
        this.chatCanvas.setFullScreenMode(true);
    }

    /**
     * Each sprite cuts its image into frames of the given width and height; setStatusFrame and
     * setSmileyFrame then pick frames by index from these shared objects.
     */
    private void initSprites() {
        if (this.sprites == null) {
            this.sprites = new Hashtable();
        }

        // Status icons are 16 by 16 pixel frames; setStatusFrame uses frames 0 to 6 of this
        // sprite.
        this.statusSprite = new Sprite(getImage("status"), 16, 16);
        this.sprites.put("statusicons", this.statusSprite);

        this.statusSprite = new Sprite(getImage("msgChat"), 10, 10);
        this.sprites.put("msgChat", this.statusSprite);

        this.statusSprite = new Sprite(getImage("IMhost"), 11, 10);
        this.sprites.put("IMhost", this.statusSprite);

        this.statusSprite = new Sprite(getImage("smileys"), 12, 12);
        this.sprites.put("smileys", this.statusSprite);

        this.statusSprite = new Sprite(getImage("hourglass"), 20, 20);
        this.sprites.put("hourglass", this.statusSprite);
    }

    /**
     * Loads every bitmap from the application resources inside one try block, so if any load
     * throws IOException the remaining ones are skipped and the table stays partly filled;
     * initSprites would then receive null for the missing keys.
     */
    private void initImages() {
        if (this.images == null) {
            this.images = new Hashtable();
            try {
                Image logoImage = Image.createImage("/images/logo/yb_logo1.png");
                this.images.put("logo", logoImage);

                Image toplogoImage = Image.createImage("/images/logo/topLogo.png");
                this.images.put("toplogo", toplogoImage);

                Image statusImage = Image.createImage("/images/logo/stat.png");
                Image chatMsgImage = Image.createImage("/images/logo/cht.png");

                this.images.put("msgChat", chatMsgImage);
                this.images.put("status", statusImage);
                // Both arrows use the same colour value and differ only in direction; passing true
                // yields the right-pointing one.
                this.images.put("leftarrow", createArrowImage(65280, false));
                this.images.put("rightarrow", createArrowImage(65280, true));

                Image hostIcon = Image.createImage("/images/logo/IMList.png");
                this.images.put("IMhost", hostIcon);

                Image smileysImage = Image.createImage("/images/logo/smileys.png");
                this.images.put("smileys", smileysImage);

                Image hourglassImage = Image.createImage("/images/logo/hrgls.png");
                this.images.put("hourglass", hourglassImage);

                // Plain 12 by 12 squares in the blue and yellow constants, stored as the image and
                // directory icons.
                this.images.put("imageIcon", createSolidImage(AppConstants.colorBlue));
                this.images.put("dirIcon", createSolidImage(AppConstants.colorYellow));
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
    }

    /**
     * Returns a new mutable 12 by 12 image filled entirely with colorValue, given in the 0xRRGGBB
     * form that Graphics.setColor expects.
     */
    public static Image createSolidImage(int colorValue) {
        Image newImage = Image.createImage(12, 12);
        Graphics g = newImage.getGraphics();
        g.setColor(colorValue);
        g.fillRect(0, 0, 12, 12);
        return newImage;
    }

    /**
     * With inverse true the triangle's apex is at (12,6) so it points right; otherwise the apex is
     * at (0,6) and it points left. Pixels outside the triangle keep the white that a new mutable
     * image starts with.
     */
    private static Image createArrowImage(int colorValue, boolean inverse) {
        Image newImage = Image.createImage(12, 12);

        Graphics g = newImage.getGraphics();
        g.setColor(colorValue);

        if (inverse) {
            g.fillTriangle(0, 0, 0, 12, 12, 6);
        } else {
            g.fillTriangle(0, 6, 12, 12, 12, 0);
        }

        return newImage;
    }

    /**
     * Returns null for any key that initSprites did not store.
     */
    public final Sprite getSprite(String s) {
        return (Sprite) this.sprites.get(s);
    }

    public final Sprite setStatusFrame(String s, String s2) {
        if (s.trim().equals("AVAILABLE")) {
            getSprite("statusicons").setFrame(0);
        } else if (s.trim().equals("DND")) {
            getSprite("statusicons").setFrame(1);
        } else if (s.trim().equals("CHAT")) {
            getSprite("statusicons").setFrame(2);
        } else if (s.trim().equals("INVISIBLE")) {
            getSprite("statusicons").setFrame(3);
        } else if (s.trim().equals("OFFLINE")) {
            getSprite("statusicons").setFrame(4);
        } else if (s.trim().equals("IDLE") || s.trim().equals("AWAY")) {
            getSprite("statusicons").setFrame(5);
        } else {
            getSprite("statusicons").setFrame(0);
        }
        if (s2.indexOf("txtportal.") != -1) {
            getSprite("statusicons").setFrame(6);
        }
        return getSprite("statusicons");
    }

    /**
     * Sets and returns the shared smileys sprite; i is a frame index from 0 to 25, not a position
     * in smileyTable.
     */
    public final Sprite setSmileyFrame(int i) {
        getSprite("smileys").setFrame(i);
        return getSprite("smileys");
    }

    // each entry is {smiley text, frame index in the smileys sprite}
    public Vector smileyTable;

    /**
     * The first twenty-six entries map table position to the same frame number; the remaining
     * eighteen are alternate spellings that point back at frames already listed, such as ":)" for
     * frame 0. Entries keep the order they are added in, so table positions stay stable for
     * getSmileyCode and getSmileyEntry.
     */
    private void initSmileys() {
        this.smileyTable = new Vector();
        addSmiley(":-)", 0);
        addSmiley(":-D", 1);
        addSmiley(":-(", 2);
        addSmiley(":P", 3);
        addSmiley("B-)", 4);
        addSmiley(":>", 5);
        addSmiley("X(", 6);
        addSmiley(":-O", 7);
        addSmiley(";-)", 8);
        addSmiley("/-)", 9);
        addSmiley("l-)", 10);
        addSmiley(":-l", 11);
        addSmiley(">:)", 12);
        addSmiley(":X", 13);
        addSmiley(":))", 14);
        addSmiley(":-\"", 15);
        addSmiley("=P~", 16);
        addSmiley(":((", 17);
        addSmiley(":-S", 18);
        addSmiley(":=O", 19);
        addSmiley(";;)", 20);
        addSmiley(":\">", 21);
        addSmiley(":*", 22);
        addSmiley(":O)", 23);
        addSmiley(">>)", 24);
        addSmiley("~o)", 25);
        // Alternate spellings start here; each one reuses a frame number from the entries above.
        addSmiley(":\"", 15);
        addSmiley(":l", 11);
        addSmiley("l)", 10);
        addSmiley("/)", 9);
        addSmiley(":S", 18);
        addSmiley(":O", 7);
        addSmiley(":-*", 22);
        addSmiley("B)", 4);
        addSmiley("))(", 25);
        addSmiley(":-P", 3);
        addSmiley(":D", 1);
        addSmiley(":->", 5);
        addSmiley("X-(", 6);
        addSmiley(">-)", 24);
        addSmiley(";)", 8);
        addSmiley(":)", 0);
        addSmiley(":(", 2);
        addSmiley("=P-", 16);
    }

    /**
     * Stores the frame as a decimal string, so any reader has to parse element[1] before using it
     * as a frame index.
     */
    private void addSmiley(String smiley, int idx) {
        String[] element = new String[2];
        element[0] = smiley;
        element[1] = String.valueOf(idx);
        this.smileyTable.addElement(element);
    }

    /**
     * idx is a table position, not a frame: getSmileyCode(26) returns the alternate spelling for
     * frame 15. Positions beyond the table make Vector.elementAt throw.
     */
    public final String getSmileyCode(int idx) {
        String[] element = (String[]) this.smileyTable.elementAt(idx);
        return element[0];
    }

    /**
     * Returns the same {code, frame} array held by the table, so changing it changes the table.
     */
    public final String[] getSmileyEntry(int idx) {
        return (String[]) this.smileyTable.elementAt(idx);
    }

    // retrieve cached image for given key
    public final Image getImage(String s) {
        return (Image) this.images.get(s);
    }

    // look up a cached screen by key
    public final Screen getScreen(String key) {
        return (Screen) this.screens.get(key);
    }

    /**
     * Rebinds the canvas to the MIDlet's Display and forces full screen before redrawing;
     * minimizeApp uses it to bring the canvas back when minimizing did not take effect.
     */
    public final void refreshCanvas() {
        this.chatCanvas.display = Display.getDisplay(this.midlet);
        this.chatCanvas.setFullScreenMode(true);
        this.chatCanvas.refreshDisplay();
    }

    /**
     * Asks the platform to background the MIDlet, then checks whether that happened. For platform
     * names with the prefix tested first, it asks whether the current displayable is still shown;
     * elsewhere it asks whether getCurrent is null. While the app is still visible, an alert is
     * queued, the canvas is restored and YBMidlet.isMiminize is cleared; otherwise the flag is
     * set.
     */
    public final void minimizeApp() {
        // Passing null to Display.setCurrent is the MIDP request to move the application to the
        // background.
        this.showDisplayable(null);

        if (this.platformName.startsWith("Sony")) {
            if (this.getDisplay().getCurrent().isShown()) {
                pushCommand("ALERT", "", "Your phone  has no minimizing feature", "");

                this.refreshCanvas();
                YBMidlet.isMiminize = false;
            } else {
                YBMidlet.isMiminize = true;
            }
        } else {
            Display disp = this.getDisplay();
            if (disp.getCurrent() == null) {
                YBMidlet.isMiminize = true;
            } else {
                pushCommand("ALERT", "", "Your phone has no minimizing feature", "");
                this.refreshCanvas();
                YBMidlet.isMiminize = false;
            }
        }
    }

    /**
     * resetScreen runs on the canvas first on every switch, including the null switch used by
     * minimizeApp.
     */
    public final void showDisplayable(Displayable disp) {
        this.chatCanvas.resetScreen();
        Display dis = Display.getDisplay(midlet);
        dis.setCurrent(disp);
    }

    public final Display getDisplay() {
        return Display.getDisplay(this.midlet);
    }

    /**
     * Builds the ROSTER screen once and stores it with screens.put, bypassing putScreen's
     * eviction; ROSTER is also one of the keys that putScreen and clearTransientScreens never
     * remove.
     */
    public final void showRoster() {
        ChatScreen screen;
        this.currentScreenKey = "ROSTER";

        screen = (ChatScreen) this.screens.get(this.currentScreenKey);
        if (screen == null) {
            screen = new ChatScreen(this.currentScreenKey);
            this.screens.put(this.currentScreenKey, screen);
        }

        this.chatCanvas.setMenu(screen);
        this.chatCanvas.showAt(0);
    }

    /**
     * Like showRoster, but sets baseType to CHAT on a newly built screen; a cached screen keeps
     * whatever baseType it already has.
     */
    public final void showChat() {
        ChatScreen screen;
        this.currentScreenKey = "CHAT";

        screen = (ChatScreen) this.screens.get(this.currentScreenKey);
        if (screen == null) {
            screen = new ChatScreen(this.currentScreenKey);
            screen.baseType = this.currentScreenKey;
            this.screens.put(this.currentScreenKey, screen);
        }

        this.chatCanvas.setMenu(screen);
        this.chatCanvas.showAt(0);
    }

    /**
     * Items by position: 0 username, 1 password, 2 the AutoLogin checkbox, 3 the forgot password
     * button; the LOGINFORM submit reads items 0 to 2 by these positions. On reuse only the texts
     * of items 0 and 1 are reset, and the checkbox keeps its last state.
     */
    public final void showLoginForm(String username) {
        BrowserPage form;
        this.currentScreenKey = "LOGINFORM";

        form = (BrowserPage) this.screens.get(this.currentScreenKey);
        if (form == null) {
            form = new BrowserPage(false);
            form.title = this.currentScreenKey;
            form.header = "Login";

            // When the field is first built, the fourth addTextField flag follows loggedIn; on
            // reuse a logged-in session instead clears the username item's editable flag.
            if (this.loggedIn) {
                form.addTextField("Username", username, TextField.PHONENUMBER, true, false);
            } else {
                form.addTextField("Username", username, TextField.PHONENUMBER, false, false);
            }

            form.addTextField("Password", "", TextField.PASSWORD, true, false);

            form.url = "Login";
            form.addCheckbox("", "AutoLogin", "Remember Password", false);
            form.addButton(" Forgot Password ", "", "get");
            this.putScreen(this.currentScreenKey, form);
        } else {
            form.setItemText(0, username);
            if (this.loggedIn) {
                form.getTextItem(0).editable = false;
            }
            form.setItemText(1, "");
        }

        // Focus starts on the password field, index 1.
        form.setSelectedIndex(1);
        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Value handed to showChangeSubjectForm and passed back unchanged as the first argument of
     * setSubject when the form is submitted.
     */
    public String pendingSubject;

    /**
     * The subject text field is emptied on every reuse; the current subject is stored in
     * pendingSubject rather than shown.
     */
    public final void showChangeSubjectForm(String currSubject) {
        BrowserPage form;
        this.currentScreenKey = "CHANGESUB";
        this.pendingSubject = currSubject;

        form = (BrowserPage) this.screens.get(this.currentScreenKey);
        if (form == null) {
            form = new BrowserPage(false);
            form.title = this.currentScreenKey;
            form.addTextField("New Subject", "", TextField.ANY, true, true);
            form.header = "Change Subject";
            form.url = "Set";
            form.backLabel = "Back";
            this.putScreen(this.currentScreenKey, form);
        } else {
            form.setItemText(0, "");
        }

        form.setSelectedIndex(0);
        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Item 0 is prefilled with currAlias both when built and when reused; the submit rejects a
     * value equal to the stored alias or one containing '@' or a space.
     */
    public final void showChangeAliasForm(String currAlias) {
        BrowserPage form;
        this.currentScreenKey = "CHANGEALIAS";

        form = (BrowserPage) this.screens.get(this.currentScreenKey);
        if (form == null) {
            form = new BrowserPage(false);
            form.title = this.currentScreenKey;
            form.addTextField("Your Alias", currAlias, TextField.EMAILADDR, true, true);
            form.header = "Set Alias";
            form.url = "Set";
            form.backLabel = "Back";
            this.putScreen(this.currentScreenKey, form);
        } else {
            form.setItemText(0, currAlias);
        }

        form.setSelectedIndex(0);
        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Items by position: 0 old, 1 new, 2 confirm password, 3 the Remember Password checkbox,
     * matching the CHANGEPASSWORD submit. The checkbox mirrors LoginController.autoLogin only when
     * the form is first built; reuse clears the three password fields and keeps the checkbox as it
     * was.
     */
    public final void showChangePasswordForm() {
        BrowserPage form;
        this.currentScreenKey = "CHANGEPASSWORD";

        form = (BrowserPage) this.screens.get(this.currentScreenKey);
        if (form == null) {
            form = new BrowserPage(false);
            form.header = "Password Settings";
            form.title = this.currentScreenKey;
            form.addTextField("Old Password", "", TextField.PASSWORD, true, false);
            form.addTextField("New Password", "", TextField.PASSWORD, true, false);
            form.addTextField("Confirm Password", "", TextField.PASSWORD, true, false);

            CheckItem autoLoginItem = new CheckItem("", "Remember Password");
            if ((LoginController.getInstance()).autoLogin) {
                autoLoginItem.checked = true;
            } else {
                autoLoginItem.checked = false;
            }
            form.addItem(autoLoginItem);

            // This replaces the header set when the form was created, so "Change Password" is the
            // header that shows.
            form.header = "Change Password";
            form.url = "Change";
            form.backLabel = "Cancel";

            this.putScreen(this.currentScreenKey, form);
        } else {
            form.setItemText(0, "");
            form.setItemText(1, "");
            form.setItemText(2, "");
        }

        form.setSelectedIndex(0);
        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Always builds a new page and stores it with screens.put, replacing any earlier GENERICFORM
     * without going through eviction. lbl is kept in genericFormKey, and its prefix later decides
     * what onFormSubmit and onFormCancel do with the single text answer.
     */
    public final void showGenericForm(String prompt, String title, String lbl) {
        BrowserPage form;
        this.currentScreenKey = "GENERICFORM";
        this.genericFormKey = lbl;

        form = new BrowserPage(false);
        form.title = this.currentScreenKey;
        form.header = title;

        form.addWrappedText(prompt);

        form.addTextField("", "", TextField.ANY, true, true);
        form.url = "Set";
        form.backLabel = "Cancel";

        screens.put(this.currentScreenKey, form);

        form.setSelectedIndex(0);
        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Builds a fresh GENERICFORM1 page on every call and remembers lbl, senderId and type for the
     * submit, which returns the answer through answerQuery. A type starting with TEXT or NONE gets
     * a text field constrained by chars; DROP gets a drop-down of the choices; DROP with a null
     * choice array adds no input item.
     */
    public final void showGenericDropForm(String senderId, String prompt, String title, String lbl, String type, String[] choice, int chars) {
        BrowserPage form;
        this.currentScreenKey = "GENERICFORM1";
        this.genericFormKey = lbl;
        this.genericFormTarget = senderId;
        this.genericFormType = type;

        form = new BrowserPage(false);
        form.title = this.currentScreenKey;
        form.header = title;

        form.addWrappedText(prompt);

        if (type.startsWith("TEXT") || type.startsWith("NONE")) {
            // chars goes where the other forms pass a TextField constraint such as TextField.ANY.
            form.addTextField("", "", chars, true, true);
        } else if (type.startsWith("DROP")) {
            ChoiceItem dropCombo;
            dropCombo = new ChoiceItem("", true);

            if (choice != null) {
                for (int i = 0; i < choice.length; i++) {
                    dropCombo.addOption(choice[i]);
                }
                // The first option is preselected, so submitting without moving the drop-down
                // answers with choice[0].
                dropCombo.selected = choice[0];
                form.addItem(dropCombo);
            }
        }

        form.url = "Set";
        form.backLabel = "Cancel";

        screens.put(this.currentScreenKey, form);

        form.setSelectedIndex(0);
        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Recipients given to showCreateBroadcastForm and read by the CREATEBROADMSG submit; replaced
     * on every call.
     */
    public String[] broadcastRecipients;

    public final void showCreateBroadcastForm(String[] recipients) {
        BrowserPage form;
        this.currentScreenKey = "CREATEBROADMSG";

        form = (BrowserPage) this.screens.get(this.currentScreenKey);

        if (form == null) {
            form = new BrowserPage(false);
            form.title = this.currentScreenKey;
            form.header = "Create Message";

            form.addTextField("Message", "", TextField.ANY, true, true);
            form.url = "Send";
            form.backLabel = "Cancel";

            screens.put(this.currentScreenKey, form);
        } else {
            form.setItemText(0, "");
        }

        // Stored after the form is prepared, on both the new and the reused path, so the submit
        // always sends to the latest list.
        broadcastRecipients = recipients;

        form.setSelectedIndex(0);
        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Item 0 is the numeric keys checkbox; items 1 and 2, the contact and chat font sizes, exist
     * only when the canvas is wider than 128 pixels and the display shows at least 65536 colours.
     * The page is never passed to putScreen or screens.put, so the lookup finds nothing and each
     * call builds the form again from the current settings.
     */
    public final void showDisplaySettings() {
        BrowserPage form;
        this.currentScreenKey = "DISPLAYSETTINGS";

        form = (BrowserPage) this.screens.get(this.currentScreenKey);
        if (form == null) {
            form = new BrowserPage(false);
            form.title = this.currentScreenKey;
            form.header = "Display & Input Settings";

            CheckItem numericKeysItem = new CheckItem("", "use numkeys for input");
            // Starts from the canvas's current setting, which init loaded from the numerickey
            // preference.
            numericKeysItem.checked = this.chatCanvas.numericKeys;
            form.addItem(numericKeysItem);

            // font size can only be set on canvases wider than 128px with at least 65536 colors
            if (this.chatCanvas.getWidth() > 128 && this.getDisplay().numColors() >= 65536) {
                ChoiceItem contactFontChoice = new ChoiceItem("Contact list font Size", true);
                contactFontChoice.addOption("small");
                contactFontChoice.addOption("medium");
                contactFontChoice.addOption("large");
                // The preselected value is the stored font size string, one of small, medium or
                // large as written by the submit and by resetSettings.
                contactFontChoice.selected = LoginController.getInstance().contactFontSize;
                form.addItem(contactFontChoice);

                ChoiceItem chatFontChoice = new ChoiceItem("Chat font Size", true);
                chatFontChoice.addOption("small");
                chatFontChoice.addOption("medium");
                chatFontChoice.addOption("large");
                chatFontChoice.selected = LoginController.getInstance().chatFontSize;

                form.addItem(chatFontChoice);
            }

            form.url = "Set";
            form.backLabel = "Cancel";
        }

        form.setSelectedIndex(0);
        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Items by position: 0 volume heading, 1 vibrating level, 2 ticker alert checkbox, 3 ticker
     * speed, and optionally 4 the Pick Alert row; the SOUNDSETTINGS submit reads items 0 to 3 by
     * these positions. The alert picker row is added only when FileConnection is available and
     * audio encodings are reported.
     */
    public final void showSoundSettings() {
        int level;
        BrowserPage form;
        String alertMsg;

        // level is 1 when the optional FileConnection API is present and 0 otherwise; only the
        // first case can offer picking a tone file.
        level = System.getProperty("microedition.io.file.FileConnection.version") != null ? 1 : 0;
        this.currentScreenKey = "SOUNDSETTINGS";

        form = (BrowserPage) this.screens.get(this.currentScreenKey);
        alertMsg = LoginController.getInstance().alertToneName;
        if (form == null) {
            form = new BrowserPage(false);
            form.title = this.currentScreenKey;
            form.header = "Alert & Sound Settings";

            CheckItem alertItem = new CheckItem("", "Enable Ticker Alert");

            if (tickerAlertEnabled) {
                alertItem.checked = true;
            } else {
                alertItem.checked = false;
            }

            form.url = "Set";
            form.backLabel = "Cancel";

            // The stored volume is a string counted in tens; dividing by 10 gives the heading
            // value, so "50" shows as 5, and the submit appends "0" to turn 5 back into "50".
            form.addHeading("Volume", Integer.parseInt(LoginController.getInstance().volume) / 10);
            form.addHeading("Vibrating Level", LoginController.getInstance().vibrateLevel);
            form.addItem(alertItem);
            form.addHeading("Ticker Speed", tickerSpeed);
            if (level != 0) {
                // An empty tone name is shown as Default.mid, the same default resetSettings
                // stores.
                if (alertMsg.equals("")) {
                    alertMsg = "Default.mid";
                }

                String audioEncodings = System.getProperty("audio.encodings");
                if (audioEncodings != null) {
                    // For platform names with this prefix the picker also depends on a platform
                    // property: missing property means no picker row at all.
                    if (this.platformName.toLowerCase().startsWith("sonyericsson")) {
                        String sonyPlatform = System.getProperty("com.sonyericsson.java.platform");
                        int platformVersion = 0;
                        if (sonyPlatform != null) {
                            String platform = sonyPlatform.toLowerCase();
                            // A platform string not starting with "sjp" is read for its fourth
                            // character as a version digit, so "jp-7" gives 7 and passes the test
                            // below, while "jp-5" gives 5 and adds no row.
                            if (!platform.startsWith("sjp")) {
                                platformVersion = Integer.parseInt(platform.charAt(3) + "");
                            }
                            if (platform.startsWith("sjp") || platformVersion >= 6) {
                                form.addButtonRow("Pick Alert", alertMsg);
                            }
                        }
                    } else {
                        form.addButtonRow("Pick Alert", alertMsg);
                    }

                }
            }

            // The checkbox state is set again through its position, so item 2 has to remain the
            // ticker alert checkbox.
            if (tickerAlertEnabled) {
                ((CheckItem) form.getItem(2)).checked = true;
            } else {
                ((CheckItem) form.getItem(2)).checked = false;
            }

            this.putScreen(this.currentScreenKey, form);
        }

        form.setSelectedIndex(0);
        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Returns the cached BROWSERPAGE, or null when it was never built or has since been removed by
     * cancel or eviction.
     */
    public final BrowserPage getBrowserPage() {
        BrowserPage browserPage;
        browserPage = (BrowserPage) this.screens.get("BROWSERPAGE");
        return browserPage;
    }

    /**
     * Provider given to showAddContactForm; the ADDCONTACT submit lowercases it to decide how to
     * complete the user id.
     */
    public String pendingProvider;

    /**
     * Builds a fresh page sized to the canvas on every call. The two providers compared below get
     * a phone-number field and every other provider an email field; the header shows the provider
     * in lower case.
     */
    public final void showAddContactForm(String address, String nickName, String provider) {
        BrowserPage form;
        this.currentScreenKey = "ADDCONTACT";

        this.screens.get(this.currentScreenKey);

        form = new BrowserPage(false);
        form.viewWidth = this.chatCanvas.getWidth();
        form.viewHeight = this.chatCanvas.getHeight();

        form.title = this.currentScreenKey;

        // provider has to be non-null, since it is lowercased here, in the header and again on
        // submit.
        if (provider.toLowerCase().equals("yehba") || provider.toLowerCase().equals("txtportal")) {
            form.addTextField("User Id", address, TextField.PHONENUMBER, true, true);
        } else {
            form.addTextField("User Id", address, TextField.EMAILADDR, true, true);
        }

        form.addTextField("NickName", nickName, TextField.ANY, true, true);

        form.url = "Add";
        this.putScreen(this.currentScreenKey, form);

        this.pendingProvider = provider;

        form.setSelectedIndex(0);

        form.header = "Add " + provider.toLowerCase() + " Contact";
        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Item 0 is the port as text and item 1 the HTTP polling checkbox; the submit saves both and
     * parses the port. Reuse refreshes only the port text, and the checkbox keeps its last state.
     */
    public final void showConnectionSettings() {
        BrowserPage form;
        this.currentScreenKey = "CONSETTINGS";

        form = (BrowserPage) this.screens.get(this.currentScreenKey);
        String portText = String.valueOf(LoginController.getInstance().port);
        if (form == null) {
            form = new BrowserPage(false);
            form.title = this.currentScreenKey;
            form.header = "Connection Settings";
            form.addTextField("Port Number:", portText, TextField.NUMERIC, true, true);

            CheckItem httpItem = new CheckItem("Http Connection", "Http Connection (Polling)");
            if (LoginController.getInstance().httpEnabled) {
                httpItem.checked = true;
            } else {
                httpItem.checked = false;
            }
            form.addItem(httpItem);

            form.url = "Change";
            form.backLabel = "Back";

            this.putScreen(this.currentScreenKey, form);
        } else {
            form.setItemText(0, portText);
        }

        form.setSelectedIndex(0);
        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Single phone number field; reuse empties it so an earlier number is not sent again by
     * mistake.
     */
    public final void showInviteForm() {
        BrowserPage form;
        this.currentScreenKey = "INVITE";

        form = (BrowserPage) this.screens.get(this.currentScreenKey);
        if (form == null) {
            form = new BrowserPage(false);
            form.title = this.currentScreenKey;
            form.addTextField("Phone Number", "", TextField.PHONENUMBER, true, true);
            form.header = "Invite a friend";
            form.url = "Invite";
            form.backLabel = "Cancel";

            this.putScreen(this.currentScreenKey, form);

        } else {
            form.setItemText(0, "");
        }

        form.setSelectedIndex(0);

        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Item 0 is the recipient and item 1 the message, limited to 110 characters by maxSize. direct
     * changes only the header here; its effect comes in the SENDSMS submit through sendSmsDirect.
     */
    public final void showSendSmsForm(String number, boolean direct) {
        BrowserPage form;
        this.currentScreenKey = "SENDSMS";
        this.sendSmsDirect = direct;

        form = (BrowserPage) this.screens.get(this.currentScreenKey);
        if (form == null) {
            form = new BrowserPage(false);
            form.title = this.currentScreenKey;
            form.addTextField("To:", number, TextField.PHONENUMBER, true, true);

            TextItem messageText = new TextItem("Message", "", TextField.ANY, true, true);
            messageText.maxSize = 110;

            form.addItem(messageText);
            form.url = "Send";
            form.backLabel = "Cancel";

            this.putScreen(this.currentScreenKey, form);

        } else {
            form.setItemText(0, number);
            form.setItemText(1, "");
        }

        if (direct) {
            form.header = "Send SMS";
        } else {
            form.header = "TXT PORTAL";
        }

        form.setSelectedIndex(0);

        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Full address given to showEditContactForm; the EDITCONTACT submit renames this address, not
     * the user id shown in the form.
     */
    public String pendingContact;

    /**
     * address has to contain '@', since the user id shown is the part before it: "user1@host"
     * shows "user1". Only item 1, the nickname, is read when the form is submitted.
     */
    public final void showEditContactForm(String address, String nickName) {
        BrowserPage form;
        this.currentScreenKey = "EDITCONTACT";

        String userId = address.substring(0, address.indexOf("@"));

        this.pendingContact = address;

        form = (BrowserPage) this.screens.get(this.currentScreenKey);

        if (form == null) {
            form = new BrowserPage(false);
            form.title = this.currentScreenKey;
            form.addTextField("User Id", userId, TextField.EMAILADDR, false, true);
            form.addTextField("NickName", nickName, TextField.ANY, true, true);
            form.header = "Edit Contact Info";
            form.url = "Save";
            this.putScreen(this.currentScreenKey, form);
        } else {
            form.setItemText(0, userId);
            form.setItemText(1, nickName);
        }

        form.setSelectedIndex(0);

        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Shows four fields built from the arguments, with graphic placed in the Status Message field;
     * address has to contain '@' for the same reason as in showEditContactForm. The page sets no
     * submit url, only a Back label.
     */
    public final void showContactInfoForm(String address, String nickName, String presence, String graphic) {
        BrowserPage form;
        this.currentScreenKey = "CONTACTINFO";

        form = (BrowserPage) this.screens.get(this.currentScreenKey);
        String userId = address.substring(0, address.indexOf("@"));

        if (form == null) {
            form = new BrowserPage(false);
            form.title = this.currentScreenKey;
            form.header = "Contact Info";

            form.addTextField("User Id:", userId, TextField.EMAILADDR, false, false);
            form.addTextField("NickName:", nickName, TextField.ANY, false, false);

            form.addTextField("Status Message:", graphic, TextField.ANY, true, false);
            form.addTextField("Presence: ", presence, TextField.ANY, false, false);
            form.backLabel = "Back";

            this.putScreen(this.currentScreenKey, form);

        } else {
            form.setItemText(0, userId);
            form.setItemText(1, nickName);
            form.setItemText(2, graphic);
            form.setItemText(3, presence);

        }

        form.setSelectedIndex(0);
        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Item 0 is a status drop-down with AVAILABLE preselected and item 1 the custom message. The
     * page is never passed to putScreen or screens.put, so the lookup finds nothing and each call
     * builds the form again.
     */
    public final void showCustomStatusForm() {
        BrowserPage form;
        this.currentScreenKey = "CUSTOMSTATUS";

        form = (BrowserPage) this.screens.get(this.currentScreenKey);
        if (form == null) {
            form = new BrowserPage(false);
            form.title = this.currentScreenKey;

            form.url = "Set";
            form.backLabel = "Cancel";
            ChoiceItem statusDrop = new ChoiceItem("Status:", true);
            statusDrop.selected = "AVAILABLE";
            statusDrop.addOption("AVAILABLE");
            statusDrop.addOption("CHAT");
            statusDrop.addOption("AWAY");
            statusDrop.addOption("DND");
            form.addItem(statusDrop);
            form.addTextField("Custom Message:", "", TextField.ANY, true, true);
            form.header = "Status Message";

        } else {
            form.setItemText(1, "");
        }

        form.setSelectedIndex(0);

        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Cached once with the default sort; listType is set on every call, so the cached list always
     * reports OTHERIMLIST.
     */
    public final void showOtherImList() {
        ListScreen screen;
        this.currentScreenKey = "OTHERIMLIST";

        screen = (ListScreen) this.screens.get(this.currentScreenKey);
        if (screen == null) {
            screen = new ListScreen("OTHERIMLIST");
            screen.screenKey = this.currentScreenKey;
            screen.setSortMode(screen.defaultSort);
            this.putScreen(this.currentScreenKey, screen);
        }

        screen.listType = this.currentScreenKey;

        this.chatCanvas.setMenu(screen);
        this.chatCanvas.showAt(0);
    }

    /**
     * Shows the roster and then selects its last tab, so with four tabs the index becomes 3; the
     * canvas is then redrawn with showAt(0).
     */
    public final void refreshRoster() {
        ChatScreen menu;

        this.showRoster();
        menu = (ChatScreen) this.screens.get("ROSTER");
        menu.rosterTab.selectedIndex = menu.rosterTab.getItemCount() - 1;

        this.chatCanvas.showAt(0);
    }

    /**
     * Items: 0 room name, 1 Password Protected checkbox, 2 password; the submit reads by these
     * positions and uses the password only when the box is checked. Reuse clears the two texts but
     * keeps the checkbox state.
     */
    public final void showCreateRoomForm() {
        BrowserPage form;
        this.currentScreenKey = "CREATEROOM";

        form = (BrowserPage) this.screens.get(this.currentScreenKey);
        if (form == null) {
            form = new BrowserPage(false);
            form.title = this.currentScreenKey;
            form.addTextField("Room Name", "", TextField.ANY, true, true);
            form.addCheckbox("", "", "Password Protected", false);
            form.addTextField("Password", "", TextField.PASSWORD, true, false);
            form.header = "Create Room";
            form.url = "Create";
            form.backLabel = "Cancel";

            this.putScreen(this.currentScreenKey, form);
        } else {
            form.setItemText(0, "");
            form.setItemText(2, "");
        }

        form.setSelectedIndex(0);

        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Single room name field; reuse empties it before showing.
     */
    public final void showSearchRoomForm() {
        BrowserPage menu;
        this.currentScreenKey = "SEARCHCHATROOM";

        menu = (BrowserPage) this.screens.get(this.currentScreenKey);
        if (menu == null) {
            menu = new BrowserPage(false);
            menu.title = this.currentScreenKey;
            menu.addTextField("Room Name", "", TextField.ANY, true, true);
            menu.header = "Search Room";
            menu.url = "Search";
            menu.backLabel = "Cancel";

            this.putScreen(this.currentScreenKey, menu);
        } else {
            menu.setItemText(0, "");
        }

        menu.setSelectedIndex(0);

        this.chatCanvas.setMenu(menu);
        this.chatCanvas.showAt(0);
    }

    /**
     * Unlike the other forms it does not call setSelectedIndex; the single checkbox is item 0,
     * which the SERVICESETTINGS submit reads.
     */
    public final void showServiceSettings() {
        BrowserPage menu;
        CheckItem menuItem;
        this.currentScreenKey = "SERVICESETTINGS";

        menu = (BrowserPage) this.screens.get(this.currentScreenKey);
        String serviceMessage = LoginController.getInstance().loadImages;

        if (menu == null) {
            menu = new BrowserPage(false);
            menu.title = this.currentScreenKey;
            menu.header = "Service Settings";

            menu.url = "Set";
            menu.backLabel = "Cancel";

            menuItem = new CheckItem("Image Settings", "Load Images");

            // loadImages is a string, and only "true" checks the box. It is read only when
            // the form is first built.
            if (serviceMessage.equals("true")) {
                menuItem.checked = true;
            } else {
                menuItem.checked = false;
            }

            menu.addItem(menuItem);

            this.putScreen(this.currentScreenKey, menu);
        }
        this.chatCanvas.setMenu(menu);
        this.chatCanvas.showAt(0);
    }

    /**
     * Items: 0 profile name, 1 host drop-down, 2 user name, 3 password, matching the ADDOTHERIM
     * submit. Reuse clears items 0, 2 and 3 and leaves the host choice as last picked.
     */
    public final void showAddOtherImForm() {
        BrowserPage form;
        this.currentScreenKey = "ADDOTHERIM";

        form = (BrowserPage) this.screens.get(this.currentScreenKey);
        if (form == null) {
            form = new BrowserPage(false);
            form.title = this.currentScreenKey;
            form.addTextField("Profile Name:", "", TextField.ANY, true, true);

            ChoiceItem hostDrop = new ChoiceItem("Host", true);
            hostDrop.selected = "yahoo";
            hostDrop.addOption("yahoo");
            hostDrop.addOption("msn");
            form.addItem(hostDrop);

            form.addTextField("User Name:", "", TextField.EMAILADDR, true, true);
            form.header = "Add IM";
            form.addTextField("Password", "", TextField.PASSWORD, true, true);

            form.url = "Add";

            this.putScreen(this.currentScreenKey, form);
        } else {
            form.setItemText(0, "");
            form.setItemText(2, "");
            form.setItemText(3, "");
        }

        form.setSelectedIndex(0);

        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    // the profile name of the IM entry that the EDITOTHERIM form edits
    private String editedProfile;

    /**
     * Same layout as the add form, prefilled from the arguments. editedProfile keeps the profile
     * name as passed in, so the submit can still find the entry after the user renames it in item
     * 0.
     */
    public final void showEditOtherImForm(String profile, String host, String user, String password) {
        BrowserPage form;
        this.currentScreenKey = "EDITOTHERIM";
        this.editedProfile = profile;

        form = (BrowserPage) this.screens.get(this.currentScreenKey);
        if (form == null) {
            form = new BrowserPage(false);
            form.title = this.currentScreenKey;
            form.addTextField("Profile Name:", profile, TextField.ANY, true, true);

            ChoiceItem hostDrop = new ChoiceItem("host", true);
            hostDrop.addOption("yahoo");
            hostDrop.addOption("msn");
            hostDrop.selected = host;

            form.addItem(hostDrop);
            form.header = "Edit " + host + "IM";

            form.addTextField("User Name:", user, TextField.EMAILADDR, true, true);
            form.addTextField("Password", password, TextField.PASSWORD, true, true);

            form.url = "Save";

            this.putScreen(this.currentScreenKey, form);

        } else {
            form.setItemText(0, profile);
            form.setItemText(1, host);
            form.setItemText(2, user);
            form.setItemText(3, password);
        }

        form.setSelectedIndex(0);

        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Reuses the roster screen: showRoster writes ROSTER as the key, then this method replaces it
     * with CHATROOMLIST and selects the second-to-last tab, index 2 of four. It does not call
     * showAt again after changing the tab.
     */
    public final void showChatRoomList() {
        ChatScreen ScrollList;
        this.showRoster();
        ScrollList = (ChatScreen) this.screens.get("ROSTER");
        this.currentScreenKey = "CHATROOMLIST";
        ScrollList.rosterTab.selectedIndex = ScrollList.rosterTab.getItemCount() - 2;
    }

    /**
     * A null bytes argument keeps the previously captured photo in sharedPhotoBytes; the address
     * is stored in the static ChatScreen.selectedContact.
     */
    public final void showCapturedPhoto(String address, byte[] bytes) {
        ChatScreen menu;
        this.currentScreenKey = "CAPTUREPHOTO";

        menu = (ChatScreen) this.screens.get(this.currentScreenKey);
        if (menu == null) {
            menu = new ChatScreen(this.currentScreenKey);
            this.screens.put(this.currentScreenKey, menu);
        }

        if (bytes != null) {
            this.sharedPhotoBytes = bytes;
        }
        ChatScreen.selectedContact = address;
        this.chatCanvas.setMenu(menu);
        this.chatCanvas.showAt(0);
    }

    /**
     * baseType is set on every call, so the cached screen always reports CHATROOM even if
     * something else changed it.
     */
    public final void showChatRoom() {
        ChatScreen ScrollList;
        this.currentScreenKey = "CHATROOM";

        ScrollList = (ChatScreen) this.screens.get(this.currentScreenKey);
        if (ScrollList == null) {
            ScrollList = new ChatScreen(this.currentScreenKey);
            ScrollList.baseType = this.currentScreenKey;
            this.putScreen(this.currentScreenKey, ScrollList);
        }

        ScrollList.baseType = this.currentScreenKey;
        this.chatCanvas.setMenu(ScrollList);
        this.chatCanvas.showAt(0);
    }

    /**
     * Always builds a new contact-sorted list and caches it with putScreen, replacing the earlier
     * one.
     */
    public final void showBroadcastMessage() {
        ListScreen screen;
        this.currentScreenKey = "BROADCASTMSG";

        this.screens.get(this.currentScreenKey);
        screen = new ListScreen("BROADCASTMSG");
        screen.screenKey = this.currentScreenKey;
        screen.setSortMode(screen.contactsSort);
        this.putScreen(this.currentScreenKey, screen);

        screen.listType = this.currentScreenKey;

        this.chatCanvas.setMenu(screen);
        this.chatCanvas.showAt(0);
    }

    /**
     * Same pattern as showBroadcastMessage under its own key, so both lists can be cached at once.
     */
    public final void showBroadcastContacts() {
        ListScreen screen;
        this.currentScreenKey = "BROADCASTMSGCONTACT";

        this.screens.get(this.currentScreenKey);
        screen = new ListScreen("BROADCASTMSGCONTACT");
        screen.screenKey = this.currentScreenKey;
        screen.setSortMode(screen.contactsSort);
        this.putScreen(this.currentScreenKey, screen);

        screen.listType = this.currentScreenKey;

        this.chatCanvas.setMenu(screen);
        this.chatCanvas.showAt(0);
    }

    /**
     * Builds an invite list for room with Invite and Back labels; any exception while building is
     * printed and the canvas keeps the screen it had.
     */
    public final void showInviteMucForm(ChatRoom room) {
        ListScreen inviteScreen;

        try {
            this.currentScreenKey = "INVITEMUC";
            this.screens.get(this.currentScreenKey);

            inviteScreen = new ListScreen("INVITEMUC", room);
            inviteScreen.screenKey = this.currentScreenKey;
            inviteScreen.listType = this.currentScreenKey;
            inviteScreen.setSortMode(inviteScreen.contactsSort);
            inviteScreen.submitLabel = "Invite";
            inviteScreen.backLabel = "Back";
            this.putScreen(this.currentScreenKey, inviteScreen);

            this.chatCanvas.setMenu(inviteScreen);
            this.chatCanvas.showAt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a new list on every call, caches it, then loads members; setSortMode receives the
     * screen's own current sortMode.
     */
    public final void showMemberList() {
        BaseScreen memberList;
        this.currentScreenKey = "MEMBERLIST";

        this.screens.get(this.currentScreenKey);

        memberList = new ListScreen(this.currentScreenKey);
        memberList.screenKey = this.currentScreenKey;

        memberList.setSortMode(memberList.sortMode);

        this.putScreen(this.currentScreenKey, memberList);
        memberList.loadMembers();

        this.chatCanvas.setMenu(memberList);
        this.chatCanvas.showAt(0);
    }

    /**
     * Prefills "+"; the EXTRACTNUMBER submit treats an unchanged "+" as empty and adds the '+'
     * when only digits were typed.
     */
    private void showExtractNumberForm() {
        BrowserPage form;
        this.currentScreenKey = "EXTRACTNUMBER";

        form = (BrowserPage) this.screens.get(this.currentScreenKey);

        if (form == null) {
            form = new BrowserPage(false);
            form.title = this.currentScreenKey;
            form.addTextField("Mobile Number", "+", TextField.PHONENUMBER, true, true);
            form.header = "Sign In";
            form.url = "SignIn";
            form.backLabel = "Cancel";
            this.putScreen(this.currentScreenKey, form);
        } else {
            form.setItemText(0, "+");
        }

        form.setSelectedIndex(0);

        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Items 0 and 1 are the password and its confirmation, item 2 the optional email; the submit
     * registers under LoginController.user, so that field must already hold the number being
     * enrolled.
     */
    public final void showEnrollmentForm() {
        BrowserPage form;
        this.currentScreenKey = "ENROLLMENT";

        form = (BrowserPage) this.screens.get(this.currentScreenKey);
        if (form == null) {
            form = new BrowserPage(false);
            form.title = this.currentScreenKey;
            form.addTextField("Choose Password", "", TextField.PASSWORD, true, true);
            form.addTextField("Confirm Password", "", TextField.PASSWORD, true, true);
            form.addTextField("Email (Optional)", "", TextField.EMAILADDR, true, false);
            form.header = "Account Registration";
            form.url = "Register";
            form.backLabel = "Cancel";
            this.putScreen(this.currentScreenKey, form);
        } else {
            form.setItemText(0, "");
            form.setItemText(1, "");
            form.setItemText(2, "");
        }

        form.setSelectedIndex(0);

        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Cached once, but reloadRoster runs on every show so the list reflects the current roster.
     */
    public final void showGroupList() {
        ListScreen grpList;
        this.currentScreenKey = "GROUPLIST";

        grpList = (ListScreen) this.screens.get(this.currentScreenKey);
        if (grpList == null) {
            grpList = new ListScreen(this.currentScreenKey);
            grpList.screenKey = this.currentScreenKey;
            grpList.setSortMode(grpList.contactsSort);
            this.putScreen(this.currentScreenKey, grpList);
        }

        grpList.reloadRoster();
        this.chatCanvas.setMenu(grpList);
        this.chatCanvas.showAt(0);
    }

    /**
     * The room name travels in the header: the MUCPASSWORD submit passes currentForm.header to
     * openRoomWithPassword, so title must be the room name, and reuse writes it again.
     */
    public final void showMucPasswordForm(String title) {
        BrowserPage form;
        this.currentScreenKey = "MUCPASSWORD";
        form = (BrowserPage) this.screens.get(this.currentScreenKey);
        if (form == null) {
            form = new BrowserPage(false);
            form.title = this.currentScreenKey;
            form.header = title;
            form.addTextField("Room Password", "", TextField.PASSWORD, true, true);
            form.url = "Join";
            form.backLabel = "Cancel";

            this.putScreen(this.currentScreenKey, form);
        } else {
            form.setItemText(0, "");
            form.header = title;
        }

        form.setSelectedIndex(0);

        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Single service id field; reuse empties it before showing.
     */
    public final void showAddServiceForm() {
        BrowserPage form;
        this.currentScreenKey = "ADDSERVICE";

        form = (BrowserPage) this.screens.get(this.currentScreenKey);
        if (form == null) {
            form = new BrowserPage(false);
            form.header = "Add Service";
            form.addTextField("Service Id", "", TextField.ANY, true, true);
            form.url = "Set";
            form.backLabel = "Cancel";

            form.title = this.currentScreenKey;
            this.putScreen(this.currentScreenKey, form);

        } else {
            form.setItemText(0, "");
        }

        form.setSelectedIndex(0);
        this.chatCanvas.setMenu(form);
        this.chatCanvas.showAt(0);
    }

    /**
     * Built with the true constructor flag, unlike the forms, and filled by loadPage from bytes
     * each time it is shown; cancelling disposes it and removes it from the cache.
     */
    public final void showBrowserPage(byte[] bytes) {
        BrowserPage browserPage;
        this.currentScreenKey = "BROWSERPAGE";
        browserPage = (BrowserPage) this.screens.get(this.currentScreenKey);
        if (browserPage == null) {
            browserPage = new BrowserPage(true);
            this.putScreen(this.currentScreenKey, browserPage);
        }

        browserPage.loadPage(bytes);

        this.chatCanvas.setMenu(browserPage);
        this.chatCanvas.showAt(0);
    }

    /**
     * Fetches the image from url synchronously, passing the canvas height and width, and shows it
     * as the only item. A null address means an advertisement page with no submit label and no
     * wait screen. Otherwise the header names the sender, a wait screen covers the download and
     * renderCanvas ends it once the bytes arrive. The page is never cached.
     */
    public final void showSharedPhotoForm(String address, String url) {
        BrowserPage screen;
        this.currentScreenKey = "SHAREDPHOTO";
        screen = new BrowserPage(false);
        if (address == null) {
            screen.header = "Partner* Ads ";
        } else {
            String sender = (AccountManager.getInstance()).getDisplayName(address);
            screen.header = sender + "'s Photo";
            screen.url = "Save Image";
            getInstance().chatCanvas.showWait("Processing");
        }

        byte[] imageData = (YBMidlet.getImagefrmUrl(url, this.chatCanvas.getHeight(), this.chatCanvas.getWidth()));
        if (address != null) {
            this.renderCanvas();
        }
        Image streamedImage = Image.createImage(imageData, 0, imageData.length);

        ImageItem itemImage = new ImageItem(streamedImage);
        itemImage.centerVertically = true;
        itemImage.align = "center";
        // src keeps the url, which the SHAREDPHOTO submit reads back to offer the download.
        itemImage.src = url;
        screen.addItem(itemImage);
        screen.backLabel = "Back";

        screen.title = this.currentScreenKey;
        screen.showChrome = false;

        screen.setSelectedIndex(0);
        this.chatCanvas.setMenu(screen);
        this.chatCanvas.showAt(0);
    }

    /**
     * Removes every cached screen except ROSTER, SERVICES and CHATROOM; unlike putScreen it does
     * not keep CHAT.
     */
    public final void clearTransientScreens() {
        Enumeration keys = this.screens.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (!key.equals("ROSTER") && !key.equals("SERVICES") && !key.equals("CHATROOM")) {
                this.screens.remove(key);
            }
        }
    }

    // caches a screen; when more than two are cached, up to two non-core screens are evicted first
    public final void putScreen(String key, Object value) {
        Enumeration keys;
        int i;
        int max;
        String oldScreen;
        // Only the first two keys of the Hashtable enumeration are checked, and that order is not
        // insertion order, so which screens go cannot be predicted. With {ROSTER, INVITE,
        // LOGINFORM}, if ROSTER and INVITE come first, INVITE is dropped, ROSTER stays, and the
        // new screen makes three again.
        if (this.screens.size() > 2) {
            keys = this.screens.keys();
            max = 2;
            for (i = 0; i < max; i++) {
                oldScreen = (String) keys.nextElement();
                if (!oldScreen.equals("CHATROOM")
                        && !oldScreen.equals("CHAT")
                        && !oldScreen.equals("ROSTER")
                        && !oldScreen.equals("SERVICES")) {
                    this.screens.remove(oldScreen);
                }
            }
        }
        this.screens.put(key, value);
    }

    /**
     * Disposes every cached screen, then drops the screen, image and sprite tables and the canvas,
     * clears queued commands and stops the background worker. Afterwards the show methods would
     * meet null fields until init runs again, and init rebuilds images and sprites because these
     * fields are now null.
     */
    public final void destroyScreens() {
        Enumeration keys = this.screens.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Screen scr = (Screen) this.screens.remove(key);
            scr.dispose();
        }

        this.screens = null;
        this.chatCanvas.resetScreen();
        BaseCanvas.clearAll();
        this.chatCanvas = null;
        if (this.images != null) {
            this.images.clear();
            this.images = null;
        }

        if (this.sprites != null) {
            this.sprites.clear();
            this.sprites = null;
        }
        this.commandStack.removeAllElements();
        BackgroundWorker.getInstance().stop();
    }

    /**
     * Passes true to destroyApp, the unconditional form of MIDlet shutdown.
     */
    private void exitApp() {
        this.midlet.destroyApp(true);
    }

    /**
     * Dispatches on the page title, which each show method set to its screen key, and reads fields
     * by position, so every branch depends on the item order its form was built with. Most
     * branches end by showing the roster or the chat room list; some validation failures only
     * queue an alert.
     */
    public final void onFormSubmit(BrowserPage currentForm) {
        if (currentForm.title.equals("LOGINFORM")) {
            // The roster is shown before validation, so an empty login lands on the roster with
            // the alert queued.
            this.showRoster();

            String username = currentForm.getTextItem(0).getText();
            String password = currentForm.getTextItem(1).getText();

            // Only both fields empty counts as missing; a username with an empty password is still
            // sent.
            if (username.equals("") && password.equals("")) {
                this.pushCommand("ALERT", "", "Fill in the necessary info", "");

            } else {
                LoginController.getInstance().user = username;
                LoginController.getInstance().password = password;
                LoginController.getInstance().autoLogin = currentForm.getImageItem(2).checked;
                LoginController.getInstance().connectWithCredentials();
            }

        } else if (currentForm.title.equals("ADDCONTACT")) {
            String userId = currentForm.getTextItem(0).getText();
            String nickName = currentForm.getTextItem(1).getText();
            String provider = this.pendingProvider.toLowerCase();
            int domainIndex = -1;
            String fullId = userId;

            if (userId.startsWith("+")) {
                fullId = fullId.substring(1, fullId.length());
            }

            domainIndex = fullId.indexOf("@");
            if (provider.equals("yahoo")) {
                fullId = fullId + "@yahoo." + LoginController.getInstance().domain;
            } else if (provider.equals("msn")) {
                if (domainIndex != -1) {
                    fullId = fullId.substring(0, domainIndex + 1) + "msn." + fullId.substring(domainIndex + 1);
                }
            } else if (provider.equals("google")) {
                if (domainIndex == -1) {
                    fullId = fullId + "@gmail.com";
                }
            } else if (provider.equals("txtportal")) {
                fullId = fullId + "@txtportal." + LoginController.getInstance().domain;
            }

            LoginController.getInstance().addBuddy(fullId, nickName);
            this.showRoster();

        } else if (currentForm.title.equals("EDITCONTACT")) {
            String nickName = currentForm.getTextItem(1).getText();

            LoginController.getInstance().renameContact(this.pendingContact, nickName);

            this.showRoster();
        } else if (currentForm.title.equals("ADDOTHERIM")) {
            // The new entry is appended to ImList and saved before the list is shown. During first
            // run the wizard goes on: log in to the new host, show a wait, queue the step 4 alert
            // and open the alias form, whose submit ends first run.
            String profileName = currentForm.getTextItem(0).getText();
            String host = currentForm.getItem(1).getText();
            String userImId = currentForm.getTextItem(2).getText();
            String password = currentForm.getTextItem(3).getText();

            OtherIm otherImNode = new OtherIm(profileName, host, userImId, password, false);
            ImList.getInstance().items.addElement(otherImNode);
            ImList.getInstance().save();

            this.showOtherImList();
            if (LoginController.getInstance().firstRun) {
                LoginController.getInstance().loginOtherIm(host, userImId,
                        password, "");
                this.chatCanvas.showWait("Logging in to " + host);
                this.pushCommand("ALERT", "", AppConstants.STEP4_TEXT, "");
                this.showChangeAliasForm("");
            }

        } else if (currentForm.title.equals("EDITOTHERIM")) {
            String profileName = currentForm.getTextItem(0).getText();
            String host = currentForm.getItem(1).getText();
            String userImId = currentForm.getTextItem(2).getText();
            String password = currentForm.getTextItem(3).getText();

            // editedProfile, not the possibly renamed item 0, locates the entry, and the result of
            // findByProfile is used directly.
            OtherIm otherImNode = ImList.getInstance().findByProfile(this.editedProfile);
            otherImNode.profileName = profileName;
            otherImNode.host = host;
            otherImNode.user = userImId;
            otherImNode.password = password;
            ImList.getInstance().save();
            this.showOtherImList();

        } else if (currentForm.title.equals("CONSETTINGS")) {
            // Both values are saved as text in preferences before the port is parsed into
            // LoginController.
            String portNumber = currentForm.getTextItem(0).getText();
            boolean httpOn = currentForm.getImageItem(1).checked;
            PreferenceStore.getInstance().putString("port", portNumber);
            PreferenceStore.getInstance().putString("httpenable", String.valueOf(httpOn));

            LoginController.getInstance().port = Integer.parseInt(portNumber);
            LoginController.getInstance().httpEnabled = httpOn;

            this.showRoster();

        } else if (currentForm.title.equals("CHANGEALIAS")) {
            // Checks run in order: unchanged, contains '@', contains a space; the first match
            // queues its alert and nothing is saved. A valid alias is set, stored under ALIAS and
            // used as nickname; during first run this submit clears firstRun and shows the roster,
            // otherwise it returns to the chat room list.
            String alias = currentForm.getTextItem(0).getText();
            if (alias.equals(LoginController.getInstance().alias)) {
                this.pushCommand("ALERT", "", "You haven't change your alias", "");
            } else if (alias.indexOf("@") != -1) {
                this.pushCommand("ALERT", "", "No '@' please", "");

            } else if (alias.indexOf(" ") != -1) {
                this.pushCommand("ALERT", "", "Please create a single word alias", "");

            } else {
                LoginController.getInstance().setAlias(alias);
                PreferenceStore.getInstance().putString("ALIAS", alias);

                LoginController.getInstance().setNickname(alias);

                if (LoginController.getInstance().firstRun) {
                    LoginController.getInstance().firstRun = false;

                    this.showRoster();
                } else {
                    this.showChatRoomList();

                }
            }

        } else if (currentForm.title.equals("SENDSMS")) {
            // Any '+' in the number causes its first character to be dropped, on the basis that
            // the '+' leads: "+12345" becomes "12345".
            String message = currentForm.getTextItem(1).getText();
            String to = currentForm.getTextItem(0).getText();
            if (to.indexOf("+") != -1) {
                to = to.substring(1, to.length());
            }

            // Portal route: the number must parse as a long, and the infobot address receives "SMS
            // +12345 text". Direct route: the payload "12345|text|" is queued with a confirm
            // dialog, and the SENDSMS branch of handleCommand splits it again.
            if (!this.sendSmsDirect) {
                try {
                    Long.parseLong(to);

                    message = "SMS +" + to + " " + message;
                    LoginController.getInstance().sendMessage(
                            "infobot@infobot." + LoginController.getInstance().domain, message);

                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                    this.pushCommand("ALERT", "", "Can't send message to user via Text Portal", "");
                }
            } else {
                message = to + "|" + message + "|";
                this.pushCommand("DIALOG", "SENDSMS", "Local carrier rates apply, write SMS to:\n" + to + " ?", message);
            }
            this.showRoster();
        } else if (currentForm.title.equals("INVITE")) {
            // Sends the fixed invitation text to the entered number; a send failure is only
            // printed and the roster is shown anyway.
            String to = currentForm.getTextItem(0).getText();
            String message = "Please download and install YB IM on your phone now so I can add you to my contact list. Here's the link http://www.messenger.example";
            try {
                LoginController.getInstance();
                AppSettings.sendSmsTo(message, to);
            } catch (Exception sendEx) {
                sendEx.printStackTrace();
            }
            this.showRoster();

        } else if (currentForm.title.equals("ADDSERVICE")) {
            // Marks serviceId with status 1 and saves the service list, then returns to the
            // roster's last tab.
            String serviceId = currentForm.getTextItem(0).getText();

            this.chatCanvas.showWait("Subcribing service");

            LoginController.getInstance().setServiceStatus(serviceId, 1);
            LoginController.getInstance().saveServices();

            this.refreshRoster();
        } else if (currentForm.title.equals("CHANGEPASSWORD")) {
            // The autologin preference is saved before any check. When the old password equals the
            // one held by LoginController and both new entries match, the new password is stored,
            // kept in memory and sent with changePassword. Unmatched new entries show an alert; a
            // wrong old password changes nothing. All three fields empty only reports the
            // autologin state and returns to the roster.
            String masterpass = LoginController.getInstance().password;
            String password = currentForm.getTextItem(0).getText();
            String password1 = currentForm.getTextItem(1).getText();
            String password2 = currentForm.getTextItem(2).getText();
            CheckItem autoLogin = currentForm.getImageItem(3);

            PreferenceStore.getInstance().putString("autologin", String.valueOf(autoLogin.checked));
            if (((password != null) && (password1 != null)) && (password2 != null)) {
                if (masterpass.equals(password)) {
                    if (password1.equals(password2)) {
                        if (autoLogin.checked) {
                            this.chatCanvas.showAlert("Auto Login Enabled");
                        } else {
                            this.chatCanvas.showAlert("Auto Login Disabled ");
                        }
                        this.showRoster();
                        PreferenceStore.getInstance().putString("password", password2);
                        LoginController.getInstance().password = password2;
                        LoginController.getInstance().changePassword(password, password2);
                    } else {
                        this.chatCanvas.showAlert("Password does not match");
                    }
                }
            }
            if ((password.equals("") && password1.equals("")) && password2.equals("")) {
                if (autoLogin.checked) {
                    this.pushCommand("ALERT", "", "Auto Login Enabled", "");
                } else {
                    this.pushCommand("ALERT", "", "Auto Login Disabled ", "");
                }
                this.showRoster();
            }
        } else if (currentForm.title.equals("SOUNDSETTINGS")) {
            // Item positions match showSoundSettings. The volume heading gets "0" appended, so 7
            // is stored as "70", and the tone preference is written only when the current tone is
            // not Default.mid.
            String volume = currentForm.getItem(0).getText() + "0";
            LoginController.getInstance().vibrateLevel = Integer.parseInt(currentForm.getItem(1).getText());

            LoginController.getInstance().volume = volume;

            tickerAlertEnabled = currentForm.getImageItem(2).checked;
            tickerSpeed = Integer.parseInt(currentForm.getItem(3).getText());

            PreferenceStore.getInstance().putString("SETTINGS_TICKER", String.valueOf(tickerAlertEnabled));
            PreferenceStore.getInstance().putString("setting_speed_ticker", String.valueOf(tickerSpeed));

            PreferenceStore.getInstance().putString("VolumeSettings", volume);
            PreferenceStore.getInstance().putString("VIBRATELEVEL", String.valueOf(LoginController.getInstance().vibrateLevel));
            String currMsgTone = LoginController.getInstance().alertTone;

            if (!currMsgTone.equals("Default.mid")) {
                PreferenceStore.getInstance().putString("alertmsgtone", LoginController.getInstance().alertTone);
            }
            this.showRoster();

        } else if (currentForm.title.equals("CREATEROOM")) {
            // Room names with '@' or a space are rejected with an alert; otherwise a checked item
            // 1 opens the room with the password from item 2, and an unchecked one enters it
            // without.
            String roomName = currentForm.getTextItem(0).getText();
            String password = currentForm.getTextItem(2).getText();
            CheckItem passwordNeeded = currentForm.getImageItem(1);
            if (roomName.indexOf("@") != -1) {
                this.pushCommand("ALERT", "", "Please don't use '@' in creating a room", "");
            } else if (roomName.indexOf(" ") != -1) {
                this.pushCommand("ALERT", "", "One word room name only", "");
            } else {
                if (passwordNeeded.checked) {
                    LoginController.getInstance().openRoomWithPassword(roomName, password);

                } else {
                    LoginController.getInstance().enterRoom(roomName);
                }

                this.showChatRoomList();
                this.chatCanvas.showWait("Joining " + roomName);
            }

        } else if (currentForm.title.equals("SEARCHCHATROOM")) {
            String roomName = currentForm.getTextItem(0).getText();
            // The search request goes through LoginController before the chat room tab is shown.
            LoginController.getInstance().searchRooms(roomName);

            this.showChatRoomList();

        } else if (currentForm.title.equals("GENERICFORM1")) {
            // reply starts as item 0's text and is read again according to the stored type;
            // whatever the type, the answer goes back through answerQuery with the stored target
            // and key.
            String reply = currentForm.getItem(0).getText();
            if (this.genericFormType.startsWith("TEXT") || this.genericFormType.startsWith("NONE")) {
                reply = currentForm.getTextItem(0).getText();
            } else if (this.genericFormType.startsWith("DROP")) {
                reply = currentForm.getItem(0).getText();
            }

            LoginController.getInstance().answerQuery(this.genericFormTarget, this.genericFormKey, reply);
            this.showRoster();

        } else if (currentForm.title.equals("GENERICFORM")) {
            // By key prefix: "ALIAS" sets and stores the alias and shows the chat room list;
            // "alias" saves the generic setting and the alias and shows the roster; any other key
            // saves only the generic setting. startsWith is case-sensitive, so the two prefixes
            // never overlap.
            String reply = currentForm.getTextItem(0).getText();
            if (this.genericFormKey.startsWith("ALIAS")) {
                LoginController.getInstance().setAlias(reply);
                PreferenceStore.getInstance().putString("ALIAS", reply);
                this.showChatRoomList();
            } else if (this.genericFormKey.startsWith("alias")) {
                LoginController.getInstance().saveGenericSetting(this.genericFormKey, reply);
                LoginController.getInstance().saveAlias(reply);
                this.showRoster();
            } else {
                LoginController.getInstance().saveGenericSetting(this.genericFormKey, reply);
                this.showRoster();
            }

        } else if (currentForm.title.equals("EXTRACTNUMBER")) {
            // A lone "+" means nothing was typed. A logged-in session clears the account data and
            // sets the user without the '+', so "+12345" becomes "12345"; otherwise the number is
            // checked with its '+' through checkNumber.
            String userId = currentForm.getTextItem(0).getText();

            if (userId.equals("+")) {
                this.pushCommand("ALERT", "", "Please enter your mobile number", "");
            } else {
                if (!userId.startsWith("+")) {
                    userId = "+" + userId;
                }
                this.chatCanvas.showWait("Checking ID");
                if (this.loggedIn) {
                    LoginController.getInstance().clearAccountData();
                    LoginController.getInstance().setUser(userId.substring(1));
                } else {
                    LoginController.getInstance().checkNumber(userId);
                }
            }

        } else if (currentForm.title.equals("ENROLLMENT")) {
            String password = currentForm.getTextItem(0).getText();
            String password_confirm = currentForm.getTextItem(1).getText();
            String email = currentForm.getTextItem(2).getText();

            // Matching passwords register the account for the current user with empty optional
            // fields and the app version, keep the password and set firstRun, which the ADDOTHERIM
            // and CHANGEALIAS branches read later.
            if (password.equals(password_confirm)) {
                LoginController.getInstance().registerAccount(LoginController.getInstance().user,
                        password, "", "", "", "", email, AppConstants.VERSION);
                LoginController.getInstance().password = password;
                LoginController.getInstance().firstRun = true;
                this.showRoster();
                this.chatCanvas.showWait("Creating your account ...");
            } else {
                this.pushCommand("ALERT", "", "Passwords do not match.", "");
            }
        } else if (currentForm.title.equals("CREATEBROADMSG")) {
            String message = currentForm.getTextItem(0).getText();

            // Sends to the recipients stored by showCreateBroadcastForm, not to anything on the
            // form itself.
            LoginController.getInstance().sendBroadcast(this.broadcastRecipients, message);
            this.showRoster();

        } else if (currentForm.title.equals("CHANGESUB")) {
            String subject = currentForm.getTextItem(0).getText();

            // pendingSubject from showChangeSubjectForm is the first argument and the typed text
            // the second.
            LoginController.getInstance().setSubject(this.pendingSubject, subject);
            this.showChatRoom();

        } else if (currentForm.title.equals("CUSTOMSTATUS")) {
            // The status goes to LoginController.setPresence and also to the static setPresence,
            // which stores it in preferences; refreshStatus then redraws the status display.
            String status = currentForm.getItem(0).getText();
            String statusMessage = currentForm.getTextItem(1).getText();
            LoginController.getInstance().setPresence(status, statusMessage);
            setPresence(status, statusMessage);
            this.showRoster();
            this.chatCanvas.refreshStatus();
        } else if (currentForm.title.equals("MUCPASSWORD")) {
            String mucName = currentForm.header;
            String password = currentForm.getTextItem(0).getText();
            LoginController.getInstance().openRoomWithPassword(mucName, password);

            this.showRoster();
            this.chatCanvas.showWait("Joining " + mucName);
        } else if (currentForm.title.equals("YEHBA_ADS")) {
            this.showRoster();
        } else if (currentForm.title.equals("SHAREDPHOTO")) {
            String imageUrl;
            ImageItem img = (ImageItem) currentForm.getItem(0);

            imageUrl = img.src;
            if (imageUrl != null) {
                this.pushCommand("DIALOG", "DOWNLOADINGIMAGE",
                        "Warning!\n Downloading the image might cause the application to close.\n" + " Do you want to continue?", imageUrl);
            }
        } else if (currentForm.title.equals("SERVICESETTINGS")) {
            // The checkbox is stored as "true" or "false", the same string form
            // showServiceSettings compares against.
            CheckItem itemImg = currentForm.getImageItem(0);
            LoginController.getInstance().loadImages = String.valueOf(itemImg.checked);
            PreferenceStore.getInstance().putString("SERVICESETTINGS", String.valueOf(itemImg.checked));
            this.showRoster();
        } else if (currentForm.title.equals("DISPLAYSETTINGS")) {
            CheckItem imgNumKeys = (CheckItem) currentForm.getItem(0);
            this.chatCanvas.numericKeys = imgNumKeys.checked;

            PreferenceStore.getInstance().putString("numerickey", String.valueOf(imgNumKeys.checked));

            // This width and colour test has to match the one in showDisplaySettings, because only
            // under it do items 1 and 2 exist.
            if (this.chatCanvas.getWidth() > 128 && (this.getDisplay().numColors()) >= 65536) {
                LoginController.getInstance().contactFontSize = String.valueOf(currentForm.getItem(1).getText());
                PreferenceStore.getInstance().putString("CONTACTFONTSIZE", currentForm.getItem(1).getText());

                LoginController.getInstance().chatFontSize = currentForm.getItem(2).getText();
                PreferenceStore.getInstance().putString("CHATFONTSIZE", currentForm.getItem(2).getText());
            }
            this.showRoster();
        }
    }

    /**
     * Most titles return to the roster through the final call; the branches that return early send
     * the user back to the list or room the form was opened from.
     */
    public final void onFormCancel(BrowserPage currentForm) {
        if (currentForm.title.equals("ADDOTHERIM")) {
            this.showOtherImList();
            return;
        } else if (currentForm.title.equals("EDITOTHERIM")) {
            this.showOtherImList();
            return;
        } else if (currentForm.title.equals("CREATEROOM")) {
            this.showChatRoomList();
            return;
        } else if (currentForm.title.equals("SEARCHCHATROOM")) {
            this.showChatRoomList();
            return;
        } else if (currentForm.title.equals("GENERICFORM")) {
            // Keys starting with "ALIAS" go to the chat room list. Keys starting with "email-ret"
            // or "alias" fall through to the roster. Any other key returns at once, showing the
            // chat room list only for the entrance and exit message keys, so the canvas otherwise
            // keeps its screen.
            if (this.genericFormKey.startsWith("ALIAS")) {
                this.showChatRoomList();
                return;
            } else if (!this.genericFormKey.startsWith("email-ret") && !this.genericFormKey.startsWith("alias")) {
                if (this.genericFormKey.startsWith("chatentrancemsg")) {
                    this.showChatRoomList();
                } else if (this.genericFormKey.startsWith("chatexit")) {
                    this.showChatRoomList();
                }
                return;
            }
        } else if (currentForm.title.equals("CHANGESUB")) {
            this.showChatRoom();
            return;
        } else if (currentForm.title.equals("ADDSERVICE")) {
            // Returns to the roster's last tab, then asks LoginController to handle a reset.
            this.refreshRoster();
            (LoginController.getInstance()).onResetRequest();
            return;
        } else if (currentForm.title.equals("BROWSERPAGE")) {
            // Disposes the page and drops it from the cache, so the next showBrowserPage builds a
            // new one.
            currentForm.dispose();
            this.screens.remove("BROWSERPAGE");
            this.refreshRoster();
            return;
        } else if (currentForm.title.equals("CHANGEALIAS")) {
            // Outside first run cancel goes to the chat room list; during first run it ends first
            // run and shows the roster, as a successful submit would.
            if (!(LoginController.getInstance()).firstRun) {
                this.showChatRoomList();
                return;
            }
            (LoginController.getInstance()).firstRun = false;
        }

        this.showRoster();
    }

    /**
     * Runs the accepting action of a queued command. It first pops the head of the queue, so it
     * must be called for the command that peekCommand returned. key carries that command's
     * payload, and several types split it with DelimitedReader into fields in a fixed order.
     */
    public final void handleCommand(String type, String key) {
        this.startupPending = true;
        this.popCommand();

        if (type.equals("LOGOUT")) {
            // An empty key exits the app; otherwise key names the account to log off, with a wait
            // screen shown meanwhile.
            if (key.length() == 0) {
                this.midlet.destroyApp(true);

            } else {

                this.chatCanvas.showWait("Logging off " + key);
                LoginController.getInstance().logoffAccount(key);
            }
        } else if (type.equals("EXIT")) {
            getInstance().exitApp();

        } else if (type.equals("SUBREQ")) {
            // Payload fields are the sender then the contact name, read in that order.
            DelimitedReader r = new DelimitedReader();
            String request = key;
            String from = DelimitedReader.nextField(r, request);
            String contactName = DelimitedReader.nextField(r, request);

            LoginController.getInstance().requestSubscription(from, contactName);
            this.chatCanvas.showAt(0);

        } else if (type.equals("SUBREQCHAT")) {
            DelimitedReader r = new DelimitedReader();
            String request = key;
            String from = DelimitedReader.nextField(r, request);
            String contactName = DelimitedReader.nextField(r, request);

            LoginController.getInstance().requestChat(from, contactName, true);

        } else if (type.equals("MUCINVITE")) {
            ListScreen listPage;
            ChatRoom chatRoom;
            // openRoom is called with 30, "public" and true; a room already fully loaded is added
            // and shown at once. Otherwise joining is refused once three rooms are joined; below
            // that the CHATROOMLIST screen is fetched or built, stored with screens.put, and told
            // to join before the enter request is sent.
            chatRoom = ChatManager.getInstance().openRoom(key, 30, "public", true);
            if (chatRoom.fullyLoaded) {
                ChatManager.getInstance().addRoom(chatRoom);
                this.getScreen("CHATROOM");
                this.showChatRoom();
            } else {
                if ((ChatManager.getInstance().joinedRooms.size()) >= 3) {
                    this.pushCommand("ALERT", "", "You cannot join more than 3 rooms at a time.", "");
                } else {
                    listPage = (ListScreen) this.getScreen("CHATROOMLIST");
                    if (listPage == null) {
                        listPage = new ListScreen("CHATROOMLIST");
                        listPage.screenKey = "CHATROOMLIST";
                        listPage.setSortMode(listPage.sortMode);
                        this.screens.put("CHATROOMLIST", listPage);
                    }

                    listPage.joinRoom(chatRoom.name, chatRoom);
                    LoginController.getInstance().enterRoom(chatRoom.name);
                }

            }
        } else if (type.equals("SENDSMS")) {
            // Payload is "to|message|" as built by the SENDSMS submit. The number must parse as a
            // long; '+' is added unless it starts with "0", so "12345" is sent to "+12345" and
            // "012345" stays as it is. Parse or send failures queue an alert.
            DelimitedReader r = new DelimitedReader();
            String request = key;
            String to = DelimitedReader.nextField(r, request);
            if (to.indexOf("+") != -1) {
                to = to.substring(1, to.length());
            }
            String message = DelimitedReader.nextField(r, request);

            try {
                Long.parseLong(to);
                if (!to.startsWith("0") && !to.startsWith("+")) {
                    to = "+" + to;
                }

                try {
                    AppSettings.sendSmsTo(message, to);
                } catch (Exception sendEx) {
                    this.pushCommand("ALERT", "", "Can't send message to user via SMS", "");
                    sendEx.printStackTrace();
                }

            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                this.pushCommand("ALERT", "", "Can't send message to user via SMS", "");
            }
        } else if (type.equals("WIZ_ASK_RELOGIN")) {
            // Accepting the relogin question reconnects with the stored credentials.
            LoginController.getInstance().connect();
        } else if (type.equals("WIZ_ASK_FIRST_TIME")) {
            showExtractNumberForm();
        } else if (type.equals("WIZ_ASK_ADD_OTHER_IM")) {
            this.showAddOtherImForm();
        } else if (type.equals("WIZ_ASK_CHANGE_NUMBER")) {
            // Resets stored settings, clears and reloads the account store, then starts again at
            // the number form.
            resetSettings();
            AccountManager acc = AccountManager.getInstance();
            acc.clearLocal();
            acc.reload();

            showExtractNumberForm();
        } else if (type.equals("DOWNLOADINGIMAGE")) {
            try {
                // close the app if the platform needs to exit before handling the request
                if (this.midlet.platformRequest(key)) {
                    this.midlet.destroyApp(true);
                }
            } catch (ConnectionNotFoundException ex) {
                ex.printStackTrace();

            }
        } else if (type.equals("PHOTOSHAREDIALOG")) {
            // Payload fields are the sender then the image url, handed straight to
            // showSharedPhotoForm.
            DelimitedReader r = new DelimitedReader();
            String request = key;
            String from = DelimitedReader.nextField(r, request);
            String ImageUrl = DelimitedReader.nextField(r, request);
            this.showSharedPhotoForm(from, ImageUrl);
        } else if (type.equals("RESTOREDEFAULT")) {
            // Same reset as changing number, but resumes LoginController instead of asking for a
            // number.
            resetSettings();
            AccountManager acc = AccountManager.getInstance();
            acc.clearLocal();
            acc.reload();
            LoginController.getInstance().onResumed();

        } else if (type.equals("GENERALQUERY")) {
            DelimitedReader r = new DelimitedReader();
            String request = key;
            String senderId = DelimitedReader.nextField(r, request);
            String prompt = DelimitedReader.nextField(r, request);

            // Accepting answers YES; handleCommandFallback answers the same query with NO.
            LoginController.getInstance().answerQuery(senderId, prompt, "YES");
        } else if (type.equals("IMAGEUPLOADER")) {
            boolean fileSupport;
            // File access is judged by whether the FileConnection version property is present.
            fileSupport = System.getProperty("microedition.io.file.FileConnection.version") != null ? true : false;

            if (!fileSupport) {
                this.pushCommand("ALERT", "", "Your phone can't access the file System", "");
            } else {
                ImageUploader uploader = new ImageUploader(true, 3);
                uploader.start();
            }
        } else if (type.equals("KICKAMEMBER")) {
            // Payload fields are the nickname then the jid.
            DelimitedReader r = new DelimitedReader();
            String request = key;
            String nickName = DelimitedReader.nextField(r, request);
            String jid = DelimitedReader.nextField(r, request);

            LoginController.getInstance().kickMember(nickName, jid);
        }
    }

    /**
     * Clears the credentials in LoginController, sets the nickname to "You" and writes a default
     * to each listed preference. VolumeSettings "50" appears as 5 on the sound form, and the
     * ticker speed of 3 matches the field default.
     */
    public static void resetSettings() {

        LoginController.getInstance().user = "";
        LoginController.getInstance().password = "";
        LoginController.getInstance().setNickname("You");

        PreferenceStore.getInstance().putString("user", "");
        PreferenceStore.getInstance().putString("password", "");
        PreferenceStore.getInstance().putString("autologin", "false");
        PreferenceStore.getInstance().putString("imindex", "0!");

        PreferenceStore.getInstance().putString("RECENTROOMS2", "0!");
        PreferenceStore.getInstance().putString("recentroomstype", "0!");
        PreferenceStore.getInstance().putString("blogAlias", "");
        PreferenceStore.getInstance().putString("MSGSETTINGS", "true");
        PreferenceStore.getInstance().putString("SETTINGS_TICKER", "true");
        PreferenceStore.getInstance().putString("SERVICESETTINGS", "true");
        PreferenceStore.getInstance().putString("SoundSettings", "true");
        PreferenceStore.getInstance().putString("VolumeSettings", "50");
        PreferenceStore.getInstance().putString("CONTACTFONTSIZE", "small");
        PreferenceStore.getInstance().putString("CHATFONTSIZE", "small");
        PreferenceStore.getInstance().putString("numerickey", "true");
        PreferenceStore.getInstance().putString("alertmsgtone", "Default.mid");
        PreferenceStore.getInstance().putString("setting_speed_ticker", String.valueOf(3));
    }

    /**
     * Runs the declining action of the head command after popping it; every path ends by setting
     * the canvas state to 0.
     */
    public final void handleCommandFallback(String type, String content) {
        this.startupPending = true;
        this.popCommand();

        if (type.equals("WIZ_ASK_ADD_OTHER_IM")) {
            // Declining to add another IM skips ahead to the alias step of the wizard.
            this.pushCommand("ALERT", "", AppConstants.STEP4_TEXT, "");
            this.showChangeAliasForm("");
        } else if (type.equals("WIZ_ASK_RELOGIN")) {
            // Declining to log in again resets the attempt count and asks whether to change
            // number; accepting that question leads to the WIZ_ASK_CHANGE_NUMBER branch of
            // handleCommand.
            LoginController.getInstance().loginAttempts = 0;
            this.pushCommand("DIALOG", "WIZ_ASK_CHANGE_NUMBER", "Do you want to change the number you are using? \n\n"
                    + "(Warning! user's data and services downloads will be lost)", "");
        } else if (type.equals("SUBREQ")) {
            DelimitedReader r = new DelimitedReader();
            String request = content;
            String from = DelimitedReader.nextField(r, request);

            // Only the first payload field, the sender, is needed to decline.
            LoginController.getInstance().declineSubscription(from);

        } else if (type.equals("SUBREQCHAT")) {
            DelimitedReader r = new DelimitedReader();
            String request = content;
            String from = DelimitedReader.nextField(r, request);
            String message = DelimitedReader.nextField(r, request);

            // The same requestChat call as on accept, with false as the last argument.
            LoginController.getInstance().requestChat(from, message, false);

        } else if (type.equals("GENERALQUERY")) {
            DelimitedReader r = new DelimitedReader();
            String request = content;
            String senderId = DelimitedReader.nextField(r, request);
            String prompt = DelimitedReader.nextField(r, request);

            LoginController.getInstance().answerQuery(senderId, prompt, "NO");
        } else if (type.equals("IMAGEUPLOADER")) {
            // Declining the file upload switches to camera capture on the roster screen with
            // captureMode 3. content must parse as an int or parseInt throws before capture
            // starts. Capture needs the snapshot encodings property; for the two platform name
            // prefixes tested it also needs supports.video.capture to read "true".
            ChatScreen menu;
            menu = ((ChatScreen) this.getScreen("ROSTER"));
            menu.captureMode = 3;
            Integer.parseInt(content);

            if (System.getProperty("video.snapshot.encodings") != null) {
                if (this.platformName.startsWith("Nokia") || this.platformName.startsWith("Sony")) {
                    String success = System.getProperty("supports.video.capture");
                    if (success.equals("true")) {
                        menu.startVideoCapture("capture://image");
                    } else {
                        this.pushCommand("ALERT", "", "Your phone can't access the camera", "");
                    }
                } else {
                    menu.startVideoCapture("capture://image");
                }
            } else {
                this.pushCommand("ALERT", "", "Your phone can't access the camera", "");
            }
        }
        this.chatCanvas.setState(0);
    }

    /**
     * Invite and member lists return to the chat room; every other list returns to the roster.
     */
    public final void onListBack(BaseScreen current) {
        if (current.screenKey.equals("INVITEMUC")) {
            this.showChatRoom();
            return;
        }
        if (current.screenKey.equals("MEMBERLIST")) {
            this.showChatRoom();
            return;
        }
        this.showRoster();
    }

    /**
     * Ends the wait screen; an open alert, dialog or options menu stays on the screen.
     */
    public final void renderCanvas() {
        if (this.chatCanvas.mode == 4) {
            this.chatCanvas.setState(0);
        }
        this.chatCanvas.refreshItems();
    }

    /**
     * Unlike renderCanvas, resets the state whatever mode is showing and does not refresh the
     * items.
     */
    public final void renderCanvasAlt() {
        this.chatCanvas.setState(0);
    }

    /**
     * Returns the oldest queued command as {type, key, text, payload}, or null when the queue is
     * empty; despite its name the queue is first in, first out, so after pushing A then B this
     * returns A.
     */
    public final String[] peekCommand() {
        String[] command = null;
        if (this.commandStack.size() > 0) {
            command = (String[]) this.commandStack.elementAt(0);
        }
        return command;
    }

    /**
     * Removes the oldest entry and does nothing on an empty queue.
     */
    public final void popCommand() {
        if (this.commandStack.size() > 0) {
            this.commandStack.removeElementAt(0);
        }
    }

    /**
     * Appends to the end, so a command queued while another is open waits until the earlier ones
     * are popped.
     */
    public final void pushCommand(String type, String key, String text, String payload) {
        String[] command = {type, key, text, payload};
        this.commandStack.addElement(command);
    }

    // appends the suffix and drops characters before it until the text fits the width
    public static String fitToWidth(Font font, String text, int width, String suffix) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(text);
        buffer.append(suffix);
        int length = text.length();
        // Each pass deletes the last remaining character of text, just before the suffix: with
        // text "Hello" and suffix "..", "Hello.." becomes "Hell.." then "Hel.." until it is
        // narrower than width. A result exactly as wide as width is still trimmed, since the test
        // uses >=.
        while (font.stringWidth(buffer.toString()) >= width) {
            length--;
            buffer.deleteCharAt(length);
        }
        String result = buffer.toString();
        return result;
    }
}
