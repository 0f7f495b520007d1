/*
 * Keeps one shared controller that loads the user's stored preferences into its fields. It then
 * turns connection, login, roster, chat-room and message events into actions on the AppController
 * held in mainActivity. Most handlers queue an ALERT or DIALOG command through pushCommand, or
 * rerender the canvas and reselect its first item; dialog payloads are pipe-separated strings.
 * loadSettings must run before any handler, because it fills settings and mainActivity, which are
 * null until then. Credentials, presence and the auto-login choice are written back to the
 * PreferenceStore, so the next loadSettings restores them.
 */
package unnamed;

/**
 * Middlware between the presentation layer and AppSettings
 *
 */
public final class LoginController extends AppSettings {

    /**
     * Login name, read from the "user" preference and saved back there by onLoggedIn.
     */
    public String user;
    public String password;
    public String server, customMessage, presence;
    public String host;
    public int port;
    /**
     * firstRun gates the add-another-IM dialog in onLoggedIn.
     */
    public boolean httpEnabled = false, autoLogin = false, firstRun;
    public boolean connected;
    public String loadImages;
    private static LoginController instance;
    /**
     * Consecutive failed logins; cleared by onLoggedIn and after the third failure.
     */
    public int loginAttempts = 0;
    public AppController mainActivity;
    public PreferenceStore settings;
    /**
     * Scales vibration for incoming messages at 500 ms per level, so the default 2 gives 1000 ms.
     */
    public int vibrateLevel = 2;

    /**
     * Created on first call; the new instance has no settings or mainActivity until loadSettings
     * runs.
     */
    public static LoginController getInstance() {
        if (instance == null) {
            instance = new LoginController();
        }
        return instance;
    }

    /**
     * Each preference is read with a default, so an empty store yields port 110, vibrate level 2
     * and ticker speed 3; a stored non-numeric port, vibrate level or speed makes Integer.parseInt
     * throw NumberFormatException.
     */
    public final void loadSettings() {
        settings = PreferenceStore.getInstance();
        // Passed as the last argument of sendLogin in connectWithCredentials.
        server = AppConstants.VERSION;
        String p = settings.getString("host", AppConstants.SERVER_HOST);
        host = p;

        p = settings.getString("port", "110");

        port = Integer.parseInt(p);
        p = settings.getString("httpenable", "false");
        // Only sets true, so a previously enabled HTTP mode stays enabled when the stored value is
        // "false".
        if (p.equals("true")) {
            httpEnabled = true;
        }

        loadImages = settings.getString("SERVICESETTINGS", "true");
        volume = settings.getString("VolumeSettings", "50");
        alertTone = settings.getString("alertmsgtone", "Default.mid");
        chatFontSize = settings.getString("CHATFONTSIZE", "small");
        contactFontSize = settings.getString("CONTACTFONTSIZE", "small");
        p = settings.getString("autologin", "false");
        if (p.equals("true")) {
            autoLogin = true;
        } else {
            autoLogin = false;
        }
        connected = false;
        mainActivity = AppController.getInstance();

        user = settings.getString("user", "");
        // userName, alias, loaded and blogAlias are inherited fields filled here alongside this
        // class's own.
        userName = user;
        password = settings.getString("password", "");
        alias = settings.getString("ALIAS", "You");
        loaded = true;
        this.blogAlias = settings.getString("blogAlias", "");
        // Presence stays OFFLINE until onLoggedIn restores the saved one.
        presence = "OFFLINE";
        customMessage = "";


        p = settings.getString("VIBRATELEVEL", "2");
        vibrateLevel = Integer.parseInt(p);

        p = settings.getString("SETTINGS_TICKER", "true");//set ticker off
        // Only the exact string "false" turns the ticker off; any other value leaves the flag as
        // it was.
        if (p.equals("false")) {
            mainActivity.tickerAlertEnabled = false;
        }
        p = settings.getString("setting_speed_ticker", "3");
        mainActivity.tickerSpeed = Integer.parseInt(p);
    }

    /**
     * Rerenders first; "1" queues a login alert, "2" reselects the first roster item when the
     * roster is showing, and other values only rerender; a null status throws on equals.
     */
    public final void handleStatus(final String status) {
        mainActivity.renderCanvas();
        if (status.equals("1")) {
            showAlert("Login Complete.");
        } else if (status.equals("2")) {
            if (mainActivity.currentScreenKey == "ROSTER") {
                mainActivity.chatCanvas.selectIndex(0);
            }


        }
    }

    /**
     * With auto-login off the user gets the login form prefilled with the stored name; otherwise
     * the stored credentials are sent at once.
     */
    public final void login() {
        if (!autoLogin) {
            mainActivity.showLoginForm(user);
        } else {
            connectWithCredentials();
        }

    }

    public final void showConnectAlert() {
        mainActivity.showEnrollmentForm();
        mainActivity.pushCommand("ALERT", "", AppConstants.STEP2_TEXT, "");
    }

    /**
     * The ticker is switched off before the alert, so later addMessage calls drop notices unless
     * they pass override.
     */
    public final void onDisconnected() {
        connected = false;
        if (mainActivity.getScreen("CHATROOMLIST") != null) {
            ((ListScreen) mainActivity.getScreen("CHATROOMLIST")).clearSelection();
        }
        mainActivity.tickerAlertEnabled = false;
        showAlert("You've been Disconnected.");
        presence = "OFFLINE";
        clearSession();
        mainActivity.showRoster();
    }

    public final void onConnectionError() {
        connected = false;
        // Appends the message of the error returned by the inherited getLastError.
        showAlert("Error in Connection:" + getLastError().message);
    }

    public final void showAlert(final String message) {
        mainActivity.pushCommand("ALERT", "", message, "");
    }

    /**
     * Any exception from vibrating is ignored, so the alert already queued still shows.
     */
    public final void showAlertAndVibrate(final String message) {
        mainActivity.pushCommand("ALERT", "", message, "");
        try {
            int durationInMilliSeconds = 1000;
            mainActivity.getDisplay().vibrate(durationInMilliSeconds);
        } catch (Exception e) {
        }
    }

    public final void onRosterUpdate() {
        if (mainActivity.currentScreenKey == "ROSTER") {
            mainActivity.chatCanvas.selectIndex(0);
        }
        mainActivity.renderCanvas();
    }

    /**
     * Failures 1 and 2 reshow the login form with an alert; the third clears the counter and calls
     * resetAccount for the user instead.
     */
    public final void onLoginFailed() {
        mainActivity.renderCanvas();
        loginAttempts++;
        if (loginAttempts >= 3) {
            loginAttempts = 0;
            resetAccount(user);
        } else {
            mainActivity.showLoginForm(user);
            showAlert("Login Failed. Please check your password.");
        }
    }

    /**
     * Registers the sender, vibrates and plays the tone, adds unknown senders to the "Others"
     * group and may queue a ticker notice.
     */
    public final void onMessageReceived(final String jid) {
        ChatManager.getInstance().registerContact(jid);
        try {
            // vibrateLevel 3 gives 3 * 1000 / 2 = 1500 ms; level 0 gives 0.
            int duration = vibrateLevel * 1000 / 2;
            mainActivity.getDisplay().vibrate(duration);
        } catch (Exception e) {
        }
        playAlertTone();
        // contact is looked up before an unknown sender is added and is not looked up again, so a
        // first message from a new sender queues no ticker notice.
        Contact contact = AccountManager.getInstance().findContact(jid);
        if (contact == null) {
            String[] groups = {"Others"};
            AccountManager.getInstance().addContact(jid, "", "AVAILABLE", "none", groups);
        }
        mainActivity.chatCanvas.refreshItems();
        if ((mainActivity.currentScreenKey == "ROSTER" || mainActivity.currentScreenKey == "CHAT" || mainActivity.currentScreenKey == "SERVICE")
                && mainActivity.chatCanvas.selectedIndex == 0) {
            mainActivity.chatCanvas.selectIndex(0);
        }


        // Domain part after '@'; a jid without '@' gives indexOf -1, so jd is the whole jid.
        String jd = jid.substring(jid.indexOf("@") + 1, jid.length());
        // Rerenders only when the sender's domain differs from the account domain and the canvas
        // is not on item 1.
        if (!jd.equals(getInstance().domain) && mainActivity.chatCanvas.selectedIndex != 1) {
            mainActivity.renderCanvas();
        }
        if (contact != null) {
            String conversation = contact.nickname;
            // With no nickname the notice uses the address's local part: "user1@host" becomes
            // "user1".
            if (conversation.length() == 0) {
                int at = contact.address.indexOf("@");
                conversation = at == -1 ? contact.address : contact.address.substring(0, at);
            }
            boolean notify = true;
            // The notice is skipped when the open chat tab belongs to a room whose name equals the
            // sender's jid; roomId -1 means the tab has no room.
            if (mainActivity.currentScreenKey.equals("CHAT")) {
                ChatScreen c = (ChatScreen) mainActivity.getScreen("CHAT");
                if (c.chatTab != null && c.chatTab.roomId != -1) {

                    String userName = ChatManager.getInstance().getRoomById(c.chatTab.roomId).name;
                    if (jid.equals(userName)) {

                        notify = false;
                    }


                }
            }
            if (notify) {
                // override is false, so the notice is queued only while the ticker is enabled.
                addMessage(conversation + " has sent you a message.", "0x000000", "0xCBD8ED", false);
            }
        }
    }

    public final void refreshRoster() {
        if (mainActivity.currentScreenKey == "ROSTER") {
            mainActivity.chatCanvas.selectIndex(0);
        }
    }

    /**
     * Each ticker entry is a three-element String array of text, foreground color and background
     * color.
     */
    public final void addMessage(final String s, final String fColor, final String bColor, boolean override) {
        if (mainActivity.tickerAlertEnabled || override) {
            String[] items = {s, fColor, bColor};

            mainActivity.chatCanvas.tickerQueue.addElement(items);
        }
    }

    /**
     * The dialog payload becomes "jid|sender|"; appending the empty string adds nothing.
     */
    public final void sendSubscriptionRequest(String jid, final String sender) {
        String name = AccountManager.getInstance().getContactName(jid);
        jid += "|";
        jid += sender;
        jid += "|";
        jid += "";
        String message = "Allow " + name + "( " + sender + " )" + " to add you to their contact list?";
        mainActivity.pushCommand("DIALOG", "SUBREQ", message, jid);
    }

    public final void onChatRoomJoined() {
        if (mainActivity.currentScreenKey == "CHATROOM" && mainActivity.chatCanvas.selectedIndex == 0) {
            mainActivity.chatCanvas.selectIndex(0);
        }
    }

    /**
     * Saves the name before connecting, so it survives even if the connection fails.
     */
    public final void setUser(final String un) {
        userName = un;
        settings.putString("user", un);
        connect();
    }

    /**
     * Restores the saved presence and custom message and sends them, then persists user, password
     * and the auto-login flag as "true" or "false", the form loadSettings parses.
     */
    public final void onLoggedIn() {
        if (mainActivity.chatCanvas.selectedIndex == 4) {
            mainActivity.renderCanvas();
        }
        loginAttempts = 0;
        presence = settings.getString("PRESENCE", "AVAILABLE");
        customMessage = settings.getString("CUSTOMMSG", "");
        setPresence(presence, customMessage);
        connected = true;
        settings.putString("user", user);
        settings.putString("password", password);
        settings.putString("autologin", String.valueOf(autoLogin));
        // The wizard dialog appears only on a first run with no other IM accounts in ImList.
        if (firstRun && ImList.getInstance().items.size() == 0) {
            mainActivity.pushCommand("DIALOG", "WIZ_ASK_ADD_OTHER_IM", AppConstants.STEP3_TEXT, "");
        }
        setClientProperty("client-platform", mainActivity.platformName);
        mainActivity.chatCanvas.refreshItems();
        // The first item is reselected unless the canvas is on item 3.
        if (mainActivity.chatCanvas.selectedIndex != 3) {
            mainActivity.chatCanvas.selectIndex(0);
        }

    }

    /**
     * The dialog payload is just the room id; the sender's display name comes from AccountManager.
     */
    public final void inviteToRoom(String id, String sender) {
        String name = AccountManager.getInstance().getContactName(sender);
     
        String invitationText = name + "( " + sender + " )" + " is inviting you to join the " + id + " room. Would you like to join? ";
        mainActivity.pushCommand("DIALOG", "MUCINVITE", invitationText, id);
    }

    /**
     * Persists the current host, reloads the stored user name and passes it to the inherited
     * setUserName.
     */
    public final void reconnect() {
        settings.putString("host", host);
        user = settings.getString("user", "");
        setUserName(user);
    }

    /**
     * Switches to the fixed fallback host and stores it, so both the next connect and the next
     * loadSettings use it.
     */
    public final void onCouldNotConnect() {
        showAlert("Could Not Connect. Please make sure that you have access to the internet.");
        host = "www.imserver.example";
        settings.putString("host", host);
    }

    public final void showQuestionForm(final String jid, final String question) {
        mainActivity.showGenericForm(question, "ChatApp", jid);
    }

    /**
     * Actions starting with "YESNO" open a dialog that shows the encrypted text with payload
     * "jid|question|"; any other action opens a drop-down form with the given items.
     */
    public final void askQuestion(String jid, String question, String encrypted, String action, final String[] items, final int len) {
        if (action.startsWith("YESNO")) {
            jid += "|";
            jid += question;
            jid += "|";
            mainActivity.pushCommand("DIALOG", "GENERALQUERY", encrypted, jid);
        } else {
            mainActivity.showGenericDropForm(jid, encrypted, "ChatApp", question, action, items, len);
        }

    }

    public final void sendAlias(final String question) {
        mainActivity.showMucPasswordForm(question);
    }

    public final void sendAliasRequest(final String question) {
        mainActivity.showGenericForm(question, "ChatApp", "ALIAS");
    }

    /**
     * Sends host, port and HTTP mode from loadSettings, then shows a wait message on the canvas.
     */
    public final void connect() {
        getInstance().connectServer(host, port, httpEnabled);
        mainActivity.chatCanvas.showWait("Connecting, please wait.");
    }

    public final void connectWithCredentials() {
        getInstance().sendLogin("YB", user, password, server);
        mainActivity.chatCanvas.showWait("Logging in, please wait.");
    }

    public final void onResumed() {
        super.onResumed();
        mainActivity.renderCanvas();
    }

    public final void onResetRequest() {
        mainActivity.renderCanvas();
        mainActivity.refreshRoster();
    }

    /**
     * Same host fallback as onCouldNotConnect, after a timeout alert.
     */
    public final void onTimeout() {
        showAlert("Connection timed out. Please try again.");
        host = "www.imserver.example";
        settings.putString("host", host);
    }

    public final void onConnectionLost() {
        mainActivity.renderCanvas();
    }

    /**
     * Shows the contact's display name, or the raw jid when the contact is unknown; the payload is
     * "jid|photoId|" with the id trimmed.
     */
    public final void showPhotoShareDialog(String jid, String photoId) {
        String contactName = jid;
        Contact contact = AccountManager.getInstance().findContact(jid);
        if (contact != null) {
            contactName = contact.getDisplayName();
        }
        photoId = photoId.trim();
        String dialog = jid + "|" + photoId + "|";
        mainActivity.pushCommand("DIALOG", "PHOTOSHAREDIALOG", contactName + " is sending you an image.. Would you like to view the image", dialog);
    }

    /**
     * The text is converted with the platform default charset and shown as a browser page; any
     * exception is printed and otherwise ignored.
     */
    public final void sendMessage(final String message) {
        try {
            mainActivity.clearTransientScreens();
            mainActivity.showBrowserPage(message.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stopPhotoService() {
        Notifier.getInstance().clearNotifications();
    }

    public final void sendPhoto(final String address, final String jid, final String eventToken, final String url) {
        Notifier.getInstance().notify(address, eventToken, jid, url);
    }

    public final void sendPresenceMessage(final String params) {
        mainActivity.showSharedPhotoForm(null, params);
    }

    /**
     * The room id is passed as the dialog text and "user|message|" as its payload.
     */
    public final void showKickOption(String message, String user, String roomId) {
        mainActivity.pushCommand("DIALOG", "KICKMEMBEROPTION", roomId, user + "|" + message + "|");
    }

    /**
     * When the joining alias is the own alias, or the own alias is still the default "You", the
     * room is marked loaded, added and selected in a chat-room list screen, which is created if it
     * is missing.
     */
    public final void onChatRoomInvite(String roomId, String alias, String user, final String announcement) {
        ChatRoom room = ChatManager.getInstance().getRoom(roomId);
        room.announcement = announcement;
        if (alias.equals(this.alias) || this.alias.equals("You")) {
            if (this.alias.equals("You")) {
                // A default alias also sets the inherited filter to "*".
                setFilter("*");
            }
            room.fullyLoaded = true;
            ChatManager.getInstance().addRoom(room);
            mainActivity.showChatRoomList();
            ListScreen z = (ListScreen) mainActivity.getScreen("CHATROOMLIST");
            if (z == null) {
                z = new ListScreen("CHATROOMLIST");
                z.screenKey = "CHATROOMLIST";
                z.setTitle(z.title);
                mainActivity.screens.put("CHATROOMLIST", z);
            }
            z.selectRoom(room);
            mainActivity.renderCanvas();
        }
        // Every alias other than "You" is recorded as a room member.
        if (!alias.equals("You")) {
            ContactInfo contactInfo = new ContactInfo(alias, user, "", "", "", "");
            ChatManager.getInstance().addMember(roomId, contactInfo);
        }
        if (mainActivity.currentScreenKey == "CHATROOM") {
            mainActivity.chatCanvas.selectIndex(0);
        }
    }

    /**
     * Another member leaving is marked offline and removed; leaving oneself removes the room,
     * empties its member list and marks it not loaded.
     */
    public final void onChatRoomLeave(String roomId, String user) {
        ChatRoom room = ChatManager.getInstance().getRoom(roomId);
        if (!user.equals(this.alias)) {
            String jid = user + "." + room.name + "@chat." + host;
            Contact contact = AccountManager.getInstance().findContact(jid);
            if (contact != null) {
                contact.setPresence("OFFLINE", "");
                ChatManager.getInstance().setMemberStatus(jid, "");
            }
            room.removeMemberByName(user);
        } else {
            ChatManager.getInstance().removeRoom(room);
            Screen s = mainActivity.getScreen("CHATROOM");
            if (s != null) {
                ((ChatScreen) s).moveSelectionUp();
            }
            // The count is set from the member count before the list is cleared, so it must come
            // first.
            room.memberCount = room.getMemberCount() - 1;
            room.clearMembers();
            room.fullyLoaded = false;
            mainActivity.renderCanvas();
        }
        if (mainActivity.currentScreenKey == "CHATROOM") {
            mainActivity.chatCanvas.selectIndex(0);
        }
    }

    public final void onChatRoomOpened(String roomName, int members, int roomId, String chatRoomType) {
        boolean isPrivate = false;
        // Only the exact type "private" marks the room private.
        if (chatRoomType.equals("private")) {
            isPrivate = true;
        }

        ChatRoom room = ChatManager.getInstance().openRoom(roomName, roomId, chatRoomType, isPrivate);
        room.memberCount = members;
        if (mainActivity.currentScreenKey.equals("CHATROOMLIST")) {
            mainActivity.chatCanvas.selectIndex(0);
        }
    }

    public final void showChatRequest(String buddyName, final String value) {
        String message = "Allow " + value + " to add you to their contact list?";

        // The payload is "buddyName|value|", while the dialog text shows only value.
        mainActivity.pushCommand("DIALOG", "SUBREQCHAT", message, buddyName + "|" + value + "|");
    }

    /**
     * Resets AppController settings, then runs this class's onResumed, which also rerenders.
     */
    public final void resetState() {
        AppController.resetSettings();
        onResumed();
    }

    /**
     * Disables the inherited services flag, resets the canvas view and drops any shared photo
     * bytes.
     */
    public final void onLogout() {
        this.servicesEnabled = false;
        mainActivity.chatCanvas.resetView();
        mainActivity.sharedPhotoBytes = null;
    }
}
