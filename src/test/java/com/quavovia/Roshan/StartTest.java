/*
 * Starts a fresh App for each test and logs alice in. It then waits until the contact list holds a
 * row of type 1 for bob, and checks that the server has exactly one session.
 */
package com.quavovia.Roshan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import unnamed.ContactEntry;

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
        // the rows the session queued are applied when the list is painted
        app.await("bob on alice's contact list", () -> {
            for (int i = 0; i < app.canvas.contactList.size(); i++) {
                ContactEntry row = app.canvas.contactList.getContact(i);
                if (row.type == 1 && "bob".equals(row.username)) {
                    return true;
                }
            }
            return false;
        });
        // A second session would mean the first start connected more than once.
        assertEquals(1, app.server().sessions.size());
    }
}
