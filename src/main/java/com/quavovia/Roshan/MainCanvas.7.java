package com.quavovia.Roshan;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

import unnamed.AccountModel;
import unnamed.Browser;
import unnamed.CatalogModel;
import unnamed.ChatList;
import unnamed.Dialog;
import unnamed.Menu;
import unnamed.PageStack;

/**
 * Main canvas: paints whichever screen currentScreen selects, with its popups and soft keys, and
 * forwards key events to MultiME. Most of its state is static and shared with other code.
 */
public final class MainCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    private Command addCommand;
    private Command cancelCommand;
    private Command cancelCommand2;
    private Command cancelCommand3;
    private Command backCommand;
    private Command backCommand2;
    private Command helpCommand;
    private Command selectCommand;
    private Command confirmCommand;
    private Command confirmCommand2;
    private Command homeCommand;
    private Command refreshCommand;
    private Command clearCommand;
    private Command loadCommand;
    private Command doneCommand;
    private Command newCommand;
    private Command addCommand2;
    private Command copyCommand;
    private Dispatcher dispatcher;
    public Vector dialogQueue;
    public Vector actionQueue;
    public Vector avatars2;
    public Vector blockedUsers;
    public Dialog alertPopup;
    public Dialog errorDialog;
    public FakeDisplay display;
    public Menu mainMenu;
    private Menu cardPanel;
    public PageStack deckView;
    public Dialog gallery;
    public CatalogModel boardController;
    public Browser chatPanel;
    private ChatList chatModel;
    public Menu buddyList;
    private AccountModel accountModel;
    private TextBox chatInput;
    private boolean editing;
    private Vector menuEntries;
    public Dialog contacts;
    private static String lastMessage;
    /**
     * Bitmask of repaint requests, and 0 means nothing to paint. Integer.MAX_VALUE means a full
     * repaint. Because it has every low bit set, each bit test must also check for MAX_VALUE
     * explicitly.
     */
    private static int lastState;
    public static int boldEllipsisWidth;
    public static int currentScreen;
    public static int cursorState;
    public static int counter2;
    public static int canvasWidth;
    public static int canvasHeight;
    public int lineCount;
    public static int bottomBarTop;
    public static boolean connected;
    private TextBox inputBox;
    private static String[] labels;
    public static String statusText;

    /**
     * Builds a new options menu on every call. Items depend on the selected buddy-list entry, and
     * entries from avatars2 are appended last.
     */
    private Menu buildMainMenu() {
        int itemStyle;
        // Extended mode uses item style 1 and the basic mode uses style 2. Every item below uses
        // this style.
        if (Dispatcher.extendedMode) {
            itemStyle = 1;
        } else {
            itemStyle = 2;
        }

        Menu menu = new Menu(10, StringTable.get(66), false);
        Menu rootMenu = this.deckView.getRootMenu();

        // Entry-specific items appear only when the buddy list has entries. Kind 1 gets one item
        // whose label depends on enabled. Kind 2 gets two items, or three when flagged. Any other
        // kind gets a single item.
        if (this.buddyList.getItemCount() > 0) {
            Menu selected = this.buddyList.getChild(this.buddyList.getSelectedIndex());
            if (selected.kind != 1) {
                if (selected.kind == 2) {
                    if (selected.flagged) {
                        menu.addItem(-1, StringTable.get(169), (byte) itemStyle, null, -1, false, null);
                        menu.addItem(-1, StringTable.get(358), (byte) itemStyle, null, -1, false, null);
                        menu.addItemWithSeparator(-1, StringTable.get(256), (byte) itemStyle, null, -1, false, null, true);
                    } else {
                        menu.addItem(-1, StringTable.get(169), (byte) itemStyle, null, -1, false, null);
                        menu.addItemWithSeparator(-1, StringTable.get(358), (byte) itemStyle, null, -1, false, null, true);
                    }
                } else {
                    menu.addItem(-1, StringTable.get(132), (byte) itemStyle, null, -1, false, null);
                }
            } else {
                String label;
                if (selected.enabled) {
                    label = StringTable.get(123);
                } else {
                    label = StringTable.get(77);
                }

                menu.addItemWithSeparator(-1, label, (byte) itemStyle, null, -1, false, null, true);
            }
        }

        // The "#" shortcut item is offered only when the root menu of the deck has items.
        if (rootMenu.items.size() != 0) {
            menu.addItem(-1, StringTable.get(9), (byte) itemStyle, null, -1, true, "#");
        }

        menu.addItem(-1, StringTable.get(270), (byte) itemStyle, null, -1, false, null);
        menu.addItemWithSeparator(-1, StringTable.get(91), (byte) itemStyle, null, -1, false, null, true);
        menu.addItem(-1, StringTable.get(373), (byte) itemStyle, null, -1, true, null);
        // layout() runs after appendEntries so the appended entries are measured too.
        Menu result = this.appendEntries(menu, this.avatars2);
        result.layout();
        return result;
    }

    /**
     * Key events go through MultiME's global handlers rather than being handled here.
     */
    public void keyRepeated(int key) {
        MultiME.globalKeyRepeated(this, key);
    }

    public void keyPressed(int key) {
        MultiME.globalKeyPressed(this, key);
    }

    /**
     * Paints only when lastState is nonzero, and most paths clear it to 0 at the end. The order is
     * base screen, then the overlays (contacts, dialogQueue, actionQueue), then the gallery, then
     * the soft keys.
     */
    public final void paint(Graphics graphics) {
        boolean drawSoftKeys = true;
        Menu currentPage = null;
        int contentBottom = 0;

        if (this.deckView != null) {
            currentPage = this.deckView.getMenu(this.deckView.currentIndex);
        }

        // Pending board updates are flushed before drawing. This is skipped on screen 10 and on a
        // partial board redraw (bit 64 without a full repaint).
        if (lastState != 0) {
            if ((lastState == Integer.MAX_VALUE || (lastState & 64) <= 0) && currentScreen != 10 && this.boardController != null && this.boardController.getPendingCount() > 0) {
                this.boardController.flush();
                this.boardController.update();
            }

            // Queued notices are shown as prompts once no other popup or text box is open
            if ((!this.blockedUsers.isEmpty() || !this.menuEntries.isEmpty()) && this.contacts == null && this.gallery == null && this.dialogQueue.isEmpty() && this.actionQueue.isEmpty() && this.display.getCurrent() != this.inputBox && this.display.getCurrent() != this.chatInput && (currentScreen == 10 || currentScreen == 6 || currentScreen == 50)) {
                // Only the first blocked-user notice is shown per paint. Category 1 picks prompt
                // kind 9 or 8 from requestType. Category 2 in state 1 picks the fallback text from
                // result. Each prompt is followed by a full repaint request.
                if (!this.blockedUsers.isEmpty()) {
                    Menu notice = (Menu) this.blockedUsers.firstElement();
                    if (notice.category != 2) {
                        if (notice.category == 1) {
                            if (notice.requestType != 1) {
                                if (notice.requestType == 2) {
                                    showPrompt(notice.senderName, 51, (notice.body != null) ? notice.body : StringTable.get(241), currentScreen, 8, -1);
                                }
                            } else {
                                showPrompt(notice.senderName, 51, (notice.body != null) ? notice.body : StringTable.get(241), currentScreen, 9, -1);
                            }
                        }
                    } else if (notice.state == 1) {
                        if (notice.result != 0) {
                            if (notice.result == 1) {
                                showPrompt(notice.caption, 43, (notice.details != null) ? notice.details : StringTable.get(337), currentScreen, 7, -1);
                            }
                        } else {
                            showPrompt(notice.caption, 43, (notice.details != null) ? notice.details : StringTable.get(152), currentScreen, 7, -1);
                        }
                    }
                    requestRepaint(Integer.MAX_VALUE);
                } else if (!this.menuEntries.isEmpty()) {
                    // The entry queue is locked while peeking, because it can change outside the
                    // paint call.
                    synchronized (this.menuEntries) {
                        showPrompt(this.peekQueuedEntry().getText((short) 4), cursorState, StringTable.get(124), currentScreen, 5, -1);
                    }
                    requestRepaint(Integer.MAX_VALUE);
                }
            }

            // The base screen is drawn on a full repaint, on exactly state 2, when no overlay bit
            // (4, 8, 16) is set, or while the gallery is open.
            if (lastState == Integer.MAX_VALUE || lastState == 2 || (lastState & 4) <= 0 && (lastState & 16) <= 0 && (lastState & 8) <= 0 || this.gallery != null) {
                // On a partial request with a popup or contacts open, the screen underneath is not
                // redrawn. Only pending board changes are flushed, then paint returns.
                if (lastState != Integer.MAX_VALUE && (!this.dialogQueue.isEmpty() || !this.actionQueue.isEmpty() || this.contacts != null) && (lastState & 4) == 0 && (lastState & 16) == 0 && (lastState & 8) == 0) {
                    if (this.boardController != null && this.boardController.getPendingCount() > 0) {
                        this.boardController.flush();
                        this.boardController.update();
                    }

                    return;
                }

                if (currentScreen != 10 && currentScreen != 6 && currentScreen != 50 && currentScreen != 55 && currentScreen != 48) {
                    if (currentScreen != 45) {
                        if (currentScreen != 47) {
                            if (currentScreen != 7 && currentScreen != 59) {
                                // alertPopup is rebuilt only when the screen changes, so its
                                // selection survives repaints of the same screen. Screens not
                                // listed below, including 15, need an alertPopup already built for
                                // this screen.
                                if (this.alertPopup == null || this.alertPopup.screenId != currentScreen) {
                                    switch (currentScreen) {
                                        case 1:
                                            this.alertPopup = new Dialog(StringTable.get(372), currentScreen, null, this.boardController.getItems());
                                            break;
                                        case 9:
                                            this.alertPopup = new Dialog(StringTable.get(87), currentScreen, null, null);
                                            break;
                                        case 13:
                                        case 54:
                                            this.alertPopup = new Dialog(StringTable.get(86), currentScreen, null, null);
                                            break;
                                        case 14:
                                            this.alertPopup = new Dialog(StringTable.get(126), currentScreen, null, null);
                                            break;
                                        case 15:
                                            this.openOptions();
                                            break;
                                        case 17:
                                            this.alertPopup = new Dialog(StringTable.get(186), currentScreen, null, null);
                                            break;
                                        case 23:
                                            this.alertPopup = new Dialog(StringTable.get(158), currentScreen, null, null);
                                            break;
                                        case 30:
                                            this.alertPopup = new Dialog(StringTable.get(248), currentScreen, null, null);
                                            break;
                                        case 40:
                                            this.alertPopup = new Dialog(StringTable.get(262), currentScreen, null, null);
                                            break;
                                        case 41:
                                            this.alertPopup = new Dialog(StringTable.get(8), currentScreen, null, null);
                                            break;
                                        case 43:
                                            this.alertPopup = new Dialog(StringTable.get(340), currentScreen, null, null);
                                            break;
                                        case 52:
                                            this.alertPopup = new Dialog(StringTable.get(15), currentScreen, null, this.boardController.getItems());
                                            break;
                                        case 57:
                                            this.alertPopup = new Dialog(StringTable.get(11), currentScreen, null, this.boardController.getItems());
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // errorDialog is created only for screen 49. Screens 18 and 36
                                // draw whichever errorDialog already exists.
                                if ((this.errorDialog == null || this.errorDialog.screenId != currentScreen) && currentScreen == 49) {
                                    this.errorDialog = new Dialog(StringTable.get(193), currentScreen, null, null);
                                }

                                switch (currentScreen) {
                                    case 18:
                                    case 36:
                                    case 49:
                                        this.errorDialog.draw(graphics);
                                        break;
                                    default:
                                        this.alertPopup.draw(graphics);
                                        break;
                                }
                                // A value of canvasHeight means the content fills the screen. This
                                // value feeds the gallery fit test further down.
                                contentBottom = canvasHeight;
                            } else {
                                if (currentScreen == 7) {
                                    // paintPage returns a link, which is acted on only when it
                                    // differs from lastMessage. A link to a known menu wakes the
                                    // thread waiting on this canvas. Any other link starts a page
                                    // load.
                                    String link = this.mainMenu.paintPage(graphics);
                                    if (link != null && (lastMessage == null || !lastMessage.equals(link))) {
                                        if (this.findMenu(link) != null) {
                                            this.editing = true;
                                            synchronized (this) {
                                                try {
                                                    this.notify();
                                                } catch (Exception ignored) {}
                                            }
                                        } else {
                                            this.loadPage(link, 0);
                                        }
                                    }
                                } else if (currentScreen == 59) {
                                    this.cardPanel.paintPage(graphics);
                                }

                                contentBottom = canvasHeight;
                                // Full-screen pages hide the soft keys except on a full repaint.
                                if (lastState != Integer.MAX_VALUE) {
                                    drawSoftKeys = false;
                                }
                            }
                        } else {
                            this.accountModel.draw(graphics);
                            contentBottom = canvasHeight;
                        }
                    } else if (this.chatModel.status >= 1) {
                        this.chatModel.draw(graphics);
                        contentBottom = canvasHeight;
                    }
                } else {
                    // Bit 1 asks for a deck redraw. A request of exactly 1 is finished after the
                    // deck is drawn, with no overlays or soft keys.
                    if ((lastState & 1) > 0) {
                        this.deckView.draw(graphics);
                        if (lastState == 1) {
                            lastState = 0;
                            return;
                        }

                        // Loading cancels the deck animation, so no overlay frame is drawn while a
                        // page loads.
                        if (this.deckView.loading && this.deckView.animating) {
                            this.deckView.animating = false;
                        }

                        // While animating, only the bottom bar and deck overlay are drawn, and
                        // paint returns early.
                        if (this.deckView.animating) {
                            StringTable.drawPanel(graphics, 0, bottomBarTop, 2, canvasWidth, canvasHeight - bottomBarTop, false, false);
                            StringTable.fillBackground(graphics, 0, bottomBarTop, canvasWidth, canvasHeight - bottomBarTop);
                            this.deckView.drawOverlay(graphics);
                            this.finishPaint();
                            return;
                        }
                    }

                    // Page content is redrawn for bits 2, 64 or 128. The page type picks the
                    // renderer: 1 board, 2 chat panel, 8 buddy list, 7 content plus deck, anything
                    // else the page's own renderer.
                    if ((lastState & 2) > 0 || (lastState & 64) > 0 || (lastState & 128) > 0) {
                        int pageType = this.deckView.getPageType(this.deckView.currentIndex);
                        if (pageType != 1) {
                            if (pageType != 2) {
                                if (pageType != 8) {
                                    if (pageType == 7) {
                                        currentPage.content.draw(graphics);
                                        // The clip is reset after the content draw so the deck
                                        // draws across the whole canvas.
                                        graphics.setClip(0, 0, canvasWidth, canvasHeight);
                                        this.deckView.draw(graphics);
                                        if (lastState == 128) {
                                            drawSoftKeys = false;
                                        }
                                        contentBottom = canvasHeight;
                                    } else {
                                        this.deckView.getPage(this.deckView.currentIndex).render(graphics);
                                        contentBottom = canvasHeight;
                                        if (lastState != Integer.MAX_VALUE) {
                                            drawSoftKeys = false;
                                        }
                                    }
                                } else {
                                    // A refresh is started only when the list is empty and request
                                    // 713 is not already pending. Without the pending check, every
                                    // repaint would send another request.
                                    if (this.buddyList.getItemCount() == 0 && !this.dispatcher.isRequestPending((short) 713)) {
                                        this.dispatcher.refresh();
                                    }

                                    this.buddyList.paintList(graphics);
                                    contentBottom = canvasHeight;
                                }
                            } else {
                                this.chatPanel.draw(graphics);
                                contentBottom = canvasHeight;
                                if (lastState != Integer.MAX_VALUE) {
                                    drawSoftKeys = false;
                                }
                            }
                        } else {
                            // Bit 64 without a full repaint draws the board in partial mode. The
                            // returned bottom edge sizes the gallery below.
                            if (lastState != Integer.MAX_VALUE && (lastState & 64) > 0) {
                                contentBottom = this.boardController.draw(graphics, true);
                            } else {
                                contentBottom = this.boardController.draw(graphics, false);
                            }

                            if (lastState != Integer.MAX_VALUE) {
                                drawSoftKeys = false;
                            }
                        }
                    }
                }
            }

            // Stacked action popups start at x 3 and shift 10 px right per level, so three popups
            // sit at x 3, 13 and 23. They start 2 px down, or 2 px below the gallery when one is
            // open.
            int offsetX = 3;
            int offsetY;
            if (this.gallery != null) {
                offsetY = this.gallery.height + 2;
            } else {
                offsetY = 2;
            }

            // break overlays skips the remaining overlays but still draws the gallery and soft
            // keys. A return skips both and clears lastState first. Contacts takes precedence over
            // dialogQueue, which takes precedence over actionQueue.
            overlays: {
                if (this.contacts != null) {
                    synchronized (this.contacts) {
                        // Contacts gets a full draw on a full repaint or when bit 16 is clear.
                        // With bit 16, only the overlay is updated, and paint stops there.
                        if (lastState == Integer.MAX_VALUE || (lastState & 16) <= 0) {
                            this.contacts.drawOverlay(graphics, true);
                            break overlays;
                        }
                        this.contacts.drawOverlay(graphics, false);
                        lastState = 0;
                    }
                    return;
                }

                if (!this.dialogQueue.isEmpty()) {
                    synchronized (this.dialogQueue) {
                        if (lastState == Integer.MAX_VALUE) {
                            // On a full repaint the clip is reset and the background filled before
                            // the popup, so no stale pixels show around it.
                            graphics.setClip(0, 0, canvasWidth, canvasHeight);
                            StringTable.fillBackground(graphics, 0, 0, canvasWidth, canvasHeight);
                        }

                        ((Menu) this.dialogQueue.lastElement()).paintPopup(graphics, 0);
                        if (lastState == Integer.MAX_VALUE || (lastState & 8) <= 0) {
                            break overlays;
                        }
                        lastState = 0;
                    }
                    return;
                }

                if (!this.actionQueue.isEmpty()) {
                    synchronized (this.actionQueue) {
                        // Only the topmost popup is redrawn unless everything is repainted
                        int index = 0;
                        while (index < this.actionQueue.size()) {
                            // Lower popups are repainted only on a full repaint. Otherwise just
                            // the topmost popup, the last element, is drawn.
                            if (index == this.actionQueue.size() - 1) {
                                if (lastState == Integer.MAX_VALUE) {
                                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                                    StringTable.fillBackground(graphics, 0, 0, canvasWidth, canvasHeight);
                                }

                                ((Menu) this.actionQueue.elementAt(index)).paintStacked(graphics, offsetX, offsetY);
                            } else if (lastState == Integer.MAX_VALUE) {
                                ((Menu) this.actionQueue.elementAt(index)).paintStacked(graphics, offsetX, offsetY);
                            }
                            index++;
                            offsetX += 10;
                        }

                        // A popup-only update (bit 4) leaves the soft keys as they are.
                        if (lastState != Integer.MAX_VALUE && (lastState & 4) > 0) {
                            drawSoftKeys = false;
                        }
                    }
                }
            }

            if (this.gallery != null) {
                synchronized (this.gallery) {
                    // The flag is true when the gallery height is below canvasHeight -
                    // bottomBarTop - 2 - contentBottom. With canvasHeight 320, bottomBarTop 290
                    // and contentBottom 0 the limit is 28. When contentBottom is canvasHeight the
                    // limit is negative and the flag is false.
                    this.gallery.drawOverlay(graphics, this.gallery.height < canvasHeight - bottomBarTop - 2 - contentBottom);
                    if (lastState == 16) {
                        drawSoftKeys = false;
                    }
                }
            }

            if (drawSoftKeys) {
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                // A request of exactly 32 keeps the current soft keys. Otherwise they are chosen
                // with this precedence: contacts, then the top form, then the top menu, then the
                // current screen.
                if (lastState != 32) {
                    Menu topMenu = this.peekMenu();
                    Menu topForm = this.peekForm();
                    if (this.contacts == null) {
                        if (topForm == null) {
                            if (topMenu == null) {
                                switch (currentScreen) {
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
                                        // cancelCommand3 always mirrors the first soft key
                                        // wherever it is assigned. Branches that do not assign it
                                        // keep the previous value. Items of type 5 or 10 get
                                        // cancelCommand2. Screen 9 with the item text from entry
                                        // 197 offers only cancel.
                                        if (this.alertPopup.getItemType(this.alertPopup.getSelectedIndex()) != 5 && this.alertPopup.getItemType(this.alertPopup.getSelectedIndex()) != 10) {
                                            if (currentScreen == 9 && this.alertPopup.getItemText(this.alertPopup.getSelectedIndex()).compareTo(StringTable.get(197)) == 0) {
                                                setSoftKeys(cancelCommand, null);
                                                break;
                                            }

                                            // && binds tighter than ||. Item type 12 on screens
                                            // 57, 52, 30 and 1 gets back/cancel, and every other
                                            // case takes the confirm branch. Screen 15 adds help,
                                            // and screen 41 has no second key.
                                            if (currentScreen != 57 && currentScreen != 52 && currentScreen != 30 && currentScreen != 1 || this.alertPopup.getItemType(this.alertPopup.getSelectedIndex()) != 12) {
                                                if (currentScreen != 15) {
                                                    if (currentScreen != 41) {
                                                        setSoftKeys(confirmCommand, cancelCommand);
                                                    } else {
                                                        setSoftKeys(confirmCommand, null);
                                                    }
                                                } else {
                                                    setSoftKeys(confirmCommand, helpCommand);
                                                }
                                                cancelCommand3 = confirmCommand;
                                                break;
                                            }

                                            setSoftKeys(backCommand2, cancelCommand);
                                            cancelCommand3 = backCommand2;
                                            break;
                                        }

                                        if (currentScreen != 15) {
                                            if (currentScreen == 41) {
                                                setSoftKeys(cancelCommand2, null);
                                            } else {
                                                setSoftKeys(cancelCommand2, cancelCommand);
                                            }
                                        } else {
                                            setSoftKeys(cancelCommand2, helpCommand);
                                        }
                                        cancelCommand3 = cancelCommand2;
                                        break;
                                    case 6:
                                        switch (this.deckView.getPageType(this.deckView.currentIndex)) {
                                            case 4:
                                            case 5:
                                                if (Dispatcher.extendedMode) {
                                                    // In extended mode an unfocused page of type 4 has
                                                    // no first key, and an unfocused page of type 5 gets
                                                    // confirmCommand2.
                                                    if (!this.deckView.getPage(this.deckView.currentIndex).focused) {
                                                        if (this.deckView.getPageType(this.deckView.currentIndex) != 4) {
                                                            setSoftKeys(confirmCommand2, backCommand);
                                                            cancelCommand3 = confirmCommand2;
                                                            break;
                                                        }
                                                        setSoftKeys(null, backCommand);
                                                        cancelCommand3 = backCommand;
                                                        break;
                                                    }
                                                    setSoftKeys(addCommand, selectCommand);
                                                    cancelCommand3 = selectCommand;
                                                    break;
                                                }
                                                setSoftKeys(addCommand, null);
                                                cancelCommand3 = addCommand;
                                                break;
                                            default:
                                                if (Dispatcher.extendedMode) {
                                                    setSoftKeys(addCommand, selectCommand);
                                                    cancelCommand3 = selectCommand;
                                                    break;
                                                }
                                                setSoftKeys(addCommand, null);
                                                cancelCommand3 = addCommand;
                                                break;
                                        }
                                        break;
                                    case 7:
                                        setSoftKeys(homeCommand, backCommand);
                                        cancelCommand3 = homeCommand;
                                        break;
                                    case 10:
                                        setSoftKeys(addCommand, null);
                                        cancelCommand3 = addCommand;
                                        break;
                                    case 18:
                                    case 36:
                                        setSoftKeys(backCommand, null);
                                        break;
                                    case 45:
                                        if (this.chatModel.status == 2) {
                                            setSoftKeys(cancelCommand2, backCommand);
                                            cancelCommand3 = cancelCommand2;
                                            break;
                                        }
                                        setSoftKeys(backCommand, null);
                                        break;
                                    case 47:
                                        if (this.accountModel.step != 0) {
                                            if (this.accountModel.selection != null) {
                                                setSoftKeys(cancelCommand2, cancelCommand);
                                                cancelCommand3 = cancelCommand2;
                                                break;
                                            }
                                            setSoftKeys(cancelCommand, null);
                                            cancelCommand3 = cancelCommand;
                                            break;
                                        }
                                        setSoftKeys(cancelCommand2, backCommand);
                                        cancelCommand3 = cancelCommand2;
                                        break;
                                    case 48:
                                        // Screen 48 reads the current deck page, so it needs
                                        // deckView set. A collapsed page offers copyCommand only
                                        // when it has more than one page.
                                        if (!currentPage.content.expanded) {
                                            if (currentPage.content.pages.size() > 1) {
                                                setSoftKeys(addCommand, copyCommand);
                                            } else {
                                                setSoftKeys(addCommand, null);
                                            }
                                            cancelCommand3 = addCommand;
                                            break;
                                        }
                                        setSoftKeys(backCommand2, cancelCommand);
                                        cancelCommand3 = backCommand2;
                                        break;
                                    case 49:
                                        setSoftKeys(cancelCommand2, helpCommand);
                                        cancelCommand3 = cancelCommand2;
                                        break;
                                    case 50:
                                        setSoftKeys(addCommand, null);
                                        cancelCommand3 = addCommand;
                                        break;
                                    case 55:
                                        if (Dispatcher.extendedMode) {
                                            setSoftKeys(addCommand, refreshCommand);
                                        } else {
                                            setSoftKeys(addCommand, null);
                                        }
                                        cancelCommand3 = addCommand;
                                        break;
                                    case 59:
                                        setSoftKeys(backCommand2, backCommand);
                                        cancelCommand3 = backCommand2;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                setSoftKeys(backCommand2, cancelCommand);
                                cancelCommand3 = backCommand2;
                            }
                        } else {
                            switch (topForm.formType) {
                                case 1:
                                    setSoftKeys(cancelCommand2, null);
                                    cancelCommand3 = cancelCommand2;
                                    break;
                                case 2:
                                    setSoftKeys(cancelCommand, null);
                                    cancelCommand3 = cancelCommand;
                                    break;
                                case 3:
                                    setSoftKeys(cancelCommand2, cancelCommand);
                                    cancelCommand3 = cancelCommand2;
                                    break;
                                case 5:
                                    setSoftKeys(doneCommand, newCommand);
                                    cancelCommand3 = doneCommand;
                                    break;
                                case 6:
                                    setSoftKeys(cancelCommand2, clearCommand);
                                    cancelCommand3 = cancelCommand2;
                                    break;
                                case 7:
                                    setSoftKeys(addCommand2, null);
                                    cancelCommand3 = addCommand2;
                                    break;
                                case 8:
                                    setSoftKeys(loadCommand, clearCommand);
                                    cancelCommand3 = loadCommand;
                                    break;
                                case 9:
                                    setSoftKeys(doneCommand, newCommand);
                                    cancelCommand3 = doneCommand;
                                    break;
                                default:
                                    setSoftKeys(backCommand2, cancelCommand);
                                    cancelCommand3 = backCommand2;
                                    break;
                            }
                        }
                    } else if (this.contacts.mode != 4) {
                        setSoftKeys(cancelCommand, null);
                        cancelCommand3 = cancelCommand;
                    }
                }
            }

            // Clearing the state makes the next paint a no-op until a new repaint request sets
            // bits.
            lastState = 0;
        }
    }
}
