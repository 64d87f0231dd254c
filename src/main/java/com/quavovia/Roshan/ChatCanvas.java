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
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

import unnamed.ChatStore;
import unnamed.AlertBox;
import unnamed.MenuModel;
import unnamed.MenuItem;
import unnamed.SettingsStore;

/**
 * Nearly every field is static, so the caches, settings stores and flags below are shared by all
 * instances and can be reached without one; the instance methods here still read those statics,
 * such as imageCache and userPrefs.
 */
public final class ChatCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    private static boolean paused;
    private static int frameCount;
    private static int tickCount;
    private static String[] labels;
    private static SettingsStore settings;
    private static String statusMessage;
    private static String pendingText;
    private static String titleText;
    private static Vector pendingItems;
    public static String versionText;
    public static boolean soundEnabled;
    public static int canvasWidth;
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
     */
    public static Hashtable imageCache;
    public static Image backgroundImage;
    public static SettingsStore defaultConfig;
    public static boolean firstRun;
    public static String deviceModel;
    public static int lineHeight;
    public static Font boldFont;
    public static String deviceVendor;
    public static Image logoImage;
    public static int paddingX;
    public static SettingsStore serverConfig;
    public static boolean connected;
    public static Font smallFont;
    public static SettingsStore magicConfig;
    public static String userAgent;
    public static boolean debugMode;
    public static int paddingY;
    public static String platformName;
    public static SettingsStore userPrefs;
    public static boolean keyRepeat;
    public static int keyCode;
    public static String inputText;
    public static int scrollY;
    public static boolean scrolling;
    public static String noteText;
    public static int scrollX;
    public static boolean fullScreen;
    public static String homeUrl;
    public static int dialogWidth;
    public static boolean dialogShown;
    public static String clipboard;
    public static int dialogHeight;
    public static boolean menuOpen;
    public static int menuIndex;
    public static boolean loggedIn;
    public static String accountName;
    public static boolean loading;
    public static int menuOffset;
    public static String passwordText;
    public static int selectedIndex;
    public static String captionText;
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
    public static int statusCode;
    public static int retryCount;
    public static int serverPort;
    public static int timeout;
    public static int zoomLevel;
    private Command exitCommand;
    private Command backCommand;
    private boolean painting;
    private int cursorPos;
    private boolean capturing;
    private int busyCount;
    private boolean dismissed;
    private int disconnectReason;
    private boolean pendingRetry;
    private boolean neverBlur;
    private Command okCommand;
    private Main midlet;
    private unnamed.ContactList2 contactList;
    private MenuModel menuModel;
    private MenuItem currentItem;
    private TextBox inputBox;
    private Thread workerThread;
    private ChatSession chatSession;
    private Command[] commands;
    private Command cancelCommand;
    private TextBox messageBox;
    private Command composeCommand;
    private Command editCommand;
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
    private Vector historyStack;
    private String lastQuery;
    private Command dismissCommand;
    private Vector candidates;
    private Command selectCommand;
    private Vector bookmarkItems;
    private Command sendCommand;
    private Vector chatList;
    private Command saveCommand;
    private Command menuCommand;
    private Command viewCommand;
    private Command clearCommand;
    public SettingsStore draftConfig;
    public Vector itemQueue;
    public Vector alertList;
    public AlertBox errorAlert;
    public long lastNotifyTime;
    public Form form;
    public FakeDisplay display;
    public Vector contacts;
    public unnamed.Downloader downloadTask;
    public unnamed.AlertManager alertManager;
    public unnamed.AboutDialog aboutDialog;
    public ChatStore chatStore;
    public Strings strings;
    public MenuItem chatItem;
    public Vector contactGroups;
    public unnamed.Downloader uploadTask;
    /**
     * clearRecordStores uses this as both its lock and the index it empties, so it must exist
     * before that method is called.
     */
    public Hashtable storeIndex;
    public AlertBox activeForm;
    public MenuItem statusItem;
    public Vector channelList;
    public AlertBox activeDialog;
    public Vector accountEntries;
    public AlertBox closeDialog;
    public Vector groupList;
    public Vector albumEntries;
    public Vector filterList;
    public Vector itemStack;
    public Vector formFields;
    public Vector favoriteItems;
    public Vector audioTypes;
    public Vector videoTypes;
    public Vector imageTypes;
    public boolean active;
    public boolean visible;
    public boolean loaded;
    public boolean saved;
    public boolean modal;
    public int authStage = 1;
    public boolean hidden;
    public int currentState;
    public boolean retrying;
    public int maxRetries;
    public boolean compactView;
    public int captureMode;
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
        deleteRecordStore();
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
            deleteRecordStore();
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
                        Image image1 = null;
                        return image1;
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
                    Image image2 = null;
                    return image2;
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

            return Image.createImage(Strings.getImage(129), 108, 12, 12, 12, 0);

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
     * the bundled "default_v2" is used. Otherwise record 1 of "33" is loaded, and if opening it
     * fails configstore stays null and the same bundled default applies.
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
            catch(Exception _ex) { }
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
            recordstore.addRecord(userPrefs.get((short)1).getBytes(), 0, userPrefs.get((short)1).length());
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
}
