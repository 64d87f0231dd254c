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
     * When true, the idle loop flips loaded on a timer instead of waiting: every 750 ms in
     * general, or every third 250 ms tick on screen 6.
     * Static, so it is shared by every instance; within this class it is only ever set to true.
     */
    private static boolean paused;
    /**
     * bit flags telling paint() which parts to redraw; 0x7fffffff redraws everything
     */
    private static int frameCount;
    /** Counts requestRepaint calls, so paint can tell that one came while it ran. */
    private volatile int repaintRequests;
    /**
     * Counts 250 ms ticks on screen 6 while busy. When it reaches 2, loaded flips and the
     * count resets.
     */
    private static int tickCount;
    /**
     * Never assigned anywhere in this class.
     * parts of the last action returned by a chat dialog
     */
    private static String[] labels;
    /**
     * A settings store kept beside the default, session, user and language stores; none of them is
     * read in the command handling below.
     */
    private static SettingsStore settings;
    private static String statusMessage;
    /**
     * The phone number last chosen or typed for the form field at index 1. Submitted as the
     * second-to-last-but-one argument of `submitDetails`.
     */
    private static String pendingText;
    /**
     * The phone number last chosen or typed for any other form field. It is cleared together with
     * `pendingText` each time a form is validated.
     */
    private static String titleText;
    /**
     * Mobile numbers of the full contacts listed when the contact picker is built. The vector is
     * rebuilt from empty on every build.
     */
    private static Vector pendingItems;
    /**
     * Held with `notifying`; both are cleared when an invite-related prompt in input mode 14
     * is confirmed.
     */
    public static String versionText;
    public static boolean soundEnabled;
    public static int canvasWidth;
    /**
     * opened from contact list entries of type 6
     */
    public static String sessionToken;
    public static int canvasHeight;
    public static boolean vibrationEnabled;
    public static byte displayMode;
    public static Font normalFont;
    public static Graphics graphics;
    /**
     * Maps an image URL to the name of the record store that holds its bytes, or to the empty
     * marker that cacheData stores when it has no data; loadCachedImage and cacheData both lock on
     * this object, so it must be non-null before either runs.
     *
     * Filled at startup from store "40" with key/value string pairs. The load holds this table's
     * lock for its whole length.
     * Created empty in the constructor.
     * Maps a cache key to a record-store name; purgeRecordStores drops half of its entries at a
     * time.
     */
    public static Hashtable imageCache;
    public static Image backgroundImage;
    public static SettingsStore defaultConfig;
    public static boolean firstRun;
    public static String deviceModel;
    /**
     * Added to every recent entry as the "CT:<lineHeight>:" prefix.
     */
    public static int lineHeight;
    public static Font boldFont;
    public static String deviceVendor;
    public static Image logoImage;
    public static int paddingX;
    public static SettingsStore serverConfig;
    /**
     * First of the five partner flags, with debugMode, soundEnabled, keyRepeat and scrolling, matched in
     * order to fullScreen, dialogShown, menuOpen, vibrationEnabled and loggedIn. Any partner being
     * set turns the alerts header from label 294 into 295, and the matching partner turns the
     * status action label from 296 into 297.
     */
    public static boolean connected;
    public static Font smallFont;
    public static SettingsStore magicConfig;
    public static String userAgent;
    public static boolean debugMode;
    public static int paddingY;
    public static String platformName;
    /**
     * Settings store for reading and saving settings.
     * Settings read by the builders: string key 1 gives the main list title and string key 6 feeds
     * the history menu. Integer keys 5, 8 and 7 give the three toggles of the account info menu,
     * where a stored 1 picks label 223 and any other value picks 221.
     */
    public static SettingsStore userPrefs;
    public static boolean keyRepeat;
    public static int keyCode;
    /**
     * The first half of a two-step input. It holds a message typed before the number is asked for,
     * a number for dialling, or the draft of a chat message while a mention is being picked.
     */
    public static String inputText;
    public static int scrollY;
    public static boolean scrolling;
    /**
     * Holds the URI passed to connectTo until the text input it opens is answered.
     * Second value submitted with `inputText` by `submitDetails` when input mode 29 is
     * confirmed.
     */
    public static String noteText;
    public static int scrollX;
    /**
     * First of five static flags, with dialogShown, menuOpen, vibrationEnabled and loggedIn in that
     * order. Each one adds its own entry to the alerts menu, carrying codes 85 to 89 respectively,
     * and makes the last status menu entry enabled when captureMode holds its code.
     */
    public static boolean fullScreen;
    public static String homeUrl;
    /**
     * Despite the name, holds the pixel width of "..." in normalFont, set once in the constructor.
     */
    public static int dialogWidth;
    public static boolean dialogShown;
    public static String clipboard;
    public static int dialogHeight;
    public static boolean menuOpen;
    /**
     * Pixel width of a single space in normalFont.
     */
    public static int menuIndex;
    public static boolean loggedIn;
    public static String accountName;
    /**
     * Set only when `visible` is false and a connection preset or connection form is
     * applied.
     */
    public static boolean loading;
    public static int menuOffset;
    public static String passwordText;
    public static int selectedIndex;
    public static String captionText;
    /**
     * When true, the details submitted from screen 17 take their mode from stored setting 15
     * instead of the fixed value 1.
     */
    public static boolean hasFocus;
    public static int iconSize;
    public static boolean notifying;
    public static int maxLines;
    public static boolean showTime;
    public static int maxItems;
    /**
     * Once saveIdAndTime fails it sets this flag, and every later call returns false at once
     * without trying the store again.
     */
    public static boolean idStoreFailed;
    /**
     * When 1, the camera probe sets a preview display size before it starts the player.
     */
    public static int statusCode;
    /**
     * Set to 15 by showStatusDialog and to 41 by handleBackPress, and passed to addMessage as the
     * screen to return to. addMessage stores back into this same field.
     * id of the screen shown on the canvas
     */
    public static int retryCount;
    public static int serverPort;
    public static int timeout;
    /**
     * Records which action a pending text input belongs to; showInput stores its cmdId here, and
     * handleBackPress sets it to 14 before opening a URL.
     * what the open text box or alert is used for
     * Checked by fire while messageBox is the current displayable: only the value 7 sends
     * nextCommand.
     */
    public static int zoomLevel;
    private Command exitCommand;
    /**
     * showInput copies exitCommand into this field.
     * May be null; fire checks for null before using it on stacked screens and on screens without
     * their own fire branch.
     */
    private Command backCommand;
    /**
     * While true, each pass of run does the one-time startup. Startup clears it at the end.
     */
    private boolean painting;
    /**
     * The chat type that was current when a photo was chosen for sending. It is used with
     * `lastQuery` to find that chat again once the upload's result arrives.
     */
    private int cursorPos;
    /**
     * Cleared, and `disconnectReason` set to 9, when the user cancels a popup of style 40.
     */
    private boolean capturing;
    /**
     * Counts every signal call, including those that do not notify.
     */
    private int busyCount;
    /**
     * One-shot flag read by run: the loop clears it and follows with a full repaint.
     */
    private boolean dismissed;
    /**
     * Snapshot size index under test. The loop handles 1 through 8 and shows progress as
     * disconnectReason times 10 percent.
     * Starts at 1 in the constructor.
     * cursorPos and lastQuery together locate the chat tab for sendScrapbookPhoto, which resets
     * them to -1 and null once used.
     * currentState
     * resetSession copies this into maxRetries and then sets it to 99.
     * Starts at 1 when an update begins and is shown as a percentage (step × 10). Cancelling sets
     * it to 9.
     */
    private int disconnectReason;
    /**
     * One-shot request read by run: the loop clears it, reloads strings, stores, channels and the
     * token tree, and then calls onResume.
     * Set when the alert in input mode 61 is confirmed, just before the waiting thread is
     * notified.
     */
    private boolean pendingRetry;
    /**
     * Set to true by applyContentEntry when it runs while firstRun is not set.
     * A one-shot flag. When set, the next matching confirmation clears it instead of calling
     * `handleBackPress`.
     */
    private boolean neverBlur;
    private Command okCommand;
    private Main midlet;
    /**
     * Created when a photo is taken from the phone's files (screen 47) and dropped again on back
     * or cancel. The photo-sending code reads its `data`.
     */
    private FilePicker contactList;
    /**
     * Created when the camera option is picked (screen 45), started by the capture command, and
     * stopped and dropped on back. Its `data` holds the captured picture.
     */
    private CameraCapture menuModel;
    private MenuItem currentItem;
    private TextBox inputBox;
    private Thread workerThread;
    /**
     * Used by the star key on screen 6, both to send requests and to ask whether a request is
     * still waiting.
     */
    private ChatSession chatSession;
    private Command[] commands;
    private Command cancelCommand;
    /**
     * text message input box
     */
    private TextBox messageBox;
    private Command composeCommand;
    private Command editCommand;
    /**
     * Moved by the four direction keys on screen 59.
     */
    private MenuItem selectedItem;
    private Command nextCommand;
    private Command confirmCommand;
    private Command profileCommand;
    private Command copyCommand;
    private Command settingsCommand;
    private Command helpCommand;
    private Command deleteCommand;
    private Command aboutCommand;
    private Command joinCommand;
    private Command bookmarkCommand;
    /**
     * Lists kept per canvas; none of these three is touched by the command handling shown here.
     */
    private Vector historyStack;
    private String lastQuery;
    private Command dismissCommand;
    /**
     * Tokens split from a space-separated string by setTokens; matchTokens tries these before
     * bookmarkItems at each position, and rebuildTokenTree lists them in order.
     */
    private Vector candidates;
    private Command selectCommand;
    private Vector bookmarkItems;
    private Command sendCommand;
    /**
     * Used as a stack of SettingsStore objects; getTopSettings reads the last element.
     */
    private Vector chatList;
    private Command saveCommand;
    private Command menuCommand;
    private Command viewCommand;
    private Command clearCommand;
    /**
     * A settings message built lazily with code 906. It collects blanked keys for an IM account
     * before `submitImSettings`.
     */
    public SettingsStore draftConfig;
    public Vector itemQueue;
    /**
     * Appended to the page menu only when the selected item has a kind other than 2 or 3 and has
     * category 1; kind 2 uses itemStack and kind 3 uses formFields instead.
     */
    public Vector alertList;
    /**
     * A dialog that, while set, takes over the cancel command: cancel closes it and cancels the
     * session's outstanding request.
     * While set, __keyPressed ignores every direction and fire key and __keyRepeated drops every
     * held key.
     */
    public AlertBox errorAlert;
    public long lastNotifyTime;
    public Form form;
    /**
     * the custom display
     */
    public FakeDisplay display;
    public Vector contacts;
    public ContactEntry downloadTask;
    public AlertManager alertManager;
    public ContactList aboutDialog;
    public ChatStore chatStore;
    public Strings strings;
    /**
     * Used by all four directions on screen 7, and by the 9 and 3 keys on screens 7 and 59.
     */
    public MenuItem chatItem;
    public Vector contactGroups;
    public ContactEntry uploadTask;
    /**
     * clearRecordStores uses this as both its lock and the index it empties, so it must exist
     * before that method is called.
     *
     * Maps a page name either to a MenuItem or to a String that names another key, so one name can
     * alias another.
     * as lock + index it empties - both hold: same Hashtable)
     * Holds two kinds of values: an item key maps to its MenuItem, and each alias maps to the key
     * String of the item it names.
     */
    public Hashtable storeIndex;
    public AlertBox activeForm;
    /**
     * The list that screen 55 moves, pages and jumps through.
     */
    public MenuItem statusItem;
    public Vector channelList;
    /**
     * The form shown on form screens. Select, edit and OK read and change its currently selected
     * field.
     */
    public AlertBox activeDialog;
    public Vector accountEntries;
    public AlertBox closeDialog;
    public Vector groupList;
    public Vector albumEntries;
    public Vector filterList;
    /**
     * stack of items, used for modal forms
     */
    public Vector itemStack;
    /**
     * When non-empty, left, right, digits, star and pound are ignored, and fire runs
     * backCommand.
     */
    public Vector formFields;
    /**
     * A stack of menus; the last element is the menu on screen. The menu command pushes onto it,
     * `popScreen` removes the top, and `clearScreenStack` empties it. The member picker also reads
     * the element below the top.
     */
    public Vector favoriteItems;
    /**
     * Validation failures. One `MenuItem` with the error lines is added each time a form submit is
     * rejected.
     */
    public Vector audioTypes;
    public Vector videoTypes;
    /**
     * Incoming items waiting for an answer. Only the head is read, and each dismiss, accept,
     * decline, yes or no removes it.
     */
    public Vector imageTypes;
    public boolean active;
    public boolean visible;
    public boolean loaded;
    public boolean saved;
    public boolean modal;
    /**
     * Connection type setting.
     * Starts at 1; buildSettingsMenu picks the second entry's value text by whether this is still
     * 1.
     * Toggled between 1 and 0 by its menu entry and saved as setting 11.
     */
    public int authStage = 1;
    /**
     * Together with retrying, compactView, cancelPending and forceRedraw, this gates the page
     * menu's category entries: the five flags admit categories 4, 6, 8, 5 and 7 respectively,
     * while category 1 always passes.
     */
    public boolean hidden;
    /**
     * buildFilterMenu marks with "*" the entry whose value (1, 4, 3 or 99) equals this.
     * The last presence chosen. It is sent as the previous value when the next presence is set.
     */
    public int currentState;
    public boolean retrying;
    /**
     * Set to 99 when the checkbox for setting 7 is ticked on a form, and to 1 when it is cleared.
     */
    public int maxRetries;
    public boolean compactView;
    /**
     * Selects the case in buildStatusMenu. Only 85 to 89 are handled, the same codes
     * buildAlertsMenu gives its per-flag entries. Any other value leaves label 296, action 0, the
     * setting shown as label 221 and the last entry in style 2.
     * The id of the IM entry picked in the accounts menu (85 to 89). Later steps map it to IM
     * types 2, 4, 6, 3 and 7 respectively.
     */
    public int captureMode;
    /**
     * Set to 2 when an IM account is chosen or its submenu cancelled, and to 3 once its settings
     * are submitted.
     */
    public int captureStep;
    public boolean cancelPending;
    public boolean forceRedraw;

    static {
        MultiME.classLoaded("com.quavovia.Roshan.h");
        // Defaults set once when the class loads, before any instance is built.
        firstRun = true;
        iconSize = 12;
        maxItems = 25;
        displayMode = 1;
        inputText = "";
        noteText = "";
    }

    /**
     * Empties storeIndex, then deletes every store of this owner whose name starts with "e", all
     * while holding the storeIndex lock. A failed single delete is ignored; only a failure to list
     * the stores returns false, and the index is already cleared by then. Example: stores "e1",
     * "45", "e20" leave only "45" and return true.
     */
    public final boolean clearRecordStores() {
        synchronized(storeIndex) {
            storeIndex.clear();
            try
            {
                String strib[] = MultiME.listRecordStores("com.quavovia.Roshan.h");
                for(int i = 0; i < strib.length; i++)
                    if(strib[i].startsWith("e")) {
                        try {
                            MultiME.deleteRecordStore(strib[i].toString(), "com.quavovia.Roshan.h");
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
    public static synchronized void saveSetting(int i, int j) {
        javax.microedition.rms.RecordStore recordstore = null;
        if(settings == null) loadPrefs();

        settings.put(new MenuItem((short)i,j));

        // Deleting first means the new store holds exactly one record, which gets ID 1.
        try {MultiME.deleteRecordStore("49", "com.quavovia.Roshan.h");} catch (Exception exception){}

        try
        {
            recordstore = MultiME.openRecordStore("49", true, "com.quavovia.Roshan.h");
            byte abyte0[] = settings.toBytes();
            recordstore.addRecord(abyte0, 0, abyte0.length);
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
     * Writes i and then l1 as decimal text into store "32" as records 1 and 2. For example, i=7
     * and l1=1000 store "7" and "1000". It returns true only when both records were added.
     */
    public static final boolean saveIdAndTime(int i, long l1)
    {
        javax.microedition.rms.RecordStore recordstore = null;
        // The store is cleared before the latch is checked, so even a call that returns false at
        // once leaves no old values behind.
        deleteSavedRecords();
        if(idStoreFailed)
            return false;
        try
        {
            recordstore = MultiME.openRecordStore("32", true, "com.quavovia.Roshan.h");
            byte abyte0[] = String.valueOf(i).getBytes();
            recordstore.addRecord(abyte0, 0, abyte0.length);
            byte abyte1[] = String.valueOf(l1).getBytes();
            recordstore.addRecord(abyte1, 0, abyte1.length);
        }
        catch(Exception _ex)
        {
            // A partial write is removed and the failure latched, so a half-written pair is never
            // left for later reads.
            deleteSavedRecords();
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
     * Returns null when s has never been cached. When s maps to a store name, it opens that
     * existing store without creating it, decodes record 1 as an image and returns null on any
     * failure. For the empty marker it returns a placeholder instead: Strings.getImage(132) when
     * flag is set, otherwise a 12 by 12 region at x=108, y=12 of Strings.getImage(129), drawn with
     * no transform.
     */
    public static Image loadCachedImage(String s, boolean flag) {
        synchronized(imageCache) {
            Image image = null;
            javax.microedition.rms.RecordStore recordstore = null;
            if(!imageCache.containsKey(s)) {
                return null;
            }

            // an empty entry marks an image that has no stored data
            if(imageCache.get(s) != "") {
                try
                {
                    // Opening with create false makes a store deleted behind the cache fail here,
                    // which returns null rather than making an empty store.
                    recordstore = MultiME.openRecordStore(imageCache.get(s).toString(), false, "com.quavovia.Roshan.h");
                    byte abyte0[] = recordstore.getRecord(1);
                    if(abyte0 == null) {
                        return null;
                    }

                    image = Image.createImage(abyte0, 0, abyte0.length);
                    String s2 = Long.toString((new Date()).getTime());
                    // Each successful read overwrites record 2 with the current millisecond time,
                    // so record 2 tracks when the image was last used; cacheData writes the same
                    // kind of stamp when it creates the store.
                    recordstore.setRecord(2, s2.getBytes(), 0, s2.getBytes().length);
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

            if(flag)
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
    public final boolean cacheData(String s, byte abyte0[]) {
        synchronized(imageCache) {
            String s2 = Long.toString((new Date()).getTime());
            javax.microedition.rms.RecordStore recordstore = null;
            boolean flag = false;
            String s1;
            if(s.startsWith("http")) {
                s1 = s;
            } else {
                s1 = buildImageUrl(s);
            }

            if(abyte0 != null) {
                // The store name is "i" followed by the millisecond clock, so time 5000 gives
                // "i5000"; the same text becomes record 2 as the first use stamp.
                String s3 = (new StringBuffer()).append("i").append(s2).toString();
                try
                {
                    recordstore = MultiME.openRecordStore(s3, true, "com.quavovia.Roshan.h");
                    recordstore.addRecord(abyte0, 0, abyte0.length);
                    // The character count serves as the byte count because the stamp is plain
                    // digits.
                    recordstore.addRecord(s2.getBytes(), 0, s2.length());
                }
                catch(RecordStoreFullException _ex)
                {
                    closeStore(recordstore);
                    // free space by dropping the oldest cached image, then try again
                    if(!imageCache.isEmpty()) {
                        try
                        {
                            MultiME.deleteRecordStore(s3, "com.quavovia.Roshan.h");
                        }
                        catch(Exception _ex2)
                        {
                        }
                        purgeRecordStores();
                        // The retry recurses and gets back into the lock because Java monitors are
                        // reentrant. It stops only when a write succeeds or imageCache is empty,
                        // so each purge has to shrink the cache for the loop to end.
                        flag = cacheData(s, abyte0);
                        return flag;
                    }
                    return flag;
                }
                catch(Exception _ex)
                {
                    closeStore(recordstore);
                    try {
                        MultiME.deleteRecordStore(s3, "com.quavovia.Roshan.h");
                    } catch (Exception exception) {
                    }
                    return flag;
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
                    dataoutputstream.writeUTF(s1);
                    dataoutputstream.writeUTF(s3);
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
                            MultiME.deleteRecordStore(s3, "com.quavovia.Roshan.h");
                        } catch (Exception exception1) {
                        }
                        purgeRecordStores();
                        flag = cacheData(s, abyte0);
                        return flag;
                    }
                    return flag;
                }
                catch(Exception _ex)
                {
                    closeStore(recordstore);
                    try {
                        MultiME.deleteRecordStore(s3, "com.quavovia.Roshan.h");
                        return flag;
                    } catch (Exception exception2) {
                        return flag;
                    }
                } finally {
                    closeStore(recordstore);
                }
                // The map is updated last, so a reader under the lock never sees a store name
                // whose data or index record is missing.
                imageCache.put(s1, s3);
                flag = true;
            } else {
                String s4 = "";
                imageCache.put(s1, s4);
                flag = true;
            }
            return flag;
        }
    }

    /**
     * Reads the bundled resource "/" plus s, for example "/en-US" for "en-US", into a new
     * SettingsStore. The leading slash resolves the path from the resource root, not from the
     * anchor class's package. It returns null only when loading threw, and errors while closing
     * the stream are ignored.
     */
    private static SettingsStore loadDefaultConfig(String s) {
        InputStream inputstream = null;
        SettingsStore configstore;
        Class class1;
        configstore = new SettingsStore();
        Object obj = new Object();
        class1 = obj.getClass();
        try
        {
            inputstream = MultiME.getResourceAsStream(class1, (new StringBuffer()).append("/").append(s).toString(), "com.quavovia.Roshan.h");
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
     * When flag is set or isConfigCurrent reports a mismatch, stores "33" and "37" are dropped and
     * the bundled "default_v2" is used. Otherwise record 1 of "33" is loaded, and if opening or
     * reading it fails configstore is null and the same bundled default applies.
     */
    public static SettingsStore loadConfig(boolean flag)
    {
        SettingsStore configstore = null;
        javax.microedition.rms.RecordStore recordstore = null;
        if(flag || !isConfigCurrent())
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
     * With flag set, store "45" is discarded and config stays null; otherwise record 1 of "45" is
     * loaded. The stored pack is kept only when its key 1 equals userPrefs key 6 and its key 361
     * is "1". In every other case key 6 is reset to "en-US" and the bundled "en-US" pack is
     * loaded. Settings are always saved at the end.
     */
    public final SettingsStore reloadConfig(boolean flag) {

        javax.microedition.rms.RecordStore recordstore = null;
        SettingsStore config = null;
        if(flag)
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
        saveSettings();
        return config;
    }

    /**
     * Replaces store "45" with the serialized config. Only on success does it make the config the
     * active magicConfig, copy its key 1 into userPrefs key 6 and save the settings, so a later
     * reloadConfig finds a match and keeps this pack. On failure nothing in memory changes and
     * false is returned.
     */
    public final boolean saveConfig(SettingsStore configstore) {
        javax.microedition.rms.RecordStore recordstore = null;
        boolean flag = true;
        try
        {
            MultiME.deleteRecordStore("45", "com.quavovia.Roshan.h");
        }
        catch(Exception _ex) { }
        try
        {
            byte abyte0[] = configstore.toBytes();
            recordstore = MultiME.openRecordStore("45", true, "com.quavovia.Roshan.h");
            recordstore.addRecord(abyte0, 0, abyte0.length);
        }
        catch(Exception _ex)
        {
            flag = false;
        }
        finally
        {
            closeStore(recordstore);
        }
        if(flag)
        {
            magicConfig = configstore;
            userPrefs.put(new MenuItem((short)6,configstore.get((short)1)));
            saveSettings();
        }
        return flag;
    }

    /**
     * Writes the config into store "33" and userPrefs key 1 into store "37", so the pair records
     * which key-1 value the cached config belongs to; isConfigCurrent later compares against "37".
     * Each write fails silently on its own.
     */
    public static void writeConfigRecords(SettingsStore configstore)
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
            byte abyte0[] = configstore.toBytes();
            recordstore = MultiME.openRecordStore("33", true, "com.quavovia.Roshan.h");
            recordstore.addRecord(abyte0, 0, abyte0.length);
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
            byte abyte0[] = userPrefs.get((short)1).getBytes();
            recordstore.addRecord(abyte0, 0, abyte0.length);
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
     * which returns false, so loadConfig discards the cached copy.
     */
    public static boolean isConfigCurrent()
    {
        javax.microedition.rms.RecordStore recordstore = null;
        boolean flag = true;
        String s = null;
        try
        {
            recordstore = MultiME.openRecordStore("37", false, "com.quavovia.Roshan.h");
            s = new String(recordstore.getRecord(1));
        }
        catch(Exception _ex) { }
        finally
        {
            closeStore(recordstore);
        }
        if(s != null && (userPrefs.get((short)1) == null || !userPrefs.get((short)1).equals(s)))
            flag = false;
        return flag;
    }

    /**
     * Maps i from 1 to 8 onto stores "17" to "24", always opening with create set. A value outside
     * that range leaves recordstore null, and the exception that follows is caught so the method
     * returns 0. A corrupt record that fails to parse also gives 0.
     */
    private static int readCounter(int i) {
        javax.microedition.rms.RecordStore recordstore = null;
        int j = 0;
        try
        {
            switch(i)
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
                byte abyte0[] = (new StringBuffer()).append("").append(0).toString().getBytes();
                recordstore.addRecord(abyte0, 0, abyte0.length);
            } else
            {
                j = Integer.parseInt(new String(recordstore.getRecord(1)));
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
        return j;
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
    private static void setCaptureState(int i, int j) {
        RecordStore recordstore;
        recordstore = null;
        try {
            int k = 0;
            // Each size index 1 to 8 has its own store, "17" to "24", so results for different
            // sizes never overwrite each other.
            switch(i) {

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
            // The flag is stored as decimal text; for example, j = 1 becomes the one-byte record
            // "1".
            String s = (new StringBuffer()).append("").append(j).toString();
            byte abyte0[] = s.getBytes();
            k = recordstore.getNumRecords();

            // Record 1 is overwritten when it exists, so the store keeps a single value.
            if(k != 0) {
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            } else {
                recordstore.addRecord(abyte0, 0, abyte0.length);
            }
        } catch(Exception exception) {
        } finally {
            closeStore(recordstore);
        }
    }

    /**
     * Makes s1 the only value of store s: it is added as record 1 on an empty store, otherwise it
     * overwrites record 1. Failures are dropped silently.
     */
    public static void saveRecord(String s, String s1) {
        RecordStore recordstore;
        recordstore = null;
        try {
            recordstore = MultiME.openRecordStore(s, true, "com.quavovia.Roshan.h");

            byte abyte0[] = s1.getBytes();

            if(recordstore.getNumRecords() == 0) {
                recordstore.addRecord(abyte0, 0, abyte0.length);
            } else {
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            }
        } catch(Exception exception) {
        } finally {
            closeStore(recordstore);
        }
    }

    /**
     * Stores the pair when a value is given; otherwise returns the stored value for the key, or null.
     */
    public static String storeOrLookupPair(String s, String s1) {
        RecordStore recordstore = null;
        try {
            // Store "42" holds one pair, the key as record 1 and the value as record 2.
            recordstore = MultiME.openRecordStore("42", true, "com.quavovia.Roshan.h");
        } catch(Exception exception1) {
            return null;
        }
        try {
            if(s1 == null) {
                // A lookup succeeds only when the stored key matches exactly. A mismatch falls
                // through to the final return of null.
                if(recordstore.getNumRecords() > 0 && (new String(recordstore.getRecord(1))).equals(s)) {
                    return new String(recordstore.getRecord(2));
                }
            } else {
                byte abyte0[] = s.getBytes();
                byte abyte1[] = s1.getBytes();
                int i = recordstore.getNumRecords();

                // Once any record exists, this method expects records 1 and 2 both to be present,
                // because it writes them together.
                if(i > 0) {
                    recordstore.setRecord(1, abyte0, 0, abyte0.length);
                    recordstore.setRecord(2, abyte1, 0, abyte1.length);
                } else {
                    recordstore.addRecord(abyte0, 0, abyte0.length);
                    recordstore.addRecord(abyte1, 0, abyte1.length);
                }
            }
        } catch(Exception exception) {
            return null;
        } finally {
            // Runs after the return of s4 as well, so the store is closed even when a lookup
            // succeeds.
            closeStore(recordstore);
        }
        return null;
    }

    /**
     * Deletes every record in store s whose text equals s1, then appends a fresh copy of s1. As a
     * result, an existing entry is replaced rather than duplicated.
     */
    private static void replaceRecordEntry(String s, String s1) {
        RecordStore recordstore;
        RecordEnumeration recordenumeration;
        recordstore = null;
        recordenumeration = null;
        try {
            recordstore = MultiME.openRecordStore(s, true, "com.quavovia.Roshan.h");
            recordenumeration = recordstore.enumerateRecords(null, null, false);
            while(recordenumeration.hasNextElement()) {
                int i = recordenumeration.nextRecordId();
                String s2 = new String(recordstore.getRecord(i));
                if(s1.compareTo(s2) == 0) {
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
            recordstore = MultiME.openRecordStore(s, true, "com.quavovia.Roshan.h");
            byte abyte0[] = s1.getBytes();
            recordstore.addRecord(abyte0, 0, abyte0.length);
        } catch(Exception exception1) {
        } finally {
            closeStore(recordstore);
        }
    }

    /**
     * Returns each record of store s as a string, in enumeration order. The store is opened
     * without create, so a missing store gives an empty vector.
     */
    private static Vector readAllRecords(String s) {
        Vector vector;
        vector = new Vector();
        RecordEnumeration recordenumeration = null;
        RecordStore recordstore = null;
        try {
            recordstore = MultiME.openRecordStore(s, false, "com.quavovia.Roshan.h");
            recordenumeration = recordstore.enumerateRecords(null, null, false);

            while(recordenumeration.hasNextElement()) {
                String s1 = new String(recordenumeration.nextRecord());

                vector.addElement(s1);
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
    public static Vector readRecentEntries()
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
                    String s = new String(recordenumeration.nextRecord());
                    vector.addElement(s);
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
    public static void addRecentEntry(String s, boolean flag)
    {
        RecordEnumeration recordenumeration = null;
        RecordStore recordstore;
        recordstore = null;
        // Example: with lineHeight 5 and s "abc", the stored text is "CT:5:abc".
        s = (new StringBuffer()).append("CT:").append(lineHeight).append(":").append(s).toString();
        try
        {
            recordstore = MultiME.openRecordStore("41", true, "com.quavovia.Roshan.h");
            byte abyte0[] = s.getBytes();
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
            recordstore.addRecord(abyte0, 0, abyte0.length);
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
     * while painting, the probe while capturing, a pending dismissed, a pending pendingRetry, then
     * blinking or idle waiting.
     */
    public final void run()
    {
        do
        {
            if(!painting)
            {
                if(capturing)
                {
                    // Probe the camera's snapshot sizes one at a time
                    if(disconnectReason <= 8)
                    {
                        Player player = null;
                        int j = disconnectReason;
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

                            if(statusCode == 1)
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
                                    setCaptureState(j, 1);
                                }
                            }
                            catch(Exception exception){
                                setCaptureState(j, 0);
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
                        disconnectReason++;
                        synchronized(errorAlert)
                        {
                            errorAlert.setText((new StringBuffer()).append(Strings.get(238)).append(disconnectReason * 10).append("%").toString());
                        }
                    }
                    else
                    {
                        // Every size has been probed: capturing ends, setting 9 is saved as 1, and
                        // the about menu is rebuilt before a full repaint.
                        capturing = false;
                        saveSetting(9, 1);
                        closeConnectDialog();
                        buildAboutMenu();
                        requestRepaint(0x7fffffff);
                    }
                    repaint();
                }
                else
                if(!dismissed)
                {
                    if(!pendingRetry)
                    {
                        // Busy but not yet blinking: flips loaded and repaints with argument 1
                        // every 750 ms.
                        if(paused && !showTime)
                        {
                            boolean flag;
                            if(loaded)
                                flag = false;
                            else
                                flag = true;
                            loaded = flag;
                            requestRepaint(1);
                            try
                            {
                                Thread.sleep(750L);
                            }
                            catch(Exception exception5) { }
                        } else
                        if(!paused && showTime)
                        {
                            if(retryCount == 6)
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
                                showTime = false;
                            }
                        } else
                        {
                            if(paused && showTime)
                            {
                                if(retryCount == 6)
                                {
                                    try
                                    {
                                        Thread.sleep(250L);
                                    }
                                    catch(Exception exception7) { }
                                    // Counts ticks 0, 1, 2 and flips on the third, so loaded
                                    // changes about every 750 ms with a full repaint.
                                    if(tickCount == 2)
                                    {
                                        boolean flag1;
                                        if(loaded)
                                            flag1 = false;
                                        else
                                            flag1 = true;
                                        loaded = flag1;
                                        tickCount = 0;
                                        requestRepaint(0x7fffffff);
                                    } else
                                    {
                                        tickCount++;
                                        requestRepaint(2);
                                    }
                                } else
                                {
                                    tickCount = 0;
                                    showTime = false;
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
                        pendingRetry = false;
                        Strings.clear();
                        clearRecordStores();
                        storeIndex.clear();
                        chatItem = new MenuItem(this, false);
                        rebuildTokenTree();
                        onResume();
                    }
                } else
                {
                    dismissed = false;
                    requestRepaint(0x7fffffff);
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
                // the ones it takes as arguments: ChatStore needs aboutDialog, and ChatSession needs
                // both.
                passwordText = readStringRecord(1);
                captionText = readStringRecord(2);
                authStage = loadIntSetting(11);
                active = loadIntSetting(18) == 1;
                aboutDialog = new ContactList(this);
                aboutDialog.start();
                ContactList contactlist2 = aboutDialog;
                boolean flag2;
                if(loadIntSetting(20) == 1)
                    flag2 = true;
                else
                    flag2 = false;
                contactlist2.enabled = flag2;
                statusItem = new MenuItem(this);
                chatStore = new ChatStore(this, aboutDialog);
                chatStore.start();
                alertManager = new AlertManager(this);
                alertManager.start();
                reloadCommands();
                setCommandListener(this);
                // Both text boxes allow 320 characters of any text.
                messageBox = new TextBox(Strings.get(343), "", 320, TextField.ANY);
                messageBox.addCommand(nextCommand);
                messageBox.addCommand(composeCommand);
                messageBox.addCommand(selectCommand);
                messageBox.addCommand(saveCommand);
                messageBox.setCommandListener(this);
                inputBox = new TextBox("", "", 320, TextField.ANY);
                inputBox.addCommand(exitCommand);
                inputBox.addCommand(composeCommand);
                inputBox.setCommandListener(this);
                chatSession = new ChatSession(this, midlet, aboutDialog, chatStore);
                chatSession.start();
                // A status dialog appears only when setting string 1 is non-empty and store "25"
                // has a value. Auto-login follows when numbers 5 and 8 are 1 and strings 1 and 2
                // are non-empty. Otherwise the canvas marks itself loaded and shows the alert on
                // screen 49.
                if(userPrefs.getString((short)1).length() > 0 && readStoreString("25") != null)
                {
                    showStatusDialog();
                    if(userPrefs.getInt((short)5).intValue() == 1 && userPrefs.getInt((short)8).intValue() == 1 && userPrefs.getString((short)1).length() > 0 && userPrefs.getString((short)2).length() > 0)
                    {
                        // maxRetries becomes 1 unless setting number 7 is 1.
                        if(userPrefs.getInt((short)7).intValue() != 1)
                            maxRetries = 1;
                        login(userPrefs.getString((short)1), userPrefs.getString((short)2));
                    }
                } else
                {
                    visible = true;
                    closeDialog = new AlertBox(Strings.get(193), 49, null, null);
                    retryCount = 49;
                }
                chatItem = new MenuItem(this, false);
                selectedItem = new MenuItem(this, false);
                videoTypes = new Vector();
                closeConnectDialog();
                // Clearing painting ends startup. Later passes take the capture, flag, blink or
                // idle branches.
                painting = false;
                requestRepaint(0x7fffffff);
            }
        } while(true);
    }

    public final void sendStoreEvent(int i, int j) {
        chatStore.handleEvent(i, j);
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
    public static final void deleteSavedRecords() {
        try {
            MultiME.deleteRecordStore("32", "com.quavovia.Roshan.h");
        } catch(Exception exception) {
        }
    }

    private void openInputPrompt() {
        // Uses the same 320-character, constraint-0 setup as the built-in boxes, with 54 as the
        // last argument.
        showInput(Strings.get(323), Strings.get(162), 320, TextField.ANY, 54);
    }

    private void clearCommandSlots() {
        commands[0] = null;
        commands[1] = null;
    }

    public final synchronized void clearCachedName() {
        statusMessage = null;
    }

    /**
     * Empties the lists in place rather than replacing them, so every holder of a reference sees
     * them empty.
     */
    public final void clearAllLists() {
        channelList.removeAllElements();
        accountEntries.removeAllElements();
        itemQueue.removeAllElements();
        groupList.removeAllElements();
        filterList.removeAllElements();
        contactGroups.removeAllElements();
        albumEntries.removeAllElements();
        contacts.removeAllElements();
        formFields.removeAllElements();
        itemStack.removeAllElements();
        alertList.removeAllElements();
    }


    public final void reloadCommands() {
        // None exist yet on the first call; MicroEmulator throws on removeCommand(null).
        if (this.nextCommand != null) {
            this.removeCommand(this.nextCommand);
            this.removeCommand(this.cancelCommand);
            this.removeCommand(this.editCommand);
            this.removeCommand(this.confirmCommand);
            this.removeCommand(this.exitCommand);
            this.removeCommand(this.settingsCommand);
            this.removeCommand(this.okCommand);
            this.removeCommand(this.composeCommand);
            this.removeCommand(this.profileCommand);
            this.removeCommand(this.helpCommand);
            this.removeCommand(this.deleteCommand);
            this.removeCommand(this.dismissCommand);
            this.removeCommand(this.selectCommand);
            this.removeCommand(this.sendCommand);
            this.removeCommand(this.saveCommand);
            this.removeCommand(this.bookmarkCommand);
            this.removeCommand(this.aboutCommand);
            this.removeCommand(this.joinCommand);
            this.removeCommand(this.menuCommand);
            this.removeCommand(this.viewCommand);
            this.removeCommand(this.clearCommand);
            this.removeCommand(this.copyCommand);
        }
        this.nextCommand = new Command(Strings.get(281), Command.OK, 1);
        this.cancelCommand = new Command(Strings.get(191), Command.OK, 1);
        this.editCommand = new Command(Strings.get(278), Command.OK, 1);
        this.confirmCommand = new Command(Strings.get(106), Command.OK, 1);
        this.exitCommand = new Command(Strings.get(88), Command.OK, 1);
        this.settingsCommand = new Command(Strings.get(53), Command.OK, 1);
        this.okCommand = new Command(Strings.get(74), Command.BACK, 1);
        this.composeCommand = new Command(Strings.get(29), Command.BACK, 1);
        this.profileCommand = new Command(Strings.get(121), Command.BACK, 1);
        this.helpCommand = new Command(Strings.get(348), Command.OK, 1);
        this.deleteCommand = new Command(Strings.get(214), Command.BACK, 1);
        this.dismissCommand = new Command(Strings.get(153), Command.OK, 1);
        this.selectCommand = new Command(Strings.get(154), Command.OK, 1);
        this.sendCommand = new Command(Strings.get(60), Command.OK, 1);
        this.saveCommand = new Command(Strings.get(155), Command.OK, 1);
        this.bookmarkCommand = new Command(Strings.get(103), Command.OK, 1);
        this.aboutCommand = new Command(Strings.get(222), Command.OK, 1);
        this.joinCommand = new Command(Strings.get(52), Command.BACK, 1);
        this.menuCommand = new Command(Strings.get(29), Command.BACK, 1);
        this.viewCommand = new Command(Strings.get(342), Command.BACK, 1);
        this.clearCommand = new Command(Strings.get(251), Command.OK, 1);
        this.copyCommand = new Command(Strings.get(244), Command.BACK, 1);
    }

    private void clearCommands() {
        this.removeCommand(this.editCommand);
        this.removeCommand(this.cancelCommand);
        this.removeCommand(this.okCommand);
        this.removeCommand(this.confirmCommand);
        this.removeCommand(this.exitCommand);
        this.removeCommand(this.profileCommand);
        this.removeCommand(this.composeCommand);
        this.removeCommand(this.settingsCommand);
        this.removeCommand(this.helpCommand);
        this.removeCommand(this.deleteCommand);
        this.removeCommand(this.dismissCommand);
        this.removeCommand(this.bookmarkCommand);
        this.removeCommand(this.aboutCommand);
        this.removeCommand(this.joinCommand);
        this.removeCommand(this.menuCommand);
        this.removeCommand(this.viewCommand);
        this.removeCommand(this.clearCommand);
        this.removeCommand(this.copyCommand);
        this.clearCommandSlots();
    }

    private void showMessageBox() {
        zoomLevel = 7;
        this.clearScreenStack();
        this.clearCommandSlots();
        this.messageBox.setString("");
        this.display.setCurrent(this.messageBox);
        this.backCommand = this.nextCommand;
    }

    public final void pushItem(MenuItem item) {
        item.finish();
        this.favoriteItems.addElement(item);
    }

    public final void addMessage(String text, int returnScreen, String title, int screen,
                                 int type, int icon) {
        zoomLevel = returnScreen;
        retryCount = screen;
        MenuItem message = new MenuItem(type, title, false, false);
        message.icon = icon;
        message.setText(text);
        this.audioTypes.addElement(message);
    }

    private static MenuItem buildAboutMenu() {
        MenuItem menu = new MenuItem(62, Strings.get(48), false);
        menu.addItem(-1, Strings.get(50), ((byte) 1), null, 0, false, null);
        menu.addItem(-1, Strings.get(51), ((byte) 1), null, 0, false, null);
        menu.finish();
        return menu;
    }

    private MenuItem buildMainMenu() {
        MenuItem menu = new MenuItem(62, Strings.get(373), false);
        fillSettings(menu, false);
        menu.finish();
        return menu;
    }

    private MenuItem currentPage() {
        return this.chatStore.getRoot();
    }

    public final void refreshPage() {
        this.chatStore.refresh();
    }

    public final void releaseResources() {
        Strings.reset();
        this.aboutDialog.reset();
        this.chatStore.clear();
        this.statusItem.clearItems();
        imageCache.clear();
    }

    public final void onResume() {
        ContactList.resetAll();
        this.aboutDialog.reload();
        this.resetSession(true);
    }

    public final synchronized void clearBusy() {
        this.busyCount = 0;
        paused = false;
    }

    public final void decrementBusy() {
        synchronized (this) {
            --this.busyCount;
            if (this.busyCount <= 0) {
                paused = false;
            }
        }
    }

    private void popTask() {
        synchronized (this) {
            this.chatList.removeElementAt(this.chatList.size() - 1);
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

    private static byte unmapType(byte type) {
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

    public static final byte mapType(byte type) {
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
            loadPrefs();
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
                    if (dialogShown) {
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

    public final void postStatus(int id, long value) {
        passwordText = new StringBuffer().append("").append(id).toString();
        captionText = new StringBuffer().append("").append(value).toString();
        SettingsStore packet = new SettingsStore((short) 420);
        packet.put(new MenuItem(((short) 1), id));
        packet.put(new MenuItem(((short) 2), value));
        this.strings.send(packet);
    }

    public static String buildImageUrl(String path) {
        if (!path.startsWith("http")) {
            path = new StringBuffer().append(userPrefs.getString(((short) 9)))
                    .append(path).append("?w=").append(maxLines).append("&h=")
                    .append(maxLines).append("&a=1&c=1").toString();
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
            this.addMessage(Strings.get(315), zoomLevel, Strings.get(120), retryCount,
                    21, -1);
        }
    }

    private void openUrl(String url) {
        try {
            this.midlet.platformRequest(url);
            this.midlet.notifyDestroyed();
        } catch (Exception error) {
            this.addMessage(new StringBuffer().append(Strings.get(317))
                    .append(error.getMessage()).toString(), zoomLevel, Strings.get(120),
                    retryCount, 2, -1);
        }
    }

    private String getStatusLabel() {
        if (this.captureMode != 85) {
            if (this.captureMode != 86) {
                if (this.captureMode != 87) {
                    if (this.captureMode == 88) {
                        return Strings.get(18);
                    }

                    if (this.captureMode == 89) {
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

    public final synchronized void advanceStatus() {
        if (loadIntSetting(4) == 1) {
            if (this.captureMode == 85) {
                if (fullScreen) {
                    this.chatSession.sendImCommand(((short) 206), 2, 1, false);
                    return;
                }
            }
        }

        if (loadIntSetting(5) == 1) {
            if (this.captureMode <= 86) {
                if (dialogShown) {
                    this.captureMode = 86;
                    this.chatSession.sendImCommand(((short) 206), 4, 1, false);
                    return;
                }
            }
        }

        if (loadIntSetting(3) == 1) {
            if (this.captureMode <= 87) {
                if (menuOpen) {
                    this.captureMode = 87;
                    this.chatSession.sendImCommand(((short) 206), 6, 1, false);
                    return;
                }
            }
        }

        if (loadIntSetting(7) == 1) {
            if (this.captureMode <= 88) {
                if (vibrationEnabled) {
                    this.captureMode = 88;
                    this.chatSession.sendImCommand(((short) 206), 3, 1, false);
                    return;
                }
            }
        }

        if (loadIntSetting(21) == 1) {
            if (this.captureMode <= 89) {
                if (loggedIn) {
                    this.captureMode = 89;
                    this.chatSession.sendImCommand(((short) 206), 7, 1, false);
                    return;
                }
            }
        }

        this.captureStep = 4;
    }

    private static MenuItem fillSettings(MenuItem menu, boolean withExtra) {
        byte type = ChatSession.enabled ? ((byte) 1) : 2;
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
                                null, item.imageIndex, false, null, false);
                    } else {
                        menu.insertEntry(-1, item.position, item.label, ((byte) 1), null,
                                item.imageIndex, false, null, false);
                    }
                } else {
                    menu.insertEntry(-1, 0, item.label, ((byte) 1), null, item.imageIndex,
                            false, null, false);
                }
            }
        }

        return menu;
    }

    private void updateItemValue(String label, String value) {
        MenuItem menu = (MenuItem) this.favoriteItems.elementAt(this.favoriteItems.size() - 1);
        for (int index = 0; index < menu.items.size(); ++index) {
            if (((MenuItem) menu.items.elementAt(index)).label.equals(label)) {
                ((MenuItem) menu.items.elementAt(index)).valueText = value;
                break;
            }
        }
    }

    public final void updateField(String key, String value) {
        if (!this.chatSession.hasPending(((short) 922))) {
            if (key == null) {
                this.chatSession.sendValue(value);
            } else {
                this.chatSession.sendKey(key);
            }
        }
    }

    private void setSoftKeys(Command left, Command right) {
        if (this.commands[0] != left || this.commands[1] != right) {
            this.clearCommands();
            if (left != null) {
                this.addCommand(left);
            }

            if (right != null) {
                this.addCommand(right);
            }
        }

        this.commands[0] = left;
        this.commands[1] = right;
    }

    public final void openChat(String name, boolean silent) {
        if (!silent) {
            this.showInfoScreen(Strings.get(170));
        }

        this.chatSession.requestChat(name, false);
    }

    public final synchronized void startLogin(String name, int mode) {
        if (statusMessage == null) {
            if (ChatSession.enabled) {
                statusMessage = name;
                this.chatSession.requestResource(name, mode);
            }
        }
    }

    public final void setSendSearchVisible(boolean visible) {
        this.messageBox.removeCommand(this.sendCommand);
        if (visible) {
            this.messageBox.addCommand(this.sendCommand);
        }
    }

    public final void requestRepaint(int flags) {
        if (this.errorAlert != null || this.activeForm != null) {
            frameCount |= 16;
        }

        // counted before the flags are set: a pass that clears them after this sees the count
        repaintRequests++;
        frameCount |= flags;
        this.repaint();
    }

    /**
     * Clears the flags after a pass. A request made on another thread while the pass ran would
     * be lost with them, and its repaint would find no flags: such a pass is followed by a full one.
     */
    private void framesDone(int requests) {
        frameCount = 0;
        if (requests != repaintRequests) {
            requestRepaint(Integer.MAX_VALUE);
        }
    }

    private void openStorePage() {
        int index = this.chatStore.indexOf(2);
        if (index == -1) {
            this.chatStore.open(2, null, null, true);
            this.chatSession.requestPage(((byte) 1));
        } else {
            this.chatStore.show(index);
        }

        saveSetting(17, 1);
        this.clearScreenStack();
        this.requestRepaint(Integer.MAX_VALUE);
    }

    private void openSearch() {
        retryCount = 23;
        this.activeDialog = new AlertBox(Strings.get(158), 23, null, null);
        this.clearScreenStack();
        this.requestRepaint(Integer.MAX_VALUE);
    }

    private void openFriends() {
        retryCount = 1;
        this.activeDialog = new AlertBox(Strings.get(372), 1, null, this.aboutDialog.getCountryList());
        this.clearScreenStack();
        this.requestRepaint(Integer.MAX_VALUE);
    }

    private void openContacts() {
        retryCount = 52;
        this.activeDialog = new AlertBox(Strings.get(15), 52, null, this.aboutDialog.getCountryList());
        this.clearScreenStack();
        this.requestRepaint(Integer.MAX_VALUE);
    }

    private void openChannel(String name) {
        retryCount = 57;
        this.activeDialog = new AlertBox(Strings.get(11), 57, name, this.aboutDialog.getCountryList());
        this.clearScreenStack();
        this.requestRepaint(Integer.MAX_VALUE);
    }

    private synchronized void showInfoScreen(String text) {
        this.errorAlert = new AlertBox(this, 3, text);
        this.display.setCurrent(this);
        this.requestRepaint(Integer.MAX_VALUE);
        this.errorAlert.show();
    }

    private synchronized void showScreen(int type, String text) {
        this.errorAlert = new AlertBox(this, type, text);
        this.display.setCurrent(this);
        if (type == 4) {
            this.requestRepaint(16);
        } else {
            this.requestRepaint(Integer.MAX_VALUE);
        }

        this.errorAlert.show();
    }

    public final void setResponse(byte[] data, String name) {
        if (this.currentItem == null || this.currentItem.isFinished()) {
            this.currentItem = new MenuItem(data);
            this.currentItem.start();
        }
    }

    public final void rebuildList() {
        this.selectedItem.clear();
        int index = 0;
        while (index < this.videoTypes.size()) {
            int value = ((Integer) this.videoTypes.elementAt(index)).intValue();
            ++index;

            MenuItem item = new MenuItem(value);
            this.selectedItem.add(item);
        }
    }

    public final void syncContacts() {
        int index = 0;

        this.chatSession.sendCommand(((short) 713));
        this.chatSession.sendCommand(((short) 716));
        Vector items = this.statusItem.getItems();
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
        this.historyStack = new Vector();
        while (index < contentTypes.length) {
            if (contentTypes[index].indexOf("audio") >= 0) {
                this.historyStack.addElement(contentTypes[index]);
            }

            ++index;
        }
    }

    protected final void sizeChanged(int width, int height) {
        if (paddingX != 0) {
            if (paddingX != this.getWidth()) {
                paddingX = this.getWidth();
                paddingY = this.getHeight();
                canvasWidth = paddingY - keyCode;
                this.alertManager.width = paddingX - 4;
                this.alertManager.height = paddingY
                        - keyCode - 4;
                PageView.width = paddingX - 4 - 4;
                PageView.height = paddingY - keyCode - 4;
                if (this.alertManager != null) {
                    this.alertManager.layout(this.active);
                }

                this.aboutDialog.viewHeight = canvasWidth - 4;
                this.aboutDialog.viewWidth = paddingX - 4;
                this.requestRepaint(Integer.MAX_VALUE);
            }
        }
    }

    private void sendMessageByType(String text, byte type) {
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

    private void sendChatMessage(String recipient, String text) {
        ContactEntry message = new ContactEntry(recipient, 1, 1, 0);
        if (recipient != null) {
            message.setField(57, recipient);
        }

        message.setField(1, text);
        this.clearScreenStack();
        this.applyContentEntry(message);
        this.requestRepaint(Integer.MAX_VALUE);
    }

    public final void enqueueTask(SettingsStore packet) {
        synchronized (this.chatList) {
            this.chatList.addElement(packet);
        }
    }

    public final void cacheImage(String name, Image image) {
        synchronized (this.storeIndex) {
            this.storeIndex.put(name, new MenuItem(1, name, null,
                    Strings.get(218), image, null, null));
            this.chatItem.add(Strings.get(218), image, name);
        }
    }

    /*
     * A Canvas that acts as the central controller: it keeps shared layout metrics, fonts and settings
     * in static fields, and per-instance stacks of screens, modals and settings stores. The
     * constructor wipes every record store if a leftover "Server" store holds records, loads the
     * persisted settings and fills in defaults, then measures fonts and starts a worker thread on this
     * instance. Pages are looked up by name through storeIndex and loaded lazily. signal and wake
     * notify whatever waits on this object's monitor. Menus for the main screen, a contact's chat
     * options and the resolution choice are built from static flags and stored counters.
     */
    /**
     * Also the command listener and the Runnable for the worker thread created at the end of the
     * constructor, so every field is set before that thread starts.
     */

    /**
     * The lookup and the lazy load both run while holding the lock on storeIndex, so two
     * threads asking for the same missing name cannot load it twice at the same time.
     */
    public final MenuItem getPageByName(String key) {
        synchronized (storeIndex) {
            if (storeIndex.containsKey(key)) {
                // a String value is an alias for another key
                if (storeIndex.get(key) instanceof String) {
                    // Only one hop is followed; if the aliased key is missing, get returns null
                    // and the method returns null.
                    key = storeIndex.get(key).toString();
                }

                return (MenuItem) storeIndex.get(key);
            }

            // On a miss the page is loaded and passed to registerItem; a null result is returned
            // unregistered.
            MenuItem page = Strings.loadPage(key);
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
        zoomLevel = cmdId;
        // Commands are cleared and the command id recorded before the box is shown, so its reply
        // is matched to cmdId.
        display.setCurrent(inputBox);
        backCommand = exitCommand;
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
     * Notifies only on the first call while paused is false; once paused is set, later calls just
     * raise busyCount.
     */
    public final void signal() {
        synchronized (this) {
            busyCount++;

            if (!paused) {
                paused = true;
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
    public final void closeConnectDialog() {
        if (errorAlert != null) {
            synchronized (errorAlert) {
                errorAlert.dismiss();
                errorAlert = null;
            }
        }
    }

    public final void closeLoadDialog() {
        if (activeForm != null) {
            synchronized (activeForm) {
                activeForm.dismiss();
                activeForm = null;
            }
        }
    }

    /**
     * Empties the screen stack under its lock so other threads never see a partly cleared Vector.
     */
    public final void clearScreenStack() {
        synchronized (favoriteItems) {
            favoriteItems.removeAllElements();
        }
    }

    /**
     * Removes the top modal, or does nothing when none is open.
     */
    public final void popModal() {
        synchronized (audioTypes) {
            if (!audioTypes.isEmpty()) {
                audioTypes.removeElementAt(audioTypes.size() - 1);
            }
        }
    }

    private void popScreen() {
        synchronized (favoriteItems) {
            if (!favoriteItems.isEmpty()) {
                favoriteItems.removeElementAt(favoriteItems.size() - 1);
            }
        }
    }

    /**
     * Returns the last pushed screen, or null when the stack is empty.
     */
    public final MenuItem getTopScreen() {
        synchronized (favoriteItems) {
            if (!favoriteItems.isEmpty()) {
                return (MenuItem) favoriteItems.lastElement();
            }

            return null;
        }
    }

    private MenuItem getTopModal() {
        synchronized (audioTypes) {
            if (!audioTypes.isEmpty()) {
                return (MenuItem) audioTypes.lastElement();
            }

            return null;
        }
    }

    private SettingsStore getTopSettings() {
        synchronized (chatList) {
            // A null return means no settings store has been pushed.
            return chatList.size() <= 0 ? null : (SettingsStore) chatList.elementAt(chatList.size() - 1);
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
    public static void saveSettings() {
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

    private static void loadPrefs() {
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
        active = true;
        saved = true;
        cursorPos = -1;
        captureMode = 1;
        painting = true;
        disconnectReason = 1;
        midlet = main;
        // Holds the MIDlet-Version attribute from the application descriptor.
        deviceModel = midlet.getAppProperty("MIDlet-Version");
        int disp = loadIntSetting(10);
        // Setting 10 picks between 1 and 2; any value other than 1, including a missing one, gives
        // 2.
        lineHeight = 2;
        if (disp == 1) {
            lineHeight = 1;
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
            // Store "46" is the one saveSettings writes; if it is missing or unreadable, settings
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

        // Must be assigned before loadConfig and reloadConfig run, in case they read userPrefs.
        userPrefs = settings;
        defaultConfig =  loadConfig(false);
        magicConfig = reloadConfig(false);
        currentState = 99;
        maxRetries = 99;
        storeIndex = new Hashtable();
        commands = new Command[2];
        candidates = new Vector();
        bookmarkItems = new Vector();
        chatList = new Vector();
        imageTypes = new Vector();
        imageCache = new Hashtable();
        paddingX = this.getWidth();
        paddingY = this.getHeight();
        // An off-screen 1x1 image supplies a Graphics object so fonts can be measured before
        // anything is painted.
        graphics = Image.createImage(1, 1).getGraphics();
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        menuOffset = lineHeight(graphics);
        normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        dialogWidth = normalFont.stringWidth("...");
        canvasHeight = boldFont.stringWidth("...");
        normalFont.stringWidth("(25/25)");
        dialogHeight = boldFont.stringWidth("(25/25)");
        menuIndex = normalFont.stringWidth(" ");
        // Derived sizes follow from menuOffset: with menuOffset 12 on a 240x320 canvas, keyCode is
        // 21, canvasWidth is 299, maxLines is 18, scrollY is 295 and scrollX is 236.
        keyCode = menuOffset + 6 + 3;
        canvasWidth = paddingY - keyCode;
        maxLines = menuOffset + 6;
        scrollY = canvasWidth - 4;
        scrollX = paddingX - 4;
        // For fonts 5 pixels high or less, the baseline plus 3 is used as the line spacing instead
        // of the reported height.
        if (graphics.getFont().getHeight() <= 5) {
            selectedIndex = graphics.getFont().getBaselinePosition() + 3;
        } else {
            selectedIndex = graphics.getFont().getHeight();
        }

        contacts = new Vector();
        contactGroups = new Vector();
        channelList = new Vector();
        accountEntries = new Vector();
        itemQueue = new Vector();
        groupList = new Vector();
        albumEntries = new Vector();
        filterList = new Vector();
        alertList = new Vector();
        itemStack = new Vector();
        formFields = new Vector();
        form = new Form(Strings.get(130));
        // Shift binds looser than addition, so this is 2*(height+6)-2; a line height of 12 gives
        // 34.
        maxItems = (lineHeight(graphics) + 6 << 1) - 2;
        iconSize = loadIntSetting(12);
        favoriteItems = new Vector();
        audioTypes = new Vector();
        display = FakeDisplay.getDisplay(midlet);
        // The first screen is shown before the worker starts, and the thread is started as the
        // very last step of construction.
        showScreen(4, Strings.get(177));
        workerThread = new Thread(this);
        workerThread.start();
    }

    public final void showStatusDialog() {
        visible = false;
        retryCount = 15;
        activeDialog = new AlertBox(Strings.get(183), retryCount, null,
                null);
        // When setting 8 is 1, the dialog fields are pre-filled with settings 1 and 2; otherwise
        // both fields are left null.
        boolean isFullscreen = userPrefs.getInt((short) 8).intValue() == 1;
        activeDialog.setFields(isFullscreen ? userPrefs
                .getString((short) 1) : null, isFullscreen ? userPrefs
                .getString((short) 2) : null);
    }

    /**
     * Shows a progress dialog, then either keeps or resets cached data depending on whether the
     * same account is logging in again, and finally hands the credentials to chatSession.
     */
    private void login(String username, String password) {
        aboutDialog.reset();
        activeForm = new AlertBox(this, 5, Strings.get(83));
        activeForm.show();
        // The name is lower-cased before it is compared with setting 1.
        if (username.toLowerCase().equals(userPrefs.getString((short) 1))) {
            // For the same user, the cache is cleared only when an error was recorded and the
            // session is not both open and ready.
            if (passwordText != null && (!aboutDialog.isOpen() || !aboutDialog.isReady())) {
                ContactList.clearCache();
                aboutDialog.reset();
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

        chatStore.setActive(chatStore.getEntry(1));
        chatSession.login(username, password);
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * When connected, the selected contact is remembered and a text input is opened with command
     * id 1, a 160-character limit and constraints TextField.ANY. The URI waits in noteText for
     * the answer. When not connected, a message is queued instead.
     */
    private void connectTo(String uri) {
        if (firstRun) {
            uploadTask = aboutDialog.getContact(aboutDialog.getSelectedIndex());
            downloadTask = null;
            clearScreenStack();
            showInput(Strings.get(301), "", 160, TextField.ANY, 1);
            noteText = uri;
        } else {
            addMessage(Strings.get(7), 23, Strings.get(152), retryCount, 3, -1);
            requestRepaint(Integer.MAX_VALUE);
        }
    }

    /**
     * The branches are tried in order with growing thresholds, so a low lastAction can fall
     * through to a later branch. For example, 1 while connected skips the second branch and may
     * still reach the third or fourth. Any value above 3 fails every test and returns without
     * doing anything.
     */
    public synchronized final void handleBackPress(int lastAction) {
        if (lastAction == 0 && loadIntSetting(10) == 2 && lineHeight == 1) {
            addMessage(Strings.get(354), 20, Strings.get(152), retryCount,
                    1, -1);
        } else if (lastAction <= 1 && !firstRun) {
            retryCount = 41;
            neverBlur = false;
        } else if (lastAction <= 2 && (versionText != null || homeUrl != null)) {
            // With displayMode 1 the stored versionText is shown as a message and notifying is set;
            // otherwise homeUrl is opened as a URL under command id 14.
            if (displayMode == 1) {
                addMessage(versionText, 14, Strings.get(21),
                        retryCount, 1, -1);
                notifying = true;
            } else {
                zoomLevel = 14;
                openUrl(homeUrl, null, false, true, null);
            }
        } else {
            if (lastAction > 3) {
                return;
            }

            // The last case resets the screen stack and moves captureMode to 85 before advancing.
            clearScreenStack();
            captureStep = 1;
            captureMode = 85;
            advanceStatus();
        }

    }

    /**
     * Adds one entry for each feature flag that is false, with action ids 85 to 89 in a fixed
     * order, so a fully enabled state gives a menu with no entries.
     */
    private static MenuItem buildMainMenu(boolean updating, String displayText) {
        MenuItem item = new MenuItem(27, displayText, false);
        if (!fullScreen) {
            item.addItem(-1, Strings.get(206), (byte) 1,
                    null, 85, false, null);
        }
        if (!dialogShown) {
            item.addItem(-1, Strings.get(344), (byte) 1,
                    null, 86, false, null);
        }
        if (!menuOpen) {
            item.addItem(-1, Strings.get(141), (byte) 1,
                    null, 87, false, null);
        }
        if (!vibrationEnabled) {
            item.addItem(-1, Strings.get(18), (byte) 1,
                    null, 88, false, null);
        }
        if (!loggedIn) {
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
    private static MenuItem buildChatMenu(ContactEntry contact) {
        MenuItem item = new MenuItem(25, Strings.get(237), false);
        if (contact.mainHandle != null && contact.mainPresence != 99) {
            item.addItem(-1, Strings.get(63), (byte) 1,
                    null, 1, false, null);
        }

        if (connected && contact.secondHandle != null && contact.secondPresence != 99) {
            item.addItem(-1, Strings.get(64), (byte) 1,
                    null, 4, false, null);
        }

        if (debugMode && contact.thirdHandle != null && contact.thirdPresence != 99) {
            item.addItem(-1, Strings.get(68), (byte) 1,
                    null, 6, false, null);
        }

        if (soundEnabled && contact.fourthHandle != null && contact.fourthPresence != 99) {
            item.addItem(-1, Strings.get(62), (byte) 1,
                    null, 8, false, null);
        }

        if (keyRepeat && contact.fifthHandle != null && contact.fifthPresence != 99) {
            item.addItem(-1, Strings.get(61), (byte) 1,
                    null, 5, false, null);
        }

        if (scrolling && contact.sixthHandle != null && contact.sixthPresence != 99) {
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
        int support = readCounter(1);
        // A non-zero counter gives entry style 1 and zero gives 2; the entries written as "support
        // == 0 ? 2 : 1" map the same way.
        menu.addItem(-1, "128x160", support != 0 ? (byte) 1 : 2, currentRes == 1 ?
                "*" : null, 1, false, null);
        support = readCounter(2);
        menu.addItem(-1, "240x320", support == 0 ? (byte) 2 : 1, currentRes == 2 ?
                "*" : null, 2, false, null);
        support = readCounter(3);
        menu.addItem(-1, "288x352", support != 0 ? (byte) 1 : 2, currentRes == 3 ?
                "*" : null, 3, false, null);
        support = readCounter(4);
        menu.addItem(-1, "480x640", support != 0 ? (byte) 1 : 2, currentRes == 4 ?
                "*" : null, 4, false, null);
        support = readCounter(5);
        menu.addItem(-1, "160x120", support != 0 ? (byte) 1 : 2, currentRes == 5 ?
                "*" : null, 5, false, null);
        support = readCounter(6);
        menu.addItem(-1, "320x240", support != 0 ? (byte) 1 : 2, currentRes == 6 ?
                "*" : null, 6, false, null);
        support = readCounter(7);
        menu.addItem(-1, "352x288", support == 0 ? (byte) 2 : 1, currentRes == 7 ?
                "*" : null, 7, false, null);
        support = readCounter(8);
        menu.addItem(-1, "640x480", support != 0 ? (byte) 1 : 2, currentRes == 8 ?
                "*" : null, 8, false, null);
        menu.finish();
        return menu;
    }


    /*
     * Keeps the chat canvas's shared state: a name-keyed table of image resources with space-separated
     * aliases, two token lists that are searched for inside text, pruning of an image record-store
     * cache, and the builders for its option menus. Resources come in through addResource, are decoded
     * from length-prefixed byte streams, and registerItem records them in storeIndex and
     * chatItem and can persist them through Strings.storeEntry. setTokens refills the bookmark and
     * history lists and then rebuilds chatItem from the bookmarks, which matchTokens later scans
     * against. Mutating methods lock storeIndex, the token vectors, chatStore or imageCache, so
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
        synchronized (this.candidates) {
            synchronized (this.bookmarkItems) {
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

                    while (bookmarkIndex < this.candidates.size()) {
                        String token = this.candidates.elementAt(bookmarkIndex).toString();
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

                        while (historyIndex < this.bookmarkItems.size()) {
                            String token = this.bookmarkItems.elementAt(historyIndex).toString();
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
    private static void purgeRecordStores() {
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
            Strings.flush();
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
     * Does nothing when getPageByName already finds the key, so a repeated key keeps its first
     * resource. Kinds 0 to 2 decode data as one image, kind 3 as an image array and kind 4 as a
     * packed image plus stream; any other kind leaves both null, so only the key and aliases get
     * registered. The item is always registered with persist set to true.
     */
    public final void addResource(int kind, String key, String aliases, String id, byte[] data) {
        synchronized (this.storeIndex) {
            if (aliases != null) {
                // Trimming keeps a leading or trailing space from producing an empty alias when
                // registerItem splits the string.
                aliases = aliases.trim();
            }

            MenuItem existing = this.getPageByName(key);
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
     * to chatItem (kind 3 shows its first image) and, if persist, written through
     * Strings.storeEntry. Each space-separated alias that differs from the key is then mapped to
     * the key String and, if persist, stored as a kind 0 entry with no id or data. Returns null at
     * the first failed write, leaving earlier map entries in place; otherwise returns the item.
     * Example: key "k", aliases "x y" adds x and y both mapping to "k".
     */
    private MenuItem registerItem(MenuItem item, boolean persist, byte[] data) {
        synchronized (this.storeIndex) {
            if (item.image == null && item.values == null) {
                this.storeIndex.put(item.key, item);
            } else {
                this.storeIndex.put(item.key, item);
                switch (item.kind) {
                    case 0:
                    case 1:
                    case 2:
                    case 4: {
                        this.chatItem.add(item.resourceId, item.image, item.key);
                        break;
                    }
                    case 3: {
                        // an empty image list shows no image
                        this.chatItem.add(item.resourceId, item.values.length == 0 ? null : item.values[0], item.key);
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
                        this.storeIndex.put(item.aliases.substring(start, end), item.key);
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
     * chatItem is rebuilt afterwards from the new bookmarks.
     */
    public final void setTokens(String bookmarks, String history) {
        synchronized (this.candidates) {
            this.candidates.removeAllElements();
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
                        this.candidates.addElement(token);
                    }
                    start = end + 1;
                }
            }
        }

        synchronized (this.bookmarkItems) {
            this.bookmarkItems.removeAllElements();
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
                        this.bookmarkItems.addElement(token);
                    }
                    start = end + 1;
                }
            }
        }

        this.rebuildTokenTree();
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
                index = this.chatStore.register(dialog);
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
                this.chatStore.register(target);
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
     * Empties chatItem and re-adds one entry per bookmark in order: a bookmark known in
     * storeIndex shows its item's id, key and image (the first image for kind 3), and an
     * unknown one gets an entry with a null id and image.
     */
    private void rebuildTokenTree() {
        // under registerItem's lock and setTokens' lock, so a resource registered or tokens set
        // on another thread meanwhile are neither lost nor read half changed
        synchronized (this.storeIndex) {
            synchronized (this.candidates) {
                this.chatItem.clear();

                for (int i = 0; i < this.candidates.size(); ++i) {
                    if (this.storeIndex.containsKey(this.candidates.elementAt(i).toString())) {
                        MenuItem item = (MenuItem) this.storeIndex.get(this.candidates.elementAt(i).toString());
                        switch (item.kind) {
                            case 0:
                            case 1:
                            case 2:
                            case 4: {
                                this.chatItem.add(new MenuItem(item.resourceId, item.key, item.image));
                                break;
                            }
                            case 3: {
                                // a list that failed to unpack (null) or holds no image shows no image
                                this.chatItem.add(new MenuItem(item.resourceId, item.key,
                                        item.values == null || item.values.length == 0 ? null : item.values[0]));
                            }
                        }
                    } else {
                        this.chatItem.add(new MenuItem(null, this.candidates.elementAt(i).toString(), null));
                    }
                }
            }
        }
    }

    /**
     * When firstRun is set, switches to screen 17, replaces activeDialog with a new form and fills its
     * type 0 and 3 rows from entry; when firstRun is not set it only sets neverBlur and posts a
     * message. The loop ends at the row labelled Strings.get(201), so later rows are left as
     * built.
     */
    private void applyContentEntry(ContactEntry entry) {
        if (firstRun) {
            boolean removeNext = true;
            retryCount = 17;
            this.clearScreenStack();
            this.activeDialog = new AlertBox(Strings.get(186), 17, null, null);

            for (int i = 0; i < this.activeDialog.size(); ++i) {
                if (this.activeDialog.getFieldType(i) == 0 || this.activeDialog.getFieldType(i) == 3) {
                    String name;
                    String detail;
                    if (this.activeDialog.getLabel(i) != null && this.activeDialog.getLabel(i).equals(Strings.get(200))) {
                        // For a type 1 entry with a value, the label becomes the value and the
                        // detail names the person; displayName is preferred over username.
                        // Example: displayName "Ann", value "123" gives detail "Ann (123)".
                        if (entry.type == 1 && entry.value != null) {
                            this.activeDialog.setLabel(i, entry.value);
                            if (entry.username != null || entry.displayName != null) {
                                StringBuffer buffer = new StringBuffer();
                                if (entry.displayName != null) {
                                    name = entry.displayName;
                                } else {
                                    name = entry.username;
                                }

                                detail = buffer.append(name).append(" (").append(entry.value).append(")").toString();
                                this.activeDialog.setDetail(i, detail);
                            }
                        } else if (entry.type == 1) {
                            if (entry.displayName != null) {
                                AlertBox form = this.activeDialog;
                                if (entry.displayName != null) {
                                    name = entry.displayName;
                                } else {
                                    name = entry.username;
                                }

                                form.setLabel(i, name);
                                form = this.activeDialog;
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
                            this.activeDialog.removeAt(i);
                        }
                    } else if (this.activeDialog.getLabel(i) != null && this.activeDialog.getLabel(i).equals(Strings.get(201))) {
                        // Shows userAgent as the label and the same text with a leading "+"
                        // as the detail.
                        this.activeDialog.setLabel(i, userAgent);
                        this.activeDialog.setDetail(i, (new StringBuffer()).append("+").append(userAgent).toString());
                        // When the earlier row stayed, the first type 5 row from here on is
                        // removed as well.
                        if (removeNext) {

                            // skip ahead to the next item of type 5 and remove it
                            while (this.activeDialog.getFieldType(i) != 5) {
                                ++i;
                            }

                            this.activeDialog.removeAt(i);
                            break;
                        }
                        break;
                    }
                }
            }

            this.requestRepaint(Integer.MAX_VALUE);
        } else {
            this.neverBlur = true;
            this.addMessage(Strings.get(7), 23, Strings.get(152), retryCount, 3, -1);
            this.requestRepaint(Integer.MAX_VALUE);
        }

    }

    /**
     * The first and last entries are always present; the two middle entries appear only when the
     * selected row of activeDialog is labelled Strings.get(200). The loop stops at the first type 1
     * contact, so found is only ever 0 or 1, and it decides whether the third entry gets style 1
     * or style 2.
     */
    private MenuItem buildAccountMenu() {
        MenuItem menu;
        (menu = new MenuItem(43, Strings.get(70), false)).addItem(-1, Strings.get(118), (byte) 1, null, -1, false, null);
        int found;
        if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(200))) {
            found = 0;
            menu.addItem(-1, Strings.get(119), (byte) 1, null, -1, false, null);

            for (int i = 0; i < this.aboutDialog.size(); ++i) {
                if (this.aboutDialog.getContact(i).type == 1) {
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
     * The two entries' value texts follow active and whether authStage differs from 1.
     */
    private MenuItem buildSettingsMenu() {
        MenuItem menu;
        (menu = new MenuItem(62, Strings.get(151), false)).addItem(-1, Strings.get(240), (byte) 1, this.active ? Strings.get(147) : Strings.get(293), -1, false, null);
        menu.addItem(-1, Strings.get(112), (byte) 1, this.authStage != 1 ? Strings.get(147) : Strings.get(293), -1, false, null);
        menu.finish();
        return menu;
    }

    private MenuItem buildPrivacyMenu() {
        MenuItem menu;
        (menu = new MenuItem(1, Strings.get(191), false)).addItem(-1, Strings.get(242), this.chatSession.secure ? (byte) 2 : (byte) 1, null, -1, false, null, true);
        menu.addItem(-1, Strings.get(121), (byte) 1, null, -1, false, null);
        menu.finish();
        return menu;
    }

    /**
     * Entries use ids 8 to 11 with values 1, 4, 3 and 99; the one equal to currentState carries
     * "*".
     */
    private MenuItem buildFilterMenu() {
        MenuItem menu;
        (menu = new MenuItem(9, Strings.get(234), false)).addItem(8, Strings.get(224), (byte) 1, this.currentState == 1 ? "*" : null, 1, false, null);
        menu.addItem(9, Strings.get(28), (byte) 1, this.currentState == 4 ? "*" : null, 4, false, null);
        menu.addItem(10, Strings.get(35), (byte) 1, this.currentState == 3 ? "*" : null, 3, false, null);
        menu.addItem(11, Strings.get(26), (byte) 1, this.currentState == 99 ? "*" : null, 99, false, null);

        menu.finish();
        return menu;
    }

    /**
     * Adds a leading Strings.get(218) entry only when zoomLevel is 33, then one entry per aboutDialog
     * contact in order, carrying its label and id.
     */
    private MenuItem buildListMenu(String title, boolean extended) {
        MenuItem menu = new MenuItem(8, title, false);
        if (zoomLevel == 33) {
            menu.addItem(-1, Strings.get(218), (byte) 1, null, -1, false, null);
        }

        Vector contacts = this.aboutDialog.getContacts();
        for (int i = 0; i < contacts.size(); ++i) {
            menu.addItem(-1, ((ContactEntry) contacts.elementAt(i)).label, (byte) 1, null, ((ContactEntry) contacts.elementAt(i)).id, false, null);
        }

        menu.finish();
        return menu;
    }

    /**
     * Joins the labels of the selected items, each followed by a space, and sends the result to
     * Strings.setStatus; both branches build the same form. Example: "a" and "b" selected gives "a
     * b ", and nothing selected gives "".
     */
    public final void updateStatusFromSelection() {
        String status = "";
        Vector items = this.statusItem.getItems();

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

        Strings.setStatus(status);
    }

    /**
     * Adds an optional first entry when withExtra is set, then three fixed entries, then the
     * entries from albumEntries via appendItems, and calls finish only after all of them are in.
     */
    private MenuItem buildMainMenu(boolean withExtra) {
        MenuItem menu = new MenuItem(46, Strings.get(191), false);
        if (withExtra) {
            menu.addItem(-1, Strings.get(73), (byte) 1, null, -1, false, null, true);
        }

        menu.addItem(-1, Strings.get(288), (byte) 1, null, -1, false, null, true);
        menu.addItem(-1, Strings.get(373), (byte) 1, null, -1, true, null);
        menu.addItem(-1, Strings.get(76), (byte) 1, null, -1, false, null);
        menu = appendItems(menu, this.albumEntries);
        menu.finish();
        return menu;
    }

    /**
     * Every entry uses style 1 when ChatSession.enabled is set and style 2 otherwise, so all five
     * change together.
     */
    private static MenuItem buildMediaMenu() {
        MenuItem menu;
        (menu = new MenuItem(59, Strings.get(195), false)).addItem(-1, Strings.get(368), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.addItem(-1, Strings.get(369), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.addItem(-1, Strings.get(194), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.addItem(-1, Strings.get(370), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.addItem(-1, Strings.get(192), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.finish();
        return menu;
    }

    /**
     * Both entries take style 1 or style 2 from ChatSession.enabled, like the media menu.
     */
    private static MenuItem buildOptionsMenu() {
        MenuItem menu;
        (menu = new MenuItem(61, Strings.get(44), false)).addItem(-1, Strings.get(41), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.addItem(-1, Strings.get(299), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.finish();
        return menu;
    }

    /**
     * All four entries take their style from ChatSession.enabled.
     */
    private static MenuItem buildHelpMenu() {
        MenuItem menu;
        (menu = new MenuItem(62, Strings.get(92), false)).addItem(-1, Strings.get(69), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.addItem(-1, Strings.get(5), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.addItem(-1, Strings.get(36), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.addItem(-1, Strings.get(313), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.finish();
        return menu;
    }

    /*
     * Builds the option menus this canvas shows, each as a MenuItem tree whose labels come from
     * Strings.get by number. Most builders pick an entry style of 1 when ChatSession.enabled is true
     * and 2 otherwise, add fixed entries, and may call fillSettings and then appendItems to add the
     * entries held in one of the instance vectors. Every builder packs its result before returning it.
     * Five static flags and five partner flags decide which entries the alerts, options and status
     * menus carry, and captureMode picks which pair buildStatusMenu reads. Each call creates a new
     * MenuItem, so a change in online state or in the flags shows only in menus built afterwards.
     */
    /**
     * Implements CommandListener, Runnable and PublicKeys; the fields below hold the lists and flags
     * that the menu builders read, and the static ones are shared by every instance.
     */

    /**
     * Static, so the only state it reads is ChatSession.enabled; all five entries under title 235
     * share the same style.
     */
    private static MenuItem buildSettingsMenu2() {
        byte style = ChatSession.enabled ? (byte) 1 : (byte) 2;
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
    private static MenuItem buildAccountMenu2() {
        byte style = ChatSession.enabled ? (byte) 1 : (byte) 2;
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
     * Strings. fillSettings runs on the menu before appendItems receives it, and the MenuItem
     * returned by appendItems, not the original, is the one packed and returned.
     */
    private MenuItem buildMainListMenu() {
        byte style;
        if (ChatSession.enabled) {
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
        fillSettings(menu, true);

        MenuItem result = appendItems(menu, this.contacts);
        result.finish();
        return result;
    }

    /**
     * Same shape as the main list menu: one fixed entry, then fillSettings, then the channelList
     * vector through appendItems.
     */
    private MenuItem buildChatMenu() {
        byte style;
        if (ChatSession.enabled) {
            style = 1;
        } else {
            style = 2;
        }

        MenuItem menu = new MenuItem(62, Strings
                .get(220), false);

        menu.addItem(-1, Strings
                .get(332), style, null, -1, false, null, true);
        fillSettings(menu, true);

        MenuItem result = appendItems(menu, this.channelList);
        result.finish();
        return result;
    }

    /**
     * Same shape again, with two fixed entries under id 39; contactGroups is the vector passed to
     * appendItems.
     */
    private MenuItem buildFriendsMenu() {
        byte style;
        if (ChatSession.enabled) {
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

        MenuItem result = appendItems(menu, this.contactGroups);
        result.finish();
        return result;
    }

    private static MenuItem buildOptionsMenu2() {
        byte style;
        if (ChatSession.enabled) {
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
        // the five partner flags are set. For example, fullScreen with scrolling qualifies, but
        // fullScreen alone does not.
        if ((fullScreen || dialogShown || menuOpen ||
                vibrationEnabled || loggedIn) && (connected ||
                debugMode || soundEnabled || keyRepeat || scrolling)) {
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
    private MenuItem buildAlertsMenu() {
        MenuItem menu = new MenuItem(27, Strings
                .get(188), false);
        // The header appears only if some alert flag is set. It reads 294 when every partner flag
        // is clear and 295 as soon as one partner is set.
        if (fullScreen || dialogShown || menuOpen ||
                vibrationEnabled || loggedIn) {
            if (!connected && !debugMode && !soundEnabled && !keyRepeat &&
                    !scrolling) {
                menu.addItem(-1, Strings
                        .get(294), ((byte) 1), null, -1, false, null);
            } else {
                menu.addItem(-1, Strings
                        .get(295), ((byte) 1), null, -1, false, null);
            }
        }

        // Each flag adds its own entry carrying a code from 85 to 89. These codes are the
        // captureMode values that buildStatusMenu handles.
        if (fullScreen) {
            menu.addItem(-1, Strings.get(206), ((byte) 1), null,
                    85, true, null);
        }

        if (dialogShown) {
            menu.addItem(-1, Strings.get(344), ((byte) 1), null,
                    86, true, null);
        }

        if (menuOpen) {
            menu.addItem(-1, Strings.get(141), ((byte) 1), null,
                    87, true, null);
        }

        if (vibrationEnabled) {
            menu.addItem(-1, Strings.get(18), ((byte) 1), null,
                    88, true, null);
        }

        if (loggedIn) {
            menu.addItem(-1, Strings.get(363), ((byte) 1), null,
                    89, true, null);
        }

        // Reaching the else branch means no flag is set, because every set flag adds an entry
        // above.
        if (menu.items.size() > 0) {
            // Closing entry 14 is added unless all five flags are set. With only dialogShown true,
            // the menu holds header 294, entry 344 with code 86, and entry 14.
            if (!(fullScreen) || !(dialogShown) ||
                    !(menuOpen) || !(vibrationEnabled) ||
                    !(loggedIn)) {
                menu.addItem(-1, Strings.get(14), ((byte) 1), null,
                        -1, true, null);
            }
        } else {
            // The menu built above is discarded, and the one built by buildMainMenu with label 14
            // is packed and returned instead.
            menu = buildMainMenu(false, Strings
                    .get(14));
        }

        menu.finish();
        return menu;
    }

    /**
     * Has three shapes. With both booleans false, it gives action entries plus settings and the
     * accountEntries entries. With withDetails, it gives action and detail entries. With
     * detailsOnly, it gives detail entries alone.
     */
    private MenuItem buildItemMenu(ContactEntry contact, boolean withDetails, boolean detailsOnly) {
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

        if (ChatSession.enabled) {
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
            // result of appendItems with accountEntries is returned instead.
            menu.addItem(-1, Strings.get(204), style, null,
                    -1, true, null, true);
            fillSettings(menu, true);

            MenuItem result = appendItems(menu, this.accountEntries);
            menu = result;
            menu.finish();
            return menu;
        }

        menu.finish();
        return menu;
    }

    /**
     * Builds the status menu for the alert whose code is in captureMode. Each case sets whether the
     * alert flag is on, whether its stored setting equals 1, the action code, and whether the
     * partner flag swaps the action label.
     */
    public final MenuItem buildStatusMenu() {
        boolean hasSetting = false;
        String actionLabel = Strings
                .get(296);
        boolean available = false;
        byte action = 0;
        // Mapping per code: 85 uses fullScreen, setting 4, connected, action 2. 86 uses
        // dialogShown, setting 5, debugMode, action 4. 87 uses menuOpen, setting 3, soundEnabled,
        // action 6. 88 uses vibrationEnabled, setting 7, keyRepeat, action 3. 89 uses loggedIn,
        // setting 21, scrolling, action 7.
        if (captureMode == 85) {
            if (fullScreen) {
                available = true;
            } else {
                available = false;
            }

            if (this.loadIntSetting(4) == 1) {
                hasSetting = true;
            } else {
                hasSetting = false;
            }

            if (connected) {
                actionLabel = Strings
                        .get(297);
            }

            action = 2;
        } else if (captureMode == 86) {
            if (dialogShown) {
                available = true;
            } else {
                available = false;
            }

            if (this.loadIntSetting(5) == 1) {
                hasSetting = true;
            } else {
                hasSetting = false;
            }

            if (debugMode) {
                actionLabel = Strings
                        .get(297);
            }

            action = 4;
        } else if (captureMode == 87) {
            if (menuOpen) {
                available = true;
            } else {
                available = false;
            }

            if (this.loadIntSetting(3) == 1) {
                hasSetting = true;
            } else {
                hasSetting = false;
            }

            if (soundEnabled) {
                actionLabel = Strings
                        .get(297);
            }

            action = 6;
        } else if (captureMode == 88) {
            if (vibrationEnabled) {
                available = true;
            } else {
                available = false;
            }

            if (this.loadIntSetting(7) == 1) {
                hasSetting = true;
            } else {
                hasSetting = false;
            }

            if (keyRepeat) {
                actionLabel = Strings
                        .get(297);
            }

            action = 3;
        } else if (captureMode == 89) {
            if (loggedIn) {
                available = true;
            } else {
                available = false;
            }

            if (this.loadIntSetting(21) == 1) {
                hasSetting = true;
            } else {
                hasSetting = false;
            }

            if (scrolling) {
                actionLabel = Strings
                        .get(297);
            }

            action = 7;
        }

        // The title comes from getStatusLabel. The first entry carries the chosen action code, so
        // for captureMode 88 it carries 3.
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
        menu.finish();
        return menu;
    }

    /**
     * Builds the menu for the item selected in chatStore. The item's kind picks the subtitle and
     * entries, its category gates some of them, and the kind also picks which vector appendItems
     * receives.
     */
    private MenuItem buildPageMenu() {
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
                // categories 4, 6, 8, 5 and 7 pass only when hidden, retrying,
                // compactView, cancelPending or forceRedraw is true. A category-5 item with
                // cancelPending false gets none of these three entries.
                if ((current.getImType() == 1) || ((current.getImType() ==
                        4) && (this.hidden)) || ((current
                        .getImType() == 6) && (this.retrying)) || (
                        (current.getImType() == 8) && (this.compactView)) ||
                        ((current.getImType() ==
                                5) && (this.cancelPending)) ||
                        ((current.getImType() ==
                                7) && (this.forceRedraw))) {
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

                // Kind 2 always appends itemStack, whatever the category.
                entries = this.itemStack;
            } else {
                menu.setSubtitle(Strings.get(237));
                if (current.getImType() == 1) {
                    menu.addItem(-1, Strings
                            .get(329), ((byte) 1),
                            null, -1, false, null);
                }

                if ((current.getImType() == 1) || ((current.getImType() ==
                        4) && (this.hidden)) || ((current
                        .getImType() == 6) && (this.retrying)) || (
                        (current.getImType() == 8) && (this.compactView)) ||
                        ((current.getImType() ==
                                5) && (this.cancelPending)) ||
                        ((current.getImType() ==
                                7) && (this.forceRedraw))) {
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
                    entries = this.alertList;
                }
            }
        } else {
            // Kind 3 uses the item's own chatId as the subtitle and always shows the full entry set
            // with codes 100 to 106. formFields is appended.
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
            entries = this.formFields;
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
     * Leaves the static zoomLevel equal to mode. The title depends on mode: 26 gives label 326, 55
     * gives label 55, and any other value gives 292.
     */
    private static MenuItem buildVerifyMenu(int mode) {
        zoomLevel = 55;
        MenuItem menu = mode != 26 ?
                (mode != 55 ?
                        new MenuItem(28,
                                Strings
                                        .get(292), false) :
                        new MenuItem(28, Strings
                                .get(55), false)) :
                new MenuItem(28, Strings
                        .get(326), false);

        zoomLevel = mode;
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

        menu.finish();
        return menu;
    }

    /**
     * Static builder showing three stored toggles and a final entry, all in the online style.
     */
    private static MenuItem buildAccountInfoMenu() {
        int style;
        if (ChatSession.enabled) {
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
    private MenuItem buildSecurityMenu() {
        byte style;
        if (ChatSession.enabled) {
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

        // aboutDialog.enabled true shows label 359, false shows 360; aboutDialog must be set before this
        // runs, since it is read without a check.
        String label = !this.aboutDialog.enabled ? Strings
                .get(360) :
                Strings
                        .get(359);

        menu.addItem(-1, label, style, null, -1, false, null);
        menu.addItem(-1, Strings
                .get(324), style, null, -1, false, null);
        menu.finish();
        return menu;
    }

    private MenuItem buildHistoryMenu() {
        int style;
        if (ChatSession.enabled) {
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

        // groupList goes to appendItems without a fillSettings call, unlike the list menus.
        MenuItem result = appendItems(menu, this.groupList);
        result.finish();
        return result;
    }

    /**
     * Uses the contact's title field directly, with no fallback as in buildItemMenu.
     */
    private MenuItem buildDetailMenu(ContactEntry contact) {
        byte style;
        if (ChatSession.enabled) {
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
                .get(139), style, null, -1, false, null);
        menu.addItem(-1, Strings
                .get(136), style, null, -1, false, null, true);
        fillSettings(menu, true);

        // The itemQueue vector is appended after the settings entries that fillSettings added, and
        // the returned MenuItem is the one packed.
        MenuItem result = appendItems(menu, this.itemQueue);
        menu = result;
        menu.finish();
        return menu;
    }


    /*
     * Draws the chat application's screen from a set of redraw flags and the current screen number,
     * and builds the contact options menu. paint() first flushes queued session entries, then turns
     * the oldest queued request or notice, or a pending favourite, into a message once nothing covers
     * the screen. It then draws the base screen chosen by retryCount and chatStore's window type.
     * Over that it layers the active dialog, the top menu or the popup stack, and the close dialog.
     * Last, it picks the two soft-key commands for whatever is on top and clears frameCount.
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
        if (ChatSession.enabled) {
            style = 1;
        } else {
            style = 2;
        }
        MenuItem menu = new MenuItem(10, Strings.get(66), false);
        MenuItem root = chatStore.getRoot();
        // With an empty list there is no selection to read, so only the fixed entries are added.
        if (statusItem.getItemCount() > 0) {
            MenuItem selected = statusItem.getItem(statusItem.getSelectedIndex());
            if (selected.actionType != 1) {
                if (selected.actionType == 2) {
                    if (selected.extended) {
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
                if (selected.active) {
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
        // appendItems registers the menu with filterList; the menu it returns is the one prepared and
        // handed back, not the local menu.
        MenuItem result = appendItems(menu, filterList);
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
            window = chatStore.getWindow(chatStore.currentIndex);
        }
        // With no flags set nothing is drawn at all, not even the soft keys.
        if (frameCount != 0) {
            // Queued session entries are flushed on a full redraw, or when bit 0x40 is clear, but
            // never on screen 10. For example, frameCount 0x40 alone skips the flush.
            if ((frameCount == 0x7fffffff || (frameCount & 0x40) <= 0) && retryCount != 10
                    && aboutDialog != null && aboutDialog.getQueuedCount() > 0) {
                aboutDialog.flushQueue();
                aboutDialog.refresh();
            }
            // show queued requests and notices once nothing else covers the screen
            if ((!imageTypes.isEmpty() || !chatList.isEmpty()) && errorAlert == null && activeForm == null
                    && audioTypes.isEmpty() && favoriteItems.isEmpty() && display.getCurrent() != inputBox
                    && display.getCurrent() != messageBox
                    && (retryCount == 10 || retryCount == 6 || retryCount == 50)) {
                // Only one item is handled per paint. A category 2 item in requestState 1 becomes
                // a message with code 43 and kind 7. A category 1 item becomes code 51 with kind 9
                // when noticeType is 1 and kind 8 when it is 2. Missing text falls back to a fixed
                // string.
                if (!imageTypes.isEmpty()) {
                    MenuItem item = (MenuItem) imageTypes.firstElement();
                    if (item.category == 2) {
                        if (item.requestState == 1) {
                            if (item.requestType == 0) {
                                addMessage(item.requestSender, 43, item.requestText != null ? item.requestText : Strings.get(152), retryCount, 7, -1);
                            } else if (item.requestType == 1) {
                                addMessage(item.requestSender, 43, item.requestText != null ? item.requestText : Strings.get(337), retryCount, 7, -1);
                            }
                        }
                    } else if (item.category == 1) {
                        if (item.noticeType == 1) {
                            addMessage(item.noticeSender, 51, item.noticeText != null ? item.noticeText : Strings.get(241), retryCount, 9, -1);
                        } else if (item.noticeType == 2) {
                            addMessage(item.noticeSender, 51, item.noticeText != null ? item.noticeText : Strings.get(241), retryCount, 8, -1);
                        }
                    }
                    // A full redraw is requested after the message is added, so the screen catches
                    // up on the next paint.
                    requestRepaint(0x7fffffff);
                } else if (!chatList.isEmpty()) {
                    // The chatList lock is held while the top settings value 4 is read and
                    // the message is added.
                    synchronized (chatList) {
                        addMessage(getTopSettings().getString((short) 4), zoomLevel, Strings.get(124), retryCount, 5, -1);
                    }
                    requestRepaint(0x7fffffff);
                }
            }

            // The base screen is redrawn on a full redraw, when frameCount is exactly 2, when
            // none of bits 0x4, 0x10 and 0x8 is set, or whenever a close dialog is open. For
            // example, 0x8 alone with no close dialog skips straight to the overlays.
            if (frameCount == 0x7fffffff || frameCount == 2
                    || (frameCount & 0x4) <= 0 && (frameCount & 0x10) <= 0 && (frameCount & 0x8) <= 0
                    || activeForm != null) {
                // On a partial redraw with a menu, popup or dialog open and no overlay bit set,
                // drawing the base would cover the overlay. The method therefore flushes the queue
                // and returns without clearing frameCount, so the flags survive to the next
                // paint.
                if (frameCount != 0x7fffffff && (!audioTypes.isEmpty() || !favoriteItems.isEmpty() || errorAlert != null)
                        && (frameCount & 0x4) == 0 && (frameCount & 0x10) == 0 && (frameCount & 0x8) == 0) {
                    if (aboutDialog != null && aboutDialog.getQueuedCount() > 0) {
                        aboutDialog.flushQueue();
                        aboutDialog.refresh();
                    }
                    return;
                }

                if (retryCount == 10 || retryCount == 6 || retryCount == 50 || retryCount == 55 || retryCount == 48) {
                    // Bit 0x1 paints the chat store. When it is the only flag, the flags are
                    // cleared and painting stops there.
                    if ((frameCount & 0x1) > 0) {
                        chatStore.paint(g);
                        if (frameCount == 0x1) {
                            framesDone(requests);
                            return;
                        }
                        // A closing overlay is hidden here once, so it is not drawn again below.
                        if (chatStore.overlayClosing && chatStore.overlayVisible) {
                            chatStore.overlayVisible = false;
                        }
                        // A visible overlay is drawn on a panel below keyCode and the commands are
                        // cleared. The method then returns, leaving frameCount set.
                        if (chatStore.overlayVisible) {
                            Strings.drawPanel(g, 0, keyCode, 2, paddingX, paddingY - keyCode, false, false);
                            Strings.fillBackground(g, 0, keyCode, paddingX, paddingY - keyCode);
                            chatStore.paintOverlay(g);
                            clearCommands();
                            return;
                        }
                    }

                    // Bits 0x2, 0x40 and 0x80 redraw the current window's content, chosen by
                    // window type.
                    if ((frameCount & 0x2) > 0 || (frameCount & 0x40) > 0 || (frameCount & 0x80) > 0) {
                        switch (chatStore.getType(chatStore.currentIndex)) {
                            case 1:
                                // A partial redraw carrying 0x40 passes true to paintEntries. The
                                // height it returns becomes cmd_height.
                                if (frameCount != 0x7fffffff && (frameCount & 0x40) > 0) {
                                    cmd_height = aboutDialog.paintEntries(g, true);
                                } else {
                                    cmd_height = aboutDialog.paintEntries(g, false);
                                }
                                // On partial redraws of these window types the soft keys already
                                // shown are kept.
                                if (frameCount != 0x7fffffff) {
                                    paintCommands = false;
                                }
                                break;
                            case 2:
                                alertManager.paint(g);
                                cmd_height = paddingY;
                                if (frameCount != 0x7fffffff) {
                                    paintCommands = false;
                                }
                                break;
                            case 8:
                                // An empty list triggers one list request, unless request 713 has
                                // already been made; the list is painted either way.
                                if (statusItem.getItemCount() == 0 && !chatSession.hasPending((short) 713)) {
                                    chatSession.requestList();
                                }
                                statusItem.paintList(g);
                                cmd_height = paddingY;
                                break;
                            case 7:
                                // The clip is reset after the chat view so the store paints across
                                // the whole screen.
                                window.browserView.paint(g);
                                g.setClip(0, 0, paddingX, paddingY);
                                chatStore.paint(g);
                                // A redraw of exactly 0x80 leaves the soft keys untouched.
                                if (frameCount == 0x80) {
                                    paintCommands = false;
                                }
                                cmd_height = paddingY;
                                break;
                            default:
                                chatStore.getChat(chatStore.currentIndex).paintFull(g);
                                cmd_height = paddingY;
                                if (frameCount != 0x7fffffff) {
                                    paintCommands = false;
                                }
                                break;
                        }
                    }
                } else if (retryCount == 45) {
                    // Screen 45 is drawn only once its state reaches 1. Before that cmd_height
                    // stays 0.
                    if (menuModel.state >= 1) {
                        menuModel.paint(g);
                        cmd_height = paddingY;
                    }
                } else if (retryCount == 47) {
                    contactList.paint(g);
                    cmd_height = paddingY;
                } else if (retryCount == 7 || retryCount == 59) {
                    if (retryCount == 7) {
                        // chatItem.paint returns a name. When the name differs from statusMessage
                        // and a page with that name exists, dismissed is set and a thread waiting
                        // on this canvas is woken. Otherwise a login is started for that name.
                        // statusMessage itself is not changed here.
                        String s = chatItem.paint(g);
                        if (s != null && (statusMessage == null || !statusMessage.equals(s))) {
                            if (getPageByName(s) != null) {
                                dismissed = true;
                                synchronized (this) {
                                    try {
                                        notify();
                                    } catch (Exception ignored) {}
                                }
                            } else {
                                startLogin(s, 0);
                            }
                        }
                    } else if (retryCount == 59) {
                        selectedItem.paint(g);
                    }

                    cmd_height = paddingY;
                    if (frameCount != 0x7fffffff) {
                        paintCommands = false;
                    }
                } else {
                    // A form is rebuilt only when the screen number differs from the form's.
                    // Screen 15 goes through showStatusDialog instead, and unlisted screens keep
                    // the previous form.
                    if (activeDialog == null || activeDialog.screenId != retryCount) {
                        switch (retryCount) {
                            case 1:
                                activeDialog = new AlertBox(Strings.get(372), retryCount, null, aboutDialog.getCountryList());
                                break;
                            case 9:
                                activeDialog = new AlertBox(Strings.get(87), retryCount, null, null);
                                break;
                            case 13:
                            case 54:
                                activeDialog = new AlertBox(Strings.get(86), retryCount, null, null);
                                break;
                            case 14:
                                activeDialog = new AlertBox(Strings.get(126), retryCount, null, null);
                                break;
                            case 15:
                                showStatusDialog();
                                break;
                            case 17:
                                activeDialog = new AlertBox(Strings.get(186), retryCount, null, null);
                                break;
                            case 23:
                                activeDialog = new AlertBox(Strings.get(158), retryCount, null, null);
                                break;
                            case 30:
                                activeDialog = new AlertBox(Strings.get(248), retryCount, null, null);
                                break;
                            case 40:
                                activeDialog = new AlertBox(Strings.get(262), retryCount, null, null);
                                break;
                            case 41:
                                activeDialog = new AlertBox(Strings.get(8), retryCount, null, null);
                                break;
                            case 43:
                                activeDialog = new AlertBox(Strings.get(340), retryCount, null, null);
                                break;
                            case 52:
                                activeDialog = new AlertBox(Strings.get(15), retryCount, null, aboutDialog.getCountryList());
                                break;
                            case 57:
                                activeDialog = new AlertBox(Strings.get(11), retryCount, null, aboutDialog.getCountryList());
                                break;
                            default:
                                break;
                        }
                    }
                    // Only screen 49 builds an error alert here; screens 18 and 36 draw whichever
                    // error alert already exists.
                    if ((closeDialog == null || closeDialog.screenId != retryCount) && retryCount == 49) {
                        closeDialog = new AlertBox(Strings.get(193), retryCount, null, null);
                    }
                    switch (retryCount) {
                        case 18:
                        case 36:
                        case 49:
                            closeDialog.paint(g);
                            break;
                        default:
                            activeDialog.paint(g);
                            break;
                    }
                    cmd_height = paddingY;
                }
            }

            // j is the popup offset, starting at 3 and growing by 10 per popup. k is 2, or the
            // close dialog's height plus 2. With three popups, j runs 3, 13, 23.
            int j = 3;
            int k;
            if (activeForm != null) {
                k = activeForm.height + 2;
            } else {
                k = 2;
            }
            // At most one of these layers is drawn, in this priority: the active dialog, then the
            // top menu, then the popup stack.
            // Read once: the session's thread may close the dialog (and null the field) meanwhile.
            AlertBox alert = errorAlert;
            if (alert != null) {
                synchronized (alert) {
                    // A partial redraw with 0x10 repaints only the dialog, clears the flags and
                    // returns. The close dialog and the soft keys are skipped.
                    if (frameCount != 0x7fffffff && (frameCount & 0x10) > 0) {
                        alert.paintDialog(g, false);
                        framesDone(requests);
                        return;
                    }
                    alert.paintDialog(g, true);
                }
            } else if (!audioTypes.isEmpty()) {
                synchronized (audioTypes) {
                    // A full redraw clears the background before drawing; only the last menu in
                    // the vector is painted.
                    if (frameCount == 0x7fffffff) {
                        g.setClip(0, 0, paddingX, paddingY);
                        Strings.fillBackground(g, 0, 0, paddingX, paddingY);
                    }

                    ((MenuItem) audioTypes.lastElement()).paintMenu(g, 0);
                    // A partial redraw with 0x8 stops after the menu.
                    if (frameCount != 0x7fffffff && (frameCount & 0x8) > 0) {
                        framesDone(requests);
                        return;
                    }
                }
            } else if (!favoriteItems.isEmpty()) {
                synchronized (favoriteItems) {
                    // A full redraw paints every popup from bottom to top, clearing the background
                    // just before the last one. A partial redraw paints only the topmost popup.
                    for (int l = 0; l < favoriteItems.size(); l++) {
                        if (l == favoriteItems.size() - 1) {
                            if (frameCount == 0x7fffffff) {
                                g.setClip(0, 0, paddingX, paddingY);
                                Strings.fillBackground(g, 0, 0, paddingX, paddingY);
                            }
                            ((MenuItem) favoriteItems.elementAt(l)).paintPopup(g, j, k);
                        } else if (frameCount == 0x7fffffff) {
                            ((MenuItem) favoriteItems.elementAt(l)).paintPopup(g, j, k);
                        }
                        j += 10;
                    }

                    if (frameCount != 0x7fffffff && (frameCount & 0x4) > 0) {
                        paintCommands = false;
                    }
                }
            }
            AlertBox form = activeForm;
            if (form != null) {
                synchronized (form) {
                    // The second argument is true when the dialog fits below keyCode. For example,
                    // with paddingY 320, keyCode 20 and cmd_height 0, it is true while height is
                    // under 298.
                    form.paintDialog(g, form.height < paddingY - keyCode - 2 - cmd_height);
                    if (frameCount == 0x10) {
                        paintCommands = false;
                    }
                }
            }

            // pick the soft keys for whatever is on top
            if (paintCommands) {
                g.setClip(0, 0, paddingX, paddingY);
                // A redraw of exactly 0x20 resets the clip but changes no soft keys.
                if (frameCount != 0x20) {
                    MenuItem topModal = getTopScreen();
                    MenuItem topmost = getTopModal();

                    // Soft keys are chosen from the modal returned by getTopModal first, then from
                    // the screen returned by getTopScreen, then from retryCount. Each branch
                    // also stores one of the chosen commands in backCommand. An active dialog
                    // whose style is 4 leaves the keys as they were.
                    if (errorAlert == null) {
                        if (topmost != null) {
                            switch (topmost.dialogType) {
                                case 1:
                                    setSoftKeys(exitCommand, null);
                                    backCommand = exitCommand;
                                    break;
                                case 2:
                                    setSoftKeys(composeCommand, null);
                                    backCommand = composeCommand;
                                    break;
                                case 3:
                                    setSoftKeys(exitCommand, composeCommand);
                                    backCommand = exitCommand;
                                    break;
                                case 5:
                                    setSoftKeys(helpCommand, deleteCommand);
                                    backCommand = helpCommand;
                                    break;
                                case 6:
                                    setSoftKeys(exitCommand, joinCommand);
                                    backCommand = exitCommand;
                                    break;
                                case 7:
                                    setSoftKeys(bookmarkCommand, null);
                                    backCommand = bookmarkCommand;
                                    break;
                                case 8:
                                    setSoftKeys(aboutCommand, joinCommand);
                                    backCommand = aboutCommand;
                                    break;
                                case 9:
                                    setSoftKeys(helpCommand, deleteCommand);
                                    backCommand = helpCommand;
                                    break;
                                default:
                                    setSoftKeys(editCommand, composeCommand);
                                    backCommand = editCommand;
                                    break;
                            }
                        } else if (topModal != null) {
                            setSoftKeys(editCommand, composeCommand);
                            backCommand = editCommand;
                        } else {
                            switch (retryCount) {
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
                                    if (activeDialog.getFieldType(activeDialog.getSelectedIndex()) != 5
                                            && activeDialog.getFieldType(activeDialog.getSelectedIndex()) != 10) {
                                        if (retryCount == 9
                                                && activeDialog.getLabel(activeDialog.getSelectedIndex()).compareTo(Strings.get(197)) == 0) {
                                            setSoftKeys(composeCommand, null);
                                            break;
                                        }
                                        if (retryCount != 57 && retryCount != 52 && retryCount != 30 && retryCount != 1
                                                || activeDialog.getFieldType(activeDialog.getSelectedIndex()) != 12) {
                                            if (retryCount == 15) {
                                                setSoftKeys(confirmCommand, profileCommand);
                                            } else if (retryCount == 41) {
                                                setSoftKeys(confirmCommand, null);
                                            } else {
                                                setSoftKeys(confirmCommand, composeCommand);
                                            }
                                            backCommand = confirmCommand;
                                            break;
                                        }
                                        setSoftKeys(editCommand, composeCommand);
                                        backCommand = editCommand;
                                        break;
                                    }
                                    if (retryCount == 15) {
                                        setSoftKeys(exitCommand, profileCommand);
                                    } else if (retryCount == 41) {
                                        setSoftKeys(exitCommand, null);
                                    } else {
                                        setSoftKeys(exitCommand, composeCommand);
                                    }
                                    backCommand = exitCommand;
                                    break;
                                case 6:
                                    // Window types 4 and 5 depend on the right soft key and on the
                                    // editing state. Type 4 shows only Back while not editing.
                                    switch (chatStore.getType(chatStore.currentIndex)) {
                                        case 4:
                                        case 5:
                                            if (ChatSession.enabled) {
                                                if (!chatStore.getChat(chatStore.currentIndex).pending) {
                                                    if (chatStore.getType(chatStore.currentIndex) != 4) {
                                                        setSoftKeys(clearCommand, okCommand);
                                                        backCommand = clearCommand;
                                                    } else {
                                                        setSoftKeys(null, okCommand);
                                                        backCommand = okCommand;
                                                    }
                                                } else {
                                                    setSoftKeys(cancelCommand, viewCommand);
                                                    backCommand = viewCommand;
                                                }
                                            } else {
                                                setSoftKeys(cancelCommand, null);
                                                backCommand = cancelCommand;
                                            }
                                            break;
                                        default:
                                            if (ChatSession.enabled) {
                                                setSoftKeys(cancelCommand, viewCommand);
                                                backCommand = viewCommand;
                                            } else {
                                                setSoftKeys(cancelCommand, null);
                                                backCommand = cancelCommand;
                                            }
                                            break;
                                    }
                                    break;
                                case 7:
                                    setSoftKeys(dismissCommand, okCommand);
                                    backCommand = dismissCommand;
                                    break;
                                case 10:
                                    setSoftKeys(cancelCommand, null);
                                    backCommand = cancelCommand;
                                    break;
                                case 18:
                                case 36:
                                    setSoftKeys(okCommand, null);
                                    break;
                                case 45:
                                    // Screen 45 offers OK only in state 2.
                                    if (menuModel.state == 2) {
                                        setSoftKeys(exitCommand, okCommand);
                                        backCommand = exitCommand;
                                    } else {
                                        setSoftKeys(okCommand, null);
                                    }
                                    break;
                                case 47:
                                    // A download with status 0 offers OK and Back. A finished
                                    // result offers OK and Cancel. Anything else offers Cancel
                                    // alone.
                                    if (contactList.state == 0) {
                                        setSoftKeys(exitCommand, okCommand);
                                        backCommand = exitCommand;
                                    } else if (contactList.data != null) {
                                        setSoftKeys(exitCommand, composeCommand);
                                        backCommand = exitCommand;
                                    } else {
                                        setSoftKeys(composeCommand, null);
                                        backCommand = composeCommand;
                                    }
                                    break;
                                case 48:
                                    // The right-hand command appears only when the chat view has
                                    // more than one page.
                                    if (!window.browserView.selecting) {
                                        if (window.browserView.pages.size() > 1) {
                                            setSoftKeys(cancelCommand, menuCommand);
                                        } else {
                                            setSoftKeys(cancelCommand, null);
                                        }
                                        backCommand = cancelCommand;
                                    } else {
                                        setSoftKeys(editCommand, composeCommand);
                                        backCommand = editCommand;
                                    }
                                    break;
                                case 49:
                                    setSoftKeys(exitCommand, profileCommand);
                                    backCommand = exitCommand;
                                    break;
                                case 50:
                                    setSoftKeys(cancelCommand, null);
                                    backCommand = cancelCommand;
                                    break;
                                case 55:
                                    if (ChatSession.enabled) {
                                        setSoftKeys(cancelCommand, copyCommand);
                                    } else {
                                        setSoftKeys(cancelCommand, null);
                                    }
                                    backCommand = cancelCommand;
                                    break;
                                case 59:
                                    setSoftKeys(editCommand, okCommand);
                                    backCommand = editCommand;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (errorAlert.style != 4) {
                        setSoftKeys(composeCommand, null);
                        backCommand = composeCommand;
                    }
                }
            }
            // Flags are cleared only when a pass reaches this line; the early returns above may
            // leave them set.
            framesDone(requests);
        }
    }


    /*
     * Handles the canvas's in-app link commands, tears down a chat session when the connection drops,
     * and acts on the entry chosen in the contact list. handleCommandUrl splits a "mig33:" link into a
     * command name and a bracketed argument, then routes it to tab, menu, browser or messaging calls.
     * resetSession clears the shared static flags and the chatSession's queues, posts a notice into
     * open chat tabs and can schedule a reconnect. processCurrentContact branches on the selected
     * item's actionType. All three share chatStore's tab list, statusItem and chatSession, and lock
     * chatStore or its tabs while changing tabs.
     */

    // Handles "mig33:" command links; any other link is opened in the browser.
    private void handleCommandUrl(String action, PageView dialog) {
        // The screen stack is always cleared first, so it is dropped even when the command name
        // matches nothing below.
        this.clearScreenStack();

        if (!action.startsWith("mig33:")) {
            // Links without the prefix are resolved against clipboard and then opened.
            this.openUrl(Strings.resolveUrl(action, ChatCanvas.clipboard), null, true, true, dialog);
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
                    int index = this.chatStore.find(this.cursorPos, this.lastQuery);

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
                        index = this.chatStore.find(this.cursorPos, this.lastQuery);
                        if (index != -1) {
                            this.chatStore.show(index);
                        }

                        // Cleared so a later link cannot resend into the same tab.
                        this.lastQuery = null;
                        this.cursorPos = -1;
                    }
                }
            } else if (params.equals("uploadPhotoToScrapbook")) {
                this.favoriteItems.addElement(buildVerifyMenu(26));
                requestRepaint(Integer.MAX_VALUE);
            } else if (params.equals("invokeNativeBrowser")) {
                this.openUrl(value);
            } else if (params.startsWith("setDisplayPicture")) {
                this.favoriteItems.addElement(buildVerifyMenu(55));
                requestRepaint(Integer.MAX_VALUE);
            } else if (params.equals("inviteFriend")) {
                this.openChannel(value);
            } else if (params.equals("privateChat")) {
                this.sendMessageByType(value, (byte) 1);
            } else if (params.equals("call")) {
                this.sendChatMessage(null, value);
            } else if (params.equals("sms")) {
                this.connectTo(value);
            } else if (params.equals("updateStatus")) {
                this.openInputPrompt();
            } else if (params.equals("joinChatroom")) {
                this.openChat(value, false);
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
                            this.openStorePage();
                            break;
                        case 2:
                            index = this.chatStore.indexOf(8);
                            if (index == -1) {
                                this.chatStore.open(8, null, null, true);
                                // Contacts are synced only when the list is marked pending and a
                                // session is running.
                                if (this.statusItem.pending) {
                                    if (ChatSession.enabled) {
                                        this.syncContacts();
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
                this.favoriteItems.addElement(this.buildAlertsMenu());
                requestRepaint(Integer.MAX_VALUE);
            }
        }
    }

    /**
     * Does nothing unless a session is running. When exit was requested, notifyDestroyed is called
     * but the teardown below still runs.
     */
    public final synchronized void resetSession(boolean startTimer) {
        if (ChatSession.enabled) {
            boolean hasBackKey = this.chatSession.exitRequested;

            if (hasBackKey) {
                this.midlet.notifyDestroyed();
            }

            this.closeConnectDialog();
            this.clearScreenStack();
            this.chatStore.show(this.chatStore.currentIndex);
            this.modal = true;
            // These static flags are shared across the program, so clearing them here is what
            // marks the session offline.
            ChatSession.enabled = false;
            ChatCanvas.connected = false;
            ChatCanvas.debugMode = false;
            ChatCanvas.soundEnabled = false;
            ChatCanvas.keyRepeat = false;
            ChatCanvas.scrolling = false;
            // The current state is kept in maxRetries before state 99 is set.
            this.maxRetries = this.currentState;
            this.currentState = 99;
            // Queued packets and replies are dropped, the sequence restarts at 1 and the session
            // id is cleared, so a later login starts from a blank protocol state.
            this.chatSession.pendingPackets.removeAllElements();
            this.chatSession.pendingReplies.removeAllElements();
            this.chatSession.resetState();
            this.chatSession.sequenceNumber = 1;
            this.chatSession.sessionId = null;
            this.aboutDialog.reset();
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

            // Marking the list pending makes the next contact action call syncContacts instead of
            // acting, as processCurrentContact shows.
            this.statusItem.pending = true;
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
                this.activeForm = new AlertBox(this, 5, Strings.get(265));
                this.activeForm.show();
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
    private void processCurrentContact() {
        MenuItem me = this.statusItem.getItem(this.statusItem.getSelectedIndex());
        boolean expand;
        if (me.actionType == 1) {
            // While contacts are pending and a session runs, selecting the item only starts a sync
            // and returns, so the group is not toggled.
            if (this.statusItem.pending) {
                if (ChatSession.enabled) {
                    this.syncContacts();
                    this.clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
            }

            MenuItem tmp = this.statusItem.getItem(this.statusItem.getSelectedIndex());

            // Flips the selected item's expanded state, for example from collapsed to expanded on
            // the first select.
            expand = !tmp.expanded;

            this.statusItem.setExpanded(expand, tmp);
            this.updateStatusFromSelection();
            // On a first view, the matching entry for me.id is found or created with label string
            // 238 and no highlight. An acknowledge with flag 1 is then sent.
            if (me.isNew) {
                me.isNew = false;
                MenuItem chdlg = this.statusItem.findItem(me.id);

                if (chdlg == null) {
                    chdlg = new MenuItem(Strings.get(238), 3, me.id, 44, null, null);
                    chdlg.highlighted = false;
                    this.statusItem.addItem(chdlg, false);
                } else {
                    chdlg.highlighted = false;
                    chdlg.label = Strings.get(238);
                }
                this.chatSession.sendAcknowledge(me.id, (byte) 1);
            }

            requestRepaint(2);
        } else if (me.actionType == 2) {
            this.openChat(me.label, false);
        } else if (me.actionType == 3) {
            // Same sync shortcut as for type 1, checked before any URL is opened.
            if (this.statusItem.pending && ChatSession.enabled) {
                this.syncContacts();
                this.clearScreenStack();
                requestRepaint(Integer.MAX_VALUE);
                return;
            }

            // Items with a URL open it in the browser. Otherwise the owning group is toggled if
            // pending, the item is unhighlighted and an acknowledge with flag 0 is sent, all under
            // the statusItem lock.
            if (me.url != null) {
                this.openUrl(me.url, null, true, true, null);
            } else {
                synchronized (this.statusItem) {
                    MenuItem chdlg = this.statusItem.findGroup(me.id);
                    if (chdlg.pending) {
                        this.statusItem.toggleGroup(chdlg.id);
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
     * object fired, and inside each command on shared state: the static `retryCount` and `zoomLevel`, the
     * menu on top of `favoriteItems`, the current popup and the active form. Later commands read and
     * consume that state. For example, `imageTypes` heads feed invite answers, and `labels` from a
     * chat dialog feeds the yes and no buttons. Network work goes through `chatSession`, which is
     * usually preceded by `showInfoScreen` so a progress screen stays up until a reply arrives. Nearly
     * every branch ends with the same `requestRepaint(Integer.MAX_VALUE)` call.
     */
    /**
     * A single canvas that draws every screen and receives every command, including those of its own
     * text boxes and capture form. Much of its state is static, so `retryCount`, `zoomLevel` and the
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
        if (command == bookmarkCommand) {
            popModal();
            if (imageTypes.size() > 0) {
                imageTypes.removeElementAt(0);
            }
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        if (command == aboutCommand) {
            // Mode 51 is an invite taken from the head of `imageTypes`. Accepting first opens the
            // invite's target, if it has one, and then answers with 1. The queue must hold an item
            // here.
            if (zoomLevel == 51) {
                if (((MenuItem) imageTypes.elementAt(0)).target != null) {
                    openUrl(((MenuItem) imageTypes.elementAt(0)).target, null, true, true, null);
                }
                this.chatSession.respondToInvite((byte) 1, ((MenuItem) imageTypes.elementAt(0)).id);
                imageTypes.removeElementAt(0);
                popModal();
            } else if (zoomLevel == 67) {
                // Mode 67 follows the language alert raised when a language is picked (menu type
                // 57), so the top menu still holds the chosen language.
                MenuItem menu = getTopScreen();
                // The `en-US` tag needs no download. The language settings are rebuilt locally,
                // the tag is saved under key 6, and all stacks and cached forms are dropped so
                // they are rebuilt in the new language. Only after that is the session told.
                if (menu.getTag(menu.cursor).equals("en-US")) {
                    magicConfig = reloadConfig(true);
                    userPrefs.put(new MenuItem((short) 6, menu.getTag(menu.cursor)));
                    saveSettings();
                    reloadLanguage();
                    clearScreenStack();
                    popModal();
                    this.activeDialog = null;
                    closeDialog = null;
                    this.chatSession.setLanguage("en-US");
                    requestRepaint(Integer.MAX_VALUE);
                } else {
                    String languageUrl = menu.getUrl(menu.cursor);
                    showInfoScreen(Strings.get(264));
                    this.chatSession.downloadLanguage(languageUrl);
                }
            } else if (zoomLevel == 108) {
                openUrl("http://www.messenger.example/sites/index.php?c=help&v=wap&a=apn");
                popModal();
                clearScreenStack();
            }
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        // An invite is declined only while a popup is shown in mode 51. Any other decline just
        // closes the modal and the menus.
        if (command == joinCommand) {
            if (getTopModal() != null && zoomLevel == 51) {
                this.chatSession.respondToInvite((byte) 0, ((MenuItem) imageTypes.elementAt(0)).id);
                imageTypes.removeElementAt(0);
            }
            popModal();
            clearScreenStack();
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        // Screen 7 is drawn on the canvas over the message being written. Back or cancel returns
        // to the message box.
        if (command == selectCommand) {
            retryCount = 7;
            display.setCurrent(this);
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        // Screen 59 is the style chooser. Select applies the chosen style to the current chat and
        // goes back to the message box.
        if (command == sendCommand) {
            retryCount = 59;
            display.setCurrent(this);
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        // For a one-to-one chat, the contact's name is appended to the trimmed draft. A draft of
        // "hi " and a name "ann" give "hi ann", and the box reopens in send mode 7.
        if (command == saveCommand) {
            retryCount = 6;
            MenuItem chat = chatStore.getChat(chatStore.currentIndex);
            if (chat.getChatType() != 3 && chat.getChatType() != 2) {
                inputText = messageBox.getString().trim();
                messageBox.setString(inputText + " " + chat.getContactName());
                zoomLevel = 7;
                display.setCurrent(messageBox);
                return;
            }
            // rooms and group chats: fetch the member list first
            zoomLevel = 44;
            showInfoScreen(Strings.get(176));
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
        if (command == dismissCommand) {
            String text = messageBox.getString();
            String updated;
            // When the box is empty, the selection plus a space is tested after trimming. A
            // selection of spaces therefore trims to empty and aborts.
            if (hasText(messageBox)) {
                if (chatItem.getSelectedText() == null || chatItem.getSelectedText().trim().length() == 0) {
                    return;
                }
                updated = text.concat(chatItem.getSelectedText() + " ");
            } else {
                updated = chatItem.getSelectedText() + " ";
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
        if (command == helpCommand) {
            if (zoomLevel == 51) {
                this.chatSession.respondToInvite((byte) 1, ((MenuItem) imageTypes.elementAt(0)).id);
                imageTypes.removeElementAt(0);
                popModal();
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            if (zoomLevel == 62) {
                midlet.quit();
                return;
            }
            // `labels` was filled when the chat dialog returned action "4". Element 1 is the
            // address to open.
            if (retryCount == 48 && zoomLevel == 32) {
                openUrl(labels[1]);
                return;
            }
            if (zoomLevel == 108) {
                openUrl("http://www.messenger.example/sites/index.php?c=help&v=wap&a=apn");
                popModal();
                clearScreenStack();
                return;
            }
            // After opening the URL, the modal is closed and `popTask` completes whatever
            // asked the question.
            openUrl(getTopSettings().getString((short) 5), null, true, true, null);
            popModal();
            popTask();
            return;
        }

        // No declines an invite. On the dialog-action prompt it hands the address to the platform
        // instead, showing the exception's message if the platform refuses. Other prompts, except
        // mode 108, are finished.
        if (command == deleteCommand) {
            if (zoomLevel == 51) {
                this.chatSession.respondToInvite((byte) 0, ((MenuItem) imageTypes.elementAt(0)).id);
                imageTypes.removeElementAt(0);
                popModal();
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            // This is the only branch here that catches a failure from `platformRequest`. The
            // error alert keeps the current screen and mode.
            if (retryCount == 48 && zoomLevel == 32) {
                try {
                    midlet.platformRequest(labels[1]);
                } catch (Exception e) {
                    addMessage(Strings.get(317) + e.getMessage(), zoomLevel, Strings.get(120), retryCount, 2, -1);
                }
            } else if (zoomLevel != 108) {
                popTask();
            }
            popModal();
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        // `menuModel` only exists after the camera option was picked. Mode 1 is set before
        // `start`, and the display is switched back to the canvas so the canvas receives the
        // result.
        if (command == settingsCommand) {
            menuModel.mode = 1;
            display.setCurrent(this);
            menuModel.start();
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        if (command == viewCommand) {
            showMessageBox();
            return;
        }

        // Only a chat of type 5 can be joined; the command is otherwise a no-op apart from the
        // repaint.
        if (command == clearCommand) {
            if (chatStore.getType(chatStore.currentIndex) == 5) {
                openChat(chatStore.getChat(chatStore.currentIndex).chatId, true);
            }
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        if (command == copyCommand) {
            syncContacts();
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        // Back only changes screens that have somewhere to return to. Every other screen just
        // repaints.
        if (command == okCommand) {
            switch (retryCount) {
                case 6 :
                    chatStore.close(chatStore.currentIndex);
                    break;
                case 7 :
                    retryCount = 6;
                    display.setCurrent(messageBox);
                    requestRepaint(Integer.MAX_VALUE);
                    break;
                // Screen 18 returns to whatever screen the active form recorded when it was
                // opened.
                case 18 :
                    retryCount = this.activeDialog.returnScreen;
                    break;
                case 36 :
                    retryCount = 30;
                    break;
                // Both photo sources return to the current chat. The file picker's downloader is
                // dropped, and the camera handler is stopped and released after the canvas is made
                // current again.
                case 45 :
                case 47 :
                    if (retryCount == 47) {
                        contactList = null;
                    } else if (retryCount == 45) {
                        display.setCurrent(this);
                        menuModel.stop();
                        menuModel = null;
                    }
                    retryCount = 6;
                    chatStore.show(chatStore.currentIndex);
                    break;
                case 59 :
                    retryCount = 6;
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
        if (command == cancelCommand) {
            // options menu for the current screen
            if (!ChatSession.enabled && this.chatSession.busy) {
                favoriteItems.addElement(buildPrivacyMenu());
            } else if (retryCount == 6) {
                favoriteItems.addElement(buildPageMenu());
            } else if (retryCount == 10) {
                ContactEntry contact = aboutDialog.getContact(aboutDialog.getSelectedIndex());
                switch (contact.type) {
                    case 0 :
                        favoriteItems.addElement(buildDetailMenu(contact));
                        break;
                    case 1 :
                        favoriteItems.addElement(buildItemMenu(contact, false, false));
                        break;
                    case 6 :
                        favoriteItems.addElement(buildFriendsMenu());
                        break;
                    case 7 :
                        favoriteItems.addElement(buildChatMenu());
                        break;
                    case 8 :
                        favoriteItems.addElement(buildMainListMenu());
                        break;
                    default :
                        break;
                }
            } else if (retryCount == 48) {
                MenuItem menu = new MenuItem(38, Strings.get(191), false);
                PageView dialog = chatStore.getDialog(chatStore.currentIndex);
                switch (dialog.getType()) {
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
                favoriteItems.addElement(menu);
            } else if (retryCount == 50) {
                // A negative `alertManager.selected` means no alert is selected, which gives the
                // shorter main menu.
                if (alertManager.selected < 0) {
                    favoriteItems.addElement(buildMainMenu(false));
                } else {
                    favoriteItems.addElement(buildMainMenu(true));
                }
            } else if (retryCount == 55) {
                favoriteItems.addElement(buildRoomOptionsMenu());
            }
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        // Cancel picks the innermost open layer: an active dialog, then a text box, then a popup,
        // then a menu, and finally the form or screen itself.
        if (command == composeCommand) {
            MenuItem menu = getTopScreen();
            MenuItem popup = getTopModal();
            if (errorAlert == null) {
                // Neither text box is showing here, so the cancel belongs to the canvas.
                if (display.getCurrent() != inputBox && display.getCurrent() != messageBox) {
                    if (popup == null) {
                        if (menu == null) {
                            // A field of type 12 that is expanded is collapsed first, so the form
                            // stays open and a second cancel is needed to leave it.
                            if (this.activeDialog.getFieldType(this.activeDialog.getSelectedIndex()) == 12
                                    && this.activeDialog.isChecked(this.activeDialog.getSelectedIndex())) {
                                this.activeDialog.setChecked(this.activeDialog.getSelectedIndex(), false);
                                this.activeDialog.collapse(this.activeDialog.getSelectedIndex());
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            // Screens 14 and 30 both go back to screen 15 and close the modal.
                            if (retryCount != 14 && retryCount != 30) {
                                switch (retryCount) {
                                    case 1 :
                                    case 57 :
                                        chatStore.show(chatStore.currentIndex);
                                        break;
                                    case 13 :
                                        // Record "25" decides where cancelling screen 13 lands: 49
                                        // when the record is absent, otherwise 54.
                                        if (readStoreString("25") == null) {
                                            retryCount = 49;
                                            break;
                                        }
                                        retryCount = 54;
                                        break;
                                    case 40 :
                                        retryCount = 41;
                                        break;
                                    case 43 :
                                        retryCount = 49;
                                        break;
                                    // Cancelling the file picker leaves screen 47 open with a
                                    // reset downloader: state 0, no data and a status message.
                                    case 47 :
                                        contactList.state = 0;
                                        contactList.data = null;
                                        contactList.status = Strings.get(238);
                                        break;
                                    case 48 :
                                        chatStore.getDialog(chatStore.currentIndex).selecting = false;
                                        break;
                                    case 52 :
                                        retryCount = 10;
                                        break;
                                    case 54 :
                                        retryCount = 15;
                                        break;
                                    default :
                                        chatStore.show(chatStore.currentIndex);
                                        break;
                                }
                            } else {
                                retryCount = 15;
                                popModal();
                                requestRepaint(Integer.MAX_VALUE);
                            }
                        } else {
                            // Some menus leave state behind before they are popped. The IM menu
                            // resets the setup step, the photo menu of a type 7 chat returns to
                            // the dialog screen, and the member picker ends mention mode.
                            switch (menu.type) {
                                case 24 :
                                    captureStep = 2;
                                    break;
                                case 28 :
                                    if (chatStore.getType(chatStore.currentIndex) == 7) {
                                        retryCount = 48;
                                    }
                                    break;
                                // Setting mode -1 ensures the next member picked is acted on
                                // instead of being inserted into a draft.
                                case 45 :
                                    if (zoomLevel == 44) {
                                        zoomLevel = -1;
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
                                disconnectReason = 9;
                                capturing = false;
                                break;
                            default :
                                break;
                        }
                        // Screen 17 closes two modals, one here and one below. Screen 47 abandons
                        // the file picker and shows the chat again.
                        if (retryCount != 17) {
                            if (retryCount == 47) {
                                contactList = null;
                                retryCount = 6;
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
                    switch (zoomLevel) {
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
                            retryCount = 17;
                            break;
                        case 13 :
                            retryCount = 41;
                            break;
                        case 15 :
                            retryCount = 40;
                            break;
                        default :
                            break;
                    }
                    // Screens 7 and 59 were reached from the message box, so once it is cancelled
                    // the chat itself is shown.
                    if (retryCount == 7 || retryCount == 59) {
                        chatStore.show(chatStore.currentIndex);
                    }
                    display.setCurrent(this);
                    requestRepaint(Integer.MAX_VALUE);
                }
            } else {
                // An active dialog only closes together with the session request it was waiting
                // for.
                closeConnectDialog();
                this.chatSession.cancelRequest();
                requestRepaint(Integer.MAX_VALUE);
            }
            // This call also runs after the branches above, which have already repainted.
            requestRepaint(Integer.MAX_VALUE);
            return;
        }

        // On the form screens listed, select toggles the selected field. An open choice list is
        // closed first, and picking its entry with no value and caption 90 opens the add-contact
        // input in mode 0.
        if (command == editCommand) {
            if (retryCount == 57 || retryCount == 30 || retryCount == 52 || retryCount == 1) {
                MenuItem field = (MenuItem) this.activeDialog.fields.elementAt(this.activeDialog.getSelectedIndex());
                if (this.activeDialog.isChecked(this.activeDialog.getSelectedIndex())) {
                    MenuItem choice = (MenuItem) field.items.elementAt(field.selection);
                    this.activeDialog.closeChoice(this.activeDialog.getSelectedIndex());
                    if (choice.valueText == null && choice.caption.equals(Strings.get(90))) {
                        zoomLevel = 0;
                        showInput(Strings.get(138), "", 320, TextField.ANY, zoomLevel);
                    }
                }
                AlertBox formBox = this.activeDialog;
                int index = this.activeDialog.getSelectedIndex();
                // The open state is read again after `closeChoice`, so the toggle uses the state
                // left by the close.
                formBox.setChecked(index, !this.activeDialog.isChecked(this.activeDialog.getSelectedIndex()));
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            // A style of -1 means nothing is chosen, and the chooser stays on screen.
            if (retryCount == 59) {
                if (selectedItem.getSelectedStyle() != -1) {
                    display.setCurrent(messageBox);
                    chatStore.getChat(chatStore.currentIndex).style = selectedItem.getSelectedStyle();
                    return;
                }
                return;
            }
            MenuItem menu = getTopScreen();
            PageView dialog = chatStore.getDialog(chatStore.currentIndex);
            // While a chat dialog is selecting, select only ends the selection.
            if (dialog != null && dialog.selecting) {
                dialog.cancelSelection();
                dialog.selecting = false;
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            // This check must come before `menu.isDisabled`, because `getTopScreen()` has no menu to
            // return when the stack is empty.
            if (favoriteItems.isEmpty()) {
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
                // `uploadTask` there. The menus close either way.
                case 8 :
                    if (zoomLevel == 33) {
                        showInfoScreen(Strings.get(238));
                        this.chatSession.moveContactToGroup(uploadTask.id, menu.getId(menu.cursor));
                    }
                    clearScreenStack();
                    break;
                // The previous presence is passed with the new one, and only then is the field
                // updated.
                case 9 :
                    this.chatSession.setPresence(menu.getId(menu.cursor), currentState);
                    currentState = menu.getId(menu.cursor);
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
                    showInfoScreen(Strings.get(264));
                    this.chatSession.requestInfo(1);
                    return;
                // Opens a chat with `uploadTask` over the IM type whose id was picked.
                case 25 :
                    chatStore.openChat(uploadTask, menu.getId(menu.cursor), 1);
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                case 27 :
                    // instant messenger accounts
                    captureMode = menu.getId(menu.cursor);
                    // The all-accounts entries send login (206) to every IM type that is
                    // configured but not connected, and logout (302) to every one that is
                    // connected. The other entries are individual accounts, ids 85 to 89.
                    captureStep = 2;
                    if (menu.getLabel(menu.cursor).equals(Strings.get(294))) {
                        if (fullScreen && !connected) {
                            this.chatSession.sendImCommand((short) 206, 2, 1, false);
                        }
                        if (dialogShown && !debugMode) {
                            this.chatSession.sendImCommand((short) 206, 4, 1, false);
                        }
                        if (menuOpen && !soundEnabled) {
                            this.chatSession.sendImCommand((short) 206, 6, 1, false);
                        }
                        if (vibrationEnabled && !keyRepeat) {
                            this.chatSession.sendImCommand((short) 206, 3, 1, false);
                        }
                        if (loggedIn && !scrolling) {
                            this.chatSession.sendImCommand((short) 206, 7, 1, false);
                        }
                        clearScreenStack();
                    } else if (menu.getLabel(menu.cursor).equals(Strings.get(295))) {
                        if (fullScreen && connected) {
                            this.chatSession.sendImCommand((short) 302, 2, -1, false);
                        }
                        if (dialogShown && debugMode) {
                            this.chatSession.sendImCommand((short) 302, 4, -1, false);
                        }
                        if (menuOpen && soundEnabled) {
                            this.chatSession.sendImCommand((short) 302, 6, -1, false);
                        }
                        if (vibrationEnabled && keyRepeat) {
                            this.chatSession.sendImCommand((short) 302, 3, -1, false);
                        }
                        if (loggedIn && scrolling) {
                            this.chatSession.sendImCommand((short) 302, 7, -1, false);
                        }
                        clearScreenStack();
                    } else if (menu.getLabel(menu.cursor).equals(Strings.get(14))) {
                        favoriteItems.addElement(buildMainMenu(false, Strings.get(14)));
                    } else if (captureMode == 85) {
                        if (!fullScreen) {
                            openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "2"), null), null, true, true, null);
                        } else {
                            favoriteItems.addElement(buildStatusMenu());
                        }
                    } else if (captureMode == 86) {
                        if (!dialogShown) {
                            openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "4"), null), null, true, true, null);
                        } else {
                            favoriteItems.addElement(buildStatusMenu());
                        }
                    } else if (captureMode == 87) {
                        if (!menuOpen) {
                            openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "6"), null), null, true, true, null);
                        } else {
                            favoriteItems.addElement(buildStatusMenu());
                        }
                    } else if (captureMode == 88) {
                        if (!vibrationEnabled) {
                            openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "3"), null), null, true, true, null);
                        } else {
                            favoriteItems.addElement(buildStatusMenu());
                        }
                    } else if (captureMode == 89) {
                        if (!loggedIn) {
                            openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "7"), null), null, true, true, null);
                        } else {
                            favoriteItems.addElement(buildStatusMenu());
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
                            retryCount = 45;
                            clearScreenStack();
                            form = new Form(Strings.get(130));
                            form.addCommand(settingsCommand);
                            form.addCommand(okCommand);
                            form.setCommandListener(this);
                            menuModel = new CameraCapture(this);
                            display.setCurrent(form);
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        } catch (Exception e) {
                            display.setCurrent(this);
                            chatStore.show(chatStore.currentIndex);
                            addMessage(Strings.get(318), zoomLevel, Strings.get(120), 6, 2, -1);
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                    }
                    // The file picker starts a `FilePicker` in mode 0 on screen 47. The OK command
                    // later captures from it or sends its data.
                    if (menu.getLabel(menu.cursor).equals(Strings.get(129))) {
                        retryCount = 47;
                        clearScreenStack();
                        contactList = new FilePicker(this);
                        contactList.mode = 0;
                        contactList.start();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    // Before the photo page opens, the chat type and recipient are recorded: the
                    // chat id for type 4, otherwise the contact name. When the upload returns
                    // action "2", the chat is found again with these.
                    if (menu.getLabel(menu.cursor).equals(Strings.get(131))) {
                        // In mode 55 the photo page sets the display picture instead, so no chat
                        // is recorded.
                        if (zoomLevel != 55) {
                            cursorPos = chatStore.getType(chatStore.currentIndex);
                            if (cursorPos == 4) {
                                lastQuery = chatStore.getChat(chatStore.currentIndex).chatId;
                            } else {
                                lastQuery = chatStore.getChat(chatStore.currentIndex).getContactName();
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
                            showMessageBox();
                        } else if (option.equals(Strings.get(292))) {
                            favoriteItems.addElement(buildVerifyMenu(-1));
                        } else if (option.equals(Strings.get(16))) {
                            MenuItem numberMenu = new MenuItem(32, Strings.get(16), false);
                            numberMenu.category = (byte) menu.getId(menu.cursor);
                            Vector numbers = aboutDialog.getNumbers(menu.getId(menu.cursor));
                            // Each number becomes an entry of a type 32 menu, and the numbers
                            // vector is emptied as it goes. The menu's `category` keeps the id of
                            // the entry that opened it, and case 32 uses it to pick the
                            // participant.
                            if (numbers.size() <= 0) {
                                addMessage(Strings.get(219), zoomLevel, Strings.get(337), retryCount, 2, -1);
                            } else {
                                do {
                                    numberMenu.addItem(-1, numbers.firstElement().toString(), (byte) 1, null, -1, false, null);
                                    numbers.removeElementAt(0);
                                } while (numbers.size() > 0);
                                numberMenu.finish();
                                favoriteItems.addElement(numberMenu);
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
                                this.chatSession.pendingRooms.addElement(chat.chatId);
                                this.chatSession.sendRequest((short) 704, chat.chatId);
                            } else if (chat.getChatType() == 2) {
                                this.chatSession.pendingGroupChats.addElement(chat.chatId);
                                this.chatSession.leaveGroupChat(chat.chatId, unmapType((byte) chat.getImType()));
                            }
                            chatStore.close(chatStore.currentIndex);
                            clearScreenStack();
                            requestRepaint(Integer.MAX_VALUE);
                        } else if (option.equals(Strings.get(9))) {
                            favoriteItems.addElement(currentPage());
                            requestRepaint(Integer.MAX_VALUE);
                        } else if (option.equals(Strings.get(194))) {
                            openUrl(Strings.buildUrl("/migStore/?v=midlet", null), null, true, true, null);
                        } else if (option.equals(Strings.get(270))) {
                            openUrl(Strings.buildUrl("/search/rooms/?v=midlet", null), null, true, true, null);
                        } else if (option.equals(Strings.get(373))) {
                            favoriteItems.addElement(buildMainMenu());
                            requestRepaint(Integer.MAX_VALUE);
                        } else {
                            MenuItem chat = chatStore.getChat(chatStore.currentIndex);
                            if (chat.getChatType() == 3) {
                                showInfoScreen(Strings.get(176));
                                this.chatSession.sendRequest((short) 707, chat.chatId);
                            } else if (chat.getChatType() == 2) {
                                showInfoScreen(Strings.get(264));
                                this.chatSession.requestGroupMembers(chat.chatId, unmapType((byte) chat.getImType()));
                            } else if (option.equals(Strings.get(133))) {
                                openUrl(Strings.buildUrl("/store/gift/%s/?v=midlet", chat.getUserName()), null, true, true, null);
                            } else if (option.equals(Strings.get(329))) {
                                if (chat.getUserName() != null) {
                                    openUrl(Strings.buildUrl("/profile/%s/?v=midlet", chat.getUserName()), null, true, true, null);
                                }
                            } else if (option.equals(Strings.get(157))) {
                                if (chat.getUserName() != null) {
                                    this.activeDialog = new AlertBox(Strings.get(11), 57, chat.getUserName(), aboutDialog.getCountryList());
                                    retryCount = 57;
                                    clearScreenStack();
                                }
                            } else if (option.equals(Strings.get(45))) {
                                sendChatMessage(chat.getUserName(), chat.getNumber());
                            } else if (option.equals(Strings.get(32))) {
                                addMessage(Strings.format(Strings.get(34), chat.getUserName()), zoomLevel, Strings.get(32), retryCount, 3, 107);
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
                    this.chatSession.sendAction(member, menu.getLabel(menu.cursor), chat.chatId, unmapType((byte) chat.getImType()));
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
                        commandAction(exitCommand, this);
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    // Label 29 opens the dialog's current link. With no link it continues to the
                    // label list.
                    if (menu.getLabel(menu.cursor).equals(Strings.get(29))) {
                        String link = dialog.getLink();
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
                    int index = this.activeDialog.getSelectedIndex();
                    String entry = menu.getLabel(menu.cursor);
                    if (entry.charAt(0) != '+' && (entry.charAt(0) < '0' || entry.charAt(0) > '9')) {
                        if (entry.endsWith(")")) {
                            kind = 2;
                            name = entry.substring(0, entry.indexOf("(") - 1);
                        } else {
                            kind = 1;
                        }
                    }
                    AlertBox formBox = this.activeDialog;
                    // For kinds 0 and 1 the stored value is the whole entry. The displayed text is
                    // always the whole entry.
                    if (kind != 2) {
                        name = entry;
                    }
                    formBox.setValue(index, name);
                    this.activeDialog.setDisplayValue(index, entry);
                    // The field at index 1 feeds `pendingText`; every other index feeds
                    // `titleText`.
                    if (index != 1) {
                        titleText = this.activeDialog.getValue(index);
                    } else {
                        pendingText = this.activeDialog.getValue(index);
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
                        if (this.activeDialog.getSelectedIndex() == 1) {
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
                        if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).compareTo(Strings.get(200)) != 0) {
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
                        pendingItems = null;
                        pendingItems = new Vector();
                        for (int index = 0; index < aboutDialog.size(); index++) {
                            ContactEntry contact = aboutDialog.getContact(index);
                            if (contact.type == 1) {
                                String name;
                                if (!Strings.isEmpty(contact.username)) {
                                    name = contact.username;
                                } else {
                                    name = contact.displayName;
                                }
                                contactMenu.addItem(-1, name, (byte) 1, null, -1, false, null);
                                if (!Strings.isEmpty(contact.mobile)) {
                                    if (pendingItems == null) {
                                        pendingItems = new Vector();
                                    } else {
                                        pendingItems.addElement(contact.mobile);
                                    }
                                }
                            }
                        }
                        contactMenu.finish();
                        favoriteItems.addElement(contactMenu);
                    } else {
                        // Labels other than the four known ones return without a repaint.
                        if (!option.equals(Strings.get(243))) {
                            return;
                        }
                        String recordName;
                        // Previously submitted numbers are read from record "27" for field 1 and
                        // "28" otherwise; these are the same records the screen 17 submit writes.
                        if (this.activeDialog.getSelectedIndex() != 1) {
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
                            favoriteItems.addElement(recordMenu);
                        } else {
                            addMessage(Strings.get(351), 58, Strings.get(243), retryCount, 1, -1);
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
                    if (zoomLevel != 44) {
                        String name = getTopScreen().getLabel(getTopScreen().cursor);
                        int action = 102;
                        if (favoriteItems.size() > 1) {
                            MenuItem parent = (MenuItem) favoriteItems.elementAt(favoriteItems.size() - 2);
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
                                    sendMessageByType(name, getTopScreen().category);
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
                                    this.activeDialog = new AlertBox(Strings.get(372), 1, name, aboutDialog.getCountryList());
                                    AlertBox formBox = this.activeDialog;
                                    Strings.get(188);
                                    formBox.setExtra("" + getTopScreen().category);
                                    retryCount = 1;
                                    break;
                                }
                                this.activeDialog = new AlertBox(Strings.get(11), 57, name, aboutDialog.getCountryList());
                                retryCount = 57;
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
                                sendChatMessage(name, null);
                                break;
                            case 107 :
                                this.chatSession.requestContact(name, true);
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
                    zoomLevel = 7;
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
                    addMessage(Strings.format(Strings.get(350), menu.getLabel(menu.cursor)), 67, Strings.get(172), retryCount, 8, -1);
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                // Other menus with a URL get the selected contact's id and presence (type 1) or
                // group id (type 2) appended. Menus without a URL continue to the label list.
                default : {
                    String url = menu.getUrl(menu.cursor);
                    if (url != null) {
                        if (menu.type == 1) {
                            uploadTask = aboutDialog.getContact(aboutDialog.getSelectedIndex());
                            openUrl(url + "cid=" + uploadTask.id + "&pres=" + uploadTask.presence, null, true, true, null);
                            return;
                        }
                        if (menu.type == 2) {
                            downloadTask = aboutDialog.getContact(aboutDialog.getSelectedIndex());
                            openUrl(url + "gid=" + downloadTask.groupId, null, true, true, null);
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
                    uploadTask = aboutDialog.getContact(aboutDialog.getSelectedIndex());
                    MenuItem typeMenu = buildChatMenu(uploadTask);
                    if (typeMenu.getItemCount() <= 1) {
                        clearScreenStack();
                        chatStore.openChat(uploadTask, typeMenu.getId(0), 1);
                    } else {
                        favoriteItems.addElement(typeMenu);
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
                favoriteItems.addElement(buildAccountMenu2());
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            if (label.equals(Strings.get(128))) {
                favoriteItems.addElement(buildSecurityMenu());
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            if (label.equals(Strings.get(44))) {
                favoriteItems.addElement(buildOptionsMenu());
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            if (label.equals(Strings.get(169))) {
                openChat(statusItem.getItem(statusItem.getSelectedIndex()).target, false);
                return;
            }
            if (label.equals(Strings.get(358))) {
                openUrl(Strings.buildUrl("/room/%s/settings", statusItem.getItem(statusItem.getSelectedIndex()).target), null, true, true, null);
                return;
            }
            if (label.equals(Strings.get(9))) {
                favoriteItems.addElement(currentPage());
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            if (label.equals(Strings.get(256))) {
                MenuItem room = statusItem.getItem(statusItem.getSelectedIndex());
                this.chatSession.removeBookmark(room.target, room.id);
                statusItem.remove(room);
                clearScreenStack();
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            // Outside chat type 2 this pushes the privacy options menu; in type 2 it opens the
            // privacy update page.
            if (label.equals(Strings.get(288))) {
                if (chatStore.getType(chatStore.currentIndex) != 2) {
                    favoriteItems.addElement(buildHistoryMenu());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                openUrl(Strings.buildUrl("/my/settings/privacy/update/?v=midlet", null), null, true, true, null);
                return;
            }
            if (label.equals(Strings.get(373))) {
                favoriteItems.addElement(buildMainMenu());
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
                        if (statusItem.hasNew) {
                            statusItem.hasNew = false;
                            addMessage(Strings.get(67), -1, Strings.get(152), retryCount, 1, -1);
                        }
                        statusItem.checked = true;
                    }
                } else {
                    saveSetting(17, 0);
                    this.chatSession.requestPage((byte) 0);
                    if (alertManager.hasUnread) {
                        alertManager.hasUnread = false;
                        addMessage(Strings.get(325), -1, Strings.get(152), retryCount, 1, -1);
                    }
                    alertManager.clear();
                }
                clearScreenStack();
                chatStore.close(chatStore.currentIndex);
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            if (label.equals(Strings.get(271))) {
                uploadTask = aboutDialog.getContact(aboutDialog.getSelectedIndex());
                showInput(Strings.get(343), null, 320, TextField.ANY, 8);
                clearScreenStack();
                return;
            }
            if (label.equals(Strings.get(133))) {
                uploadTask = aboutDialog.getContact(aboutDialog.getSelectedIndex());
                openUrl(Strings.buildUrl("/store/gift/%s/?v=midlet", uploadTask.username), null, true, true, null);
                return;
            }
            if (label.equals(Strings.get(110))) {
                openUrl(sessionToken, null, true, true, null);
                return;
            }
            if (label.equals(Strings.get(323))) {
                openInputPrompt();
                return;
            }
            if (label.equals(Strings.get(333)) || label.equals(Strings.get(330)) || label.equals(Strings.get(329))) {
                openUrl(Strings.buildUrl("/profile/%s/?v=midlet", aboutDialog.getContact(aboutDialog.getSelectedIndex()).username), null, true, true, null);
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
                if (chatStore.getType(chatStore.currentIndex) == 1 && aboutDialog.getType(aboutDialog.getSelectedIndex()) == 7) {
                    openUrl(aboutDialog.getContact(aboutDialog.getSelectedIndex()).link, null, true, true, null);
                    return;
                }
            } else {
                // Labels from here on need no special menu type.
                if (label.equals(Strings.get(107))) {
                    // edit the selected contact
                    uploadTask = aboutDialog.getContact(aboutDialog.getSelectedIndex());
                    // Copies the contact's stored details into the text fields (type 0) whose
                    // labels match, then opens the contact form on screen 9.
                    this.activeDialog = new AlertBox(Strings.get(87), 9, null, null);
                    for (int index = 0; index < this.activeDialog.size(); index++) {
                        if (this.activeDialog.getFieldType(index) == 0) {
                            if (this.activeDialog.getLabel(index).compareTo(Strings.get(104)) == 0) {
                                this.activeDialog.setValue(index, uploadTask.displayName);
                            } else if (this.activeDialog.getLabel(index).compareTo(Strings.get(197)) == 0 && uploadTask.username != null) {
                                this.activeDialog.setValue(index, uploadTask.username);
                            } else if (this.activeDialog.getLabel(index).compareTo(Strings.get(199)) == 0) {
                                this.activeDialog.setValue(index, uploadTask.mobile);
                            } else if (this.activeDialog.getLabel(index).compareTo(Strings.get(208)) == 0) {
                                this.activeDialog.setValue(index, uploadTask.homePhone);
                            } else if (this.activeDialog.getLabel(index).compareTo(Strings.get(346)) == 0) {
                                this.activeDialog.setValue(index, uploadTask.officePhone);
                            } else if (this.activeDialog.getLabel(index).compareTo(Strings.get(20)) == 0) {
                                this.activeDialog.setValue(index, uploadTask.email);
                            } else if (this.activeDialog.getLabel(index).compareTo(Strings.get(143)) == 0) {
                                this.activeDialog.setValue(index, uploadTask.address);
                            } else if (this.activeDialog.getLabel(index).compareTo(Strings.get(366)) == 0) {
                                this.activeDialog.setValue(index, uploadTask.notes);
                            }
                        }
                    }
                    retryCount = 9;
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
                    openStorePage();
                    return;
                }
                if (label.equals(Strings.get(108))) {
                    if (captureMode == 85) {
                        openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "2"), null), null, true, true, null);
                    } else if (captureMode == 86) {
                        openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "4"), null), null, true, true, null);
                    } else if (captureMode == 87) {
                        openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "6"), null), null, true, true, null);
                    } else if (captureMode == 88) {
                        openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "3"), null), null, true, true, null);
                    } else if (captureMode == 89) {
                        openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "7"), null), null, true, true, null);
                    }
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(225))) {
                    openUrl(sessionToken, null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(79))) {
                    openUrl(Strings.buildUrl("/mail/compose/?v=midlet", null), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(123))) {
                    if (chatStore.getType(chatStore.currentIndex) != 8) {
                        if (chatStore.getType(chatStore.currentIndex) == 1) {
                            aboutDialog.setFavorite(false, aboutDialog.getSelectedIndex());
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
                            aboutDialog.setFavorite(true, aboutDialog.getSelectedIndex());
                        }
                    } else {
                        statusItem.setFavorite(true, statusItem.getItem(statusItem.getSelectedIndex()));
                        saveFavorites();
                    }
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // Deleting a contact goes through a yes/no alert in mode 21. The confirming OK
                // closes the contact's chat and sends request 406.
                if (label.equals(Strings.get(96))) {
                    zoomLevel = 21;
                    uploadTask = aboutDialog.getContact(aboutDialog.getSelectedIndex());
                    StringBuffer buffer = new StringBuffer().append(Strings.format(Strings.get(97), uploadTask.displayName));
                    String extra;
                    if (uploadTask.hasExtraInfo()) {
                        extra = Strings.get(311);
                    } else {
                        extra = "";
                    }
                    addMessage(buffer.append(extra).toString(), zoomLevel, Strings.get(96), retryCount, 3, -1);
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // Only an empty group can be deleted, through mode 22. A group with members gets
                // an explanatory alert and keeps the current mode.
                if (label.equals(Strings.get(136))) {
                    downloadTask = aboutDialog.getContact(aboutDialog.getSelectedIndex());
                    if (downloadTask.memberCount == 0) {
                        zoomLevel = 22;
                        addMessage(Strings.format(Strings.get(99), downloadTask.name), zoomLevel, Strings.get(98), retryCount, 3, -1);
                    } else {
                        addMessage(Strings.get(137), zoomLevel, Strings.get(337), retryCount, 2, -1);
                    }
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // Logging out sends command 300 in mode 68 while a progress screen shows. A user
                // who is not logged in just quits.
                if (label.equals(Strings.get(121))) {
                    if (!ChatSession.enabled) {
                        midlet.quit();
                        return;
                    }
                    zoomLevel = 68;
                    showInfoScreen(Strings.get(182));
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
                    favoriteItems.addElement(buildAlertsMenu());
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
                    favoriteItems.addElement(buildAboutMenu());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(41))) {
                    applyContentEntry(aboutDialog.getContact(aboutDialog.getSelectedIndex()));
                    return;
                }
                if (label.equals(Strings.get(15))) {
                    openContacts();
                    return;
                }
                if (label.equals(Strings.get(39))) {
                    openSearch();
                    return;
                }
                if (label.equals(Strings.get(40))) {
                    openChannel(null);
                    return;
                }
                if (label.equals(Strings.get(372))) {
                    openFriends();
                    return;
                }
                // Both labels open a single-line input. Label 13 uses mode 0 (add contact); label
                // 139 uses mode 10 (rename) and remembers the selected group.
                if (label.equals(Strings.get(13)) || label.equals(Strings.get(139))) {
                    if (label.equals(Strings.get(13))) {
                        zoomLevel = 0;
                    } else if (label.equals(Strings.get(139))) {
                        zoomLevel = 10;
                        downloadTask = aboutDialog.getContact(aboutDialog.getSelectedIndex());
                    }
                    String title;
                    if (label.equals(Strings.get(13))) {
                        title = Strings.get(138);
                    } else {
                        title = Strings.get(213);
                    }
                    showInput(title, "", 320, TextField.ANY, zoomLevel);
                    clearScreenStack();
                    return;
                }
                if (label.equals(Strings.get(284)) || label.equals(Strings.get(299))) {
                    connectTo("");
                    return;
                }
                if (label.equals(Strings.get(205))) {
                    zoomLevel = 33;
                    favoriteItems.addElement(buildListMenu(Strings.get(205), false));
                    uploadTask = aboutDialog.getContact(aboutDialog.getSelectedIndex());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(287))) {
                    favoriteItems.addElement(buildFilterMenu());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(14))) {
                    favoriteItems.addElement(buildMainMenu(false, Strings.get(14)));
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
                    saveSettings();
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
                        saveSettings();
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
                    saveSettings();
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
                    aboutDialog.setShowOffline(false);
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(360))) {
                    aboutDialog.setShowOffline(true);
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // Status text 293 means on and 147 means off for both alert toggles.
                if (label.equals(Strings.get(112))) {
                    if (authStage == 1) {
                        authStage = 0;
                    } else {
                        authStage = 1;
                    }
                    saveSetting(11, authStage);
                    String title = Strings.get(112);
                    String status;
                    if (authStage == 1) {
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
                    active = !active;
                    saveSetting(18, active ? 1 : 0);
                    String title = Strings.get(240);
                    String status;
                    if (active) {
                        status = Strings.get(147);
                    } else {
                        status = Strings.get(293);
                    }
                    updateItemValue(title, status);
                    alertManager.setMuted(active);
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // The alert opens in mode 61. Confirming it sets `pendingRetry` and wakes the
                // waiting thread.
                if (label.equals(Strings.get(71))) {
                    addMessage(Strings.get(245), 61, Strings.get(152), retryCount, 6, -1);
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(255))) {
                    addMessage(Strings.format(Strings.get(100), getStatusLabel()), 30, Strings.get(255), retryCount, 3, -1);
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
                    disconnectReason = 1;
                    if (loadIntSetting(9) == 0) {
                        capturing = true;
                        showInfoScreen(Strings.format(Strings.get(80), disconnectReason * 10 + "%"));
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
                    favoriteItems.addElement(buildResolutionMenu());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(12))) {
                    favoriteItems.addElement(buildOptionsMenu2());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(158))) {
                    openSearch();
                    return;
                }
                if (label.equals(Strings.get(204))) {
                    favoriteItems.addElement(buildItemMenu(aboutDialog.getContact(aboutDialog.getSelectedIndex()), false, true));
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // The language list is fetched from a fixed address. Picking from it leads to menu
                // type 57 and then the accept command.
                if (label.equals(Strings.get(172))) {
                    showInfoScreen(Strings.get(264));
                    this.chatSession.fetchLanguageList("http://www.messenger.example/sites/resources/language/l");
                    return;
                }
                if (label.equals(Strings.get(151))) {
                    favoriteItems.addElement(buildSettingsMenu());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(183))) {
                    favoriteItems.addElement(buildAccountInfoMenu());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(92))) {
                    favoriteItems.addElement(buildHelpMenu());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(55))) {
                    favoriteItems.addElement(buildVerifyMenu(55));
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
                    favoriteItems.addElement(buildMediaMenu());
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
                    favoriteItems.addElement(buildSettingsMenu2());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (label.equals(Strings.get(334))) {
                    uploadTask = aboutDialog.getContact(aboutDialog.getSelectedIndex());
                    if (uploadTask.username != null) {
                        openUrl(Strings.buildUrl("/photos/%s/?v=midlet", uploadTask.username), null, true, true, null);
                        return;
                    }
                    openUrl(Strings.buildUrl("/photos/%s/?v=midlet", userPrefs.getString((short) 1)), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(38))) {
                    uploadTask = aboutDialog.getContact(aboutDialog.getSelectedIndex());
                    openUrl(Strings.buildUrl("/buzz/%s", "?cid=" + uploadTask.id + "&pres=" + uploadTask.presence + "&v=midlet"), null, true, true, null);
                    return;
                }
                if (label.equals(Strings.get(185))) {
                    uploadTask = aboutDialog.getContact(aboutDialog.getSelectedIndex());
                    openUrl(Strings.buildUrl("/lookout/%s", "?cid=" + uploadTask.id + "&pres=" + uploadTask.presence + "&v=midlet"), null, true, true, null);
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
        if (command == menuCommand) {
            PageView dialog = chatStore.getDialog(chatStore.currentIndex);
            if (dialog.selecting) {
                dialog.selecting = false;
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            String link = dialog.getLink();
            if (link != null) {
                openUrl(link, null, true, false, dialog);
                return;
            }
            return;
        }

        // OK and confirm share one handler. Text boxes come first, then screens with no popup,
        // then popups.
        if (command == exitCommand || command == nextCommand) {
            MenuItem popup = getTopModal();
            // The input mode tells which question the showing text box answers. Cases that
            // `return` leave the box on screen.
            if (display.getCurrent() == inputBox || display.getCurrent() == messageBox) {
                switch (zoomLevel) {
                    // Empty input leaves the box open. Otherwise mode 0 adds a contact by name, 10
                    // renames `downloadTask`, and 8 sends the text as a type 9 message to
                    // `uploadTask`.
                    case 0 :
                    case 8 :
                    case 10 :
                        if (hasText(inputBox)) {
                            if (zoomLevel == 0) {
                                showInfoScreen(Strings.get(238));
                                this.chatSession.addContactByName(inputBox.getString());
                                return;
                            }
                            if (zoomLevel == 10) {
                                showInfoScreen(Strings.get(238));
                                this.chatSession.renameGroup(inputBox.getString(), downloadTask.groupId);
                                return;
                            }
                            if (zoomLevel == 8) {
                                showInfoScreen(Strings.get(238));
                                this.chatSession.sendMessage((short) 9, uploadTask.username, uploadTask.id,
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
                            if (uploadTask != null && uploadTask.mobile != null) {
                                value = uploadTask.mobile;
                            } else {
                                value = "";
                            }
                            showInput(title, value, 320, TextField.PHONENUMBER, 2);
                            return;
                        }
                        return;
                    case 2 :
                        if (hasText(inputBox)) {
                            closeConnectDialog();
                            showInfoScreen(Strings.get(283));
                            this.chatSession.sendMessage((short) 2, inputBox.getString(), -1, inputText, null, (short) 1, -1);
                            return;
                        }
                        return;
                    // Step one of adding by number: the number is kept and a name box opens in
                    // mode 5.
                    case 4 :
                        if (hasText(inputBox)) {
                            closeConnectDialog();
                            inputText = inputBox.getString();
                            showInput(Strings.get(104), "", 320, TextField.ANY, 5);
                            return;
                        }
                        return;
                    case 5 :
                        if (inputBox.getString() != null && !inputBox.getString().trim().equals("")) {
                            MenuItem listMenu = buildListMenu(Strings.get(17), false);
                            // The list menu is shown only when it has more than one entry;
                            // otherwise, or with a blank name, the box stays open.
                            if (listMenu.getItemCount() > 1) {
                                favoriteItems.addElement(listMenu);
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
                            closeConnectDialog();
                            this.activeDialog.setValue(this.activeDialog.getSelectedIndex(), value);
                            // Mode 6 also updates the displayed text and records the number in the
                            // phone slot named by the box title.
                            if (zoomLevel == 6) {
                                this.activeDialog.setDisplayValue(this.activeDialog.getSelectedIndex(), value);
                                if (inputBox.getTitle().equals(Strings.get(101))) {
                                    pendingText = value;
                                } else if (inputBox.getTitle().equals(Strings.get(303))) {
                                    titleText = value;
                                }
                            }
                            break;
                        }
                        this.activeDialog.setValue(this.activeDialog.getSelectedIndex(), inputBox.getString().toLowerCase());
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
                                    chat.addMessage(0, userPrefs.getString((short) 1), text, matchTokens(text, deviceVendor),
                                            (short) 1, -1, chat.style, deviceVendor);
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
                                        } else if (chat.getDisplayId() != null) {
                                            this.chatSession.sendMessage((short) chat.getImType(), chat.getDisplayId(), -1, text,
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
                            retryCount = 6;
                            break;
                        }
                        return;
                    }
                    // Blank input sends nothing, but the box is still closed below.
                    case 13 :
                        if (hasText(inputBox)) {
                            showInfoScreen(Strings.get(238));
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
                        saveSettings();
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    // A blank name is ignored, and only the box closes.
                    case 109 :
                        if (inputBox.getString() != null && inputBox.getString().trim().length() > 0) {
                            sendMessageByType(inputBox.getString(), (byte) 1);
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
                formAction: switch (retryCount) {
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
                        String selectedLabel = this.activeDialog.getLabel(this.activeDialog.getSelectedIndex());
                        // Label 145 skips all field handling. On screens 17 and 30 it requests
                        // information instead, kinds 4 and 5.
                        if (selectedLabel.compareTo(Strings.get(145)) != 0) {
                            if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(86))) {
                                retryCount = 54;
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            // Label 189 presets port "25" and opens connection screen 13.
                            if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(189))) {
                                ChatSession.proxyPort = "25";
                                retryCount = 13;
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            // The two connection presets clear the session id and reconnect with
                            // command 2. Label 306 selects mode 2, and label 148 selects mode 1
                            // with the fixed gateway address.
                            if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(306))) {
                                if (!visible) {
                                    loading = true;
                                }
                                lineHeight = 2;
                                this.chatSession.sessionId = null;
                                showScreen(1, Strings.get(308) + Strings.get(306));
                                this.chatSession.sendCommand((short) 2);
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(148))) {
                                if (!visible) {
                                    loading = true;
                                }
                                lineHeight = 1;
                                ChatSession.gatewayUrl = "http://gateway.messenger.example/";
                                this.chatSession.sessionId = null;
                                showScreen(1, Strings.get(308) + Strings.get(148));
                                this.chatSession.sendCommand((short) 2);
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            // This label asks for numeric input (MIDP constraint 2) in mode 13,
                            // which sends request 204.
                            if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(117))) {
                                showInput(Strings.get(117), "", 320, TextField.NUMERIC, 13);
                                return;
                            }
                            if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(262))) {
                                retryCount = 40;
                                break;
                            }
                            // Label 298 leaves the form for the current chat, skipping the back
                            // handling once if `neverBlur` is set.
                            if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(298))) {
                                if (neverBlur) {
                                    neverBlur = false;
                                } else {
                                    handleBackPress(2);
                                }
                                chatStore.show(chatStore.currentIndex);
                                break;
                            }
                            if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(127))) {
                                retryCount = 14;
                                break;
                            }
                            if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(247))) {
                                showScreen(1, Strings.get(264));
                                this.chatSession.checkForUpdate();
                                requestRepaint(Integer.MAX_VALUE);
                                break;
                            }
                            if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(307))) {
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
                            pendingText = null;
                            titleText = null;
                            String homePhone = null;
                            // Choice fields and checkboxes that save settings take effect as they
                            // are met. Fields before a failing one may already be saved when the
                            // submit is rejected.
                            while (index < this.activeDialog.size()) {
                                String fieldLabel = this.activeDialog.getLabel(index);
                                String fieldValue = this.activeDialog.getValue(index);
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
                                if (this.activeDialog.getFieldType(index) != 0 && this.activeDialog.getFieldType(index) != 16
                                        && this.activeDialog.getFieldType(index) != 3) {
                                    if (this.activeDialog.getFieldType(index) != 9) {
                                        if (this.activeDialog.getFieldType(index) == 1) {
                                            if (fieldLabel.equals(Strings.get(227))) {
                                                if (hasValue == 0) {
                                                    valid = 0;
                                                    errors.addLine(Strings.format(Strings.get(167), fieldLabel));
                                                    break;
                                                }
                                                password = fieldValue;
                                            }
                                        } else if (this.activeDialog.getFieldType(index) != 12) {
                                            if (this.activeDialog.getFieldType(index) == 6) {
                                                if (this.activeDialog.getValue(index).equals("TC")) {
                                                    if (!this.activeDialog.isChecked(index)) {
                                                        valid = 0;
                                                        errors.addLine(Strings.get(352));
                                                        break;
                                                    }
                                                } else if (this.activeDialog.getValue(index).equals(Strings.get(306))) {
                                                    if (this.activeDialog.isChecked(index)) {
                                                        useGateway = 0;
                                                        useProxy = 1;
                                                    }
                                                } else if (this.activeDialog.getValue(index).equals(Strings.get(148))) {
                                                    if (this.activeDialog.isChecked(index)) {
                                                        useProxy = 0;
                                                        useGateway = 1;
                                                    }
                                                } else if (this.activeDialog.getValue(index).equals(Strings.get(289))) {
                                                    publicProfile = this.activeDialog.isChecked(index);
                                                } else if (this.activeDialog.getValue(index).equals(Strings.get(23))) {
                                                    showPhotos = this.activeDialog.isChecked(index);
                                                } else if (this.activeDialog.getValue(index).equals(Strings.get(33))) {
                                                    showStatus = this.activeDialog.isChecked(index);
                                                } else if (this.activeDialog.getValue(index).equals(Strings.get(252))) {
                                                    // These settings are saved the moment their box is
                                                    // met, with 1 for ticked and 0 for clear.
                                                    userPrefs.put(new MenuItem((short) 8, this.activeDialog.isChecked(index) ? 1 : 0));
                                                    saveSettings();
                                                } else if (this.activeDialog.getValue(index).equals(Strings.get(27))) {
                                                    userPrefs.put(new MenuItem((short) 5, this.activeDialog.isChecked(index) ? 1 : 0));
                                                    saveSettings();
                                                } else if (this.activeDialog.getValue(index).equals(Strings.get(184))) {
                                                    userPrefs.put(new MenuItem((short) 7, this.activeDialog.isChecked(index) ? 1 : 0));
                                                    saveSettings();
                                                    if (!this.activeDialog.isChecked(index)) {
                                                        maxRetries = 1;
                                                    } else {
                                                        maxRetries = 99;
                                                    }
                                                } else if (this.activeDialog.getValue(index).equals(Strings.get(46))) {
                                                    saveSetting(15, !this.activeDialog.isChecked(index) ? 1 : 2);
                                                } else {
                                                    // The field label picks the setting key.
                                                    // Unrecognised labels fall back to key 6.
                                                    int key;
                                                    if (this.activeDialog.getLabel(index).equals(Strings.get(206))) {
                                                        key = 4;
                                                    } else if (this.activeDialog.getLabel(index).equals(Strings.get(344))) {
                                                        key = 5;
                                                    } else if (this.activeDialog.getLabel(index).equals(Strings.get(18))) {
                                                        key = 7;
                                                    } else if (this.activeDialog.getLabel(index).equals(Strings.get(141))) {
                                                        key = 3;
                                                    } else if (this.activeDialog.getLabel(index).equals(Strings.get(363))) {
                                                        key = 21;
                                                    } else {
                                                        key = 6;
                                                    }
                                                    saveSetting(key, this.activeDialog.isChecked(index) ? 1 : 0);
                                                }
                                            }
                                        } else if (retryCount == 57 || retryCount == 52 || retryCount == 1) {
                                            MenuItem choiceField = (MenuItem) this.activeDialog.fields.elementAt(index);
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
                                            if (retryCount != 9) {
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
                                    loginName = this.activeDialog.getValue(index);
                                    if (retryCount == 15) {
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
                                        if (retryCount != 9) {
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
                                        if (retryCount != 9) {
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
                                    pendingText = fieldValue;
                                } else if (fieldLabel.equals(Strings.get(201))) {
                                    if (hasValue == 0) {
                                        valid = 0;
                                        errors.addLine(Strings.format(Strings.get(167), fieldLabel));
                                        break;
                                    }
                                    titleText = fieldValue;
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
                                switch (retryCount) {
                                    // The number kind chooses which one of the profile slots
                                    // receives the login name. With kind 4 only the third IM slot
                                    // gets it and the rest are null. The login name's own slot
                                    // keeps it only for kind 7.
                                    case 1 : {
                                        showInfoScreen(Strings.get(238));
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
                                        this.chatSession.updateProfile(null, null, null, typeThreeValue, typeTwoValue, typeFourValue,
                                                typeSixValue, loginName, country, false, null);
                                        break formAction;
                                    }
                                    // Saves the contact form using the id and group of
                                    // `uploadTask`, which was set when the form was opened.
                                    case 9 :
                                        showInfoScreen(Strings.get(238));
                                        this.chatSession.updateContact(name, mobile, username, homePhone, officePhone, email, address,
                                                notes, uploadTask.id, uploadTask.groupId);
                                        break formAction;
                                    case 13 :
                                        if (!visible) {
                                            loading = true;
                                        }
                                        if (useProxy == 0) {
                                            if (useGateway != 0) {
                                                lineHeight = 1;
                                                ChatSession.gatewayUrl = serverAddress;
                                                if (!serverAddress.startsWith("http://")) {
                                                    ChatSession.gatewayUrl = "http://" + serverAddress;
                                                }
                                                if (!serverAddress.endsWith("/")) {
                                                    ChatSession.gatewayUrl = ChatSession.gatewayUrl + "/";
                                                }
                                            }
                                        } else {
                                            lineHeight = 2;
                                            ChatSession.proxyAddress = serverAddress;
                                            ChatSession.proxyPort = port;
                                        }
                                        showScreen(1, Strings.get(308));
                                        this.chatSession.sendCommand((short) 2);
                                        break formAction;
                                    // The mobile from the form is submitted as a code request.
                                    case 14 :
                                        showInfoScreen(Strings.get(263));
                                        this.chatSession.submitCode(mobile);
                                        break formAction;
                                    case 15 :
                                        login(username, password);
                                        break formAction;
                                    // Label 47 saves the raw values of fields 1 and 4 as records
                                    // "27" and "28" for the number history, then submits with a
                                    // mode read from setting 15 (or 1). Label 78 submits with mode
                                    // 0 and saves nothing.
                                    case 17 :
                                        showInfoScreen(Strings.get(264));
                                        if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(47))) {
                                            replaceRecordEntry("27", this.activeDialog.getRawValue(1));
                                            replaceRecordEntry("28", this.activeDialog.getRawValue(4));
                                            String second = titleText;
                                            String first = pendingText;
                                            int mode;
                                            if (!hasFocus) {
                                                mode = 1;
                                            } else {
                                                mode = loadIntSetting(15);
                                            }
                                            this.chatSession.submitDetails(second, first, 1, mode);
                                            break formAction;
                                        }
                                        if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(78))) {
                                            this.chatSession.submitDetails(titleText, pendingText, 1, 0);
                                        }
                                        break formAction;
                                    case 23 :
                                        showInfoScreen(Strings.get(238));
                                        this.chatSession.updateAccount(mobile, name);
                                        break formAction;
                                    // Registration takes its fourth value from key 2 of the shared
                                    // form settings.
                                    case 30 :
                                        showInfoScreen(Strings.get(238));
                                        this.chatSession.register(loginName, password, mobile, AlertBox.sharedSettings.getString((short) 2),
                                                referrer);
                                        break formAction;
                                    case 40 :
                                        showInfoScreen(Strings.get(238));
                                        this.chatSession.sendRequest((short) 205, mobile);
                                        break formAction;
                                    case 52 : {
                                        showInfoScreen(Strings.get(238));
                                        int country;
                                        if (countryChoice != null && !countryChoice.equals(Strings.get(218))) {
                                            country = Integer.parseInt(countryChoice);
                                        } else {
                                            country = -1;
                                        }
                                        this.chatSession.updateProfile(name, mobile, null, null, null, null, null, null, country,
                                                false, null);
                                        break formAction;
                                    }
                                    // Flags are 1 or 0: the first is set only when the selected
                                    // field is label 4, the others come from the status and photo
                                    // checkboxes.
                                    case 53 : {
                                        showInfoScreen(Strings.get(238));
                                        int defaultFlag;
                                        if (!this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(4))) {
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
                                        showInfoScreen(Strings.get(238));
                                        int country;
                                        if (countryChoice != null && !countryChoice.equals(Strings.get(218))) {
                                            country = Integer.parseInt(countryChoice);
                                        } else {
                                            country = -1;
                                        }
                                        this.chatSession.updateProfile(null, null, loginName, null, null, null, null, null, country,
                                                publicProfile, null);
                                        break formAction;
                                    }
                                    default :
                                        break formAction;
                                }
                            }
                            // Only a rejected submit reaches this line.
                            audioTypes.addElement(errors);
                            break;
                        }
                        // Reached only for label 145, whose information requests are sent after
                        // the switch.
                        if (retryCount != 17) {
                            if (retryCount == 30) {
                                showInfoScreen(Strings.get(264));
                                this.chatSession.requestInfo(5);
                            }
                            break;
                        }
                        showInfoScreen(Strings.get(264));
                        this.chatSession.requestInfo(4);
                        break;
                    }
                    // Screen 43 moves on by the selected label: connection settings go to screen
                    // 15, 248 checks for an update, and 56 fetches the language list.
                    case 43 :
                        if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(183))) {
                            retryCount = 15;
                        } else if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(248))) {
                            showScreen(1, Strings.get(264));
                            this.chatSession.checkForUpdate();
                        } else if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(56))) {
                            showInfoScreen(Strings.get(264));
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
                        if (retryCount == 47 && contactList.state == 0) {
                            contactList.capture();
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        // Mode -1 sends the photo into the current chat as a type 2 message after
                        // adding a placeholder line to the history. A chat with no contact id and
                        // no chat id sends to the contact name.
                        if (zoomLevel == -1) {
                            synchronized (chatStore) {
                                MenuItem chat = chatStore.getChat(chatStore.currentIndex);
                                chat.markRead();
                                chat.addMessage(0, userPrefs.getString((short) 1), Strings.get(282), null, (short) 1, -1, -1, null);
                                if (chat.getContactId() == -1) {
                                    if (chat.chatId == null) {
                                        if (chat.getContactId() == -1 && chat.chatId == null) {
                                            this.chatSession.sendMessage((short) chat.getImType(), chat.getContactName(),
                                                    chat.getContactId(), Strings.get(282),
                                                    retryCount != 45 ? contactList.data : menuModel.data, (short) 2, -1);
                                        }
                                    } else {
                                        this.chatSession.sendChatMessage((short) chat.getImType(), chat.chatId, null,
                                                chat.getChatType(), retryCount != 45 ? contactList.data : menuModel.data,
                                                (short) 2, -1);
                                    }
                                } else {
                                    this.chatSession.sendMessage((short) chat.getImType(), chat.getContactName(),
                                            chat.getContactId(), Strings.get(282),
                                            retryCount != 45 ? contactList.data : menuModel.data, (short) 2, -1);
                                }
                            }
                            retryCount = 6;
                            break;
                        }
                        // Mode 26 uploads for the dialog. The kind is read from the dialog's
                        // action, mapping 3 to 1 and defaulting to 1 without a dialog, and the app
                        // waits on screen 48.
                        if (zoomLevel == 26) {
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
                            showInfoScreen(Strings.get(238));
                            this.chatSession.uploadPhoto((short) 1, retryCount != 45 ? contactList.data : menuModel.data,
                                    photoKind, (byte) 0);
                            retryCount = 48;
                            zoomLevel = -1;
                            return;
                        }
                        // Mode 55 uploads the photo as the display picture, then returns to the
                        // contact list screen.
                        if (zoomLevel == 55) {
                            showInfoScreen(Strings.get(238));
                            this.chatSession.uploadPhoto((short) 1, retryCount == 45 ? menuModel.data : contactList.data,
                                    (short) -1, (byte) 1);
                            retryCount = 10;
                            zoomLevel = -1;
                            return;
                        }
                        return;
                    // The dialog's action decides what OK does. Part 0 is a code and part 1 its
                    // argument.
                    case 48 :
                        labels = dialog.getAction();
                        clearScreenStack();
                        if (labels != null) {
                            // Action "2" carries an uploaded photo's reference. It is sent into
                            // the chat recorded when the photo was chosen, which is found by
                            // `chatStore.find`, and then the dialog closes. If that chat is gone,
                            // nothing is sent.
                            if (labels[0].equals("2")) {
                                if (zoomLevel != 55) {
                                    synchronized (chatStore) {
                                        int chatIndex = chatStore.find(cursorPos, lastQuery);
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
                                                            chat.getContactId(), labels[1], null, (short) 5, chat.style);
                                                }
                                            } else {
                                                this.chatSession.sendChatMessage((short) chat.getImType(), chat.chatId,
                                                        labels[1], chat.getChatType(), null, (short) 5, chat.style);
                                            }
                                        } else {
                                            this.chatSession.sendMessage((short) chat.getImType(), chat.getContactName(),
                                                    chat.getContactId(), labels[1], null, (short) 5, chat.style);
                                        }
                                    }
                                    chatStore.close(chatStore.register(dialog));
                                } else {
                                    // In mode 55 the reference becomes the new display picture.
                                    // The old value (user key 3) is passed along, the cached image
                                    // is dropped so it reloads, and the new value is saved.
                                    chatStore.close(chatStore.register(dialog));
                                    chatStore.show(chatStore.indexOf(1));
                                    this.chatSession.setDisplayPicture(labels[1], userPrefs.getString((short) 3));
                                    backgroundImage = null;
                                    userPrefs.put(new MenuItem((short) 3, labels[1]));
                                    saveSettings();
                                    zoomLevel = -1;
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                            } else if (!labels[0].equals("0") && !labels[0].equals("1")) {
                                // Action "4" asks first, in mode 32. Yes then opens
                                // `labels[1]` externally and no hands it to the platform.
                                if (labels[0].equals("4")) {
                                    zoomLevel = 32;
                                    addMessage(Strings.get(122), 32, Strings.get(81), retryCount, 5, -1);
                                } else {
                                    favoriteItems.addElement(buildVerifyMenu(26));
                                }
                            } else if (labels[1].startsWith("mig33:")) {
                                // Links with the app's own scheme prefix go to `handleCommandUrl`, not
                                // the browser.
                                labels[1] = labels[1].substring(labels[1].indexOf("mig33:"), labels[1].length());
                                handleCommandUrl(labels[1], dialog);
                            } else {
                                // Other links open with part 2 passed as the second argument, so
                                // these actions must have three parts.
                                openUrl(labels[1], labels[2], true, true, dialog);
                            }
                        }
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    // Screen 49 moves on to screen 54.
                    case 49 :
                        retryCount = 54;
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    default :
                        return;
                }
                requestRepaint(Integer.MAX_VALUE);
                return;
            }

            // A popup with no selected entry is an alert or prompt, and `zoomLevel` tells what it
            // confirms.
            if (popup.selection == -1) {
                switch (zoomLevel) {
                    case 12 :
                        popModal();
                        retryCount = 15;
                        break;
                    // Confirming mode 14 drops the pending invite text, resets to mode 0, runs
                    // back handling 3 and deactivates the type 2 chat.
                    case 14 :
                        versionText = null;
                        notifying = false;
                        popModal();
                        zoomLevel = 0;
                        handleBackPress(3);
                        chatStore.setActive(chatStore.indexOf(2), false);
                        break;
                    // Mode 15 sends the number typed in the input box as request 205; a blank box
                    // leaves everything as it is.
                    case 15 :
                        if (hasText(inputBox)) {
                            closeConnectDialog();
                            showInfoScreen(Strings.get(260));
                            this.chatSession.sendRequest((short) 205, inputBox.getString());
                            return;
                        }
                        return;
                    // Mode 18 either spends the one-shot `neverBlur`, landing on screen 10, or runs
                    // back handling 1.
                    case 18 :
                        if (neverBlur) {
                            neverBlur = false;
                            retryCount = 10;
                        } else {
                            handleBackPress(1);
                        }
                        popModal();
                        break;
                    case 20 :
                        popModal();
                        handleBackPress(1);
                        break;
                    // Mode 21 deletes `uploadTask`: its chat is closed first, only when found
                    // at an index above 0, and then request 406 is sent.
                    case 21 : {
                        popModal();
                        showInfoScreen(Strings.get(238));
                        clearScreenStack();
                        int chatIndex = chatStore.indexOf(uploadTask.username);
                        if (chatIndex > 0) {
                            chatStore.close(chatIndex);
                        }
                        this.chatSession.sendContactRequest((short) 406, uploadTask.id);
                        return;
                    }
                    case 22 :
                        popModal();
                        showInfoScreen(Strings.get(238));
                        clearScreenStack();
                        this.chatSession.sendContactRequest((short) 409, downloadTask.groupId);
                        return;
                    case 23 :
                        popModal();
                        clearScreenStack();
                        retryCount = 41;
                        break;
                    // Dials the number kept in `inputText`.
                    case 28 :
                        popModal();
                        dialNumber(inputText);
                        break;
                    // Submits `inputText` and `noteText` with arguments 0 and 1.
                    case 29 :
                        popModal();
                        showInfoScreen(Strings.get(261));
                        this.chatSession.submitDetails(inputText, noteText, 0, 1);
                        break;
                    // Mode 30 blanks the two stored keys belonging to the chosen IM account and
                    // submits. Ids 85, 86, 88, 87 and 89 use the key pairs 15/16, 18/19, 21/22,
                    // 24/25 and 27/28.
                    case 30 :
                        popModal();
                        clearScreenStack();
                        captureStep = 3;
                        if (draftConfig == null) {
                            draftConfig = new SettingsStore((short) 906);
                        }
                        if (captureMode == 85) {
                            showInfoScreen(Strings.get(257));
                            draftConfig.put(new MenuItem((short) 15, ""));
                            draftConfig.put(new MenuItem((short) 16, ""));
                        } else if (captureMode == 86) {
                            showInfoScreen(Strings.get(258));
                            draftConfig.put(new MenuItem((short) 18, ""));
                            draftConfig.put(new MenuItem((short) 19, ""));
                        } else if (captureMode == 88) {
                            showInfoScreen(Strings.get(253));
                            draftConfig.put(new MenuItem((short) 21, ""));
                            draftConfig.put(new MenuItem((short) 22, ""));
                        } else if (captureMode == 87) {
                            showInfoScreen(Strings.get(254));
                            draftConfig.put(new MenuItem((short) 24, ""));
                            draftConfig.put(new MenuItem((short) 25, ""));
                        } else if (captureMode == 89) {
                            showInfoScreen(Strings.get(365));
                            draftConfig.put(new MenuItem((short) 27, ""));
                            draftConfig.put(new MenuItem((short) 28, ""));
                        }
                        this.chatSession.submitImSettings((byte) 1);
                        break;
                    case 43 :
                        popModal();
                        if (imageTypes.size() > 0) {
                            imageTypes.removeElementAt(0);
                        }
                        break;
                    // Mode 61 records the confirmation, clears the screen, shows progress, and
                    // wakes the thread waiting on this canvas.
                    case 61 :
                        pendingRetry = true;
                        clearScreenStack();
                        popModal();
                        showInfoScreen(Strings.get(238));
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
                    this.chatSession.requestContact(chatStore.getChat(chatStore.currentIndex).getUserName(), true);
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
        if (command == confirmCommand) {
            zoomLevel = 50;
            switch (retryCount) {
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
                    if (this.activeDialog.getFieldType(this.activeDialog.getSelectedIndex()) != 0
                            && this.activeDialog.getFieldType(this.activeDialog.getSelectedIndex()) != 1
                            && this.activeDialog.getFieldType(this.activeDialog.getSelectedIndex()) != 16
                            && this.activeDialog.getFieldType(this.activeDialog.getSelectedIndex()) != 9) {
                        if (this.activeDialog.getFieldType(this.activeDialog.getSelectedIndex()) == 6) {
                            if (retryCount == 13) {
                                // the two connection choices exclude each other
                                if (this.activeDialog.getSelectedIndex() == 6) {
                                    // On screen 13, fields 6 and 7 behave as one radio pair:
                                    // checking either unchecks the other.
                                    this.activeDialog.setChecked(6, true);
                                    this.activeDialog.setChecked(7, false);
                                } else if (this.activeDialog.getSelectedIndex() == 7) {
                                    this.activeDialog.setChecked(7, true);
                                    this.activeDialog.setChecked(6, false);
                                }
                            } else {
                                AlertBox formBox = this.activeDialog;
                                int index = this.activeDialog.getSelectedIndex();
                                formBox.setChecked(index, !this.activeDialog.isChecked(this.activeDialog.getSelectedIndex()));
                            }
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        break;
                    }
                    // The username (197) on the contact form cannot be edited.
                    if (retryCount == 9 && this.activeDialog.getFieldType(this.activeDialog.getSelectedIndex()) == 0
                            && this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(197))) {
                        break;
                    }
                    // The port on screen 13 is edited with the numeric constraint 2, keeping mode
                    // 50.
                    if (retryCount == 13 && this.activeDialog.getFieldType(this.activeDialog.getSelectedIndex()) == 0
                            && this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(233))) {
                        String title = this.activeDialog.getLabel(this.activeDialog.getSelectedIndex());
                        String value;
                        if (this.activeDialog.getValue(this.activeDialog.getSelectedIndex()) != null) {
                            value = this.activeDialog.getValue(this.activeDialog.getSelectedIndex());
                        } else {
                            value = "";
                        }
                        showInput(title, value, 320, TextField.NUMERIC, zoomLevel);
                        return;
                    }
                    // The contact form uses mode 11 and the login form mode 9. Both are written
                    // back to the field like mode 50.
                    if (retryCount == 9) {
                        zoomLevel = 11;
                    } else if (retryCount == 15) {
                        zoomLevel = 9;
                    }
                    String title = this.activeDialog.getLabel(this.activeDialog.getSelectedIndex());
                    String value;
                    if (this.activeDialog.getValue(this.activeDialog.getSelectedIndex()) != null) {
                        value = this.activeDialog.getValue(this.activeDialog.getSelectedIndex());
                    } else {
                        value = "";
                    }
                    // A mobile field gets constraint 3 (MIDP PHONENUMBER). The password gets 65536
                    // (PASSWORD) everywhere except screen 30, where it is shown as typed.
                    int constraints;
                    if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(199))) {
                        constraints = 3;
                    } else if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(227))
                            && retryCount != 30) {
                        constraints = 65536;
                    } else {
                        constraints = 0;
                    }
                    showInput(title, value, 320, constraints, zoomLevel);
                    return;
                }
                // On screen 17, a type 3 field opens a choice menu and a checkbox toggles.
                case 17 :
                    if (this.activeDialog.getFieldType(this.activeDialog.getSelectedIndex()) != 3) {
                        if (this.activeDialog.getFieldType(this.activeDialog.getSelectedIndex()) == 6) {
                            MenuItem field = (MenuItem) this.activeDialog.fields.elementAt(this.activeDialog.getSelectedIndex());
                            AlertBox formBox = this.activeDialog;
                            int index = this.activeDialog.getSelectedIndex();
                            formBox.setChecked(index, !field.checked);
                        }
                    } else {
                        favoriteItems.addElement(buildAccountMenu());
                    }
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                // Other screens use mode 27 with unrestricted text. Screen 40 asks for a phone
                // number in mode 15, and screen 14 does the same in mode 24.
                default : {
                    zoomLevel = 27;
                    int constraints = 0;
                    if (retryCount == 23) {
                        if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(199))) {
                            constraints = 3;
                        }
                    } else if (retryCount == 52) {
                        if (this.activeDialog.getLabel(this.activeDialog.getSelectedIndex()).equals(Strings.get(199))) {
                            constraints = 3;
                        }
                    } else if (retryCount == 17) {
                        if (this.activeDialog.getFieldType(this.activeDialog.getSelectedIndex()) == 6) {
                            AlertBox formBox = this.activeDialog;
                            int index = this.activeDialog.getSelectedIndex();
                            formBox.setChecked(index, !this.activeDialog.isChecked(this.activeDialog.getSelectedIndex()));
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        zoomLevel = 6;
                        constraints = 0;
                    } else if (retryCount == 40) {
                        constraints = 3;
                        zoomLevel = 15;
                    } else if (retryCount == 14) {
                        constraints = 3;
                        zoomLevel = 24;
                    }
                    String title = this.activeDialog.getLabel(this.activeDialog.getSelectedIndex());
                    String value;
                    if (this.activeDialog.getValue(this.activeDialog.getSelectedIndex()) != null) {
                        value = this.activeDialog.getValue(this.activeDialog.getSelectedIndex());
                    } else {
                        value = "";
                    }
                    showInput(title, value, 320, constraints, zoomLevel);
                    return;
                }
            }
            return;
        }

        // On screens 15 and 49 logout quits immediately. Elsewhere the session is asked to log out
        // (command 300) in mode 68.
        if (command == profileCommand) {
            if (retryCount != 15 && retryCount != 49) {
                zoomLevel = 68;
                showInfoScreen(Strings.get(182));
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
     * then gives priority in a fixed order: an open errorAlert takes direction and fire keys, then
     * the top modal, then the top screen on favoriteItems, and only then the screen chosen by
     * retryCount. Many branches end by calling commandAction with one of the stored Command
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
        firstRun = true;
        iconSize = 12;
        maxItems = 25;
        displayMode = 1;
        inputText = "";
        noteText = "";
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
            if (errorAlert != null)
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
            // Only when nothing is stacked does retryCount pick the target. Most targets return
            // whether they moved and no repaint is asked for when they return false.
            switch (retryCount)
            {
            case 6:
                if (chatStore.getChat(chatStore.currentIndex).lineUp())
                {
                    requestRepaint(2);
                }
                break;

            case 7:
                if (chatItem.moveUp())
                {
                    requestRepaint(2);
                }
                break;

            case 10:
                this.aboutDialog.moveUp();
                requestRepaint(2);
                break;

            // Three screen ids share closeDialog as the list that moves.
            case 18:
            case 36:
            case 49:
                closeDialog.moveUp();
                requestRepaint(Integer.MAX_VALUE);
                break;

            case 47:
                contactList.moveUp();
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
                if (statusItem.selectPrevious())
                {
                    requestRepaint(2);
                }
                break;

            case 59:
                if (selectedItem.moveUp())
                {
                    requestRepaint(2);
                }
                break;

            // Any other screen id is handled through activeDialog, so activeDialog must be set
            // whenever such a screen is current.
            default:
                activeDialog.selectPrevious();
                requestRepaint(Integer.MAX_VALUE);
            }
            break;

        case LEFT:
            // Horizontal keys are ignored while a dialog or any modal is open, whether or not that
            // modal could move sideways.
            if (errorAlert != null || !audioTypes.isEmpty())
            {
                break;
            }
            if (!favoriteItems.isEmpty())
            {
                // Left pops only when at least two screens are stacked, so the bottom one cannot
                // be removed with this key; with exactly one stacked screen, nothing happens.
                if (favoriteItems.size() > 1)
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
            switch (retryCount)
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
                if (chatItem.moveLeft())
                {
                    requestRepaint(2);
                }
                break;

            case 47:
                if (contactList.moveLeft())
                {
                    requestRepaint(Integer.MAX_VALUE);
                }
                break;

            case 59:
                if (selectedItem.moveLeft())
                {
                    requestRepaint(2);
                }
                break;

            default:
                break;
            }
            break;

        case RIGHT:
            if (errorAlert != null || !audioTypes.isEmpty())
            {
                break;
            }
            if (!favoriteItems.isEmpty())
            {
                // Right on a stacked screen runs the back command, but only when that screen
                // reports closesOnRight; right never pushes a new screen here.
                if (screen != null && screen.closesOnRight())
                {
                    commandAction(composeCommand, this);
                }
                break;
            }
            if (chatStore.tabs.size() == 1)
            {
                break;
            }
            switch (retryCount)
            {
            case 6:
            case 10:
            case 48:
            case 50:
            case 55:
                chatStore.moveTab(2);
                break;

            case 7:
                if (chatItem.moveRight())
                {
                    requestRepaint(2);
                }
                break;

            case 17:
                // On screen 17 right pushes the account menu as a new stacked screen, but only
                // when the selected activeDialog item has type 3.
                if (activeDialog.getFieldType(activeDialog.getSelectedIndex()) == 3)
                {
                    favoriteItems.addElement(buildAccountMenu());
                    requestRepaint(Integer.MAX_VALUE);
                }
                break;

            case 47:
                if (contactList.moveRight())
                {
                    requestRepaint(Integer.MAX_VALUE);
                }
                break;

            case 59:
                if (selectedItem.moveRight())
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
            if (errorAlert != null)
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
            switch (retryCount)
            {
            case 6:
                if (chatStore.getChat(chatStore.currentIndex).lineDown())
                {
                    requestRepaint(2);
                }
                break;

            case 7:
                if (chatItem.moveDown())
                {
                    requestRepaint(2);
                }
                break;

            case 10:
                // Passes false to moveDown, where __keyRepeated passes true; this branch itself
                // asks for no repaint.
                this.aboutDialog.moveDown(false);
                break;

            case 18:
            case 36:
            case 49:
                closeDialog.moveDown();
                requestRepaint(Integer.MAX_VALUE);
                break;

            case 47:
                contactList.moveDown();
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
                if (statusItem.selectNext(false))
                {
                    requestRepaint(2);
                }
                break;

            case 59:
                if (selectedItem.moveDown())
                {
                    requestRepaint(2);
                }
                break;

            default:
                activeDialog.selectNext();
                requestRepaint(Integer.MAX_VALUE);
            }
            break;

        case FIRE:
            if (errorAlert != null)
            {
                break;
            }
            // With any stacked screen or modal, fire always means the select command, and is
            // skipped when that command is null.
            if (!audioTypes.isEmpty() || !favoriteItems.isEmpty())
            {
                if (backCommand != null)
                {
                    commandAction(backCommand, this);
                }
                break;
            }
            if (retryCount == 10)
            {
                // On screen 10 the type of the selected entry picks the action; types other than
                // 0, 1, 6, 7 and 8 do nothing.
                ContactEntry entry = this.aboutDialog.getContact(this.aboutDialog.getSelectedIndex());
                if (entry.type == 6)
                {
                    // Types 6, 7 and 8 act only while ChatSession.enabled is set; types 0
                    // and 1 also work without a connection.
                    if (ChatSession.enabled)
                    {
                        openUrl(sessionToken, null, true, true, null);
                    }
                }
                else if (entry.type == 1)
                {
                    // Type 1 pushes a contact menu built for this entry onto favoriteItems.
                    favoriteItems.addElement(buildItemMenu(entry, true, false));
                    requestRepaint(Integer.MAX_VALUE);
                }
                else if (entry.type == 0)
                {
                    // toggle the selected group open or closed
                    this.aboutDialog.setExpanded(!entry.expanded, this.aboutDialog.getSelectedIndex());
                    requestRepaint(Integer.MAX_VALUE);
                }
                else if (entry.type == 8)
                {
                    if (ChatSession.enabled)
                    {
                        openInputPrompt();
                    }
                }
                else if (entry.type == 7 && ChatSession.enabled)
                {
                    // Type 7 opens the link of the selected entry itself, where type 6 always
                    // opens sessionToken.
                    openUrl(this.aboutDialog.getContact(this.aboutDialog.getSelectedIndex()).link, null, true, true, null);
                }
            }
            else if (retryCount == 48)
            {
                // With an element focused the page menu opens and its first entry, the element's
                // action, is selected; in selection mode select keeps the pick.
                if (!dialog.closed)
                {
                    commandAction(cancelCommand, this);
                }
                commandAction(editCommand, this);
            }
            else if (retryCount == 6)
            {
                // While connected, chat types 4 and 5 with an inactive screen answer with accept
                // for 4 and reject for 5, and an active screen of any type is viewed. For example
                // type 4 inactive sends okCommand, type 5 active sends viewCommand. Without a
                // connection every type is closed and then left with back.
                switch (chatStore.getType(chatStore.currentIndex))
                {
                case 4:
                case 5:
                    if (ChatSession.enabled)
                    {
                        if (!chatStore.getChat(chatStore.currentIndex).pending)
                        {
                            if (chatStore.getType(chatStore.currentIndex) == 4)
                            {
                                commandAction(okCommand, this);
                            }
                            else
                            {
                                commandAction(clearCommand, this);
                            }
                        }
                        else
                        {
                            commandAction(viewCommand, this);
                        }
                    }
                    else
                    {
                        commandAction(cancelCommand, this);
                        commandAction(composeCommand, this);
                    }
                    break;

                default:
                    if (!ChatSession.enabled)
                    {
                        commandAction(cancelCommand, this);
                        commandAction(composeCommand, this);
                    }
                    else
                    {
                        commandAction(viewCommand, this);
                    }
                }
            }
            else if (retryCount == 55)
            {
                if (ChatSession.enabled)
                {
                    processCurrentContact();
                }
            }
            else if (retryCount == 50)
            {
                // A negative selected means nothing is chosen and fire is ignored; otherwise the
                // alerts menu opens and its first entry (open the alert) is selected.
                if (alertManager.selected >= 0)
                {
                    commandAction(backCommand, this);
                    commandAction(editCommand, this);
                }
            }
            else if (display.getCurrent() != messageBox)
            {
                if (backCommand != null)
                {
                    commandAction(backCommand, this);
                }
            }
            else if (zoomLevel == 7)
            {
                commandAction(nextCommand, this);
            }
            break;

        default:
            // Keys without a handled game action, mostly digits, star and pound. With nothing
            // stacked they act per screen; with only favoriteItems in use they page its top screen;
            // with a modal open they do nothing.
            if (favoriteItems.isEmpty() && audioTypes.isEmpty())
            {
                // Pound opens the current page as a stacked screen when nothing covers the canvas,
                // except on screens 7 and 59. An empty page is not pushed, and pound ends here
                // either way.
                if (key == KEY_POUND && screen == null && modal == null && errorAlert == null
                        && retryCount != 7 && retryCount != 59)
                {
                    if (getTopScreen() == null && getTopModal() == null
                            && currentPage().getItemCount() != 0)
                    {
                        favoriteItems.addElement(currentPage());
                        requestRepaint(Integer.MAX_VALUE);
                    }
                    break;
                }

                // On screen 10 the digits 1, 3, 7 and 9 go to aboutDialog, which does its own
                // repainting if any.
                if (retryCount == 10)
                {
                    if (key == KEY_NUM3)
                    {
                        this.aboutDialog.handleKey3();
                    }
                    else if (key == KEY_NUM9)
                    {
                        this.aboutDialog.handleKey9();
                    }
                    else if (key == KEY_NUM1)
                    {
                        this.aboutDialog.handleKey1();
                    }
                    else if (key == KEY_NUM7)
                    {
                        this.aboutDialog.handleKey7();
                    }
                }
                else if (retryCount == 48)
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
                else if (retryCount == 7 || retryCount == 59)
                {
                    // Screens 7 and 59 both use chatItem here: 9 scrolls to the end and 3 to the
                    // start, repainting only when the call reports a change.
                    if (key == KEY_NUM9)
                    {
                        if (chatItem.scrollToEnd())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    }
                    else if (key == KEY_NUM3 && chatItem.scrollToStart())
                    {
                        requestRepaint(Integer.MAX_VALUE);
                    }
                }
                else if (retryCount == 50)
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
                else if (retryCount == 6)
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
                    else if (key == KEY_STAR && favoriteItems.size() == 0 && audioTypes.size() == 0
                            && errorAlert == null)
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
                                showInfoScreen(Strings.get(176));
                                chatSession.sendRequest((short) 707, item.chatId);
                            }
                        }
                        else if (item.getChatType() == 2 && !chatSession.hasPending((short) 754))
                        {
                            showInfoScreen(Strings.get(264));
                            chatSession.requestGroupMembers(item.chatId, (byte) item.getImType());
                        }
                    }
                }
                else if (retryCount == 55)
                {
                    // 1 and 7 repaint with 2 when the jump moved, and the full repaint below then
                    // runs for every key that reaches this screen's branch.
                    if (key == KEY_NUM3)
                    {
                        statusItem.pageUp();
                    }
                    else if (key == KEY_NUM9)
                    {
                        statusItem.pageDown();
                    }
                    else if (key == KEY_NUM1)
                    {
                        if (statusItem.jumpToFirst())
                        {
                            requestRepaint(2);
                        }
                    }
                    else if (key == KEY_NUM7)
                    {
                        if (statusItem.jumpToLast())
                        {
                            requestRepaint(2);
                        }
                    }
                    requestRepaint(Integer.MAX_VALUE);
                }
            }
            else if (audioTypes.isEmpty())
            {
                // Only favoriteItems is in use here and the result is used without a null check, so
                // getTopScreen must return a screen whenever favoriteItems is non-empty. Pound on a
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
            if (action != RIGHT && action != LEFT || errorAlert != null || modal != null || screen != null)
            {
                return;
            }
            if (retryCount != 7 && retryCount != 59)
            {
                return;
            }
        }
        else
        {
            // Held up and down are dropped while a dialog is open; with a modal they go straight
            // to __keyPressed without any edge check.
            if (errorAlert != null)
            {
                return;
            }
            if (modal == null)
            {
                if (screen == null)
                {
                    switch (retryCount)
                    {
                    case 10:
                        // On screen 10 up repeats only while the selection is past the first
                        // entry, so at index 0 it stops. Down calls moveDown(true) directly
                        // instead of going through __keyPressed.
                        if (action == UP)
                        {
                            if (aboutDialog.getSelectedIndex() != 0)
                            {
                                __keyPressed(key);
                            }
                            return;
                        }
                        if (action == DOWN)
                        {
                            aboutDialog.moveDown(true);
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
                            if (action == DOWN && statusItem.getRowsBelow() != 0
                                    && statusItem.selectNext(true))
                            {
                                requestRepaint(2);
                            }
                            return;
                        }
                        if (statusItem.getSelectedIndex() != 0)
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
     * staticClinitSuperClone sets. Until that routine runs again, firstRun is false,
     * iconSize, maxItems and displayMode are zero, and inputText and noteText are null.
     * Instance fields are left unchanged.
     */
    public static void staticSuperCleaningRoutine()
    {
        paused = false;
        frameCount = 0;
        tickCount = 0;
        labels = null;
        settings = null;
        statusMessage = null;
        pendingText = null;
        titleText = null;
        pendingItems = null;
        versionText = null;
        soundEnabled = false;
        canvasWidth = 0;
        sessionToken = null;
        canvasHeight = 0;
        vibrationEnabled = false;
        displayMode = 0;
        normalFont = null;
        graphics = null;
        imageCache = null;
        backgroundImage = null;
        defaultConfig = null;
        firstRun = false;
        deviceModel = null;
        lineHeight = 0;
        boldFont = null;
        deviceVendor = null;
        logoImage = null;
        paddingX = 0;
        serverConfig = null;
        connected = false;
        smallFont = null;
        magicConfig = null;
        userAgent = null;
        debugMode = false;
        paddingY = 0;
        platformName = null;
        userPrefs = null;
        keyRepeat = false;
        keyCode = 0;
        inputText = null;
        scrollY = 0;
        scrolling = false;
        noteText = null;
        scrollX = 0;
        fullScreen = false;
        homeUrl = null;
        dialogWidth = 0;
        dialogShown = false;
        clipboard = null;
        dialogHeight = 0;
        menuOpen = false;
        menuIndex = 0;
        loggedIn = false;
        accountName = null;
        loading = false;
        menuOffset = 0;
        passwordText = null;
        selectedIndex = 0;
        captionText = null;
        hasFocus = false;
        iconSize = 0;
        notifying = false;
        maxLines = 0;
        showTime = false;
        maxItems = 0;
        idStoreFailed = false;
        statusCode = 0;
        retryCount = 0;
        serverPort = 0;
        timeout = 0;
        zoomLevel = 0;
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
     * Drops the selected row of the rooms-directory list (`statusItem`, tab type 8). Callers
     * (commandAction, select branch): label 123 on a type-8 tab, which the room-options menu
     * (buildRoomOptionsMenu) offers for a group row (actionType 1) whose `active`
     * (favourite) flag is set, and label 132 in menu type 10, offered for rows that are neither
     * groups nor rooms. A favourite group is un-favoured (the inverse of label 77), any other row
     * is removed, and the favourites are saved as after label 77.
     */
    private void deleteSelected() {
        MenuItem item = statusItem.getItem(statusItem.getSelectedIndex());
        if (item.actionType == 1) {
            statusItem.setFavorite(false, item);
        } else {
            statusItem.remove(item);
        }
        saveFavorites();
    }

    /**
     * Called by commandAction (accept command, input mode 67) after the user picked the
     * bundled "en-US" language: magicConfig = reloadConfig(true) has loaded the pack, userPrefs
     * key 6 is set and saveSettings() has run; the caller then drops the menu stack, the modal
     * and the cached forms so they are rebuilt in the new language.
     * The only canvas state that holds translated text and is not rebuilt by the caller is the
     * set of soft-key Commands (their labels come from Strings.get when reloadCommands()
     * creates them), so this rebuilds them and hands the new ones to the two text boxes, which
     * commandAction compares by identity. The session's language-pack answer comes here too.
     */
    public final void reloadLanguage() {
        messageBox.removeCommand(nextCommand);
        messageBox.removeCommand(composeCommand);
        messageBox.removeCommand(selectCommand);
        messageBox.removeCommand(saveCommand);
        messageBox.removeCommand(sendCommand); // back with the next tab shown (setSendSearchVisible)
        inputBox.removeCommand(exitCommand);
        inputBox.removeCommand(composeCommand);
        reloadCommands();
        messageBox.addCommand(nextCommand);
        messageBox.addCommand(composeCommand);
        messageBox.addCommand(selectCommand);
        messageBox.addCommand(saveCommand);
        inputBox.addCommand(exitCommand);
        inputBox.addCommand(composeCommand);
    }

    /**
     * Called after a row of the rooms-directory list (`statusItem`, tab type 8) was marked
     * favourite (label 77: `statusItem.setFavorite(true, ...)`) and by deleteSelected. Keeps the
     * favourite groups (their active flag) the way the contact
     * list keeps its favourites, in record store "43", as "room:" + group id; the session stars
     * them again when the directory's groups arrive. Then repaints the list (flag 2, as is done
     * after changing room-list rows elsewhere).
     */
    private void saveFavorites() {
        synchronized (statusItem) {
            for (int i = 0; i < statusItem.items.size(); i++) {
                MenuItem group = (MenuItem) statusItem.items.elementAt(i);
                if (group.actionType == 1) {
                    ContactList.setFavourite("room:" + group.id, group.active);
                }
            }
        }
        requestRepaint(2);
    }
}
