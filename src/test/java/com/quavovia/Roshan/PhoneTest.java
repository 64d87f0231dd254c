/*
 * Logs alice in once for the class, then runs two ordered tests against one shared App. The first
 * asks for a call to bob from his contact menu and checks the Delivery the server recorded; the
 * second sends an SMS to a typed number. Both start from bobsMenu, so each test must leave the app
 * on the contact list for the next. Each test reads index 0 of the server's calls or sms list,
 * which holds only while exactly one record exists so far.
 */
package com.quavovia.Roshan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import gateway.Delivery;

/** Calls and SMS through the service, from bob's contact menu (alice's mobile is verified). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PhoneTest {
    /**
     * Created in start and stopped in stop, so both tests share it and test 2 begins where test 1
     * left the app.
     */
    private static App app;

    @BeforeAll
    static void start() throws Exception {
        app = new App();
        app.logIn("alice", "wonderland");
    }

    @AfterAll
    static void stop() {
        app.stop();
    }

    /** Selects bob on the contact list and opens his menu. */
    static void bobsMenu(App app) throws Exception {
        // Presses DOWN until the selected contact's username is bob, at most 20 times; if bob is
        // never reached, FIRE opens whichever contact is selected.
        for (int i = 0; i < 20 && !"bob".equals(app.canvas.contactList.getContact(app.canvas.contactList.getSelectedIndex()).username); i++) {
            app.key(App.DOWN);
        }
        app.key(App.FIRE);
        // The top menu having type 1 is what the tests take as the contact menu being open.
        assertEquals(1, app.topMenu().type);
    }

    @Test
    @Order(1)
    void callRequestedFromTheContactMenu() throws Exception {
        bobsMenu(app);
        app.choose(41);
        assertEquals(17, ChatCanvas.currentScreen);
        app.focus(47);
        app.key(App.FIRE);
        // The request reaches the server on the app's own threads, so the test polls for the
        // record instead of asserting at once; size() == 1 also needs no earlier call in this run.
        app.await("the call recorded", () -> app.server().calls.size() == 1);
        Delivery call = app.server().calls.get(0);
        assertEquals("alice", call.from);
        assertEquals("bob", call.to);
        assertTrue(call.text.contains("from 15550001"), call.text);
        // Waits for a top menu titled with string 41, the entry chosen above; commands 88 and then
        // 29 must bring the app back to screen 10.
        app.await("the service's answer", () -> app.topMenu() != null && Strings.get(41).equals(app.topMenu().getTitle()));
        app.command(88);
        app.command(29);
        assertEquals(10, ChatCanvas.currentScreen);
    }

    @Test
    @Order(2)
    void smsSentToTheContactsMobile() throws Exception {
        bobsMenu(app);
        app.choose(299);
        app.enter("See you at five");
        assertEquals(Strings.get(199), ((TextBox) MicroEmu.current(app.main)).getTitle());
        app.enter("+15550002");
        app.await("the SMS recorded", () -> app.server().sms.size() == 1);
        Delivery sms = app.server().sms.get(0);
        assertEquals("alice", sms.from);
        assertEquals("+15550002", sms.to);
        assertEquals("See you at five", sms.text);
        app.await("back on the contact list", () -> ChatCanvas.currentScreen == 10 && app.topMenu() == null);
        assertEquals(app.canvas, MicroEmu.current(app.main));
    }
}
