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
            ROW = 500, ROW_GONE = 501, LIST_END = 502, CONFIG = 510, CLOSED = 599;
    // keys every packet may carry
    public static final int K_SEQ = 100, K_SID = 101, K_RESULT = 102, K_TEXT = 103;
    // results
    public static final int OK = 0, REFUSED = 1, NO_SESSION = 2;

    public static Gateway instance;

    /** Accounts by lower-case user name. */
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    /** Every packet received, in order. */
    public final List<Packet> received = Collections.synchronizedList(new ArrayList<Packet>());
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private HttpServer http;
    private ServerSocket server;
    private int port;
    private int nextAccountId = 1;
    private int nextSession = 1;
    private final Random random = new Random();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("gateway: listening on 127.0.0.1:" + port + " (HTTP and socket);"
                + " accounts alice/wonderland, bob/builder");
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
        Account bob = addAccount("bob", "builder");
        bob.mobile = "+15550002";
        Group friends = alice.addGroup("Friends");
        alice.addContact("bob", friends.id);
        friends = bob.addGroup("Friends");
        bob.addContact("alice", friends.id);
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
        received.add(p);
        Account me = s == null ? null : s.account;
        log(transport + " " + (s == null ? "-" : s.id) + " " + (me == null ? "-" : me.user) + " " + p);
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
                .put(11, ":) :( ;) :D"));
        out.add(new Packet(CONFIG).put(1, base).put(2, "http://127.0.0.1:" + port));
        for (Group g : a.groups) {
            out.add(groupRow(a, g));
        }
        for (Contact c : a.contacts) {
            out.add(contactRow(c));
        }
        out.add(new Packet(LIST_END));
        log("login " + a.user + " presence " + a.presence + " session " + s.id);
        tellContacts(a);
        return s;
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

    public Packet contactRow(Contact c) {
        Account who = account(c.user);
        String name = c.displayName != null ? c.displayName : who != null ? who.displayName : c.user;
        return new Packet(ROW).put(20, 1).put(21, c.id).put(22, c.user).put(23, name)
                .put(24, who == null ? 99 : who.visiblePresence())
                .put(25, c.groupId)
                .put(26, who == null || !who.online() ? "" : who.statusMessage)
                .put(27, c.mobile).put(28, c.homePhone).put(29, c.officePhone)
                .put(30, c.email).put(31, c.address).put(32, c.notes);
    }
}
