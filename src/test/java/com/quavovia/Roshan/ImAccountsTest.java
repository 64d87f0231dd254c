/*
 * Tests the IM accounts menu (type 27) for a user who has an account on IM type 2. It covers
 * listing, logging in and out, auto-login, edit and setup pages, removal, reconnecting and
 * chatting on the other network. All tests share one App, and closeMenus returns to screen 10
 * after each one. Order matters: account 4 is added in order 6 and removed in 7, and order 8
 * checks the auto-login set in order 4.
 */
package com.quavovia.Roshan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import unnamed.MenuItem;

/** Jobs E: accounts on other IM networks (alice has one on IM type 2, entry 85 = S206). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImAccountsTest {
    private static App app;
    /**
     * The server-side account, read after login. Tests poll its imOnline and imAccounts fields to
     * see the server's view.
     */
    private static gateway.Account alice;

    @BeforeAll
    static void start() throws Exception {
        app = new App();
        // bob gets a handle on IM type 2 before the login; order 9 expects messages to him to go
        // to that address.
        app.server().account("alice").contact("bob").handles.put(2, "bob@other.example");
        app.logIn("alice", "wonderland");
        alice = app.server().account("alice");
    }

    @AfterAll
    static void stop() {
        app.stop();
    }

    /** Each test ends on the contact list with no menu open. */
    @AfterEach
    void closeMenus() throws Exception {
        // At most ten closes and six Left presses, so a stuck screen ends in the failed assertion
        // rather than an endless loop.
        for (int i = 0; i < 10 && app.topMenu() != null; i++) {
            app.command(29);
        }
        for (int i = 0; i < 6 && ChatCanvas.currentScreen != 10; i++) {
            app.key(-3);
        }
        assertEquals(10, ChatCanvas.currentScreen);
    }

    /** The IM accounts menu (type 27), from the main-list options. */
    private static MenuItem openImMenu() throws Exception {
        app.command(191);
        app.choose(188);
        MenuItem menu = app.topMenu();
        assertEquals(27, menu.type);
        return menu;
    }

    private static boolean has(MenuItem menu, int id) {
        // Compares each label with the text of the given string id, so the result does not depend
        // on item order.
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (Strings.get(id).equals(menu.getLabel(i))) {
                return true;
            }
        }
        return false;
    }

    private static int sent(int type) {
        // Counts received packets of one type while holding the list's lock.
        synchronized (app.server().received) {
            return (int) app.server().received.stream().filter(p -> p.type == type).count();
        }
    }

    @Test
    @Order(1)
    void theImMenuListsTheConfiguredAccounts() throws Exception {
        MenuItem menu = openImMenu();
        assertEquals(Strings.get(188), menu.getTitle());
        assertTrue(has(menu, 294), "log in to all");
        assertTrue(has(menu, 206), "the account on IM type 2");
        assertTrue(has(menu, 14), "add an account");
        assertFalse(has(menu, 344), "no account on IM type 4");
    }

    @Test
    @Order(2)
    void logInAndOutOfOneAccount() throws Exception {
        openImMenu();
        app.choose(206);
        // Entry 206 opens the account's own menu (type 24), where 296 signs in and 297 signs out.
        assertEquals(24, app.topMenu().type);
        app.choose(296);
        app.await("signed in", () -> ChatCanvas.im2SignedIn && alice.imOnline.contains(2));
        openImMenu();
        app.choose(206);
        app.choose(297);
        app.await("signed out", () -> !ChatCanvas.im2SignedIn && !alice.imOnline.contains(2));
    }

    @Test
    @Order(3)
    void logInAndOutOfAll() throws Exception {
        openImMenu();
        app.choose(294);
        app.await("signed in", () -> ChatCanvas.im2SignedIn && alice.imOnline.contains(2));
        MenuItem menu = openImMenu();
        // While signed in, entry 294 is absent from the menu, and 295 signs out.
        assertFalse(has(menu, 294));
        app.choose(295);
        app.await("signed out", () -> !ChatCanvas.im2SignedIn && !alice.imOnline.contains(2));
    }

    @Test
    @Order(4)
    void autoLoginForOneAccount() throws Exception {
        // Setting 4 reads 0 before entry 27 is chosen and 1 after; order 8 checks it again.
        assertEquals(0, ChatCanvas.loadIntSetting(4));
        openImMenu();
        app.choose(206);
        app.choose(27);
        assertEquals(1, ChatCanvas.loadIntSetting(4));
    }

    @Test
    @Order(5)
    void editOpensTheSetupPage() throws Exception {
        openImMenu();
        app.choose(206);
        app.choose(108);
        // lastPage must contain the setup path with the IM type: 2 here and 4 in the next test.
        app.await("the setup page", () -> ChatCanvas.currentScreen == 48 && app.lastPage() != null
                && app.lastPage().contains("/im/setup/2/"));
        app.command(191);
        app.choose(76);
    }

    @Test
    @Order(6)
    void addAnAccountThroughItsSetupPage() throws Exception {
        openImMenu();
        app.choose(14);
        assertEquals(Strings.get(14), app.topMenu().getTitle());
        app.choose(344);
        // The page must also focus an item of kind 2, where FIRE starts text entry. Down then
        // moves at most five times to kind 3, and FIRE there saves the account, as the next wait
        // checks.
        app.await("the setup page", () -> ChatCanvas.currentScreen == 48 && app.lastPage() != null
                && app.lastPage().contains("/im/setup/4/") && page().getFocusedKind() == 2);
        app.key(App.FIRE);
        app.enter("alice@four.example");
        for (int i = 0; i < 5 && page().getFocusedKind() != 3; i++) {
            app.key(App.DOWN);
        }
        app.key(App.FIRE);
        app.await("the account kept", () -> "alice@four.example".equals(alice.imAccounts.get(4)));
        // Both the server's account map and the canvas flag im4Configured must change.
        app.await("the canvas's flag", () -> ChatCanvas.im4Configured);
        app.command(191);
        app.choose(76);
    }

    private static unnamed.PageView page() {
        return app.canvas.chatStore.getDialog(app.canvas.chatStore.currentIndex);
    }

    @Test
    @Order(7)
    void removeAnAccount() throws Exception {
        openImMenu();
        app.choose(344);
        // The first prompt is declined with 29, so no IM_SETTINGS packet is counted and the flag
        // stays set. Entry 255 followed by 88 then removes the account.
        app.choose(255);
        app.command(29);
        assertEquals(0, sent(gateway.Gateway.IM_SETTINGS), "declined: nothing sent");
        assertTrue(ChatCanvas.im4Configured);
        app.choose(255);
        app.command(88);
        app.await("the account removed", () -> !alice.imAccounts.containsKey(4));
        app.await("the canvas's flag", () -> !ChatCanvas.im4Configured);
        assertTrue(app.topMenu() == null, "no confirmation and no menu of the removed account");
        assertTrue(alice.imAccounts.containsKey(2), "the account on IM type 2 stays");
    }

    @Test
    @Order(8)
    void afterTheNextLoginTheAutoLoginAccountSignsIn() throws Exception {
        assertEquals(1, ChatCanvas.loadIntSetting(4));
        assertFalse(alice.imOnline.contains(2));
        // Delivering a CLOSED packet ends the session. After the app logs in again, the auto-login
        // setting should sign in IM type 2.
        app.server().deliver(alice, new gateway.Packet(gateway.Gateway.CLOSED));
        app.await("the session lost", () -> !ChatSession.online);
        // the app logs in again by itself after ChatSession.reconnectDelay (10 s)
        for (int i = 0; i < 300 && !ChatSession.online; i++) {
            Thread.sleep(50);
        }
        app.await("signed in", () -> ChatCanvas.im2SignedIn && alice.imOnline.contains(2));
    }

    @Test
    @Order(9)
    void chatWithAContactOnAnotherNetwork() throws Exception {
        // Presses Down at most ten times until the selected row's username is bob.
        for (int i = 0; i < 10 && !"bob".equals(app.canvas.contactList.getContact(app.canvas.contactList.getSelectedIndex()).username); i++) {
            app.key(App.DOWN);
        }
        app.await("bob online on IM type 2", () -> app.canvas.contactList.getContact(app.canvas.contactList.getSelectedIndex()).im2Presence != 99);
        app.command(191);
        app.choose(237);
        // the network menu (type 25): the own network (S63, bob offline there) and IM type 2 (S64)
        app.await("the network menu", () -> app.topMenu() != null && app.topMenu().type == 25);
        app.choose(64);
        app.await("the chat on IM type 2", () -> ChatCanvas.currentScreen == 6);
        MenuItem chat = app.canvas.chatStore.getChat(app.canvas.chatStore.currentIndex);
        // After choice 64, the chat reports getImType 4.
        assertEquals(4, chat.getImType());
        // Command 342 opens a TextBox on the MIDlet's display. Its text is set directly, and
        // command 281 sends it.
        app.command(342);
        ((javax.microedition.lcdui.TextBox) MicroEmu.current(app.main)).setString("hello over there");
        app.command(281);
        app.await("the message to the other network", () -> {
            synchronized (app.server().outside) {
                return app.server().outside.stream().anyMatch(d -> d.text.equals("hello over there"));
            }
        });
        // The newest outside delivery is taken to be this message, once the wait has found it in
        // the list.
        gateway.Delivery sent = app.server().outside.get(app.server().outside.size() - 1);
        assertEquals("bob@other.example", sent.to);
        assertEquals(4, sent.network);
    }
}
