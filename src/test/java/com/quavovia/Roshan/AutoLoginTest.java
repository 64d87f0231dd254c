package com.quavovia.Roshan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

import gateway.Account;
import gateway.Session;

/**
 * Logging out ends the app; the next start logs in again on its own (the phone keeps its record
 * stores), over HTTP when the socket type chosen has no address any more. The user's name goes
 * beyond ASCII: the server's configuration (the gateway's address) is kept for it all the same.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AutoLoginTest {
    private static App app;
    private static Session first;

    /** First start with the socket type chosen in the connection settings, then a login. */
    @BeforeAll
    static void start() throws Exception {
        app = new App();
        Account zoe = app.server().addAccount("zo\u00eb", "wonderland");
        zoe.addContact("bob", zoe.addGroup("Friends").id);
        zoe.mobile = "+15550004";
        zoe.mobileVerified = true;
        app.command(88);
        app.socketSettings();
        app.await("the start menu", () -> app.onForm(43));
        app.focus(183);
        app.key(App.FIRE);
        app.login("zo\u00eb", "wonderland");
        app.await("the contact list", () -> ChatSession.online && ChatCanvas.currentScreen == 10);
        first = app.server().account("zo\u00eb").session;
        assertEquals("socket", first.transport);
    }

    @AfterAll
    static void stop() {
        app.stop();
    }

    @Test
    @Order(1)
    void loggingOutEndsTheSessionAndTheApp() throws Exception {
        app.key(49);
        app.command(191);
        app.choose(121);
        MicroEmu.await("the app to end", () -> MIDletBridge.getMIDletContext(app.main) == null);
        assertNull(app.server().account("zo\u00eb").session);
        assertTrue(app.server().sessions.isEmpty());
    }

    @Test
    @Order(2)
    void theNextStartLogsInWithTheSavedName() throws Exception {
        // a new start finds the statics as a fresh class load leaves them (the canvas's own reset
        // hooks); the socket address typed last time is not kept
        ChatCanvas.staticSuperCleaningRoutine();
        ChatCanvas.staticClinitSuperClone();
        ChatSession.proxyAddress = null;
        Main main = MicroEmu.start(Main.class);
        ChatCanvas canvas = (ChatCanvas) MicroEmu.current(main);
        assertNotSame(app.canvas, canvas);
        MicroEmu.await("the contact list", () -> ChatSession.online && ChatCanvas.currentScreen == 10);
        Session now = app.server().account("zo\u00eb").session;
        assertNotSame(first, now);
        MicroEmu.await("the contact list came again", () -> canvas.contactList.size() > 1);
        // with no socket address the gateway was reached over HTTP, and the user is told so
        assertEquals("http", now.transport);
        MicroEmu.await("the notice", () -> !canvas.modalStack.isEmpty() && ChatCanvas.inputMode == 20);
        MicroEmu.key(main, App.FIRE);
        MicroEmu.await("the notice closed", () -> canvas.modalStack.isEmpty() && ChatCanvas.currentScreen == 10);
    }
}
