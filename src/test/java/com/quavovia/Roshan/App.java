package com.quavovia.Roshan;

import javax.microedition.lcdui.TextBox;

import unnamed.MenuItem;

/** The program as a user runs it: the gateway stand-in on a free loopback port, then Main in the emulator. */
class App {
    static final int UP = -1, DOWN = -2, FIRE = -5;
    final int port;
    final Main main;
    final ChatCanvas canvas;

    App() throws Exception {
        port = gateway.Gateway.start(0);
        main = MicroEmu.start(Main.class);
        canvas = (ChatCanvas) MicroEmu.current(main);
        await("the welcome screen", () -> ChatCanvas.currentScreen == 49);
    }

    void stop() {
        gateway.Gateway.stop();
    }

    gateway.Gateway server() {
        return gateway.Gateway.instance;
    }

    void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        MicroEmu.await(what, condition);
        MicroEmu.flush(main);
    }

    void key(int code) throws InterruptedException {
        MicroEmu.key(main, code);
    }

    /** The soft key whose label is string id. */
    void command(int id) throws Exception {
        // soft keys are laid out by paint, which may still be on its way
        for (int i = 0;; i++) {
            try {
                MicroEmu.command(main, Strings.get(id));
                return;
            } catch (AssertionError e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /** The form screen is shown, its form built (paint builds it) and no wait dialog over it (it takes the keys). */
    boolean onForm(int screen) {
        return ChatCanvas.currentScreen == screen && canvas.currentForm != null && canvas.currentForm.screenId == screen
                && canvas.waitDialog == null;
    }

    /** The Options soft key (S191). */
    void options() throws Exception {
        command(191);
    }

    /** Closes the menus on top (Left pops, Cancel closes the last) back to the tab. */
    void closeMenus() throws Exception {
        while (topMenu() != null) {
            key(-3);
            if (canvas.menuStack.size() == 1) {
                command(29);
            }
        }
    }

    /** Options ▸ S76 closes the current tab; then Right to the contact list. */
    void closeTab() throws Exception {
        int tabs = canvas.chatStore.tabs.size();
        options();
        choose(76);
        await("the tab closed", () -> canvas.chatStore.tabs.size() < tabs);
        toTab(10);
    }

    /** Right key through the tabs to the one on screen. */
    void toTab(int screen) throws Exception {
        for (int i = 0; i < canvas.chatStore.tabs.size() && ChatCanvas.currentScreen != screen; i++) {
            key(-4);
        }
        if (ChatCanvas.currentScreen != screen) {
            throw new AssertionError("no tab on screen " + screen);
        }
    }

    /** Moves the form's focus to the field labelled with string id. */
    void focus(int id) throws Exception {
        for (int i = 0; i < 60; i++) {
            if (Strings.get(id).equals(canvas.currentForm.getLabel(canvas.currentForm.getSelectedIndex()))) {
                return;
            }
            key(i < 30 ? DOWN : UP);
        }
        throw new AssertionError("no field " + id + " on screen " + ChatCanvas.currentScreen);
    }

    /** Types text into the form field labelled with string id, through the phone's text box. */
    void type(int id, String text) throws Exception {
        focus(id);
        key(FIRE);
        enter(text);
    }

    /** Fills the open text box and confirms it. */
    void enter(String text) throws Exception {
        TextBox box = (TextBox) MicroEmu.current(main);
        box.setString(text);
        command(88);
    }

    /** The menu or popup on top. */
    MenuItem topMenu() {
        if (!canvas.modalStack.isEmpty()) {
            return (MenuItem) canvas.modalStack.lastElement();
        }
        return canvas.menuStack.isEmpty() ? null : (MenuItem) canvas.menuStack.lastElement();
    }

    /** Selects the entry labelled with string id in the menu on top. */
    void choose(int id) throws Exception {
        MenuItem menu = topMenu();
        for (int i = 0; i <= menu.getItemCount(); i++) {
            if (Strings.get(id).equals(menu.getLabel(menu.cursor))) {
                key(FIRE);
                return;
            }
            key(DOWN);
        }
        throw new AssertionError("no entry " + id + " in menu " + menu.getTitle());
    }

    /** First start: welcome, then the connection settings pointed at the stand-in (HTTP gateway). */
    void connect() throws Exception {
        command(88);
        await("the connection-type form", () -> onForm(54));
        focus(189);
        key(FIRE);
        await("the connection settings", () -> onForm(13));
        type(285, "127.0.0.1:" + port);
        focus(148);
        key(FIRE);
        focus(88);
        key(FIRE);
        await("the start menu", () -> onForm(43));
        focus(183);
        key(FIRE);
    }

    /** Logs in from the login form. */
    void login(String user, String password) throws Exception {
        await("the login form", () -> onForm(15));
        type(328, user);
        type(227, password);
        focus(183);
        key(FIRE);
    }

    /** First start through to the contact list. */
    void logIn(String user, String password) throws Exception {
        connect();
        login(user, password);
        await("the contact list", () -> ChatSession.online && ChatCanvas.currentScreen == 10);
    }

    /** OK on the notices a login may end with, if any come. */
    void dismissNotice() throws Exception {
        Thread.sleep(500);
        for (int i = 0; i < 5 && topMenu() != null; i++) {
            command(88);
        }
        await("the notices closed", () -> topMenu() == null);
    }

    /** From the connection-type form: the custom settings, socket type, pointed at the stand-in. */
    void socketSettings() throws Exception {
        await("the connection-type form", () -> onForm(54));
        focus(189);
        key(FIRE);
        await("the connection settings", () -> onForm(13));
        type(285, "127.0.0.1");
        type(233, String.valueOf(port));
        focus(306);
        key(FIRE);
        focus(88);
        key(FIRE);
    }

    /** How many times the stand-in has logged this user in. */
    long logins(String user) {
        synchronized (server().log) {
            return server().log.stream().filter(l -> l.startsWith("login " + user + " ")).count();
        }
    }

    /** The address of the last page the app asked the stand-in for. */
    String lastPage() {
        synchronized (server().received) {
            String url = null;
            for (gateway.Packet p : server().received) {
                if (p.type == gateway.Gateway.PAGE) {
                    url = p.getString(1);
                }
            }
            return url;
        }
    }
}
