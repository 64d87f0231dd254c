/* Stand-in for the messenger gateway server (see Gateway): one client session. */
package gateway;

import java.io.*;

public class Session {
    public final String id;
    /** The logged-in account, or null before login. */
    public Account account;
    /** Socket sessions: where packets go at once; null for HTTP sessions (they poll). */
    DataOutputStream out;
    public final String transport;
    long lastSeen = System.currentTimeMillis();

    Session(String id, String transport) {
        this.id = id;
        this.transport = transport;
    }
}
