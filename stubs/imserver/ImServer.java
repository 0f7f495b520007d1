/*
 * STAND-IN for the messenger's IM server, which is outside code and cannot be had here. It is a
 * small working server written for this project from what the phone's AppSettings sends and
 * reads: accounts keyed by mobile number, login, presence, rosters, messages, rooms, services,
 * pages and photo links. One port serves both transports: a raw socket carrying packets both
 * ways, and HTTP POSTs (polling) whose body carries requests and whose answer carries the waiting
 * events. A packet is a field count, then each field as an int length and its bytes; field 0 is
 * its name. Accounts are kept in a file so that they survive a restart.
 *
 * Start: java -Djdk.net.hosts.file=stubs/hosts -cp target/classes imserver.ImServer [port [imageport]]
 * (defaults 110 and 80; -Dimserver.data=FILE keeps the accounts elsewhere than target/imserver.dat).
 */
package imserver;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.GZIPOutputStream;

public class ImServer {
    public final String domain = System.getProperty("imserver.domain", "chatapp.example");
    private final ServerSocket listener;
    private final List<ServerSocket> extraListeners = new ArrayList<>();
    private final File dataFile;
    private Map<String, Account> accounts = new LinkedHashMap<>();
    private Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Client> httpClients = new HashMap<>();
    /** Shared photos by the path they are served at. */
    private final Map<String, byte[]> photos = new HashMap<>();
    private final List<Client> clients = new ArrayList<>();
    /** What the stand-in was asked to do that leaves no other trace (reminders, answers). */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public static class Account implements Serializable {
        public String number, password, email, nickname, alias, presence = "AVAILABLE", statusMessage = "";
        public Map<String, Entry> roster = new LinkedHashMap<>();
        public Map<String, String> settings = new HashMap<>();
        /** Events kept for the next login, and messages held until a chat request is answered. */
        List<Object[]> waiting = new ArrayList<>();
        Map<String, List<String>> held = new HashMap<>();
        /** Ids of the subscribed services, as last saved. */
        public List<String> services = new ArrayList<>(Arrays.asList("news", "form"));
        List<String> unsaved;
    }

    /** A chat room; its members are the users in it now, kept by alias. */
    public static class Room implements Serializable {
        public String name, type = "public", password = "", subject = "", owner;
        public int id;
        public Map<String, String> roles = new HashMap<>();
        public Set<String> banned = new HashSet<>();
        public transient Map<String, Member> members = new LinkedHashMap<>();

        /** A room read back from the data file has nobody in it. */
        Object readResolve() {
            members = new LinkedHashMap<>();
            return this;
        }
    }

    /** A user in a room. */
    public static class Member {
        public String alias, jid, role = "PARTICIPANT";
        public boolean muted;
        Account account;
    }

    /** One contact on an account's roster. */
    public static class Entry implements Serializable {
        public String nickname = "", subscription = "none", groups = "Friends,";
    }

    /** One connection: a socket, or an HTTP polling session that queues its events. */
    class Client {
        DataOutputStream out;
        Socket socket;
        final List<Object[]> queue = new ArrayList<>();
        Account account;
        /**
         * The other IM networks this connection is logged in to, named in upper case ("YAHOO",
         * "MSN"), as the program's menus look them up.
         */
        final Set<String> others = new LinkedHashSet<>();
        long lastPoll = System.currentTimeMillis();

        synchronized void send(Object... fields) {
            if (out == null) {
                queue.add(fields);
                return;
            }
            try {
                writePacket(out, fields);
                out.flush();
            } catch (IOException e) {
                out = null;
            }
        }
    }

    public ImServer(int port, File dataFile) throws IOException {
        this.listener = new ServerSocket(port);
        this.dataFile = dataFile;
        if (dataFile.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(dataFile))) {
                accounts = (Map<String, Account>) in.readObject();
                rooms = (Map<String, Room>) in.readObject();
            } catch (ClassNotFoundException | ClassCastException | ObjectStreamException e) {
                System.err.println("IM server stand-in: " + dataFile + " is of an older kind, starting empty");
            }
        }
        openLobby();
    }

    /** A new server has one public room, so that a new user finds a room list. */
    private void openLobby() {
        if (rooms.isEmpty()) {
            Room lobby = new Room();
            lobby.name = "Lobby";
            lobby.id = 1;
            lobby.owner = "";
            rooms.put(lobby.name, lobby);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 110;
        int imagePort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        ImServer server = new ImServer(port, new File(System.getProperty("imserver.data", "target/imserver.dat")));
        server.listenAlso(imagePort);
        System.out.println("IM server stand-in listening on port " + port + ", image server on port " + imagePort);
        server.serve(server.listener);
    }

    /** Serves the same requests on one more port (the image server's, 80). */
    public ImServer listenAlso(int port) throws IOException {
        ServerSocket extra = new ServerSocket(port);
        extraListeners.add(extra);
        Thread t = new Thread(() -> serve(extra));
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** Accepts connections in a thread of its own. */
    public ImServer start() {
        Thread t = new Thread(() -> serve(listener));
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() throws IOException {
        listener.close();
        for (ServerSocket extra : extraListeners) {
            extra.close();
        }
        synchronized (clients) {
            for (Client c : clients) {
                c.out = null;
                if (c.socket != null) {
                    c.socket.close();
                }
            }
        }
    }

    void serve(ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                Thread t = new Thread(() -> handle(s));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket s) {
        try (Socket socket = s) {
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            in.mark(4);
            byte[] head = new byte[4];
            int n = in.read(head);
            in.reset();
            String start = n == 4 ? new String(head, StandardCharsets.ISO_8859_1) : "";
            if (start.equals("POST") || start.equals("GET ")) {
                handleHttp(in, socket.getOutputStream());
            } else {
                handleSocket(socket, new DataInputStream(in));
            }
        } catch (IOException e) {
            // the phone went away
        }
    }

    private void handleSocket(Socket socket, DataInputStream in) throws IOException {
        Client client = new Client();
        client.socket = socket;
        client.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        synchronized (clients) {
            clients.add(client);
        }
        try {
            for (Object[] p; (p = readPacket(in)) != null;) {
                handlePacket(client, p);
            }
        } finally {
            client.out = null;
            disconnect(client);
        }
    }

    private void handleHttp(InputStream in, OutputStream out) throws IOException {
        String requestLine = readLine(in);
        int length = 0;
        for (String line; !(line = readLine(in)).isEmpty();) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        new DataInputStream(in).readFully(body);
        String path = requestLine.split(" ")[1];
        if (path.startsWith("/images/") || path.startsWith("/photos/") || path.endsWith("ImageManagerServlet")) {
            byte[] image;
            synchronized (this) {
                image = path.startsWith("/photos/") ? photos.get(path) : null;
            }
            if (path.startsWith("/images/")) {
                image = drawImage(path);
            } else if (path.endsWith("ImageManagerServlet")) {
                image = scaleImage(new String(body, StandardCharsets.ISO_8859_1));
            }
            String status = image == null && !path.endsWith("ImageManagerServlet") ? "404 Not Found" : "200 OK";
            image = image == null ? new byte[0] : image;
            out.write(("HTTP/1.0 " + status + "\r\nContent-Type: image/png\r\nContent-Length: " + image.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(image);
            out.flush();
            return;
        }
        String session = path.contains("session=") ? path.substring(path.indexOf("session=") + 8) : "";
        Client client;
        synchronized (httpClients) {
            expireHttpSessions();
            client = httpClients.get(session);
            if (client == null) {
                client = new Client();
                httpClients.put(session, client);
                synchronized (clients) {
                    clients.add(client);
                }
            }
            client.lastPoll = System.currentTimeMillis();
        }
        DataInputStream packets = new DataInputStream(new ByteArrayInputStream(body));
        for (Object[] p; (p = readPacket(packets)) != null;) {
            handlePacket(client, p);
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        synchronized (client) {
            DataOutputStream data = new DataOutputStream(answer);
            for (Object[] p : client.queue) {
                writePacket(data, p);
            }
            client.queue.clear();
        }
        String header = "HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + answer.size() + "\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.ISO_8859_1));
        answer.writeTo(out);
        out.flush();
    }

    /** The pictures the pages show: /images/sun.png is drawn here, any other is missing. */
    static byte[] drawImage(String path) throws IOException {
        if (!path.equals("/images/sun.png")) {
            return null;
        }
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.CYAN);
        g.fillRect(0, 0, 64, 64);
        g.setColor(java.awt.Color.ORANGE);
        g.fillOval(12, 12, 40, 40);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /**
     * The image server: fetches the picture at the posted URL and scales it to the posted width
     * and height, as PNG; null when it cannot be fetched.
     */
    static byte[] scaleImage(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String field : form.split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                try {
                    fields.put(field.substring(0, eq), java.net.URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        try (InputStream in = new java.net.URL(fields.get("URL")).openStream()) {
            java.awt.image.BufferedImage source = javax.imageio.ImageIO.read(in);
            int width = Math.max(Integer.parseInt(fields.get("width")), 1);
            int height = Math.max(Integer.parseInt(fields.get("height")), 1);
            java.awt.image.BufferedImage scaled = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = scaled.createGraphics();
            g.drawImage(source, 0, 0, width, height, null);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(scaled, "png", png);
            return png.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** A polling session that has not polled for half a minute has gone away. */
    private void expireHttpSessions() {
        for (Iterator<Client> i = httpClients.values().iterator(); i.hasNext();) {
            Client c = i.next();
            if (System.currentTimeMillis() - c.lastPoll > 30000) {
                i.remove();
                disconnect(c);
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) != -1 && b != '\n';) {
            if (b != '\r') {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    public static void writePacket(DataOutputStream out, Object[] fields) throws IOException {
        out.writeInt(fields.length);
        for (Object f : fields) {
            byte[] bytes = f instanceof byte[] ? (byte[]) f : String.valueOf(f).getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    public static Object[] readPacket(DataInputStream in) throws IOException {
        int count;
        try {
            count = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        Object[] p = new Object[count];
        for (int i = 0; i < count; i++) {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            p[i] = bytes;
        }
        return p;
    }

    private static String text(Object[] p, int i) {
        return i < p.length ? new String((byte[]) p[i], StandardCharsets.UTF_8) : "";
    }

    private synchronized void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dataFile))) {
            out.writeObject(accounts);
            out.writeObject(rooms);
        } catch (IOException e) {
            System.err.println("IM server stand-in: cannot save " + dataFile + ": " + e);
        }
    }

    public synchronized Account account(String number) {
        return accounts.get(number);
    }

    public synchronized Room room(String name) {
        return rooms.get(name);
    }

    public boolean isOnline(String number) {
        Account a = account(number);
        return a != null && !online(a).isEmpty();
    }

    String jid(Account a) {
        return a.number + "@" + domain;
    }

    /** The account of a jid of this domain, or null. */
    Account accountOf(String jid) {
        int at = jid.indexOf('@');
        return at > 0 && jid.substring(at + 1).equals(domain) ? account(jid.substring(0, at)) : null;
    }

    List<Client> online(Account a) {
        List<Client> result = new ArrayList<>();
        synchronized (clients) {
            for (Client c : clients) {
                if (c.account == a) {
                    result.add(c);
                }
            }
        }
        return result;
    }

    void sendTo(Account a, Object... fields) {
        for (Client c : online(a)) {
            c.send(fields);
        }
    }

    /** Sends the event, or keeps it for the account's next login. */
    void deliver(Account a, Object... fields) {
        if (online(a).isEmpty()) {
            a.waiting.add(fields);
        } else {
            sendTo(a, fields);
        }
    }

    void sendContact(Account owner, String jid) {
        for (Client c : online(owner)) {
            sendContact(c, jid, owner.roster.get(jid));
        }
    }

    /** Puts the jid on the roster and asks its user, when this server has one, to allow it. */
    void addContact(Account me, String jid, String nickname) {
        addEntry(me, jid, nickname, "none");
        Account other = accountOf(jid);
        if (other != null && other != me) {
            deliver(other, "subscribe", jid(me), me.nickname);
        }
    }

    Entry addEntry(Account owner, String jid, String nickname, String subscription) {
        Entry e = owner.roster.computeIfAbsent(jid, k -> new Entry());
        if (e.nickname.isEmpty()) {
            e.nickname = nickname;
        }
        e.subscription = subscription;
        sendContact(owner, jid);
        return e;
    }

    private synchronized void disconnect(Client client) {
        synchronized (clients) {
            clients.remove(client);
        }
        Account a = client.account;
        client.account = null;
        if (a != null && online(a).isEmpty()) {
            announcePresence(a, "OFFLINE", "");
            for (Room room : rooms.values()) {
                leaveRoom(room, a, null);
            }
        }
    }

    /** Tells everyone with the account on their roster its presence. */
    void announcePresence(Account a, String presence, String message) {
        for (Account other : new ArrayList<>(accounts.values())) {
            if (other.roster.containsKey(jid(a))) {
                sendTo(other, "presence", jid(a), presence, message);
            }
        }
    }

    /** The server's own bot, on every new roster: it answers the TXTPortal requests. */
    String infobot() {
        return "infobot@infobot." + domain;
    }

    String presenceOf(String jid) {
        if (jid.equals(infobot())) {
            return "AVAILABLE";
        }
        Account a = accountOf(jid);
        return a == null || online(a).isEmpty() ? "OFFLINE" : a.presence;
    }

    void sendContact(Client c, String jid, Entry e) {
        Account a = accountOf(jid);
        c.send("contact", jid, e.nickname, presenceOf(jid), e.subscription, e.groups, a == null ? "" : a.statusMessage);
    }

    private void logIn(Client client, Account a) {
        for (Client old : online(a)) {
            old.send("loggedout");
            old.account = null;
        }
        client.account = a;
        client.send("status", "1");
        client.send("loggedin", domain, jid(a), a.nickname, a.alias);
        for (Map.Entry<String, Entry> e : a.roster.entrySet()) {
            sendContact(client, e.getKey(), e.getValue());
        }
        for (Room room : rooms.values()) {
            if (room.type.equals("public")) {
                sendRoomOpened(client, room);
            }
        }
        for (Object[] event : a.waiting) {
            client.send(event);
        }
        a.waiting.clear();
    }

    synchronized void handlePacket(Client c, Object[] p) throws IOException {
        String name = text(p, 0);
        Account me = c.account;
        switch (name) {
            case "hello":
                c.send("connected");
                return;
            case "checknumber":
                c.send(accounts.containsKey(text(p, 1)) ? "numberknown" : "numbernew");
                return;
            case "login": {
                Account a = accounts.get(text(p, 2));
                if (a != null && a.password.equals(text(p, 3))) {
                    logIn(c, a);
                } else {
                    c.send("loginfailed");
                }
                return;
            }
            case "register": {
                String number = text(p, 1);
                if (accounts.containsKey(number)) {
                    c.send("alert", "The number " + number + " is already registered.");
                    return;
                }
                Account a = new Account();
                a.number = number;
                a.password = text(p, 2);
                a.email = text(p, 7);
                a.nickname = number;
                a.alias = "You";
                Entry bot = new Entry();
                bot.nickname = "InfoBot";
                bot.subscription = "both";
                a.roster.put(infobot(), bot);
                accounts.put(number, a);
                save();
                logIn(c, a);
                return;
            }
            case "openroom": {
                Room room = rooms.get(text(p, 1));
                if (room != null) {
                    sendRoomOpened(c, room);
                }
                return;
            }
            case "reminder":
                log.add("reminder " + text(p, 1));
                c.send("alert", "A password reminder has been sent to your e-mail.");
                return;
            default:
                break;
        }
        if (me == null) {
            c.send("alert", "Please log in first.");
            return;
        }
        handleSession(c, me, name, p);
        save();
    }

    /** Requests of a logged-in client. */
    private void handleSession(Client c, Account me, String name, Object[] p) throws IOException {
        switch (name) {
            case "changepassword":
                if (me.password.equals(text(p, 1))) {
                    me.password = text(p, 2);
                } else {
                    c.send("alert", "Your old password is not correct.");
                }
                break;
            case "presence":
                me.presence = text(p, 1);
                me.statusMessage = text(p, 2);
                announcePresence(me, me.presence, me.statusMessage);
                break;
            case "property":
            case "setting":
            case "filter":
                me.settings.put(text(p, 1), text(p, 2));
                log.add(name + " " + text(p, 1) + " " + text(p, 2));
                break;
            case "alias":
            case "savealias":
                me.alias = text(p, 1);
                break;
            case "nickname":
                me.nickname = text(p, 1);
                break;
            case "addcontact":
                addContact(me, text(p, 1).indexOf('@') == -1 ? text(p, 1) + "@" + domain : text(p, 1), text(p, 2));
                break;
            case "allow": {
                Account requester = accountOf(text(p, 1));
                if (requester != null && requester.roster.containsKey(jid(me))) {
                    addEntry(requester, jid(me), "", "both");
                    addEntry(me, text(p, 1), requester.nickname, "both");
                }
                break;
            }
            case "deny": {
                Account requester = accountOf(text(p, 1));
                if (requester != null && requester.roster.remove(jid(me)) != null) {
                    deliver(requester, "removed", jid(me));
                }
                break;
            }
            case "chatanswer": {
                String jid = text(p, 1);
                List<String> messages = me.held.remove(jid);
                if (text(p, 3).equals("true")) {
                    addEntry(me, jid, text(p, 2), "both");
                    for (int i = 0; messages != null && i < messages.size(); i++) {
                        c.send("message", jid, messages.get(i));
                    }
                }
                break;
            }
            case "rename":
            case "groups": {
                Entry e = me.roster.get(text(p, 1));
                if (e != null) {
                    if (name.equals("rename")) {
                        e.nickname = text(p, 2);
                    } else {
                        e.groups = text(p, 2);
                    }
                    sendContact(me, text(p, 1));
                }
                break;
            }
            case "removecontact":
                if (me.roster.remove(text(p, 1)) != null) {
                    c.send("removed", text(p, 1));
                }
                break;
            case "message":
                sendMessage(c, me, text(p, 1), text(p, 2));
                break;
            case "broadcast":
                for (String jid : text(p, 1).split(",")) {
                    if (!jid.isEmpty()) {
                        sendMessage(c, me, jid, text(p, 2));
                    }
                }
                break;
            case "profile": {
                Account other = accountOf(text(p, 1));
                if (other == null) {
                    c.send("alert", "No profile of " + text(p, 1) + " on this server.");
                } else {
                    c.send("page", gzip(profilePage(other)));
                }
                break;
            }
            case "services":
                sendServices(c, me);
                break;
            case "service": {
                List<String> services = me.unsaved != null ? me.unsaved : new ArrayList<>(me.services);
                String id = text(p, 1);
                if (!SERVICES.containsKey(id)) {
                    c.send("alert", "There is no service " + id + ".");
                } else if (text(p, 2).equals("1") && !services.contains(id)) {
                    services.add(id);
                } else if (text(p, 2).equals("2")) {
                    services.remove(id);
                    me.services.remove(id);
                }
                me.unsaved = services;
                break;
            }
            case "saveservices":
                if (me.unsaved != null) {
                    me.services = me.unsaved;
                    me.unsaved = null;
                }
                sendServices(c, me);
                break;
            case "page":
                log.add("page " + text(p, 1));
                String shown = page(c, me, text(p, 1), null);
                if (shown != null) {
                    c.send("page", gzip(shown));
                }
                break;
            case "form": {
                byte[] data = (byte[]) p[3];
                String query = text(p, 4);
                log.add("form " + text(p, 1) + " " + query + (data.length > 0 ? " with " + data.length + " bytes" : ""));
                c.send("page", gzip(page(c, me, text(p, 1), query + (data.length > 0 ? "&picture=" + data.length + "+bytes" : ""))));
                break;
            }
            case "answer":
                log.add("answer " + text(p, 2) + " " + text(p, 3));
                break;
            case "upload": {
                Account other = accountOf(text(p, 1));
                String path = "/photos/" + (photos.size() + 1) + "/" + text(p, 2);
                photos.put(path, (byte[]) p[3]);
                String url = base() + path;
                c.send("photourl", url);
                if (other == null) {
                    c.send("alert", text(p, 1) + " is not a user of this server.");
                } else {
                    deliver(other, "photo", text(p, 1), jid(me), String.valueOf(photos.size()), url);
                }
                break;
            }
            case "photourl":
                me.settings.put("photourl", text(p, 1));
                break;
            case "imlogin":
                if (text(p, 2).isEmpty() || text(p, 3).isEmpty()) {
                    c.send("alert", "Could not log in to " + text(p, 1) + ".");
                } else {
                    c.others.add(text(p, 1).toUpperCase());
                    c.send("account", text(p, 1).toUpperCase(), "on");
                }
                break;
            case "imlogout":
                if (c.others.remove(text(p, 1).toUpperCase())) {
                    c.send("account", text(p, 1).toUpperCase(), "off");
                }
                break;
            case "join":
                joinRoom(c, me, text(p, 1), null);
                break;
            case "joinpassword":
                joinRoom(c, me, text(p, 1), text(p, 2));
                break;
            case "searchrooms": {
                int found = 0;
                for (Room room : rooms.values()) {
                    if (room.name.toLowerCase().contains(text(p, 1).toLowerCase())) {
                        sendRoomOpened(c, room);
                        found++;
                    }
                }
                if (found == 0) {
                    c.send("alert", "No room matches " + text(p, 1) + ".");
                }
                break;
            }
            case "listrooms": {
                StringBuilder page = new StringBuilder(text("Chat rooms", "0x3366FF"));
                for (Room room : rooms.values()) {
                    page.append(text(room.name + " (" + room.type + ", " + room.members.size() + " in) " + room.subject, "0x000000"));
                }
                c.send("page", gzip(page.toString()));
                break;
            }
            case "roompage": {
                Room room = rooms.get(text(p, 1));
                if (room != null) {
                    StringBuilder page = new StringBuilder(text("Room " + room.name, "0x3366FF"));
                    page.append(text("Owner: " + room.owner, "0x000000")).append(text("Subject: " + room.subject, "0x000000"));
                    for (Member m : room.members.values()) {
                        page.append(text(m.alias + " (" + m.role + ")", "0x000000"));
                    }
                    c.send("page", gzip(page.toString()));
                }
                break;
            }
            case "roommessage": {
                Room room = rooms.get(text(p, 1));
                Member m = room == null ? null : memberOf(room, me);
                if (m == null) {
                    c.send("alert", "You are not in the room " + text(p, 1) + ".");
                } else if (m.muted) {
                    c.send("alert", "You have been muted in " + room.name + ".");
                } else {
                    toRoom(room, "roommessage", room.name, m.alias, text(p, 2), "0x000000");
                }
                break;
            }
            case "leave": {
                Room room = rooms.get(text(p, 1));
                if (room != null) {
                    leaveRoom(room, me, me.settings.get("chatexitmsg"));
                }
                break;
            }
            case "invite":
                for (String jid : text(p, 2).split(",")) {
                    Account other = jid.isEmpty() ? null : accountOf(jid);
                    if (other != null) {
                        deliver(other, "invite", text(p, 1), jid(me));
                    }
                }
                break;
            case "subject": {
                Room room = rooms.get(text(p, 1));
                if (room != null && memberOf(room, me) != null) {
                    room.subject = text(p, 2);
                    toRoom(room, "subject", room.name, room.subject);
                }
                break;
            }
            case "kick":
            case "ban":
            case "mute":
            case "grant":
            case "revoke":
                moderate(c, me, name, rooms.get(text(p, 1)), text(p, 2), text(p, 3));
                break;
            case "addmember":
            case "memberprofile": {
                Room room = rooms.get(text(p, 1));
                Member m = room == null ? null : room.members.get(text(p, 2));
                if (m == null) {
                    c.send("alert", text(p, 2) + " is not in the room.");
                } else if (name.equals("memberprofile")) {
                    c.send("page", gzip(profilePage(m.account)));
                } else {
                    addContact(me, m.jid, m.alias);
                }
                break;
            }
            default:
                log.add("unknown request " + name);
        }
    }

    void sendRoomOpened(Client c, Room room) {
        c.send("roomopened", room.name, String.valueOf(room.members.size()), String.valueOf(room.id), room.type);
    }

    Member memberOf(Room room, Account a) {
        for (Member m : room.members.values()) {
            if (m.account == a) {
                return m;
            }
        }
        return null;
    }

    void toRoom(Room room, Object... event) {
        for (Member m : room.members.values()) {
            sendTo(m.account, event);
        }
    }

    /**
     * Joins the room, making it (owned by the user) when it is new; a password makes a new room
     * password-protected and opens one that is.
     */
    void joinRoom(Client c, Account me, String name, String password) {
        Room room = rooms.get(name);
        if (room == null) {
            room = new Room();
            room.name = name;
            room.id = rooms.size() + 1;
            room.owner = me.number;
            if (password != null) {
                room.type = "password";
                room.password = password;
            }
            room.roles.put(jid(me), "OWNER");
            rooms.put(name, room);
        } else if (room.banned.contains(jid(me))) {
            c.send("alert", "You are banned from the room " + name + ".");
            return;
        } else if (room.type.equals("password") && !room.password.equals(password)) {
            if (password == null) {
                c.send("roompassword", name);
            } else {
                c.send("alert", "Wrong password for the room " + name + ".");
            }
            return;
        }
        if (memberOf(room, me) != null) {
            return;
        }
        Member m = new Member();
        m.alias = me.alias;
        m.jid = jid(me);
        m.account = me;
        m.role = room.roles.getOrDefault(m.jid, "PARTICIPANT");
        for (Member other : room.members.values()) {
            sendTo(other.account, "roomjoined", name, m.alias, m.jid, "");
            sendTo(other.account, "roommember", name, m.alias, m.jid, m.role, "false");
        }
        room.members.put(m.alias, m);
        sendRoomOpened(c, room);
        c.send("roomjoined", name, m.alias, m.jid, room.type);
        for (Member other : room.members.values()) {
            c.send("roommember", name, other.alias, other.jid, other.role, String.valueOf(other.muted));
        }
        if (!room.subject.isEmpty()) {
            c.send("subject", name, room.subject);
        }
        String entrance = me.settings.get("chatentrancemsg");
        if (entrance != null && !entrance.isEmpty()) {
            toRoom(room, "roommessage", name, m.alias, entrance, "0x3366FF");
        }
    }

    void leaveRoom(Room room, Account a, String exitMessage) {
        Member m = memberOf(room, a);
        if (m == null) {
            return;
        }
        if (exitMessage != null && !exitMessage.isEmpty()) {
            toRoom(room, "roommessage", room.name, m.alias, exitMessage, "0x3366FF");
        }
        toRoom(room, "roomleft", room.name, m.alias);
        room.members.remove(m.alias);
    }

    /** The owner's and moderators' acts on a member; a participant may do none of them. */
    void moderate(Client c, Account me, String act, Room room, String alias, String flag) {
        Member mine = room == null ? null : memberOf(room, me);
        Member target = room == null ? null : room.members.get(alias);
        if (mine == null || target == null) {
            c.send("alert", alias + " is not in the room.");
            return;
        }
        boolean owner = mine.role.equals("OWNER") || mine.role.equals("ADMIN");
        if (!owner && !(mine.role.equals("MODERATOR") && (act.equals("kick") || act.equals("mute")))) {
            c.send("alert", "Only the room's owner or a moderator can do that.");
            return;
        }
        switch (act) {
            case "kick":
            case "ban":
                if (act.equals("ban")) {
                    room.banned.add(target.jid);
                }
                sendTo(target.account, "kicked", act, target.alias,
                        "You have been " + (act.equals("ban") ? "banned" : "kicked") + " from the room " + room.name + " by " + mine.alias + ".");
                leaveRoom(room, target.account, null);
                break;
            case "mute":
                target.muted = flag.equals("true");
                sendTo(target.account, "alert", "You have been " + (target.muted ? "muted" : "unmuted") + " in " + room.name + ".");
                break;
            default:
                target.role = act.equals("grant") ? "MODERATOR" : "PARTICIPANT";
                room.roles.put(target.jid, target.role);
                toRoom(room, "roommember", room.name, target.alias, target.jid, target.role, String.valueOf(target.muted));
        }
    }

    /**
     * A message to a user of this server. One who does not have the sender on the roster is
     * asked first ("chatrequest") and gets the messages once the request is allowed.
     */
    void sendMessage(Client c, Account me, String jid, String body) {
        Account other = accountOf(jid);
        Member whispered = whisperTarget(jid);
        if (whispered != null) {
            String room = jid.substring(jid.lastIndexOf('.', jid.indexOf('@')) + 1, jid.indexOf('@'));
            deliver(whispered.account, "message", (me.alias + "." + room + "@chat." + domain).toLowerCase(), body);
        } else if (jid.equals(infobot())) {
            c.send("message", jid, infobotAnswer(me, body));
        } else if (other == null) {
            c.send("alert", jid + " is not a user of this server.");
        } else if (other.roster.containsKey(jid(me))) {
            deliver(other, "message", jid(me), body);
        } else {
            List<String> held = other.held.computeIfAbsent(jid(me), k -> new ArrayList<>());
            if (held.isEmpty()) {
                deliver(other, "chatrequest", jid(me), me.nickname);
            }
            held.add(body);
        }
    }

    /** The room member of a whisper address, alias.room@chat.domain, or null. */
    Member whisperTarget(String jid) {
        if (!jid.endsWith("@chat." + domain)) {
            return null;
        }
        String local = jid.substring(0, jid.indexOf('@'));
        for (Room room : rooms.values()) {
            if (local.endsWith("." + room.name.toLowerCase())) {
                String alias = local.substring(0, local.length() - room.name.length() - 1);
                for (Member m : room.members.values()) {
                    if (m.alias.equalsIgnoreCase(alias)) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /** InfoBot's answers: "SMS +number text" is passed on as a text message. */
    String infobotAnswer(Account me, String body) {
        String[] parts = body.split(" ", 3);
        if (parts.length == 3 && parts[0].equals("SMS") && parts[1].startsWith("+")) {
            log.add("sms " + parts[1] + " " + parts[2]);
            return "Your SMS to " + parts[1] + " has been sent.";
        }
        return "Send \"SMS +number text\" to text a phone.";
    }

    /** The services of this server: id, then name... description and page. */
    static final Map<String, String[]> SERVICES = new LinkedHashMap<>();

    static {
        SERVICES.put("news", new String[]{"Today's headlines, with pictures", "http://www.imserver.example/news"});
        SERVICES.put("form", new String[]{"Tell us about yourself", "http://www.imserver.example/form"});
        SERVICES.put("photo", new String[]{"Post a picture to the gallery", "http://www.imserver.example/photo"});
    }

    void sendServices(Client c, Account me) {
        List<Object> event = new ArrayList<>();
        event.add("services");
        for (String id : me.services) {
            event.add(id);
            event.add(SERVICES.get(id)[0]);
            event.add(SERVICES.get(id)[1]);
        }
        c.send(event.toArray());
    }

    /** This server's own address, as the pages name it. */
    String base() {
        return "http://www.imserver.example:" + getPort();
    }

    /** Text elements need a colour, text fields "editable": the phone's parser reads them. */
    static String element(String type, String... attributes) {
        StringBuilder sb = new StringBuilder("<element type=\"" + type + "\"");
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            sb.append(' ').append(attributes[i]).append("=\"").append(attr(attributes[i + 1])).append('"');
        }
        return sb.append("/>").toString();
    }

    /**
     * The page at the url; a form's answer (its query) is shown back. Some addresses ask the
     * user a question through the chat connection instead, and have no page (null).
     */
    String page(Client c, Account me, String url, String query) {
        String path = url.replaceFirst("^http://[^/]*", "");
        int q = path.indexOf('?');
        if (q != -1) {
            query = path.substring(q + 1);
            path = path.substring(0, q);
        }
        StringBuilder page = new StringBuilder(element("bgcolor", "value", "0xFFFFEE"));
        if (query != null) {
            page.append(text("Thank you, we got:", "0x336699"));
            for (String field : query.split("&")) {
                page.append(text(field.replace('+', ' ').replace("%40", "@"), "0x000000"));
            }
            page.append(element("text", "value", "Back to the services", "link", "http://www.imserver.example/news", "color", "0x000000"));
        } else if (path.equals("/news")) {
            page.append(element("text", "value", "Headlines", "size", "large", "style", "100", "color", "0xCC0000"))
                    .append(element("br"))
                    .append(element("text", "value", "Sunny all week", "link", "http://www.imserver.example/news/weather", "color", "0x0000FF"))
                    .append(element("hr"))
                    .append(element("img", "url", base() + "/images/sun.png", "alt", "sun", "align", "right"))
                    .append(element("img", "url", base() + "/images/missing.png", "alt", "missing"))
                    .append(element("br"))
                    .append(element("text", "value", "Answer a question", "link", "http://www.imserver.example/ask/yesno", "color", "0x000000"))
                    .append(element("br"))
                    .append(element("text", "value", "Colours:", "color", "0x000000"))
                    .append(element("text", "value", "", "color", "0x000000"))
                    .append(element("text", "value", " pick one", "link", "http://www.imserver.example/ask/drop", "color", "0x000000"))
                    .append(element("br"))
                    .append(element("text", "value", "Give us a nickname", "link", "http://www.imserver.example/ask/prompt", "color", "0x000000"));
        } else if (path.equals("/news/weather")) {
            page.append(text("Weather: sunny all week, 25 degrees.", "0x000000"));
        } else if (path.equals("/form")) {
            page.append(element("text", "value", "Name", "color", "0x000000")).append(element("textfield", "id", "name", "value", "", "editable", "true"))
                    .append(element("text", "value", "Secret", "color", "0x000000")).append(element("textfield", "id", "secret", "password", "true"))
                    .append(element("text", "value", "City", "color", "0x000000"))
                    .append(element("combo", "id", "city", "combo_list", "2|mnl|Manila|ceb|Cebu|"))
                    .append(element("checkbox", "id", "news", "value", "Send me news", "checked", "false"))
                    .append(text("Once a week.", "0x000000"))
                    .append(element("hidden", "id", "source", "value", "phone"))
                    .append(element("button", "value", "Send", "link", "http://www.imserver.example/form/get"))
                    .append(element("button", "value", "Post", "link", "http://www.imserver.example/form/post", "method", "post"));
        } else if (path.equals("/photo")) {
            page.append(text("Your picture", "0x000000"))
                    .append(element("imageupload", "id", "picture"))
                    .append(text("A PNG or JPEG.", "0x000000"))
                    .append(element("button", "value", "Upload", "link", "http://www.imserver.example/photo/post", "method", "post"));
        } else if (path.startsWith("/ask/")) {
            String bot = infobot();
            if (path.equals("/ask/yesno")) {
                c.send("question", bot, "likes", "Do you like the news service?", "YESNO", "");
            } else if (path.equals("/ask/drop")) {
                c.send("question", bot, "colour", "Your favourite colour?", "DROP", "red,green,blue,");
            } else {
                c.send("prompt", bot, "What should we call you?");
            }
            return null;
        } else {
            page.append(text("No page at " + url, "0xCC0000"));
        }
        return page.toString();
    }

    /** An attribute value of a page element, escaped. */
    static String attr(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String text(String value, String color) {
        return "<element type=\"text\" value=\"" + attr(value) + "\" color=\"" + color + "\"/><element type=\"br\"/>";
    }

    String profilePage(Account a) {
        return text("Profile of " + a.number, "0x000000") + text("Nickname: " + a.nickname, "0x000000")
                + text("Alias: " + a.alias, "0x000000") + text("Status: " + a.presence + " " + a.statusMessage, "0x3366FF");
    }

    static byte[] gzip(String page) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(page.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
