package com.quavovia.Roshan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import gateway.Account;
import gateway.Invitation;
import unnamed.MenuItem;

/** The alerts feed, invitations, notices, server prompts, sound and vibration (alice logged in). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AlertsTest {
    private static App app;
    private static Account alice, bob;
    /** Vibrations the phone was asked for (ms). */
    private static final List<Object> vibrations = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        app = new App();
        gateway.Pages.appLink = RoomsTest.scheme();
        app.logIn("alice", "wonderland");
        alice = app.server().account("alice");
        bob = app.server().account("bob");
        // the phone's vibrator: the emulator's device, watched
        Field device = DeviceFactory.class.getDeclaredField("device");
        device.setAccessible(true);
        Device real = (Device) device.get(null);
        // Every Device call goes on to the real device through method.invoke. Only vibrate is also
        // recorded, with its first argument, the length asked for.
        device.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add(args[0]);
                    }
                    return method.invoke(real, args);
                }));
    }

    @AfterAll
    static void stop() {
        app.stop();
    }

    /**
     * getDeclaredField finds private fields but only those declared on ChatCanvas itself. An
     * unknown name throws NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = ChatCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private boolean received(int type, String text) {
        synchronized (app.server().received) {
            return app.server().received.stream().anyMatch(p -> p.type == type && p.toString().contains(text));
        }
    }

    /** The popup the session's queue put up (mode and soft keys as the canvas chose them). */
    private MenuItem popup(int mode) throws Exception {
        // Waits until a popup is on the modal stack and the canvas has switched to the given input
        // mode; the popup itself is read through App.topMenu.
        app.await("popup in mode " + mode, () -> !app.canvas.modalStack.isEmpty() && ChatCanvas.inputMode == mode);
        return app.topMenu();
    }

    @Test
    @Order(1)
    void alertsFeedShowsTheStandInsAlertsAndOpensTheirLink() throws Exception {
        // opened from the help page's link (the canvas's only opener: focusTab(1))
        app.options();
        app.choose(145);
        app.await("the help page", () -> ChatCanvas.currentScreen == 48 && received(800, "/help/home/"));
        // Options ▸ 73 acts on the page's focus, so the wait lasts until the help page's link is
        // focused.
        app.await("its link", () -> !app.canvas.chatStore.getTab(app.canvas.chatStore.currentIndex).browserView.nothingFocused);
        app.options();
        app.choose(73);
        app.await("the alerts tab", () -> ChatCanvas.currentScreen == 50 && alice.alertsOn);
        assertEquals(2, app.canvas.chatStore.getType(app.canvas.chatStore.currentIndex));
        // Opening the feed makes a tab of type 2, and the app stores 1 under setting 17; closing
        // the feed below sets it back to 0.
        assertEquals(1, ChatCanvas.loadIntSetting(17));

        // The count is taken before the alert is sent, so the wait needs a new vibration.
        int buzzed = vibrations.size();
        app.server().alert(alice, "bob sent you a gift", "/profile/bob/");
        // the feed vibrates once it has taken the alert in
        app.await("the alert on the tab", () -> vibrations.size() > buzzed);
        // Down selects the alert, whose link the manager then gives.
        app.key(App.DOWN);
        assertEquals("/profile/bob/", app.canvas.alertManager.getLink());

        app.options();
        app.choose(73);
        app.await("the alert's page", () -> ChatCanvas.currentScreen == 48 && received(800, "/profile/bob/"));
        app.closeTab();
        app.toTab(50);
        app.closeTab();
        app.await("the feed off", () -> !alice.alertsOn);
        assertEquals(0, ChatCanvas.loadIntSetting(17));
        assertEquals(-1, app.canvas.chatStore.indexOf(2));
        // A popup may follow closing the feed, and only then does soft key 88 answer it.
        if (!app.canvas.modalStack.isEmpty()) {
            // S325: the feed was closed with alerts not yet seen on screen
            app.command(88);
        }
        app.toTab(48);
        app.closeTab();
    }

    @Test
    @Order(2)
    void invitationsAreAcceptedAndDeclined() throws Exception {
        Invitation music = app.server().invite(bob, alice, "music", 1);
        // Soft key 348 accepts, and alice becomes a member of the music room. The next invitation
        // is accepted with key 222, and the last one is declined with key 52, giving answer 0.
        assertTrue(RulesTest.text(popup(51)).contains("bob invites you to music"));
        app.command(348);
        app.await("the answer", () -> music.answer == 1);
        assertTrue(app.server().rooms.get("music").members.contains(alice), "alice joined the room");

        Invitation lobby = app.server().invite(bob, alice, "lobby", 2);
        popup(51);
        app.command(222);
        app.await("the answer", () -> lobby.answer == 1);
        assertTrue(app.canvas.modalStack.isEmpty(), "the popup closed");

        Invitation football = app.server().invite(bob, alice, "football", 2);
        popup(51);
        app.command(52);
        app.await("the answer", () -> football.answer == 0);
        assertTrue(!app.server().rooms.get("football").members.contains(alice));
        // After the decline no invitation is left waiting and no popup remains.
        assertTrue(app.canvas.pendingInvitations.isEmpty() && app.canvas.modalStack.isEmpty());
        assertEquals(10, ChatCanvas.currentScreen);
    }

    @Test
    @Order(3)
    void aNoticeIsDismissed() throws Exception {
        app.server().notice(alice, "The gateway restarts tonight");
        // The notice comes as a popup in input mode 43, labelled with string 152; soft key 103
        // dismisses it.
        MenuItem notice = popup(43);
        assertEquals(Strings.get(152), notice.label);
        app.command(103);
        assertTrue(app.canvas.pendingInvitations.isEmpty() && app.canvas.modalStack.isEmpty());
        assertEquals(10, ChatCanvas.currentScreen);
    }

    @Test
    @Order(4)
    void aServerPromptOpensItsPage() throws Exception {
        app.server().prompt(alice, "See the new rooms?", "/rooms/new/");
        app.await("the prompt", () -> !app.canvas.modalStack.isEmpty());
        assertEquals(Strings.get(124), app.topMenu().label);
        app.command(348);
        app.await("its page", () -> ChatCanvas.currentScreen == 48 && received(800, "/rooms/new/"));
        // Accepting the prompt with 348 must remove it from the canvas's private pendingPrompts
        // list.
        assertTrue(((java.util.Vector<?>) field(app.canvas, "pendingPrompts")).isEmpty(), "the prompt is done");
        app.closeTab();
    }

    @Test
    @Order(5)
    void anInvitationPlaysItsSound() throws Exception {
        // The clip is compared by identity with the one held before the invitation, so only a
        // newly started clip passes.
        Object before = field(app.canvas, "soundClip");
        Invitation lobby = app.server().invite(bob, alice, "lobby", 1);
        popup(51);
        MenuItem clip = (MenuItem) field(app.canvas, "soundClip");
        assertTrue(clip != null && clip != before, "a clip was started");
        app.await("the clip played to its end", clip::isFinished);
        app.command(214);
        // The popup is answered with soft key 214 only after the clip has finished, and that gives
        // answer 0.
        app.await("the answer", () -> lobby.answer == 0);
    }

    @Test
    @Order(6)
    void everyAlertOfTheFeedOpensItsPage() throws Exception {
        // Here alice is the one inviting, with no room. ChatTest.app is set before ChatTest.Bob
        // sends bob's INVITE_ANSWER, with field 34 set to 1 and field 21 set to the invitation's
        // id.
        Invitation asked = app.server().invite(alice, bob, null, 2);
        ChatTest.app = app;
        ChatTest.Bob.send(new gateway.Packet(gateway.Gateway.INVITE_ANSWER).put(34, 1).put(21, asked.id));
        app.await("bob's answer", () -> asked.answer == 1);
        app.command(191);
        app.choose(128);
        // Options ▸ 128 ▸ 324 opens the feed directly.
        app.choose(324);
        app.await("the feed", () -> ChatCanvas.currentScreen == 50 && alice.alertsOn);
        for (int i = 0; i < alice.alerts.size(); i++) {
            // the feed takes the alerts in on its own thread
            for (int k = 0; k < 100 && app.canvas.alertManager.selected != i; k++) {
                app.key(app.canvas.alertManager.selected < i ? App.DOWN : App.UP);
                Thread.sleep(app.canvas.alertManager.selected != i ? 50 : 0);
            }
            String link = app.canvas.alertManager.getLink();
            // The count before opening makes the wait require a new PAGE request for this link,
            // even when an earlier alert had the same link.
            long pages = pages(link);
            app.options();
            app.choose(73);
            app.await("the page of alert " + i, () -> ChatCanvas.currentScreen == 48 && pages(link) > pages);
            app.closeTab();
            app.toTab(50);
        }
    }

    /**
     * Counts PAGE packets whose field 1 contains the link, under the received list's lock.
     */
    private static long pages(String link) {
        synchronized (app.server().received) {
            return app.server().received.stream()
                    .filter(p -> p.type == gateway.Gateway.PAGE && p.getString(1).contains(link)).count();
        }
    }
}
