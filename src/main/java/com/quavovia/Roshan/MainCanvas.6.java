package com.quavovia.Roshan;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;

import multime.FakeDisplay;
import multime.misc.PublicKeys;

import unnamed.CatalogModel;
import unnamed.Contact;
import unnamed.Conversation;
import unnamed.Menu;
import unnamed.PageStack;

/**
 * Builds the option menus for each screen. Most builders pick item style 1 when Dispatcher.swapped
 * is set and 2 otherwise, then call finish() last. Many choices read the static flags, so those
 * flags must be current before a builder runs.
 */
public final class MainCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    private static String[] labels;
    public static boolean connected;
    public static boolean fullScreen;
    public static Conversation defaultSettings;
    public static boolean dirty;
    public static boolean chatActive;
    public static Conversation activeSettings;
    public static boolean backgroundMode;
    public static String draftText;
    public static boolean hasFile;
    public static int contentWidth;
    public static boolean active2;
    public static int ellipsisWidth;
    public static boolean connected2;
    public static boolean hasGames;
    public static boolean gameOver;
    public static int counter2;
    public static int buttonId;
    public static int cursorState;
    private Vector historyList;
    public Vector contactList;
    public Vector folderItems;
    public Form mainForm;
    public FakeDisplay display;
    public Vector downloads;
    public CatalogModel boardController;
    public PageStack deckView;
    public Vector buddies;
    public Vector chatList;
    public Vector contactItems;
    public Vector emoticons;
    public Vector bookmarks;
    public Vector blockedList;
    public boolean fullScreen2;
    public boolean dirty2;
    public boolean blockedEnabled;
    public boolean audioEnabled;
    public int menuKind;
    public boolean bold;
    public boolean isDirty;

    private static Menu createOptionsMenu() {
        byte style;
        if (!Dispatcher.swapped) {
            style = 2;
        } else {
            style = 1;
        }

        Menu menu = new Menu(62, StringTable.get(235), false);
        menu.add(-1, StringTable.get(239), style, (String)null, -1, false, (Object)null);
        menu.add(-1, StringTable.get(211), style, (String)null, -1, false, (Object)null);
        menu.add(-1, StringTable.get(43), style, (String)null, -1, false, (Object)null);
        menu.add(-1, StringTable.get(237), style, (String)null, -1, false, (Object)null);
        menu.add(-1, StringTable.get(187), style, (String)null, -1, false, (Object)null);
        menu.finish();
        return menu;
    }

    private static Menu createAccountMenu() {
        byte style;
        if (Dispatcher.swapped) {
            style = 1;
        } else {
            style = 2;
        }

        Menu menu = new Menu(62, StringTable.get(190), false);
        menu.add(-1, StringTable.get(210), style, (String)null, -1, false, (Object)null);
        menu.add(-1, StringTable.get(374), style, (String)null, -1, false, (Object)null);
        menu.add(-1, StringTable.get(287), style, (String)null, -1, true, (Object)null);
        menu.add(-1, StringTable.get(55), style, (String)null, -1, true, (Object)null);
        menu.add(-1, StringTable.get(371), style, (String)null, -1, false, (Object)null);
        menu.add(-1, StringTable.get(209), style, (String)null, -1, false, (Object)null);
        menu.add(-1, StringTable.get(54), style, (String)null, -1, false, (Object)null);
        menu.add(-1, StringTable.get(92), style, (String)null, -1, true, (Object)null);
        menu.finish();
        return menu;
    }

    private Menu createGroupMenu() {
        byte style;
        if (Dispatcher.swapped) {
            style = 1;
        } else {
            style = 2;
        }

        // The title comes from activeSettings string 1, so activeSettings must be set before this
        // menu is built.
        Menu menu = new Menu(51, activeSettings.getString((short)1), false);
        menu.add(-1, StringTable.get(323), style, (String)null, -1, false, (Object)null);
        menu.add(-1, StringTable.get(287), style, (String)null, -1, true, (Object)null);
        menu.add(-1, StringTable.get(210), style, (String)null, -1, false, (Object)null, true);
        // The menu returned by add with the vector replaces the local one. finish() and the return
        // value therefore apply to that returned object. The same order is used in the buddy,
        // history, item and detail menus.
        this.add(menu, true);
        menu = this.add(menu, this.downloads);
        menu.finish();
        return menu;
    }

    private Menu createHistoryMenu() {
        byte style;
        if (!Dispatcher.swapped) {
            style = 2;
        } else {
            style = 1;
        }

        Menu menu = new Menu(62, StringTable.get(220), false);
        menu.add(-1, StringTable.get(332), style, (String)null, -1, false, (Object)null, true);
        this.add(menu, true);
        menu = this.add(menu, this.chatList);
        menu.finish();
        return menu;
    }

    private Menu createBuddyMenu() {
        byte style;
        if (!Dispatcher.swapped) {
            style = 2;
        } else {
            style = 1;
        }

        Menu menu = new Menu(39, StringTable.get(110), false);
        menu.add(-1, StringTable.get(225), style, (String)null, -1, false, (Object)null);
        menu.add(-1, StringTable.get(79), style, (String)null, -1, false, (Object)null, true);
        this.add(menu, true);
        menu = this.add(menu, this.buddies);
        menu.finish();
        return menu;
    }

    private static Menu createStatusMenu() {
        byte style;
        if (!Dispatcher.swapped) {
            style = 2;
        } else {
            style = 1;
        }

        Menu menu = new Menu(62, StringTable.get(12), false);
        menu.add(-1, StringTable.get(40), style, (String)null, -1, false, (Object)null);
        menu.add(-1, StringTable.get(39), style, (String)null, -1, false, (Object)null);
        menu.add(-1, StringTable.get(15), style, (String)null, -1, false, (Object)null);
        // The extra item needs at least one flag from each group of five. One set flag in each
        // group is enough; they need not be a matching pair.
        if (active2 || connected2 || hasGames || fullScreen || gameOver) {
            if (dirty || chatActive || connected || backgroundMode || hasFile) {
                menu.add(-1, StringTable.get(372), style, (String)null, -1, false, (Object)null);
            }
        }

        menu.finish();
        return menu;
    }

    private Menu createFilterMenu() {
        Menu menu = new Menu(27, StringTable.get(188), false);
        // The first entry is added only if at least one of active2, connected2, hasGames,
        // fullScreen or gameOver is set. Its label depends on whether every one of dirty,
        // chatActive, connected, backgroundMode and hasFile is clear. These two groups pair up in
        // the same order as in createMessageMenu.
        if (active2 || connected2 || hasGames || fullScreen || gameOver) {
            if (!dirty && !chatActive && !connected && !backgroundMode && !hasFile) {
                menu.add(-1, StringTable.get(294), (byte)1, (String)null, -1, false, (Object)null);
            } else {
                menu.add(-1, StringTable.get(295), (byte)1, (String)null, -1, false, (Object)null);
            }
        }

        if (active2) {
            menu.add(-1, StringTable.get(206), (byte)1, (String)null, 85, true, (Object)null);
        }

        if (connected2) {
            menu.add(-1, StringTable.get(344), (byte)1, (String)null, 86, true, (Object)null);
        }

        if (hasGames) {
            menu.add(-1, StringTable.get(141), (byte)1, (String)null, 87, true, (Object)null);
        }

        if (fullScreen) {
            menu.add(-1, StringTable.get(18), (byte)1, (String)null, 88, true, (Object)null);
        }

        if (gameOver) {
            menu.add(-1, StringTable.get(363), (byte)1, (String)null, 89, true, (Object)null);
        }

        // When none of the five flags is set, no item was added, so this menu is dropped and
        // replaced by the one from buildMainMenu. finish() is then called on that replacement. The
        // trailing item is added only while at least one of the five flags is still clear. With
        // all five set, the menu ends after the last flag entry.
        if (menu.items.size() > 0) {
            if (!active2 || !connected2 || !hasGames || !fullScreen || !gameOver) {
                menu.add(-1, StringTable.get(14), (byte)1, (String)null, -1, true, (Object)null);
            }
        } else {
            menu = this.buildMainMenu(false, StringTable.get(14));
        }

        menu.finish();
        return menu;
    }

    private Menu createItemMenu(Contact contact, boolean expanded, boolean skipBasic) {
        byte style;
        String menuTitle;
        // Title falls back from the name to the detail, then to a default label
        if (StringTable.isEmpty(contact.name)) {
            if (!StringTable.isEmpty(contact.detail)) {
                menuTitle = contact.detail;
            } else {
                menuTitle = StringTable.get(191);
            }
        } else {
            menuTitle = contact.name;
        }

        Menu menu = new Menu(1, menuTitle, false);
        if (!Dispatcher.swapped) {
            style = 2;
        } else {
            style = 1;
        }

        if (!skipBasic) {
            // For type 99, a null detail forces style 2 whatever the swap setting is. A non-null
            // detail uses a different label with the normal style.
            if (contact.type == 99) {
                if (contact.detail == null) {
                    menu.add(-1, StringTable.get(237), (byte)2, (String)null, -1, false, (Object)null);
                } else {
                    menu.add(-1, StringTable.get(271), style, (String)null, -1, false, (Object)null);
                }
            } else {
                menu.add(-1, StringTable.get(237), style, (String)null, -1, false, (Object)null);
            }

            menu.add(-1, StringTable.get(41), style, (String)null, -1, false, (Object)null);
            menu.add(-1, StringTable.get(299), style, (String)null, -1, false, (Object)null);
            if (contact.detail != null) {
                menu.add(-1, StringTable.get(333), style, (String)null, -1, false, (Object)null);
            }
        }

        // When skipBasic is true, this expanded branch is always taken, so the first block is
        // replaced rather than emptied. Items that need detail appear only when it is non-null.
        // Otherwise the contactItems vector is appended.
        if (expanded || skipBasic) {
            if (contact.detail != null) {
                menu.add(-1, StringTable.get(133), style, (String)null, -1, false, (Object)null);
                menu.add(-1, StringTable.get(185), style, (String)null, -1, false, (Object)null);
                menu.add(-1, StringTable.get(38), style, (String)null, -1, false, (Object)null);
                if (contact.type != 99) {
                    menu.add(-1, StringTable.get(110), style, (String)null, -1, false, (Object)null);
                }

                menu.add(-1, StringTable.get(334), style, (String)null, -1, false, (Object)null);
            }

            menu.add(-1, StringTable.get(205), style, (String)null, -1, true, (Object)null);
            menu.add(-1, StringTable.get(107), style, (String)null, -1, false, (Object)null);
            menu.add(-1, StringTable.get(96), style, (String)null, -1, false, (Object)null);
        } else {
            menu.add(-1, StringTable.get(204), style, (String)null, -1, true, (Object)null, true);
            this.add(menu, true);
            menu = this.add(menu, this.contactItems);
        }

        menu.finish();
        return menu;
    }

    public final Menu createMessageMenu() {
        String label = StringTable.get(296);
        int flagSet = 0;
        int enabled;
        int filterId;
        if (this.menuKind != 85) {
            if (this.menuKind != 86) {
                if (this.menuKind != 87) {
                    if (this.menuKind != 88) {
                        if (this.menuKind == 89) {
                            filterId = 7;
                            if (gameOver) {
                                enabled = 1;
                            } else {
                                enabled = 0;
                            }

                            if (this.getFlag(21) == 1) {
                                flagSet = 1;
                            }

                            if (hasFile) {
                                label = StringTable.get(297);
                            }
                        } else {
                            filterId = 0;
                            enabled = 0;
                        }
                    } else {
                        filterId = 3;
                        if (fullScreen) {
                            enabled = 1;
                        } else {
                            enabled = 0;
                        }

                        if (this.getFlag(7) == 1) {
                            flagSet = 1;
                        }

                        if (backgroundMode) {
                            label = StringTable.get(297);
                        }
                    }
                } else {
                    filterId = 6;
                    if (hasGames) {
                        enabled = 1;
                    } else {
                        enabled = 0;
                    }

                    if (this.getFlag(3) == 1) {
                        flagSet = 1;
                    }

                    if (connected) {
                        label = StringTable.get(297);
                    }
                }
            } else {
                filterId = 4;
                if (connected2) {
                    enabled = 1;
                } else {
                    enabled = 0;
                }

                if (this.getFlag(5) == 1) {
                    flagSet = 1;
                }

                if (chatActive) {
                    label = StringTable.get(297);
                }
            }
        } else {
            filterId = 2;
            if (active2) {
                enabled = 1;
            } else {
                enabled = 0;
            }

            if (this.getFlag(4) == 1) {
                flagSet = 1;
            }

            if (dirty) {
                label = StringTable.get(297);
            }
        }

        Menu menu = new Menu(24, this.title(), false);
        menu.add(-1, label, (byte)1, (String)null, filterId, false, (Object)null);
        menu.add(-1, StringTable.get(108), (byte)1, (String)null, -1, false, (Object)null, true);
        label = StringTable.get(27);
        String stateLabel;
        // getFlag must return exactly 1 to show the set label. Any other value, including values
        // above 1, shows the unset label.
        if (flagSet == 0) {
            stateLabel = StringTable.get(221);
        } else {
            stateLabel = StringTable.get(223);
        }

        menu.add(-1, label, (byte)1, stateLabel, -1, false, (Object)null);
        label = StringTable.get(255);
        int style;
        // The style follows the enabled state for this kind, not Dispatcher.swapped. For example,
        // menuKind 87 with hasGames set gives style 1, and with hasGames clear it gives style 2.
        if (enabled != 0) {
            style = 1;
        } else {
            style = 2;
        }

        menu.add(-1, label, (byte)style, (String)null, -1, false, (Object)null);
        menu.finish();
        return menu;
    }

    private Menu createListMenu() {
        Vector extraItems = null;
        // The page is taken at deckView.current, so that index must be valid before the menu is
        // built. Type 3 and type 2 each set extraItems. For any other type, only kind 1 sets it,
        // so extraItems can still be null when it reaches add.
        Menu page = this.deckView.pageAt(this.deckView.current);
        Menu menu = new Menu(29, StringTable.get(191), false);
        menu.add(-1, StringTable.get(342), (byte)1, (String)null, -1, false, (Object)null, true);
        if (page.getType() != 3) {
            if (page.getType() == 2) {
                menu.setHeader(StringTable.get(135));
                if (page.getKind() == 1) {
                    menu.add(-1, StringTable.get(330), (byte)1, (String)null, 102, true, "*");
                }

                // Kind 1 always passes. Kinds 4, 6, 8, 5 and 7 pass only while their own instance
                // flag is set: dirty2, blockedEnabled, audioEnabled, bold and isDirty
                // respectively. The page kind itself is passed as the id of the item added next.
                if (page.getKind() == 1 || page.getKind() == 4 && this.dirty2 || page.getKind() == 6 && this.blockedEnabled || page.getKind() == 8 && this.audioEnabled || page.getKind() == 5 && this.bold || page.getKind() == 7 && this.isDirty) {
                    menu.add(-1, StringTable.get(16), (byte)1, (String)null, page.getKind(), true, (Object)null);
                    menu.add(-1, StringTable.get(237), (byte)1, (String)null, 101, true, (Object)null);
                    menu.add(-1, StringTable.get(157), (byte)1, (String)null, 103, true, (Object)null);
                }

                menu.add(-1, StringTable.get(292), (byte)1, (String)null, -1, true, (Object)null);
                if (page.getKind() == 1) {
                    menu.add(-1, StringTable.get(133), (byte)1, (String)null, 100, true, (Object)null);
                    menu.add(-1, StringTable.get(32), (byte)1, (String)null, 105, true, (Object)null);
                    menu.add(-1, StringTable.get(259), (byte)1, (String)null, -1, false, (Object)null);
                    menu.add(-1, StringTable.get(45), (byte)1, (String)null, 106, true, (Object)null, true);
                }

                extraItems = this.bookmarks;
            } else {
                menu.setHeader(StringTable.get(237));
                if (page.getKind() == 1) {
                    menu.add(-1, StringTable.get(329), (byte)1, (String)null, -1, false, (Object)null);
                }

                if (page.getKind() == 1 || page.getKind() == 4 && this.dirty2 || page.getKind() == 6 && this.blockedEnabled || page.getKind() == 8 && this.audioEnabled || page.getKind() == 5 && this.bold || page.getKind() == 7 && this.isDirty) {
                    menu.add(-1, StringTable.get(16), (byte)1, (String)null, page.getKind(), true, (Object)null);
                }

                // Only the non-kind-1 form passes the final true argument. Kind 1 instead adds
                // three more items after this one and ends with that argument on the last of them.
                if (page.getKind() == 1) {
                    menu.add(-1, StringTable.get(292), (byte)1, (String)null, -1, true, (Object)null);
                } else {
                    menu.add(-1, StringTable.get(292), (byte)1, (String)null, -1, true, (Object)null, true);
                }

                if (page.getKind() == 1) {
                    menu.add(-1, StringTable.get(133), (byte)1, (String)null, 100, false, (Object)null);
                    menu.add(-1, StringTable.get(32), (byte)1, (String)null, -1, false, (Object)null);
                    menu.add(-1, StringTable.get(45), (byte)1, (String)null, -1, false, (Object)null, true);
                    extraItems = this.folderItems;
                }
            }
        } else {
            // Type 3 pages title the menu with the page's own title. They also get one extra item
            // after the shared entries below.
            menu.setHeader(page.title);
            menu.add(-1, StringTable.get(330), (byte)1, (String)null, 102, true, "*");
            menu.add(-1, StringTable.get(237), (byte)1, (String)null, 101, true, (Object)null);
            menu.add(-1, StringTable.get(157), (byte)1, (String)null, 103, true, (Object)null);
            menu.add(-1, StringTable.get(133), (byte)1, (String)null, 100, true, (Object)null);
            menu.add(-1, StringTable.get(171), (byte)1, (String)null, 104, true, (Object)null);
            menu.add(-1, StringTable.get(32), (byte)1, (String)null, 105, true, (Object)null);
            menu.add(-1, StringTable.get(259), (byte)1, (String)null, -1, false, (Object)null);
            menu.add(-1, StringTable.get(45), (byte)1, (String)null, 106, true, (Object)null);
            menu.add(-1, StringTable.get(358), (byte)1, (String)null, -1, false, (Object)null);
            menu.add(-1, StringTable.get(267), (byte)1, (String)null, -1, false, (Object)null, true);
            extraItems = this.blockedList;
        }

        menu.add(-1, StringTable.get(9), (byte)1, (String)null, -1, true, (Object)"#");
        if (page.getType() == 3) {
            menu.add(-1, StringTable.get(270), (byte)1, (String)null, -1, false, (Object)null);
        }

        menu.add(-1, StringTable.get(194), (byte)1, (String)null, -1, false, (Object)null, true);
        menu.add(-1, StringTable.get(373), (byte)1, (String)null, -1, true, (Object)null);
        menu.add(-1, StringTable.get(75), (byte)1, (String)null, -1, false, (Object)null);
        menu = this.add(menu, extraItems);
        menu.finish();
        return menu;
    }

    private static Menu createDialogMenu(int mode) {
        // cursorState is 55 while the Menu is constructed and equals mode afterwards. Code that
        // reads it during construction sees 55, not the caller's mode.
        cursorState = 55;
        byte style;
        Menu menu;
        if (mode != 26) {
            if (mode == 55) {
                menu = new Menu(28, StringTable.get(55), false);
            } else {
                menu = new Menu(28, StringTable.get(292), false);
            }
        } else {
            menu = new Menu(28, StringTable.get(326), false);
        }

        cursorState = mode;
        String label = StringTable.get(130);
        if (!StringTable.isAvailable()) {
            style = 2;
        } else {
            style = 1;
        }

        menu.add(-1, label, style, (String)null, -1, false, (Object)null);
        label = StringTable.get(129);
        if (!StringTable.isReady()) {
            style = 2;
        } else {
            style = 1;
        }

        menu.add(-1, label, style, (String)null, -1, false, (Object)null);
        // Mode 26 builds a two-item menu. Every other mode gets the third item as well. The first
        // two items are greyed to style 2 when their StringTable check fails.
        if (mode != 26) {
            menu.add(-1, StringTable.get(131), (byte)1, (String)null, -1, false, (Object)null);
        }

        menu.finish();
        return menu;
    }

    private static Menu createPrivacyMenu() {
        byte style;
        if (!Dispatcher.swapped) {
            style = 2;
        } else {
            style = 1;
        }

        Menu menu = new Menu(62, StringTable.get(183), false);
        String label = StringTable.get(27);
        String stateLabel;
        // Each setting counts as on only when its number is exactly 1. activeSettings must be
        // non-null, and numbers 5, 8 and 7 must be present, or intValue fails.
        if (activeSettings.getNumber((short)5).intValue() != 1) {
            stateLabel = StringTable.get(221);
        } else {
            stateLabel = StringTable.get(223);
        }

        menu.add(-1, label, style, stateLabel, -1, false, (Object)null);
        label = StringTable.get(252);
        if (activeSettings.getNumber((short)8).intValue() != 1) {
            stateLabel = StringTable.get(221);
        } else {
            stateLabel = StringTable.get(223);
        }

        menu.add(-1, label, style, stateLabel, -1, false, (Object)null);
        label = StringTable.get(184);
        if (activeSettings.getNumber((short)7).intValue() != 1) {
            stateLabel = StringTable.get(221);
        } else {
            stateLabel = StringTable.get(223);
        }

        menu.add(-1, label, style, stateLabel, -1, false, (Object)null);
        menu.add(-1, StringTable.get(59), style, (String)null, -1, false, (Object)null);
        menu.finish();
        return menu;
    }

    private Menu createProfileMenu() {
        byte style;
        if (!Dispatcher.swapped) {
            style = 2;
        } else {
            style = 1;
        }

        Menu menu = new Menu(62, StringTable.get(128), false);
        menu.add(-1, StringTable.get(12), style, (String)null, -1, true, (Object)null);
        menu.add(-1, StringTable.get(90), style, (String)null, -1, false, (Object)null);
        String label;
        // The label reflects boardController.active at build time. The menu has to be rebuilt to
        // show a later change.
        if (!this.boardController.active) {
            label = StringTable.get(360);
        } else {
            label = StringTable.get(359);
        }

        menu.add(-1, label, style, (String)null, -1, false, (Object)null);
        menu.add(-1, StringTable.get(324), style, (String)null, -1, false, (Object)null);
        menu.finish();
        return menu;
    }

    /**
     * Setting 6 is cut after its last '-'. For example, "a-b-c" shows "c". A value with no '-'
     * gives lastIndexOf -1 and so is shown whole. activeSettings and its string 6 must be non-null
     * here. Only some items follow the swapped style; the rest always use style 1.
     */
    private Menu createServerMenu() {
        byte style;
        if (!Dispatcher.swapped) {
            style = 2;
        } else {
            style = 1;
        }

        Menu menu = new Menu(54, StringTable.get(288), false);
        menu.add(-1, StringTable.get(235), style, (String)null, -1, true, (Object)null);
        menu.add(-1, StringTable.get(183), (byte)1, (String)null, -1, true, (Object)null);
        menu.add(-1, StringTable.get(151), (byte)1, (String)null, -1, true, (Object)null);
        String label = StringTable.get(302);
        String stateLabel;
        if (this.getFlag(2) == 1) {
            stateLabel = StringTable.get(223);
        } else {
            stateLabel = StringTable.get(221);
        }

        menu.add(-1, label, (byte)1, stateLabel, -1, false, (Object)null);
        menu.add(-1, StringTable.get(57), (byte)1, (String)null, -1, false, (Object)null);
        // Shows only the part of setting 6 after its last '-'
        menu.add(-1, StringTable.get(172), (byte)1, activeSettings.getString((short)6).substring(activeSettings.getString((short)6).lastIndexOf(45) + 1), -1, true, (Object)null);
        menu.add(-1, StringTable.get(71), style, (String)null, -1, false, (Object)null);
        menu.add(-1, StringTable.get(48), (byte)1, (String)null, -1, true, (Object)null);
        menu = this.add(menu, this.emoticons);
        menu.finish();
        return menu;
    }

    private Menu createDetailMenu(Contact contact) {
        byte style;
        if (Dispatcher.swapped) {
            style = 1;
        } else {
            style = 2;
        }

        Menu menu = new Menu(2, contact.title, false);
        String label;
        // The first item's label switches on contact.blocked and always uses style 1, while the
        // other items follow the swap setting.
        if (contact.blocked) {
            label = StringTable.get(123);
        } else {
            label = StringTable.get(77);
        }

        menu.add(-1, label, (byte)1, (String)null, -1, false, (Object)null);
        menu.add(-1, StringTable.get(139), style, (String)null, -1, false, (Object)null);
        menu.add(-1, StringTable.get(136), style, (String)null, -1, false, (Object)null, true);
        this.add(menu, true);
        menu = this.add(menu, this.contactList);
        menu.finish();
        return menu;
    }
}
