/*
 * Builds the MenuItem2 trees that this canvas shows: admin, settings, profile, inbox, friends,
 * help, alerts, per-contact, tab, list, mode, status, privacy, detail and group menus. Each
 * builder creates a MenuItem2 with a type code and a Localizer title, appends entries with
 * addItem, and calls build() once as its last step before returning. Builders that fold in a
 * per-screen Vector pass their menu through addItemsFrom, then build and return the menu that call
 * yields rather than the one they started with. Which entries appear depends on
 * Config.itemsEnabled, the public static flags, accountSettings and instance fields such as
 * menuIndex2 and the can* flags, so these must be set before a builder runs.
 */
package com.quavovia.Roshan;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;

import multime.FakeDisplay;
import multime.misc.PublicKeys;
import unnamed.Contact4;
import unnamed.ContactList;
import unnamed.InputDispatcher;
import unnamed.MenuItem2;
import unnamed.Preferences;

/**
 * Throughout the builders, the byte passed to addItem is 1 by default and 2 when
 * Config.itemsEnabled is false. The same 1-or-2 choice is driven by actionEnabled in buildTabMenu
 * and by Localizer.isLoaded and isReady in buildModeMenu.
 */
public final class MainCanvas2 extends Canvas implements CommandListener, Runnable, PublicKeys {

    private Command helpCommand2;
    /**
     * Supplies the current menu that buildListMenu reads through getCurrentMenu(currentIndex); it
     * must be non-null before that builder runs.
     */
    public InputDispatcher navigator;
    /**
     * Compared against 85 to 89 in buildTabMenu, the same ids that buildAlertsMenu gives its
     * per-flag entries. Any other value yields itemId 0 and the default label.
     */
    public int menuIndex2;
    /**
     * Merged into the end of the group menu by buildGroupMenu.
     */
    public Vector contactList2;
    /**
     * Merged into the list menu only when the current menu is neither count 3 nor count 2 and its
     * mode is 1.
     */
    public Vector favoriteItems2;
    public Form form;
    private Vector audioTypes;
    public FakeDisplay display;

    /**
     * Companion flags busy, buttonEnabled, giftsChanged, alertsChanged and focused pair with
     * audioAllowed, hasNewFriends, hasNewGifts, canSend and hasNewRequests respectively. In
     * buildTabMenu a set companion switches the first label from string 296 to 297.
     */
    public static boolean giftsChanged;
    public static boolean canSend;
    public static Preferences currentData;
    public static boolean busy;
    public static boolean buttonEnabled;
    /**
     * Read directly by the profile, status and detail builders with no null check, so it must be
     * assigned before they run. The status builder treats integer keys 5, 7 and 8 as on only when
     * they equal exactly 1.
     */
    public static Preferences accountSettings;
    public static boolean alertsChanged;
    public static String emptyText;
    public static boolean focused;
    public static int contentWidth;
    /**
     * audioAllowed, hasNewFriends, hasNewGifts, canSend and hasNewRequests each add one entry to
     * the alerts menu. Each also enables the last entry of the matching tab menu.
     */
    public static boolean audioAllowed;
    public static int highlightRow;
    public static boolean hasNewFriends;
    public static boolean hasNewGifts;
    public static boolean hasNewRequests;
    public static int fontSize2;
    /**
     * Written only by buildModeMenu, where it ends up holding the mode argument.
     */
    public static int menuState;

    private static String[] labels;

    /**
     * Merged into the profile menu by buildProfileMenu.
     */
    public Vector favoriteItems;

    public ContactList contactList;

    /**
     * Merged into the friends menu by buildFriendsMenu.
     */
    public Vector detailItems;

    /**
     * Merged into the inbox menu by buildInboxMenu.
     */
    public Vector contactEntries;

    /**
     * Merged into the list menu when the current menu has count 2.
     */
    public Vector blockedList;

    /**
     * Merged into the list menu when the current menu has count 3.
     */
    public Vector searchResults;

    /**
     * busy2, canReport, canMute, canLeave and canBlock gate the mode-specific action entry in
     * buildListMenu for modes 4, 8, 5, 7 and 6 respectively.
     */
    public boolean busy2;

    public boolean canReport;

    public boolean canMute;

    public boolean canDelete;

    public boolean canLeave;

    public boolean canBlock;

    /**
     * Merged into the per-contact menu only in its full form, when neither far nor flag2 is set.
     */
    public Vector dataList;

    /**
     * Merged into the end of the detail menu by buildDetailMenu.
     */
    public Vector alertList;

    /**
     * Static builders such as this one depend only on Config and Localizer, so repeated calls
     * produce the same entries.
     */
    private static MenuItem2 buildAdminMenu() {
        byte b2 = 1;
        if (!Config.itemsEnabled) b2 = 2;
        MenuItem2 mainMenuItem = new MenuItem2(62, Localizer.getString(235), false);
        mainMenuItem.addItem(-1, Localizer.getString(239), b2, null, -1, false, null);
        mainMenuItem.addItem(-1, Localizer.getString(211), b2, null, -1, false, null);
        mainMenuItem.addItem(-1, Localizer.getString(43), b2, null, -1, false, null);
        mainMenuItem.addItem(-1, Localizer.getString(237), b2, null, -1, false, null);
        mainMenuItem.addItem(-1, Localizer.getString(187), b2, null, -1, false, null);
        mainMenuItem.build();
        return mainMenuItem;
    }

    private static MenuItem2 buildSettingsMenu() {
        byte b2 = 1;
        if (!Config.itemsEnabled) b2 = 2;
        MenuItem2 settingsMenuItem = new MenuItem2(62, Localizer.getString(190), false);
        settingsMenuItem.addItem(-1, Localizer.getString(210), b2, null, -1, false, null);
        settingsMenuItem.addItem(-1, Localizer.getString(374), b2, null, -1, false, null);
        settingsMenuItem.addItem(-1, Localizer.getString(287), b2, null, -1, true, null);
        settingsMenuItem.addItem(-1, Localizer.getString(55), b2, null, -1, true, null);
        settingsMenuItem.addItem(-1, Localizer.getString(371), b2, null, -1, false, null);
        settingsMenuItem.addItem(-1, Localizer.getString(209), b2, null, -1, false, null);
        settingsMenuItem.addItem(-1, Localizer.getString(54), b2, null, -1, false, null);
        settingsMenuItem.addItem(-1, Localizer.getString(92), b2, null, -1, true, null);
        settingsMenuItem.build();
        return settingsMenuItem;
    }

    private MenuItem2 buildProfileMenu() {
        byte b2 = 1;
        if (!Config.itemsEnabled) b2 = 2;
        // The title is the account's stored string for key 1, not a fixed label.
        MenuItem2 mainMenuItem = new MenuItem2(51, accountSettings.getString((short) 1), false);
        mainMenuItem.addItem(-1, Localizer.getString(323), b2, null, -1, false, null);
        mainMenuItem.addItem(-1, Localizer.getString(287), b2, null, -1, true, null);
        // In the profile, inbox, friends, item and group menus, this eight-argument addItem with a
        // trailing true is always the entry added just before addSettingItems.
        mainMenuItem.addItem(-1, Localizer.getString(210), b2, null, -1, false, null, true);
        addSettingItems(mainMenuItem, true);

        MenuItem2 mainMenuItem2 = addItemsFrom(mainMenuItem, favoriteItems);
        mainMenuItem2.build();
        return mainMenuItem2;
    }

    private MenuItem2 buildInboxMenu() {
        byte b2 = 1;
        if (!Config.itemsEnabled) {
            b2 = 2;
        }
        MenuItem2 mainMenuItem = new MenuItem2(62, Localizer.getString(220), false);
        mainMenuItem.addItem(-1, Localizer.getString(332), b2, null, -1, false, null, true);
        addSettingItems(mainMenuItem, true);

        MenuItem2 mainMenuItem2 = addItemsFrom(mainMenuItem, contactEntries);
        mainMenuItem2.build();
        return mainMenuItem2;
    }

    private MenuItem2 buildFriendsMenu() {
        byte b2 = 1;
        if (!Config.itemsEnabled) {
            b2 = 2;
        }
        MenuItem2 mainMenuItem = new MenuItem2(39, Localizer.getString(110), false);
        mainMenuItem.addItem(-1, Localizer.getString(225), b2, null, -1, false, null);
        mainMenuItem.addItem(-1, Localizer.getString(79), b2, null, -1, false, null, true);
        addSettingItems(mainMenuItem, true);

        MenuItem2 mainMenuItem2 = addItemsFrom(mainMenuItem, detailItems);
        mainMenuItem2.build();
        return mainMenuItem2;
    }

    private static MenuItem2 buildHelpMenu() {
        byte b2 = 1;
        if (!Config.itemsEnabled) b2 = 2;
        MenuItem2 mainMenuItem = new MenuItem2(62, Localizer.getString(12), false);
        mainMenuItem.addItem(-1, Localizer.getString(40), b2, null, -1, false, null);
        mainMenuItem.addItem(-1, Localizer.getString(39), b2, null, -1, false, null);
        mainMenuItem.addItem(-1, Localizer.getString(15), b2, null, -1, false, null);
        // The extra entry needs at least one of the five alert flags and at least one of their
        // companions, the same test that makes buildAlertsMenu choose string 295. Example: canSend
        // true and alertsChanged true gives four entries; canSend true alone gives three.
        if ((audioAllowed || hasNewFriends || hasNewGifts || canSend || hasNewRequests) && (busy || buttonEnabled || giftsChanged || alertsChanged || focused)) {
            mainMenuItem.addItem(-1, Localizer.getString(372), b2, null, -1, false, null);
        }
        mainMenuItem.build();
        return mainMenuItem;
    }

    private MenuItem2 buildAlertsMenu() {
        MenuItem2 mainMenuItem = new MenuItem2(27, Localizer.getString(188), false);
        // The header entry is chosen first, so it always precedes the per-flag entries. Its text
        // is 295 when any companion flag is set and 294 otherwise.
        if (audioAllowed || hasNewFriends || hasNewGifts || canSend || hasNewRequests) {
            if (busy || buttonEnabled || giftsChanged || alertsChanged || focused) {
                mainMenuItem.addItem(-1, Localizer.getString(295), (byte) 1, null, -1, false, null);
            } else {
                mainMenuItem.addItem(-1, Localizer.getString(294), (byte) 1, null, -1, false, null);
            }
        }
        // The ids 85 to 89 on these entries are the values buildTabMenu matches against
        // menuIndex2.
        if (audioAllowed) {
            mainMenuItem.addItem(-1, Localizer.getString(206), (byte) 1, null, 85, true, null);
        }
        if (hasNewFriends) {
            mainMenuItem.addItem(-1, Localizer.getString(344), (byte) 1, null, 86, true, null);
        }
        if (hasNewGifts) {
            mainMenuItem.addItem(-1, Localizer.getString(141), (byte) 1, null, 87, true, null);
        }
        if (canSend) {
            mainMenuItem.addItem(-1, Localizer.getString(18), (byte) 1, null, 88, true, null);
        }
        if (hasNewRequests) {
            mainMenuItem.addItem(-1, Localizer.getString(363), (byte) 1, null, 89, true, null);
        }
        // Because the header entry is added whenever any of the five flags is set, the size is
        // zero only when all five are false.
        if (mainMenuItem.items.size() > 0) {
            // The trailing entry is skipped only when all five flags are set. Example: only
            // hasNewGifts true with giftsChanged false gives 294, 141 with id 87, then 14, for
            // three entries.
            if (!audioAllowed || !hasNewFriends || !hasNewGifts || !canSend || !hasNewRequests) {
                mainMenuItem.addItem(-1, Localizer.getString(14), (byte) 1, null, -1, true, null);
            }
        } else {
            // With no flag set, the result is replaced wholesale by buildMainMenu, and that menu
            // is what gets built and returned.
            mainMenuItem = buildMainMenu(false, Localizer.getString(14));
        }
        mainMenuItem.build();
        return mainMenuItem;
    }

    private MenuItem2 buildItemMenu(Contact4 menuItem, boolean far, boolean flag2) {
        MenuItem2 mainMenuItem;
        String string = null;
        // Title falls back from the name to the detail, then to a default label
        if (Localizer.isEmpty(menuItem.name)) {
            if (!Localizer.isEmpty(menuItem.detail)) string = menuItem.detail;
            else string = Localizer.getString(191);
        } else {
            string = menuItem.name;
        }

        mainMenuItem = new MenuItem2(1, string, false);

        byte b2 = 1;
        if (!Config.itemsEnabled) b2 = 2;
        // flag2 suppresses this first block entirely. For type 99, a missing detail forces state 2
        // on entry 237 whatever Config.itemsEnabled says.
        if (!flag2) {
            if (menuItem.type == 99) {
                if (menuItem.detail == null) mainMenuItem.addItem(-1, Localizer.getString(237), (byte) 2, null, -1, false, null);
                else mainMenuItem.addItem(-1, Localizer.getString(271), b2, null, -1, false, null);
            } else mainMenuItem.addItem(-1, Localizer.getString(237), b2, null, -1, false, null);
            mainMenuItem.addItem(-1, Localizer.getString(41), b2, null, -1, false, null);
            mainMenuItem.addItem(-1, Localizer.getString(299), b2, null, -1, false, null);
            if (menuItem.detail != null) mainMenuItem.addItem(-1, Localizer.getString(333), b2, null, -1, false, null);
        }
        // The full form, with settings and dataList items, needs both far and flag2 false.
        // Example: a named contact of type 1 with a detail gets 237, 41, 299, 333, 204, the
        // setting items, then dataList.
        if (!far && !flag2) {
            mainMenuItem.addItem(-1, Localizer.getString(204), b2, null, -1, true, null, true);
            addSettingItems(mainMenuItem, true);
            mainMenuItem = addItemsFrom(mainMenuItem, dataList);
        } else {
            // This is the far or flag2 form. Detail-based entries appear only when detail is
            // non-null, and entry 110 is left out for type 99.
            if (menuItem.detail != null) {
                mainMenuItem.addItem(-1, Localizer.getString(133), b2, null, -1, false, null);
                mainMenuItem.addItem(-1, Localizer.getString(185), b2, null, -1, false, null);
                mainMenuItem.addItem(-1, Localizer.getString(38), b2, null, -1, false, null);
                if (menuItem.type != 99) {
                    mainMenuItem.addItem(-1, Localizer.getString(110), b2, null, -1, false, null);
                }
                mainMenuItem.addItem(-1, Localizer.getString(334), b2, null, -1, false, null);
            }
            mainMenuItem.addItem(-1, Localizer.getString(205), b2, null, -1, true, null);
            mainMenuItem.addItem(-1, Localizer.getString(107), b2, null, -1, false, null);
            mainMenuItem.addItem(-1, Localizer.getString(96), b2, null, -1, false, null);
        }
        mainMenuItem.build();
        return mainMenuItem;
    }

    public final MenuItem2 buildTabMenu() {
        String label = Localizer.getString(296);
        boolean actionEnabled = false;
        boolean flagSet = false;
        int itemId = 0;
        // Each tab id (85..89) selects its own enable flag, stored setting and label
        if (this.menuIndex2 != 85) {
            if (this.menuIndex2 == 86) {
                itemId = 4;
                if (hasNewFriends) actionEnabled = true;

                if (this.getFlag(5) == 1) flagSet = true;

                if (buttonEnabled) label = Localizer.getString(297);
            } else if (this.menuIndex2 == 87) {
                itemId = 6;
                if (hasNewGifts) actionEnabled = true;

                if (this.getFlag(3) == 1) flagSet = true;

                if (giftsChanged) label = Localizer.getString(297);
            } else if (this.menuIndex2 == 88) {
                itemId = 3;
                if (canSend) actionEnabled = true;

                if (this.getFlag(7) == 1) flagSet = true;

                if (alertsChanged) label = Localizer.getString(297);
            } else if (this.menuIndex2 == 89) {
                itemId = 7;
                if (hasNewRequests) actionEnabled = true;

                if (this.getFlag(21) == 1) flagSet = true;

                if (focused) label = Localizer.getString(297);
            }
        } else {
            itemId = 2;
            if (audioAllowed) actionEnabled = true;

            if (this.getFlag(4) == 1) flagSet = true;

            if (busy) label = Localizer.getString(297);
        }

        // Example: menuIndex2 87, hasNewGifts true, giftsChanged false and getFlag(3) equal to 0.
        // The menu gets label 296 with id 6, a third entry showing 221, and a last entry in state
        // 1.
        MenuItem2 menu = new MenuItem2(24, getTabTitle(), false);
        menu.addItem(-1, label, (byte) 1, null, itemId, false, null);
        menu.addItem(-1, Localizer.getString(108), (byte) 1, null, -1, false, null, true);
        // The shown value is 223 when the tab's stored flag equals 1 and 221 otherwise, the same
        // pair used by the status and detail menus.
        menu.addItem(-1, Localizer.getString(27), (byte) 1, flagSet ? Localizer.getString(223) : Localizer.getString(221), -1, false, null);
        menu.addItem(-1, Localizer.getString(255), (byte) (actionEnabled ? 1 : 2), null, -1, false, null);
        menu.build();
        return menu;
    }

    private MenuItem2 buildListMenu() {
        // The builder branches on this menu's count: 3 selects searchResults, 2 selects
        // blockedList, and anything else selects favoriteItems2 but only in mode 1.
        MenuItem2 current = navigator.getCurrentMenu(navigator.currentIndex);
        MenuItem2 menu = new MenuItem2(29, Localizer.getString(191), false);
        menu.addItem(-1, Localizer.getString(342), (byte) 1, null, -1, false, null, true);
        Vector vector = null;
        // Only the count-3 branch takes its title from the current menu; the other branches set
        // fixed titles.
        if (current.getCount() == 3) {
            menu.setTitle(current.title);
            menu.addItem(-1, Localizer.getString(330), (byte) 1, null, 102, true, "*");
            menu.addItem(-1, Localizer.getString(237), (byte) 1, null, 101, true, null);
            menu.addItem(-1, Localizer.getString(157), (byte) 1, null, 103, true, null);
            menu.addItem(-1, Localizer.getString(133), (byte) 1, null, 100, true, null);
            menu.addItem(-1, Localizer.getString(171), (byte) 1, null, 104, true, null);
            menu.addItem(-1, Localizer.getString(32), (byte) 1, null, 105, true, null);
            menu.addItem(-1, Localizer.getString(259), (byte) 1, null, -1, false, null);
            menu.addItem(-1, Localizer.getString(45), (byte) 1, null, 106, true, null);
            menu.addItem(-1, Localizer.getString(358), (byte) 1, null, -1, false, null);
            menu.addItem(-1, Localizer.getString(267), (byte) 1, null, -1, false, null, true);

            vector = searchResults;
        } else if (current.getCount() == 2) {
            menu.setTitle(Localizer.getString(135));
            if (current.getMode() == 1) {
                menu.addItem(-1, Localizer.getString(330), (byte) 1, null, 102, true, "*");
            }
            // Mode 1 always gets the action entry, while modes 4, 6, 8, 5 and 7 need busy2,
            // canBlock, canReport, canMute and canLeave respectively. The entry's id is the mode
            // itself. Example: count 2, mode 6, canBlock false leaves only 342 and 292 before the
            // common tail.
            if (((current.getMode() == 1) || ((current.getMode() == 4) && (this.busy2)) || ((current.getMode() == 6) && (this.canBlock)) || ((current.getMode() == 8) && (this.canReport)) || ((current.getMode() == 5) && (this.canMute)) || ((current.getMode() == 7) && (this.canLeave)))) {
                menu.addItem(-1, Localizer.getString(16), (byte) 1, null, current.getMode(), true, null);
                menu.addItem(-1, Localizer.getString(237), (byte) 1, null, 101, true, null);
                menu.addItem(-1, Localizer.getString(157), (byte) 1, null, 103, true, null);
            }
            menu.addItem(-1, Localizer.getString(292), (byte) 1, null, -1, true, null);
            if (current.getMode() == 1) {
                menu.addItem(-1, Localizer.getString(133), (byte) 1, null, 100, true, null);
                menu.addItem(-1, Localizer.getString(32), (byte) 1, null, 105, true, null);
                menu.addItem(-1, Localizer.getString(259), (byte) 1, null, -1, false, null);
                menu.addItem(-1, Localizer.getString(45), (byte) 1, null, 106, true, null, true);
            }
            vector = blockedList;
        } else {
            menu.setTitle(Localizer.getString(237));
            if (current.getMode() == 1) {
                menu.addItem(-1, Localizer.getString(329), (byte) 1, null, -1, false, null);
            }

            // Same mode gate as the count-2 branch, but only the single action entry is added
            // here.
            if (((current.getMode() == 1) || ((current.getMode() == 4) && (this.busy2)) || ((current.getMode() == 6) && (this.canBlock)) || ((current.getMode() == 8) && (this.canReport)) || ((current.getMode() == 5) && (this.canMute)) || ((current.getMode() == 7) && (this.canLeave)))) {
                menu.addItem(-1, Localizer.getString(16), (byte) 1, null, current.getMode(), true, null);
            }

            // Only the overload used differs by mode: for modes other than 1, entry 292 uses the
            // trailing-true form.
            if (current.getMode() == 1) {
                menu.addItem(-1, Localizer.getString(292), (byte) 1, null, -1, true, null);
            } else {
                menu.addItem(-1, Localizer.getString(292), (byte) 1, null, -1, true, null, true);
            }
            if (current.getMode() == 1) {
                menu.addItem(-1, Localizer.getString(133), (byte) 1, null, 100, false, null);
                menu.addItem(-1, Localizer.getString(32), (byte) 1, null, -1, false, null);
                menu.addItem(-1, Localizer.getString(45), (byte) 1, null, -1, false, null, true);
                // For any mode other than 1 in this branch, vector stays null when passed to
                // addItemsFrom.
                vector = favoriteItems2;
            }
        }

        // This tail is appended in every branch. Entry 270 is added only for count 3.
        menu.addItem(-1, Localizer.getString(9), (byte) 1, null, -1, true, "#");
        if (current.getCount() == 3) {
            menu.addItem(-1, Localizer.getString(270), (byte) 1, null, -1, false, null);
        }
        menu.addItem(-1, Localizer.getString(194), (byte) 1, null, -1, false, null, true);
        menu.addItem(-1, Localizer.getString(373), (byte) 1, null, -1, true, null);
        menu.addItem(-1, Localizer.getString(75), (byte) 1, null, -1, false, null);
        MenuItem2 result = addItemsFrom(menu, vector);
        result.build();
        return result;
    }

    private static MenuItem2 buildModeMenu(int mode) {
        // menuState is assigned 55 first and then overwritten with mode, so after the call it
        // always equals the argument.
        menuState = 55;
        MenuItem2 mainMenuItem;
        // The title is 326 for mode 26, 55 for mode 55, and 292 for any other mode.
        if (mode == 26) {
            mainMenuItem = new MenuItem2(28, Localizer.getString(326), false);
        } else {
            if (mode == 55) {
                mainMenuItem = new MenuItem2(28, Localizer.getString(55), false);
            } else {
                mainMenuItem = new MenuItem2(28, Localizer.getString(292), false);
            }
        }

        menuState = mode;
        mainMenuItem.addItem(-1, Localizer.getString(130), (byte) (Localizer.isLoaded() ? 1 : 2), null, -1, false, null);
        mainMenuItem.addItem(-1, Localizer.getString(129), (byte) (Localizer.isReady() ? 1 : 2), null, -1, false, null);
        // Mode 26 gets only the two entries whose state follows Localizer.isLoaded and isReady;
        // every other mode also gets entry 131.
        if (mode != 26) {
            mainMenuItem.addItem(-1, Localizer.getString(131), (byte) 1, null, -1, false, null);
        }
        mainMenuItem.build();
        return mainMenuItem;
    }

    private static MenuItem2 buildStatusMenu() {
        byte idx = 1;
        if (! Config.itemsEnabled) idx = 2;
        MenuItem2 mainMenuItem = new MenuItem2(62, Localizer.getString(183), false);
        String str;
        // Each of keys 5, 8 and 7 shows 223 only when its stored integer is exactly 1, and 221 for
        // any other value.
        if (accountSettings.getInteger((short) 5).intValue() != 1) str = Localizer.getString(221);
        else str = Localizer.getString(223);

        mainMenuItem.addItem(-1, Localizer.getString(27), idx, str, -1, false, null);
        if (accountSettings.getInteger((short) 8).intValue() != 1) str = Localizer.getString(221);
        else str = Localizer.getString(223);
        mainMenuItem.addItem(-1, Localizer.getString(252), idx, str, -1, false, null);
        if (accountSettings.getInteger((short) 7).intValue() != 1) str = Localizer.getString(221);
        else str = Localizer.getString(223);

        mainMenuItem.addItem(-1, Localizer.getString(184), idx, str, -1, false, null);
        // This last entry carries no value text and takes its state from Config.itemsEnabled like
        // the others.
        mainMenuItem.addItem(-1, Localizer.getString(59), idx, null, -1, false, null);
        mainMenuItem.build();

        return mainMenuItem;
    }

    private MenuItem2 buildPrivacyMenu() {
        byte b2 = 1;
        if (!Config.itemsEnabled) b2 = 2;
        MenuItem2 mainMenuItem = new MenuItem2(62, Localizer.getString(128), false);
        mainMenuItem.addItem(-1, Localizer.getString(12), b2, null, -1, true, null);
        mainMenuItem.addItem(-1, Localizer.getString(90), b2, null, -1, false, null);
        // The label is 360 while contactList.showOffline is false and 359 once it is true, so
        // contactList must be non-null here.
        mainMenuItem.addItem(-1, !contactList.showOffline ? Localizer.getString(360) : Localizer.getString(359), b2, null, -1, false, null);

        mainMenuItem.addItem(-1, Localizer.getString(324), b2, null, -1, false, null);
        mainMenuItem.build();

        return mainMenuItem;
    }

    private MenuItem2 buildDetailMenu() {
        byte b2 = 1;
        if (!Config.itemsEnabled) b2 = 2;

        MenuItem2 mainMenuItem = new MenuItem2(54, Localizer.getString(288), false);
        mainMenuItem.addItem(-1, Localizer.getString(235), b2, null, -1, true, null);
        mainMenuItem.addItem(-1, Localizer.getString(183), (byte) 1, null, -1, true, null);
        mainMenuItem.addItem(-1, Localizer.getString(151), (byte) 1, null, -1, true, null);
        mainMenuItem.addItem(-1, Localizer.getString(302), (byte) 1, getFlag(2) == 1 ? Localizer.getString(223) : Localizer.getString(221), -1, false, null);
        mainMenuItem.addItem(-1, Localizer.getString(57), (byte) 1, null, -1, false, null);
        // Shows only the part of setting 6 after its last '-'
        mainMenuItem.addItem(-1, Localizer.getString(172), (byte) 1, accountSettings.getString((short) 6).substring(accountSettings.getString((short) 6).lastIndexOf('-') + 1), -1, true, null);
        mainMenuItem.addItem(-1, Localizer.getString(71), b2, null, -1, false, null);
        mainMenuItem.addItem(-1, Localizer.getString(48), (byte) 1, null, -1, true, null);

        mainMenuItem = addItemsFrom(mainMenuItem, alertList);
        mainMenuItem.build();
        return mainMenuItem;
    }

    private MenuItem2 buildGroupMenu(Contact4 menuItem) {
        byte b2 = 1;
        if (!Config.itemsEnabled) b2 = 2;
        // The title is the contact's label, and the first entry shows 123 for a group and 77
        // otherwise. That entry always uses state 1, whatever Config.itemsEnabled says.
        MenuItem2 mainMenuItem = new MenuItem2(2, menuItem.label, false);
        mainMenuItem.addItem(-1, menuItem.isGroup ? Localizer.getString(123) : Localizer.getString(77), (byte) 1, null, -1, false, null);
        mainMenuItem.addItem(-1, Localizer.getString(139), b2, null, -1, false, null);
        mainMenuItem.addItem(-1, Localizer.getString(136), b2, null, -1, false, null, true);
        addSettingItems(mainMenuItem, true);
        // Only the menu returned here is built and returned.
        MenuItem2 mainMenuItem2 = addItemsFrom(mainMenuItem, contactList2);
        mainMenuItem2.build();

        return mainMenuItem2;
    }

}
