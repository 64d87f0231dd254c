/*
 * Builds the canvas's option menus and keeps a registry of image items keyed by id and by keyword
 * in contactMap. Binary blobs are decoded into images, either one image followed by a data block
 * or a counted array of images. New items are stored in the map, in currentItem and through
 * Localizer. Two space-separated token lists, friendList and aliases, drive both refreshItems and
 * the greedy prefix matcher. URLs are opened through the shared navigator. Old cached record
 * stores are pruned by timestamp. contactMap, friendList, aliases, navigator and imageCache are
 * each locked while changed, so background loaders and the UI thread can share them.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import multime.MultiME;
import multime.misc.PublicKeys;

import unnamed.ActionItem;
import unnamed.Contact2;
import unnamed.Contact4;
import unnamed.ContactList;
import unnamed.InputDispatcher;
import unnamed.MenuItem2;
import unnamed.Preferences;

/**
 * Menus built here all follow one pattern: create a MenuItem2 with an id and a localized title,
 * add options, then pack it before returning.
 */
public final class MainCanvas2 extends Canvas
        implements CommandListener, Runnable, PublicKeys {
    public int currentState;
    public static int countWidth;
    public static String statusText;
    public static boolean debugEnabled;
    public static int menuState;
    public int layoutMode = 1;
    /**
     * Holds two kinds of value: a MenuItem2 under its id, and the owning id String under each
     * extra keyword added by registerItem.
     */
    public Hashtable contactMap;
    public Vector emoticonList;
    /**
     * Tokens from the first argument of setPrefixes. Their order sets both the child order in
     * refreshItems and which prefix matchKeywords tries first.
     */
    private Vector friendList;
    /**
     * Tokens from the second argument of setPrefixes. matchKeywords tries these only when no
     * friendList token matched at a position.
     */
    private Vector aliases;
    private Vector pendingItems;
    private Command backCommand;
    public static Preferences focusedPage;
    private Command menuCommands[];
    public static String lastUrl;
    public static String errorText;
    private Config controller;
    /**
     * Maps a key to a record store name. clearRecordStores locks this table and removes entries
     * from it.
     */
    public static Hashtable imageCache;
    public InputDispatcher navigator;
    public ContactList contactList;
    public static Preferences contactPage;
    private static String labels[];
    public static int screenState;
    public static int displayMode;
    private boolean closing;
    public long lastUpdateTime;
    private MenuItem2 currentMenu;
    public MenuItem2 currentItem;
    public MenuItem2 activeEntry;
    public Contact2 currentForm;
    public Contact2 activeForm;
    public boolean busy;
    public static String buttonLabel;
    public static int deviceProfile;
    public boolean expanded;
    private Command helpCommand2;
    
    private MenuItem2 createOptionsMenu2() {
        MenuItem2 menu = new MenuItem2(62, Localizer.getString(151), false);
        // The second column of each option shows string 147 or 293 to reflect the current expanded
        // flag and whether layoutMode differs from 1.
        menu.addOption(-1, Localizer.getString(240), (byte)1, expanded ? Localizer.getString(147) : Localizer.getString(293), -1, false, null);
        menu.addOption(-1, Localizer.getString(112), (byte)1, layoutMode != 1 ? Localizer.getString(147) : Localizer.getString(293), -1, false, null);
        menu.pack();
        return menu;
    } 
    private MenuItem2 createFilterMenu() {
        MenuItem2 menu = new MenuItem2(9, Localizer.getString(234), false);
        // The option whose code equals currentState gets a "*" marker. Each option carries its
        // state value (1, 4, 3, 99) as its code.
        menu.addOption(8, Localizer.getString(224), (byte)1, currentState == 1 ? "*":null, 1, false, null);
        menu.addOption(9, Localizer.getString(28), (byte)1, currentState == 4 ? "*":null, 4, false, null);
        menu.addOption(10, Localizer.getString(35), (byte)1, currentState == 3 ? "*":null, 3, false, null);
        menu.addOption(11, Localizer.getString(26), (byte)1, currentState == 99 ? "*":null, 99, false, null);
        menu.pack();
        return menu;
    } 
    private MenuItem2 createListMenu(String title, boolean hasCheckBoxes) {
        MenuItem2 menu = new MenuItem2(8, title, false);        
        // Only when menuState is 33 is a leading extra option added before the contact entries.
        if(menuState == 33) {
            menu.addOption(-1, Localizer.getString(218), (byte)1, null, -1, false, null);
        }
        Vector data = contactList.getEntries();
        // Adds one option per contact entry, using the entry's label as text and its code as the
        // option value.
        for(int i=0; i<data.size(); ++i)
            menu.addOption(-1, ((Contact4)data.elementAt(i)).label, (byte)1, null, ((Contact4)data.elementAt(i)).code, false, null); 
        menu.pack();
        return menu;        
    } 
    /**
     * Joins the text of every selected child of activeEntry, each followed by a space, and passes
     * the result to Localizer. With no selection this is the empty string. Both branches below
     * produce the same concatenation.
     */
    public final void showSelection() {
        String value = "";
        Vector data = activeEntry.getChildren();        
        for(int i=0; i<data.size(); ++i) {
            MenuItem2 e = (MenuItem2)data.elementAt(i);
            if(e.selected) {
                if(value.length() > 0)
                    value += e.text + " ";
                else
                    value = e.text + " "; 
            }
        }
        Localizer.setSelectedText(value);        
    } 
    /**
     * Rebuilds currentItem's children in friendList order. A token found in contactMap becomes a
     * copy with that item's tag, id and image. Type 3 items use the first image of their array.
     * Unknown tokens become placeholders with a null tag and image.
     */
    private void refreshItems() {
        currentItem.clearItems();
        for(int i=0; i<friendList.size(); ++i) {
            if(contactMap.containsKey(friendList.elementAt(i).toString())) {
                MenuItem2 item = (MenuItem2)contactMap.get(friendList.elementAt(i).toString());
                switch(item.type) {
                case 2: 
                case 1: 
                case 4: 
                case 0: 
                    currentItem.addChild(new MenuItem2(item.tag, item.id, item.image));
                    break;
                case 3: 
                    currentItem.addChild(new MenuItem2(item.tag, item.id, item.images[0]));
                    break;
                } 
            } else {
                currentItem.addChild(new MenuItem2(null, friendList.elementAt(i).toString(), null));
            }
        } 
    } 
    /**
     * Sorts every cache entry by the long read from its store, then deletes the older half of the
     * stores and persists the smaller cache. The whole run holds the imageCache lock, so no entry
     * can be added partway through.
     */
    private static void clearRecordStores() {
        Vector temp;
        int left;
        int k;
        int middle;
        int right;
        MenuItem2 item2;
        synchronized(MainCanvas2.imageCache) {
            // Sort the cached entries by timestamp, then drop the older half.
            temp = new Vector();
            for(Enumeration e=MainCanvas2.imageCache.keys(); e.hasMoreElements(); ) {
                Object key = e.nextElement();
                MenuItem2 item = new MenuItem2(key.toString(),
                                       MainCanvas2.imageCache.get(key).toString(),
                                       readStoredLong(MainCanvas2.imageCache.get(key).
                                                          toString()));
                // Insertion sort into ascending timestamp order. An item older than the head goes
                // in front, one newer than the tail goes at the end, and anything else is placed
                // by binary search.
                if(temp.size() == 0)
                    temp.insertElementAt(item, 0);                
                else if(item.timestamp >= (item2 = (MenuItem2)temp.elementAt(0)).timestamp) {
                    if(item.timestamp > (item2 = (MenuItem2)temp.elementAt(temp.size() - 1)).timestamp)
                        temp.insertElementAt(item, temp.size());
                    else {
                        left = 0;
                        right = temp.size();
                        // Loop invariant: temp[left] is less than or equal to item, and right is
                        // an upper bound. For timestamps [10,20,30] and item 25: middle 1 gives
                        // 25>20 so left=1, middle 2 gives right=2, and the loop stops. Insertion
                        // at 2 yields [10,20,25,30].
                        while(right > left + 1) {
                            middle = left + ((right - left) / 2);
                            item2 = (MenuItem2)temp.elementAt(middle);
                            if(item.timestamp > item2.timestamp)
                                left = middle;
                            else
                                right = middle;
                        }

                        temp.insertElementAt(item, left + 1);
                    }
                } else {
                    temp.insertElementAt(item, 0);
                }
            }

            // Removes the first size/2 entries, which are the oldest. With 5 entries two are
            // removed; with 1 entry none are.
            for(k=0; k<temp.size() / 2; ++k) {
                item2 = (MenuItem2)temp.elementAt(k);
                try {
                    // A failed delete is ignored, and the cache entry below is still removed.
                    MultiME.deleteRecordStore(item2.storeName, "com.quavovia.Roshan.u");
                }
                catch(Exception e1) {}
                MainCanvas2.imageCache.remove(item2.key);
            }

            // Persists the reduced cache so it matches the stores that remain.
            Localizer.saveImageCache();
        }
    } 
    // Reads an image block followed by a second data block.
    public static Object[] readImageBundle(byte contents[]) {
        // Expected layout: int image length, image bytes, int data length, data bytes. Any read,
        // size or decode failure returns null instead of a partial result.
        int imageSize;
        byte imageContent[];
        int contentSize;
        byte bttonsContent[];
        ByteArrayInputStream in1 = null;
        DataInputStream in = null;
        Object result[] = new Object[2];
        try {
            in1 = new ByteArrayInputStream(contents);
            in = new DataInputStream(in1);
            imageSize = in.readInt();
            // Rejecting a negative length or one beyond the remaining bytes keeps the allocation
            // within the size of the input.
            if(imageSize < 0 || imageSize > in.available())
                throw new IOException("Invalid image size: " + imageSize);
            imageContent = new byte[imageSize];
            in.read(imageContent, 0, imageSize);
            result[0] = Image.createImage(imageContent, 0, imageContent.length);
            contentSize = in.readInt();
            if(contentSize < 0 || contentSize > in.available())
                throw new IOException("Invalid content size: " + contentSize);
            bttonsContent = new byte[contentSize];
            in.read(bttonsContent, 0, contentSize);
            // The second block is handed back as a fresh stream, so callers read it independently
            // of this method's streams.
            result[1] = new ByteArrayInputStream(bttonsContent);
            return result;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                if(in1 != null)
                    in1.close();
                if(in != null)
                    in.close();
            }
            catch(Exception ee) {
            }
        }

    }
    /**
     * Expected layout: int count, then count pairs of int length and image bytes. Returns null if
     * anything fails, so callers never get a partly filled array.
     */
    public static Image[] readImageArray(byte contents[]) {
        ByteArrayInputStream in1 = null;
        DataInputStream in = null;
        try {
            in1 = new ByteArrayInputStream(contents);
            in = new DataInputStream(in1);
            int count = in.readInt();
            // Each image needs at least its 4-byte length, so a count above available/4 cannot be
            // satisfied. For example, 12 remaining bytes allow at most 3.
            if(count < 0 || count > in.available() / 4)
                throw new IOException("Invalid image count: " + count);
            Image images[] = new Image[count];
            for(int i=0; i<images.length; ++i) {
                int size = in.readInt();
                if(size < 0 || size > in.available())
                    throw new IOException("Invalid image size: " + size);
                byte content[] = new byte[size];
                in.read(content, 0, content.length);
                images[i] = Image.createImage(content, 0, content.length);
            }
            return images;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                if(in1 != null)
                    in1.close();
                if(in != null)
                    in.close();
            }
            catch(Exception ex) {
            }
        }

    }
    /**
     * Decodes content by type and registers the item under the contactMap lock. Types 0 to 2 hold
     * one image, type 3 an image array, and type 4 a bundle whose image comes first. Any other
     * type is registered with no image.
     */
    public final void addImageItem(int type, String id, String tag, String keywords, byte content[]) {
        synchronized(contactMap) {
            Image image;
            Image images[];
            MenuItem2 item;
            if(tag != null)
                tag = tag.trim();
            // An id that lookupItem already resolves is left untouched, so a repeated download
            // does not register or store it twice.
            if(lookupItem(id) != null)
                return;
            image = null;
            images = null;
            switch(type) {
            case 2: 
            case 1: 
            case 0:     
                image = Image.createImage(content, 0, content.length);
                break;                
            case 3: 
                images = readImageArray(content);
                break;                
            case 4:                 
                image = (Image)(readImageBundle(content))[0];
                break;                
            default:
                break;
            }
            item = new MenuItem2(type, id, tag, keywords, image, images, content);
            registerItem(item, true, content);
        }
    } 
    /**
     * Puts the item in contactMap and, when it has an image, shows it in currentItem and
     * optionally persists it. Every keyword other than the id is then mapped to the id. Returns
     * null as soon as any store call fails. Entries already put into the map before that point
     * stay there.
     */
    private MenuItem2 registerItem(MenuItem2 item, boolean storeRecords, byte content[]) {
        synchronized(contactMap) {
            // Items without images are still mapped by id, but they are neither shown in
            // currentItem nor stored.
            if(item.image != null || item.images != null) {
                contactMap.put(item.id, item);
                switch(item.type) {
                case 2: 
                case 1: 
                case 4: 
                case 0:
                    currentItem.putImage(item.tag, item.image, item.id);
                    break;                    
                case 3:
                    // Type 3 items are shown using only the first image of their array.
                    currentItem.putImage(item.tag, item.images[0], item.id);
                    break;                    
                } 
                if(storeRecords &&
                   !Localizer.storeItem(item.type, item.id, item.keywords, item.tag, content))
                    return null;
            } else {
                contactMap.put(item.id, item);
            }
            if(item.keywords == null || item.keywords.length() == 0)
                return item;
            int next;
            // Splits keywords on single spaces. The for update moves past each separator,
            // including after continue. For id "smile" and keywords "smile :)", "smile" is skipped
            // and ":)" maps to "smile".
            for(int last = 0; last < item.keywords.length(); last = next + 1) {
                next = item.keywords.indexOf(" ", last);
                if(next == -1)
                    next = item.keywords.length();
                if(item.keywords.substring(last, next).equals(item.id))
                    continue;
                contactMap.put(item.keywords.substring(last, next), item.id);
                // Each alias is stored as its own type 0 record with no tag or content. Without
                // that record the mapping would exist only in memory.
                if(storeRecords && !Localizer.storeItem(0, item.id,
                                                     item.keywords.substring(last, next),
                                                     null, null))
                    return null;
            }

        }
        return item;
    } 
    /**
     * Replaces both token lists from space-separated strings, each under its own lock, then
     * rebuilds the visible children. A null argument just empties that list.
     */
    public final void setPrefixes(String f, String a) {
        synchronized(friendList) {
            friendList.removeAllElements();
            if(f != null) {
                f = f.trim();
                // Setting last to the separator index, and then the loop's ++, skips the space.
                // "ab cd" yields "ab" and "cd".
                for(int last = 0; last < f.length(); ++last) {
                    int next = f.indexOf(" ", last);
                    if(next == -1)
                        next = f.length();
                    String t = f.substring(last, next);
                    friendList.addElement(t);
                    last = next;
                }

            }
        }
        synchronized(aliases) {
            aliases.removeAllElements();
            if(a != null) {
                a = a.trim();
                for(int last = 0; last < a.length(); ++last) {
                    int next = a.indexOf(" ", last);
                    if(next == -1)
                        next = a.length();
                    String t = a.substring(last, next);
                    aliases.addElement(t);
                    last = next;
                }

            }
        }
        refreshItems();
    }
    /**
     * Scans src left to right and at each position takes the first matching token, trying
     * friendList before aliases. Each new token is appended to old, space-separated, and the scan
     * jumps past it. Returns old unchanged when nothing matches.
     */
    private String matchKeywords(String src, String old) {
        synchronized(friendList) {
            synchronized(aliases) {
                for(int last = 0; last < src.length(); ++last) {
                    boolean found = false;
                    for(int k = 0; k < friendList.size(); ++k) {
                        String f = friendList.elementAt(k).toString();
                        if(src.startsWith(f, last)) {
                            if(old == null)
                                old = f;
                            else if(old.indexOf(f) < 0) {
                                old = old.concat(" " + f);
                            }
                            // Advances by the length minus one because the loop's ++last supplies
                            // the final step past the match.
                            last += f.length() - 1;
                            found = true;
                            break;
                        }
                    }

                    if(found)
                        continue;
                    for(int k = 0; k < aliases.size(); ++k) {
                        String f = aliases.elementAt(k).toString();
                        if(src.startsWith(f, last)) {
                            if(old == null)
                                old = f;
                            else if(old.indexOf(f) < 0) {
                                old = old.concat(" " + f);
                            }
                            last += f.length() - 1;
                            break;
                        }
                    }

                }

            }
        }
        return old;
    }
    /**
     * Resolves the URL, finds or opens a navigator slot for the action, and loads the URL into it
     * while holding the navigator lock. History clearing and the redraw come after the lock is
     * released.
     */
    public final void openUrl(String url, String title,
                              boolean autoClose, boolean replaceChild,
                              ActionItem action) {
        synchronized(navigator) {
            MultiME.out.println("URL:" + url);
            // URLs that start with "P" are used as given; all others go through
            // Localizer.resolveUrl.
            if(!url.startsWith("P"))
                url = Localizer.resolveUrl(url);
            int pos = -1;
            if(action != null)
                pos = navigator.locate(action);
            if(action == null)
                action = new ActionItem(this, controller);
            // A new or unregistered action gets a fresh slot opened with code 7. If open fails,
            // nothing is loaded and no redraw happens. An existing slot is only brought forward
            // when autoClose is set.
            if(pos == -1) {
                if(!navigator.open(7, null, action, autoClose))
                    return;                
                navigator.locate(action);
            } else {
                if(autoClose)
                    navigator.activate(pos);
            }
            action.load(url, title, false, replaceChild);
        }
        clearHistory2();
        requestRedraw(Integer.MAX_VALUE);
    } 
    /**
     * With debugEnabled, builds a fresh form (screenState 17) and fills it from the entry.
     * Otherwise it marks the canvas as closing and adds an entry through addEntry. Both paths
     * request a full redraw.
     */
    private void applyMenuEntry(Contact4 e) {
        if(debugEnabled) {
            MainCanvas2.screenState = 17;
            clearHistory2();
            currentForm = new Contact2(Localizer.getString(186), 17, null, null);
            boolean stop = true;
            int k;
            // Only fields of type 0 or 3 are examined. The field keyed by string 200 gets the
            // entry's address or name, and the field keyed by string 201 ends the scan.
            for(k = 0; k < currentForm.size(); ++k) {
                if(currentForm.typeAt(k) == 0 ||
                   currentForm.typeAt(k) == 3) {
                    if(currentForm.keyAt(k) != null &&
                       currentForm.keyAt(k).equals(Localizer.getString(200))) {
                        // For kind 1 with an address, the value is the address. The label becomes
                        // "name (address)", using displayName over userName when both exist.
                        if(e.kind == 1 &&
                           e.address != null) {
                            currentForm.setValue(k, e.address);
                            if(e.userName != null || e.displayName != null)
                                currentForm.setLabel(k,
                                                              (e.displayName != null ?
                                                               e.displayName : e.userName) +
                                                              " (" + e.address + ")");

                        } else if(e.kind == 1) {
                            // Without an address, value and label are both set only when
                            // displayName exists, so the label is then displayName.
                            if(e.displayName != null) {
                                currentForm.setValue(k,
                                                              e.displayName != null ?
                                                              e.displayName : e.userName);
                                currentForm.setLabel(k,
                                                              e.displayName != null ?
                                                              e.displayName : e.userName);

                            }
                        } else {
                            // Any entry that is not kind 1 leaves the field empty and focuses it,
                            // and clearing stop keeps that focus.
                            stop = false;
                            currentForm.focusAt(k);
                        }
                    } else if(currentForm.keyAt(k) != null &&
                              currentForm.keyAt(k).equals(Localizer.getString(201))) {
                        currentForm.setValue(k, MainCanvas2.buttonLabel);
                        currentForm.setLabel(k, "+" + MainCanvas2.buttonLabel);
                        // When the earlier field was filled, focus moves forward to the first
                        // field of type 5 at or after this one.
                        if(stop) {
                            while(currentForm.typeAt(k) != 5) {
                                k++;
                            }

                            currentForm.focusAt(k);
                        }
                        break; 
                    }
                }

            }
            requestRedraw(Integer.MAX_VALUE);
        } else {
            closing = true;
            addEntry(Localizer.getString(7),
                                          23,
                                          Localizer.getString(152),
                                          MainCanvas2.screenState, 3,
                                      -1);

            requestRedraw(Integer.MAX_VALUE);
        }
    }
    private MenuItem2 createAccountMenu() {
        MenuItem2 menu = new MenuItem2(43, Localizer.getString(70), false);
        menu.addOption(-1, Localizer.getString(118), (byte)1, null, -1, false, null);
        // Extra options appear only when the focused form field is keyed by string 200.
        if(currentForm.keyAt(currentForm.focusedIndex()).equals(Localizer.getString(200))) {
            int nProfils = 0;
            menu.addOption(-1, Localizer.getString(119), (byte)1, null, -1, false, null);
            // Stops at the first entry of kind 1, so nProfils is 0 or 1 and only records whether
            // any such entry exists. That decides whether the option below gets state 2 or 1.
            for(int i=0; i<contactList.count(); ++i)
                if(contactList.entryAt(i).kind == 1) {
                    nProfils += 1;
                    break;
                }
            if(nProfils <= 0)
                menu.addOption(-1, Localizer.getString(279), (byte)2, null, -1, false, null);
            else {
                menu.addOption(-1, Localizer.getString(279), (byte)1, null, -1, false, null);
            }

        }
        menu.addOption(-1, Localizer.getString(243), (byte)1, null, -1, false, null);
        menu.pack();
        return menu;
    }
    private MenuItem2 createLoginMenu() {
        MenuItem2 menu = new MenuItem2(1, Localizer.getString(191), false);
        // The first option gets state 2 while controller.loginLocked is set, otherwise 1.
        int state = 2;
        if(!controller.loginLocked)
            state = 1;
        menu.addOptionWithFlag(-1, Localizer.getString(242), (byte)state, null, -1, false, null, true);
        menu.addOption(-1, Localizer.getString(121), (byte)1, null, -1, false, null);
        menu.pack();
        return menu;
    } 
    private MenuItem2 createMainMenu(boolean connected) {
        MenuItem2 menu = new MenuItem2(46, Localizer.getString(191), false);
        // The first option is offered only when connected is true.
        if(connected) {
            menu.addOptionWithFlag(-1, Localizer.getString(73), (byte)1, null, -1, false, null, true);
        }
        menu.addOptionWithFlag(-1, Localizer.getString(288), (byte)1, null, -1, false, null, true);
        menu.addOption(-1, Localizer.getString(373), (byte)1, null, -1, true, null);
        menu.addOption(-1, Localizer.getString(76), (byte)1, null, -1, false, null);
        // addItemsFrom returns the menu to use, so its result replaces menu before packing.
        menu = addItemsFrom(menu, emoticonList);
        menu.pack();
        return menu;
    } 
    private static MenuItem2 createChatMenu() {
        // Every option in this menu shares one state: 1 when Config.featuresEnabled is set,
        // otherwise 2. The About and Help menus below follow the same rule.
        byte state = 2;
        if(Config.featuresEnabled)
            state = 1;
        MenuItem2 menu = new MenuItem2(59, Localizer.getString(195), false);
        menu.addOption(-1, Localizer.getString(368), state, null, -1, false, null);
        menu.addOption(-1, Localizer.getString(369), state, null, -1, false, null);
        menu.addOption(-1, Localizer.getString(194), state, null, -1, false, null);
        menu.addOption(-1, Localizer.getString(370), state, null, -1, false, null);
        menu.addOption(-1, Localizer.getString(192), state, null, -1, false, null);
        menu.pack();
        return menu;
    } 
    private static MenuItem2 createAboutMenu() {
        byte state = 2;
        if(Config.featuresEnabled)
            state = 1;
        MenuItem2 menu = new MenuItem2(61, Localizer.getString(44),false);
        menu.addOption(-1, Localizer.getString(41), state, null, -1, false, null);
        menu.addOption(-1, Localizer.getString(299), state, null, -1, false, null);
        menu.pack();
        return menu;
    }
    private static MenuItem2 createHelpMenu() {
        byte state = 2;
        if(Config.featuresEnabled)
            state = 1;
        MenuItem2 menu = new MenuItem2(62, Localizer.getString(92),false);
        menu.addOption(-1, Localizer.getString(69), state, null, -1, false, null);
        menu.addOption(-1, Localizer.getString(5), state, null, -1, false, null);
        menu.addOption(-1, Localizer.getString(36), state, null, -1, false, null);
        menu.addOption(-1, Localizer.getString(313), state, null, -1, false, null);
        menu.pack();
        return menu;
    }
}
