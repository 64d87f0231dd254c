package com.quavovia.Roshan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import gateway.Packet;
import unnamed.MenuItem;

/** Conversations (jobs.md §5 C), as alice; bob talks to her through the stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatTest {
    static App app;

    @BeforeAll
    static void start() throws Exception {
        app = new App();
        app.logIn("alice", "wonderland");
        Thread.sleep(300);
        if (app.topMenu() != null) {
            app.command(88); // a post-login notice
        }
    }

    @AfterAll
    static void stop() {
        app.stop();
    }

    static MenuItem chat() {
        return app.canvas.chatStore.getChat(app.canvas.chatStore.currentIndex);
    }


    static Packet lastReceived(int type) {
        synchronized (app.server().received) {
            for (int i = app.server().received.size() - 1; i >= 0; i--) {
                if (app.server().received.get(i).type == type) {
                    return app.server().received.get(i);
                }
            }
        }
        return null;
    }

    /** Opens the message box with Write, types text and sends it with OK. */
    static void write(String text) throws Exception {
        app.command(342);
        TextBox box = (TextBox) MicroEmu.current(app.main);
        box.setString(text);
        app.command(281);
    }

    static unnamed.Contact3 bobRow() {
        for (int i = 0; i < app.canvas.aboutDialog.size(); i++) {
            unnamed.Contact3 row = app.canvas.aboutDialog.getContact(i);
            if (row.type == 1 && "bob".equals(row.username)) {
                return row;
            }
        }
        return null;
    }

    /** Opens the chat with bob from the contact list (his row, then S237 in his menu). */
    static void openChatWithBob() throws Exception {
        app.await("bob's row", () -> app.canvas.aboutDialog.size() > 1);
        for (int i = 0; i < 10 && !"bob".equals(app.canvas.aboutDialog.getContact(
                app.canvas.aboutDialog.getSelectedIndex()).username); i++) {
            app.key(App.DOWN);
        }
        app.key(App.FIRE);
        app.choose(237);
        assertEquals(6, ChatCanvas.retryCount);
        assertEquals("bob", chat().getUserName());
    }

    @Test
    @Order(1)
    void writeAndSendAMessageThenReceiveBobsAnswer() throws Exception {
        Bob.send(null);
        app.await("bob online", () -> bobRow() != null && bobRow().presence == 1);
        openChatWithBob();
        write("hello bob");
        assertEquals(6, ChatCanvas.retryCount);
        assertTrue(lines().contains("alice: hello bob"));
        app.await("the message at bob's", () -> Bob.got(610, 43, "hello bob") != null);

        Bob.says("alice", "hi alice");
        app.await("bob's answer in the chat", () -> lines().contains("bob: hi alice"));
        assertEquals(6, ChatCanvas.retryCount);
    }

    /** The chat's lines, "sender: text" each on its own line (the view keeps them private). */
    static String lines(MenuItem chat) throws Exception {
        java.lang.reflect.Field f = MenuItem.class.getDeclaredField("chatLines");
        f.setAccessible(true);
        StringBuilder all = new StringBuilder();
        for (Object line : ((java.util.Vector<?>) f.get(chat)).toArray()) {
            all.append(field(line, "sender")).append(": ").append(field(line, "text")).append('\n');
        }
        return all.toString();
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String lines() {
        try {
            return lines(chat());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** bob, logged in on the stand-in's socket transport. */
    static final class Bob {
        static Socket socket;
        static DataOutputStream out;
        static int seq = 1;
        static final java.util.List<Packet> received = new java.util.concurrent.CopyOnWriteArrayList<>();

        /** The last packet of this type bob got whose key holds value. */
        static Packet got(int type, int key, String value) {
            Packet found = null;
            for (Packet p : received) {
                if (p.type == type && value.equals(p.getString(key))) {
                    found = p;
                }
            }
            return found;
        }

        static synchronized void send(Packet p) throws Exception {
            if (socket == null) {
                socket = new Socket("127.0.0.1", app.port);
                out = new DataOutputStream(socket.getOutputStream());
                DataInputStream in = new DataInputStream(socket.getInputStream());
                new Packet(1).put(1, "bob").put(2, "builder").put(3, 1).put(-1, seq++).writeFramed(out);
                out.flush();
                for (Packet r = Packet.readFramed(in); r.type != 1; r = Packet.readFramed(in)) {
                    // pushes before the login reply
                }
                Thread reader = new Thread(() -> {
                    try {
                        for (Packet r = Packet.readFramed(in); r != null; r = Packet.readFramed(in)) {
                            received.add(r);
                        }
                    } catch (Exception e) {
                        // closed
                    }
                });
                reader.setDaemon(true);
                reader.start();
            }
            if (p == null) {
                return;
            }
            p.put(-1, seq++).writeFramed(out);
            out.flush();
        }

        static void says(String to, String text) throws Exception {
            send(new Packet(600).put(40, 1).put(41, to).put(42, -1).put(43, text).put(45, 1).put(46, -1));
        }
    }
}
