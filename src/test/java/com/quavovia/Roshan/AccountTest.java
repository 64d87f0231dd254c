package com.quavovia.Roshan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import gateway.Account;
import unnamed.PageView;

/** alice's own account once logged in: notices, presence, status message, settings, pages, picture. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountTest {
    /**
     * 49 is the character code of '1', which puts the contact list on its first row, the own
     * entry; -3 is the left key, the same code App.closeMenus presses.
     */
    private static final int KEY_1 = 49, LEFT = -3;
    private static App app;
    private static Account alice;
    private static ServerSocket silent;
    private static Thread accept;
    /**
     * Sockets the listener that never answers has accepted, kept open so the app's connection
     * stays up without replies until test 9 closes them. The list is copy-on-write because the
     * accept thread adds to it while the test thread later walks it.
     */
    private static final List<Socket> held = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        app = new App();
        // The notice is set before the login so that it comes with the login, which test 1 checks.
        app.server().notice = "The gateway restarts at midnight";
        alice = app.server().account("alice");
        app.logIn("alice", "wonderland");
    }

    @AfterAll
    static void stop() {
        app.stop();
    }

    /** Options on the own entry (the first row of the contact list; key 1 goes there). */
    private static void ownMenu() throws Exception {
        app.key(KEY_1);
        app.command(191);
        // The soft key takes effect only once the app has handled it, so the helper waits for the
        // own entry's menu kind on top before any choose call reads it.
        app.await("the own entry's menu", () -> app.topMenu() != null && app.topMenu().type == 51);
    }

    private static void closeMenus() throws Exception {
        // App.topMenu looks at both the modal and the menu stack, so the loop ends only when
        // neither holds anything; each press of soft key 29 closes the menu on top.
        while (app.topMenu() != null) {
            app.command(29);
        }
    }

    /** The page tab on top once its page has come. */
    private static PageView page() throws Exception {
        // The page tab is on screen 48 before its content has come, so the wait also needs the
        // dialog's menu, which is present only once the page has arrived.
        app.await("a page", () -> ChatCanvas.currentScreen == 48 && dialog().getMenu() != null);
        return dialog();
    }

    private static PageView dialog() {
        return app.canvas.chatStore.getDialog(app.canvas.chatStore.currentIndex);
    }

    /** Moves the page's focus down to the next element of this kind, then acts on it from the page menu. */
    private static void act(int kind) throws Exception {
        // At most ten Down presses; if the kind is not reached by then, the assertion below
        // reports it rather than acting on the wrong element.
        for (int i = 0; i < 10 && dialog().getFocusedKind() != kind; i++) {
            app.key(App.DOWN);
        }
        assertEquals(kind, dialog().getFocusedKind());
        app.command(191);
        app.choose(106);
    }

    /** Closes the page tabs, then goes left to the contact list. */
    private static void closePages() throws Exception {
        // Each Options ▸ entry 76 closes one page tab, repeated while a page is still on screen;
        // then at most five Left presses, followed by a wait, bring the contact list back.
        while (ChatCanvas.currentScreen == 48) {
            app.command(191);
            app.choose(76);
        }
        for (int i = 0; i < 5 && ChatCanvas.currentScreen != 10; i++) {
            app.key(LEFT);
        }
        app.await("the contact list", () -> ChatCanvas.currentScreen == 10);
    }

    interface Binding {
        void bind() throws IOException;
    }

    /** Binds the gateway's port again, once the old connections have let it go. */
    private static void bind(Binding binding) throws Exception {
        // Retries only on BindException, sleeping 100 ms between tries: attempts i = 0 to 49
        // sleep, attempt 50 rethrows, so 51 tries span about 5 seconds. Any other IOException
        // passes straight out.
        for (int i = 0; ; i++) {
            try {
                binding.bind();
                return;
            } catch (BindException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    @Order(1)
    void theServerNoticeFollowsTheLogin() throws Exception {
        // Waits for the notice set in start. After FIRE dismisses it, the canvas must have cleared
        // serverNotice, so the notice is not shown again.
        app.await("the notice", () -> app.topMenu() != null && ChatCanvas.inputMode == 14);
        assertEquals(Strings.get(21), app.topMenu().getTitle());
        app.key(App.FIRE);
        app.await("the contact list", () -> app.topMenu() == null && ChatCanvas.currentScreen == 10);
        assertNull(ChatCanvas.serverNotice);
    }

    @Test
    @Order(2)
    void presenceIsChosenFromTheOwnEntry() throws Exception {
        ownMenu();
        app.choose(287);
        app.choose(28);
        app.await("the new presence", () -> alice.presence == 4);
        assertEquals(4, app.canvas.ownPresence);
        assertNull(app.topMenu());
    }

    @Test
    @Order(3)
    void statusMessageIsTypedOnTheOwnEntry() throws Exception {
        // Key 1 then FIRE on the own entry opens a text box directly, without a menu; the typed
        // text is then stored locally under preference key 4.
        app.key(KEY_1);
        app.key(App.FIRE);
        app.enter("Gone fishing");
        app.await("the new status message", () -> "Gone fishing".equals(alice.statusMessage));
        assertEquals("Gone fishing", ChatCanvas.userPrefs.getString((short) 4));
    }

    @Test
    @Order(4)
    void loginPreferencesAreToggledInTheSettingsMenu() throws Exception {
        ownMenu();
        app.choose(288);
        app.choose(183);
        app.choose(27);
        app.choose(252);
        app.choose(184);
        // The asserts fix the values the preference keys 5, 8, 2 and 7 hold after the toggles.
        // They also check the text shown in the first row of the settings menu still on top.
        assertEquals(0, ChatCanvas.userPrefs.getInt((short) 5).intValue());
        assertEquals(0, ChatCanvas.userPrefs.getInt((short) 8).intValue());
        assertEquals("", ChatCanvas.userPrefs.getString((short) 2));
        assertEquals(1, ChatCanvas.userPrefs.getInt((short) 7).intValue());
        assertEquals(Strings.get(221), ((unnamed.MenuItem) app.topMenu().items.elementAt(0)).valueText);
        closeMenus();
    }

    @Test
    @Order(5)
    void profilePagesOpenInATabAndReachTheMainMenu() throws Exception {
        ownMenu();
        app.choose(210);
        assertEquals("alice", page().getMenu().getTitle());
        app.command(191);
        app.choose(373);
        app.choose(190);
        app.choose(371);
        app.await("the edit page", () -> app.server().received.get(app.server().received.size() - 1).getString(1)
                .contains("/my/profile/edit/"));
        assertEquals("alice", page().getMenu().getTitle());
        closePages();
    }

    @Test
    @Order(6)
    void privacyIsChangedOnItsPage() throws Exception {
        ownMenu();
        app.choose(288);
        app.choose(235);
        app.choose(239);
        page();
        act(4);
        act(3);
        app.await("the saved privacy", () -> alice.privacy.equals("1 0 1"));
        closePages();
    }

    @Test
    @Order(7)
    void displayPictureIsPickedFromTheOnlineAlbum() throws Exception {
        // The photo goes into alice's online album before the menu opens, so the album page lists
        // it.
        alice.photos.put("photo-alice-1", new byte[] {1, 2, 3});
        ownMenu();
        app.choose(190);
        app.choose(55);
        app.choose(131);
        page();
        act(8);
        app.await("the new picture", () -> "photo-alice-1".equals(alice.picture));
        assertEquals("photo-alice-1", ChatCanvas.userPrefs.getString((short) 3));
        assertEquals(10, ChatCanvas.currentScreen);
    }

    @Test
    @Order(8)
    void aWaitIsCancelledWhileTheGatewayIsSilent() throws Exception {
        // the gateway's port now takes connections and never answers
        app.stop();
        silent = new ServerSocket();
        silent.setReuseAddress(true);
        // Same loopback port as before, so the app's next connection lands on this listener that
        // never answers.
        bind(() -> silent.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), app.port)));
        // Keeps each accepted socket open in held. The loop ends only when closing the listener
        // makes accept throw; as a daemon, a leftover thread cannot keep the JVM running.
        accept = new Thread(() -> {
            try {
                while (true) {
                    held.add(silent.accept());
                }
            } catch (IOException e) {
                // closed
            }
        });
        accept.setDaemon(true);
        accept.start();
        ownMenu();
        app.choose(128);
        app.choose(90);
        app.enter("Later");
        // With nobody answering, the request leaves a wait dialog up; soft key 29 cancels it. The
        // session must then hold no queued packets or awaited replies.
        app.await("the wait", () -> app.canvas.waitDialog != null);
        app.command(29);
        app.await("the contact list", () -> app.canvas.waitDialog == null && ChatCanvas.currentScreen == 10);
        assertTrue(Strings.session.pendingPackets.isEmpty() && Strings.session.pendingReplies.isEmpty());
    }

    @Test
    @Order(9)
    void aLostConnectionComesBackOnItsOwn() throws Exception {
        // A short retry delay makes the reconnect come within the awaits' time.
        Strings.session.reconnectDelay = 500;
        silent.close();
        // a connection the port took while closing is held too
        accept.join();
        for (Socket s : held) {
            s.close();
        }
        app.await("the reconnect wait", () -> !ChatSession.online && app.canvas.loginStrip != null);
        bind(() -> gateway.Gateway.start(app.port));
        app.await("the login again", () -> ChatSession.online && app.canvas.loginStrip == null);
        assertTrue(app.server().account("alice").online());
        // the presence chosen before the loss is the one logged in with
        assertEquals(4, app.server().account("alice").presence);
    }
}
