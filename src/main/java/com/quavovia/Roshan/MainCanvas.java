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

public final class MainCanvas extends Canvas
    implements CommandListener, Runnable, PublicKeys
{

    private static boolean busy;
    /**
     * Bitmask of repaint requests, and 0 means nothing to paint. Integer.MAX_VALUE means a full
     * repaint. Because it has every low bit set, each bit test must also check for MAX_VALUE
     * explicitly.
     */
    private static int redrawFlags;
    private static int tickCount;
    /**
     * Fields of the last page result. They stay set after the result is handled, because the done
     * and new commands read index 1 later.
     */
    private static String dialogAction[];
    private static SettingsStore settings;
    private static String pendingResourceName;
    /**
     * calleeNumber and callerNumber are filled by the number pickers and by text input, and
     * submitted on screen 17. The form scan resets both to null before reading the fields.
     */
    private static String calleeNumber;
    private static String callerNumber;
    /**
     * Mobile numbers of kind-1 contacts that have one, rebuilt each time the contact picker opens.
     */
    private static Vector contactMobiles;
    public static String serverNotice;
    public static boolean im6SignedIn;
    public static int contentHeight;
    public static String mailUrl;
    public static int boldEllipsisWidth;
    public static boolean im3Configured;
    public static byte serverNoticeMode;
    public static Font normalFont;
    public static Graphics measureGraphics;
    public static Hashtable imageCache;
    public static Image displayPictureImage;
    public static SettingsStore defaultConfig;
    public static boolean mobileVerified;
    public static String appVersion;
    public static int connectionType;
    public static Font boldFont;
    public static String ownMessageTokens;
    public static Image logoImage;
    public static int screenWidth;
    public static SettingsStore serverConfig;
    public static boolean im2SignedIn;
    public static Font largeFont;
    public static SettingsStore languagePack;
    public static String mobileNumber;
    public static boolean im4SignedIn;
    public static int screenHeight;
    public static String platformName;
    public static SettingsStore userPrefs;
    public static boolean im3SignedIn;
    public static int tabBarHeight;
    public static String inputText;
    public static int viewHeight;
    public static boolean im7SignedIn;
    public static String pendingRecipient;
    public static int viewWidth;
    public static boolean im2Configured;
    public static String serverNoticeUrl;
    public static int ellipsisWidth;
    public static boolean im4Configured;
    public static String linkBaseUrl;
    public static int boldCounterWidth;
    public static boolean im6Configured;
    public static int spaceWidth;
    public static boolean im7Configured;
    public static String accountName;
    public static boolean showLoginAfterConnect;
    public static int textHeight;
    public static String savedIdText;
    public static int lineSpacing;
    public static String savedTimeText;
    public static boolean useSavedCallMode;
    public static int iconSize;
    public static boolean versionNoticeShown;
    public static int thumbnailSize;
    public static boolean animating;
    public static int doubleRowHeight;
    public static boolean idStoreFailed;
    public static int previewSizeMode;
    /**
     * Selects the screen that commands and painting act on.
     */
    public static int currentScreen;
    public static int serverPort;
    public static int timeout;
    /**
     * Records what a pending text box, dialog or upload is for. The submit and confirm paths
     * switch on it.
     */
    public static int inputMode;
    private Command okCommand;
    private Command fireCommand;
    private boolean startingUp;
    /**
     * The chat that a photo picked from a page should be sent to, looked up again when the result
     * arrives.
     */
    private int photoChatType;
    private boolean probingCamera;
    private int busyCount;
    private boolean fullRepaintPending;
    private int probeSizeIndex;
    private boolean resetPending;
    /**
     * One-shot flag: the next disconnecting confirmation only clears it.
     */
    private boolean skipNextBackHandling;
    private Command backCommand;
    private Main midlet;
    private FilePicker filePicker;
    private CameraCapture cameraCapture;
    private MenuItem soundClip;
    private TextBox inputBox;
    private Thread workerThread;
    private ChatSession chatSession;
    private Command softKeys[];
    private Command optionsCommand;
    private TextBox messageBox;
    private Command cancelCommand;
    private Command chooseCommand;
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
    private Vector audioContentTypes;
    private String photoRecipient;
    private Command insertSmileyCommand;
    private Vector paletteTokens;
    private Command emoticonsCommand;
    private Vector extraEmoticonCodes;
    private Command styleCommand;
    private Vector pendingPrompts;
    private Command insertNameCommand;
    private Command openLinkCommand;
    private Command writeCommand;
    private Command joinRoomCommand;
    public SettingsStore imSettingsPacket;
    public Vector groupMenuExtras;
    public Vector privateChatMenuExtras;
    public AlertBox waitDialog;
    public long lastNotifyTime;
    public Form cameraForm;
    public FakeDisplay display;
    public Vector ownRowMenuExtras;
    public ContactEntry selectedGroup;
    public AlertManager alertManager;
    public ContactList contactList;
    public ChatStore chatStore;
    public Strings strings;
    public MenuItem emoticonPalette;
    public Vector mailRowMenuExtras;
    public ContactEntry selectedContact;
    public Hashtable resourceIndex;
    public AlertBox loginStrip;
    public MenuItem roomDirectory;
    public Vector linkRowMenuExtras;
    public AlertBox currentForm;
    public Vector contactMenuExtras;
    public AlertBox textScreen;
    public Vector settingsMenuExtras;
    public Vector alertsMenuExtras;
    public Vector roomDirectoryMenuExtras;
    public Vector groupChatMenuExtras;
    public Vector roomChatMenuExtras;
    /**
     * Menus are appended at the end. The entry just before the last one is read as the parent of
     * the top menu.
     */
    public Vector menuStack;
    /**
     * Receives one menu for each form that failed validation.
     */
    public Vector modalStack;
    public Vector styleColors;
    /**
     * Notices handled from index 0 and removed once acknowledged.
     */
    public Vector pendingInvitations;
    public boolean muted;
    public boolean inWelcomeFlow;
    public boolean blinkPhase;
    public boolean initialized;
    public boolean sessionEnded;
    /**
     * 1 and 0 select labels 293 and 147 in the settings menu; saved as setting 11.
     */
    public int alertOption = 1;
    public boolean imType4Enabled;
    public int ownPresence;
    public boolean imType6Enabled;
    /**
     * 99 when the field valued 184 is checked, 1 when it is not.
     */
    public int loginPresence;
    public boolean imType8Enabled;
    /**
     * Id of the IM account picked last (85 to 89). The setup, credential and label-108 paths
     * branch on it.
     */
    public int imAccountId;
    public int imLoginStep;
    public boolean imType5Enabled;
    public boolean imType7Enabled;

    static 
    {
        // Every record store and resource call in this class passes this same name.
        MultiME.classLoaded("com.quavovia.Roshan.m");
        mobileVerified = true;
        iconSize = 12;
        doubleRowHeight = 25;
        serverNoticeMode = 1;
        // These start as empty strings, not null.
        inputText = "";
        pendingRecipient = "";
    }

    // Clears the cache and deletes every record store whose name starts with "e".
    public final boolean clearResourceCache()
    {
        synchronized(resourceIndex)
        {
            resourceIndex.clear();
            String names[];
            try
            {
                // A failed delete of one store is ignored so the rest are still tried. Only a
                // failure to list returns false, and a null list also ends there because
                // names.length throws.
                names = MultiME.listRecordStores("com.quavovia.Roshan.m");
                for(int i = 0; i < names.length; i++)
                    if(names[i].startsWith("e"))
                        try
                        {
                            MultiME.deleteRecordStore(names[i].toString(), "com.quavovia.Roshan.m");
                        }
                        catch(Exception ignored) { }

            }
            catch(Exception ignored)
            {
                return false;
            }
            return true;
        }
    }

    // Puts one value into the stored settings and rewrites record store "49".
    public static synchronized void saveSetting(int key, int value)
    {
        if(settings == null)
            loadIntSettings();
        RecordStore store = null;
        // The in-memory table is updated first, so it holds the new value even if writing the
        // store fails.
        settings.put(new MenuItem((short)key, value));
        try
        {
            // Deleting and recreating leaves exactly one record holding the whole table. If the
            // write then fails, no "49" store remains until the next successful call.
            MultiME.deleteRecordStore("49", "com.quavovia.Roshan.m");
        }
        catch(Exception ignored) { }
        try
        {
            store = MultiME.openRecordStore("49", true, "com.quavovia.Roshan.m");
            byte data[] = settings.toBytes();
            store.addRecord(data, 0, data.length);
        }
        catch(Exception ignored) { }
        finally
        {
            closeStore(store);
        }
    }

    public static final boolean saveIdAndTime(int state, long time)
    {
        RecordStore store = null;
        // deleteIdAndTime runs before the idStoreFailed check, so it runs even when nothing is written.
        deleteIdAndTime();
        if(idStoreFailed)
            return false;
        try
        {
            store = MultiME.openRecordStore("32", true, "com.quavovia.Roshan.m");
            // The values are stored as decimal text, state in record 1 and time in record 2; for
            // example, 3 and 1000 become "3" and "1000".
            byte data[] = String.valueOf(state).getBytes();
            store.addRecord(data, 0, data.length);
            byte timeData[] = String.valueOf(time).getBytes();
            store.addRecord(timeData, 0, timeData.length);
        }
        catch(Exception ignored)
        {
            deleteIdAndTime();
            // After one failed write, idStoreFailed stays true and every later call returns false
            // without writing.
            idStoreFailed = true;
            return false;
        }
        finally
        {
            closeStore(store);
        }
        return true;
    }

    public static Image loadCachedImage(String key, boolean fullImage)
    {
        synchronized(imageCache)
        {
            RecordStore store = null;
            if(!imageCache.containsKey(key))
                return null;
            // The check compares references, so it only matches the "" literal that cacheData
            // stores as the marker; any other empty string would be taken as a store name.
            if(imageCache.get(key) != "")
            {
                try
                {
                    store = MultiME.openRecordStore(imageCache.get(key).toString(), false, "com.quavovia.Roshan.m");
                    byte data[] = store.getRecord(1);
                    if(data == null)
                        return null;
                    Image image = Image.createImage(data, 0, data.length);
                    // record 2 holds the time of the last access
                    key = Long.toString((new Date()).getTime());
                    store.setRecord(2, key.getBytes(), 0, key.getBytes().length);
                    return image;
                }
                catch(Exception ignored)
                {
                    // Any failure, including a missing store, returns null and leaves the
                    // imageCache entry in place.
                    return null;
                }
                finally
                {
                    closeStore(store);
                }
            }
            // an empty store name marks an entry without stored image data
            if(fullImage)
                return Strings.getImage(132);
            // This crops a 12 by 12 region at x 108, y 12 of image 129, with no transform.
            return Image.createImage(Strings.getImage(129), 108, 12, 12, 12, Sprite.TRANS_NONE);
        }
    }

    // Stores the data in its own record store and registers it in index store "40";
    // when storage is full, frees space and tries again.
    public final boolean cacheData(String url, byte data[])
    {
        synchronized(imageCache)
        {
            String timestamp = Long.toString((new Date()).getTime());
            RecordStore store = null;
            String key;
            // URLs starting with "http" are used as the key unchanged; other values go through
            // buildImageUrl first.
            if(url.startsWith("http"))
                key = url;
            else
                key = buildImageUrl(url);
            String storeName;
            if(data != null)
            {
                // The store name is "i" followed by the millisecond count, so its names begin with
                // "i".
                storeName = new StringBuffer().append("i").append(timestamp).toString();
                try
                {
                    store = MultiME.openRecordStore(storeName, true, "com.quavovia.Roshan.m");
                    store.addRecord(data, 0, data.length);
                    // Record 1 must hold the data and record 2 the timestamp, since
                    // loadCachedImage reads record 1 and rewrites record 2. The char count works
                    // as the byte count because the timestamp is all ASCII digits.
                    store.addRecord(timestamp.getBytes(), 0, timestamp.length());
                }
                catch(RecordStoreFullException ignored)
                {
                    // The recursive retry repeats until a write succeeds, a different exception
                    // occurs, or imageCache is empty, which returns false.
                    closeStore(store);
                    if(!imageCache.isEmpty())
                    {
                        try
                        {
                            // The half-written store is deleted before the retry, which creates a
                            // new name from a fresh timestamp; otherwise it would be left with no
                            // index entry.
                            MultiME.deleteRecordStore(storeName, "com.quavovia.Roshan.m");
                        }
                        catch(Exception ignored2) { }
                        evictOldestCachedImages();
                        return cacheData(url, data);
                    }
                    return false;
                }
                catch(Exception ignored)
                {
                    closeStore(store);
                    try
                    {
                        MultiME.deleteRecordStore(storeName, "com.quavovia.Roshan.m");
                    }
                    catch(Exception ignored2) { }
                    return false;
                }
                finally
                {
                    closeStore(store);
                }
                try
                {
                    store = MultiME.openRecordStore("40", true, "com.quavovia.Roshan.m");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    // Each index record is two writeUTF strings, the key and then the store name,
                    // and anything that reads "40" must read them in that order.
                    out.writeUTF(key);
                    out.writeUTF(storeName);
                    out.flush();
                    out.close();
                    store.addRecord(bytes.toByteArray(), 0, bytes.size());
                }
                catch(RecordStoreFullException ignored)
                {
                    closeStore(store);
                    if(!imageCache.isEmpty())
                    {
                        try
                        {
                            // The data store was already written, so it is deleted here to keep
                            // every data store paired with an index record.
                            MultiME.deleteRecordStore(storeName, "com.quavovia.Roshan.m");
                        }
                        catch(Exception ignored2) { }
                        evictOldestCachedImages();
                        return cacheData(url, data);
                    }
                    return false;
                }
                catch(Exception ignored)
                {
                    closeStore(store);
                    try
                    {
                        MultiME.deleteRecordStore(storeName, "com.quavovia.Roshan.m");
                    }
                    catch(Exception ignored2) { }
                    return false;
                }
                finally
                {
                    closeStore(store);
                }
                // The in-memory entry is added only after both the data store and the index record
                // were written.
                imageCache.put(key, storeName);
                return true;
            }
            // With null data, only the in-memory marker is registered: no store is created and
            // nothing is added to index "40", so loadCachedImage returns a placeholder for this
            // key.
            storeName = "";
            imageCache.put(key, storeName);
            return true;
        }
    }

    private static SettingsStore loadDefaultConfig(String name)
    {
        SettingsStore table = new SettingsStore();
        InputStream stream = null;
        try
        {
            // The path is absolute, for example "/default_v2", so the class passed in does not
            // change where the resource is found. Any failure returns null.
            stream = MultiME.getResourceAsStream(new Object().getClass(), new StringBuffer().append("/").append(name).toString(), "com.quavovia.Roshan.m");
            table.load(stream);
            return table;
        }
        catch(Exception ignored)
        {
            return null;
        }
        finally
        {
            try
            {
                if(stream != null)
                    stream.close();
            }
            catch(Exception ignored) { }
        }
    }

    public static SettingsStore loadServerConfig(boolean reset)
    {
        SettingsStore table = null;
        RecordStore store = null;
        // When a reset is requested or the saved value no longer matches, both stores are removed
        // and the bundled "default_v2" resource is used.
        if(reset || !isConfigCurrent())
        {
            try
            {
                MultiME.deleteRecordStore("33", "com.quavovia.Roshan.m");
            }
            catch(Exception ignored) { }
            try
            {
                MultiME.deleteRecordStore("37", "com.quavovia.Roshan.m");
            }
            catch(Exception ignored) { }
        } else
        {
            try
            {
                store = MultiME.openRecordStore("33", false, "com.quavovia.Roshan.m");
                table = new SettingsStore();
                table.load(new ByteArrayInputStream(store.getRecord(1)));
            }
            catch(Exception ignored)
            {
                // a store that can't be read gives the bundled default, not an empty table
                table = null;
            }
            finally
            {
                closeStore(store);
            }
        }
        // Any failure reading "33" also ends here. The result is null if the bundled resource
        // cannot be loaded either.
        if(table == null)
            table = loadDefaultConfig("default_v2");
        return table;
    }

    public final SettingsStore loadLanguagePack(boolean reset)
    {
        RecordStore store = null;
        SettingsStore table = null;
        if(reset)
        {
            try
            {
                MultiME.deleteRecordStore("45", "com.quavovia.Roshan.m");
            }
            catch(Exception ignored) { }
        } else
        {
            try
            {
                store = MultiME.openRecordStore("45", false, "com.quavovia.Roshan.m");
                table = new SettingsStore();
                table.load(new ByteArrayInputStream(store.getRecord(1)));
            }
            catch(Exception ignored) { }
            finally
            {
                closeStore(store);
            }
        }
        // userPrefs and its key 6 must be non-null here. The stored pack is kept only if its
        // key 1 equals key 6 and its key 361 is "1". Every other case, including a missing "45",
        // falls back to the bundled "en-US" resource and sets key 6 to "en-US".
        if(table != null && userPrefs.get((short)6).equals(table.get((short)1)))
        {
            if(table.get((short)361) != null && table.get((short)361).equals("1"))
            {
                userPrefs.put(new MenuItem((short)6, table.get((short)1)));
            } else
            {
                userPrefs.put(new MenuItem((short)6, "en-US"));
                table = loadDefaultConfig("en-US");
            }
        } else
        {
            userPrefs.put(new MenuItem((short)6, "en-US"));
            table = loadDefaultConfig("en-US");
        }
        // This runs on every path, so key 6 is saved whichever table is returned.
        saveUserPrefs();
        return table;
    }

    public final boolean saveLanguagePack(SettingsStore table)
    {
        boolean saved = false;
        RecordStore store = null;
        try
        {
            MultiME.deleteRecordStore("45", "com.quavovia.Roshan.m");
        }
        catch(Exception ignored) { }
        try
        {
            byte data[] = table.toBytes();
            store = MultiME.openRecordStore("45", true, "com.quavovia.Roshan.m");
            store.addRecord(data, 0, data.length);
            saved = true;
        }
        catch(Exception ignored)
        {
            saved = false;
        }
        finally
        {
            closeStore(store);
        }
        // languagePack and key 6 change only after "45" was written successfully, so a failed save
        // leaves the current pack active.
        if(saved)
        {
            languagePack = table;
            userPrefs.put(new MenuItem((short)6, table.get((short)1)));
            saveUserPrefs();
        }
        return saved;
    }

    /**
     * This writes the table to "33" and the current key 1 of userPrefs to "37";
     * isConfigCurrent compares against that value.
     */
    public static void saveServerConfig(SettingsStore table)
    {
        RecordStore store = null;
        try
        {
            MultiME.deleteRecordStore("33", "com.quavovia.Roshan.m");
        }
        catch(Exception ignored) { }
        try
        {
            MultiME.deleteRecordStore("37", "com.quavovia.Roshan.m");
        }
        catch(Exception ignored) { }
        try
        {
            byte data[] = table.toBytes();
            store = MultiME.openRecordStore("33", true, "com.quavovia.Roshan.m");
            store.addRecord(data, 0, data.length);
        }
        catch(Exception ignored) { }
        finally
        {
            closeStore(store);
        }
        try
        {
            store = MultiME.openRecordStore("37", true, "com.quavovia.Roshan.m");
            // the byte count, which exceeds the char count for a name beyond ASCII
            byte[] name = userPrefs.get((short)1).getBytes();
            store.addRecord(name, 0, name.length);
        }
        catch(Exception ignored) { }
        finally
        {
            closeStore(store);
        }
    }

    // Settings saved in "33" are valid only for the value recorded in "37".
    public static boolean isConfigCurrent()
    {
        RecordStore store = null;
        String savedValue = null;
        try
        {
            store = MultiME.openRecordStore("37", false, "com.quavovia.Roshan.m");
            savedValue = new String(store.getRecord(1));
        }
        catch(Exception ignored) { }
        finally
        {
            closeStore(store);
        }
        // A missing "37" counts as valid. Settings are invalid only when a saved value exists and
        // key 1 is null or differs from it.
        if(savedValue != null && (userPrefs.get((short)1) == null || !userPrefs.get((short)1).equals(savedValue)))
            return false;
        else
            return true;
    }

    // Counters 1 to 8 are kept in record stores "17" to "24".
    private static int readCaptureSupport(int index)
    {
        RecordStore store = null;
        int count = 0;
        try
        {
            switch(index)
            {
            case 1:
                store = MultiME.openRecordStore("17", true, "com.quavovia.Roshan.m");
                break;

            case 2:
                store = MultiME.openRecordStore("18", true, "com.quavovia.Roshan.m");
                break;

            case 3:
                store = MultiME.openRecordStore("19", true, "com.quavovia.Roshan.m");
                break;

            case 4:
                store = MultiME.openRecordStore("20", true, "com.quavovia.Roshan.m");
                break;

            case 5:
                store = MultiME.openRecordStore("21", true, "com.quavovia.Roshan.m");
                break;

            case 6:
                store = MultiME.openRecordStore("22", true, "com.quavovia.Roshan.m");
                break;

            case 7:
                store = MultiME.openRecordStore("23", true, "com.quavovia.Roshan.m");
                break;

            case 8:
                store = MultiME.openRecordStore("24", true, "com.quavovia.Roshan.m");
                break;
            }
            // A new or empty store is given a "0" record. A counter that cannot be parsed, or an
            // index outside 1 to 8 that leaves store null, returns 0.
            if(store.getNumRecords() == 0)
            {
                byte data[] = (new StringBuffer().append("").append(0).toString()).getBytes();
                store.addRecord(data, 0, data.length);
            } else
            {
                count = Integer.parseInt(new String(store.getRecord(1)));
            }
        }
        catch(Exception ignored)
        {
            count = 0;
        }
        finally
        {
            closeStore(store);
        }
        return count;
    }

    private static void saveCaptureSupport(int index, int count)
    {
        RecordStore store = null;
        try
        {
            switch(index)
            {
            case 1:
                store = MultiME.openRecordStore("17", true, "com.quavovia.Roshan.m");
                break;

            case 2:
                store = MultiME.openRecordStore("18", true, "com.quavovia.Roshan.m");
                break;

            case 3:
                store = MultiME.openRecordStore("19", true, "com.quavovia.Roshan.m");
                break;

            case 4:
                store = MultiME.openRecordStore("20", true, "com.quavovia.Roshan.m");
                break;

            case 5:
                store = MultiME.openRecordStore("21", true, "com.quavovia.Roshan.m");
                break;

            case 6:
                store = MultiME.openRecordStore("22", true, "com.quavovia.Roshan.m");
                break;

            case 7:
                store = MultiME.openRecordStore("23", true, "com.quavovia.Roshan.m");
                break;

            case 8:
                store = MultiME.openRecordStore("24", true, "com.quavovia.Roshan.m");
                break;
            }
            // The counter is kept as decimal text in record 1, for example 42 as "42". An index
            // outside 1 to 8 leaves store null, so nothing is written.
            byte data[] = (new StringBuffer().append("").append(count).toString()).getBytes();
            if(store.getNumRecords() != 0)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
        }
        catch(Exception ignored) { }
        finally
        {
            closeStore(store);
        }
    }

   /**
    * Writes a string value as the first record of the named recordstore
    *
    * @param record_type - name of the recordstore
    * @param data        - the value to be written
    */
   public static void saveRecord(String record_type, String data) {

      RecordStore recordStore = null;

      try {
         recordStore = MultiME.openRecordStore(record_type, true, "com.quavovia.Roshan.m");
         byte[] byteArray = data.getBytes();

         // On an empty store the added record receives id 1, which later writes overwrite.
         if (recordStore.getNumRecords() == 0) {
            recordStore.addRecord(byteArray, 0, byteArray.length);
         } else {
            // Overwrites record id 1, the id RMS gives the first record added to a store. Any
            // exception is swallowed, so a failed write leaves no trace.
            recordStore.setRecord(1, byteArray, 0, byteArray.length);
         }
      } catch (Exception ex) {
      } finally {
         closeStore(recordStore);
      }
   }

   /**
    * Update a value inside the recordstore
    * or if the data value is set to null then retrieve a record value
    *
    * @param record - key kept in the first record
    * @param data   - value kept in the second record, or null to read it
    * @return the stored value when reading and the key matches, otherwise null
    */
   public static String storeOrLookupPair(String record, String data) {
      RecordStore recordStore = null;

      try {
         byte[] byteArray = null;
         recordStore = MultiME.openRecordStore("42", true, "com.quavovia.Roshan.m");

         if (data != null) {
            byte[] b1 = record.getBytes();
            byteArray = data.getBytes();

            // Writes assume ids 1 and 2 already exist once the store is non-empty. Record 1 keeps
            // the key and record 2 the value.
            if (recordStore.getNumRecords() > 0) {
               recordStore.setRecord(1, b1, 0, b1.length);
               recordStore.setRecord(2, byteArray, 0, byteArray.length);
            } else {
               recordStore.addRecord(b1, 0, b1.length);
               recordStore.addRecord(byteArray, 0, byteArray.length);
            }
         } else {
            if (recordStore.getNumRecords() > 0) {
               String record_name = new String(recordStore.getRecord(1));
               // A value comes back only when the stored key equals the one asked for. Null is
               // returned after every write, on a key mismatch and on any error.
               if (record_name.equals(record))
                  return new String(recordStore.getRecord(2));
            }
         }
      } catch (Exception ex) {
      } finally {
         closeStore(recordStore);
      }
      return null;
   }

   /**
    * Remove all records that already match the specified data,
    * then add the data as a new record
    *
    * @param record_type - name of the recordstore
    * @param data        - the value to be stored
    */
   private static void addUniqueRecord(String record_type, String data) {
      RecordStore recordStore = null;
      RecordEnumeration enumeration = null;
      try {
         recordStore = MultiME.openRecordStore(record_type, true, "com.quavovia.Roshan.m");
         enumeration = recordStore.enumerateRecords(null, null, false);

         while (enumeration.hasNextElement()) {
            int record_id = enumeration.nextRecordId();
            // Only exact string matches are removed, and every duplicate goes. For example, a
            // store holding "a", "b", "a" becomes "b", then a new "a".
            if (data.compareTo(new String(recordStore.getRecord(record_id))) == 0)
               recordStore.deleteRecord(record_id);
         }

         enumeration.rebuild();
         enumeration.reset();
      } catch (Exception ex) {
      } finally {
         closeStore(recordStore);
         if (enumeration != null)
            enumeration.destroy();
      }

      // The store is reopened separately, so the add still happens when the deletion pass failed.
      try {
         recordStore = MultiME.openRecordStore(record_type, true, "com.quavovia.Roshan.m");
         recordStore.addRecord(data.getBytes(), 0, data.getBytes().length);
      } catch (Exception ex) {
      } finally {
         closeStore(recordStore);
      }
   }

   /**
    * Retrieves all records of an existing recordstore as strings
    *
    * @param record_type - name of the recordstore
    * @return vector_list - list of saved items
    */
   private static Vector readAllRecords(String record_type) {
      RecordStore recordStore = null;
      Vector vector_lst = new Vector();
      RecordEnumeration enumeration = null;

      try {
         // Opened without create, so a missing store yields an empty vector. The result is never
         // null.
         recordStore = MultiME.openRecordStore(record_type, false, "com.quavovia.Roshan.m");
         enumeration = recordStore.enumerateRecords(null, null, false);

         while (enumeration.hasNextElement()) {
            vector_lst.addElement(new String(enumeration.nextRecord()));
         }
      } catch (Exception ex) {
      } finally {
         closeStore(recordStore);

         if (enumeration != null)
            enumeration.destroy();
      }

      return vector_lst;
   }

   /**
    * Retrieves the list of stored history items
    *
    * @return items - vector list
    */
   public static Vector readConnectionErrors() {
      RecordStore recordStore = null;
      Vector items = new Vector();
      RecordEnumeration enumeration = null;

      try {
         // Creates the store if it is absent; an empty store gives an empty vector.
         recordStore = MultiME.openRecordStore("41", true, "com.quavovia.Roshan.m");
         if (recordStore.getNumRecords() > 0) {
            enumeration = recordStore.enumerateRecords(null, null, false);
            byte[] s;

            while (enumeration.hasNextElement()) {
               s = enumeration.nextRecord();
               items.addElement(new String(s));
            }
         }
      } catch (Exception ex) {
      } finally {
         closeStore(recordStore);

         if (enumeration != null)
            enumeration.destroy();
      }
      return items;
   }

   /**
    * Store a maximum of 3 history items, dropping one
    * when the store is already full
    *
    * @param data - text value of the history
    */
   public static void logConnectionError(String data, boolean stockitem) {
      RecordStore recordStore = null;
      RecordEnumeration enumeration = null;

      // The login type is prefixed to the data. For example, connectionType 2 and data "x" are stored
      // as "CT:2:x".
      data = "CT:" + connectionType + ":" + data;

      try {
         recordStore = MultiME.openRecordStore("41", true, "com.quavovia.Roshan.m");

         byte[] byteArray = data.getBytes();

         // With no comparator the RMS enumeration order is unspecified, so the oldest record is
         // found as the lowest id (ids grow with each add) and dropped. The store stays at three
         // records at most.
         if (recordStore.getNumRecords() >= 3) {
            enumeration = recordStore.enumerateRecords(null, null, false);
            int oldest = enumeration.nextRecordId();
            while (enumeration.hasNextElement())
               oldest = Math.min(oldest, enumeration.nextRecordId());
            recordStore.deleteRecord(oldest);
         }
         recordStore.addRecord(byteArray, 0, byteArray.length);
      } catch (Exception ex) {
      } finally {
         closeStore(recordStore);

         if (enumeration != null)
            enumeration.destroy();
      }
   }

   /**
    * Canvas logic thread: loads the stored settings once, then handles
    * the camera size probe, blinking and periodic refresh
    */
   public final void run() {
      while (true) {
         if (startingUp) {
            // The thread locks imageCache, so imageCache must be non-null before this loop runs.
            synchronized (imageCache) {
               RecordStore recordStore = null;
               RecordEnumeration enumeration = null;
               try {
                  // Opened without create, so a missing store throws and is caught, and imageCache
                  // keeps its current entries.
                  recordStore = MultiME.openRecordStore("40", false, "com.quavovia.Roshan.m");
                  if (recordStore.getNumRecords() > 0) {
                     enumeration = recordStore.enumerateRecords(null, null, false);
                     while (enumeration.hasNextElement()) {
                        byte[] input = enumeration.nextRecord();
                        ByteArrayInputStream byte_str = new ByteArrayInputStream(input);
                        DataInputStream reader = new DataInputStream(byte_str);
                        // Each record must hold two UTF strings, key then value. A shorter record
                        // throws, which ends the loop, so later records are not loaded.
                        String a = reader.readUTF();
                        String b = reader.readUTF();

                        imageCache.put(a, b);

                        reader.close();
                        byte_str.close();
                     }
                  }
               } catch (Exception ex) {
               } finally {
                  closeStore(recordStore);
                  if (enumeration != null)
                     enumeration.destroy();
               }
            }

            /*** load the stored settings ***/
            savedIdText = readStringRecord(1);
            savedTimeText = readStringRecord(2);

            alertOption = loadIntSetting(11);
            muted = (loadIntSetting(18) == 1);

            contactList = new ContactList(this);
            contactList.start();
            contactList.showOffline = (loadIntSetting(20) == 1);

            roomDirectory = new MenuItem(this);

            chatStore = new ChatStore(this, contactList);
            chatStore.start();

            alertManager = new AlertManager(this);
            alertManager.start();

            reloadCommands();

            setCommandListener(this);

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

            // Setting text 1 must be non-empty and store "25" must hold a string; otherwise
            // connecting is set and the dialog for screen 49 is shown instead.
            if (userPrefs.getString((short) 1).length() > 0 && readStoreString("25") != null) {
               showLoginForm();

               // An automatic login needs numbers 5 and 8 equal to 1 and both texts 1 and
               // 2 non-empty.
               if (userPrefs.getInt((short) 5).intValue() == 1 && userPrefs.getInt((short) 8).intValue() == 1 && userPrefs.getString((short) 1).length() > 0 && userPrefs.getString((short) 2).length() > 0) {
                  // loginPresence is forced to 1 unless number 7 is 1; otherwise it keeps its current
                  // value.
                  if (userPrefs.getInt((short) 7).intValue() != 1) {
                     loginPresence = 1;
                  }

                  login(userPrefs.getString((short) 1),
                        userPrefs.getString((short) 2));
               }
            } else {
               inWelcomeFlow = true;
               textScreen = new AlertBox(Strings.get(193), 49, null, null);
               currentScreen = 49;
            }

            emoticonPalette = new MenuItem(this, false);

            stylePicker = new MenuItem(this, false);
            styleColors = new Vector();

            closeProgressDialog();

            // Clearing startingUp makes this whole setup run once each time startingUp is set.
            startingUp = false;

            requestRepaint(Integer.MAX_VALUE);
         } else if (probingCamera) {
            // try each snapshot size once and remember whether it worked
            if (probeSizeIndex <= 8) {
               VideoControl video;
               Player p = null;
               Player player;

               try {
                  try {
                     // Falls back to video capture when an image capture player cannot be created.
                     player = Manager.createPlayer("capture://image");
                  } catch (Exception ex) {
                     player = Manager.createPlayer("capture://video");
                  }

                  p = player;

                  player.realize();
                  video = (VideoControl) ((Controllable) player).getControl("VideoControl");
                  video.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);

                  // The display size is set only when previewSizeMode is 1: 120x160, or 116x108 when
                  // platformName contains the named model string.
                  if (previewSizeMode == 1) {
                     if (platformName.indexOf("EricssonW300c") < 0) {
                        video.setDisplaySize(120, 160);
                     } else {
                        video.setDisplaySize(116, 108);
                     }
                  }
                  player.start();

                  String param = null;

                  // Only steps 1 to 8 name a size. Any other step still opens and closes a player
                  // but records nothing.
                  switch (probeSizeIndex) {
                     default:
                        break;

                     case 1:
                        param = "&width=128&height=160";
                        break;

                     case 2:
                        param = "&width=240&height=320";
                        break;

                     case 3:
                        param = "&width=288&height=352";
                        break;

                     case 4:
                        param = "&width=480&height=640";
                        break;

                     case 5:
                        param = "&width=160&height=120";
                        break;

                     case 6:
                        param = "&width=320&height=240";
                        break;

                     case 7:
                        param = "&width=352&height=288";
                        break;

                     case 8:
                        param = "&width=640&height=480";
                        break;
                  }
                  if (param != null) {
                     try {
                        video.getSnapshot("encoding=jpeg" + param);
                        // Each size step is stored once, as 1 if the snapshot succeeded and 0 if
                        // it threw.
                        saveCaptureSupport(probeSizeIndex, 1);
                     } catch (Exception ex) {
                        saveCaptureSupport(probeSizeIndex, 0);
                     }
                  }
               } catch (Exception mex) {
               } finally {
                  // p is set only after a player exists. A failing stop is ignored so that close
                  // still runs.
                  if (p != null) {
                     try {
                        p.stop();
                     } catch (Exception ex) {
                     }
                     p.close();
                  }
               }

               probeSizeIndex++;

               // contacts is locked here, so it must be non-null while capturing is true.
               synchronized (waitDialog) {
                  // Progress is computed after the increment. For example, finishing step 8 shows
                  // 90%, so the text never reaches 100%.
                  waitDialog.setText(Strings.get(238) + (probeSizeIndex * 10) + "%");
               }
            } else {
               // After step 8 the probe ends for good: capturing is cleared and setting 9 is
               // stored as 1.
               probingCamera = false;
               saveSetting(9, 1);
               closeProgressDialog();

               buildCameraMenu();
               requestRepaint(Integer.MAX_VALUE);
            }

            repaint();
         } else if (fullRepaintPending) {
            fullRepaintPending = false;
            requestRepaint(Integer.MAX_VALUE);
         } else if (resetPending) {
            resetPending = false;
            // Strings are reloaded before the caches are cleared and the main menu is rebuilt.
            Strings.clearEntryIndex();
            clearResourceCache();
            resourceIndex.clear();
            emoticonPalette = new MenuItem(this, false);
            rebuildEmoticonPalette();
            restartSession();
         } else if (busy && !animating) {
            blinkPhase = !blinkPhase;
            requestRepaint(1);
            try {
               Thread.sleep(750);
            } catch (Exception e) {
            }
         } else if (busy || !animating) {
            // On screen 6 this ticks every 250 ms and toggles blinkPhase on every third tick,
            // about 750 ms. Leaving screen 6 resets counter and animating.
            if (busy && animating) {
               if (currentScreen != 6) {
                  tickCount = 0;
                  animating = false;
               } else {
                  try {
                     Thread.sleep(250);
                  } catch (Exception e) {
                  }
                  if (tickCount == 2) {
                     blinkPhase = !blinkPhase;
                     tickCount = 0;
                     requestRepaint(Integer.MAX_VALUE);
                  } else {
                     tickCount++;
                     requestRepaint(2);
                  }
               }
            } else {
               // When neither flag is set, the thread waits up to 30 s or until notified on this
               // canvas.
               synchronized (this) {
                  try {
                     this.wait(30000);
                  } catch (Exception e) {
                  }
               }
            }
         } else {
            // With animating but not active, wake(2) runs every 250 ms on screen 6. Any other
            // screen stops the refresh.
            if (currentScreen == 6) {
               synchronized (this) {
                  try {
                     Thread.sleep(250);
                  } catch (Exception e) {
                  }
               }
               requestRepaint(2);
            } else {
               tickCount = 0;
               animating = false;
            }
         }
      }
   }

   /**
    * Pass the given position on to the deck view
    *
    * @param x  - x position
    * @param y  - y position
    */
   public final void handleTabBarPointer(int x, int y) {
      chatStore.handleTabBarPointer(x, y);
   }

   /**
    * Retrieve the line height of the graphics' current font
    */
   public static int lineHeight(Graphics graphics) {
      // A baseline above 4 pixels serves as the line height; a smaller one falls back to the full
      // font height. For example, baseline 12 and height 15 give 12.
      if (graphics.getFont().getBaselinePosition() > 4) {
         return graphics.getFont().getBaselinePosition();
      } else {
         return graphics.getFont().getHeight();
      }
   }

   /**
    * Start a 500 ms vibration; the argument is not used
    *
    * @param duration
    */
   public final void vibrate(int duration) {
      try {
         // The duration is fixed at 500 ms. Errors, such as having no vibrator, are ignored.
         midlet.display.vibrate(500);
      } catch (Exception ex) {
      }
   }

   /**
    * Close the recordstore
    *
    * @param recordStore
    */
   public static final void closeStore(RecordStore recordStore) {
      try {
         // Accepts null and ignores close errors, so callers can use it in finally blocks.
         if (recordStore != null)
            recordStore.closeRecordStore();
      } catch (Exception ex) {
      }
   }

   /**
    * Delete recordstore 32 and its contents
    */
   public static final void deleteIdAndTime() {
      try {
         // Deleting a store that does not exist throws, and that exception is ignored.
         MultiME.deleteRecordStore("32", "com.quavovia.Roshan.m");
      } catch (Exception ex) {
      }
   }

   private void showStatusMessageInput() {
      showInput(Strings.get(323), Strings.get(162), 320, TextField.ANY, 54);
   }

   /**
    * Clear the buttons set for command menu list
    */
   private void clearCommandSlots() {
      // Only the first two command slots are cleared.
      softKeys[0] = null;
      softKeys[1] = null;
   }

   /**
    * Clears all the list vectors holding previous data
    */
   public final void clearAllLists() {
      // Only these eleven vectors are emptied; cache and groups keep their contents.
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

   public final synchronized void clearPendingResource() {
      pendingResourceName = null;
   }

	/**
	 * removeCommand matches by reference, so every old instance must be removed while the field
	 * still points to it. Once reassigned, the old command could no longer be found. This removes
	 * more commands than clearCommands does.
	 */
	public final void reloadCommands() {
		removeCommand(sendMessageCommand);
		removeCommand(optionsCommand);
		removeCommand(chooseCommand);
		removeCommand(editFieldCommand);
		removeCommand(okCommand);
		removeCommand(captureCommand);
		removeCommand(backCommand);
		removeCommand(cancelCommand);
		removeCommand(logoutCommand);
		removeCommand(yesCommand);
		removeCommand(noCommand);
		removeCommand(insertSmileyCommand);
		removeCommand(emoticonsCommand);
		removeCommand(styleCommand);
		removeCommand(insertNameCommand);
		removeCommand(closeNoticeCommand);
		removeCommand(acceptCommand);
		removeCommand(declineCommand);
		removeCommand(openLinkCommand);
		removeCommand(writeCommand);
		removeCommand(joinRoomCommand);
		removeCommand(refreshCommand);
		sendMessageCommand = new Command(Strings.get(281), Command.OK, 1);
		optionsCommand = new Command(Strings.get(191), Command.OK, 1);
		chooseCommand = new Command(Strings.get(278), Command.OK, 1);
		editFieldCommand = new Command(Strings.get(106), Command.OK, 1);
		okCommand = new Command(Strings.get(88), Command.OK, 1);
		captureCommand = new Command(Strings.get(53), Command.OK, 1);
		backCommand = new Command(Strings.get(74), Command.BACK, 1);
		cancelCommand = new Command(Strings.get(29), Command.BACK, 1);
		logoutCommand = new Command(Strings.get(121), Command.BACK, 1);
		yesCommand = new Command(Strings.get(348), Command.OK, 1);
		noCommand = new Command(Strings.get(214), Command.BACK, 1);
		insertSmileyCommand = new Command(Strings.get(153), Command.OK, 1);
		emoticonsCommand = new Command(Strings.get(154), Command.OK, 1);
		styleCommand = new Command(Strings.get(60), Command.OK, 1);
		insertNameCommand = new Command(Strings.get(155), Command.OK, 1);
		closeNoticeCommand = new Command(Strings.get(103), Command.OK, 1);
		acceptCommand = new Command(Strings.get(222), Command.OK, 1);
		declineCommand = new Command(Strings.get(52), Command.BACK, 1);
		openLinkCommand = new Command(Strings.get(29), Command.BACK, 1);
		writeCommand = new Command(Strings.get(342), Command.BACK, 1);
		joinRoomCommand = new Command(Strings.get(251), Command.OK, 1);
		refreshCommand = new Command(Strings.get(244), Command.BACK, 1);
	}

	private void clearCommands() {
		removeCommand(chooseCommand);
		removeCommand(optionsCommand);
		removeCommand(backCommand);
		removeCommand(editFieldCommand);
		removeCommand(okCommand);
		removeCommand(logoutCommand);
		removeCommand(cancelCommand);
		removeCommand(captureCommand);
		removeCommand(yesCommand);
		removeCommand(noCommand);
		removeCommand(insertSmileyCommand);
		removeCommand(closeNoticeCommand);
		removeCommand(acceptCommand);
		removeCommand(declineCommand);
		removeCommand(openLinkCommand);
		removeCommand(writeCommand);
		removeCommand(joinRoomCommand);
		removeCommand(refreshCommand);
		clearCommandSlots();
	}

	/**
	 * The input is cleared each time it opens. fireCommand is set after the box is shown.
	 */
	private void showChatInput() {
		inputMode = 7;
		clearScreenStack();
		clearCommandSlots();
		messageBox.setString("");
		display.setCurrent(messageBox);
		fireCommand = sendMessageCommand;
	}

	/**
	 * The menu is finished before it is pushed.
	 */
	public final void pushScreen(unnamed.MenuItem menu) {
		menu.finish();
		menuStack.addElement(menu);
	}

	/**
	 * This sets state and currentScreen. The message is only queued here, not shown.
	 */
	public final void showModalMessage(String text, int newState, String menuTitle, int prevState, int kind, int menuTag) {
		inputMode = newState;
		currentScreen = prevState;
		unnamed.MenuItem message = new unnamed.MenuItem(kind, menuTitle, false, false);
		message.icon = menuTag;
		message.setText(text);
		modalStack.addElement(message);
	}

	private static unnamed.MenuItem buildCameraMenu() {
		unnamed.MenuItem menu = new unnamed.MenuItem(62, Strings.get(48), false);
		menu.addItem(-1, Strings.get(50), (byte) 1, null, 0, false, null);
		menu.addItem(-1, Strings.get(51), (byte) 1, null, 0, false, null);
		menu.finish();
		return menu;
	}

	private unnamed.MenuItem buildMainMenu() {
		unnamed.MenuItem menu = new unnamed.MenuItem(62, Strings.get(373), false);
		addCommonMenuItems(menu, false);
		menu.finish();
		return menu;
	}

	private unnamed.MenuItem buildTabsMenu() {
		return chatStore.buildTabsMenu();
	}

	public final void refreshTabs() {
		chatStore.refresh();
	}

	public final void releaseResources() {
		Strings.reset();
		contactList.reset();
		chatStore.clear();
		roomDirectory.clearItems();
		imageCache.clear();
	}

	public final void restartSession() {
		unnamed.ContactList.unloadCache();
		contactList.reload();
		resetSession(true);
	}

	public final synchronized void clearBusy() {
		busyCount = 0;
		busy = false;
	}

	/**
	 * If this is called more often than loads were started, the count drops below zero. loading is
	 * cleared at zero or below.
	 */
	public final void decrementBusy() {
		synchronized (this) {
			busyCount--;
			if (busyCount <= 0) {
				busy = false;
			}
		}
	}

	/**
	 * The queue must not be empty, because removeElementAt(-1) throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void popPrompt() {
		synchronized (this) {
			pendingPrompts.removeElementAt(pendingPrompts.size() - 1);
		}
	}

	// Strips a trailing NUL character from a phone-number input.
	private void trimTrailingNull() {
		if (inputBox.getConstraints() == TextField.PHONENUMBER && inputBox.getString().length() > 0
				&& inputBox.getString().charAt(inputBox.getString().length() - 1) == '\0') {
			inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
		}
	}

	/**
	 * Null and empty both count as no text.
	 */
	private static boolean hasText(TextBox box) {
		if (box.getString() != null && box.getString().length() > 0) {
			return true;
		}
		return false;
	}

	// Inverse of chatTypeFor.
	private static byte serviceTypeFor(byte chatType) {
		switch (chatType) {
			case 4:
				return 2;
			case 5:
				return 3;
			case 6:
				return 4;
			case 7:
				return 7;
			case 8:
				return 6;
			default:
				return 1;
		}
	}

	/**
	 * Unmapped values become 1 in both directions, so a round trip of an unmapped value yields 1,
	 * not the value passed in.
	 */
	public static final byte chatTypeFor(byte serviceType) {
		switch (serviceType) {
			case 2:
				return 4;
			case 3:
				return 5;
			case 4:
				return 6;
			case 6:
				return 8;
			case 7:
				return 7;
			default:
				return 1;
		}
	}

	public static int loadIntSetting(int id) {
		if (settings == null) {
			loadIntSettings();
		}
		// Any id not listed below defaults to 1.
		int val = 1;
		if (settings.getInt((short) id) == null) {
			// Missing settings get their default value and are stored.
			switch (id) {
				case 3:
				case 4:
				case 7:
				case 8:
				case 9:
				case 17:
				case 18:
				case 21:
					val = 0;
					break;
				// This default depends on im4Configured only at the first read. It is stored
				// afterwards, so it no longer follows that flag.
				case 5:
					if (im4Configured) {
						val = 1;
						break;
					}
					val = 0;
					break;
				case 10:
				case 15:
					val = 2;
					break;
				case 12:
					val = 12;
					break;
				default:
					break;
			}
			// The default is written back, so later reads return the stored value.
			settings.put(new unnamed.MenuItem((short) id, val));
			return val;
		}
		return settings.getInt((short) id);
	}

	public final void sendIdAndTime(int userId, long sessionId) {
		savedIdText = "" + userId;
		savedTimeText = "" + sessionId;
		unnamed.SettingsStore packet = new unnamed.SettingsStore((short) 420);
		packet.put(new unnamed.MenuItem((short) 1, userId));
		packet.put(new unnamed.MenuItem((short) 2, sessionId));
		strings.send(packet);
	}

	/**
	 * A relative path gets the server base from userPrefs field 9 and a square size. Example:
	 * with thumbnailSize 48, "/a.png" becomes base + "/a.png?w=48&h=48&a=1&c=1". Anything starting
	 * with "http" is returned unchanged. A null path throws.
	 */
	public static String buildImageUrl(String path) {
		if (!path.startsWith("http")) {
			return new StringBuffer().append(userPrefs.getString((short) 9)).append(path).append("?w=")
					.append(thumbnailSize).append("&h=").append(thumbnailSize).append("&a=1&c=1").toString();
		}
		return path;
	}

	/**
	 * This looks for the key followed by a space. Example: key 12 in "3 x 12 y" returns 4.
	 */
	public static int indexOfField(short key, String text) {
		return (text.length() == 0) ? -1 : text.indexOf(key + " ");
	}

	public final void dialNumber(String number) {
		try {
			// platformRequest returns true when the MIDlet has to exit before the request can be
			// handled, so the app quits only then.
			if (midlet.platformRequest("tel:" + number)) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			showModalMessage(Strings.get(315), inputMode, Strings.get(120), currentScreen, 21, -1);
		}
	}

	private void openUrl(String url) {
		try {
			// Unlike dial, this always exits after the request.
			midlet.platformRequest(url);
			midlet.notifyDestroyed();
		} catch (Exception e) {
			showModalMessage(Strings.get(317) + e.getMessage(), inputMode, Strings.get(120), currentScreen, 2, -1);
		}
	}

	/**
	 * Maps login steps 85 to 89 to a label. Any other step gives null.
	 */
	private String getImNetworkName() {
		if (imAccountId == 85) {
			return Strings.get(206);
		}
		if (imAccountId == 86) {
			return Strings.get(344);
		}
		if (imAccountId == 87) {
			return Strings.get(141);
		}
		if (imAccountId == 88) {
			return Strings.get(18);
		}
		if (imAccountId == 89) {
			return Strings.get(363);
		}
		return null;
	}

	// Logs into the next enabled service, in order of the login steps 85 to 89.
	public final synchronized void loginNextImNetwork() {
		if (loadIntSetting(4) == 1 && imAccountId == 85 && im2Configured) {
			chatSession.sendImCommand((short) 206, 2, 1, false);
			return;
		}
		if (loadIntSetting(5) == 1 && imAccountId <= 86 && im4Configured) {
			imAccountId = 86;
			chatSession.sendImCommand((short) 206, 4, 1, false);
			return;
		}
		if (loadIntSetting(3) == 1 && imAccountId <= 87 && im6Configured) {
			imAccountId = 87;
			chatSession.sendImCommand((short) 206, 6, 1, false);
			return;
		}
		if (loadIntSetting(7) == 1 && imAccountId <= 88 && im3Configured) {
			imAccountId = 88;
			chatSession.sendImCommand((short) 206, 3, 1, false);
			return;
		}
		if (loadIntSetting(21) == 1 && imAccountId <= 89 && im7Configured) {
			imAccountId = 89;
			chatSession.sendImCommand((short) 206, 7, 1, false);
			return;
		}
		imLoginStep = 4;
	}

	/**
	 * Items are enabled (type 1) when online and type 2 when offline. The extra item 121 is always
	 * type 1.
	 */
	private static unnamed.MenuItem addCommonMenuItems(unnamed.MenuItem menu, boolean withExtra) {
		byte itemType;
		if (ChatSession.online) {
			itemType = 1;
		} else {
			itemType = 2;
		}
		menu.addItem(-1, Strings.get(195), itemType, null, -1, true, null);
		menu.addItem(-1, Strings.get(190), itemType, null, -1, true, null);
		menu.addItem(-1, Strings.get(128), itemType, null, -1, true, null);
		menu.addItem(-1, Strings.get(158), itemType, null, -1, false, null);
		menu.addItem(-1, Strings.get(140), itemType, null, -1, false, null);
		menu.addItem(-1, Strings.get(367), itemType, null, -1, false, null, true);
		menu.addItem(-1, Strings.get(188), itemType, null, -1, true, null);
		menu.addItem(-1, Strings.get(44), itemType, null, -1, true, null);
		menu.addItem(-1, Strings.get(288), itemType, null, -1, true, null);
		if (withExtra) {
			menu.addItem(-1, Strings.get(145), itemType, null, -1, false, null, true);
			menu.addItem(-1, Strings.get(121), (byte) 1, null, -1, false, null);
			return menu;
		}
		menu.addItem(-1, Strings.get(145), itemType, null, -1, false, null);
		return menu;
	}

	/**
	 * Items are inserted one by one at their own position, so a later item can shift an earlier
	 * one. Into an empty menu the first item always goes at 0.
	 */
	private static unnamed.MenuItem appendItems(unnamed.MenuItem menu, Vector source) {
		if (source != null && source.size() > 0) {
			for (int i = 0; i < source.size(); i++) {
				unnamed.MenuItem item = (unnamed.MenuItem) source.elementAt(i);
				if (menu.items.size() != 0) {
					// Positions past the end are appended.
					if (item.position > menu.items.size() - 1) {
						menu.insertEntry(-1, menu.items.size(), item.label, (byte) 1, null, item.actionId, false, null, false);
					} else {
						menu.insertEntry(-1, item.position, item.label, (byte) 1, null, item.actionId, false, null, false);
					}
				} else {
					menu.insertEntry(-1, 0, item.label, (byte) 1, null, item.actionId, false, null, false);
				}
			}
		}
		return menu;
	}

	/**
	 * This acts on the top menu of menuStack and sets only the first item whose label matches. An
	 * empty stack throws.
	 */
	private void updateItemValue(String label, String value) {
		unnamed.MenuItem menu = (unnamed.MenuItem) menuStack.elementAt(menuStack.size() - 1);
		for (int i = 0; i < menu.items.size(); i++) {
			if (((unnamed.MenuItem) menu.items.elementAt(i)).label.equals(label)) {
				((unnamed.MenuItem) menu.items.elementAt(i)).valueText = value;
				break;
			}
		}
	}

	/**
	 * Nothing is sent while request 922 is still pending. A null id falls back to the number.
	 */
	public final void sendPageField(String id, String number) {
		if (!chatSession.hasPending((short) 922)) {
			if (id == null) {
				chatSession.sendValue(number);
				return;
			}
			chatSession.sendKey(id);
		}
	}

	/**
	 * Commands are compared by reference, and the softkeys are rebuilt only when one of them
	 * differs. clearCommands calls clearCommandSlots before the new commands are added.
	 */
	private void setSoftKeys(Command left, Command right) {
		if (softKeys[0] != left || softKeys[1] != right) {
			clearCommands();
			if (left != null) {
				addCommand(left);
			}
			if (right != null) {
				addCommand(right);
			}
		}
		softKeys[0] = left;
		softKeys[1] = right;
	}

	public final void joinRoom(String text, boolean quiet) {
		if (!quiet) {
			showWaitDialog(Strings.get(170));
		}
		chatSession.joinRoom(text, false);
	}

	/**
	 * Only one name request is outstanding at a time. Later calls are ignored until pendingResourceName
	 * is cleared, and all calls are ignored while offline.
	 */
	public final synchronized void requestResource(String name, int kind) {
		if (pendingResourceName == null && ChatSession.online) {
			pendingResourceName = name;
			chatSession.requestResource(name, kind);
		}
	}

	public final void setSendCommandVisible(boolean show) {
		// The command is removed first so that showing it twice never adds it twice.
		messageBox.removeCommand(styleCommand);
		if (show) {
			messageBox.addCommand(styleCommand);
		}
	}

	public final void requestRepaint(int flags) {
		// Popups on screen force the popup layer to be repainted too.
		if (waitDialog != null || loginStrip != null) {
			redrawFlags |= 0x10;
		}
		redrawFlags |= flags;
		repaint();
	}

	/**
	 * An existing main chat is reused. The status is sent only when the chat is first opened.
	 */
	private void openAlertsTab() {
		int index = chatStore.indexOf(2);
		if (index == -1) {
			chatStore.open(2, null, null, true);
			chatSession.submitImSettings((byte) 1);
		} else {
			chatStore.show(index);
		}
		saveSetting(17, 1);
		clearScreenStack();
		requestRepaint(Integer.MAX_VALUE);
	}

	/**
	 * currentScreen is set to the dialog's own state number.
	 */
	private void showInviteForm() {
		currentScreen = 23;
		currentForm = new unnamed.AlertBox(Strings.get(158), 23, null, null);
		clearScreenStack();
		requestRepaint(Integer.MAX_VALUE);
	}

	private void showAddImContactForm() {
		currentScreen = 1;
		currentForm = new unnamed.AlertBox(Strings.get(372), 1, null, contactList.getGroupsForForm());
		clearScreenStack();
		requestRepaint(Integer.MAX_VALUE);
	}

	private void showAddPhoneContactForm() {
		currentScreen = 52;
		currentForm = new unnamed.AlertBox(Strings.get(15), 52, null, contactList.getGroupsForForm());
		clearScreenStack();
		requestRepaint(Integer.MAX_VALUE);
	}

	private void showAddContactForm(String text) {
		currentScreen = 57;
		currentForm = new unnamed.AlertBox(Strings.get(11), 57, text, contactList.getGroupsForForm());
		clearScreenStack();
		requestRepaint(Integer.MAX_VALUE);
	}

	private synchronized void showWaitDialog(String text) {
		waitDialog = new unnamed.AlertBox(this, 3, text);
		// The canvas must be current before show, so the popup is drawn on it.
		display.setCurrent(this);
		requestRepaint(Integer.MAX_VALUE);
		waitDialog.show();
	}

	/**
	 * Kind 4 repaints only the popup layer (0x10). Other kinds repaint everything.
	 */
	private synchronized void showProgressDialog(int kind, String text) {
		waitDialog = new unnamed.AlertBox(this, kind, text);
		display.setCurrent(this);
		if (kind == 4) {
			requestRepaint(16);
		} else {
			requestRepaint(Integer.MAX_VALUE);
		}
		waitDialog.show();
	}

	/**
	 * New data is ignored while the previous clip is still playing.
	 */
	public final void playSoundClip(byte[] data, String type) {
		if (soundClip == null || soundClip.isFinished()) {
			soundClip = new unnamed.MenuItem(data);
			soundClip.start();
		}
	}

	public final void rebuildStyleChooser() {
		stylePicker.clear();
		int i = 0;
		while (i < styleColors.size()) {
			int id = ((Integer) styleColors.elementAt(i)).intValue();
			i++;
			stylePicker.add(new unnamed.MenuItem(id));
		}
	}

	/**
	 * Commands 713 and 716 go out before the contacts, each of which is sent with type 1.
	 */
	public final void refreshRoomLists() {
		int i = 0;
		chatSession.sendCommand((short) 713);
		chatSession.sendCommand((short) 716);
		Vector contacts = roomDirectory.getItems();
		if (contacts != null) {
			for (; i < contacts.size(); i++) {
				chatSession.subscribe(((unnamed.MenuItem) contacts.elementAt(i)).key, (byte) 1);
			}
		}
	}

	public final void detectAudioTypes() {
		int i = 0;
		// A null protocol asks for the types of all protocols. A type is kept if it contains
		// "audio" anywhere.
		String[] supportedContentTypes = Manager.getSupportedContentTypes(null);
		audioContentTypes = new Vector();
		for (; i < supportedContentTypes.length; i++) {
			if (supportedContentTypes[i].indexOf("audio") >= 0) {
				audioContentTypes.addElement(supportedContentTypes[i]);
			}
		}
	}

	/**
	 * Only a width change is handled, and only once screenWidth has been set. Example: 240x320
	 * with tabBarHeight 30 gives contentHeight 290, a alertManager of 236x286, a PageView limit of
	 * 232x286 and a contactList of 236x286.
	 */
	protected final void sizeChanged(int width, int height) {
		if (screenWidth != 0 && screenWidth != getWidth()) {
			screenWidth = getWidth();
			contentHeight = (screenHeight = getHeight()) - tabBarHeight;
			alertManager.width = screenWidth - 4;
			alertManager.height = screenHeight - tabBarHeight - 4;
			unnamed.PageView.width = screenWidth - 4 - 4;
			unnamed.PageView.height = screenHeight - tabBarHeight - 4;
			if (alertManager != null) {
				alertManager.layout(muted);
			}
			contactList.viewHeight = contentHeight - 4;
			contactList.viewWidth = screenWidth - 4;
			requestRepaint(Integer.MAX_VALUE);
		}
	}

	/**
	 * The chat type passed to add always equals chatTypeFor(serviceType).
	 */
	private void openPrivateChat(String name, byte serviceType) {
		unnamed.ContactEntry chat = new unnamed.ContactEntry(name, 1, 1, 0);
		switch (serviceType) {
			case 2:
				chat.setField(59, name);
				chatStore.openChat(chat, 4, 1);
				break;
			case 3:
				chat.setField(77, name);
				chatStore.openChat(chat, 5, 1);
				break;
			case 4:
				chat.setField(75, name);
				chatStore.openChat(chat, 6, 1);
				break;
			case 6:
				chat.setField(79, name);
				chatStore.openChat(chat, 8, 1);
				break;
			case 7:
				chat.setField(81, name);
				chatStore.openChat(chat, 7, 1);
				break;
			default:
				chat.setField(57, name);
				chatStore.openChat(chat, 1, 1);
				break;
		}
		clearScreenStack();
		requestRepaint(Integer.MAX_VALUE);
	}

	/**
	 * This chat is shown directly and never added to chatStore. A null name skips field 57.
	 */
	private void showCallForm(String name, String text) {
		unnamed.ContactEntry chat = new unnamed.ContactEntry(name, 1, 1, 0);
		if (name != null) {
			chat.setField(57, name);
		}
		chat.setField(1, text);
		clearScreenStack();
		openCallForm(chat);
		requestRepaint(Integer.MAX_VALUE);
	}

	public final void pushPrompt(unnamed.SettingsStore packet) {
		// Writers lock on the queue itself.
		synchronized (pendingPrompts) {
			pendingPrompts.addElement(packet);
		}
	}

	/**
	 * Both stores are updated under the images lock so they stay in step.
	 */
	public final void cacheImage(String key, Image image) {
		synchronized (resourceIndex) {
			resourceIndex.put(key, new unnamed.MenuItem(1, key, null, Strings.get(218), image, null, null));
			emoticonPalette.setTokenImage(Strings.get(218), image, key);
		}
	}

    /**
     * Looks up a menu by name under the cache lock, loading and storing it on a miss; the lock is
     * held through the load so two callers cannot load the same name at once.
     */
    public final MenuItem findResource(String name) {
        synchronized (resourceIndex) {
            if (resourceIndex.containsKey(name)) {
                // A string entry is an alias for another key
                if (resourceIndex.get(name) instanceof String) {
                    name = resourceIndex.get(name).toString();
                }
                return (MenuItem) resourceIndex.get(name);
            }
            MenuItem menu = Strings.loadEntry(name);
            if (menu != null) {
                registerItem(menu, false, null);
            }
            return menu;
        }
    }

    public final void showInput(String title, String text, int maxSize, int constraints, int flag) {
        inputBox.setTitle(title);
        // Clearing first keeps the old contents from clashing with the new constraints or the new
        // maximum size.
        inputBox.setString(null);
        try {
            inputBox.setConstraints(constraints);
        } catch (Exception ex) {}
        inputBox.setMaxSize(maxSize);
        // Text whose length reaches maxSize is dropped, not truncated, so the box opens empty.
        if (text != null && text.length() >= maxSize) {
            inputBox.setString(null);
        } else {
            inputBox.setString(text);
        }
        clearCommandSlots();
        // The flag is kept in a static field so the command handler can tell which input this box
        // belongs to.
        inputMode = flag;
        display.setCurrent(inputBox);
        fireCommand = okCommand;
    }

    public final void wake() {
        synchronized (this) {
            // notify needs the monitor held, which is why this sits inside synchronized (this).
            try {
                ((Object) this).notify();
            } catch (Exception ex) {}
        }
    }

    public final void incrementBusy() {
        synchronized (this) {
            // Every request is counted, but only the one that finds active false sends a notify;
            // later requests pile onto that wake-up until active is cleared again.
            busyCount++;
            if (!busy) {
                busy = true;
                try {
                    ((Object) this).notify();
                } catch (Exception ex) {}
            }
        }
    }

    public final void closeProgressDialog() {
        // Closes the dialog and drops the reference; does nothing when there is none.
        if (waitDialog != null) {
            synchronized (waitDialog) {
                waitDialog.dismiss();
                waitDialog = null;
                return;
            }
        }
    }

    public final void closeLoginProgress() {
        if (loginStrip != null) {
            synchronized (loginStrip) {
                loginStrip.dismiss();
                loginStrip = null;
                return;
            }
        }
    }

    public final void clearScreenStack() {
        synchronized (menuStack) {
            menuStack.removeAllElements();
            return;
        }
    }

    public final void popModal() {
        // The queue is a stack whose top is the last element; popping an empty one does nothing.
        synchronized (modalStack) {
            if (!modalStack.isEmpty()) {
                modalStack.removeElementAt(modalStack.size() - 1);
            }
            return;
        }
    }

    private void popScreen() {
        synchronized (menuStack) {
            if (!menuStack.isEmpty()) {
                menuStack.removeElementAt(menuStack.size() - 1);
            }
            return;
        }
    }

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

    /**
     * Returns the top of pendingPrompts, or null when it is empty.
     */
    private SettingsStore getTopPrompt() {
        synchronized (pendingPrompts) {
            if (pendingPrompts.size() <= 0) {
                return null;
            }
            return (SettingsStore) pendingPrompts.elementAt(pendingPrompts.size() - 1);
        }
    }

    /**
     * Reads record 2 of an existing store as decimal text. A missing store or record, or text that
     * is not a number, all give 0.
     */
    private static long readLongRecord(String name) {
        RecordStore store = null;
        RecordStore rs;
        long value;
        try {
            rs = MultiME.openRecordStore(name, false, "com.quavovia.Roshan.m");
            store = rs;
            value = Long.parseLong(new String(rs.getRecord(2)));
        } catch (Exception ex) {
            closeStore(store);
            return 0L;
        } catch (Throwable ex) {
            closeStore(store);
            throw ex;
        }
        closeStore(rs);
        return value;
    }

    /**
     * Opens store "32", creating it if absent. Returns null when it is empty, when index is not a
     * valid record or on any other failure.
     */
    private static String readStringRecord(int index) {
        RecordStore store = null;
        RecordStore rs;
        l1: {
            String text;
            try {
                rs = MultiME.openRecordStore("32", true, "com.quavovia.Roshan.m");
                store = rs;
                if (rs.getNumRecords() == 0) {
                    break l1;
                }
                text = new String(rs.getRecord(index));
            } catch (Exception ex) {
                closeStore(store);
                return null;
            } catch (Throwable ex) {
                closeStore(store);
                throw ex;
            }
            closeStore(rs);
            return text;
        }
        closeStore(rs);
        return null;
    }

    public static String readStoreString(String name) {
        RecordStore store = null;
        RecordStore rs;
        l1: {
            try {
                rs = MultiME.openRecordStore(name, true, "com.quavovia.Roshan.m");
                store = rs;
                if (rs.getNumRecords() == 0) {
                    break l1;
                }
                // The parameter is reused to hold the text of record 1.
                name = new String(rs.getRecord(1));
            } catch (Exception ex) {
                closeStore(store);
                return null;
            } catch (Throwable ex) {
                closeStore(store);
                throw ex;
            }
            closeStore(rs);
            return name;
        }
        closeStore(rs);
        return null;
    }

    /**
     * Store "46" holds one record: the first save adds it, later saves overwrite record 1. Any
     * failure, including null userPrefs, drops the save without notice.
     */
    public static void saveUserPrefs() {
        RecordStore store = null;
        RecordStore rs;
        try {
            byte[] data = userPrefs.toBytes();
            rs = MultiME.openRecordStore("46", true, "com.quavovia.Roshan.m");
            store = rs;
            if (rs.getNumRecords() <= 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ex) {
            closeStore(store);
            return;
        } catch (Throwable ex) {
            closeStore(store);
            throw ex;
        }
        closeStore(rs);
    }

    private static void loadIntSettings() {
        // Replaced before reading, so a failed or empty read leaves empty settings rather than the
        // previous ones.
        settings = new SettingsStore();
        RecordStore store = null;
        RecordStore rs;
        try {
            rs = MultiME.openRecordStore("49", true, "com.quavovia.Roshan.m");
            store = rs;
            if (rs.getNumRecords() > 0) {
                settings.load(new ByteArrayInputStream(rs.getRecord(1)));
            }
        } catch (Exception ex) {
            closeStore(store);
            return;
        } catch (Throwable ex) {
            closeStore(store);
            throw ex;
        }
        closeStore(rs);
    }

    public MainCanvas(Main host) {
        muted = true;
        initialized = true;
        photoChatType = -1;
        imAccountId = 1;
        startingUp = true;
        probeSizeIndex = 1;
        midlet = host;
        appVersion = midlet.getAppProperty("MIDlet-Version");
        int loginMode = loadIntSetting(10);
        connectionType = 2;
        // connectionType is 1 only when setting 10 is 1 at startup; any other value gives 2.
        if (loginMode == 1) {
            connectionType = 1;
        }
        RecordStore store = null;
        strings = new Strings();
        // When the "Server" store holds records, delete every record store of this MIDlet
        l1: {
            RecordStore rs;
            try {
                rs = MultiME.openRecordStore("Server", false, "com.quavovia.Roshan.m");
                store = rs;
                if (rs.getNumRecords() > 0) {
                    closeStore(rs);
                    String[] names = MultiME.listRecordStores("com.quavovia.Roshan.m");
                    for (int i = 0; i < names.length; i++) {
                        try {
                            // A store that fails to delete is skipped so the rest are still
                            // removed.
                            MultiME.deleteRecordStore(names[i], "com.quavovia.Roshan.m");
                        } catch (Exception ex) {}
                    }
                }
            } catch (Exception ex) {
                closeStore(store);
                break l1;
            } catch (Throwable ex) {
                closeStore(store);
                throw ex;
            }
            closeStore(rs);
        }
        // Loaded after the wipe, so a wipe leaves conv empty and every item below takes its
        // default.
        RecordStore convStore = null;
        SettingsStore conv = new SettingsStore();
        l2: {
            RecordStore rs2;
            try {
                rs2 = MultiME.openRecordStore("46", false, "com.quavovia.Roshan.m");
                convStore = rs2;
                conv.load(new ByteArrayInputStream(rs2.getRecord(1)));
            } catch (Exception ex) {
                closeStore(convStore);
                break l2;
            } catch (Throwable ex) {
                closeStore(convStore);
                throw ex;
            }
            closeStore(rs2);
        }
        // Fills any of items 1 to 11 the stored record lacks, so stored values win and the rest
        // get defaults: empty text for 1–4, 9 and 10, 1 for 5 and 8, "en-US" for 6, 0 for 7 and
        // short 1 for 11.
        if (conv.get((short) 1) == null) {
            conv.put(new MenuItem((short) 1, ""));
        }
        if (conv.get((short) 2) == null) {
            conv.put(new MenuItem((short) 2, ""));
        }
        if (conv.get((short) 3) == null) {
            conv.put(new MenuItem((short) 3, ""));
        }
        if (conv.get((short) 4) == null) {
            conv.put(new MenuItem((short) 4, ""));
        }
        if (conv.get((short) 5) == null) {
            conv.put(new MenuItem((short) 5, 1));
        }
        if (conv.get((short) 6) == null) {
            conv.put(new MenuItem((short) 6, "en-US"));
        }
        if (conv.get((short) 7) == null) {
            conv.put(new MenuItem((short) 7, 0));
        }
        if (conv.get((short) 8) == null) {
            conv.put(new MenuItem((short) 8, 1));
        }
        if (conv.get((short) 9) == null) {
            conv.put(new MenuItem((short) 9, ""));
        }
        if (conv.get((short) 10) == null) {
            conv.put(new MenuItem((short) 10, ""));
        }
        if (conv.get((short) 11) == null) {
            conv.put(new MenuItem((short) 11, (short) 1));
        }
        userPrefs = conv;
        defaultConfig = loadServerConfig(false);
        languagePack = loadLanguagePack(false);
        ownPresence = 99;
        loginPresence = 99;
        resourceIndex = new Hashtable<>();
        softKeys = new Command[2];
        paletteTokens = new Vector<>();
        extraEmoticonCodes = new Vector<>();
        pendingPrompts = new Vector<>();
        pendingInvitations = new Vector<>();
        imageCache = new Hashtable<>();
        screenWidth = ((Displayable) this).getWidth();
        screenHeight = ((Displayable) this).getHeight();
        (measureGraphics = Image.createImage(1, 1).getGraphics()).setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        textHeight = lineHeight(measureGraphics);
        normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Style 1 is bold at small size; largeFont below is plain at large size. The names do not
        // match the styles.
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        ellipsisWidth = normalFont.stringWidth("...");
        boldEllipsisWidth = boldFont.stringWidth("...");
        normalFont.stringWidth("(25/25)");
        boldCounterWidth = boldFont.stringWidth("(25/25)");
        spaceWidth = normalFont.stringWidth(" ");
        // With a line height of 12: tabBarHeight is 21, thumbnailSize 18, and on a 240x320 screen
        // contentHeight is 299, viewHeight 295 and viewWidth 236.
        tabBarHeight = textHeight + 6 + 3;
        contentHeight = screenHeight - tabBarHeight;
        thumbnailSize = textHeight + 6;
        viewHeight = contentHeight - 4;
        viewWidth = screenWidth - 4;
        // Fonts 5 pixels or less tall use the baseline plus 3 instead of the height.
        if (measureGraphics.getFont().getHeight() <= 5) {
            lineSpacing = measureGraphics.getFont().getBaselinePosition() + 3;
        } else {
            lineSpacing = measureGraphics.getFont().getHeight();
        }
        ownRowMenuExtras = new Vector<>();
        mailRowMenuExtras = new Vector<>();
        linkRowMenuExtras = new Vector<>();
        contactMenuExtras = new Vector<>();
        groupMenuExtras = new Vector<>();
        settingsMenuExtras = new Vector<>();
        alertsMenuExtras = new Vector<>();
        roomDirectoryMenuExtras = new Vector<>();
        privateChatMenuExtras = new Vector<>();
        groupChatMenuExtras = new Vector<>();
        roomChatMenuExtras = new Vector<>();
        cameraForm = new Form(Strings.get(130));
        // + binds tighter than <<, so this is (lineHeight + 6) * 2 - 2; a line height of 12 gives
        // 34.
        doubleRowHeight = (lineHeight(measureGraphics) + 6 << 1) - 2;
        iconSize = loadIntSetting(12);
        menuStack = new Vector<>();
        modalStack = new Vector<>();
        display = FakeDisplay.getDisplay(midlet);
        showProgressDialog(4, Strings.get(177));
        // Started last so the worker thread sees every field already set.
        workerThread = new Thread(this);
        workerThread.start();
    }

    public final void showLoginForm() {
        inWelcomeFlow = false;
        currentScreen = 15;
        this.currentForm = new AlertBox(Strings.get(183), currentScreen, null, null);
        int flag;
        // Setting 8 equal to 1 prefills both labels from settings 1 and 2; any other value leaves
        // them null.
        if (userPrefs.getInt((short) 8).intValue() == 1) {
            flag = 1;
        } else {
            flag = 0;
        }
        AlertBox alert = this.currentForm;
        String label1;
        if (flag == 0) {
            label1 = null;
        } else {
            label1 = userPrefs.getString((short) 1);
        }
        String label2;
        if (flag == 0) {
            label2 = null;
        } else {
            label2 = userPrefs.getString((short) 2);
        }
        alert.setLoginFields(label1, label2);
    }

    private void login(String name, String value) {
        contactList.reset();
        loginStrip = new AlertBox(this, 5, Strings.get(83));
        loginStrip.show();
        // Names are compared lowercased with stored setting 1. The same account keeps its catalog
        // unless savedIdText is set and the catalog is not both ready and complete; a different
        // account clears the catalog and stores "43" and "44".
        if (name.toLowerCase().equals(userPrefs.getString((short) 1))) {
            if (savedIdText != null && (!contactList.isCacheLoaded() || !contactList.isCacheInSync())) {
                ContactList.clearCache();
                contactList.reset();
            }
        } else {
            ContactList.clearCache();
            try {
                MultiME.deleteRecordStore("43", "com.quavovia.Roshan.m");
                MultiME.deleteRecordStore("44", "com.quavovia.Roshan.m");
                chatStore.clear();
            } catch (Exception ex) {}
        }
        chatStore.setActive(chatStore.getOrOpenTab(1));
        chatSession.login(name, value);
        requestRepaint(Integer.MAX_VALUE);
    }

    private void composeSms(String text) {
        // In chat mode, the chosen contact becomes the target of a 160-character input, and the
        // text is kept in pendingRecipient after the box is shown.
        if (mobileVerified) {
            selectedContact = contactList.getContact(contactList.getSelectedIndex());
            selectedGroup = null;
            clearScreenStack();
            showInput(Strings.get(301), "", 160, TextField.ANY, 1);
            pendingRecipient = text;
            return;
        }
        showModalMessage(Strings.get(7), 23, Strings.get(152), currentScreen, 3, -1);
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Levels cascade: each branch accepts every lower level, so a low level that fails its own
     * test falls through to the next one. Levels above 3 do nothing.
     */
    public final synchronized void continueAfterLogin(int level) {
        // Since connectionType is 1 only when setting 10 was 1 at startup, this fires when the setting
        // has since become 2.
        if (level == 0 && loadIntSetting(10) == 2 && connectionType == 1) {
            showModalMessage(Strings.get(354), 20, Strings.get(152), currentScreen, 1, -1);
        } else {
            if (level <= 1 && !mobileVerified) {
                currentScreen = 41;
                skipNextBackHandling = false;
                return;
            }
            // With display mode 1 the pending text is shown in a dialog; otherwise the error
            // message is fetched as a page.
            if (level <= 2 && (serverNotice != null || serverNoticeUrl != null)) {
                if (serverNoticeMode == 1) {
                    showModalMessage(serverNotice, 14, Strings.get(21), currentScreen, 1, -1);
                    versionNoticeShown = true;
                    return;
                }
                inputMode = 14;
                openUrl(serverNoticeUrl, null, false, true, null);
                return;
            }
            if (level <= 3) {
                clearScreenStack();
                imLoginStep = 1;
                imAccountId = 85;
                loginNextImNetwork();
                return;
            }
        }
    }

    /**
     * Each entry is listed only while its flag is false; entries carry the action ids 85 to 89.
     */
    private static MenuItem buildAddImAccountMenu(boolean flag, String title) {
        MenuItem menu = new MenuItem(27, title, false);
        if (!im2Configured) {
            menu.addItem(-1, Strings.get(206), (byte) 1, null, 85, false, null);
        }
        if (!im4Configured) {
            menu.addItem(-1, Strings.get(344), (byte) 1, null, 86, false, null);
        }
        if (!im6Configured) {
            menu.addItem(-1, Strings.get(141), (byte) 1, null, 87, false, null);
        }
        if (!im3Configured) {
            menu.addItem(-1, Strings.get(18), (byte) 1, null, 88, false, null);
        }
        if (!im7Configured) {
            menu.addItem(-1, Strings.get(363), (byte) 1, null, 89, false, null);
        }
        menu.finish();
        return menu;
    }

    private static MenuItem buildChatNetworkMenu(ContactEntry contact) {
        MenuItem menu = new MenuItem(25, Strings.get(237), false);
        // A value of 99 in a type field hides that entry even when the field is set. The phone
        // entry depends on no feature flag; each of the others also needs its static flag.
        if (contact.mainHandle != null && contact.mainPresence != 99) {
            menu.addItem(-1, Strings.get(63), (byte) 1, null, 1, false, null);
        }
        if (im2SignedIn && contact.im2Handle != null && contact.im2Presence != 99) {
            menu.addItem(-1, Strings.get(64), (byte) 1, null, 4, false, null);
        }
        if (im4SignedIn && contact.im4Handle != null && contact.im4Presence != 99) {
            menu.addItem(-1, Strings.get(68), (byte) 1, null, 6, false, null);
        }
        if (im6SignedIn && contact.im6Handle != null && contact.im6Presence != 99) {
            menu.addItem(-1, Strings.get(62), (byte) 1, null, 8, false, null);
        }
        if (im3SignedIn && contact.im3Handle != null && contact.im3Presence != 99) {
            menu.addItem(-1, Strings.get(61), (byte) 1, null, 5, false, null);
        }
        if (im7SignedIn && contact.im7Handle != null && contact.im7Presence != 99) {
            menu.addItem(-1, Strings.get(362), (byte) 1, null, 7, false, null);
        }
        menu.finish();
        return menu;
    }

    /**
     * Each entry's value is the mode number stored as setting 8, so the list follows that
     * numbering and not screen size. The current mode is marked "*". An entry gets kind 1 when
     * readCaptureSupport for its mode is nonzero, and kind 2 otherwise.
     */
    private static MenuItem buildResolutionMenu() {
        int mode = loadIntSetting(8);
        MenuItem menu = new MenuItem(36, Strings.get(50), false);
        String label = Strings.get(49);
        String mark0;
        if (mode != 0) {
            mark0 = null;
        } else {
            mark0 = "*";
        }
        menu.addItem(-1, label, (byte) 1, mark0, 0, false, null);
        int kind1;
        if (readCaptureSupport(1) != 0) {
            kind1 = 1;
        } else {
            kind1 = 2;
        }
        String mark1;
        if (mode != 1) {
            mark1 = null;
        } else {
            mark1 = "*";
        }
        menu.addItem(-1, "128x160", (byte) kind1, mark1, 1, false, null);
        int kind2;
        if (readCaptureSupport(2) == 0) {
            kind2 = 2;
        } else {
            kind2 = 1;
        }
        String mark2;
        if (mode == 2) {
            mark2 = "*";
        } else {
            mark2 = null;
        }
        menu.addItem(-1, "240x320", (byte) kind2, mark2, 2, false, null);
        int kind3;
        if (readCaptureSupport(3) != 0) {
            kind3 = 1;
        } else {
            kind3 = 2;
        }
        String mark3;
        if (mode != 3) {
            mark3 = null;
        } else {
            mark3 = "*";
        }
        menu.addItem(-1, "288x352", (byte) kind3, mark3, 3, false, null);
        int kind4;
        if (readCaptureSupport(4) != 0) {
            kind4 = 1;
        } else {
            kind4 = 2;
        }
        String mark4;
        if (mode == 4) {
            mark4 = "*";
        } else {
            mark4 = null;
        }
        menu.addItem(-1, "480x640", (byte) kind4, mark4, 4, false, null);
        int kind5;
        if (readCaptureSupport(5) != 0) {
            kind5 = 1;
        } else {
            kind5 = 2;
        }
        String mark5;
        if (mode == 5) {
            mark5 = "*";
        } else {
            mark5 = null;
        }
        menu.addItem(-1, "160x120", (byte) kind5, mark5, 5, false, null);
        int kind6;
        if (readCaptureSupport(6) != 0) {
            kind6 = 1;
        } else {
            kind6 = 2;
        }
        String mark6;
        if (mode != 6) {
            mark6 = null;
        } else {
            mark6 = "*";
        }
        menu.addItem(-1, "320x240", (byte) kind6, mark6, 6, false, null);
        int kind7;
        if (readCaptureSupport(7) == 0) {
            kind7 = 2;
        } else {
            kind7 = 1;
        }
        String mark7;
        if (mode == 7) {
            mark7 = "*";
        } else {
            mark7 = null;
        }
        menu.addItem(-1, "352x288", (byte) kind7, mark7, 7, false, null);
        int kind8;
        if (readCaptureSupport(8) != 0) {
            kind8 = 1;
        } else {
            kind8 = 2;
        }
        String mark8;
        if (mode != 8) {
            mark8 = null;
        } else {
            mark8 = "*";
        }
        menu.addItem(-1, "640x480", (byte) kind8, mark8, 8, false, null);
        menu.finish();
        return menu;
    }

	private MenuItem buildAlertSettingsMenu() {
		MenuItem accountMenu = new MenuItem(62, Strings.get(151), false);
		accountMenu.addItem(-1, Strings.get(240), (byte) 1,
				muted ? Strings.get(147) : Strings
						.get(293), -1, false, null);
		accountMenu.addItem(-1, Strings.get(112), (byte) 1,
				alertOption != 1 ? Strings.get(147) : Strings
						.get(293), -1, false, null);
		accountMenu.finish();
		return accountMenu;
	}

	private MenuItem buildPresenceMenu() {
		MenuItem filterMenu = new MenuItem(9, Strings.get(234), false);
		// The int after the marker is the state value each entry stands for. The entry matching
		// ownPresence gets "*".
		filterMenu.addItem(8, Strings.get(224), (byte) 1,
				ownPresence == 1 ? "*" : null, 1, false, null);
		filterMenu.addItem(9, Strings.get(28), (byte) 1,
				ownPresence == 4 ? "*" : null, 4, false, null);
		filterMenu.addItem(10, Strings.get(35), (byte) 1,
				ownPresence != 3 ? null : "*", 3, false, null);
		filterMenu.addItem(11, Strings.get(26), (byte) 1,
				ownPresence == 99 ? "*" : null, 99, false, null);
		filterMenu.finish();
		return filterMenu;
	}

	private MenuItem buildGroupPickerMenu(String options, boolean picture) {
		MenuItem catalogMenu = new MenuItem(8, options, false);
		// With inputMode 33 an extra first entry with id -1 comes before the contacts.
		if (inputMode == 33)
			catalogMenu.addItem(-1, Strings.get(218), (byte) 1,
					null, -1, false, null);
		Vector menuList = contactList.getGroups();
		for (int i = 0; i < menuList.size(); i++)
			catalogMenu.addItem(-1,
					((ContactEntry) menuList.elementAt(i)).label, (byte) 1,
					null, ((ContactEntry) menuList.elementAt(i)).id, false,
					null);
		catalogMenu.finish();
		return catalogMenu;
	}

	public final void rememberExpandedGroups() {
		String selectedNames = "";
		Vector menuList = roomDirectory.getItems();
		for (int i = 0; i < menuList.size(); i++)
			if (((MenuItem) menuList.elementAt(i)).selected) {
				// Every selected name is followed by a space, so the result has a trailing space.
				// With no selection it is the empty string.
				if (selectedNames.length() > 0)
					selectedNames += ((MenuItem) menuList
							.elementAt(i)).label + " ";
				else
					selectedNames = ((MenuItem) menuList.elementAt(i)).label
							+ " ";
			}
		Strings.setExpandedGroupLabels(selectedNames);
	}

	private void rebuildEmoticonPalette() {
		// under registerItem's lock and setTokens' lock, so a resource stored or words set on
		// another thread meanwhile are neither lost nor read half changed
		synchronized (resourceIndex) {
			synchronized (paletteTokens) {
				emoticonPalette.clear();
				// Each history word shows its cached title and image when known. Type 3 uses the first
				// image of its array, and unknown words get an entry with only the key.
				for (int i = 0; i < paletteTokens.size(); i++) {
					if (resourceIndex.containsKey(paletteTokens.elementAt(i).toString())) {
						MenuItem menu = (MenuItem) resourceIndex.get(paletteTokens.elementAt(i)
								.toString());
						switch (menu.kind) {
						case 0:
						case 1:
						case 2:
						case 4: {
							emoticonPalette.add(new MenuItem(menu.resourceId, menu.key, menu.image));
							break;
						}
						case 3: {
							// a list that failed to unpack (null) or holds no image shows no image
							emoticonPalette.add(new MenuItem(menu.resourceId, menu.key,
									menu.imageArray == null || menu.imageArray.length == 0 ? null : menu.imageArray[0]));
							break;
						}
						}
					} else
						emoticonPalette.add(new MenuItem(null, paletteTokens
								.elementAt(i).toString(), null));
				}
			}
		}
	}

	/**
	 * Evicts the older half of the image cache. Entries are insertion-sorted by lastAccess, oldest
	 * first, and then the first size/2 are removed, so with 5 entries only 2 go. An empty cache
	 * removes nothing but still saves.
	 */
	private static void evictOldestCachedImages() {
		Vector batch = new Vector();
		synchronized (imageCache) {
			Enumeration elements = imageCache.keys();
			// sort the cached entries by their stored time
			while (elements.hasMoreElements()) {
				Object element = elements.nextElement();
				MenuItem idx = new MenuItem(element
						.toString(), imageCache.get(
						element).toString(), readLongRecord(imageCache
						.get(element).toString()));
				if (batch.size() == 0) {
					batch.insertElementAt(idx, 0);
				} else {
					// Older than the current first entry goes to the front, newer than the last
					// goes to the end, and only the middle case needs the search.
					if (idx.sortKey >= ((MenuItem) batch
							.elementAt(0)).sortKey) {
						if (idx.sortKey > ((MenuItem) batch
								.elementAt(batch.size() - 1)).sortKey)
							batch.insertElementAt(idx, batch.size());
						else {
							// Binary search for the insert point. Here batch[0] <= new <=
							// batch[last] holds. The loop keeps the rule that batch[ls] is lower
							// than the new time, so inserting at ls+1 keeps ascending order and
							// puts ties before existing equal entries.
							int ls = 0, rs = batch.size(), ps;
							while (rs > ls + 1) {
								ps = ls + (rs - ls) / 2;
								if (idx.sortKey > ((MenuItem) batch
										.elementAt(ps)).sortKey)
									ls = ps;
								else
									rs = ps;
							}
							batch.insertElementAt(idx, ls + 1);
						}
					} else batch.insertElementAt(idx, 0);
				}
			}
			// drop the older half
			for (int i = 0; i < batch.size() / 2; i++) {
				MenuItem idx = ((MenuItem) batch.elementAt(i));
				// A failed record store delete is ignored, and the entry still leaves imageCache,
				// so it is never retried from here.
				try {
					MultiME.deleteRecordStore((idx).storeName,
							"com.quavovia.Roshan.m");
				} catch (Exception ex) {
				}
				imageCache.remove(idx.cacheKey);
			}
			Strings.saveImageCacheIndex();
		}
	}

	/**
	 * Layout is int length, image bytes, int length, then payload bytes. Returns {Image,
	 * ByteArrayInputStream over the payload}. Any exception, including a negative length, returns
	 * null instead.
	 */
	public static Object[] unpackImageStream(byte[] bytestream) {
		Object[] result = new Object[2];
		Image image = null;
		ByteArrayInputStream byte_in = null;
		DataInputStream data_in = null;
		try {
			byte_in = new ByteArrayInputStream(bytestream);
			data_in = new DataInputStream(byte_in);
			int h = data_in.readInt();
			byte[] b = new byte[h];
			data_in.read(b, 0, h);
			image = Image.createImage(b, 0, b.length);
			result[0] = image;
			h = data_in.readInt();
			byte[] b1 = new byte[h];
			data_in.read(b1, 0, b1.length);
			result[1] = new ByteArrayInputStream(b1);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		} finally {
			if (byte_in != null)
				try {
					byte_in.close();
					byte_in = null;
				} catch (IOException ignore) {
				}
			if (data_in != null)
				try {
					data_in.close();
					data_in = null;
				} catch (IOException ignore) {
				}
		}
		return result;
	}

	/**
	 * Layout is int count, then count times (int length, image bytes). Any failure returns null,
	 * not a partly filled array.
	 */
	public static Image[] unpackImages(byte[] bytestream) {
		Image[] result = null;
		ByteArrayInputStream byte_in = null;
		DataInputStream data_in = null;
		try {
			byte_in = new ByteArrayInputStream(bytestream);
			data_in = new DataInputStream(byte_in);
			int count = data_in.readInt();
			result = new Image[count];
			for (int i = 0; i < count; i++) {
				int h = data_in.readInt();
				byte[] b = new byte[h];
				data_in.read(b, 0, h);
				result[i] = Image.createImage(b, 0, b.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		} finally {
			if (byte_in != null)
				try {
					byte_in.close();
					byte_in = null;
				} catch (IOException ignore) {
				}
			if (data_in != null)
				try {
					data_in.close();
					data_in = null;
				} catch (IOException ignore) {
				}
		}
		return result;
	}

	public final void addResource(int type, String idx, String caption,
			String signature, byte[] bytestream) {
		synchronized (resourceIndex) {
			Image image = null;
			Image[] images = null;
			if (caption != null)
				caption = caption.trim();
			// An id that is already known is left unchanged.
			if (findResource(idx) == null) {
				// Types 0-2 hold raw image bytes, 3 holds an image array, and 4 holds an image
				// plus payload of which only the image is kept here. The full bytestream is stored
				// either way.
				switch (type) {
				case 0:
				case 1:
				case 2:
					image = Image.createImage(bytestream, 0,
							bytestream.length);
					break;
				case 3:
					images = unpackImages(bytestream);
					break;
				case 4:
					// bad data gives null, and the item is registered without an image
					Object[] unpacked = unpackImageStream(bytestream);
					image = unpacked == null ? null : (Image) unpacked[0];
					break;
				}
				MenuItem menu = new MenuItem(type, idx, caption, signature, image, images, bytestream);
				registerItem(menu, true, bytestream);
			}
		}
	}

	private MenuItem registerItem(MenuItem menu, boolean storeInRMS, byte[] recycleBS) {
		synchronized (resourceIndex) {
			if (menu.image == null && menu.imageArray == null) {
				resourceIndex.put(menu.key, menu);
			} else {
				resourceIndex.put(menu.key, menu);
				switch (menu.kind) {
				case 0:
				case 1:
				case 2:
				case 4: {
					emoticonPalette.setTokenImage(menu.resourceId, menu.image, menu.key);
					break;
				}
				case 3: {
					// an empty image list shows no image
					emoticonPalette.setTokenImage(menu.resourceId, menu.imageArray.length == 0 ? null : menu.imageArray[0],
							menu.key);
					break;
				}
				}
				if (storeInRMS) {
					// A null return means the record store write failed. The cache entries put
					// above stay in place.
					if (!Strings.storeEntry(menu.kind, menu.key, menu.aliases, menu.resourceId, recycleBS))
						return null;
				}
			}
			// The cache holds two kinds of values: key -> MenuItem and alias -> key string. Readers
			// must expect either type.
			if (menu.aliases == null || menu.aliases.length() == 0)
				return menu;
			// every alias in the space separated list points to the key
			for (int i = 0, j; i < menu.aliases.length(); i = j + 1) {
				j = menu.aliases.indexOf(" ", i);
				if (j == - 1)
					j = menu.aliases.length();
				if (!menu.aliases.substring(i, j).equals(menu.key)) {
					resourceIndex.put(menu.aliases.substring(i, j), menu.key);
					if (storeInRMS) {
						if (!Strings.storeEntry(0, menu.key,
								menu.aliases.substring(i, j), null, null))
							return null;
					}
				}
			}
			return menu;
		}
	}

	public final void setTokens(String black, String list) {
		synchronized (paletteTokens) {
			// Each call replaces both lists. Words are split on single spaces after trimming the
			// ends, and the main menu is rebuilt from the new history list.
			paletteTokens.removeAllElements();
			if (black != null) {
				black = black.trim();
				for (int i = 0, j; i < black.length(); i = j + 1) {
					j = black.indexOf(" ", i);
					if (j == - 1)
						j = black.length();
					// two spaces in a row give no empty word, which would match everywhere
					if (j > i)
						paletteTokens.addElement(black.substring(i, j));
				}
			}
		}
		synchronized (extraEmoticonCodes) {
			extraEmoticonCodes.removeAllElements();
			if (list != null) {
				list = list.trim();
				for (int i = 0, j; i < list.length(); i = j + 1) {
					j = list.indexOf(" ", i);
					if (j == - 1)
						j = list.length();
					if (j > i)
						extraEmoticonCodes.addElement(list.substring(i, j));
				}
			}
		}
		rebuildEmoticonPalette();
	}

	private String matchTokens(String caption, String matches) {
		synchronized (paletteTokens) {
			// Locks are taken paletteTokens then extraEmoticonCodes. Code holding both must use the same
			// order.
			synchronized (extraEmoticonCodes) {
				if (matches == null)
					matches = null;
				// At each position history words are tried before list words, and the first word
				// in vector order that matches wins. The index then jumps past the matched word.
				for (int i = 0; i < caption.length(); i++) {
					boolean found = false;
					for (int j = 0; j < paletteTokens.size(); j++) {
						String idx = paletteTokens.elementAt(j)
								.toString();
						if (caption.startsWith(idx, i)) {
							if (matches != null) {
								// A word already found anywhere in matches, even inside a longer
								// word, is not added again.
								if (matches.indexOf(idx) < 0)
									matches += " " + idx;
							} else
								matches = idx;
							i += idx.length() - 1;
							found = true;
							break;
						}
					}
					if (!found) {
						for (int j = 0; j < extraEmoticonCodes.size(); j++) {
							String idx = extraEmoticonCodes.elementAt(j)
									.toString();
							if (caption.startsWith(idx, i)) {
								if (matches != null) {
									if (matches.indexOf(idx) < 0)
										matches += " " + idx;
								} else
									matches = idx;
								i += idx.length() - 1;
								break;
							}
						}
					}
				}
			}
		}
		return matches;
	}

	public final void openUrl(String caption, String signature,
			boolean testing, boolean actionable, PageView handler) {
		synchronized (chatStore) {
			MultiME.out.println("URL:" + caption);
			// Captions starting with "P" are used as given. All others go through resolveUrl
			// first.
			if (!caption.startsWith("P"))
				caption = Strings.encodeUrl(caption);
			int deckIndex;
			if (handler != null)
				deckIndex = chatStore.indexOfPage(handler);
			else
				deckIndex = - 1;
			if (handler == null) {
				handler = new PageView(this, chatSession);
			}
			if (deckIndex == - 1) {
				// A handler not yet on the deck is pushed. If the push fails the method returns
				// before loading, and popups are neither cleared nor repainted.
				if (chatStore.open(7, null, handler, testing)) {
					chatStore.indexOfPage(handler);
				} else
					return;
			} else {
				// An existing handler is reused. Only when testing is it brought to the front.
				if (testing) {
					chatStore.show(deckIndex);
				}
			}
			handler.open(caption, signature, false, actionable);
		}
		clearScreenStack();
		requestRepaint(Integer.MAX_VALUE);
	}

	private void openCallForm(ContactEntry person) {
		// In chat mode the dialog is rebuilt. The row keyed by string 200 gets the contact and the
		// row keyed by 201 gets caption shown with a leading "+".
		if (mobileVerified) {
			currentScreen = 17;
			clearScreenStack();
			this.currentForm = new AlertBox(Strings.get(186), 17, null, null);
			boolean stopUpdate = true;
			for (int i = 0; i < this.currentForm.size(); i++) {
				if (this.currentForm.getFieldType(i) == 0
						|| this.currentForm.getFieldType(i) == 3) {
					if (this.currentForm.getLabel(i) != null
							&& this.currentForm.getLabel(i).equals(Strings.get(200))) {
						if (person.type == 1
								&& person.phoneNumber != null) {
							this.currentForm.setLabel(i, person.phoneNumber);
							if (person.username != null
									|| person.displayName != null) {
								String name = (person.displayName != null) ? person.displayName
										: person.username;
								name += " (" + person.phoneNumber + ")";
								this.currentForm.setDetail(i, name);
							}
						} else if (person.type == 1) {
							if (person.displayName != null) {
								this.currentForm.setLabel(i, (person.displayName != null) ? person.displayName
										: person.username);
								this.currentForm.setDetail(i, (person.displayName != null) ? person.displayName
										: person.username);
							}
						} else {
							// Without status 1 the contact row keeps focus and the later jump to
							// the next type 5 row is skipped.
							stopUpdate = false;
							this.currentForm.removeAt(i);
						}
					} else if (this.currentForm.getLabel(i) != null
							&& this.currentForm.getLabel(i).equals(
									Strings.get(201))) {
						this.currentForm.setLabel(i, mobileNumber);
						this.currentForm.setDetail(i, "+" + mobileNumber);
						if (stopUpdate) {
							while (this.currentForm.getFieldType(i) != 5)
								i++;
							this.currentForm.removeAt(i);
						}
						break;
					}
				}
			}
			requestRepaint(Integer.MAX_VALUE);
		} else {
			// Outside chat mode only an error dialog is shown.
			skipNextBackHandling = true;
			showModalMessage(Strings.get(7), 23,
					Strings.get(152), currentScreen, 3, - 1);
			requestRepaint(Integer.MAX_VALUE);
		}
	}

	private MenuItem buildNumberSourceMenu() {
		MenuItem buddyMenu = new MenuItem(43, Strings.get(70), false);
		buddyMenu.addItem(-1, Strings.get(118),
				(byte) 1, null, - 1, false, null);
		if (currentForm.getLabel(currentForm.getSelectedIndex()).equals(
				Strings.get(200))) {
			int online = 0;
			buddyMenu.addItem(-1, Strings.get(119), (byte) 1, null, - 1, false, null);
			// The loop stops at the first contact with status 1, so online is only 0 or 1. Item
			// 279 gets state 1 when someone has status 1 and state 2 otherwise.
			for (int i = 0; i < contactList.size(); i++) {
				if (contactList.getContact(i).type == 1) {
					online++;
					break;
				}
			}
			if (online > 0)
				buddyMenu.addItem(-1, Strings.get(279), (byte) 1,
					null, - 1, false, null);
			else
				buddyMenu.addItem(-1, Strings.get(279), (byte) 2,
					null, - 1, false, null);
		}
		buddyMenu.addItem(-1, Strings.get(243),
				(byte) 1, null, - 1, false, null);
		buddyMenu.finish();
		return buddyMenu;
	}

	private MenuItem buildOfflineMenu() {
		MenuItem statusMenu = new MenuItem(1, Strings.get(191), false);
		// This entry gets state 2 while the chatSession is busy.
		statusMenu
				.addItem(
						-1,
						Strings.get(242),
						(chatSession.secure ? (byte) 2 : (byte) 1),
						null, - 1, false, null, true);
		statusMenu.addItem(-1, Strings.get(121),
				(byte) 1, null, - 1, false, null);
		statusMenu.finish();
		return statusMenu;
	}

	private MenuItem buildAlertsOptionsMenu(boolean main) {
		MenuItem loginMenu = new MenuItem(46, Strings.get(191), false);
		if (main)
			loginMenu.addItem(-1, Strings.get(73),
					(byte) 1, null, - 1, false, null, true);
		loginMenu.addItem(-1, Strings.get(288),
				(byte) 1, null, - 1, false, null, true);
		loginMenu.addItem(-1, Strings.get(373),
				(byte) 1, null, - 1, true, null);
		loginMenu.addItem(-1, Strings.get(76),
				(byte) 1, null, - 1, false,
				null);
		loginMenu = appendItems(loginMenu, alertsMenuExtras);
		loginMenu.finish();
		return loginMenu;
	}

	private static MenuItem buildPrivacySettingsMenu() {
		// Every entry gets state 2 while disconnected.
		byte state = ChatSession.online ? (byte) 1
				: (byte) 2;
		MenuItem helpMenu = new MenuItem(59, Strings.get(195), false);
		helpMenu.addItem(-1, Strings.get(368), state,
				null, - 1, false, null);
		helpMenu.addItem(-1, Strings.get(369), state,
				null, - 1, false, null);
		helpMenu.addItem(-1, Strings.get(194), state,
				null, - 1, false, null);
		helpMenu.addItem(-1, Strings.get(370), state,
				null, - 1, false, null);
		helpMenu.addItem(-1, Strings.get(192), state, null,
				- 1, false, null);
		helpMenu.finish();
		return helpMenu;
	}

	private static MenuItem buildCallAndSmsMenu() {
		byte active = ChatSession.online ? (byte) 1
				: (byte) 2;
		MenuItem helpMenu = new MenuItem(61, Strings.get(44), false);
		helpMenu.addItem(-1, Strings.get(41), active,
				null, - 1, false, null);
		helpMenu.addItem(-1, Strings.get(299), active, null,
				- 1, false, null);
		helpMenu.finish();
		return helpMenu;
	}

	private static MenuItem buildCreditAccountMenu() {
		byte state = ChatSession.online ? (byte) 1
				: (byte) 2;
		MenuItem helpMenu = new MenuItem(62, Strings.get(92), false);
		helpMenu.addItem(-1, Strings.get(69), state, null,
				- 1, false, null);
		helpMenu.addItem(-1, Strings.get(5), state, null,
				- 1, false, null);
		helpMenu.addItem(-1, Strings.get(36), state, null,
				- 1, false, null);
		helpMenu.addItem(-1, Strings.get(313),
				state, null, - 1, false, null);
		helpMenu.finish();
		return helpMenu;
	}

    /**
     * Builds the option menus for each screen. Most builders pick item style 1 when ChatSession.online
     * is set and 2 otherwise, then call finish() last. Many choices read the static flags, so those
     * flags must be current before a builder runs.
     */

    private static MenuItem buildCommunityMenu() {
        byte style;
        if (!ChatSession.online) {
            style = 2;
        } else {
            style = 1;
        }

        MenuItem menu = new MenuItem(62, Strings.get(235), false);
        menu.addItem(-1, Strings.get(239), style, null, -1, false, null);
        menu.addItem(-1, Strings.get(211), style, null, -1, false, null);
        menu.addItem(-1, Strings.get(43), style, null, -1, false, null);
        menu.addItem(-1, Strings.get(237), style, null, -1, false, null);
        menu.addItem(-1, Strings.get(187), style, null, -1, false, null);
        menu.finish();
        return menu;
    }

    private static MenuItem buildMyProfileMenu() {
        byte style;
        if (ChatSession.online) {
            style = 1;
        } else {
            style = 2;
        }

        MenuItem menu = new MenuItem(62, Strings.get(190), false);
        menu.addItem(-1, Strings.get(210), style, null, -1, false, null);
        menu.addItem(-1, Strings.get(374), style, null, -1, false, null);
        menu.addItem(-1, Strings.get(287), style, null, -1, true, null);
        menu.addItem(-1, Strings.get(55), style, null, -1, true, null);
        menu.addItem(-1, Strings.get(371), style, null, -1, false, null);
        menu.addItem(-1, Strings.get(209), style, null, -1, false, null);
        menu.addItem(-1, Strings.get(54), style, null, -1, false, null);
        menu.addItem(-1, Strings.get(92), style, null, -1, true, null);
        menu.finish();
        return menu;
    }

    private MenuItem buildMyStatusMenu() {
        byte style;
        if (ChatSession.online) {
            style = 1;
        } else {
            style = 2;
        }

        // The title comes from userPrefs string 1, so userPrefs must be set before this
        // menu is built.
        MenuItem menu = new MenuItem(51, userPrefs.getString((short)1), false);
        menu.addItem(-1, Strings.get(323), style, null, -1, false, null);
        menu.addItem(-1, Strings.get(287), style, null, -1, true, null);
        menu.addItem(-1, Strings.get(210), style, null, -1, false, null, true);
        // The menu returned by add with the vector replaces the local one. finish() and the return
        // value therefore apply to that returned object. The same order is used in the buddy,
        // history, item and detail menus.
        this.addCommonMenuItems(menu, true);
        menu = this.appendItems(menu, this.ownRowMenuExtras);
        menu.finish();
        return menu;
    }

    private MenuItem buildLinkMenu() {
        byte style;
        if (!ChatSession.online) {
            style = 2;
        } else {
            style = 1;
        }

        MenuItem menu = new MenuItem(62, Strings.get(220), false);
        menu.addItem(-1, Strings.get(332), style, null, -1, false, null, true);
        this.addCommonMenuItems(menu, true);
        menu = this.appendItems(menu, this.linkRowMenuExtras);
        menu.finish();
        return menu;
    }

    private MenuItem buildMailMenu() {
        byte style;
        if (!ChatSession.online) {
            style = 2;
        } else {
            style = 1;
        }

        MenuItem menu = new MenuItem(39, Strings.get(110), false);
        menu.addItem(-1, Strings.get(225), style, null, -1, false, null);
        menu.addItem(-1, Strings.get(79), style, null, -1, false, null, true);
        this.addCommonMenuItems(menu, true);
        menu = this.appendItems(menu, this.mailRowMenuExtras);
        menu.finish();
        return menu;
    }

    private static MenuItem buildAddContactMenu() {
        byte style;
        if (!ChatSession.online) {
            style = 2;
        } else {
            style = 1;
        }

        MenuItem menu = new MenuItem(62, Strings.get(12), false);
        menu.addItem(-1, Strings.get(40), style, null, -1, false, null);
        menu.addItem(-1, Strings.get(39), style, null, -1, false, null);
        menu.addItem(-1, Strings.get(15), style, null, -1, false, null);
        // The extra item needs at least one flag from each group of five. One set flag in each
        // group is enough; they need not be a matching pair.
        if (im2Configured || im4Configured || im6Configured || im3Configured || im7Configured) {
            if (im2SignedIn || im4SignedIn || im6SignedIn || im3SignedIn || im7SignedIn) {
                menu.addItem(-1, Strings.get(372), style, null, -1, false, null);
            }
        }

        menu.finish();
        return menu;
    }

    private MenuItem buildImAccountsMenu() {
        MenuItem menu = new MenuItem(27, Strings.get(188), false);
        // The first entry is added only if at least one of im2Configured, im4Configured, im6Configured,
        // im3Configured or im7Configured is set. Its label depends on whether every one of dirty,
        // im4SignedIn, connected, im3SignedIn and im7SignedIn is clear. These two groups pair up in
        // the same order as in buildImAccountOptionsMenu.
        if (im2Configured || im4Configured || im6Configured || im3Configured || im7Configured) {
            if (!im2SignedIn && !im4SignedIn && !im6SignedIn && !im3SignedIn && !im7SignedIn) {
                menu.addItem(-1, Strings.get(294), (byte)1, null, -1, false, null);
            } else {
                menu.addItem(-1, Strings.get(295), (byte)1, null, -1, false, null);
            }
        }

        if (im2Configured) {
            menu.addItem(-1, Strings.get(206), (byte)1, null, 85, true, null);
        }

        if (im4Configured) {
            menu.addItem(-1, Strings.get(344), (byte)1, null, 86, true, null);
        }

        if (im6Configured) {
            menu.addItem(-1, Strings.get(141), (byte)1, null, 87, true, null);
        }

        if (im3Configured) {
            menu.addItem(-1, Strings.get(18), (byte)1, null, 88, true, null);
        }

        if (im7Configured) {
            menu.addItem(-1, Strings.get(363), (byte)1, null, 89, true, null);
        }

        // When none of the five flags is set, no item was added, so this menu is dropped and
        // replaced by the one from buildMainMenu. finish() is then called on that replacement. The
        // trailing item is added only while at least one of the five flags is still clear. With
        // all five set, the menu ends after the last flag entry.
        if (menu.items.size() > 0) {
            if (!im2Configured || !im4Configured || !im6Configured || !im3Configured || !im7Configured) {
                menu.addItem(-1, Strings.get(14), (byte)1, null, -1, true, null);
            }
        } else {
            menu = this.buildAddImAccountMenu(false, Strings.get(14));
        }

        menu.finish();
        return menu;
    }

    private MenuItem buildContactOptionsMenu(ContactEntry contact, boolean expanded, boolean skipBasic) {
        byte style;
        String menuTitle;
        // Title falls back from the name to the detail, then to a default label
        if (Strings.isEmpty(contact.displayName)) {
            if (!Strings.isEmpty(contact.username)) {
                menuTitle = contact.username;
            } else {
                menuTitle = Strings.get(191);
            }
        } else {
            menuTitle = contact.displayName;
        }

        MenuItem menu = new MenuItem(1, menuTitle, false);
        if (!ChatSession.online) {
            style = 2;
        } else {
            style = 1;
        }

        if (!skipBasic) {
            // For type 99, a null detail forces style 2 whatever the swap setting is. A non-null
            // detail uses a different label with the normal style.
            if (contact.type == 99) {
                if (contact.username == null) {
                    menu.addItem(-1, Strings.get(237), (byte)2, null, -1, false, null);
                } else {
                    menu.addItem(-1, Strings.get(271), style, null, -1, false, null);
                }
            } else {
                menu.addItem(-1, Strings.get(237), style, null, -1, false, null);
            }

            menu.addItem(-1, Strings.get(41), style, null, -1, false, null);
            menu.addItem(-1, Strings.get(299), style, null, -1, false, null);
            if (contact.username != null) {
                menu.addItem(-1, Strings.get(333), style, null, -1, false, null);
            }
        }

        // When skipBasic is true, this expanded branch is always taken, so the first block is
        // replaced rather than emptied. Items that need detail appear only when it is non-null.
        // Otherwise the contactMenuExtras vector is appended.
        if (expanded || skipBasic) {
            if (contact.username != null) {
                menu.addItem(-1, Strings.get(133), style, null, -1, false, null);
                menu.addItem(-1, Strings.get(185), style, null, -1, false, null);
                menu.addItem(-1, Strings.get(38), style, null, -1, false, null);
                if (contact.type != 99) {
                    menu.addItem(-1, Strings.get(110), style, null, -1, false, null);
                }

                menu.addItem(-1, Strings.get(334), style, null, -1, false, null);
            }

            menu.addItem(-1, Strings.get(205), style, null, -1, true, null);
            menu.addItem(-1, Strings.get(107), style, null, -1, false, null);
            menu.addItem(-1, Strings.get(96), style, null, -1, false, null);
        } else {
            menu.addItem(-1, Strings.get(204), style, null, -1, true, null, true);
            this.addCommonMenuItems(menu, true);
            menu = this.appendItems(menu, this.contactMenuExtras);
        }

        menu.finish();
        return menu;
    }

    public final MenuItem buildImAccountOptionsMenu() {
        String label = Strings.get(296);
        int flagSet = 0;
        int enabled;
        int filterId;
        if (this.imAccountId != 85) {
            if (this.imAccountId != 86) {
                if (this.imAccountId != 87) {
                    if (this.imAccountId != 88) {
                        if (this.imAccountId == 89) {
                            filterId = 7;
                            if (im7Configured) {
                                enabled = 1;
                            } else {
                                enabled = 0;
                            }

                            if (this.loadIntSetting(21) == 1) {
                                flagSet = 1;
                            }

                            if (im7SignedIn) {
                                label = Strings.get(297);
                            }
                        } else {
                            filterId = 0;
                            enabled = 0;
                        }
                    } else {
                        filterId = 3;
                        if (im3Configured) {
                            enabled = 1;
                        } else {
                            enabled = 0;
                        }

                        if (this.loadIntSetting(7) == 1) {
                            flagSet = 1;
                        }

                        if (im3SignedIn) {
                            label = Strings.get(297);
                        }
                    }
                } else {
                    filterId = 6;
                    if (im6Configured) {
                        enabled = 1;
                    } else {
                        enabled = 0;
                    }

                    if (this.loadIntSetting(3) == 1) {
                        flagSet = 1;
                    }

                    if (im6SignedIn) {
                        label = Strings.get(297);
                    }
                }
            } else {
                filterId = 4;
                if (im4Configured) {
                    enabled = 1;
                } else {
                    enabled = 0;
                }

                if (this.loadIntSetting(5) == 1) {
                    flagSet = 1;
                }

                if (im4SignedIn) {
                    label = Strings.get(297);
                }
            }
        } else {
            filterId = 2;
            if (im2Configured) {
                enabled = 1;
            } else {
                enabled = 0;
            }

            if (this.loadIntSetting(4) == 1) {
                flagSet = 1;
            }

            if (im2SignedIn) {
                label = Strings.get(297);
            }
        }

        MenuItem menu = new MenuItem(24, this.getImNetworkName(), false);
        menu.addItem(-1, label, (byte)1, null, filterId, false, null);
        menu.addItem(-1, Strings.get(108), (byte)1, null, -1, false, null, true);
        label = Strings.get(27);
        String stateLabel;
        // loadIntSetting must return exactly 1 to show the set label. Any other value, including values
        // above 1, shows the unset label.
        if (flagSet == 0) {
            stateLabel = Strings.get(221);
        } else {
            stateLabel = Strings.get(223);
        }

        menu.addItem(-1, label, (byte)1, stateLabel, -1, false, null);
        label = Strings.get(255);
        int style;
        // The style follows the enabled state for this kind, not ChatSession.online. For example,
        // imAccountId 87 with im6Configured set gives style 1, and with im6Configured clear it gives style 2.
        if (enabled != 0) {
            style = 1;
        } else {
            style = 2;
        }

        menu.addItem(-1, label, (byte)style, null, -1, false, null);
        menu.finish();
        return menu;
    }

    private MenuItem buildChatOptionsMenu() {
        Vector extraItems = null;
        // The page is taken at chatStore.current, so that index must be valid before the menu is
        // built. Type 3 and type 2 each set extraItems. For any other type, only kind 1 sets it,
        // so extraItems can still be null when it reaches add.
        MenuItem page = this.chatStore.getChat(this.chatStore.currentIndex);
        MenuItem menu = new MenuItem(29, Strings.get(191), false);
        menu.addItem(-1, Strings.get(342), (byte)1, null, -1, false, null, true);
        if (page.getChatType() != 3) {
            if (page.getChatType() == 2) {
                menu.setSubtitle(Strings.get(135));
                if (page.getImType() == 1) {
                    menu.addItem(-1, Strings.get(330), (byte)1, null, 102, true, "*");
                }

                // Kind 1 always passes. Kinds 4, 6, 8, 5 and 7 pass only while their own instance
                // flag is set: imType4Enabled, imType6Enabled, imType8Enabled, bold and imType7Enabled
                // respectively. The page kind itself is passed as the id of the item added next.
                if (page.getImType() == 1 || page.getImType() == 4 && this.imType4Enabled || page.getImType() == 6 && this.imType6Enabled || page.getImType() == 8 && this.imType8Enabled || page.getImType() == 5 && this.imType5Enabled || page.getImType() == 7 && this.imType7Enabled) {
                    menu.addItem(-1, Strings.get(16), (byte)1, null, page.getImType(), true, null);
                    menu.addItem(-1, Strings.get(237), (byte)1, null, 101, true, null);
                    menu.addItem(-1, Strings.get(157), (byte)1, null, 103, true, null);
                }

                menu.addItem(-1, Strings.get(292), (byte)1, null, -1, true, null);
                if (page.getImType() == 1) {
                    menu.addItem(-1, Strings.get(133), (byte)1, null, 100, true, null);
                    menu.addItem(-1, Strings.get(32), (byte)1, null, 105, true, null);
                    menu.addItem(-1, Strings.get(259), (byte)1, null, -1, false, null);
                    menu.addItem(-1, Strings.get(45), (byte)1, null, 106, true, null, true);
                }

                extraItems = this.groupChatMenuExtras;
            } else {
                menu.setSubtitle(Strings.get(237));
                if (page.getImType() == 1) {
                    menu.addItem(-1, Strings.get(329), (byte)1, null, -1, false, null);
                }

                if (page.getImType() == 1 || page.getImType() == 4 && this.imType4Enabled || page.getImType() == 6 && this.imType6Enabled || page.getImType() == 8 && this.imType8Enabled || page.getImType() == 5 && this.imType5Enabled || page.getImType() == 7 && this.imType7Enabled) {
                    menu.addItem(-1, Strings.get(16), (byte)1, null, page.getImType(), true, null);
                }

                // Only the non-kind-1 form passes the final true argument. Kind 1 instead adds
                // three more items after this one and ends with that argument on the last of them.
                if (page.getImType() == 1) {
                    menu.addItem(-1, Strings.get(292), (byte)1, null, -1, true, null);
                } else {
                    menu.addItem(-1, Strings.get(292), (byte)1, null, -1, true, null, true);
                }

                if (page.getImType() == 1) {
                    menu.addItem(-1, Strings.get(133), (byte)1, null, 100, false, null);
                    menu.addItem(-1, Strings.get(32), (byte)1, null, -1, false, null);
                    menu.addItem(-1, Strings.get(45), (byte)1, null, -1, false, null, true);
                    extraItems = this.privateChatMenuExtras;
                }
            }
        } else {
            // Type 3 pages title the menu with the page's own title. They also get one extra item
            // after the shared entries below.
            menu.setSubtitle(page.chatId);
            menu.addItem(-1, Strings.get(330), (byte)1, null, 102, true, "*");
            menu.addItem(-1, Strings.get(237), (byte)1, null, 101, true, null);
            menu.addItem(-1, Strings.get(157), (byte)1, null, 103, true, null);
            menu.addItem(-1, Strings.get(133), (byte)1, null, 100, true, null);
            menu.addItem(-1, Strings.get(171), (byte)1, null, 104, true, null);
            menu.addItem(-1, Strings.get(32), (byte)1, null, 105, true, null);
            menu.addItem(-1, Strings.get(259), (byte)1, null, -1, false, null);
            menu.addItem(-1, Strings.get(45), (byte)1, null, 106, true, null);
            menu.addItem(-1, Strings.get(358), (byte)1, null, -1, false, null);
            menu.addItem(-1, Strings.get(267), (byte)1, null, -1, false, null, true);
            extraItems = this.roomChatMenuExtras;
        }

        menu.addItem(-1, Strings.get(9), (byte)1, null, -1, true, "#");
        if (page.getChatType() == 3) {
            menu.addItem(-1, Strings.get(270), (byte)1, null, -1, false, null);
        }

        menu.addItem(-1, Strings.get(194), (byte)1, null, -1, false, null, true);
        menu.addItem(-1, Strings.get(373), (byte)1, null, -1, true, null);
        menu.addItem(-1, Strings.get(75), (byte)1, null, -1, false, null);
        menu = this.appendItems(menu, extraItems);
        menu.finish();
        return menu;
    }

    private static MenuItem buildPhotoSourceMenu(int mode) {
        // inputMode is 55 while the MenuItem is constructed and equals mode afterwards. Code that
        // reads it during construction sees 55, not the caller's mode.
        inputMode = 55;
        byte style;
        MenuItem menu;
        if (mode != 26) {
            if (mode == 55) {
                menu = new MenuItem(28, Strings.get(55), false);
            } else {
                menu = new MenuItem(28, Strings.get(292), false);
            }
        } else {
            menu = new MenuItem(28, Strings.get(326), false);
        }

        inputMode = mode;
        String label = Strings.get(130);
        if (!Strings.isCameraAvailable()) {
            style = 2;
        } else {
            style = 1;
        }

        menu.addItem(-1, label, style, null, -1, false, null);
        label = Strings.get(129);
        if (!Strings.isFileAccessAvailable()) {
            style = 2;
        } else {
            style = 1;
        }

        menu.addItem(-1, label, style, null, -1, false, null);
        // Mode 26 builds a two-item menu. Every other mode gets the third item as well. The first
        // two items are greyed to style 2 when their Strings check fails.
        if (mode != 26) {
            menu.addItem(-1, Strings.get(131), (byte)1, null, -1, false, null);
        }

        menu.finish();
        return menu;
    }

    private static MenuItem buildLoginSettingsMenu() {
        byte style;
        if (!ChatSession.online) {
            style = 2;
        } else {
            style = 1;
        }

        MenuItem menu = new MenuItem(62, Strings.get(183), false);
        String label = Strings.get(27);
        String stateLabel;
        // Each setting counts as on only when its number is exactly 1. userPrefs must be
        // non-null, and numbers 5, 8 and 7 must be present, or intValue fails.
        if (userPrefs.getInt((short)5).intValue() != 1) {
            stateLabel = Strings.get(221);
        } else {
            stateLabel = Strings.get(223);
        }

        menu.addItem(-1, label, style, stateLabel, -1, false, null);
        label = Strings.get(252);
        if (userPrefs.getInt((short)8).intValue() != 1) {
            stateLabel = Strings.get(221);
        } else {
            stateLabel = Strings.get(223);
        }

        menu.addItem(-1, label, style, stateLabel, -1, false, null);
        label = Strings.get(184);
        if (userPrefs.getInt((short)7).intValue() != 1) {
            stateLabel = Strings.get(221);
        } else {
            stateLabel = Strings.get(223);
        }

        menu.addItem(-1, label, style, stateLabel, -1, false, null);
        menu.addItem(-1, Strings.get(59), style, null, -1, false, null);
        menu.finish();
        return menu;
    }

    private MenuItem buildContactsMenu() {
        byte style;
        if (!ChatSession.online) {
            style = 2;
        } else {
            style = 1;
        }

        MenuItem menu = new MenuItem(62, Strings.get(128), false);
        menu.addItem(-1, Strings.get(12), style, null, -1, true, null);
        menu.addItem(-1, Strings.get(90), style, null, -1, false, null);
        String label;
        // The label reflects contactList.active at build time. The menu has to be rebuilt to
        // show a later change.
        if (!this.contactList.showOffline) {
            label = Strings.get(360);
        } else {
            label = Strings.get(359);
        }

        menu.addItem(-1, label, style, null, -1, false, null);
        menu.addItem(-1, Strings.get(324), style, null, -1, false, null);
        menu.finish();
        return menu;
    }

    /**
     * Setting 6 is cut after its last '-'. For example, "a-b-c" shows "c". A value with no '-'
     * gives lastIndexOf -1 and so is shown whole. userPrefs and its string 6 must be non-null
     * here. Only some items follow the swapped style; the rest always use style 1.
     */
    private MenuItem buildMainSettingsMenu() {
        byte style;
        if (!ChatSession.online) {
            style = 2;
        } else {
            style = 1;
        }

        MenuItem menu = new MenuItem(54, Strings.get(288), false);
        menu.addItem(-1, Strings.get(235), style, null, -1, true, null);
        menu.addItem(-1, Strings.get(183), (byte)1, null, -1, true, null);
        menu.addItem(-1, Strings.get(151), (byte)1, null, -1, true, null);
        String label = Strings.get(302);
        String stateLabel;
        if (this.loadIntSetting(2) == 1) {
            stateLabel = Strings.get(223);
        } else {
            stateLabel = Strings.get(221);
        }

        menu.addItem(-1, label, (byte)1, stateLabel, -1, false, null);
        menu.addItem(-1, Strings.get(57), (byte)1, null, -1, false, null);
        // Shows only the part of setting 6 after its last '-'
        menu.addItem(-1, Strings.get(172), (byte)1, userPrefs.getString((short)6).substring(userPrefs.getString((short)6).lastIndexOf(45) + 1), -1, true, null);
        menu.addItem(-1, Strings.get(71), style, null, -1, false, null);
        menu.addItem(-1, Strings.get(48), (byte)1, null, -1, true, null);
        menu = this.appendItems(menu, this.settingsMenuExtras);
        menu.finish();
        return menu;
    }

    private MenuItem buildGroupMenu(ContactEntry contact) {
        byte style;
        if (ChatSession.online) {
            style = 1;
        } else {
            style = 2;
        }

        MenuItem menu = new MenuItem(2, contact.title, false);
        String label;
        // The first item's label switches on contact.blocked and always uses style 1, while the
        // other items follow the swap setting.
        if (contact.favourite) {
            label = Strings.get(123);
        } else {
            label = Strings.get(77);
        }

        menu.addItem(-1, label, (byte)1, null, -1, false, null);
        menu.addItem(-1, Strings.get(139), style, null, -1, false, null);
        menu.addItem(-1, Strings.get(136), style, null, -1, false, null, true);
        this.addCommonMenuItems(menu, true);
        menu = this.appendItems(menu, this.groupMenuExtras);
        menu.finish();
        return menu;
    }

    /**
     * Main canvas: paints whichever screen currentScreen selects, with its popups and soft keys, and
     * forwards key events to MultiME. Most of its state is static and shared with other code.
     */

    /**
     * Builds a new options menu on every call. Items depend on the selected buddy-list entry, and
     * entries from roomDirectoryMenuExtras are appended last.
     */
    private MenuItem buildRoomOptionsMenu() {
        int itemStyle;
        // Extended mode uses item style 1 and the basic mode uses style 2. Every item below uses
        // this style.
        if (ChatSession.online) {
            itemStyle = 1;
        } else {
            itemStyle = 2;
        }

        MenuItem menu = new MenuItem(10, Strings.get(66), false);
        MenuItem rootMenu = this.chatStore.buildTabsMenu();

        // Entry-specific items appear only when the buddy list has entries. Kind 1 gets one item
        // whose label depends on enabled. Kind 2 gets two items, or three when flagged. Any other
        // kind gets a single item.
        if (this.roomDirectory.getItemCount() > 0) {
            MenuItem selected = this.roomDirectory.getItem(this.roomDirectory.getSelectedIndex());
            if (selected.actionType != 1) {
                if (selected.actionType == 2) {
                    if (selected.bookmarked) {
                        menu.addItem(-1, Strings.get(169), (byte) itemStyle, null, -1, false, null);
                        menu.addItem(-1, Strings.get(358), (byte) itemStyle, null, -1, false, null);
                        menu.addItem(-1, Strings.get(256), (byte) itemStyle, null, -1, false, null, true);
                    } else {
                        menu.addItem(-1, Strings.get(169), (byte) itemStyle, null, -1, false, null);
                        menu.addItem(-1, Strings.get(358), (byte) itemStyle, null, -1, false, null, true);
                    }
                } else {
                    menu.addItem(-1, Strings.get(132), (byte) itemStyle, null, -1, false, null);
                }
            } else {
                String label;
                if (selected.favourite) {
                    label = Strings.get(123);
                } else {
                    label = Strings.get(77);
                }

                menu.addItem(-1, label, (byte) itemStyle, null, -1, false, null, true);
            }
        }

        // The "#" shortcut item is offered only when the root menu of the deck has items.
        if (rootMenu.items.size() != 0) {
            menu.addItem(-1, Strings.get(9), (byte) itemStyle, null, -1, true, "#");
        }

        menu.addItem(-1, Strings.get(270), (byte) itemStyle, null, -1, false, null);
        menu.addItem(-1, Strings.get(91), (byte) itemStyle, null, -1, false, null, true);
        menu.addItem(-1, Strings.get(373), (byte) itemStyle, null, -1, true, null);
        // layout() runs after appendItems so the appended entries are measured too.
        MenuItem result = this.appendItems(menu, this.roomDirectoryMenuExtras);
        result.finish();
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
     * Paints only when redrawFlags is nonzero, and most paths clear it to 0 at the end. The order is
     * base screen, then the overlays (loginStrip, modalStack, menuStack), then the waitDialog, then
     * the soft keys.
     */
    public final void paint(Graphics graphics) {
        boolean drawSoftKeys = true;
        MenuItem currentPage = null;
        int contentBottom = 0;

        if (this.chatStore != null) {
            currentPage = this.chatStore.getTab(this.chatStore.currentIndex);
        }

        // Pending board updates are flushed before drawing. This is skipped on screen 10 and on a
        // partial board redraw (bit 64 without a full repaint).
        if (redrawFlags != 0) {
            if ((redrawFlags == Integer.MAX_VALUE || (redrawFlags & 64) <= 0) && currentScreen != 10 && this.contactList != null && this.contactList.getQueuedCount() > 0) {
                this.contactList.flushQueue();
                this.contactList.refresh();
            }

            // Queued notices are shown as prompts once no other popup or text box is open
            if ((!this.pendingInvitations.isEmpty() || !this.pendingPrompts.isEmpty()) && this.waitDialog == null && this.loginStrip == null && this.modalStack.isEmpty() && this.menuStack.isEmpty() && this.display.getCurrent() != this.inputBox && this.display.getCurrent() != this.messageBox && (currentScreen == 10 || currentScreen == 6 || currentScreen == 50)) {
                // Only the first blocked-user notice is shown per paint. Category 1 picks prompt
                // kind 9 or 8 from requestType. Category 2 in state 1 picks the fallback text from
                // result. Each prompt is followed by a full repaint request.
                if (!this.pendingInvitations.isEmpty()) {
                    MenuItem notice = (MenuItem) this.pendingInvitations.firstElement();
                    if (notice.category != 2) {
                        if (notice.category == 1) {
                            if (notice.noticeType != 1) {
                                if (notice.noticeType == 2) {
                                    showModalMessage(notice.noticeSender, 51, (notice.noticeText != null) ? notice.noticeText : Strings.get(241), currentScreen, 8, -1);
                                }
                            } else {
                                showModalMessage(notice.noticeSender, 51, (notice.noticeText != null) ? notice.noticeText : Strings.get(241), currentScreen, 9, -1);
                            }
                        }
                    } else if (notice.requestState == 1) {
                        if (notice.requestType != 0) {
                            if (notice.requestType == 1) {
                                showModalMessage(notice.requestSender, 43, (notice.requestText != null) ? notice.requestText : Strings.get(337), currentScreen, 7, -1);
                            }
                        } else {
                            showModalMessage(notice.requestSender, 43, (notice.requestText != null) ? notice.requestText : Strings.get(152), currentScreen, 7, -1);
                        }
                    }
                    requestRepaint(Integer.MAX_VALUE);
                } else if (!this.pendingPrompts.isEmpty()) {
                    // The entry queue is locked while peeking, because it can change outside the
                    // paint call.
                    synchronized (this.pendingPrompts) {
                        showModalMessage(this.getTopPrompt().getString((short) 4), inputMode, Strings.get(124), currentScreen, 5, -1);
                    }
                    requestRepaint(Integer.MAX_VALUE);
                }
            }

            // The base screen is drawn on a full repaint, on exactly state 2, when no overlay bit
            // (4, 8, 16) is set, or while the gallery is open.
            if (redrawFlags == Integer.MAX_VALUE || redrawFlags == 2 || (redrawFlags & 4) <= 0 && (redrawFlags & 16) <= 0 && (redrawFlags & 8) <= 0 || this.loginStrip != null) {
                // On a partial request with a popup or contacts open, the screen underneath is not
                // redrawn. Only pending board changes are flushed, then paint returns.
                if (redrawFlags != Integer.MAX_VALUE && (!this.modalStack.isEmpty() || !this.menuStack.isEmpty() || this.waitDialog != null) && (redrawFlags & 4) == 0 && (redrawFlags & 16) == 0 && (redrawFlags & 8) == 0) {
                    if (this.contactList != null && this.contactList.getQueuedCount() > 0) {
                        this.contactList.flushQueue();
                        this.contactList.refresh();
                    }

                    return;
                }

                if (currentScreen != 10 && currentScreen != 6 && currentScreen != 50 && currentScreen != 55 && currentScreen != 48) {
                    if (currentScreen != 45) {
                        if (currentScreen != 47) {
                            if (currentScreen != 7 && currentScreen != 59) {
                                // currentForm is rebuilt only when the screen changes, so its
                                // selection survives repaints of the same screen. Screens not
                                // listed below, including 15, need an currentForm already built for
                                // this screen.
                                if (this.currentForm == null || this.currentForm.screenId != currentScreen) {
                                    switch (currentScreen) {
                                        case 1:
                                            this.currentForm = new AlertBox(Strings.get(372), currentScreen, null, this.contactList.getGroupsForForm());
                                            break;
                                        case 9:
                                            this.currentForm = new AlertBox(Strings.get(87), currentScreen, null, null);
                                            break;
                                        case 13:
                                        case 54:
                                            this.currentForm = new AlertBox(Strings.get(86), currentScreen, null, null);
                                            break;
                                        case 14:
                                            this.currentForm = new AlertBox(Strings.get(126), currentScreen, null, null);
                                            break;
                                        case 15:
                                            this.showLoginForm();
                                            break;
                                        case 17:
                                            this.currentForm = new AlertBox(Strings.get(186), currentScreen, null, null);
                                            break;
                                        case 23:
                                            this.currentForm = new AlertBox(Strings.get(158), currentScreen, null, null);
                                            break;
                                        case 30:
                                            this.currentForm = new AlertBox(Strings.get(248), currentScreen, null, null);
                                            break;
                                        case 40:
                                            this.currentForm = new AlertBox(Strings.get(262), currentScreen, null, null);
                                            break;
                                        case 41:
                                            this.currentForm = new AlertBox(Strings.get(8), currentScreen, null, null);
                                            break;
                                        case 43:
                                            this.currentForm = new AlertBox(Strings.get(340), currentScreen, null, null);
                                            break;
                                        case 52:
                                            this.currentForm = new AlertBox(Strings.get(15), currentScreen, null, this.contactList.getGroupsForForm());
                                            break;
                                        case 57:
                                            this.currentForm = new AlertBox(Strings.get(11), currentScreen, null, this.contactList.getGroupsForForm());
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // textScreen is created only for screen 49. Screens 18 and 36
                                // draw whichever textScreen already exists.
                                if ((this.textScreen == null || this.textScreen.screenId != currentScreen) && currentScreen == 49) {
                                    this.textScreen = new AlertBox(Strings.get(193), currentScreen, null, null);
                                }

                                switch (currentScreen) {
                                    case 18:
                                    case 36:
                                    case 49:
                                        this.textScreen.paint(graphics);
                                        break;
                                    default:
                                        this.currentForm.paint(graphics);
                                        break;
                                }
                                // A value of screenHeight means the content fills the screen. This
                                // value feeds the gallery fit test further down.
                                contentBottom = screenHeight;
                            } else {
                                if (currentScreen == 7) {
                                    // paintPage returns a link, which is acted on only when it
                                    // differs from pendingResourceName. A link to a known menu wakes the
                                    // thread waiting on this canvas. Any other link starts a page
                                    // load.
                                    String link = this.emoticonPalette.paint(graphics);
                                    if (link != null && (pendingResourceName == null || !pendingResourceName.equals(link))) {
                                        if (this.findResource(link) != null) {
                                            this.fullRepaintPending = true;
                                            synchronized (this) {
                                                try {
                                                    this.notify();
                                                } catch (Exception ignored) {}
                                            }
                                        } else {
                                            this.requestResource(link, 0);
                                        }
                                    }
                                } else if (currentScreen == 59) {
                                    this.stylePicker.paint(graphics);
                                }

                                contentBottom = screenHeight;
                                // Full-screen pages hide the soft keys except on a full repaint.
                                if (redrawFlags != Integer.MAX_VALUE) {
                                    drawSoftKeys = false;
                                }
                            }
                        } else {
                            this.filePicker.paint(graphics);
                            contentBottom = screenHeight;
                        }
                    } else if (this.cameraCapture.state >= 1) {
                        this.cameraCapture.paint(graphics);
                        contentBottom = screenHeight;
                    }
                } else {
                    // Bit 1 asks for a deck redraw. A request of exactly 1 is finished after the
                    // deck is drawn, with no overlays or soft keys.
                    if ((redrawFlags & 1) > 0) {
                        this.chatStore.paint(graphics);
                        if (redrawFlags == 1) {
                            redrawFlags = 0;
                            return;
                        }

                        // Loading cancels the deck animation, so no overlay frame is drawn while a
                        // page loads.
                        if (this.chatStore.overlayClosing && this.chatStore.overlayVisible) {
                            this.chatStore.overlayVisible = false;
                        }

                        // While animating, only the bottom bar and deck overlay are drawn, and
                        // paint returns early.
                        if (this.chatStore.overlayVisible) {
                            Strings.drawPanel(graphics, 0, tabBarHeight, 2, screenWidth, screenHeight - tabBarHeight, false, false);
                            Strings.fillBackground(graphics, 0, tabBarHeight, screenWidth, screenHeight - tabBarHeight);
                            this.chatStore.paintOverlay(graphics);
                            this.clearCommands();
                            return;
                        }
                    }

                    // Page content is redrawn for bits 2, 64 or 128. The page type picks the
                    // renderer: 1 board, 2 chat panel, 8 buddy list, 7 content plus deck, anything
                    // else the page's own renderer.
                    if ((redrawFlags & 2) > 0 || (redrawFlags & 64) > 0 || (redrawFlags & 128) > 0) {
                        int pageType = this.chatStore.getType(this.chatStore.currentIndex);
                        if (pageType != 1) {
                            if (pageType != 2) {
                                if (pageType != 8) {
                                    if (pageType == 7) {
                                        currentPage.browserView.paint(graphics);
                                        // The clip is reset after the content draw so the deck
                                        // draws across the whole canvas.
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                        this.chatStore.paint(graphics);
                                        if (redrawFlags == 128) {
                                            drawSoftKeys = false;
                                        }
                                        contentBottom = screenHeight;
                                    } else {
                                        this.chatStore.getChat(this.chatStore.currentIndex).paintFull(graphics);
                                        contentBottom = screenHeight;
                                        if (redrawFlags != Integer.MAX_VALUE) {
                                            drawSoftKeys = false;
                                        }
                                    }
                                } else {
                                    // A refresh is started only when the list is empty and request
                                    // 713 is not already pending. Without the pending check, every
                                    // repaint would send another request.
                                    if (this.roomDirectory.getItemCount() == 0 && !this.chatSession.hasPending((short) 713)) {
                                        this.chatSession.requestRoomDirectory();
                                    }

                                    this.roomDirectory.paintList(graphics);
                                    contentBottom = screenHeight;
                                }
                            } else {
                                this.alertManager.paint(graphics);
                                contentBottom = screenHeight;
                                if (redrawFlags != Integer.MAX_VALUE) {
                                    drawSoftKeys = false;
                                }
                            }
                        } else {
                            // Bit 64 without a full repaint draws the board in partial mode. The
                            // returned bottom edge sizes the gallery below.
                            if (redrawFlags != Integer.MAX_VALUE && (redrawFlags & 64) > 0) {
                                contentBottom = this.contactList.paintEntries(graphics, true);
                            } else {
                                contentBottom = this.contactList.paintEntries(graphics, false);
                            }

                            if (redrawFlags != Integer.MAX_VALUE) {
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
            if (this.loginStrip != null) {
                offsetY = this.loginStrip.height + 2;
            } else {
                offsetY = 2;
            }

            // break overlays skips the remaining overlays but still draws the gallery and soft
            // keys. A return skips both and clears redrawFlags first. Contacts takes precedence over
            // modalStack, which takes precedence over menuStack.
            overlays: {
                if (this.waitDialog != null) {
                    synchronized (this.waitDialog) {
                        // Contacts gets a full draw on a full repaint or when bit 16 is clear.
                        // With bit 16, only the overlay is updated, and paint stops there.
                        if (redrawFlags == Integer.MAX_VALUE || (redrawFlags & 16) <= 0) {
                            this.waitDialog.paintDialog(graphics, true);
                            break overlays;
                        }
                        this.waitDialog.paintDialog(graphics, false);
                        redrawFlags = 0;
                    }
                    return;
                }

                if (!this.modalStack.isEmpty()) {
                    synchronized (this.modalStack) {
                        if (redrawFlags == Integer.MAX_VALUE) {
                            // On a full repaint the clip is reset and the background filled before
                            // the popup, so no stale pixels show around it.
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            Strings.fillBackground(graphics, 0, 0, screenWidth, screenHeight);
                        }

                        ((MenuItem) this.modalStack.lastElement()).paintAsPopup(graphics, 0);
                        if (redrawFlags == Integer.MAX_VALUE || (redrawFlags & 8) <= 0) {
                            break overlays;
                        }
                        redrawFlags = 0;
                    }
                    return;
                }

                if (!this.menuStack.isEmpty()) {
                    synchronized (this.menuStack) {
                        // Only the topmost popup is redrawn unless everything is repainted
                        int index = 0;
                        while (index < this.menuStack.size()) {
                            // Lower popups are repainted only on a full repaint. Otherwise just
                            // the topmost popup, the last element, is drawn.
                            if (index == this.menuStack.size() - 1) {
                                if (redrawFlags == Integer.MAX_VALUE) {
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                    Strings.fillBackground(graphics, 0, 0, screenWidth, screenHeight);
                                }

                                ((MenuItem) this.menuStack.elementAt(index)).paintAsMenu(graphics, offsetX, offsetY);
                            } else if (redrawFlags == Integer.MAX_VALUE) {
                                ((MenuItem) this.menuStack.elementAt(index)).paintAsMenu(graphics, offsetX, offsetY);
                            }
                            index++;
                            offsetX += 10;
                        }

                        // A popup-only update (bit 4) leaves the soft keys as they are.
                        if (redrawFlags != Integer.MAX_VALUE && (redrawFlags & 4) > 0) {
                            drawSoftKeys = false;
                        }
                    }
                }
            }

            if (this.loginStrip != null) {
                synchronized (this.loginStrip) {
                    // The flag is true when the gallery height is below screenHeight -
                    // tabBarHeight - 2 - contentBottom. With screenHeight 320, tabBarHeight 290
                    // and contentBottom 0 the limit is 28. When contentBottom is screenHeight the
                    // limit is negative and the flag is false.
                    this.loginStrip.paintDialog(graphics, this.loginStrip.height < screenHeight - tabBarHeight - 2 - contentBottom);
                    if (redrawFlags == 16) {
                        drawSoftKeys = false;
                    }
                }
            }

            if (drawSoftKeys) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // A request of exactly 32 keeps the current soft keys. Otherwise they are chosen
                // with this precedence: contacts, then the top form, then the top menu, then the
                // current screen.
                if (redrawFlags != 32) {
                    MenuItem topMenu = this.getTopScreen();
                    MenuItem topForm = this.getTopModal();
                    if (this.waitDialog == null) {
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
                                        // fireCommand always mirrors the first soft key
                                        // wherever it is assigned. Branches that do not assign it
                                        // keep the previous value. Items of type 5 or 10 get
                                        // okCommand. Screen 9 with the item text from entry
                                        // 197 offers only cancel.
                                        if (this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) != 5 && this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) != 10) {
                                            if (currentScreen == 9 && this.currentForm.getLabel(this.currentForm.getSelectedIndex()).compareTo(Strings.get(197)) == 0) {
                                                setSoftKeys(cancelCommand, null);
                                                break;
                                            }

                                            // && binds tighter than ||. Item type 12 on screens
                                            // 57, 52, 30 and 1 gets back/cancel, and every other
                                            // case takes the confirm branch. Screen 15 adds help,
                                            // and screen 41 has no second key.
                                            if (currentScreen != 57 && currentScreen != 52 && currentScreen != 30 && currentScreen != 1 || this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) != 12) {
                                                if (currentScreen != 15) {
                                                    if (currentScreen != 41) {
                                                        setSoftKeys(editFieldCommand, cancelCommand);
                                                    } else {
                                                        setSoftKeys(editFieldCommand, null);
                                                    }
                                                } else {
                                                    setSoftKeys(editFieldCommand, logoutCommand);
                                                }
                                                fireCommand = editFieldCommand;
                                                break;
                                            }

                                            setSoftKeys(chooseCommand, cancelCommand);
                                            fireCommand = chooseCommand;
                                            break;
                                        }

                                        if (currentScreen != 15) {
                                            if (currentScreen == 41) {
                                                setSoftKeys(okCommand, null);
                                            } else {
                                                setSoftKeys(okCommand, cancelCommand);
                                            }
                                        } else {
                                            setSoftKeys(okCommand, logoutCommand);
                                        }
                                        fireCommand = okCommand;
                                        break;
                                    case 6:
                                        switch (this.chatStore.getType(this.chatStore.currentIndex)) {
                                            case 4:
                                            case 5:
                                                if (ChatSession.online) {
                                                    // In extended mode an unfocused page of type 4 has
                                                    // no first key, and an unfocused page of type 5 gets
                                                    // joinRoomCommand.
                                                    if (!this.chatStore.getChat(this.chatStore.currentIndex).pending) {
                                                        if (this.chatStore.getType(this.chatStore.currentIndex) != 4) {
                                                            setSoftKeys(joinRoomCommand, backCommand);
                                                            fireCommand = joinRoomCommand;
                                                            break;
                                                        }
                                                        setSoftKeys(null, backCommand);
                                                        fireCommand = backCommand;
                                                        break;
                                                    }
                                                    setSoftKeys(optionsCommand, writeCommand);
                                                    fireCommand = writeCommand;
                                                    break;
                                                }
                                                setSoftKeys(optionsCommand, null);
                                                fireCommand = optionsCommand;
                                                break;
                                            default:
                                                if (ChatSession.online) {
                                                    setSoftKeys(optionsCommand, writeCommand);
                                                    fireCommand = writeCommand;
                                                    break;
                                                }
                                                setSoftKeys(optionsCommand, null);
                                                fireCommand = optionsCommand;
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
                                        if (this.cameraCapture.state == 2) {
                                            setSoftKeys(okCommand, backCommand);
                                            fireCommand = okCommand;
                                            break;
                                        }
                                        setSoftKeys(backCommand, null);
                                        break;
                                    case 47:
                                        if (this.filePicker.state != 0) {
                                            if (this.filePicker.data != null) {
                                                setSoftKeys(okCommand, cancelCommand);
                                                fireCommand = okCommand;
                                                break;
                                            }
                                            setSoftKeys(cancelCommand, null);
                                            fireCommand = cancelCommand;
                                            break;
                                        }
                                        setSoftKeys(okCommand, backCommand);
                                        fireCommand = okCommand;
                                        break;
                                    case 48:
                                        // Screen 48 reads the current deck page, so it needs
                                        // chatStore set. A collapsed page offers openLinkCommand only
                                        // when it has more than one page.
                                        if (!currentPage.browserView.selecting) {
                                            if (currentPage.browserView.pages.size() > 1) {
                                                setSoftKeys(optionsCommand, openLinkCommand);
                                            } else {
                                                setSoftKeys(optionsCommand, null);
                                            }
                                            fireCommand = optionsCommand;
                                            break;
                                        }
                                        setSoftKeys(chooseCommand, cancelCommand);
                                        fireCommand = chooseCommand;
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
                            } else {
                                setSoftKeys(chooseCommand, cancelCommand);
                                fireCommand = chooseCommand;
                            }
                        } else {
                            switch (topForm.dialogType) {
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
                        }
                    } else if (this.waitDialog.style != 4) {
                        setSoftKeys(cancelCommand, null);
                        fireCommand = cancelCommand;
                    }
                }
            }

            // Clearing the state makes the next paint a no-op until a new repaint request sets
            // bits.
            redrawFlags = 0;
        }
    }

    /**
     * Does nothing unless ChatSession.online is set; that flag is cleared below, so a second call
     * returns at once.
     */
    public final synchronized void resetSession(boolean needShowDialog2) {
        if (ChatSession.online) {
            // notifyDestroyed does not return early here; the rest of the teardown still runs.
            if (this.chatSession.exitRequested) {
                midlet.notifyDestroyed();
            }
            closeProgressDialog();
            clearScreenStack();
            this.chatStore.show(this.chatStore.currentIndex);
            this.sessionEnded = true;
            ChatSession.online = false;
            im2SignedIn = false;
            im4SignedIn = false;
            im6SignedIn = false;
            im3SignedIn = false;
            im7SignedIn = false;
            // ownPresence is copied into loginPresence before being overwritten with 99, so these two
            // lines must stay in this order.
            loginPresence = ownPresence;
            ownPresence = 99;
            chatSession.pendingPackets.removeAllElements();
            chatSession.pendingReplies.removeAllElements();
            chatSession.resetState();
            // currentScreen is set after chatSession.reset() so this value is the one left in place.
            chatSession.sequenceNumber = 1;
            chatSession.sessionId = null;
            this.contactList.reset();
            ChatStore pageStack = this.chatStore;
            String offlineStr = Strings.get(102);
            // The tab list is locked while it is walked by index so the size cannot change during
            // the loop.
            synchronized (pageStack.tabs) {
                for (int j = 0; j < pageStack.tabs.size(); j++) {
                    // Tabs of type 3 and 6 only get the offline notice; types 4 and 5 also have
                    // their chat flag cleared.
                    switch (((MenuItem) pageStack.tabs.elementAt(j)).tabType) {
                        case 6:
                        case 3:
                            ((MenuItem) pageStack.tabs.elementAt(j)).chatView.addMessage(2, null, offlineStr, null, (short) 6, -1, 16711680, null);
                            break;

                        case 4:
                        case 5:
                            ((MenuItem) pageStack.tabs.elementAt(j)).chatView.addMessage(2, null, offlineStr, null, (short) 6, -1, 16711680, null);
                            ((MenuItem) pageStack.tabs.elementAt(j)).chatView.pending = false;
                            break;
                    }
                }
            }
            this.roomDirectory.pending = true;
            ChatStore pageStack2 = this.chatStore;
            synchronized (pageStack2.tabs) {
                for (int i2 = 0; i2 < pageStack2.tabs.size(); i2++) {
                    // Tabs of type 7 have their browser cancelled.
                    if (((MenuItem) pageStack2.tabs.elementAt(i2)).tabType == 7) {
                        ((MenuItem) pageStack2.tabs.elementAt(i2)).browserView.reset();
                    }
                }
            }
            // The reconnect dialog and timer start only when asked for; each call makes a new
            // Timer that fires once after reconnectDelay.
            if (needShowDialog2) {
                this.loginStrip = new AlertBox(this, 5, Strings.get(265));
                this.loginStrip.show();
                chatSession.reconnecting = true;
                chatSession.reconnectTimer = new Timer();
                chatSession.reconnectTimer.schedule(new SessionTask(chatSession), chatSession.reconnectDelay);
            }
            chatSession.closeConnection();
            this.display.setCurrent(this);
            requestRepaint(Integer.MAX_VALUE);
        }
    }

    /**
     * 处理列表中当前选中的一项
     */
    private void handleRoomListSelection() {
        MenuItem drawerLeft = this.roomDirectory.getItem(this.roomDirectory.getSelectedIndex());
        // Kinds other than 1, 2, 3 and 4 are ignored.
        switch (drawerLeft.kind) {
            case 3:     // 会话
                // While the list is flagged and the chatSession is online, the view is reset
                // instead of acting on the item.
                if (this.roomDirectory.pending && ChatSession.online) {
                    refreshRoomLists();
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                } else {
                    // An item with a URL opens that page instead of acknowledging the chat.
                    if (drawerLeft.url != null) {
                        openUrl(drawerLeft.url, null, true, true, null);
                        return;
                    }

                    // 去除通知标签
                    synchronized (this.roomDirectory) {
                        MenuItem tmpMenu = this.roomDirectory.findGroup(drawerLeft.id);
                        if (tmpMenu.pending) {
                            this.roomDirectory.toggleGroup(tmpMenu.id);
                        }
                        drawerLeft.highlighted = false;
                        drawerLeft.label = Strings.get(238);
                        // Kind 3 items acknowledge with 0, kind 1 items with 1.
                        chatSession.sendAcknowledge(drawerLeft.id, (byte) 0);
                        requestRepaint(2);
                        return;
                    }
                }

            case 4:
                openUrl(drawerLeft.url, null, true, true, null);
                return;

            case 1:
                if (this.roomDirectory.pending && ChatSession.online) {
                    refreshRoomLists();
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                } else {
                    MenuItem tmpMenu2 = this.roomDirectory.getItem(this.roomDirectory.getSelectedIndex());
                    MenuItem drawerLeft2 = this.roomDirectory;
                    // Selecting a kind 1 item toggles its expansion before any notification is
                    // handled.
                    boolean z = !tmpMenu2.expanded;
                    drawerLeft2.setExpanded(z, tmpMenu2);  // 展开，关闭目录树
                    rememberExpandedGroups();
                    if (drawerLeft.isNew) {
                        drawerLeft.isNew = false;
                        MenuItem tmpMenu3 = this.roomDirectory.findItem(drawerLeft.id);
                        // Makes sure a kind 3 chat entry exists for this name, creating one or
                        // resetting the existing one, before acknowledging.
                        if (tmpMenu3 == null) {
                            MenuItem tmpMenu4 = new MenuItem(Strings.get(238), 3, drawerLeft.id, 44, null, null);
                            tmpMenu4.highlighted = false;
                            this.roomDirectory.addItem(tmpMenu4, false);
                        } else {
                            tmpMenu3.highlighted = false;
                            tmpMenu3.label = Strings.get(238);
                        }
                        chatSession.sendAcknowledge(drawerLeft.id, (byte) 1);
                        requestRepaint(2);
                        return;
                    }
                    requestRepaint(2);
                    return;
                }

            case 2:
                joinRoom(drawerLeft.label, false);
                return;
        }
    }

    /**
     * 处理 mig33: 开头的命令链接，其它链接作为页面打开
     */
    private void handleCommandUrl(String link, PageView context2) {

        // Popups are cleared for every link, including ones that are later ignored.
        clearScreenStack();
        if (link.startsWith("mig33:")) {
            String lastTitle2 = link.substring("mig33:".length());
            // The command is the text between "mig33:" and the first "(", and the argument runs
            // from there to the last character minus one, so "mig33:sms(123)" gives command "sms"
            // and argument "123". A link without "(" makes substring throw
            // StringIndexOutOfBoundsException.
            String command = lastTitle2.substring(0, lastTitle2.indexOf("("));
            String arg = lastTitle2.substring(lastTitle2.indexOf("(") + 1, lastTitle2.length() - 1);
            if (command.equals("sendScrapbookPhoto")) {
                synchronized (this.chatStore) {
                    int chatTab = this.chatStore.find(this.photoChatType, this.photoRecipient);
                    if (chatTab != -1) {
                        MenuItem conversation = this.chatStore.getChat(chatTab);
                        conversation.addMessage(0, userPrefs.getString((short) 1), Strings.get(282), null, (short) 1, -1, -1, null);
                        // A chat id of -1 with no group name sends directly, a group name sends to
                        // the group, and a known chat id sends directly with that id.
                        if (conversation.getContactId() == -1) {
                            if (conversation.chatId == null) {
                                if (conversation.getContactId() == -1 && conversation.chatId == null) {
                                    chatSession.sendMessage((short) conversation.getImType(), conversation.getContactName(),
                                      conversation.getContactId(), arg, null, (short) 5, -1);
                                }
                            } else {
                                chatSession.sendChatMessage((short) conversation.getImType(), conversation.chatId, arg,
                                  conversation.getChatType(), null, (short) 5, -1);
                            }
                        } else {
                            chatSession.sendMessage((short) conversation.getImType(), conversation.getContactName(),
                              conversation.getContactId(), arg, null, (short) 5, -1);
                        }
                        if (this.chatStore.getType(this.chatStore.currentIndex) == 7) {
                            this.chatStore.close(this.chatStore.currentIndex);
                        }
                        // The tab is looked up again because closing the browser tab above can
                        // change tab indices.
                        int returnTab = this.chatStore.find(this.photoChatType, this.photoRecipient);
                        if (returnTab != -1) {
                            this.chatStore.show(returnTab);
                        }
                        // Clearing the remembered target means a repeated sendScrapbookPhoto finds
                        // no tab and sends nothing.
                        this.photoRecipient = null;
                        this.photoChatType = -1;
                    }
                }
                return;
            } else if (command.equals("uploadPhotoToScrapbook")) {
                menuStack.addElement(buildPhotoSourceMenu(26));
                requestRepaint(Integer.MAX_VALUE);
                return;
            } else if (command.equals("invokeNativeBrowser")) {
                openUrl(arg);
                return;
            } else if (command.startsWith("setDisplayPicture")) {
                menuStack.addElement(buildPhotoSourceMenu(55));
                requestRepaint(Integer.MAX_VALUE);
                return;
            } else if (command.equals("inviteFriend")) {
                showAddContactForm(arg);
                return;
            } else if (command.equals("privateChat")) {
                openPrivateChat(arg, (byte) 1);
                return;
            } else if (command.equals("call")) {
                showCallForm(null, arg);
                return;
            } else if (command.equals("sms")) {
                composeSms(arg);
                return;
            } else if (command.equals("updateStatus")) {
                showStatusMessageInput();
                return;
            } else if (command.equals("joinChatroom")) {
                joinRoom(arg, false);
                return;
            } else if (command.equals("closeTab")) {
                // A non-numeric argument makes parseInt throw NumberFormatException.
                int tabID = Integer.parseInt(arg);
                // The current tab is closed before the target is looked up, whatever the ID.
                this.chatStore.close(this.chatStore.currentIndex);
                int tabIndex = -1;
                // IDs 0, 1 and 2 map to tab types 1, 2 and 8; any other ID closes the tab and
                // selects nothing.
                switch (tabID) {
                    case 0:
                        tabIndex = this.chatStore.indexOf(1);
                        break;
                    case 1:
                        tabIndex = this.chatStore.indexOf(2);
                        break;
                    case 2:
                        tabIndex = this.chatStore.indexOf(8);
                        break;
                }
                if (tabIndex != -1) {
                    this.chatStore.show(tabIndex);
                }
                requestRepaint(Integer.MAX_VALUE);
                return;
            } else if (!command.equals("focusTab")) {
                if (command.equals("close")) {
                    synchronized (this.chatStore.tabs) {
                        if (this.chatStore.getType(this.chatStore.currentIndex) == 7) {
                            this.chatStore.close(this.chatStore.currentIndex);
                        }
                    }
                    return;
                } else if (command.equals("newBrowser")) {
                    openUrl(arg, null, true, true, null);
                    return;
                } else if (command.equals("imMenu")) {
                    this.menuStack.addElement(buildImAccountsMenu());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                return;
            } else {
                int tabID2 = Integer.parseInt(arg);
                int tabIndex2 = -1;
                switch (tabID2) {
                    case 0:
                        tabIndex2 = this.chatStore.indexOf(1);
                        break;
                    case 1:
                        tabIndex2 = this.chatStore.indexOf(2);
                        break;
                    case 2:
                        tabIndex2 = this.chatStore.indexOf(8);
                        break;
                }
                if (tabIndex2 != -1) {
                    this.chatStore.show(tabIndex2);
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // When no tab of the wanted type exists, ID 1 moves to the next tab, ID 2 opens a
                // type 8 tab and stores setting 19 as 1, and ID 0 does nothing.
                switch (tabID2) {
                    case 1:
                        openAlertsTab();
                        break;
                    case 2:
                        int tabIndex3 = this.chatStore.indexOf(8);
                        if (tabIndex3 == -1) {
                            this.chatStore.open(8, null, null, true);
                            if (this.roomDirectory.pending && ChatSession.online) {
                                refreshRoomLists();
                            }
                            saveSetting(19, 1);
                        } else {
                            this.chatStore.show(tabIndex3);
                        }
                        clearScreenStack();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                }
                return;
            }
        }
        // Links without the "mig33:" prefix are opened as pages after the language code is
        // applied.
        openUrl(Strings.buildUrl(link, savedTimeText), null, true, true, context2);
    }

    /**
     * Canvas that also serves as command listener for itself and for the forms and text boxes it
     * shows. Much of its state is static, and almost every action reads currentScreen and inputMode
     * together.
     */

    /**
     * Single handler for every command on this canvas and on the forms and text boxes it shows.
     * Commands are matched by identity against the Command fields. Most paths finish with
     * requestRepaint(Integer.MAX_VALUE); the paths that return earlier leave the refresh delay as
     * it was.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // When previewCommandAction returns true, the command is taken as handled and nothing
        // below runs.
        if (!MultiME.previewCommandAction(this, command, displayable)) {
            if (command != closeNoticeCommand) {
                if (command != acceptCommand) {
                    if (command != declineCommand) {
                        if (command != emoticonsCommand) {
                            if (command != styleCommand) {
                                if (command != insertNameCommand) {
                                    if (command == insertSmileyCommand) {
                                        // Inserts emoticonPalette's selected text followed by a space.
                                        // When messageBox passes hasText, the selection goes
                                        // right after the current contents with no space before
                                        // it, so "hi " and ":)" give "hi :) ". Otherwise the
                                        // selection replaces the contents. A blank selection
                                        // returns without changing anything.
                                        String text = messageBox.getString();
                                        String newText;
                                        if (hasText(messageBox)) {
                                            if (emoticonPalette.getSelectedText() == null || emoticonPalette.getSelectedText().trim().length() == 0) {
                                                return;
                                            }
                                            newText = text.concat(new StringBuffer().append(emoticonPalette.getSelectedText()).append(" ")
                                                    .toString());
                                        } else {
                                            newText = new StringBuffer().append(emoticonPalette.getSelectedText()).append(" ").toString();
                                            if (newText.trim().length() == 0) {
                                                return;
                                            }
                                        }
                                        // The current page is shown again before messageBox becomes
                                        // current.
                                        chatStore.show(chatStore.currentIndex);
                                        requestRepaint(Integer.MAX_VALUE);
                                        messageBox.setString(newText);
                                        display.setCurrent(messageBox);
                                        return;
                                    }
                                    if (command == yesCommand) {
                                        // yesCommand depends on inputMode. 51 acknowledges the
                                        // head notice with 1, 62 quits, and 108 opens the help
                                        // page. Any other state fetches the top screen's string 5
                                        // and navigates back.
                                        if (inputMode != 51) {
                                            if (inputMode != 62) {
                                                // Screen 48 with inputMode 32 is the state that
                                                // result code "4" leaves behind; done opens
                                                // strings[1] inside the app.
                                                if (currentScreen == 48 && inputMode == 32) {
                                                    openUrl(dialogAction[1]);
                                                    return;
                                                }
                                                if (inputMode != 108) {
                                                    openUrl(getTopPrompt().getString((short) 5), null, true, true, null);
                                                    popModal();
                                                    popPrompt();
                                                    return;
                                                }
                                                openUrl("http://www.chatservice.example/sites/index.php?c=help&v=wap&a=apn");
                                                popModal();
                                                clearScreenStack();
                                                return;
                                            }
                                            midlet.quit();
                                            return;
                                        }
                                        // pendingInvitations is consumed from index 0. Each path that
                                        // acknowledges the head entry removes it afterwards, so
                                        // the next notice moves to index 0. These inputMode 51
                                        // paths call elementAt(0) without a size check, so
                                        // inputMode 51 must only be set while pendingInvitations holds
                                        // an entry.
                                        this.chatSession.respondToInvite((byte) 1, ((unnamed.MenuItem) pendingInvitations.elementAt(0)).id);
                                        pendingInvitations.removeElementAt(0);
                                        popModal();
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (command == noCommand) {
                                        if (inputMode != 51) {
                                            // noCommand in the same state hands dialogAction[1]
                                            // to platformRequest. An exception shows its message
                                            // in an error dialog instead of propagating.
                                            if (currentScreen == 48 && inputMode == 32) {
                                                try {
                                                    midlet.platformRequest(dialogAction[1]);
                                                } catch (Exception ex) {
                                                    showModalMessage(new StringBuffer().append(Strings.get(317)).append(ex.getMessage())
                                                            .toString(), inputMode, Strings.get(120), currentScreen, 2, -1);
                                                }
                                            } else if (inputMode != 108) {
                                                // Under inputMode 108 noCommand only pops the
                                                // form; other states also navigate back.
                                                popPrompt();
                                            }
                                            popModal();
                                            requestRepaint(Integer.MAX_VALUE);
                                            return;
                                        }
                                        // New acknowledges the head notice with 0, where done uses
                                        // 1.
                                        this.chatSession.respondToInvite((byte) 0, ((unnamed.MenuItem) pendingInvitations.elementAt(0)).id);
                                        pendingInvitations.removeElementAt(0);
                                        popModal();
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    // The canvas becomes current before the capture starts in mode
                                    // 1.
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
                                    if (command == joinRoomCommand) {
                                        // The chat item opens only when the current page is of
                                        // type 5.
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
                                    if (command == backCommand) {
                                        switch (currentScreen) {
                                            // On screen 6, back closes the current page.
                                            case 6:
                                                chatStore.close(chatStore.currentIndex);
                                                break;
                                            case 7:
                                                currentScreen = 6;
                                                display.setCurrent(messageBox);
                                                requestRepaint(Integer.MAX_VALUE);
                                                break;
                                            // Screen 18 returns to the screen stored in
                                            // currentForm.
                                            case 18:
                                                currentScreen = this.currentForm.returnScreen;
                                                break;
                                            case 36:
                                                currentScreen = 30;
                                                break;
                                            // Both capture screens end on screen 6. The camera is
                                            // stopped after the canvas is current again and before
                                            // its reference is cleared; the account model is
                                            // simply dropped.
                                            case 45:
                                            case 47:
                                                if (currentScreen != 47) {
                                                    if (currentScreen == 45) {
                                                        display.setCurrent(this);
                                                        cameraCapture.stop();
                                                        cameraCapture = null;
                                                    }
                                                } else {
                                                    filePicker = null;
                                                }
                                                currentScreen = 6;
                                                chatStore.show(chatStore.currentIndex);
                                                break;
                                            case 59:
                                                currentScreen = 6;
                                                display.setCurrent(messageBox);
                                                break;
                                            default:
                                                break;
                                        }
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (command == optionsCommand) {
                                        // While connecting but not yet logged in, only the status
                                        // menu is offered, whatever the screen.
                                        if (!ChatSession.online && this.chatSession.busy) {
                                            menuStack.addElement(buildOfflineMenu());
                                        } else if (currentScreen != 6) {
                                            if (currentScreen != 10) {
                                                if (currentScreen == 48) {
                                                    // The screen-48 menu starts with one item for the
                                                    // page's content type: 278 for types 2 and 6, 106
                                                    // for 3, 4 and 8, and 73 for 7. The context's own
                                                    // entries come next, then items 244, 373 and 76.
                                                    unnamed.MenuItem pageMenu = new unnamed.MenuItem(38, Strings.get(191), false);
                                                    unnamed.PageView context = chatStore.getDialog(chatStore.currentIndex);
                                                    switch (context.getFocusedKind()) {
                                                        case 2:
                                                        case 6:
                                                            pageMenu.addItem(-1, Strings.get(278), (byte) 1, null, -1, false, null, true);
                                                            break;
                                                        case 3:
                                                        case 4:
                                                        case 8:
                                                            pageMenu.addItem(-1, Strings.get(106), (byte) 1, null, -1, false, null, true);
                                                            break;
                                                        case 7:
                                                            pageMenu.addItem(-1, Strings.get(73), (byte) 1, null, -1, false, null, true);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    unnamed.MenuItem contextMenu = context.getMenu();
                                                    if (contextMenu != null) {
                                                        for (int index = 0; index < contextMenu.getItemCount(); index++) {
                                                            unnamed.MenuItem entry = (unnamed.MenuItem) contextMenu.items.elementAt(index);
                                                            pageMenu.addLink(entry.target, entry.valueText, entry.checked);
                                                        }
                                                        // The page menu takes the context menu's title when
                                                        // there is one.
                                                        pageMenu.setTitle(contextMenu.getTitle());
                                                    }
                                                    pageMenu.addItem(-1, Strings.get(244), (byte) 1, null, -1, false, null);
                                                    pageMenu.addItem(-1, Strings.get(373), (byte) 1, null, -1, true, null);
                                                    pageMenu.addItem(-1, Strings.get(76), (byte) 1, null, -1, false, null);
                                                    pageMenu.finish();
                                                    menuStack.addElement(pageMenu);
                                                } else if (currentScreen == 50) {
                                                    // A negative alertManager selection means nothing is
                                                    // selected, and the menu is built for that case.
                                                    if (alertManager.selected < 0) {
                                                        menuStack.addElement(buildAlertsOptionsMenu(false));
                                                    } else {
                                                        menuStack.addElement(buildAlertsOptionsMenu(true));
                                                    }
                                                } else if (currentScreen == 55) {
                                                    menuStack.addElement(buildRoomOptionsMenu());
                                                }
                                            } else {
                                                // On screen 10 the menu depends on the selected
                                                // entry's kind. Kinds without a case push nothing.
                                                unnamed.ContactEntry contact = contactList.getContact(contactList.getSelectedIndex());
                                                switch (contact.type) {
                                                    case 0:
                                                        menuStack.addElement(buildGroupMenu(contact));
                                                        break;
                                                    case 1:
                                                        menuStack.addElement(buildContactOptionsMenu(contact, false, false));
                                                        break;
                                                    case 6:
                                                        menuStack.addElement(buildMailMenu());
                                                        break;
                                                    case 7:
                                                        menuStack.addElement(buildLinkMenu());
                                                        break;
                                                    case 8:
                                                        menuStack.addElement(buildMyStatusMenu());
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        } else {
                                            menuStack.addElement(buildChatOptionsMenu());
                                        }
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (command == cancelCommand) {
                                        unnamed.MenuItem topMenu = getTopScreen();
                                        unnamed.MenuItem topForm = getTopModal();
                                        // Cancel closes the innermost layer first: an active
                                        // dialog, then a current text box, then the top form, then
                                        // the top menu. Only when none of these is present does it
                                        // act on the screen itself.
                                        if (waitDialog == null) {
                                            if (display.getCurrent() != inputBox && display.getCurrent() != messageBox) {
                                                if (topForm == null) {
                                                    if (topMenu == null) {
                                                        // An open choice field (type 12, checked) is
                                                        // collapsed before any screen-level cancel takes
                                                        // effect.
                                                        if (this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) == 12
                                                                && this.currentForm.isChecked(this.currentForm.getSelectedIndex())) {
                                                            this.currentForm.setChecked(this.currentForm.getSelectedIndex(), false);
                                                            this.currentForm.cancelChoice(this.currentForm.getSelectedIndex());
                                                            requestRepaint(Integer.MAX_VALUE);
                                                            return;
                                                        }
                                                        if (currentScreen != 14 && currentScreen != 30) {
                                                            switch (currentScreen) {
                                                                case 1:
                                                                case 57:
                                                                    chatStore.show(chatStore.currentIndex);
                                                                    break;
                                                                case 13:
                                                                    // Screen 13 returns to 54 when record "25" exists
                                                                    // and to 49 when it does not.
                                                                    if (readStoreString("25") == null) {
                                                                        currentScreen = 49;
                                                                        break;
                                                                    }
                                                                    currentScreen = 54;
                                                                    break;
                                                                case 40:
                                                                    currentScreen = 41;
                                                                    break;
                                                                case 43:
                                                                    currentScreen = 49;
                                                                    break;
                                                                case 47:
                                                                    filePicker.state = 0;
                                                                    filePicker.data = null;
                                                                    filePicker.status = Strings.get(238);
                                                                    break;
                                                                case 48:
                                                                    chatStore.getDialog(chatStore.currentIndex).selecting = false;
                                                                    break;
                                                                case 52:
                                                                    currentScreen = 10;
                                                                    break;
                                                                case 54:
                                                                    currentScreen = 15;
                                                                    break;
                                                                default:
                                                                    chatStore.show(chatStore.currentIndex);
                                                                    break;
                                                            }
                                                        } else {
                                                            currentScreen = 15;
                                                            popModal();
                                                            requestRepaint(Integer.MAX_VALUE);
                                                        }
                                                    } else {
                                                        // A type-24 menu restores imLoginStep to 2, and a
                                                        // type-28 menu over a page of type 7 returns to
                                                        // screen 48 before the menu is popped.
                                                        switch (topMenu.type) {
                                                            case 24:
                                                                imLoginStep = 2;
                                                                break;
                                                            case 28:
                                                                if (chatStore.getType(chatStore.currentIndex) == 7) {
                                                                    currentScreen = 48;
                                                                }
                                                                break;
                                                            case 45:
                                                                // inputMode 44 marks a pending name insert.
                                                                // Clearing it here means a later pick from the
                                                                // participant menu runs the action path instead of
                                                                // inserting a name.
                                                                if (inputMode == 44) {
                                                                    inputMode = -1;
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        popScreen();
                                                        requestRepaint(Integer.MAX_VALUE);
                                                    }
                                                } else {
                                                    switch (topForm.style) {
                                                        case 40:
                                                            // Cancelling the form with styleId 40 ends capturing
                                                            // and sets probeSizeIndex to 9.
                                                            probeSizeIndex = 9;
                                                            probingCamera = false;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // Screen 17 pops two forms, the second by the common
                                                    // popModal below. Screen 47 drops filePicker and
                                                    // returns to screen 6.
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
                                                switch (inputMode) {
                                                    // Cancelling the number prompt of the two-step send
                                                    // goes back to the text prompt (length 160) with
                                                    // inputText restored, or empty when there is no
                                                    // draft.
                                                    case 2:
                                                        {
                                                            String title = Strings.get(301);
                                                            String initialText;
                                                            if (inputText != null) {
                                                                initialText = inputText;
                                                            } else {
                                                                initialText = "";
                                                            }
                                                            showInput(title, initialText, 160, TextField.ANY, 1);
                                                            return;
                                                        }
                                                    case 5:
                                                        // Cancelling the text prompt of the number-first
                                                        // flow reopens the number prompt under inputMode 4
                                                        // with phone constraint 3.
                                                        showInput(Strings.get(199), "", 320, TextField.PHONENUMBER, 4);
                                                        return;
                                                    case 6:
                                                        currentScreen = 17;
                                                        break;
                                                    case 13:
                                                        currentScreen = 41;
                                                        break;
                                                    case 15:
                                                        currentScreen = 40;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (currentScreen == 7 || currentScreen == 59) {
                                                    chatStore.show(chatStore.currentIndex);
                                                }
                                                display.setCurrent(this);
                                                requestRepaint(Integer.MAX_VALUE);
                                            }
                                        } else {
                                            closeProgressDialog();
                                            // After the dialog closes, the chatSession's pending
                                            // request is cancelled as well.
                                            this.chatSession.cancelAllRequests();
                                            requestRepaint(Integer.MAX_VALUE);
                                        }
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (command == chooseCommand) {
                                        // On dialog screens 57, 30, 52 and 1 this command opens or
                                        // closes the focused choice field. When the field is
                                        // already open, the highlighted option is confirmed first.
                                        // An option with no value and caption 90 then opens the
                                        // group-name prompt under inputMode 0, whose submit
                                        // calls createGroup.
                                        if (currentScreen == 57 || currentScreen == 30 || currentScreen == 52 || currentScreen == 1) {
                                            unnamed.MenuItem field = (unnamed.MenuItem) this.currentForm.fields.elementAt(this.currentForm.getSelectedIndex());
                                            if (this.currentForm.isChecked(this.currentForm.getSelectedIndex())) {
                                                unnamed.MenuItem option = (unnamed.MenuItem) field.items.elementAt(field.selection);
                                                this.currentForm.acceptChoice(this.currentForm.getSelectedIndex());
                                                if (option.valueText == null && option.caption.equals(Strings.get(90))) {
                                                    inputMode = 0;
                                                    showInput(Strings.get(138), "", 320, TextField.ANY, inputMode);
                                                }
                                            }
                                            unnamed.AlertBox dialog = this.currentForm;
                                            int focus = this.currentForm.getSelectedIndex();
                                            boolean expand;
                                            if (!this.currentForm.isChecked(this.currentForm.getSelectedIndex())) {
                                                expand = true;
                                            } else {
                                                expand = false;
                                            }
                                            // The toggle runs after any confirm, so an open field
                                            // closes and a closed one opens.
                                            dialog.setChecked(focus, expand);
                                            requestRepaint(Integer.MAX_VALUE);
                                            return;
                                        }
                                        if (currentScreen != 59) {
                                            unnamed.MenuItem menu = getTopScreen();
                                            unnamed.PageView context = chatStore.getDialog(chatStore.currentIndex);
                                            // An open context menu on the current page takes
                                            // priority; this press only closes it.
                                            if (context != null && context.selecting) {
                                                context.acceptSelection();
                                                context.selecting = false;
                                                requestRepaint(Integer.MAX_VALUE);
                                                return;
                                            }
                                            // With nothing in menuStack there is no menu to act
                                            // on, so this returns before menu is used.
                                            if (menuStack.isEmpty()) {
                                                requestRepaint(Integer.MAX_VALUE);
                                                return;
                                            }
                                            // Separator rows do nothing.
                                            if (!menu.isDisabled(menu.cursor)) {
                                                String label = menu.getLabel(menu.cursor);
                                                switch (menu.type) {
                                                    case 8:
                                                        if (inputMode == 33) {
                                                            showWaitDialog(Strings.get(238));
                                                            this.chatSession.moveContactToGroup(selectedContact.id, menu.getId(menu.cursor));
                                                        }
                                                        clearScreenStack();
                                                        break;
                                                    case 9:
                                                        // changePresence receives the new id and the old
                                                        // ownPresence, so ownPresence may only be
                                                        // updated after the call.
                                                        this.chatSession.setPresence(menu.getId(menu.cursor), ownPresence);
                                                        ownPresence = menu.getId(menu.cursor);
                                                        clearScreenStack();
                                                        requestRepaint(Integer.MAX_VALUE);
                                                        return;
                                                    case 10:
                                                        if (!label.equals(Strings.get(145))) {
                                                            if (menu.getUrl(menu.cursor) != null) {
                                                                handleCommandUrl(menu.getUrl(menu.cursor), (unnamed.PageView) null);
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            break;
                                                        }
                                                        showWaitDialog(Strings.get(264));
                                                        this.chatSession.requestInfo(1);
                                                        return;
                                                    case 25:
                                                        // MenuItem type 25 lists chat targets, and the item id
                                                        // is the target passed to openPrivateChat.
                                                        chatStore.openChat(selectedContact, menu.getId(menu.cursor), 1);
                                                        clearScreenStack();
                                                        requestRepaint(Integer.MAX_VALUE);
                                                        return;
                                                    case 27:
                                                        // MenuItem type 27 lists IM accounts, and host keeps the
                                                        // item id for later commands. Ids 85, 86, 87, 88 and
                                                        // 89 lead to the setup pages for types 2, 4, 6, 3
                                                        // and 7. Label 108 and the credential confirmation
                                                        // under inputMode 30 use the same ids.
                                                        imAccountId = menu.getId(menu.cursor);
                                                        imLoginStep = 2;
                                                        // Label 294 sends action 206 with argument 1 for
                                                        // each configured type that is offline. Label 295
                                                        // sends action 302 for each configured type that is
                                                        // online. Both walk the types in the order 2, 4, 6,
                                                        // 3, 7.
                                                        if (!menu.getLabel(menu.cursor).equals(Strings.get(294))) {
                                                            if (menu.getLabel(menu.cursor).equals(Strings.get(295))) {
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
                                                            } else if (!menu.getLabel(menu.cursor).equals(Strings.get(14))) {
                                                                // For other labels, an unconfigured account opens
                                                                // its setup page and a configured one opens the IM
                                                                // menu. Label 14 opens the account list instead.
                                                                if (imAccountId != 85) {
                                                                    if (imAccountId != 86) {
                                                                        if (imAccountId != 87) {
                                                                            if (imAccountId != 88) {
                                                                                if (imAccountId == 89) {
                                                                                    if (!im7Configured) {
                                                                                        openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "7"),
                                                                                                null), null, true, true, null);
                                                                                    } else {
                                                                                        menuStack.addElement(buildImAccountOptionsMenu());
                                                                                    }
                                                                                }
                                                                            } else if (!im3Configured) {
                                                                                openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "3"),
                                                                                        null), null, true, true, null);
                                                                            } else {
                                                                                menuStack.addElement(buildImAccountOptionsMenu());
                                                                            }
                                                                        } else if (!im6Configured) {
                                                                            openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "6"),
                                                                                    null), null, true, true, null);
                                                                        } else {
                                                                            menuStack.addElement(buildImAccountOptionsMenu());
                                                                        }
                                                                    } else if (!im4Configured) {
                                                                        openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "4"),
                                                                                null), null, true, true, null);
                                                                    } else {
                                                                        menuStack.addElement(buildImAccountOptionsMenu());
                                                                    }
                                                                } else if (!im2Configured) {
                                                                    openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "2"), null),
                                                                            null, true, true, null);
                                                                } else {
                                                                    menuStack.addElement(buildImAccountOptionsMenu());
                                                                }
                                                            } else {
                                                                menuStack.addElement(buildAddImAccountMenu(false, Strings.get(14)));
                                                            }
                                                        } else {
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
                                                        }
                                                        requestRepaint(Integer.MAX_VALUE);
                                                        return;
                                                    case 28:
                                                        // MenuItem type 28 chooses the photo source. 130 opens
                                                        // the camera on screen 45 and 129 starts
                                                        // filePicker on screen 47. 131 opens a picker
                                                        // page: the display-picture one when inputMode is
                                                        // 55, the current-chat one otherwise. Other labels
                                                        // return without a refresh.
                                                        if (!menu.getLabel(menu.cursor).equals(Strings.get(130))) {
                                                            if (!menu.getLabel(menu.cursor).equals(Strings.get(129))) {
                                                                if (menu.getLabel(menu.cursor).equals(Strings.get(131))) {
                                                                    // inputMode 55 marks the display-picture flow. It
                                                                    // opens a different picker page, and the result
                                                                    // handler stores the link as the display picture
                                                                    // instead of sending it.
                                                                    if (inputMode != 55) {
                                                                        // photoChatType and photoRecipient remember the chat
                                                                        // the photo is meant for. Type 4 is keyed by chatId
                                                                        // and every other type by the peer name, which is
                                                                        // the pair findPage receives when the result comes
                                                                        // back.
                                                                        photoChatType = chatStore.getType(chatStore.currentIndex);
                                                                        if (photoChatType == 4) {
                                                                            photoRecipient = chatStore.getChat(chatStore.currentIndex).chatId;
                                                                        } else {
                                                                            photoRecipient = chatStore.getChat(chatStore.currentIndex).getContactName();
                                                                        }
                                                                        openUrl(Strings.buildUrl("/sendFromPhoto/?v=midlet", null), null,
                                                                                true, true, null);
                                                                        return;
                                                                    }
                                                                    openUrl(Strings.buildUrl("/setDisplayFromPhotos/?v=midlet", null),
                                                                            null, true, true, null);
                                                                    return;
                                                                }
                                                                return;
                                                            }
                                                            currentScreen = 47;
                                                            clearScreenStack();
                                                            filePicker = new unnamed.FilePicker(this);
                                                            filePicker.mode = 0;
                                                            filePicker.start();
                                                            requestRepaint(Integer.MAX_VALUE);
                                                            return;
                                                        }
                                                        // Setting up the camera form can throw. On failure
                                                        // the canvas and current page are restored and an
                                                        // error dialog is shown, so cameraForm is never
                                                        // left current.
                                                        try {
                                                            currentScreen = 45;
                                                            clearScreenStack();
                                                            cameraForm = new Form(Strings.get(130));
                                                            ((Displayable) cameraForm).addCommand(captureCommand);
                                                            ((Displayable) cameraForm).addCommand(backCommand);
                                                            ((Displayable) cameraForm).setCommandListener(this);
                                                            // CameraCapture is created after the form's commands
                                                            // are attached and before the form is shown.
                                                            // captureCommand on that form later starts it in mode
                                                            // 1, and backCommand stops it.
                                                            cameraCapture = new unnamed.CameraCapture(this);
                                                            display.setCurrent(cameraForm);
                                                            requestRepaint(Integer.MAX_VALUE);
                                                            return;
                                                        } catch (Exception ex) {
                                                            display.setCurrent(this);
                                                            chatStore.show(chatStore.currentIndex);
                                                            showModalMessage(Strings.get(318), inputMode, Strings.get(120), 6, 2, -1);
                                                            requestRepaint(Integer.MAX_VALUE);
                                                            return;
                                                        }
                                                    case 29:
                                                        {
                                                            String optionLabel = menu.getLabel(menu.cursor);
                                                            String optionUrl = menu.getUrl(menu.cursor);
                                                            // MenuItem type 29 is the chat options menu. Items with
                                                            // a URL are opened with a query naming the chat;
                                                            // items without one are dispatched by label.
                                                            if (optionUrl == null) {
                                                                if (!optionLabel.equals(Strings.get(342))) {
                                                                    if (!optionLabel.equals(Strings.get(292))) {
                                                                        if (!optionLabel.equals(Strings.get(16))) {
                                                                            if (!optionLabel.equals(Strings.get(259))) {
                                                                                if (!optionLabel.equals(Strings.get(267))) {
                                                                                    if (!optionLabel.equals(Strings.get(358))) {
                                                                                        if (!optionLabel.equals(Strings.get(75))) {
                                                                                            if (!optionLabel.equals(Strings.get(9))) {
                                                                                                if (!optionLabel.equals(Strings.get(194))) {
                                                                                                if (!optionLabel.equals(Strings.get(270))) {
                                                                                                if (!optionLabel.equals(Strings.get(373))) {
                                                                                                // For room chats (kind 3) and group chats (kind 2),
                                                                                                // every label not matched above ends in the
                                                                                                // participant request or in command 707. The
                                                                                                // per-user labels below apply only to other chats.
                                                                                                unnamed.MenuItem chat = chatStore.getChat(chatStore.currentIndex);
                                                                                                if (chat.getChatType() != 3) {
                                                                                                if (chat.getChatType() != 2) {
                                                                                                if (!optionLabel.equals(Strings.get(133))) {
                                                                                                if (!optionLabel.equals(Strings.get(329))) {
                                                                                                if (!optionLabel.equals(Strings.get(157))) {
                                                                                                if (!optionLabel.equals(Strings.get(45))) {
                                                                                                if (optionLabel.equals(Strings.get(32))) {
                                                                                                showModalMessage(Strings.format(Strings.get(34), chat.getUserName()), inputMode, Strings.get(32), currentScreen, 3, 107);
                                                                                                }
                                                                                                } else {
                                                                                                showCallForm(chat.getUserName(), chat.getNumber());
                                                                                                }
                                                                                                } else if (chat.getUserName() != null) {
                                                                                                this.currentForm = new unnamed.AlertBox(Strings.get(11), 57, chat.getUserName(),
                                                                                                        contactList.getGroupsForForm());
                                                                                                currentScreen = 57;
                                                                                                clearScreenStack();
                                                                                                }
                                                                                                } else if (chat.getUserName() != null) {
                                                                                                openUrl(Strings.buildUrl("/profile/%s/?v=midlet", chat.getUserName()), null,
                                                                                                        true, true, null);
                                                                                                }
                                                                                                } else {
                                                                                                openUrl(Strings.buildUrl("/store/gift/%s/?v=midlet", chat.getUserName()), null,
                                                                                                        true, true, null);
                                                                                                }
                                                                                                } else {
                                                                                                showWaitDialog(Strings.get(264));
                                                                                                this.chatSession.leaveGroupChat(chat.chatId, serviceTypeFor((byte) chat.getImType()));
                                                                                                }
                                                                                                } else {
                                                                                                showWaitDialog(Strings.get(176));
                                                                                                this.chatSession.sendRequest((short) 707, chat.chatId);
                                                                                                }
                                                                                                } else {
                                                                                                menuStack.addElement(buildMainMenu());
                                                                                                requestRepaint(Integer.MAX_VALUE);
                                                                                                }
                                                                                                } else {
                                                                                                openUrl(Strings.buildUrl("/search/rooms/?v=midlet", null), null,
                                                                                                        true, true, null);
                                                                                                }
                                                                                                } else {
                                                                                                openUrl(Strings.buildUrl("/migStore/?v=midlet", null), null, true,
                                                                                                        true, null);
                                                                                                }
                                                                                            } else {
                                                                                                menuStack.addElement(buildTabsMenu());
                                                                                                requestRepaint(Integer.MAX_VALUE);
                                                                                            }
                                                                                        } else {
                                                                                            unnamed.MenuItem chat = chatStore.getChat(chatStore.currentIndex);
                                                                                            if (chat.getChatType() != 3) {
                                                                                                if (chat.getChatType() == 2) {
                                                                                                // The chat id is added to leftGroupChats or
                                                                                                // leftRooms before the leave is sent. The page
                                                                                                // closes without waiting for a reply.
                                                                                                this.chatSession.leavingGroupChats.addElement(chat.chatId);
                                                                                                this.chatSession.leaveGroupChat(chat.chatId, serviceTypeFor((byte) chat.getImType()));
                                                                                                }
                                                                                            } else {
                                                                                                this.chatSession.leavingRooms.addElement(chat.chatId);
                                                                                                this.chatSession.sendRequest((short) 704, chat.chatId);
                                                                                            }
                                                                                            chatStore.close(chatStore.currentIndex);
                                                                                            clearScreenStack();
                                                                                            requestRepaint(Integer.MAX_VALUE);
                                                                                        }
                                                                                    } else {
                                                                                        openUrl(Strings.buildUrl("/room/%s/settings",
                                                                                                chatStore.getChat(chatStore.currentIndex).chatId), null, true,
                                                                                                true, null);
                                                                                    }
                                                                                } else {
                                                                                    this.chatSession.requestRoomInfo(chatStore.getChat(chatStore.currentIndex).chatId);
                                                                                    clearScreenStack();
                                                                                    requestRepaint(Integer.MAX_VALUE);
                                                                                }
                                                                            } else {
                                                                                unnamed.MenuItem chat = chatStore.getChat(chatStore.currentIndex);
                                                                                if (chat.getChatType() != 3) {
                                                                                    if (chat.getChatType() == 2) {
                                                                                        openUrl(Strings.buildUrl(Strings.format("/report/groupchat/%s/?v=midlet",
                                                                                                chat.chatId), null), null, true, true, null);
                                                                                    }
                                                                                } else {
                                                                                    openUrl(Strings.buildUrl(Strings.format("/report/chatroom/%s/?v=midlet",
                                                                                            chat.chatId), null), null, true, true, null);
                                                                                }
                                                                                clearScreenStack();
                                                                                requestRepaint(Integer.MAX_VALUE);
                                                                            }
                                                                        } else {
                                                                            unnamed.MenuItem membersMenu = new unnamed.MenuItem(32, Strings.get(16), false);
                                                                            membersMenu.category = (byte) menu.getId(menu.cursor);
                                                                            Vector members = contactList.getEmotes(menu.getId(menu.cursor));
                                                                            // An empty group shows error 219 instead of an empty
                                                                            // menu. The size check also guarantees the do-while
                                                                            // has an element on its first pass.
                                                                            if (members.size() <= 0) {
                                                                                showModalMessage(Strings.get(219), inputMode, Strings.get(337), currentScreen, 2, -1);
                                                                            } else {
                                                                                do {
                                                                                    // The loop empties the Vector returned by
                                                                                    // getContactsInGroup while copying its entries into
                                                                                    // the menu.
                                                                                    membersMenu.addItem(-1, members.firstElement().toString(),
                                                                                            (byte) 1, null, -1, false, null);
                                                                                    members.removeElementAt(0);
                                                                                } while (members.size() > 0);
                                                                                membersMenu.finish();
                                                                                menuStack.addElement(membersMenu);
                                                                            }
                                                                        }
                                                                    } else {
                                                                        menuStack.addElement(buildPhotoSourceMenu(-1));
                                                                    }
                                                                } else {
                                                                    showChatInput();
                                                                }
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            unnamed.MenuItem chat = chatStore.getChat(chatStore.currentIndex);
                                                            String query;
                                                            // The query depends on the chat kind. Rooms send
                                                            // "roomName=" and groups "gcid=", both with the chat
                                                            // id; private chats send "imType=" and "cid=", so
                                                            // type 2 with contact id 15 gives "imType=2&cid=15".
                                                            // optionUrl is joined with no separator, so it must
                                                            // already end in "?" or "&".
                                                            if (chat.getChatType() != 3) {
                                                                if (chat.getChatType() != 2) {
                                                                    query = new StringBuffer().append("imType=")
                                                                            .append(chat.getImType()).append("&cid=")
                                                                            .append(chat.getContactId()).toString();
                                                                } else {
                                                                    query = new StringBuffer().append("gcid=")
                                                                            .append(chat.chatId).toString();
                                                                }
                                                            } else {
                                                                query = new StringBuffer().append("roomName=")
                                                                        .append(chat.chatId).toString();
                                                            }
                                                            openUrl(new StringBuffer().append(optionUrl).append(query).toString(), null,
                                                                    true, true, null);
                                                            return;
                                                        }
                                                    case 32:
                                                        {
                                                            unnamed.MenuItem chat = chatStore.getChat(chatStore.currentIndex);
                                                            // The invite notice is posted in the chat before the
                                                            // request is sent. memberName is looked up only for
                                                            // chats without a chatId, using the index stored in
                                                            // menu.category.
                                                            chatStore.addNotice(chat.chatId, 5, 3, Strings.format(Strings.get(327), menu.getLabel(menu.cursor)),
                                                                    16741120);
                                                            ChatSession eventDispatcher = this.chatSession;
                                                            String memberName;
                                                            if (chat.chatId != null) {
                                                                memberName = null;
                                                            } else {
                                                                memberName = chat.getParticipant(menu.category);
                                                            }
                                                            eventDispatcher.sendAction(memberName, menu.getLabel(menu.cursor), chat.chatId, serviceTypeFor((byte) chat.getImType()));
                                                            clearScreenStack();
                                                            requestRepaint(Integer.MAX_VALUE);
                                                            return;
                                                        }
                                                    case 36:
                                                        // MenuItem type 36 stores the cursor index itself as
                                                        // setting 8.
                                                        saveSetting(8, menu.cursor);
                                                        popScreen();
                                                        requestRepaint(Integer.MAX_VALUE);
                                                        return;
                                                    case 38:
                                                        // Labels 73, 106 and 278 are the content-type items
                                                        // placed first in the screen-48 page menu. Choosing
                                                        // one re-enters commandAction with okCommand,
                                                        // which runs the same submit branch as sendMessageCommand.
                                                        // Label 29 fetches the context's link when it has
                                                        // one.
                                                        if (!label.equals(Strings.get(73)) && !label.equals(Strings.get(106))
                                                                && !label.equals(Strings.get(278))) {
                                                            if (!menu.getLabel(menu.cursor).equals(Strings.get(29))) {
                                                                // Labels 373 and 76, also in that page menu, match
                                                                // nothing here. They break out to the label checks
                                                                // after the switch, which open the share menu and
                                                                // close the page.
                                                                if (!menu.getLabel(menu.cursor).equals(Strings.get(244))) {
                                                                    if (menu.getUrl(menu.cursor) != null) {
                                                                        handleCommandUrl(menu.getUrl(menu.cursor), context);
                                                                        requestRepaint(Integer.MAX_VALUE);
                                                                        return;
                                                                    }
                                                                    break;
                                                                }
                                                                context.reload();
                                                                clearScreenStack();
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            String link = context.getBackUrl();
                                                            if (link != null) {
                                                                openUrl(link, null, true, true, context);
                                                                clearScreenStack();
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            break;
                                                        }
                                                        commandAction(okCommand, this);
                                                        requestRepaint(Integer.MAX_VALUE);
                                                        return;
                                                    case 41:
                                                        {
                                                            String number = null;
                                                            int entryKind = 0;
                                                            int focus = this.currentForm.getSelectedIndex();
                                                            String selection = menu.getLabel(menu.cursor);
                                                            // The picked label is classified by its first
                                                            // character. A label starting with "+" or a digit is
                                                            // taken as the number itself. Other text ending in
                                                            // ")" keeps only what comes before " (", so "abc
                                                            // (123)" has "(" at index 4 and gives "abc". The
                                                            // shown value is always the full label.
                                                            if (selection.charAt(0) != '+'
                                                                    && (selection.charAt(0) < '0' || selection.charAt(0) > '9')) {
                                                                if (selection.endsWith(")")) {
                                                                    entryKind = 2;
                                                                    number = selection.substring(0, selection.indexOf("(") - 1);
                                                                } else {
                                                                    entryKind = 1;
                                                                }
                                                            }
                                                            unnamed.AlertBox dialog = this.currentForm;
                                                            if (entryKind != 2) {
                                                                number = selection;
                                                            }
                                                            dialog.setValue(focus, number);
                                                            this.currentForm.setDisplayValue(focus, selection);
                                                            // Field 1 feeds calleeNumber and any other field
                                                            // feeds callerNumber. The same split picks record
                                                            // "27" or "28" for the stored list.
                                                            if (focus != 1) {
                                                                callerNumber = this.currentForm.getValue(focus);
                                                            } else {
                                                                calleeNumber = this.currentForm.getValue(focus);
                                                            }
                                                            clearScreenStack();
                                                            requestRepaint(Integer.MAX_VALUE);
                                                            break;
                                                        }
                                                    case 43:
                                                        {
                                                            String option = menu.getLabel(menu.cursor);
                                                            if (!option.equals(Strings.get(118))) {
                                                                if (!option.equals(Strings.get(119))) {
                                                                    if (option.equals(Strings.get(279))) {
                                                                        unnamed.MenuItem contactMenu = new unnamed.MenuItem(41, Strings.get(279),
                                                                                false);
                                                                        // contactMobiles is replaced by a fresh Vector. It
                                                                        // collects the mobile numbers of kind-1 contacts
                                                                        // that have one, so a contact without a number
                                                                        // shifts its index against the menu's.
                                                                        contactMobiles = null;
                                                                        contactMobiles = new Vector<>();
                                                                        for (int index = 0; index < contactList.size(); index++) {
                                                                            unnamed.ContactEntry contact = contactList.getContact(index);
                                                                            if (contact.type == 1) {
                                                                                String entryName;
                                                                                if (!Strings.isEmpty(contact.username)) {
                                                                                    entryName = contact.username;
                                                                                } else {
                                                                                    entryName = contact.displayName;
                                                                                }
                                                                                // The menu shows the username, falling back to
                                                                                // displayName when the username is empty.
                                                                                contactMenu.addItem(-1, entryName, (byte) 1, null, -1, false, null);
                                                                                if (!Strings.isEmpty(contact.mobile)) {
                                                                                    if (contactMobiles == null) {
                                                                                        contactMobiles = new Vector<>();
                                                                                    } else {
                                                                                        contactMobiles.addElement(contact.mobile);
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                        contactMenu.finish();
                                                                        menuStack.addElement(contactMenu);
                                                                    } else {
                                                                        if (!option.equals(Strings.get(243))) {
                                                                            return;
                                                                        }
                                                                        String recordKey;
                                                                        if (this.currentForm.getSelectedIndex() != 1) {
                                                                            recordKey = "28";
                                                                        } else {
                                                                            recordKey = "27";
                                                                        }
                                                                        Vector records = readAllRecords(recordKey);
                                                                        if (records.size() > 0) {
                                                                            unnamed.MenuItem recordMenu = new unnamed.MenuItem(41, Strings.get(243),
                                                                                    false);
                                                                            for (int index = 0; index < records.size(); index++) {
                                                                                recordMenu.addItem(-1, records.elementAt(index).toString(),
                                                                                        (byte) 1, null, -1, false, null);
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
                                                                clearScreenStack();
                                                                String title;
                                                                if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).compareTo(Strings.get(200))
                                                                        != 0) {
                                                                    title = Strings.get(303);
                                                                } else {
                                                                    title = Strings.get(101);
                                                                }
                                                                // Option 119 opens its prompt under inputMode 6.
                                                                // Submitting it stores the text as calleeNumber for
                                                                // title 101 or as callerNumber for title 303.
                                                                showInput(title, "", 320, TextField.ANY, 6);
                                                                return;
                                                            }
                                                            clearScreenStack();
                                                            String title;
                                                            if (this.currentForm.getSelectedIndex() == 1) {
                                                                title = Strings.get(200);
                                                            } else {
                                                                title = Strings.get(201);
                                                            }
                                                            // Option 118 opens a phone prompt already holding
                                                            // "+". The form scan treats a bare "+" as an empty
                                                            // field.
                                                            showInput(title, "+", 320, TextField.PHONENUMBER, 6);
                                                            return;
                                                        }
                                                    case 45:
                                                        {
                                                            chatStore.getChat(chatStore.currentIndex);
                                                            // inputMode 44 means the participant list was
                                                            // requested for a name insert. In any other state
                                                            // the pick is the target of the action chosen in the
                                                            // menu below this one.
                                                            if (inputMode != 44) {
                                                                String name = getTopScreen().getLabel(getTopScreen().cursor);
                                                                int action = 102;
                                                                // The action is the selected id of the menu one
                                                                // below the top of menuStack. With only one menu
                                                                // queued it defaults to 102, the profile page. Ids
                                                                // 100 to 107 cover gift, chat, profile, add contact,
                                                                // command 706, commands 709/710, private chat and
                                                                // contact request.
                                                                if (menuStack.size() > 1) {
                                                                    unnamed.MenuItem parentMenu = (unnamed.MenuItem) menuStack.elementAt(menuStack.size()
                                                                            - 2);
                                                                    action = parentMenu.getId(parentMenu.cursor);
                                                                }
                                                                switch (action) {
                                                                    case 100:
                                                                        openUrl(Strings.buildUrl("/store/gift/%s/?v=midlet", name), null,
                                                                                true, true, null);
                                                                        break;
                                                                    case 101:
                                                                        // Item id 4 asks for a name first, under inputMode
                                                                        // 109, instead of starting the chat directly.
                                                                        if (getTopScreen().getId(getTopScreen().cursor) != 4) {
                                                                            openPrivateChat(name, getTopScreen().category);
                                                                            break;
                                                                        }
                                                                        showInput(Strings.get(119), null, 320, TextField.ANY, 109);
                                                                        break;
                                                                    case 102:
                                                                        openUrl(Strings.buildUrl("/profile/%s/?v=midlet", name), null, true,
                                                                                true, null);
                                                                        break;
                                                                    case 103:
                                                                        // Category 1 opens the add dialog on screen 57.
                                                                        // Other categories use screen 1, with the category
                                                                        // stored as the dialog's extra text.
                                                                        if (getTopScreen().category != 1) {
                                                                            this.currentForm = new unnamed.AlertBox(Strings.get(372), 1, name,
                                                                                    contactList.getGroupsForForm());
                                                                            unnamed.AlertBox dialog = this.currentForm;
                                                                            Strings.get(188);
                                                                            dialog.selectNetwork(new StringBuffer().append("")
                                                                                    .append(getTopScreen().category).toString());
                                                                            currentScreen = 1;
                                                                            break;
                                                                        }
                                                                        this.currentForm = new unnamed.AlertBox(Strings.get(11), 57, name,
                                                                                contactList.getGroupsForForm());
                                                                        currentScreen = 57;
                                                                        break;
                                                                    case 104:
                                                                        this.chatSession.sendRoomRequest((short) 706, name,
                                                                                chatStore.getChat(chatStore.currentIndex).chatId);
                                                                        break;
                                                                    case 105:
                                                                        // A null code sends command 709; any code sends 710.
                                                                        if (getTopScreen().getTag(getTopScreen().cursor) == null) {
                                                                            this.chatSession.sendRoomRequest((short) 709, name,
                                                                                    chatStore.getChat(chatStore.currentIndex).chatId);
                                                                            break;
                                                                        }
                                                                        this.chatSession.sendRoomRequest((short) 710, name,
                                                                                chatStore.getChat(chatStore.currentIndex).chatId);
                                                                        break;
                                                                    case 106:
                                                                        showCallForm(name, null);
                                                                        break;
                                                                    case 107:
                                                                        this.chatSession.blockUser(name, true);
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                clearScreenStack();
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            // The draft is trimmed and the name appended after
                                                            // one space: "hi " and "xy" give "hi xy", and an
                                                            // empty draft gives " xy".
                                                            inputText = messageBox.getString().trim();
                                                            messageBox.setString(new StringBuffer().append(inputText).append(" ")
                                                                    .append(menu.getLabel(menu.cursor)).toString());
                                                            popScreen();
                                                            inputMode = 7;
                                                            display.setCurrent(messageBox);
                                                            return;
                                                        }
                                                    case 47:
                                                        chatStore.show(menu.getId(menu.cursor));
                                                        clearScreenStack();
                                                        requestRepaint(Integer.MAX_VALUE);
                                                        return;
                                                    case 57:
                                                        // 67 is the inputMode value under which
                                                        // acceptCommand treats the top menu's code as a
                                                        // language to switch to.
                                                        showModalMessage(Strings.format(Strings.get(350), menu.getLabel(menu.cursor)), 67, Strings.get(172), currentScreen, 8, -1);
                                                        requestRepaint(Integer.MAX_VALUE);
                                                        return;
                                                    default:
                                                        {
                                                            String pageUrl = menu.getUrl(menu.cursor);
                                                            if (pageUrl != null) {
                                                                // For default menus with a URL, type 1 appends the
                                                                // selected contact's id and presence, type 2 appends
                                                                // the group id, and other types fetch the URL
                                                                // unchanged. A URL ending in "?" with id 12 and
                                                                // presence 1 becomes "…?cid=12&pres=1".
                                                                if (menu.type == 1) {
                                                                    selectedContact = contactList.getContact(contactList.getSelectedIndex());
                                                                    openUrl(new StringBuffer().append(pageUrl).append("cid=")
                                                                            .append(selectedContact.id).append("&pres=")
                                                                            .append(selectedContact.presence).toString(), null, true,
                                                                            true, null);
                                                                    return;
                                                                }
                                                                if (menu.type == 2) {
                                                                    selectedGroup = contactList.getContact(contactList.getSelectedIndex());
                                                                    openUrl(new StringBuffer().append(pageUrl).append("gid=")
                                                                            .append(selectedGroup.groupId).toString(), null, true,
                                                                            true, null);
                                                                    return;
                                                                }
                                                                openUrl(pageUrl, null, true, true, null);
                                                                return;
                                                            }
                                                            break;
                                                        }
                                                }
                                                // After the switch, labels are compared one at a
                                                // time and the first match wins. Two actions sharing
                                                // one label text would always run the earlier one.
                                                if (label.equals(Strings.get(237))) {
                                                    if (!menu.getTitle().equals(Strings.get(235))) {
                                                        selectedContact = contactList.getContact(contactList.getSelectedIndex());
                                                        unnamed.MenuItem targetMenu = buildChatNetworkMenu(selectedContact);
                                                        // With one target or none, the chat opens at once on
                                                        // item 0's id; otherwise the target menu is pushed.
                                                        if (targetMenu.getItemCount() <= 1) {
                                                            clearScreenStack();
                                                            chatStore.openChat(selectedContact, targetMenu.getId(0), 1);
                                                        } else {
                                                            menuStack.addElement(targetMenu);
                                                        }
                                                        requestRepaint(Integer.MAX_VALUE);
                                                        return;
                                                    }
                                                    openUrl(Strings.buildUrl("/my/settings/privacy/chat/?v=midlet", null), null, true,
                                                            true, null);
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
                                                    openUrl(Strings.buildUrl("/room/%s/settings", roomDirectory.getItem(roomDirectory.getSelectedIndex()).target), null, true,
                                                            true, null);
                                                    return;
                                                }
                                                if (label.equals(Strings.get(9))) {
                                                    menuStack.addElement(buildTabsMenu());
                                                    requestRepaint(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                if (label.equals(Strings.get(256))) {
                                                    unnamed.MenuItem entry = roomDirectory.getItem(roomDirectory.getSelectedIndex());
                                                    this.chatSession.removeBookmark(entry.target, entry.id);
                                                    roomDirectory.remove(entry);
                                                    clearScreenStack();
                                                    requestRepaint(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                if (label.equals(Strings.get(288))) {
                                                    if (chatStore.getType(chatStore.currentIndex) != 2) {
                                                        menuStack.addElement(buildMainSettingsMenu());
                                                        requestRepaint(Integer.MAX_VALUE);
                                                        return;
                                                    }
                                                    openUrl(Strings.buildUrl("/my/settings/privacy/update/?v=midlet", null), null, true,
                                                            true, null);
                                                    return;
                                                }
                                                if (label.equals(Strings.get(373))) {
                                                    menuStack.addElement(buildMainMenu());
                                                    requestRepaint(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                // Closing a page of type 2 resets setting 17 and the
                                                // chat mode and clears alertManager. Closing one of
                                                // type 8 resets setting 19 and marks roomDirectory
                                                // checked. Each clears its pending flag before
                                                // showing its dialog, so the dialog appears once.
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
                                                    openUrl(Strings.buildUrl("/profile/%s/?v=midlet", contactList.getContact(contactList.getSelectedIndex()).username), null,
                                                            true, true, null);
                                                    return;
                                                }
                                                if (!label.equals(Strings.get(73))) {
                                                    if (!label.equals(Strings.get(132))) {
                                                        if (!label.equals(Strings.get(332))) {
                                                            if (label.equals(Strings.get(107))) {
                                                                selectedContact = contactList.getContact(contactList.getSelectedIndex());
                                                                // The screen-9 dialog is prefilled by label, using
                                                                // the same labels the form scan reads back: 104
                                                                // display name, 197 username, 199 mobile, 208 home
                                                                // phone, 346 office phone, 20 email, 143 extra phone
                                                                // and 366 notes. Only type-0 fields are filled.
                                                                this.currentForm = new unnamed.AlertBox(Strings.get(87), 9, null, null);
                                                                for (int index = 0; index < this.currentForm.size(); index++) {
                                                                    if (this.currentForm.getFieldType(index) == 0) {
                                                                        if (this.currentForm.getLabel(index).compareTo(Strings.get(104)) != 0) {
                                                                            if (this.currentForm.getLabel(index).compareTo(Strings.get(197)) == 0
                                                                                    && selectedContact.username != null) {
                                                                                this.currentForm.setValue(index, selectedContact.username);
                                                                            } else if (this.currentForm.getLabel(index).compareTo(Strings.get(199))
                                                                                    != 0) {
                                                                                if (this.currentForm.getLabel(index).compareTo(Strings.get(208)) != 0) {
                                                                                    if (this.currentForm.getLabel(index).compareTo(Strings.get(346)) != 0) {
                                                                                        if (this.currentForm.getLabel(index).compareTo(Strings.get(20)) != 0) {
                                                                                            if (this.currentForm.getLabel(index).compareTo(Strings.get(143)) != 0) {
                                                                                                if (this.currentForm.getLabel(index).compareTo(Strings.get(366)) == 0) {
                                                                                                this.currentForm.setValue(index, selectedContact.notes);
                                                                                                }
                                                                                            } else {
                                                                                                this.currentForm.setValue(index, selectedContact.address);
                                                                                            }
                                                                                        } else {
                                                                                            this.currentForm.setValue(index, selectedContact.email);
                                                                                        }
                                                                                    } else {
                                                                                        this.currentForm.setValue(index, selectedContact.officePhone);
                                                                                    }
                                                                                } else {
                                                                                    this.currentForm.setValue(index, selectedContact.homePhone);
                                                                                }
                                                                            } else {
                                                                                this.currentForm.setValue(index, selectedContact.mobile);
                                                                            }
                                                                        } else {
                                                                            this.currentForm.setValue(index, selectedContact.displayName);
                                                                        }
                                                                    }
                                                                }
                                                                currentScreen = 9;
                                                                clearScreenStack();
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(296))) {
                                                                // Labels 296 and 297 send actions 206 and 302 for
                                                                // the single IM type in the item id. The
                                                                // all-accounts path sends the same actions for each
                                                                // configured type.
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
                                                            // Label 108 opens the setup page for the host picked
                                                            // earlier. Host values outside 85 to 89 do nothing.
                                                            if (label.equals(Strings.get(108))) {
                                                                if (imAccountId != 85) {
                                                                    if (imAccountId != 86) {
                                                                        if (imAccountId != 87) {
                                                                            if (imAccountId != 88) {
                                                                                if (imAccountId == 89) {
                                                                                    openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "7"),
                                                                                            null), null, true, true, null);
                                                                                }
                                                                            } else {
                                                                                openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "3"),
                                                                                        null), null, true, true, null);
                                                                            }
                                                                        } else {
                                                                            openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "6"),
                                                                                    null), null, true, true, null);
                                                                        }
                                                                    } else {
                                                                        openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "4"),
                                                                                null), null, true, true, null);
                                                                    }
                                                                } else {
                                                                    openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "2"), null),
                                                                            null, true, true, null);
                                                                }
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(225))) {
                                                                openUrl(mailUrl, null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(79))) {
                                                                openUrl(Strings.buildUrl("/mail/compose/?v=midlet", null), null, true,
                                                                        true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(123))) {
                                                                // On room lists (page type 8), 123 deletes the
                                                                // selection and 77 flags the room entry. On contact
                                                                // lists (page type 1) they show and hide the
                                                                // selected contact.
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
                                                            if (label.equals(Strings.get(96))) {
                                                                // inputMode 21 is set before the dialog opens.
                                                                // Confirming it closes an open chat page for the
                                                                // contact and sends command 406 with the contact's
                                                                // id.
                                                                inputMode = 21;
                                                                selectedContact = contactList.getContact(contactList.getSelectedIndex());
                                                                StringBuffer buffer = new StringBuffer()
                                                                        .append(Strings.format(Strings.get(97), selectedContact.displayName));
                                                                String suffix;
                                                                if (selectedContact.hasExtraInfo()) {
                                                                    suffix = Strings.get(311);
                                                                } else {
                                                                    suffix = "";
                                                                }
                                                                showModalMessage(buffer.append(suffix).toString(), inputMode, Strings.get(96), currentScreen, 3, -1);
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(136))) {
                                                                selectedGroup = contactList.getContact(contactList.getSelectedIndex());
                                                                // A group can be removed only when it is empty.
                                                                // memberCount 0 sets inputMode 22 for the
                                                                // confirmation; otherwise an error dialog opens and
                                                                // inputMode is left unchanged.
                                                                if (selectedGroup.memberCount == 0) {
                                                                    inputMode = 22;
                                                                    showModalMessage(Strings.format(Strings.get(99), selectedGroup.name), inputMode, Strings.get(98), currentScreen, 3, -1);
                                                                } else {
                                                                    showModalMessage(Strings.get(137), inputMode, Strings.get(337), currentScreen, 2, -1);
                                                                }
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(121))) {
                                                                // Logging out while not logged in quits at once.
                                                                // Otherwise inputMode 68 marks the pending logout
                                                                // and packet 300 is sent, as logoutCommand does.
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
                                                                openUrl(Strings.buildUrl("/help/home/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(367))) {
                                                                openUrl(Strings.buildUrl("/games/home/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(371))) {
                                                                openUrl(Strings.buildUrl("/my/profile/edit/?v=midlet", null), null, true,
                                                                        true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(188))) {
                                                                menuStack.addElement(buildImAccountsMenu());
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(242))) {
                                                                // Reconnect is requested only while disconnected;
                                                                // popups are cleared in both cases.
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
                                                            if (label.equals(Strings.get(13)) || label.equals(Strings.get(139))) {
                                                                if (!label.equals(Strings.get(13))) {
                                                                    if (label.equals(Strings.get(139))) {
                                                                        inputMode = 10;
                                                                        selectedGroup = contactList.getContact(contactList.getSelectedIndex());
                                                                    }
                                                                } else {
                                                                    inputMode = 0;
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
                                                            if (label.equals(Strings.get(252))) {
                                                                unnamed.SettingsStore settings = userPrefs;
                                                                int value;
                                                                // 1 becomes 0 and any other value becomes 1. Turning
                                                                // the setting off also sets userPrefs key 2 to
                                                                // an empty string.
                                                                if (userPrefs.getInt((short) 8).intValue() == 1) {
                                                                    value = 0;
                                                                } else {
                                                                    value = 1;
                                                                }
                                                                unnamed.MenuItem property;
                                                                settings.put(property = new unnamed.MenuItem((short) 8, value));
                                                                if (userPrefs.getInt((short) 8).intValue() == 0) {
                                                                    userPrefs.put(new unnamed.MenuItem((short) 2, ""));
                                                                }
                                                                saveUserPrefs();
                                                                String title = Strings.get(252);
                                                                String state;
                                                                if (userPrefs.getInt((short) 8).intValue() == 1) {
                                                                    // Label 223 is shown for 1 and 221 for 0, as in the
                                                                    // other toggles.
                                                                    state = Strings.get(223);
                                                                } else {
                                                                    state = Strings.get(221);
                                                                }
                                                                updateItemValue(title, state);
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(27))) {
                                                                // On type-24 menus the setting is chosen by menu
                                                                // title, with the same pairs the form scan uses:
                                                                // 206→4, 344→5, 141→3, 18→7, 363→21. Other menus
                                                                // flip userPrefs key 5.
                                                                if (menu.type == 24) {
                                                                    if (!menu.getTitle().equals(Strings.get(206))) {
                                                                        if (!menu.getTitle().equals(Strings.get(344))) {
                                                                            if (!menu.getTitle().equals(Strings.get(141))) {
                                                                                if (!menu.getTitle().equals(Strings.get(18))) {
                                                                                    if (menu.getTitle().equals(Strings.get(363))) {
                                                                                        int value;
                                                                                        if (loadIntSetting(21) == 1) {
                                                                                            value = 0;
                                                                                        } else {
                                                                                            value = 1;
                                                                                        }
                                                                                        saveSetting(21, value);
                                                                                        String title = Strings.get(27);
                                                                                        String state;
                                                                                        if (loadIntSetting(21) == 1) {
                                                                                            state = Strings.get(223);
                                                                                        } else {
                                                                                            state = Strings.get(221);
                                                                                        }
                                                                                        updateItemValue(title, state);
                                                                                    }
                                                                                } else {
                                                                                    int value;
                                                                                    if (loadIntSetting(7) != 1) {
                                                                                        value = 1;
                                                                                    } else {
                                                                                        value = 0;
                                                                                    }
                                                                                    saveSetting(7, value);
                                                                                    String title = Strings.get(27);
                                                                                    String state;
                                                                                    if (loadIntSetting(7) != 1) {
                                                                                        state = Strings.get(221);
                                                                                    } else {
                                                                                        state = Strings.get(223);
                                                                                    }
                                                                                    updateItemValue(title, state);
                                                                                }
                                                                            } else {
                                                                                int value;
                                                                                if (loadIntSetting(3) != 1) {
                                                                                    value = 1;
                                                                                } else {
                                                                                    value = 0;
                                                                                }
                                                                                saveSetting(3, value);
                                                                                String title = Strings.get(27);
                                                                                String state;
                                                                                if (loadIntSetting(3) != 1) {
                                                                                    state = Strings.get(221);
                                                                                } else {
                                                                                    state = Strings.get(223);
                                                                                }
                                                                                updateItemValue(title, state);
                                                                            }
                                                                        } else {
                                                                            int value;
                                                                            if (loadIntSetting(5) != 1) {
                                                                                value = 1;
                                                                            } else {
                                                                                value = 0;
                                                                            }
                                                                            saveSetting(5, value);
                                                                            String title = Strings.get(27);
                                                                            String state;
                                                                            if (loadIntSetting(5) != 1) {
                                                                                state = Strings.get(221);
                                                                            } else {
                                                                                state = Strings.get(223);
                                                                            }
                                                                            updateItemValue(title, state);
                                                                        }
                                                                    } else {
                                                                        int value;
                                                                        if (loadIntSetting(4) != 1) {
                                                                            value = 1;
                                                                        } else {
                                                                            value = 0;
                                                                        }
                                                                        saveSetting(4, value);
                                                                        String title = Strings.get(27);
                                                                        String state;
                                                                        if (loadIntSetting(4) == 1) {
                                                                            state = Strings.get(223);
                                                                        } else {
                                                                            state = Strings.get(221);
                                                                        }
                                                                        updateItemValue(title, state);
                                                                    }
                                                                } else {
                                                                    unnamed.SettingsStore settings = userPrefs;
                                                                    int value;
                                                                    if (userPrefs.getInt((short) 5).intValue() != 1) {
                                                                        value = 1;
                                                                    } else {
                                                                        value = 0;
                                                                    }
                                                                    unnamed.MenuItem property;
                                                                    settings.put(property = new unnamed.MenuItem((short) 5, value));
                                                                    saveUserPrefs();
                                                                    String title = Strings.get(27);
                                                                    String state;
                                                                    if (userPrefs.getInt((short) 5).intValue() != 1) {
                                                                        state = Strings.get(221);
                                                                    } else {
                                                                        state = Strings.get(223);
                                                                    }
                                                                    updateItemValue(title, state);
                                                                }
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(184))) {
                                                                unnamed.SettingsStore settings = userPrefs;
                                                                int value;
                                                                if (userPrefs.getInt((short) 7).intValue() != 1) {
                                                                    value = 1;
                                                                } else {
                                                                    value = 0;
                                                                }
                                                                unnamed.MenuItem property;
                                                                settings.put(property = new unnamed.MenuItem((short) 7, value));
                                                                String title = Strings.get(184);
                                                                String state;
                                                                if (userPrefs.getInt((short) 7).intValue() == 1) {
                                                                    state = Strings.get(223);
                                                                } else {
                                                                    state = Strings.get(221);
                                                                }
                                                                updateItemValue(title, state);
                                                                saveUserPrefs();
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(54))) {
                                                                openUrl(Strings.buildUrl("/theme/?v=midlet", null), null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(374))) {
                                                                openUrl(Strings.buildUrl("/my/groups/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(302))) {
                                                                int value;
                                                                if (loadIntSetting(2) == 1) {
                                                                    value = 0;
                                                                } else {
                                                                    value = 1;
                                                                }
                                                                saveSetting(2, value);
                                                                String title = Strings.get(302);
                                                                String state;
                                                                if (loadIntSetting(2) != 1) {
                                                                    state = Strings.get(221);
                                                                } else {
                                                                    state = Strings.get(223);
                                                                }
                                                                updateItemValue(title, state);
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
                                                            if (label.equals(Strings.get(112))) {
                                                                int value;
                                                                // alertOption 1 shows label 293 and 0 shows 147. The
                                                                // muted toggle below shows 147 when it is
                                                                // on.
                                                                if (alertOption == 1) {
                                                                    value = 0;
                                                                } else {
                                                                    value = 1;
                                                                }
                                                                alertOption = value;
                                                                saveSetting(11, alertOption);
                                                                String title = Strings.get(112);
                                                                String state;
                                                                if (alertOption == 1) {
                                                                    state = Strings.get(293);
                                                                } else {
                                                                    state = Strings.get(147);
                                                                }
                                                                updateItemValue(title, state);
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(240))) {
                                                                muted = !muted;
                                                                int value;
                                                                if (!muted) {
                                                                    value = 0;
                                                                } else {
                                                                    value = 1;
                                                                }
                                                                saveSetting(18, value);
                                                                String title = Strings.get(240);
                                                                String state;
                                                                if (muted) {
                                                                    state = Strings.get(147);
                                                                } else {
                                                                    state = Strings.get(293);
                                                                }
                                                                updateItemValue(title, state);
                                                                alertManager.setMuted(muted);
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(71))) {
                                                                // 61 is the inputMode value whose confirmation
                                                                // sets resetPending and wakes the waiting thread.
                                                                showModalMessage(Strings.get(245), 61, Strings.get(152), currentScreen, 6, -1);
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(255))) {
                                                                showModalMessage(Strings.format(Strings.get(100), getImNetworkName()), 30, Strings.get(255), currentScreen, 3, -1);
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(50)) || label.equals(Strings.get(51))) {
                                                                // Label 51 resets setting 9 to 0 first, so it always
                                                                // starts the download. Label 50 starts it only when
                                                                // setting 9 is already 0, and shows the update menu
                                                                // otherwise.
                                                                if (label.equals(Strings.get(51))) {
                                                                    saveSetting(9, 0);
                                                                }
                                                                probeSizeIndex = 1;
                                                                if (loadIntSetting(9) == 0) {
                                                                    probingCamera = true;
                                                                    // The progress text starts at probeSizeIndex * 10, so
                                                                    // step 1 shows "10%".
                                                                    showWaitDialog(Strings.format(Strings.get(80),
                                                                            new StringBuffer().append(probeSizeIndex * 10)
                                                                            .append("%").toString()));
                                                                    // notify must be called while holding this object's
                                                                    // monitor, or it throws
                                                                    // IllegalMonitorStateException. It wakes one thread
                                                                    // waiting on this object.
                                                                    synchronized (this) {
                                                                        try {
                                                                            ((Object) this).notify();
                                                                        } catch (Exception ex) {}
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
                                                            if (label.equals(Strings.get(172))) {
                                                                showWaitDialog(Strings.get(264));
                                                                this.chatSession.fetchLanguageList("http://www.chatservice.example/sites/resources/language/l");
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
                                                                openUrl(Strings.buildUrl("/my/profile/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(209))) {
                                                                // The user's own photo page uses userPrefs key
                                                                // 1, the same key used as the sender name when
                                                                // messages are echoed.
                                                                openUrl(Strings.buildUrl("/photos/%s/?v=midlet", userPrefs.getString((short) 1)), null,
                                                                        true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(195))) {
                                                                menuStack.addElement(buildPrivacySettingsMenu());
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(194))) {
                                                                openUrl(Strings.buildUrl("/migStore/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(146))) {
                                                                openUrl(Strings.buildUrl("/contact/?v=midlet%s",
                                                                        new StringBuffer().append("&to=")
                                                                        .append(userPrefs.getString((short) 1)).toString()), null,
                                                                        true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(192))) {
                                                                openUrl(Strings.buildUrl("/my/account/merchantcenter/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(239))) {
                                                                openUrl(Strings.buildUrl("/my/settings/privacy/profile/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(211))) {
                                                                openUrl(Strings.buildUrl("/my/settings/privacy/update/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(43))) {
                                                                openUrl(Strings.buildUrl("/my/settings/privacy/callbyname/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(187))) {
                                                                openUrl(Strings.buildUrl("/my/blocklist/?v=midlet", null), null, true,
                                                                        true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(270))) {
                                                                openUrl(Strings.buildUrl("/search/rooms/?v=midlet", null), null, true,
                                                                        true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(91))) {
                                                                openUrl(Strings.buildUrl("/rooms/create/?v=midlet", null), null, true,
                                                                        true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(235))) {
                                                                menuStack.addElement(buildCommunityMenu());
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(334))) {
                                                                selectedContact = contactList.getContact(contactList.getSelectedIndex());
                                                                // A contact without a username falls back to the
                                                                // user's own photo page.
                                                                if (selectedContact.username != null) {
                                                                    openUrl(Strings.buildUrl("/photos/%s/?v=midlet", selectedContact.username), null, true,
                                                                            true, null);
                                                                    return;
                                                                }
                                                                openUrl(Strings.buildUrl("/photos/%s/?v=midlet", userPrefs.getString((short) 1)), null,
                                                                        true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(38))) {
                                                                selectedContact = contactList.getContact(contactList.getSelectedIndex());
                                                                openUrl(Strings.buildUrl("/buzz/%s",
                                                                        new StringBuffer().append("?cid=")
                                                                        .append(selectedContact.id).append("&pres=")
                                                                        .append(selectedContact.presence).append("&v=midlet").toString()),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(185))) {
                                                                selectedContact = contactList.getContact(contactList.getSelectedIndex());
                                                                openUrl(Strings.buildUrl("/lookout/%s",
                                                                        new StringBuffer().append("?cid=")
                                                                        .append(selectedContact.id).append("&pres=")
                                                                        .append(selectedContact.presence).append("&v=midlet").toString()),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(36))) {
                                                                openUrl(Strings.buildUrl("/my/account/buycredit/?v=midlet", null), null,
                                                                        true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(5))) {
                                                                openUrl(Strings.buildUrl("/my/history/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(69))) {
                                                                openUrl(Strings.buildUrl("/my/account/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(313))) {
                                                                openUrl(Strings.buildUrl("/my/account/transfercredit/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(59))) {
                                                                openUrl(Strings.buildUrl("/my/settings/changepassword/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(57))) {
                                                                openUrl(Strings.buildUrl("/my/settings/changemobile/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                        } else if (chatStore.getType(chatStore.currentIndex) == 1 && contactList.getType(contactList.getSelectedIndex()) == 7) {
                                                            openUrl(contactList.getContact(contactList.getSelectedIndex()).link, null, true, true, null);
                                                            return;
                                                        }
                                                    } else if (menu.type == 10) {
                                                        deleteSelected();
                                                        clearScreenStack();
                                                        requestRepaint(Integer.MAX_VALUE);
                                                        return;
                                                    }
                                                } else if (menu.type == 46) {
                                                    // MenuItem type 46 with label 73 prompts for the chat
                                                    // panel's link.
                                                    handleCommandUrl(alertManager.getLink(), context);
                                                    return;
                                                }
                                            }
                                        } else if (stylePicker.getSelectedStyle() != -1) {
                                            display.setCurrent(messageBox);
                                            chatStore.getChat(chatStore.currentIndex).style = stylePicker.getSelectedStyle();
                                            return;
                                        }
                                    } else if (command != openLinkCommand) {
                                        if (command != okCommand && command != sendMessageCommand) {
                                            if (command == editFieldCommand) {
                                                // inputMode 50 is the default, under which the
                                                // text box submit writes the value into the focused
                                                // field; the cases below may replace it.
                                                inputMode = 50;
                                                switch (currentScreen) {
                                                    case 1:
                                                    case 9:
                                                    case 13:
                                                    case 15:
                                                    case 23:
                                                    case 30:
                                                    case 52:
                                                    case 53:
                                                    case 57:
                                                        {
                                                            // Field types 0, 1, 16 and 9 are edited in a text
                                                            // box and type 6 toggles. Any other type leaves the
                                                            // switch without action.
                                                            if (this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) != 0
                                                                    && this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) != 1
                                                                    && this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) != 16
                                                                    && this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) != 9) {
                                                                if (this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) == 6) {
                                                                    unnamed.AlertBox dialog;
                                                                    int fieldIndex;
                                                                    boolean checked;
                                                                    if (currentScreen == 13) {
                                                                        // fields 6 and 7 act as a radio pair
                                                                        if (this.currentForm.getSelectedIndex() != 6) {
                                                                            if (this.currentForm.getSelectedIndex() == 7) {
                                                                                fieldIndex = 6;
                                                                                this.currentForm.setChecked(7, true);
                                                                                dialog = this.currentForm;
                                                                                checked = false;
                                                                                dialog.setChecked(fieldIndex, checked);
                                                                            }
                                                                        } else {
                                                                            checked = false;
                                                                            this.currentForm.setChecked(6, true);
                                                                            fieldIndex = 7;
                                                                            dialog = this.currentForm;
                                                                            dialog.setChecked(fieldIndex, checked);
                                                                        }
                                                                    } else {
                                                                        dialog = this.currentForm;
                                                                        fieldIndex = this.currentForm.getSelectedIndex();
                                                                        if (this.currentForm.isChecked(this.currentForm.getSelectedIndex())) {
                                                                            checked = false;
                                                                        } else {
                                                                            checked = true;
                                                                        }
                                                                        dialog.setChecked(fieldIndex, checked);
                                                                    }
                                                                    requestRepaint(Integer.MAX_VALUE);
                                                                    return;
                                                                }
                                                                break;
                                                            }
                                                            // The username field on screen 9 cannot be edited.
                                                            if (currentScreen == 9 && this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) == 0
                                                                    && this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(197))) {
                                                                break;
                                                            }
                                                            // The port field (label 233) on screen 13 opens with
                                                            // constraint 2, TextField's numeric code.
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
                                                            // Screen 9 edits under inputMode 11 and screen 15
                                                            // under 9; other screens keep 50.
                                                            if (currentScreen != 9) {
                                                                if (currentScreen == 15) {
                                                                    inputMode = 9;
                                                                }
                                                            } else {
                                                                inputMode = 11;
                                                            }
                                                            String title = this.currentForm.getLabel(this.currentForm.getSelectedIndex());
                                                            String value;
                                                            if (this.currentForm.getValue(this.currentForm.getSelectedIndex()) != null) {
                                                                value = this.currentForm.getValue(this.currentForm.getSelectedIndex());
                                                            } else {
                                                                value = "";
                                                            }
                                                            // input constraints: 3 phone number, 65536 password
                                                            int constraints;
                                                            // Label 227 is masked as a password on every screen
                                                            // except 30.
                                                            if (!this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(199))) {
                                                                if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(227))
                                                                        && currentScreen != 30) {
                                                                    constraints = 65536;
                                                                } else {
                                                                    constraints = 0;
                                                                }
                                                            } else {
                                                                constraints = 3;
                                                            }
                                                            showInput(title, value, 320, constraints, inputMode);
                                                            return;
                                                        }
                                                    case 17:
                                                        // On screen 17, type 3 pushes a choice menu and type
                                                        // 6 toggles using the field's own checked flag.
                                                        if (this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) != 3) {
                                                            if (this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) == 6) {
                                                                unnamed.MenuItem field = (unnamed.MenuItem) this.currentForm.fields.elementAt(this.currentForm.getSelectedIndex());
                                                                unnamed.AlertBox dialog = this.currentForm;
                                                                int focus = this.currentForm.getSelectedIndex();
                                                                boolean checked;
                                                                if (field.checked) {
                                                                    checked = false;
                                                                } else {
                                                                    checked = true;
                                                                }
                                                                dialog.setChecked(focus, checked);
                                                            }
                                                        } else {
                                                            menuStack.addElement(buildNumberSourceMenu());
                                                        }
                                                        requestRepaint(Integer.MAX_VALUE);
                                                        return;
                                                    default:
                                                        {
                                                            // Other screens edit under inputMode 27. Screens
                                                            // 40 and 14 use the phone constraint, with
                                                            // inputMode 15 and 24. On screens 23 and 52 only
                                                            // label 199 gets the phone constraint.
                                                            inputMode = 27;
                                                            int constraints = 0;
                                                            if (currentScreen != 23) {
                                                                if (currentScreen == 52) {
                                                                    if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(199))) {
                                                                        constraints = 3;
                                                                    }
                                                                } else if (currentScreen == 17) {
                                                                    if (this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) == 6) {
                                                                        unnamed.AlertBox dialog = this.currentForm;
                                                                        int focus = this.currentForm.getSelectedIndex();
                                                                        boolean checked;
                                                                        if (this.currentForm.isChecked(this.currentForm.getSelectedIndex())) {
                                                                            checked = false;
                                                                        } else {
                                                                            checked = true;
                                                                        }
                                                                        dialog.setChecked(focus, checked);
                                                                        requestRepaint(Integer.MAX_VALUE);
                                                                        return;
                                                                    }
                                                                    inputMode = 6;
                                                                    constraints = 0;
                                                                } else if (currentScreen != 40) {
                                                                    if (currentScreen == 14) {
                                                                        constraints = 3;
                                                                        inputMode = 24;
                                                                    }
                                                                } else {
                                                                    constraints = 3;
                                                                    inputMode = 15;
                                                                }
                                                            } else if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(199))) {
                                                                constraints = 3;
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
                                            } else if (command == logoutCommand) {
                                                // On screens 15 and 49 the app quits at once.
                                                // Elsewhere inputMode 68 is set and a logout is
                                                // sent first.
                                                if (currentScreen != 15 && currentScreen != 49) {
                                                    inputMode = 68;
                                                    showWaitDialog(Strings.get(182));
                                                    this.chatSession.sendCommand((short) 300);
                                                    return;
                                                }
                                                midlet.quit();
                                                return;
                                            }
                                        } else {
                                            unnamed.MenuItem form = getTopModal();
                                            // While a text box is current, its input is handled
                                            // according to inputMode, the value it was opened
                                            // with. The form handling further down runs only when
                                            // no text box is current.
                                            if (display.getCurrent() == inputBox || display.getCurrent() == messageBox) {
                                                switch (inputMode) {
                                                    case 0:
                                                    case 8:
                                                    case 10:
                                                        // inputMode 0, 8 and 10 share the hasText
                                                        // check. 0 creates a group, 10 sends a request for
                                                        // selectedGroup's group, and 8 sends message type
                                                        // 9 to selectedContact.
                                                        if (hasText(inputBox)) {
                                                            if (inputMode != 0) {
                                                                if (inputMode != 10) {
                                                                    if (inputMode == 8) {
                                                                        showWaitDialog(Strings.get(238));
                                                                        this.chatSession.sendMessage((short) 9, selectedContact.username, selectedContact.id,
                                                                                inputBox.getString(), null, (short) 1, -1);
                                                                        return;
                                                                    }
                                                                    return;
                                                                }
                                                                showWaitDialog(Strings.get(238));
                                                                this.chatSession.renameGroup(inputBox.getString(), selectedGroup.groupId);
                                                                return;
                                                            }
                                                            showWaitDialog(Strings.get(238));
                                                            this.chatSession.createGroup(inputBox.getString());
                                                            return;
                                                        }
                                                        return;
                                                    // inputMode 1 and 2 form a two-step send. Step 1
                                                    // keeps the text in inputText and opens the number
                                                    // prompt under inputMode 2, with constraint 3 and
                                                    // prefilled with selectedContact's mobile number when
                                                    // known. Step 2 sends inputText to the number
                                                    // entered. Cancelling step 2 reopens step 1 with the
                                                    // draft.
                                                    case 1:
                                                        if (hasText(inputBox)) {
                                                            inputText = inputBox.getString();
                                                            String title = Strings.get(199);
                                                            String number;
                                                            if (selectedContact != null && selectedContact.mobile != null) {
                                                                number = selectedContact.mobile;
                                                            } else {
                                                                number = "";
                                                            }
                                                            showInput(title, number, 320, TextField.PHONENUMBER, 2);
                                                            return;
                                                        }
                                                        return;
                                                    case 2:
                                                        if (hasText(inputBox)) {
                                                            closeProgressDialog();
                                                            showWaitDialog(Strings.get(283));
                                                            this.chatSession.sendMessage((short) 2, inputBox.getString(), -1, inputText, null,
                                                                    (short) 1, -1);
                                                            return;
                                                        }
                                                        return;
                                                    case 4:
                                                        // inputMode 4 and 5 chain the same way. Step 4
                                                        // keeps the number in inputText and asks for text
                                                        // 104 under inputMode 5.
                                                        if (hasText(inputBox)) {
                                                            closeProgressDialog();
                                                            inputText = inputBox.getString();
                                                            showInput(Strings.get(104), "", 320, TextField.ANY, 5);
                                                            return;
                                                        }
                                                        return;
                                                    case 5:
                                                        // Step 5 pushes the contact picker only when the
                                                        // text is not blank and the picker holds more than
                                                        // one item. In every other case the method returns
                                                        // with the text box still current; only the
                                                        // pushed-picker path goes on to show the canvas.
                                                        if (inputBox.getString() != null
                                                                && !inputBox.getString().trim().equals("")) {
                                                            unnamed.MenuItem pickerMenu = buildGroupPickerMenu(Strings.get(17), false);
                                                            if (pickerMenu.getItemCount() > 1) {
                                                                menuStack.addElement(pickerMenu);
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                break;
                                                            }
                                                        }
                                                        return;
                                                    case 6:
                                                    case 9:
                                                    case 11:
                                                    case 15:
                                                    case 24:
                                                    case 25:
                                                    case 27:
                                                    case 50:
                                                        {
                                                            String text = inputBox.getString();
                                                            // Input under title 328 is stored lowercased,
                                                            // without closeProgressDialog. Other input runs closeProgressDialog and
                                                            // is stored as typed. Under inputMode 6 the text
                                                            // also becomes the field's shown value, and
                                                            // depending on the title it becomes calleeNumber
                                                            // (101) or callerNumber (303).
                                                            if (!((Displayable) inputBox).getTitle().equals(Strings.get(328))) {
                                                                closeProgressDialog();
                                                                this.currentForm.setValue(this.currentForm.getSelectedIndex(), text);
                                                                if (inputMode == 6) {
                                                                    this.currentForm.setDisplayValue(this.currentForm.getSelectedIndex(), text);
                                                                    if (!((Displayable) inputBox).getTitle()
                                                                            .equals(Strings.get(101))) {
                                                                        if (((Displayable) inputBox).getTitle()
                                                                                .equals(Strings.get(303))) {
                                                                            callerNumber = text;
                                                                        }
                                                                        break;
                                                                    }
                                                                    calleeNumber = text;
                                                                }
                                                                break;
                                                            }
                                                            this.currentForm.setValue(this.currentForm.getSelectedIndex(), inputBox.getString().toLowerCase());
                                                            break;
                                                        }
                                                    case 7:
                                                        {
                                                            String message = messageBox.getString().trim();
                                                            if (message.length() > 0) {
                                                                // The lookup of the current chat, the local echo and
                                                                // the send all run under chatStore's monitor. Other
                                                                // code that synchronizes on chatStore therefore
                                                                // cannot change or close the page between them.
                                                                synchronized (chatStore) {
                                                                    unnamed.MenuItem chat = chatStore.getChat(chatStore.currentIndex);
                                                                    // Text starting with "/" is sent but not echoed into
                                                                    // the chat. Any other text is first marked read and
                                                                    // added locally, with ownMessageTokens applied.
                                                                    if (!message.startsWith("/")) {
                                                                        chat.markRead();
                                                                        chat.addMessage(0, userPrefs.getString((short) 1), message, matchTokens(message, ownMessageTokens),
                                                                                (short) 1, -1, chat.style, ownMessageTokens);
                                                                    }
                                                                    // A chat with a chatId goes through
                                                                    // sendGroupMessage. Otherwise a known contact id
                                                                    // sends to the peer name with that id. Without an
                                                                    // id, the first non-null of username, IM handle,
                                                                    // phone number, email and alias is the address. If
                                                                    // all of them are null, the text is echoed but
                                                                    // nothing is sent.
                                                                    if (chat.chatId == null) {
                                                                        if (chat.getContactId() == -1) {
                                                                            if (chat.getUserName() == null) {
                                                                                if (chat.getEmailAddress() == null) {
                                                                                    if (chat.getMobileNumber() == null) {
                                                                                        if (chat.getScreenName() == null) {
                                                                                            if (chat.getDisplayName() != null) {
                                                                                                this.chatSession.sendMessage((short) chat.getImType(), chat.getDisplayName(), -1, message,
                                                                                                        null, (short) 1, chat.style);
                                                                                            }
                                                                                        } else {
                                                                                            this.chatSession.sendMessage((short) chat.getImType(), chat.getScreenName(), -1, message,
                                                                                                    null, (short) 1, chat.style);
                                                                                        }
                                                                                    } else {
                                                                                        this.chatSession.sendMessage((short) chat.getImType(), chat.getMobileNumber(), -1, message,
                                                                                                null, (short) 1, chat.style);
                                                                                    }
                                                                                } else {
                                                                                    this.chatSession.sendMessage((short) chat.getImType(), chat.getEmailAddress(), -1, message,
                                                                                            null, (short) 1, chat.style);
                                                                                }
                                                                            } else {
                                                                                this.chatSession.sendMessage((short) chat.getImType(), chat.getUserName(), -1, message,
                                                                                        null, (short) 1, chat.style);
                                                                            }
                                                                        } else {
                                                                            this.chatSession.sendMessage((short) chat.getImType(), chat.getContactName(), chat.getContactId(),
                                                                                    message, null, (short) 1, chat.style);
                                                                        }
                                                                    } else {
                                                                        this.chatSession.sendChatMessage((short) chat.getImType(), chat.chatId, message,
                                                                                chat.getChatType(), null, (short) 1, chat.style);
                                                                    }
                                                                }
                                                                // Screen 6 is set only after a non-empty message.
                                                                // Empty input returns with messageBox still current.
                                                                currentScreen = 6;
                                                                break;
                                                            }
                                                            return;
                                                        }
                                                    case 13:
                                                        if (hasText(inputBox)) {
                                                            showWaitDialog(Strings.get(238));
                                                            this.chatSession.sendRequest((short) 204, inputBox.getString());
                                                        }
                                                        break;
                                                    case 38:
                                                        if (hasText(inputBox)) {
                                                            clearScreenStack();
                                                            // The typed name is lowercased both for the new
                                                            // contact and for its field 57.
                                                            unnamed.ContactEntry contact = new unnamed.ContactEntry(inputBox.getString().toLowerCase(),
                                                                    1, 1, 0);
                                                            contact.setField(57, inputBox.getString().toLowerCase());
                                                            chatStore.openChat(contact, 1, 1);
                                                            break;
                                                        }
                                                        return;
                                                    case 47:
                                                        chatStore.getDialog(chatStore.currentIndex).submitInput(inputBox.getString());
                                                        break;
                                                    case 54:
                                                        // updateStatusMessage receives the new text and the
                                                        // old status (userPrefs key 4), so the read
                                                        // must come before the put below overwrites it.
                                                        this.chatSession.changeStatusMessage(inputBox.getString(), userPrefs.getString((short) 4));
                                                        clearScreenStack();
                                                        userPrefs.put(new unnamed.MenuItem((short) 4, inputBox.getString()));
                                                        saveUserPrefs();
                                                        requestRepaint(Integer.MAX_VALUE);
                                                        break;
                                                    case 109:
                                                        if (inputBox.getString() != null
                                                                && inputBox.getString().trim().length() > 0) {
                                                            openPrivateChat(inputBox.getString(), (byte) 1);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Every case that breaks out of the switch returns
                                                // to the canvas. Cases that return early keep the
                                                // text box showing.
                                                display.setCurrent(this);
                                                requestRepaint(Integer.MAX_VALUE);
                                                return;
                                            }
                                            if (form == null) {
                                                unnamed.PageView context = chatStore.getDialog(chatStore.currentIndex);
                                                saveForm: switch (currentScreen) {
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
                                                    case 52:
                                                    case 53:
                                                    case 54:
                                                    case 57:
                                                        {
                                                            unnamed.MenuItem errorMenu = new unnamed.MenuItem(2, Strings.get(120), false, false);
                                                            // The focused field's label routes the command
                                                            // before any field is saved. 145 asks for page 4 on
                                                            // screen 17 or page 5 on screen 30. 86 moves to
                                                            // screen 54, 189 presets socketPort and opens screen
                                                            // 13, and 306 and 148 connect at once. 117 opens a
                                                            // numeric prompt, 262 moves to screen 40, 298
                                                            // disconnects or consumes skipNextBackHandling, 127 moves
                                                            // to screen 14, 247 requests an update and 307 opens
                                                            // a fixed help page. Only a focused field with none
                                                            // of these labels runs the full scan and save below.
                                                            if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).compareTo(Strings.get(145)) != 0) {
                                                                if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(86))) {
                                                                    currentScreen = 54;
                                                                    requestRepaint(Integer.MAX_VALUE);
                                                                    return;
                                                                }
                                                                if (!this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(189))) {
                                                                    if (!this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(306))) {
                                                                        if (!this.currentForm.getLabel(this.currentForm.getSelectedIndex())
                                                                                .equals(Strings.get(148))) {
                                                                            if (!this.currentForm.getLabel(this.currentForm.getSelectedIndex())
                                                                                    .equals(Strings.get(117))) {
                                                                                if (!this.currentForm.getLabel(this.currentForm.getSelectedIndex())
                                                                                        .equals(Strings.get(262))) {
                                                                                    if (!this.currentForm.getLabel(this.currentForm.getSelectedIndex())
                                                                                            .equals(Strings.get(298))) {
                                                                                        if (!this.currentForm.getLabel(this.currentForm.getSelectedIndex())
                                                                                                .equals(Strings.get(127))) {
                                                                                            if (!this.currentForm.getLabel(this.currentForm.getSelectedIndex())
                                                                                                    .equals(Strings.get(247))) {
                                                                                                if (!this.currentForm.getLabel(this.currentForm.getSelectedIndex())
                                                                                                        .equals(Strings.get(307))) {
                                                                                                boolean profileFlag = false;
                                                                                                String notes = null;
                                                                                                String extraField = null;
                                                                                                String mobile = null;
                                                                                                String extraPhone = null;
                                                                                                int valid = 1;
                                                                                                boolean firstRoomOption = false;
                                                                                                String choiceValue = null;
                                                                                                String serverPort = null;
                                                                                                int index = 0;
                                                                                                String username = null;
                                                                                                String emailAddress = null;
                                                                                                String displayName = null;
                                                                                                String loginName = null;
                                                                                                boolean secondRoomOption = false;
                                                                                                String serverAddress = null;
                                                                                                String password = null;
                                                                                                int useSocket = 0;
                                                                                                String officePhone = null;
                                                                                                int selectedType = -1;
                                                                                                int useHttp = 0;
                                                                                                calleeNumber = null;
                                                                                                callerNumber = null;
                                                                                                String homePhone = null;
                                                                                                // fieldValue falls back to extraPhone unless a field keeps it
                                                                                                while (index < this.currentForm.size()) {
                                                                                                // Each field is classified first by getFieldType and
                                                                                                // then by its label string. The first required field
                                                                                                // found empty sets valid to 0, adds one line to
                                                                                                // errorMenu and breaks out of the loop. So only that
                                                                                                // field is reported, and the fields after it are
                                                                                                // never read.
                                                                                                String label = this.currentForm.getLabel(index);
                                                                                                String fieldValue = this.currentForm.getValue(index);
                                                                                                int hasValue;
                                                                                                // A value of just "+" counts as empty. Option 118
                                                                                                // opens its phone prompt already holding "+", so
                                                                                                // accepting that prompt unchanged must not pass as a
                                                                                                // number.
                                                                                                if (fieldValue != null && fieldValue.length() > 0
                                                                                                        && fieldValue.compareTo("+") != 0) {
                                                                                                hasValue = 1;
                                                                                                } else {
                                                                                                hasValue = 0;
                                                                                                }
                                                                                                if (this.currentForm.getFieldType(index) != 0
                                                                                                        && this.currentForm.getFieldType(index) != 16
                                                                                                        && this.currentForm.getFieldType(index) != 3) {
                                                                                                if (this.currentForm.getFieldType(index) != 9) {
                                                                                                if (this.currentForm.getFieldType(index) == 1) {
                                                                                                // Only the type-1 field labelled 227 is read; it is
                                                                                                // required and always lands in password. Other
                                                                                                // type-1 fields are skipped.
                                                                                                if (label.equals(Strings.get(227))) {
                                                                                                if (hasValue == 0) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(Strings.format(Strings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                if (currentScreen == 15) {
                                                                                                password = fieldValue.toString();
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                password = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (this.currentForm.getFieldType(index) != 12) {
                                                                                                if (this.currentForm.getFieldType(index) == 6) {
                                                                                                if (!this.currentForm.getValue(index).equals("TC")) {
                                                                                                if (!this.currentForm.getValue(index).equals(Strings.get(306))) {
                                                                                                if (!this.currentForm.getValue(index).equals(Strings.get(148))) {
                                                                                                if (!this.currentForm.getValue(index).equals(Strings.get(289))) {
                                                                                                if (!this.currentForm.getValue(index).equals(Strings.get(23))) {
                                                                                                if (!this.currentForm.getValue(index).equals(Strings.get(33))) {
                                                                                                if (!this.currentForm.getValue(index).equals(Strings.get(252))) {
                                                                                                if (!this.currentForm.getValue(index).equals(Strings.get(27))) {
                                                                                                if (!this.currentForm.getValue(index).equals(Strings.get(184))) {
                                                                                                if (!this.currentForm.getValue(index).equals(Strings.get(46))) {
                                                                                                // Type-6 fields not matched by value above are plain
                                                                                                // on/off settings keyed by their label. Label 206
                                                                                                // maps to setting 4, 344 to 5, 18 to 7, 141 to 3,
                                                                                                // 363 to 21, and any other label to 6. The single
                                                                                                // toggles for label 27 on type-24 menus use the same
                                                                                                // label-to-setting pairs, so both places have to
                                                                                                // change together.
                                                                                                int settingId;
                                                                                                if (!this.currentForm.getLabel(index).equals(Strings.get(206))) {
                                                                                                if (!this.currentForm.getLabel(index).equals(Strings.get(344))) {
                                                                                                if (!this.currentForm.getLabel(index).equals(Strings.get(18))) {
                                                                                                if (!this.currentForm.getLabel(index).equals(Strings.get(141))) {
                                                                                                if (this.currentForm.getLabel(index).equals(Strings.get(363))) {
                                                                                                settingId = 21;
                                                                                                } else {
                                                                                                settingId = 6;
                                                                                                }
                                                                                                } else {
                                                                                                settingId = 3;
                                                                                                }
                                                                                                } else {
                                                                                                settingId = 7;
                                                                                                }
                                                                                                } else {
                                                                                                settingId = 5;
                                                                                                }
                                                                                                } else {
                                                                                                settingId = 4;
                                                                                                }
                                                                                                int settingValue;
                                                                                                if (this.currentForm.isChecked(index)) {
                                                                                                settingValue = 1;
                                                                                                } else {
                                                                                                settingValue = 0;
                                                                                                }
                                                                                                fieldValue = extraPhone;
                                                                                                saveSetting(settingId, settingValue);
                                                                                                } else {
                                                                                                int settingValue;
                                                                                                if (!this.currentForm.isChecked(index)) {
                                                                                                settingValue = 1;
                                                                                                } else {
                                                                                                settingValue = 2;
                                                                                                }
                                                                                                fieldValue = extraPhone;
                                                                                                saveSetting(15, settingValue);
                                                                                                }
                                                                                                } else {
                                                                                                int settingValue;
                                                                                                if (!this.currentForm.isChecked(index)) {
                                                                                                settingValue = 0;
                                                                                                } else {
                                                                                                settingValue = 1;
                                                                                                }
                                                                                                // The field valued 184 mirrors userPrefs key 7,
                                                                                                // the key the label-184 toggle flips. loginPresence
                                                                                                // becomes 99 when the field is checked and 1 when it
                                                                                                // is not.
                                                                                                userPrefs.put(new unnamed.MenuItem((short) 7, settingValue));
                                                                                                saveUserPrefs();
                                                                                                if (!this.currentForm.isChecked(index)) {
                                                                                                loginPresence = 1;
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                loginPresence = 99;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                }
                                                                                                } else {
                                                                                                int settingValue;
                                                                                                if (this.currentForm.isChecked(index)) {
                                                                                                settingValue = 1;
                                                                                                } else {
                                                                                                settingValue = 0;
                                                                                                }
                                                                                                fieldValue = extraPhone;
                                                                                                // The field valued 27 writes userPrefs key 5,
                                                                                                // the key the label-27 toggle uses on menus that are
                                                                                                // not type 24.
                                                                                                userPrefs.put(new unnamed.MenuItem((short) 5, settingValue));
                                                                                                saveUserPrefs();
                                                                                                }
                                                                                                } else {
                                                                                                int settingValue;
                                                                                                if (!this.currentForm.isChecked(index)) {
                                                                                                settingValue = 0;
                                                                                                } else {
                                                                                                settingValue = 1;
                                                                                                }
                                                                                                // The field valued 252 writes userPrefs key 8,
                                                                                                // the key the label-252 toggle flips.
                                                                                                userPrefs.put(new unnamed.MenuItem((short) 8, settingValue));
                                                                                                saveUserPrefs();
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                firstRoomOption = this.currentForm.isChecked(index);
                                                                                                }
                                                                                                } else {
                                                                                                secondRoomOption = this.currentForm.isChecked(index);
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                profileFlag = this.currentForm.isChecked(index);
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (!this.currentForm.isChecked(index)) {
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                useSocket = 0;
                                                                                                fieldValue = extraPhone;
                                                                                                useHttp = 1;
                                                                                                }
                                                                                                } else if (this.currentForm.isChecked(index)) {
                                                                                                useHttp = 0;
                                                                                                useSocket = 1;
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                // terms and conditions must be accepted
                                                                                                if (!this.currentForm.isChecked(index)) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(Strings.get(352));
                                                                                                break;
                                                                                                }
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (currentScreen != 57 && currentScreen != 52 && currentScreen != 1) {
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                // Choice fields (type 12) are read only on screens
                                                                                                // 57, 52 and 1. On any other screen their selection
                                                                                                // has no effect on what is submitted.
                                                                                                unnamed.MenuItem choiceField = (unnamed.MenuItem) this.currentForm.fields.elementAt(index);
                                                                                                if (choiceField.selection != 1) {
                                                                                                if (choiceField.selection != -1) {
                                                                                                if (!choiceField.caption.equals(Strings.get(188))) {
                                                                                                if (choiceField.caption.equals(Strings.get(134))) {
                                                                                                fieldValue = extraPhone;
                                                                                                choiceValue = ((unnamed.MenuItem) choiceField.items.elementAt(choiceField.selection)).valueText;
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                selectedType = Integer.parseInt(((unnamed.MenuItem) choiceField.items.elementAt(choiceField.selection)).valueText);
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(Strings.format(Strings.get(167), choiceField.caption));
                                                                                                }
                                                                                                }
                                                                                                } else if (label.equals(Strings.get(199))) {
                                                                                                if (hasValue == 0) {
                                                                                                // A type-9 field labelled 199 is required on every
                                                                                                // screen except 9. On screen 9 an empty one just
                                                                                                // leaves mobileNumber null.
                                                                                                if (currentScreen != 9) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(Strings.format(Strings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                mobile = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (!label.equals(Strings.get(328))) {
                                                                                                if (!label.equals(Strings.get(104))
                                                                                                        && !label.equals(Strings.get(357))
                                                                                                        && !label.equals(Strings.get(212))) {
                                                                                                if (!label.equals(Strings.get(197))) {
                                                                                                if (!label.equals(Strings.get(208))) {
                                                                                                if (!label.equals(Strings.get(20))) {
                                                                                                if (!label.equals(Strings.get(143))) {
                                                                                                if (!label.equals(Strings.get(366))) {
                                                                                                if (!label.equals(Strings.get(346))) {
                                                                                                if (!label.equals(Strings.get(227))) {
                                                                                                if (!label.equals(Strings.get(268))) {
                                                                                                if (!label.equals(Strings.get(199))) {
                                                                                                if (!label.equals(Strings.get(200))) {
                                                                                                if (!label.equals(Strings.get(201))) {
                                                                                                if (!label.equals(Strings.get(285))) {
                                                                                                if (label.equals(Strings.get(233))) {
                                                                                                if (hasValue == 0) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(Strings.format(Strings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                serverPort = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                if (hasValue == 0) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(Strings.format(Strings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                serverAddress = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                if (hasValue == 0) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(Strings.format(Strings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                callerNumber = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                if (hasValue == 0) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(Strings.format(Strings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                calleeNumber = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (hasValue == 0) {
                                                                                                // Same rule for a text field labelled 199: it is
                                                                                                // required everywhere but screen 9.
                                                                                                if (currentScreen != 9) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(Strings.format(Strings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                mobile = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                if (hasValue == 0) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(Strings.format(Strings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                extraField = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                if (hasValue == 0) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(Strings.format(Strings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                password = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (hasValue == 0) {
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                officePhone = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (hasValue != 0) {
                                                                                                notes = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (hasValue == 0) {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (hasValue != 0) {
                                                                                                emailAddress = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (hasValue != 0) {
                                                                                                homePhone = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (hasValue == 0) {
                                                                                                // Username (label 197) is also required everywhere
                                                                                                // but screen 9, where it can stay empty.
                                                                                                if (currentScreen != 9) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(Strings.format(Strings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                username = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                // The display-name labels 104, 357 and 212 must
                                                                                                // contain more than whitespace. For the other
                                                                                                // required fields a value made only of spaces still
                                                                                                // counts as present.
                                                                                                if (hasValue == 0 || fieldValue.trim().equals("")) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(Strings.format(Strings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                displayName = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                // Label 328 is required on every screen. On screen
                                                                                                // 15 its value is also the username that login
                                                                                                // receives.
                                                                                                if (hasValue == 0) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(Strings.format(Strings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                loginName = this.currentForm.getValue(index);
                                                                                                if (currentScreen == 15) {
                                                                                                username = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                }
                                                                                                index++;
                                                                                                // extraPhone is rebuilt from fieldValue at the end
                                                                                                // of every pass, and nearly every branch above first
                                                                                                // resets fieldValue to extraPhone, so normally the
                                                                                                // value just carries over unchanged. The one branch
                                                                                                // that leaves fieldValue as read is a non-empty text
                                                                                                // field labelled string 143. Its text then becomes
                                                                                                // extraPhone for every later pass, and it is the
                                                                                                // value updateContact receives on screen 9. Example:
                                                                                                // fields [104 "a", 143 "555", 366 "x"] leave
                                                                                                // extraPhone null after the first pass and "555"
                                                                                                // from the second pass on.
                                                                                                extraPhone = fieldValue;
                                                                                                }
                                                                                                // Each screen passes on only the values its own form
                                                                                                // set. Values for labels a form lacks stay null, so
                                                                                                // on screen 9, for example, any contact field left
                                                                                                // out of the dialog is sent as null.
                                                                                                if (valid != 0) {
                                                                                                switch (currentScreen) {
                                                                                                case 1:
                                                                                                {
                                                                                                showWaitDialog(Strings.get(238));
                                                                                                ChatSession eventDispatcher = this.chatSession;
                                                                                                String type3Value;
                                                                                                // selectedType comes from the choice field captioned
                                                                                                // 188 and decides which addContact slot receives
                                                                                                // accountName. Types 3, 2, 4 and 6 fill the fourth
                                                                                                // to seventh arguments, type 7 keeps accountName in
                                                                                                // the eighth, and any other type sends all five as
                                                                                                // null. Example: selectedType 4 sends accountName
                                                                                                // only as the sixth argument, with null in the
                                                                                                // eighth.
                                                                                                if (selectedType == 3) {
                                                                                                type3Value = loginName;
                                                                                                } else {
                                                                                                type3Value = null;
                                                                                                }
                                                                                                String type2Value;
                                                                                                if (selectedType == 2) {
                                                                                                type2Value = loginName;
                                                                                                } else {
                                                                                                type2Value = null;
                                                                                                }
                                                                                                String type4Value;
                                                                                                if (selectedType == 4) {
                                                                                                type4Value = loginName;
                                                                                                } else {
                                                                                                type4Value = null;
                                                                                                }
                                                                                                String type6Value;
                                                                                                if (selectedType == 6) {
                                                                                                type6Value = loginName;
                                                                                                } else {
                                                                                                type6Value = null;
                                                                                                }
                                                                                                if (selectedType != 7) {
                                                                                                loginName = null;
                                                                                                }
                                                                                                int choice;
                                                                                                // choiceValue comes from the field captioned 134.
                                                                                                // Null, or a value equal to string 218, means no
                                                                                                // choice and becomes -1. Any other value goes to
                                                                                                // Integer.parseInt, which throws
                                                                                                // NumberFormatException for non-numeric text.
                                                                                                if (choiceValue != null && !choiceValue.equals(Strings.get(218))) {
                                                                                                choice = Integer.parseInt(choiceValue);
                                                                                                } else {
                                                                                                choice = -1;
                                                                                                }
                                                                                                eventDispatcher.addContact(null, null, null, type3Value, type2Value, type4Value, type6Value,
                                                                                                        loginName, choice, false, null);
                                                                                                break saveForm;
                                                                                                }
                                                                                                case 9:
                                                                                                showWaitDialog(Strings.get(238));
                                                                                                this.chatSession.updateContact(displayName, mobile, username, homePhone, officePhone, emailAddress, extraPhone, notes,
                                                                                                        selectedContact.id, selectedContact.groupId);
                                                                                                break saveForm;
                                                                                                case 13:
                                                                                                // showLoginAfterConnect is raised only when no reconnect
                                                                                                // is already under way. The quick-connect paths for
                                                                                                // labels 148 and 306 use the same guard.
                                                                                                if (!inWelcomeFlow) {
                                                                                                showLoginAfterConnect = true;
                                                                                                }
                                                                                                // useSocket and useHttp come from the type-6 fields
                                                                                                // valued 306 and 148. Each checked field sets its
                                                                                                // own flag and clears the other, so when both are
                                                                                                // checked the later one in the dialog wins. With
                                                                                                // neither checked, connectionType and the stored
                                                                                                // addresses keep their previous values.
                                                                                                if (useSocket == 0) {
                                                                                                if (useHttp != 0) {
                                                                                                connectionType = 1;
                                                                                                ChatSession.gatewayUrl = serverAddress;
                                                                                                if (!serverAddress.startsWith("http://")) {
                                                                                                ChatSession.gatewayUrl = new StringBuffer().append("http://")
                                                                                                        .append(serverAddress).toString();
                                                                                                }
                                                                                                if (!serverAddress.endsWith("/")) {
                                                                                                ChatSession.gatewayUrl = new StringBuffer().append(ChatSession.gatewayUrl)
                                                                                                        .append("/").toString();
                                                                                                }
                                                                                                }
                                                                                                } else {
                                                                                                connectionType = 2;
                                                                                                ChatSession.proxyAddress = serverAddress;
                                                                                                ChatSession.proxyPort = serverPort;
                                                                                                }
                                                                                                showProgressDialog(1, Strings.get(308));
                                                                                                this.chatSession.sendCommand((short) 2);
                                                                                                break saveForm;
                                                                                                case 14:
                                                                                                showWaitDialog(Strings.get(263));
                                                                                                this.chatSession.recoverPassword(mobile);
                                                                                                break saveForm;
                                                                                                case 15:
                                                                                                login(username, password);
                                                                                                break saveForm;
                                                                                                case 17:
                                                                                                showWaitDialog(Strings.get(264));
                                                                                                if (this.currentForm.getLabel(this.currentForm.getSelectedIndex())
                                                                                                        .equals(Strings.get(47))) {
                                                                                                // The raw values of fields 1 and 4 are stored under
                                                                                                // record keys "27" and "28" before the numbers are
                                                                                                // submitted. Option 243 in the case-43 menu reads
                                                                                                // the same keys back: "27" when field 1 has focus,
                                                                                                // "28" otherwise.
                                                                                                addUniqueRecord("27", this.currentForm.getDisplayValue(1));
                                                                                                addUniqueRecord("28", this.currentForm.getDisplayValue(4));
                                                                                                ChatSession eventDispatcher = this.chatSession;
                                                                                                // calleeNumber and callerNumber were set to null at
                                                                                                // the start of the scan above. The scan refilled
                                                                                                // them from the fields labelled 200 and 201, which
                                                                                                // hold what the case-41 picker or a inputMode 6
                                                                                                // text box stored there.
                                                                                                String secondNumber = callerNumber;
                                                                                                String firstNumber = calleeNumber;
                                                                                                int option;
                                                                                                // Without useSavedCallMode the option is fixed
                                                                                                // at 1. Otherwise it is setting 15, which the scan
                                                                                                // stores as 1 for an unchecked field valued 46 and
                                                                                                // as 2 for a checked one.
                                                                                                if (!useSavedCallMode) {
                                                                                                option = 1;
                                                                                                } else {
                                                                                                option = loadIntSetting(15);
                                                                                                }
                                                                                                eventDispatcher.requestCall(secondNumber, firstNumber, 1, option);
                                                                                                break saveForm;
                                                                                                }
                                                                                                if (this.currentForm.getLabel(this.currentForm.getSelectedIndex())
                                                                                                        .equals(Strings.get(78))) {
                                                                                                this.chatSession.requestCall(callerNumber, calleeNumber, 1, 0);
                                                                                                }
                                                                                                break saveForm;
                                                                                                case 23:
                                                                                                showWaitDialog(Strings.get(238));
                                                                                                this.chatSession.inviteBySms(mobile, displayName);
                                                                                                break saveForm;
                                                                                                case 30:
                                                                                                showWaitDialog(Strings.get(238));
                                                                                                this.chatSession.register(loginName, password, mobile,
                                                                                                        unnamed.AlertBox.registrationReply.getString((short) 2), extraField);
                                                                                                break saveForm;
                                                                                                case 40:
                                                                                                showWaitDialog(Strings.get(238));
                                                                                                this.chatSession.sendRequest((short) 205, mobile);
                                                                                                break saveForm;
                                                                                                case 52:
                                                                                                {
                                                                                                showWaitDialog(Strings.get(238));
                                                                                                ChatSession eventDispatcher = this.chatSession;
                                                                                                int choice;
                                                                                                if (choiceValue != null && !choiceValue.equals(Strings.get(218))) {
                                                                                                choice = Integer.parseInt(choiceValue);
                                                                                                } else {
                                                                                                choice = -1;
                                                                                                }
                                                                                                eventDispatcher.addContact(displayName, mobile, null, null, null, null, null,
                                                                                                        null, choice, false, null);
                                                                                                break saveForm;
                                                                                                }
                                                                                                case 53:
                                                                                                {
                                                                                                showWaitDialog(Strings.get(238));
                                                                                                int isType4;
                                                                                                if (!this.currentForm.getLabel(this.currentForm.getSelectedIndex())
                                                                                                        .equals(Strings.get(4))) {
                                                                                                isType4 = 0;
                                                                                                } else {
                                                                                                isType4 = 1;
                                                                                                }
                                                                                                int firstOption;
                                                                                                if (!firstRoomOption) {
                                                                                                firstOption = 0;
                                                                                                } else {
                                                                                                firstOption = 1;
                                                                                                }
                                                                                                int secondOption;
                                                                                                if (!secondRoomOption) {
                                                                                                secondOption = 0;
                                                                                                } else {
                                                                                                secondOption = 1;
                                                                                                }
                                                                                                this.chatSession.updatePrivacy(accountName, (byte) isType4, (byte) firstOption,
                                                                                                        (byte) secondOption);
                                                                                                break saveForm;
                                                                                                }
                                                                                                case 57:
                                                                                                {
                                                                                                showWaitDialog(Strings.get(238));
                                                                                                ChatSession eventDispatcher = this.chatSession;
                                                                                                int choice;
                                                                                                if (choiceValue != null && !choiceValue.equals(Strings.get(218))) {
                                                                                                choice = Integer.parseInt(choiceValue);
                                                                                                } else {
                                                                                                choice = -1;
                                                                                                }
                                                                                                eventDispatcher.addContact(null, null, loginName, null, null, null, null,
                                                                                                        null, choice, profileFlag, null);
                                                                                                break saveForm;
                                                                                                }
                                                                                                default:
                                                                                                break saveForm;
                                                                                                }
                                                                                                }
                                                                                                // Only a failed validation reaches this line. Every
                                                                                                // case of the switch above leaves with break
                                                                                                // saveForm, which jumps past it, so modalStack only
                                                                                                // ever receives a menu that holds at least one
                                                                                                // missing-field line.
                                                                                                modalStack.addElement(errorMenu);
                                                                                                break;
                                                                                                }
                                                                                                openUrl("http://www.chatservice.example/sites/index.php?c=help&v=wap&a=tc");
                                                                                                break;
                                                                                            }
                                                                                            showProgressDialog(1, Strings.get(264));
                                                                                            this.chatSession.startRegistration();
                                                                                            requestRepaint(Integer.MAX_VALUE);
                                                                                            break;
                                                                                        }
                                                                                        currentScreen = 14;
                                                                                        break;
                                                                                    }
                                                                                    // skipNextBackHandling is a one-shot flag. When it is set,
                                                                                    // this press only clears it and skips disconnect(2).
                                                                                    // A later press disconnects unless something has set
                                                                                    // the flag again.
                                                                                    if (skipNextBackHandling) {
                                                                                        skipNextBackHandling = false;
                                                                                    } else {
                                                                                        continueAfterLogin(2);
                                                                                    }
                                                                                    chatStore.show(chatStore.currentIndex);
                                                                                    break;
                                                                                }
                                                                                currentScreen = 40;
                                                                                break;
                                                                            }
                                                                            showInput(Strings.get(117), "", 320, TextField.NUMERIC, 13);
                                                                            return;
                                                                        }
                                                                        // The gateway is reset to the fixed default and
                                                                        // sessionId is cleared before packet 2 is sent, so
                                                                        // no address has to be typed for this path.
                                                                        if (!inWelcomeFlow) {
                                                                            showLoginAfterConnect = true;
                                                                        }
                                                                        connectionType = 1;
                                                                        ChatSession.gatewayUrl = "http://gateway.chatservice.example/";
                                                                        this.chatSession.sessionId = null;
                                                                        showProgressDialog(1, new StringBuffer().append(Strings.get(308))
                                                                                .append(Strings.get(148)).toString());
                                                                        this.chatSession.sendCommand((short) 2);
                                                                        requestRepaint(Integer.MAX_VALUE);
                                                                        return;
                                                                    }
                                                                    // The socket path keeps socketHost and socketPort as
                                                                    // they were. Only connectionType and sessionId
                                                                    // change before packet 2 is sent.
                                                                    if (!inWelcomeFlow) {
                                                                        showLoginAfterConnect = true;
                                                                    }
                                                                    connectionType = 2;
                                                                    this.chatSession.sessionId = null;
                                                                    showProgressDialog(1, new StringBuffer().append(Strings.get(308))
                                                                            .append(Strings.get(306)).toString());
                                                                    this.chatSession.sendCommand((short) 2);
                                                                    requestRepaint(Integer.MAX_VALUE);
                                                                    return;
                                                                }
                                                                // socketPort is preset before screen 13 opens, so
                                                                // the port field there starts from this value.
                                                                ChatSession.proxyPort = "25";
                                                                currentScreen = 13;
                                                                requestRepaint(Integer.MAX_VALUE);
                                                                return;
                                                            }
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
                                                    case 43:
                                                        if (!this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(183))) {
                                                            if (!this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(248))) {
                                                                if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals(Strings.get(56))) {
                                                                    showWaitDialog(Strings.get(264));
                                                                    this.chatSession.fetchLanguageList("http://www.chatservice.example/sites/resources/language/l");
                                                                }
                                                            } else {
                                                                showProgressDialog(1, Strings.get(264));
                                                                this.chatSession.startRegistration();
                                                            }
                                                        } else {
                                                            currentScreen = 15;
                                                        }
                                                        requestRepaint(Integer.MAX_VALUE);
                                                        return;
                                                    case 45:
                                                    case 47:
                                                        // On screen 47, while filePicker.state is 0, the
                                                        // press only browses. The photo is sent by a later
                                                        // press, once state has changed.
                                                        if (currentScreen == 47 && filePicker.state == 0) {
                                                            filePicker.openSelected();
                                                            requestRepaint(Integer.MAX_VALUE);
                                                            return;
                                                        }
                                                        // inputMode decides where the picked photo goes.
                                                        // -1 sends it into the current chat, 26 uploads it
                                                        // to a page target, and 55 uploads it with flag 1
                                                        // and returns to screen 10. Any other value leaves
                                                        // without acting. The image always comes from
                                                        // cameraCapture on screen 45 and from filePicker
                                                        // on screen 47.
                                                        if (inputMode == -1) {
                                                            synchronized (chatStore) {
                                                                unnamed.MenuItem chat = chatStore.getChat(chatStore.currentIndex);
                                                                chat.markRead();
                                                                chat.addMessage(0, userPrefs.getString((short) 1), Strings.get(282), null, (short) 1,
                                                                        -1, -1, null);
                                                                // A private chat with a contact id, and one with
                                                                // neither contact id nor chatId, both go through
                                                                // sendMessage with caption 282. A chat that has a
                                                                // chatId goes through sendGroupMessage with null
                                                                // text.
                                                                if (chat.getContactId() == -1) {
                                                                    if (chat.chatId == null) {
                                                                        if (chat.getContactId() == -1 && chat.chatId == null) {
                                                                            ChatSession eventDispatcher = this.chatSession;
                                                                            short imType = (short) chat.getImType();
                                                                            String peerName = chat.getContactName();
                                                                            int contactId = chat.getContactId();
                                                                            String caption = Strings.get(282);
                                                                            byte[] imageData;
                                                                            if (currentScreen != 45) {
                                                                                imageData = filePicker.data;
                                                                            } else {
                                                                                imageData = cameraCapture.data;
                                                                            }
                                                                            eventDispatcher.sendMessage(imType, peerName, contactId, caption, imageData, (short) 2, -1);
                                                                        }
                                                                    } else {
                                                                        ChatSession eventDispatcher = this.chatSession;
                                                                        short imType = (short) chat.getImType();
                                                                        String chatId = chat.chatId;
                                                                        int chatKind = chat.getChatType();
                                                                        byte[] imageData;
                                                                        if (currentScreen != 45) {
                                                                            imageData = filePicker.data;
                                                                        } else {
                                                                            imageData = cameraCapture.data;
                                                                        }
                                                                        eventDispatcher.sendChatMessage(imType, chatId, null, chatKind, imageData, (short) 2,
                                                                                -1);
                                                                    }
                                                                } else {
                                                                    ChatSession eventDispatcher = this.chatSession;
                                                                    short imType = (short) chat.getImType();
                                                                    String peerName = chat.getContactName();
                                                                    int contactId = chat.getContactId();
                                                                    String caption = Strings.get(282);
                                                                    byte[] imageData;
                                                                    if (currentScreen != 45) {
                                                                        imageData = filePicker.data;
                                                                    } else {
                                                                        imageData = cameraCapture.data;
                                                                    }
                                                                    eventDispatcher.sendMessage(imType, peerName, contactId, caption, imageData, (short) 2, -1);
                                                                }
                                                            }
                                                            currentScreen = 6;
                                                            break;
                                                        }
                                                        if (inputMode == 26) {
                                                            // Without a context photoTarget stays 1. With one,
                                                            // fields[0] is parsed as a short and 3 is folded
                                                            // into 1: "3" uploads with target 1, "2" with target
                                                            // 2. Null fields return at once with no message or
                                                            // refresh. A non-numeric fields[0] throws
                                                            // NumberFormatException from Short.parseShort.
                                                            short photoTarget = 1;
                                                            if (context != null) {
                                                                String[] fields = context.getAction();
                                                                if (fields == null) {
                                                                    return;
                                                                }
                                                                photoTarget = Short.parseShort(fields[0]);
                                                                if (photoTarget == 3) {
                                                                    photoTarget = 1;
                                                                }
                                                            }
                                                            showWaitDialog(Strings.get(238));
                                                            ChatSession eventDispatcher = this.chatSession;
                                                            byte[] imageData;
                                                            if (currentScreen != 45) {
                                                                imageData = filePicker.data;
                                                            } else {
                                                                imageData = cameraCapture.data;
                                                            }
                                                            eventDispatcher.uploadPhoto((short) 1, imageData, photoTarget, (byte) 0);
                                                            currentScreen = 48;
                                                            inputMode = -1;
                                                            return;
                                                        }
                                                        if (inputMode == 55) {
                                                            showWaitDialog(Strings.get(238));
                                                            ChatSession eventDispatcher = this.chatSession;
                                                            byte[] imageData;
                                                            if (currentScreen == 45) {
                                                                imageData = cameraCapture.data;
                                                            } else {
                                                                imageData = filePicker.data;
                                                            }
                                                            eventDispatcher.uploadPhoto((short) 1, imageData, (short) -1, (byte) 1);
                                                            currentScreen = 10;
                                                            inputMode = -1;
                                                            return;
                                                        }
                                                        return;
                                                    case 48:
                                                        // strings is static and outlives this call. The
                                                        // yesCommand and noCommand branches read
                                                        // dialogAction[1] later, when currentScreen is 48
                                                        // and inputMode is 32, which is the state set
                                                        // below for result code "4".
                                                        dialogAction = context.getAction();
                                                        clearScreenStack();
                                                        handleResult: {
                                                            if (dialogAction != null) {
                                                                // Result code "2" completes a photo pick. With
                                                                // inputMode 55 the returned link becomes the
                                                                // display picture. Otherwise it is sent as type 5
                                                                // into the chat recorded in photoChatType and
                                                                // photoRecipient when the pick began.
                                                                if (dialogAction[0].equals("2")) {
                                                                    if (inputMode != 55) {
                                                                        synchronized (chatStore) {
                                                                            // The chat is found again by the saved type and id
                                                                            // because the current page may differ from the one
                                                                            // that started the pick. If that chat no longer
                                                                            // exists, the method returns without closing this
                                                                            // page or refreshing.
                                                                            int pageIndex = chatStore.find(photoChatType, photoRecipient);
                                                                            if (pageIndex == -1) {
                                                                                return;
                                                                            }
                                                                            unnamed.MenuItem chat = chatStore.getChat(pageIndex);
                                                                            chat.addMessage(0, userPrefs.getString((short) 1), Strings.get(282), null,
                                                                                    (short) 1, -1, -1, null);
                                                                            if (chat.getContactId() == -1) {
                                                                                if (chat.chatId == null) {
                                                                                    if (chat.getContactId() == -1 && chat.chatId == null) {
                                                                                        this.chatSession.sendMessage((short) chat.getImType(), chat.getContactName(), chat.getContactId(),
                                                                                                dialogAction[1], null, (short) 5, chat.style);
                                                                                    }
                                                                                } else {
                                                                                    this.chatSession.sendChatMessage((short) chat.getImType(), chat.chatId, dialogAction[1],
                                                                                            chat.getChatType(), null, (short) 5, chat.style);
                                                                                }
                                                                            } else {
                                                                                this.chatSession.sendMessage((short) chat.getImType(), chat.getContactName(), chat.getContactId(),
                                                                                        dialogAction[1], null, (short) 5, chat.style);
                                                                            }
                                                                        }
                                                                        chatStore.close(chatStore.indexOfPage(context));
                                                                        break handleResult;
                                                                    }
                                                                    chatStore.close(chatStore.indexOfPage(context));
                                                                    chatStore.show(chatStore.indexOf(1));
                                                                    // setDisplayPicture receives the new link and the
                                                                    // previous value of userPrefs key 3, so the
                                                                    // read must happen before the put below replaces it.
                                                                    // displayPictureImage is cleared together with the stored
                                                                    // value.
                                                                    this.chatSession.setDisplayPicture(dialogAction[1], userPrefs.getString((short) 3));
                                                                    displayPictureImage = null;
                                                                    userPrefs.put(new unnamed.MenuItem((short) 3, dialogAction[1]));
                                                                    saveUserPrefs();
                                                                    inputMode = -1;
                                                                    requestRepaint(Integer.MAX_VALUE);
                                                                    return;
                                                                }
                                                                // Codes "0" and "1" navigate. A value beginning with
                                                                // the prefix tested below opens a prompt; anything
                                                                // else is fetched with strings[2] as the second
                                                                // argument. Code "4" sets inputMode 32 and shows
                                                                // the dialog whose done and new commands act on
                                                                // strings[1]. Any other code opens options menu
                                                                // 26.
                                                                if (!dialogAction[0].equals("0") && !dialogAction[0].equals("1")) {
                                                                    if (dialogAction[0].equals("4")) {
                                                                        inputMode = 32;
                                                                        showModalMessage(Strings.get(122), 32, Strings.get(81), currentScreen, 5, -1);
                                                                    } else {
                                                                        menuStack.addElement(buildPhotoSourceMenu(26));
                                                                    }
                                                                } else if (dialogAction[1].startsWith("mig33:")) {
                                                                    dialogAction[1] = dialogAction[1]
                                                                            .substring(dialogAction[1].indexOf("mig33:"),
                                                                            dialogAction[1].length());
                                                                    handleCommandUrl(dialogAction[1], context);
                                                                } else {
                                                                    openUrl(dialogAction[1], dialogAction[2], true, true, context);
                                                                }
                                                            }
                                                        }
                                                        requestRepaint(Integer.MAX_VALUE);
                                                        return;
                                                    case 49:
                                                        currentScreen = 54;
                                                        requestRepaint(Integer.MAX_VALUE);
                                                        return;
                                                    default:
                                                        return;
                                                }
                                                requestRepaint(Integer.MAX_VALUE);
                                                return;
                                            }
                                            // A form with choice -1 is a confirmation dialog, and
                                            // what confirming does depends on inputMode.
                                            if (form.selection == -1) {
                                                switch (inputMode) {
                                                    case 12:
                                                        popModal();
                                                        currentScreen = 15;
                                                        break;
                                                    case 14:
                                                        // serverNotice and versionNoticeShown are reset and
                                                        // inputMode set to 0 before disconnect(3). The
                                                        // page of type 2 is then deactivated.
                                                        serverNotice = null;
                                                        versionNoticeShown = false;
                                                        popModal();
                                                        inputMode = 0;
                                                        continueAfterLogin(3);
                                                        chatStore.setHasNew(chatStore.indexOf(2), false);
                                                        break;
                                                    case 15:
                                                        if (hasText(inputBox)) {
                                                            closeProgressDialog();
                                                            showWaitDialog(Strings.get(260));
                                                            this.chatSession.sendRequest((short) 205, inputBox.getString());
                                                            return;
                                                        }
                                                        return;
                                                    case 18:
                                                        // skipNextBackHandling is consumed here the same way as in
                                                        // the form handling: the first confirmation only
                                                        // clears it and moves to screen 10.
                                                        if (skipNextBackHandling) {
                                                            skipNextBackHandling = false;
                                                            currentScreen = 10;
                                                        } else {
                                                            continueAfterLogin(1);
                                                        }
                                                        popModal();
                                                        break;
                                                    case 20:
                                                        continueAfterLogin(1);
                                                        break;
                                                    case 21:
                                                        {
                                                            popModal();
                                                            showWaitDialog(Strings.get(238));
                                                            clearScreenStack();
                                                            int pageIndex = chatStore.indexOf(selectedContact.username);
                                                            if (pageIndex > 0) {
                                                                chatStore.close(pageIndex);
                                                            }
                                                            this.chatSession.sendContactRequest((short) 406, selectedContact.id);
                                                            return;
                                                        }
                                                    case 22:
                                                        showWaitDialog(Strings.get(238));
                                                        this.chatSession.sendContactRequest((short) 409, selectedGroup.groupId);
                                                        return;
                                                    case 23:
                                                        popModal();
                                                        clearScreenStack();
                                                        currentScreen = 41;
                                                        break;
                                                    case 28:
                                                        popModal();
                                                        dialNumber(inputText);
                                                        break;
                                                    case 29:
                                                        popModal();
                                                        showWaitDialog(Strings.get(261));
                                                        this.chatSession.requestCall(inputText, pendingRecipient, 0, 1);
                                                        break;
                                                    case 30:
                                                        imLoginStep = 3;
                                                        // imSettingsPacket is created on first use with id 906.
                                                        if (imSettingsPacket == null) {
                                                            imSettingsPacket = new unnamed.SettingsStore((short) 906);
                                                        }
                                                        // host selects which two imSettingsPacket keys are set
                                                        // empty before the credentials are submitted: 85
                                                        // uses 15/16, 86 uses 18/19, 88 uses 21/22, 87 uses
                                                        // 24/25 and 89 uses 27/28.
                                                        if (imAccountId != 85) {
                                                            if (imAccountId != 86) {
                                                                if (imAccountId != 88) {
                                                                    if (imAccountId != 87) {
                                                                        if (imAccountId == 89) {
                                                                            showWaitDialog(Strings.get(365));
                                                                            imSettingsPacket.put(new unnamed.MenuItem((short) 27, ""));
                                                                            imSettingsPacket.put(new unnamed.MenuItem((short) 28, ""));
                                                                        }
                                                                    } else {
                                                                        showWaitDialog(Strings.get(254));
                                                                        imSettingsPacket.put(new unnamed.MenuItem((short) 24, ""));
                                                                        imSettingsPacket.put(new unnamed.MenuItem((short) 25, ""));
                                                                    }
                                                                } else {
                                                                    showWaitDialog(Strings.get(253));
                                                                    imSettingsPacket.put(new unnamed.MenuItem((short) 21, ""));
                                                                    imSettingsPacket.put(new unnamed.MenuItem((short) 22, ""));
                                                                }
                                                            } else {
                                                                showWaitDialog(Strings.get(258));
                                                                imSettingsPacket.put(new unnamed.MenuItem((short) 18, ""));
                                                                imSettingsPacket.put(new unnamed.MenuItem((short) 19, ""));
                                                            }
                                                        } else {
                                                            showWaitDialog(Strings.get(257));
                                                            imSettingsPacket.put(new unnamed.MenuItem((short) 15, ""));
                                                            imSettingsPacket.put(new unnamed.MenuItem((short) 16, ""));
                                                        }
                                                        this.chatSession.submitImSettings((byte) 1);
                                                        break;
                                                    case 43:
                                                        popModal();
                                                        if (pendingInvitations.size() > 0) {
                                                            pendingInvitations.removeElementAt(0);
                                                        }
                                                        break;
                                                    case 61:
                                                        // resetPending is set before notify, so it is
                                                        // already in place when the waiting thread resumes.
                                                        resetPending = true;
                                                        clearScreenStack();
                                                        popModal();
                                                        showWaitDialog(Strings.get(238));
                                                        synchronized (this) {
                                                            try {
                                                                ((Object) this).notify();
                                                            } catch (Exception ex) {}
                                                            break;
                                                        }
                                                    default:
                                                        popModal();
                                                        break;
                                                }
                                                requestRepaint(Integer.MAX_VALUE);
                                                return;
                                            }
                                            // 107 is the choice label 32 passes when it opens its
                                            // dialog. Confirming it requests the current chat's
                                            // user as a contact.
                                            switch (form.selection) {
                                                case 107:
                                                    this.chatSession.blockUser(chatStore.getChat(chatStore.currentIndex).getUserName(), true);
                                                    popModal();
                                                    clearScreenStack();
                                                    requestRepaint(Integer.MAX_VALUE);
                                                    return;
                                                default:
                                                    break;
                                            }
                                        }
                                    } else {
                                        // An open context menu is only closed. Otherwise the link
                                        // is fetched with the fourth openUrl argument false,
                                        // where the other fetches in this method pass true.
                                        unnamed.PageView context = chatStore.getDialog(chatStore.currentIndex);
                                        if (context.selecting) {
                                            context.selecting = false;
                                            requestRepaint(Integer.MAX_VALUE);
                                            return;
                                        }
                                        String link = context.getBackUrl();
                                        if (link != null) {
                                            openUrl(link, null, true, false, context);
                                            return;
                                        }
                                    }
                                    return;
                                }
                                // In private chats the peer name is appended to the trimmed draft.
                                // In rooms and groups the participant list is requested under
                                // inputMode 44, and the name is inserted once one is picked from
                                // that list.
                                currentScreen = 6;
                                unnamed.MenuItem chat = chatStore.getChat(chatStore.currentIndex);
                                if (chat.getChatType() != 3 && chat.getChatType() != 2) {
                                    inputText = messageBox.getString().trim();
                                    messageBox.setString(new StringBuffer().append(inputText).append(" ").append(chat.getContactName()).toString());
                                    inputMode = 7;
                                    display.setCurrent(messageBox);
                                    return;
                                }
                                inputMode = 44;
                                showWaitDialog(Strings.get(176));
                                if (chat.getChatType() == 3) {
                                    this.chatSession.sendRequest((short) 707, chat.chatId);
                                    return;
                                }
                                this.chatSession.requestGroupMembers(chat.chatId, (byte) chat.getImType());
                                return;
                            }
                            // Screen 59 is where the chat style is picked; chooseCommand there
                            // applies it and back returns to messageBox.
                            currentScreen = 59;
                            display.setCurrent(this);
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        currentScreen = 7;
                        display.setCurrent(this);
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    // With a form open and inputMode 51, dismissing acknowledges the head notice
                    // with 0 and removes it.
                    if (getTopModal() != null && inputMode == 51) {
                        this.chatSession.respondToInvite((byte) 0, ((unnamed.MenuItem) pendingInvitations.elementAt(0)).id);
                        pendingInvitations.removeElementAt(0);
                    }
                    popModal();
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // Accept under inputMode 51 opens the notice's link when it has one and
                // acknowledges with 1. Under 67 it switches language, and under 108 it opens the
                // help page.
                if (inputMode != 51) {
                    if (inputMode == 67) {
                        unnamed.MenuItem menu = getTopScreen();
                        // "en-US" needs no download. The built-in strings are loaded, the code is
                        // stored under userPrefs key 6, and the strings are reloaded before
                        // currentForm and textScreen are dropped. Any other code is downloaded
                        // from the item's URL.
                        if (menu.getTag(menu.cursor).equals("en-US")) {
                            languagePack = loadLanguagePack(true);
                            userPrefs.put(new unnamed.MenuItem((short) 6, menu.getTag(menu.cursor)));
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
                        openUrl("http://www.chatservice.example/sites/index.php?c=help&v=wap&a=apn");
                        popModal();
                        clearScreenStack();
                    }
                } else {
                    if (((unnamed.MenuItem) pendingInvitations.elementAt(0)).target != null) {
                        openUrl(((unnamed.MenuItem) pendingInvitations.elementAt(0)).target, null, true, true, null);
                    }
                    this.chatSession.respondToInvite((byte) 1, ((unnamed.MenuItem) pendingInvitations.elementAt(0)).id);
                    pendingInvitations.removeElementAt(0);
                }
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            // Close pops the form and drops the head of pendingInvitations when there is one.
            popModal();
            if (pendingInvitations.size() > 0) {
                pendingInvitations.removeElementAt(0);
            }
            requestRepaint(Integer.MAX_VALUE);
            return;
        }
    }

    /**
     * Canvas that turns key presses into actions. The open overlay decides who gets a key first: the
     * loginStrip dialog, then a form, then a menu. Only when none is open does currentScreen choose the
     * handler. Most state is static so other classes can read it. staticSuperCleaningRoutine resets it
     * when the class unloads.
     */

    // Initial values of the static fields, applied when MultiME loads the class.
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("com.quavovia.Roshan.m");
        mobileVerified = true;
        iconSize = 12;
        doubleRowHeight = 25;
        serverNoticeMode = 1;
        inputText = "";
        pendingRecipient = "";
    }

    /**
     * Handles one key press. While contacts is non-null it swallows UP, DOWN, LEFT, RIGHT and
     * FIRE. Digit and pound keys are still checked below. Inside each screen case, a handler that
     * returns false means nothing moved (for example, already at the edge), so no repaint is
     * requested.
     */
    public void __keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        MenuItem menu = getTopScreen();
        MenuItem form = getTopModal();
        // This is read before the switch for every key, not only on screen 48. So chatStore and its
        // currentIndex must be valid whenever a key arrives.
        PageView command = chatStore.getDialog(chatStore.currentIndex);
        switch (gameAction) {
            case UP:
                if (waitDialog == null) {
                    if (form == null) {
                        if (menu == null) {
                            switch (currentScreen) {
                                case 6:
                                    // At the top of the page scrollUp returns false, and the key
                                    // falls out with no repaint.
                                    if (chatStore.getChat(chatStore.currentIndex).lineUp()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 7:
                                    if (emoticonPalette.moveUp()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 10:
                                    // These screens always repaint, whether or not the selection
                                    // moved.
                                    contactList.moveUp();
                                    requestRepaint(2);
                                    return;
                                case 18:
                                case 36:
                                case 49:
                                    textScreen.moveUp();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                case 47:
                                    filePicker.moveUp();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                case 48:
                                    command.scrollUp();
                                    requestRepaint(2);
                                    return;
                                case 50:
                                    if (alertManager.moveUp()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 55:
                                    if (roomDirectory.selectPrevious()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 59:
                                    if (stylePicker.moveUp()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                default:
                                    // Any screen not listed here scrolls currentForm.
                                    currentForm.selectPrevious();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                            }
                            break;
                        }
                        // An open menu takes UP ahead of every screen. Only a form or the contacts
                        // dialog is checked before it.
                        menu.focusPrevious();
                        requestRepaint(4);
                        return;
                    }
                    if (form.scrollUp()) {
                        requestRepaint(8);
                        return;
                    }
                }
                break;
            case LEFT:
                // LEFT and RIGHT are ignored while the contacts dialog is open or any dialog is
                // queued.
                if (waitDialog == null && modalStack.isEmpty()) {
                    if (menuStack.isEmpty()) {
                        // With a single page the arrow keys do nothing here. That includes screens
                        // 7, 47 and 59, whose own left and right moves are inside this check.
                        if (chatStore.tabs.size() != 1) {
                            switch (currentScreen) {
                                case 6:
                                case 10:
                                case 48:
                                case 50:
                                case 55:
                                    // Page navigation uses 1 for LEFT and 2 for RIGHT.
                                    chatStore.moveTab(1);
                                    return;
                                case 7:
                                    if (emoticonPalette.moveLeft()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 47:
                                    if (filePicker.moveLeft()) {
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                case 59:
                                    if (stylePicker.moveLeft()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    // A menu is popped only when more than one is stacked, so LEFT leaves a lone
                    // open menu in place.
                    if (menuStack.size() > 1) {
                        popScreen();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                }
                break;
            case RIGHT:
                if (waitDialog == null && modalStack.isEmpty()) {
                    if (menuStack.isEmpty()) {
                        if (chatStore.tabs.size() != 1) {
                            switch (currentScreen) {
                                case 6:
                                case 10:
                                case 48:
                                case 50:
                                case 55:
                                    chatStore.moveTab(2);
                                    return;
                                case 7:
                                    if (emoticonPalette.moveRight()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 17:
                                    // On screen 17, RIGHT opens the chat menu only when the
                                    // selected item has type 3.
                                    if (currentForm.getFieldType(currentForm.getSelectedIndex()) == 3) {
                                        menuStack.addElement(buildNumberSourceMenu());
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                case 47:
                                    if (filePicker.moveRight()) {
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                case 59:
                                    if (stylePicker.moveRight()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    // With menus stacked, RIGHT on a submenu acts like the cancelCommand command.
                    if (menu != null && menu.closesOnRight()) {
                        commandAction(cancelCommand, this);
                        return;
                    }
                }
                break;
            case DOWN:
                if (waitDialog == null) {
                    if (form == null) {
                        if (menu == null) {
                            switch (currentScreen) {
                                case 6:
                                    if (chatStore.getChat(chatStore.currentIndex).lineDown()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 7:
                                    if (emoticonPalette.moveDown()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 10:
                                    // No repaint is requested here, unlike UP on this screen. The
                                    // repeated key passes true instead of false.
                                    contactList.moveDown(false);
                                    return;
                                case 18:
                                case 36:
                                case 49:
                                    textScreen.moveDown();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                case 47:
                                    filePicker.moveDown();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                case 48:
                                    command.scrollDown();
                                    requestRepaint(2);
                                    return;
                                case 50:
                                    if (alertManager.moveDown()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 55:
                                    if (roomDirectory.selectNext(false)) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 59:
                                    if (stylePicker.moveDown()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                default:
                                    currentForm.selectNext();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                            }
                            break;
                        }
                        // An open menu takes DOWN ahead of every screen, the same as for UP.
                        menu.focusNext();
                        requestRepaint(4);
                        return;
                    }
                    if (form.scrollDown()) {
                        requestRepaint(8);
                        return;
                    }
                }
                break;
            case FIRE:
                if (waitDialog == null) {
                    // While a dialog or menu is queued, FIRE only runs fireCommand. It does
                    // nothing when that command is null.
                    if (modalStack.isEmpty()) {
                        if (menuStack.isEmpty()) {
                            if (currentScreen != 10) {
                                if (currentScreen != 48) {
                                    if (currentScreen == 6) {
                                        switch (chatStore.getType(chatStore.currentIndex)) {
                                            case 4:
                                            case 5:
                                                // Page types 4 and 5 need a connection. Offline,
                                                // FIRE runs add and then back, the same as for every
                                                // other page type.
                                                if (ChatSession.online) {
                                                    if (!chatStore.getChat(chatStore.currentIndex).pending) {
                                                        // An unconfirmed type 4 page goes back, and an
                                                        // unconfirmed type 5 page confirms. A confirmed page
                                                        // of either type selects.
                                                        if (chatStore.getType(chatStore.currentIndex) == 4) {
                                                            commandAction(backCommand, this);
                                                            return;
                                                        }
                                                        commandAction(joinRoomCommand, this);
                                                        return;
                                                    }
                                                    commandAction(writeCommand, this);
                                                    // This is break rather than return, but nothing runs
                                                    // after the switch, so the effect is the same.
                                                    break;
                                                }
                                                commandAction(optionsCommand, this);
                                                commandAction(cancelCommand, this);
                                                return;
                                            default:
                                                if (!ChatSession.online) {
                                                    commandAction(optionsCommand, this);
                                                    commandAction(cancelCommand, this);
                                                    return;
                                                }
                                                commandAction(writeCommand, this);
                                                return;
                                        }
                                        break;
                                    }
                                    if (currentScreen != 55) {
                                        if (currentScreen == 50) {
                                            // A negative selectedIndex means no chat line is
                                            // chosen, and FIRE then does nothing.
                                            if (alertManager.selected >= 0) {
                                                commandAction(fireCommand, this);
                                                commandAction(cancelCommand, this);
                                                return;
                                            }
                                            break;
                                        }
                                        // If the chat input box is not the current displayable,
                                        // FIRE runs fireCommand. If it is, FIRE edits only when
                                        // inputMode is 7.
                                        if (display.getCurrent() != messageBox) {
                                            if (fireCommand != null) {
                                                commandAction(fireCommand, this);
                                                return;
                                            }
                                            break;
                                        }
                                        if (inputMode == 7) {
                                            commandAction(sendMessageCommand, this);
                                            return;
                                        }
                                        break;
                                    }
                                    // Screen 55 acts on FIRE only while online.
                                    if (ChatSession.online) {
                                        handleRoomListSelection();
                                        return;
                                    }
                                    break;
                                }
                                // The add command is skipped if the entry is already added, but
                                // back always runs.
                                if (!command.nothingFocused) {
                                    commandAction(optionsCommand, this);
                                }
                                commandAction(cancelCommand, this);
                                return;
                            }
                            // On screen 10 the selected entry's type picks the action. Type 0
                            // toggles expansion and type 1 opens its item menu; both work offline.
                            // Types 6, 8 and 7 need ChatSession.online, and any other type does
                            // nothing.
                            ContactEntry contact = contactList.getContact(contactList.getSelectedIndex());
                            if (contact.type != 6) {
                                if (contact.type != 1) {
                                    if (contact.type != 0) {
                                        if (contact.type != 8) {
                                            if (contact.type == 7 && ChatSession.online) {
                                                openUrl(contactList.getContact(contactList.getSelectedIndex()).link, null, true, true, null);
                                                return;
                                            }
                                            break;
                                        }
                                        if (ChatSession.online) {
                                            showStatusMessageInput();
                                            return;
                                        }
                                        break;
                                    }
                                    // The new open state is the inverse of the entry's current
                                    // expanded flag.
                                    contactList.setExpanded(!contact.expanded, contactList.getSelectedIndex());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                // The item menu is pushed onto menuStack, so later keys go to it
                                // until it is popped.
                                menuStack.addElement(buildContactOptionsMenu(contact, true, false));
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            if (ChatSession.online) {
                                // Type 6 fetches the page stored in mailUrl, not a link from the
                                // entry itself. Type 7 uses the entry's link.
                                openUrl(mailUrl, null, true, true, null);
                                return;
                            }
                            break;
                        }
                        if (fireCommand != null) {
                            commandAction(fireCommand, this);
                            return;
                        }
                        break;
                    }
                    if (fireCommand != null) {
                        commandAction(fireCommand, this);
                        return;
                    }
                }
                break;
            default:
                // Digit, star and pound keys reach the screens only when no menu or dialog is
                // queued.
                if (menuStack.isEmpty() && modalStack.isEmpty()) {
                    // Pound opens the options menu only when nothing is open and the screen is
                    // neither 7 nor 59. It is skipped when the options menu has no items.
                    if (keyCode == KEY_POUND && menu == null && form == null && waitDialog == null && currentScreen != 7 && currentScreen != 59) {
                        if (getTopScreen() == null && getTopModal() == null && buildTabsMenu().getItemCount() != 0) {
                            menuStack.addElement(buildTabsMenu());
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        break;
                    }
                    if (currentScreen != 10) {
                        if (currentScreen != 48) {
                            if (currentScreen != 7 && currentScreen != 59) {
                                if (currentScreen != 50) {
                                    // On screen 6, keys 9, 3, 1 and 7 go to the current page. The
                                    // page repaints only if its handler reports a change.
                                    if (currentScreen == 6) {
                                        MenuItem current = chatStore.getChat(chatStore.currentIndex);
                                        if (keyCode != KEY_NUM9) {
                                            if (keyCode != KEY_NUM3) {
                                                if (keyCode != KEY_NUM1) {
                                                    if (keyCode != KEY_NUM7) {
                                                        // Star also requires contacts to be null. That is
                                                        // not checked for the other keys in this branch.
                                                        if (keyCode == KEY_STAR && menuStack.size() == 0 && modalStack.size() == 0
                                                                && waitDialog == null) {
                                                            if (current.getChatType() != 3) {
                                                                // Each send is guarded by a busy check on its code.
                                                                // A press while that code is busy does nothing, not
                                                                // even the status message.
                                                                if (current.getChatType() == 2 && !chatSession.hasPending((short) 754)) {
                                                                    showWaitDialog(Strings.get(264));
                                                                    // The count is cast to byte, so a count above 127
                                                                    // wraps. For example, 200 is sent as -56.
                                                                    chatSession.requestGroupMembers(current.chatId, (byte) current.getImType());
                                                                    return;
                                                                }
                                                                break;
                                                            }
                                                            if (!chatSession.hasPending((short) 707)) {
                                                                showWaitDialog(Strings.get(176));
                                                                chatSession.sendRequest((short) 707, current.chatId);
                                                                return;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    if (current.handleKey7()) {
                                                        requestRepaint(Integer.MAX_VALUE);
                                                        return;
                                                    }
                                                    break;
                                                }
                                                if (current.handleKey1()) {
                                                    requestRepaint(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                break;
                                            }
                                            if (current.handleKey3()) {
                                                requestRepaint(Integer.MAX_VALUE);
                                                return;
                                            }
                                            break;
                                        }
                                        if (current.handleKey9()) {
                                            requestRepaint(Integer.MAX_VALUE);
                                            return;
                                        }
                                        break;
                                    }
                                    // On screen 55, keys 3 and 9 page the buddy list, and keys 1
                                    // and 7 jump to the first or last item. Any key on this screen
                                    // then requests a full repaint, including keys with no
                                    // handler.
                                    if (currentScreen == 55) {
                                        if (keyCode != KEY_NUM3) {
                                            if (keyCode != KEY_NUM9) {
                                                if (keyCode != KEY_NUM1) {
                                                    if (keyCode == KEY_NUM7 && roomDirectory.jumpToLast()) {
                                                        requestRepaint(2);
                                                    }
                                                } else if (roomDirectory.jumpToFirst()) {
                                                    requestRepaint(2);
                                                }
                                            } else {
                                                roomDirectory.pageDown();
                                            }
                                        } else {
                                            roomDirectory.pageUp();
                                        }
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                }
                                // Screen 50 passes keys 9, 3, 7 and 1 to alertManager without
                                // requesting a repaint here.
                                if (keyCode == KEY_NUM9) {
                                    alertManager.handleKey9();
                                    return;
                                }
                                if (keyCode == KEY_NUM3) {
                                    alertManager.handleKey3();
                                    return;
                                }
                                if (keyCode != KEY_NUM1) {
                                    if (keyCode == KEY_NUM7) {
                                        alertManager.handleKey7();
                                        return;
                                    }
                                    break;
                                }
                                alertManager.handleKey1();
                                return;
                            }
                            // Screens 7 and 59 both page emoticonPalette with keys 9 and 3. A repaint
                            // follows only if the page actually moved.
                            if (keyCode != KEY_NUM9) {
                                if (keyCode == KEY_NUM3 && emoticonPalette.scrollToStart()) {
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                break;
                            }
                            if (emoticonPalette.scrollToEnd()) {
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        // Screen 48 handles only keys 9 and 3, through the current page's command
                        // context.
                        if (keyCode != KEY_NUM9) {
                            if (keyCode == KEY_NUM3) {
                                command.pageUp();
                                return;
                            }
                            break;
                        }
                        command.pageDown();
                        return;
                    }
                    // Screen 10 passes keys 3, 9, 1 and 7 to contactList, with no repaint from
                    // here.
                    if (keyCode == KEY_NUM3) {
                        contactList.handleKey3();
                        return;
                    }
                    if (keyCode != KEY_NUM9) {
                        if (keyCode != KEY_NUM1) {
                            if (keyCode == KEY_NUM7) {
                                contactList.handleKey7();
                                return;
                            }
                            break;
                        }
                        contactList.handleKey1();
                        return;
                    }
                    contactList.handleKey9();
                    return;
                }
                // A menu is queued but no dialog. current is used without a null check, so this
                // path relies on getTopScreen returning a menu whenever menuStack holds one.
                if (modalStack.isEmpty()) {
                    MenuItem current = getTopScreen();
                    if (keyCode != KEY_NUM9) {
                        if (keyCode != KEY_NUM3) {
                            // Pound activates the menu only when the top menu belongs to screen
                            // 47.
                            if (keyCode == KEY_POUND && current.type == 47) {
                                clearScreenStack();
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        current.pageBack();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    current.pageForward();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                break;
        }
    }

    /**
     * Handles a held key. Only the four arrow keys repeat; every other key returns at once. Most
     * repeats are passed on to __keyPressed, but some screens stop at the edges so the selection
     * does not wrap or overshoot.
     */
    public void __keyRepeated(int keyCode) {
        int gameAction = getGameAction(keyCode);
        MenuItem menu = getTopScreen();
        MenuItem form = getTopModal();
        if (gameAction != UP && gameAction != DOWN) {
            // LEFT and RIGHT repeat only on screens 7 and 59, and only with no dialog, form or
            // menu open.
            if (gameAction != RIGHT && gameAction != LEFT || waitDialog != null || form != null || menu != null) {
                return;
            }
            switch (currentScreen) {
                case 7:
                case 59:
                    break;
                default:
                    return;
            }
        } else {
            if (waitDialog != null) {
                return;
            }
            // With a form open, UP and DOWN skip the checks below and repeat through the final
            // __keyPressed call.
            if (form == null) {
                if (menu == null) {
                    switch (currentScreen) {
                        case 10:
                            if (gameAction == UP) {
                                // Repeating UP stops at the first entry on screen 10.
                                if (contactList.getSelectedIndex() != 0) {
                                    __keyPressed(keyCode);
                                    return;
                                }
                                return;
                            }
                            if (gameAction == DOWN) {
                                // Repeating DOWN passes true, where a single press passes false.
                                contactList.moveDown(true);
                                return;
                            }
                            return;
                        case 48:
                            __keyPressed(keyCode);
                            return;
                        case 55:
                            if (gameAction != UP) {
                                // Repeating DOWN stops once nothing is left to scroll or
                                // lineDown(true) makes no move.
                                if (gameAction == DOWN && roomDirectory.getRowsBelow() != 0 && roomDirectory.selectNext(true)) {
                                    requestRepaint(2);
                                    return;
                                }
                                return;
                            }
                            // Repeating UP stops at the top of the list.
                            if (roomDirectory.getSelectedIndex() != 0) {
                                __keyPressed(keyCode);
                                return;
                            }
                            return;
                        default:
                            __keyPressed(keyCode);
                            return;
                    }
                }
                // Stop repeating at the first and last menu entries.
                if (gameAction == UP && menu.cursor == 0 || gameAction == DOWN && menu.cursor == menu.items.size() - 1) {
                    return;
                }
                __keyPressed(keyCode);
                return;
            }
        }
        // This is reached by a form repeating UP or DOWN, and by LEFT or RIGHT on screens 7 and
        // 59.
        __keyPressed(keyCode);
    }

    /**
     * Releases go to MultiME.globalKeyReleased instead of being handled here. The matching
     * __keyReleased does nothing.
     */
    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int keyCode) {}

    // Resets all static state when MultiME unloads the class.
    public static void staticSuperCleaningRoutine() {
        // These are Java default values, not the initial values set in staticClinitSuperClone. For
        // example, mobileVerified becomes false, iconSize 0, doubleRowHeight 0 and inputText null until that
        // routine runs again.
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

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased, so it never fails at runtime, and the throwable is thrown
        // unchanged. The method never returns normally. Its return type lets a caller write "throw
        // rethrow$(e)".
        throw (T) thrown;
    }

    /*
     * These three, which commandAction calls, do what ChatCanvas's deleteSelected, saveFavorites
     * and reloadLanguage do.
     */

    /**
     * Drops the selected row of the room list (roomDirectory, tab type 8): a favourite group is
     * un-favoured, any other row is removed; then the list is saved as after a new favourite.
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
     * Called after a room-list row was marked favourite or dropped. Nothing shows where the
     * favourites are kept, so this only repaints the list.
     */
    private void saveFavorites() {
        requestRepaint(2);
    }

    /**
     * Called after the bundled "en-US" language was chosen: rebuilds the soft-key commands, whose
     * labels come from Strings.get.
     */
    private void reloadLanguage() {
        reloadCommands();
    }

}
