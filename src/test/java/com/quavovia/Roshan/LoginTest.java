/*
 * Takes a connected App that is not logged in through the login form's (form 15) jobs in order.
 * Each job returns to the form, except the last two. They are: an empty password refused on the
 * client, a wrong password, a password sent by SMS, registering carol, a socket login as carol,
 * and verifying her mobile. Order 5 logs in with the account made in order 4, and order 6 starts
 * on the verification screen where order 5 ends.
 */
package com.quavovia.Roshan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import gateway.Account;
import gateway.Delivery;

/** The login form's jobs: failed login, forgotten password, registration, socket settings, verification. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginTest {
    private static App app;

    @BeforeAll
    static void start() throws Exception {
        app = new App();
        // connect() without a login leaves the app on the login form that the wait checks for.
        app.connect();
        app.await("the login form", () -> app.onForm(15));
    }

    @AfterAll
    static void stop() {
        app.stop();
    }

    /** The alert on top (mode 12) is dismissed with OK and the login form is back. */
    private static void backToLoginForm(String what) throws Exception {
        // Input mode 12 marks the alert. FIRE dismisses it, and the wait then needs no menu left
        // on top.
        app.await(what, () -> app.topMenu() != null && ChatCanvas.inputMode == 12);
        app.key(App.FIRE);
        app.await("the login form", () -> app.onForm(15) && app.topMenu() == null);
    }

    private static Delivery lastSms() {
        return app.server().sms.get(app.server().sms.size() - 1);
    }

    @Test
    @Order(1)
    void anEmptyPasswordIsRefusedBeforeAnythingIsSent() throws Exception {
        // Keeping the count shows, through the equality below, that the empty password is refused
        // before anything reaches the server.
        int sent = app.server().received.size();
        app.type(328, "alice");
        app.focus(183);
        app.key(App.FIRE);
        app.await("the missing-field list", () -> app.topMenu() != null);
        assertEquals(Strings.get(120), app.topMenu().getTitle());
        assertEquals(sent, app.server().received.size());
        app.key(App.FIRE);
        app.await("the login form", () -> app.onForm(15) && app.topMenu() == null);
    }

    @Test
    @Order(2)
    void aWrongPasswordLeavesTheUserOnTheLoginForm() throws Exception {
        app.login("alice", "rabbit");
        backToLoginForm("the refusal");
        assertFalse(ChatSession.online);
        // After a refused password the server account has no session.
        assertNull(app.server().account("alice").session);
    }

    @Test
    @Order(3)
    void forgottenPasswordIsSentByTextMessage() throws Exception {
        app.focus(127);
        app.key(App.FIRE);
        app.await("the forgotten-password form", () -> app.onForm(14));
        app.type(199, "+15550002");
        app.focus(88);
        app.key(App.FIRE);
        backToLoginForm("the answer");
        assertEquals("+15550002", lastSms().to);
        assertTrue(lastSms().text.contains("builder"));
    }

    @Test
    @Order(4)
    void registeringMakesANewAccount() throws Exception {
        app.focus(247);
        app.key(App.FIRE);
        app.await("the registration form", () -> app.onForm(30));
        app.type(328, "carol");
        app.type(227, "secret1");
        app.type(199, "+15550003");
        app.type(268, "alice");
        // Item 307 is pressed before the submit item 248. Afterwards field 1 of the login form
        // holds the new user name.
        app.focus(307);
        app.key(App.FIRE);
        app.focus(248);
        app.key(App.FIRE);
        backToLoginForm("the welcome");
        Account carol = app.server().account("carol");
        assertEquals("secret1", carol.password);
        assertEquals("+15550003", carol.mobile);
        assertEquals("carol", app.canvas.currentForm.getValue(1));
    }

    @Test
    @Order(5)
    void socketSettingsFromTheLoginFormCarryTheLogin() throws Exception {
        app.focus(86);
        app.key(App.FIRE);
        app.socketSettings();
        // Waiting for Strings.session.busy to clear lets the settings from socketSettings() finish
        // before the login starts.
        app.await("the login form", () -> app.onForm(15) && !Strings.session.busy);
        app.focus(184); // log in invisible
        app.key(App.FIRE);
        app.login("carol", "secret1");
        // carol's mobile is not verified: the verification screen follows the login
        app.await("the verification screen", () -> ChatSession.online && app.onForm(41));
        assertEquals("socket", app.server().account("carol").session.transport);
        assertEquals(99, app.server().account("carol").presence);
        // The invisible login shows as presence 99 on the server and as userPrefs key 7 set to 1.
        assertEquals(1, ChatCanvas.userPrefs.getInt((short) 7).intValue());
    }

    @Test
    @Order(6)
    void verifyingTheMobileNumberWithTheTextedCode() throws Exception {
        app.focus(262);
        app.key(App.FIRE);
        app.await("the mobile number form", () -> app.onForm(40));
        app.type(199, "+15550003");
        app.focus(88);
        app.key(App.FIRE);
        app.await("the verification screen", () -> app.onForm(41) && app.topMenu() == null
                && app.server().account("carol").code != null);
        // Removes every non-digit, so a text such as "code: 4821" gives 4821.
        String code = lastSms().text.replaceAll("\\D", "");
        app.focus(117);
        app.key(App.FIRE);
        // Item 117 opens entry of the code. Both the canvas and the server must then mark the
        // mobile as verified.
        app.enter(code);
        app.await("the contact list", () -> ChatCanvas.currentScreen == 10 && ChatCanvas.mobileVerified);
        assertTrue(app.server().account("carol").mobileVerified);
    }
}
