package com.quavovia.Roshan;

import java.util.*;

/** Scheduled on ChatSession.reconnectTimer after a lost connection: logs in again. */
public class SessionTask extends java.util.TimerTask {
    private ChatSession session;

    public SessionTask(ChatSession session) {
        this.session = session;
    }

    public void run() {
        session.reconnect();
    }
}
