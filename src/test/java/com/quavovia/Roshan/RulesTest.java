/*
 * Logs alice in once and runs four ordered tests. They cover the add-contact form refusing an
 * empty required field without sending anything, the server refusing bob as a duplicate, a
 * phone-number field opening a phone keypad, and settings, the language pack and the image cache
 * read back after the app ends and starts again. Tests 1 and 2 share one form: test 1 leaves it
 * open on screen 57 and test 2 fills it. Before the restart, the last test clears ChatCanvas
 * statics by hand, so the values it checks can only come from the phone's record stores.
 */
package com.quavovia.Roshan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import unnamed.MenuItem;

/** The rules the alerts and settings jobs rest on: form checks, refusals, settings kept over a restart. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RulesTest {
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

    /** The body of a popup, its lines joined. */
    static String text(MenuItem popup) throws Exception {
        // Joins the private fields menuText and menuLines, read by reflection with null taken as
        // empty, so a message is found whichever field holds it.
        StringBuilder b = new StringBuilder();
        for (String name : new String[] {"menuText", "menuLines"}) {
            Field f = MenuItem.class.getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(popup);
            b.append(v == null ? "" : v.toString());
        }
        return b.toString();
    }

    /** Options ▸ S128 contacts ▸ S12 add ▸ S40 by user name: form 57. */
    private void addContactForm() throws Exception {
        app.options();
        app.choose(128);
        app.choose(12);
        app.choose(40);
        app.await("the add-contact form", () -> ChatCanvas.currentScreen == 57 && app.canvas.currentForm != null
                && app.canvas.currentForm.screenId == 57);
    }

    private void submit() throws Exception {
        app.focus(88);
        app.key(App.FIRE);
    }

    @Test
    @Order(1)
    void anEmptyRequiredFieldGivesTheErrorPopup() throws Exception {
        addContactForm();
        // a check box toggles in place
        app.focus(289);
        // Index of the focused check box; FIRE must flip it from unchecked to checked while the
        // form stays open.
        int box = app.canvas.currentForm.getSelectedIndex();
        assertFalse(app.canvas.currentForm.isChecked(box));
        app.key(App.FIRE);
        assertTrue(app.canvas.currentForm.isChecked(box));
        // Packet count before the submit; the same count afterwards shows that the form was
        // checked on the phone.
        int sent = app.server().received.size();
        submit();
        app.await("the error popup", () -> !app.canvas.modalStack.isEmpty());
        // The expected text is format string 167 filled with string 328, the label of the field
        // that test 2 types into.
        assertTrue(text(app.topMenu()).contains(Strings.format(Strings.get(167), Strings.get(328))), text(app.topMenu()));
        assertEquals(sent, app.server().received.size(), "nothing was sent");
        app.command(29);
        assertEquals(57, ChatCanvas.currentScreen);
    }

    @Test
    @Order(2)
    void aRequestTheServerRefusesShowsItsReason() throws Exception {
        // As many UP presses as the form has items reach the first item from any position.
        for (int i = 0; i < app.canvas.currentForm.size(); i++) {
            app.key(App.UP);
        }
        app.type(328, "bob");
        submit();
        app.await("the refusal", () -> !app.canvas.modalStack.isEmpty() && app.canvas.waitDialog == null);
        // The popup's label is string 120 and its body carries the server's reason; alice still
        // has one contact, so bob was not added twice.
        assertEquals(Strings.get(120), app.topMenu().label);
        assertTrue(text(app.topMenu()).contains("bob is already in the list"), text(app.topMenu()));
        assertEquals(1, app.server().account("alice").contacts.size());
        app.command(29);
        // Two 29 commands close the popup and then the form, back to screen 10.
        app.command(29);
        assertEquals(10, ChatCanvas.currentScreen);
    }

    @Test
    @Order(3)
    void aMobileFieldOpensThePhoneKeypad() throws Exception {
        app.options();
        app.choose(128);
        app.choose(12);
        app.choose(15);
        app.await("the phone-contact form", () -> ChatCanvas.currentScreen == 52 && app.canvas.currentForm != null
                && app.canvas.currentForm.screenId == 52);
        app.focus(199);
        app.key(App.FIRE);
        TextBox box = (TextBox) MicroEmu.current(app.main);
        // Masking off the modifier flags leaves only the constraint type to compare with
        // PHONENUMBER.
        assertEquals(TextField.PHONENUMBER, box.getConstraints() & TextField.CONSTRAINT_MASK);
        app.enter("+15550009");
        assertEquals("+15550009", app.canvas.currentForm.getValue(app.canvas.currentForm.getSelectedIndex()));
        app.command(29);
        assertEquals(10, ChatCanvas.currentScreen);
    }

    @Test
    @Order(4)
    void settingsAndTheLanguagePackSurviveARestart() throws Exception {
        // The second settings call opens entry 172, which shows a type 57 list; DOWN then FIRE
        // pick the next language, confirmed with command 222.
        SettingsTest.settings(app, 151, 240);
        app.closeMenus();
        SettingsTest.settings(app, 172);
        app.await("the language list", () -> app.topMenu() != null && app.topMenu().type == 57);
        app.key(App.DOWN);
        app.key(App.FIRE);
        app.await("the question", () -> ChatCanvas.inputMode == 67 && !app.canvas.modalStack.isEmpty());
        app.command(222);
        // The pack counts as loaded once string 88 starts with [de-DE; after the restart it must
        // read exactly [de-DE 88].
        app.await("the pack", () -> Strings.get(88).startsWith("[de-DE"));
        // bob's profile page shows his picture, which goes into the image cache (stores "40", "i...")
        while (!"bob".equals(app.canvas.contactList.getContact(app.canvas.contactList.getSelectedIndex()).username)) {
            app.key(App.DOWN);
        }
        app.key(App.FIRE);
        app.choose(333);
        app.await("the picture cached", () -> ChatCanvas.imageCache.size() == 1);
        // The cache's only key is the picture's URL; it must contain /img/bob, store 40 must
        // exist, and the value it maps to must name another existing store.
        String picture = (String) ChatCanvas.imageCache.keys().nextElement();
        assertTrue(picture.contains("/img/bob") && stores().contains("40"), picture);
        assertTrue(stores().contains(ChatCanvas.imageCache.get(picture)), "the picture's own store");
        app.closeTab();
        // log out: the app ends
        app.options();
        app.choose(121);
        MicroEmu.await("the app ended", () -> org.microemu.MIDletBridge.getMIDletContext(app.main) == null);

        // a new start reads everything from the record stores the phone kept
        Field prefs = ChatCanvas.class.getDeclaredField("settings");
        prefs.setAccessible(true);
        prefs.set(null, null);
        ChatCanvas.languagePack = null;
        ChatCanvas.imageCache.clear();
        // Compared in the await below, so that only a login after the restart counts.
        long logins = app.logins("alice");
        Main main = MicroEmu.start(Main.class);
        ChatCanvas canvas = (ChatCanvas) MicroEmu.current(main);
        // A different canvas shows that a new MIDlet instance is running and the old one was not
        // resumed.
        assertTrue(canvas != app.canvas);
        // the statics still hold the ended session's state: wait for the new login itself
        MicroEmu.await("the automatic login", () -> ChatSession.online && ChatCanvas.currentScreen == 10
                && app.logins("alice") > logins);
        // Each value read back is one set before the restart: pack and language de-DE under key 6,
        // settings 18 and 10 at 1, and sound still muted.
        assertEquals("[de-DE 88]", Strings.get(88));
        assertEquals("de-DE", ChatCanvas.userPrefs.getString((short) 6));
        assertEquals(1, ChatCanvas.loadIntSetting(18));
        assertTrue(canvas.muted, "sound stays off");
        assertEquals(1, ChatCanvas.loadIntSetting(10));
        assertTrue(ChatCanvas.imageCache.containsKey(picture), "the image index was read back");
        assertTrue(ChatCanvas.loadCachedImage(picture, false) != null, "the picture comes from its store");
    }

    private static java.util.List<String> stores() {
        // Lists the record stores of the named suite; a null result becomes an empty list, so
        // contains returns false.
        String[] all = multime.MultiME.listRecordStores("com.quavovia.Roshan.h");
        return all == null ? java.util.Collections.<String>emptyList() : java.util.Arrays.asList(all);
    }
}
