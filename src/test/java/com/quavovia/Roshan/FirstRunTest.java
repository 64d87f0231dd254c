/*
 * Takes a fresh App that has never logged in through its first-start screens, each test starting
 * where the last one stopped. The welcome's command 88 leads to connection-type form 54. From
 * there a settings form (13) is cancelled back to welcome screen 49 with nothing sent. Command 121
 * then ends the MIDlet.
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
import org.microemu.MIDletBridge;

/** The first start before any connection has worked: welcome, connection type, and leaving. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FirstRunTest {
    private static App app;

    @BeforeAll
    static void start() throws Exception {
        app = new App();
    }

    @AfterAll
    static void stop() {
        app.stop();
    }

    @Test
    @Order(1)
    void welcomeLeadsToTheConnectionTypes() throws Exception {
        app.command(88);
        app.await("the connection-type form", () -> app.onForm(54));
        // Labels 0 to 2 must match strings 306, 148 and 189; the next test focuses item 189.
        assertEquals(Strings.get(306), app.canvas.currentForm.getLabel(0));
        assertEquals(Strings.get(148), app.canvas.currentForm.getLabel(1));
        assertEquals(Strings.get(189), app.canvas.currentForm.getLabel(2));
    }

    @Test
    @Order(2)
    void cancellingTheSettingsBeforeAnyConnectionGoesBackToTheWelcome() throws Exception {
        app.focus(189);
        app.key(App.FIRE);
        app.await("the connection settings", () -> app.onForm(13));
        // Field 4 of the settings form shows 25 on a first run.
        assertEquals("25", app.canvas.currentForm.getValue(4));
        app.command(29);
        app.await("the welcome screen", () -> ChatCanvas.currentScreen == 49);
        assertTrue(app.server().received.isEmpty(), "nothing was sent");
    }

    @Test
    @Order(3)
    void exitOnTheWelcomeEndsTheApp() throws Exception {
        app.command(121);
        // The app counts as ended once the MIDlet bridge no longer has a context for it.
        MicroEmu.await("the app to end", () -> MIDletBridge.getMIDletContext(app.main) == null);
    }
}
