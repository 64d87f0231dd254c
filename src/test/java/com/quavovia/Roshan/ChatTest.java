/*
 * Exercises conversations in the emulated app as alice: chat with bob, smileys, colour, mentions,
 * emotes, partner actions, tabs, scrolling, photos and blocking, then the lobby room, a lost
 * connection and leaving. The tests share one static App and run in @Order, each building on the
 * state left before: order 0 messages bob while he is offline and then logs him in, and the room
 * tests from 13 on expect alice in the lobby tab. Bob is a second client on a raw socket to the
 * test server, and his reader thread stores each packet he gets for Bob.got to search. Server-side
 * checks read app.server(), its received packets through lastReceived, and private UI state is
 * read by reflection through field and lines.
 */
package com.quavovia.Roshan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import gateway.Packet;
import unnamed.MenuItem;

/** Conversations, as alice; bob talks to her through the stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatTest {
    /**
     * LEFT and RIGHT are negative key codes, the rest are the character codes of the keypad keys.
     */
    static final int LEFT = -3, RIGHT = -4, KEY_NUM1 = '1', KEY_NUM9 = '9', KEY_STAR = '*', POUND = '#';
    static App app;

    @BeforeAll
    static void start() throws Exception {
        app = new App();
        app.logIn("alice", "wonderland");
        // The pause gives notices raised after login time to appear before dismissNotices looks,
        // since the loop returns at once when nothing is on top.
        Thread.sleep(300);
        dismissNotices();
    }

    /** Closes the notices on show (after a login): Cancel on a Cancel-only one, else OK. */
    static void dismissNotices() throws Exception {
        app.await("no progress dialog", () -> app.canvas.waitDialog == null);
        // Each pass closes one dialog (dialogType not 0): type 2 gets command 29, any other gets
        // 88; it stops at a plain menu or when nothing is on top.
        while (app.topMenu() != null && app.topMenu().dialogType != 0) {
            app.command(app.topMenu().dialogType == 2 ? 29 : 88);
        }
    }

    @AfterAll
    static void stop() {
        app.stop();
    }

    static MenuItem chat() {
        return app.canvas.chatStore.getChat(app.canvas.chatStore.currentIndex);
    }

    /** The last packet of this type the stand-in received. */
    static Packet lastReceived(int type) {
        // Walks the list backwards under its lock, so the newest packet of that type is returned,
        // or null if none arrived.
        synchronized (app.server().received) {
            for (int i = app.server().received.size() - 1; i >= 0; i--) {
                if (app.server().received.get(i).type == type) {
                    return app.server().received.get(i);
                }
            }
        }
        return null;
    }

    /** A menu on top has been painted: FIRE then acts through the key the paint set (Select). */
    static boolean menuPainted() {
        try {
            // True when there is nothing to wait for (no menu, or a dialog on top), or once
            // fireCommand is the same object as chooseCommand; reflection errors become
            // AssertionError so the method can serve as a polling predicate.
            return app.topMenu() == null || app.topMenu().dialogType != 0
                    || field(app.canvas, "fireCommand") == field(app.canvas, "chooseCommand");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void fire() throws Exception {
        // A FIRE press before the menu is painted would not go through the Select command, so the
        // press waits for menuPainted.
        app.await("the menu painted", ChatTest::menuPainted);
        app.key(App.FIRE);
    }

    /** Selects the entry labelled with string id in the menu on top. */
    static void pick(int id) throws Exception {
        MenuItem menu = app.topMenu();
        // Compares the label under the cursor with Strings.get(id) and presses DOWN otherwise,
        // getItemCount()+1 times at most: a 3-item menu gets 4 comparisons and 4 presses before
        // the error.
        for (int i = 0; i <= menu.getItemCount(); i++) {
            if (Strings.get(id).equals(menu.getLabel(menu.cursor))) {
                fire();
                return;
            }
            app.key(App.DOWN);
        }
        throw new AssertionError("no entry " + id + " in menu " + menu.getTitle());
    }

    /** Selects the entry with this text (a member) in the menu on top. */
    static void pickName(String name) throws Exception {
        // The match is on the exact label text, such as a member's name, not on a string id.
        while (!name.equals(app.topMenu().getLabel(app.topMenu().cursor))) {
            app.key(App.DOWN);
        }
        fire();
    }

    /** Opens the message box with Write, types text and sends it with OK. */
    static void write(String text) throws Exception {
        app.command(342);
        // Write puts a TextBox on the display, which the cast relies on; setString replaces
        // whatever it already holds.
        TextBox box = (TextBox) MicroEmu.current(app.main);
        box.setString(text);
        app.command(281);
    }

    static unnamed.ContactEntry bobRow() {
        for (int i = 0; i < app.canvas.contactList.size(); i++) {
            unnamed.ContactEntry row = app.canvas.contactList.getContact(i);
            // Only rows of type 1 are matched by name; other rows with the same username are
            // skipped.
            if (row.type == 1 && "bob".equals(row.username)) {
                return row;
            }
        }
        return null;
    }

    /** Opens the chat with bob from the contact list (his row, then S237 in his menu). */
    static void openChatWithBob() throws Exception {
        // Waits for more than one row, then presses DOWN at most 10 times until the selected row's
        // username is bob.
        app.await("bob's row", () -> app.canvas.contactList.size() > 1);
        for (int i = 0; i < 10 && !"bob".equals(app.canvas.contactList.getContact(
                app.canvas.contactList.getSelectedIndex()).username); i++) {
            app.key(App.DOWN);
        }
        // FIRE on bob's row opens his menu, where entry 237 must bring up screen 6 with bob as the
        // chat partner.
        fire();
        pick(237);
        assertEquals(6, ChatCanvas.currentScreen);
        assertEquals("bob", chat().getUserName());
    }

    @Test
    @Order(0)
    void aMessageToOfflineBobReachesHimAtHisLogin() throws Exception {
        openChatWithBob();
        write("are you there?");
        app.await("the message sent", () -> lastReceived(600) != null);
        // The second argument is the default, so a packet without key 40 fails here as 0.
        assertEquals(1, lastReceived(600).getInt(40, 0), "the own network");
        // Bob logs in only now, so the wait checks that a message sent while he was offline
        // reaches him at login as type 610 with the text under key 43.
        Bob.send(null);
        app.await("the message at bob's login", () -> Bob.got(610, 43, "are you there?") != null);
        app.command(191);
        pick(75);
        // Closes this chat with entry 75 and goes to tab 10, so the next test opens a new chat
        // tab.
        app.toTab(10);
    }

    @Test
    @Order(1)
    void writeAndSendAMessageThenReceiveBobsAnswer() throws Exception {
        // Bob's socket already exists from order 0, so this send only makes sure he is connected;
        // his row must show presence 1 before the chat opens.
        Bob.send(null);
        app.await("bob online", () -> bobRow() != null && bobRow().presence == 1);
        openChatWithBob();
        write("hello bob");
        assertEquals(6, ChatCanvas.currentScreen);
        assertTrue(lines().contains("alice: hello bob"));
        app.await("the message at bob's", () -> Bob.got(610, 43, "hello bob") != null);

        // Bob's reply goes out from his socket as a type 600 packet to alice; the wait needs the
        // chat to show it as "bob: hi alice".
        Bob.says("alice", "hi alice");
        app.await("bob's answer in the chat", () -> lines().contains("bob: hi alice"));
        assertEquals(6, ChatCanvas.currentScreen);
    }

    @Test
    @Order(2)
    void insertASmileyFromThePalette() throws Exception {
        app.command(342);
        app.command(154);
        assertEquals(7, ChatCanvas.currentScreen);
        // Waits for 4 palette cells that all have images; a type 111 packet must then be among
        // those the server received.
        app.await("the palette's images from the stand-in", ChatTest::paletteLoaded);
        assertNotNull(lastReceived(111));
        app.key(RIGHT);
        app.command(153);
        TextBox box = (TextBox) MicroEmu.current(app.main);
        // RIGHT moved off the first cell, and the chosen token is inserted followed by a space.
        assertEquals(":-( ", box.getString());
        app.command(281);
        app.await("the smiley at bob's", () -> Bob.got(610, 43, ":-(") != null);

        // a truncated packed image and an empty image list from the server register without an
        // image; tokens with two spaces between them still let a message go out
        app.canvas.addResource(4, ":-P", null, null, new byte[] {0, 0, 0, 9, 1, 2});
        app.canvas.addResource(3, ":-O", null, null, new byte[] {0, 0, 0, 0});
        app.canvas.setTokens(":-)  :-P :-O", null);
        // Three tokens give three items: the double space between :-) and :-P adds no empty entry.
        assertEquals(3, app.canvas.emoticonPalette.getItems().size());
        write("a :-P and a :-O");
        app.await("the message at bob's", () -> Bob.got(610, 43, "a :-P and a :-O") != null);
        assertTrue(lines().contains("alice: a :-P and a :-O"));
        // Restores four tokens with their short forms, the palette size that paletteLoaded
        // expects.
        app.canvas.setTokens(":-) :-( ;-) :-D", ":) :( ;) :D");
    }

    static boolean paletteLoaded() {
        for (Object cell : app.canvas.emoticonPalette.getItems().toArray()) {
            // A cell without an image means the palette is still loading; the size check then
            // needs exactly 4 cells.
            if (((MenuItem) cell).image == null) {
                return false;
            }
        }
        return app.canvas.emoticonPalette.getItems().size() == 4;
    }

    @Test
    @Order(3)
    void pickATextColour() throws Exception {
        app.command(342);
        app.command(60);
        assertEquals(59, ChatCanvas.currentScreen);
        app.key(RIGHT);
        app.command(278);
        // RIGHT then command 278 sets the chat's style to 0xC00000 before anything is sent, and
        // bob's copy must carry the same value under key 46.
        assertEquals(0xC00000, chat().style);
        TextBox box = (TextBox) MicroEmu.current(app.main);
        box.setString("in red");
        app.command(281);
        app.await("the coloured line at bob's", () -> Bob.got(610, 43, "in red") != null);
        assertEquals(0xC00000, Bob.got(610, 43, "in red").getInt(46, -1));
    }

    @Test
    @Order(4)
    void mentionThePartner() throws Exception {
        app.command(342);
        ((TextBox) MicroEmu.current(app.main)).setString("hi");
        app.command(155);
        // Command 155 adds a space and the partner's name after the text already typed.
        assertEquals("hi bob", ((TextBox) MicroEmu.current(app.main)).getString());
        app.command(281);
        app.await("the mention at bob's", () -> Bob.got(610, 43, "hi bob") != null);
    }

    @Test
    @Order(5)
    void sendAnEmote() throws Exception {
        app.command(191);
        pick(16);
        // The emote menu is type 32 with waves first; FIRE shows "waves" in the chat, sends "alice
        // waves" to bob and closes the menu.
        assertEquals(32, app.topMenu().type);
        assertEquals("waves", app.topMenu().getLabel(0));
        fire();
        assertTrue(lines().contains("waves"));
        app.await("the emote at bob's", () -> Bob.got(610, 43, "alice waves") != null);
        assertEquals(null, app.topMenu());
    }

    @Test
    @Order(6)
    void actOnThePartner() throws Exception {
        app.command(191);
        pick(45);
        app.focus(47);
        app.key(App.FIRE);
        // The server records exactly one call, to bob; the answer is a menu titled with string 41,
        // closed by 88 and then 29 back to screen 6.
        app.await("the call recorded", () -> app.server().calls.size() == 1);
        assertEquals("bob", app.server().calls.get(0).to);
        app.await("the service's answer", () -> app.topMenu() != null && Strings.get(41).equals(app.topMenu().getTitle()));
        app.command(88);
        app.command(29);
        assertEquals(6, ChatCanvas.currentScreen);
        app.command(191);
        pick(329);
        // Entry 329 opens bob's profile, checked through the page helper by the path
        // /profile/bob/.
        page("bob's profile page", "/profile/bob/");
    }

    @Test
    @Order(7)
    void switchBetweenTabs() throws Exception {
        // Keeps the page tab's index from the previous test, so POUND, one DOWN and FIRE in the
        // tab list must land on it again (screen 48).
        int page = app.canvas.chatStore.currentIndex;
        app.key(LEFT);
        assertEquals(6, ChatCanvas.currentScreen);
        assertEquals("bob", chat().getUserName());
        app.key(POUND);
        assertEquals(47, app.topMenu().type);
        app.key(App.DOWN);
        fire();
        assertEquals(page, app.canvas.chatStore.currentIndex);
        assertEquals(48, ChatCanvas.currentScreen);
        app.key(RIGHT);
        assertEquals(10, ChatCanvas.currentScreen);
        app.key(LEFT);
        app.key(LEFT);
        assertEquals("bob", chat().getUserName());
    }

    @Test
    @Order(8)
    void scrollAConversation() throws Exception {
        // With 25 lines the chat scrolls, so two UP presses leave chatTop above 0; KEY_NUM1 must
        // lower it and KEY_NUM9 must raise it past the starting value.
        for (int i = 0; i < 25; i++) {
            Bob.says("alice", "line " + i);
        }
        app.await("bob's lines", () -> lines().contains("line 24"));
        app.key(App.UP);
        app.key(App.UP);
        int top = (Integer) field(chat(), "chatTop");
        assertTrue(top > 0);
        app.key(KEY_NUM1);
        assertTrue((Integer) field(chat(), "chatTop") < top);
        app.key(KEY_NUM9);
        assertTrue((Integer) field(chat(), "chatTop") > top);
    }

    @Test
    @Order(9)
    void sendAPhotoFromTheCamera() throws Exception {
        app.command(191);
        pick(292);
        assertEquals(28, app.topMenu().type);
        pick(130);
        assertEquals(45, ChatCanvas.currentScreen);
        app.command(53);
        app.command(88); // OK once the picture is taken
        // The chat shows the placeholder "#282" first; bob then receives a type 610 packet with
        // key 45 reading "2" and non-empty bytes under key 44.
        app.await("the placeholder line", () -> lines().contains("#282"));
        app.await("the photo at bob's", () -> Bob.got(610, 45, "2") != null);
        assertTrue(Bob.got(610, 45, "2").getBytes(44).length > 0);
        assertEquals(6, ChatCanvas.currentScreen);
    }

    @Test
    @Order(10)
    void blockThePartner() throws Exception {
        app.command(191);
        pick(32);
        // The confirm dialog's selection must be 107 before OK; once the server lists bob as
        // blocked, his next line is dropped there, as the server log shows, and never reaches the
        // chat.
        assertEquals(107, app.topMenu().selection);
        app.command(88);
        assertEquals(null, app.topMenu());
        app.await("bob blocked", () -> app.server().account("alice").blocked.contains("bob"));
        Bob.says("alice", "still there?");
        app.await("bob's line dropped", () -> app.server().log.contains("dropped, alice blocked bob"));
        assertTrue(!lines().contains("still there?"));
    }

    @Test
    @Order(11)
    void blankTextKeepsTheBoxOpenAndACommandHasNoEcho() throws Exception {
        // Notes how many packets came before this test: blank text keeps the same TextBox on
        // screen, and "/nick al" must arrive once as type 600 and never show in the chat.
        int sent = app.server().received.size();
        app.command(342);
        TextBox box = (TextBox) MicroEmu.current(app.main);
        box.setString("   ");
        app.command(281);
        assertTrue(MicroEmu.current(app.main) == box);
        box.setString("/nick al");
        app.command(281);
        app.await("the command sent", () -> lastReceived(600) != null && "/nick al".equals(lastReceived(600).getString(43)));
        assertTrue(!lines().contains("/nick al"));
        assertEquals(sent + 1, count(600, sent));
    }

    /**
     * Returns from plus the matches found from index from on, so with from 40 and one new type 600
     * packet it returns 41, which equals sent + 1.
     */
    static int count(int type, int from) {
        int n = 0;
        for (int i = from; i < app.server().received.size(); i++) {
            n += app.server().received.get(i).type == type ? 1 : 0;
        }
        return from + n;
    }

    @Test
    @Order(12)
    void closeTheChat() throws Exception {
        // Closing the chat must drop exactly one tab and leave none for bob.
        int tabs = app.canvas.chatStore.tabs.size();
        app.command(191);
        pick(75);
        assertEquals(tabs - 1, app.canvas.chatStore.tabs.size());
        assertEquals(-1, app.canvas.chatStore.indexOf("bob"));
    }

    /** Waits until the page tab shows the page with this path (loaded, no progress dialog). */
    static void page(String what, String path) throws Exception {
        // Type 800 packets carry the requested URL under key 1; the wait also needs no progress
        // dialog and the view's private loading flag set to false.
        app.await(what, () -> ChatCanvas.currentScreen == 48 && lastReceived(800) != null
                && lastReceived(800).getString(1).contains(path) && app.canvas.waitDialog == null
                && !loading());
    }

    static boolean loading() {
        try {
            // Reflection errors become AssertionError, so the lambda in page needs no checked
            // exception.
            return (Boolean) field(app.canvas.chatStore.getDialog(app.canvas.chatStore.currentIndex), "loading");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Back to the lobby tab through the tab list. */
    static void toLobby() throws Exception {
        app.await("no dialog", () -> app.canvas.waitDialog == null);
        app.key(POUND);
        // find(5, "lobby") gives the lobby tab's index, and DOWN is pressed until the tab list's
        // cursor reaches it.
        int lobby = app.canvas.chatStore.find(5, "lobby");
        while (app.topMenu().cursor != lobby) {
            app.key(App.DOWN);
        }
        fire();
        assertEquals(6, ChatCanvas.currentScreen);
        assertEquals("lobby", chat().chatId);
    }

    /** alice joins lobby (the rooms directory's join), where bob is. */
    static void joinLobby() throws Exception {
        // Bob joins lobby first (type 732, room under key 47); after flush, joinRoom runs on the
        // display's event thread through callSerially, not on the test thread.
        Bob.send(new Packet(732).put(47, "lobby"));
        MicroEmu.flush(app.main);
        javax.microedition.lcdui.Display.getDisplay(app.main).callSerially(() -> app.canvas.joinRoom("lobby", false));
        app.await("the lobby tab", () -> ChatCanvas.currentScreen == 6 && "lobby".equals(chat().chatId)
                && app.topMenu() == null && app.canvas.waitDialog == null);
        // The server room's member list confirms the join beyond what the screen shows.
        assertTrue(app.server().rooms.get("lobby").members.contains(app.server().account("alice")));
    }

    @Test
    @Order(13)
    void roomMembersAndAMemberAction() throws Exception {
        joinLobby();
        app.key(KEY_STAR);
        // KEY_STAR opens the member list (menu type 45); picking bob opens his profile page, and
        // later the list is opened again and closed with 29.
        app.await("the member list", () -> app.topMenu() != null && app.topMenu().type == 45);
        pickName("bob");
        page("bob's profile page", "/profile/bob/");
        toLobby();
        app.key(KEY_STAR);
        app.await("the member list again", () -> app.topMenu() != null && app.topMenu().type == 45);
        app.command(29);
    }

    @Test
    @Order(14)
    void onlyAModeratorMayKick() throws Exception {
        app.command(191);
        // The kick ends in a dialogType 2 refusal, yet the server did receive the request (type
        // 706, bob under key 41) and bob stays in the room.
        pick(171);
        app.await("the member list", () -> app.topMenu() != null && app.topMenu().type == 45);
        pickName("bob");
        app.await("the refusal", () -> app.topMenu() != null && app.topMenu().dialogType == 2);
        assertEquals("bob", lastReceived(706).getString(41));
        assertTrue(app.server().rooms.get("lobby").members.contains(app.server().account("bob")));
        app.command(29);
        assertEquals(null, app.topMenu());
    }

    @Test
    @Order(15)
    void mentionARoomMember() throws Exception {
        app.command(342);
        ((TextBox) MicroEmu.current(app.main)).setString("room hi");
        app.command(155);
        app.await("the member list", () -> app.topMenu() != null && app.topMenu().type == 45);
        // The lobby holds alice and bob, so the member list has 2 entries.
        assertEquals(2, app.topMenu().getItemCount());
        pickName("bob");
        assertEquals("room hi bob", ((TextBox) MicroEmu.current(app.main)).getString());
        app.command(281);
        app.await("the line in the room, at bob's", () -> Bob.got(610, 43, "room hi bob") != null);
        // Key 47 on bob's copy names the room, so the line went to lobby.
        assertEquals("lobby", Bob.got(610, 43, "room hi bob").getString(47));
    }

    @Test
    @Order(16)
    void startAPrivateChatByTypingAName() throws Exception {
        app.command(191);
        pick(237);
        app.await("the member list", () -> app.topMenu() != null && app.topMenu().type == 45);
        // Entry 119 lets a name be typed instead of picked; the private tab with bob opens, is
        // closed with entry 75, and the test returns to the lobby.
        pick(119);
        app.enter("bob");
        assertEquals(6, ChatCanvas.currentScreen);
        assertEquals("bob", chat().getUserName());
        app.command(191);
        pick(75);
        assertEquals(-1, app.canvas.chatStore.indexOf("bob"));
        toLobby();
    }

    @Test
    @Order(17)
    void serverEntryInTheRoomMenu() throws Exception {
        app.command(191);
        // The second entry of the room menu is a text label, "Who is who", not a string id.
        assertEquals("Who is who", app.topMenu().getLabel(1));
        app.key(App.DOWN);
        fire();
        app.await("the member list", () -> app.topMenu() != null && app.topMenu().type == 45);
        pickName("bob");
        page("bob's profile page", "/profile/bob/");
        toLobby();
    }

    @Test
    @Order(18)
    void roomInfoSettingsAndReport() throws Exception {
        app.command(191);
        pick(267);
        // The info menu is titled with the room name after a type 733 request for lobby; settings
        // and report then open pages by path, and LEFT leaves the report page before toLobby.
        app.await("the room's info", () -> app.topMenu() != null && "lobby".equals(app.topMenu().getTitle()));
        assertEquals("lobby", lastReceived(733).getString(47));
        app.command(88);
        assertEquals(null, app.topMenu());
        app.command(191);
        pick(358);
        page("the room's settings page", "/room/lobby/settings");
        toLobby();
        app.command(191);
        pick(259);
        page("the report page", "/report/chatroom/lobby/");
        app.key(LEFT);
        toLobby();
    }

    @Test
    @Order(19)
    void lostConnectionThenRejoinTheRoom() throws Exception {
        // A zero HTTP timeout makes the session drop; 60000 is restored at once so reconnects can
        // work, and alice is removed from the room on the server so the later rejoin is a real
        // join.
        gateway.Gateway.HTTP_TIMEOUT = 0;
        app.await("the session lost", () -> !ChatSession.online);
        gateway.Gateway.HTTP_TIMEOUT = 60000;
        app.server().rooms.get("lobby").members.remove(app.server().account("alice"));
        // Up to three waits, each failure swallowed because the reconnect delay can outlast one
        // await; the loop ends as soon as the app is online.
        for (int i = 0; i < 3 && !ChatSession.online; i++) {
            try {
                app.await("the reconnect", () -> ChatSession.online && app.canvas.waitDialog == null);
            } catch (AssertionError e) {
                // the reconnect waits reconnectDelay (10 s)
            }
        }
        // After the reconnect the lobby tab returns but not pending; command 251 rejoins, sets
        // pending, and the server lists alice again.
        app.await("the lobby tab", () -> "lobby".equals(chat().chatId) && !chat().pending);
        Thread.sleep(300);
        dismissNotices();
        app.command(251);
        app.await("lobby joined again", () -> chat().pending);
        assertTrue(app.server().rooms.get("lobby").members.contains(app.server().account("alice")));
        // Cancel in the message box, picked from the phone's own Options menu
        app.command(342);
        // Cancel chosen from the emulator's own menu must close the TextBox and bring the canvas
        // back.
        MicroEmu.menu(app.main, Strings.get(29));
        assertTrue(MicroEmu.current(app.main) == app.canvas, "the message box closed");
    }

    @Test
    @Order(20)
    void leaveTheRoom() throws Exception {
        app.command(191);
        pick(75);
        // Leaving removes the room tab, drops alice from the server's members and sends a type 704
        // packet naming lobby.
        assertEquals(-1, app.canvas.chatStore.find(5, "lobby"));
        app.await("alice out of lobby", () -> !app.server().rooms.get("lobby").members.contains(app.server().account("alice")));
        assertEquals("lobby", lastReceived(704).getString(47));
    }

    /** The chat's lines, "sender: text" each on its own line (the view keeps them private). */
    static String lines(MenuItem chat) throws Exception {
        // chatLines is private on MenuItem, so reflection reads it and joins each line's sender
        // and text as "sender: text", one entry per line, for contains() checks.
        java.lang.reflect.Field f = MenuItem.class.getDeclaredField("chatLines");
        f.setAccessible(true);
        StringBuilder all = new StringBuilder();
        for (Object line : ((java.util.Vector<?>) f.get(chat)).toArray()) {
            all.append(field(line, "sender")).append(": ").append(field(line, "text")).append('\n');
        }
        return all.toString();
    }

    static Object field(Object o, String name) throws Exception {
        // Finds only fields declared on the object's own class, not inherited ones; a wrong name
        // throws NoSuchFieldException.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String lines() {
        try {
            return lines(chat());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** bob, logged in on the stand-in's socket transport. */
    static final class Bob {
        /**
         * Shared by every test: send opens the socket on its first call and reuses it after, and
         * seq numbers each outgoing packet under key -1, the login getting 1.
         */
        static Socket socket;
        static DataOutputStream out;
        static int seq = 1;
        /**
         * Filled by the reader thread while test threads read it, hence a copy-on-write list.
         */
        static final java.util.List<Packet> received = new java.util.concurrent.CopyOnWriteArrayList<>();

        /** The last packet of this type bob got whose key holds value. */
        static Packet got(int type, int key, String value) {
            Packet found = null;
            // Scans every packet and keeps the last match, so a repeated text yields its newest
            // copy, or null if none.
            for (Packet p : received) {
                if (p.type == type && value.equals(p.getString(key))) {
                    found = p;
                }
            }
            return found;
        }

        static synchronized void send(Packet p) throws Exception {
            if (socket == null) {
                socket = new Socket("127.0.0.1", app.port);
                out = new DataOutputStream(socket.getOutputStream());
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // Login as packet type 1 with name, password and 1 under keys 1 to 3.
                new Packet(1).put(1, "bob").put(2, "builder").put(3, 1).put(-1, seq++).writeFramed(out);
                out.flush();
                // Reads until the type 1 reply; packets before it are dropped, not added to
                // received.
                for (Packet r = Packet.readFramed(in); r.type != 1; r = Packet.readFramed(in)) {
                    // pushes before the login reply
                }
                // A daemon thread reads until readFramed returns null or throws, so it never keeps
                // the JVM alive.
                Thread reader = new Thread(() -> {
                    try {
                        for (Packet r = Packet.readFramed(in); r != null; r = Packet.readFramed(in)) {
                            received.add(r);
                        }
                    } catch (Exception e) {
                        System.out.println("bob's connection: " + e);
                    }
                });
                reader.setDaemon(true);
                reader.start();
            }
            // send(null) only makes sure bob is connected and logged in.
            if (p == null) {
                return;
            }
            // The method is synchronized, so seq and writes from several callers never interleave
            // on the stream.
            p.put(-1, seq++).writeFramed(out);
            out.flush();
        }

        static void says(String to, String text) throws Exception {
            // A type 600 message from bob: 1 under key 40, recipient under 41, text under 43, and
            // -1 under 46, the key that carries the colour in pickATextColour.
            send(new Packet(600).put(40, 1).put(41, to).put(42, -1).put(43, text).put(45, 1).put(46, -1));
        }
    }
}
