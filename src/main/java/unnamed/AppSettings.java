/*
 * Holds the client session state and the settings, and speaks the packet protocol over a socket or
 * HTTP polling. Every request method builds a packet through request, which queues it in pending
 * and sends it at once when a socket stream is open, or posts a flush to BackgroundWorker when
 * polling; otherwise it waits until connectServer sends it after "hello". Incoming packets are
 * read as byte arrays and passed to dispatch, which updates AccountManager, ChatManager and
 * Notifier and calls the abstract handlers. A session counter lets a connection thread that has
 * been replaced end without reporting anything.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The client of the IM server. It holds the session state and the settings the screens read,
 * sends one request per method, and turns each server event into a call of the LoginController
 * method that handles it.
 *
 * Requests and events use one framing: a packet is a field count followed by the fields, each an
 * int length and its bytes; field 0 is the packet name, text fields are UTF-8. Over a socket
 * (socket://host:port) the packets flow both ways; with HTTP polling every POST to
 * http://host:port/ carries the queued requests and its answer brings back the waiting events.
 */
public abstract class AppSettings {
    public static String productName = "";
    public MainCanvas canvas;
    public String domain = "";
    public String ownJid = "";
    public String userName = "";
    public String alias = "You";
    public String nickname = "You";
    public String blogAlias = "";
    public String photoUrl = "";
    public boolean servicesEnabled = false;
    public boolean fastChatMode = false;
    public boolean loaded = false;
    public String chatFontSize = "small";
    public String contactFontSize = "small";
    /**
     * Kept as a string; playAlertTone parses it with Integer.parseInt and passes it to
     * VolumeControl.setLevel.
     */
    public String volume = "50";
    /**
     * A resource name at the root of the application's resources, unless it starts with "file:",
     * in which case it is used as the player locator.
     */
    public String alertTone = "Default.mid";
    public String alertToneName = "";
    /**
     * Both counters add each field's byte length plus the 4 bytes of its length prefix;
     * clearConsumedBytes reports and zeroes them.
     */
    public long bytesSent = 0;
    public long bytesReceived = 0;
    /**
     * Names of the other IM accounts currently on, kept in step by "account" events.
     */
    public Vector accountNames = new Vector();
    /**
     * socket and out are set only while a socket connection is open; request writes straight to
     * out whenever it is set.
     */
    private StreamConnection socket;
    private DataOutputStream out;
    /**
     * Non-null only while HTTP polling runs; setting it to null ends the poll loop in
     * connectServer and makes request stop posting flushes.
     */
    private String pollUrl;
    /**
     * Each element is an Object[] with the packet name first; sendPending and flushHttp remove
     * them from the front, so requests go out in the order they were made.
     */
    private Vector pending = new Vector();
    private Failure lastError = new Failure();
    /**
     * closeConnection increments it and each connection thread keeps the value it started with;
     * callbacks fire only while the two still match, so an old thread ends silently.
     */
    private int session = 0;

    /**
     * The reason of the last connection error.
     */
    public static final class Failure {
        public String message = "";
    }

    public abstract void connect();

    public abstract void login();

    public abstract void handleStatus(String status);

    public abstract void showConnectAlert();

    public abstract void showAlert(String message);

    public abstract void onLoggedIn();

    public abstract void onLoginFailed();

    public abstract void onDisconnected();

    public abstract void onConnectionError();

    public abstract void onCouldNotConnect();

    public abstract void onTimeout();

    public abstract void onConnectionLost();

    public abstract void onLogout();

    public abstract void onRosterUpdate();

    public abstract void refreshRoster();

    public abstract void onMessageReceived(String jid);

    public abstract void sendSubscriptionRequest(String jid, String sender);

    public abstract void showChatRequest(String buddyName, String value);

    public abstract void sendMessage(String page);

    public abstract void onChatRoomOpened(String roomName, int members, int roomId, String chatRoomType);

    public abstract void onChatRoomInvite(String roomId, String alias, String user, String announcement);

    public abstract void onChatRoomLeave(String roomId, String user);

    public abstract void onChatRoomJoined();

    public abstract void inviteToRoom(String id, String sender);

    public abstract void showKickOption(String message, String user, String roomId);

    public abstract void askQuestion(String jid, String question, String encrypted, String action, String[] items, int len);

    public abstract void showQuestionForm(String jid, String question);

    public abstract void sendAlias(String question);

    public abstract void sendAliasRequest(String question);

    public abstract void sendPhoto(String address, String jid, String eventToken, String url);

    public final Failure getLastError() {
        return this.lastError;
    }

    /**
     * Opens the connection and sends "hello", which the server answers with "connected", then the
     * queued requests; a number check queued last is answered instead of "hello". Failures reach
     * onCouldNotConnect.
     */
    public final void connectServer(final String host, final int port, final boolean httpEnabled) {
        // closeConnection bumps session once and the next line again, e.g. 4 becomes 5 then 6, and
        // this thread keeps 6 as its id.
        closeConnection();
        final int id = ++this.session;
        // checkNumber queues "checknumber" just before connecting; in that case "hello" is left
        // out, otherwise it goes in front of all queued requests.
        if (this.pending.size() == 0 || !"checknumber".equals(((Object[]) this.pending.lastElement())[0])) {
            this.pending.insertElementAt(new Object[]{"hello"}, 0);
        }
        new Thread() {
            public final void run() {
                try {
                    if (httpEnabled) {
                        // The timestamp makes the URL of each connection differ.
                        pollUrl = "http://" + host + ":" + port + "/?session=" + System.currentTimeMillis();
                        flushHttp();
                        // Polls once a second until a newer connection starts or pollUrl is
                        // cleared by closeConnection or a failed flush.
                        while (id == session && pollUrl != null) {
                            Thread.sleep(1000);
                            flushHttp();
                        }
                    } else {
                        // If opening fails, socket is still null, so the catch below sees
                        // wasConnected false and reports onCouldNotConnect.
                        socket = (StreamConnection) Connector.open("socket://" + host + ":" + port);
                        out = socket.openDataOutputStream();
                        DataInputStream in = socket.openDataInputStream();
                        // The queued "hello" and any earlier requests go out before the first
                        // read.
                        sendPending();
                        while (true) {
                            Object[] packet = readPacket(in);
                            // readPacket returns null only when the stream ends cleanly at a
                            // packet boundary.
                            if (packet == null) {
                                break;
                            }
                            dispatch(packet);
                        }
                        // A clean close by the server is reported only if no newer connection has
                        // replaced this one.
                        if (id == session) {
                            socket = null;
                            onDisconnected();
                        }
                    }
                } catch (Exception e) {
                    // Some exceptions carry no message, so toString is kept instead.
                    lastError.message = e.getMessage() == null ? e.toString() : e.getMessage();
                    if (id == session) {
                        // Separates losing an open link from failing to open one; a timeout is
                        // reported as onTimeout in either case.
                        boolean wasConnected = socket != null || pollUrl != null;
                        socket = null;
                        pollUrl = null;
                        if (e instanceof InterruptedIOException) {
                            onTimeout();
                        } else if (wasConnected && LoginController.getInstance().connected) {
                            onConnectionLost();
                            onDisconnected();
                        } else {
                            onCouldNotConnect();
                            AppController.getInstance().renderCanvas();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Closes the connection and forgets the session.
     */
    public final void clearSession() {
        // Also drops every queued request, so nothing waits to be sent on the next connect.
        this.servicesEnabled = false;
        this.accountNames.removeAllElements();
        this.pending.removeAllElements();
        closeConnection();
    }

    private void closeConnection() {
        // Bumping session silences any running connection thread; clearing pollUrl stops its poll
        // loop.
        this.session++;
        this.pollUrl = null;
        try {
            if (this.socket != null) {
                // Close errors are ignored; the fields are reset either way.
                this.socket.close();
            }
        } catch (IOException e) {
        }
        this.socket = null;
        this.out = null;
    }

    /**
     * Queues a request; fields are Strings or byte arrays.
     */
    protected final void request(String name, Object[] fields) {
        // The name goes in front of the fields, e.g. request("message", {jid, body}) queues
        // {"message", jid, body}.
        Object[] packet = new Object[fields.length + 1];
        packet[0] = name;
        System.arraycopy(fields, 0, packet, 1, fields.length);
        this.pending.addElement(packet);
        // While polling, the flush runs on the worker thread, and the packet goes out with the
        // next POST.
        if (this.pollUrl != null) {
            BackgroundWorker.getInstance().post(new Runnable() {
                public final void run() {
                    flushHttp();
                }
            });
        } else if (this.out != null) {
            // With a socket open the packet is written at once on the caller's thread; with
            // neither connection it stays queued until connectServer sends it.
            sendPending();
        }
    }

    /**
     * synchronized keeps the connection thread and callers of request from writing packets into
     * out at the same time.
     */
    private synchronized void sendPending() {
        try {
            while (this.out != null && this.pending.size() > 0) {
                writePacket(this.out, (Object[]) this.pending.elementAt(0));
                // A packet is removed only after it is written, so one whose write fails stays at
                // the head of the queue.
                this.pending.removeElementAt(0);
            }
            if (this.out != null) {
                this.out.flush();
            }
        } catch (IOException e) {
            this.lastError.message = e.getMessage();
            onConnectionError();
        }
    }

    private synchronized void flushHttp() {
        // The URL is read once into a local, so it cannot change during this round trip.
        String url = this.pollUrl;
        if (url == null) {
            return;
        }
        HttpConnection c = null;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(body);
            // All queued packets go in one POST body; with an empty queue the POST is empty and
            // only fetches waiting events.
            while (this.pending.size() > 0) {
                writePacket(data, (Object[]) this.pending.elementAt(0));
                this.pending.removeElementAt(0);
            }
            c = (HttpConnection) Connector.open(url);
            c.setRequestMethod(HttpConnection.POST);
            OutputStream os = c.openOutputStream();
            os.write(body.toByteArray());
            os.close();
            DataInputStream in = c.openDataInputStream();
            Vector events = new Vector();
            // The whole answer is read and the stream closed before any event is handled.
            for (Object[] packet; (packet = readPacket(in)) != null;) {
                events.addElement(packet);
            }
            in.close();
            for (int i = 0; i < events.size(); i++) {
                dispatch((Object[]) events.elementAt(i));
            }
        } catch (IOException e) {
            this.lastError.message = e.getMessage();
            boolean wasConnected = LoginController.getInstance().connected;
            // Clearing pollUrl ends polling; whether the user was logged in then picks the
            // handler.
            this.pollUrl = null;
            if (wasConnected) {
                onDisconnected();
            } else {
                onCouldNotConnect();
                AppController.getInstance().renderCanvas();
            }
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private void writePacket(DataOutputStream os, Object[] packet) throws IOException {
        os.writeInt(packet.length);
        for (int i = 0; i < packet.length; i++) {
            // Byte arrays go out raw and anything else as the UTF-8 of String.valueOf, e.g. "hi"
            // is written as the int 2 and two bytes, adding 6 to bytesSent.
            byte[] bytes = packet[i] instanceof byte[] ? (byte[]) packet[i] : String.valueOf(packet[i]).getBytes("UTF-8");
            os.writeInt(bytes.length);
            os.write(bytes);
            this.bytesSent += bytes.length + 4;
        }
    }

    /**
     * Returns the fields as byte arrays, or null at the end of the stream.
     */
    private Object[] readPacket(DataInputStream in) throws IOException {
        int count;
        try {
            count = in.readInt();
        } catch (java.io.EOFException e) {
            return null;
        }
        Object[] packet = new Object[count];
        for (int i = 0; i < count; i++) {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            packet[i] = bytes;
            this.bytesReceived += bytes.length + 4;
        }
        return packet;
    }

    private static String text(Object[] packet, int i) {
        try {
            // Decodes field i as UTF-8, falling back to the platform default charset if UTF-8 is
            // not supported.
            return new String((byte[]) packet[i], "UTF-8");
        } catch (IOException e) {
            return new String((byte[]) packet[i]);
        }
    }

    /**
     * Calls the LoginController method that handles the event.
     */
    private void dispatch(Object[] p) throws IOException {
        // A key press holds the canvas until it ends, so the reply to a request that it sent comes
        // after the wait screen that it shows, and closes it.
        synchronized (this.canvas) {
        }
        String name = text(p, 0);
        // Both answers lead to login, so a known number and a plain "hello" are handled alike.
        if (name.equals("connected") || name.equals("numberknown")) {
            AppController.getInstance().renderCanvas();
            login();
        } else if (name.equals("numbernew")) {
            AppController.getInstance().renderCanvas();
            showConnectAlert();
        } else if (name.equals("status")) {
            handleStatus(text(p, 1));
        } else if (name.equals("loggedin")) {
            this.domain = text(p, 1);
            this.ownJid = text(p, 2);
            this.nickname = text(p, 3);
            this.alias = text(p, 4);
            this.servicesEnabled = true;
            onLoggedIn();
        } else if (name.equals("loginfailed")) {
            onLoginFailed();
        } else if (name.equals("alert")) {
            AppController.getInstance().renderCanvas();
            showAlert(text(p, 1));
        } else if (name.equals("loggedout")) {
            onLogout();
        } else if (name.equals("account")) {
            // Removing before adding keeps names unique; "on" puts the account back at the end,
            // any other state leaves it out.
            this.accountNames.removeElement(text(p, 1));
            if (text(p, 2).equals("on")) {
                this.accountNames.addElement(text(p, 1));
            }
            AppController.getInstance().renderCanvas();
        } else if (name.equals("contact")) {
            // Field 5 is a comma list of group names; addContact always creates the contact, so
            // the findContact after it finds it.
            AccountManager.getInstance().addContact(text(p, 1), text(p, 2), text(p, 3), text(p, 4), split(text(p, 5)));
            AccountManager.getInstance().findContact(text(p, 1)).statusMessage = text(p, 6);
            onRosterUpdate();
        } else if (name.equals("removed")) {
            AccountManager.getInstance().removeContact(text(p, 1));
            ChatManager.getInstance().closeTab(text(p, 1));
            onRosterUpdate();
        } else if (name.equals("presence")) {
            Contact contact = AccountManager.getInstance().findContact(text(p, 1));
            if (contact != null) {
                contact.setPresence(text(p, 2), text(p, 3));
            }
            refreshRoster();
        } else if (name.equals("message")) {
            ChatManager.getInstance().addMessage(this.canvas.createMessageBox(text(p, 1), text(p, 1), text(p, 2), "", false, ""));
            onMessageReceived(text(p, 1));
        } else if (name.equals("subscribe")) {
            sendSubscriptionRequest(text(p, 1), text(p, 2));
        } else if (name.equals("chatrequest")) {
            showChatRequest(text(p, 1), text(p, 2));
        } else if (name.equals("page")) {
            // The page arrives as gzip-compressed bytes in a raw field and is inflated before
            // being decoded as UTF-8.
            sendMessage(new String(GzipInflater.inflate((byte[]) p[1]), "UTF-8"));
        } else if (name.equals("services")) {
            Vector entries = Notifier.getInstance().entries;
            entries.removeAllElements();
            // The fields after the name come in triples, e.g. 7 fields give entries from 1-3 and
            // 4-6; an incomplete triple at the end is ignored.
            for (int i = 1; i + 2 < p.length; i += 3) {
                entries.addElement(new ServiceEntry(text(p, i), text(p, i + 1), text(p, i + 2)));
            }
            AppController.getInstance().renderCanvas();
        } else if (name.equals("roomopened")) {
            // Integer.parseInt throws NumberFormatException if either count field is not a decimal
            // number.
            onChatRoomOpened(text(p, 1), Integer.parseInt(text(p, 2)), Integer.parseInt(text(p, 3)), text(p, 4));
        } else if (name.equals("roomjoined")) {
            onChatRoomInvite(text(p, 1), text(p, 2), text(p, 3), text(p, 4));
            AppController.getInstance().renderCanvas();
        } else if (name.equals("roomleft")) {
            onChatRoomLeave(text(p, 1), text(p, 2));
        } else if (name.equals("roommessage")) {
            ChatManager.getInstance().addRoomMessage(text(p, 1), this.canvas.createMessageBox(text(p, 1), text(p, 2), text(p, 3), text(p, 2), true, text(p, 4)));
            onChatRoomJoined();
        } else if (name.equals("roommember")) {
            ContactInfo member = new ContactInfo(text(p, 2), text(p, 3), text(p, 4), "", "", "");
            // Only the exact text "true" marks the member muted.
            member.muted = text(p, 5).equals("true");
            ChatManager.getInstance().addMember(text(p, 1), member);
        } else if (name.equals("subject")) {
            ChatManager.getInstance().getRoom(text(p, 1)).topic = text(p, 2);
        } else if (name.equals("roompassword")) {
            AppController.getInstance().renderCanvas();
            sendAlias(text(p, 1));
        } else if (name.equals("invite")) {
            inviteToRoom(text(p, 1), text(p, 2));
        } else if (name.equals("kicked")) {
            showKickOption(text(p, 1), text(p, 2), text(p, 3));
        } else if (name.equals("question")) {
            String[] items = split(text(p, 5));
            askQuestion(text(p, 1), text(p, 2), text(p, 3), text(p, 4), items, items.length);
        } else if (name.equals("prompt")) {
            showQuestionForm(text(p, 1), text(p, 2));
        } else if (name.equals("aliasrequest")) {
            sendAliasRequest(text(p, 1));
        } else if (name.equals("photo")) {
            sendPhoto(text(p, 1), text(p, 2), text(p, 3), text(p, 4));
        } else if (name.equals("photourl")) {
            this.photoUrl = text(p, 1);
        }
    }

    /**
     * Collects the fields DelimitedReader.nextField returns until it returns an empty string.
     */
    private static String[] split(String list) {
        Vector parts = new Vector();
        DelimitedReader r = new DelimitedReader();
        for (String part; (part = DelimitedReader.nextField(r, list, ",")).length() > 0;) {
            parts.addElement(part);
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Each part is followed by a comma, the last one too, e.g. {"a","b"} gives "a,b,".
     */
    private static String join(String[] parts) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            sb.append(parts[i]).append(",");
        }
        return sb.toString();
    }

    private void send(String name, String a) {
        request(name, new Object[]{a});
    }

    private void send(String name, String a, String b) {
        request(name, new Object[]{a, b});
    }

    private void send(String name, String a, String b, String c) {
        request(name, new Object[]{a, b, c});
    }

    /**
     * Undoes the stored session after the settings were restored: the connection is closed.
     */
    public void onResumed() {
        clearSession();
        LoginController.getInstance().connected = false;
    }

    public final void checkNumber(String number) {
        // Drops the first character, e.g. "+4412" gives "4412"; an empty number throws
        // StringIndexOutOfBoundsException.
        this.userName = number.substring(1);
        LoginController.getInstance().user = this.userName;
        // Queued before connect, so it is the last pending packet and connectServer leaves out
        // "hello".
        send("checknumber", this.userName);
        connect();
    }

    public final void setUserName(String name) {
        this.userName = name;
        connect();
    }

    public final void sendLogin(String client, String user, String password, String version) {
        request("login", new Object[]{client, user, password, version});
    }

    public final void registerAccount(String user, String password, String first, String last, String birthday, String gender, String email, String version) {
        request("register", new Object[]{user, password, first, last, birthday, gender, email, version});
    }

    public final void changePassword(String oldPassword, String newPassword) {
        send("changepassword", oldPassword, newPassword);
    }

    public final void sendPasswordReminder(String user) {
        send("reminder", user);
    }

    /**
     * After repeated failures a reminder is sent and the connection closed.
     */
    public final void resetAccount(String user) {
        sendPasswordReminder(user);
        showAlert("Login Failed. A password reminder has been sent.");
    }

    public final void setPresence(String presence, String message) {
        send("presence", presence, message);
    }

    public final void setClientProperty(String key, String value) {
        send("property", key, value);
    }

    public final void setFilter(String filter) {
        send("filter", filter);
    }

    public final void setAlias(String alias) {
        this.alias = alias;
        send("alias", alias);
    }

    public final void setNickname(String nickname) {
        this.nickname = nickname;
        // Without a connection the nickname is only stored locally.
        if (LoginController.getInstance().connected) {
            send("nickname", nickname);
        }
    }

    public final void saveAlias(String alias) {
        send("savealias", alias);
    }

    public final void saveGenericSetting(String key, String value) {
        send("setting", key, value);
    }

    public final Vector getAccountNames() {
        return this.accountNames;
    }

    public final void loginOtherIm(String host, String user, String password, String server) {
        request("imlogin", new Object[]{host, user, password, server});
    }

    /**
     * Logs off one other IM account; "logout" without one ends the session.
     */
    public final void logoffAccount(String account) {
        send("imlogout", account);
    }

    public final void clearAccountData() {
        AccountManager.getInstance().clearLocal();
        clearSession();
    }

    /**
     * Shows the bytes counted so far and starts counting again.
     */
    public final void clearConsumedBytes() {
        // Reports the totals first, then starts both counters again from zero.
        showAlert("Sent: " + this.bytesSent + " bytes\nReceived: " + this.bytesReceived + " bytes");
        this.bytesSent = 0;
        this.bytesReceived = 0;
    }

    public final void addBuddy(String jid, String nickname) {
        send("addcontact", jid, nickname);
    }

    public final void renameContact(String jid, String nickname) {
        send("rename", jid, nickname);
    }

    public final void removeContact(String jid) {
        send("removecontact", jid);
    }

    public final void saveGroup(String jid, String[] groups) {
        send("groups", jid, join(groups));
    }

    public final void requestSubscription(String jid, String name) {
        send("allow", jid, name);
    }

    public final void declineSubscription(String jid) {
        send("deny", jid);
    }

    public final void requestChat(String jid, String name, boolean accept) {
        // The answer is sent as "true" or "false".
        send("chatanswer", jid, name, String.valueOf(accept));
    }

    public final void sendMessage(String jid, String body) {
        send("message", jid, body);
    }

    public final void sendBroadcast(String[] jids, String body) {
        send("broadcast", join(jids), body);
    }

    public final void showProfile(String room, String jid) {
        send("profile", jid);
    }

    public final void viewProfile(String room, String member) {
        send("memberprofile", room, member);
    }

    public final void enterRoom(String room) {
        send("join", room);
    }

    public final void openRoom(String room) {
        send("openroom", room);
    }

    public final void openRoomWithPassword(String room, String password) {
        send("joinpassword", room, password);
    }

    /**
     * Joining a room that does not exist creates it.
     */
    public final void searchRooms(String name) {
        send("searchrooms", name);
    }

    public final void listRooms() {
        send("listrooms", "");
    }

    public final void sendRoomMessage(String room, String body) {
        send("roommessage", room, body);
    }

    public final void leaveRoom(String room) {
        send("leave", room);
    }

    public final void sendInvite(String room, Vector jids) {
        String[] list = new String[jids.size()];
        jids.copyInto(list);
        send("invite", room, join(list));
    }

    public final void setSubject(String room, String subject) {
        send("subject", room, subject);
    }

    public final void viewRoomPage(String room) {
        send("roompage", room);
    }

    public final void kickMember(String room, String member) {
        send("kick", room, member);
    }

    public final void banMember(String room, String member) {
        send("ban", room, member);
    }

    public final void setMuted(String room, String member, boolean muted) {
        send("mute", room, member, String.valueOf(muted));
    }

    public final void grantModerator(String room, String member) {
        send("grant", room, member);
    }

    public final void revokeModerator(String room, String member) {
        send("revoke", room, member);
    }

    public final void addRoomContact(String room, String member) {
        send("addmember", room, member);
    }

    public final void loadServices() {
        send("services", "");
    }

    public final void openPage(String url) {
        send("page", url);
    }

    /**
     * Status 1 subscribes to the service, 2 unsubscribes.
     */
    public final void setServiceStatus(String id, int status) {
        send("service", id, String.valueOf(status));
    }

    public final void saveServices() {
        send("saveservices", "");
    }

    public final void postForm(String url, int method, byte[] data, String query) {
        // The method goes as a decimal string and a null body as an empty byte field.
        request("form", new Object[]{url, String.valueOf(method), data == null ? new byte[0] : data, query});
    }

    public final void answerQuery(String jid, String key, String answer) {
        send("answer", jid, key, answer);
    }

    public final void uploadFile(String jid, String fileName, int length, byte[] data) throws IOException {
        request("upload", new Object[]{jid, fileName, data});
    }

    public final void updatePhotoUrl(String url) {
        send("photourl", url);
    }

    /**
     * Plays the alert tone (a picked file, or the bundled Default.mid) at the set volume. A phone
     * that cannot play it stays silent.
     */
    public final void playAlertTone() {
        try {
            Player player;
            // A "file:" locator is opened directly; anything else is read from the resources with
            // the MIME type audio/midi.
            if (this.alertTone.startsWith("file:")) {
                player = Manager.createPlayer(this.alertTone);
            } else {
                player = Manager.createPlayer(getClass().getResourceAsStream("/" + this.alertTone), "audio/midi");
            }
            // The player is realized first because its controls are available only after
            // realization.
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(Integer.parseInt(this.volume));
            }
            player.start();
        } catch (Exception e) {
            // Any failure is only recorded in lastError; no handler is called.
            this.lastError.message = "Cannot play the alert tone: " + e;
        }
    }

    /**
     * Nothing to set: the phone sends through its own SMS centre, and the screens ask the
     * property themselves whether there is one.
     */
    public final void initSmsSettings() {
    }

    /**
     * Sends a text through the phone's SMS.
     */
    public static void sendSmsTo(String message, String number) throws IOException {
        MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
        try {
            // The finally block closes the connection even when creating or sending the message
            // throws.
            TextMessage sms = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            sms.setPayloadText(message);
            connection.send(sms);
        } finally {
            connection.close();
        }
    }
}
