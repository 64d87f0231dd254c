package com.quavovia.Roshan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import gateway.Account;
import unnamed.Contact3;

/** Jobs B1-B20 (jobs.md §5 B): alice's contact list and groups. Each test ends on the contact list. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContactsTest {
    private static final int KEY_1 = 49, KEY_7 = 55, LEFT = -3;
    private static App app;

    @BeforeAll
    static void start() throws Exception {
        app = new App();
        app.logIn("alice", "wonderland");
        // the list, then the notices that follow a login (A8), read and dismissed
        app.await("bob on the list", () -> row(contact("bob")) != null);
        Thread.sleep(500);
        while (!app.canvas.audioTypes.isEmpty()) {
            app.command(88);
        }
    }

    @AfterAll
    static void stop() {
        app.stop();
    }

    private static Account alice() {
        return app.server().account("alice");
    }

    private static Contact3 row(Predicate<Contact3> which) {
        for (int i = 0; i < app.canvas.aboutDialog.size(); i++) {
            Contact3 r = app.canvas.aboutDialog.getContact(i);
            if (r != null && which.test(r)) {
                return r;
            }
        }
        return null;
    }

    private static Predicate<Contact3> contact(String user) {
        return r -> (r.type == 1 || r.type == 99) && user.equals(r.username);
    }

    private static Predicate<Contact3> group(String name) {
        return r -> r.type == 0 && name.equals(r.name);
    }

    /** Moves the selection to the first row that matches, as a user does: key 1, then Down. */
    private static Contact3 select(Predicate<Contact3> which) throws Exception {
        app.await("the row", () -> row(which) != null);
        app.key(KEY_1);
        for (int i = 0; i <= app.canvas.aboutDialog.size(); i++) {
            Contact3 r = app.canvas.aboutDialog.getContact(app.canvas.aboutDialog.getSelectedIndex());
            if (which.test(r)) {
                return r;
            }
            app.key(App.DOWN);
        }
        throw new AssertionError("row not reached");
    }

    /** The Options menu of the selected row. */
    private static int options() throws Exception {
        app.command(191);
        return app.topMenu().type;
    }

    private static void closeMenus() throws Exception {
        while (app.topMenu() != null) {
            app.command(29);
        }
    }

    /** Options, leave (S75): the chat tab on show closes. */
    private static void closeTab() throws Exception {
        app.command(191);
        app.choose(75);
    }

    /** Left until the contacts tab is on show (C8). */
    private static void contactsTab() throws Exception {
        for (int i = 0; i < 5 && ChatCanvas.retryCount != 10; i++) {
            app.key(LEFT);
        }
        app.await("the contact list", () -> ChatCanvas.retryCount == 10 && !app.canvas.chatStore.overlayVisible);
    }

    @Test
    @Order(1)
    void browseMovesJumpsAndFoldsAGroup() throws Exception {
        int last = app.canvas.aboutDialog.size() - 1;
        app.key(KEY_1);
        assertEquals(0, app.canvas.aboutDialog.getSelectedIndex());
        app.key(App.DOWN);
        assertEquals(1, app.canvas.aboutDialog.getSelectedIndex());
        app.key(KEY_7);
        assertEquals(last, app.canvas.aboutDialog.getSelectedIndex());
        app.key(App.UP);
        assertEquals(last - 1, app.canvas.aboutDialog.getSelectedIndex());
        select(group("Friends"));
        app.key(App.FIRE);
        assertNull(row(contact("bob")), "the group folded away bob");
        app.key(App.FIRE);
        assertNotNull(row(contact("bob")), "the group shows bob again");
        assertEquals(10, ChatCanvas.retryCount);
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
        select(r -> r.type == 8);
        assertEquals(51, options());
        closeMenus();
        select(contact("bob"));
        app.key(App.FIRE);
        assertEquals(1, app.topMenu().type, "FIRE on a contact opens its menu with the details");
        closeMenus();
        assertEquals(10, ChatCanvas.retryCount);
    }

    @Test
    @Order(3)
    void chatWithAContactOpensAChatTab() throws Exception {
        select(contact("bob"));
        options();
        app.choose(237);
        app.await("the chat tab", () -> ChatCanvas.retryCount == 6);
        assertEquals("bob", app.canvas.chatStore.getChat(app.canvas.chatStore.currentIndex).getUserName());
        closeTab();
        contactsTab();
    }

    /** Options on bob, then the contacts submenu (S128) and in it entry id. */
    private static void contactsMenu(int id) throws Exception {
        select(contact("bob"));
        options();
        app.choose(128);
        app.choose(id);
    }

    private static void submit() throws Exception {
        app.focus(88);
        app.key(App.FIRE);
    }

    @Test
    @Order(4)
    void addAContactByUserName() throws Exception {
        app.server().addAccount("carol", "cheshire");
        contactsMenu(12);
        app.choose(40);
        assertEquals(57, ChatCanvas.retryCount);
        app.type(328, "carol");
        submit();
        app.await("carol on the list", () -> row(contact("carol")) != null);
        assertNotNull(alice().contact("carol"));
        assertEquals(10, ChatCanvas.retryCount);
    }

    @Test
    @Order(5)
    void addAPhoneBookContact() throws Exception {
        contactsMenu(12);
        app.choose(15);
        assertEquals(52, ChatCanvas.retryCount);
        app.type(104, "Dora");
        app.type(199, "+15550009");
        submit();
        app.await("Dora held", () -> alice().contact("Dora") != null);
        assertEquals("+15550009", alice().contact("Dora").mobile);
        app.await("Dora on the list", () -> row(r -> "Dora".equals(r.displayName)) != null);
        assertEquals(10, ChatCanvas.retryCount);
    }

    @Test
    @Order(7)
    void inviteAFriendBySms() throws Exception {
        contactsMenu(12);
        app.choose(39);
        assertEquals(23, ChatCanvas.retryCount);
        app.type(199, "+15550077");
        app.type(357, "Eve");
        submit();
        app.await("the SMS", () -> !app.server().sms.isEmpty());
        assertEquals("+15550077", app.server().sms.get(0).to);
        assertTrue(app.server().sms.get(0).text.contains("Eve"));
        assertEquals(10, ChatCanvas.retryCount);
    }

    @Test
    @Order(8)
    void editAContact() throws Exception {
        select(contact("bob"));
        options();
        app.choose(204);
        app.choose(107);
        assertEquals(9, ChatCanvas.retryCount);
        app.type(104, "Bobby");
        app.type(366, "builds things");
        submit();
        app.await("the new name", () -> "Bobby".equals(row(contact("bob")).displayName));
        assertEquals("builds things", alice().contact("bob").notes);
        assertEquals(10, ChatCanvas.retryCount);
    }

    @Test
    @Order(9)
    void deleteAContact() throws Exception {
        select(contact("carol"));
        options();
        app.choose(204);
        app.choose(96);
        app.command(88);
        app.await("carol gone", () -> row(contact("carol")) == null);
        assertNull(alice().contact("carol"));
        assertEquals(10, ChatCanvas.retryCount);
    }
}
