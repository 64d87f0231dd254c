/*
 * Drives the chat client through its contact-list jobs as one logged-in user. Ordered tests share
 * one App and its server from start() to stop(). Each test selects a row through row and select,
 * opens its Options menu and chooses entries by id. It then waits on the canvas and checks the
 * server's account, groups, SMS list or received packets. Later tests depend on earlier ones:
 * carol is added in order 4 and deleted in 9, and Work is made in 10, gets bob in 11 and is
 * renamed Office in 12. A second client posts framed packets over HTTP to log bob in and out.
 */
package com.quavovia.Roshan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import gateway.Account;
import gateway.Packet;
import unnamed.ContactEntry;

/** alice's contact list and groups. Each test ends on the contact list. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContactsTest {
    /**
     * KEY_1 and KEY_7 are the key codes of the digits 1 and 7 (ASCII 49 and 55). As the first test
     * checks, key 1 jumps to the first row and key 7 to the last. LEFT is sent to move one tab to
     * the left.
     */
    private static final int KEY_1 = 49, KEY_7 = 55, LEFT = -3;
    /**
     * Shared by every test and helper; it is created once in start() and stopped in stop().
     */
    private static App app;

    @BeforeAll
    static void start() throws Exception {
        app = new App();
        // The login happens once for the whole class, so every test starts from the session it
        // leaves behind.
        app.logIn("alice", "wonderland");
        // the notices that follow a login, read and dismissed; the last step sets imAccountId 85
        app.await("the post-login steps", () -> !app.canvas.modalStack.isEmpty() || app.canvas.imAccountId == 85);
        // Command 88 is sent once per notice until none is left. If the wait ended on imAccountId
        // 85 with no notice on show, the loop does not run.
        while (!app.canvas.modalStack.isEmpty()) {
            app.command(88);
        }
    }

    @AfterAll
    static void stop() {
        app.stop();
    }

    /**
     * Reads the account held by the server, so assertions check the server's data rather than what
     * the canvas shows.
     */
    private static Account alice() {
        return app.server().account("alice");
    }

    /**
     * Scans from index 0 and returns the first match, skipping null entries. It returns null when
     * nothing matches, which the tests use to assert that a row is folded away, hidden or deleted.
     */
    private static ContactEntry row(Predicate<ContactEntry> which) {
        for (int i = 0; i < app.canvas.contactList.size(); i++) {
            ContactEntry r = app.canvas.contactList.getContact(i);
            if (r != null && which.test(r)) {
                return r;
            }
        }
        return null;
    }

    private static Predicate<ContactEntry> contact(String user) {
        // Matches on username, not displayName, so after editAContact renames bob to Bobby his row
        // is still found.
        return r -> (r.type == 1 || r.type == 99) && user.equals(r.username);
    }

    private static Predicate<ContactEntry> group(String name) {
        // Group rows are type 0 and are matched on their name.
        return r -> r.type == 0 && name.equals(r.name);
    }

    /** Moves the selection to the first row that matches, as a user does: key 1, then Down. */
    private static ContactEntry select(Predicate<ContactEntry> which) throws Exception {
        // Waiting first means a row that the server sends late is not reported as unreachable.
        app.await("the row", () -> row(which) != null);
        app.key(KEY_1);
        // After key 1 the selection is at index 0. The loop makes size + 1 passes, enough to test
        // each row once as Down moves through them; if none matches, the AssertionError follows.
        for (int i = 0; i <= app.canvas.contactList.size(); i++) {
            ContactEntry r = app.canvas.contactList.getContact(app.canvas.contactList.getSelectedIndex());
            if (which.test(r)) {
                return r;
            }
            app.key(App.DOWN);
        }
        throw new AssertionError("row not reached");
    }

    /** The Options menu of the selected row. */
    private static int options() throws Exception {
        // Command 191 opens the menu. Its type depends on the row type: in the tests below, 2 for
        // a group, 1 for a contact and 51 for the type 8 row.
        app.command(191);
        return app.topMenu().type;
    }

    private static void closeMenus() throws Exception {
        // Command 29 closes one menu level per call, so the loop also closes nested submenus.
        while (app.topMenu() != null) {
            app.command(29);
        }
    }

    /** Options, leave (S75): the chat tab on show closes. */
    private static void closeTab() throws Exception {
        app.command(191);
        app.choose(75);
    }

    /** Left until the contacts tab is on show. */
    private static void contactsTab() throws Exception {
        // At most five Left presses. If the contacts tab is further away, the await below fails
        // instead of the loop running on.
        for (int i = 0; i < 5 && ChatCanvas.currentScreen != 10; i++) {
            app.key(LEFT);
        }
        // The overlay must also be gone before the test goes on.
        app.await("the contact list", () -> ChatCanvas.currentScreen == 10 && !app.canvas.chatStore.overlayVisible);
    }

    /** The title of the page on show (screen 48), once loaded. */
    private static String pageTitle() {
        // Null unless screen 48 is on show and its dialog already has a menu, so callers can poll
        // this until the page has loaded.
        unnamed.MenuItem menu = ChatCanvas.currentScreen != 48 ? null
                : app.canvas.chatStore.getDialog(app.canvas.chatStore.currentIndex).getMenu();
        return menu == null ? null : menu.getTitle();
    }

    private static void backOnTheList() throws Exception {
        // The end state the class comment asks of every test: screen 10, with no menu, modal or
        // wait dialog left.
        app.await("the contact list", () -> ChatCanvas.currentScreen == 10 && app.canvas.menuStack.isEmpty()
                && app.canvas.modalStack.isEmpty() && app.canvas.waitDialog == null);
    }

    @Test
    @Order(1)
    void browseMovesJumpsAndFoldsAGroup() throws Exception {
        // Read before moving; for example, 5 rows give 4, the index key 7 is expected to reach.
        int last = app.canvas.contactList.size() - 1;
        app.key(KEY_1);
        assertEquals(0, app.canvas.contactList.getSelectedIndex());
        app.key(App.DOWN);
        assertEquals(1, app.canvas.contactList.getSelectedIndex());
        app.key(KEY_7);
        assertEquals(last, app.canvas.contactList.getSelectedIndex());
        app.key(App.UP);
        assertEquals(last - 1, app.canvas.contactList.getSelectedIndex());
        select(group("Friends"));
        // FIRE on a group row toggles its fold: the first press hides its members, so bob's row is
        // gone, and the second shows them again.
        app.key(App.FIRE);
        assertNull(row(contact("bob")), "the group folded away bob");
        app.key(App.FIRE);
        assertNotNull(row(contact("bob")), "the group shows bob again");
        backOnTheList();
    }

    @Test
    @Order(2)
    void optionsMenuFollowsTheRowType() throws Exception {
        select(group("Friends"));
        assertEquals(2, options());
        closeMenus();
        select(contact("bob"));
        assertEquals(1, options());
        closeMenus();
        // Type 8 is the row whose Options menu holds the contacts submenu, as contactsMenu shows.
        select(r -> r.type == 8);
        assertEquals(51, options());
        closeMenus();
        select(contact("bob"));
        app.key(App.FIRE);
        assertEquals(1, app.topMenu().type, "FIRE on a contact opens its menu with the details");
        closeMenus();
        backOnTheList();
    }

    @Test
    @Order(3)
    void chatWithAContactOpensAChatTab() throws Exception {
        // bob is logged in so that his row is online. His session is kept to log him out at the
        // end, leaving him offline as hideAndShowOfflineContacts expects.
        String bob = bobLogsIn();
        select(contact("bob"));
        options();
        // Entry 237 starts the chat; screen 6 is the chat tab.
        app.choose(237);
        app.await("the chat tab", () -> ChatCanvas.currentScreen == 6);
        unnamed.MenuItem chat = app.canvas.chatStore.getChat(app.canvas.chatStore.currentIndex);
        assertEquals("bob", chat.getUserName());
        assertEquals(1, chat.getImType(), "bob is on the own network only: no network menu");
        closeTab();
        // Returns to screen 10 before bob logs out, because bobLogsOut waits on his row in the
        // contact list.
        contactsTab();
        bobLogsOut(bob);
    }

    /** Options on the own row, then the contacts submenu (S128) and in it entry id. */
    private static void contactsMenu(int id) throws Exception {
        select(r -> r.type == 8);
        options();
        app.choose(128);
        app.choose(id);
    }

    private static void submit() throws Exception {
        // Focuses the form item with id 88 and presses FIRE on it to send the form.
        app.focus(88);
        app.key(App.FIRE);
    }

    @Test
    @Order(4)
    void addAContactByUserName() throws Exception {
        // The account is created on the server first, so the name typed below belongs to an
        // existing user.
        app.server().addAccount("carol", "cheshire");
        // In the contacts submenu, entry 12 leads to the add choices, and choice 40 (add by user
        // name) shows screen 57.
        contactsMenu(12);
        app.choose(40);
        assertEquals(57, ChatCanvas.currentScreen);
        app.type(328, "carol");
        submit();
        app.await("carol on the list", () -> row(contact("carol")) != null);
        assertNotNull(alice().contact("carol"));
        backOnTheList();
    }

    @Test
    @Order(5)
    void addAPhoneBookContact() throws Exception {
        contactsMenu(12);
        // Choice 15 gives the phone-book form on screen 52. Field 104 takes the display name, as
        // in editAContact, and field 199 takes the number.
        app.choose(15);
        assertEquals(52, ChatCanvas.currentScreen);
        app.type(104, "Dora");
        app.type(199, "+15550009");
        submit();
        // The server is checked before the list, so the mobile number can be asserted as soon as
        // the account holds it.
        app.await("Dora held", () -> alice().contact("Dora") != null);
        assertEquals("+15550009", alice().contact("Dora").mobile);
        app.await("Dora on the list", () -> row(r -> "Dora".equals(r.displayName)) != null);
        backOnTheList();
    }

    @Test
    @Order(7)
    void inviteAFriendBySms() throws Exception {
        contactsMenu(12);
        app.choose(39);
        assertEquals(23, ChatCanvas.currentScreen);
        app.type(199, "+15550077");
        app.type(357, "Eve");
        submit();
        // No earlier test in this class sends an SMS, so index 0 is this invitation.
        app.await("the SMS", () -> !app.server().sms.isEmpty());
        assertEquals("+15550077", app.server().sms.get(0).to);
        assertTrue(app.server().sms.get(0).text.contains("Eve"));
        backOnTheList();
    }

    @Test
    @Order(8)
    void editAContact() throws Exception {
        select(contact("bob"));
        options();
        // Entry 204 opens the contact's submenu, and 107 opens its edit form on screen 9, where
        // field 366 takes the notes.
        app.choose(204);
        app.choose(107);
        assertEquals(9, ChatCanvas.currentScreen);
        app.type(104, "Bobby");
        app.type(366, "builds things");
        submit();
        app.await("the new name", () -> "Bobby".equals(row(contact("bob")).displayName));
        assertEquals("builds things", alice().contact("bob").notes);
        backOnTheList();
    }

    @Test
    @Order(9)
    void deleteAContact() throws Exception {
        // carol exists from order 4. After entries 204 and 96, command 88 answers the prompt that
        // follows.
        select(contact("carol"));
        options();
        app.choose(204);
        app.choose(96);
        app.command(88);
        app.await("carol gone", () -> row(contact("carol")) == null);
        assertNull(alice().contact("carol"));
        backOnTheList();
    }

    /** Selects the entry with this text in the menu on top. */
    private static void chooseText(String text) throws Exception {
        // Reads the label under the cursor and steps Down at most itemCount + 1 times, pressing
        // FIRE on the first match.
        for (int i = 0; i <= app.topMenu().getItemCount(); i++) {
            if (text.equals(app.topMenu().getLabel(app.topMenu().cursor))) {
                app.key(App.FIRE);
                return;
            }
            app.key(App.DOWN);
        }
        throw new AssertionError("no entry " + text);
    }

    private static gateway.Group group(Account a, String name) {
        // Looks up a group among the server's groups by exact name. It returns null when the group
        // is absent, which the rename and delete tests assert.
        for (gateway.Group g : a.groups) {
            if (g.name.equals(name)) {
                return g;
            }
        }
        return null;
    }

    /** A second client (bob's phone): one HTTP request to the stand-in, its first answer back. */
    private static Packet post(Packet request) throws Exception {
        // Each call opens a new connection to the local test server on app.port, so bob's requests
        // are kept apart from the app's own session.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + app.port + "/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (DataOutputStream out = new DataOutputStream(c.getOutputStream())) {
            // put(-1, 1) is added to every request before it is framed. One framed packet is read
            // back as the answer.
            request.put(-1, 1).writeFramed(out);
        }
        try (DataInputStream in = new DataInputStream(c.getInputStream())) {
            return Packet.readFramed(in);
        }
    }

    /** bob logs in on his own phone; alice's list shows him online. Returns his session id. */
    private static String bobLogsIn() throws Exception {
        // Field -2 of the login answer is the session id; later requests from bob carry it in
        // field -2.
        String session = post(new Packet(1).put(1, "bob").put(2, "builder").put(3, 1)).getString(-2);
        // Presence 1 on alice's list shows that the server passed bob's status on to her.
        app.await("bob online", () -> row(contact("bob")).presence == 1);
        return session;
    }

    private static void bobLogsOut(String session) throws Exception {
        // Packet type 300 with the session id logs bob out. Waiting for presence 99 means later
        // tests start with bob offline.
        post(new Packet(300).put(-2, session));
        app.await("bob offline", () -> row(contact("bob")).presence == 99);
    }

    @Test
    @Order(10)
    void createAGroup() throws Exception {
        // Entry 90 of the contacts submenu asks for a group name, which enter() supplies.
        contactsMenu(90);
        app.enter("Work");
        app.await("the group Work", () -> row(group("Work")) != null);
        assertNotNull(group(alice(), "Work"));
        backOnTheList();
    }

    @Test
    @Order(11)
    void moveAContactToAnotherGroup() throws Exception {
        select(contact("bob"));
        options();
        app.choose(204);
        app.choose(205);
        // Menu type 8 here is the group picker; the target group is found by its label through
        // chooseText.
        assertEquals(8, app.topMenu().type);
        chooseText("Work");
        // The group id is read from the server and then compared with both the row's groupId and
        // the account's.
        int work = group(alice(), "Work").id;
        app.await("bob in Work", () -> row(contact("bob")).groupId == work);
        assertEquals(work, alice().contact("bob").groupId);
        // memberCount 1 means bob is the group's one member, which order 13 relies on for the
        // refusal.
        assertEquals(1, row(group("Work")).memberCount);
    }

    @Test
    @Order(12)
    void renameAGroup() throws Exception {
        select(group("Work"));
        options();
        // Entry 139 renames the group. The checks below require the old name to be gone from the
        // server as well as the new one to be present.
        app.choose(139);
        app.enter("Office");
        app.await("the group Office", () -> row(group("Office")) != null);
        assertNull(group(alice(), "Work"));
        assertNotNull(group(alice(), "Office"));
    }

    @Test
    @Order(13)
    void deleteAGroupOnlyWhenEmpty() throws Exception {
        select(group("Office"));
        options();
        app.choose(136);
        // The alert titled Strings.get(337) is the refusal. Command 29 dismisses it, and the modal
        // stack must then be empty before the menus are closed.
        assertEquals(Strings.get(337), app.topMenu().getTitle(), "the alert: the group is not empty");
        app.command(29);
        assertTrue(app.canvas.modalStack.isEmpty());
        closeMenus();
        assertNotNull(group(alice(), "Office"), "a group with bob in it stays");
        // An empty group, Spare, is created so that a successful delete can be tested without
        // touching Office.
        contactsMenu(90);
        app.enter("Spare");
        select(group("Spare"));
        options();
        app.choose(136);
        app.command(88);
        app.await("Spare gone", () -> row(group("Spare")) == null);
        assertNull(group(alice(), "Spare"));
        backOnTheList();
    }

    @Test
    @Order(14)
    void favouriteGroupComesFirst() throws Exception {
        select(group("Office"));
        options();
        // Entry 77 marks the group as a favourite and 123 unmarks it. row(r -> r.type == 0)
        // returns the first group row, so it shows the sort order: Office comes first as a
        // favourite, and Friends otherwise.
        app.choose(77);
        assertTrue(row(group("Office")).favourite);
        ContactEntry firstGroup = row(r -> r.type == 0);
        assertEquals("Office", firstGroup.name);
        options();
        app.choose(123);
        assertFalse(row(group("Office")).favourite);
        assertEquals("Friends", row(r -> r.type == 0).name);
    }

    @Test
    @Order(15)
    void hideAndShowOfflineContacts() throws Exception {
        // Entry 359 hides offline contacts and 360 shows them; setting 20 stores the choice as 0
        // and 1. bob is offline here because order 3 logged him out again.
        contactsMenu(359);
        assertNull(row(contact("bob")), "bob is offline");
        assertEquals(0, ChatCanvas.loadIntSetting(20));
        contactsMenu(360);
        assertNotNull(row(contact("bob")));
        assertEquals(1, ChatCanvas.loadIntSetting(20));
    }

    @Test
    @Order(16)
    void presenceOfAContactFollowsTheServer() throws Exception {
        // The assertions are in the two helpers: they wait for bob's presence to reach 1 and then
        // 99.
        bobLogsOut(bobLogsIn());
    }

    @Test
    @Order(17)
    void profilePageShowsTheContactsData() throws Exception {
        select(contact("bob"));
        options();
        // Entry 333 opens the profile page on screen 48. The server must have received a type 800
        // request with the profile path in field 1.
        app.choose(333);
        app.await("the page", () -> pageTitle() != null);
        assertEquals("bob", pageTitle());
        assertTrue(app.server().received.stream().anyMatch(p -> p.type == 800 && p.getString(1).contains("/profile/bob/")));
        app.command(191);
        app.choose(76);
        contactsTab();
    }

    private static boolean asked(String path) {
        synchronized (app.server().received) {
            // Type 800 packets carry the requested address in field 1. The check is a substring
            // match, so "/mail/" is also true for a "/mail/compose/" request.
            return app.server().received.stream().anyMatch(p -> p.type == 800 && p.getString(1).contains(path));
        }
    }

    /** Options, close (S76) on a page tab, then back to the contacts tab. */
    private static void closePage() throws Exception {
        app.command(191);
        app.choose(76);
        contactsTab();
    }

    @Test
    @Order(18)
    void mailRowOpensTheInboxAndCompose() throws Exception {
        // Type 6 is the mail row. FIRE opens the inbox, and its Options menu (type 39) offers
        // entry 79, which opens the compose page.
        select(r -> r.type == 6);
        app.key(App.FIRE);
        app.await("the inbox", () -> pageTitle() != null);
        assertTrue(asked("/mail/"));
        closePage();
        select(r -> r.type == 6);
        assertEquals(39, options());
        app.choose(79);
        app.await("the compose page", () -> asked("/mail/compose/"));
        closePage();
        backOnTheList();
    }

    @Test
    @Order(19)
    void linkEntryOpensItsLink() throws Exception {
        // The link is added on the server first; select then waits for the type 7 row to appear.
        app.server().addLink(alice(), "Games", "http://127.0.0.1:" + app.port + "/games/home/");
        select(r -> r.type == 7);
        assertEquals("Games", row(r -> r.type == 7).displayName);
        app.key(App.FIRE);
        app.await("the linked page", () -> asked("/games/home/") && pageTitle() != null);
        closePage();
        select(r -> r.type == 7);
        options();
        // Entry 332 opens the same link from Options. The wait here checks for screen 48 but not
        // for the request.
        app.choose(332);
        app.await("the linked page again", () -> ChatCanvas.currentScreen == 48);
        closePage();
        backOnTheList();
    }

    @Test
    @Order(20)
    void addAContactFromAnotherNetwork() throws Exception {
        select(r -> r.type == 8);
        options();
        // IM type 2 is signed in first through entries 188, 206 and 296. Add choice 372 then shows
        // screen 1, where the other network's address is typed.
        app.choose(188);
        app.choose(206);
        app.choose(296);
        app.await("signed in on IM type 2", () -> ChatCanvas.im2SignedIn);
        closeMenus();
        contactsMenu(12);
        app.choose(372);
        assertEquals(1, ChatCanvas.currentScreen);
        app.type(328, "dodo@other.example");
        submit();
        app.await("dodo held", () -> alice().contact("dodo@other.example") != null);
        app.await("dodo on the list", () -> row(contact("dodo@other.example")) != null);
        backOnTheList();
    }

    @Test
    @Order(21)
    void blockAUserDropsTheirMessages() throws Exception {
        String bob = bobLogsIn();
        select(contact("bob"));
        options();
        app.choose(237);
        app.await("the chat tab", () -> ChatCanvas.currentScreen == 6);
        app.command(191);
        // Entry 32 in the chat tab's Options blocks bob, and command 88 answers the prompt that
        // follows.
        app.choose(32);
        app.command(88);
        app.await("bob blocked", () -> alice().blocked.contains("bob"));
        // bob's own session sends a type 600 message addressed to alice. The server's log line
        // shows that it was dropped.
        post(new Packet(600).put(-2, bob).put(40, 1).put(41, "alice").put(43, "hello?"));
        assertTrue(app.server().log.contains("dropped, alice blocked bob"));
        closeTab();
        contactsTab();
        bobLogsOut(bob);
    }

    @Test
    @Order(22)
    void addingNoNameOrAKnownContactIsRefused() throws Exception {
        // The packet count is saved first so that the final check counts only packets received
        // during this test.
        int sent = app.server().received.size();
        contactsMenu(12);
        app.choose(40);
        // Submitting the empty form raises a modal that names the missing field, and nothing is
        // sent to the server.
        submit();
        assertFalse(app.canvas.modalStack.isEmpty(), "the missing field is named");
        app.command(29);
        assertEquals(57, ChatCanvas.currentScreen);
        for (int i = 0; i < 4; i++) {
            app.key(App.UP);
        }
        app.type(328, "bob");
        submit();
        app.await("the refusal", () -> !app.canvas.modalStack.isEmpty());
        // The same title, Strings.get(120), heads the refusal for bob, who is already a contact.
        // The first command 29 returns to form 57 and the second leaves it.
        assertEquals(Strings.get(120), app.topMenu().getTitle());
        app.command(29);
        assertEquals(57, ChatCanvas.currentScreen);
        app.command(29);
        backOnTheList();
        // Counts type 405 packets in the new part of the list: exactly one is expected, from the
        // submission with bob.
        assertEquals(1, app.server().received.subList(sent, app.server().received.size()).stream()
                .filter(p -> p.type == 405).count(), "only the filled form was sent");
    }
}
