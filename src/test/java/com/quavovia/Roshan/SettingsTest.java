/*
 * Drives the settings menu of one App logged in as alice, with six tests that run in the order of
 * their Order values because each starts from the state the previous one leaves. Each toggle is
 * checked twice: once as the value text shown beside its menu entry and once as the stored
 * setting. Entry 71 with its confirmation drops the session until it logs in again, and a language
 * change must still leave a text box that sends. The App is built and logged in once before all
 * tests and stopped after them.
 */
package com.quavovia.Roshan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import gateway.Invitation;
import unnamed.MenuItem;

/** The settings menu (alice logged in). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsTest {
    /**
     * Shared by all tests, so a setting changed in one is still set in the next.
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

    /** Options ▸ S288 Settings, then the entries given. */
    static void settings(App app, int... entries) throws Exception {
        app.options();
        app.choose(288);
        // Entries are chosen one after another, each on the menu the previous choice opened; with
        // no entries the caller is left on the menu reached through 288.
        for (int id : entries) {
            app.choose(id);
        }
    }

    /** The value shown at the right of the entry labelled id in the menu on top. */
    private static String value(int id) {
        MenuItem menu = app.topMenu();
        // items holds untyped elements, hence the casts; an entry matches when its label equals
        // the text Strings.get gives for id.
        for (Object o : menu.items) {
            if (Strings.get(id).equals(((MenuItem) o).label)) {
                return ((MenuItem) o).valueText;
            }
        }
        // Throwing here rather than returning null makes a missing entry fail the test with its
        // id.
        throw new AssertionError("no entry " + id);
    }

    private static void closeMenus() throws Exception {
        app.closeMenus();
        // Screen 10 is the one test 3 awaits as the contact list, so every test that calls this
        // ends back there.
        assertEquals(10, ChatCanvas.currentScreen);
    }

    @Test
    @Order(1)
    void alertSoundAndSecondAlertToggle() throws Exception {
        settings(app, 151);
        assertEquals(Strings.get(293), value(240));
        // Choosing 240 flips its shown value from Strings.get(293) to Strings.get(147) and stores
        // 1 under setting 18; entry 112 flips the same way but stores 0 under setting 11.
        app.choose(240);
        assertEquals(Strings.get(147), value(240));
        assertEquals(1, ChatCanvas.loadIntSetting(18));
        assertEquals(Strings.get(293), value(112));
        app.choose(112);
        assertEquals(Strings.get(147), value(112));
        assertEquals(0, ChatCanvas.loadIntSetting(11));
        closeMenus();

        // sound off: an invitation comes without its clip
        Object clip = AlertsTest.field(app.canvas, "soundClip");
        Invitation inv = app.server().invite(app.server().account("bob"), app.server().account("alice"), "lobby", 1);
        app.await("the invitation", () -> ChatCanvas.inputMode == 51 && !app.canvas.modalStack.isEmpty());
        assertTrue(clip == AlertsTest.field(app.canvas, "soundClip"), "no sound");
        // Command 214 must reach the server as answer 0 before the test ends, so the next test
        // starts with no dialog open.
        app.command(214);
        app.await("the answer", () -> inv.answer == 0);
    }

    @Test
    @Order(2)
    void preferenceTwoToggles() throws Exception {
        settings(app);
        // Setting 2 starts at 1; two choices of 302 take it to 0 and back, so the test leaves it
        // as it found it.
        assertEquals(1, ChatCanvas.loadIntSetting(2));
        app.choose(302);
        assertEquals(0, ChatCanvas.loadIntSetting(2));
        assertEquals(Strings.get(221), value(302));
        app.choose(302);
        assertEquals(1, ChatCanvas.loadIntSetting(2));
        assertEquals(Strings.get(223), value(302));
        closeMenus();
    }

    @Test
    @Order(3)
    void clearCacheAndReconnect() throws Exception {
        // Only log entries after this count are searched, so alice's first login from start cannot
        // satisfy the final check.
        int logins = app.server().log.size();
        settings(app, 71);
        app.await("the question", () -> ChatCanvas.inputMode == 61 && !app.canvas.modalStack.isEmpty());
        app.command(88);
        app.await("the reconnect", () -> !ChatSession.online);
        // the session logs in again after its reconnect delay (10 s)
        try {
            app.await("logged in again", () -> ChatSession.online);
        } catch (AssertionError e) {
            app.await("logged in again", () -> ChatSession.online);
        }
        app.await("the contact list", () -> ChatCanvas.currentScreen == 10 && app.canvas.loginStrip == null);
        assertTrue(app.server().log.subList(logins, app.server().log.size()).stream()
                .anyMatch(l -> l.startsWith("login alice")), "a new login");
    }

    @Test
    @Order(4)
    void loginPreferences() throws Exception {
        settings(app, 183);
        // Key 2 holds the password given to logIn; after 252 is chosen it is emptied and key 8
        // reads 0.
        assertEquals("wonderland", ChatCanvas.userPrefs.getString((short) 2));
        app.choose(252);
        assertEquals(Strings.get(221), value(252));
        assertEquals(0, ChatCanvas.userPrefs.getInt((short) 8).intValue());
        assertEquals("", ChatCanvas.userPrefs.getString((short) 2), "the password is forgotten");
        app.choose(27);
        assertEquals(Strings.get(221), value(27));
        assertEquals(0, ChatCanvas.userPrefs.getInt((short) 5).intValue());
        closeMenus();
    }

    @Test
    @Order(5)
    void chooseLanguage() throws Exception {
        settings(app, 172);
        app.await("the language list", () -> app.topMenu() != null && app.topMenu().type == 57);
        MenuItem languages = app.topMenu();
        // The cursor moves down one row per key until the label under it reads Deutsch.
        while (!"Deutsch".equals(languages.getLabel(languages.cursor))) {
            app.key(App.DOWN);
        }
        app.key(App.FIRE);
        app.await("the question", () -> ChatCanvas.inputMode == 67 && !app.canvas.modalStack.isEmpty());
        app.command(222);
        // The pack counts as loaded once key 6 reads de-DE; text 88 then comes back as [de-DE 88],
        // and a record store named 45 exists.
        app.await("the pack", () -> "de-DE".equals(ChatCanvas.userPrefs.getString((short) 6)));
        assertEquals("[de-DE 88]", Strings.get(88));
        assertTrue(java.util.Arrays.asList(multime.MultiME.listRecordStores("com.quavovia.Roshan.h")).contains("45"));
        app.await("the menus and the question closed", () -> app.topMenu() == null);
    }

    @Test
    @Order(6)
    void theTextBoxAnswersAfterTheLanguageChange() throws Exception {
        // Runs on the screen test 5 left after its menus and question closed; the keys open a text
        // box whose entered text must reach the server as alice's status message.
        app.key('1');
        app.key(App.FIRE);
        app.enter("Bis bald");
        app.await("the status message sent", () -> "Bis bald".equals(app.server().account("alice").statusMessage));
    }
}
