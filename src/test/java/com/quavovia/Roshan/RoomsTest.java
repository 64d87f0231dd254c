/*
 * Logs alice in once and walks the rooms directory through eight ordered tests that share the app
 * and the fake server. They cover opening the tab from an alert link, expanding groups and jumping
 * with number keys, refresh, joining, favourites and bookmarks, pages in the browser tab, a resync
 * after a dropped connection, and a restart. Many checks count the packets the server received by
 * type through sent; later tests take the counts at their own start and compare against those,
 * while tests 1 and 2 expect exactly one. Test 8 ends the app and starts a fresh Main, so it runs
 * last.
 */
package com.quavovia.Roshan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import unnamed.MenuItem;

/** Jobs D: the chat-rooms directory (tab type 8, screen 55). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RoomsTest {
    private static App app;

    @BeforeAll
    static void start() throws Exception {
        app = new App();
        app.logIn("alice", "wonderland");
    }

    /** The app's own link scheme, as handleCommandUrl checks it. */
    static String scheme() throws Exception {
        // Reads ChatCanvas's source from the working directory and takes the quoted prefix of the
        // first negated action.startsWith check, so test 1's link uses whatever scheme the app
        // checks; the tests must run from the project root.
        String src = new String(Files.readAllBytes(Paths.get("src/main/java/com/quavovia/Roshan/ChatCanvas.java")),
                StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("!action\\.startsWith\\(\"([^\"]+)\"\\)").matcher(src);
        assertTrue(m.find());
        return m.group(1);
    }

    private static int sent(int type) {
        // Holds the list's monitor while streaming, so the count is not taken while another thread
        // that synchronizes on it is changing the list.
        synchronized (app.server().received) {
            return (int) app.server().received.stream().filter(p -> p.type == type).count();
        }
    }

    private static MenuItem row(String label) {
        MenuItem list = app.canvas.roomDirectory;
        // Scans rows until getItem returns null, the end of the list, and returns the first row
        // whose label matches, or null when none does.
        for (int i = 0; list.getItem(i) != null; i++) {
            if (label.equals(list.getItem(i).label)) {
                return list.getItem(i);
            }
        }
        return null;
    }

    /** Moves the rooms list's cursor onto the row with this label. */
    private static void select(String label) throws Exception {
        // Checks before each press, so a cursor already on the row costs no key; after 20 presses
        // without a match the row is taken as absent.
        for (int i = 0; i < 20; i++) {
            if (label.equals(app.canvas.roomDirectory.getItem(app.canvas.roomDirectory.getSelectedIndex()).label)) {
                return;
            }
            app.key(App.DOWN);
        }
        throw new AssertionError("no row " + label);
    }

    private static MenuItem selected() {
        return app.canvas.roomDirectory.getItem(app.canvas.roomDirectory.getSelectedIndex());
    }

    @Test
    @Order(1)
    void aLinkOpensTheRoomsTab() throws Exception {
        gateway.Account alice = app.server().account("alice");
        // The alert's link is the scheme followed by focusTab(2); following it must land on screen
        // 55.
        app.server().alert(alice, "rooms", scheme() + "focusTab(2)");
        app.command(191);
        app.choose(128);
        app.choose(324);
        app.await("the alerts tab", () -> ChatCanvas.currentScreen == 50);
        // DOWN is pressed, with a 50 ms pause, until the alert manager reports a link under the
        // cursor, at most 100 times, so FIRE follows the link and not some other alert.
        for (int i = 0; i < 100 && app.canvas.alertManager.getLink() == null; i++) {
            Thread.sleep(50);
            app.key(App.DOWN);
        }
        app.key(App.FIRE);
        app.await("the rooms tab", () -> ChatCanvas.currentScreen == 55);
        // The current tab must be type 8, setting 19 must read 1, and exactly one 713 packet must
        // have been sent by now.
        assertEquals(8, app.canvas.chatStore.getType(app.canvas.chatStore.currentIndex));
        assertEquals(1, ChatCanvas.loadIntSetting(19));
        app.await("the room groups", () -> row("General") != null && row("Sports") != null);
        assertEquals(1, sent(713));
    }

    @Test
    @Order(2)
    void browseOpensAndClosesGroupsAndMovesThroughTheRows() throws Exception {
        // Key '1' puts the cursor on General; FIRE expands it, and the group's rooms plus a More
        // row arrive from the server as one 730 request.
        app.key('1');
        assertEquals("General", selected().label);
        app.key(App.FIRE);
        app.await("the rooms of General", () -> row("lobby") != null && row("music") != null
                && row("More rooms in General") != null);
        assertEquals(null, row(Strings.get(238)), "no row stays loading");
        assertTrue(row("General").expanded);
        assertEquals(1, sent(730));
        app.key(App.DOWN);
        assertEquals("lobby", selected().label);
        // With two groups, '7' and '9' must reach Sports, and '1' and '3' must return to General.
        app.key('7');
        assertEquals("Sports", selected().label);
        app.key('1');
        assertEquals("General", selected().label);
        app.key('9');
        assertEquals("Sports", selected().label);
        app.key('3');
        assertEquals("General", selected().label);
        app.key(App.FIRE);
        // Collapsing removes the child rows; opening again shows them without a second 730 packet,
        // so rooms already fetched are kept.
        assertFalse(row("General").expanded);
        assertEquals(null, row("lobby"));
        app.key(App.FIRE);
        assertNotNull(row("lobby"));
        assertEquals(1, sent(730), "an opened group is fetched once");
    }

    @Test
    @Order(3)
    void refreshAsksForTheDirectoryAndTheBookmarksAgain() throws Exception {
        int rooms = sent(713);
        int marks = sent(716);
        int subscribed = sent(731);
        // The refresh must send one 713, one 716, and one 731 for each row present before it; with
        // 6 rows, for example, the 731 count rises by 6.
        int items = app.canvas.roomDirectory.getItems().size();
        app.command(244);
        app.await("the refresh", () -> sent(713) == rooms + 1 && sent(716) == marks + 1
                && sent(731) == subscribed + items);
        assertEquals(55, ChatCanvas.currentScreen);
    }

    @Test
    @Order(4)
    void joiningARoomOpensItsTab() throws Exception {
        // Lobby is a row only while General stays expanded from test 2; joining must open screen 6
        // on a type 5 tab, with alice among the room's members on the server.
        select("lobby");
        app.command(191);
        app.choose(169);
        app.await("the room tab", () -> ChatCanvas.currentScreen == 6
                && app.canvas.chatStore.getType(app.canvas.chatStore.currentIndex) == 5);
        assertEquals("lobby", app.canvas.chatStore.getChat(app.canvas.chatStore.currentIndex).chatId);
        assertTrue(app.server().rooms.get("lobby").members.contains(app.server().account("alice")));
        toRoomsTab();
    }

    /** Left through the tabs to the rooms tab. */
    private static void toRoomsTab() throws Exception {
        // Key code -3 moves one tab to the left; after up to six presses the assertion fails if
        // the rooms tab was not reached.
        for (int i = 0; i < 6 && ChatCanvas.currentScreen != 55; i++) {
            app.key(-3);
        }
        assertEquals(55, ChatCanvas.currentScreen);
    }

    @Test
    @Order(5)
    void favouritesAndBookmarks() throws Exception {
        app.key('1');
        app.command(191);
        app.choose(77);
        assertTrue(row("General").favourite);
        app.command(191);
        app.choose(123);
        assertFalse(row("General").favourite);

        // The bookmark is added on the server only; the refresh makes the app fetch it, and the
        // await scans for any row flagged bookmarked.
        app.server().bookmarks.get("alice").add("music");
        app.command(244);
        app.await("the bookmark", () -> {
            for (int i = 0; app.canvas.roomDirectory.getItem(i) != null; i++) {
                if (app.canvas.roomDirectory.getItem(i).bookmarked) {
                    return true;
                }
            }
            return false;
        });
        for (int i = 0; i < 20 && !selected().bookmarked; i++) {
            app.key(App.DOWN);
        }
        assertEquals("music", selected().label);
        // Kept so that, after removal, the test can check the cursor no longer sits on that same
        // row object.
        MenuItem bookmark = selected();
        app.command(191);
        app.choose(256);
        app.await("the bookmark removed", () -> !app.server().bookmarks.get("alice").contains("music"));
        assertTrue(selected() != bookmark);
        assertEquals(55, ChatCanvas.currentScreen);
    }

    @Test
    @Order(6)
    void roomPagesOpenInTheBrowserTab() throws Exception {
        // Each page must open on screen 48 as a type 7 tab whose last page contains the path;
        // entry 76 is then chosen and toRoomsTab must bring back screen 55.
        openPage(270, "/search/rooms/");
        openPage(91, "/rooms/create/");
        select("lobby");
        openPage(358, "/room/lobby/settings");
    }

    private static void openPage(int entry, String path) throws Exception {
        app.command(191);
        app.choose(entry);
        app.await("page " + path, () -> ChatCanvas.currentScreen == 48 && app.lastPage() != null && app.lastPage().contains(path));
        assertEquals(7, app.canvas.chatStore.getType(app.canvas.chatStore.currentIndex));
        app.command(191);
        app.choose(76);
        toRoomsTab();
    }

    @Test
    @Order(7)
    void afterALostConnectionTheFirstSelectResyncsTheList() throws Exception {
        // Delivering a CLOSED packet to alice drops her session, and the directory must then be
        // marked pending.
        app.server().deliver(app.server().account("alice"), new gateway.Packet(gateway.Gateway.CLOSED));
        app.await("the session lost", () -> !ChatSession.online);
        assertTrue(app.canvas.roomDirectory.pending);
        // the app logs in again by itself after ChatSession.reconnectDelay (10 s)
        for (int i = 0; i < 300 && !ChatSession.online; i++) {
            // 300 pauses of 50 ms give up to 15 s, leaving a margin over the 10 s delay.
            Thread.sleep(50);
        }
        toRoomsTab();
        app.key('1');
        boolean open = row("General").expanded;
        int rooms = sent(713);
        int marks = sent(716);
        // While the list is pending, the first FIRE only resends 713 and 716 and leaves the group
        // as it was; once pending clears, FIRE toggles it again.
        app.key(App.FIRE);
        app.await("the resync", () -> sent(713) == rooms + 1 && sent(716) == marks + 1);
        assertEquals(open, row("General").expanded, "the select only resyncs");
        app.await("the list current", () -> !app.canvas.roomDirectory.pending);
        app.key(App.FIRE);
        assertEquals(!open, row("General").expanded);
    }

    @Test
    @Order(8)
    void aStarredGroupIsStarredAgainAfterARestart() throws Exception {
        app.key('1');
        app.command(191);
        app.choose(77);
        // log out (the app ends), then a new start as on a new VM: favourites come from the phone's store
        app.toTab(10);
        app.key('1');
        app.options();
        app.choose(121);
        MicroEmu.await("the app ended", () -> org.microemu.MIDletBridge.getMIDletContext(app.main) == null);
        // Clears the contact list's static cache so the new Main does not start with it.
        unnamed.ContactList.unloadCache();
        // Login count taken before the restart, so the await below passes only on a new login and
        // not on statics left from the ended session.
        long logins = app.logins("alice");
        // MicroEmu.start builds Main on a fresh context, so the star can only come back from the
        // record stores the emulator keeps between MIDlets.
        Main main = MicroEmu.start(Main.class);
        ChatCanvas canvas = (ChatCanvas) MicroEmu.current(main);
        MicroEmu.await("the automatic login", () -> ChatSession.online && ChatCanvas.currentScreen == 10
                && app.logins("alice") > logins);
        for (int i = 0; i < 6 && ChatCanvas.currentScreen != 55; i++) {
            MicroEmu.key(main, -3);
        }
        MicroEmu.await("General starred again", () -> {
            for (int i = 0; canvas.roomDirectory.getItem(i) != null; i++) {
                if ("General".equals(canvas.roomDirectory.getItem(i).label)) {
                    return canvas.roomDirectory.getItem(i).favourite;
                }
            }
            return false;
        });
    }
}
