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
 * Every client packet: -1 sequence number (int), -2 session id (once handed out).
 * Every reply: the request's type, -1 its sequence number, -3 result (0 ok, 1 refused,
 * 2 no such session), -4 text for the user when refused. Pushes carry no -1.
 * Replies with no keys listed carry the result only; list changes come as pushes.
 *
 * type  request: keys                                   reply / push: keys
 * 1     login: 1 user, 2 password, 3 presence,          -2 session id, 3 presence, 5 user id,
 *       4 client version                                6 name, 7 mobile verified 1/0, 8 status
 *                                                       message, 9 image base URL, 10/11 emoticon
 *                                                       tokens, 12 server notice (if any), 27 own
 *                                                       verified mobile without "+" (blank if
 *                                                       none), 13 text colours (hex RGB, spaces);
 *                                                       then 510, 540s, 500s, 530s, 502
 * 2     connect (new connection settings)               -2 session id
 * 3     poll (HTTP, when idle; no reply of its own)
 * 100   register: 1 user, 2 password, 27 mobile,        72 text
 *       36 token, 37 referrer
 * 101   registration start                              2 token (kept as AlertBox.registrationReply)
 * 102   forgotten password: 27 mobile                   72 text
 * 103   call: 1 number, 2 own number, 34 flag, 35 mode  72 text
 * 104   info: 34 kind (1, 4, 5)                         72 text
 * 105   privacy: 1 account, 34/35/36 flags
 * 106   display picture: 1 reference, 2 old one
 * 107   photo upload: 40 type, 44 JPEG, 45 kind, 34 as picture 1/0      1 reference
 * 108   language list: 1 URL                            70 tags, 71 names, 73 URLs ("\n" between)
 * 109   language pack: 1 URL                            the pack itself (1 tag, 361 "1", ids)
 * 110   language chosen: 1 tag
 * 111   resource: 1 name, 34 mode                       2 kind, 3 key, 4 aliases, 5 id, 44 data
 * 112   alerts feed: 34 on 1/0                          then 620s
 * 113   invitation answer: 34 accept 1/0, 21 id
 * 114   contact list again                              500s, 502
 * 204   verification code: 1 code; 205 own mobile:    204: 27 the mobile now verified, without
 *       1 number (the code goes by SMS)                 "+"
 * 206   IM sign-in: 40 IM type, 34 p; 302 sign-out      then 530
 * 300   logout
 * 310   presence: 3 presence; 311 status message: 8 text
 * 401   new group: 23 name; 402 rename group: 21 id, 23 name; 409 delete group: 21 id
 * 403   move contact: 21 contact id, 25 group id; 406 delete contact: 21 id
 * 404   edit contact: 21 id, 25 group, 22 user, 23 name, 27 mobile, 28 home, 29 office,
 *       30 email, 31 address, 32 notes
 * 405   new contact: 23 name, 27 mobile, 22 user, 53/52/54/56/57 handles on IM types
 *       3/2/4/6/7, 25 group (-1 none), 34 flag; 408 block user: 22 user, 34 1 block / 0 unblock
 * 410   invite by SMS: 27 mobile, 23 name
 * 420   side packet (Strings.send): 1 id, 2 value
 * 600   message to one: 40 chat category (2 SMS to a number, 9 SMS to a contact), 41 to,
 *       42 contact id, 43 text, 44 data, 45 kind, 46 style
 * 601   message to a chat: 40, 47 chat id, 50 chat type, 43-46 as 600
 * 602   action: 40, 41 member (if any), 43 action, 47 chat id
 * 704   leave room: 47 room; 707 members: 47 room       707: 70 members, 71 moderators (spaces)
 * 706   kick, 709 make / 710 unmake moderator: 41 member, 47 room
 * 713   room directory, 716 bookmarked rooms            520s, then the reply
 * 730   room-list acknowledge: 62 group id, 34 flag     flag 1: the group's rooms as 520s
 * 731   subscribe: 64 key, 34 flag; 734 unbookmark: 47 room, 62 id
 * 732   join room: 47 name                              47 room (its tab opens)
 * 733   room info: 47 room                              72 text
 * 735   leave group chat: 47 chat id, 40 IM type; 754 its members: 47, 40    754: as 707
 * 800   page: 1 URL, 2 post body                        the page (PageView.java's header)
 * 906   IM accounts: the canvas's imSettingsPacket (pairs 15/16, 18/19, 21/22, 24/25, 27/28 = IM
 *       types 2, 4, 3, 6, 7; blank = remove), 1 flag    then 530s
 * 922   page field: 1 value or 2 key
 * push  500 row added/replaced: 20 type (0 group, 1 contact, 7 link), 21 id, 22 user, 23 name,
 *       24 presence, 25 group id, 26 status message, 27 mobile, 28-32 as 404, 33 members, 34 link,
 *       52/53/54/56/57 handles on IM types 2/3/4/6/7 and 152/153/154/156/157 presence there
 *       501 row removed: 20 type, 21 id; 502 end of the full list; 510 configuration (kept
 *       in stores 33/37; 3 the mail inbox URL; 1000 + chat category: its emotes, one a line);
 *       520 room-list item: 60 label, 61 action type, 62 id, 63 icon, 64 key,
 *       65 URL, 66 bookmarked, 67 group's rooms sent, 68 notify; 530 IM state: 40 IM type,
 *       34 set up, 35 signed in; 599 session ended (reconnect); 610 message: 50 chat type
 *       (1, 2 group, 3 room), 40 chat category, 47 chat id, 51 sender, 42 sender's contact id,
 *       43-46 as 600; 620 alert: 1 text, 2 link, 44 sound clip; 630 invitation (20 category 1)
 *       or notice (20 category 2): 21 id, 1 text, 2 title, 3 URL, 34 invitation 1 yes/no, 2
 *       accept/decline, notice 0/1 default title, 44 sound clip; 640 prompt: 4 text, 5 URL;
 *       540 menu entry from the server: 1 list (0-10 in clearAllLists's order), 2 label,
 *       3 position, 4 action, 5 URL
 */
public class ChatSession {
    private static final short K_SEQ = -1, K_SID = -2, K_RESULT = -3, K_TEXT = -4;
    private static final short T_LOGIN = 1, T_CONNECT = 2, T_POLL = 3, T_LOGOUT = 300,
            T_PRESENCE = 310, T_STATUS = 311, T_ROW = 500, T_ROW_GONE = 501, T_LIST_END = 502,
            T_CONFIG = 510, T_CLOSED = 599, T_MESSAGE = 600, T_CHAT_MESSAGE = 601, T_ACTION = 602,
            T_INCOMING = 610, T_PAGE = 800, T_NEW_GROUP = 401, T_RENAME_GROUP = 402, T_MOVE = 403,
            T_EDIT_CONTACT = 404, T_NEW_CONTACT = 405, T_BLOCK = 408, T_INVITE = 410,
            T_LEAVE_ROOM = 704, T_MEMBERS = 707, T_ROOMS = 713, T_BOOKMARKS = 716, T_GROUP_MEMBERS = 754,
            T_ROOM_ITEM = 520, T_ACK = 730, T_SUBSCRIBE = 731, T_JOIN = 732, T_ROOM_INFO = 733,
            T_UNBOOKMARK = 734, T_LEAVE_GROUP = 735, T_IM_IN = 206, T_IM_OUT = 302, T_IM_SETTINGS = 906,
            T_IM_STATE = 530, T_REGISTER = 100, T_REGISTER_START = 101, T_FORGOT = 102, T_CALL = 103,
            T_INFO = 104, T_PRIVACY = 105, T_PICTURE = 106, T_UPLOAD = 107, T_LANGUAGES = 108,
            T_LANGUAGE = 109, T_SET_LANGUAGE = 110, T_RESOURCE = 111, T_ALERTS = 112,
            T_INVITE_ANSWER = 113, T_SYNC = 114, T_CODE = 204, T_MOBILE = 205, T_FIELD = 922,
            T_ALERT = 620, T_INVITATION = 630, T_PROMPT = 640, T_MENU_ENTRY = 540;

    private ChatCanvas canvas;
    private Main midlet;
    private ContactList contacts;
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

    public ChatSession(ChatCanvas canvas, Main midlet, ContactList contacts, ChatStore chats) {
        this.canvas = canvas;
        this.midlet = midlet;
        this.contacts = contacts;
        this.chats = chats;
        pendingPackets = new Vector();
        pendingReplies = new Vector();
        leavingRooms = new Vector();
        leavingGroupChats = new Vector();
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

    public static boolean online;

    public static String gatewayUrl;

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

    /** Requests not yet sent: Object[] { SettingsStore packet, Integer code, context, Integer seq }. */
    public Vector pendingPackets;

    /** Sent requests waiting for their reply, in the same form (seq set). */
    public Vector pendingReplies;

    public Vector leavingRooms;

    public Vector leavingGroupChats;

    public boolean hasPending(short code) {
        synchronized (lock) {
            for (int i = 0; i < pendingPackets.size(); i++) {
                if (codeOf(pendingPackets.elementAt(i)) == code) {
                    return true;
                }
            }
            for (int i = 0; i < pendingReplies.size(); i++) {
                if (codeOf(pendingReplies.elementAt(i)) == code) {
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
        loginPhase = false;
        busy = false;
        syncing = false;
    }

    public void closeConnection() {
        closeTransport();
    }

    public void cancelAllRequests() {
        Vector dropped = new Vector();
        synchronized (lock) {
            for (int i = 0; i < pendingPackets.size(); i++) {
                dropped.addElement(pendingPackets.elementAt(i));
            }
            for (int i = 0; i < pendingReplies.size(); i++) {
                dropped.addElement(pendingReplies.elementAt(i));
            }
            pendingPackets.removeAllElements();
            pendingReplies.removeAllElements();
        }
        for (int i = 0; i < dropped.size(); i++) {
            unanswered((Object[]) dropped.elementAt(i));
        }
        canvas.clearBusy();
        if (!online) {
            busy = false;
            loginPhase = false;
            closeTransport();
        }
    }

    public void login(String user, String password) {
        loginUser = user;
        lastPassword = password;
        int presence = online ? canvas.ownPresence : canvas.loginPresence;
        SettingsStore p = new SettingsStore(T_LOGIN);
        p.put(new MenuItem((short) 1, user));
        p.put(new MenuItem((short) 2, password));
        p.put(new MenuItem((short) 3, presence));
        if (ChatCanvas.appVersion != null) {
            p.put(new MenuItem((short) 4, ChatCanvas.appVersion));
        }
        busy = true;
        queue(p, T_LOGIN);
    }

    /** A named resource (emoticon) the palette lacks; the answer goes to addResource. */
    public void requestResource(String name, int mode) {
        SettingsStore p = new SettingsStore(T_RESOURCE);
        put(p, 1, name);
        p.put(new MenuItem((short) 34, mode));
        queue(p, T_RESOURCE, name);
    }

    public void sendCommand(short code) {
        if (code == T_CONNECT) {
            busy = true;
        }
        queue(new SettingsStore(code), code);
    }

    /** 204 verification code typed, 205 own mobile number, 704 leave room, 707 room members. */
    public void sendRequest(short code, String arg) {
        SettingsStore p = new SettingsStore(code);
        put(p, code == 704 || code == 707 ? 47 : 1, arg);
        queue(p, code, arg);
    }

    /** 206 sign in to another IM network (imType 2, 4, 6, 3, 7; p 1), 302 sign out (p -1). */
    public void sendImCommand(short code, int imType, int p, boolean flag) {
        SettingsStore packet = new SettingsStore(code);
        packet.put(new MenuItem((short) 40, imType));
        packet.put(new MenuItem((short) 34, p));
        queue(packet, code);
    }

    /** The room directory (code 713, as the room-list sync). */
    public void requestRoomDirectory() {
        queue(new SettingsStore(T_ROOMS), T_ROOMS);
    }

    public void subscribe(String key, byte flag) {
        SettingsStore p = new SettingsStore(T_SUBSCRIBE);
        put(p, 64, key);
        p.put(new MenuItem((short) 34, flag));
        queue(p, T_SUBSCRIBE);
    }

    /** Joins the room with this name. */
    public void joinRoom(String room, boolean flag) {
        SettingsStore p = new SettingsStore(T_JOIN);
        put(p, 47, room);
        queue(p, T_JOIN, room);
    }

    /** The alerts feed on (1) or off (0). */
    public void setAlertsFeed(byte on) {
        SettingsStore p = new SettingsStore(T_ALERTS);
        p.put(new MenuItem((short) 34, on));
        queue(p, T_ALERTS);
    }

    public void requestGroupMembers(String chatId, byte imType) {
        SettingsStore p = new SettingsStore(T_GROUP_MEMBERS);
        put(p, 47, chatId);
        p.put(new MenuItem((short) 40, imType));
        queue(p, T_GROUP_MEMBERS, chatId);
    }

    public void requestRoomInfo(String chatId) {
        SettingsStore p = new SettingsStore(T_ROOM_INFO);
        put(p, 47, chatId);
        queue(p, T_ROOM_INFO, chatId);
    }

    /** 706 kick, 709 make moderator, 710 no longer moderator: (code, member, room). */
    public void sendRoomRequest(short code, String member, String chatId) {
        SettingsStore p = new SettingsStore(code);
        put(p, 41, member);
        put(p, 47, chatId);
        queue(p, code);
    }

    public void leaveGroupChat(String chatId, byte imType) {
        SettingsStore p = new SettingsStore(T_LEAVE_GROUP);
        put(p, 47, chatId);
        p.put(new MenuItem((short) 40, imType));
        queue(p, T_LEAVE_GROUP, chatId);
    }

    public void sendAction(String member, String action, String chatId, byte imType) {
        SettingsStore p = new SettingsStore(T_ACTION);
        p.put(new MenuItem((short) 40, imType));
        put(p, 41, member);
        put(p, 43, action);
        put(p, 47, chatId);
        queue(p, T_ACTION);
    }

    /** To one person: imType is the chat category (1 own network), 2 SMS to a number, 9 SMS to a contact. */
    public void sendMessage(short imType, String to, int contactId, String text, byte[] data, short kind, int style) {
        SettingsStore p = new SettingsStore(T_MESSAGE);
        p.put(new MenuItem((short) 40, imType));
        put(p, 41, to);
        p.put(new MenuItem((short) 42, contactId));
        message(p, text, data, kind, style);
        queue(p, T_MESSAGE);
    }

    public void sendChatMessage(short imType, String chatId, String text, int chatType, byte[] data, short kind, int style) {
        SettingsStore p = new SettingsStore(T_CHAT_MESSAGE);
        p.put(new MenuItem((short) 40, imType));
        put(p, 47, chatId);
        p.put(new MenuItem((short) 50, chatType));
        message(p, text, data, kind, style);
        queue(p, T_CHAT_MESSAGE);
    }

    private static void message(SettingsStore p, String text, byte[] data, short kind, int style) {
        put(p, 43, text);
        if (data != null) {
            p.put(new MenuItem((short) 44, data));
        }
        p.put(new MenuItem((short) 45, kind));
        p.put(new MenuItem((short) 46, style));
    }

    private static void put(SettingsStore p, int key, String value) {
        if (value != null) {
            p.put(new MenuItem((short) key, value));
        }
    }

    /** A room-list group opened the first time (1: send its rooms) or a notice seen (0). */
    public void sendAcknowledge(int id, byte flag) {
        SettingsStore p = new SettingsStore(T_ACK);
        p.put(new MenuItem((short) 62, id));
        p.put(new MenuItem((short) 34, flag));
        queue(p, T_ACK);
    }

    public void respondToInvite(byte accept, int id) {
        SettingsStore p = new SettingsStore(T_INVITE_ANSWER);
        p.put(new MenuItem((short) 34, accept));
        p.put(new MenuItem((short) 21, id));
        queue(p, T_INVITE_ANSWER);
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

    public void setDisplayPicture(String ref, String previous) {
        SettingsStore p = new SettingsStore(T_PICTURE);
        put(p, 1, ref);
        put(p, 2, previous);
        queue(p, T_PICTURE);
    }

    /** (1, JPEG, photo kind or -1, 1 = as display picture / 0 = for a page). */
    public void uploadPhoto(short type, byte[] jpeg, short kind, byte asPicture) {
        SettingsStore p = new SettingsStore(T_UPLOAD);
        p.put(new MenuItem((short) 40, type));
        if (jpeg != null) {
            p.put(new MenuItem((short) 44, jpeg));
        }
        p.put(new MenuItem((short) 45, kind));
        p.put(new MenuItem((short) 34, asPicture));
        queue(p, T_UPLOAD);
    }

    /** Blocks (flag true) or unblocks a user of the own network: the server drops their messages. */
    public void blockUser(String name, boolean flag) {
        SettingsStore p = new SettingsStore(T_BLOCK);
        put(p, 22, name);
        p.put(new MenuItem((short) 34, flag ? 1 : 0));
        queue(p, T_BLOCK);
    }

    /** Creates a group with this name. */
    public void createGroup(String name) {
        SettingsStore p = new SettingsStore(T_NEW_GROUP);
        put(p, 23, name);
        queue(p, T_NEW_GROUP);
    }

    public void renameGroup(String name, int groupId) {
        SettingsStore p = new SettingsStore(T_RENAME_GROUP);
        put(p, 23, name);
        p.put(new MenuItem((short) 21, groupId));
        queue(p, T_RENAME_GROUP);
    }

    public void moveContactToGroup(int contactId, int groupId) {
        SettingsStore p = new SettingsStore(T_MOVE);
        p.put(new MenuItem((short) 21, contactId));
        p.put(new MenuItem((short) 25, groupId));
        queue(p, T_MOVE);
    }

    /** 406 delete the contact with this id, 409 delete the group with this id. */
    public void sendContactRequest(short code, int id) {
        SettingsStore p = new SettingsStore(code);
        p.put(new MenuItem((short) 21, id));
        queue(p, code);
    }

    public void updateContact(String name, String mobile, String username, String homePhone, String officePhone,
            String email, String address, String notes, int id, int groupId) {
        SettingsStore p = new SettingsStore(T_EDIT_CONTACT);
        put(p, 23, name);
        put(p, 27, mobile);
        put(p, 22, username);
        put(p, 28, homePhone);
        put(p, 29, officePhone);
        put(p, 30, email);
        put(p, 31, address);
        put(p, 32, notes);
        p.put(new MenuItem((short) 21, id));
        p.put(new MenuItem((short) 25, groupId));
        queue(p, T_EDIT_CONTACT);
    }

    /**
     * Adds a contact (forms 1, 52, 57): name, mobile, user name on the own network, handles on IM
     * types 3, 2, 4, 6, 7, the group chosen (-1 none), the form's check box; the last is unused.
     */
    public void addContact(String name, String mobile, String username, String handle3, String handle2,
            String handle4, String handle6, String handle7, int groupId, boolean flag, Object unused) {
        SettingsStore p = new SettingsStore(T_NEW_CONTACT);
        put(p, 23, name);
        put(p, 27, mobile);
        put(p, 22, username);
        put(p, 53, handle3);
        put(p, 52, handle2);
        put(p, 54, handle4);
        put(p, 56, handle6);
        put(p, 57, handle7);
        p.put(new MenuItem((short) 25, groupId));
        p.put(new MenuItem((short) 34, flag ? 1 : 0));
        queue(p, T_NEW_CONTACT);
    }

    /** Invites a friend by SMS: (mobile, name). */
    public void inviteBySms(String mobile, String name) {
        SettingsStore p = new SettingsStore(T_INVITE);
        put(p, 27, mobile);
        put(p, 23, name);
        queue(p, T_INVITE);
    }

    public void updatePrivacy(String account, byte byDefault, byte showStatus, byte showPhotos) {
        SettingsStore p = new SettingsStore(T_PRIVACY);
        put(p, 1, account);
        p.put(new MenuItem((short) 34, byDefault));
        p.put(new MenuItem((short) 35, showStatus));
        p.put(new MenuItem((short) 36, showPhotos));
        queue(p, T_PRIVACY);
    }

    public void register(String user, String password, String mobile, String token, String referrer) {
        SettingsStore p = new SettingsStore(T_REGISTER);
        put(p, 1, user);
        put(p, 2, password);
        put(p, 27, mobile);
        put(p, 36, token);
        put(p, 37, referrer);
        queue(p, T_REGISTER, user);
    }

    /** Forgotten password: the server sends it by SMS to this mobile number. */
    public void recoverPassword(String mobile) {
        SettingsStore p = new SettingsStore(T_FORGOT);
        put(p, 27, mobile);
        queue(p, T_FORGOT);
    }

    /** A call through the service: (own number, number or name to call, 1 ask / 0 confirmed, mode). */
    public void requestCall(String first, String second, int flag, int mode) {
        SettingsStore p = new SettingsStore(T_CALL);
        put(p, 1, second);
        put(p, 2, first);
        p.put(new MenuItem((short) 34, flag));
        p.put(new MenuItem((short) 35, mode));
        queue(p, T_CALL);
    }

    /** Sends the canvas's IM account settings (packet 906; a blanked key pair removes an account). */
    public void submitImSettings(byte flag) {
        SettingsStore p = canvas.imSettingsPacket;
        if (p == null) {
            p = new SettingsStore(T_IM_SETTINGS);
        }
        p.put(new MenuItem((short) 1, flag));
        queue(p, T_IM_SETTINGS);
    }

    /** Info text: 1 (menu help), 4 (call form, screen 18), 5 (registration form, screen 36). */
    public void requestInfo(int kind) {
        SettingsStore p = new SettingsStore(T_INFO);
        p.put(new MenuItem((short) 34, kind));
        queue(p, T_INFO, new Integer(kind));
    }

    /** Starts a registration: the answer (token in key 2) goes to AlertBox.registrationReply, then form 30. */
    public void startRegistration() {
        queue(new SettingsStore(T_REGISTER_START), T_REGISTER_START);
    }

    public void fetchLanguageList(String url) {
        SettingsStore p = new SettingsStore(T_LANGUAGES);
        put(p, 1, url);
        queue(p, T_LANGUAGES);
    }

    public void downloadLanguage(String url) {
        SettingsStore p = new SettingsStore(T_LANGUAGE);
        put(p, 1, url);
        queue(p, T_LANGUAGE);
    }

    public void setLanguage(String tag) {
        SettingsStore p = new SettingsStore(T_SET_LANGUAGE);
        put(p, 1, tag);
        queue(p, T_SET_LANGUAGE);
    }

    /** Offline: reconnect now instead of waiting; online: fetch the contact list again. */
    public void startSync() {
        syncing = true;
        if (!online) {
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
            }
            reconnect();
            return;
        }
        queue(new SettingsStore(T_SYNC), T_SYNC);
    }

    public void sendValue(String value) {
        SettingsStore p = new SettingsStore(T_FIELD);
        put(p, 1, value);
        queue(p, T_FIELD);
    }

    public void sendKey(String key) {
        SettingsStore p = new SettingsStore(T_FIELD);
        put(p, 2, key);
        queue(p, T_FIELD);
    }

    public void removeBookmark(String room, int id) {
        SettingsStore p = new SettingsStore(T_UNBOOKMARK);
        put(p, 47, room);
        p.put(new MenuItem((short) 62, id));
        queue(p, T_UNBOOKMARK);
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
            canvas.closeLoginProgress();
            canvas.showLoginForm();
            canvas.requestRepaint(Integer.MAX_VALUE);
            return;
        }
        retrying = true;
        login(user, password);
    }

    // ---- queue and thread ----

    private void queue(SettingsStore packet, int code) {
        queue(packet, code, null);
    }

    // context: what the reply is for (the PageView of a page, ...)
    private void queue(SettingsStore packet, int code, Object context) {
        synchronized (lock) {
            pendingPackets.addElement(new Object[] {packet, new Integer(code), context, null});
            lock.notify();
        }
    }

    private static int codeOf(Object request) {
        return ((Integer) ((Object[]) request)[1]).intValue();
    }

    private void work() {
        while (true) {
            Vector jobs = new Vector();
            synchronized (lock) {
                if (pendingPackets.isEmpty()) {
                    try {
                        lock.wait(online && openMode != 2 ? pollInterval : 0);
                    } catch (InterruptedException e) {
                    }
                }
                // a connect request goes out alone, on a fresh transport
                while (!pendingPackets.isEmpty()) {
                    Object job = pendingPackets.elementAt(0);
                    int code = codeOf(job);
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
                } else if (online && openMode != 2
                        && System.currentTimeMillis() - lastExchange >= pollInterval) {
                    exchange(null);
                }
            } catch (Exception e) {
                failed(jobs, e);
            }
        }
    }

    private void exchange(Vector jobs) throws IOException {
        if (jobs != null && codeOf(jobs.elementAt(0)) == T_CONNECT) {
            closeTransport();
        }
        if (openMode == 0) {
            openTransport();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        if (jobs == null) {
            writeFrame(out, stamp(new Object[] {new SettingsStore(T_POLL), new Integer(T_POLL), null, null}, false));
        } else {
            for (int i = 0; i < jobs.size(); i++) {
                writeFrame(out, stamp((Object[]) jobs.elementAt(i), true));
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
    private byte[] stamp(Object[] request, boolean reply) {
        SettingsStore packet = (SettingsStore) request[0];
        int seq;
        synchronized (lock) {
            seq = sequenceNumber++;
            request[3] = new Integer(seq);
            if (reply) {
                pendingReplies.addElement(request);
            }
        }
        packet.put(new MenuItem(K_SEQ, seq));
        if (sessionId != null) {
            packet.put(new MenuItem(K_SID, sessionId));
        }
        if (reply) {
            canvas.incrementBusy();
        }
        return packet.toBytes();
    }

    private static void writeFrame(DataOutputStream out, byte[] packet) throws IOException {
        out.writeInt(packet.length);
        out.write(packet);
    }

    private void openTransport() throws IOException {
        if (ChatCanvas.connectionType == 2 && proxyAddress != null && proxyAddress.length() > 0) {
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
            // no socket address: the HTTP gateway is used (continueAfterLogin(0) tells the user)
            ChatCanvas.connectionType = 1;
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
        Vector lost = new Vector();
        synchronized (lock) {
            for (int i = 0; i < jobs.size(); i++) {
                if (!pendingReplies.contains(jobs.elementAt(i))) {
                    lost.addElement(jobs.elementAt(i));
                }
            }
            for (int i = 0; i < pendingReplies.size(); i++) {
                lost.addElement(pendingReplies.elementAt(i));
            }
            pendingReplies.removeAllElements();
        }
        for (int i = 0; i < lost.size(); i++) {
            int c = codeOf(lost.elementAt(i));
            if (code == 0 || c == T_LOGOUT || c == T_LOGIN && code != T_LOGOUT) {
                code = c;
            }
            unanswered((Object[]) lost.elementAt(i));
        }
        canvas.clearBusy();
        ChatCanvas.logConnectionError(String.valueOf(e.getMessage()), false);
        if (code == T_LOGOUT) {
            loggedOut();
            return;
        }
        if (online) {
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
            canvas.closeProgressDialog();
            canvas.showModalMessage(text, -1, Strings.get(120), ChatCanvas.currentScreen, 2, -1);
            canvas.requestRepaint(Integer.MAX_VALUE);
        }
    }

    private void loginFailed(String text) {
        retrying = false;
        canvas.closeProgressDialog();
        canvas.closeLoginProgress();
        canvas.showLoginForm();
        canvas.showModalMessage(text, 12, Strings.get(120), 15, 2, -1);
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    private void loggedOut() {
        closeTransport();
        ChatCanvas.deleteIdAndTime();
        exitRequested = true;
        if (online) {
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
        Integer seq = p.getInt(K_SEQ);
        if (seq != null) {
            // a reply: only to a request still waited for
            Object[] pending = null;
            synchronized (lock) {
                for (int i = 0; i < pendingReplies.size(); i++) {
                    Object[] r = (Object[]) pendingReplies.elementAt(i);
                    if (((Integer) r[3]).intValue() == seq.intValue()) {
                        pending = r;
                        pendingReplies.removeElementAt(i);
                        break;
                    }
                }
            }
            if (pending == null) {
                // polls wait for no reply, but a session the server forgot is a lost connection
                if (type == T_POLL && intOf(p, K_RESULT, 0) == 2 && online) {
                    canvas.resetSession(true);
                }
                return;
            }
            canvas.decrementBusy();
            int result = intOf(p, K_RESULT, 0);
            if (result == 2 && online) {
                unanswered(pending);
                canvas.resetSession(true);
                return;
            }
            if (result != 0) {
                refused(pending, p.getString(K_TEXT));
                return;
            }
            reply(pending, p, data);
            return;
        }
        push(type, p, data);
    }

    private void refused(Object[] request, String text) {
        int code = codeOf(request);
        busy = false;
        if (request[2] != null) {
            unanswered(request);
        }
        if (code == T_IM_IN && canvas.imLoginStep == 1) {
            // during the automatic sign-ins a failed one does not stop the others
            nextImLogin();
        }
        if (code == T_LOGIN) {
            loginFailed(text);
            return;
        }
        if (code == T_LOGOUT) {
            loggedOut();
            return;
        }
        canvas.closeProgressDialog();
        canvas.showModalMessage(text, -1, Strings.get(120), ChatCanvas.currentScreen, 2, -1);
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    // A request that got no answer: whoever waits for it hears so.
    private void unanswered(Object[] request) {
        if (request[2] instanceof PageView) {
            ((PageView) request[2]).showPage(null);
        } else if (codeOf(request) == T_RESOURCE) {
            canvas.clearPendingResource();
        }
    }

    // The language menu (type 57): tag and download URL per entry.
    private void languages(SettingsStore p) {
        MenuItem menu = new MenuItem(57, Strings.get(172), false);
        Vector names = lines(p.getString((short) 71));
        Vector tags = lines(p.getString((short) 70));
        Vector urls = lines(p.getString((short) 73));
        for (int i = 0; i < names.size() && i < tags.size() && i < urls.size(); i++) {
            // the canvas reads the tag with getTag and the pack's address with getUrl
            menu.addItem(-1, (String) names.elementAt(i), (byte) 1, null, -1, false, (String) tags.elementAt(i));
            ((MenuItem) menu.items.lastElement()).url = (String) urls.elementAt(i);
        }
        canvas.pushScreen(menu);
    }

    private static Vector words(String text) {
        Vector v = new Vector();
        int start = 0;
        text = text.trim();
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end == -1) {
                end = text.length();
            }
            if (end > start) {
                v.addElement(text.substring(start, end));
            }
            start = end + 1;
        }
        return v;
    }

    private static Vector lines(String text) {
        Vector v = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            v.addElement(text.substring(start, end));
            start = end + 1;
        }
        return v;
    }

    // The value of a byte[] entry (kind 5), read from the packet's byte form; null when absent.
    private static byte[] bytesOf(byte[] packet, short key) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
            in.readShort();
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                short k = in.readShort();
                int kind = in.readByte();
                int n = kind == 2 ? 4 : kind == 3 ? 8 : kind == 4 ? 2 : in.readInt();
                if (k == key && kind == 5) {
                    byte[] value = new byte[n];
                    in.readFully(value);
                    return value;
                }
                in.skipBytes(n);
            }
        } catch (IOException e) {
        }
        return null;
    }

    private void reply(Object[] request, SettingsStore p, byte[] data) {
        SettingsStore prefs = ChatCanvas.userPrefs;
        switch (codeOf(request)) {
            case T_REGISTER:
                prefs.put(new MenuItem((short) 1, ((String) request[2]).toLowerCase()));
                ChatCanvas.saveUserPrefs();
                canvas.closeProgressDialog();
                canvas.showLoginForm();
                canvas.showModalMessage(p.getString((short) 72), 12, Strings.get(248), 15, 1, -1);
                canvas.requestRepaint(Integer.MAX_VALUE);
                return;
            case T_REGISTER_START:
                AlertBox.registrationReply = p;
                ChatCanvas.currentScreen = 30;
                break;
            case T_FORGOT:
                canvas.closeProgressDialog();
                canvas.showModalMessage(p.getString((short) 72), 12, Strings.get(127), 15, 1, -1);
                canvas.requestRepaint(Integer.MAX_VALUE);
                return;
            case T_CALL:
                canvas.closeProgressDialog();
                canvas.showModalMessage(p.getString((short) 72), -1, Strings.get(41), ChatCanvas.currentScreen, 1, -1);
                canvas.requestRepaint(Integer.MAX_VALUE);
                return;
            case T_INFO: {
                int kind = ((Integer) request[2]).intValue();
                canvas.closeProgressDialog();
                if (kind == 4 || kind == 5) {
                    canvas.textScreen = new AlertBox(Strings.get(145), kind == 4 ? 18 : 36, p.getString((short) 72), null);
                    ChatCanvas.currentScreen = kind == 4 ? 18 : 36;
                } else {
                    canvas.showModalMessage(p.getString((short) 72), -1, Strings.get(145), ChatCanvas.currentScreen, 1, -1);
                }
                canvas.requestRepaint(Integer.MAX_VALUE);
                return;
            }
            case T_UPLOAD:
                if (intOf((SettingsStore) request[0], (short) 34, 0) == 1 && p.get((short) 1) != null) {
                    prefs.put(new MenuItem((short) 3, p.get((short) 1)));
                    ChatCanvas.saveUserPrefs();
                }
                break;
            case T_LANGUAGES:
                languages(p);
                break;
            case T_LANGUAGE:
                // the question that asked for the pack (mode 67) is answered
                canvas.popModal();
                if (canvas.saveLanguagePack(p)) {
                    canvas.reloadLanguage();
                    canvas.clearScreenStack();
                    canvas.currentForm = null;
                    canvas.textScreen = null;
                }
                break;
            case T_RESOURCE:
                canvas.addResource(intOf(p, (short) 2, 0), p.getString((short) 3), p.get((short) 4), p.get((short) 5),
                        bytesOf(data, (short) 44));
                canvas.clearPendingResource();
                canvas.requestRepaint(Integer.MAX_VALUE);
                return;
            case T_CODE:
                // verified: leave the verification screen for the current tab, as "later" does
                ChatCanvas.mobileVerified = true;
                ChatCanvas.mobileNumber = p.getString((short) 27);
                canvas.closeProgressDialog();
                chats.show(chats.currentIndex);
                canvas.continueAfterLogin(2);
                canvas.requestRepaint(Integer.MAX_VALUE);
                return;
            case T_MOBILE:
                ChatCanvas.currentScreen = 41;
                break;
            case T_NEW_CONTACT:
            case T_EDIT_CONTACT:
            case T_INVITE:
                // the form that sent it (screens 1, 9, 23, 52, 57) is done: back to the tab
                chats.show(chats.currentIndex);
                break;
            case T_PAGE:
                ((PageView) request[2]).showPage(p);
                return;
            case T_ROOMS:
            case T_BOOKMARKS:
                canvas.roomDirectory.pending = false;
                break;
            case T_JOIN:
                // the new tab goes on top of the rooms menu the join was picked from
                canvas.clearScreenStack();
                chats.open(5, p.get((short) 47) != null ? p.get((short) 47) : (String) request[2], null, true);
                break;
            case T_LEAVE_ROOM:
                leavingRooms.removeElement(request[2]);
                break;
            case T_LEAVE_GROUP:
                leavingGroupChats.removeElement(request[2]);
                break;
            case T_MEMBERS:
            case T_GROUP_MEMBERS:
                members((String) request[2], codeOf(request) == T_MEMBERS ? 1
                        : ChatCanvas.chatTypeFor((byte) intOf((SettingsStore) request[0], (short) 40, 1)), p);
                break;
            case T_ROOM_INFO:
                canvas.closeProgressDialog();
                canvas.showModalMessage(p.getString((short) 72), -1, (String) request[2], ChatCanvas.currentScreen, 1, -1);
                canvas.requestRepaint(Integer.MAX_VALUE);
                return;
            case T_IM_IN:
            case T_IM_OUT:
                canvas.closeProgressDialog();
                nextImLogin();
                canvas.requestRepaint(Integer.MAX_VALUE);
                return;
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
                break;
        }
        canvas.closeProgressDialog();
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    // The automatic sign-ins after login (imLoginStep 1) go on with the next network.
    private void nextImLogin() {
        if (canvas.imLoginStep == 1 && canvas.imAccountId >= 85 && canvas.imAccountId < 89) {
            canvas.imAccountId++;
            canvas.loginNextImNetwork();
        } else if (canvas.imLoginStep == 1) {
            canvas.imLoginStep = 4;
        }
    }

    // Set up (configured) and signed in (connected) flags of the network with protocol IM type.
    private static void imState(int imType, boolean configured, boolean connected) {
        switch (imType) {
            case 2:
                ChatCanvas.im2Configured = configured;
                ChatCanvas.im2SignedIn = connected;
                break;
            case 4:
                ChatCanvas.im4Configured = configured;
                ChatCanvas.im4SignedIn = connected;
                break;
            case 6:
                ChatCanvas.im6Configured = configured;
                ChatCanvas.im6SignedIn = connected;
                break;
            case 3:
                ChatCanvas.im3Configured = configured;
                ChatCanvas.im3SignedIn = connected;
                break;
            case 7:
                ChatCanvas.im7Configured = configured;
                ChatCanvas.im7SignedIn = connected;
                break;
            default:
                break;
        }
    }

    // The member picker (menu 45) of a room or group chat: tag "@" marks a moderator; a last entry
    // S119 (id 4) lets the user type a name instead.
    private void members(String chatId, int category, SettingsStore p) {
        MenuItem menu = new MenuItem(45, chatId, false);
        menu.category = (byte) category;
        String names = p.getString((short) 70).trim();
        String moderators = " " + p.getString((short) 71) + " ";
        int start = 0;
        while (start < names.length()) {
            int end = names.indexOf(' ', start);
            if (end == -1) {
                end = names.length();
            }
            String name = names.substring(start, end);
            if (name.length() > 0) {
                menu.addItem(-1, name, (byte) 1, moderators.indexOf(" " + name + " ") >= 0 ? "@" : null, -1, false, null);
            }
            start = end + 1;
        }
        // the canvas asks for a name (mode 109) when the entry with id 4 is picked; not when the
        // picked name goes into the draft (mode 44)
        if (ChatCanvas.inputMode != 44) {
            menu.addItem(-1, Strings.get(119), (byte) 1, null, 4, false, null);
        }
        canvas.pushScreen(menu);
    }

    // New connection settings work: remember that and the connection type (pref 10, read at
    // start-up), then go on where the user came from.
    private void connected(SettingsStore p) {
        sessionId = p.get(K_SID);
        busy = false;
        ChatCanvas.saveRecord("25", String.valueOf(ChatCanvas.connectionType));
        // the connection type that worked is the one the next start uses (pref 10)
        ChatCanvas.saveSetting(10, ChatCanvas.connectionType);
        canvas.closeProgressDialog();
        if (online) {
            reconnect();
        } else if (ChatCanvas.showLoginAfterConnect) {
            ChatCanvas.showLoginAfterConnect = false;
            canvas.showLoginForm();
        } else {
            ChatCanvas.currentScreen = 43;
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
        ChatCanvas.saveUserPrefs();
        ChatCanvas.saveRecord("25", String.valueOf(ChatCanvas.connectionType));
        ChatCanvas.saveIdAndTime(intOf(p, (short) 5, 0), System.currentTimeMillis());
        ChatCanvas.mobileVerified = intOf(p, (short) 7, 0) == 1;
        ChatCanvas.mobileNumber = p.getString((short) 27);
        // shown after the list arrives (continueAfterLogin step 2)
        ChatCanvas.serverNotice = p.get((short) 12);
        canvas.ownPresence = intOf(p, (short) 3, canvas.loginPresence);
        contacts.reset();
        canvas.setTokens(p.get((short) 10), p.get((short) 11));
        // the style chooser's colours
        canvas.styleColors.removeAllElements();
        Vector colours = words(p.getString((short) 13));
        for (int i = 0; i < colours.size(); i++) {
            canvas.styleColors.addElement(new Integer(Integer.parseInt((String) colours.elementAt(i), 16)));
        }
        canvas.rebuildStyleChooser();
        // the server's menu entries follow
        canvas.clearAllLists();
        busy = false;
        loginPhase = true;
        online = true;
        canvas.closeProgressDialog();
        canvas.closeLoginProgress();
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    // A push's sound clip (key 44) plays unless the user chose silence (pref 18, canvas.muted).
    private void sound(byte[] data) {
        byte[] clip = bytesOf(data, (short) 44);
        if (clip != null && !canvas.muted) {
            canvas.playSoundClip(clip, null);
        }
    }

    private void push(int type, SettingsStore p, byte[] data) {
        switch (type) {
            case T_ROW:
                row(p);
                break;
            case T_ROW_GONE: {
                int rowType = intOf(p, (short) 20, 1);
                int id = intOf(p, (short) 21, 0);
                contacts.queueRemove(rowType, id);
                canvas.requestRepaint(Integer.MAX_VALUE);
                break;
            }
            case T_LIST_END:
                syncing = false;
                canvas.requestRepaint(Integer.MAX_VALUE);
                if (loginPhase) {
                    loginPhase = false;
                    chats.show(chats.currentIndex);
                    canvas.continueAfterLogin(0);
                    canvas.requestRepaint(Integer.MAX_VALUE);
                }
                break;
            case T_CONFIG:
                ChatCanvas.serverConfig = p;
                ChatCanvas.mailUrl = p.get((short) 3);
                ChatCanvas.saveServerConfig(p);
                break;
            case T_MENU_ENTRY: {
                Vector[] lists = {canvas.linkRowMenuExtras, canvas.contactMenuExtras, canvas.groupMenuExtras, canvas.settingsMenuExtras,
                        canvas.roomDirectoryMenuExtras, canvas.mailRowMenuExtras, canvas.alertsMenuExtras, canvas.ownRowMenuExtras,
                        canvas.roomChatMenuExtras, canvas.groupChatMenuExtras, canvas.privateChatMenuExtras};
                int list = intOf(p, (short) 1, -1);
                if (list >= 0 && list < lists.length) {
                    MenuItem entry = new MenuItem(0, p.getString((short) 2), false);
                    entry.position = intOf(p, (short) 3, 0);
                    entry.actionId = intOf(p, (short) 4, -1);
                    entry.url = p.get((short) 5);
                    lists[list].addElement(entry);
                }
                break;
            }
            case T_ALERT:
                canvas.alertManager.addAlert(p.getString((short) 1), p.get((short) 2));
                sound(data);
                canvas.requestRepaint(Integer.MAX_VALUE);
                break;
            case T_INVITATION: {
                // the canvas shows the queue's head as a popup once nothing else covers the screen
                MenuItem item = new MenuItem(0, null, false);
                item.category = (byte) intOf(p, (short) 20, 1);
                item.id = intOf(p, (short) 21, 0);
                item.target = p.get((short) 3);
                if (item.category == 1) {
                    item.noticeType = intOf(p, (short) 34, 1);
                    item.noticeSender = p.getString((short) 1);
                    item.noticeText = p.get((short) 2);
                } else {
                    item.requestState = 1;
                    item.requestType = intOf(p, (short) 34, 0);
                    item.requestSender = p.getString((short) 1);
                    item.requestText = p.get((short) 2);
                }
                canvas.pendingInvitations.addElement(item);
                sound(data);
                canvas.requestRepaint(Integer.MAX_VALUE);
                break;
            }
            case T_PROMPT:
                canvas.pushPrompt(p);
                canvas.requestRepaint(Integer.MAX_VALUE);
                break;
            case T_IM_STATE:
                imState(intOf(p, (short) 40, 0), intOf(p, (short) 34, 0) == 1, intOf(p, (short) 35, 0) == 1);
                canvas.requestRepaint(Integer.MAX_VALUE);
                break;
            case T_ROOM_ITEM: {
                MenuItem item = new MenuItem(p.getString((short) 60), intOf(p, (short) 61, 2), intOf(p, (short) 62, 0),
                        intOf(p, (short) 63, -1), p.get((short) 64), p.get((short) 65));
                item.bookmarked = intOf(p, (short) 66, 0) == 1;
                if (intOf(p, (short) 67, 0) == 1) {
                    item.isNew = false;
                }
                // a favourite group (the canvas's saveFavorites keeps them) is starred again
                if (item.actionType == 1 && ContactList.isFavourite("room:" + item.id)) {
                    item.favourite = true;
                }
                canvas.roomDirectory.addItem(item, intOf(p, (short) 68, 0) == 1);
                canvas.requestRepaint(Integer.MAX_VALUE);
                break;
            }
            case T_INCOMING:
                if (intOf(p, (short) 50, 1) == 3 && leavingRooms.contains(p.getString((short) 47))) {
                    break;
                }
                chats.receiveMessage(intOf(p, (short) 50, 1), intOf(p, (short) 40, 1), p.get((short) 47),
                        p.getString((short) 51), intOf(p, (short) 42, -1), p.getString((short) 43),
                        intOf(p, (short) 45, 1), intOf(p, (short) 46, -1));
                break;
            case T_CLOSED:
                if (online) {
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
        ContactEntry c;
        if (rowType == 0) {
            c = new ContactEntry(p.getString((short) 23), 0, id, 0);
            c.memberCount = intOf(p, (short) 33, 0);
        } else {
            c = new ContactEntry(p.getString((short) 22), rowType, id, intOf(p, (short) 24, 99));
            c.groupId = intOf(p, (short) 25, 0);
            c.displayName = p.get((short) 23);
            c.label = p.get((short) 26);
            c.mobile = p.get((short) 27);
            c.phoneNumber = c.mobile;
            c.homePhone = p.get((short) 28);
            c.officePhone = p.get((short) 29);
            c.email = p.get((short) 30);
            c.address = p.get((short) 31);
            c.notes = p.get((short) 32);
            c.link = p.get((short) 34);
            // the handles on the other networks, in ContactEntry's order: IM types 2, 4, 6, 3, 7
            c.im2Handle = p.get((short) 52);
            c.im2Presence = intOf(p, (short) 152, 99);
            c.im4Handle = p.get((short) 54);
            c.im4Presence = intOf(p, (short) 154, 99);
            c.im6Handle = p.get((short) 56);
            c.im6Presence = intOf(p, (short) 156, 99);
            c.im3Handle = p.get((short) 53);
            c.im3Presence = intOf(p, (short) 153, 99);
            c.im7Handle = p.get((short) 57);
            c.im7Presence = intOf(p, (short) 157, 99);
        }
        contacts.queueUpdate(c);
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    /** Asks for an in-app page; the answer goes to dialog.showPage (null: failed). */
    public void fetchPage(PageView dialog, String url, String postBody) {
        SettingsStore p = new SettingsStore(T_PAGE);
        p.put(new MenuItem((short) 1, url));
        if (postBody != null) {
            p.put(new MenuItem((short) 2, postBody));
        }
        queue(p, T_PAGE, dialog);
    }
}
