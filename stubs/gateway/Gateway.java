/*
 * Stand-in for the messenger gateway server, an outside host this project can't have. Plain
 * Java SE on loopback, one port for both transports: a connection opening with "P" is an HTTP
 * POST and is handed to a com.sun.net.httpserver server, any other carries framed packets
 * (int length + bytes, which starts with a 0 byte); both get the same packet handling. Keeps accounts, sessions, contacts, groups,
 * presence, status messages and queued packets in memory. Packet types and keys are the ones
 * ChatSession.java's header lists; packets are read and written by Packet, not by app code.
 *   java -cp target/classes gateway.Gateway 8080
 * Tests: Gateway.start(0) returns the port it bound, instance holds the data, Gateway.stop()
 * ends it.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.util.*;

public class Gateway {
    // packet types (ChatSession's numbers)
    public static final int LOGIN = 1, CONNECT = 2, POLL = 3, LOGOUT = 300, PRESENCE = 310, STATUS = 311,
            ROW = 500, ROW_GONE = 501, LIST_END = 502, CONFIG = 510, CLOSED = 599, SIDE = 420,
            MESSAGE = 600, CHAT_MESSAGE = 601, ACTION = 602, INCOMING = 610, PAGE = 800,
            NEW_GROUP = 401, RENAME_GROUP = 402, MOVE = 403, EDIT_CONTACT = 404, NEW_CONTACT = 405,
            DELETE_CONTACT = 406, BLOCK = 408, DELETE_GROUP = 409, INVITE = 410,
            LEAVE_ROOM = 704, KICK = 706, MEMBERS = 707, MAKE_MODERATOR = 709, UNMAKE_MODERATOR = 710,
            ROOMS = 713, BOOKMARKS = 716, GROUP_MEMBERS = 754, ROOM_ITEM = 520, ACK = 730, SUBSCRIBE = 731,
            JOIN = 732, ROOM_INFO = 733, UNBOOKMARK = 734, LEAVE_GROUP = 735,
            IM_IN = 206, IM_OUT = 302, IM_SETTINGS = 906, IM_STATE = 530, MENU_ENTRY = 540;
    /** Key pairs (handle, password) of packet 906 per IM type. */
    public static final int REGISTER = 100, REGISTER_START = 101, FORGOT = 102, CALL = 103, INFO = 104,
            PRIVACY = 105, PICTURE = 106, UPLOAD = 107, LANGUAGES = 108, LANGUAGE = 109, SET_LANGUAGE = 110,
            RESOURCE = 111, ALERTS = 112, INVITE_ANSWER = 113, SYNC = 114, CODE = 204, MOBILE = 205,
            FIELD = 922, ALERT = 620, INVITATION = 630, PROMPT = 640;
    static final int[][] IM_KEYS = {{2, 15, 16}, {4, 18, 19}, {3, 21, 22}, {6, 24, 25}, {7, 27, 28}};
    // keys every packet may carry
    public static final int K_SEQ = -1, K_SID = -2, K_RESULT = -3, K_TEXT = -4;
    // results
    public static final int OK = 0, REFUSED = 1, NO_SESSION = 2;

    public static Gateway instance;

    /** Accounts by lower-case user name. */
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    /** Every packet received, in order. */
    public final List<Packet> received = Collections.synchronizedList(new ArrayList<Packet>());
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** SMS the users sent (to a number, or to a contact's mobile). */
    public final List<Delivery> sms = Collections.synchronizedList(new ArrayList<Delivery>());
    /** Room directory groups: id to name. */
    public final Map<Integer, String> categories = new LinkedHashMap<>();
    /** Rooms by lower-case name. */
    public final Map<String, Room> rooms = new LinkedHashMap<>();
    /** Room names each user bookmarked, by lower-case user name. */
    public final Map<String, Set<String>> bookmarks = new HashMap<>();
    /** Calls the users asked for. */
    public final List<Delivery> calls = Collections.synchronizedList(new ArrayList<Delivery>());
    /** Messages to other IM networks. */
    public final List<Delivery> outside = Collections.synchronizedList(new ArrayList<Delivery>());

    /** Notice every user gets once at login (server news), or null. */
    public String notice;
    /** Text colours of the style chooser (RGB), sent with the login reply. */
    public final List<Integer> colours = new ArrayList<>(Arrays.asList(0x000000, 0xC00000, 0x008000, 0x0000C0, 0x800080));
    /** Emotes per chat category (1 the own network), sent in the configuration. */
    public final Map<Integer, List<String>> emotes = new LinkedHashMap<>();
    /** Menu entries for the app's server lists (list, label, position, action, URL), sent after login. */
    public final List<Object[]> menuEntries = new ArrayList<>();

    private HttpServer http;
    private ServerSocket server;
    private int port;
    private int nextAccountId = 1;
    private int nextSession = 1;
    private int nextInvitation = 1;
    private final Random random = new Random();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("gateway: listening on 127.0.0.1:" + port + " (HTTP and socket);"
                + " accounts alice/wonderland, bob/builder");
        // what only the server starts, one command a line on standard input (README)
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            String[] w = line.trim().split("\\s+", 3); // command, user, the rest
            Gateway g = instance;
            synchronized (g) {
                Account a = w.length == 3 ? g.account(w[1]) : null;
                String[] r = a == null ? new String[0] : w[2].split("\\s+", 2); // first word, the rest
                if (w[0].equals("invite") && r.length == 2 && g.account(r[0]) != null && r[1].matches("\\S+\\s+[12]")) {
                    String[] room = r[1].split("\\s+");
                    g.invite(a, g.account(r[0]), room[0].equals("-") ? null : room[0], Integer.parseInt(room[1]));
                } else if (w[0].equals("notice") && a != null) {
                    g.notice(a, w[2]);
                } else if (w[0].equals("prompt") && r.length == 2) {
                    g.prompt(a, r[1], r[0]);
                } else if (w[0].equals("alert") && r.length == 2) {
                    g.alert(a, r[1], r[0]);
                } else if (w[0].equals("link") && r.length == 2) {
                    g.addLink(a, r[1], r[0]);
                } else {
                    System.out.println("usage: invite FROM TO ROOM|- 1|2 | notice TO TEXT | prompt TO URL TEXT"
                            + " | alert TO URL TEXT | link TO URL TEXT");
                    continue;
                }
                g.log("console " + line.trim());
            }
        }
    }

    /** Starts the stand-in; port 0 picks a free one. Returns the port bound. */
    public static synchronized int start(int port) throws IOException {
        stop();
        Gateway g = new Gateway();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        g.http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        g.http.createContext("/", g::serveHttp);
        g.http.start();
        g.server = new ServerSocket(port, 50, loopback);
        g.port = g.server.getLocalPort();
        Thread accept = new Thread(g::acceptSockets, "gateway-accept");
        accept.setDaemon(true);
        accept.start();
        instance = g;
        return g.port;
    }

    public static synchronized void stop() {
        Gateway g = instance;
        instance = null;
        if (g != null) {
            g.http.stop(0);
            try {
                g.server.close();
            } catch (IOException e) {
            }
            synchronized (g) {
                for (Session s : g.sessions.values()) {
                    g.closeSocket(s);
                }
            }
        }
    }

    public Gateway() {
        Account alice = addAccount("alice", "wonderland");
        alice.mobile = "+15550001";
        alice.mobileVerified = true;
        alice.statusMessage = "Hello from alice";
        alice.imAccounts.put(2, "alice@other.example");
        Account bob = addAccount("bob", "builder");
        bob.mobile = "+15550002";
        Group friends = alice.addGroup("Friends");
        alice.addContact("bob", friends.id);
        friends = bob.addGroup("Friends");
        bob.addContact("alice", friends.id);
        categories.put(1, "General");
        categories.put(2, "Sports");
        addRoom("lobby", 1).topic = "Welcome to the lobby";
        addRoom("music", 1).topic = "Songs and bands";
        addRoom("football", 2).topic = "Matches and results";
        emotes.put(1, Arrays.asList("waves", "smiles", "hugs"));
        // list 8: the chat options of a room; action 102 = a member's profile
        menuEntries.add(new Object[] {8, "Who is who", 1, 102, null});
    }

    public synchronized Room addRoom(String name, int category) {
        Room r = new Room(name, category);
        rooms.put(name.toLowerCase(), r);
        return r;
    }

    public synchronized Account addAccount(String user, String password) {
        Account a = new Account(nextAccountId++, user, password);
        accounts.put(user.toLowerCase(), a);
        return a;
    }

    public synchronized Account account(String user) {
        return user == null ? null : accounts.get(user.toLowerCase());
    }

    private void log(String line) {
        log.add(line);
        System.out.println("gateway: " + line);
    }

    // ---- transports ----

    private void serveHttp(HttpExchange ex) throws IOException {
        byte[] answer;
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/img/") && path.length() > 5) {
                // the pictures pages show (image base URL of the login reply + name)
                byte[] png = Images.emoticon(path.substring(5));
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
                ex.close();
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readAll(ex.getRequestBody())));
            List<Packet> out = new ArrayList<>();
            synchronized (this) {
                Session session = null;
                while (in.available() > 0) {
                    Packet p = Packet.readFramed(in);
                    if (p == null) {
                        break;
                    }
                    Session s = sessions.get(p.getString(K_SID));
                    if (s != null && s.out != null) {
                        s = null;
                    }
                    session = handle(s, "http", p, out);
                }
                // whatever waited for this user goes back with the answer
                if (session != null && session.account != null && session.account.session == session) {
                    out.addAll(session.account.queue);
                    session.account.queue.clear();
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            for (Packet p : out) {
                p.writeFramed(data);
            }
            answer = bytes.toByteArray();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(400, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        if (answer.length > 0) {
            ex.getResponseBody().write(answer);
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    private void acceptSockets() {
        while (true) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            Thread t = new Thread(() -> sortOut(socket), "gateway-socket");
            t.setDaemon(true);
            t.start();
        }
    }

    private void sortOut(Socket socket) {
        try {
            PushbackInputStream in = new PushbackInputStream(socket.getInputStream(), 1);
            int first = in.read();
            if (first < 0) {
                socket.close();
                return;
            }
            in.unread(first);
            if (first == 'P' || first == 'G' || first == 'H') {
                forwardHttp(socket, in);
            } else {
                serveSocket(socket, in);
            }
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException e2) {
            }
        }
    }

    // an HTTP connection: bytes both ways between the client and the HTTP server
    private void forwardHttp(Socket client, InputStream in) throws IOException {
        Socket inner = new Socket(InetAddress.getByName("127.0.0.1"), http.getAddress().getPort());
        Thread up = new Thread(() -> pump(in, inner, client), "gateway-http-up");
        up.setDaemon(true);
        up.start();
        pump(inner.getInputStream(), client, inner);
    }

    private static void pump(InputStream from, Socket to, Socket other) {
        byte[] buf = new byte[4096];
        try {
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = from.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // either side closed
        }
        try {
            to.close();
        } catch (IOException e) {
        }
        try {
            other.close();
        } catch (IOException e) {
        }
    }

    private void serveSocket(Socket socket, InputStream rawIn) {
        Session session;
        synchronized (this) {
            session = newSession("socket");
        }
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            session.out = out;
            DataInputStream in = new DataInputStream(new BufferedInputStream(rawIn));
            while (true) {
                Packet p = Packet.readFramed(in);
                if (p == null) {
                    break;
                }
                List<Packet> replies = new ArrayList<>();
                synchronized (this) {
                    handle(session, "socket", p, replies);
                    Account a = session.account;
                    if (a != null && a.session == session) {
                        replies.addAll(a.queue);
                        a.queue.clear();
                    }
                }
                write(session, replies);
            }
        } catch (IOException e) {
            // connection gone
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        synchronized (this) {
            session.out = null;
            sessions.remove(session.id);
            if (session.account != null && session.account.session == session) {
                goOffline(session.account);
            }
        }
    }

    private void write(Session s, List<Packet> packets) {
        DataOutputStream out = s.out;
        if (out == null || packets.isEmpty()) {
            return;
        }
        try {
            synchronized (out) {
                for (Packet p : packets) {
                    p.writeFramed(out);
                }
                out.flush();
            }
        } catch (IOException e) {
            closeSocket(s);
        }
    }

    private void closeSocket(Session s) {
        DataOutputStream out = s.out;
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    /** Sends a packet to a user: at once on a socket, else queued for the next poll or login. */
    public synchronized void deliver(Account a, Packet p) {
        if (a.session != null && a.session.out != null) {
            write(a.session, Collections.singletonList(p));
        } else if (a.session != null || p.type != ROW && p.type != ROW_GONE) {
            a.queue.add(p);
        }
    }

    private Session newSession(String transport) {
        String id = Integer.toString(nextSession++) + "-" + Integer.toHexString(random.nextInt());
        Session s = new Session(id, transport);
        sessions.put(id, s);
        return s;
    }

    // ---- requests ----

    private static Packet reply(Packet request, int result, String text) {
        Packet r = new Packet(request.type);
        r.put(K_SEQ, request.getInt(K_SEQ, 0));
        r.put(K_RESULT, result);
        if (text != null) {
            r.put(K_TEXT, text);
        }
        return r;
    }

    /**
     * Handles one request of session s (null: none known yet); replies and pushes for the sender
     * go to out. Returns the session the sender has afterwards.
     */
    private Session handle(Session s, String transport, Packet p, List<Packet> out) {
        expireHttpSessions();
        if (s != null) {
            s.lastSeen = System.currentTimeMillis();
        }
        Account me = s == null ? null : s.account;
        if (p.type != POLL) {
            received.add(p);
            log(transport + " " + (s == null ? "-" : s.id) + " " + (me == null ? "-" : me.user) + " " + p);
        }
        switch (p.type) {
            case CONNECT: {
                if (s == null) {
                    s = newSession(transport);
                }
                out.add(reply(p, OK, null).put(K_SID, s.id));
                return s;
            }
            case LOGIN:
                return login(s, transport, p, out);
            case POLL:
                if (me == null) {
                    out.add(reply(p, NO_SESSION, null));
                }
                return s;
            case REGISTER:
            case REGISTER_START:
            case FORGOT:
            case INFO:
            case LANGUAGES:
            case LANGUAGE:
            case SET_LANGUAGE:
                out.add(account(me, p));
                return s;
            default:
                break;
        }
        if (me == null) {
            out.add(reply(p, NO_SESSION, "not logged in"));
            return s;
        }
        switch (p.type) {
            case LOGOUT:
                goOffline(me);
                sessions.remove(s.id);
                out.add(reply(p, OK, null));
                break;
            case PRESENCE:
                me.presence = p.getInt(3, me.presence);
                out.add(reply(p, OK, null));
                tellContacts(me);
                break;
            case STATUS:
                me.statusMessage = p.getString(8);
                out.add(reply(p, OK, null));
                tellContacts(me);
                break;
            case MESSAGE:
                out.add(message(me, p));
                break;
            case NEW_GROUP:
            case RENAME_GROUP:
            case MOVE:
            case EDIT_CONTACT:
            case NEW_CONTACT:
            case DELETE_CONTACT:
            case DELETE_GROUP:
                out.add(contacts(me, p));
                break;
            case BLOCK:
                if (p.getInt(34, 1) == 1) {
                    me.blocked.add(p.getString(22).toLowerCase());
                } else {
                    me.blocked.remove(p.getString(22).toLowerCase());
                }
                log((p.getInt(34, 1) == 1 ? "blocked " : "unblocked ") + p.getString(22) + " for " + me.user);
                out.add(reply(p, OK, null));
                break;
            case ROOMS:
            case BOOKMARKS:
            case ACK:
            case SUBSCRIBE:
            case JOIN:
            case ROOM_INFO:
            case UNBOOKMARK:
            case LEAVE_ROOM:
            case MEMBERS:
            case KICK:
            case MAKE_MODERATOR:
            case UNMAKE_MODERATOR:
            case CHAT_MESSAGE:
            case ACTION:
                out.addAll(rooms(me, p));
                break;
            case LEAVE_GROUP:
                outside.add(new Delivery(me.user, p.getString(47), p.getInt(40, 0), "(leaves the group chat)"));
                out.add(reply(p, OK, null));
                break;
            case GROUP_MEMBERS:
                // group chats live on the other networks: the stand-in knows no members
                out.add(reply(p, OK, null).put(70, "").put(71, ""));
                break;
            case IM_IN:
            case IM_OUT: {
                int type = p.getInt(40, 0);
                if (!me.imAccounts.containsKey(type)) {
                    out.add(reply(p, REFUSED, "No account on network " + type));
                    break;
                }
                if (p.type == IM_IN) {
                    me.imOnline.add(type);
                } else {
                    me.imOnline.remove(type);
                }
                log((p.type == IM_IN ? "sign in " : "sign out ") + me.user + " on network " + type);
                // the contacts' presence on that network follows
                for (Contact c : me.contacts) {
                    if (c.handles.containsKey(type)) {
                        deliver(me, contactRow(c));
                    }
                }
                out.add(reply(p, OK, null));
                out.add(imState(me, type));
                break;
            }
            case CALL:
            case PRIVACY:
            case PICTURE:
            case UPLOAD:
            case RESOURCE:
            case ALERTS:
            case INVITE_ANSWER:
            case CODE:
            case MOBILE:
            case FIELD:
            case SIDE:
                out.addAll(profile(me, p));
                break;
            case SYNC:
                for (Group g : me.groups) {
                    out.add(groupRow(me, g));
                }
                for (Contact c : me.contacts) {
                    out.add(contactRow(c));
                }
                out.add(new Packet(LIST_END));
                out.add(reply(p, OK, null));
                break;
            case PAGE:
                out.add(Pages.page(this, me, p).put(K_SEQ, p.getInt(K_SEQ, 0)).put(K_RESULT, OK));
                break;
            case IM_SETTINGS:
                for (int[] keys : IM_KEYS) {
                    if (p.has(keys[1])) {
                        if (p.getString(keys[1]).length() == 0) {
                            me.imAccounts.remove(keys[0]);
                            me.imOnline.remove(keys[0]);
                        } else {
                            me.imAccounts.put(keys[0], p.getString(keys[1]));
                        }
                    }
                }
                out.add(reply(p, OK, null));
                for (int[] keys : IM_KEYS) {
                    if (p.has(keys[1])) {
                        out.add(imState(me, keys[0]));
                    }
                }
                break;
            case INVITE:
                sms.add(new Delivery(me.user, p.getString(27), 2, "invitation for " + p.getString(23)));
                log("SMS invitation from " + me.user + " to " + p.getString(27) + " (" + p.getString(23) + ")");
                out.add(reply(p, OK, null));
                break;
            default:
                log("request " + p.type + " not handled");
                out.add(reply(p, OK, null));
                break;
        }
        return s;
    }

    private Session login(Session s, String transport, Packet p, List<Packet> out) {
        Account a = account(p.getString(1));
        if (a == null || !a.password.equals(p.getString(2))) {
            log("login refused for " + p.getString(1));
            out.add(reply(p, REFUSED, "Wrong user name or password"));
            return s;
        }
        if (s == null) {
            s = newSession(transport);
        }
        if (s.account != null && s.account != a && s.account.session == s) {
            goOffline(s.account);
        }
        Session old = a.session;
        if (old != null && old != s) {
            // logged in elsewhere: the old session ends
            old.account = null;
            sessions.remove(old.id);
            write(old, Collections.singletonList(new Packet(CLOSED)));
        }
        s.account = a;
        a.session = s;
        a.presence = p.getInt(3, 1);
        String base = "http://127.0.0.1:" + port + "/";
        out.add(reply(p, OK, null)
                .put(K_SID, s.id)
                .put(3, a.presence)
                .put(5, a.id)
                .put(6, a.displayName)
                .put(7, a.mobileVerified ? 1 : 0)
                .put(8, a.statusMessage)
                .put(9, base + "img")
                .put(10, ":-) :-( ;-) :-D")
                .put(11, ":) :( ;) :D")
                .put(12, notice)
                .put(27, a.mobileVerified ? a.mobile.replaceFirst("^\\+", "") : "")
                .put(13, hexList(colours)));
        Packet config = new Packet(CONFIG).put(1, base).put(2, "http://127.0.0.1:" + port).put(3, base + "mail/");
        for (Map.Entry<Integer, List<String>> e : emotes.entrySet()) {
            config.put(1000 + e.getKey(), String.join("\n", e.getValue()));
        }
        out.add(config);
        for (Object[] m : menuEntries) {
            out.add(new Packet(MENU_ENTRY).put(1, m[0]).put(2, m[1]).put(3, m[2]).put(4, m[3]).put(5, m[4]));
        }
        for (Group g : a.groups) {
            out.add(groupRow(a, g));
        }
        for (Contact c : a.contacts) {
            out.add(contactRow(c));
        }
        for (Packet link : a.links) {
            out.add(link);
        }
        a.imOnline.clear();
        for (int type : a.imAccounts.keySet()) {
            out.add(imState(a, type));
        }
        out.add(new Packet(LIST_END));
        log("login " + a.user + " presence " + a.presence + " session " + s.id);
        tellContacts(a);
        return s;
    }

    private static String hexList(List<Integer> values) {
        StringBuilder b = new StringBuilder();
        for (int v : values) {
            b.append(b.length() > 0 ? " " : "").append(Integer.toHexString(v));
        }
        return b.toString();
    }

    private Packet message(Account me, Packet p) {
        int network = p.getInt(40, 1);
        String to = p.getString(41);
        Contact c = me.contact(p.getInt(42, -1));
        String text = p.getString(43);
        if (network == 2 || network == 9) {
            String number = to;
            if (network == 9) {
                Account who = account(c != null ? c.user : to);
                number = c != null && c.mobile != null ? c.mobile : who != null ? who.mobile : "";
            }
            if (number.length() == 0) {
                return reply(p, REFUSED, "No mobile number for " + to);
            }
            sms.add(new Delivery(me.user, number, network, text));
            log("SMS from " + me.user + " to " + number + ": " + text);
            return reply(p, OK, null);
        }
        if (network != 1) {
            outside.add(new Delivery(me.user, to, network, text));
            log("to network " + network + " from " + me.user + " to " + to + ": " + text);
            return reply(p, OK, null);
        }
        Account r = account(c != null ? c.user : to);
        if (r == null) {
            return reply(p, REFUSED, "No such user: " + to);
        }
        if (r.blocked.contains(me.user.toLowerCase())) {
            log("dropped, " + r.user + " blocked " + me.user);
            return reply(p, OK, null);
        }
        Contact back = r.contact(me.user);
        deliver(r, new Packet(INCOMING).put(50, 1).put(40, 1).put(51, me.user)
                .put(42, back == null ? -1 : back.id).put(43, text).put(44, p.getBytes(44))
                .put(45, p.getInt(45, 1)).put(46, p.getInt(46, -1)));
        return reply(p, OK, null);
    }

    // Changes to the user's own contact list; the changed rows go to the user as pushes.
    private Packet contacts(Account me, Packet p) {
        int id = p.getInt(21, -1);
        Contact c = me.contact(id);
        Group g = me.group(id);
        switch (p.type) {
            case NEW_GROUP:
                if (p.getString(23).length() == 0) {
                    return reply(p, REFUSED, "A group needs a name");
                }
                deliver(me, groupRow(me, me.addGroup(p.getString(23))));
                break;
            case RENAME_GROUP:
                if (g == null) {
                    return reply(p, REFUSED, "No such group");
                }
                g.name = p.getString(23);
                deliver(me, groupRow(me, g));
                break;
            case DELETE_GROUP:
                if (g == null) {
                    return reply(p, REFUSED, "No such group");
                }
                me.groups.remove(g);
                for (Contact in : me.contacts) {
                    if (in.groupId == g.id) {
                        in.groupId = 0;
                        deliver(me, contactRow(in));
                    }
                }
                deliver(me, new Packet(ROW_GONE).put(20, 0).put(21, g.id));
                break;
            case MOVE:
            case EDIT_CONTACT: {
                if (c == null) {
                    return reply(p, REFUSED, "No such contact");
                }
                int oldGroup = c.groupId;
                if (me.group(p.getInt(25, -1)) != null) {
                    c.groupId = p.getInt(25, -1);
                }
                if (p.type == EDIT_CONTACT) {
                    c.displayName = p.has(23) ? p.getString(23) : c.displayName;
                    c.mobile = p.has(27) ? p.getString(27) : c.mobile;
                    c.homePhone = p.has(28) ? p.getString(28) : c.homePhone;
                    c.officePhone = p.has(29) ? p.getString(29) : c.officePhone;
                    c.email = p.has(30) ? p.getString(30) : c.email;
                    c.address = p.has(31) ? p.getString(31) : c.address;
                    c.notes = p.has(32) ? p.getString(32) : c.notes;
                }
                deliver(me, contactRow(c));
                groupsChanged(me, oldGroup, c.groupId);
                break;
            }
            case DELETE_CONTACT:
                if (c == null) {
                    return reply(p, REFUSED, "No such contact");
                }
                me.contacts.remove(c);
                deliver(me, new Packet(ROW_GONE).put(20, 1).put(21, c.id));
                groupsChanged(me, c.groupId, c.groupId);
                break;
            case NEW_CONTACT: {
                String user = p.getString(22);
                for (int key : new int[] {53, 52, 54, 56, 57, 23, 27}) {
                    if (user.length() == 0) {
                        user = p.getString(key);
                    }
                }
                if (user.length() == 0) {
                    return reply(p, REFUSED, "Whom to add?");
                }
                if (me.contact(user) != null || user.equalsIgnoreCase(me.user)) {
                    return reply(p, REFUSED, user + " is already in the list");
                }
                int groupId = p.getInt(25, -1);
                if (me.group(groupId) == null) {
                    groupId = me.groups.isEmpty() ? 0 : me.groups.get(0).id;
                }
                c = me.addContact(user, groupId);
                Account added = account(user);
                if (added != null) {
                    alert(added, me.user + " added you as a contact", "/profile/" + me.user + "/");
                }
                if (p.has(23)) {
                    c.displayName = p.getString(23);
                }
                c.mobile = p.has(27) ? p.getString(27) : null;
                deliver(me, contactRow(c));
                groupsChanged(me, groupId, groupId);
                break;
            }
            default:
                break;
        }
        return reply(p, OK, null);
    }

    private Packet roomItem(String label, int actionType, int id) {
        return new Packet(ROOM_ITEM).put(60, label).put(61, actionType).put(62, id);
    }

    private void toRoom(Room r, Account except, Packet p) {
        for (Account a : r.members) {
            if (a != except) {
                deliver(a, p);
            }
        }
    }

    private Packet roomNotice(Room r, String text) {
        return new Packet(INCOMING).put(50, 3).put(40, 1).put(47, r.name).put(51, "").put(42, -1)
                .put(43, text).put(45, 6).put(46, -1);
    }

    // The room directory and the rooms; items first, then the reply.
    private List<Packet> rooms(Account me, Packet p) {
        List<Packet> out = new ArrayList<>();
        Room r = rooms.get(p.getString(47).toLowerCase());
        Set<String> marks = bookmarks.computeIfAbsent(me.user.toLowerCase(), k -> new LinkedHashSet<>());
        switch (p.type) {
            case ROOMS:
                for (Map.Entry<Integer, String> c : categories.entrySet()) {
                    out.add(roomItem(c.getValue(), 1, c.getKey()));
                }
                break;
            case BOOKMARKS:
                for (String name : marks) {
                    Room b = rooms.get(name);
                    if (b != null) {
                        out.add(roomItem(b.name, 2, b.category).put(66, 1));
                    }
                }
                break;
            case ACK:
                if (p.getInt(34, 0) == 1 && categories.containsKey(p.getInt(62, -1))) {
                    int id = p.getInt(62, -1);
                    for (Room in : rooms.values()) {
                        if (in.category == id) {
                            out.add(roomItem(in.name, 2, id).put(66, marks.contains(in.name.toLowerCase()) ? 1 : 0));
                        }
                    }
                    // the group's notice (the app shows "loading" there until it comes) links to the search
                    out.add(roomItem("More rooms in " + categories.get(id), 3, id).put(65, "/search/rooms/?category=" + id));
                    out.add(roomItem(categories.get(id), 1, id).put(67, 1));
                }
                break;
            case SUBSCRIBE:
                break;
            case UNBOOKMARK:
                marks.remove(p.getString(47).toLowerCase());
                break;
            case JOIN:
                if (p.getString(47).length() == 0) {
                    out.add(reply(p, REFUSED, "Which room?"));
                    return out;
                }
                if (r == null) {
                    r = addRoom(p.getString(47), 1);
                    r.moderators.add(me.user);
                }
                if (r.members.add(me)) {
                    toRoom(r, me, roomNotice(r, me.user + " joined"));
                }
                out.add(reply(p, OK, null).put(47, r.name));
                out.add(roomNotice(r, r.topic));
                return out;
            default:
                Account partner = account(p.getString(41));
                if (p.type == ACTION && r == null && p.getInt(40, 0) == 1 && partner != null) {
                    // an emote in a one-to-one chat on the own network
                    Contact back = partner.contact(me.user);
                    deliver(partner, new Packet(INCOMING).put(50, 1).put(40, 1).put(51, me.user)
                            .put(42, back == null ? -1 : back.id).put(43, me.user + " " + p.getString(43))
                            .put(45, 6).put(46, -1));
                    out.add(reply(p, OK, null));
                    return out;
                }
                if (p.type == CHAT_MESSAGE && p.getInt(50, 3) != 3 || p.type == ACTION && r == null) {
                    // a group chat or a contact on another network
                    String to = p.has(47) ? p.getString(47) : p.getString(41);
                    outside.add(new Delivery(me.user, to, p.getInt(40, 0), p.getString(43)));
                    log("to " + to + " on network " + p.getInt(40, 0) + " from " + me.user + ": " + p.getString(43));
                    out.add(reply(p, OK, null));
                    return out;
                }
                if (r == null) {
                    out.add(reply(p, REFUSED, "No such room: " + p.getString(47)));
                    return out;
                }
                break;
        }
        switch (p.type) {
            case LEAVE_ROOM:
                if (r.members.remove(me)) {
                    toRoom(r, null, roomNotice(r, me.user + " left"));
                }
                break;
            case ROOM_INFO:
                out.add(reply(p, OK, null).put(72, r.name + ": " + r.topic + " (" + r.members.size() + ")"));
                return out;
            case MEMBERS: {
                StringBuilder names = new StringBuilder();
                for (Account a : r.members) {
                    names.append(a.user).append(' ');
                }
                out.add(reply(p, OK, null).put(70, names.toString().trim()).put(71, String.join(" ", r.moderators)));
                return out;
            }
            case KICK:
            case MAKE_MODERATOR:
            case UNMAKE_MODERATOR: {
                Account who = account(p.getString(41));
                if (!r.moderators.contains(me.user)) {
                    out.add(reply(p, REFUSED, "Only a moderator may do that"));
                    return out;
                }
                if (who == null) {
                    out.add(reply(p, REFUSED, "No such user: " + p.getString(41)));
                    return out;
                }
                if (p.type == KICK) {
                    if (r.members.remove(who)) {
                        deliver(who, roomNotice(r, "you were kicked by " + me.user));
                        toRoom(r, null, roomNotice(r, who.user + " was kicked by " + me.user));
                    }
                } else if (p.type == MAKE_MODERATOR) {
                    r.moderators.add(who.user);
                } else {
                    r.moderators.remove(who.user);
                }
                break;
            }
            case CHAT_MESSAGE:
                if (!r.members.contains(me)) {
                    out.add(reply(p, REFUSED, "You are not in " + r.name));
                    return out;
                }
                toRoom(r, me, new Packet(INCOMING).put(50, 3).put(40, 1).put(47, r.name).put(51, me.user)
                        .put(42, -1).put(43, p.getString(43)).put(44, p.getBytes(44))
                        .put(45, p.getInt(45, 1)).put(46, p.getInt(46, -1)));
                break;
            case ACTION:
                toRoom(r, me, roomNotice(r, me.user + " " + p.getString(43)
                        + (p.has(41) ? " " + p.getString(41) : "")));
                break;
            default:
                break;
        }
        out.add(reply(p, OK, null));
        return out;
    }

    private Packet imState(Account a, int type) {
        return new Packet(IM_STATE).put(40, type).put(34, a.imAccounts.containsKey(type) ? 1 : 0)
                .put(35, a.imOnline.contains(type) ? 1 : 0);
    }

    /** Requests that need no login: registration, forgotten password, info texts, languages. */
    private Packet account(Account me, Packet p) {
        switch (p.type) {
            case REGISTER_START:
                return reply(p, OK, null).put(2, "token-" + Integer.toHexString(random.nextInt()));
            case REGISTER: {
                String user = p.getString(1).trim();
                if (user.length() < 3 || user.indexOf(' ') >= 0) {
                    return reply(p, REFUSED, "A user name needs 3 or more characters and no spaces");
                }
                if (account(user) != null) {
                    return reply(p, REFUSED, "The name " + user + " is taken");
                }
                if (p.getString(2).length() < 4) {
                    return reply(p, REFUSED, "The password needs 4 or more characters");
                }
                Account a = addAccount(user, p.getString(2));
                a.mobile = p.getString(27);
                a.addGroup("Friends");
                log("registered " + user + " (mobile " + a.mobile + ", referrer " + p.getString(37) + ")");
                return reply(p, OK, null).put(72, "Welcome, " + user + ". You can log in now.");
            }
            case FORGOT:
                for (Account a : accounts.values()) {
                    if (a.mobile.length() > 0 && a.mobile.equals(p.getString(27))) {
                        sms.add(new Delivery("gateway", a.mobile, 2, "Your password: " + a.password));
                        log("SMS to " + a.mobile + ": password of " + a.user);
                        return reply(p, OK, null).put(72, "The password was sent to " + a.mobile);
                    }
                }
                return reply(p, REFUSED, "No account has the number " + p.getString(27));
            case INFO: {
                int kind = p.getInt(34, 0);
                String text = kind == 4 ? "Calls: the gateway rings both numbers and connects them."
                        : kind == 5 ? "Registration: choose a user name, a password and give your mobile number."
                        : "Rooms: " + rooms.size() + ", accounts: " + accounts.size() + ".";
                return reply(p, OK, null).put(72, text);
            }
            case LANGUAGES: {
                String base = "http://127.0.0.1:" + port + "/lang/";
                StringBuilder tags = new StringBuilder();
                StringBuilder names = new StringBuilder();
                StringBuilder urls = new StringBuilder();
                for (String[] l : LANGUAGE_LIST) {
                    tags.append(tags.length() > 0 ? "\n" : "").append(l[0]);
                    names.append(names.length() > 0 ? "\n" : "").append(l[1]);
                    urls.append(urls.length() > 0 ? "\n" : "").append(base).append(l[0]);
                }
                return reply(p, OK, null).put(70, tags.toString()).put(71, names.toString()).put(73, urls.toString());
            }
            case LANGUAGE: {
                String url = p.getString(1);
                String tag = url.substring(url.lastIndexOf('/') + 1);
                // a pack in the app's form: key 1 the tag, 361 "1", each string id a placeholder
                Packet pack = reply(p, OK, null).put(1, tag).put(361, "1");
                for (int id = 2; id < 400; id++) {
                    if (id != 361) {
                        pack.put(id, "[" + tag + " " + id + "]");
                    }
                }
                return pack;
            }
            case SET_LANGUAGE:
            default:
                if (me != null) {
                    me.language = p.getString(1);
                }
                return reply(p, OK, null);
        }
    }

    static final String[][] LANGUAGE_LIST = {{"en-US", "English"}, {"de-DE", "Deutsch"}, {"fr-FR", "Francais"}};

    /** The user's own settings, verification, calls, alerts, resources and the app's side values. */
    private List<Packet> profile(Account me, Packet p) {
        List<Packet> out = new ArrayList<>();
        switch (p.type) {
            case CALL: {
                String text = p.getInt(34, 0) == 1 ? "Calling " + p.getString(1) + " from " + p.getString(2)
                        : "Call placed";
                calls.add(new Delivery(me.user, p.getString(1), 0, "from " + p.getString(2) + ", mode " + p.getInt(35, 0)));
                log("call from " + me.user + " (" + p.getString(2) + ") to " + p.getString(1));
                out.add(reply(p, OK, null).put(72, text));
                return out;
            }
            case PRIVACY:
                me.privacy = p.getInt(34, 0) + " " + p.getInt(35, 0) + " " + p.getInt(36, 0);
                break;
            case PICTURE:
                me.picture = p.getString(1);
                break;
            case UPLOAD: {
                byte[] photo = p.getBytes(44);
                String ref = "photo-" + me.user + "-" + (me.photos.size() + 1);
                me.photos.put(ref, photo == null ? new byte[0] : photo);
                if (p.getInt(34, 0) == 1) {
                    me.picture = ref;
                }
                log("photo " + ref + " (" + (photo == null ? 0 : photo.length) + " bytes) from " + me.user);
                out.add(reply(p, OK, null).put(1, ref));
                return out;
            }
            case RESOURCE: {
                String name = p.getString(1);
                out.add(reply(p, OK, null).put(2, 0).put(3, name).put(4, name).put(5, name).put(44, Images.emoticon(name)));
                return out;
            }
            case ALERTS:
                me.alertsOn = p.getInt(34, 0) == 1;
                if (me.alertsOn) {
                    for (String[] a : me.alerts) {
                        out.add(new Packet(ALERT).put(1, a[0]).put(2, a[1]));
                    }
                }
                break;
            case MOBILE:
                me.mobile = p.getString(1);
                me.mobileVerified = false;
                me.code = String.valueOf(1000 + random.nextInt(9000));
                sms.add(new Delivery("gateway", me.mobile, 2, "Your code: " + me.code));
                log("SMS to " + me.mobile + ": code " + me.code + " for " + me.user);
                break;
            case CODE:
                if (me.code == null || !me.code.equals(p.getString(1).trim())) {
                    out.add(reply(p, REFUSED, "Wrong code"));
                    return out;
                }
                me.mobileVerified = true;
                out.add(reply(p, OK, null).put(27, me.mobile.replaceFirst("^\\+", "")));
                return out;
            case INVITE_ANSWER: {
                Invitation inv = null;
                for (Invitation i : me.invitations) {
                    if (i.id == p.getInt(21, -1) && i.answer == -1) {
                        inv = i;
                    }
                }
                if (inv == null) {
                    out.add(reply(p, REFUSED, "No such invitation"));
                    return out;
                }
                inv.answer = p.getInt(34, 0) == 1 ? 1 : 0;
                Account from = account(inv.from);
                Room r = inv.room == null ? null : rooms.get(inv.room.toLowerCase());
                if (inv.answer == 1 && r != null && r.members.add(me)) {
                    toRoom(r, me, roomNotice(r, me.user + " joined"));
                } else if (inv.answer == 1 && r == null && me.contact(inv.from) == null) {
                    Contact c = me.addContact(inv.from, me.groups.isEmpty() ? 0 : me.groups.get(0).id);
                    deliver(me, contactRow(c));
                }
                if (from != null) {
                    alert(from, me.user + (inv.answer == 1 ? " accepted" : " declined") + " your invitation", "/profile/" + me.user + "/");
                }
                log(me.user + (inv.answer == 1 ? " accepted" : " declined") + " invitation " + inv.id);
                break;
            }
            default:
                // page field values, side packets: recorded in received
                break;
        }
        out.add(reply(p, OK, null));
        return out;
    }

    /** Adds a link row (contact-list type 7) to the user's list, shown at once if logged in. */
    public synchronized void addLink(Account a, String text, String url) {
        Packet row = new Packet(ROW).put(20, 7).put(21, 1000 + a.links.size()).put(23, text).put(34, url);
        a.links.add(row);
        deliver(a, row);
    }

    /** Adds an alert for the user (sent at once while the alerts tab is open); the app opens its link. */
    public synchronized void alert(Account a, String text, String link) {
        a.alerts.add(new String[] {text, link});
        if (a.alertsOn) {
            deliver(a, new Packet(ALERT).put(1, text).put(2, link));
        }
    }

    /** from asks to the user to join room (null: to be a contact); kind 1 yes/no, 2 accept/decline. */
    public synchronized Invitation invite(Account from, Account to, String room, int kind) {
        Invitation inv = new Invitation(nextInvitation++, from.user, room, kind);
        to.invitations.add(inv);
        String text = room == null ? from.user + " asks to be your contact" : from.user + " invites you to " + room;
        deliver(to, new Packet(INVITATION).put(20, 1).put(21, inv.id).put(1, text).put(34, kind).put(44, chime()));
        return inv;
    }

    /** A notice for the user, shown once and dismissed. */
    public synchronized void notice(Account to, String text) {
        deliver(to, new Packet(INVITATION).put(20, 2).put(21, nextInvitation++).put(1, text).put(34, 0));
    }

    /** A question for the user: yes opens url in the app. */
    public synchronized void prompt(Account to, String text, String url) {
        deliver(to, new Packet(PROMPT).put(4, text).put(5, url));
    }

    /** A short WAV clip (8 kHz, 8 bit, mono, 0.2 s of a 500 Hz tone) the phone plays on news. */
    static byte[] chime() {
        int n = 1600;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            d.writeBytes("RIFF");
            d.writeInt(Integer.reverseBytes(36 + n));
            d.writeBytes("WAVEfmt ");
            d.writeInt(Integer.reverseBytes(16));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeInt(Integer.reverseBytes(8000));
            d.writeInt(Integer.reverseBytes(8000));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 8));
            d.writeBytes("data");
            d.writeInt(Integer.reverseBytes(n));
            for (int i = 0; i < n; i++) {
                d.writeByte(128 + (int) (60 * Math.sin(2 * Math.PI * 500 * i / 8000)));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    private void groupsChanged(Account me, int one, int other) {
        for (Group g : me.groups) {
            if (g.id == one || g.id == other) {
                deliver(me, groupRow(me, g));
            }
        }
    }

    /** HTTP clients poll every few seconds; one silent for HTTP_TIMEOUT ms has gone. */
    public static long HTTP_TIMEOUT = 60000;

    private void expireHttpSessions() {
        long now = System.currentTimeMillis();
        for (Iterator<Session> i = sessions.values().iterator(); i.hasNext();) {
            Session s = i.next();
            if (s.transport.equals("http") && now - s.lastSeen > HTTP_TIMEOUT) {
                i.remove();
                if (s.account != null && s.account.session == s) {
                    goOffline(s.account);
                }
            }
        }
    }

    private void goOffline(Account a) {
        a.session = null;
        log("offline " + a.user);
        tellContacts(a);
    }

    /** Pushes the user's row (presence, status message) to everyone online who lists them. */
    private void tellContacts(Account a) {
        for (Account other : accounts.values()) {
            Contact c = other.contact(a.user);
            if (other != a && c != null && other.online()) {
                deliver(other, contactRow(c));
            }
        }
    }

    public Packet groupRow(Account owner, Group g) {
        int members = 0;
        for (Contact c : owner.contacts) {
            if (c.groupId == g.id) {
                members++;
            }
        }
        return new Packet(ROW).put(20, 0).put(21, g.id).put(23, g.name).put(33, members);
    }

    /** Row keys of a contact's handle on IM types 2, 3, 4, 6, 7 (as in 405); its presence there is key + 100. */
    static final int[][] HANDLE_KEYS = {{2, 52}, {3, 53}, {4, 54}, {6, 56}, {7, 57}};

    public Packet contactRow(Contact c) {
        Account who = account(c.user);
        String name = c.displayName != null ? c.displayName : who != null ? who.displayName : c.user;
        Packet row = new Packet(ROW);
        Account owner = null;
        for (Account a : accounts.values()) {
            if (a.contacts.contains(c)) {
                owner = a;
            }
        }
        for (int[] k : HANDLE_KEYS) {
            if (c.handles.containsKey(k[0])) {
                // another network is an outside host: a handle counts as online while the owner
                // is signed in there
                row.put(k[1], c.handles.get(k[0]))
                        .put(k[1] + 100, owner != null && owner.imOnline.contains(k[0]) ? 1 : 99);
            }
        }
        return row.put(20, 1).put(21, c.id).put(22, c.user).put(23, name)
                .put(24, who == null ? 99 : who.visiblePresence())
                .put(25, c.groupId)
                .put(26, who == null || !who.online() ? "" : who.statusMessage)
                .put(27, c.mobile).put(28, c.homePhone).put(29, c.officePhone)
                .put(30, c.email).put(31, c.address).put(32, c.notes);
    }
}
