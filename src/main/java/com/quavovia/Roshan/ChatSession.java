package com.quavovia.Roshan;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import unnamed.*;

/*
 * Session engine: talks to the gateway through Connector, HTTP POST to gatewayUrl (connection
 * type 1, ChatCanvas.lineHeight) or a socket to proxyAddress:proxyPort (type 2; with no proxy
 * address it falls back to type 1). A packet is a SettingsStore in its byte form; on both
 * transports each packet travels as int length + bytes. A POST body holds the client's packets,
 * its answer the replies and whatever the server had queued; on the socket both sides write at
 * any time. Requests run on the session's own thread, in the order they were asked.
 *
 * Every client packet: 100 sequence number (int), 101 session id (once handed out).
 * Every reply: the request's type, 100 its sequence number, 102 result (0 ok, 1 refused,
 * 2 no such session), 103 text for the user when refused.
 *
 * type  request (keys)                              reply / push (keys)
 * 1     login: 1 user, 2 password, 3 presence,      101 session id, 5 user id, 6 display name,
 *       4 client version                             7 mobile verified (1/0), 8 status message,
 *                                                    9 image base URL, 3 presence,
 *                                                    10/11 emoticon token lists (space-separated);
 *                                                    then 510, the contact list (500...) and 502
 * 2     connect (new connection settings)           101 session id
 * 3     poll (nothing; HTTP only, when idle)        -- no reply of its own
 * 300   logout                                      result only
 * 310   presence: 3 presence                        result only
 * 311   status message: 8 text                      result only
 * 500   push: one row, added or replaced: 20 type (0 group, 1 contact), 21 id, 22 user name,
 *       23 display name, 24 presence, 25 group id, 26 status message, 27 mobile, 28 home phone,
 *       29 office phone, 30 email, 31 address, 32 notes, 33 member count (group)
 * 501   push: row removed: 20 type, 21 id
 * 502   push: end of the full contact list (after login)
 * 510   push: server configuration (the packet itself is the store kept in stores 33/37)
 * 599   push: the server ended the session (reconnect)
 */
public class ChatSession {
    private static final short K_SEQ = 100, K_SID = 101, K_RESULT = 102, K_TEXT = 103;
    private static final short T_LOGIN = 1, T_CONNECT = 2, T_POLL = 3, T_LOGOUT = 300,
            T_PRESENCE = 310, T_STATUS = 311, T_ROW = 500, T_ROW_GONE = 501, T_LIST_END = 502,
            T_CONFIG = 510, T_CLOSED = 599;

    private ChatCanvas canvas;
    private Main midlet;
    private ContactList2 contacts;
    private ChatStore chats;
    private final Object lock = new Object();
    private Thread worker;

    // open transport: mode 1 HTTP (no lasting connection), 2 socket
    private int openMode;
    private StreamConnection socket;
    private DataInputStream socketIn;
    private DataOutputStream socketOut;
    private String loginUser;
    private String lastPassword;
    private boolean retrying;
    private boolean loginPhase;
    private long lastExchange;
    private int pollInterval = 2000;
    private Hashtable rows = new Hashtable();

    public ChatSession(ChatCanvas canvas, Main midlet, ContactList2 contacts, ChatStore chats) {
        this.canvas = canvas;
        this.midlet = midlet;
        this.contacts = contacts;
        this.chats = chats;
        pendingPackets = new Vector();
        pendingReplies = new Vector();
        pendingRooms = new Vector();
        pendingGroupChats = new Vector();
        sequenceNumber = 1;
        reconnectDelay = 10000L;
        // the configuration (bundled, or the last one the server sent) names the gateway
        if (ChatCanvas.defaultConfig != null && ChatCanvas.defaultConfig.get((short) 1) != null) {
            gatewayUrl = ChatCanvas.defaultConfig.get((short) 1);
        }
        Strings.session = this;
    }

    public void start() {
        worker = new Thread() {
            public void run() {
                work();
            }
        };
        worker.start();
    }

    public static boolean enabled;

    public static String gatewayUrl = "http://gateway.messenger.example/";

    public static String proxyAddress;

    public static String proxyPort;

    public boolean busy;

    public boolean syncing;

    public boolean secure;

    public boolean exitRequested;

    public boolean reconnecting;

    public java.util.Timer reconnectTimer;

    public long reconnectDelay;

    public int sequenceNumber;

    public String sessionId;

    /** Queued requests not yet sent: Object[] { SettingsStore, Integer code }. */
    public Vector pendingPackets;

    /** Sent requests waiting for their reply: int[] { sequence number, code }. */
    public Vector pendingReplies;

    public Vector pendingRooms;

    public Vector pendingGroupChats;

    public boolean hasPending(short code) {
        synchronized (lock) {
            for (int i = 0; i < pendingPackets.size(); i++) {
                if (((Integer) ((Object[]) pendingPackets.elementAt(i))[1]).intValue() == code) {
                    return true;
                }
            }
            for (int i = 0; i < pendingReplies.size(); i++) {
                if (((int[]) pendingReplies.elementAt(i))[1] == code) {
                    return true;
                }
            }
        }
        return false;
    }

    public void resetState() {
        synchronized (lock) {
            pendingPackets.removeAllElements();
            pendingReplies.removeAllElements();
        }
        rows.clear();
        loginPhase = false;
        busy = false;
        syncing = false;
    }

    public void closeConnection() {
        closeTransport();
    }

    public void cancelRequest() {
        synchronized (lock) {
            pendingPackets.removeAllElements();
            pendingReplies.removeAllElements();
        }
        canvas.clearBusy();
        if (!enabled) {
            busy = false;
            loginPhase = false;
            closeTransport();
        }
    }

    public void login(String user, String password) {
        loginUser = user;
        lastPassword = password;
        int presence = enabled ? canvas.currentState : canvas.maxRetries;
        SettingsStore p = new SettingsStore(T_LOGIN);
        p.put(new MenuItem((short) 1, user));
        p.put(new MenuItem((short) 2, password));
        p.put(new MenuItem((short) 3, presence));
        if (ChatCanvas.deviceModel != null) {
            p.put(new MenuItem((short) 4, ChatCanvas.deviceModel));
        }
        busy = true;
        queue(p, T_LOGIN);
    }

    public void requestResource(String name, int mode) {
    }

    public void sendCommand(short code) {
        if (code == T_CONNECT) {
            busy = true;
        }
        queue(new SettingsStore(code), code);
    }

    public void sendRequest(short a0, String a1) {
    }

    public void sendImCommand(short a0, int a1, int a2, boolean a3) {
    }

    public void requestList() {
    }

    public void subscribe(String a0, byte a1) {
    }

    public void requestChat(String a0, boolean a1) {
    }

    public void requestPage(byte a0) {
    }

    public void requestGroupMembers(String a0, byte a1) {
    }

    public void requestRoomInfo(String a0) {
    }

    public void sendRoomRequest(short a0, String a1, String a2) {
    }

    public void leaveGroupChat(String a0, byte a1) {
    }

    public void sendAction(String a0, String a1, String a2, byte a3) {
    }

    public void sendMessage(short a0, String a1, int a2, String a3, byte[] a4, short a5, int a6) {
    }

    public void sendChatMessage(short a0, String a1, String a2, int a3, byte[] a4, short a5, int a6) {
    }

    public void sendAcknowledge(int a0, byte a1) {
    }

    public void respondToInvite(byte a0, int a1) {
    }

    public void setPresence(int presence, int previous) {
        SettingsStore p = new SettingsStore(T_PRESENCE);
        p.put(new MenuItem((short) 3, presence));
        queue(p, T_PRESENCE);
    }

    public void changeStatusMessage(String text, String previous) {
        SettingsStore p = new SettingsStore(T_STATUS);
        p.put(new MenuItem((short) 8, text));
        queue(p, T_STATUS);
    }

    public void setDisplayPicture(String a0, String a1) {
    }

    public void uploadPhoto(short a0, byte[] a1, short a2, byte a3) {
    }

    public void requestContact(String a0, boolean a1) {
    }

    public void addContactByName(String a0) {
    }

    public void renameGroup(String a0, int a1) {
    }

    public void moveContactToGroup(int a0, int a1) {
    }

    public void sendContactRequest(short a0, int a1) {
    }

    public void updateContact(String a0, String a1, String a2, String a3, String a4, String a5, String a6, String a7, int a8, int a9) {
    }

    public void updateProfile(String a0, String a1, String a2, String a3, String a4, String a5, String a6, String a7, int a8, boolean a9, Object a10) {
    }

    public void updateAccount(String a0, String a1) {
    }

    public void updatePrivacy(String a0, byte a1, byte a2, byte a3) {
    }

    public void register(String a0, String a1, String a2, String a3, String a4) {
    }

    public void submitCode(String a0) {
    }

    public void submitDetails(String a0, String a1, int a2, int a3) {
    }

    public void submitImSettings(byte a0) {
    }

    public void requestInfo(int a0) {
    }

    public void checkForUpdate() {
    }

    public void fetchLanguageList(String a0) {
    }

    public void downloadLanguage(String a0) {
    }

    public void setLanguage(String a0) {
    }

    public void startSync() {
    }

    public void sendValue(String a0) {
    }

    public void sendKey(String a0) {
    }

    public void removeBookmark(String a0, int a1) {
    }

    /** Sends a packet built elsewhere (Strings.send: 420) as it is. */
    public void sendPacket(SettingsStore packet) {
        queue(packet, packetType(packet.toBytes()));
    }

    // SessionTask: log in again with the saved user settings after a lost connection.
    void reconnect() {
        reconnecting = false;
        String user = ChatCanvas.userPrefs.getString((short) 1);
        String password = ChatCanvas.userPrefs.getString((short) 2);
        if (password.length() == 0 && lastPassword != null) {
            password = lastPassword;
        }
        if (user.length() == 0) {
            canvas.closeLoadDialog();
            canvas.showStatusDialog();
            canvas.requestRepaint(Integer.MAX_VALUE);
            return;
        }
        retrying = true;
        login(user, password);
    }

    // ---- queue and thread ----

    private void queue(SettingsStore packet, int code) {
        synchronized (lock) {
            pendingPackets.addElement(new Object[] {packet, new Integer(code)});
            lock.notify();
        }
    }

    private void work() {
        while (true) {
            Vector jobs = new Vector();
            synchronized (lock) {
                if (pendingPackets.isEmpty()) {
                    try {
                        lock.wait(enabled && openMode != 2 ? pollInterval : 0);
                    } catch (InterruptedException e) {
                    }
                }
                // a connect request goes out alone, on a fresh transport
                while (!pendingPackets.isEmpty()) {
                    Object[] job = (Object[]) pendingPackets.elementAt(0);
                    int code = ((Integer) job[1]).intValue();
                    if (code == T_CONNECT && jobs.size() > 0) {
                        break;
                    }
                    pendingPackets.removeElementAt(0);
                    jobs.addElement(job);
                    if (code == T_CONNECT) {
                        break;
                    }
                }
            }
            try {
                if (jobs.size() > 0) {
                    exchange(jobs);
                } else if (enabled && openMode != 2
                        && System.currentTimeMillis() - lastExchange >= pollInterval) {
                    exchange(null);
                }
            } catch (Exception e) {
                failed(jobs, e);
            }
        }
    }

    private void exchange(Vector jobs) throws IOException {
        if (jobs != null && ((Integer) ((Object[]) jobs.elementAt(0))[1]).intValue() == T_CONNECT) {
            closeTransport();
        }
        if (openMode == 0) {
            openTransport();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        if (jobs == null) {
            writeFrame(out, stamp(new SettingsStore(T_POLL), T_POLL, false));
        } else {
            for (int i = 0; i < jobs.size(); i++) {
                Object[] job = (Object[]) jobs.elementAt(i);
                writeFrame(out, stamp((SettingsStore) job[0], ((Integer) job[1]).intValue(), true));
            }
        }
        byte[] data = body.toByteArray();
        lastExchange = System.currentTimeMillis();
        if (openMode == 2) {
            synchronized (socketOut) {
                socketOut.write(data);
                socketOut.flush();
            }
            return;
        }
        byte[] answer = post(data);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(answer));
        while (in.available() >= 4) {
            byte[] packet = new byte[in.readInt()];
            in.readFully(packet);
            dispatch(packet);
        }
    }

    // sequence number and session id; a request waiting for its reply is counted as busy
    private byte[] stamp(SettingsStore packet, int code, boolean reply) {
        int seq;
        synchronized (lock) {
            seq = sequenceNumber++;
            if (reply) {
                pendingReplies.addElement(new int[] {seq, code});
            }
        }
        packet.put(new MenuItem(K_SEQ, seq));
        if (sessionId != null) {
            packet.put(new MenuItem(K_SID, sessionId));
        }
        if (reply) {
            canvas.signal();
        }
        return packet.toBytes();
    }

    private static void writeFrame(DataOutputStream out, byte[] packet) throws IOException {
        out.writeInt(packet.length);
        out.write(packet);
    }

    private void openTransport() throws IOException {
        if (ChatCanvas.lineHeight == 2 && proxyAddress != null && proxyAddress.length() > 0) {
            StreamConnection c = (StreamConnection) Connector.open("socket://" + proxyAddress + ":" + proxyPort,
                    Connector.READ_WRITE, true);
            final DataInputStream in = c.openDataInputStream();
            socketOut = c.openDataOutputStream();
            socketIn = in;
            socket = c;
            openMode = 2;
            new Thread() {
                public void run() {
                    read(in);
                }
            }.start();
        } else {
            // no socket address: the HTTP gateway is used (handleBackPress(0) tells the user)
            ChatCanvas.lineHeight = 1;
            openMode = 1;
        }
    }

    private void read(DataInputStream in) {
        try {
            while (true) {
                byte[] packet = new byte[in.readInt()];
                in.readFully(packet);
                dispatch(packet);
            }
        } catch (Exception e) {
            // only a connection still in use counts as lost
            if (socketIn == in) {
                closeTransport();
                failed(new Vector(), e);
            }
        }
    }

    private void closeTransport() {
        StreamConnection c = socket;
        openMode = 0;
        socket = null;
        socketIn = null;
        if (c != null) {
            try {
                socketOut.close();
            } catch (Exception e) {
            }
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }

    private byte[] post(byte[] data) throws IOException {
        HttpConnection c = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            c = (HttpConnection) Connector.open(gatewayUrl, Connector.READ_WRITE, true);
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.setRequestProperty("Content-Length", String.valueOf(data.length));
            out = c.openOutputStream();
            out.write(data);
            out.flush();
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            in = c.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                answer.write(buf, 0, n);
            }
            return answer.toByteArray();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
    }

    // The transport failed: requests in flight end here.
    private void failed(Vector jobs, Exception e) {
        closeTransport();
        // the request that decides what the user sees: logout, else login, else any other
        int code = 0;
        synchronized (lock) {
            for (int i = 0; i < jobs.size() + pendingReplies.size(); i++) {
                int c = i < jobs.size() ? ((Integer) ((Object[]) jobs.elementAt(i))[1]).intValue()
                        : ((int[]) pendingReplies.elementAt(i - jobs.size()))[1];
                if (code == 0 || c == T_LOGOUT || c == T_LOGIN && code != T_LOGOUT) {
                    code = c;
                }
            }
            pendingReplies.removeAllElements();
        }
        canvas.clearBusy();
        ChatCanvas.addRecentEntry(String.valueOf(e.getMessage()), false);
        if (code == T_LOGOUT) {
            loggedOut();
            return;
        }
        if (enabled) {
            canvas.resetSession(true);
            return;
        }
        busy = false;
        loginPhase = false;
        if (code == 0) {
            return;
        }
        String text = Strings.get(102) + " (" + e.getMessage() + ")";
        if (code == T_LOGIN && retrying) {
            // a login after a lost connection is tried again later
            reconnecting = true;
            reconnectTimer = new Timer();
            reconnectTimer.schedule(new SessionTask(this), reconnectDelay);
            return;
        }
        if (code == T_LOGIN) {
            loginFailed(text);
        } else {
            canvas.closeConnectDialog();
            canvas.addMessage(text, -1, Strings.get(120), ChatCanvas.retryCount, 2, -1);
            canvas.requestRepaint(Integer.MAX_VALUE);
        }
    }

    private void loginFailed(String text) {
        retrying = false;
        canvas.closeConnectDialog();
        canvas.closeLoadDialog();
        canvas.showStatusDialog();
        canvas.addMessage(text, 12, Strings.get(120), 15, 2, -1);
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    private void loggedOut() {
        closeTransport();
        ChatCanvas.deleteSavedRecords();
        exitRequested = true;
        if (enabled) {
            canvas.resetSession(false);
        } else {
            midlet.quit();
        }
    }

    // ---- incoming packets ----

    private static int packetType(byte[] packet) {
        return (short) (((packet[0] & 0xff) << 8) | (packet[1] & 0xff));
    }

    private static int intOf(SettingsStore p, short key, int fallback) {
        Integer v = p.getInt(key);
        return v == null ? fallback : v.intValue();
    }

    // A fault while handling one packet is reported and does not end the session.
    private void dispatch(byte[] data) {
        try {
            handle(data);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void handle(byte[] data) {
        int type = packetType(data);
        SettingsStore p = new SettingsStore();
        p.load(new ByteArrayInputStream(data));
        int code = type;
        Integer seq = p.getInt(K_SEQ);
        if (seq != null) {
            // a reply: only to a request still waited for
            int[] pending = null;
            synchronized (lock) {
                for (int i = 0; i < pendingReplies.size(); i++) {
                    int[] r = (int[]) pendingReplies.elementAt(i);
                    if (r[0] == seq.intValue()) {
                        pending = r;
                        pendingReplies.removeElementAt(i);
                        break;
                    }
                }
            }
            if (pending == null) {
                // polls wait for no reply, but a session the server forgot is a lost connection
                if (type == T_POLL && intOf(p, K_RESULT, 0) == 2 && enabled) {
                    canvas.resetSession(true);
                }
                return;
            }
            canvas.decrementBusy();
            code = pending[1];
            int result = intOf(p, K_RESULT, 0);
            if (result == 2 && enabled) {
                canvas.resetSession(true);
                return;
            }
            if (result != 0) {
                refused(code, p.getString(K_TEXT));
                return;
            }
            reply(code, p);
            return;
        }
        push(type, p);
    }

    private void refused(int code, String text) {
        busy = false;
        if (code == T_LOGIN) {
            loginFailed(text);
            return;
        }
        if (code == T_LOGOUT) {
            loggedOut();
            return;
        }
        canvas.closeConnectDialog();
        canvas.addMessage(text, -1, Strings.get(120), ChatCanvas.retryCount, 2, -1);
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    private void reply(int code, SettingsStore p) {
        switch (code) {
            case T_CONNECT:
                connected(p);
                return;
            case T_LOGIN:
                loggedIn(p);
                return;
            case T_LOGOUT:
                loggedOut();
                return;
            default:
                canvas.closeConnectDialog();
                canvas.requestRepaint(Integer.MAX_VALUE);
        }
    }

    // New connection settings work: remember that, then go on where the user came from.
    private void connected(SettingsStore p) {
        sessionId = p.get(K_SID);
        busy = false;
        ChatCanvas.saveRecord("25", String.valueOf(ChatCanvas.lineHeight));
        canvas.closeConnectDialog();
        if (enabled) {
            reconnect();
        } else if (ChatCanvas.loading) {
            ChatCanvas.loading = false;
            canvas.showStatusDialog();
        } else {
            ChatCanvas.retryCount = 43;
        }
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    private void loggedIn(SettingsStore p) {
        retrying = false;
        sessionId = p.get(K_SID);
        SettingsStore prefs = ChatCanvas.userPrefs;
        prefs.put(new MenuItem((short) 1, loginUser.toLowerCase()));
        if (prefs.getInt((short) 8) != null && prefs.getInt((short) 8).intValue() == 1 && lastPassword != null) {
            prefs.put(new MenuItem((short) 2, lastPassword));
        }
        prefs.put(new MenuItem((short) 4, p.getString((short) 8)));
        if (p.get((short) 9) != null) {
            prefs.put(new MenuItem((short) 9, p.get((short) 9)));
        }
        ChatCanvas.saveSettings();
        ChatCanvas.saveRecord("25", String.valueOf(ChatCanvas.lineHeight));
        ChatCanvas.saveIdAndTime(intOf(p, (short) 5, 0), System.currentTimeMillis());
        ChatCanvas.firstRun = intOf(p, (short) 7, 0) == 1;
        canvas.currentState = intOf(p, (short) 3, canvas.maxRetries);
        rows.clear();
        contacts.reset();
        canvas.setTokens(p.get((short) 10), p.get((short) 11));
        busy = false;
        loginPhase = true;
        enabled = true;
        canvas.closeConnectDialog();
        canvas.closeLoadDialog();
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    private void push(int type, SettingsStore p) {
        switch (type) {
            case T_ROW:
                row(p);
                break;
            case T_ROW_GONE: {
                int rowType = intOf(p, (short) 20, 1);
                int id = intOf(p, (short) 21, 0);
                rows.remove(rowType + ":" + id);
                contacts.queueRemove(rowType, id);
                canvas.requestRepaint(Integer.MAX_VALUE);
                break;
            }
            case T_LIST_END:
                canvas.requestRepaint(Integer.MAX_VALUE);
                if (loginPhase) {
                    loginPhase = false;
                    chats.show(chats.currentIndex);
                    canvas.handleBackPress(0);
                    canvas.requestRepaint(Integer.MAX_VALUE);
                }
                break;
            case T_CONFIG:
                ChatCanvas.serverConfig = p;
                ChatCanvas.writeConfigRecords(p);
                break;
            case T_CLOSED:
                if (enabled) {
                    canvas.resetSession(true);
                }
                break;
            default:
                break;
        }
    }

    // One contact or group row, built anew and handed to the list (which replaces the old one).
    private void row(SettingsStore p) {
        int rowType = intOf(p, (short) 20, 1);
        int id = intOf(p, (short) 21, 0);
        String user = p.getString((short) 22);
        int presence = intOf(p, (short) 24, 99);
        Contact3 c = new Contact3(user, rowType, id, presence);
        c.type = rowType;
        c.id = id;
        c.presence = presence;
        c.username = user;
        c.groupId = intOf(p, (short) 25, 0);
        if (rowType == 0) {
            String name = p.getString((short) 23);
            c.name = name;
            c.label = name;
            c.title = name;
            c.displayName = name;
            c.memberCount = intOf(p, (short) 33, 0);
        } else {
            c.displayName = p.get((short) 23);
            c.mobile = p.get((short) 27);
            c.value = c.mobile;
            c.homePhone = p.get((short) 28);
            c.officePhone = p.get((short) 29);
            c.email = p.get((short) 30);
            c.address = p.get((short) 31);
            c.notes = p.get((short) 32);
            c.mainHandle = user;
            c.mainPresence = presence;
            c.secondPresence = 99;
            c.thirdPresence = 99;
            c.fourthPresence = 99;
            c.fifthPresence = 99;
            c.sixthPresence = 99;
        }
        rows.put(rowType + ":" + id, c);
        contacts.queueUpdate(c);
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    public void fetchPage(ChatDialog dialog, String url, String postBody) {}
}
