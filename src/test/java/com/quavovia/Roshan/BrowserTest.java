/*
 * Drives the in-app browser tab through the emulated app, logged in as alice, and checks each step
 * against the canvas and the server that app.server() exposes. The four tests share one static App
 * and run in @Order, so each starts on the page the last one left: command 191 with entry 140
 * opens the /groups/ page tab, a link is followed and a status form posted, an outside link goes
 * to the phone, and the tab is closed. Among the helpers, page reads the current tab's PageView,
 * awaitPage polls until its menu title matches, and act moves focus by element kind and runs an
 * Options entry.
 */
package com.quavovia.Roshan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.app.ui.Message;

import unnamed.MenuItem;
import unnamed.PageView;

/** The in-app browser (tab type 7, screen 48) on the stand-in's pages. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BrowserTest {
    private static App app;
    /** What the headless emulator reports, platformRequest's URLs among it. */
    private static final List<String> phone = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        app = new App();
        // Every text the emulator's Message hub reports is collected, so the outside-link test can
        // look for the URL that went to the phone.
        Message.addListener((level, title, text, error) -> phone.add(text));
        app.logIn("alice", "wonderland");
    }

    @AfterAll
    static void stop() {
        app.stop();
    }

    static PageView page(App app) {
        // Read fresh on each call, so the polling in awaitPage sees tab changes; it may be null,
        // which awaitPage checks before using it.
        return app.canvas.chatStore.getDialog(app.canvas.chatStore.currentIndex);
    }

    /** Waits for the page titled title on screen 48; its links. */
    static MenuItem awaitPage(App app, String title) throws Exception {
        app.await("page " + title, () -> ChatCanvas.currentScreen == 48 && page(app) != null && page(app).getMenu() != null
                && title.equals(page(app).getMenu().getTitle()));
        return page(app).getMenu();
    }

    /** Moves the page's focus down to the next element of kind (PageView.getFocusedKind) and runs entry label (unless 0) of Options. */
    static void act(App app, int kind, int label) throws Exception {
        // At most 20 DOWN presses, so a page with no element of that kind fails on the assertion
        // below rather than looping forever.
        for (int i = 0; i < 20 && page(app).getFocusedKind() != kind; i++) {
            app.key(App.DOWN);
        }
        assertEquals(kind, page(app).getFocusedKind());
        if (label != 0) {
            app.command(191);
            app.choose(label);
        }
    }

    @Test
    @Order(1)
    void webShortcutOpensAPageTab() throws Exception {
        app.command(191);
        app.choose(140);
        MenuItem links = awaitPage(app, "/groups/");
        assertEquals(7, app.canvas.chatStore.getType(app.canvas.chatStore.currentIndex));
        assertEquals(2, links.getItemCount());
    }

    @Test
    @Order(2)
    void linkFollowedAndFormPosted() throws Exception {
        act(app, 7, 73);
        awaitPage(app, "alice");
        act(app, 2, 278);
        app.enter("Out for lunch");
        act(app, 3, 106);
        app.await("the status posted", () -> "Out for lunch".equals(app.server().account("alice").statusMessage));
        awaitPage(app, "alice");
        app.command(29);
        awaitPage(app, "alice");
        app.command(29);
        awaitPage(app, "/groups/");
    }

    @Test
    @Order(3)
    void outsideLinkHandedToThePhone() throws Exception {
        act(app, 8, 106);
        assertEquals(32, app.canvas.inputMode);
        assertEquals(Strings.get(81), app.topMenu().getTitle());
        app.command(214);
        // endsWith lets the reported text carry other words ahead of the URL.
        app.await("the phone asked to open the link", () -> phone.stream().anyMatch(t -> t.endsWith("http://www.example.com/")));
        assertNull(app.topMenu());
        assertEquals(48, ChatCanvas.currentScreen);
    }

    @Test
    @Order(4)
    void pageTabClosed() throws Exception {
        app.command(191);
        app.choose(76);
        assertEquals(-1, app.canvas.chatStore.indexOf(7));
        assertTrue(ChatCanvas.currentScreen != 48);
    }
}
