package com.quavovia.Roshan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import unnamed.Contact3;

class StartTest {
    private App app;

    @AfterEach
    void stop() {
        app.stop();
    }

    @Test
    void firstStartConnectsLogsInAndShowsTheContactList() throws Exception {
        app = new App();
        app.logIn("alice", "wonderland");
        boolean bob = false;
        for (int i = 0; i < app.canvas.aboutDialog.size(); i++) {
            Contact3 row = app.canvas.aboutDialog.getContact(i);
            bob |= row.type == 1 && "bob".equals(row.username);
        }
        assertTrue(bob, "bob is on alice's contact list");
        assertEquals(1, app.server().sessions.size());
    }
}
