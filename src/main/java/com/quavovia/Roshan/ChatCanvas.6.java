/*
 * Builds the option menus this canvas shows, each as a MenuItem tree whose labels come from
 * Strings.get by number. Most builders pick an entry style of 1 when ChatSession.online is true
 * and 2 otherwise, add fixed entries, and may call fillSettings and then appendItems to add the
 * entries held in one of the instance vectors. Every builder packs its result before returning it.
 * Five static flags and five partner flags decide which entries the alerts, options and status
 * menus carry, and authStage picks which pair buildStatusMenu reads. Each call creates a new
 * MenuItem, so a change in online state or in the flags shows only in menus built afterwards.
 */
package com.quavovia.Roshan;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;

import multime.FakeDisplay;
import multime.misc.PublicKeys;

import unnamed.ChatStore;
import unnamed.Contact3;
import unnamed.ContactList2;
import unnamed.MenuItem;
import unnamed.SettingsStore;

/**
 * Implements CommandListener, Runnable and PublicKeys; the fields below hold the lists and flags
 * that the menu builders read, and the static ones are shared by every instance.
 */
public final class ChatCanvas extends Canvas implements CommandListener, Runnable,
        PublicKeys {

    /**
     * Settings read by the builders: string key 1 gives the main list title and string key 6 feeds
     * the history menu. Integer keys 5, 8 and 7 give the three toggles of the account info menu,
     * where a stored 1 picks label 223 and any other value picks 221.
     */
    public static SettingsStore configStore;

    private static String[] labels;

    private Vector audioTypes;

    public Vector contacts;

    public static SettingsStore activeConfig;

    public Vector chatList;

    public ContactList2 session;

    public ChatStore chatStore;

    public Vector contactList;

    public Vector chatEntries;

    /**
     * First of five static flags, with connected3, expanded, hasCloseItem and hasExitItem in that
     * order. Each one adds its own entry to the alerts menu, carrying codes 85 to 89 respectively,
     * and makes the last status menu entry enabled when authStage holds its code.
     */
    public static boolean hasCallAlert;

    public boolean hasUpdate;

    /**
     * Appended to the page menu only when the selected item has a kind other than 2 or 3 and has
     * category 1; kind 2 uses albumEntries and kind 3 uses filterList instead.
     */
    public Vector groupList2;

    public Vector contactList3;

    public Vector accountEntries;

    public Vector albumEntries;

    public Vector filterList;

    /**
     * Together with autoLogin, alertVisible, connected4 and infoVisible, this gates the page
     * menu's category entries: the five flags admit categories 4, 6, 8, 5 and 7 respectively,
     * while category 1 always passes.
     */
    public boolean bannerVisible;

    public boolean autoLogin;

    public boolean alertVisible;

    /**
     * Selects the case in buildStatusMenu. Only 85 to 89 are handled, the same codes
     * buildAlertsMenu gives its per-flag entries. Any other value leaves label 296, action 0, the
     * setting shown as label 221 and the last entry in style 2.
     */
    public int authStage;

    public Form form;

    public FakeDisplay display;

    public static String appVersion;

    public static int commandId;

    public static boolean active;

    public static int pageIndex;

    public boolean connected4;

    public boolean infoVisible;

    public static boolean hasExtraMenu;

    public static int lineHeight;

    /**
     * First of the five partner flags, with busy2, hasExtraMenu, confirmed and active, matched in
     * order to hasCallAlert, connected3, expanded, hasCloseItem and hasExitItem. Any partner being
     * set turns the alerts header from label 294 into 295, and the matching partner turns the
     * status action label from 296 into 297.
     */
    public static boolean connected2;

    public static boolean connected3;

    public static boolean confirmed;

    public static boolean hasCloseItem;

    public static boolean hasExitItem;

    public static boolean busy2;

    public static int keyCode;

    public int columnCount;

    public static String authToken;

    public static boolean expanded;

    /**
     * Static, so the only state it reads is ChatSession.online; all five entries under title 235
     * share the same style.
     */
    private static MenuItem buildSettingsMenu2() {
        byte style = ChatSession.online ? (byte) 1 : (byte) 2;
        MenuItem menuObj = new MenuItem(62,
                Strings
                .get(235), false);

        menuObj.addItem(-1, Strings
                .get(239), style, null, -1, false, null);
        menuObj.addItem(-1, Strings
                .get(211), style, null, -1, false, null);
        menuObj.addItem(-1, Strings
                .get(43), style, null, -1, false, null);
        menuObj.addItem(-1, Strings
                .get(237), style, null, -1, false, null);
        menuObj.addItem(-1, Strings
                .get(187), style, null, -1, false, null);
        menuObj.pack();
        return menuObj;
    }

    /**
     * Static like the settings builder. Its eight entries under title 190 all use the online
     * style; the third, fourth and last pass true where the others pass false.
     */
    private static MenuItem buildAccountMenu2() {
        byte style = ChatSession.online ? (byte) 1 : (byte) 2;
        MenuItem menu = new MenuItem(62,
                Strings
                .get(190), false);

        menu.addItem(-1, Strings
                .get(210), style, null, -1, false, null);
        menu.addItem(-1, Strings
                .get(374), style, null, -1, false, null);
        menu.addItem(-1, Strings
                .get(287), style, null, -1, true, null);
        menu.addItem(-1, Strings
                .get(55), style, null, -1, true, null);
        menu.addItem(-1, Strings
                .get(371), style, null, -1, false, null);
        menu.addItem(-1, Strings
                .get(209), style, null, -1, false, null);
        menu.addItem(-1, Strings
                .get(54), style, null, -1, false, null);
        menu.addItem(-1, Strings
                .get(92), style, null, -1, true, null);
        menu.pack();
        return menu;
    }

    /**
     * Unlike the other list menus, its title comes from configStore string key 1 rather than from
     * Strings. fillSettings runs on the menu before appendItems receives it, and the MenuItem
     * returned by appendItems, not the original, is the one packed and returned.
     */
    private MenuItem buildMainListMenu() {
        byte style;
        if (ChatSession.online) {
            style = 1;
        } else {
            style = 2;
        }

        MenuItem menu = new MenuItem(51, configStore
                .getString(((short) 1)), false);

        menu.addItem(-1, Strings
                .get(323), style, null, -1, false, null);
        menu.addItem(-1, Strings
                .get(287), style, null, -1, true, null);
        menu.addItem(-1, Strings
                .get(210), style, null, -1, false, null, true);
        fillSettings(menu, true);

        MenuItem result = appendItems(menu, this.chatList);
        result.pack();
        return result;
    }

    /**
     * Same shape as the main list menu: one fixed entry, then fillSettings, then the chatEntries
     * vector through appendItems.
     */
    private MenuItem buildChatMenu() {
        byte style;
        if (ChatSession.online) {
            style = 1;
        } else {
            style = 2;
        }

        MenuItem menu = new MenuItem(62, Strings
                .get(220), false);

        menu.addItem(-1, Strings
                .get(332), style, null, -1, false, null, true);
        fillSettings(menu, true);

        MenuItem result = appendItems(menu, this.chatEntries);
        result.pack();
        return result;
    }

    /**
     * Same shape again, with two fixed entries under id 39; contactList is the vector passed to
     * appendItems.
     */
    private MenuItem buildFriendsMenu() {
        byte style;
        if (ChatSession.online) {
            style = 1;
        } else {
            style = 2;
        }

        MenuItem menu = new MenuItem(39, Strings
                .get(110), false);

        menu.addItem(-1, Strings
                .get(225), style, null, -1, false, null);
        menu.addItem(-1, Strings
                .get(79), style, null, -1, false, null, true);
        fillSettings(menu, true);

        MenuItem result = appendItems(menu, this.contactList);
        result.pack();
        return result;
    }

    private static MenuItem buildOptionsMenu2() {
        byte style;
        if (ChatSession.online) {
            style = 1;
        } else {
            style = 2;
        }

        MenuItem menu = new MenuItem(62, Strings
                .get(12), false);

        menu.addItem(-1, Strings
                .get(40), style, null, -1, false, null);
        menu.addItem(-1, Strings
                .get(39), style, null, -1, false, null);
        menu.addItem(-1, Strings
                .get(15), style, null, -1, false, null);

        // Entry 372 is added only when at least one of the five alert flags and at least one of
        // the five partner flags are set. For example, hasCallAlert with active qualifies, but
        // hasCallAlert alone does not.
        if ((hasCallAlert || connected3 || expanded ||
                hasCloseItem || hasExitItem) && (connected2 ||
                busy2 || hasExtraMenu || confirmed || active)) {
            menu.addItem(-1, Strings
                    .get(372), style, null, -1, false, null);
        }

        menu.pack();
        return menu;
    }

    /**
     * Lists one entry for each alert flag that is set, preceded by a header and followed by a
     * closing entry. When no flag is set, it returns the menu from buildMainMenu instead.
     */
    private MenuItem buildAlertsMenu() {
        MenuItem menu = new MenuItem(27, Strings
                .get(188), false);
        // The header appears only if some alert flag is set. It reads 294 when every partner flag
        // is clear and 295 as soon as one partner is set.
        if (hasCallAlert || connected3 || expanded ||
                hasCloseItem || hasExitItem) {
            if (!connected2 && !busy2 && !hasExtraMenu && !confirmed &&
                    !active) {
                menu.addItem(-1, Strings
                        .get(294), ((byte) 1), null, -1, false, null);
            } else {
                menu.addItem(-1, Strings
                        .get(295), ((byte) 1), null, -1, false, null);
            }
        }

        // Each flag adds its own entry carrying a code from 85 to 89. These codes are the
        // authStage values that buildStatusMenu handles.
        if (hasCallAlert) {
            menu.addItem(-1, Strings.get(206), ((byte) 1), null,
                    85, true, null);
        }

        if (connected3) {
            menu.addItem(-1, Strings.get(344), ((byte) 1), null,
                    86, true, null);
        }

        if (expanded) {
            menu.addItem(-1, Strings.get(141), ((byte) 1), null,
                    87, true, null);
        }

        if (hasCloseItem) {
            menu.addItem(-1, Strings.get(18), ((byte) 1), null,
                    88, true, null);
        }

        if (hasExitItem) {
            menu.addItem(-1, Strings.get(363), ((byte) 1), null,
                    89, true, null);
        }

        // Reaching the else branch means no flag is set, because every set flag adds an entry
        // above.
        if (menu.items.size() > 0) {
            // Closing entry 14 is added unless all five flags are set. With only connected3 true,
            // the menu holds header 294, entry 344 with code 86, and entry 14.
            if (!(hasCallAlert) || !(connected3) ||
                    !(expanded) || !(hasCloseItem) ||
                    !(hasExitItem)) {
                menu.addItem(-1, Strings.get(14), ((byte) 1), null,
                        -1, true, null);
            }
        } else {
            // The menu built above is discarded, and the one built by buildMainMenu with label 14
            // is packed and returned instead.
            menu = buildMainMenu(false, Strings
                    .get(14));
        }

        menu.pack();
        return menu;
    }

    /**
     * Has three shapes. With both booleans false, it gives action entries plus settings and the
     * contactList3 entries. With withDetails, it gives action and detail entries. With
     * detailsOnly, it gives detail entries alone.
     */
    private MenuItem buildItemMenu(Contact3 contact, boolean withDetails, boolean detailsOnly) {
        byte style;
        // Title falls back in order: the nickname if not empty, then the username if not empty,
        // then label 191. A contact with an empty nickname and username "ab" gets the title "ab".
        String title = Strings
                .isEmpty(contact.nickname) ? !Strings
                .isEmpty(contact.username) ?
                contact.username :
                Strings
                        .get(191) :
                contact.nickname;

        MenuItem menu = new MenuItem(1, title, false);

        if (ChatSession.online) {
            style = 1;
        } else {
            style = 2;
        }

        if (!detailsOnly) {
            // For type 99 with no username, entry 237 is always disabled (style 2) whatever the
            // online state. With a username, label 271 replaces it.
            if (contact.type == 99) {
                if (contact.username == null) {
                    menu.addItem(-1, Strings
                            .get(237), (byte) 2, null, -1, false, null);
                } else {
                    menu.addItem(-1, Strings
                            .get(271), style, null, -1, false, null);
                }
            } else {
                menu.addItem(-1, Strings
                        .get(237), style, null, -1, false, null);
            }

            menu.addItem(-1, Strings
                    .get(41), style, null, -1, false, null);
            menu.addItem(-1, Strings
                    .get(299), style, null, -1, false, null);
            // Entry 333 needs a username, like the first four detail entries below.
            if (contact.username != null) {
                menu.addItem(-1, Strings
                        .get(333), style, null,
                        -1, false, null);
            }
        }

        // The detail entries tied to the username come first. The last three entries (205, 107,
        // 96) are added even when the username is null.
        if (withDetails || detailsOnly) {
            if (contact.username != null) {
                menu.addItem(-1, Strings
                        .get(133), style, null, -1,
                        false, null);
                menu.addItem(-1, Strings
                        .get(185), style, null, -1, false,
                        null);
                menu.addItem(-1, Strings
                        .get(38), style, null,
                        -1, false, null);
                // Type 99 contacts never get entry 110.
                if (contact.type != 99) {
                    menu.addItem(-1, Strings
                            .get(110), style, null, -1,
                            false, null);
                }

                menu.addItem(-1, Strings
                        .get(334), style, null,
                        -1, false, null);
            }

            menu.addItem(-1, Strings
                    .get(205), style, null, -1,
                    true, null);
            menu.addItem(-1, Strings
                    .get(107), style, null, -1, false,
                    null);
            menu.addItem(-1, Strings
                    .get(96), style, null, -1, false,
                    null);
        } else {
            // Returns here, so the detail entries above and the final pack are skipped. The packed
            // result of appendItems with contactList3 is returned instead.
            menu.addItem(-1, Strings.get(204), style, null,
                    -1, true, null, true);
            fillSettings(menu, true);

            MenuItem result = appendItems(menu, this.contactList3);
            menu = result;
            menu.pack();
            return menu;
        }

        menu.pack();
        return menu;
    }

    /**
     * Builds the status menu for the alert whose code is in authStage. Each case sets whether the
     * alert flag is on, whether its stored setting equals 1, the action code, and whether the
     * partner flag swaps the action label.
     */
    public final MenuItem buildStatusMenu() {
        boolean hasSetting = false;
        String actionLabel = Strings
                .get(296);
        boolean available = false;
        byte action = 0;
        // Mapping per code: 85 uses hasCallAlert, setting 4, connected2, action 2. 86 uses
        // connected3, setting 5, busy2, action 4. 87 uses expanded, setting 3, hasExtraMenu,
        // action 6. 88 uses hasCloseItem, setting 7, confirmed, action 3. 89 uses hasExitItem,
        // setting 21, active, action 7.
        if (authStage == 85) {
            if (hasCallAlert) {
                available = true;
            } else {
                available = false;
            }

            if (this.loadIntSetting(4) == 1) {
                hasSetting = true;
            } else {
                hasSetting = false;
            }

            if (connected2) {
                actionLabel = Strings
                        .get(297);
            }

            action = 2;
        } else if (authStage == 86) {
            if (connected3) {
                available = true;
            } else {
                available = false;
            }

            if (this.loadIntSetting(5) == 1) {
                hasSetting = true;
            } else {
                hasSetting = false;
            }

            if (busy2) {
                actionLabel = Strings
                        .get(297);
            }

            action = 4;
        } else if (authStage == 87) {
            if (expanded) {
                available = true;
            } else {
                available = false;
            }

            if (this.loadIntSetting(3) == 1) {
                hasSetting = true;
            } else {
                hasSetting = false;
            }

            if (hasExtraMenu) {
                actionLabel = Strings
                        .get(297);
            }

            action = 6;
        } else if (authStage == 88) {
            if (hasCloseItem) {
                available = true;
            } else {
                available = false;
            }

            if (this.loadIntSetting(7) == 1) {
                hasSetting = true;
            } else {
                hasSetting = false;
            }

            if (confirmed) {
                actionLabel = Strings
                        .get(297);
            }

            action = 3;
        } else if (authStage == 89) {
            if (hasExitItem) {
                available = true;
            } else {
                available = false;
            }

            if (this.loadIntSetting(21) == 1) {
                hasSetting = true;
            } else {
                hasSetting = false;
            }

            if (active) {
                actionLabel = Strings
                        .get(297);
            }

            action = 7;
        }

        // The title comes from getStatusLabel. The first entry carries the chosen action code, so
        // for authStage 88 it carries 3.
        MenuItem menu = new MenuItem(24, this.getStatusLabel(),
                false);
        menu.addItem(-1, actionLabel, ((byte) 1), null, ((int) action), false, null);
        menu.addItem(-1, Strings
                .get(108), ((byte) 1), null, -1, false,
                null, true);

        String settingLabel = Strings
                .get(27);
        // A stored setting of 1 shows label 223; anything else shows 221, the same convention the
        // account info and history menus use.
        String settingValue = !hasSetting ? Strings
                .get(221) :
                Strings
                        .get(223);

        menu.addItem(-1, settingLabel, ((byte) 1), settingValue, -1, false, null);
        // The last entry is enabled only when the alert flag of the current case is set; the
        // online state plays no part in this menu.
        menu.addItem(-1, Strings
                .get(255), !available ? ((byte) 2) :
                ((byte) 1), null, -1, false, null);
        menu.pack();
        return menu;
    }

    /**
     * Builds the menu for the item selected in chatStore. The item's kind picks the subtitle and
     * entries, its category gates some of them, and the kind also picks which vector appendItems
     * receives.
     */
    private MenuItem buildPageMenu() {
        Vector entries = null;
        MenuItem current = this.chatStore.getItem(this.chatStore.selected);
        MenuItem menu = new MenuItem(29, Strings
                .get(191), false);

        menu.addItem(-1, Strings
                .get(342), ((byte) 1), null, -1, false, null,
                true);
        // Kind 3 goes to the else branch at the end, kind 2 to the first inner branch, and every
        // other kind to the second inner branch.
        if (current.getKind() != 3) {
            if (current.getKind() == 2) {
                menu.setSubtitle(Strings.get(135));
                if (current.getCategory() == 1) {
                    menu.addItem(-1, Strings
                            .get(330), ((byte) 1),
                            null, 102, true, "*");
                }

                // The same gate appears in the other branch. Category 1 always passes, while
                // categories 4, 6, 8, 5 and 7 pass only when bannerVisible, autoLogin,
                // alertVisible, connected4 or infoVisible is true. A category-5 item with
                // connected4 false gets none of these three entries.
                if ((current.getCategory() == 1) || ((current.getCategory() ==
                        4) && (this.bannerVisible)) || ((current
                        .getCategory() == 6) && (this.autoLogin)) || (
                        (current.getCategory() == 8) && (this.alertVisible)) ||
                        ((current.getCategory() ==
                                5) && (this.connected4)) ||
                        ((current.getCategory() ==
                                7) && (this.infoVisible))) {
                    // This entry carries the item's category as its code rather than a fixed
                    // number.
                    menu.addItem(-1, Strings
                            .get(16), ((byte) 1), null, current
                            .getCategory(), true, null);
                    menu.addItem(-1, Strings
                            .get(237), ((byte) 1), null,
                            101, true, null);
                    menu.addItem(-1, Strings
                            .get(157), ((byte) 1), null,
                            103, true, null);
                }

                menu.addItem(-1, Strings.get(292), ((byte) 1), null,
                        -1, true, null);
                if (current.getCategory() == 1) {
                    menu.addItem(-1, Strings
                            .get(133), ((byte) 1), null,
                            100, true, null);
                    menu.addItem(-1, Strings
                            .get(32), ((byte) 1), null,
                            105, true, null);
                    menu.addItem(-1, Strings
                            .get(259), ((byte) 1), null,
                            -1, false, null);
                    menu.addItem(-1, Strings
                            .get(45), ((byte) 1), null,
                            106, true, null, true);
                }

                // Kind 2 always appends albumEntries, whatever the category.
                entries = this.albumEntries;
            } else {
                menu.setSubtitle(Strings.get(237));
                if (current.getCategory() == 1) {
                    menu.addItem(-1, Strings
                            .get(329), ((byte) 1),
                            null, -1, false, null);
                }

                if ((current.getCategory() == 1) || ((current.getCategory() ==
                        4) && (this.bannerVisible)) || ((current
                        .getCategory() == 6) && (this.autoLogin)) || (
                        (current.getCategory() == 8) && (this.alertVisible)) ||
                        ((current.getCategory() ==
                                5) && (this.connected4)) ||
                        ((current.getCategory() ==
                                7) && (this.infoVisible))) {
                    menu.addItem(-1, Strings
                            .get(16), ((byte) 1), null, current
                            .getCategory(), true, null);
                }

                if (current.getCategory() == 1) {
                    menu.addItem(-1, Strings
                            .get(292), ((byte) 1), null,
                            -1, true, null);
                } else {
                    menu.addItem(-1, Strings
                            .get(292), ((byte) 1), null,
                            -1, true, null, true);
                }

                if (current.getCategory() == 1) {
                    menu.addItem(-1, Strings
                            .get(133), ((byte) 1), null, 100, false,
                            null);
                    menu.addItem(-1, Strings
                            .get(32), ((byte) 1), null, -1, false, null);
                    menu.addItem(-1, Strings
                            .get(45), ((byte) 1), null, -1, false, null, true);
                    // Only category 1 sets entries here. For other categories of this kind,
                    // entries stays null, and that null is what appendItems receives.
                    entries = this.groupList2;
                }
            }
        } else {
            // Kind 3 uses the item's own name as the subtitle and always shows the full entry set
            // with codes 100 to 106. filterList is appended.
            menu.setSubtitle(current.name);
            menu.addItem(-1, Strings
                    .get(330), ((byte) 1), null,
                    102, true, "*");
            menu.addItem(-1, Strings
                    .get(237), ((byte) 1), null,
                    101, true, null);
            menu.addItem(-1, Strings
                    .get(157), ((byte) 1), null,
                    103, true, null);
            menu.addItem(-1, Strings
                    .get(133), ((byte) 1), null, 100, true,
                    null);
            menu.addItem(-1, Strings
                    .get(171), ((byte) 1), null, 104, true, null);
            menu.addItem(-1, Strings
                    .get(32), ((byte) 1), null,
                    105, true, null);
            menu.addItem(-1, Strings
                    .get(259), ((byte) 1), null,
                    -1, false, null);
            menu.addItem(-1, Strings
                    .get(45), ((byte) 1), null, 106, true, null);
            menu.addItem(-1, Strings
                    .get(358), ((byte) 1), null, -1, false, null);
            menu.addItem(-1, Strings
                    .get(267), ((byte) 1), null, -1, false, null, true);
            entries = this.filterList;
        }

        // The closing entries are shared by all kinds, except that entry 270 appears only for kind
        // 3.
        menu.addItem(-1, Strings
                .get(9), ((byte) 1), null, -1,
                true, "#");
        if (current.getKind() == 3) {
            menu.addItem(-1, Strings
                    .get(270), ((byte) 1), null, -1, false,
                    null);
        }

        menu.addItem(-1, Strings
                .get(194), ((byte) 1), null, -1, false, null, true);
        menu.addItem(-1, Strings
                .get(373), ((byte) 1), null, -1, true,
                null);
        menu.addItem(-1, Strings
                .get(75), ((byte) 1), null, -1, false, null);

        // current is reused to hold the MenuItem that appendItems returns; the selected item is
        // not needed after this point.
        current = appendItems(menu, entries);
        current.pack();
        return current;
    }

    /**
     * Leaves the static commandId equal to mode. The title depends on mode: 26 gives label 326, 55
     * gives label 55, and any other value gives 292.
     */
    private static MenuItem buildVerifyMenu(int mode) {
        commandId = 55;
        MenuItem menu = mode != 26 ?
                (mode != 55 ?
                        new MenuItem(28,
                                Strings
                                        .get(292), false) :
                        new MenuItem(28, Strings
                                .get(55), false)) :
                new MenuItem(28, Strings
                        .get(326), false);

        commandId = mode;
        // The styles here depend on Strings.isOptionAvailable and Strings.isAltOptionAvailable
        // rather than on the online state. Each check disables only its own entry.
        boolean available = Strings
                .isOptionAvailable();
        byte style = 1;
        if (!available) {
            style = 2;
        }

        menu.addItem(-1, Strings
                .get(130), style, null, -1, false, null);
        menu.addItem(-1, Strings
                .get(129), Strings.isAltOptionAvailable() ?
                ((byte) 1) :
                ((byte) 2), null, -1, false, null);
        // Mode 26 gets only the two checked entries; entry 131 is left out.
        if (mode != 26) {
            menu.addItem(-1, Strings
                    .get(131), ((byte) 1), null, -1, false,
                    null);
        }

        menu.pack();
        return menu;
    }

    /**
     * Static builder showing three stored toggles and a final entry, all in the online style.
     */
    private static MenuItem buildAccountInfoMenu() {
        int style;
        if (ChatSession.online) {
            style = 1;
        } else {
            style = 2;
        }

        MenuItem menu = new MenuItem(62, Strings
                .get(183), false);

        String label = Strings
                .get(27);
        // Each toggle shows label 223 only when its configStore integer equals 1. Keys 5, 8 and 7
        // feed labels 27, 252 and 184 respectively.
        String value = configStore.getInteger(((short) 5))
                .intValue() != 1 ?
                Strings
                        .get(221) :
                Strings
                        .get(223);

        menu.addItem(-1, label, ((byte) style), value, -1, false, null);

        String label2 = Strings.get(252);

        String value2 = configStore.getInteger(((short) 8))
                .intValue() != 1 ?
                Strings
                        .get(221) :
                Strings
                        .get(223);

        menu.addItem(-1, label2, ((byte) style), value2, -1, false, null);

        String label3 = Strings.get(184);

        String value3 = configStore.getInteger(((short) 7))
                .intValue() != 1 ?
                Strings
                        .get(221) :
                Strings
                        .get(223);

        menu.addItem(-1, label3, ((byte) style), value3, -1, false, null);
        menu.addItem(-1, Strings
                .get(59), ((byte) style), null, -1, false, null);
        menu.pack();
        return menu;
    }

    /**
     * All four entries follow the online style. Only the third entry's label depends on state.
     */
    private MenuItem buildSecurityMenu() {
        byte style;
        if (ChatSession.online) {
            style = 1;
        } else {
            style = 2;
        }

        MenuItem menu = new MenuItem(62, Strings
                .get(128), false);

        menu.addItem(-1, Strings
                .get(12), ((byte) style), null, -1, true, null);
        menu.addItem(-1, Strings
                .get(90), ((byte) style), null, -1, false, null);

        // session.enabled true shows label 359, false shows 360; session must be set before this
        // runs, since it is read without a check.
        String label = !this.session.enabled ? Strings
                .get(360) :
                Strings
                        .get(359);

        menu.addItem(-1, label, ((byte) style), null, -1, false, null);
        menu.addItem(-1, Strings
                .get(324), ((byte) style), null, -1, false, null);
        menu.pack();
        return menu;
    }

    private MenuItem buildHistoryMenu() {
        int style;
        if (ChatSession.online) {
            style = 1;
        } else {
            style = 2;
        }

        MenuItem menu = new MenuItem(54, Strings
                .get(288), false);

        // Only the first entry and entry 71 follow the online state; the other entries are always
        // style 1.
        menu.addItem(-1, Strings
                .get(235), ((byte) style), null, -1, true, null);
        menu.addItem(-1, Strings
                .get(183), ((byte) 1), null, -1, true, null);
        menu.addItem(-1, Strings
                .get(151), ((byte) 1), null, -1, true, null);

        String label = Strings
                .get(302);

        // Setting 2 equal to 1 shows label 223, otherwise 221, matching the other toggles.
        String value = this.loadIntSetting(2) == 1 ?
                Strings
                        .get(223) :
                Strings
                        .get(221);

        menu.addItem(-1, label, ((byte) 1), value, -1, false, null);
        // The entry after this one shows setting 6 from index lastIndexOf('-') + 1. With no dash
        // that index is 0, so the whole string shows; "ab-cd" shows "cd".
        menu.addItem(-1, Strings
                .get(57), ((byte) 1), null, -1, false, null);
        // shows the part of setting 6 after its last '-'
        menu.addItem(-1, Strings
                .get(172), ((byte) 1), configStore
                .getString(((short) 6))
                .substring(configStore
                        .getString(((short) 6))
                        .lastIndexOf('-') + 1), -1, true, null);
        menu.addItem(-1, Strings
                .get(71), ((byte) style), null, -1, false, null);
        menu.addItem(-1, Strings
                .get(48), ((byte) 1), null, -1, true, null);

        // accountEntries goes to appendItems without a fillSettings call, unlike the list menus.
        MenuItem result = appendItems(menu, this.accountEntries);
        result.pack();
        return result;
    }

    /**
     * Uses the contact's title field directly, with no fallback as in buildItemMenu.
     */
    private MenuItem buildDetailMenu(Contact3 contact) {
        byte style;
        if (ChatSession.online) {
            style = 1;
        } else {
            style = 2;
        }

        MenuItem menu = new MenuItem(2, contact.title, false);

        // A checked contact shows label 123, otherwise 77. This first entry is always style 1,
        // even offline, while the next two follow the online style.
        String label = contact.checked ?
                Strings
                        .get(123) :
                Strings
                        .get(77);

        menu.addItem(-1, label, ((byte) 1), null, -1, false, null);
        menu.addItem(-1, Strings
                .get(139), ((byte) style), null, -1, false, null);
        menu.addItem(-1, Strings
                .get(136), ((byte) style), null, -1, false, null, true);
        fillSettings(menu, true);

        // The contacts vector is appended after the settings entries that fillSettings added, and
        // the returned MenuItem is the one packed.
        MenuItem result = appendItems(menu, this.contacts);
        menu = result;
        menu.pack();
        return menu;
    }

}
