/*
 * Stand-in for the messenger gateway server (see Gateway): the in-app pages (packet 800),
 * built from the gateway's data in the page form PageView.java's header describes.
 */
package gateway;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class Pages {
    /** Prefix of the app's own command links (ChatCanvas.handleCommandUrl), set by whoever knows it; null: none. */
    public static String appLink;
    private final Packet page;
    private int count;

    private Pages(int type, String title) {
        page = new Packet(type).put(1, title);
    }

    private Pages element(int kind, String text, String target, String name, String value) {
        int base = 100 + 10 * count++;
        page.put(base, kind).put(base + 1, text).put(base + 2, target).put(base + 3, name).put(base + 4, value);
        return this;
    }

    Pages text(String text) {
        return element(1, text, null, null, null);
    }

    Pages link(String text, String url) {
        return element(7, text, url, null, null);
    }

    /** A picture: src is a name under the image base URL the login reply gives. */
    Pages image(String alt, String src) {
        page.put(100 + 10 * count + 6, src);
        return element(5, alt, null, null, null);
    }

    private Packet done() {
        return page.put(2, count);
    }

    /** The page for request p (1 URL, 2 post body) of user me. */
    static Packet page(Gateway g, Account me, Packet p) {
        String url = p.getString(1);
        String path = url.replaceFirst("^[a-z]+://[^/]*", "");
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        Map<String, String> form = decode(p.getString(2));
        String[] parts = path.split("/");
        Pages pg;
        if (parts.length >= 3 && parts[1].equals("profile")) {
            Account who = g.account(parts[2]);
            pg = new Pages(p.type, parts[2]);
            if (who == null) {
                pg.text("No user " + parts[2]);
            } else {
                profile(pg, who);
                pg.link("Photos", "/photos/" + who.user + "/");
            }
        } else if (path.startsWith("/my/profile")) {
            if (form.containsKey("status")) {
                me.statusMessage = form.get("status");
            }
            pg = new Pages(p.type, me.user);
            profile(pg, me);
            pg.text("Mobile: " + me.mobile + (me.mobileVerified ? " (verified)" : ""));
            pg.element(2, "Status", null, "status", me.statusMessage);
            pg.element(3, "Save", "/my/profile/", null, null);
        } else if (parts.length >= 3 && parts[1].equals("photos")) {
            Account who = g.account(parts[2]);
            pg = new Pages(p.type, parts[2]);
            if (who == null || who.photos.isEmpty()) {
                pg.text("No photos");
            }
            for (String ref : who == null ? Collections.<String>emptySet() : who.photos.keySet()) {
                pg.element(8, ref, ref, null, "2");
            }
        } else if (path.startsWith("/sendFromPhoto/") || path.startsWith("/setDisplayFromPhotos")) {
            // the own album: picking a photo gives its reference back to the app (action "2")
            pg = new Pages(p.type, "Album");
            if (me.photos.isEmpty()) {
                pg.text("No photos");
            }
            for (String ref : me.photos.keySet()) {
                pg.element(8, ref, ref, null, "2");
            }
        } else if (path.equals("/scrapbook/")) {
            pg = new Pages(p.type, "Scrapbook");
            pg.text("Photos: " + me.photos.size());
            pg.element(8, "Upload a photo", "scrapbook", null, "3");
        } else if (path.startsWith("/my/settings/privacy/")) {
            // privacy flags (default, show status, show photos); the form posts back here
            String[] flags = me.privacy.split(" ");
            if (form.containsKey("status")) {
                flags[1] = form.get("status");
                flags[2] = form.get("photos");
                me.privacy = String.join(" ", flags);
            }
            pg = new Pages(p.type, "Privacy");
            pg.element(4, "Show my status", null, "status", flags[1]);
            pg.element(4, "Show my photos", null, "photos", flags[2]);
            pg.element(3, "Save", path, null, null);
        } else if (parts.length >= 4 && parts[1].equals("im") && parts[2].equals("setup")) {
            int type = Integer.parseInt(parts[3]);
            pg = new Pages(p.type, "IM " + type);
            if (form.containsKey("handle")) {
                me.imAccounts.put(type, form.get("handle"));
                g.deliver(me, new Packet(Gateway.IM_STATE).put(40, type).put(34, 1).put(35, 0));
                pg.text("Set up: " + form.get("handle"));
            } else {
                pg.text(me.imAccounts.containsKey(type) ? "Now: " + me.imAccounts.get(type) : "Not set up");
                pg.element(2, "Handle", null, "handle", me.imAccounts.get(type));
                int base = 100 + 10 * pg.count;
                pg.element(2, "Password", null, "password", null);
                pg.page.put(base + 9, 0x10000);
                pg.element(3, "Save", path, null, null);
            }
        } else if (parts.length >= 3 && parts[1].equals("room")) {
            Room r = g.rooms.get(parts[2].toLowerCase());
            pg = new Pages(p.type, parts[2]);
            if (r == null) {
                pg.text("No room " + parts[2]);
            } else {
                pg.text("Topic: " + r.topic);
                pg.text("Members: " + r.members.size());
                pg.text("Moderators: " + String.join(", ", r.moderators));
            }
        } else if (path.startsWith("/help/")) {
            pg = new Pages(p.type, "Help");
            pg.text("Alerts: " + me.alerts.size() + ", open invitations: "
                    + me.invitations.stream().filter(i -> i.answer == -1).count());
            if (appLink != null) {
                pg.link("Alerts", appLink + "focusTab(1)");
            }
        } else {
            pg = new Pages(p.type, path);
            pg.text(me.user + " asked for " + path);
            pg.link("My profile", "/my/profile/");
            pg.link("Scrapbook", "/scrapbook/");
            pg.element(8, "Open outside", "http://www.example.com/", null, "4");
        }
        return pg.done();
    }

    private static void profile(Pages pg, Account who) {
        pg.image(who.user, "/" + who.user);
        pg.text("Name: " + who.displayName);
        pg.text("Status: " + (who.online() ? who.statusMessage : ""));
        pg.text(who.visiblePresence() == 99 ? "Offline" : "Online");
    }

    private static Map<String, String> decode(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return form;
    }
}
