/*
 * Keeps the canvas's settings, cached images, configuration and counters in named record stores,
 * going through MultiME's record-store calls with the same owner string each time. Settings and
 * configs are turned into bytes with SettingsStore.toBytes and read back with load over a
 * ByteArrayInputStream. Images are cached one per record store, and the shared static imageCache
 * hashtable maps each image URL to its store's name. Most writes delete the target store, reopen
 * it with create set and add records, so a brand-new store hands out record IDs from 1 and the
 * readers can always ask for getRecord(1). When a stored config is missing or stale, the code
 * falls back to bundled resources.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

import unnamed.AlertBox;
import unnamed.AlertManager;
import unnamed.CameraCapture;
import unnamed.ChatStore;
import unnamed.ContactEntry;
import unnamed.ContactList;
import unnamed.FilePicker;
import unnamed.MenuItem;
import unnamed.PageView;
import unnamed.SettingsStore;

/**
 * Nearly every field is static, so the caches, settings stores and flags below are shared by all
 * instances and can be reached without one; the instance methods here still read those statics,
 * such as imageCache and userPrefs.
 */
public final class ChatCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    /**
     * When true, the idle loop flips blinkPhase on a timer instead of waiting: every 750 ms in
     * general, or every third 250 ms tick on screen 6. Set by incrementBusy and cleared when
     * busyCount falls back to 0.
     */
    private static boolean busy;
    /**
     * bit flags telling paint() which parts to redraw; Integer.MAX_VALUE redraws everything
     */
    private static int redrawFlags;
    /** Counts requestRepaint calls, so paint can tell that one came while it ran. */
    private volatile int repaintRequests;
    /**
     * Counts 250 ms ticks on screen 6 while busy. When it reaches 2, blinkPhase flips and the
     * count resets.
     */
    private static int tickCount;
    /**
     * parts of the last action returned by a page view
     */
    private static String[] dialogAction;
    /**
     * A settings store kept beside the default, session, user and language stores; none of them is
     * read in the command handling below.
     */
    private static SettingsStore settings;
    private static String pendingResourceName;
    /**
     * The phone number last chosen or typed for the form field at index 1. Submitted as the
     * second-to-last-but-one argument of `requestCall`.
     */
    private static String calleeNumber;
    /**
     * The phone number last chosen or typed for any other form field. It is cleared together with
     * `calleeNumber` each time a form is validated.
     */
    private static String callerNumber;
    /**
     * Mobile numbers of the full contacts listed when the contact picker is built. The vector is
     * rebuilt from empty on every build.
     */
    private static Vector contactMobiles;
    /**
     * Held with `versionNoticeShown`; both are cleared when an invite-related prompt in input mode 14
     * is confirmed.
     */
    public static String serverNotice;
    public static boolean im6SignedIn;
    public static int contentHeight;
    /**
     * opened from contact list entries of type 6
     */
    public static String mailUrl;
    public static int boldEllipsisWidth;
    public static boolean im3Configured;
    public static byte serverNoticeMode;
    public static Font normalFont;
    public static Graphics measureGraphics;
    /**
     * Maps an image URL to the name of the record store that holds its bytes, or to the empty
     * marker that cacheData stores when it has no data; loadCachedImage and cacheData both lock on
     * this object, so it must be non-null before either runs.
     *
     * Filled at startup from store "40" with key/value string pairs. The load holds this table's
     * lock for its whole length.
     * Created empty in the constructor.
     * Maps a cache key to a record-store name; evictOldestCachedImages drops half of its entries at a
     * time.
     */
    public static Hashtable imageCache;
    public static Image displayPictureImage;
    public static SettingsStore defaultConfig;
    public static boolean mobileVerified;
    public static String appVersion;
    /**
     * Added to every recent entry as the "CT:<connectionType>:" prefix.
     */
    public static int connectionType;
    public static Font boldFont;
    public static String ownMessageTokens;
    public static Image logoImage;
    public static int screenWidth;
    public static SettingsStore serverConfig;
    /**
     * First of the five partner flags, with im4SignedIn, im6SignedIn, im3SignedIn and
     * im7SignedIn, matched in order to im2Configured, im4Configured, im6Configured, im3Configured
     * and im7Configured. Any partner being set turns the alerts header from label 294 into 295,
     * and the matching partner turns the status action label from 296 into 297.
     */
    public static boolean im2SignedIn;
    public static Font largeFont;
    public static SettingsStore languagePack;
    public static String mobileNumber;
    public static boolean im4SignedIn;
    public static int screenHeight;
    public static String platformName;
    /**
     * Settings store for reading and saving settings.
     * Settings read by the builders: string key 1 gives the main list title and string key 6 feeds
     * the history menu. Integer keys 5, 8 and 7 give the three toggles of the account info menu,
     * where a stored 1 picks label 223 and any other value picks 221.
     */
    public static SettingsStore userPrefs;
    public static boolean im3SignedIn;
    public static int tabBarHeight;
    /**
     * The first half of a two-step input. It holds a message typed before the number is asked for,
     * a number for dialling, or the draft of a chat message while a mention is being picked.
     */
    public static String inputText;
    public static int viewHeight;
    public static boolean im7SignedIn;
    /**
     * Holds the URI passed to composeSms until the text input it opens is answered.
     * Second value submitted with `inputText` by `requestCall` when input mode 29 is
     * confirmed.
     */
    public static String pendingRecipient;
    public static int viewWidth;
    /**
     * First of five static flags, with im4Configured, im6Configured, im3Configured and
     * im7Configured in that order. Each one adds its own entry to the alerts menu, carrying codes
     * 85 to 89 respectively, and makes the last status menu entry enabled when imAccountId holds
     * its code.
     */
    public static boolean im2Configured;
    public static String serverNoticeUrl;
    /**
     * Pixel width of "..." in normalFont, set once in the constructor.
     */
    public static int ellipsisWidth;
    public static boolean im4Configured;
    public static String linkBaseUrl;
    public static int boldCounterWidth;
    public static boolean im6Configured;
    /**
     * Pixel width of a single space in normalFont.
     */
    public static int spaceWidth;
    public static boolean im7Configured;
    public static String accountName;
    /**
     * Set only when `inWelcomeFlow` is false and a connection preset or connection form is
     * applied.
     */
    public static boolean showLoginAfterConnect;
    public static int textHeight;
    public static String savedIdText;
    public static int lineSpacing;
    public static String savedTimeText;
    /**
     * When true, the details submitted from screen 17 take their mode from stored setting 15
     * instead of the fixed value 1.
     */
    public static boolean useSavedCallMode;
    public static int iconSize;
    public static boolean versionNoticeShown;
    public static int thumbnailSize;
    public static boolean animating;
    public static int doubleRowHeight;
    /**
     * Once saveIdAndTime fails it sets this flag, and every later call returns false at once
     * without trying the store again.
     */
    public static boolean idStoreFailed;
    /**
     * When 1, the camera probe sets a preview display size before it starts the player.
     */
    public static int previewSizeMode;
    /**
     * id of the screen shown on the canvas. Set to 15 by showLoginForm and to 41 by
     * continueAfterLogin, and passed to showModalMessage as the screen to return to;
     * showModalMessage stores back into this same field.
     */
    public static int currentScreen;
    public static int serverPort;
    public static int timeout;
    /**
     * What the open text box or alert is used for: showInput stores its cmdId here, and
     * continueAfterLogin sets it to 14 before opening a URL. Checked by fire while messageBox is the
     * current displayable: only the value 7 sends sendMessageCommand.
     */
    public static int inputMode;
    private Command okCommand;
    /**
     * showInput copies okCommand into this field.
     * May be null; fire checks for null before using it on stacked screens and on screens without
     * their own fire branch.
     */
    private Command fireCommand;
    /**
     * While true, each pass of run does the one-time startup. Startup clears it at the end.
     */
    private boolean startingUp;
    /**
     * The chat type that was current when a photo was chosen for sending. It is used with
     * `photoRecipient` to find that chat again once the upload's result arrives.
     */
    private int photoChatType;
    /**
     * Cleared, and `probeSizeIndex` set to 9, when the user cancels a popup of style 40.
     */
    private boolean probingCamera;
    /**
     * Counts every incrementBusy call, including those that do not notify.
     */
    private int busyCount;
    /**
     * One-shot flag read by run: the loop clears it and follows with a full repaint.
     */
    private boolean fullRepaintPending;
    /**
     * Snapshot size index under test. The loop handles 1 through 8 and shows progress as
     * probeSizeIndex times 10 percent. Starts at 1 in the constructor; cancelling sets
     * it to 9.
     */
    private int probeSizeIndex;
    /**
     * One-shot request read by run: the loop clears it, reloads strings, stores, channels and the
     * token tree, and then calls restartSession.
     * Set when the alert in input mode 61 is confirmed, just before the waiting thread is
     * notified.
     */
    private boolean resetPending;
    /**
     * Set to true by openCallForm when it runs while mobileVerified is not set.
     * A one-shot flag. When set, the next matching confirmation clears it instead of calling
     * `continueAfterLogin`.
     */
    private boolean skipNextBackHandling;
    private Command backCommand;
    private Main midlet;
    /**
     * Created when a photo is taken from the phone's files (screen 47) and dropped again on back
     * or cancel. The photo-sending code reads its `data`.
     */
    private FilePicker filePicker;
    /**
     * Created when the camera option is picked (screen 45), started by the capture command, and
     * stopped and dropped on back. Its `data` holds the captured picture.
     */
    private CameraCapture cameraCapture;
    private MenuItem soundClip;
    private TextBox inputBox;
    private Thread workerThread;
    /**
     * Used by the star key on screen 6, both to send requests and to ask whether a request is
     * still waiting.
     */
    private ChatSession chatSession;
    private Command[] softKeys;
    private Command optionsCommand;
    /**
     * text message input box
     */
    private TextBox messageBox;
    private Command cancelCommand;
    private Command chooseCommand;
    /**
     * Moved by the four direction keys on screen 59.
     */
    private MenuItem stylePicker;
    private Command sendMessageCommand;
    private Command editFieldCommand;
    private Command logoutCommand;
    private Command refreshCommand;
    private Command captureCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command acceptCommand;
    private Command declineCommand;
    private Command closeNoticeCommand;
    /**
     * The platform's supported audio content types, filled by detectAudioTypes.
     */
    private Vector audioContentTypes;
    private String photoRecipient;
    private Command insertSmileyCommand;
    /**
     * Tokens split from a space-separated string by setTokens; matchTokens tries these before
     * extraEmoticonCodes at each position, and rebuildEmoticonPalette lists them in order.
     */
    private Vector paletteTokens;
    private Command emoticonsCommand;
    private Vector extraEmoticonCodes;
    private Command styleCommand;
    /**
     * Used as a stack of the server's prompt packets; getTopPrompt reads the last element.
     */
    private Vector pendingPrompts;
    private Command insertNameCommand;
    private Command openLinkCommand;
    private Command writeCommand;
    private Command joinRoomCommand;
    /**
     * A settings message built lazily with code 906. It collects blanked keys for an IM account
     * before `submitImSettings`.
     */
    public SettingsStore imSettingsPacket;
    public Vector groupMenuExtras;
    /**
     * Appended to the page menu only when the selected item has a kind other than 2 or 3 and has
     * category 1; kind 2 uses groupChatMenuExtras and kind 3 uses roomChatMenuExtras instead.
     */
    public Vector privateChatMenuExtras;
    /**
     * A dialog that, while set, takes over the cancel command: cancel closes it and cancels the
     * session's outstanding request.
     * While set, __keyPressed ignores every direction and fire key and __keyRepeated drops every
     * held key.
     */
    public AlertBox waitDialog;
    public long lastNotifyTime;
    public Form cameraForm;
    /**
     * the custom display
     */
    public FakeDisplay display;
    public Vector ownRowMenuExtras;
    public ContactEntry selectedGroup;
    public AlertManager alertManager;
    public ContactList contactList;
    public ChatStore chatStore;
    public Strings strings;
    /**
     * Used by all four directions on screen 7, and by the 9 and 3 keys on screens 7 and 59.
     */
    public MenuItem emoticonPalette;
    public Vector mailRowMenuExtras;
    public ContactEntry selectedContact;
    /**
     * clearResourceCache uses this as both its lock and the index it empties, so it must exist
     * before that method is called.
     *
     * Maps a page name either to a MenuItem or to a String that names another key, so one name can
     * alias another.
     * as lock + index it empties - both hold: same Hashtable)
     * Holds two kinds of values: an item key maps to its MenuItem, and each alias maps to the key
     * String of the item it names.
     */
    public Hashtable resourceIndex;
    public AlertBox loginStrip;
    /**
     * The list that screen 55 moves, pages and jumps through.
     */
    public MenuItem roomDirectory;
    public Vector linkRowMenuExtras;
    /**
     * The form shown on form screens. Select, edit and OK read and change its currently selected
     * field.
     */
    public AlertBox currentForm;
    public Vector contactMenuExtras;
    public AlertBox textScreen;
    public Vector settingsMenuExtras;
    public Vector alertsMenuExtras;
    public Vector roomDirectoryMenuExtras;
    /**
     * Server menu entries appended to the chat options menu of a group chat.
     */
    public Vector groupChatMenuExtras;
    /**
     * Server menu entries appended to the chat options menu of a room.
     */
    public Vector roomChatMenuExtras;
    /**
     * A stack of menus; the last element is the menu on screen. The menu command pushes onto it,
     * `popScreen` removes the top, and `clearScreenStack` empties it. The member picker also reads
     * the element below the top.
     */
    public Vector menuStack;
    /**
     * Stack of message popups: showModalMessage pushes one, and so does each rejected form submit
     * (with the error lines); popModal removes the top and getTopModal reads it.
     */
    public Vector modalStack;
    public Vector styleColors;
    /**
     * Incoming items waiting for an answer. Only the head is read, and each dismiss, accept,
     * decline, yes or no removes it.
     */
    public Vector pendingInvitations;
    public boolean muted;
    public boolean inWelcomeFlow;
    public boolean blinkPhase;
    public boolean initialized;
    public boolean sessionEnded;
    /**
     * Starts at 1; buildAlertSettingsMenu picks the second entry's value text by whether this is
     * still 1.
     * Toggled between 1 and 0 by its menu entry and saved as setting 11.
     */
    public int alertOption = 1;
    /**
     * Together with imType6Enabled, imType8Enabled, imType5Enabled and imType7Enabled, this gates
     * the page menu's category entries: the five flags admit categories 4, 6, 8, 5 and 7 respectively,
     * while category 1 always passes.
     */
    public boolean imType4Enabled;
    /**
     * buildPresenceMenu marks with "*" the entry whose value (1, 4, 3 or 99) equals this.
     * The last presence chosen. It is sent as the previous value when the next presence is set.
     */
    public int ownPresence;
    public boolean imType6Enabled;
    /**
     * Set to 99 when the checkbox for setting 7 is ticked on a form, and to 1 when it is cleared.
     */
    public int loginPresence;
    public boolean imType8Enabled;
    /**
     * Selects the case in buildImAccountOptionsMenu. Only 85 to 89 are handled, the same codes
     * buildImAccountsMenu gives its per-flag entries. Any other value leaves label 296, action 0, the
     * setting shown as label 221 and the last entry in style 2.
     * The id of the IM entry picked in the accounts menu (85 to 89). Later steps map it to IM
     * types 2, 4, 6, 3 and 7 respectively.
     */
    public int imAccountId;
    /**
     * Set to 2 when an IM account is chosen or its submenu cancelled, and to 3 once its settings
     * are submitted.
     */
    public int imLoginStep;
    public boolean imType5Enabled;
    public boolean imType7Enabled;

    static {
        MultiME.classLoaded("com.quavovia.Roshan.h");
        // Defaults set once when the class loads, before any instance is built.
        mobileVerified = true;
        iconSize = 12;
        doubleRowHeight = 25;
        serverNoticeMode = 1;
        inputText = "";
        pendingRecipient = "";
    }

    /**
     * Empties resourceIndex, then deletes every store of this owner whose name starts with "e", all
     * while holding the resourceIndex lock. A failed single delete is ignored; only a failure to list
     * the stores returns false, and the index is already cleared by then. Example: stores "e1",
     * "45", "e20" leave only "45" and return true.
     */
    public final boolean clearResourceCache() {
        synchronized(resourceIndex) {
            resourceIndex.clear();
            try
            {
                String stores[] = MultiME.listRecordStores("com.quavovia.Roshan.h");
                for(int i = 0; i < stores.length; i++)
                    if(stores[i].startsWith("e")) {
                        try {
                            MultiME.deleteRecordStore(stores[i].toString(), "com.quavovia.Roshan.h");
                        } catch (Exception exception) {
                        }
                    }

            }
            catch(Exception _ex) {
                return false;
            }
            return true;
        }
    }

    /**
     * Updates one entry in the static settings, loading them first if needed, then replaces store
     * "49" with the whole serialized settings as its only record. The cast to short wraps large
     * keys, for example 40000 becomes -25536. If writing fails the in-memory value stays changed
     * and nothing is reported.
     */
    public static synchronized void saveSetting(int key, int value) {
        javax.microedition.rms.RecordStore recordstore = null;
        if(settings == null) loadIntSettings();

        settings.put(new MenuItem((short)key,value));

        // Deleting first means the new store holds exactly one record, which gets ID 1.
        try {MultiME.deleteRecordStore("49", "com.quavovia.Roshan.h");} catch (Exception exception){}

        try
        {
            recordstore = MultiME.openRecordStore("49", true, "com.quavovia.Roshan.h");
            byte data[] = settings.toBytes();
            recordstore.addRecord(data, 0, data.length);
        }
        catch(Exception _ex)
        {
            return;
        }
        finally
        {
            // Runs on every path, including when opening failed and recordstore is still null.
            closeStore(recordstore);
        }
    }

    /**
     * Writes id and then time as decimal text into store "32" as records 1 and 2. For example, id=7
     * and time=1000 store "7" and "1000". It returns true only when both records were added.
     */
    public static final boolean saveIdAndTime(int id, long time)
    {
        javax.microedition.rms.RecordStore recordstore = null;
        // The store is cleared before the latch is checked, so even a call that returns false at
        // once leaves no old values behind.
        deleteIdAndTime();
        if(idStoreFailed)
            return false;
        try
        {
            recordstore = MultiME.openRecordStore("32", true, "com.quavovia.Roshan.h");
            byte idBytes[] = String.valueOf(id).getBytes();
            recordstore.addRecord(idBytes, 0, idBytes.length);
            byte timeBytes[] = String.valueOf(time).getBytes();
            recordstore.addRecord(timeBytes, 0, timeBytes.length);
        }
        catch(Exception _ex)
        {
            // A partial write is removed and the failure latched, so a half-written pair is never
            // left for later reads.
            deleteIdAndTime();
            idStoreFailed = true;
            return false;
        }
        finally
        {
            closeStore(recordstore);
        }
        return true;
    }


    /**
     * Returns null when url has never been cached. When url maps to a store name, it opens that
     * existing store without creating it, decodes record 1 as an image and returns null on any
     * failure. For the empty marker it returns a placeholder instead: Strings.getImage(132) when
     * fullImage is set, otherwise a 12 by 12 region at x=108, y=12 of Strings.getImage(129), drawn with
     * no transform.
     */
    public static Image loadCachedImage(String url, boolean fullImage) {
        synchronized(imageCache) {
            Image image = null;
            javax.microedition.rms.RecordStore recordstore = null;
            if(!imageCache.containsKey(url)) {
                return null;
            }

            // an empty entry marks an image that has no stored data
            if(imageCache.get(url) != "") {
                try
                {
                    // Opening with create false makes a store deleted behind the cache fail here,
                    // which returns null rather than making an empty store.
                    recordstore = MultiME.openRecordStore(imageCache.get(url).toString(), false, "com.quavovia.Roshan.h");
                    byte data[] = recordstore.getRecord(1);
                    if(data == null) {
                        return null;
                    }

                    image = Image.createImage(data, 0, data.length);
                    String now = Long.toString((new Date()).getTime());
                    // Each successful read overwrites record 2 with the current millisecond time,
                    // so record 2 tracks when the image was last used; cacheData writes the same
                    // kind of stamp when it creates the store.
                    recordstore.setRecord(2, now.getBytes(), 0, now.getBytes().length);
                }
                catch(Exception _ex)
                {
                    return null;
                }
                finally
                {
                    closeStore(recordstore);
                }
                return image;
            }

            if(fullImage)
            {
                return Strings.getImage(132);
            }

            return Image.createImage(Strings.getImage(129), 108, 12, 12, 12, Sprite.TRANS_NONE);

        }
    }

    /**
     * Keys that start with "http" are used as they are; other keys go through buildImageUrl first.
     * With data, it creates a store for the bytes, appends a URL-to-store pair to index store "40"
     * and only then updates imageCache. With null data it maps the URL to the empty marker and
     * returns true without touching storage.
     */
    public final boolean cacheData(String path, byte data[]) {
        synchronized(imageCache) {
            String now = Long.toString((new Date()).getTime());
            javax.microedition.rms.RecordStore recordstore = null;
            boolean cached = false;
            String url;
            if(path.startsWith("http")) {
                url = path;
            } else {
                url = buildImageUrl(path);
            }

            if(data != null) {
                // The store name is "i" followed by the millisecond clock, so time 5000 gives
                // "i5000"; the same text becomes record 2 as the first use stamp.
                String storeName = (new StringBuffer()).append("i").append(now).toString();
                try
                {
                    recordstore = MultiME.openRecordStore(storeName, true, "com.quavovia.Roshan.h");
                    recordstore.addRecord(data, 0, data.length);
                    // The character count serves as the byte count because the stamp is plain
                    // digits.
                    recordstore.addRecord(now.getBytes(), 0, now.length());
                }
                catch(RecordStoreFullException _ex)
                {
                    closeStore(recordstore);
                    // free space by dropping the oldest cached image, then try again
                    if(!imageCache.isEmpty()) {
                        try
                        {
                            MultiME.deleteRecordStore(storeName, "com.quavovia.Roshan.h");
                        }
                        catch(Exception _ex2)
                        {
                        }
                        evictOldestCachedImages();
                        // The retry recurses and gets back into the lock because Java monitors are
                        // reentrant. It stops only when a write succeeds or imageCache is empty,
                        // so each purge has to shrink the cache for the loop to end.
                        return cacheData(path, data);
                    }
                    return cached;
                }
                catch(Exception _ex)
                {
                    closeStore(recordstore);
                    try {
                        MultiME.deleteRecordStore(storeName, "com.quavovia.Roshan.h");
                    } catch (Exception exception) {
                    }
                    return cached;
                } finally {
                    closeStore(recordstore);
                }
                try
                {
                    // Store "40" is never deleted here, so it gains one record per cached image,
                    // each holding the URL and the store name written with writeUTF.
                    recordstore = MultiME.openRecordStore("40", true, "com.quavovia.Roshan.h");
                    java.io.ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                    DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                    dataoutputstream.writeUTF(url);
                    dataoutputstream.writeUTF(storeName);
                    dataoutputstream.flush();
                    dataoutputstream.close();
                    recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
                }
                catch(RecordStoreFullException _ex)
                {
                    closeStore(recordstore);
                    if(!imageCache.isEmpty()) {
                        try {
                            // The data store was already written by this point, so it is deleted
                            // before the retry, which writes a fresh one.
                            MultiME.deleteRecordStore(storeName, "com.quavovia.Roshan.h");
                        } catch (Exception exception1) {
                        }
                        evictOldestCachedImages();
                        return cacheData(path, data);
                    }
                    return cached;
                }
                catch(Exception _ex)
                {
                    closeStore(recordstore);
                    try {
                        MultiME.deleteRecordStore(storeName, "com.quavovia.Roshan.h");
                        return cached;
                    } catch (Exception exception2) {
                        return cached;
                    }
                } finally {
                    closeStore(recordstore);
                }
                // The map is updated last, so a reader under the lock never sees a store name
                // whose data or index record is missing.
                imageCache.put(url, storeName);
                cached = true;
            } else {
                imageCache.put(url, "");
                cached = true;
            }
            return cached;
        }
    }

    /**
     * Reads the bundled resource "/" plus name, for example "/en-US" for "en-US", into a new
     * SettingsStore. The leading slash resolves the path from the resource root, not from the
     * anchor class's package. It returns null only when loading threw, and errors while closing
     * the stream are ignored.
     */
    private static SettingsStore loadDefaultConfig(String name) {
        InputStream inputstream = null;
        SettingsStore configstore;
        Class class1;
        configstore = new SettingsStore();
        Object obj = new Object();
        class1 = obj.getClass();
        try
        {
            inputstream = MultiME.getResourceAsStream(class1, (new StringBuffer()).append("/").append(name).toString(), "com.quavovia.Roshan.h");
            configstore.load(inputstream);
            try
            {
                if(inputstream != null)
                {
                    inputstream.close();
                    return configstore;
                }
            }
            catch(Exception _ex) { }
            return configstore;
        }
        catch(Exception _ex)
        {
            configstore = null;
        }
        finally
        {
            try
            {
                if(inputstream != null)
                {
                    inputstream.close();
                }
            }
            catch(Exception _ex) { }
        }
        return configstore;
    }

    /**
     * When discard is set or isConfigCurrent reports a mismatch, stores "33" and "37" are dropped and
     * the bundled "default_v2" is used. Otherwise record 1 of "33" is loaded, and if opening or
     * reading it fails configstore is null and the same bundled default applies.
     */
    public static SettingsStore loadServerConfig(boolean discard)
    {
        SettingsStore configstore = null;
        javax.microedition.rms.RecordStore recordstore = null;
        if(discard || !isConfigCurrent())
        {
            try
            {
                MultiME.deleteRecordStore("33", "com.quavovia.Roshan.h");
            }
            catch(Exception _ex) { }
            try
            {
                MultiME.deleteRecordStore("37", "com.quavovia.Roshan.h");
            }
            catch(Exception _ex) { }
        } else
        {
            try
            {
                recordstore = MultiME.openRecordStore("33", false, "com.quavovia.Roshan.h");
                configstore = new SettingsStore();
                configstore.load(new ByteArrayInputStream(recordstore.getRecord(1)));
            }
            catch(Exception _ex)
            {
                // a store that can't be read gives the bundled default, not an empty config
                configstore = null;
            }
            finally
            {
                closeStore(recordstore);
            }
        }
        if(configstore == null)
            configstore = loadDefaultConfig("default_v2");
        return configstore;
    }

    /**
     * With discard set, store "45" is discarded and config stays null; otherwise record 1 of "45" is
     * loaded. The stored pack is kept only when its key 1 equals userPrefs key 6 and its key 361
     * is "1". In every other case key 6 is reset to "en-US" and the bundled "en-US" pack is
     * loaded. Settings are always saved at the end.
     */
    public final SettingsStore loadLanguagePack(boolean discard) {

        javax.microedition.rms.RecordStore recordstore = null;
        SettingsStore config = null;
        if(discard)
            try {
                MultiME.deleteRecordStore("45", "com.quavovia.Roshan.h");
            }
            catch(Exception _ex)
            {
            }
        else
            try {
                recordstore = MultiME.openRecordStore("45", false, "com.quavovia.Roshan.h");
                config = new SettingsStore();
                config.load(new ByteArrayInputStream(recordstore.getRecord(1)));
            }
            catch(Exception _ex) {
            }
            finally {
                closeStore(recordstore);
            }
        // keep the stored language pack only if it matches the chosen language
        if(config != null && userPrefs.get((short)6).equals(config.get((short)1))) {
            if(config.get((short)361) != null && config.get((short)361).equals("1")) {
                userPrefs.put(new MenuItem((short)6,config.get((short)1)));
            } else {
                userPrefs.put(new MenuItem((short)6,"en-US"));
                config = loadDefaultConfig("en-US");
            }
        } else {
            userPrefs.put(new MenuItem((short)6,"en-US"));
            config = loadDefaultConfig("en-US");
        }
        saveUserPrefs();
        return config;
    }

    /**
     * Replaces store "45" with the serialized config. Only on success does it make the config the
     * active languagePack, copy its key 1 into userPrefs key 6 and save the settings, so a later
     * loadLanguagePack finds a match and keeps this pack. On failure nothing in memory changes and
     * false is returned.
     */
    public final boolean saveLanguagePack(SettingsStore configstore) {
        javax.microedition.rms.RecordStore recordstore = null;
        boolean saved = true;
        try
        {
            MultiME.deleteRecordStore("45", "com.quavovia.Roshan.h");
        }
        catch(Exception _ex) { }
        try
        {
            byte data[] = configstore.toBytes();
            recordstore = MultiME.openRecordStore("45", true, "com.quavovia.Roshan.h");
            recordstore.addRecord(data, 0, data.length);
        }
        catch(Exception _ex)
        {
            saved = false;
        }
        finally
        {
            closeStore(recordstore);
        }
        if(saved)
        {
            languagePack = configstore;
            userPrefs.put(new MenuItem((short)6,configstore.get((short)1)));
            saveUserPrefs();
        }
        return saved;
    }

    /**
     * Writes the config into store "33" and userPrefs key 1 into store "37", so the pair records
     * which key-1 value the cached config belongs to; isConfigCurrent later compares against "37".
     * Each write fails silently on its own.
     */
    public static void saveServerConfig(SettingsStore configstore)
    {
        javax.microedition.rms.RecordStore recordstore = null;
        try
        {
            MultiME.deleteRecordStore("33", "com.quavovia.Roshan.h");
        }
        catch(Exception _ex) { }
        try
        {
            MultiME.deleteRecordStore("37", "com.quavovia.Roshan.h");
        }
        catch(Exception _ex) { }
        try
        {
            byte data[] = configstore.toBytes();
            recordstore = MultiME.openRecordStore("33", true, "com.quavovia.Roshan.h");
            recordstore.addRecord(data, 0, data.length);
        }
        catch(Exception _ex) { }
        finally
        {
            closeStore(recordstore);
        }
        try
        {
            recordstore = MultiME.openRecordStore("37", true, "com.quavovia.Roshan.h");
            // the byte count, which exceeds the char count for a name beyond ASCII
            byte data[] = userPrefs.get((short)1).getBytes();
            recordstore.addRecord(data, 0, data.length);
        }
        catch(Exception _ex) { }
        finally
        {
            closeStore(recordstore);
        }
    }

    /**
     * Returns false only when store "37" has a record and userPrefs key 1 is missing or different.
     * A missing or unreadable "37" counts as current. Example: "37" holds "a" and key 1 is "b",
     * which returns false, so loadServerConfig discards the cached copy.
     */
    public static boolean isConfigCurrent()
    {
        javax.microedition.rms.RecordStore recordstore = null;
        boolean current = true;
        String owner = null;
        try
        {
            recordstore = MultiME.openRecordStore("37", false, "com.quavovia.Roshan.h");
            owner = new String(recordstore.getRecord(1));
        }
        catch(Exception _ex) { }
        finally
        {
            closeStore(recordstore);
        }
        if(owner != null && (userPrefs.get((short)1) == null || !userPrefs.get((short)1).equals(owner)))
            current = false;
        return current;
    }

    /**
     * Maps sizeIndex from 1 to 8 onto stores "17" to "24", always opening with create set. A value outside
     * that range leaves recordstore null, and the exception that follows is caught so the method
     * returns 0. A corrupt record that fails to parse also gives 0.
     */
    private static int readCaptureSupport(int sizeIndex) {
        javax.microedition.rms.RecordStore recordstore = null;
        int supported = 0;
        try
        {
            switch(sizeIndex)
            {
                case 1 : recordstore = MultiME.openRecordStore("17", true, "com.quavovia.Roshan.h"); break;
                case 2: recordstore = MultiME.openRecordStore("18", true, "com.quavovia.Roshan.h");break;
                case 3: recordstore = MultiME.openRecordStore("19", true, "com.quavovia.Roshan.h");break;
                case 4: recordstore = MultiME.openRecordStore("20", true, "com.quavovia.Roshan.h");break;
                case 5: recordstore = MultiME.openRecordStore("21", true, "com.quavovia.Roshan.h");break;
                case 6: recordstore = MultiME.openRecordStore("22", true, "com.quavovia.Roshan.h");break;
                case 7: recordstore = MultiME.openRecordStore("23", true, "com.quavovia.Roshan.h");break;
                case 8: recordstore = MultiME.openRecordStore("24", true, "com.quavovia.Roshan.h");break;
            }

            // a new counter store starts at zero
            if(recordstore.getNumRecords() == 0)
            {
                // Seeds the store with the text "0", so the next read parses record 1 as 0.
                byte data[] = (new StringBuffer()).append("").append(0).toString().getBytes();
                recordstore.addRecord(data, 0, data.length);
            } else
            {
                supported = Integer.parseInt(new String(recordstore.getRecord(1)));
            }
        }
        catch(Exception _ex)
        {
            return 0;
        }
        finally
        {
            closeStore(recordstore);
        }
        return supported;
    }

    /*
     * Main canvas of a chat client: it owns the shared lists, fonts and screen state, runs a
     * background worker loop, and keeps small values in record stores opened through MultiME. The
     * worker's run loop does one-time startup, probes camera snapshot sizes, or drives blink repaints
     * while busy. Startup loads cached pairs and settings, then starts ContactList, ChatStore,
     * AlertManager and ChatSession in that order and may log in automatically. The static helpers
     * store a single value as record 1, a key/value pair as records 1 and 2, a de-duplicated entry, or
     * a list of at most three recent entries. Every helper closes its store in finally and ignores
     * exceptions.
     */

    /**
     * Records whether a snapshot at the given capture size worked.
     */
    private static void saveCaptureSupport(int sizeIndex, int supported) {
        RecordStore recordstore;
        recordstore = null;
        try {
            int count = 0;
            // Each size index 1 to 8 has its own store, "17" to "24", so results for different
            // sizes never overwrite each other.
            switch(sizeIndex) {

            case 1:
            recordstore = MultiME.openRecordStore("17", true, "com.quavovia.Roshan.h");
            break;

            case 2:
            recordstore = MultiME.openRecordStore("18", true, "com.quavovia.Roshan.h");
            break;

            case 3:
            recordstore = MultiME.openRecordStore("19", true, "com.quavovia.Roshan.h");
            break;

            case 4:
            recordstore = MultiME.openRecordStore("20", true, "com.quavovia.Roshan.h");
            break;

            case 5:
            recordstore = MultiME.openRecordStore("21", true, "com.quavovia.Roshan.h");
            break;

            case 6:
            recordstore = MultiME.openRecordStore("22", true, "com.quavovia.Roshan.h");
            break;

            case 7:
            recordstore = MultiME.openRecordStore("23", true, "com.quavovia.Roshan.h");
            break;

            case 8:
            recordstore = MultiME.openRecordStore("24", true, "com.quavovia.Roshan.h");
            break;

            default:
                break;
            }
            // The flag is stored as decimal text; for example, supported = 1 becomes the one-byte record
            // "1".
            String text = (new StringBuffer()).append("").append(supported).toString();
            byte data[] = text.getBytes();
            count = recordstore.getNumRecords();

            // Record 1 is overwritten when it exists, so the store keeps a single value.
            if(count != 0) {
                recordstore.setRecord(1, data, 0, data.length);
            } else {
                recordstore.addRecord(data, 0, data.length);
            }
        } catch(Exception exception) {
        } finally {
            closeStore(recordstore);
        }
    }

    /**
     * Makes value the only value of store storeName: it is added as record 1 on an empty store, otherwise it
     * overwrites record 1. Failures are dropped silently.
     */
    public static void saveRecord(String storeName, String value) {
        RecordStore recordstore;
        recordstore = null;
        try {
            recordstore = MultiME.openRecordStore(storeName, true, "com.quavovia.Roshan.h");

            byte data[] = value.getBytes();

            if(recordstore.getNumRecords() == 0) {
                recordstore.addRecord(data, 0, data.length);
            } else {
                recordstore.setRecord(1, data, 0, data.length);
            }
        } catch(Exception exception) {
        } finally {
            closeStore(recordstore);
        }
    }

    /**
     * Stores the pair when a value is given; otherwise returns the stored value for the key, or null.
     */
    public static String storeOrLookupPair(String key, String value) {
        RecordStore recordstore = null;
        try {
            // Store "42" holds one pair, the key as record 1 and the value as record 2.
            recordstore = MultiME.openRecordStore("42", true, "com.quavovia.Roshan.h");
        } catch(Exception exception1) {
            return null;
        }
        try {
            if(value == null) {
                // A lookup succeeds only when the stored key matches exactly. A mismatch falls
                // through to the final return of null.
                if(recordstore.getNumRecords() > 0 && (new String(recordstore.getRecord(1))).equals(key)) {
                    return new String(recordstore.getRecord(2));
                }
            } else {
                byte keyBytes[] = key.getBytes();
                byte valueBytes[] = value.getBytes();
                int count = recordstore.getNumRecords();

                // Once any record exists, this method expects records 1 and 2 both to be present,
                // because it writes them together.
                if(count > 0) {
                    recordstore.setRecord(1, keyBytes, 0, keyBytes.length);
                    recordstore.setRecord(2, valueBytes, 0, valueBytes.length);
                } else {
                    recordstore.addRecord(keyBytes, 0, keyBytes.length);
                    recordstore.addRecord(valueBytes, 0, valueBytes.length);
                }
            }
        } catch(Exception exception) {
            return null;
        } finally {
            // Runs after the return of a looked-up value as well, so the store is closed even when a lookup
            // succeeds.
            closeStore(recordstore);
        }
        return null;
    }

    /**
     * Deletes every record in store storeName whose text equals entry, then appends a fresh copy of entry. As a
     * result, an existing entry is replaced rather than duplicated.
     */
    private static void addUniqueRecord(String storeName, String entry) {
        RecordStore recordstore;
        RecordEnumeration recordenumeration;
        recordstore = null;
        recordenumeration = null;
        try {
            recordstore = MultiME.openRecordStore(storeName, true, "com.quavovia.Roshan.h");
            recordenumeration = recordstore.enumerateRecords(null, null, false);
            while(recordenumeration.hasNextElement()) {
                int i = recordenumeration.nextRecordId();
                String stored = new String(recordstore.getRecord(i));
                if(entry.compareTo(stored) == 0) {
                    recordstore.deleteRecord(i);
                }
            }
            recordenumeration.rebuild();
            recordenumeration.reset();
        } catch(Exception exception) {
        } finally {
            closeStore(recordstore);
            if(recordenumeration != null) {
                recordenumeration.destroy();
            }
        }
        // The store is reopened because the first block closed it in finally. The append runs even
        // if the delete pass threw.
        try {
            recordstore = MultiME.openRecordStore(storeName, true, "com.quavovia.Roshan.h");
            byte data[] = entry.getBytes();
            recordstore.addRecord(data, 0, data.length);
        } catch(Exception exception1) {
        } finally {
            closeStore(recordstore);
        }
    }

    /**
     * Returns each record of store storeName as a string, in enumeration order. The store is opened
     * without create, so a missing store gives an empty vector.
     */
    private static Vector readAllRecords(String storeName) {
        Vector vector;
        vector = new Vector();
        RecordEnumeration recordenumeration = null;
        RecordStore recordstore = null;
        try {
            recordstore = MultiME.openRecordStore(storeName, false, "com.quavovia.Roshan.h");
            recordenumeration = recordstore.enumerateRecords(null, null, false);

            while(recordenumeration.hasNextElement()) {
                vector.addElement(new String(recordenumeration.nextRecord()));
            }
        } catch(Exception exception) {
        } finally {
            closeStore(recordstore);
            if(recordenumeration != null) {
                recordenumeration.destroy();
            }
        }
        return vector;
    }

    /**
     * Reads every entry of store "41", creating the store if it is absent. An exception returns
     * whatever was collected before it.
     */
    public static Vector readConnectionErrors()
    {
        RecordStore recordstore = null;
        Vector vector = new Vector();
        RecordEnumeration recordenumeration = null;
        try
        {
            recordstore = MultiME.openRecordStore("41", true, "com.quavovia.Roshan.h");
            if(recordstore.getNumRecords() > 0)
            {
                recordenumeration = recordstore.enumerateRecords(null, null, false);
                while(recordenumeration.hasNextElement())
                {
                    vector.addElement(new String(recordenumeration.nextRecord()));
                }
            }
        }
        catch(Exception exception)
        {
        }
        finally
        {
            closeStore(recordstore);
            if(recordenumeration != null)
                recordenumeration.destroy();
        }

        return vector;
    }

    /**
     * Adds an entry, dropping the oldest one once three are stored.
     */
    public static void logConnectionError(String message, boolean flag)
    {
        RecordEnumeration recordenumeration = null;
        RecordStore recordstore;
        recordstore = null;
        // Example: with connectionType 5 and message "abc", the stored text is "CT:5:abc".
        message = (new StringBuffer()).append("CT:").append(connectionType).append(":").append(message).toString();
        try
        {
            recordstore = MultiME.openRecordStore("41", true, "com.quavovia.Roshan.h");
            byte data[] = message.getBytes();
            // With three or more records stored, the oldest one (the lowest id, as ids grow with
            // each add; the enumeration's order is unspecified) is deleted before the add, so the
            // count stays at three.
            if(recordstore.getNumRecords() >= 3)
            {
                recordenumeration = recordstore.enumerateRecords(null, null, false);
                int i = recordenumeration.nextRecordId();
                while(recordenumeration.hasNextElement())
                    i = Math.min(i, recordenumeration.nextRecordId());
                recordstore.deleteRecord(i);
            }
            recordstore.addRecord(data, 0, data.length);
        }
        catch(Exception exception)
        {
        }
        finally {
            closeStore(recordstore);
            if(recordenumeration != null)
                recordenumeration.destroy();
        }
    }

    /**
     * Runs forever on the worker thread. Each pass takes one branch, in this priority: startup
     * while startingUp, the probe while probingCamera, a pending fullRepaintPending, a pending resetPending, then
     * blinking or idle waiting.
     */
    public final void run()
    {
        do
        {
            if(!startingUp)
            {
                if(probingCamera)
                {
                    // Probe the camera's snapshot sizes one at a time
                    if(probeSizeIndex <= 8)
                    {
                        Player player = null;
                        int j = probeSizeIndex;
                        String s = null;
                        try{
                            try{
                                // Tries the image capture locator first and falls back to video
                                // capture if creating that player throws.
                                player = Manager.createPlayer("capture://image");
                            }
                            catch(Exception exception){
                                player = Manager.createPlayer("capture://video");
                            }

                            player.realize();
                            VideoControl videocontrol = (VideoControl)((Controllable)player).getControl("VideoControl");
                            // Mode 0 is VideoControl.USE_GUI_PRIMITIVE. The returned object is
                            // unused; only the control is needed, for getSnapshot.
                            videocontrol.initDisplayMode(0, null);

                            if(previewSizeMode == 1)
                            {
                                // The preview is 120x160 unless platformName contains the listed
                                // device string, in which case it is 116x108.
                                if(platformName.indexOf("EricssonW300c") < 0){
                                    videocontrol.setDisplaySize(120, 160);
                                }
                                else{
                                    videocontrol.setDisplaySize(116, 108);
                                }
                            }
                            player.start();
                            // Indexes 1 to 4 are portrait sizes and 5 to 8 are the same sizes in
                            // landscape; for example, 2 is 240x320 and 6 is 320x240.
                            switch(j)
                            {

                            default:
                                break;

                            case 1:
                                s = "&width=128&height=160";
                                break;

                            case 2:
                                s = "&width=240&height=320";
                                break;

                            case 3:
                                s = "&width=288&height=352";
                                break;

                            case 4:
                                s = "&width=480&height=640";
                                break;

                            case 5:
                                s = "&width=160&height=120";
                                break;

                            case 6:
                                s = "&width=320&height=240";
                                break;

                            case 7:
                                s = "&width=352&height=288";
                                break;

                            case 8:
                                s = "&width=640&height=480";
                                break;
                            }

                            try{
                                if(s != null)
                                {
                                    // For index 2 the type string becomes
                                    // "encoding=jpeg&width=240&height=320". A snapshot that
                                    // returns records 1 for that size; one that throws records 0.
                                    s = (new StringBuffer()).append("encoding=jpeg").append(s).toString();
                                    videocontrol.getSnapshot(s);
                                    saveCaptureSupport(j, 1);
                                }
                            }
                            catch(Exception exception){
                                saveCaptureSupport(j, 0);
                            }
                        }
                        catch(Exception exception)
                        {
                        }
                        finally
                        {
                            // stop is guarded on its own so that close still runs and the capture
                            // device is released even if stopping fails.
                            if(player != null)
                            {
                                try
                                {
                                    player.stop();
                                }
                                catch(Exception exception) { }
                                player.close();
                            }
                        }
                        // Advances even when no player could be created, so the probe ends after
                        // index 8. For example, after index 3 the dialog shows 40%.
                        probeSizeIndex++;
                        synchronized(waitDialog)
                        {
                            waitDialog.setText((new StringBuffer()).append(Strings.get(238)).append(probeSizeIndex * 10).append("%").toString());
                        }
                    }
                    else
                    {
                        // Every size has been probed: probingCamera ends, setting 9 is saved as 1, and
                        // the about menu is rebuilt before a full repaint.
                        probingCamera = false;
                        saveSetting(9, 1);
                        closeProgressDialog();
                        buildCameraMenu();
                        requestRepaint(Integer.MAX_VALUE);
                    }
                    repaint();
                }
                else
                if(!fullRepaintPending)
                {
                    if(!resetPending)
                    {
                        // Busy but not yet blinking: flips blinkPhase and repaints with argument 1
                        // every 750 ms.
                        if(busy && !animating)
                        {
                            blinkPhase = !blinkPhase;
                            requestRepaint(1);
                            try
                            {
                                Thread.sleep(750L);
                            }
                            catch(Exception exception5) { }
                        } else
                        if(!busy && animating)
                        {
                            if(currentScreen == 6)
                            {
                                label0:
                                {
                                    // The sleep runs while holding this object's monitor.
                                    synchronized(this)
                                    {
                                        try
                                        {
                                            Thread.sleep(250L);
                                        }
                                        catch(Exception exception6)
                                        {
                                            break label0;
                                        }
                                    }
                                }
                                requestRepaint(2);
                            } else
                            {
                                tickCount = 0;
                                animating = false;
                            }
                        } else
                        {
                            if(busy && animating)
                            {
                                if(currentScreen == 6)
                                {
                                    try
                                    {
                                        Thread.sleep(250L);
                                    }
                                    catch(Exception exception7) { }
                                    // Counts ticks 0, 1, 2 and flips on the third, so blinkPhase
                                    // changes about every 750 ms with a full repaint.
                                    if(tickCount == 2)
                                    {
                                        blinkPhase = !blinkPhase;
                                        tickCount = 0;
                                        requestRepaint(Integer.MAX_VALUE);
                                    } else
                                    {
                                        tickCount++;
                                        requestRepaint(2);
                                    }
                                } else
                                {
                                    tickCount = 0;
                                    animating = false;
                                }
                            } else
                            {
                                // Nothing to animate: waits on this object for up to 30 seconds.
                                // It returns early only if another thread notifies this object;
                                // otherwise the loop rechecks its flags when the wait times out.
                                label1:
                                {
                                    synchronized(this)
                                    {
                                        try
                                        {
                                            wait(30000L);
                                        }
                                        catch(Exception exception8)
                                        {
                                            break label1;
                                        }
                                    }
                                }
                            }
                        }
                    } else
                    {
                        // The flag is cleared first, so this reset happens once per request.
                        resetPending = false;
                        Strings.clearEntryIndex();
                        clearResourceCache();
                        resourceIndex.clear();
                        emoticonPalette = new MenuItem(this, false);
                        rebuildEmoticonPalette();
                        restartSession();
                    }
                } else
                {
                    fullRepaintPending = false;
                    requestRepaint(Integer.MAX_VALUE);
                }
            } else
            {
                // Each record in store "40" is two UTF strings, key then value. A missing store
                // throws, which is caught, and the cache is left as it was.
                Hashtable hashtable = imageCache;
                synchronized(hashtable)
                {
                    RecordStore recordstore = null;
                    RecordEnumeration recordenumeration = null;
                    try{
                        recordstore = MultiME.openRecordStore("40", false, "com.quavovia.Roshan.h");
                        if(recordstore.getNumRecords() > 0)
                        {
                            recordenumeration = recordstore.enumerateRecords(null, null, false);

                            while(recordenumeration.hasNextElement())
                            {
                                byte abyte0[] = recordenumeration.nextRecord();
                                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
                                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                                String s = datainputstream.readUTF();
                                String s1 = datainputstream.readUTF();
                                imageCache.put(s, s1);
                                datainputstream.close();
                                bytearrayinputstream.close();
                            }
                        }
                    }
                    catch(Exception exception9)
                    {
                    }
                    finally
                    {
                        closeStore(recordstore);
                        if(recordenumeration != null)
                            recordenumeration.destroy();
                    }
                }
                // Settings load before the components are built. Each component is created after
                // the ones it takes as arguments: ChatStore needs contactList, and ChatSession needs
                // both.
                savedIdText = readStringRecord(1);
                savedTimeText = readStringRecord(2);
                alertOption = loadIntSetting(11);
                muted = loadIntSetting(18) == 1;
                contactList = new ContactList(this);
                contactList.start();
                contactList.showOffline = loadIntSetting(20) == 1;
                roomDirectory = new MenuItem(this);
                chatStore = new ChatStore(this, contactList);
                chatStore.start();
                alertManager = new AlertManager(this);
                alertManager.start();
                reloadCommands();
                setCommandListener(this);
                // Both text boxes allow 320 characters of any text.
                messageBox = new TextBox(Strings.get(343), "", 320, TextField.ANY);
                messageBox.addCommand(sendMessageCommand);
                messageBox.addCommand(cancelCommand);
                messageBox.addCommand(emoticonsCommand);
                messageBox.addCommand(insertNameCommand);
                messageBox.setCommandListener(this);
                inputBox = new TextBox("", "", 320, TextField.ANY);
                inputBox.addCommand(okCommand);
                inputBox.addCommand(cancelCommand);
                inputBox.setCommandListener(this);
                chatSession = new ChatSession(this, midlet, contactList, chatStore);
                chatSession.start();
                // A status dialog appears only when setting string 1 is non-empty and store "25"
                // has a value. Auto-login follows when numbers 5 and 8 are 1 and strings 1 and 2
                // are non-empty. Otherwise inWelcomeFlow is set and the welcome text shows on
                // screen 49.
                if(userPrefs.getString((short)1).length() > 0 && readStoreString("25") != null)
                {
                    showLoginForm();
                    if(userPrefs.getInt((short)5).intValue() == 1 && userPrefs.getInt((short)8).intValue() == 1 && userPrefs.getString((short)1).length() > 0 && userPrefs.getString((short)2).length() > 0)
                    {
                        // loginPresence becomes 1 unless setting number 7 is 1.
                        if(userPrefs.getInt((short)7).intValue() != 1)
                            loginPresence = 1;
                        login(userPrefs.getString((short)1), userPrefs.getString((short)2));
                    }
                } else
                {
                    inWelcomeFlow = true;
                    textScreen = new AlertBox(Strings.get(193), 49, null, null);
                    currentScreen = 49;
                }
                emoticonPalette = new MenuItem(this, false);
                stylePicker = new MenuItem(this, false);
                styleColors = new Vector();
                closeProgressDialog();
                // Clearing startingUp ends startup. Later passes take the capture, flag, blink or
                // idle branches.
                startingUp = false;
                requestRepaint(Integer.MAX_VALUE);
            }
        } while(true);
    }

    public final void handleTabBarPointer(int i, int j) {
        chatStore.handleTabBarPointer(i, j);
    }

    /**
     * Line height for the current font: the baseline when it is above 4, else the font height.
     */
    public static int lineHeight(Graphics graphics) {
        // Example: a font with baseline 12 and height 15 gives 12; a baseline of 3 falls back to
        // the height.
        if(graphics.getFont().getBaselinePosition() > 4) {
            return graphics.getFont().getBaselinePosition();
        }
        return graphics.getFont().getHeight();
    }

    public final void vibrate(int i) {
        try {
            // Vibrates for 500 ms. Any exception, such as from a display without vibration
            // support, is ignored.
            midlet.display.vibrate(500);
        } catch(Exception exception) {
        }
    }

    /**
     * Accepts null, so callers can call it from finally even when opening the store failed. Close
     * errors are ignored.
     */
    public static final void closeStore(RecordStore recordstore) {
        try {
            if(recordstore != null) {
                recordstore.closeRecordStore();
            }
        } catch(Exception exception) {
        }
    }

    /**
     * Removes store "32" entirely. A missing store throws, and the exception is ignored.
     */
    public static final void deleteIdAndTime() {
        try {
            MultiME.deleteRecordStore("32", "com.quavovia.Roshan.h");
        } catch(Exception exception) {
        }
    }

    private void showStatusMessageInput() {
        // Uses the same 320-character, constraint-0 setup as the built-in boxes, with 54 as the
        // last argument.
        showInput(Strings.get(323), Strings.get(162), 320, TextField.ANY, 54);
    }

    private void clearCommandSlots() {
        softKeys[0] = null;
        softKeys[1] = null;
    }

    public final synchronized void clearPendingResource() {
        pendingResourceName = null;
    }

    /**
     * Empties the lists in place rather than replacing them, so every holder of a reference sees
     * them empty.
     */
    public final void clearAllLists() {
        linkRowMenuExtras.removeAllElements();
        contactMenuExtras.removeAllElements();
        groupMenuExtras.removeAllElements();
        settingsMenuExtras.removeAllElements();
        roomDirectoryMenuExtras.removeAllElements();
        mailRowMenuExtras.removeAllElements();
        alertsMenuExtras.removeAllElements();
        ownRowMenuExtras.removeAllElements();
        roomChatMenuExtras.removeAllElements();
        groupChatMenuExtras.removeAllElements();
        privateChatMenuExtras.removeAllElements();
    }


    public final void reloadCommands() {
        // None exist yet on the first call; MicroEmulator throws on removeCommand(null).
        if (this.sendMessageCommand != null) {
            this.removeCommand(this.sendMessageCommand);
            this.removeCommand(this.optionsCommand);
            this.removeCommand(this.chooseCommand);
            this.removeCommand(this.editFieldCommand);
            this.removeCommand(this.okCommand);
            this.removeCommand(this.captureCommand);
            this.removeCommand(this.backCommand);
            this.removeCommand(this.cancelCommand);
            this.removeCommand(this.logoutCommand);
            this.removeCommand(this.yesCommand);
            this.removeCommand(this.noCommand);
            this.removeCommand(this.insertSmileyCommand);
            this.removeCommand(this.emoticonsCommand);
            this.removeCommand(this.styleCommand);
            this.removeCommand(this.insertNameCommand);
            this.removeCommand(this.closeNoticeCommand);
            this.removeCommand(this.acceptCommand);
            this.removeCommand(this.declineCommand);
            this.removeCommand(this.openLinkCommand);
            this.removeCommand(this.writeCommand);
            this.removeCommand(this.joinRoomCommand);
            this.removeCommand(this.refreshCommand);
        }
        this.sendMessageCommand = new Command(Strings.get(281), Command.OK, 1);
        this.optionsCommand = new Command(Strings.get(191), Command.OK, 1);
        this.chooseCommand = new Command(Strings.get(278), Command.OK, 1);
        this.editFieldCommand = new Command(Strings.get(106), Command.OK, 1);
        this.okCommand = new Command(Strings.get(88), Command.OK, 1);
        this.captureCommand = new Command(Strings.get(53), Command.OK, 1);
        this.backCommand = new Command(Strings.get(74), Command.BACK, 1);
        this.cancelCommand = new Command(Strings.get(29), Command.BACK, 1);
        this.logoutCommand = new Command(Strings.get(121), Command.BACK, 1);
        this.yesCommand = new Command(Strings.get(348), Command.OK, 1);
        this.noCommand = new Command(Strings.get(214), Command.BACK, 1);
        this.insertSmileyCommand = new Command(Strings.get(153), Command.OK, 1);
        this.emoticonsCommand = new Command(Strings.get(154), Command.OK, 1);
        this.styleCommand = new Command(Strings.get(60), Command.OK, 1);
        this.insertNameCommand = new Command(Strings.get(155), Command.OK, 1);
        this.closeNoticeCommand = new Command(Strings.get(103), Command.OK, 1);
        this.acceptCommand = new Command(Strings.get(222), Command.OK, 1);
        this.declineCommand = new Command(Strings.get(52), Command.BACK, 1);
        this.openLinkCommand = new Command(Strings.get(29), Command.BACK, 1);
        this.writeCommand = new Command(Strings.get(342), Command.BACK, 1);
        this.joinRoomCommand = new Command(Strings.get(251), Command.OK, 1);
        this.refreshCommand = new Command(Strings.get(244), Command.BACK, 1);
    }

    private void clearCommands() {
        this.removeCommand(this.chooseCommand);
        this.removeCommand(this.optionsCommand);
        this.removeCommand(this.backCommand);
        this.removeCommand(this.editFieldCommand);
        this.removeCommand(this.okCommand);
        this.removeCommand(this.logoutCommand);
        this.removeCommand(this.cancelCommand);
        this.removeCommand(this.captureCommand);
        this.removeCommand(this.yesCommand);
        this.removeCommand(this.noCommand);
        this.removeCommand(this.insertSmileyCommand);
        this.removeCommand(this.closeNoticeCommand);
        this.removeCommand(this.acceptCommand);
        this.removeCommand(this.declineCommand);
        this.removeCommand(this.openLinkCommand);
        this.removeCommand(this.writeCommand);
        this.removeCommand(this.joinRoomCommand);
        this.removeCommand(this.refreshCommand);
        this.clearCommandSlots();
    }

    private void showChatInput() {
        inputMode = 7;
        this.clearScreenStack();
        this.clearCommandSlots();
        this.messageBox.setString("");
        this.display.setCurrent(this.messageBox);
        this.fireCommand = this.sendMessageCommand;
    }

    public final void pushScreen(MenuItem item) {
        item.finish();
        this.menuStack.addElement(item);
    }

    public final void showModalMessage(String text, int returnScreen, String title, int screen,
                                 int type, int icon) {
        inputMode = returnScreen;
        currentScreen = screen;
        MenuItem message = new MenuItem(type, title, false, false);
        message.icon = icon;
        message.setText(text);
        this.modalStack.addElement(message);
    }

    private static MenuItem buildCameraMenu() {
        MenuItem menu = new MenuItem(62, Strings.get(48), false);
        menu.addItem(-1, Strings.get(50), ((byte) 1), null, 0, false, null);
        menu.addItem(-1, Strings.get(51), ((byte) 1), null, 0, false, null);
        menu.finish();
        return menu;
    }

    private MenuItem buildMainMenu() {
        MenuItem menu = new MenuItem(62, Strings.get(373), false);
        addCommonMenuItems(menu, false);
        menu.finish();
        return menu;
    }

    private MenuItem buildTabsMenu() {
        return this.chatStore.buildTabsMenu();
    }

    public final void refreshTabs() {
        this.chatStore.refresh();
    }

    public final void releaseResources() {
        Strings.reset();
        this.contactList.reset();
        this.chatStore.clear();
        this.roomDirectory.clearItems();
        imageCache.clear();
    }

    public final void restartSession() {
        ContactList.unloadCache();
        this.contactList.reload();
        this.resetSession(true);
    }

    public final synchronized void clearBusy() {
        this.busyCount = 0;
        busy = false;
    }

    public final void decrementBusy() {
        synchronized (this) {
            --this.busyCount;
            if (this.busyCount <= 0) {
                busy = false;
            }
        }
    }

    private void popPrompt() {
        synchronized (this) {
            this.pendingPrompts.removeElementAt(this.pendingPrompts.size() - 1);
        }
    }

    // Drops a trailing NUL character that a box with constraint 3 may leave behind.
    private void trimTrailingNull() {
        if (this.inputBox.getConstraints() == TextField.PHONENUMBER) {
            if (this.inputBox.getString().length() > 0) {
                if (this.inputBox.getString().charAt(this.inputBox.getString().length() - 1) == '\u0000') {
                    this.inputBox.setString(this.inputBox.getString()
                            .substring(0, this.inputBox.getString().length() - 1));
                }
            }
        }
    }

    private static boolean hasText(TextBox box) {
        if (box.getString() != null && box.getString().length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    private static byte serviceTypeFor(byte type) {
        switch (type) {
            case '\u0004': {
                return (byte) 2;
            }
            case '\u0005': {
                return (byte) 3;
            }
            case '\u0006': {
                return (byte) 4;
            }
            case '\u0007': {
                return (byte) 7;
            }
            case '\b': {
                return (byte) 6;
            }
        }

        return (byte) 1;
    }

    public static final byte chatTypeFor(byte type) {
        switch (type) {
            case 1: {
                return (byte) 1;
            }
            case 2: {
                return (byte) 4;
            }
            case 3: {
                return (byte) 5;
            }
            case 4: {
                return (byte) 6;
            }
            case 5: {
                return (byte) 1;
            }
            case 6: {
                return (byte) 8;
            }
            case 7: {
                return (byte) 7;
            }
            default: {
                return (byte) 1;
            }
        }

    }

    // Returns the stored value of a setting, storing its default first when none is stored yet.
    public static int loadIntSetting(int key) {
        if (settings == null) {
            loadIntSettings();
        }

        int value;
        int enabled = 1;
        if (settings.getInt(((short) key)) == null) {
            byte disabled = 0;
            switch (key) {
                case 3:
                case 4:
                case 7:
                case 8:
                case 9:
                case 17:
                case 18:
                case 21: {
                    value = disabled;
                    break;
                }
                case 5: {
                    if (im4Configured) {
                        value = enabled;
                    } else {
                        value = disabled;
                    }

                    break;
                }
                case 10:
                case 15: {
                    value = 2;
                    break;
                }
                case 12: {
                    value = 12;
                    break;
                }
                default: {
                    value = 1;
                }
            }

            settings.put(new MenuItem(((short) key), value));
            return value;
        } else {
            return settings.getInt(((short) key));
        }
    }

    public final void sendIdAndTime(int id, long value) {
        savedIdText = new StringBuffer().append("").append(id).toString();
        savedTimeText = new StringBuffer().append("").append(value).toString();
        SettingsStore packet = new SettingsStore((short) 420);
        packet.put(new MenuItem(((short) 1), id));
        packet.put(new MenuItem(((short) 2), value));
        this.strings.send(packet);
    }

    public static String buildImageUrl(String path) {
        if (!path.startsWith("http")) {
            path = new StringBuffer().append(userPrefs.getString(((short) 9)))
                    .append(path).append("?w=").append(thumbnailSize).append("&h=")
                    .append(thumbnailSize).append("&a=1&c=1").toString();
        }

        return path;
    }

    public static int indexOfField(short field, String text) {
        if (text.length() != 0) {
            return text.indexOf(new StringBuffer().append(field).append(" ")
                    .toString());
        } else {
            return -1;
        }
    }

    public final void dialNumber(String number) {
        try {
            if (this.midlet.platformRequest(new StringBuffer().append("tel:")
                    .append(number).toString())) {
                this.midlet.notifyDestroyed();
            }
        } catch (Exception ignored) {
            this.showModalMessage(Strings.get(315), inputMode, Strings.get(120), currentScreen,
                    21, -1);
        }
    }

    private void openUrl(String url) {
        try {
            this.midlet.platformRequest(url);
            this.midlet.notifyDestroyed();
        } catch (Exception error) {
            this.showModalMessage(new StringBuffer().append(Strings.get(317))
                    .append(error.getMessage()).toString(), inputMode, Strings.get(120),
                    currentScreen, 2, -1);
        }
    }

    private String getImNetworkName() {
        if (this.imAccountId != 85) {
            if (this.imAccountId != 86) {
                if (this.imAccountId != 87) {
                    if (this.imAccountId == 88) {
                        return Strings.get(18);
                    }

                    if (this.imAccountId == 89) {
                        return Strings.get(363);
                    }

                    return null;
                } else {
                    return Strings.get(141);
                }
            } else {
                return Strings.get(344);
            }
        } else {
            return Strings.get(206);
        }
    }

    public final synchronized void loginNextImNetwork() {
        if (loadIntSetting(4) == 1) {
            if (this.imAccountId == 85) {
                if (im2Configured) {
                    this.chatSession.sendImCommand(((short) 206), 2, 1, false);
                    return;
                }
            }
        }

        if (loadIntSetting(5) == 1) {
            if (this.imAccountId <= 86) {
                if (im4Configured) {
                    this.imAccountId = 86;
                    this.chatSession.sendImCommand(((short) 206), 4, 1, false);
                    return;
                }
            }
        }

        if (loadIntSetting(3) == 1) {
            if (this.imAccountId <= 87) {
                if (im6Configured) {
                    this.imAccountId = 87;
                    this.chatSession.sendImCommand(((short) 206), 6, 1, false);
                    return;
                }
            }
        }

        if (loadIntSetting(7) == 1) {
            if (this.imAccountId <= 88) {
                if (im3Configured) {
                    this.imAccountId = 88;
                    this.chatSession.sendImCommand(((short) 206), 3, 1, false);
                    return;
                }
            }
        }

        if (loadIntSetting(21) == 1) {
            if (this.imAccountId <= 89) {
                if (im7Configured) {
                    this.imAccountId = 89;
                    this.chatSession.sendImCommand(((short) 206), 7, 1, false);
                    return;
                }
            }
        }

        this.imLoginStep = 4;
    }

    private static MenuItem addCommonMenuItems(MenuItem menu, boolean withExtra) {
        byte type = ChatSession.online ? ((byte) 1) : 2;
        menu.addItem(-1, Strings.get(195), type, null, -1, true, null);
        menu.addItem(-1, Strings.get(190), type, null, -1, true, null);
        menu.addItem(-1, Strings.get(128), type, null, -1, true, null);
        menu.addItem(-1, Strings.get(158), type, null, -1, false, null);
        menu.addItem(-1, Strings.get(140), type, null, -1, false, null);
        menu.addItem(-1, Strings.get(367), type, null, -1, false, null, true);
        menu.addItem(-1, Strings.get(188), type, null, -1, true, null);
        menu.addItem(-1, Strings.get(44), type, null, -1, true, null);
        menu.addItem(-1, Strings.get(288), type, null, -1, true, null);
        if (withExtra) {
            menu.addItem(-1, Strings.get(145), type, null, -1, false, null, true);
            menu.addItem(-1, Strings.get(121), ((byte) 1), null, -1, false, null);
        } else {
            menu.addItem(-1, Strings.get(145), type, null, -1, false, null);
        }

        return menu;
    }

    private static MenuItem appendItems(MenuItem menu, Vector items) {
        if (items != null && items.size() > 0) {
            int index;
            for (index = 0; index < items.size(); ++index) {
                MenuItem item = (MenuItem) items.elementAt(index);
                if (menu.items.size() != 0) {
                    if (item.position > menu.items.size() - 1) {
                        menu.insertEntry(-1, menu.items.size(), item.label, ((byte) 1),
                                null, item.actionId, false, null, false);
                    } else {
                        menu.insertEntry(-1, item.position, item.label, ((byte) 1), null,
                                item.actionId, false, null, false);
                    }
                } else {
                    menu.insertEntry(-1, 0, item.label, ((byte) 1), null, item.actionId,
                            false, null, false);
                }
            }
        }

        return menu;
    }

    private void updateItemValue(String label, String value) {
        MenuItem menu = (MenuItem) this.menuStack.elementAt(this.menuStack.size() - 1);
        for (int index = 0; index < menu.items.size(); ++index) {
            if (((MenuItem) menu.items.elementAt(index)).label.equals(label)) {
                ((MenuItem) menu.items.elementAt(index)).valueText = value;
                break;
            }
        }
    }

    public final void sendPageField(String key, String value) {
        if (!this.chatSession.hasPending(((short) 922))) {
            if (key == null) {
                this.chatSession.sendValue(value);
            } else {
                this.chatSession.sendKey(key);
            }
        }
    }

    private void setSoftKeys(Command left, Command right) {
        if (this.softKeys[0] != left || this.softKeys[1] != right) {
            this.clearCommands();
            if (left != null) {
                this.addCommand(left);
            }

            if (right != null) {
                this.addCommand(right);
            }
        }

        this.softKeys[0] = left;
        this.softKeys[1] = right;
    }

    public final void joinRoom(String name, boolean silent) {
        if (!silent) {
            this.showWaitDialog(Strings.get(170));
        }

        this.chatSession.joinRoom(name, false);
    }

    public final synchronized void requestResource(String name, int mode) {
        if (pendingResourceName == null) {
            if (ChatSession.online) {
                pendingResourceName = name;
                this.chatSession.requestResource(name, mode);
            }
        }
    }

    public final void setSendCommandVisible(boolean visible) {
        this.messageBox.removeCommand(this.styleCommand);
        if (visible) {
            this.messageBox.addCommand(this.styleCommand);
        }
    }

    public final void requestRepaint(int flags) {
        if (this.waitDialog != null || this.loginStrip != null) {
            redrawFlags |= 16;
        }

        // counted before the flags are set: a pass that clears them after this sees the count
        repaintRequests++;
        redrawFlags |= flags;
        this.repaint();
    }

    /**
     * Clears the flags after a pass. A request made on another thread while the pass ran would
     * be lost with them, and its repaint would find no flags: such a pass is followed by a full one.
     */
    private void clearRepaintFlags(int requests) {
        redrawFlags = 0;
        if (requests != repaintRequests) {
            requestRepaint(Integer.MAX_VALUE);
        }
    }

    private void openAlertsTab() {
        int index = this.chatStore.indexOf(2);
        if (index == -1) {
            this.chatStore.open(2, null, null, true);
            this.chatSession.setAlertsFeed(((byte) 1));
        } else {
            this.chatStore.show(index);
        }

        saveSetting(17, 1);
        this.clearScreenStack();
        this.requestRepaint(Integer.MAX_VALUE);
    }

    private void showInviteForm() {
        currentScreen = 23;
        this.currentForm = new AlertBox(Strings.get(158), 23, null, null);
        this.clearScreenStack();
        this.requestRepaint(Integer.MAX_VALUE);
    }

    private void showAddImContactForm() {
        currentScreen = 1;
        this.currentForm = new AlertBox(Strings.get(372), 1, null, this.contactList.getGroupsForForm());
        this.clearScreenStack();
        this.requestRepaint(Integer.MAX_VALUE);
    }

    private void showAddPhoneContactForm() {
        currentScreen = 52;
        this.currentForm = new AlertBox(Strings.get(15), 52, null, this.contactList.getGroupsForForm());
        this.clearScreenStack();
        this.requestRepaint(Integer.MAX_VALUE);
    }

    private void showAddContactForm(String name) {
        currentScreen = 57;
        this.currentForm = new AlertBox(Strings.get(11), 57, name, this.contactList.getGroupsForForm());
        this.clearScreenStack();
        this.requestRepaint(Integer.MAX_VALUE);
    }

    private synchronized void showWaitDialog(String text) {
        this.waitDialog = new AlertBox(this, 3, text);
        this.display.setCurrent(this);
        this.requestRepaint(Integer.MAX_VALUE);
        this.waitDialog.show();
    }

    private synchronized void showProgressDialog(int type, String text) {
        this.waitDialog = new AlertBox(this, type, text);
        this.display.setCurrent(this);
        if (type == 4) {
            this.requestRepaint(16);
        } else {
            this.requestRepaint(Integer.MAX_VALUE);
        }

        this.waitDialog.show();
    }

    public final void playSoundClip(byte[] data, String name) {
        if (this.soundClip == null || this.soundClip.isFinished()) {
            this.soundClip = new MenuItem(data);
            this.soundClip.start();
        }
    }

    public final void rebuildStyleChooser() {
        this.stylePicker.clear();
        int index = 0;
        while (index < this.styleColors.size()) {
            int value = ((Integer) this.styleColors.elementAt(index)).intValue();
            ++index;

            MenuItem item = new MenuItem(value);
            this.stylePicker.add(item);
        }
    }

    public final void refreshRoomLists() {
        int index = 0;

        this.chatSession.sendCommand(((short) 713));
        this.chatSession.sendCommand(((short) 716));
        Vector items = this.roomDirectory.getItems();
        if (items != null) {
            while (index < items.size()) {
                this.chatSession.subscribe((((MenuItem) items.elementAt(index)).key), ((byte) 1));
                ++index;
            }
        }
    }

    public final void detectAudioTypes() {
        int index = 0;
        String[] contentTypes = Manager.getSupportedContentTypes((null));
        this.audioContentTypes = new Vector();
        while (index < contentTypes.length) {
            if (contentTypes[index].indexOf("audio") >= 0) {
                this.audioContentTypes.addElement(contentTypes[index]);
            }

            ++index;
        }
    }

    protected final void sizeChanged(int width, int height) {
        if (screenWidth != 0) {
            if (screenWidth != this.getWidth()) {
                screenWidth = this.getWidth();
                screenHeight = this.getHeight();
                contentHeight = screenHeight - tabBarHeight;
                this.alertManager.width = screenWidth - 4;
                this.alertManager.height = screenHeight
                        - tabBarHeight - 4;
                PageView.width = screenWidth - 4 - 4;
                PageView.height = screenHeight - tabBarHeight - 4;
                if (this.alertManager != null) {
                    this.alertManager.layout(this.muted);
                }

                this.contactList.viewHeight = contentHeight - 4;
                this.contactList.viewWidth = screenWidth - 4;
                this.requestRepaint(Integer.MAX_VALUE);
            }
        }
    }

    private void openPrivateChat(String text, byte type) {
        ContactEntry message = new ContactEntry(text, 1, 1, 0);
        switch (type) {
            case 2: {
                message.setField(59, text);
                this.chatStore.openChat(message, 4, 1);
                break;
            }
            case 3: {
                message.setField(77, text);
                this.chatStore.openChat(message, 5, 1);
                break;
            }
            case 4: {
                message.setField(75, text);
                this.chatStore.openChat(message, 6, 1);
                break;
            }
            case 6: {
                message.setField(79, text);
                this.chatStore.openChat(message, 8, 1);
                break;
            }
            case 7: {
                message.setField(81, text);
                this.chatStore.openChat(message, 7, 1);
                break;
            }
            default: {
                message.setField(57, text);
                this.chatStore.openChat(message, 1, 1);
                break;
            }
        }

        this.clearScreenStack();
        this.requestRepaint(Integer.MAX_VALUE);
    }

    private void showCallForm(String recipient, String text) {
        ContactEntry message = new ContactEntry(recipient, 1, 1, 0);
        if (recipient != null) {
            message.setField(57, recipient);
        }

        message.setField(1, text);
        this.clearScreenStack();
        this.openCallForm(message);
        this.requestRepaint(Integer.MAX_VALUE);
    }

    public final void pushPrompt(SettingsStore packet) {
        synchronized (this.pendingPrompts) {
            this.pendingPrompts.addElement(packet);
        }
    }

    public final void cacheImage(String name, Image image) {
        synchronized (this.resourceIndex) {
            this.resourceIndex.put(name, new MenuItem(1, name, null,
                    Strings.get(218), image, null, null));
            this.emoticonPalette.setTokenImage(Strings.get(218), image, name);
        }
    }

    /*
     * A Canvas that acts as the central controller: it keeps shared layout metrics, fonts and settings
     * in static fields, and per-instance stacks of screens, modals and settings stores. The
     * constructor wipes every record store if a leftover "Server" store holds records, loads the
     * persisted settings and fills in defaults, then measures fonts and starts a worker thread on this
     * instance. Pages are looked up by name through resourceIndex and loaded lazily. incrementBusy and wake
     * notify whatever waits on this object's monitor. Menus for the main screen, a contact's chat
     * options and the resolution choice are built from static flags and stored counters.
     */
    /**
     * Also the command listener and the Runnable for the worker thread created at the end of the
     * constructor, so every field is set before that thread starts.
     */

    /**
     * The lookup and the lazy load both run while holding the lock on resourceIndex, so two
     * threads asking for the same missing name cannot load it twice at the same time.
     */
    public final MenuItem findResource(String key) {
        synchronized (resourceIndex) {
            if (resourceIndex.containsKey(key)) {
                // a String value is an alias for another key
                if (resourceIndex.get(key) instanceof String) {
                    // Only one hop is followed; if the aliased key is missing, get returns null
                    // and the method returns null.
                    key = resourceIndex.get(key).toString();
                }

                return (MenuItem) resourceIndex.get(key);
            }

            // On a miss the page is loaded and passed to registerItem; a null result is returned
            // unregistered.
            MenuItem page = Strings.loadEntry(key);
            if (page != null) {
                registerItem(page, false, null);
            }

            return page;
        }
    }



    /**
     * Reuses one TextBox: it is cleared before setMaxSize so that shrinking the limit has no
     * existing text to cut, and the prompt is applied only after the new limit is set.
     */
    public final void showInput(String label, String prompt, int maxLen, int inputType, int cmdId) {
        inputBox.setTitle(label);
        // "" where MIDP reads null as empty: MicroEmulator's TextBox throws on null.
        inputBox.setString("");
        // A constraint the device rejects is ignored and the box keeps its previous constraints.
        try {
            inputBox.setConstraints(inputType);
        } catch (Exception e) {
        }

        inputBox.setMaxSize(maxLen);
        // A prompt as long as or longer than maxLen is dropped, leaving the box empty; for
        // example, with maxLen 160 a 160-character prompt is not shown.
        if ((prompt != null) && (prompt.length() >= maxLen)) {
            inputBox.setString("");
        } else {
            inputBox.setString(prompt == null ? "" : prompt);
        }

        clearCommandSlots();
        inputMode = cmdId;
        // Commands are cleared and the command id recorded before the box is shown, so its reply
        // is matched to cmdId.
        display.setCurrent(inputBox);
        fireCommand = okCommand;
    }


    /**
     * Wakes one thread waiting on this object; any exception from notify is ignored.
     */
    public final void wake() {
        synchronized (this) {
            try {
                this.notify();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Notifies only on the first call while busy is false; once busy is set, later calls just
     * raise busyCount.
     */
    public final void incrementBusy() {
        synchronized (this) {
            busyCount++;

            if (!busy) {
                busy = true;
                try {
                    this.notify();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Locks the dialog before dismissing it and clears the field, so a second call finds null and
     * does nothing.
     */
    public final void closeProgressDialog() {
        if (waitDialog != null) {
            synchronized (waitDialog) {
                waitDialog.dismiss();
                waitDialog = null;
            }
        }
    }

    public final void closeLoginProgress() {
        if (loginStrip != null) {
            synchronized (loginStrip) {
                loginStrip.dismiss();
                loginStrip = null;
            }
        }
    }

    /**
     * Empties the screen stack under its lock so other threads never see a partly cleared Vector.
     */
    public final void clearScreenStack() {
        synchronized (menuStack) {
            menuStack.removeAllElements();
        }
    }

    /**
     * Removes the top modal, or does nothing when none is open.
     */
    public final void popModal() {
        synchronized (modalStack) {
            if (!modalStack.isEmpty()) {
                modalStack.removeElementAt(modalStack.size() - 1);
            }
        }
    }

    private void popScreen() {
        synchronized (menuStack) {
            if (!menuStack.isEmpty()) {
                menuStack.removeElementAt(menuStack.size() - 1);
            }
        }
    }

    /**
     * Returns the last pushed screen, or null when the stack is empty.
     */
    public final MenuItem getTopScreen() {
        synchronized (menuStack) {
            if (!menuStack.isEmpty()) {
                return (MenuItem) menuStack.lastElement();
            }

            return null;
        }
    }

    private MenuItem getTopModal() {
        synchronized (modalStack) {
            if (!modalStack.isEmpty()) {
                return (MenuItem) modalStack.lastElement();
            }

            return null;
        }
    }

    private SettingsStore getTopPrompt() {
        synchronized (pendingPrompts) {
            // A null return means no settings store has been pushed.
            return pendingPrompts.size() <= 0 ? null : (SettingsStore) pendingPrompts.elementAt(pendingPrompts.size() - 1);
        }
    }

    /**
     * The store is opened without create, so a missing store, a missing record 2 or text that is
     * not a decimal long all end in the catch and give 0.
     */
    private static long readLongRecord(String storeName) {
        RecordStore rs = null;

        long value;
        try {
            rs = MultiME
                    .openRecordStore(storeName, false, "com.quavovia.Roshan.h");
            // Record 2 holds the number as text, decoded with the platform's default encoding.
            value = Long.parseLong(new String(rs.getRecord(2)));
        } catch (Exception e) {
            return 0L;
        } finally {
            // Runs on every path, including the early return from the catch.
            closeStore(rs);
        }

        return value;
    }

    /**
     * Store "32" is created if absent; an empty store or an unknown recordId returns null.
     */
    private static String readStringRecord(int recordId) {
        RecordStore rs = null;

        String value;
        try {
            rs = MultiME.openRecordStore("32", true, "com.quavovia.Roshan.h");
            if (rs.getNumRecords() == 0) {
                return null;
            }

            value = new String(rs.getRecord(recordId));
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }

        return value;
    }

    /**
     * Reads record 1 of the named store as text; the store is created if absent, and null comes
     * back for an empty store or any failure.
     */
    public static String readStoreString(String storeName) {
        RecordStore rs = null;

        String value;
        try {
            rs = MultiME.openRecordStore(storeName, true, "com.quavovia.Roshan.h");
            if (rs.getNumRecords() == 0) {
                return null;
            }

            value = new String(rs.getRecord(1));
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }

        return value;
    }

    /**
     * Writes userPrefs to store "46": the first save adds a record, which in a fresh record
     * store gets id 1, and later saves overwrite id 1.
     */
    public static void saveUserPrefs() {
        RecordStore rs = null;

        try {
            byte[] data = userPrefs.toBytes();
            rs = MultiME.openRecordStore("46", true, "com.quavovia.Roshan.h");
            if (rs.getNumRecords() <= 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }

    }

    private static void loadIntSettings() {
        // Replaced before loading, so if store "49" is empty or unreadable, settings is left as
        // a fresh, empty store.
        settings = new SettingsStore();
        RecordStore rs = null;

        try {
            rs = MultiME.openRecordStore("49", true, "com.quavovia.Roshan.h");
            if (rs.getNumRecords() > 0) {
                settings.load(new ByteArrayInputStream(rs
                        .getRecord(1)));
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }

    }

    public ChatCanvas(Main main) {
        muted = true;
        initialized = true;
        photoChatType = -1;
        imAccountId = 1;
        startingUp = true;
        probeSizeIndex = 1;
        midlet = main;
        // Holds the MIDlet-Version attribute from the application descriptor.
        appVersion = midlet.getAppProperty("MIDlet-Version");
        int disp = loadIntSetting(10);
        // Setting 10 picks between 1 and 2; any value other than 1, including a missing one, gives
        // 2.
        connectionType = 2;
        if (disp == 1) {
            connectionType = 1;
        }

        RecordStore rs = null;
        strings = new Strings();

        // a leftover "Server" store means old data: wipe every store
        try {
            // Opened without create, so when no "Server" store exists the open throws and the wipe
            // is skipped.
            rs = MultiME
                    .openRecordStore("Server", false, "com.quavovia.Roshan.h");
            if (rs.getNumRecords() > 0) {
                // Closed before deleting, because the record management system refuses to delete a
                // store that is still open.
                closeStore(rs);
                String[] stores = MultiME.listRecordStores("com.quavovia.Roshan.h");

                for (int i = 0; i < stores.length; ++i) {
                    try {
                        // Each delete has its own try, so one failure does not stop the rest of
                        // the stores from being removed.
                        MultiME.deleteRecordStore(stores[i], "com.quavovia.Roshan.h");
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }

        rs = null;
        SettingsStore settings = new SettingsStore();

        try {
            // Store "46" is the one saveUserPrefs writes; if it is missing or unreadable, settings
            // stays empty and every default below applies.
            rs = MultiME.openRecordStore("46", false, "com.quavovia.Roshan.h");
            settings.load(new ByteArrayInputStream(rs.getRecord(1)));
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }

        // Each key gets a default only when it is absent, so loaded values always win and a fresh
        // install ends up with all keys 1 to 11.
        if (settings.get((short) 1) == null) {
            settings.put(new MenuItem((short) 1, ""));
        }

        if (settings.get((short) 2) == null) {
            settings.put(new MenuItem((short) 2, ""));
        }

        if (settings.get((short) 3) == null) {
            settings.put(new MenuItem((short) 3, ""));
        }

        if (settings.get((short) 4) == null) {
            settings.put(new MenuItem((short) 4, ""));
        }

        if (settings.get((short) 5) == null) {
            settings.put(new MenuItem((short) 5, 1));
        }

        if (settings.get((short) 6) == null) {
            settings.put(new MenuItem((short) 6, "en-US"));
        }

        if (settings.get((short) 7) == null) {
            settings.put(new MenuItem((short) 7, 0));
        }

        if (settings.get((short) 8) == null) {
            settings.put(new MenuItem((short) 8, 1));
        }

        if (settings.get((short) 9) == null) {
            settings.put(new MenuItem((short) 9, ""));
        }

        if (settings.get((short) 10) == null) {
            settings.put(new MenuItem((short) 10, ""));
        }

        if (settings.get((short) 11) == null) {
            settings.put(new MenuItem((short) 11, (short) 1));
        }

        // Must be assigned before loadServerConfig and loadLanguagePack run, in case they read userPrefs.
        userPrefs = settings;
        defaultConfig =  loadServerConfig(false);
        languagePack = loadLanguagePack(false);
        ownPresence = 99;
        loginPresence = 99;
        resourceIndex = new Hashtable();
        softKeys = new Command[2];
        paletteTokens = new Vector();
        extraEmoticonCodes = new Vector();
        pendingPrompts = new Vector();
        pendingInvitations = new Vector();
        imageCache = new Hashtable();
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // An off-screen 1x1 image supplies a Graphics object so fonts can be measured before
        // anything is painted.
        measureGraphics = Image.createImage(1, 1).getGraphics();
        measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        textHeight = lineHeight(measureGraphics);
        normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        ellipsisWidth = normalFont.stringWidth("...");
        boldEllipsisWidth = boldFont.stringWidth("...");
        normalFont.stringWidth("(25/25)");
        boldCounterWidth = boldFont.stringWidth("(25/25)");
        spaceWidth = normalFont.stringWidth(" ");
        // Derived sizes follow from textHeight: with textHeight 12 on a 240x320 canvas, tabBarHeight is
        // 21, contentHeight is 299, thumbnailSize is 18, viewHeight is 295 and viewWidth is 236.
        tabBarHeight = textHeight + 6 + 3;
        contentHeight = screenHeight - tabBarHeight;
        thumbnailSize = textHeight + 6;
        viewHeight = contentHeight - 4;
        viewWidth = screenWidth - 4;
        // For fonts 5 pixels high or less, the baseline plus 3 is used as the line spacing instead
        // of the reported height.
        if (measureGraphics.getFont().getHeight() <= 5) {
            lineSpacing = measureGraphics.getFont().getBaselinePosition() + 3;
        } else {
            lineSpacing = measureGraphics.getFont().getHeight();
        }

        ownRowMenuExtras = new Vector();
        mailRowMenuExtras = new Vector();
        linkRowMenuExtras = new Vector();
        contactMenuExtras = new Vector();
        groupMenuExtras = new Vector();
        settingsMenuExtras = new Vector();
        alertsMenuExtras = new Vector();
        roomDirectoryMenuExtras = new Vector();
        privateChatMenuExtras = new Vector();
        groupChatMenuExtras = new Vector();
        roomChatMenuExtras = new Vector();
        cameraForm = new Form(Strings.get(130));
        // Shift binds looser than addition, so this is 2*(height+6)-2; a line height of 12 gives
        // 34.
        doubleRowHeight = (lineHeight(measureGraphics) + 6 << 1) - 2;
        iconSize = loadIntSetting(12);
        menuStack = new Vector();
        modalStack = new Vector();
        display = FakeDisplay.getDisplay(midlet);
        // The first screen is shown before the worker starts, and the thread is started as the
        // very last step of construction.
        showProgressDialog(4, Strings.get(177));
        workerThread = new Thread(this);
        workerThread.start();
    }

    public final void showLoginForm() {
        inWelcomeFlow = false;
        currentScreen = 15;
        currentForm = new AlertBox(Strings.get(183), currentScreen, null,
                null);
        // When setting 8 is 1, the dialog fields are pre-filled with settings 1 and 2; otherwise
        // both fields are left null.
        boolean isFullscreen = userPrefs.getInt((short) 8).intValue() == 1;
        currentForm.setLoginFields(isFullscreen ? userPrefs
                .getString((short) 1) : null, isFullscreen ? userPrefs
                .getString((short) 2) : null);
    }

    /**
     * Shows a progress dialog, then either keeps or resets cached data depending on whether the
     * same account is logging in again, and finally hands the credentials to chatSession.
     */
    private void login(String username, String password) {
        contactList.reset();
        loginStrip = new AlertBox(this, 5, Strings.get(83));
        loginStrip.show();
        // The name is lower-cased before it is compared with setting 1.
        if (username.toLowerCase().equals(userPrefs.getString((short) 1))) {
            // For the same user, the cache is cleared only when an error was recorded and the
            // session is not both open and ready.
            if (savedIdText != null && (!contactList.isCacheLoaded() || !contactList.isCacheInSync())) {
                ContactList.clearCache();
                contactList.reset();
            }
        } else {
            ContactList.clearCache();

            try {
                // For a different user, stores "43" and "44" and the chat store are cleared; if
                // the first delete throws, the later steps are skipped.
                MultiME.deleteRecordStore("43", "com.quavovia.Roshan.h");
                MultiME.deleteRecordStore("44", "com.quavovia.Roshan.h");
                chatStore.clear();
            } catch (Exception e) {
            }
        }

        chatStore.setActive(chatStore.getOrOpenTab(1));
        chatSession.login(username, password);
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * When connected, the selected contact is remembered and a text input is opened with command
     * id 1, a 160-character limit and constraints TextField.ANY. The URI waits in pendingRecipient for
     * the answer. When not connected, a message is queued instead.
     */
    private void composeSms(String uri) {
        if (mobileVerified) {
            selectedContact = contactList.getContact(contactList.getSelectedIndex());
            selectedGroup = null;
            clearScreenStack();
            showInput(Strings.get(301), "", 160, TextField.ANY, 1);
            pendingRecipient = uri;
        } else {
            showModalMessage(Strings.get(7), 23, Strings.get(152), currentScreen, 3, -1);
            requestRepaint(Integer.MAX_VALUE);
        }
    }

    /**
     * The branches are tried in order with growing thresholds, so a low lastAction can fall
     * through to a later branch. For example, 1 while connected skips the second branch and may
     * still reach the third or fourth. Any value above 3 fails every test and returns without
     * doing anything.
     */
    public synchronized final void continueAfterLogin(int lastAction) {
        if (lastAction == 0 && loadIntSetting(10) == 2 && connectionType == 1) {
            showModalMessage(Strings.get(354), 20, Strings.get(152), currentScreen,
                    1, -1);
        } else if (lastAction <= 1 && !mobileVerified) {
            currentScreen = 41;
            skipNextBackHandling = false;
        } else if (lastAction <= 2 && (serverNotice != null || serverNoticeUrl != null)) {
            // With serverNoticeMode 1 the stored serverNotice is shown as a message and versionNoticeShown is set;
            // otherwise serverNoticeUrl is opened as a URL under command id 14.
            if (serverNoticeMode == 1) {
                showModalMessage(serverNotice, 14, Strings.get(21),
                        currentScreen, 1, -1);
                versionNoticeShown = true;
            } else {
                inputMode = 14;
                openUrl(serverNoticeUrl, null, false, true, null);
            }
        } else {
            if (lastAction > 3) {
                return;
            }

            // The last case resets the screen stack and moves imAccountId to 85 before advancing.
            clearScreenStack();
            imLoginStep = 1;
            imAccountId = 85;
            loginNextImNetwork();
        }

    }

    /**
     * Adds one entry for each feature flag that is false, with action ids 85 to 89 in a fixed
     * order, so a fully enabled state gives a menu with no entries.
     */
    private static MenuItem buildAddImAccountMenu(boolean updating, String displayText) {
        MenuItem item = new MenuItem(27, displayText, false);
        if (!im2Configured) {
            item.addItem(-1, Strings.get(206), (byte) 1,
                    null, 85, false, null);
        }
        if (!im4Configured) {
            item.addItem(-1, Strings.get(344), (byte) 1,
                    null, 86, false, null);
        }
        if (!im6Configured) {
            item.addItem(-1, Strings.get(141), (byte) 1,
                    null, 87, false, null);
        }
        if (!im3Configured) {
            item.addItem(-1, Strings.get(18), (byte) 1,
                    null, 88, false, null);
        }
        if (!im7Configured) {
            item.addItem(-1, Strings.get(363), (byte) 1,
                    null, 89, false, null);
        }
        item.finish();
        return item;
    }

    /**
     * Each entry needs a non-null handle and a presence other than 99. All except the first also
     * need their static feature flag. The action id of an entry is the one its caller receives.
     */
    private static MenuItem buildChatNetworkMenu(ContactEntry contact) {
        MenuItem item = new MenuItem(25, Strings.get(237), false);
        if (contact.mainHandle != null && contact.mainPresence != 99) {
            item.addItem(-1, Strings.get(63), (byte) 1,
                    null, 1, false, null);
        }

        if (im2SignedIn && contact.im2Handle != null && contact.im2Presence != 99) {
            item.addItem(-1, Strings.get(64), (byte) 1,
                    null, 4, false, null);
        }

        if (im4SignedIn && contact.im4Handle != null && contact.im4Presence != 99) {
            item.addItem(-1, Strings.get(68), (byte) 1,
                    null, 6, false, null);
        }

        if (im6SignedIn && contact.im6Handle != null && contact.im6Presence != 99) {
            item.addItem(-1, Strings.get(62), (byte) 1,
                    null, 8, false, null);
        }

        if (im3SignedIn && contact.im3Handle != null && contact.im3Presence != 99) {
            item.addItem(-1, Strings.get(61), (byte) 1,
                    null, 5, false, null);
        }

        if (im7SignedIn && contact.im7Handle != null && contact.im7Presence != 99) {
            item.addItem(-1, Strings.get(362), (byte) 1,
                    null, 7, false, null);
        }

        item.finish();
        return item;
    }

    /**
     * Offers the resolutions as action ids 0 to 8, which are the same values compared with setting
     * 8, so the stored choice is marked with "*".
     */
    private static MenuItem buildResolutionMenu() {
        int currentRes = loadIntSetting(8);
        MenuItem menu = new MenuItem(36, Strings.get(50), false);
        menu.addItem(-1, Strings.get(49), (byte) 1, currentRes == 0 ?
                "*" : null, 0, false, null);
        int support = readCaptureSupport(1);
        // A non-zero counter gives entry style 1 and zero gives 2; the entries written as "support
        // == 0 ? 2 : 1" map the same way.
        menu.addItem(-1, "128x160", support != 0 ? (byte) 1 : 2, currentRes == 1 ?
                "*" : null, 1, false, null);
        support = readCaptureSupport(2);
        menu.addItem(-1, "240x320", support == 0 ? (byte) 2 : 1, currentRes == 2 ?
                "*" : null, 2, false, null);
        support = readCaptureSupport(3);
        menu.addItem(-1, "288x352", support != 0 ? (byte) 1 : 2, currentRes == 3 ?
                "*" : null, 3, false, null);
        support = readCaptureSupport(4);
        menu.addItem(-1, "480x640", support != 0 ? (byte) 1 : 2, currentRes == 4 ?
                "*" : null, 4, false, null);
        support = readCaptureSupport(5);
        menu.addItem(-1, "160x120", support != 0 ? (byte) 1 : 2, currentRes == 5 ?
                "*" : null, 5, false, null);
        support = readCaptureSupport(6);
        menu.addItem(-1, "320x240", support != 0 ? (byte) 1 : 2, currentRes == 6 ?
                "*" : null, 6, false, null);
        support = readCaptureSupport(7);
        menu.addItem(-1, "352x288", support == 0 ? (byte) 2 : 1, currentRes == 7 ?
                "*" : null, 7, false, null);
        support = readCaptureSupport(8);
        menu.addItem(-1, "640x480", support != 0 ? (byte) 1 : 2, currentRes == 8 ?
                "*" : null, 8, false, null);
        menu.finish();
        return menu;
    }


    /*
     * Keeps the chat canvas's shared state: a name-keyed table of image resources with space-separated
     * aliases, two token lists that are searched for inside text, pruning of an image record-store
     * cache, and the builders for its option menus. Resources come in through addResource, are decoded
     * from length-prefixed byte streams, and registerItem records them in resourceIndex and
     * emoticonPalette and can persist them through Strings.storeEntry. setTokens refills the bookmark and
     * history lists and then rebuilds emoticonPalette from the bookmarks, which matchTokens later scans
     * against. Mutating methods lock resourceIndex, the token vectors, chatStore or imageCache, so
     * callers on other threads see each update whole.
     */

    /**
     * Walks text one position at a time; at each position the first bookmark token that starts
     * there wins, otherwise the first matching history token, and the match is appended
     * space-separated to the result unless the result already contains it, then the scan jumps
     * past it. Example: bookmarks ["ab"], history ["b","c"], text "abc", found null: position 0
     * adds "ab" and jumps to 2, where "c" matches, giving "ab c"; the "b" at position 1 is never
     * tried. Returns null only if found is null and nothing matches.
     */
    private String matchTokens(String text, String found) {
        String result;
        synchronized (this.paletteTokens) {
            synchronized (this.extraEmoticonCodes) {
                // The result starts as found, so matches are appended to what the caller already
                // has.
                if (found == null) {
                    result = null;
                } else {
                    result = found;
                }

                int pos = 0;

                while (true) {
                    if (pos >= text.length()) {
                        break;
                    }

                    // bookmark tokens take precedence over history tokens
                    boolean matched = false;
                    int bookmarkIndex = 0;

                    while (bookmarkIndex < this.paletteTokens.size()) {
                        String token = this.paletteTokens.elementAt(bookmarkIndex).toString();
                        if (text.startsWith(token, pos)) {
                            if (result != null) {
                                // The check is a substring test, so a short token already inside
                                // an earlier, longer one is not added again; with result "ab", a
                                // later "b" is dropped.
                                if (result.indexOf(token) < 0) {
                                    result = result.concat((new StringBuffer()).append(" ").append(token).toString());
                                }
                            } else {
                                result = token;
                            }

                            // One short of the token length because the ++pos at the end of the
                            // outer loop adds the last step, leaving pos just after the token.
                            pos += token.length() - 1;
                            matched = true;
                            break;
                        }

                        ++bookmarkIndex;
                    }

                    // History tokens are tried only when no bookmark matched at this position.
                    if (!matched) {
                        int historyIndex = 0;

                        while (historyIndex < this.extraEmoticonCodes.size()) {
                            String token = this.extraEmoticonCodes.elementAt(historyIndex).toString();
                            if (text.startsWith(token, pos)) {
                                if (result != null) {
                                    if (result.indexOf(token) < 0) {
                                        result = result.concat((new StringBuffer()).append(" ").append(token).toString());
                                    }
                                } else {
                                    result = token;
                                }

                                pos += token.length() - 1;
                                break;
                            }

                            ++historyIndex;
                        }
                    }

                    ++pos;
                }
            }
        }

        return result;
    }

    /**
     * Builds a list of every cache entry, sorted ascending by the sortKey readLongRecord gives for
     * its store name, then deletes the record store and cache entry of the first half, the lowest
     * keys. With 5 entries, 5/2 = 2 are removed; with 1 entry none are. The imageCache lock is
     * held for the whole pass, so no entry is added or removed while the list is built.
     */
    private static void evictOldestCachedImages() {
        synchronized (imageCache) {
            Vector sorted = new Vector();
            Enumeration keys = imageCache.keys();

            // sort the cached entries by sortKey, then drop the lower half
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                MenuItem entry = new MenuItem(key.toString(), imageCache.get(key).toString(), readLongRecord(imageCache.get(key).toString()));
                // The empty list, below-first and above-last cases insert directly; only a key
                // inside the current range needs the binary search.
                int high = sorted.size();
                if (high == 0) {
                    sorted.insertElementAt(entry, 0);
                } else if (entry.sortKey < ((MenuItem) sorted.elementAt(0)).sortKey) {
                    sorted.insertElementAt(entry, 0);
                } else if (entry.sortKey > ((MenuItem) sorted.elementAt(high - 1)).sortKey) {
                    sorted.insertElementAt(entry, high);
                } else {
                    int low = 0;

                    // Keeps sorted[low] at or below the new key and sorted[high] at or above it
                    // until they are adjacent. Example: keys [10,20,30], new key 20: middle 1 is
                    // not below 20, so high becomes 1, the loop ends and the entry goes in at
                    // index 1, ahead of the existing 20.
                    while (high > low + 1) {
                        int middle = low + (high - low) / 2;
                        MenuItem pivot = (MenuItem) sorted.elementAt(middle);
                        if (entry.sortKey > pivot.sortKey) {
                            low = middle;
                        } else {
                            high = middle;
                        }
                    }

                    sorted.insertElementAt(entry, low + 1);
                }
            }

            for (int i = 0; i < sorted.size() / 2; ++i) {
                MenuItem entry = (MenuItem) sorted.elementAt(i);

                try {
                    // A failed delete is ignored, so the cache entry is still removed below.
                    multime.MultiME.deleteRecordStore(entry.storeName, "com.quavovia.Roshan.h");
                } catch (Exception e) {
                }

                imageCache.remove(entry.cacheKey);
            }

            // Called once, after all removals and while the lock is still held.
            Strings.saveImageCacheIndex();
        }
    }

    /**
     * Reads an int length, that many image bytes, another int length and that many more bytes, and
     * returns the decoded Image in slot 0 and a stream over the second chunk in slot 1. Any
     * exception, including a length rejected by readLength or undecodable image data, prints a
     * trace and gives null.
     */
    public static Object[] unpackImageStream(byte[] data) {
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;

        byte[] chunk;
        Object[] result;
        try {
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteStream);
            result = new Object[2];
            int length = readLength(dataStream);
            chunk = new byte[length];
            dataStream.read(chunk, 0, length);
            result[0] = Image.createImage(chunk, 0, length);
            length = readLength(dataStream);
            chunk = new byte[length];
            dataStream.read(chunk, 0, length);
            result[1] = new ByteArrayInputStream(chunk);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
            // Returning from the catch still runs the finally block below, so both streams are
            // closed on every path.
            return result;
        } finally {
            // closing in-memory streams does not fail
            try {
                if (byteStream != null) {
                    byteStream.close();
                }

                if (dataStream != null) {
                    dataStream.close();
                }
            } catch (IOException e) {
            }
        }

        return result;
    }

    /**
     * Checks a length prefix against the bytes left in the stream before any array is sized from
     * it. Example: with 10 bytes left, a prefix of 12 or of -1 throws IOException, while 10 is
     * accepted.
     */
    private static int readLength(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > in.available()) {
            throw new IOException("Invalid length: " + length);
        }
        return length;
    }

    /**
     * Reads an int count and then that many length-prefixed images, in order, into an array of
     * that size; a count of 0 gives an empty array, and any failure prints a trace and gives null.
     */
    public static Image[] unpackImages(byte[] data) {
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;

        Image[] images;
        try {
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteStream);
            int count = dataStream.readInt();
            // Each image needs at least its 4-byte length prefix, so with 20 bytes left the count
            // can be at most 5.
            if (count < 0 || count > dataStream.available() / 4) {
                throw new IOException("Invalid count: " + count);
            }
            int index = 0;
            images = new Image[count];

            while (true) {
                if (index >= images.length) {
                    break;
                }

                int length = readLength(dataStream);
                byte[] chunk = new byte[length];
                dataStream.read(chunk, 0, length);
                Image image = Image.createImage(chunk, 0, length);
                images[index] = image;
                ++index;
            }
        } catch (Exception e) {
            images = null;
            e.printStackTrace();
            return images;
        } finally {
            // closing in-memory streams does not fail
            try {
                if (byteStream != null) {
                    byteStream.close();
                }

                if (dataStream != null) {
                    dataStream.close();
                }
            } catch (IOException e) {
            }
        }

        return images;
    }

    /**
     * Does nothing when findResource already finds the key, so a repeated key keeps its first
     * resource. Kinds 0 to 2 decode data as one image, kind 3 as an image array and kind 4 as a
     * packed image plus stream; any other kind leaves both null, so only the key and aliases get
     * registered. The item is always registered with persist set to true.
     */
    public final void addResource(int kind, String key, String aliases, String id, byte[] data) {
        synchronized (this.resourceIndex) {
            if (aliases != null) {
                // Trimming keeps a leading or trailing space from producing an empty alias when
                // registerItem splits the string.
                aliases = aliases.trim();
            }

            MenuItem existing = this.findResource(key);
            if (existing == null) {
                Image image = null;
                Image[] images = null;
                switch (kind) {
                    case 0:
                    case 1:
                    case 2: {
                        image = Image.createImage(data, 0, data.length);
                        break;
                    }
                    case 3: {
                        images = unpackImages(data);
                        break;
                    }
                    case 4: {
                        // bad data gives null, and the item is registered without an image
                        Object[] unpacked = unpackImageStream(data);
                        image = unpacked == null ? null : (Image) unpacked[0];
                    }
                }

                this.registerItem(new MenuItem(kind, key, aliases, id, image, images, data), true, data);
            }
        }
    }

    /**
     * Stores the item under its key; when it carries an image or an image array it is also added
     * to emoticonPalette (kind 3 shows its first image) and, if persist, written through
     * Strings.storeEntry. Each space-separated alias that differs from the key is then mapped to
     * the key String and, if persist, stored as a kind 0 entry with no id or data. Returns null at
     * the first failed write, leaving earlier map entries in place; otherwise returns the item.
     * Example: key "k", aliases "x y" adds x and y both mapping to "k".
     */
    private MenuItem registerItem(MenuItem item, boolean persist, byte[] data) {
        synchronized (this.resourceIndex) {
            if (item.image == null && item.imageArray == null) {
                this.resourceIndex.put(item.key, item);
            } else {
                this.resourceIndex.put(item.key, item);
                switch (item.kind) {
                    case 0:
                    case 1:
                    case 2:
                    case 4: {
                        this.emoticonPalette.setTokenImage(item.resourceId, item.image, item.key);
                        break;
                    }
                    case 3: {
                        // an empty image list shows no image
                        this.emoticonPalette.setTokenImage(item.resourceId, item.imageArray.length == 0 ? null : item.imageArray[0], item.key);
                    }
                }

                if (persist && !Strings.storeEntry(item.kind, item.key, item.aliases, item.resourceId, data)) {
                    return null;
                }
            }

            if (item.aliases != null && item.aliases.length() != 0) {
                int end;
                // start jumps to one past each space, so the last alias ends at the string's end.
                for (int start = 0; start < item.aliases.length(); start = end + 1) {
                    end = item.aliases.indexOf(" ", start);
                    if (end == -1) {
                        end = item.aliases.length();
                    }

                    String alias = item.aliases.substring(start, end);
                    if (!alias.equals(item.key)) {
                        this.resourceIndex.put(item.aliases.substring(start, end), item.key);
                        if (persist && !Strings.storeEntry(0, item.key, item.aliases.substring(start, end), null, null)) {
                            return null;
                        }
                    }
                }
            }

            return item;
        }
    }

    /**
     * Clears and refills each list under its own lock, splitting the trimmed string on single
     * spaces; null just empties that list. Example: bookmarks " a b " becomes ["a","b"].
     * emoticonPalette is rebuilt afterwards from the new bookmarks.
     */
    public final void setTokens(String bookmarks, String history) {
        synchronized (this.paletteTokens) {
            this.paletteTokens.removeAllElements();
            if (bookmarks != null) {
                bookmarks = bookmarks.trim();
                int start = 0;

                while (start < bookmarks.length()) {
                    int end = bookmarks.indexOf(" ", start);
                    if (end == -1) {
                        end = bookmarks.length();
                    }

                    String token = bookmarks.substring(start, end);
                    // two spaces in a row give no empty token, which would match everywhere
                    if (token.length() > 0) {
                        this.paletteTokens.addElement(token);
                    }
                    start = end + 1;
                }
            }
        }

        synchronized (this.extraEmoticonCodes) {
            this.extraEmoticonCodes.removeAllElements();
            if (history != null) {
                history = history.trim();
                int start = 0;

                while (start < history.length()) {
                    int end = history.indexOf(" ", start);
                    if (end == -1) {
                        end = history.length();
                    }

                    String token = history.substring(start, end);
                    if (token.length() > 0) {
                        this.extraEmoticonCodes.addElement(token);
                    }
                    start = end + 1;
                }
            }
        }

        this.rebuildEmoticonPalette();
    }

    /**
     * Strings not starting with "P" pass through Strings.encodeUrl before loading. A supplied
     * dialog is registered first and, when that gives an index, is selected only if select is
     * true; otherwise a new PageView, or a supplied one that got -1, must be opened by
     * chatStore.open(7, ...) and then registered. If that open fails the method returns before
     * loading, clearing the stack or repainting.
     */
    public final void openUrl(String url, String body, boolean select, boolean force, PageView dialog) {
        synchronized (this.chatStore) {
            MultiME.out.println((new StringBuffer()).append("URL:").append(url).toString());
            if (!url.startsWith("P")) {
                url = Strings.encodeUrl(url);
            }

            PageView target;
            int index;
            if (dialog != null) {
                index = this.chatStore.indexOfPage(dialog);
            } else {
                index = -1;
            }

            target = dialog;
            if (dialog == null) {
                target = new PageView(this, this.chatSession);
            }

            if (index == -1) {
                if (!this.chatStore.open(7, null, target, select)) {
                    return;
                }
                this.chatStore.indexOfPage(target);
            } else if (select) {
                this.chatStore.show(index);
            }

            // Runs still under the chatStore lock, after the dialog is registered and selected.
            target.open(url, body, false, force);
        }

        // The screen stack is cleared and a repaint requested after the chatStore lock is
        // released.
        this.clearScreenStack();
        this.requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Empties emoticonPalette and re-adds one entry per bookmark in order: a bookmark known in
     * resourceIndex shows its item's id, key and image (the first image for kind 3), and an
     * unknown one gets an entry with a null id and image.
     */
    private void rebuildEmoticonPalette() {
        // under registerItem's lock and setTokens' lock, so a resource registered or tokens set
        // on another thread meanwhile are neither lost nor read half changed
        synchronized (this.resourceIndex) {
            synchronized (this.paletteTokens) {
                this.emoticonPalette.clear();

                for (int i = 0; i < this.paletteTokens.size(); ++i) {
                    if (this.resourceIndex.containsKey(this.paletteTokens.elementAt(i).toString())) {
                        MenuItem item = (MenuItem) this.resourceIndex.get(this.paletteTokens.elementAt(i).toString());
                        switch (item.kind) {
                            case 0:
                            case 1:
                            case 2:
                            case 4: {
                                this.emoticonPalette.add(new MenuItem(item.resourceId, item.key, item.image));
                                break;
                            }
                            case 3: {
                                // a list that failed to unpack (null) or holds no image shows no image
                                this.emoticonPalette.add(new MenuItem(item.resourceId, item.key,
                                        item.imageArray == null || item.imageArray.length == 0 ? null : item.imageArray[0]));
                            }
                        }
                    } else {
                        this.emoticonPalette.add(new MenuItem(null, this.paletteTokens.elementAt(i).toString(), null));
                    }
                }
            }
        }
    }

    /**
     * When mobileVerified is set, switches to screen 17, replaces currentForm with a new form and fills its
     * type 0 and 3 rows from entry; when mobileVerified is not set it only sets skipNextBackHandling and posts a
     * message. The loop ends at the row labelled Strings.get(201), so later rows are left as
     * built.
     */
    private void openCallForm(ContactEntry entry) {
        if (mobileVerified) {
            boolean removeNext = true;
            currentScreen = 17;
            this.clearScreenStack();
            this.currentForm = new AlertBox(Strings.get(186), 17, null, null);

            for (int i = 0; i < this.currentForm.size(); ++i) {
                if (this.currentForm.getFieldType(i) == 0 || this.currentForm.getFieldType(i) == 3) {
                    String name;
                    String detail;
                    if (this.currentForm.getLabel(i) != null && this.currentForm.getLabel(i).equals(Strings.get(200))) {
                        // For a type 1 entry with a value, the label becomes the value and the
                        // detail names the person; displayName is preferred over username.
                        // Example: displayName "Ann", value "123" gives detail "Ann (123)".
                        if (entry.type == 1 && entry.phoneNumber != null) {
                            this.currentForm.setLabel(i, entry.phoneNumber);
                            if (entry.username != null || entry.displayName != null) {
                                StringBuffer buffer = new StringBuffer();
                                if (entry.displayName != null) {
                                    name = entry.displayName;
                                } else {
                                    name = entry.username;
                                }

                                detail = buffer.append(name).append(" (").append(entry.phoneNumber).append(")").toString();
                                this.currentForm.setDetail(i, detail);
                            }
                        } else if (entry.type == 1) {
                            if (entry.displayName != null) {
                                AlertBox form = this.currentForm;
                                if (entry.displayName != null) {
                                    name = entry.displayName;
                                } else {
                                    name = entry.username;
                                }

                                form.setLabel(i, name);
                                form = this.currentForm;
                                if (entry.displayName != null) {
                                    detail = entry.displayName;
                                } else {
                                    detail = entry.username;
                                }

                                form.setDetail(i, detail);
                            }
                        } else {
                            // Clearing removeNext keeps the next type 5 row when this row is
                            // removed.
                            removeNext = false;
                            this.currentForm.removeAt(i);
                        }
                    } else if (this.currentForm.getLabel(i) != null && this.currentForm.getLabel(i).equals(Strings.get(201))) {
                        // Shows mobileNumber as the label and the same text with a leading "+"
                        // as the detail.
                        this.currentForm.setLabel(i, mobileNumber);
                        this.currentForm.setDetail(i, (new StringBuffer()).append("+").append(mobileNumber).toString());
                        // When the earlier row stayed, the first type 5 row from here on is
                        // removed as well.
                        if (removeNext) {

                            // skip ahead to the next item of type 5 and remove it
                            while (this.currentForm.getFieldType(i) != 5) {
                                ++i;
                            }

                            this.currentForm.removeAt(i);
                            break;
                        }
                        break;
                    }
                }
            }

            this.requestRepaint(Integer.MAX_VALUE);
        } else {
            this.skipNextBackHandling = true;
            this.showModalMessage(Strings.get(7), 23, Strings.get(152), currentScreen, 3, -1);
            this.requestRepaint(Integer.MAX_VALUE);
        }

    }

    /**
     * The first and last entries are always present; the two middle entries appear only when the
     * selected row of currentForm is labelled Strings.get(200). The loop stops at the first type 1
     * contact, so found is only ever 0 or 1, and it decides whether the third entry gets style 1
     * or style 2.
     */
    private MenuItem buildNumberSourceMenu() {
        MenuItem menu;
        (menu = new MenuItem(43, Strings.get(70), false)).addItem(-1, Strings.get(118), (byte) 1, null, -1, false, null);
        int found;
        if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(200))) {
            found = 0;
            menu.addItem(-1, Strings.get(119), (byte) 1, null, -1, false, null);

            for (int i = 0; i < this.contactList.size(); ++i) {
                if (this.contactList.getContact(i).type == 1) {
                    ++found;
                    break;
                }
            }

            if (found > 0) {
                menu.addItem(-1, Strings.get(279), (byte) 1, null, -1, false, null);
            } else {
                menu.addItem(-1, Strings.get(279), (byte) 2, null, -1, false, null);
            }
        }

        menu.addItem(-1, Strings.get(243), (byte) 1, null, -1, false, null);
        menu.finish();
        return menu;
    }

    /**
     * The two entries' value texts follow muted and whether alertOption differs from 1.
     */
    private MenuItem buildAlertSettingsMenu() {
        MenuItem menu;
        (menu = new MenuItem(62, Strings.get(151), false)).addItem(-1, Strings.get(240), (byte) 1, this.muted ? Strings.get(147) : Strings.get(293), -1, false, null);
        menu.addItem(-1, Strings.get(112), (byte) 1, this.alertOption != 1 ? Strings.get(147) : Strings.get(293), -1, false, null);
        menu.finish();
        return menu;
    }

    private MenuItem buildOfflineMenu() {
        MenuItem menu;
        (menu = new MenuItem(1, Strings.get(191), false)).addItem(-1, Strings.get(242), this.chatSession.secure ? (byte) 2 : (byte) 1, null, -1, false, null, true);
        menu.addItem(-1, Strings.get(121), (byte) 1, null, -1, false, null);
        menu.finish();
        return menu;
    }

    /**
     * Entries use ids 8 to 11 with values 1, 4, 3 and 99; the one equal to ownPresence carries
     * "*".
     */
    private MenuItem buildPresenceMenu() {
        MenuItem menu;
        (menu = new MenuItem(9, Strings.get(234), false)).addItem(8, Strings.get(224), (byte) 1, this.ownPresence == 1 ? "*" : null, 1, false, null);
        menu.addItem(9, Strings.get(28), (byte) 1, this.ownPresence == 4 ? "*" : null, 4, false, null);
        menu.addItem(10, Strings.get(35), (byte) 1, this.ownPresence == 3 ? "*" : null, 3, false, null);
        menu.addItem(11, Strings.get(26), (byte) 1, this.ownPresence == 99 ? "*" : null, 99, false, null);

        menu.finish();
        return menu;
    }

    /**
     * Adds a leading Strings.get(218) entry only when inputMode is 33, then one entry per contactList
     * contact in order, carrying its label and id.
     */
    private MenuItem buildGroupPickerMenu(String title, boolean extended) {
        MenuItem menu = new MenuItem(8, title, false);
        if (inputMode == 33) {
            menu.addItem(-1, Strings.get(218), (byte) 1, null, -1, false, null);
        }

        Vector contacts = this.contactList.getGroups();
        for (int i = 0; i < contacts.size(); ++i) {
            menu.addItem(-1, ((ContactEntry) contacts.elementAt(i)).label, (byte) 1, null, ((ContactEntry) contacts.elementAt(i)).id, false, null);
        }

        menu.finish();
        return menu;
    }

    /**
     * Joins the labels of the selected items, each followed by a space, and sends the result to
     * Strings.setExpandedGroupLabels; both branches build the same form. Example: "a" and "b" selected gives "a
     * b ", and nothing selected gives "".
     */
    public final void rememberExpandedGroups() {
        String status = "";
        Vector items = this.roomDirectory.getItems();

        for (int i = 0; i < items.size(); ++i) {
            MenuItem item;
            if ((item = (MenuItem) items.elementAt(i)).selected) {
                if (status.length() > 0) {
                    status = (new StringBuffer()).append(status).append(item.label).append(" ").toString();
                } else {
                    status = (new StringBuffer()).append(item.label).append(" ").toString();
                }
            }
        }

        Strings.setExpandedGroupLabels(status);
    }

    /**
     * Adds an optional first entry when withExtra is set, then three fixed entries, then the
     * entries from alertsMenuExtras via appendItems, and calls finish only after all of them are in.
     */
    private MenuItem buildAlertsOptionsMenu(boolean withExtra) {
        MenuItem menu = new MenuItem(46, Strings.get(191), false);
        if (withExtra) {
            menu.addItem(-1, Strings.get(73), (byte) 1, null, -1, false, null, true);
        }

        menu.addItem(-1, Strings.get(288), (byte) 1, null, -1, false, null, true);
        menu.addItem(-1, Strings.get(373), (byte) 1, null, -1, true, null);
        menu.addItem(-1, Strings.get(76), (byte) 1, null, -1, false, null);
        menu = appendItems(menu, this.alertsMenuExtras);
        menu.finish();
        return menu;
    }

    /**
     * Every entry uses style 1 when ChatSession.online is set and style 2 otherwise, so all five
     * change together.
     */
    private static MenuItem buildCommunityMenu() {
        MenuItem menu;
        (menu = new MenuItem(59, Strings.get(195), false)).addItem(-1, Strings.get(368), ChatSession.online ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.addItem(-1, Strings.get(369), ChatSession.online ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.addItem(-1, Strings.get(194), ChatSession.online ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.addItem(-1, Strings.get(370), ChatSession.online ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.addItem(-1, Strings.get(192), ChatSession.online ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.finish();
        return menu;
    }

    /**
     * Both entries take style 1 or style 2 from ChatSession.online, like the media menu.
     */
    private static MenuItem buildCallAndSmsMenu() {
        MenuItem menu;
        (menu = new MenuItem(61, Strings.get(44), false)).addItem(-1, Strings.get(41), ChatSession.online ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.addItem(-1, Strings.get(299), ChatSession.online ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.finish();
        return menu;
    }

    /**
     * All four entries take their style from ChatSession.online.
     */
    private static MenuItem buildCreditAccountMenu() {
        MenuItem menu;
        (menu = new MenuItem(62, Strings.get(92), false)).addItem(-1, Strings.get(69), ChatSession.online ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.addItem(-1, Strings.get(5), ChatSession.online ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.addItem(-1, Strings.get(36), ChatSession.online ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.addItem(-1, Strings.get(313), ChatSession.online ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.finish();
        return menu;
    }

    /*
     * Builds the option menus this canvas shows, each as a MenuItem tree whose labels come from
     * Strings.get by number. Most builders pick an entry style of 1 when ChatSession.online is true
     * and 2 otherwise, add fixed entries, and may call addCommonMenuItems and then appendItems to add the
     * entries held in one of the instance vectors. Every builder packs its result before returning it.
     * Five static flags and five partner flags decide which entries the alerts, options and status
     * menus carry, and imAccountId picks which pair buildImAccountOptionsMenu reads. Each call creates a new
     * MenuItem, so a change in online state or in the flags shows only in menus built afterwards.
     */
    /**
     * Implements CommandListener, Runnable and PublicKeys; the fields below hold the lists and flags
     * that the menu builders read, and the static ones are shared by every instance.
     */

    /**
     * Static, so the only state it reads is ChatSession.online; all five entries under title 235
     * share the same style.
     */
    private static MenuItem buildPrivacySettingsMenu() {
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
        menuObj.finish();
        return menuObj;
    }

    /**
     * Static like the settings builder. Its eight entries under title 190 all use the online
     * style; the third, fourth and last pass true where the others pass false.
     */
    private static MenuItem buildMyProfileMenu() {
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
        menu.finish();
        return menu;
    }

    /**
     * Unlike the other list menus, its title comes from userPrefs string key 1 rather than from
     * Strings. addCommonMenuItems runs on the menu before appendItems receives it, and the MenuItem
     * returned by appendItems, not the original, is the one packed and returned.
     */
    private MenuItem buildMyStatusMenu() {
        byte style;
        if (ChatSession.online) {
            style = 1;
        } else {
            style = 2;
        }

        MenuItem menu = new MenuItem(51, userPrefs
                .getString(((short) 1)), false);

        menu.addItem(-1, Strings
                .get(323), style, null, -1, false, null);
        menu.addItem(-1, Strings
                .get(287), style, null, -1, true, null);
        menu.addItem(-1, Strings
                .get(210), style, null, -1, false, null, true);
        addCommonMenuItems(menu, true);

        MenuItem result = appendItems(menu, this.ownRowMenuExtras);
        result.finish();
        return result;
    }

    /**
     * Same shape as the main list menu: one fixed entry, then addCommonMenuItems, then the linkRowMenuExtras
     * vector through appendItems.
     */
    private MenuItem buildLinkMenu() {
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
        addCommonMenuItems(menu, true);

        MenuItem result = appendItems(menu, this.linkRowMenuExtras);
        result.finish();
        return result;
    }

    /**
     * Same shape again, with two fixed entries under id 39; mailRowMenuExtras is the vector passed to
     * appendItems.
     */
    private MenuItem buildMailMenu() {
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
        addCommonMenuItems(menu, true);

        MenuItem result = appendItems(menu, this.mailRowMenuExtras);
        result.finish();
        return result;
    }

    private static MenuItem buildAddContactMenu() {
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
        // the five partner flags are set. For example, im2Configured with im7SignedIn qualifies, but
        // im2Configured alone does not.
        if ((im2Configured || im4Configured || im6Configured ||
                im3Configured || im7Configured) && (im2SignedIn ||
                im4SignedIn || im6SignedIn || im3SignedIn || im7SignedIn)) {
            menu.addItem(-1, Strings
                    .get(372), style, null, -1, false, null);
        }

        menu.finish();
        return menu;
    }

    /**
     * Lists one entry for each alert flag that is set, preceded by a header and followed by a
     * closing entry. When no flag is set, it returns the menu from buildMainMenu instead.
     */
    private MenuItem buildImAccountsMenu() {
        MenuItem menu = new MenuItem(27, Strings
                .get(188), false);
        // The header appears only if some alert flag is set. It reads 294 when every partner flag
        // is clear and 295 as soon as one partner is set.
        if (im2Configured || im4Configured || im6Configured ||
                im3Configured || im7Configured) {
            if (!im2SignedIn && !im4SignedIn && !im6SignedIn && !im3SignedIn &&
                    !im7SignedIn) {
                menu.addItem(-1, Strings
                        .get(294), ((byte) 1), null, -1, false, null);
            } else {
                menu.addItem(-1, Strings
                        .get(295), ((byte) 1), null, -1, false, null);
            }
        }

        // Each flag adds its own entry carrying a code from 85 to 89. These codes are the
        // imAccountId values that buildImAccountOptionsMenu handles.
        if (im2Configured) {
            menu.addItem(-1, Strings.get(206), ((byte) 1), null,
                    85, true, null);
        }

        if (im4Configured) {
            menu.addItem(-1, Strings.get(344), ((byte) 1), null,
                    86, true, null);
        }

        if (im6Configured) {
            menu.addItem(-1, Strings.get(141), ((byte) 1), null,
                    87, true, null);
        }

        if (im3Configured) {
            menu.addItem(-1, Strings.get(18), ((byte) 1), null,
                    88, true, null);
        }

        if (im7Configured) {
            menu.addItem(-1, Strings.get(363), ((byte) 1), null,
                    89, true, null);
        }

        // Reaching the else branch means no flag is set, because every set flag adds an entry
        // above.
        if (menu.items.size() > 0) {
            // Closing entry 14 is added unless all five flags are set. With only im4Configured true,
            // the menu holds header 294, entry 344 with code 86, and entry 14.
            if (!(im2Configured) || !(im4Configured) ||
                    !(im6Configured) || !(im3Configured) ||
                    !(im7Configured)) {
                menu.addItem(-1, Strings.get(14), ((byte) 1), null,
                        -1, true, null);
            }
        } else {
            // The menu built above is discarded, and the one built by buildMainMenu with label 14
            // is packed and returned instead.
            menu = buildAddImAccountMenu(false, Strings
                    .get(14));
        }

        menu.finish();
        return menu;
    }

    /**
     * Has three shapes. With both booleans false, it gives action entries plus settings and the
     * contactMenuExtras entries. With withDetails, it gives action and detail entries. With
     * detailsOnly, it gives detail entries alone.
     */
    private MenuItem buildContactOptionsMenu(ContactEntry contact, boolean withDetails, boolean detailsOnly) {
        byte style;
        // Title falls back in order: the nickname if not empty, then the username if not empty,
        // then label 191. A contact with an empty nickname and username "ab" gets the title "ab".
        String title = Strings
                .isEmpty(contact.displayName) ? !Strings
                .isEmpty(contact.username) ?
                contact.username :
                Strings
                        .get(191) :
                contact.displayName;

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
            // result of appendItems with contactMenuExtras is returned instead.
            menu.addItem(-1, Strings.get(204), style, null,
                    -1, true, null, true);
            addCommonMenuItems(menu, true);

            MenuItem result = appendItems(menu, this.contactMenuExtras);
            menu = result;
            menu.finish();
            return menu;
        }

        menu.finish();
        return menu;
    }

    /**
     * Builds the status menu for the alert whose code is in imAccountId. Each case sets whether the
     * alert flag is on, whether its stored setting equals 1, the action code, and whether the
     * partner flag swaps the action label.
     */
    public final MenuItem buildImAccountOptionsMenu() {
        boolean hasSetting = false;
        String actionLabel = Strings
                .get(296);
        boolean available = false;
        byte action = 0;
        // Mapping per code: 85 uses im2Configured, setting 4, im2SignedIn, action 2. 86 uses
        // im4Configured, setting 5, im4SignedIn, action 4. 87 uses im6Configured, setting 3, im6SignedIn,
        // action 6. 88 uses im3Configured, setting 7, im3SignedIn, action 3. 89 uses im7Configured,
        // setting 21, im7SignedIn, action 7.
        if (imAccountId == 85) {
            if (im2Configured) {
                available = true;
            } else {
                available = false;
            }

            if (this.loadIntSetting(4) == 1) {
                hasSetting = true;
            } else {
                hasSetting = false;
            }

            if (im2SignedIn) {
                actionLabel = Strings
                        .get(297);
            }

            action = 2;
        } else if (imAccountId == 86) {
            if (im4Configured) {
                available = true;
            } else {
                available = false;
            }

            if (this.loadIntSetting(5) == 1) {
                hasSetting = true;
            } else {
                hasSetting = false;
            }

            if (im4SignedIn) {
                actionLabel = Strings
                        .get(297);
            }

            action = 4;
        } else if (imAccountId == 87) {
            if (im6Configured) {
                available = true;
            } else {
                available = false;
            }

            if (this.loadIntSetting(3) == 1) {
                hasSetting = true;
            } else {
                hasSetting = false;
            }

            if (im6SignedIn) {
                actionLabel = Strings
                        .get(297);
            }

            action = 6;
        } else if (imAccountId == 88) {
            if (im3Configured) {
                available = true;
            } else {
                available = false;
            }

            if (this.loadIntSetting(7) == 1) {
                hasSetting = true;
            } else {
                hasSetting = false;
            }

            if (im3SignedIn) {
                actionLabel = Strings
                        .get(297);
            }

            action = 3;
        } else if (imAccountId == 89) {
            if (im7Configured) {
                available = true;
            } else {
                available = false;
            }

            if (this.loadIntSetting(21) == 1) {
                hasSetting = true;
            } else {
                hasSetting = false;
            }

            if (im7SignedIn) {
                actionLabel = Strings
                        .get(297);
            }

            action = 7;
        }

        // The title comes from getImNetworkName. The first entry carries the chosen action code, so
        // for imAccountId 88 it carries 3.
        MenuItem menu = new MenuItem(24, this.getImNetworkName(),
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
        menu.finish();
        return menu;
    }

    /**
     * Builds the menu for the item selected in chatStore. The item's kind picks the subtitle and
     * entries, its category gates some of them, and the kind also picks which vector appendItems
     * receives.
     */
    private MenuItem buildChatOptionsMenu() {
        Vector entries = null;
        MenuItem current = this.chatStore.getChat(this.chatStore.currentIndex);
        MenuItem menu = new MenuItem(29, Strings
                .get(191), false);

        menu.addItem(-1, Strings
                .get(342), ((byte) 1), null, -1, false, null,
                true);
        // Kind 3 goes to the else branch at the end, kind 2 to the first inner branch, and every
        // other kind to the second inner branch.
        if (current.getChatType() != 3) {
            if (current.getChatType() == 2) {
                menu.setSubtitle(Strings.get(135));
                if (current.getImType() == 1) {
                    menu.addItem(-1, Strings
                            .get(330), ((byte) 1),
                            null, 102, true, "*");
                }

                // The same gate appears in the other branch. Category 1 always passes, while
                // categories 4, 6, 8, 5 and 7 pass only when imType4Enabled, imType6Enabled,
                // imType8Enabled, imType5Enabled or imType7Enabled is true. A category-5 item with
                // imType5Enabled false gets none of these three entries.
                if ((current.getImType() == 1) || ((current.getImType() ==
                        4) && (this.imType4Enabled)) || ((current
                        .getImType() == 6) && (this.imType6Enabled)) || (
                        (current.getImType() == 8) && (this.imType8Enabled)) ||
                        ((current.getImType() ==
                                5) && (this.imType5Enabled)) ||
                        ((current.getImType() ==
                                7) && (this.imType7Enabled))) {
                    // This entry carries the item's category as its code rather than a fixed
                    // number.
                    menu.addItem(-1, Strings
                            .get(16), ((byte) 1), null, current
                            .getImType(), true, null);
                    menu.addItem(-1, Strings
                            .get(237), ((byte) 1), null,
                            101, true, null);
                    menu.addItem(-1, Strings
                            .get(157), ((byte) 1), null,
                            103, true, null);
                }

                menu.addItem(-1, Strings.get(292), ((byte) 1), null,
                        -1, true, null);
                if (current.getImType() == 1) {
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

                // Kind 2 always appends groupChatMenuExtras, whatever the category.
                entries = this.groupChatMenuExtras;
            } else {
                menu.setSubtitle(Strings.get(237));
                if (current.getImType() == 1) {
                    menu.addItem(-1, Strings
                            .get(329), ((byte) 1),
                            null, -1, false, null);
                }

                if ((current.getImType() == 1) || ((current.getImType() ==
                        4) && (this.imType4Enabled)) || ((current
                        .getImType() == 6) && (this.imType6Enabled)) || (
                        (current.getImType() == 8) && (this.imType8Enabled)) ||
                        ((current.getImType() ==
                                5) && (this.imType5Enabled)) ||
                        ((current.getImType() ==
                                7) && (this.imType7Enabled))) {
                    menu.addItem(-1, Strings
                            .get(16), ((byte) 1), null, current
                            .getImType(), true, null);
                }

                if (current.getImType() == 1) {
                    menu.addItem(-1, Strings
                            .get(292), ((byte) 1), null,
                            -1, true, null);
                } else {
                    menu.addItem(-1, Strings
                            .get(292), ((byte) 1), null,
                            -1, true, null, true);
                }

                if (current.getImType() == 1) {
                    menu.addItem(-1, Strings
                            .get(133), ((byte) 1), null, 100, false,
                            null);
                    menu.addItem(-1, Strings
                            .get(32), ((byte) 1), null, -1, false, null);
                    menu.addItem(-1, Strings
                            .get(45), ((byte) 1), null, -1, false, null, true);
                    // Only category 1 sets entries here. For other categories of this kind,
                    // entries stays null, and that null is what appendItems receives.
                    entries = this.privateChatMenuExtras;
                }
            }
        } else {
            // Kind 3 uses the item's own chatId as the subtitle and always shows the full entry set
            // with codes 100 to 106. roomChatMenuExtras is appended.
            menu.setSubtitle(current.chatId);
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
            entries = this.roomChatMenuExtras;
        }

        // The closing entries are shared by all kinds, except that entry 270 appears only for kind
        // 3.
        menu.addItem(-1, Strings
                .get(9), ((byte) 1), null, -1,
                true, "#");
        if (current.getChatType() == 3) {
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
        current.finish();
        return current;
    }

    /**
     * Leaves the static inputMode equal to mode. The title depends on mode: 26 gives label 326, 55
     * gives label 55, and any other value gives 292.
     */
    private static MenuItem buildPhotoSourceMenu(int mode) {
        inputMode = 55;
        MenuItem menu = mode != 26 ?
                (mode != 55 ?
                        new MenuItem(28,
                                Strings
                                        .get(292), false) :
                        new MenuItem(28, Strings
                                .get(55), false)) :
                new MenuItem(28, Strings
                        .get(326), false);

        inputMode = mode;
        // The styles here depend on Strings.isCameraAvailable and Strings.isFileAccessAvailable
        // rather than on the online state. Each check disables only its own entry.
        boolean available = Strings
                .isCameraAvailable();
        byte style = 1;
        if (!available) {
            style = 2;
        }

        menu.addItem(-1, Strings
                .get(130), style, null, -1, false, null);
        menu.addItem(-1, Strings
                .get(129), Strings.isFileAccessAvailable() ?
                ((byte) 1) :
                ((byte) 2), null, -1, false, null);
        // Mode 26 gets only the two checked entries; entry 131 is left out.
        if (mode != 26) {
            menu.addItem(-1, Strings
                    .get(131), ((byte) 1), null, -1, false,
                    null);
        }

        menu.finish();
        return menu;
    }

    /**
     * Static builder showing three stored toggles and a final entry, all in the online style.
     */
    private static MenuItem buildLoginSettingsMenu() {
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
        // Each toggle shows label 223 only when its userPrefs integer equals 1. Keys 5, 8 and 7
        // feed labels 27, 252 and 184 respectively.
        String value = userPrefs.getInt(((short) 5))
                .intValue() != 1 ?
                Strings
                        .get(221) :
                Strings
                        .get(223);

        menu.addItem(-1, label, ((byte) style), value, -1, false, null);

        String label2 = Strings.get(252);

        String value2 = userPrefs.getInt(((short) 8))
                .intValue() != 1 ?
                Strings
                        .get(221) :
                Strings
                        .get(223);

        menu.addItem(-1, label2, ((byte) style), value2, -1, false, null);

        String label3 = Strings.get(184);

        String value3 = userPrefs.getInt(((short) 7))
                .intValue() != 1 ?
                Strings
                        .get(221) :
                Strings
                        .get(223);

        menu.addItem(-1, label3, ((byte) style), value3, -1, false, null);
        menu.addItem(-1, Strings
                .get(59), ((byte) style), null, -1, false, null);
        menu.finish();
        return menu;
    }

    /**
     * All four entries follow the online style. Only the third entry's label depends on state.
     */
    private MenuItem buildContactsMenu() {
        byte style;
        if (ChatSession.online) {
            style = 1;
        } else {
            style = 2;
        }

        MenuItem menu = new MenuItem(62, Strings
                .get(128), false);

        menu.addItem(-1, Strings
                .get(12), style, null, -1, true, null);
        menu.addItem(-1, Strings
                .get(90), style, null, -1, false, null);

        // contactList.showOffline true shows label 359, false shows 360; contactList must be set before this
        // runs, since it is read without a check.
        String label = !this.contactList.showOffline ? Strings
                .get(360) :
                Strings
                        .get(359);

        menu.addItem(-1, label, style, null, -1, false, null);
        menu.addItem(-1, Strings
                .get(324), style, null, -1, false, null);
        menu.finish();
        return menu;
    }

    private MenuItem buildMainSettingsMenu() {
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
                .get(172), ((byte) 1), userPrefs
                .getString(((short) 6))
                .substring(userPrefs
                        .getString(((short) 6))
                        .lastIndexOf('-') + 1), -1, true, null);
        menu.addItem(-1, Strings
                .get(71), ((byte) style), null, -1, false, null);
        menu.addItem(-1, Strings
                .get(48), ((byte) 1), null, -1, true, null);

        // settingsMenuExtras goes to appendItems without a addCommonMenuItems call, unlike the list menus.
        MenuItem result = appendItems(menu, this.settingsMenuExtras);
        result.finish();
        return result;
    }

    /**
     * Uses the contact's title field directly, with no fallback as in buildContactOptionsMenu.
     */
    private MenuItem buildGroupMenu(ContactEntry contact) {
        byte style;
        if (ChatSession.online) {
            style = 1;
        } else {
            style = 2;
        }

        MenuItem menu = new MenuItem(2, contact.title, false);

        // A checked contact shows label 123, otherwise 77. This first entry is always style 1,
        // even offline, while the next two follow the online style.
        String label = contact.favourite ?
                Strings
                        .get(123) :
                Strings
                        .get(77);

        menu.addItem(-1, label, ((byte) 1), null, -1, false, null);
        menu.addItem(-1, Strings
                .get(139), style, null, -1, false, null);
        menu.addItem(-1, Strings
                .get(136), style, null, -1, false, null, true);
        addCommonMenuItems(menu, true);

        // The groupMenuExtras vector is appended after the settings entries that addCommonMenuItems added, and
        // the returned MenuItem is the one packed.
        MenuItem result = appendItems(menu, this.groupMenuExtras);
        menu = result;
        menu.finish();
        return menu;
    }


    /*
     * Draws the chat application's screen from a set of redraw flags and the current screen number,
     * and builds the contact options menu. paint() first flushes queued session entries, then turns
     * the oldest queued request or notice, or a pending favourite, into a message once nothing covers
     * the screen. It then draws the base screen chosen by currentScreen and chatStore's window type.
     * Over that it layers the active dialog, the top menu or the popup stack, and the close dialog.
     * Last, it picks the two soft-key commands for whatever is on top and clears redrawFlags.
     */
    /**
     * Keys are handed to MultiME's global handlers together with this canvas, so no key logic runs in
     * this class itself.
     */

    /**
     * The menu's entries depend on the selected contact's actionType. Type 1 gets one entry whose
     * label depends on active. Type 2 gets three entries when extended is set and two otherwise.
     * Any other type gets a single entry. Fixed entries always follow.
     */
    private MenuItem buildRoomOptionsMenu() {
        int style;
        // Every entry gets the same style byte: 1 when a right soft key exists, 2 otherwise.
        if (ChatSession.online) {
            style = 1;
        } else {
            style = 2;
        }
        MenuItem menu = new MenuItem(10, Strings.get(66), false);
        MenuItem root = chatStore.buildTabsMenu();
        // With an empty list there is no selection to read, so only the fixed entries are added.
        if (roomDirectory.getItemCount() > 0) {
            MenuItem selected = roomDirectory.getItem(roomDirectory.getSelectedIndex());
            if (selected.actionType != 1) {
                if (selected.actionType == 2) {
                    if (selected.bookmarked) {
                        menu.addItem(-1, Strings.get(169), (byte) style, null, -1, false, null);
                        menu.addItem(-1, Strings.get(358), (byte) style, null, -1, false, null);
                        menu.addItem(-1, Strings.get(256), (byte) style, null, -1, false, null, true);
                    } else {
                        menu.addItem(-1, Strings.get(169), (byte) style, null, -1, false, null);
                        menu.addItem(-1, Strings.get(358), (byte) style, null, -1, false, null, true);
                    }
                } else {
                    menu.addItem(-1, Strings.get(132), (byte) style, null, -1, false, null);
                }
            } else {
                String label;
                if (selected.favourite) {
                    label = Strings.get(123);
                } else {
                    label = Strings.get(77);
                }
                menu.addItem(-1, label, (byte) style, null, -1, false, null, true);
            }
        }
        // This entry, marked with "#", appears only when the store root has at least one entry.
        if (root.items.size() != 0) {
            menu.addItem(-1, Strings.get(9), (byte) style, null, -1, true, "#");
        }
        menu.addItem(-1, Strings.get(270), (byte) style, null, -1, false, null);
        menu.addItem(-1, Strings.get(91), (byte) style, null, -1, false, null, true);
        menu.addItem(-1, Strings.get(373), (byte) style, null, -1, true, null);
        // appendItems registers the menu with roomDirectoryMenuExtras; the menu it returns is the one prepared and
        // handed back, not the local menu.
        MenuItem result = appendItems(menu, roomDirectoryMenuExtras);
        result.finish();
        return result;
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    /**
     * paintCommands decides whether soft keys are laid out at the end. cmd_height is the height
     * used when sizing the close dialog; it stays 0 unless a base screen sets it.
     */
    public final void paint(Graphics g) {
        int requests = repaintRequests;
        boolean paintCommands = true;
        MenuItem window = null;
        int cmd_height = 0;
        if (chatStore != null) {
            window = chatStore.getTab(chatStore.currentIndex);
        }
        // With no flags set nothing is drawn at all, not even the soft keys.
        if (redrawFlags != 0) {
            // Queued session entries are flushed on a full redraw, or when bit 0x40 is clear, but
            // never on screen 10. For example, redrawFlags 0x40 alone skips the flush.
            if ((redrawFlags == Integer.MAX_VALUE || (redrawFlags & 0x40) <= 0) && currentScreen != 10
                    && contactList != null && contactList.getQueuedCount() > 0) {
                contactList.flushQueue();
                contactList.refresh();
            }
            // show queued requests and notices once nothing else covers the screen
            if ((!pendingInvitations.isEmpty() || !pendingPrompts.isEmpty()) && waitDialog == null && loginStrip == null
                    && modalStack.isEmpty() && menuStack.isEmpty() && display.getCurrent() != inputBox
                    && display.getCurrent() != messageBox
                    && (currentScreen == 10 || currentScreen == 6 || currentScreen == 50)) {
                // Only one item is handled per paint. A category 2 item in requestState 1 becomes
                // a message with code 43 and kind 7. A category 1 item becomes code 51 with kind 9
                // when noticeType is 1 and kind 8 when it is 2. Missing text falls back to a fixed
                // string.
                if (!pendingInvitations.isEmpty()) {
                    MenuItem item = (MenuItem) pendingInvitations.firstElement();
                    if (item.category == 2) {
                        if (item.requestState == 1) {
                            if (item.requestType == 0) {
                                showModalMessage(item.requestSender, 43, item.requestText != null ? item.requestText : Strings.get(152), currentScreen, 7, -1);
                            } else if (item.requestType == 1) {
                                showModalMessage(item.requestSender, 43, item.requestText != null ? item.requestText : Strings.get(337), currentScreen, 7, -1);
                            }
                        }
                    } else if (item.category == 1) {
                        if (item.noticeType == 1) {
                            showModalMessage(item.noticeSender, 51, item.noticeText != null ? item.noticeText : Strings.get(241), currentScreen, 9, -1);
                        } else if (item.noticeType == 2) {
                            showModalMessage(item.noticeSender, 51, item.noticeText != null ? item.noticeText : Strings.get(241), currentScreen, 8, -1);
                        }
                    }
                    // A full redraw is requested after the message is added, so the screen catches
                    // up on the next paint.
                    requestRepaint(Integer.MAX_VALUE);
                } else if (!pendingPrompts.isEmpty()) {
                    // The pendingPrompts lock is held while the top settings value 4 is read and
                    // the message is added.
                    synchronized (pendingPrompts) {
                        showModalMessage(getTopPrompt().getString((short) 4), inputMode, Strings.get(124), currentScreen, 5, -1);
                    }
                    requestRepaint(Integer.MAX_VALUE);
                }
            }

            // The base screen is redrawn on a full redraw, when redrawFlags is exactly 2, when
            // none of bits 0x4, 0x10 and 0x8 is set, or whenever a close dialog is open. For
            // example, 0x8 alone with no close dialog skips straight to the overlays.
            if (redrawFlags == Integer.MAX_VALUE || redrawFlags == 2
                    || (redrawFlags & 0x4) <= 0 && (redrawFlags & 0x10) <= 0 && (redrawFlags & 0x8) <= 0
                    || loginStrip != null) {
                // On a partial redraw with a menu, popup or dialog open and no overlay bit set,
                // drawing the base would cover the overlay. The method therefore flushes the queue
                // and returns without clearing redrawFlags, so the flags survive to the next
                // paint.
                if (redrawFlags != Integer.MAX_VALUE && (!modalStack.isEmpty() || !menuStack.isEmpty() || waitDialog != null)
                        && (redrawFlags & 0x4) == 0 && (redrawFlags & 0x10) == 0 && (redrawFlags & 0x8) == 0) {
                    if (contactList != null && contactList.getQueuedCount() > 0) {
                        contactList.flushQueue();
                        contactList.refresh();
                    }
                    return;
                }

                if (currentScreen == 10 || currentScreen == 6 || currentScreen == 50 || currentScreen == 55 || currentScreen == 48) {
                    // Bit 0x1 paints the chat store. When it is the only flag, the flags are
                    // cleared and painting stops there.
                    if ((redrawFlags & 0x1) > 0) {
                        chatStore.paint(g);
                        if (redrawFlags == 0x1) {
                            clearRepaintFlags(requests);
                            return;
                        }
                        // A closing overlay is hidden here once, so it is not drawn again below.
                        if (chatStore.overlayClosing && chatStore.overlayVisible) {
                            chatStore.overlayVisible = false;
                        }
                        // A visible overlay is drawn on a panel below tabBarHeight and the commands are
                        // cleared. The method then returns, leaving redrawFlags set.
                        if (chatStore.overlayVisible) {
                            Strings.drawPanel(g, 0, tabBarHeight, 2, screenWidth, screenHeight - tabBarHeight, false, false);
                            Strings.fillBackground(g, 0, tabBarHeight, screenWidth, screenHeight - tabBarHeight);
                            chatStore.paintOverlay(g);
                            clearCommands();
                            return;
                        }
                    }

                    // Bits 0x2, 0x40 and 0x80 redraw the current window's content, chosen by
                    // window type.
                    if ((redrawFlags & 0x2) > 0 || (redrawFlags & 0x40) > 0 || (redrawFlags & 0x80) > 0) {
                        switch (chatStore.getType(chatStore.currentIndex)) {
                            case 1:
                                // A partial redraw carrying 0x40 passes true to paintEntries. The
                                // height it returns becomes cmd_height.
                                if (redrawFlags != Integer.MAX_VALUE && (redrawFlags & 0x40) > 0) {
                                    cmd_height = contactList.paintEntries(g, true);
                                } else {
                                    cmd_height = contactList.paintEntries(g, false);
                                }
                                // On partial redraws of these window types the soft keys already
                                // shown are kept.
                                if (redrawFlags != Integer.MAX_VALUE) {
                                    paintCommands = false;
                                }
                                break;
                            case 2:
                                alertManager.paint(g);
                                cmd_height = screenHeight;
                                if (redrawFlags != Integer.MAX_VALUE) {
                                    paintCommands = false;
                                }
                                break;
                            case 8:
                                // An empty list triggers one list request, unless request 713 has
                                // already been made; the list is painted either way.
                                if (roomDirectory.getItemCount() == 0 && !chatSession.hasPending((short) 713)) {
                                    chatSession.requestRoomDirectory();
                                }
                                roomDirectory.paintList(g);
                                cmd_height = screenHeight;
                                break;
                            case 7:
                                // The clip is reset after the chat view so the store paints across
                                // the whole screen.
                                window.browserView.paint(g);
                                g.setClip(0, 0, screenWidth, screenHeight);
                                chatStore.paint(g);
                                // A redraw of exactly 0x80 leaves the soft keys untouched.
                                if (redrawFlags == 0x80) {
                                    paintCommands = false;
                                }
                                cmd_height = screenHeight;
                                break;
                            default:
                                chatStore.getChat(chatStore.currentIndex).paintFull(g);
                                cmd_height = screenHeight;
                                if (redrawFlags != Integer.MAX_VALUE) {
                                    paintCommands = false;
                                }
                                break;
                        }
                    }
                } else if (currentScreen == 45) {
                    // Screen 45 is drawn only once its state reaches 1. Before that cmd_height
                    // stays 0.
                    if (cameraCapture.state >= 1) {
                        cameraCapture.paint(g);
                        cmd_height = screenHeight;
                    }
                } else if (currentScreen == 47) {
                    filePicker.paint(g);
                    cmd_height = screenHeight;
                } else if (currentScreen == 7 || currentScreen == 59) {
                    if (currentScreen == 7) {
                        // emoticonPalette.paint returns a name. When the name differs from pendingResourceName
                        // and a page with that name exists, fullRepaintPending is set and a thread waiting
                        // on this canvas is woken. Otherwise a login is started for that name.
                        // pendingResourceName itself is not changed here.
                        String s = emoticonPalette.paint(g);
                        if (s != null && (pendingResourceName == null || !pendingResourceName.equals(s))) {
                            if (findResource(s) != null) {
                                fullRepaintPending = true;
                                synchronized (this) {
                                    try {
                                        notify();
                                    } catch (Exception ignored) {}
                                }
                            } else {
                                requestResource(s, 0);
                            }
                        }
                    } else if (currentScreen == 59) {
                        stylePicker.paint(g);
                    }

                    cmd_height = screenHeight;
                    if (redrawFlags != Integer.MAX_VALUE) {
                        paintCommands = false;
                    }
                } else {
                    // A form is rebuilt only when the screen number differs from the form's.
                    // Screen 15 goes through showLoginForm instead, and unlisted screens keep
                    // the previous form.
                    if (currentForm == null || currentForm.screenId != currentScreen) {
                        switch (currentScreen) {
                            case 1:
                                currentForm = new AlertBox(Strings.get(372), currentScreen, null, contactList.getGroupsForForm());
                                break;
                            case 9:
                                currentForm = new AlertBox(Strings.get(87), currentScreen, null, null);
                                break;
                            case 13:
                            case 54:
                                currentForm = new AlertBox(Strings.get(86), currentScreen, null, null);
                                break;
                            case 14:
                                currentForm = new AlertBox(Strings.get(126), currentScreen, null, null);
                                break;
                            case 15:
                                showLoginForm();
                                break;
                            case 17:
                                currentForm = new AlertBox(Strings.get(186), currentScreen, null, null);
                                break;
                            case 23:
                                currentForm = new AlertBox(Strings.get(158), currentScreen, null, null);
                                break;
                            case 30:
                                currentForm = new AlertBox(Strings.get(248), currentScreen, null, null);
                                break;
                            case 40:
                                currentForm = new AlertBox(Strings.get(262), currentScreen, null, null);
                                break;
                            case 41:
                                currentForm = new AlertBox(Strings.get(8), currentScreen, null, null);
                                break;
                            case 43:
                                currentForm = new AlertBox(Strings.get(340), currentScreen, null, null);
                                break;
                            case 52:
                                currentForm = new AlertBox(Strings.get(15), currentScreen, null, contactList.getGroupsForForm());
                                break;
                            case 57:
                                currentForm = new AlertBox(Strings.get(11), currentScreen, null, contactList.getGroupsForForm());
                                break;
                            default:
                                break;
                        }
                    }
                    // Only screen 49 builds an error alert here; screens 18 and 36 draw whichever
                    // error alert already exists.
                    if ((textScreen == null || textScreen.screenId != currentScreen) && currentScreen == 49) {
                        textScreen = new AlertBox(Strings.get(193), currentScreen, null, null);
                    }
                    switch (currentScreen) {
                        case 18:
                        case 36:
                        case 49:
                            textScreen.paint(g);
                            break;
                        default:
                            currentForm.paint(g);
                            break;
                    }
                    cmd_height = screenHeight;
                }
            }

            // j is the popup offset, starting at 3 and growing by 10 per popup. k is 2, or the
            // close dialog's height plus 2. With three popups, j runs 3, 13, 23.
            int j = 3;
            int k;
            if (loginStrip != null) {
                k = loginStrip.height + 2;
            } else {
                k = 2;
            }
            // At most one of these layers is drawn, in this priority: the active dialog, then the
            // top menu, then the popup stack.
            // Read once: the session's thread may close the dialog (and null the field) meanwhile.
            AlertBox alert = waitDialog;
            if (alert != null) {
                synchronized (alert) {
                    // A partial redraw with 0x10 repaints only the dialog, clears the flags and
                    // returns. The close dialog and the soft keys are skipped.
                    if (redrawFlags != Integer.MAX_VALUE && (redrawFlags & 0x10) > 0) {
                        alert.paintDialog(g, false);
                        clearRepaintFlags(requests);
                        return;
                    }
                    alert.paintDialog(g, true);
                }
            } else if (!modalStack.isEmpty()) {
                synchronized (modalStack) {
                    // A full redraw clears the background before drawing; only the last menu in
                    // the vector is painted.
                    if (redrawFlags == Integer.MAX_VALUE) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        Strings.fillBackground(g, 0, 0, screenWidth, screenHeight);
                    }

                    ((MenuItem) modalStack.lastElement()).paintAsPopup(g, 0);
                    // A partial redraw with 0x8 stops after the menu.
                    if (redrawFlags != Integer.MAX_VALUE && (redrawFlags & 0x8) > 0) {
                        clearRepaintFlags(requests);
                        return;
                    }
                }
            } else if (!menuStack.isEmpty()) {
                synchronized (menuStack) {
                    // A full redraw paints every popup from bottom to top, clearing the background
                    // just before the last one. A partial redraw paints only the topmost popup.
                    for (int l = 0; l < menuStack.size(); l++) {
                        if (l == menuStack.size() - 1) {
                            if (redrawFlags == Integer.MAX_VALUE) {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                Strings.fillBackground(g, 0, 0, screenWidth, screenHeight);
                            }
                            ((MenuItem) menuStack.elementAt(l)).paintAsMenu(g, j, k);
                        } else if (redrawFlags == Integer.MAX_VALUE) {
                            ((MenuItem) menuStack.elementAt(l)).paintAsMenu(g, j, k);
                        }
                        j += 10;
                    }

                    if (redrawFlags != Integer.MAX_VALUE && (redrawFlags & 0x4) > 0) {
                        paintCommands = false;
                    }
                }
            }
            AlertBox form = loginStrip;
            if (form != null) {
                synchronized (form) {
                    // The second argument is true when the dialog fits below tabBarHeight. For example,
                    // with screenHeight 320, tabBarHeight 20 and cmd_height 0, it is true while height is
                    // under 298.
                    form.paintDialog(g, form.height < screenHeight - tabBarHeight - 2 - cmd_height);
                    if (redrawFlags == 0x10) {
                        paintCommands = false;
                    }
                }
            }

            // pick the soft keys for whatever is on top
            if (paintCommands) {
                g.setClip(0, 0, screenWidth, screenHeight);
                // A redraw of exactly 0x20 resets the clip but changes no soft keys.
                if (redrawFlags != 0x20) {
                    MenuItem topModal = getTopScreen();
                    MenuItem topmost = getTopModal();

                    // Soft keys are chosen from the modal returned by getTopModal first, then from
                    // the screen returned by getTopScreen, then from currentScreen. Each branch
                    // also stores one of the chosen commands in fireCommand. An active dialog
                    // whose style is 4 leaves the keys as they were.
                    if (waitDialog == null) {
                        if (topmost != null) {
                            switch (topmost.dialogType) {
                                case 1:
                                    setSoftKeys(okCommand, null);
                                    fireCommand = okCommand;
                                    break;
                                case 2:
                                    setSoftKeys(cancelCommand, null);
                                    fireCommand = cancelCommand;
                                    break;
                                case 3:
                                    setSoftKeys(okCommand, cancelCommand);
                                    fireCommand = okCommand;
                                    break;
                                case 5:
                                    setSoftKeys(yesCommand, noCommand);
                                    fireCommand = yesCommand;
                                    break;
                                case 6:
                                    setSoftKeys(okCommand, declineCommand);
                                    fireCommand = okCommand;
                                    break;
                                case 7:
                                    setSoftKeys(closeNoticeCommand, null);
                                    fireCommand = closeNoticeCommand;
                                    break;
                                case 8:
                                    setSoftKeys(acceptCommand, declineCommand);
                                    fireCommand = acceptCommand;
                                    break;
                                case 9:
                                    setSoftKeys(yesCommand, noCommand);
                                    fireCommand = yesCommand;
                                    break;
                                default:
                                    setSoftKeys(chooseCommand, cancelCommand);
                                    fireCommand = chooseCommand;
                                    break;
                            }
                        } else if (topModal != null) {
                            setSoftKeys(chooseCommand, cancelCommand);
                            fireCommand = chooseCommand;
                        } else {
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
                                    // On form screens, fields of type 5 or 10 get OK. Other fields
                                    // get Help, except on screen 9 when the focused label matches
                                    // a fixed string, where only Cancel is shown. Type 12 fields
                                    // on screens 57, 52, 30 and 1 get Back and Cancel. Screen 15
                                    // puts Next on the right and screen 41 has no right key.
                                    if (currentForm.getFieldType(currentForm.getSelectedIndex()) != 5
                                            && currentForm.getFieldType(currentForm.getSelectedIndex()) != 10) {
                                        if (currentScreen == 9
                                                && currentForm.getLabel(currentForm.getSelectedIndex()).compareTo(Strings.get(197)) == 0) {
                                            setSoftKeys(cancelCommand, null);
                                            break;
                                        }
                                        if (currentScreen != 57 && currentScreen != 52 && currentScreen != 30 && currentScreen != 1
                                                || currentForm.getFieldType(currentForm.getSelectedIndex()) != 12) {
                                            if (currentScreen == 15) {
                                                setSoftKeys(editFieldCommand, logoutCommand);
                                            } else if (currentScreen == 41) {
                                                setSoftKeys(editFieldCommand, null);
                                            } else {
                                                setSoftKeys(editFieldCommand, cancelCommand);
                                            }
                                            fireCommand = editFieldCommand;
                                            break;
                                        }
                                        setSoftKeys(chooseCommand, cancelCommand);
                                        fireCommand = chooseCommand;
                                        break;
                                    }
                                    if (currentScreen == 15) {
                                        setSoftKeys(okCommand, logoutCommand);
                                    } else if (currentScreen == 41) {
                                        setSoftKeys(okCommand, null);
                                    } else {
                                        setSoftKeys(okCommand, cancelCommand);
                                    }
                                    fireCommand = okCommand;
                                    break;
                                case 6:
                                    // Window types 4 and 5 depend on the right soft key and on the
                                    // editing state. Type 4 shows only Back while not editing.
                                    switch (chatStore.getType(chatStore.currentIndex)) {
                                        case 4:
                                        case 5:
                                            if (ChatSession.online) {
                                                if (!chatStore.getChat(chatStore.currentIndex).pending) {
                                                    if (chatStore.getType(chatStore.currentIndex) != 4) {
                                                        setSoftKeys(joinRoomCommand, backCommand);
                                                        fireCommand = joinRoomCommand;
                                                    } else {
                                                        setSoftKeys(null, backCommand);
                                                        fireCommand = backCommand;
                                                    }
                                                } else {
                                                    setSoftKeys(optionsCommand, writeCommand);
                                                    fireCommand = writeCommand;
                                                }
                                            } else {
                                                setSoftKeys(optionsCommand, null);
                                                fireCommand = optionsCommand;
                                            }
                                            break;
                                        default:
                                            if (ChatSession.online) {
                                                setSoftKeys(optionsCommand, writeCommand);
                                                fireCommand = writeCommand;
                                            } else {
                                                setSoftKeys(optionsCommand, null);
                                                fireCommand = optionsCommand;
                                            }
                                            break;
                                    }
                                    break;
                                case 7:
                                    setSoftKeys(insertSmileyCommand, backCommand);
                                    fireCommand = insertSmileyCommand;
                                    break;
                                case 10:
                                    setSoftKeys(optionsCommand, null);
                                    fireCommand = optionsCommand;
                                    break;
                                case 18:
                                case 36:
                                    setSoftKeys(backCommand, null);
                                    break;
                                case 45:
                                    // Screen 45 offers OK only in state 2.
                                    if (cameraCapture.state == 2) {
                                        setSoftKeys(okCommand, backCommand);
                                        fireCommand = okCommand;
                                    } else {
                                        setSoftKeys(backCommand, null);
                                    }
                                    break;
                                case 47:
                                    // A download with status 0 offers OK and Back. A finished
                                    // result offers OK and Cancel. Anything else offers Cancel
                                    // alone.
                                    if (filePicker.state == 0) {
                                        setSoftKeys(okCommand, backCommand);
                                        fireCommand = okCommand;
                                    } else if (filePicker.data != null) {
                                        setSoftKeys(okCommand, cancelCommand);
                                        fireCommand = okCommand;
                                    } else {
                                        setSoftKeys(cancelCommand, null);
                                        fireCommand = cancelCommand;
                                    }
                                    break;
                                case 48:
                                    // The right-hand command appears only when the chat view has
                                    // more than one page.
                                    if (!window.browserView.selecting) {
                                        if (window.browserView.pages.size() > 1) {
                                            setSoftKeys(optionsCommand, openLinkCommand);
                                        } else {
                                            setSoftKeys(optionsCommand, null);
                                        }
                                        fireCommand = optionsCommand;
                                    } else {
                                        setSoftKeys(chooseCommand, cancelCommand);
                                        fireCommand = chooseCommand;
                                    }
                                    break;
                                case 49:
                                    setSoftKeys(okCommand, logoutCommand);
                                    fireCommand = okCommand;
                                    break;
                                case 50:
                                    setSoftKeys(optionsCommand, null);
                                    fireCommand = optionsCommand;
                                    break;
                                case 55:
                                    if (ChatSession.online) {
                                        setSoftKeys(optionsCommand, refreshCommand);
                                    } else {
                                        setSoftKeys(optionsCommand, null);
                                    }
                                    fireCommand = optionsCommand;
                                    break;
                                case 59:
                                    setSoftKeys(chooseCommand, backCommand);
                                    fireCommand = chooseCommand;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (waitDialog.style != 4) {
                        setSoftKeys(cancelCommand, null);
                        fireCommand = cancelCommand;
                    }
                }
            }
            // Flags are cleared only when a pass reaches this line; the early returns above may
            // leave them set.
            clearRepaintFlags(requests);
        }
    }


    /*
     * Handles the canvas's in-app link commands, tears down a chat session when the connection drops,
     * and acts on the entry chosen in the contact list. handleCommandUrl splits a "mig33:" link into a
     * command name and a bracketed argument, then routes it to tab, menu, browser or messaging calls.
     * resetSession clears the shared static flags and the chatSession's queues, posts a notice into
     * open chat tabs and can schedule a reconnect. handleRoomListSelection branches on the selected
     * item's actionType. All three share chatStore's tab list, roomDirectory and chatSession, and lock
     * chatStore or its tabs while changing tabs.
     */

    // Handles "mig33:" command links; any other link is opened in the browser.
    private void handleCommandUrl(String action, PageView dialog) {
        // The screen stack is always cleared first, so it is dropped even when the command name
        // matches nothing below.
        this.clearScreenStack();

        if (!action.startsWith("mig33:")) {
            // Links without the prefix are resolved against linkBaseUrl and then opened.
            this.openUrl(Strings.resolveUrl(action, ChatCanvas.linkBaseUrl), null, true, true, dialog);
        } else {
            action = action.substring("mig33:".length());
            // For "mig33:privateChat(bob)", params is "privateChat" and value is "bob". A link
            // with no "(" makes indexOf return -1, so substring throws
            // StringIndexOutOfBoundsException. The last character is always dropped as the closing
            // bracket.
            String params = action.substring(0, action.indexOf("("));
            String value = action.substring(action.indexOf("(") + 1, action.length() - 1);

            if (params.equals("sendScrapbookPhoto")) {
                // The lock holds while the tab is found, written to, possibly closed and
                // reselected, so other threads see no half-changed tab list.
                synchronized (this.chatStore) {
                    int index = this.chatStore.find(this.photoChatType, this.photoRecipient);

                    if (index != -1) {
                        MenuItem me = this.chatStore.getChat(index);
                        // The message is echoed into the tab before sending, with the sender name
                        // taken from userPrefs string 1.
                        me.addMessage(0, ChatCanvas.userPrefs.getString((short) 1), Strings.get(282), null, (short) 1, -1, -1, null);

                        // Routing rule: a chat message is sent only when contactId is -1 and
                        // chatId is set. Otherwise a direct message goes out with the link
                        // argument as body and kind 5.
                        if (me.getContactId() == -1) {
                            if (me.chatId == null) {
                                if (me.getContactId() == -1 && me.chatId == null) {
                                    this.chatSession.sendMessage((short) me.getImType(), me.getContactName(), me.getContactId(), value, null, (short) 5, -1);
                                }
                            } else {
                                this.chatSession.sendChatMessage((short) me.getImType(), me.chatId, value,
                                        me.getChatType(),
                                        null,
                                        (short) 5,
                                        -1);
                            }
                        } else {
                            this.chatSession.sendMessage((short) me.getImType(), me.getContactName(), me.getContactId(), value, null, (short) 5, -1);
                        }

                        // A current tab of type 7 (the type whose tabs hold a browserView) is
                        // closed so the chat tab can come back into view.
                        if (this.chatStore.getType(this.chatStore.currentIndex) == 7) {
                            this.chatStore.close(this.chatStore.currentIndex);
                        }

                        // The index is looked up again because closing a tab can shift tab
                        // positions.
                        index = this.chatStore.find(this.photoChatType, this.photoRecipient);
                        if (index != -1) {
                            this.chatStore.show(index);
                        }

                        // Cleared so a later link cannot resend into the same tab.
                        this.photoRecipient = null;
                        this.photoChatType = -1;
                    }
                }
            } else if (params.equals("uploadPhotoToScrapbook")) {
                this.menuStack.addElement(buildPhotoSourceMenu(26));
                requestRepaint(Integer.MAX_VALUE);
            } else if (params.equals("invokeNativeBrowser")) {
                this.openUrl(value);
            } else if (params.startsWith("setDisplayPicture")) {
                this.menuStack.addElement(buildPhotoSourceMenu(55));
                requestRepaint(Integer.MAX_VALUE);
            } else if (params.equals("inviteFriend")) {
                this.showAddContactForm(value);
            } else if (params.equals("privateChat")) {
                this.openPrivateChat(value, (byte) 1);
            } else if (params.equals("call")) {
                this.showCallForm(null, value);
            } else if (params.equals("sms")) {
                this.composeSms(value);
            } else if (params.equals("updateStatus")) {
                this.showStatusMessageInput();
            } else if (params.equals("joinChatroom")) {
                this.joinRoom(value, false);
            } else if (params.equals("closeTab")) {
                // A non-numeric argument makes parseInt throw NumberFormatException before any tab
                // is closed.
                int id = Integer.parseInt(value);
                // The current tab is closed before the lookup, so the search never returns the tab
                // just closed.
                this.chatStore.close(this.chatStore.currentIndex);
                int index = -1;

                // Maps id 0, 1 and 2 to tab types 1, 2 and 8. Any other id leaves index at -1 and
                // nothing is selected.
                switch (id) {
                    case 0:
                        index = this.chatStore.indexOf(1);
                        break;
                    case 1:
                        index = this.chatStore.indexOf(2);
                        break;
                    case 2:
                        index = this.chatStore.indexOf(8);
                }

                if (index != -1) {
                    this.chatStore.show(index);
                }

                requestRepaint(Integer.MAX_VALUE);
            } else if (params.equals("focusTab")) {
                int id = Integer.parseInt(value);
                int index = -1;

                switch (id) {
                    case 0:
                        index = this.chatStore.indexOf(1);
                        break;
                    case 1:
                        index = this.chatStore.indexOf(2);
                        break;
                    case 2:
                        index = this.chatStore.indexOf(8);
                }

                if (index != -1) {
                    this.chatStore.show(index);
                    requestRepaint(Integer.MAX_VALUE);
                } else {
                    // Fallback when no matching tab exists: id 1 opens the contacts tab, id 2
                    // opens a new type 8 tab, and id 0 does nothing.
                    switch (id) {
                        case 1:
                            this.openAlertsTab();
                            break;
                        case 2:
                            index = this.chatStore.indexOf(8);
                            if (index == -1) {
                                this.chatStore.open(8, null, null, true);
                                // Contacts are synced only when the list is marked pending and a
                                // session is running.
                                if (this.roomDirectory.pending) {
                                    if (ChatSession.online) {
                                        this.refreshRoomLists();
                                    }
                                }

                                saveSetting(19, 1);
                            } else {
                                this.chatStore.show(index);
                            }

                            this.clearScreenStack();
                            requestRepaint(Integer.MAX_VALUE);
                    }
                }
            } else if (params.equals("close")) {
                // Closes the current tab only when it is of type 7, under the tabs lock.
                synchronized (this.chatStore.tabs) {
                    if (this.chatStore.getType(this.chatStore.currentIndex) == 7) {
                        this.chatStore.close(this.chatStore.currentIndex);
                    }
                }
            } else if (params.equals("newBrowser")) {
                this.openUrl(value, null, true, true, null);
            } else if (params.equals("imMenu")) {
                this.menuStack.addElement(this.buildImAccountsMenu());
                requestRepaint(Integer.MAX_VALUE);
            }
        }
    }

    /**
     * Does nothing unless a session is running. When exit was requested, notifyDestroyed is called
     * but the teardown below still runs.
     */
    public final synchronized void resetSession(boolean startTimer) {
        if (ChatSession.online) {
            boolean hasBackKey = this.chatSession.exitRequested;

            if (hasBackKey) {
                this.midlet.notifyDestroyed();
            }

            this.closeProgressDialog();
            this.clearScreenStack();
            this.chatStore.show(this.chatStore.currentIndex);
            this.sessionEnded = true;
            // These static flags are shared across the program, so clearing them here is what
            // marks the session offline.
            ChatSession.online = false;
            ChatCanvas.im2SignedIn = false;
            ChatCanvas.im4SignedIn = false;
            ChatCanvas.im6SignedIn = false;
            ChatCanvas.im3SignedIn = false;
            ChatCanvas.im7SignedIn = false;
            // The current state is kept in loginPresence before state 99 is set.
            this.loginPresence = this.ownPresence;
            this.ownPresence = 99;
            // Queued packets and replies are dropped, the sequence restarts at 1 and the session
            // id is cleared, so a later login starts from a blank protocol state.
            this.chatSession.pendingPackets.removeAllElements();
            this.chatSession.pendingReplies.removeAllElements();
            this.chatSession.resetState();
            this.chatSession.sequenceNumber = 1;
            this.chatSession.sessionId = null;
            this.contactList.reset();
            ChatStore cs = this.chatStore;
            String reason = Strings.get(102);
            // Post the disconnect notice into every open chat tab
            synchronized (cs.tabs) {
                // Tab types 3 and 6 get the red disconnect notice. Types 4 and 5 also get their
                // pending flag cleared. Other tab types get nothing.
                for (int i = 0; i < cs.tabs.size(); i++) {
                    MenuItem menuItem = (MenuItem) cs.tabs.elementAt(i);
                    switch (menuItem.tabType) {
                        case 3:
                        case 6:
                            menuItem.chatView.addMessage(2, null, reason, null, (short) 6, -1, 0xFF0000, null);
                            break;
                        case 4:
                        case 5:
                            menuItem.chatView.addMessage(2, null, reason, null, (short) 6, -1, 0xFF0000, null);
                            menuItem.chatView.pending = false;
                    }
                }
            }

            // Marking the list pending makes the next contact action call refreshRoomLists instead of
            // acting, as handleRoomListSelection shows.
            this.roomDirectory.pending = true;
            ChatStore chatSt = this.chatStore;
            synchronized (chatSt.tabs) {
                // Browser views in type 7 tabs are reset so no page stays tied to the dead
                // session.
                for (int i = 0; i < chatSt.tabs.size(); i++) {
                    if (((MenuItem) chatSt.tabs.elementAt(i)).tabType == 7) {
                        ((MenuItem) chatSt.tabs.elementAt(i)).browserView.reset();
                    }
                }
            }

            // With startTimer set, a dialog is shown and a one-shot SessionTask is scheduled after
            // reconnectDelay, with the reconnecting flag raised first.
            if (startTimer) {
                this.loginStrip = new AlertBox(this, 5, Strings.get(265));
                this.loginStrip.show();
                this.chatSession.reconnecting = true;
                this.chatSession.reconnectTimer = new Timer();
                this.chatSession.reconnectTimer.schedule(new SessionTask(this.chatSession), this.chatSession.reconnectDelay);
            }

            // The connection is closed only after the reconnect timer is set up. The display then
            // switches back to this canvas.
            this.chatSession.closeConnection();
            this.display.setCurrent(this);
            requestRepaint(Integer.MAX_VALUE);
        }
    }

    /**
     * Acts on the contact list's selected item by its actionType (1 to 4). Any other type does
     * nothing.
     */
    private void handleRoomListSelection() {
        MenuItem me = this.roomDirectory.getItem(this.roomDirectory.getSelectedIndex());
        boolean expand;
        if (me.actionType == 1) {
            // While contacts are pending and a session runs, selecting the item only starts a sync
            // and returns, so the group is not toggled.
            if (this.roomDirectory.pending) {
                if (ChatSession.online) {
                    this.refreshRoomLists();
                    this.clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
            }

            MenuItem tmp = this.roomDirectory.getItem(this.roomDirectory.getSelectedIndex());

            // Flips the selected item's expanded state, for example from collapsed to expanded on
            // the first select.
            expand = !tmp.expanded;

            this.roomDirectory.setExpanded(expand, tmp);
            this.rememberExpandedGroups();
            // On a first view, the matching entry for me.id is found or created with label string
            // 238 and no highlight. An acknowledge with flag 1 is then sent.
            if (me.isNew) {
                me.isNew = false;
                MenuItem chdlg = this.roomDirectory.findItem(me.id);

                if (chdlg == null) {
                    chdlg = new MenuItem(Strings.get(238), 3, me.id, 44, null, null);
                    chdlg.highlighted = false;
                    this.roomDirectory.addItem(chdlg, false);
                } else {
                    chdlg.highlighted = false;
                    chdlg.label = Strings.get(238);
                }
                this.chatSession.sendAcknowledge(me.id, (byte) 1);
            }

            requestRepaint(2);
        } else if (me.actionType == 2) {
            this.joinRoom(me.label, false);
        } else if (me.actionType == 3) {
            // Same sync shortcut as for type 1, checked before any URL is opened.
            if (this.roomDirectory.pending && ChatSession.online) {
                this.refreshRoomLists();
                this.clearScreenStack();
                requestRepaint(Integer.MAX_VALUE);
                return;
            }

            // Items with a URL open it in the browser. Otherwise the owning group is toggled if
            // pending, the item is unhighlighted and an acknowledge with flag 0 is sent, all under
            // the roomDirectory lock.
            if (me.url != null) {
                this.openUrl(me.url, null, true, true, null);
            } else {
                synchronized (this.roomDirectory) {
                    MenuItem chdlg = this.roomDirectory.findGroup(me.id);
                    if (chdlg.pending) {
                        this.roomDirectory.toggleGroup(chdlg.id);
                    }

                    me.highlighted = false;
                    me.label = Strings.get(238);
                    this.chatSession.sendAcknowledge(me.id, (byte)
                            0);
                    requestRepaint(2);
                }
            }
        } else if (me.actionType == 4) {
            // Type 4 items always open their URL, with no pending-sync check.
            this.openUrl(me.url, null, true, true, null);
        }
    }

    /*
     * Turns every soft-key command the platform delivers to this chat canvas into a change of screen,
     * a pushed or popped menu, a text input or a request to the chat session. `commandAction` first
     * offers each command to `MultiME.previewCommandAction`. It then dispatches on which `Command`
     * object fired, and inside each command on shared state: the static `currentScreen` and `inputMode`, the
     * menu on top of `menuStack`, the current popup and the active form. Later commands read and
     * consume that state. For example, `pendingInvitations` heads feed invite answers, and `dialogAction` from a
     * chat dialog feeds the yes and no buttons. Network work goes through `chatSession`, which is
     * usually preceded by `showWaitDialog` so a progress screen stays up until a reply arrives. Nearly
     * every branch ends with the same `requestRepaint(Integer.MAX_VALUE)` call.
     */
    /**
     * A single canvas that draws every screen and receives every command, including those of its own
     * text boxes and capture form. Much of its state is static, so `currentScreen`, `inputMode` and the
     * pending strings are shared by everything in the program. Two branches call `notify` on this
     * instance to wake a thread that waits on its monitor.
     */

    /**
     * Handles one command. Each `command ==` block returns, so at most one block runs per call.
     * Several blocks fall back on the same label list, and the OK block re-enters this method
     * once.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // The `MultiME` layer sees every command first; when it reports the command handled, none
        // of the canvas logic runs.
        if (MultiME.previewCommandAction(this, command, displayable)) {
            return;
        }

        // The size check lets dismiss work when no queued item is waiting, which would otherwise
        // make `removeElementAt(0)` throw.
        if (command == closeNoticeCommand) {
            popModal();
            if (pendingInvitations.size() > 0) {
                pendingInvitations.removeElementAt(0);
            }
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        if (command == acceptCommand) {
            // Mode 51 is an invite taken from the head of `pendingInvitations`. Accepting first opens the
            // invite's target, if it has one, and then answers with 1. The queue must hold an item
            // here.
            if (inputMode == 51) {
                if (((MenuItem) pendingInvitations.elementAt(0)).target != null) {
                    openUrl(((MenuItem) pendingInvitations.elementAt(0)).target, null, true, true, null);
                }
                this.chatSession.respondToInvite((byte) 1, ((MenuItem) pendingInvitations.elementAt(0)).id);
                pendingInvitations.removeElementAt(0);
                popModal();
            } else if (inputMode == 67) {
                // Mode 67 follows the language alert raised when a language is picked (menu type
                // 57), so the top menu still holds the chosen language.
                MenuItem menu = getTopScreen();
                // The `en-US` tag needs no download. The language settings are rebuilt locally,
                // the tag is saved under key 6, and all stacks and cached forms are dropped so
                // they are rebuilt in the new language. Only after that is the session told.
                if (menu.getTag(menu.cursor).equals("en-US")) {
                    languagePack = loadLanguagePack(true);
                    userPrefs.put(new MenuItem((short) 6, menu.getTag(menu.cursor)));
                    saveUserPrefs();
                    reloadLanguage();
                    clearScreenStack();
                    popModal();
                    this.currentForm = null;
                    textScreen = null;
                    this.chatSession.setLanguage("en-US");
                    requestRepaint(Integer.MAX_VALUE);
                } else {
                    String languageUrl = menu.getUrl(menu.cursor);
                    showWaitDialog(Strings.get(264));
                    this.chatSession.downloadLanguage(languageUrl);
                }
            } else if (inputMode == 108) {
                openUrl("http://www.messenger.example/sites/index.php?c=help&v=wap&a=apn");
                popModal();
                clearScreenStack();
            }
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        // An invite is declined only while a popup is shown in mode 51. Any other decline just
        // closes the modal and the menus.
        if (command == declineCommand) {
            if (getTopModal() != null && inputMode == 51) {
                this.chatSession.respondToInvite((byte) 0, ((MenuItem) pendingInvitations.elementAt(0)).id);
                pendingInvitations.removeElementAt(0);
            }
            popModal();
            clearScreenStack();
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        // Screen 7 is drawn on the canvas over the message being written. Back or cancel returns
        // to the message box.
        if (command == emoticonsCommand) {
            currentScreen = 7;
            display.setCurrent(this);
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        // Screen 59 is the style chooser. Select applies the chosen style to the current chat and
        // goes back to the message box.
        if (command == styleCommand) {
            currentScreen = 59;
            display.setCurrent(this);
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        // For a one-to-one chat, the contact's name is appended to the trimmed draft. A draft of
        // "hi " and a name "ann" give "hi ann", and the box reopens in send mode 7.
        if (command == insertNameCommand) {
            currentScreen = 6;
            MenuItem chat = chatStore.getChat(chatStore.currentIndex);
            if (chat.getChatType() != 3 && chat.getChatType() != 2) {
                inputText = messageBox.getString().trim();
                messageBox.setString(inputText + " " + chat.getContactName());
                inputMode = 7;
                display.setCurrent(messageBox);
                return;
            }
            // rooms and group chats: fetch the member list first
            inputMode = 44;
            showWaitDialog(Strings.get(176));
            // Mode 44 makes the member picker insert the chosen name into the draft instead of
            // acting on it. Type 3 chats ask with request 707; other group chats request members
            // with the chat's IM type.
            if (chat.getChatType() == 3) {
                this.chatSession.sendRequest((short) 707, chat.chatId);
                return;
            }
            this.chatSession.requestGroupMembers(chat.chatId, (byte) chat.getImType());
            return;
        }

        // Copies the text selected on the chat screen into the message box, followed by a space. A
        // whitespace-only or missing selection changes nothing. With "hi" typed and "there"
        // selected, the box becomes "hithere ", because no space is added before the selection.
        if (command == insertSmileyCommand) {
            String text = messageBox.getString();
            String updated;
            // When the box is empty, the selection plus a space is tested after trimming. A
            // selection of spaces therefore trims to empty and aborts.
            if (hasText(messageBox)) {
                if (emoticonPalette.getSelectedText() == null || emoticonPalette.getSelectedText().trim().length() == 0) {
                    return;
                }
                updated = text.concat(emoticonPalette.getSelectedText() + " ");
            } else {
                updated = emoticonPalette.getSelectedText() + " ";
                if (updated.trim().length() == 0) {
                    return;
                }
            }
            chatStore.show(chatStore.currentIndex);
            requestRepaint(Integer.MAX_VALUE);
            messageBox.setString(updated);
            display.setCurrent(messageBox);
            return;
        }

        // Checks run in a fixed order: invite, exit confirmation (62), the pending dialog action
        // (screen 48, mode 32), then the help page (108). Any other yes opens the URL stored under
        // key 5 of the top settings.
        if (command == yesCommand) {
            if (inputMode == 51) {
                this.chatSession.respondToInvite((byte) 1, ((MenuItem) pendingInvitations.elementAt(0)).id);
                pendingInvitations.removeElementAt(0);
                popModal();
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            if (inputMode == 62) {
                midlet.quit();
                return;
            }
            // `dialogAction` was filled when the chat dialog returned action "4". Element 1 is the
            // address to open.
            if (currentScreen == 48 && inputMode == 32) {
                openUrl(dialogAction[1]);
                return;
            }
            if (inputMode == 108) {
                openUrl("http://www.messenger.example/sites/index.php?c=help&v=wap&a=apn");
                popModal();
                clearScreenStack();
                return;
            }
            // After opening the URL, the modal is closed and `popPrompt` completes whatever
            // asked the question.
            openUrl(getTopPrompt().getString((short) 5), null, true, true, null);
            popModal();
            popPrompt();
            return;
        }

        // No declines an invite. On the dialog-action prompt it hands the address to the platform
        // instead, showing the exception's message if the platform refuses. Other prompts, except
        // mode 108, are finished.
        if (command == noCommand) {
            if (inputMode == 51) {
                this.chatSession.respondToInvite((byte) 0, ((MenuItem) pendingInvitations.elementAt(0)).id);
                pendingInvitations.removeElementAt(0);
                popModal();
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            // This is the only branch here that catches a failure from `platformRequest`. The
            // error alert keeps the current screen and mode.
            if (currentScreen == 48 && inputMode == 32) {
                try {
                    midlet.platformRequest(dialogAction[1]);
                } catch (Exception e) {
                    showModalMessage(Strings.get(317) + e.getMessage(), inputMode, Strings.get(120), currentScreen, 2, -1);
                }
            } else if (inputMode != 108) {
                popPrompt();
            }
            popModal();
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        // `cameraCapture` only exists after the camera option was picked. Mode 1 is set before
        // `start`, and the display is switched back to the canvas so the canvas receives the
        // result.
        if (command == captureCommand) {
            cameraCapture.mode = 1;
            display.setCurrent(this);
            cameraCapture.start();
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        if (command == writeCommand) {
            showChatInput();
            return;
        }

        // Only a chat of type 5 can be joined; the command is otherwise a no-op apart from the
        // repaint.
        if (command == joinRoomCommand) {
            if (chatStore.getType(chatStore.currentIndex) == 5) {
                joinRoom(chatStore.getChat(chatStore.currentIndex).chatId, true);
            }
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        if (command == refreshCommand) {
            refreshRoomLists();
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        // Back only changes screens that have somewhere to return to. Every other screen just
        // repaints.
        if (command == backCommand) {
            switch (currentScreen) {
                case 6 :
                    chatStore.close(chatStore.currentIndex);
                    break;
                case 7 :
                    currentScreen = 6;
                    display.setCurrent(messageBox);
                    requestRepaint(Integer.MAX_VALUE);
                    break;
                // Screen 18 returns to whatever screen the active form recorded when it was
                // opened.
                case 18 :
                    currentScreen = this.currentForm.returnScreen;
                    break;
                case 36 :
                    currentScreen = 30;
                    break;
                // Both photo sources return to the current chat. The file picker's downloader is
                // dropped, and the camera handler is stopped and released after the canvas is made
                // current again.
                case 45 :
                case 47 :
                    if (currentScreen == 47) {
                        filePicker = null;
                    } else if (currentScreen == 45) {
                        display.setCurrent(this);
                        cameraCapture.stop();
                        cameraCapture = null;
                    }
                    currentScreen = 6;
                    chatStore.show(chatStore.currentIndex);
                    break;
                case 59 :
                    currentScreen = 6;
                    display.setCurrent(messageBox);
                    break;
                default :
                    break;
            }
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        // The offline menu wins whenever the user is not logged in and the session is busy,
        // whatever screen is showing.
        if (command == optionsCommand) {
            // options menu for the current screen
            if (!ChatSession.online && this.chatSession.busy) {
                menuStack.addElement(buildOfflineMenu());
            } else if (currentScreen == 6) {
                menuStack.addElement(buildChatOptionsMenu());
            } else if (currentScreen == 10) {
                ContactEntry contact = contactList.getContact(contactList.getSelectedIndex());
                switch (contact.type) {
                    case 0 :
                        menuStack.addElement(buildGroupMenu(contact));
                        break;
                    case 1 :
                        menuStack.addElement(buildContactOptionsMenu(contact, false, false));
                        break;
                    case 6 :
                        menuStack.addElement(buildMailMenu());
                        break;
                    case 7 :
                        menuStack.addElement(buildLinkMenu());
                        break;
                    case 8 :
                        menuStack.addElement(buildMyStatusMenu());
                        break;
                    default :
                        break;
                }
            } else if (currentScreen == 48) {
                MenuItem menu = new MenuItem(38, Strings.get(191), false);
                PageView dialog = chatStore.getDialog(chatStore.currentIndex);
                switch (dialog.getFocusedKind()) {
                    case 2 :
                    case 6 :
                        menu.addItem(-1, Strings.get(278), (byte) 1, null, -1, false, null, true);
                        break;
                    case 3 :
                    case 4 :
                    case 8 :
                        menu.addItem(-1, Strings.get(106), (byte) 1, null, -1, false, null, true);
                        break;
                    case 7 :
                        menu.addItem(-1, Strings.get(73), (byte) 1, null, -1, false, null, true);
                        break;
                    default :
                        break;
                }
                // The dialog's own links are copied in order, with their targets and checked
                // states, and the dialog's title replaces the default title.
                MenuItem dialogMenu = dialog.getMenu();
                if (dialogMenu != null) {
                    for (int index = 0; index < dialogMenu.getItemCount(); index++) {
                        MenuItem entry = (MenuItem) dialogMenu.items.elementAt(index);
                        menu.addLink(entry.target, entry.valueText, entry.checked);
                    }
                    menu.setTitle(dialogMenu.getTitle());
                }
                // The reload, members and close entries are always added last. Only the members
                // entry is created with its flag set to true.
                menu.addItem(-1, Strings.get(244), (byte) 1, null, -1, false, null);
                menu.addItem(-1, Strings.get(373), (byte) 1, null, -1, true, null);
                menu.addItem(-1, Strings.get(76), (byte) 1, null, -1, false, null);
                menu.finish();
                menuStack.addElement(menu);
            } else if (currentScreen == 50) {
                // A negative `alertManager.selected` means no alert is selected, which gives the
                // shorter main menu.
                if (alertManager.selected < 0) {
                    menuStack.addElement(buildAlertsOptionsMenu(false));
                } else {
                    menuStack.addElement(buildAlertsOptionsMenu(true));
                }
            } else if (currentScreen == 55) {
                menuStack.addElement(buildRoomOptionsMenu());
            }
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        // Cancel picks the innermost open layer: an active dialog, then a text box, then a popup,
        // then a menu, and finally the form or screen itself.
        if (command == cancelCommand) {
            MenuItem menu = getTopScreen();
            MenuItem popup = getTopModal();
            if (waitDialog == null) {
                // Neither text box is showing here, so the cancel belongs to the canvas.
                if (display.getCurrent() != inputBox && display.getCurrent() != messageBox) {
                    if (popup == null) {
                        if (menu == null) {
                            // A field of type 12 that is expanded is collapsed first, so the form
                            // stays open and a second cancel is needed to leave it.
                            if (this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) == 12
                                    && this.currentForm.isChecked(this.currentForm.getSelectedIndex())) {
                                this.currentForm.setChecked(this.currentForm.getSelectedIndex(), false);
                                this.currentForm.cancelChoice(this.currentForm.getSelectedIndex());
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            // Screens 14 and 30 both go back to screen 15 and close the modal.
                            if (currentScreen != 14 && currentScreen != 30) {
                                switch (currentScreen) {
                                    case 1 :
                                    case 57 :
                                        chatStore.show(chatStore.currentIndex);
                                        break;
                                    case 13 :
                                        // Record "25" decides where cancelling screen 13 lands: 49
                                        // when the record is absent, otherwise 54.
                                        if (readStoreString("25") == null) {
                                            currentScreen = 49;
                                            break;
                                        }
                                        currentScreen = 54;
                                        break;
                                    case 40 :
                                        currentScreen = 41;
                                        break;
                                    case 43 :
                                        currentScreen = 49;
                                        break;
                                    // Cancelling the file picker leaves screen 47 open with a
                                    // reset downloader: state 0, no data and a status message.
                                    case 47 :
                                        filePicker.state = 0;
                                        filePicker.data = null;
                                        filePicker.status = Strings.get(238);
                                        break;
                                    case 48 :
                                        chatStore.getDialog(chatStore.currentIndex).selecting = false;
                                        break;
                                    case 52 :
                                        currentScreen = 10;
                                        break;
                                    case 54 :
                                        currentScreen = 15;
                                        break;
                                    default :
                                        chatStore.show(chatStore.currentIndex);
                                        break;
                                }
                            } else {
                                currentScreen = 15;
                                popModal();
                                requestRepaint(Integer.MAX_VALUE);
                            }
                        } else {
                            // Some menus leave state behind before they are popped. The IM menu
                            // resets the setup step, the photo menu of a type 7 chat returns to
                            // the dialog screen, and the member picker ends mention mode.
                            switch (menu.type) {
                                case 24 :
                                    imLoginStep = 2;
                                    break;
                                case 28 :
                                    if (chatStore.getType(chatStore.currentIndex) == 7) {
                                        currentScreen = 48;
                                    }
                                    break;
                                // Setting mode -1 ensures the next member picked is acted on
                                // instead of being inserted into a draft.
                                case 45 :
                                    if (inputMode == 44) {
                                        inputMode = -1;
                                    }
                                    break;
                                default :
                                    break;
                            }
                            popScreen();
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else {
                        // Cancelling a style 40 popup stops the progress display by moving it to
                        // step 9 and clearing the active flag.
                        switch (popup.style) {
                            case 40 :
                                probeSizeIndex = 9;
                                probingCamera = false;
                                break;
                            default :
                                break;
                        }
                        // Screen 17 closes two modals, one here and one below. Screen 47 abandons
                        // the file picker and shows the chat again.
                        if (currentScreen != 17) {
                            if (currentScreen == 47) {
                                filePicker = null;
                                currentScreen = 6;
                                chatStore.show(chatStore.currentIndex);
                            }
                        } else {
                            popModal();
                        }
                        popModal();
                        requestRepaint(Integer.MAX_VALUE);
                    }
                } else {
                    // Cancelling a text box steps back through two-step inputs. Mode 2 reopens the
                    // first box with `inputText`, at 160 characters and in mode 1. Mode 5
                    // reopens the number box in mode 4. Other modes move to the screen they belong
                    // to.
                    switch (inputMode) {
                        case 2 : {
                            String title = Strings.get(301);
                            String value;
                            if (inputText != null) {
                                value = inputText;
                            } else {
                                value = "";
                            }
                            showInput(title, value, 160, TextField.ANY, 1);
                            return;
                        }
                        case 5 :
                            showInput(Strings.get(199), "", 320, TextField.PHONENUMBER, 4);
                            return;
                        case 6 :
                            currentScreen = 17;
                            break;
                        case 13 :
                            currentScreen = 41;
                            break;
                        case 15 :
                            currentScreen = 40;
                            break;
                        default :
                            break;
                    }
                    // Screens 7 and 59 were reached from the message box, so once it is cancelled
                    // the chat itself is shown.
                    if (currentScreen == 7 || currentScreen == 59) {
                        chatStore.show(chatStore.currentIndex);
                    }
                    display.setCurrent(this);
                    requestRepaint(Integer.MAX_VALUE);
                }
            } else {
                // An active dialog only closes together with the session request it was waiting
                // for.
                closeProgressDialog();
                this.chatSession.cancelAllRequests();
                requestRepaint(Integer.MAX_VALUE);
            }
            // This call also runs after the branches above, which have already repainted.
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        // On the form screens listed, select toggles the selected field. An open choice list is
        // closed first, and picking its entry with no value and caption 90 opens the add-contact
        // input in mode 0.
        if (command == chooseCommand) {
            if (currentScreen == 57 || currentScreen == 30 || currentScreen == 52 || currentScreen == 1) {
                MenuItem field = (MenuItem) this.currentForm.fields.elementAt(this.currentForm.getSelectedIndex());
                if (this.currentForm.isChecked(this.currentForm.getSelectedIndex())) {
                    MenuItem choice = (MenuItem) field.items.elementAt(field.selection);
                    this.currentForm.acceptChoice(this.currentForm.getSelectedIndex());
                    if (choice.valueText == null && choice.caption.equals(Strings.get(90))) {
                        inputMode = 0;
                        showInput(Strings.get(138), "", 320, TextField.ANY, inputMode);
                    }
                }
                AlertBox formBox = this.currentForm;
                int index = this.currentForm.getSelectedIndex();
                // The open state is read again after `acceptChoice`, so the toggle uses the state
                // left by the close.
                formBox.setChecked(index, !this.currentForm.isChecked(this.currentForm.getSelectedIndex()));
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            // A style of -1 means nothing is chosen, and the chooser stays on screen.
            if (currentScreen == 59) {
                if (stylePicker.getSelectedStyle() != -1) {
                    display.setCurrent(messageBox);
                    chatStore.getChat(chatStore.currentIndex).style = stylePicker.getSelectedStyle();
                    return;
                }
                return;
            }
            MenuItem menu = getTopScreen();
            PageView dialog = chatStore.getDialog(chatStore.currentIndex);
            // While a chat dialog is selecting, select only ends the selection.
            if (dialog != null && dialog.selecting) {
                dialog.acceptSelection();
                dialog.selecting = false;
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            // This check must come before `menu.isDisabled`, because `getTopScreen()` has no menu to
            // return when the stack is empty.
            if (menuStack.isEmpty()) {
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            // Disabled entries swallow the select without a repaint.
            if (menu.isDisabled(menu.cursor)) {
                return;
            }
            // Cases that `break` go on to the label list below. Cases that `return` finish the
            // command.
            String label = menu.getLabel(menu.cursor);
            switch (menu.type) {
                // In mode 33, set by the move-to-group entry (label 205), picking a group moves
                // `selectedContact` there. The menus close either way.
                case 8 :
                    if (inputMode == 33) {
                        showWaitDialog(Strings.get(238));
                        this.chatSession.moveContactToGroup(selectedContact.id, menu.getId(menu.cursor));
                    }
                    clearScreenStack();
                    break;
                // The previous presence is passed with the new one, and only then is the field
                // updated.
                case 9 :
                    this.chatSession.setPresence(menu.getId(menu.cursor), ownPresence);
                    ownPresence = menu.getId(menu.cursor);
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                // Label 145 requests information of kind 1. Other entries follow their URL, and an
                // entry without one continues to the label list.
                case 10 :
                    if (!label.equals(Strings.get(145))) {
                        if (menu.getUrl(menu.cursor) != null) {
                            handleCommandUrl(menu.getUrl(menu.cursor), null);
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        break;
                    }
                    showWaitDialog(Strings.get(264));
                    this.chatSession.requestInfo(1);
                    return;
                // Opens a chat with `selectedContact` over the IM type whose id was picked.
                case 25 :
                    chatStore.openChat(selectedContact, menu.getId(menu.cursor), 1);
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                case 27 :
                    // instant messenger accounts
                    imAccountId = menu.getId(menu.cursor);
                    // The all-accounts entries send login (206) to every IM type that is
                    // configured but not connected, and logout (302) to every one that is
                    // connected. The other entries are individual accounts, ids 85 to 89.
                    imLoginStep = 2;
                    if (menu.getLabel(menu.cursor).equals(Strings.get(294))) {
                        if (im2Configured && !im2SignedIn) {
                            this.chatSession.sendImCommand((short) 206, 2, 1, false);
                        }
                        if (im4Configured && !im4SignedIn) {
                            this.chatSession.sendImCommand((short) 206, 4, 1, false);
                        }
                        if (im6Configured && !im6SignedIn) {
                            this.chatSession.sendImCommand((short) 206, 6, 1, false);
                        }
                        if (im3Configured && !im3SignedIn) {
                            this.chatSession.sendImCommand((short) 206, 3, 1, false);
                        }
                        if (im7Configured && !im7SignedIn) {
                            this.chatSession.sendImCommand((short) 206, 7, 1, false);
                        }
                        clearScreenStack();
                    } else if (menu.getLabel(menu.cursor).equals(Strings.get(295))) {
                        if (im2Configured && im2SignedIn) {
                            this.chatSession.sendImCommand((short) 302, 2, -1, false);
                        }
                        if (im4Configured && im4SignedIn) {
                            this.chatSession.sendImCommand((short) 302, 4, -1, false);
                        }
                        if (im6Configured && im6SignedIn) {
                            this.chatSession.sendImCommand((short) 302, 6, -1, false);
                        }
                        if (im3Configured && im3SignedIn) {
                            this.chatSession.sendImCommand((short) 302, 3, -1, false);
                        }
                        if (im7Configured && im7SignedIn) {
                            this.chatSession.sendImCommand((short) 302, 7, -1, false);
                        }
                        clearScreenStack();
                    } else if (menu.getLabel(menu.cursor).equals(Strings.get(14))) {
                        menuStack.addElement(buildAddImAccountMenu(false, Strings.get(14)));
                    } else if (imAccountId == 85) {
                        if (!im2Configured) {
                            openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "2"), null), null, true, true, null);
                        } else {
                            menuStack.addElement(buildImAccountOptionsMenu());
                        }
                    } else if (imAccountId == 86) {
                        if (!im4Configured) {
                            openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "4"), null), null, true, true, null);
                        } else {
                            menuStack.addElement(buildImAccountOptionsMenu());
                        }
                    } else if (imAccountId == 87) {
                        if (!im6Configured) {
                            openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "6"), null), null, true, true, null);
                        } else {
                            menuStack.addElement(buildImAccountOptionsMenu());
                        }
                    } else if (imAccountId == 88) {
                        if (!im3Configured) {
                            openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "3"), null), null, true, true, null);
                        } else {
                            menuStack.addElement(buildImAccountOptionsMenu());
                        }
                    } else if (imAccountId == 89) {
                        if (!im7Configured) {
                            openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "7"), null), null, true, true, null);
                        } else {
                            menuStack.addElement(buildImAccountOptionsMenu());
                        }
                    }
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                case 28 :
                    // photo sources
                    if (menu.getLabel(menu.cursor).equals(Strings.get(130))) {
                        // Building the capture form can throw on devices without a camera API. The
                        // handler shows an error alert on the chat screen instead.
                        try {
                            currentScreen = 45;
                            clearScreenStack();
                            cameraForm = new Form(Strings.get(130));
                            cameraForm.addCommand(captureCommand);
                            cameraForm.addCommand(backCommand);
                            cameraForm.setCommandListener(this);
                            cameraCapture = new CameraCapture(this);
                            display.setCurrent(cameraForm);
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        } catch (Exception e) {
                            display.setCurrent(this);
                            chatStore.show(chatStore.currentIndex);
                            showModalMessage(Strings.get(318), inputMode, Strings.get(120), 6, 2, -1);
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                    }
                    // The file picker starts a `FilePicker` in mode 0 on screen 47. The OK command
                    // later captures from it or sends its data.
                    if (menu.getLabel(menu.cursor).equals(Strings.get(129))) {
                        currentScreen = 47;
                        clearScreenStack();
                        filePicker = new FilePicker(this);
                        filePicker.mode = 0;
                        filePicker.start();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    // Before the photo page opens, the chat type and recipient are recorded: the
                    // chat id for type 4, otherwise the contact name. When the upload returns
                    // action "2", the chat is found again with these.
                    if (menu.getLabel(menu.cursor).equals(Strings.get(131))) {
                        // In mode 55 the photo page sets the display picture instead, so no chat
                        // is recorded.
                        if (inputMode != 55) {
                            photoChatType = chatStore.getType(chatStore.currentIndex);
                            if (photoChatType == 4) {
                                photoRecipient = chatStore.getChat(chatStore.currentIndex).chatId;
                            } else {
                                photoRecipient = chatStore.getChat(chatStore.currentIndex).getContactName();
                            }
                            openUrl(Strings.buildUrl("/sendFromPhoto/?v=midlet", null), null, true, true, null);
                            return;
                        }
                        openUrl(Strings.buildUrl("/setDisplayFromPhotos/?v=midlet", null), null, true, true, null);
                        return;
                    }
                    return;
                case 29 : {
                    // chat options
                    String option = menu.getLabel(menu.cursor);
                    // Entries with no URL are matched by label. Entries with a URL get a query
                    // naming the chat appended directly, so the stored URL must already end with
                    // its separator.
                    String url = menu.getUrl(menu.cursor);
                    if (url == null) {
                        if (option.equals(Strings.get(342))) {
                            showChatInput();
                        } else if (option.equals(Strings.get(292))) {
                            menuStack.addElement(buildPhotoSourceMenu(-1));
                        } else if (option.equals(Strings.get(16))) {
                            MenuItem numberMenu = new MenuItem(32, Strings.get(16), false);
                            numberMenu.category = (byte) menu.getId(menu.cursor);
                            Vector numbers = contactList.getEmotes(menu.getId(menu.cursor));
                            // Each number becomes an entry of a type 32 menu, and the numbers
                            // vector is emptied as it goes. The menu's `category` keeps the id of
                            // the entry that opened it, and case 32 uses it to pick the
                            // participant.
                            if (numbers.size() <= 0) {
                                showModalMessage(Strings.get(219), inputMode, Strings.get(337), currentScreen, 2, -1);
                            } else {
                                do {
                                    numberMenu.addItem(-1, numbers.firstElement().toString(), (byte) 1, null, -1, false, null);
                                    numbers.removeElementAt(0);
                                } while (numbers.size() > 0);
                                numberMenu.finish();
                                menuStack.addElement(numberMenu);
                            }
                        } else if (option.equals(Strings.get(259))) {
                            MenuItem chat = chatStore.getChat(chatStore.currentIndex);
                            if (chat.getChatType() == 3) {
                                openUrl(Strings.buildUrl(Strings.format("/report/chatroom/%s/?v=midlet", chat.chatId), null), null, true, true, null);
                            } else if (chat.getChatType() == 2) {
                                openUrl(Strings.buildUrl(Strings.format("/report/groupchat/%s/?v=midlet", chat.chatId), null), null, true, true, null);
                            }
                            clearScreenStack();
                            requestRepaint(Integer.MAX_VALUE);
                        } else if (option.equals(Strings.get(267))) {
                            this.chatSession.requestRoomInfo(chatStore.getChat(chatStore.currentIndex).chatId);
                            clearScreenStack();
                            requestRepaint(Integer.MAX_VALUE);
                        } else if (option.equals(Strings.get(358))) {
                            openUrl(Strings.buildUrl("/room/%s/settings", chatStore.getChat(chatStore.currentIndex).chatId), null, true, true, null);
                        } else if (option.equals(Strings.get(75))) {
                            MenuItem chat = chatStore.getChat(chatStore.currentIndex);
                            if (chat.getChatType() == 3) {
                                this.chatSession.leavingRooms.addElement(chat.chatId);
                                this.chatSession.sendRequest((short) 704, chat.chatId);
                            } else if (chat.getChatType() == 2) {
                                this.chatSession.leavingGroupChats.addElement(chat.chatId);
                                this.chatSession.leaveGroupChat(chat.chatId, serviceTypeFor((byte) chat.getImType()));
                            }
                            chatStore.close(chatStore.currentIndex);
                            clearScreenStack();
                            requestRepaint(Integer.MAX_VALUE);
                        } else if (option.equals(Strings.get(9))) {
                            menuStack.addElement(buildTabsMenu());
                            requestRepaint(Integer.MAX_VALUE);
                        } else if (option.equals(Strings.get(194))) {
                            openUrl(Strings.buildUrl("/migStore/?v=midlet", null), null, true, true, null);
                        } else if (option.equals(Strings.get(270))) {
                            openUrl(Strings.buildUrl("/search/rooms/?v=midlet", null), null, true, true, null);
                        } else if (option.equals(Strings.get(373))) {
                            menuStack.addElement(buildMainMenu());
                            requestRepaint(Integer.MAX_VALUE);
                        } else {
                            MenuItem chat = chatStore.getChat(chatStore.currentIndex);
                            if (chat.getChatType() == 3) {
                                showWaitDialog(Strings.get(176));
                                this.chatSession.sendRequest((short) 707, chat.chatId);
                            } else if (chat.getChatType() == 2) {
                                showWaitDialog(Strings.get(264));
                                this.chatSession.requestGroupMembers(chat.chatId, serviceTypeFor((byte) chat.getImType()));
                            } else if (option.equals(Strings.get(133))) {
                                openUrl(Strings.buildUrl("/store/gift/%s/?v=midlet", chat.getUserName()), null, true, true, null);
                            } else if (option.equals(Strings.get(329))) {
                                if (chat.getUserName() != null) {
                                    openUrl(Strings.buildUrl("/profile/%s/?v=midlet", chat.getUserName()), null, true, true, null);
                                }
                            } else if (option.equals(Strings.get(157))) {
                                if (chat.getUserName() != null) {
                                    this.currentForm = new AlertBox(Strings.get(11), 57, chat.getUserName(), contactList.getGroupsForForm());
                                    currentScreen = 57;
                                    clearScreenStack();
                                }
                            } else if (option.equals(Strings.get(45))) {
                                showCallForm(chat.getUserName(), chat.getNumber());
                            } else if (option.equals(Strings.get(32))) {
                                showModalMessage(Strings.format(Strings.get(34), chat.getUserName()), inputMode, Strings.get(32), currentScreen, 3, 107);
                            }
                        }
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    // Examples of the appended query: a type 3 chat with id "lobby" gives
                    // `roomName=lobby`, and a one-to-one chat on IM type 1 with contact 42 gives
                    // `imType=1&cid=42`.
                    MenuItem chat = chatStore.getChat(chatStore.currentIndex);
                    String query;
                    if (chat.getChatType() == 3) {
                        query = "roomName=" + chat.chatId;
                    } else if (chat.getChatType() == 2) {
                        query = "gcid=" + chat.chatId;
                    } else {
                        query = "imType=" + chat.getImType() + "&cid=" + chat.getContactId();
                    }
                    // The URL opens without clearing the menu stack.
                    openUrl(url + query, null, true, true, null);
                    return;
                }
                // The action is echoed locally as a notice first. A chat with an id sends it to
                // the whole chat (member null); otherwise it goes to the participant chosen by the
                // menu's category.
                case 32 : {
                    MenuItem chat = chatStore.getChat(chatStore.currentIndex);
                    chatStore.addNotice(chat.chatId, 5, 3, Strings.format(Strings.get(327), menu.getLabel(menu.cursor)), 16741120);
                    String member;
                    if (chat.chatId != null) {
                        member = null;
                    } else {
                        member = chat.getParticipant(menu.category);
                    }
                    this.chatSession.sendAction(member, menu.getLabel(menu.cursor), chat.chatId, serviceTypeFor((byte) chat.getImType()));
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // The cursor index itself is saved as setting 8.
                case 36 :
                    saveSetting(8, menu.cursor);
                    popScreen();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                case 38 :
                    // The primary action label of the dialog menu re-enters this method as the OK
                    // command on the canvas.
                    if (label.equals(Strings.get(73)) || label.equals(Strings.get(106)) || label.equals(Strings.get(278))) {
                        commandAction(okCommand, this);
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    // Label 29 opens the dialog's current link. With no link it continues to the
                    // label list.
                    if (menu.getLabel(menu.cursor).equals(Strings.get(29))) {
                        String link = dialog.getBackUrl();
                        if (link != null) {
                            openUrl(link, null, true, true, dialog);
                            clearScreenStack();
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        break;
                    }
                    if (menu.getLabel(menu.cursor).equals(Strings.get(244))) {
                        dialog.reload();
                        clearScreenStack();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    if (menu.getUrl(menu.cursor) != null) {
                        handleCommandUrl(menu.getUrl(menu.cursor), dialog);
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    break;
                // Parses a picked entry. One starting with '+' or a digit is a number and is
                // stored as is (kind 0). "Ann (+6012)" ends with ')', so kind 2 keeps the name
                // "Ann" as the value, up to the character before the space. Any other text is
                // stored whole (kind 1).
                case 41 : {
                    // a phone number or "name (number)" picked for the form field
                    String name = null;
                    int kind = 0;
                    int index = this.currentForm.getSelectedIndex();
                    String entry = menu.getLabel(menu.cursor);
                    if (entry.charAt(0) != '+' && (entry.charAt(0) < '0' || entry.charAt(0) > '9')) {
                        if (entry.endsWith(")")) {
                            kind = 2;
                            name = entry.substring(0, entry.indexOf("(") - 1);
                        } else {
                            kind = 1;
                        }
                    }
                    AlertBox formBox = this.currentForm;
                    // For kinds 0 and 1 the stored value is the whole entry. The displayed text is
                    // always the whole entry.
                    if (kind != 2) {
                        name = entry;
                    }
                    formBox.setValue(index, name);
                    this.currentForm.setDisplayValue(index, entry);
                    // The field at index 1 feeds `calleeNumber`; every other index feeds
                    // `callerNumber`.
                    if (index != 1) {
                        callerNumber = this.currentForm.getValue(index);
                    } else {
                        calleeNumber = this.currentForm.getValue(index);
                    }
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    break;
                }
                // The number-source menu for the selected form field. It can type a number with a
                // prefilled "+", type a name, list contacts, or list numbers used before.
                case 43 : {
                    String option = menu.getLabel(menu.cursor);
                    // A lone "+" still counts as empty when the form is validated. In MIDP
                    // `TextField` terms, constraint 3 is PHONENUMBER.
                    if (option.equals(Strings.get(118))) {
                        clearScreenStack();
                        String title;
                        if (this.currentForm.getSelectedIndex() == 1) {
                            title = Strings.get(200);
                        } else {
                            title = Strings.get(201);
                        }
                        showInput(title, "+", 320, TextField.PHONENUMBER, 6);
                        return;
                    }
                    if (option.equals(Strings.get(119))) {
                        clearScreenStack();
                        String title;
                        if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).compareTo(Strings.get(200)) != 0) {
                            title = Strings.get(303);
                        } else {
                            title = Strings.get(101);
                        }
                        showInput(title, "", 320, TextField.ANY, 6);
                        return;
                    }
                    // The contact list keeps only rows of type 1 and names each by username,
                    // falling back to display name.
                    if (option.equals(Strings.get(279))) {
                        MenuItem contactMenu = new MenuItem(41, Strings.get(279), false);
                        // The vector is recreated before the loop, so the null test inside never
                        // holds and each non-empty mobile is added.
                        contactMobiles = null;
                        contactMobiles = new Vector();
                        for (int index = 0; index < contactList.size(); index++) {
                            ContactEntry contact = contactList.getContact(index);
                            if (contact.type == 1) {
                                String name;
                                if (!Strings.isEmpty(contact.username)) {
                                    name = contact.username;
                                } else {
                                    name = contact.displayName;
                                }
                                contactMenu.addItem(-1, name, (byte) 1, null, -1, false, null);
                                if (!Strings.isEmpty(contact.mobile)) {
                                    if (contactMobiles == null) {
                                        contactMobiles = new Vector();
                                    } else {
                                        contactMobiles.addElement(contact.mobile);
                                    }
                                }
                            }
                        }
                        contactMenu.finish();
                        menuStack.addElement(contactMenu);
                    } else {
                        // Labels other than the four known ones return without a repaint.
                        if (!option.equals(Strings.get(243))) {
                            return;
                        }
                        String recordName;
                        // Previously submitted numbers are read from record "27" for field 1 and
                        // "28" otherwise; these are the same records the screen 17 submit writes.
                        if (this.currentForm.getSelectedIndex() != 1) {
                            recordName = "28";
                        } else {
                            recordName = "27";
                        }
                        Vector records = readAllRecords(recordName);
                        if (records.size() > 0) {
                            MenuItem recordMenu = new MenuItem(41, Strings.get(243), false);
                            for (int index = 0; index < records.size(); index++) {
                                recordMenu.addItem(-1, records.elementAt(index).toString(), (byte) 1, null, -1, false, null);
                            }
                            recordMenu.finish();
                            menuStack.addElement(recordMenu);
                        } else {
                            showModalMessage(Strings.get(351), 58, Strings.get(243), currentScreen, 1, -1);
                        }
                    }
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // The member picker. Without mention mode, the action comes from the menu below it
                // on the stack. When no menu is below, action 102, the profile page, is used.
                case 45 : {
                    // a member picked from a room or group chat
                    chatStore.getChat(chatStore.currentIndex);
                    if (inputMode != 44) {
                        String name = getTopScreen().getLabel(getTopScreen().cursor);
                        int action = 102;
                        if (menuStack.size() > 1) {
                            MenuItem parent = (MenuItem) menuStack.elementAt(menuStack.size() - 2);
                            action = parent.getId(parent.cursor);
                        }
                        switch (action) {
                            case 100 :
                                openUrl(Strings.buildUrl("/store/gift/%s/?v=midlet", name), null, true, true, null);
                                break;
                            case 101 :
                                // Action 101 starts a chat with the member unless the entry's id
                                // is 4, which asks for a name instead (mode 109).
                                if (getTopScreen().getId(getTopScreen().cursor) != 4) {
                                    openPrivateChat(name, getTopScreen().category);
                                    break;
                                }
                                showInput(Strings.get(119), null, 320, TextField.ANY, 109);
                                break;
                            case 102 :
                                openUrl(Strings.buildUrl("/profile/%s/?v=midlet", name), null, true, true, null);
                                break;
                            case 103 :
                                // Action 103 opens form 57 for category 1. Other categories open
                                // form 1, which carries the category as its extra value.
                                if (getTopScreen().category != 1) {
                                    this.currentForm = new AlertBox(Strings.get(372), 1, name, contactList.getGroupsForForm());
                                    AlertBox formBox = this.currentForm;
                                    Strings.get(188);
                                    formBox.selectNetwork("" + getTopScreen().category);
                                    currentScreen = 1;
                                    break;
                                }
                                this.currentForm = new AlertBox(Strings.get(11), 57, name, contactList.getGroupsForForm());
                                currentScreen = 57;
                                break;
                            // Actions 104 and 105 send room requests about the member. An entry
                            // with a tag sends 710 instead of 709.
                            case 104 :
                                this.chatSession.sendRoomRequest((short) 706, name, chatStore.getChat(chatStore.currentIndex).chatId);
                                break;
                            case 105 :
                                if (getTopScreen().getTag(getTopScreen().cursor) == null) {
                                    this.chatSession.sendRoomRequest((short) 709, name, chatStore.getChat(chatStore.currentIndex).chatId);
                                    break;
                                }
                                this.chatSession.sendRoomRequest((short) 710, name, chatStore.getChat(chatStore.currentIndex).chatId);
                                break;
                            case 106 :
                                showCallForm(name, null);
                                break;
                            case 107 :
                                this.chatSession.blockUser(name, true);
                                break;
                            default :
                                break;
                        }
                        clearScreenStack();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    inputText = messageBox.getString().trim();
                    messageBox.setString(inputText + " " + menu.getLabel(menu.cursor));
                    popScreen();
                    inputMode = 7;
                    display.setCurrent(messageBox);
                    return;
                }
                case 47 :
                    chatStore.show(menu.getId(menu.cursor));
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                // The choice is confirmed through an alert in mode 67, which the accept command
                // then applies.
                case 57 :
                    showModalMessage(Strings.format(Strings.get(350), menu.getLabel(menu.cursor)), 67, Strings.get(172), currentScreen, 8, -1);
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                // Other menus with a URL get the selected contact's id and presence (type 1) or
                // group id (type 2) appended. Menus without a URL continue to the label list.
                default : {
                    String url = menu.getUrl(menu.cursor);
                    if (url != null) {
                        if (menu.type == 1) {
                            selectedContact = contactList.getContact(contactList.getSelectedIndex());
                            openUrl(url + "cid=" + selectedContact.id + "&pres=" + selectedContact.presence, null, true, true, null);
                            return;
                        }
                        if (menu.type == 2) {
                            selectedGroup = contactList.getContact(contactList.getSelectedIndex());
                            openUrl(url + "gid=" + selectedGroup.groupId, null, true, true, null);
                            return;
                        }
                        openUrl(url, null, true, true, null);
                        return;
                    }
                    break;
                }
            }

            // From here on, entries are matched by their localized label text, so a menu entry
            // only works if its caption came from the same `Strings.get` index.
            if (label.equals(Strings.get(237))) {
                // Inside the chat privacy menu (title 235) this label opens the privacy page.
                // Elsewhere it opens a chat with the selected contact, pushing an IM type menu
                // only when more than one type is offered.
                if (!menu.getTitle().equals(Strings.get(235))) {
                    selectedContact = contactList.getContact(contactList.getSelectedIndex());
                    MenuItem typeMenu = buildChatNetworkMenu(selectedContact);
                    if (typeMenu.getItemCount() <= 1) {
                        clearScreenStack();
                        chatStore.openChat(selectedContact, typeMenu.getId(0), 1);
                    } else {
                        menuStack.addElement(typeMenu);
                    }
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                openUrl(Strings.buildUrl("/my/settings/privacy/chat/?v=midlet", null), null, true, true, null);
                return;
            }
            if (label.equals(Strings.get(140))) {
                openUrl(Strings.buildUrl("/groups/?v=midlet", null), null, true, true, null);
                return;
            }
            if (label.equals(Strings.get(368))) {
                openUrl(Strings.buildUrl("/migWorld/new/?v=midlet", null), null, true, true, null);
                return;
            }
            if (label.equals(Strings.get(369))) {
                openUrl(Strings.buildUrl("/migWall/?v=midlet", null), null, true, true, null);
                return;
            }
            if (label.equals(Strings.get(370))) {
                openUrl(Strings.buildUrl("/hotstuff/?v=midlet", null), null, true, true, null);
                return;
            }
            if (label.equals(Strings.get(190))) {
                menuStack.addElement(buildMyProfileMenu());
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            if (label.equals(Strings.get(128))) {
                menuStack.addElement(buildContactsMenu());
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            if (label.equals(Strings.get(44))) {
                menuStack.addElement(buildCallAndSmsMenu());
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            if (label.equals(Strings.get(169))) {
                joinRoom(roomDirectory.getItem(roomDirectory.getSelectedIndex()).target, false);
                return;
            }
            if (label.equals(Strings.get(358))) {
                openUrl(Strings.buildUrl("/room/%s/settings", roomDirectory.getItem(roomDirectory.getSelectedIndex()).target), null, true, true, null);
                return;
            }
            if (label.equals(Strings.get(9))) {
                menuStack.addElement(buildTabsMenu());
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            if (label.equals(Strings.get(256))) {
                MenuItem room = roomDirectory.getItem(roomDirectory.getSelectedIndex());
                this.chatSession.removeBookmark(room.target, room.id);
                roomDirectory.remove(room);
                clearScreenStack();
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            // Outside chat type 2 this pushes the privacy options menu; in type 2 it opens the
            // privacy update page.
            if (label.equals(Strings.get(288))) {
                if (chatStore.getType(chatStore.currentIndex) != 2) {
                    menuStack.addElement(buildMainSettingsMenu());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                openUrl(Strings.buildUrl("/my/settings/privacy/update/?v=midlet", null), null, true, true, null);
                return;
            }
            if (label.equals(Strings.get(373))) {
                menuStack.addElement(buildMainMenu());
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            // Closing a type 2 chat saves setting 17 as 0, ends the session chat, and alerts once
            // about unread items before clearing them. Closing type 8 saves setting 19 and reports
            // new rooms once. Both close the current chat.
            if (label.equals(Strings.get(76))) {
                if (chatStore.getType(chatStore.currentIndex) != 2) {
                    if (chatStore.getType(chatStore.currentIndex) == 8) {
                        saveSetting(19, 0);
                        if (roomDirectory.hasNew) {
                            roomDirectory.hasNew = false;
                            showModalMessage(Strings.get(67), -1, Strings.get(152), currentScreen, 1, -1);
                        }
                        roomDirectory.checked = true;
                    }
                } else {
                    saveSetting(17, 0);
                    this.chatSession.setAlertsFeed((byte) 0);
                    if (alertManager.hasUnread) {
                        alertManager.hasUnread = false;
                        showModalMessage(Strings.get(325), -1, Strings.get(152), currentScreen, 1, -1);
                    }
                    alertManager.clear();
                }
                clearScreenStack();
                chatStore.close(chatStore.currentIndex);
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            if (label.equals(Strings.get(271))) {
                selectedContact = contactList.getContact(contactList.getSelectedIndex());
                showInput(Strings.get(343), null, 320, TextField.ANY, 8);
                clearScreenStack();
                return;
            }
            if (label.equals(Strings.get(133))) {
                selectedContact = contactList.getContact(contactList.getSelectedIndex());
                openUrl(Strings.buildUrl("/store/gift/%s/?v=midlet", selectedContact.username), null, true, true, null);
                return;
            }
            if (label.equals(Strings.get(110))) {
                openUrl(mailUrl, null, true, true, null);
                return;
            }
            if (label.equals(Strings.get(323))) {
                showStatusMessageInput();
                return;
            }
            if (label.equals(Strings.get(333)) || label.equals(Strings.get(330)) || label.equals(Strings.get(329))) {
                openUrl(Strings.buildUrl("/profile/%s/?v=midlet", contactList.getContact(contactList.getSelectedIndex()).username), null, true, true, null);
                return;
            }
            // These three labels act only on matching menus or chats. Otherwise they fall through
            // to the final return and do nothing.
            if (label.equals(Strings.get(73))) {
                if (menu.type == 46) {
                    handleCommandUrl(alertManager.getLink(), dialog);
                    return;
                }
            } else if (label.equals(Strings.get(132))) {
                if (menu.type == 10) {
                    deleteSelected();
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
            } else if (label.equals(Strings.get(332))) {
                if (chatStore.getType(chatStore.currentIndex) == 1 && contactList.getType(contactList.getSelectedIndex()) == 7) {
                    openUrl(contactList.getContact(contactList.getSelectedIndex()).link, null, true, true, null);
                    return;
                }
            } else {
                // Labels from here on need no special menu type.
                if (label.equals(Strings.get(107))) {
                    // edit the selected contact
                    selectedContact = contactList.getContact(contactList.getSelectedIndex());
                    // Copies the contact's stored details into the text fields (type 0) whose
                    // labels match, then opens the contact form on screen 9.
                    this.currentForm = new AlertBox(Strings.get(87), 9, null, null);
                    for (int index = 0; index < this.currentForm.size(); index++) {
                        if (this.currentForm.getFieldType(index) == 0) {
                            if (this.currentForm.getLabel(index).compareTo(Strings.get(104)) == 0) {
                                this.currentForm.setValue(index, selectedContact.displayName);
                            } else if (this.currentForm.getLabel(index).compareTo(Strings.get(197)) == 0 && selectedContact.username != null) {
                                this.currentForm.setValue(index, selectedContact.username);
                            } else if (this.currentForm.getLabel(index).compareTo(Strings.get(199)) == 0) {
                                this.currentForm.setValue(index, selectedContact.mobile);
                            } else if (this.currentForm.getLabel(index).compareTo(Strings.get(208)) == 0) {
                                this.currentForm.setValue(index, selectedContact.homePhone);
                            } else if (this.currentForm.getLabel(index).compareTo(Strings.get(346)) == 0) {
                                this.currentForm.setValue(index, selectedContact.officePhone);
                            } else if (this.currentForm.getLabel(index).compareTo(Strings.get(20)) == 0) {
                                this.currentForm.setValue(index, selectedContact.email);
                            } else if (this.currentForm.getLabel(index).compareTo(Strings.get(143)) == 0) {
                                this.currentForm.setValue(index, selectedContact.address);
                            } else if (this.currentForm.getLabel(index).compareTo(Strings.get(366)) == 0) {
                                this.currentForm.setValue(index, selectedContact.notes);
                            }
                        }
                    }
                    currentScreen = 9;
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(296))) {
                    this.chatSession.sendImCommand((short) 206, menu.getId(menu.cursor), 1, false);
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(297))) {
                    this.chatSession.sendImCommand((short) 302, menu.getId(menu.cursor), -1, false);
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(324))) {
                    openAlertsTab();
                    return;
                }
                if (label.equals(Strings.get(108))) {
                    if (imAccountId == 85) {
                        openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "2"), null), null, true, true, null);
                    } else if (imAccountId == 86) {
                        openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "4"), null), null, true, true, null);
                    } else if (imAccountId == 87) {
                        openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "6"), null), null, true, true, null);
                    } else if (imAccountId == 88) {
                        openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "3"), null), null, true, true, null);
                    } else if (imAccountId == 89) {
                        openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "7"), null), null, true, true, null);
                    }
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(225))) {
                    openUrl(mailUrl, null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(79))) {
                    openUrl(Strings.buildUrl("/mail/compose/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(123))) {
                    if (chatStore.getType(chatStore.currentIndex) != 8) {
                        if (chatStore.getType(chatStore.currentIndex) == 1) {
                            contactList.setFavorite(false, contactList.getSelectedIndex());
                        }
                    } else {
                        deleteSelected();
                    }
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(77))) {
                    if (chatStore.getType(chatStore.currentIndex) != 8) {
                        if (chatStore.getType(chatStore.currentIndex) == 1) {
                            contactList.setFavorite(true, contactList.getSelectedIndex());
                        }
                    } else {
                        roomDirectory.setFavorite(true, roomDirectory.getItem(roomDirectory.getSelectedIndex()));
                        saveFavorites();
                    }
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // Deleting a contact goes through a yes/no alert in mode 21. The confirming OK
                // closes the contact's chat and sends request 406.
                if (label.equals(Strings.get(96))) {
                    inputMode = 21;
                    selectedContact = contactList.getContact(contactList.getSelectedIndex());
                    StringBuffer buffer = new StringBuffer().append(Strings.format(Strings.get(97), selectedContact.displayName));
                    String extra;
                    if (selectedContact.hasExtraInfo()) {
                        extra = Strings.get(311);
                    } else {
                        extra = "";
                    }
                    showModalMessage(buffer.append(extra).toString(), inputMode, Strings.get(96), currentScreen, 3, -1);
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // Only an empty group can be deleted, through mode 22. A group with members gets
                // an explanatory alert and keeps the current mode.
                if (label.equals(Strings.get(136))) {
                    selectedGroup = contactList.getContact(contactList.getSelectedIndex());
                    if (selectedGroup.memberCount == 0) {
                        inputMode = 22;
                        showModalMessage(Strings.format(Strings.get(99), selectedGroup.name), inputMode, Strings.get(98), currentScreen, 3, -1);
                    } else {
                        showModalMessage(Strings.get(137), inputMode, Strings.get(337), currentScreen, 2, -1);
                    }
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // Logging out sends command 300 in mode 68 while a progress screen shows. A user
                // who is not logged in just quits.
                if (label.equals(Strings.get(121))) {
                    if (!ChatSession.online) {
                        midlet.quit();
                        return;
                    }
                    inputMode = 68;
                    showWaitDialog(Strings.get(182));
                    this.chatSession.sendCommand((short) 300);
                    return;
                }
                if (label.equals(Strings.get(145))) {
                    openUrl(Strings.buildUrl("/help/home/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(367))) {
                    openUrl(Strings.buildUrl("/games/home/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(371))) {
                    openUrl(Strings.buildUrl("/my/profile/edit/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(188))) {
                    menuStack.addElement(buildImAccountsMenu());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(242))) {
                    if (!this.chatSession.syncing) {
                        this.chatSession.startSync();
                    }
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(48))) {
                    menuStack.addElement(buildCameraMenu());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(41))) {
                    openCallForm(contactList.getContact(contactList.getSelectedIndex()));
                    return;
                }
                if (label.equals(Strings.get(15))) {
                    showAddPhoneContactForm();
                    return;
                }
                if (label.equals(Strings.get(39))) {
                    showInviteForm();
                    return;
                }
                if (label.equals(Strings.get(40))) {
                    showAddContactForm(null);
                    return;
                }
                if (label.equals(Strings.get(372))) {
                    showAddImContactForm();
                    return;
                }
                // Both labels open a single-line input. Label 13 uses mode 0 (add contact); label
                // 139 uses mode 10 (rename) and remembers the selected group.
                if (label.equals(Strings.get(13)) || label.equals(Strings.get(139))) {
                    if (label.equals(Strings.get(13))) {
                        inputMode = 0;
                    } else if (label.equals(Strings.get(139))) {
                        inputMode = 10;
                        selectedGroup = contactList.getContact(contactList.getSelectedIndex());
                    }
                    String title;
                    if (label.equals(Strings.get(13))) {
                        title = Strings.get(138);
                    } else {
                        title = Strings.get(213);
                    }
                    showInput(title, "", 320, TextField.ANY, inputMode);
                    clearScreenStack();
                    return;
                }
                if (label.equals(Strings.get(284)) || label.equals(Strings.get(299))) {
                    composeSms("");
                    return;
                }
                if (label.equals(Strings.get(205))) {
                    inputMode = 33;
                    menuStack.addElement(buildGroupPickerMenu(Strings.get(205), false));
                    selectedContact = contactList.getContact(contactList.getSelectedIndex());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(287))) {
                    menuStack.addElement(buildPresenceMenu());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(14))) {
                    menuStack.addElement(buildAddImAccountMenu(false, Strings.get(14)));
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // Toggles user setting 8 between 1 and 0. Turning it off also blanks setting 2,
                // for example 1 gives 0 plus key 2 "". The change is saved before the confirmation
                // is shown.
                if (label.equals(Strings.get(252))) {
                    SettingsStore settings = userPrefs;
                    int state;
                    if (userPrefs.getInt((short) 8).intValue() == 1) {
                        state = 0;
                    } else {
                        state = 1;
                    }
                    settings.put(new MenuItem((short) 8, state));
                    if (userPrefs.getInt((short) 8).intValue() == 0) {
                        userPrefs.put(new MenuItem((short) 2, ""));
                    }
                    saveUserPrefs();
                    String title = Strings.get(252);
                    String status;
                    if (userPrefs.getInt((short) 8).intValue() == 1) {
                        status = Strings.get(223);
                    } else {
                        status = Strings.get(221);
                    }
                    updateItemValue(title, status);
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // In a type 24 menu, the menu title selects which stored setting flips between 0
                // and 1, and an unknown title changes nothing. Elsewhere user setting 5 is
                // toggled.
                if (label.equals(Strings.get(27))) {
                    if (menu.type == 24) {
                        int key = -1;
                        if (menu.getTitle().equals(Strings.get(206))) {
                            key = 4;
                        } else if (menu.getTitle().equals(Strings.get(344))) {
                            key = 5;
                        } else if (menu.getTitle().equals(Strings.get(141))) {
                            key = 3;
                        } else if (menu.getTitle().equals(Strings.get(18))) {
                            key = 7;
                        } else if (menu.getTitle().equals(Strings.get(363))) {
                            key = 21;
                        }
                        if (key != -1) {
                            saveSetting(key, loadIntSetting(key) != 1 ? 1 : 0);
                            updateItemValue(Strings.get(27), loadIntSetting(key) != 1 ? Strings.get(221) : Strings.get(223));
                        }
                    } else {
                        SettingsStore settings = userPrefs;
                        int state;
                        if (userPrefs.getInt((short) 5).intValue() != 1) {
                            state = 1;
                        } else {
                            state = 0;
                        }
                        settings.put(new MenuItem((short) 5, state));
                        saveUserPrefs();
                        String title = Strings.get(27);
                        String status;
                        if (userPrefs.getInt((short) 5).intValue() != 1) {
                            status = Strings.get(221);
                        } else {
                            status = Strings.get(223);
                        }
                        updateItemValue(title, status);
                    }
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // Toggles user setting 7; here the confirmation is shown before the save.
                if (label.equals(Strings.get(184))) {
                    SettingsStore settings = userPrefs;
                    int state;
                    if (userPrefs.getInt((short) 7).intValue() != 1) {
                        state = 1;
                    } else {
                        state = 0;
                    }
                    settings.put(new MenuItem((short) 7, state));
                    String title = Strings.get(184);
                    String status;
                    if (userPrefs.getInt((short) 7).intValue() == 1) {
                        status = Strings.get(223);
                    } else {
                        status = Strings.get(221);
                    }
                    updateItemValue(title, status);
                    saveUserPrefs();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(54))) {
                    openUrl(Strings.buildUrl("/theme/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(374))) {
                    openUrl(Strings.buildUrl("/my/groups/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(302))) {
                    int state;
                    if (loadIntSetting(2) == 1) {
                        state = 0;
                    } else {
                        state = 1;
                    }
                    saveSetting(2, state);
                    String title = Strings.get(302);
                    String status;
                    if (loadIntSetting(2) != 1) {
                        status = Strings.get(221);
                    } else {
                        status = Strings.get(223);
                    }
                    updateItemValue(title, status);
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(90))) {
                    showInput(Strings.get(138), "", 320, TextField.ANY, 0);
                    clearScreenStack();
                    return;
                }
                if (label.equals(Strings.get(359))) {
                    contactList.setShowOffline(false);
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(360))) {
                    contactList.setShowOffline(true);
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // Status text 293 means on and 147 means off for both alert toggles.
                if (label.equals(Strings.get(112))) {
                    if (alertOption == 1) {
                        alertOption = 0;
                    } else {
                        alertOption = 1;
                    }
                    saveSetting(11, alertOption);
                    String title = Strings.get(112);
                    String status;
                    if (alertOption == 1) {
                        status = Strings.get(293);
                    } else {
                        status = Strings.get(147);
                    }
                    updateItemValue(title, status);
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // The new silent state is saved as setting 18 (1 or 0) and applied to the alert
                // manager at once.
                if (label.equals(Strings.get(240))) {
                    muted = !muted;
                    saveSetting(18, muted ? 1 : 0);
                    String title = Strings.get(240);
                    String status;
                    if (muted) {
                        status = Strings.get(147);
                    } else {
                        status = Strings.get(293);
                    }
                    updateItemValue(title, status);
                    alertManager.setMuted(muted);
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // The alert opens in mode 61. Confirming it sets `resetPending` and wakes the
                // waiting thread.
                if (label.equals(Strings.get(71))) {
                    showModalMessage(Strings.get(245), 61, Strings.get(152), currentScreen, 6, -1);
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(255))) {
                    showModalMessage(Strings.format(Strings.get(100), getImNetworkName()), 30, Strings.get(255), currentScreen, 3, -1);
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // Label 51 first resets setting 9 to 0 so the update starts directly. With setting
                // 9 at 0, progress starts at step 1, shown as 1 × 10 + "%" = "10%". Otherwise the
                // update menu is offered.
                if (label.equals(Strings.get(50)) || label.equals(Strings.get(51))) {
                    if (label.equals(Strings.get(51))) {
                        saveSetting(9, 0);
                    }
                    probeSizeIndex = 1;
                    if (loadIntSetting(9) == 0) {
                        probingCamera = true;
                        showWaitDialog(Strings.format(Strings.get(80), probeSizeIndex * 10 + "%"));
                        // wake the waiting worker
                        synchronized (this) {
                            // Wakes one thread waiting on this canvas, if any. `notify` needs the
                            // monitor held, hence the synchronized block, and any exception is
                            // ignored.
                            try {
                                notify();
                            } catch (Exception e) {
                            }
                        }
                        return;
                    }
                    menuStack.addElement(buildResolutionMenu());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(12))) {
                    menuStack.addElement(buildAddContactMenu());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(158))) {
                    showInviteForm();
                    return;
                }
                if (label.equals(Strings.get(204))) {
                    menuStack.addElement(buildContactOptionsMenu(contactList.getContact(contactList.getSelectedIndex()), false, true));
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // The language list is fetched from a fixed address. Picking from it leads to menu
                // type 57 and then the accept command.
                if (label.equals(Strings.get(172))) {
                    showWaitDialog(Strings.get(264));
                    this.chatSession.fetchLanguageList("http://www.messenger.example/sites/resources/language/l");
                    return;
                }
                if (label.equals(Strings.get(151))) {
                    menuStack.addElement(buildAlertSettingsMenu());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(183))) {
                    menuStack.addElement(buildLoginSettingsMenu());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(92))) {
                    menuStack.addElement(buildCreditAccountMenu());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(55))) {
                    menuStack.addElement(buildPhotoSourceMenu(55));
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(210))) {
                    openUrl(Strings.buildUrl("/my/profile/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(209))) {
                    openUrl(Strings.buildUrl("/photos/%s/?v=midlet", userPrefs.getString((short) 1)), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(195))) {
                    menuStack.addElement(buildCommunityMenu());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(194))) {
                    openUrl(Strings.buildUrl("/migStore/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(146))) {
                    openUrl(Strings.buildUrl("/contact/?v=midlet%s", "&to=" + userPrefs.getString((short) 1)), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(192))) {
                    openUrl(Strings.buildUrl("/my/account/merchantcenter/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(239))) {
                    openUrl(Strings.buildUrl("/my/settings/privacy/profile/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(211))) {
                    openUrl(Strings.buildUrl("/my/settings/privacy/update/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(43))) {
                    openUrl(Strings.buildUrl("/my/settings/privacy/callbyname/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(187))) {
                    openUrl(Strings.buildUrl("/my/blocklist/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(270))) {
                    openUrl(Strings.buildUrl("/search/rooms/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(91))) {
                    openUrl(Strings.buildUrl("/rooms/create/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(235))) {
                    menuStack.addElement(buildPrivacySettingsMenu());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(334))) {
                    selectedContact = contactList.getContact(contactList.getSelectedIndex());
                    if (selectedContact.username != null) {
                        openUrl(Strings.buildUrl("/photos/%s/?v=midlet", selectedContact.username), null, true, true, null);
                        return;
                    }
                    openUrl(Strings.buildUrl("/photos/%s/?v=midlet", userPrefs.getString((short) 1)), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(38))) {
                    selectedContact = contactList.getContact(contactList.getSelectedIndex());
                    openUrl(Strings.buildUrl("/buzz/%s", "?cid=" + selectedContact.id + "&pres=" + selectedContact.presence + "&v=midlet"), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(185))) {
                    selectedContact = contactList.getContact(contactList.getSelectedIndex());
                    openUrl(Strings.buildUrl("/lookout/%s", "?cid=" + selectedContact.id + "&pres=" + selectedContact.presence + "&v=midlet"), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(36))) {
                    openUrl(Strings.buildUrl("/my/account/buycredit/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(5))) {
                    openUrl(Strings.buildUrl("/my/history/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(69))) {
                    openUrl(Strings.buildUrl("/my/account/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(313))) {
                    openUrl(Strings.buildUrl("/my/account/transfercredit/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(59))) {
                    openUrl(Strings.buildUrl("/my/settings/changepassword/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(57))) {
                    openUrl(Strings.buildUrl("/my/settings/changemobile/?v=midlet", null), null, true, true, null);
                    return;
                }
            }
            return;
        }

        // While the dialog is selecting, the link command only ends the selection. Otherwise it
        // opens the dialog's current link with the fourth flag false, unlike the menu paths, which
        // pass true.
        if (command == openLinkCommand) {
            PageView dialog = chatStore.getDialog(chatStore.currentIndex);
            if (dialog.selecting) {
                dialog.selecting = false;
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            String link = dialog.getBackUrl();
            if (link != null) {
                openUrl(link, null, true, false, dialog);
                return;
            }
            return;
        }

        // OK and confirm share one handler. Text boxes come first, then screens with no popup,
        // then popups.
        if (command == okCommand || command == sendMessageCommand) {
            MenuItem popup = getTopModal();
            // The input mode tells which question the showing text box answers. Cases that
            // `return` leave the box on screen.
            if (display.getCurrent() == inputBox || display.getCurrent() == messageBox) {
                switch (inputMode) {
                    // Empty input leaves the box open. Otherwise mode 0 adds a contact by name, 10
                    // renames `selectedGroup`, and 8 sends the text as a type 9 message to
                    // `selectedContact`.
                    case 0 :
                    case 8 :
                    case 10 :
                        if (hasText(inputBox)) {
                            if (inputMode == 0) {
                                showWaitDialog(Strings.get(238));
                                this.chatSession.createGroup(inputBox.getString());
                                return;
                            }
                            if (inputMode == 10) {
                                showWaitDialog(Strings.get(238));
                                this.chatSession.renameGroup(inputBox.getString(), selectedGroup.groupId);
                                return;
                            }
                            if (inputMode == 8) {
                                showWaitDialog(Strings.get(238));
                                this.chatSession.sendMessage((short) 9, selectedContact.username, selectedContact.id,
                                        inputBox.getString(), null, (short) 1, -1);
                                return;
                            }
                            return;
                        }
                        return;
                    // Step one of a two-step message: the text is kept in `inputText` and a
                    // number box opens in mode 2, prefilled with the contact's mobile when known.
                    // Mode 2 then sends `inputText` to that number.
                    case 1 :
                        if (hasText(inputBox)) {
                            inputText = inputBox.getString();
                            String title = Strings.get(199);
                            String value;
                            if (selectedContact != null && selectedContact.mobile != null) {
                                value = selectedContact.mobile;
                            } else {
                                value = "";
                            }
                            showInput(title, value, 320, TextField.PHONENUMBER, 2);
                            return;
                        }
                        return;
                    case 2 :
                        if (hasText(inputBox)) {
                            closeProgressDialog();
                            showWaitDialog(Strings.get(283));
                            this.chatSession.sendMessage((short) 2, inputBox.getString(), -1, inputText, null, (short) 1, -1);
                            return;
                        }
                        return;
                    // Step one of adding by number: the number is kept and a name box opens in
                    // mode 5.
                    case 4 :
                        if (hasText(inputBox)) {
                            closeProgressDialog();
                            inputText = inputBox.getString();
                            showInput(Strings.get(104), "", 320, TextField.ANY, 5);
                            return;
                        }
                        return;
                    case 5 :
                        if (inputBox.getString() != null && !inputBox.getString().trim().equals("")) {
                            MenuItem listMenu = buildGroupPickerMenu(Strings.get(17), false);
                            // The list menu is shown only when it has more than one entry;
                            // otherwise, or with a blank name, the box stays open.
                            if (listMenu.getItemCount() > 1) {
                                menuStack.addElement(listMenu);
                                requestRepaint(Integer.MAX_VALUE);
                                break;
                            }
                        }
                        return;
                    // Form edits write the text back into the selected field. An input titled with
                    // label 328 is stored lowercased instead.
                    case 6 :
                    case 9 :
                    case 11 :
                    case 15 :
                    case 24 :
                    case 25 :
                    case 27 :
                    case 50 : {
                        String value = inputBox.getString();
                        if (!inputBox.getTitle().equals(Strings.get(328))) {
                            closeProgressDialog();
                            this.currentForm.setValue(this.currentForm.getSelectedIndex(), value);
                            // Mode 6 also updates the displayed text and records the number in the
                            // phone slot named by the box title.
                            if (inputMode == 6) {
                                this.currentForm.setDisplayValue(this.currentForm.getSelectedIndex(), value);
                                if (inputBox.getTitle().equals(Strings.get(101))) {
                                    calleeNumber = value;
                                } else if (inputBox.getTitle().equals(Strings.get(303))) {
                                    callerNumber = value;
                                }
                            }
                            break;
                        }
                        this.currentForm.setValue(this.currentForm.getSelectedIndex(), inputBox.getString().toLowerCase());
                        break;
                    }
                    case 7 : {
                        // send the typed chat message
                        String text = messageBox.getString().trim();
                        // Blank text keeps the message box open.
                        if (text.length() > 0) {
                            // The chat is read and updated while `chatStore` is locked, the same
                            // lock used when photos are sent.
                            synchronized (chatStore) {
                                MenuItem chat = chatStore.getChat(chatStore.currentIndex);
                                // Text starting with "/" is sent but not added to the local
                                // history.
                                if (!text.startsWith("/")) {
                                    chat.markRead();
                                    chat.addMessage(0, userPrefs.getString((short) 1), text, matchTokens(text, ownMessageTokens),
                                            (short) 1, -1, chat.style, ownMessageTokens);
                                }
                                // A chat with no id and no contact id is addressed by the first
                                // known identity, in this order: user name, email, mobile, screen
                                // name, display id. If none is known nothing is sent, but the
                                // message stays in the history.
                                if (chat.chatId == null) {
                                    if (chat.getContactId() == -1) {
                                        if (chat.getUserName() != null) {
                                            this.chatSession.sendMessage((short) chat.getImType(), chat.getUserName(), -1, text,
                                                    null, (short) 1, chat.style);
                                        } else if (chat.getEmailAddress() != null) {
                                            this.chatSession.sendMessage((short) chat.getImType(), chat.getEmailAddress(), -1, text,
                                                    null, (short) 1, chat.style);
                                        } else if (chat.getMobileNumber() != null) {
                                            this.chatSession.sendMessage((short) chat.getImType(), chat.getMobileNumber(), -1, text,
                                                    null, (short) 1, chat.style);
                                        } else if (chat.getScreenName() != null) {
                                            this.chatSession.sendMessage((short) chat.getImType(), chat.getScreenName(), -1, text,
                                                    null, (short) 1, chat.style);
                                        } else if (chat.getDisplayName() != null) {
                                            this.chatSession.sendMessage((short) chat.getImType(), chat.getDisplayName(), -1, text,
                                                    null, (short) 1, chat.style);
                                        }
                                    } else {
                                        this.chatSession.sendMessage((short) chat.getImType(), chat.getContactName(), chat.getContactId(),
                                                text, null, (short) 1, chat.style);
                                    }
                                } else {
                                    // Chats with an id send to the chat itself, with its chat type
                                    // and style.
                                    this.chatSession.sendChatMessage((short) chat.getImType(), chat.chatId, text,
                                            chat.getChatType(), null, (short) 1, chat.style);
                                }
                            }
                            // After a send the canvas returns to the chat screen.
                            currentScreen = 6;
                            break;
                        }
                        return;
                    }
                    // Blank input sends nothing, but the box is still closed below.
                    case 13 :
                        if (hasText(inputBox)) {
                            showWaitDialog(Strings.get(238));
                            this.chatSession.sendRequest((short) 204, inputBox.getString());
                        }
                        break;
                    // Opens a one-to-one chat with a new contact built from the lowercased name.
                    case 38 :
                        if (hasText(inputBox)) {
                            clearScreenStack();
                            ContactEntry contact = new ContactEntry(inputBox.getString().toLowerCase(), 1, 1, 0);
                            contact.setField(57, inputBox.getString().toLowerCase());
                            chatStore.openChat(contact, 1, 1);
                            break;
                        }
                        return;
                    // Mode 47 passes the text, even when empty, to the current chat dialog.
                    case 47 :
                        chatStore.getDialog(chatStore.currentIndex).submitInput(inputBox.getString());
                        break;
                    // The old status from user key 4 is passed with the new one before the key is
                    // overwritten and saved.
                    case 54 :
                        this.chatSession.changeStatusMessage(inputBox.getString(), userPrefs.getString((short) 4));
                        clearScreenStack();
                        userPrefs.put(new MenuItem((short) 4, inputBox.getString()));
                        saveUserPrefs();
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    // A blank name is ignored, and only the box closes.
                    case 109 :
                        if (inputBox.getString() != null && inputBox.getString().trim().length() > 0) {
                            openPrivateChat(inputBox.getString(), (byte) 1);
                        }
                        break;
                    default :
                        break;
                }
                // Modes that reach here close the text box and return to the canvas.
                display.setCurrent(this);
                requestRepaint(Integer.MAX_VALUE);
                return;
            }

            // With no popup, OK acts on the current screen. Most form screens either act on the
            // selected field or validate all fields and submit.
            if (popup == null) {
                PageView dialog = chatStore.getDialog(chatStore.currentIndex);
                // Successful submits `break formAction`, which skips the error queue and lands on
                // the final repaint.
                formAction: switch (currentScreen) {
                    case 1 :
                    case 9 :
                    case 13 :
                    case 14 :
                    case 15 :
                    case 17 :
                    case 23 :
                    case 30 :
                    case 40 :
                    case 41 :
                    case 52 :
                    case 53 :
                    case 54 :
                    case 57 : {
                        // Holds the single error line found by validation, if any.
                        MenuItem errors = new MenuItem(2, Strings.get(120), false, false);
                        String selectedLabel = this.currentForm.getLabel(this.currentForm.getSelectedIndex());
                        // Label 145 skips all field handling. On screens 17 and 30 it requests
                        // information instead, kinds 4 and 5.
                        if (selectedLabel.compareTo(Strings.get(145)) != 0) {
                            if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(86))) {
                                currentScreen = 54;
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            // Label 189 presets port "25" and opens connection screen 13.
                            if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(189))) {
                                ChatSession.proxyPort = "25";
                                currentScreen = 13;
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            // The two connection presets clear the session id and reconnect with
                            // command 2. Label 306 selects mode 2, and label 148 selects mode 1
                            // with the fixed gateway address.
                            if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(306))) {
                                if (!inWelcomeFlow) {
                                    showLoginAfterConnect = true;
                                }
                                connectionType = 2;
                                this.chatSession.sessionId = null;
                                showProgressDialog(1, Strings.get(308) + Strings.get(306));
                                this.chatSession.sendCommand((short) 2);
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(148))) {
                                if (!inWelcomeFlow) {
                                    showLoginAfterConnect = true;
                                }
                                connectionType = 1;
                                ChatSession.gatewayUrl = "http://gateway.messenger.example/";
                                this.chatSession.sessionId = null;
                                showProgressDialog(1, Strings.get(308) + Strings.get(148));
                                this.chatSession.sendCommand((short) 2);
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            // This label asks for numeric input (MIDP constraint 2) in mode 13,
                            // which sends request 204.
                            if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(117))) {
                                showInput(Strings.get(117), "", 320, TextField.NUMERIC, 13);
                                return;
                            }
                            if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(262))) {
                                currentScreen = 40;
                                break;
                            }
                            // Label 298 leaves the form for the current chat, skipping the back
                            // handling once if `skipNextBackHandling` is set.
                            if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(298))) {
                                if (skipNextBackHandling) {
                                    skipNextBackHandling = false;
                                } else {
                                    continueAfterLogin(2);
                                }
                                chatStore.show(chatStore.currentIndex);
                                break;
                            }
                            if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(127))) {
                                currentScreen = 14;
                                break;
                            }
                            if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(247))) {
                                showProgressDialog(1, Strings.get(264));
                                this.chatSession.startRegistration();
                                requestRepaint(Integer.MAX_VALUE);
                                break;
                            }
                            if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(307))) {
                                openUrl("http://www.messenger.example/sites/index.php?c=help&v=wap&a=tc");
                                break;
                            }

                            // collect and check the form fields
                            boolean publicProfile = false;
                            // Validation walks fields in order and stops at the first required
                            // field that is missing. For example, with the name (104) and mobile
                            // (199) both empty, only the name error is recorded.
                            String notes = null;
                            String referrer = null;
                            String mobile = null;
                            String address = null;
                            int valid = 1;
                            boolean showStatus = false;
                            String countryChoice = null;
                            String port = null;
                            int index = 0;
                            String username = null;
                            String email = null;
                            String name = null;
                            String loginName = null;
                            boolean showPhotos = false;
                            String serverAddress = null;
                            String password = null;
                            int useProxy = 0;
                            String officePhone = null;
                            int numberKind = -1;
                            int useGateway = 0;
                            calleeNumber = null;
                            callerNumber = null;
                            String homePhone = null;
                            // Choice fields and checkboxes that save settings take effect as they
                            // are met. Fields before a failing one may already be saved when the
                            // submit is rejected.
                            while (index < this.currentForm.size()) {
                                String fieldLabel = this.currentForm.getLabel(index);
                                String fieldValue = this.currentForm.getValue(index);
                                int hasValue;
                                // A field holding only "+", the prefilled number prefix, counts as
                                // empty.
                                if (fieldValue != null && fieldValue.length() > 0 && fieldValue.compareTo("+") != 0) {
                                    hasValue = 1;
                                } else {
                                    hasValue = 0;
                                }
                                // Types 0, 16 and 3 are matched by label in the final chain. Type
                                // 9 is read only as the mobile (199), type 1 only as the password
                                // (227), type 6 by its value text, and type 12 as a choice list.
                                if (this.currentForm.getFieldType(index) != 0 && this.currentForm.getFieldType(index) != 16
                                        && this.currentForm.getFieldType(index) != 3) {
                                    if (this.currentForm.getFieldType(index) != 9) {
                                        if (this.currentForm.getFieldType(index) == 1) {
                                            if (fieldLabel.equals(Strings.get(227))) {
                                                if (hasValue == 0) {
                                                    valid = 0;
                                                    errors.addLine(Strings.format(Strings.get(167), fieldLabel));
                                                    break;
                                                }
                                                password = fieldValue;
                                            }
                                        } else if (this.currentForm.getFieldType(index) != 12) {
                                            if (this.currentForm.getFieldType(index) == 6) {
                                                if (this.currentForm.getValue(index).equals("TC")) {
                                                    if (!this.currentForm.isChecked(index)) {
                                                        valid = 0;
                                                        errors.addLine(Strings.get(352));
                                                        break;
                                                    }
                                                } else if (this.currentForm.getValue(index).equals(Strings.get(306))) {
                                                    if (this.currentForm.isChecked(index)) {
                                                        useGateway = 0;
                                                        useProxy = 1;
                                                    }
                                                } else if (this.currentForm.getValue(index).equals(Strings.get(148))) {
                                                    if (this.currentForm.isChecked(index)) {
                                                        useProxy = 0;
                                                        useGateway = 1;
                                                    }
                                                } else if (this.currentForm.getValue(index).equals(Strings.get(289))) {
                                                    publicProfile = this.currentForm.isChecked(index);
                                                } else if (this.currentForm.getValue(index).equals(Strings.get(23))) {
                                                    showPhotos = this.currentForm.isChecked(index);
                                                } else if (this.currentForm.getValue(index).equals(Strings.get(33))) {
                                                    showStatus = this.currentForm.isChecked(index);
                                                } else if (this.currentForm.getValue(index).equals(Strings.get(252))) {
                                                    // These settings are saved the moment their box is
                                                    // met, with 1 for ticked and 0 for clear.
                                                    userPrefs.put(new MenuItem((short) 8, this.currentForm.isChecked(index) ? 1 : 0));
                                                    saveUserPrefs();
                                                } else if (this.currentForm.getValue(index).equals(Strings.get(27))) {
                                                    userPrefs.put(new MenuItem((short) 5, this.currentForm.isChecked(index) ? 1 : 0));
                                                    saveUserPrefs();
                                                } else if (this.currentForm.getValue(index).equals(Strings.get(184))) {
                                                    userPrefs.put(new MenuItem((short) 7, this.currentForm.isChecked(index) ? 1 : 0));
                                                    saveUserPrefs();
                                                    if (!this.currentForm.isChecked(index)) {
                                                        loginPresence = 1;
                                                    } else {
                                                        loginPresence = 99;
                                                    }
                                                } else if (this.currentForm.getValue(index).equals(Strings.get(46))) {
                                                    saveSetting(15, !this.currentForm.isChecked(index) ? 1 : 2);
                                                } else {
                                                    // The field label picks the setting key.
                                                    // Unrecognised labels fall back to key 6.
                                                    int key;
                                                    if (this.currentForm.getLabel(index).equals(Strings.get(206))) {
                                                        key = 4;
                                                    } else if (this.currentForm.getLabel(index).equals(Strings.get(344))) {
                                                        key = 5;
                                                    } else if (this.currentForm.getLabel(index).equals(Strings.get(18))) {
                                                        key = 7;
                                                    } else if (this.currentForm.getLabel(index).equals(Strings.get(141))) {
                                                        key = 3;
                                                    } else if (this.currentForm.getLabel(index).equals(Strings.get(363))) {
                                                        key = 21;
                                                    } else {
                                                        key = 6;
                                                    }
                                                    saveSetting(key, this.currentForm.isChecked(index) ? 1 : 0);
                                                }
                                            }
                                        } else if (currentScreen == 57 || currentScreen == 52 || currentScreen == 1) {
                                            MenuItem choiceField = (MenuItem) this.currentForm.fields.elementAt(index);
                                            if (choiceField.selection != 1) {
                                                if (choiceField.selection != -1) {
                                                    if (choiceField.caption.equals(Strings.get(188))) {
                                                        numberKind = Integer.parseInt(((MenuItem) choiceField.items.elementAt(choiceField.selection)).valueText);
                                                    } else if (choiceField.caption.equals(Strings.get(134))) {
                                                        countryChoice = ((MenuItem) choiceField.items.elementAt(choiceField.selection)).valueText;
                                                    }
                                                }
                                            } else {
                                                valid = 0;
                                                errors.addLine(Strings.format(Strings.get(167), choiceField.caption));
                                            }
                                        }
                                    } else if (fieldLabel.equals(Strings.get(199))) {
                                        if (hasValue == 0) {
                                            if (currentScreen != 9) {
                                                valid = 0;
                                                errors.addLine(Strings.format(Strings.get(167), fieldLabel));
                                                break;
                                            }
                                        } else {
                                            mobile = fieldValue;
                                        }
                                    }
                                } else if (fieldLabel.equals(Strings.get(328))) {
                                    // The login name (328) is required. On screen 15 it also
                                    // becomes the username used to log in.
                                    if (hasValue == 0) {
                                        valid = 0;
                                        errors.addLine(Strings.format(Strings.get(167), fieldLabel));
                                        break;
                                    }
                                    loginName = this.currentForm.getValue(index);
                                    if (currentScreen == 15) {
                                        username = fieldValue;
                                    }
                                } else if (fieldLabel.equals(Strings.get(104)) || fieldLabel.equals(Strings.get(357))
                                        || fieldLabel.equals(Strings.get(212))) {
                                    // Name fields must contain more than spaces; " " is rejected.
                                    if (hasValue == 0 || fieldValue.trim().equals("")) {
                                        valid = 0;
                                        errors.addLine(Strings.format(Strings.get(167), fieldLabel));
                                        break;
                                    }
                                    name = fieldValue;
                                } else if (fieldLabel.equals(Strings.get(197))) {
                                    if (hasValue == 0) {
                                        if (currentScreen != 9) {
                                            valid = 0;
                                            errors.addLine(Strings.format(Strings.get(167), fieldLabel));
                                            break;
                                        }
                                    } else {
                                        username = fieldValue;
                                    }
                                } else if (fieldLabel.equals(Strings.get(208))) {
                                    if (hasValue != 0) {
                                        homePhone = fieldValue;
                                    }
                                } else if (fieldLabel.equals(Strings.get(20))) {
                                    if (hasValue != 0) {
                                        email = fieldValue;
                                    }
                                } else if (fieldLabel.equals(Strings.get(143))) {
                                    if (hasValue != 0) {
                                        address = fieldValue;
                                    }
                                } else if (fieldLabel.equals(Strings.get(366))) {
                                    if (hasValue != 0) {
                                        notes = fieldValue;
                                    }
                                } else if (fieldLabel.equals(Strings.get(346))) {
                                    if (hasValue != 0) {
                                        officePhone = fieldValue;
                                    }
                                } else if (fieldLabel.equals(Strings.get(227))) {
                                    if (hasValue == 0) {
                                        valid = 0;
                                        errors.addLine(Strings.format(Strings.get(167), fieldLabel));
                                        break;
                                    }
                                    password = fieldValue;
                                } else if (fieldLabel.equals(Strings.get(268))) {
                                    if (hasValue == 0) {
                                        valid = 0;
                                        errors.addLine(Strings.format(Strings.get(167), fieldLabel));
                                        break;
                                    }
                                    referrer = fieldValue;
                                } else if (fieldLabel.equals(Strings.get(199))) {
                                    if (hasValue == 0) {
                                        if (currentScreen != 9) {
                                            valid = 0;
                                            errors.addLine(Strings.format(Strings.get(167), fieldLabel));
                                            break;
                                        }
                                    } else {
                                        mobile = fieldValue;
                                    }
                                } else if (fieldLabel.equals(Strings.get(200))) {
                                    if (hasValue == 0) {
                                        valid = 0;
                                        errors.addLine(Strings.format(Strings.get(167), fieldLabel));
                                        break;
                                    }
                                    calleeNumber = fieldValue;
                                } else if (fieldLabel.equals(Strings.get(201))) {
                                    if (hasValue == 0) {
                                        valid = 0;
                                        errors.addLine(Strings.format(Strings.get(167), fieldLabel));
                                        break;
                                    }
                                    callerNumber = fieldValue;
                                } else if (fieldLabel.equals(Strings.get(285))) {
                                    if (hasValue == 0) {
                                        valid = 0;
                                        errors.addLine(Strings.format(Strings.get(167), fieldLabel));
                                        break;
                                    }
                                    serverAddress = fieldValue;
                                } else if (fieldLabel.equals(Strings.get(233))) {
                                    if (hasValue == 0) {
                                        valid = 0;
                                        errors.addLine(Strings.format(Strings.get(167), fieldLabel));
                                        break;
                                    }
                                    port = fieldValue;
                                }
                                // The index advances only when no error broke out of the loop.
                                index++;
                            }
                            // A failed check falls past this switch to the error queue.
                            if (valid != 0) {
                                switch (currentScreen) {
                                    // The number kind chooses which one of the profile slots
                                    // receives the login name. With kind 4 only the third IM slot
                                    // gets it and the rest are null. The login name's own slot
                                    // keeps it only for kind 7.
                                    case 1 : {
                                        showWaitDialog(Strings.get(238));
                                        String typeThreeValue;
                                        if (numberKind == 3) {
                                            typeThreeValue = loginName;
                                        } else {
                                            typeThreeValue = null;
                                        }
                                        String typeTwoValue;
                                        if (numberKind == 2) {
                                            typeTwoValue = loginName;
                                        } else {
                                            typeTwoValue = null;
                                        }
                                        String typeFourValue;
                                        if (numberKind == 4) {
                                            typeFourValue = loginName;
                                        } else {
                                            typeFourValue = null;
                                        }
                                        String typeSixValue;
                                        if (numberKind == 6) {
                                            typeSixValue = loginName;
                                        } else {
                                            typeSixValue = null;
                                        }
                                        if (numberKind != 7) {
                                            loginName = null;
                                        }
                                        int country;
                                        // The country entry with label 218 means no country and
                                        // maps to -1; any other entry's value is parsed as an
                                        // integer code.
                                        if (countryChoice != null && !countryChoice.equals(Strings.get(218))) {
                                            country = Integer.parseInt(countryChoice);
                                        } else {
                                            country = -1;
                                        }
                                        this.chatSession.addContact(null, null, null, typeThreeValue, typeTwoValue, typeFourValue,
                                                typeSixValue, loginName, country, false, null);
                                        break formAction;
                                    }
                                    // Saves the contact form using the id and group of
                                    // `selectedContact`, which was set when the form was opened.
                                    case 9 :
                                        showWaitDialog(Strings.get(238));
                                        this.chatSession.updateContact(name, mobile, username, homePhone, officePhone, email, address,
                                                notes, selectedContact.id, selectedContact.groupId);
                                        break formAction;
                                    case 13 :
                                        if (!inWelcomeFlow) {
                                            showLoginAfterConnect = true;
                                        }
                                        if (useProxy == 0) {
                                            if (useGateway != 0) {
                                                connectionType = 1;
                                                ChatSession.gatewayUrl = serverAddress;
                                                if (!serverAddress.startsWith("http://")) {
                                                    ChatSession.gatewayUrl = "http://" + serverAddress;
                                                }
                                                if (!serverAddress.endsWith("/")) {
                                                    ChatSession.gatewayUrl = ChatSession.gatewayUrl + "/";
                                                }
                                            }
                                        } else {
                                            connectionType = 2;
                                            ChatSession.proxyAddress = serverAddress;
                                            ChatSession.proxyPort = port;
                                        }
                                        showProgressDialog(1, Strings.get(308));
                                        this.chatSession.sendCommand((short) 2);
                                        break formAction;
                                    // The mobile from the form is submitted as a code request.
                                    case 14 :
                                        showWaitDialog(Strings.get(263));
                                        this.chatSession.recoverPassword(mobile);
                                        break formAction;
                                    case 15 :
                                        login(username, password);
                                        break formAction;
                                    // Label 47 saves the raw values of fields 1 and 4 as records
                                    // "27" and "28" for the number history, then submits with a
                                    // mode read from setting 15 (or 1). Label 78 submits with mode
                                    // 0 and saves nothing.
                                    case 17 :
                                        showWaitDialog(Strings.get(264));
                                        if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(47))) {
                                            addUniqueRecord("27", this.currentForm.getDisplayValue(1));
                                            addUniqueRecord("28", this.currentForm.getDisplayValue(4));
                                            String second = callerNumber;
                                            String first = calleeNumber;
                                            int mode;
                                            if (!useSavedCallMode) {
                                                mode = 1;
                                            } else {
                                                mode = loadIntSetting(15);
                                            }
                                            this.chatSession.requestCall(second, first, 1, mode);
                                            break formAction;
                                        }
                                        if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(78))) {
                                            this.chatSession.requestCall(callerNumber, calleeNumber, 1, 0);
                                        }
                                        break formAction;
                                    case 23 :
                                        showWaitDialog(Strings.get(238));
                                        this.chatSession.inviteBySms(mobile, name);
                                        break formAction;
                                    // Registration takes its fourth value from key 2 of the shared
                                    // form settings.
                                    case 30 :
                                        showWaitDialog(Strings.get(238));
                                        this.chatSession.register(loginName, password, mobile, AlertBox.registrationReply.getString((short) 2),
                                                referrer);
                                        break formAction;
                                    case 40 :
                                        showWaitDialog(Strings.get(238));
                                        this.chatSession.sendRequest((short) 205, mobile);
                                        break formAction;
                                    case 52 : {
                                        showWaitDialog(Strings.get(238));
                                        int country;
                                        if (countryChoice != null && !countryChoice.equals(Strings.get(218))) {
                                            country = Integer.parseInt(countryChoice);
                                        } else {
                                            country = -1;
                                        }
                                        this.chatSession.addContact(name, mobile, null, null, null, null, null, null, country,
                                                false, null);
                                        break formAction;
                                    }
                                    // Flags are 1 or 0: the first is set only when the selected
                                    // field is label 4, the others come from the status and photo
                                    // checkboxes.
                                    case 53 : {
                                        showWaitDialog(Strings.get(238));
                                        int defaultFlag;
                                        if (!this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(4))) {
                                            defaultFlag = 0;
                                        } else {
                                            defaultFlag = 1;
                                        }
                                        int statusFlag;
                                        if (!showStatus) {
                                            statusFlag = 0;
                                        } else {
                                            statusFlag = 1;
                                        }
                                        int photosFlag;
                                        if (!showPhotos) {
                                            photosFlag = 0;
                                        } else {
                                            photosFlag = 1;
                                        }
                                        this.chatSession.updatePrivacy(accountName, (byte) defaultFlag, (byte) statusFlag,
                                                (byte) photosFlag);
                                        break formAction;
                                    }
                                    // Profile form 57 submits the login name, country and
                                    // public-profile checkbox.
                                    case 57 : {
                                        showWaitDialog(Strings.get(238));
                                        int country;
                                        if (countryChoice != null && !countryChoice.equals(Strings.get(218))) {
                                            country = Integer.parseInt(countryChoice);
                                        } else {
                                            country = -1;
                                        }
                                        this.chatSession.addContact(null, null, loginName, null, null, null, null, null, country,
                                                publicProfile, null);
                                        break formAction;
                                    }
                                    default :
                                        break formAction;
                                }
                            }
                            // Only a rejected submit reaches this line.
                            modalStack.addElement(errors);
                            break;
                        }
                        // Reached only for label 145, whose information requests are sent after
                        // the switch.
                        if (currentScreen != 17) {
                            if (currentScreen == 30) {
                                showWaitDialog(Strings.get(264));
                                this.chatSession.requestInfo(5);
                            }
                            break;
                        }
                        showWaitDialog(Strings.get(264));
                        this.chatSession.requestInfo(4);
                        break;
                    }
                    // Screen 43 moves on by the selected label: connection settings go to screen
                    // 15, 248 checks for an update, and 56 fetches the language list.
                    case 43 :
                        if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(183))) {
                            currentScreen = 15;
                        } else if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(248))) {
                            showProgressDialog(1, Strings.get(264));
                            this.chatSession.startRegistration();
                        } else if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(56))) {
                            showWaitDialog(Strings.get(264));
                            this.chatSession.fetchLanguageList("http://www.messenger.example/sites/resources/language/l");
                        }
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    // Screen 47 with the downloader still in state 0 captures first, so a second
                    // OK is needed to send. The photo data then comes from the camera handler on
                    // screen 45 and from the downloader otherwise.
                    case 45 :
                    case 47 :
                        // send a captured or downloaded photo
                        if (currentScreen == 47 && filePicker.state == 0) {
                            filePicker.openSelected();
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        // Mode -1 sends the photo into the current chat as a type 2 message after
                        // adding a placeholder line to the history. A chat with no contact id and
                        // no chat id sends to the contact name.
                        if (inputMode == -1) {
                            synchronized (chatStore) {
                                MenuItem chat = chatStore.getChat(chatStore.currentIndex);
                                chat.markRead();
                                chat.addMessage(0, userPrefs.getString((short) 1), Strings.get(282), null, (short) 1, -1, -1, null);
                                if (chat.getContactId() == -1) {
                                    if (chat.chatId == null) {
                                        if (chat.getContactId() == -1 && chat.chatId == null) {
                                            this.chatSession.sendMessage((short) chat.getImType(), chat.getContactName(),
                                                    chat.getContactId(), Strings.get(282),
                                                    currentScreen != 45 ? filePicker.data : cameraCapture.data, (short) 2, -1);
                                        }
                                    } else {
                                        this.chatSession.sendChatMessage((short) chat.getImType(), chat.chatId, null,
                                                chat.getChatType(), currentScreen != 45 ? filePicker.data : cameraCapture.data,
                                                (short) 2, -1);
                                    }
                                } else {
                                    this.chatSession.sendMessage((short) chat.getImType(), chat.getContactName(),
                                            chat.getContactId(), Strings.get(282),
                                            currentScreen != 45 ? filePicker.data : cameraCapture.data, (short) 2, -1);
                                }
                            }
                            currentScreen = 6;
                            break;
                        }
                        // Mode 26 uploads for the dialog. The kind is read from the dialog's
                        // action, mapping 3 to 1 and defaulting to 1 without a dialog, and the app
                        // waits on screen 48.
                        if (inputMode == 26) {
                            short photoKind = 1;
                            if (dialog != null) {
                                String[] action = dialog.getAction();
                                if (action == null) {
                                    return;
                                }
                                // `Short.parseShort` throws on an action that is not a number;
                                // nothing here catches it.
                                photoKind = Short.parseShort(action[0]);
                                if (photoKind == 3) {
                                    photoKind = 1;
                                }
                            }
                            showWaitDialog(Strings.get(238));
                            this.chatSession.uploadPhoto((short) 1, currentScreen != 45 ? filePicker.data : cameraCapture.data,
                                    photoKind, (byte) 0);
                            currentScreen = 48;
                            inputMode = -1;
                            return;
                        }
                        // Mode 55 uploads the photo as the display picture, then returns to the
                        // contact list screen.
                        if (inputMode == 55) {
                            showWaitDialog(Strings.get(238));
                            this.chatSession.uploadPhoto((short) 1, currentScreen == 45 ? cameraCapture.data : filePicker.data,
                                    (short) -1, (byte) 1);
                            currentScreen = 10;
                            inputMode = -1;
                            return;
                        }
                        return;
                    // The dialog's action decides what OK does. Part 0 is a code and part 1 its
                    // argument.
                    case 48 :
                        dialogAction = dialog.getAction();
                        clearScreenStack();
                        if (dialogAction != null) {
                            // Action "2" carries an uploaded photo's reference. It is sent into
                            // the chat recorded when the photo was chosen, which is found by
                            // `chatStore.find`, and then the dialog closes. If that chat is gone,
                            // nothing is sent.
                            if (dialogAction[0].equals("2")) {
                                if (inputMode != 55) {
                                    synchronized (chatStore) {
                                        int chatIndex = chatStore.find(photoChatType, photoRecipient);
                                        if (chatIndex == -1) {
                                            return;
                                        }
                                        MenuItem chat = chatStore.getChat(chatIndex);
                                        chat.addMessage(0, userPrefs.getString((short) 1), Strings.get(282), null, (short) 1,
                                                -1, -1, null);
                                        if (chat.getContactId() == -1) {
                                            if (chat.chatId == null) {
                                                if (chat.getContactId() == -1 && chat.chatId == null) {
                                                    this.chatSession.sendMessage((short) chat.getImType(), chat.getContactName(),
                                                            chat.getContactId(), dialogAction[1], null, (short) 5, chat.style);
                                                }
                                            } else {
                                                this.chatSession.sendChatMessage((short) chat.getImType(), chat.chatId,
                                                        dialogAction[1], chat.getChatType(), null, (short) 5, chat.style);
                                            }
                                        } else {
                                            this.chatSession.sendMessage((short) chat.getImType(), chat.getContactName(),
                                                    chat.getContactId(), dialogAction[1], null, (short) 5, chat.style);
                                        }
                                    }
                                    chatStore.close(chatStore.indexOfPage(dialog));
                                } else {
                                    // In mode 55 the reference becomes the new display picture.
                                    // The old value (user key 3) is passed along, the cached image
                                    // is dropped so it reloads, and the new value is saved.
                                    chatStore.close(chatStore.indexOfPage(dialog));
                                    chatStore.show(chatStore.indexOf(1));
                                    this.chatSession.setDisplayPicture(dialogAction[1], userPrefs.getString((short) 3));
                                    displayPictureImage = null;
                                    userPrefs.put(new MenuItem((short) 3, dialogAction[1]));
                                    saveUserPrefs();
                                    inputMode = -1;
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                            } else if (!dialogAction[0].equals("0") && !dialogAction[0].equals("1")) {
                                // Action "4" asks first, in mode 32. Yes then opens
                                // `dialogAction[1]` externally and no hands it to the platform.
                                if (dialogAction[0].equals("4")) {
                                    inputMode = 32;
                                    showModalMessage(Strings.get(122), 32, Strings.get(81), currentScreen, 5, -1);
                                } else {
                                    menuStack.addElement(buildPhotoSourceMenu(26));
                                }
                            } else if (dialogAction[1].startsWith("mig33:")) {
                                // Links with the app's own scheme prefix go to `handleCommandUrl`, not
                                // the browser.
                                dialogAction[1] = dialogAction[1].substring(dialogAction[1].indexOf("mig33:"), dialogAction[1].length());
                                handleCommandUrl(dialogAction[1], dialog);
                            } else {
                                // Other links open with part 2 passed as the second argument, so
                                // these actions must have three parts.
                                openUrl(dialogAction[1], dialogAction[2], true, true, dialog);
                            }
                        }
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    // Screen 49 moves on to screen 54.
                    case 49 :
                        currentScreen = 54;
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    default :
                        return;
                }
                requestRepaint(Integer.MAX_VALUE);
                return;
            }

            // A popup with no selected entry is an alert or prompt, and `inputMode` tells what it
            // confirms.
            if (popup.selection == -1) {
                switch (inputMode) {
                    case 12 :
                        popModal();
                        currentScreen = 15;
                        break;
                    // Confirming mode 14 drops the pending invite text, resets to mode 0, runs
                    // back handling 3 and deactivates the type 2 chat.
                    case 14 :
                        serverNotice = null;
                        versionNoticeShown = false;
                        popModal();
                        inputMode = 0;
                        continueAfterLogin(3);
                        chatStore.setHasNew(chatStore.indexOf(2), false);
                        break;
                    // Mode 15 sends the number typed in the input box as request 205; a blank box
                    // leaves everything as it is.
                    case 15 :
                        if (hasText(inputBox)) {
                            closeProgressDialog();
                            showWaitDialog(Strings.get(260));
                            this.chatSession.sendRequest((short) 205, inputBox.getString());
                            return;
                        }
                        return;
                    // Mode 18 either spends the one-shot `skipNextBackHandling`, landing on screen 10, or runs
                    // back handling 1.
                    case 18 :
                        if (skipNextBackHandling) {
                            skipNextBackHandling = false;
                            currentScreen = 10;
                        } else {
                            continueAfterLogin(1);
                        }
                        popModal();
                        break;
                    case 20 :
                        popModal();
                        continueAfterLogin(1);
                        break;
                    // Mode 21 deletes `selectedContact`: its chat is closed first, only when found
                    // at an index above 0, and then request 406 is sent.
                    case 21 : {
                        popModal();
                        showWaitDialog(Strings.get(238));
                        clearScreenStack();
                        int chatIndex = chatStore.indexOf(selectedContact.username);
                        if (chatIndex > 0) {
                            chatStore.close(chatIndex);
                        }
                        this.chatSession.sendContactRequest((short) 406, selectedContact.id);
                        return;
                    }
                    case 22 :
                        popModal();
                        showWaitDialog(Strings.get(238));
                        clearScreenStack();
                        this.chatSession.sendContactRequest((short) 409, selectedGroup.groupId);
                        return;
                    case 23 :
                        popModal();
                        clearScreenStack();
                        currentScreen = 41;
                        break;
                    // Dials the number kept in `inputText`.
                    case 28 :
                        popModal();
                        dialNumber(inputText);
                        break;
                    // Submits `inputText` and `pendingRecipient` with arguments 0 and 1.
                    case 29 :
                        popModal();
                        showWaitDialog(Strings.get(261));
                        this.chatSession.requestCall(inputText, pendingRecipient, 0, 1);
                        break;
                    // Mode 30 blanks the two stored keys belonging to the chosen IM account and
                    // submits. Ids 85, 86, 88, 87 and 89 use the key pairs 15/16, 18/19, 21/22,
                    // 24/25 and 27/28.
                    case 30 :
                        popModal();
                        clearScreenStack();
                        imLoginStep = 3;
                        if (imSettingsPacket == null) {
                            imSettingsPacket = new SettingsStore((short) 906);
                        }
                        if (imAccountId == 85) {
                            showWaitDialog(Strings.get(257));
                            imSettingsPacket.put(new MenuItem((short) 15, ""));
                            imSettingsPacket.put(new MenuItem((short) 16, ""));
                        } else if (imAccountId == 86) {
                            showWaitDialog(Strings.get(258));
                            imSettingsPacket.put(new MenuItem((short) 18, ""));
                            imSettingsPacket.put(new MenuItem((short) 19, ""));
                        } else if (imAccountId == 88) {
                            showWaitDialog(Strings.get(253));
                            imSettingsPacket.put(new MenuItem((short) 21, ""));
                            imSettingsPacket.put(new MenuItem((short) 22, ""));
                        } else if (imAccountId == 87) {
                            showWaitDialog(Strings.get(254));
                            imSettingsPacket.put(new MenuItem((short) 24, ""));
                            imSettingsPacket.put(new MenuItem((short) 25, ""));
                        } else if (imAccountId == 89) {
                            showWaitDialog(Strings.get(365));
                            imSettingsPacket.put(new MenuItem((short) 27, ""));
                            imSettingsPacket.put(new MenuItem((short) 28, ""));
                        }
                        this.chatSession.submitImSettings((byte) 1);
                        break;
                    case 43 :
                        popModal();
                        if (pendingInvitations.size() > 0) {
                            pendingInvitations.removeElementAt(0);
                        }
                        break;
                    // Mode 61 records the confirmation, clears the screen, shows progress, and
                    // wakes the thread waiting on this canvas.
                    case 61 :
                        resetPending = true;
                        clearScreenStack();
                        popModal();
                        showWaitDialog(Strings.get(238));
                        // wake the waiting worker
                        synchronized (this) {
                            try {
                                notify();
                            } catch (Exception e) {
                            }
                        }
                        break;
                    default :
                        popModal();
                        break;
                }
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            // A popup with a selection is acted on only for 107, raised by the add-contact prompt,
            // which requests the current chat's user as a contact.
            switch (popup.selection) {
                case 107 :
                    this.chatSession.blockUser(chatStore.getChat(chatStore.currentIndex).getUserName(), true);
                    popModal();
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                default :
                    break;
            }
            return;
        }

        // Edit defaults to mode 50. On the form screens it toggles checkboxes or opens a text box
        // for the selected field.
        if (command == editFieldCommand) {
            inputMode = 50;
            switch (currentScreen) {
                case 1 :
                case 9 :
                case 13 :
                case 15 :
                case 23 :
                case 30 :
                case 52 :
                case 53 :
                case 57 : {
                    // Fields of types other than 0, 1, 16 and 9 get no text box. Checkboxes (type
                    // 6) toggle, and other types do nothing.
                    if (this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) != 0
                            && this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) != 1
                            && this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) != 16
                            && this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) != 9) {
                        if (this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) == 6) {
                            if (currentScreen == 13) {
                                // the two connection choices exclude each other
                                if (this.currentForm.getSelectedIndex() == 6) {
                                    // On screen 13, fields 6 and 7 behave as one radio pair:
                                    // checking either unchecks the other.
                                    this.currentForm.setChecked(6, true);
                                    this.currentForm.setChecked(7, false);
                                } else if (this.currentForm.getSelectedIndex() == 7) {
                                    this.currentForm.setChecked(7, true);
                                    this.currentForm.setChecked(6, false);
                                }
                            } else {
                                AlertBox formBox = this.currentForm;
                                int index = this.currentForm.getSelectedIndex();
                                formBox.setChecked(index, !this.currentForm.isChecked(this.currentForm.getSelectedIndex()));
                            }
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        break;
                    }
                    // The username (197) on the contact form cannot be edited.
                    if (currentScreen == 9 && this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) == 0
                            && this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(197))) {
                        break;
                    }
                    // The port on screen 13 is edited with the numeric constraint 2, keeping mode
                    // 50.
                    if (currentScreen == 13 && this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) == 0
                            && this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(233))) {
                        String title = this.currentForm.getLabel(this.currentForm.getSelectedIndex());
                        String value;
                        if (this.currentForm.getValue(this.currentForm.getSelectedIndex()) != null) {
                            value = this.currentForm.getValue(this.currentForm.getSelectedIndex());
                        } else {
                            value = "";
                        }
                        showInput(title, value, 320, TextField.NUMERIC, inputMode);
                        return;
                    }
                    // The contact form uses mode 11 and the login form mode 9. Both are written
                    // back to the field like mode 50.
                    if (currentScreen == 9) {
                        inputMode = 11;
                    } else if (currentScreen == 15) {
                        inputMode = 9;
                    }
                    String title = this.currentForm.getLabel(this.currentForm.getSelectedIndex());
                    String value;
                    if (this.currentForm.getValue(this.currentForm.getSelectedIndex()) != null) {
                        value = this.currentForm.getValue(this.currentForm.getSelectedIndex());
                    } else {
                        value = "";
                    }
                    // A mobile field gets constraint 3 (MIDP PHONENUMBER). The password gets 65536
                    // (PASSWORD) everywhere except screen 30, where it is shown as typed.
                    int constraints;
                    if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(199))) {
                        constraints = 3;
                    } else if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(227))
                            && currentScreen != 30) {
                        constraints = 65536;
                    } else {
                        constraints = 0;
                    }
                    showInput(title, value, 320, constraints, inputMode);
                    return;
                }
                // On screen 17, a type 3 field opens a choice menu and a checkbox toggles.
                case 17 :
                    if (this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) != 3) {
                        if (this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) == 6) {
                            MenuItem field = (MenuItem) this.currentForm.fields.elementAt(this.currentForm.getSelectedIndex());
                            AlertBox formBox = this.currentForm;
                            int index = this.currentForm.getSelectedIndex();
                            formBox.setChecked(index, !field.checked);
                        }
                    } else {
                        menuStack.addElement(buildNumberSourceMenu());
                    }
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                // Other screens use mode 27 with unrestricted text. Screen 40 asks for a phone
                // number in mode 15, and screen 14 does the same in mode 24.
                default : {
                    inputMode = 27;
                    int constraints = 0;
                    if (currentScreen == 23) {
                        if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(199))) {
                            constraints = 3;
                        }
                    } else if (currentScreen == 52) {
                        if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(199))) {
                            constraints = 3;
                        }
                    } else if (currentScreen == 17) {
                        if (this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) == 6) {
                            AlertBox formBox = this.currentForm;
                            int index = this.currentForm.getSelectedIndex();
                            formBox.setChecked(index, !this.currentForm.isChecked(this.currentForm.getSelectedIndex()));
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        inputMode = 6;
                        constraints = 0;
                    } else if (currentScreen == 40) {
                        constraints = 3;
                        inputMode = 15;
                    } else if (currentScreen == 14) {
                        constraints = 3;
                        inputMode = 24;
                    }
                    String title = this.currentForm.getLabel(this.currentForm.getSelectedIndex());
                    String value;
                    if (this.currentForm.getValue(this.currentForm.getSelectedIndex()) != null) {
                        value = this.currentForm.getValue(this.currentForm.getSelectedIndex());
                    } else {
                        value = "";
                    }
                    showInput(title, value, 320, constraints, inputMode);
                    return;
                }
            }
            return;
        }

        // On screens 15 and 49 logout quits immediately. Elsewhere the session is asked to log out
        // (command 300) in mode 68.
        if (command == logoutCommand) {
            if (currentScreen != 15 && currentScreen != 49) {
                inputMode = 68;
                showWaitDialog(Strings.get(182));
                this.chatSession.sendCommand((short) 300);
                return;
            }
            midlet.quit();
            return;
        }
    }

    /*
     * Turns key presses and held keys into actions on whatever the canvas currently shows, and holds
     * the static state the rest of the class shares. __keyPressed first maps the key to a game action,
     * then gives priority in a fixed order: an open waitDialog takes direction and fire keys, then
     * the top modal, then the top screen on menuStack, and only then the screen chosen by
     * currentScreen. Many branches end by calling commandAction with one of the stored Command
     * objects, so keys and menu commands share one path. __keyRepeated decides which held keys repeat
     * and sends those to __keyPressed. Two static routines set and clear the shared statics.
     */

    /**
     * Registers the class with MultiME first, then sets the statics whose starting value is not
     * the zero, false or null default.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("com.quavovia.Roshan.h");
        mobileVerified = true;
        iconSize = 12;
        doubleRowHeight = 25;
        serverNoticeMode = 1;
        inputText = "";
        pendingRecipient = "";
    }

    /***************************************************************************
    * @method    __keyPressed
    * @param     key key that was pressed
    *
    * Handle any key events for the active form (local or modal)
    **************************************************************************/
    public void __keyPressed(int key)
    {
        // A device may map a digit key to one of the five actions handled below; such a key then
        // acts as that action and never reaches the default branch, so the digit shortcuts there
        // only see keys with no such mapping.
        int action = getGameAction(key);

        MenuItem screen    = getTopScreen();
        MenuItem modal     = getTopModal();
        // Looked up once up front from the current tab index; the screen 48 branches of up, down,
        // fire and the digit keys all act on this dialog.
        PageView dialog = chatStore.getDialog(chatStore.currentIndex);

        switch (action)
        {
        case UP:
            // An open dialog takes no navigation, so up does nothing while it is shown.
            if (waitDialog != null)
            {
                break;
            }
            // A modal scrolls instead of anything below it, and requestRepaint(8) is asked for
            // only when scrollUp reports that it moved.
            if (modal != null)
            {
                if (modal.scrollUp())
                {
                    requestRepaint(8);
                }
                break;
            }
            // With no modal, the top stacked screen moves its focus and always asks for
            // requestRepaint(4), whether or not the focus changed.
            if (screen != null)
            {
                screen.focusPrevious();
                requestRepaint(4);
                break;
            }
            // Only when nothing is stacked does currentScreen pick the target. Most targets return
            // whether they moved and no repaint is asked for when they return false.
            switch (currentScreen)
            {
            case 6:
                if (chatStore.getChat(chatStore.currentIndex).lineUp())
                {
                    requestRepaint(2);
                }
                break;

            case 7:
                if (emoticonPalette.moveUp())
                {
                    requestRepaint(2);
                }
                break;

            case 10:
                this.contactList.moveUp();
                requestRepaint(2);
                break;

            // Three screen ids share textScreen as the list that moves.
            case 18:
            case 36:
            case 49:
                textScreen.moveUp();
                requestRepaint(Integer.MAX_VALUE);
                break;

            case 47:
                filePicker.moveUp();
                requestRepaint(Integer.MAX_VALUE);
                break;

            case 48:
                dialog.scrollUp();
                requestRepaint(2);
                break;

            case 50:
                if (alertManager.moveUp())
                {
                    requestRepaint(2);
                }
                break;

            case 55:
                if (roomDirectory.selectPrevious())
                {
                    requestRepaint(2);
                }
                break;

            case 59:
                if (stylePicker.moveUp())
                {
                    requestRepaint(2);
                }
                break;

            // Any other screen id is handled through currentForm, so currentForm must be set
            // whenever such a screen is current.
            default:
                currentForm.selectPrevious();
                requestRepaint(Integer.MAX_VALUE);
            }
            break;

        case LEFT:
            // Horizontal keys are ignored while a dialog or any modal is open, whether or not that
            // modal could move sideways.
            if (waitDialog != null || !modalStack.isEmpty())
            {
                break;
            }
            if (!menuStack.isEmpty())
            {
                // Left pops only when at least two screens are stacked, so the bottom one cannot
                // be removed with this key; with exactly one stacked screen, nothing happens.
                if (menuStack.size() > 1)
                {
                    popScreen();
                    requestRepaint(Integer.MAX_VALUE);
                }
                break;
            }
            // With a single dialog there is no other tab; because this check comes before the
            // switch, screens 7, 47 and 59 also skip their horizontal moves in that case.
            if (chatStore.tabs.size() == 1)
            {
                break;
            }
            switch (currentScreen)
            {
            case 6:
            case 10:
            case 48:
            case 50:
            case 55:
                // moveTab gets 1 for left here and 2 for right in the right branch.
                chatStore.moveTab(1);
                break;

            case 7:
                if (emoticonPalette.moveLeft())
                {
                    requestRepaint(2);
                }
                break;

            case 47:
                if (filePicker.moveLeft())
                {
                    requestRepaint(Integer.MAX_VALUE);
                }
                break;

            case 59:
                if (stylePicker.moveLeft())
                {
                    requestRepaint(2);
                }
                break;

            default:
                break;
            }
            break;

        case RIGHT:
            if (waitDialog != null || !modalStack.isEmpty())
            {
                break;
            }
            if (!menuStack.isEmpty())
            {
                // Right on a stacked screen runs the back command, but only when that screen
                // reports closesOnRight; right never pushes a new screen here.
                if (screen != null && screen.closesOnRight())
                {
                    commandAction(cancelCommand, this);
                }
                break;
            }
            if (chatStore.tabs.size() == 1)
            {
                break;
            }
            switch (currentScreen)
            {
            case 6:
            case 10:
            case 48:
            case 50:
            case 55:
                chatStore.moveTab(2);
                break;

            case 7:
                if (emoticonPalette.moveRight())
                {
                    requestRepaint(2);
                }
                break;

            case 17:
                // On screen 17 right pushes the account menu as a new stacked screen, but only
                // when the selected currentForm item has type 3.
                if (currentForm.getFieldType(currentForm.getSelectedIndex()) == 3)
                {
                    menuStack.addElement(buildNumberSourceMenu());
                    requestRepaint(Integer.MAX_VALUE);
                }
                break;

            case 47:
                if (filePicker.moveRight())
                {
                    requestRepaint(Integer.MAX_VALUE);
                }
                break;

            case 59:
                if (stylePicker.moveRight())
                {
                    requestRepaint(2);
                }
                break;

            default:
                break;
            }
            break;

        // Follows the up branch with the same order of checks, calling the matching down methods.
        case DOWN:
            if (waitDialog != null)
            {
                break;
            }
            if (modal != null)
            {
                if (modal.scrollDown())
                {
                    requestRepaint(8);
                }
                break;
            }
            if (screen != null)
            {
                screen.focusNext();
                requestRepaint(4);
                break;
            }
            switch (currentScreen)
            {
            case 6:
                if (chatStore.getChat(chatStore.currentIndex).lineDown())
                {
                    requestRepaint(2);
                }
                break;

            case 7:
                if (emoticonPalette.moveDown())
                {
                    requestRepaint(2);
                }
                break;

            case 10:
                // Passes false to moveDown, where __keyRepeated passes true; this branch itself
                // asks for no repaint.
                this.contactList.moveDown(false);
                break;

            case 18:
            case 36:
            case 49:
                textScreen.moveDown();
                requestRepaint(Integer.MAX_VALUE);
                break;

            case 47:
                filePicker.moveDown();
                requestRepaint(Integer.MAX_VALUE);
                break;

            case 48:
                dialog.scrollDown();
                requestRepaint(2);
                break;

            case 50:
                if (alertManager.moveDown())
                {
                    requestRepaint(2);
                }
                break;

            case 55:
                // Passes false to selectNext; held keys use selectNext(true) through
                // __keyRepeated.
                if (roomDirectory.selectNext(false))
                {
                    requestRepaint(2);
                }
                break;

            case 59:
                if (stylePicker.moveDown())
                {
                    requestRepaint(2);
                }
                break;

            default:
                currentForm.selectNext();
                requestRepaint(Integer.MAX_VALUE);
            }
            break;

        case FIRE:
            if (waitDialog != null)
            {
                break;
            }
            // With any stacked screen or modal, fire always means the select command, and is
            // skipped when that command is null.
            if (!modalStack.isEmpty() || !menuStack.isEmpty())
            {
                if (fireCommand != null)
                {
                    commandAction(fireCommand, this);
                }
                break;
            }
            if (currentScreen == 10)
            {
                // On screen 10 the type of the selected entry picks the action; types other than
                // 0, 1, 6, 7 and 8 do nothing.
                ContactEntry entry = this.contactList.getContact(this.contactList.getSelectedIndex());
                if (entry.type == 6)
                {
                    // Types 6, 7 and 8 act only while ChatSession.online is set; types 0
                    // and 1 also work without a connection.
                    if (ChatSession.online)
                    {
                        openUrl(mailUrl, null, true, true, null);
                    }
                }
                else if (entry.type == 1)
                {
                    // Type 1 pushes a contact menu built for this entry onto menuStack.
                    menuStack.addElement(buildContactOptionsMenu(entry, true, false));
                    requestRepaint(Integer.MAX_VALUE);
                }
                else if (entry.type == 0)
                {
                    // toggle the selected group open or closed
                    this.contactList.setExpanded(!entry.expanded, this.contactList.getSelectedIndex());
                    requestRepaint(Integer.MAX_VALUE);
                }
                else if (entry.type == 8)
                {
                    if (ChatSession.online)
                    {
                        showStatusMessageInput();
                    }
                }
                else if (entry.type == 7 && ChatSession.online)
                {
                    // Type 7 opens the link of the selected entry itself, where type 6 always
                    // opens mailUrl.
                    openUrl(this.contactList.getContact(this.contactList.getSelectedIndex()).link, null, true, true, null);
                }
            }
            else if (currentScreen == 48)
            {
                // With an element focused the page menu opens and its first entry, the element's
                // action, is selected; in selection mode select keeps the pick.
                if (!dialog.nothingFocused)
                {
                    commandAction(optionsCommand, this);
                }
                commandAction(chooseCommand, this);
            }
            else if (currentScreen == 6)
            {
                // While connected, chat types 4 and 5 with an inactive screen answer with accept
                // for 4 and reject for 5, and an active screen of any type is viewed. For example
                // type 4 inactive sends backCommand, type 5 active sends writeCommand. Without a
                // connection every type is closed and then left with back.
                switch (chatStore.getType(chatStore.currentIndex))
                {
                case 4:
                case 5:
                    if (ChatSession.online)
                    {
                        if (!chatStore.getChat(chatStore.currentIndex).pending)
                        {
                            if (chatStore.getType(chatStore.currentIndex) == 4)
                            {
                                commandAction(backCommand, this);
                            }
                            else
                            {
                                commandAction(joinRoomCommand, this);
                            }
                        }
                        else
                        {
                            commandAction(writeCommand, this);
                        }
                    }
                    else
                    {
                        commandAction(optionsCommand, this);
                        commandAction(cancelCommand, this);
                    }
                    break;

                default:
                    if (!ChatSession.online)
                    {
                        commandAction(optionsCommand, this);
                        commandAction(cancelCommand, this);
                    }
                    else
                    {
                        commandAction(writeCommand, this);
                    }
                }
            }
            else if (currentScreen == 55)
            {
                if (ChatSession.online)
                {
                    handleRoomListSelection();
                }
            }
            else if (currentScreen == 50)
            {
                // A negative selected means nothing is chosen and fire is ignored; otherwise the
                // alerts menu opens and its first entry (open the alert) is selected.
                if (alertManager.selected >= 0)
                {
                    commandAction(fireCommand, this);
                    commandAction(chooseCommand, this);
                }
            }
            else if (display.getCurrent() != messageBox)
            {
                if (fireCommand != null)
                {
                    commandAction(fireCommand, this);
                }
            }
            else if (inputMode == 7)
            {
                commandAction(sendMessageCommand, this);
            }
            break;

        default:
            // Keys without a handled game action, mostly digits, star and pound. With nothing
            // stacked they act per screen; with only menuStack in use they page its top screen;
            // with a modal open they do nothing.
            if (menuStack.isEmpty() && modalStack.isEmpty())
            {
                // Pound opens the current page as a stacked screen when nothing covers the canvas,
                // except on screens 7 and 59. An empty page is not pushed, and pound ends here
                // either way.
                if (key == KEY_POUND && screen == null && modal == null && waitDialog == null
                        && currentScreen != 7 && currentScreen != 59)
                {
                    if (getTopScreen() == null && getTopModal() == null
                            && buildTabsMenu().getItemCount() != 0)
                    {
                        menuStack.addElement(buildTabsMenu());
                        requestRepaint(Integer.MAX_VALUE);
                    }
                    break;
                }

                // On screen 10 the digits 1, 3, 7 and 9 go to contactList, which does its own
                // repainting if any.
                if (currentScreen == 10)
                {
                    if (key == KEY_NUM3)
                    {
                        this.contactList.handleKey3();
                    }
                    else if (key == KEY_NUM9)
                    {
                        this.contactList.handleKey9();
                    }
                    else if (key == KEY_NUM1)
                    {
                        this.contactList.handleKey1();
                    }
                    else if (key == KEY_NUM7)
                    {
                        this.contactList.handleKey7();
                    }
                }
                else if (currentScreen == 48)
                {
                    if (key == KEY_NUM9)
                    {
                        dialog.pageDown();
                    }
                    else if (key == KEY_NUM3)
                    {
                        dialog.pageUp();
                    }
                }
                else if (currentScreen == 7 || currentScreen == 59)
                {
                    // Screens 7 and 59 both use emoticonPalette here: 9 scrolls to the end and 3 to the
                    // start, repainting only when the call reports a change.
                    if (key == KEY_NUM9)
                    {
                        if (emoticonPalette.scrollToEnd())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    }
                    else if (key == KEY_NUM3 && emoticonPalette.scrollToStart())
                    {
                        requestRepaint(Integer.MAX_VALUE);
                    }
                }
                else if (currentScreen == 50)
                {
                    if (key == KEY_NUM9)
                    {
                        alertManager.handleKey9();
                    }
                    else if (key == KEY_NUM3)
                    {
                        alertManager.handleKey3();
                    }
                    else if (key == KEY_NUM1)
                    {
                        alertManager.handleKey1();
                    }
                    else if (key == KEY_NUM7)
                    {
                        alertManager.handleKey7();
                    }
                }
                else if (currentScreen == 6)
                {
                    // The chat screen of the current tab handles 1, 3, 7 and 9 and returns whether
                    // a repaint is needed.
                    MenuItem item = chatStore.getChat(chatStore.currentIndex);
                    if (key == KEY_NUM9)
                    {
                        if (item.handleKey9())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    }
                    else if (key == KEY_NUM3)
                    {
                        if (item.handleKey3())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    }
                    else if (key == KEY_NUM1)
                    {
                        if (item.handleKey1())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    }
                    else if (key == KEY_NUM7)
                    {
                        if (item.handleKey7())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    }
                    else if (key == KEY_STAR && menuStack.size() == 0 && modalStack.size() == 0
                            && waitDialog == null)
                    {
                        // Star sends a request for the open chat based on its type: type 3 sends
                        // 707 with chatId, type 2 calls requestGroupMembers with chatId and the subtype.
                        // Each is skipped while chatSession still waits on its code, 707 for
                        // type 3 or 754 for type 2, so repeated presses do not send again. The
                        // info screen is shown before sending.
                        if (item.getChatType() == 3)
                        {
                            if (!chatSession.hasPending((short) 707))
                            {
                                showWaitDialog(Strings.get(176));
                                chatSession.sendRequest((short) 707, item.chatId);
                            }
                        }
                        else if (item.getChatType() == 2 && !chatSession.hasPending((short) 754))
                        {
                            showWaitDialog(Strings.get(264));
                            chatSession.requestGroupMembers(item.chatId, (byte) item.getImType());
                        }
                    }
                }
                else if (currentScreen == 55)
                {
                    // 1 and 7 repaint with 2 when the jump moved, and the full repaint below then
                    // runs for every key that reaches this screen's branch.
                    if (key == KEY_NUM3)
                    {
                        roomDirectory.pageUp();
                    }
                    else if (key == KEY_NUM9)
                    {
                        roomDirectory.pageDown();
                    }
                    else if (key == KEY_NUM1)
                    {
                        if (roomDirectory.jumpToFirst())
                        {
                            requestRepaint(2);
                        }
                    }
                    else if (key == KEY_NUM7)
                    {
                        if (roomDirectory.jumpToLast())
                        {
                            requestRepaint(2);
                        }
                    }
                    requestRepaint(Integer.MAX_VALUE);
                }
            }
            else if (modalStack.isEmpty())
            {
                // Only menuStack is in use here and the result is used without a null check, so
                // getTopScreen must return a screen whenever menuStack is non-empty. Pound on a
                // screen whose type is 47 empties the whole stack.
                MenuItem top = getTopScreen();
                if (key == KEY_NUM9)
                {
                    top.pageForward();
                    requestRepaint(Integer.MAX_VALUE);
                }
                else if (key == KEY_NUM3)
                {
                    top.pageBack();
                    requestRepaint(Integer.MAX_VALUE);
                }
                else if (key == KEY_POUND && top.type == 47)
                {
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                }
            }
            break;
        }
    }

    /**
     * Decides which held keys repeat, then reuses __keyPressed for them so a repeat moves exactly
     * like a press.
     */
    public void __keyRepeated(int key)
    {
        int action = getGameAction(key);
        MenuItem screen    = getTopScreen();
        MenuItem modal     = getTopModal();

        // Only the four directions can repeat; fire, digits, star and pound fail the tests below
        // and return early.
        if (action != UP && action != DOWN)
        {
            // left and right only repeat on the chat screens
            if (action != RIGHT && action != LEFT || waitDialog != null || modal != null || screen != null)
            {
                return;
            }
            if (currentScreen != 7 && currentScreen != 59)
            {
                return;
            }
        }
        else
        {
            // Held up and down are dropped while a dialog is open; with a modal they go straight
            // to __keyPressed without any edge check.
            if (waitDialog != null)
            {
                return;
            }
            if (modal == null)
            {
                if (screen == null)
                {
                    switch (currentScreen)
                    {
                    case 10:
                        // On screen 10 up repeats only while the selection is past the first
                        // entry, so at index 0 it stops. Down calls moveDown(true) directly
                        // instead of going through __keyPressed.
                        if (action == UP)
                        {
                            if (contactList.getSelectedIndex() != 0)
                            {
                                __keyPressed(key);
                            }
                            return;
                        }
                        if (action == DOWN)
                        {
                            contactList.moveDown(true);
                        }
                        return;

                    case 48:
                        // Screen 48 repeats both directions without any limit.
                        __keyPressed(key);
                        return;

                    case 55:
                        if (action != UP)
                        {
                            // On screen 55 down advances with selectNext(true) only while
                            // getRowsBelow is not zero, and up stops at index 0.
                            if (action == DOWN && roomDirectory.getRowsBelow() != 0
                                    && roomDirectory.selectNext(true))
                            {
                                requestRepaint(2);
                            }
                            return;
                        }
                        if (roomDirectory.getSelectedIndex() != 0)
                        {
                            __keyPressed(key);
                        }
                        return;

                    default:
                        __keyPressed(key);
                        return;
                    }
                }
                // stop repeating at the first and the last item
                if (action == UP && screen.cursor == 0
                        || action == DOWN && screen.cursor == screen.items.size() - 1)
                {
                    return;
                }
            }
        }
        // Reached for left and right on screens 7 and 59, for up and down under a modal, and for a
        // stacked screen whose selection is not at an edge.
        __keyPressed(key);
    }

    /**
     * Released keys are passed to MultiME.globalKeyReleased together with this canvas;
     * __keyReleased below does nothing.
     */
    public void keyReleased(int key)
    {
        MultiME.globalKeyReleased(this, key);
    }

    public void __keyReleased(int key) { }

    /**
     * Puts every static field back to its zero, false or null default, including the ones
     * staticClinitSuperClone sets. Until that routine runs again, mobileVerified is false,
     * iconSize, doubleRowHeight and serverNoticeMode are zero, and inputText and pendingRecipient are null.
     * Instance fields are left unchanged.
     */
    public static void staticSuperCleaningRoutine()
    {
        busy = false;
        redrawFlags = 0;
        tickCount = 0;
        dialogAction = null;
        settings = null;
        pendingResourceName = null;
        calleeNumber = null;
        callerNumber = null;
        contactMobiles = null;
        serverNotice = null;
        im6SignedIn = false;
        contentHeight = 0;
        mailUrl = null;
        boldEllipsisWidth = 0;
        im3Configured = false;
        serverNoticeMode = 0;
        normalFont = null;
        measureGraphics = null;
        imageCache = null;
        displayPictureImage = null;
        defaultConfig = null;
        mobileVerified = false;
        appVersion = null;
        connectionType = 0;
        boldFont = null;
        ownMessageTokens = null;
        logoImage = null;
        screenWidth = 0;
        serverConfig = null;
        im2SignedIn = false;
        largeFont = null;
        languagePack = null;
        mobileNumber = null;
        im4SignedIn = false;
        screenHeight = 0;
        platformName = null;
        userPrefs = null;
        im3SignedIn = false;
        tabBarHeight = 0;
        inputText = null;
        viewHeight = 0;
        im7SignedIn = false;
        pendingRecipient = null;
        viewWidth = 0;
        im2Configured = false;
        serverNoticeUrl = null;
        ellipsisWidth = 0;
        im4Configured = false;
        linkBaseUrl = null;
        boldCounterWidth = 0;
        im6Configured = false;
        spaceWidth = 0;
        im7Configured = false;
        accountName = null;
        showLoginAfterConnect = false;
        textHeight = 0;
        savedIdText = null;
        lineSpacing = 0;
        savedTimeText = null;
        useSavedCallMode = false;
        iconSize = 0;
        versionNoticeShown = false;
        thumbnailSize = 0;
        animating = false;
        doubleRowHeight = 0;
        idStoreFailed = false;
        previewSizeMode = 0;
        currentScreen = 0;
        serverPort = 0;
        timeout = 0;
        inputMode = 0;
    }

    /**
     * Casts the given Throwable to the type parameter T and throws it. Because T is inferred at
     * the call site, a checked exception can leave a method that does not declare it. The method
     * always throws, so the RuntimeException return type is never produced and only lets a caller
     * write it after throw.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    /**
     * Drops the selected row of the rooms-directory list (`roomDirectory`, tab type 8). Callers
     * (commandAction, select branch): label 123 on a type-8 tab, which the room-options menu
     * (buildRoomOptionsMenu) offers for a group row (actionType 1) whose `muted`
     * (favourite) flag is set, and label 132 in menu type 10, offered for rows that are neither
     * groups nor rooms. A favourite group is un-favoured (the inverse of label 77), any other row
     * is removed, and the favourites are saved as after label 77.
     */
    private void deleteSelected() {
        MenuItem item = roomDirectory.getItem(roomDirectory.getSelectedIndex());
        if (item.actionType == 1) {
            roomDirectory.setFavorite(false, item);
        } else {
            roomDirectory.remove(item);
        }
        saveFavorites();
    }

    /**
     * Called by commandAction (accept command, input mode 67) after the user picked the
     * bundled "en-US" language: languagePack = loadLanguagePack(true) has loaded the pack, userPrefs
     * key 6 is set and saveUserPrefs() has run; the caller then drops the menu stack, the modal
     * and the cached forms so they are rebuilt in the new language.
     * The only canvas state that holds translated text and is not rebuilt by the caller is the
     * set of soft-key Commands (their labels come from Strings.get when reloadCommands()
     * creates them), so this rebuilds them and hands the new ones to the two text boxes, which
     * commandAction compares by identity. The session's language-pack answer comes here too.
     */
    public final void reloadLanguage() {
        messageBox.removeCommand(sendMessageCommand);
        messageBox.removeCommand(cancelCommand);
        messageBox.removeCommand(emoticonsCommand);
        messageBox.removeCommand(insertNameCommand);
        messageBox.removeCommand(styleCommand); // back with the next tab shown (setSendCommandVisible)
        inputBox.removeCommand(okCommand);
        inputBox.removeCommand(cancelCommand);
        reloadCommands();
        messageBox.addCommand(sendMessageCommand);
        messageBox.addCommand(cancelCommand);
        messageBox.addCommand(emoticonsCommand);
        messageBox.addCommand(insertNameCommand);
        inputBox.addCommand(okCommand);
        inputBox.addCommand(cancelCommand);
    }

    /**
     * Called after a row of the rooms-directory list (`roomDirectory`, tab type 8) was marked
     * favourite (label 77: `roomDirectory.setFavorite(true, ...)`) and by deleteSelected. Keeps the
     * favourite groups (their active flag) the way the contact
     * list keeps its favourites, in record store "43", as "room:" + group id; the session stars
     * them again when the directory's groups arrive. Then repaints the list (flag 2, as is done
     * after changing room-list rows elsewhere).
     */
    private void saveFavorites() {
        synchronized (roomDirectory) {
            for (int i = 0; i < roomDirectory.items.size(); i++) {
                MenuItem group = (MenuItem) roomDirectory.items.elementAt(i);
                if (group.actionType == 1) {
                    ContactList.setFavourite("room:" + group.id, group.favourite);
                }
            }
        }
        requestRepaint(2);
    }
}
