/*
 * Paints the client's main screen in layers and picks the soft-key commands for whatever ends up
 * on top. A static bitmask, dirtyFlags, says what to redraw, and Integer.MAX_VALUE means a full
 * repaint. When it is zero, paint draws nothing. The base layer is either a full-screen view
 * chosen by screenState or the navigator's current tab. The overlays on top are activeDialog, the
 * top of itemList, the dialogStack and pendingScreen. Queued alerts and option requests become
 * entries only while the main screens show with no overlay open. buildMenu assembles the options
 * menu from the selected entry, the navigator and extraItems.
 */
package com.quavovia.Roshan;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

import unnamed.Contact2;
import unnamed.ChatService;
import unnamed.ContactList;
import unnamed.Controller;
import unnamed.DownloadTask;
import unnamed.InputDispatcher;
import unnamed.MenuItem2;
import unnamed.Preferences;

/**
 * A single canvas serves as paint target, command listener and Runnable, and forwards raw key
 * events to the MultiME dispatcher.
 */
public final class MainCanvas2 extends Canvas implements CommandListener, Runnable, PublicKeys {

    /**
     * Repaint bitmask read by paint. Integer.MAX_VALUE forces a full redraw, and since it has
     * every low bit set, every (dirtyFlags & n) > 0 test also passes. Bit 1 draws the tab strip,
     * bits 2, 64 and 128 draw the tab content, 4 the dialog stack, 8 the item list and 16 the
     * active dialog. The exact value 32 skips the soft-key update. paint resets it to 0 on its
     * normal exit.
     */
    private static int dirtyFlags;
    private static String[] labels;
    /**
     * paint compares the string returned by currentItem.render on screen 7 against this value, and
     * skips the follow-up when they are equal.
     */
    private static String lastError;
    public static boolean giftsChanged;
    public static int bottomY;
    public static int ellipsisWidth;
    public static Hashtable imageCache;
    public static Image logoImage;
    public static Preferences currentData;
    public static boolean debugEnabled;
    public static String rosterStatus;
    public static int connectionState;
    public static Font largeFont;
    public static String statusText2;
    public static Image iconImage;
    public static int screenWidth;
    public static Font bodyFont;
    public static Preferences contactPage;
    public static String buttonLabel;
    public static int screenHeight;
    public static boolean alertsChanged;
    public static int bottomBarHeight;
    public static String headerText;
    /**
     * Selects the base view in paint. Values 10, 6, 50, 55 and 48 draw the navigator's tabs, and
     * any other value draws a full-screen view or form.
     */
    public static int screenState;
    public static int menuState;
    private Command okCommand;
    /**
     * The command that the soft-key assignment in paint treats as primary. Some branches change
     * the soft keys but leave this field as it was.
     */
    private Command activeCommand;
    /**
     * Set on screen 7 just before notify() is called on this canvas, when the rendered string
     * matches an item from lookupItem.
     */
    private boolean notifyPending;
    private Command backCommand;
    private DeviceContext midlet;
    private DownloadTask cachedForm;
    private Controller chatView;
    private TextBox inputBox;
    private Config controller;
    private Command[] menuCommands;
    private Command sendCommand;
    private TextBox searchBox;
    private Command cancelCommand;
    private Command closeCommand;
    private MenuItem2 detailPanel;
    private Command addCommand;
    private Command helpCommand;
    private Command refreshCommand;
    private Command chatCommand;
    private Command friendsCommand;
    private Command clearCommand;
    private Command deleteCommand;
    private Command photoCommand;
    private Command cameraCommand;
    private Vector optionItems;
    private Command helpCommand2;
    private Command confirmCommand;
    private Command aboutCommand;
    public Contact2 activeDialog;
    public long lastUpdateTime;
    public FakeDisplay display;
    public ChatService chatService;
    public ContactList contactList;
    public InputDispatcher navigator;
    public MenuItem2 currentItem;
    public Contact2 pendingScreen;
    public MenuItem2 activeEntry;
    public Contact2 currentForm;
    public Contact2 errorDialog;
    /**
     * Extra entries appended to the menu by buildMenu through addItemsFrom.
     */
    public Vector extraItems;
    /**
     * Stacked dialogs drawn bottom to top, each one shifted 10 pixels to the right. paint locks
     * the vector while it iterates over it.
     */
    public Vector dialogStack;
    /**
     * Modal items, of which only the last element is drawn. paint locks the vector while drawing.
     */
    public Vector itemList;
    /**
     * Pending alerts, looked at by paint through firstElement only while the main screens show
     * with no overlay open.
     */
    public Vector alertQueue;
    public int actionCode;

    /**
     * Builds the options menu. It first adds items that depend on the selected entry of
     * activeEntry, then an item when the navigator's root menu has items, then three fixed items.
     * The result is merged with extraItems and arranged before it is returned.
     */
    private MenuItem2 buildMenu() {
        int colour;

        // The colour byte passed to every item is 1 in extended mode and 2 otherwise.
        if(Config.extendedMode) {
            colour = 1;
        } else {
            colour = 2;
        }
        
        MenuItem2 root = new MenuItem2(10, Localizer.getText(66), false);
        MenuItem2 navRoot = navigator.getRootMenu();

        // The entry-specific items are only added when activeEntry has at least one item, because
        // getSelectedIndex would otherwise index an empty list.
        if(activeEntry.getItemCount() > 0) {

            MenuItem2 item = activeEntry.getItem(activeEntry.getSelectedIndex());

            // A type-1 entry gets one item whose label flips between texts 123 and 77 with
            // item.enabled. A type-2 entry gets two items, or three when hasExtraOption is set.
            // Any other type gets the single text-132 item.
            if(item.type == 1) {
                root.addLastItem(-1, item.enabled ? Localizer.getText(123) : Localizer.getText(77), (byte) colour, null, -1, false, null, true);
            } else if(item.type == 2) {
                if(item.hasExtraOption) {
                    root.addItem(-1, Localizer.getText(169), (byte) colour, null, -1, false, null);
                    root.addItem(-1, Localizer.getText(358), (byte) colour, null, -1, false, null);
                    root.addLastItem(-1, Localizer.getText(256), (byte) colour, null, -1, false, null, true);
                } else {
                    root.addItem(-1, Localizer.getText(169), (byte) colour, null, -1, false, null);
                    root.addLastItem(-1, Localizer.getText(358), (byte) colour, null, -1, false, null, true);
                }
            } else {
                root.addItem(-1, Localizer.getText(132), (byte) colour, null, -1, false, null);
            }
        }

        // The "#" item is offered only when the navigator's root menu is not empty.
        if(navRoot.items.size() != 0) {
            root.addItem(-1, Localizer.getText(9), (byte) colour, null, -1, true, "#");
        }

        root.addItem(-1, Localizer.getText(270), (byte) colour, null, -1, false, null);
        root.addLastItem(-1, Localizer.getText(91), (byte) colour, null, -1, false, null, true);
        root.addItem(-1, Localizer.getText(373), (byte) colour, null, -1, true, null);

        // The merged menu returned by addItemsFrom, not root, is the one that is arranged and
        // returned.
        MenuItem2 merged = addItemsFrom(root, extraItems);
        merged.arrange();
        return merged;
    }

    /**
     * Key repeats go to the shared MultiME handler together with this canvas, so this class does
     * no key handling of its own.
     */
    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    /**
     * Key presses are forwarded the same way as repeats.
     */
    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    /**
     * Draws the base view, then the overlays, then updates the soft keys, while the current
     * dirtyFlags limit each stage. A partial repaint of an overlay (flag 8 or 16) or a tab-only
     * repaint (exactly 1) returns early and skips the later stages. The variable y records how far
     * down the base layer drew, and that decides whether pendingScreen fits below it.
     */
    public final void paint(Graphics g) {
        // Full-screen views and tab contents clear this on partial repaints, so the soft keys are
        // rewritten only when they could have changed. A full repaint normally keeps it set.
        int showSoftKeys = 1;
        MenuItem2 currentMenu = null;
        int y = 0;

        if (navigator != null) {
            currentMenu = navigator.getTabMenu(navigator.currentTab);
        }

        // A zero bitmask means nothing was requested, so the whole method does nothing.
        if(dirtyFlags != 0) {

            // Pending contact changes are applied before drawing unless this is a partial repaint
            // with flag 64. The test (dirtyFlags & 64) <= 0 holds exactly when bit 64 is clear.
            // Screen 10 never applies them here.
            if(dirtyFlags == Integer.MAX_VALUE || (dirtyFlags & 64) <= 0) {
                if(screenState != 10 && contactList != null && contactList.getPendingCount() > 0) {
                    contactList.applyPending();
                    contactList.refresh();
                }
            }

            // Queued alerts and requests are only shown on the main screens with no overlay open
            if((!alertQueue.isEmpty() || !optionItems.isEmpty())
                    && activeDialog == null
                    && pendingScreen == null
                    && itemList.isEmpty()
                    && dialogStack.isEmpty()
                    && display.getCurrent() != inputBox
                    && display.getCurrent() != searchBox
                    && (screenState == 10 || screenState == 6 || screenState == 50)) {
                // Only the first queued alert is examined on each paint, and it is read with
                // firstElement without being removed here. Category 2 alerts with alertType 1 use
                // status 0 or 1 to pick the default text. Category 1 alerts use requestType 1 or 2
                // to pick the last addEntry argument, 9 or 8.
                if(!alertQueue.isEmpty()) {
                    MenuItem2 alert = (MenuItem2) alertQueue.firstElement();
                    if(alert.category == 2) {
                        if(alert.alertType == 1) {
                            if(alert.status != 0) {
                                if(alert.status == 1) {
                                    // When the alert carries no note, a default localized text
                                    // stands in for it. Status 1 and status 0 use different
                                    // defaults.
                                    addEntry(alert.senderName, 43, alert.note == null ? Localizer.getText(337) : alert.note, screenState, 7, -1);
                                }
                            } else {
                                addEntry(alert.senderName, 43, alert.note == null ? Localizer.getText(152) : alert.note, screenState, 7, -1);
                            }
                        }
                    } else if(alert.category == 1) {
                        if(alert.requestType != 1) {
                            if(alert.requestType == 2) {
                                // A null message falls back to text 241, and only the last
                                // addEntry argument differs between request types.
                                addEntry(alert.requester, 51, alert.message != null ? alert.message : Localizer.getText(241), screenState, 8, -1);
                            }
                        } else {
                            addEntry(alert.requester, 51, alert.message != null ? alert.message : Localizer.getText(241), screenState, 9, -1);
                        }
                    }

                    // Turning an alert into an entry asks for a redraw with the same full-repaint
                    // value that paint tests for.
                    requestRedraw(Integer.MAX_VALUE);
                } else if(!optionItems.isEmpty()) {
                    // The vector is locked while peekRequest reads from it, so the request cannot
                    // change between the check and the read.
                    synchronized (optionItems) {
                        addEntry(peekRequest().getField((short) 4), menuState, Localizer.getText(124), screenState, 5, -1);
                    }
                    requestRedraw(Integer.MAX_VALUE);
                }
            }
            // The base layer is drawn on a full repaint, on a repaint of exactly 2, when no
            // overlay bit (4, 8, 16) is set, or whenever pendingScreen exists.
            if(dirtyFlags == Integer.MAX_VALUE
                    || dirtyFlags == 2
                    || ((dirtyFlags & 4) <= 0 && (dirtyFlags & 16) <= 0 && (dirtyFlags & 8) <= 0)
                    || pendingScreen != null) {
                // A partial repaint with overlays open and no overlay bit set would draw the base
                // over them. Instead only the pending contact changes are applied, and paint
                // returns before any drawing.
                if((dirtyFlags != Integer.MAX_VALUE)
                        && (!itemList.isEmpty() || !dialogStack.isEmpty() || activeDialog != null)
                        && (dirtyFlags & 4) == 0
                        && (dirtyFlags & 16) == 0
                        && (dirtyFlags & 8) == 0) {
                    if(contactList != null && contactList.getPendingCount() > 0) {
                        contactList.applyPending();
                        contactList.refresh();
                    }

                    return;
                }
                // Any screen outside the five tab screens is drawn as a full-screen view, and y
                // becomes screenHeight so that nothing below it is treated as free space.
                if(screenState != 10
                        && screenState != 6
                        && screenState != 50
                        && screenState != 55
                        && screenState != 48) {
                    if(screenState == 45) {
                        // Screen 45 draws nothing until chatView.stage reaches 1. Until then y
                        // stays 0.
                        if(chatView.stage >= 1) {
                            chatView.draw(g);
                            y = screenHeight;
                        }
                    } else if(screenState == 47) {
                        cachedForm.draw(g);
                        y = screenHeight;
                    } else if(screenState == 7 || screenState == 59) {
                        if(screenState == 7) {
                            // render returns a string that triggers a follow-up only when it is
                            // non-null and differs from lastError. If lookupItem already knows the
                            // string, a thread waiting on this canvas is woken. Otherwise
                            // beginSession is started with it.
                            String cur = currentItem.render(g);
                            if ((cur != null)
                                    && ((lastError == null) || !lastError.equals(cur))) {
                                if (lookupItem(cur) != null) {
                                    notifyPending = true;
                                    synchronized (this) {
                                        try {
                                            // notify() needs this object's monitor, which is why
                                            // it sits inside synchronized (this).
                                            notify();
                                        } catch (Exception ex) {
                                        }
                                    }
                                } else {
                                    beginSession(cur, 0);
                                }
                            }
                        } else if(screenState == 59) {
                            detailPanel.render(g);
                        }
                        y = screenHeight;
                        // On screens 7 and 59 a partial repaint leaves the soft keys alone, and
                        // only a full repaint reassigns them.
                        if(dirtyFlags != Integer.MAX_VALUE) {
                            showSoftKeys = 0;
                        }
                    } else {
                        // currentForm is rebuilt only when it is missing or belongs to another
                        // screen, so switching back and forth rebuilds it each time. Screens with
                        // no case here keep whatever form was there before.
                        if(currentForm == null || currentForm.screenId != screenState) {
                            switch (screenState) {
                                case 1:
                                    currentForm = new Contact2(Localizer.getText(372), screenState, null, contactList.getSelectedContact());
                                    break;
                                case 9:
                                    currentForm = new Contact2(Localizer.getText(87), screenState, null, null);
                                    break;
                                case 13:
                                case 54:
                                    currentForm = new Contact2(Localizer.getText(86), screenState, null, null);
                                    break;
                                case 14:
                                    currentForm = new Contact2(Localizer.getText(126), screenState, null, null);
                                    break;
                                // Screen 15 calls initStatusLoader instead of building the form
                                // inline.
                                case 15:
                                    initStatusLoader();
                                    break;
                                case 17:
                                    currentForm = new Contact2(Localizer.getText(186), screenState, null, null);
                                    break;
                                case 23:
                                    currentForm = new Contact2(Localizer.getText(158), screenState, null, null);
                                    break;
                                case 30:
                                    currentForm = new Contact2(Localizer.getText(248), screenState, null, null);
                                    break;
                                case 40:
                                    currentForm = new Contact2(Localizer.getText(262), screenState, null, null);
                                    break;
                                case 41:
                                    currentForm = new Contact2(Localizer.getText(8), screenState, null, null);
                                    break;
                                case 43:
                                    currentForm = new Contact2(Localizer.getText(340), screenState, null, null);
                                    break;
                                case 52:
                                    currentForm = new Contact2(Localizer.getText(15), screenState, null, contactList.getSelectedContact());
                                    break;
                                case 57:
                                    currentForm = new Contact2(Localizer.getText(11), screenState, null, contactList.getSelectedContact());
                                    break;
                                default:
                                    break;
                            }
                        }
                        // errorDialog is built here only for screen 49. Screens 18 and 36 draw
                        // whatever errorDialog already holds.
                        if((errorDialog == null || errorDialog.screenId != screenState) && screenState == 49) {
                            errorDialog = new Contact2(Localizer.getText(193), screenState, null, null);
                        }
                        // Screens 18, 36 and 49 draw errorDialog, and every other form screen
                        // draws currentForm.
                        switch (screenState) {
                            case 18:
                            case 36:
                            case 49:
                                errorDialog.drawScreen(g);
                                break;
                            default:
                                currentForm.drawScreen(g);
                                break;
                        }
                        y = screenHeight;
                    }
                } else {
                    // Bit 1 redraws the tab strip. When it is the only bit set, flags are cleared
                    // right away and nothing else is painted.
                    if((dirtyFlags & 1) > 0) {
                        navigator.drawTabs(g);
                        if(dirtyFlags == 1) {
                            dirtyFlags = 0;
                            return;
                        }
                        // A locked navigator cannot show its popup, so the flag is dropped before
                        // the check below.
                        if(navigator.locked && navigator.popupVisible) {
                            navigator.popupVisible = false;
                        }
                        // When the popup is visible, the area from y = bottomBarHeight to the
                        // bottom of the screen is filled and cleared before the popup and overlay
                        // are drawn. paint then returns early, so tab content and soft keys are
                        // not drawn.
                        if(navigator.popupVisible) {
                            Localizer.fillPanel(g, 0, bottomBarHeight, 2, screenWidth, screenHeight - bottomBarHeight, false, false);
                            Localizer.clearArea(g, 0, bottomBarHeight, screenWidth, screenHeight - bottomBarHeight);
                            navigator.drawPopup(g);
                            drawOverlay();
                            return;
                        }
                    }
                    // Tab content is drawn for any of bits 2, 64 or 128, and always on a full
                    // repaint because MAX_VALUE contains all three.
                    if((dirtyFlags & 2) > 0 || (dirtyFlags & 64) > 0 || (dirtyFlags & 128) > 0) {

                        switch (navigator.getTabType(navigator.currentTab)) {
                            case 1:
                                // The contact list reports how far down it drew, and that value
                                // becomes y. Its second argument is true only on a partial repaint
                                // with bit 64 set. For example, flags 66 pass true and MAX_VALUE
                                // passes false.
                                y = contactList.draw(g, (dirtyFlags != Integer.MAX_VALUE) && ((dirtyFlags & 64) > 0));
                                if(dirtyFlags != Integer.MAX_VALUE) {
                                    showSoftKeys = 0;
                                }
                                break;
                            case 2:
                                chatService.draw(g);
                                y = screenHeight;
                                if(dirtyFlags != Integer.MAX_VALUE) {
                                    showSoftKeys = 0;
                                }
                                break;
                            case 7:
                                // The panel may change the clip, so the clip is reset to the whole
                                // screen before the tab strip is drawn again over the panel.
                                currentMenu.panel.draw(g);
                                g.setClip(0, 0, screenWidth, screenHeight);
                                navigator.drawTabs(g);
                                // Only a repaint of exactly 128 leaves the soft keys unchanged for
                                // this tab type.
                                if(dirtyFlags == 128) {
                                    showSoftKeys = 0;
                                }
                                y = screenHeight;
                                break;
                            case 8:
                                // When the list is empty and the controller has no record 713,
                                // defaults are loaded before drawing.
                                if ((activeEntry.getItemCount() == 0) && !controller.hasRecord((short) 713)) {
                                    controller.loadDefaults();
                                }
                                activeEntry.drawList(g);
                                y = screenHeight;
                                break;
                            default:
                                navigator.getTab(navigator.currentTab).draw(g);
                                y = screenHeight;
                                if(dirtyFlags != Integer.MAX_VALUE) {
                                    showSoftKeys = 0;
                                }
                                break;
                        }
                    }
                }
            }

            // offsetX is the left edge of the first stacked dialog. subTitleY starts 2 pixels
            // below pendingScreen when one is shown, or at 2 otherwise.
            int offsetX = 3;
            int subTitleY;

            if (pendingScreen != null) {
                subTitleY = pendingScreen.height + 2;
            } else {
                subTitleY = 2;
            }
            if(activeDialog != null) {
                synchronized (activeDialog) {
                    // The dialog is locked while it draws. A partial repaint with bit 16 draws it
                    // with false, clears the flags and returns without touching the soft keys. A
                    // full repaint draws it with true and goes on.
                    if((dirtyFlags != Integer.MAX_VALUE) && (dirtyFlags & 16) > 0) {
                        activeDialog.drawDialog(g, false);
                        dirtyFlags = 0;
                        return;
                    }

                    activeDialog.drawDialog(g, true);
                }
            } else if(!itemList.isEmpty()) {
                synchronized (itemList) {
                    // A full repaint clears the whole screen before the top modal item is drawn at
                    // x 0.
                    if(dirtyFlags == Integer.MAX_VALUE) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        Localizer.clearArea(g, 0, 0, screenWidth, screenHeight);
                    }

                    ((MenuItem2) itemList.lastElement()).drawModal(g, 0);
                    // A partial repaint with bit 8 ends after the modal item and leaves the soft
                    // keys as they were.
                    if((dirtyFlags != Integer.MAX_VALUE) && (dirtyFlags & 8) > 0) {
                        dirtyFlags = 0;
                        return;
                    }
                }
            } else if(!dialogStack.isEmpty()) {
                synchronized (dialogStack) {
                    // Only the top dialog is drawn on partial repaints; a full repaint redraws the whole stack
                    for(int i = 0; i < dialogStack.size(); ++i) {
                        if(i == dialogStack.size() - 1) {
                            if(dirtyFlags == Integer.MAX_VALUE) {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                Localizer.clearArea(g, 0, 0, screenWidth, screenHeight);
                            }

                            ((MenuItem2) dialogStack.elementAt(i)).drawStacked(g, offsetX, subTitleY);
                        } else if (dirtyFlags == Integer.MAX_VALUE) {
                            ((MenuItem2) dialogStack.elementAt(i)).drawStacked(g, offsetX, subTitleY);
                        }
                        // Each deeper dialog shifts 10 pixels to the right. With three dialogs
                        // they start at x = 3, 13 and 23.
                        offsetX += 10;
                    }
                    // A partial repaint with bit 4 keeps the current soft keys.
                    if(dirtyFlags != Integer.MAX_VALUE) {
                        if((dirtyFlags & 4) > 0) {
                            showSoftKeys = 0;
                        }
                    }
                }
            }
            if(pendingScreen != null) {
                synchronized (pendingScreen) {
                    // The boolean is true when the dialog's height fits between y and the bottom
                    // bar with a 2-pixel margin. For example, with screenHeight 320,
                    // bottomBarHeight 30 and y 0 there are 288 pixels, so a height of 200 passes
                    // true. After a full-screen view y equals screenHeight, so the free space is
                    // negative and false is passed.
                    pendingScreen.drawDialog(g, (pendingScreen.height < screenHeight - bottomBarHeight - 2 - y));
                    // A repaint of exactly 16 keeps the current soft keys.
                    if(dirtyFlags == 16) {
                        showSoftKeys = 0;
                    }
                }
            }
            // The soft-key commands are chosen by priority. An active dialog comes first, then the
            // top modal item from peekModal, then screenState when peekHistory is empty, and a
            // history entry otherwise.
            if (showSoftKeys != 0) {

                g.setClip(0, 0, screenWidth, screenHeight);
                // A repaint of exactly 32 resets the clip but skips the command update.
                if(dirtyFlags != 32) {
                    MenuItem2 history = peekHistory();
                    MenuItem2 dialog = peekModal();
                    if(activeDialog == null) {
                        if(dialog != null) {
                            // The modal item's dialogType picks the command pair, and any unlisted
                            // type gets close and cancel.
                            switch (dialog.dialogType) {
                                case 1:
                                    setSoftKeys(okCommand, null);
                                    activeCommand = okCommand;
                                    break;
                                case 2:
                                    setSoftKeys(cancelCommand, null);
                                    activeCommand = cancelCommand;
                                    break;
                                case 3:
                                    setSoftKeys(okCommand, cancelCommand);
                                    activeCommand = okCommand;
                                    break;
                                case 5:
                                    setSoftKeys(chatCommand, friendsCommand);
                                    activeCommand = chatCommand;
                                    break;
                                case 6:
                                    setSoftKeys(okCommand, deleteCommand);
                                    activeCommand = okCommand;
                                    break;
                                case 7:
                                    setSoftKeys(photoCommand, null);
                                    activeCommand = photoCommand;
                                    break;
                                case 8:
                                    setSoftKeys(clearCommand, deleteCommand);
                                    activeCommand = clearCommand;
                                    break;
                                case 9:
                                    setSoftKeys(chatCommand, friendsCommand);
                                    activeCommand = chatCommand;
                                    break;
                                default:
                                    setSoftKeys(closeCommand, cancelCommand);
                                    activeCommand = closeCommand;
                                    break;
                            }
                        } else if (history == null) {

                            // With no modal item and no history, the commands follow the current
                            // screen. Unlisted screens keep their previous commands.
                            switch (screenState) {
                                case 1:
                                case 9:
                                case 13:
                                case 14:
                                case 15:
                                case 17:
                                case 23:
                                case 30:
                                case 40:
                                case 41:
                                case 43:
                                case 52:
                                case 53:
                                case 54:
                                case 57:
                                    // On form screens the selected item's type decides. Types 5
                                    // and 10 get ok, and most other items get add. The second key
                                    // is help on screen 15, none on screen 41 and cancel
                                    // otherwise.
                                    if (currentForm.getItemType(currentForm.getSelectedIndex()) == 5
                                            || currentForm.getItemType(currentForm.getSelectedIndex()) == 10) {
                                        if(screenState == 15) {
                                            setSoftKeys(okCommand, helpCommand);
                                        } else if(screenState == 41) {
                                            setSoftKeys(okCommand, null);
                                        } else {
                                            setSoftKeys(okCommand, cancelCommand);
                                        }
                                        activeCommand = okCommand;
                                    } else if (screenState == 9 && currentForm.getItemLabel(currentForm.getSelectedIndex()).compareTo(Localizer.getText(197)) == 0) {
                                        setSoftKeys(cancelCommand, null);
                                    } else if ((screenState == 57 || screenState == 52 || screenState == 30 || screenState == 1) && currentForm.getItemType(currentForm.getSelectedIndex()) == 12) {
                                        setSoftKeys(closeCommand, cancelCommand);
                                        activeCommand = closeCommand;
                                    } else {
                                        if(screenState == 15) {
                                            setSoftKeys(addCommand, helpCommand);
                                        } else if (screenState == 41) {
                                            setSoftKeys(addCommand, null);
                                        } else {
                                            setSoftKeys(addCommand, cancelCommand);
                                        }
                                        activeCommand = addCommand;
                                    }
                                    break;
                                case 6:
                                    // On screen 6 the tab type and extended mode decide. In
                                    // extended mode, tab types 4 and 5 show a back command unless
                                    // the tab is editing. Every other case offers send, and
                                    // extended mode adds confirm as the primary command.
                                    if (navigator.getTabType(navigator.currentTab) == 5 || navigator.getTabType(navigator.currentTab) == 4) {
                                        if (Config.extendedMode) {
                                            if (!navigator.getTab(navigator.currentTab).editing) {
                                                if(navigator.getTabType(navigator.currentTab) != 4) {
                                                    setSoftKeys(aboutCommand, backCommand);
                                                    activeCommand = aboutCommand;
                                                } else {
                                                    setSoftKeys(null, backCommand);
                                                    activeCommand = backCommand;
                                                }
                                            } else {
                                                setSoftKeys(sendCommand, confirmCommand);
                                                activeCommand = confirmCommand;
                                            }
                                        } else {
                                            setSoftKeys(sendCommand, null);
                                            activeCommand = sendCommand;
                                        }
                                    } else if (Config.extendedMode) {
                                        setSoftKeys(sendCommand, confirmCommand);
                                        activeCommand = confirmCommand;
                                    } else {
                                        setSoftKeys(sendCommand, null);
                                        activeCommand = sendCommand;
                                    }
                                    break;
                                case 7:
                                    setSoftKeys(cameraCommand, backCommand);
                                    activeCommand = cameraCommand;
                                    break;
                                case 10:
                                    setSoftKeys(sendCommand, null);
                                    activeCommand = sendCommand;
                                    break;
                                case 18:
                                case 36:
                                    setSoftKeys(backCommand, null);
                                    break;
                                case 45:
                                    // Screen 45 offers ok only at stage 2, and back otherwise.
                                    if (chatView.stage == 2) {
                                        setSoftKeys(okCommand, backCommand);
                                        activeCommand = okCommand;
                                    } else {
                                        setSoftKeys(backCommand, null);
                                    }
                                    break;
                                case 47:
                                    // Screen 47 depends on cachedForm: state 0 gives ok and back,
                                    // a non-null result gives ok and cancel, and anything else
                                    // gives cancel alone.
                                    if(cachedForm.state == 0) {
                                        setSoftKeys(okCommand, backCommand);
                                        activeCommand = okCommand;
                                    } else if (cachedForm.result != null) {
                                        setSoftKeys(okCommand, cancelCommand);
                                        activeCommand = okCommand;
                                    } else {
                                        setSoftKeys(cancelCommand, null);
                                        activeCommand = cancelCommand;
                                    }
                                    break;
                                case 48:
                                    // When the panel is not selecting, the second key appears only
                                    // when the panel has more than one entry.
                                    if(!currentMenu.panel.selecting) {
                                        if(currentMenu.panel.entries.size() > 1) {
                                            setSoftKeys(sendCommand, helpCommand2);
                                        } else {
                                            setSoftKeys(sendCommand, null);
                                        }
                                        activeCommand = sendCommand;
                                    } else {
                                        setSoftKeys(closeCommand, cancelCommand);
                                        activeCommand = closeCommand;
                                    }
                                    break;
                                case 49:
                                    setSoftKeys(okCommand, helpCommand);
                                    activeCommand = okCommand;
                                    break;
                                case 50:
                                    setSoftKeys(sendCommand, null);
                                    activeCommand = sendCommand;
                                    break;
                                case 55:
                                    if(Config.extendedMode) {
                                        setSoftKeys(sendCommand, refreshCommand);
                                    } else {
                                        setSoftKeys(sendCommand, null);
                                    }
                                    activeCommand = sendCommand;
                                    break;
                                case 59:
                                    setSoftKeys(closeCommand, backCommand);
                                    activeCommand = closeCommand;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // A non-null history entry always gets close and cancel.
                            setSoftKeys(closeCommand, cancelCommand);
                            activeCommand = closeCommand;
                        }
                    } else if(activeDialog.mode != 4) {
                        setSoftKeys(cancelCommand, null);
                        activeCommand = cancelCommand;
                    }
                }
            }
            // Clearing the mask here marks the request as handled, so the next paint does nothing
            // until new flags are set.
            dirtyFlags = 0;
        }
    }
}
