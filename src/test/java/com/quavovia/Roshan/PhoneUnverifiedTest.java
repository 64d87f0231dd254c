/*
 * Logs bob in through connect and login, then waits both for ChatSession.online and for screen 41,
 * which the single test first leaves through entry 298. The test then opens alice's contact menu
 * twice and tries entries 41 and 299; each time it expects a popup titled with string 152 instead
 * of a request. After 88 the app must be on screen 41, and after 29 back on alice's menu. It ends
 * by checking that the modal stack is empty and that the server recorded no call and no SMS.
 */
package com.quavovia.Roshan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Calls and SMS need a verified mobile (bob's is not); the app offers the verification instead. */
class PhoneUnverifiedTest {
    private static App app;

    @BeforeAll
    static void start() throws Exception {
        app = new App();
        app.connect();
        app.login("bob", "builder");
        app.await("logged in", () -> ChatSession.online);
        app.await("the verification screen", () -> ChatCanvas.currentScreen == 41);
    }

    @AfterAll
    static void stop() {
        app.stop();
    }

    /**
     * Same walk as PhoneTest.bobsMenu but for alice: at most 20 DOWN presses, then FIRE, and the
     * top menu must be type 1.
     */
    private static void alicesMenu() throws Exception {
        for (int i = 0; i < 20 && !"alice".equals(app.canvas.contactList.getContact(app.canvas.contactList.getSelectedIndex()).username); i++) {
            app.key(App.DOWN);
        }
        app.key(App.FIRE);
        assertEquals(1, app.topMenu().type);
    }

    @Test
    void callAndSmsRefusedWithoutAVerifiedMobile() throws Exception {
        app.focus(298); // later
        app.key(App.FIRE);
        assertEquals(10, ChatCanvas.currentScreen);
        alicesMenu();
        app.choose(41);
        assertEquals(Strings.get(152), app.topMenu().getTitle());
        app.command(88);
        assertEquals(41, ChatCanvas.currentScreen, "the verification screen is offered");
        // Screen 41 is left the same way as at the start, so alice's menu can be opened again for
        // the SMS attempt.
        app.focus(298);
        app.key(App.FIRE);
        alicesMenu();
        app.choose(299);
        assertEquals(Strings.get(152), app.topMenu().getTitle());
        app.command(29);
        assertEquals(1, app.topMenu().type, "back on alice's menu");
        assertTrue(app.canvas.modalStack.isEmpty());
        // Both lists empty shows that neither refused attempt reached the server.
        assertTrue(app.server().calls.isEmpty() && app.server().sms.isEmpty());
    }
}
