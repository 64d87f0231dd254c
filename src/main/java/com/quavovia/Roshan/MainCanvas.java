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

    private static boolean flag1;
    /**
     * Bitmask of repaint requests, and 0 means nothing to paint. Integer.MAX_VALUE means a full
     * repaint. Because it has every low bit set, each bit test must also check for MAX_VALUE
     * explicitly.
     */
    private static int value1;
    private static int value2;
    /**
     * Fields of the last page result. They stay set after the result is handled, because the done
     * and new commands read index 1 later.
     */
    private static String strings[];
    private static SettingsStore settings;
    private static String text1;
    /**
     * text2 and text3 are filled by the number pickers and by text input, and
     * submitted on screen 17. The form scan resets both to null before reading the fields.
     */
    private static String text2;
    private static String text3;
    /**
     * Mobile numbers of kind-1 contacts that have one, rebuilt each time the contact picker opens.
     */
    private static Vector list1;
    public static String text4;
    public static boolean flag2;
    public static int value3;
    public static String text5;
    public static int value4;
    public static boolean flag3;
    public static byte displayMode;
    public static Font smallFont;
    public static Graphics graphics;
    public static Hashtable imageCache;
    public static Image image1;
    public static SettingsStore conversation1;
    public static boolean backgroundMode;
    public static String text6;
    public static int value5;
    public static Font largeFont;
    public static String text7;
    public static Image image2;
    public static int value6;
    public static SettingsStore conversation2;
    public static boolean flag4;
    public static Font boldFont;
    public static SettingsStore languagePack;
    public static String text8;
    public static boolean flag5;
    public static int value7;
    public static String text9;
    public static SettingsStore activeSettings;
    public static boolean flag6;
    public static int value8;
    public static String draftText;
    public static int value9;
    public static boolean flag7;
    public static String pendingTitle;
    public static int value10;
    public static boolean flag8;
    public static String text10;
    public static int value11;
    public static boolean flag9;
    public static String text11;
    public static int value12;
    public static boolean flag10;
    public static int value13;
    public static boolean flag11;
    public static String text12;
    public static boolean flag12;
    public static int value14;
    public static String text13;
    public static int value15;
    public static String text14;
    public static boolean flag13;
    public static int buttonId;
    public static boolean flag14;
    public static int value16;
    public static boolean flag15;
    public static int margin;
    public static boolean autoPlay;
    public static int value17;
    /**
     * Selects the screen that commands and painting act on.
     */
    public static int value18;
    public static int value19;
    public static int value20;
    /**
     * Records what a pending text box, dialog or upload is for. The submit and confirm paths
     * switch on it.
     */
    public static int value21;
    private Command command1;
    private Command command2;
    private boolean flag16;
    /**
     * The chat that a photo picked from a page should be sent to, looked up again when the result
     * arrives.
     */
    private int value22;
    private boolean flag17;
    private int value23;
    private boolean flag18;
    private int value24;
    private boolean flag19;
    /**
     * One-shot flag: the next disconnecting confirmation only clears it.
     */
    private boolean flag20;
    private Command command3;
    private Main midlet;
    private FilePicker gauge;
    private CameraCapture pageCounter;
    private MenuItem currentItem;
    private TextBox inputBox;
    private Thread workerThread;
    private ChatSession dispatcher;
    private Command commands[];
    private Command command4;
    private TextBox chatInput;
    private Command command5;
    private Command command6;
    private MenuItem selectedItem;
    private Command command7;
    private Command command8;
    private Command command9;
    private Command command10;
    private Command command11;
    private Command command12;
    private Command command13;
    private Command command14;
    private Command command15;
    private Command command16;
    private Vector list2;
    private String text15;
    private Command command17;
    private Vector list3;
    private Command command18;
    private Vector list4;
    private Command command19;
    private Vector list5;
    private Command command20;
    private Command command21;
    private Command command22;
    private Command command23;
    public SettingsStore optionStore;
    public Vector list6;
    public Vector list7;
    public AlertBox gallery;
    public long value25;
    public Form mainForm;
    public FakeDisplay display;
    public Vector list8;
    public ContactEntry deckView;
    public AlertManager chatModel;
    public ContactList boardController;
    public ChatStore chatPanel;
    public Strings splash;
    public MenuItem mainMenu;
    public Vector list9;
    public ContactEntry deckView2;
    public Hashtable cache;
    public AlertBox contacts;
    public MenuItem currentMenu;
    public Vector list10;
    public AlertBox alertPopup;
    public Vector list11;
    public AlertBox errorDialog;
    public Vector list12;
    public Vector list13;
    public Vector list14;
    public Vector list15;
    public Vector list16;
    /**
     * Menus are appended at the end. The entry just before the last one is read as the parent of
     * the top menu.
     */
    public Vector list17;
    /**
     * Receives one menu for each form that failed validation.
     */
    public Vector list18;
    public Vector list19;
    /**
     * Notices handled from index 0 and removed once acknowledged.
     */
    public Vector list20;
    public boolean flag21;
    public boolean flag22;
    public boolean flag23;
    public boolean flag24;
    public boolean flag25;
    /**
     * 1 and 0 select labels 293 and 147 in the settings menu; saved as setting 11.
     */
    public int loginMode = 1;
    public boolean flag26;
    public int value26;
    public boolean flag27;
    /**
     * 99 when the field valued 184 is checked, 1 when it is not.
     */
    public int value28;
    public boolean flag28;
    /**
     * Id of the IM account picked last (85 to 89). The setup, credential and label-108 paths
     * branch on it.
     */
    public int value29;
    public int value30;
    public boolean flag29;
    public boolean flag30;

    static 
    {
        // Every record store and resource call in this class passes this same name.
        MultiME.classLoaded("com.quavovia.Roshan.m");
        backgroundMode = true;
        buttonId = 12;
        margin = 25;
        displayMode = 1;
        // These start as empty strings, not null.
        draftText = "";
        pendingTitle = "";
    }

    // Clears the cache and deletes every record store whose name starts with "e".
    public final boolean clearCache()
    {
        synchronized(cache)
        {
            cache.clear();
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
    public static synchronized void putSetting(int key, int value)
    {
        if(settings == null)
            restoreStoredSettings();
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

    public static final boolean saveSessionState(int state, long time)
    {
        RecordStore store = null;
        // deleteStore runs before the autoPlay check, so it runs even when nothing is written.
        deleteStore();
        if(autoPlay)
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
            deleteStore();
            // After one failed write, autoPlay stays true and every later call returns false
            // without writing.
            autoPlay = true;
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
            // The check compares references, so it only matches the "" literal that cacheResource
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
    public final boolean cacheResource(String url, byte data[])
    {
        synchronized(imageCache)
        {
            String timestamp = Long.toString((new Date()).getTime());
            RecordStore store = null;
            String key;
            // URLs starting with "http" are used as the key unchanged; other values go through
            // imageUrl first.
            if(url.startsWith("http"))
                key = url;
            else
                key = imageUrl(url);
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
                        purgeRecordStores();
                        return cacheResource(url, data);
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
                        purgeRecordStores();
                        return cacheResource(url, data);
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

    private static SettingsStore loadSettingsResource(String name)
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

    public static SettingsStore loadSettings(boolean reset)
    {
        SettingsStore table = null;
        RecordStore store = null;
        // When a reset is requested or the saved value no longer matches, both stores are removed
        // and the bundled "default_v2" resource is used.
        if(reset || !isSettingsValid())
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
            table = loadSettingsResource("default_v2");
        return table;
    }

    public final SettingsStore reloadSettings(boolean reset)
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
        // activeSettings and its key 6 must be non-null here. The stored pack is kept only if its
        // key 1 equals key 6 and its key 361 is "1". Every other case, including a missing "45",
        // falls back to the bundled "en-US" resource and sets key 6 to "en-US".
        if(table != null && activeSettings.get((short)6).equals(table.get((short)1)))
        {
            if(table.get((short)361) != null && table.get((short)361).equals("1"))
            {
                activeSettings.put(new MenuItem((short)6, table.get((short)1)));
            } else
            {
                activeSettings.put(new MenuItem((short)6, "en-US"));
                table = loadSettingsResource("en-US");
            }
        } else
        {
            activeSettings.put(new MenuItem((short)6, "en-US"));
            table = loadSettingsResource("en-US");
        }
        // This runs on every path, so key 6 is saved whichever table is returned.
        saveSettings();
        return table;
    }

    public final boolean storeSettings(SettingsStore table)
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
            activeSettings.put(new MenuItem((short)6, table.get((short)1)));
            saveSettings();
        }
        return saved;
    }

    /**
     * This writes the table to "33" and the current key 1 of activeSettings to "37";
     * isSettingsValid compares against that value.
     */
    public static void writeSettings(SettingsStore table)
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
            byte[] name = activeSettings.get((short)1).getBytes();
            store.addRecord(name, 0, name.length);
        }
        catch(Exception ignored) { }
        finally
        {
            closeStore(store);
        }
    }

    // Settings saved in "33" are valid only for the value recorded in "37".
    public static boolean isSettingsValid()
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
        if(savedValue != null && (activeSettings.get((short)1) == null || !activeSettings.get((short)1).equals(savedValue)))
            return false;
        else
            return true;
    }

    // Counters 1 to 8 are kept in record stores "17" to "24".
    private static int loadCounter(int index)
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

    private static void saveCounter(int index, int count)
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
   public static void writeRecord(String record_type, String data) {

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
   public static String exchangeRecord(String record, String data) {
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
   private static void replaceRecord(String record_type, String data) {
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
   private static Vector loadRecordList(String record_type) {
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
   public static Vector loadHistory() {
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
   public static void appendHistory(String data, boolean stockitem) {
      RecordStore recordStore = null;
      RecordEnumeration enumeration = null;

      // The login type is prefixed to the data. For example, value5 2 and data "x" are stored
      // as "CT:2:x".
      data = "CT:" + value5 + ":" + data;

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
         if (flag16) {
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
            text13 = readRecordString(1);
            text14 = readRecordString(2);

            loginMode = settingValue(11);
            flag21 = (settingValue(18) == 1);

            boardController = new ContactList(this);
            boardController.start();
            boardController.enabled = (settingValue(20) == 1);

            currentMenu = new MenuItem(this);

            chatPanel = new ChatStore(this, boardController);
            chatPanel.start();

            chatModel = new AlertManager(this);
            chatModel.start();

            createCommands();

            setCommandListener(this);

            chatInput = new TextBox(Strings.get(343), "", 320, TextField.ANY);
            chatInput.addCommand(command7);
            chatInput.addCommand(command5);
            chatInput.addCommand(command18);
            chatInput.addCommand(command20);
            chatInput.setCommandListener(this);

            inputBox = new TextBox("", "", 320, TextField.ANY);
            inputBox.addCommand(command1);
            inputBox.addCommand(command5);
            inputBox.setCommandListener(this);

            dispatcher = new ChatSession(this, midlet, boardController, chatPanel);
            dispatcher.start();

            // Setting text 1 must be non-empty and store "25" must hold a string; otherwise
            // connecting is set and the dialog for screen 49 is shown instead.
            if (activeSettings.getString((short) 1).length() > 0 && readFirstString("25") != null) {
               showAlert();

               // An automatic switchAccount needs numbers 5 and 8 equal to 1 and both texts 1 and
               // 2 non-empty.
               if (activeSettings.getInt((short) 5).intValue() == 1 && activeSettings.getInt((short) 8).intValue() == 1 && activeSettings.getString((short) 1).length() > 0 && activeSettings.getString((short) 2).length() > 0) {
                  // value28 is forced to 1 unless number 7 is 1; otherwise it keeps its current
                  // value.
                  if (activeSettings.getInt((short) 7).intValue() != 1) {
                     value28 = 1;
                  }

                  switchAccount(activeSettings.getString((short) 1),
                        activeSettings.getString((short) 2));
               }
            } else {
               flag22 = true;
               errorDialog = new AlertBox(Strings.get(193), 49, null, null);
               value18 = 49;
            }

            mainMenu = new MenuItem(this, false);

            selectedItem = new MenuItem(this, false);
            list19 = new Vector();

            releaseLoader();

            // Clearing flag16 makes this whole setup run once each time flag16 is set.
            flag16 = false;

            requestRedraw(Integer.MAX_VALUE);
         } else if (flag17) {
            // try each snapshot size once and remember whether it worked
            if (value24 <= 8) {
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

                  // The display size is set only when value17 is 1: 120x160, or 116x108 when
                  // text9 contains the named model string.
                  if (value17 == 1) {
                     if (text9.indexOf("EricssonW300c") < 0) {
                        video.setDisplaySize(120, 160);
                     } else {
                        video.setDisplaySize(116, 108);
                     }
                  }
                  player.start();

                  String param = null;

                  // Only steps 1 to 8 name a size. Any other step still opens and closes a player
                  // but records nothing.
                  switch (value24) {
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
                        saveCounter(value24, 1);
                     } catch (Exception ex) {
                        saveCounter(value24, 0);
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

               value24++;

               // contacts is locked here, so it must be non-null while capturing is true.
               synchronized (gallery) {
                  // Progress is computed after the increment. For example, finishing step 8 shows
                  // 90%, so the text never reaches 100%.
                  gallery.setText(Strings.get(238) + (value24 * 10) + "%");
               }
            } else {
               // After step 8 the probe ends for good: capturing is cleared and setting 9 is
               // stored as 1.
               flag17 = false;
               putSetting(9, 1);
               releaseLoader();

               createChoiceMenu();
               requestRedraw(Integer.MAX_VALUE);
            }

            repaint();
         } else if (flag18) {
            flag18 = false;
            requestRedraw(Integer.MAX_VALUE);
         } else if (flag19) {
            flag19 = false;
            // Strings are reloaded before the caches are cleared and the main menu is rebuilt.
            Strings.clear();
            clearCache();
            cache.clear();
            mainMenu = new MenuItem(this, false);
            refreshMainMenu();
            clearSession();
         } else if (flag1 && !flag15) {
            flag23 = !flag23;
            requestRedraw(1);
            try {
               Thread.sleep(750);
            } catch (Exception e) {
            }
         } else if (flag1 || !flag15) {
            // On screen 6 this ticks every 250 ms and toggles flag23 on every third tick,
            // about 750 ms. Leaving screen 6 resets counter and flag15.
            if (flag1 && flag15) {
               if (value18 != 6) {
                  value2 = 0;
                  flag15 = false;
               } else {
                  try {
                     Thread.sleep(250);
                  } catch (Exception e) {
                  }
                  if (value2 == 2) {
                     flag23 = !flag23;
                     value2 = 0;
                     requestRedraw(Integer.MAX_VALUE);
                  } else {
                     value2++;
                     requestRedraw(2);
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
            // With flag15 but not active, wake(2) runs every 250 ms on screen 6. Any other
            // screen stops the refresh.
            if (value18 == 6) {
               synchronized (this) {
                  try {
                     Thread.sleep(250);
                  } catch (Exception e) {
                  }
               }
               requestRedraw(2);
            } else {
               value2 = 0;
               flag15 = false;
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
   public final void onPointerDrag(int x, int y) {
      chatPanel.handleEvent(x, y);
   }

   /**
    * Retrieve the line height of the graphics' current font
    */
   public static int getLineHeight(Graphics graphics) {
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
   public static final void deleteStore() {
      try {
         // Deleting a store that does not exist throws, and that exception is ignored.
         MultiME.deleteRecordStore("32", "com.quavovia.Roshan.m");
      } catch (Exception ex) {
      }
   }

   private void showPrompt() {
      showTextInput(Strings.get(323), Strings.get(162), 320, TextField.ANY, 54);
   }

   /**
    * Clear the buttons set for command menu list
    */
   private void clearCommands() {
      // Only the first two command slots are cleared.
      commands[0] = null;
      commands[1] = null;
   }

   /**
    * Clears all the list vectors holding previous data
    */
   public final void clearAllLists() {
      // Only these eleven vectors are emptied; cache and groups keep their contents.
      list10.removeAllElements();
      list11.removeAllElements();
      list6.removeAllElements();
      list12.removeAllElements();
      list14.removeAllElements();
      list9.removeAllElements();
      list13.removeAllElements();
      list8.removeAllElements();
      list16.removeAllElements();
      list15.removeAllElements();
      list7.removeAllElements();
   }

   public final synchronized void clearCachedUrl() {
      text1 = null;
   }

	/**
	 * removeCommand matches by reference, so every old instance must be removed while the field
	 * still points to it. Once reassigned, the old command could no longer be found. This removes
	 * more commands than removeCommands does.
	 */
	public final void createCommands() {
		removeCommand(command7);
		removeCommand(command4);
		removeCommand(command6);
		removeCommand(command8);
		removeCommand(command1);
		removeCommand(command11);
		removeCommand(command3);
		removeCommand(command5);
		removeCommand(command9);
		removeCommand(command12);
		removeCommand(command13);
		removeCommand(command17);
		removeCommand(command18);
		removeCommand(command19);
		removeCommand(command20);
		removeCommand(command16);
		removeCommand(command14);
		removeCommand(command15);
		removeCommand(command21);
		removeCommand(command22);
		removeCommand(command23);
		removeCommand(command10);
		command7 = new Command(Strings.get(281), Command.OK, 1);
		command4 = new Command(Strings.get(191), Command.OK, 1);
		command6 = new Command(Strings.get(278), Command.OK, 1);
		command8 = new Command(Strings.get(106), Command.OK, 1);
		command1 = new Command(Strings.get(88), Command.OK, 1);
		command11 = new Command(Strings.get(53), Command.OK, 1);
		command3 = new Command(Strings.get(74), Command.BACK, 1);
		command5 = new Command(Strings.get(29), Command.BACK, 1);
		command9 = new Command(Strings.get(121), Command.BACK, 1);
		command12 = new Command(Strings.get(348), Command.OK, 1);
		command13 = new Command(Strings.get(214), Command.BACK, 1);
		command17 = new Command(Strings.get(153), Command.OK, 1);
		command18 = new Command(Strings.get(154), Command.OK, 1);
		command19 = new Command(Strings.get(60), Command.OK, 1);
		command20 = new Command(Strings.get(155), Command.OK, 1);
		command16 = new Command(Strings.get(103), Command.OK, 1);
		command14 = new Command(Strings.get(222), Command.OK, 1);
		command15 = new Command(Strings.get(52), Command.BACK, 1);
		command21 = new Command(Strings.get(29), Command.BACK, 1);
		command22 = new Command(Strings.get(342), Command.BACK, 1);
		command23 = new Command(Strings.get(251), Command.OK, 1);
		command10 = new Command(Strings.get(244), Command.BACK, 1);
	}

	private void removeCommands() {
		removeCommand(command6);
		removeCommand(command4);
		removeCommand(command3);
		removeCommand(command8);
		removeCommand(command1);
		removeCommand(command9);
		removeCommand(command5);
		removeCommand(command11);
		removeCommand(command12);
		removeCommand(command13);
		removeCommand(command17);
		removeCommand(command16);
		removeCommand(command14);
		removeCommand(command15);
		removeCommand(command21);
		removeCommand(command22);
		removeCommand(command23);
		removeCommand(command10);
		clearCommands();
	}

	/**
	 * The input is cleared each time it opens. command2 is set after the box is shown.
	 */
	private void showChatInput() {
		value21 = 7;
		clearPopups();
		clearCommands();
		chatInput.setString("");
		display.setCurrent(chatInput);
		command2 = command7;
	}

	/**
	 * The menu is finished before it is pushed.
	 */
	public final void pushMenu(unnamed.MenuItem menu) {
		menu.finish();
		list17.addElement(menu);
	}

	/**
	 * This sets state and value18. The message is only queued here, not shown.
	 */
	public final void queueMenu(String text, int newState, String menuTitle, int prevState, int kind, int menuTag) {
		value21 = newState;
		value18 = prevState;
		unnamed.MenuItem message = new unnamed.MenuItem(kind, menuTitle, false, false);
		message.icon = menuTag;
		message.setText(text);
		list18.addElement(message);
	}

	private static unnamed.MenuItem createChoiceMenu() {
		unnamed.MenuItem menu = new unnamed.MenuItem(62, Strings.get(48), false);
		menu.addItem(-1, Strings.get(50), (byte) 1, null, 0, false, null);
		menu.addItem(-1, Strings.get(51), (byte) 1, null, 0, false, null);
		menu.finish();
		return menu;
	}

	private unnamed.MenuItem createOptionsMenu() {
		unnamed.MenuItem menu = new unnamed.MenuItem(62, Strings.get(373), false);
		addStatusItems(menu, false);
		menu.finish();
		return menu;
	}

	private unnamed.MenuItem currentChat() {
		return chatPanel.getRoot();
	}

	public final void updateChats() {
		chatPanel.refresh();
	}

	public final void resetAll() {
		Strings.reset();
		boardController.reset();
		chatPanel.clear();
		currentMenu.clearItems();
		imageCache.clear();
	}

	public final void clearSession() {
		unnamed.ContactList.resetAll();
		boardController.reload();
		restartSession(true);
	}

	public final synchronized void resetLoading() {
		value23 = 0;
		flag1 = false;
	}

	/**
	 * If this is called more often than loads were started, the count drops below zero. loading is
	 * cleared at zero or below.
	 */
	public final void endLoading() {
		synchronized (this) {
			value23--;
			if (value23 <= 0) {
				flag1 = false;
			}
		}
	}

	/**
	 * The queue must not be empty, because removeElementAt(-1) throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void dropLastQueued() {
		synchronized (this) {
			list5.removeElementAt(list5.size() - 1);
		}
	}

	// Strips a trailing NUL character from a phone-number input.
	private void trimInputBox() {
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

	public static int settingValue(int id) {
		if (settings == null) {
			restoreStoredSettings();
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
				// This default depends on flag9 only at the first read. It is stored
				// afterwards, so it no longer follows that flag.
				case 5:
					if (flag9) {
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

	public final void sendIds(int userId, long sessionId) {
		text13 = "" + userId;
		text14 = "" + sessionId;
		unnamed.SettingsStore packet = new unnamed.SettingsStore((short) 420);
		packet.put(new unnamed.MenuItem((short) 1, userId));
		packet.put(new unnamed.MenuItem((short) 2, sessionId));
		splash.send(packet);
	}

	/**
	 * A relative path gets the server base from activeSettings field 9 and a square size. Example:
	 * with value16 48, "/a.png" becomes base + "/a.png?w=48&h=48&a=1&c=1". Anything starting
	 * with "http" is returned unchanged. A null path throws.
	 */
	public static String imageUrl(String path) {
		if (!path.startsWith("http")) {
			return new StringBuffer().append(activeSettings.getString((short) 9)).append(path).append("?w=")
					.append(value16).append("&h=").append(value16).append("&a=1&c=1").toString();
		}
		return path;
	}

	/**
	 * This looks for the key followed by a space. Example: key 12 in "3 x 12 y" returns 4.
	 */
	public static int indexOfKey(short key, String text) {
		return (text.length() == 0) ? -1 : text.indexOf(key + " ");
	}

	public final void dial(String number) {
		try {
			// platformRequest returns true when the MIDlet has to exit before the request can be
			// handled, so the app quits only then.
			if (midlet.platformRequest("tel:" + number)) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			queueMenu(Strings.get(315), value21, Strings.get(120), value18, 21, -1);
		}
	}

	private void openUrl(String url) {
		try {
			// Unlike dial, this always exits after the request.
			midlet.platformRequest(url);
			midlet.notifyDestroyed();
		} catch (Exception e) {
			queueMenu(Strings.get(317) + e.getMessage(), value21, Strings.get(120), value18, 2, -1);
		}
	}

	/**
	 * Maps login steps 85 to 89 to a label. Any other step gives null.
	 */
	private String loginServiceName() {
		if (value29 == 85) {
			return Strings.get(206);
		}
		if (value29 == 86) {
			return Strings.get(344);
		}
		if (value29 == 87) {
			return Strings.get(141);
		}
		if (value29 == 88) {
			return Strings.get(18);
		}
		if (value29 == 89) {
			return Strings.get(363);
		}
		return null;
	}

	// Logs into the next enabled service, in order of the login steps 85 to 89.
	public final synchronized void loginNext() {
		if (settingValue(4) == 1 && value29 == 85 && flag8) {
			dispatcher.sendImCommand((short) 206, 2, 1, false);
			return;
		}
		if (settingValue(5) == 1 && value29 <= 86 && flag9) {
			value29 = 86;
			dispatcher.sendImCommand((short) 206, 4, 1, false);
			return;
		}
		if (settingValue(3) == 1 && value29 <= 87 && flag10) {
			value29 = 87;
			dispatcher.sendImCommand((short) 206, 6, 1, false);
			return;
		}
		if (settingValue(7) == 1 && value29 <= 88 && flag3) {
			value29 = 88;
			dispatcher.sendImCommand((short) 206, 3, 1, false);
			return;
		}
		if (settingValue(21) == 1 && value29 <= 89 && flag11) {
			value29 = 89;
			dispatcher.sendImCommand((short) 206, 7, 1, false);
			return;
		}
		value30 = 4;
	}

	/**
	 * Items are enabled (type 1) when online and type 2 when offline. The extra item 121 is always
	 * type 1.
	 */
	private static unnamed.MenuItem addStatusItems(unnamed.MenuItem menu, boolean withExtra) {
		byte itemType;
		if (ChatSession.enabled) {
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
	private static unnamed.MenuItem addItems(unnamed.MenuItem menu, Vector source) {
		if (source != null && source.size() > 0) {
			for (int i = 0; i < source.size(); i++) {
				unnamed.MenuItem item = (unnamed.MenuItem) source.elementAt(i);
				if (menu.items.size() != 0) {
					// Positions past the end are appended.
					if (item.position > menu.items.size() - 1) {
						menu.insertEntry(-1, menu.items.size(), item.label, (byte) 1, null, item.imageIndex, false, null, false);
					} else {
						menu.insertEntry(-1, item.position, item.label, (byte) 1, null, item.imageIndex, false, null, false);
					}
				} else {
					menu.insertEntry(-1, 0, item.label, (byte) 1, null, item.imageIndex, false, null, false);
				}
			}
		}
		return menu;
	}

	/**
	 * This acts on the top menu of list17 and sets only the first item whose label matches. An
	 * empty stack throws.
	 */
	private void setItemValue(String label, String value) {
		unnamed.MenuItem menu = (unnamed.MenuItem) list17.elementAt(list17.size() - 1);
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
	public final void requestProfile(String id, String number) {
		if (!dispatcher.hasPending((short) 922)) {
			if (id == null) {
				dispatcher.sendValue(number);
				return;
			}
			dispatcher.sendKey(id);
		}
	}

	/**
	 * Commands are compared by reference, and the softkeys are rebuilt only when one of them
	 * differs. removeCommands calls clearCommands before the new commands are added.
	 */
	private void setCommands(Command left, Command right) {
		if (commands[0] != left || commands[1] != right) {
			removeCommands();
			if (left != null) {
				addCommand(left);
			}
			if (right != null) {
				addCommand(right);
			}
		}
		commands[0] = left;
		commands[1] = right;
	}

	public final void submit(String text, boolean quiet) {
		if (!quiet) {
			showPopup(Strings.get(170));
		}
		dispatcher.requestChat(text, false);
	}

	/**
	 * Only one name request is outstanding at a time. Later calls are ignored until text1
	 * is cleared, and all calls are ignored while offline.
	 */
	public final synchronized void requestName(String name, int kind) {
		if (text1 == null && ChatSession.enabled) {
			text1 = name;
			dispatcher.requestResource(name, kind);
		}
	}

	public final void showChatCommand(boolean show) {
		// The command is removed first so that showing it twice never adds it twice.
		chatInput.removeCommand(command19);
		if (show) {
			chatInput.addCommand(command19);
		}
	}

	public final void requestRedraw(int flags) {
		// Popups on screen force the popup layer to be repainted too.
		if (gallery != null || contacts != null) {
			value1 |= 0x10;
		}
		value1 |= flags;
		repaint();
	}

	/**
	 * An existing main chat is reused. The status is sent only when the chat is first opened.
	 */
	private void openMainChat() {
		int index = chatPanel.indexOf(2);
		if (index == -1) {
			chatPanel.open(2, null, null, true);
			dispatcher.submitImSettings((byte) 1);
		} else {
			chatPanel.show(index);
		}
		putSetting(17, 1);
		clearPopups();
		requestRedraw(Integer.MAX_VALUE);
	}

	/**
	 * value18 is set to the dialog's own state number.
	 */
	private void showScreenState23() {
		value18 = 23;
		alertPopup = new unnamed.AlertBox(Strings.get(158), 23, null, null);
		clearPopups();
		requestRedraw(Integer.MAX_VALUE);
	}

	private void showScreenState1() {
		value18 = 1;
		alertPopup = new unnamed.AlertBox(Strings.get(372), 1, null, boardController.getCountryList());
		clearPopups();
		requestRedraw(Integer.MAX_VALUE);
	}

	private void showScreenState52() {
		value18 = 52;
		alertPopup = new unnamed.AlertBox(Strings.get(15), 52, null, boardController.getCountryList());
		clearPopups();
		requestRedraw(Integer.MAX_VALUE);
	}

	private void showScreenState57(String text) {
		value18 = 57;
		alertPopup = new unnamed.AlertBox(Strings.get(11), 57, text, boardController.getCountryList());
		clearPopups();
		requestRedraw(Integer.MAX_VALUE);
	}

	private synchronized void showPopup(String text) {
		gallery = new unnamed.AlertBox(this, 3, text);
		// The canvas must be current before show, so the popup is drawn on it.
		display.setCurrent(this);
		requestRedraw(Integer.MAX_VALUE);
		gallery.show();
	}

	/**
	 * Kind 4 repaints only the popup layer (0x10). Other kinds repaint everything.
	 */
	private synchronized void showPopup(int kind, String text) {
		gallery = new unnamed.AlertBox(this, kind, text);
		display.setCurrent(this);
		if (kind == 4) {
			requestRedraw(16);
		} else {
			requestRedraw(Integer.MAX_VALUE);
		}
		gallery.show();
	}

	/**
	 * New data is ignored while the previous clip is still playing.
	 */
	public final void playData(byte[] data, String type) {
		if (currentItem == null || currentItem.isFinished()) {
			currentItem = new unnamed.MenuItem(data);
			currentItem.start();
		}
	}

	public final void rebuildIdNode() {
		selectedItem.clear();
		int i = 0;
		while (i < list19.size()) {
			int id = ((Integer) list19.elementAt(i)).intValue();
			i++;
			selectedItem.add(new unnamed.MenuItem(id));
		}
	}

	/**
	 * Commands 713 and 716 go out before the contacts, each of which is sent with type 1.
	 */
	public final void resendContacts() {
		int i = 0;
		dispatcher.sendCommand((short) 713);
		dispatcher.sendCommand((short) 716);
		Vector contacts = currentMenu.getItems();
		if (contacts != null) {
			for (; i < contacts.size(); i++) {
				dispatcher.subscribe(((unnamed.MenuItem) contacts.elementAt(i)).key, (byte) 1);
			}
		}
	}

	public final void loadAudioTypes() {
		int i = 0;
		// A null protocol asks for the types of all protocols. A type is kept if it contains
		// "audio" anywhere.
		String[] supportedContentTypes = Manager.getSupportedContentTypes(null);
		list2 = new Vector();
		for (; i < supportedContentTypes.length; i++) {
			if (supportedContentTypes[i].indexOf("audio") >= 0) {
				list2.addElement(supportedContentTypes[i]);
			}
		}
	}

	/**
	 * Only a width change is handled, and only once value6 has been set. Example: 240x320
	 * with value8 30 gives value3 290, a chatModel of 236x286, a PageView limit of
	 * 232x286 and a boardController of 236x286.
	 */
	protected final void sizeChanged(int width, int height) {
		if (value6 != 0 && value6 != getWidth()) {
			value6 = getWidth();
			value3 = (value7 = getHeight()) - value8;
			chatModel.width = value6 - 4;
			chatModel.height = value7 - value8 - 4;
			unnamed.PageView.width = value6 - 4 - 4;
			unnamed.PageView.height = value7 - value8 - 4;
			if (chatModel != null) {
				chatModel.layout(flag21);
			}
			boardController.viewHeight = value3 - 4;
			boardController.viewWidth = value6 - 4;
			requestRedraw(Integer.MAX_VALUE);
		}
	}

	/**
	 * The chat type passed to add always equals chatTypeFor(serviceType).
	 */
	private void openChat(String name, byte serviceType) {
		unnamed.ContactEntry chat = new unnamed.ContactEntry(name, 1, 1, 0);
		switch (serviceType) {
			case 2:
				chat.setField(59, name);
				chatPanel.openChat(chat, 4, 1);
				break;
			case 3:
				chat.setField(77, name);
				chatPanel.openChat(chat, 5, 1);
				break;
			case 4:
				chat.setField(75, name);
				chatPanel.openChat(chat, 6, 1);
				break;
			case 6:
				chat.setField(79, name);
				chatPanel.openChat(chat, 8, 1);
				break;
			case 7:
				chat.setField(81, name);
				chatPanel.openChat(chat, 7, 1);
				break;
			default:
				chat.setField(57, name);
				chatPanel.openChat(chat, 1, 1);
				break;
		}
		clearPopups();
		requestRedraw(Integer.MAX_VALUE);
	}

	/**
	 * This chat is shown directly and never added to chatPanel. A null name skips field 57.
	 */
	private void openPrivateChat(String name, String text) {
		unnamed.ContactEntry chat = new unnamed.ContactEntry(name, 1, 1, 0);
		if (name != null) {
			chat.setField(57, name);
		}
		chat.setField(1, text);
		clearPopups();
		updateContactLabel(chat);
		requestRedraw(Integer.MAX_VALUE);
	}

	public final void enqueue(unnamed.SettingsStore packet) {
		// Writers lock on the queue itself.
		synchronized (list5) {
			list5.addElement(packet);
		}
	}

	/**
	 * Both stores are updated under the images lock so they stay in step.
	 */
	public final void cacheImage(String key, Image image) {
		synchronized (cache) {
			cache.put(key, new unnamed.MenuItem(1, key, null, Strings.get(218), image, null, null));
			mainMenu.add(Strings.get(218), image, key);
		}
	}

    /**
     * Looks up a menu by name under the cache lock, loading and storing it on a miss; the lock is
     * held through the load so two callers cannot load the same name at once.
     */
    public final MenuItem findMenu(String name) {
        synchronized (cache) {
            if (cache.containsKey(name)) {
                // A string entry is an alias for another key
                if (cache.get(name) instanceof String) {
                    name = cache.get(name).toString();
                }
                return (MenuItem) cache.get(name);
            }
            MenuItem menu = Strings.loadPage(name);
            if (menu != null) {
                storeItem(menu, false, null);
            }
            return menu;
        }
    }

    public final void showTextInput(String title, String text, int maxSize, int constraints, int flag) {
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
        clearCommands();
        // The flag is kept in a static field so the command handler can tell which input this box
        // belongs to.
        value21 = flag;
        display.setCurrent(inputBox);
        command2 = command1;
    }

    public final void wakeUp() {
        synchronized (this) {
            // notify needs the monitor held, which is why this sits inside synchronized (this).
            try {
                ((Object) this).notify();
            } catch (Exception ex) {}
        }
    }

    public final void requestRepaint() {
        synchronized (this) {
            // Every request is counted, but only the one that finds active false sends a notify;
            // later requests pile onto that wake-up until active is cleared again.
            value23++;
            if (!flag1) {
                flag1 = true;
                try {
                    ((Object) this).notify();
                } catch (Exception ex) {}
            }
        }
    }

    public final void releaseLoader() {
        // Closes the dialog and drops the reference; does nothing when there is none.
        if (gallery != null) {
            synchronized (gallery) {
                gallery.dismiss();
                gallery = null;
                return;
            }
        }
    }

    public final void releaseProgress() {
        if (contacts != null) {
            synchronized (contacts) {
                contacts.dismiss();
                contacts = null;
                return;
            }
        }
    }

    public final void clearPopups() {
        synchronized (list17) {
            list17.removeAllElements();
            return;
        }
    }

    public final void popForm() {
        // The queue is a stack whose top is the last element; popping an empty one does nothing.
        synchronized (list18) {
            if (!list18.isEmpty()) {
                list18.removeElementAt(list18.size() - 1);
            }
            return;
        }
    }

    private void popMenu() {
        synchronized (list17) {
            if (!list17.isEmpty()) {
                list17.removeElementAt(list17.size() - 1);
            }
            return;
        }
    }

    public final MenuItem peekMenu() {
        synchronized (list17) {
            if (!list17.isEmpty()) {
                return (MenuItem) list17.lastElement();
            }
            return null;
        }
    }

    private MenuItem peekForm() {
        synchronized (list18) {
            if (!list18.isEmpty()) {
                return (MenuItem) list18.lastElement();
            }
            return null;
        }
    }

    /**
     * Returns the top of list5, or null when it is empty.
     */
    private SettingsStore peekScreen() {
        synchronized (list5) {
            if (list5.size() <= 0) {
                return null;
            }
            return (SettingsStore) list5.elementAt(list5.size() - 1);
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
    private static String readRecordString(int index) {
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

    public static String readFirstString(String name) {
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
     * failure, including null activeSettings, drops the save without notice.
     */
    public static void saveSettings() {
        RecordStore store = null;
        RecordStore rs;
        try {
            byte[] data = activeSettings.toBytes();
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

    private static void restoreStoredSettings() {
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
        flag21 = true;
        flag24 = true;
        value22 = -1;
        value29 = 1;
        flag16 = true;
        value24 = 1;
        midlet = host;
        text6 = midlet.getAppProperty("MIDlet-Version");
        int loginMode = settingValue(10);
        value5 = 2;
        // value5 is 1 only when setting 10 is 1 at startup; any other value gives 2.
        if (loginMode == 1) {
            value5 = 1;
        }
        RecordStore store = null;
        splash = new Strings();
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
        activeSettings = conv;
        conversation1 = loadSettings(false);
        languagePack = reloadSettings(false);
        value26 = 99;
        value28 = 99;
        cache = new Hashtable<>();
        commands = new Command[2];
        list3 = new Vector<>();
        list4 = new Vector<>();
        list5 = new Vector<>();
        list20 = new Vector<>();
        imageCache = new Hashtable<>();
        value6 = ((Displayable) this).getWidth();
        value7 = ((Displayable) this).getHeight();
        (graphics = Image.createImage(1, 1).getGraphics()).setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        value14 = getLineHeight(graphics);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Style 1 is bold at small size; boldFont below is plain at large size. The names do not
        // match the styles.
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        value11 = smallFont.stringWidth("...");
        value4 = largeFont.stringWidth("...");
        smallFont.stringWidth("(25/25)");
        value12 = largeFont.stringWidth("(25/25)");
        value13 = smallFont.stringWidth(" ");
        // With a line height of 12: value8 is 21, value16 18, and on a 240x320 screen
        // value3 is 299, value9 295 and value10 236.
        value8 = value14 + 6 + 3;
        value3 = value7 - value8;
        value16 = value14 + 6;
        value9 = value3 - 4;
        value10 = value6 - 4;
        // Fonts 5 pixels or less tall use the baseline plus 3 instead of the height.
        if (graphics.getFont().getHeight() <= 5) {
            value15 = graphics.getFont().getBaselinePosition() + 3;
        } else {
            value15 = graphics.getFont().getHeight();
        }
        list8 = new Vector<>();
        list9 = new Vector<>();
        list10 = new Vector<>();
        list11 = new Vector<>();
        list6 = new Vector<>();
        list12 = new Vector<>();
        list13 = new Vector<>();
        list14 = new Vector<>();
        list7 = new Vector<>();
        list15 = new Vector<>();
        list16 = new Vector<>();
        mainForm = new Form(Strings.get(130));
        // + binds tighter than <<, so this is (lineHeight + 6) * 2 - 2; a line height of 12 gives
        // 34.
        margin = (getLineHeight(graphics) + 6 << 1) - 2;
        buttonId = settingValue(12);
        list17 = new Vector<>();
        list18 = new Vector<>();
        display = FakeDisplay.getDisplay(midlet);
        showPopup(4, Strings.get(177));
        // Started last so the worker thread sees every field already set.
        workerThread = new Thread(this);
        workerThread.start();
    }

    public final void showAlert() {
        flag22 = false;
        value18 = 15;
        this.alertPopup = new AlertBox(Strings.get(183), value18, null, null);
        int flag;
        // Setting 8 equal to 1 prefills both labels from settings 1 and 2; any other value leaves
        // them null.
        if (activeSettings.getInt((short) 8).intValue() == 1) {
            flag = 1;
        } else {
            flag = 0;
        }
        AlertBox alert = this.alertPopup;
        String label1;
        if (flag == 0) {
            label1 = null;
        } else {
            label1 = activeSettings.getString((short) 1);
        }
        String label2;
        if (flag == 0) {
            label2 = null;
        } else {
            label2 = activeSettings.getString((short) 2);
        }
        alert.setFields(label1, label2);
    }

    private void switchAccount(String name, String value) {
        boardController.reset();
        contacts = new AlertBox(this, 5, Strings.get(83));
        contacts.show();
        // Names are compared lowercased with stored setting 1. The same account keeps its catalog
        // unless text13 is set and the catalog is not both ready and complete; a different
        // account clears the catalog and stores "43" and "44".
        if (name.toLowerCase().equals(activeSettings.getString((short) 1))) {
            if (text13 != null && (!boardController.isOpen() || !boardController.isReady())) {
                ContactList.clearCache();
                boardController.reset();
            }
        } else {
            ContactList.clearCache();
            try {
                MultiME.deleteRecordStore("43", "com.quavovia.Roshan.m");
                MultiME.deleteRecordStore("44", "com.quavovia.Roshan.m");
                chatPanel.clear();
            } catch (Exception ex) {}
        }
        chatPanel.setActive(chatPanel.getEntry(1));
        dispatcher.login(name, value);
        requestRedraw(Integer.MAX_VALUE);
    }

    private void showPrompt(String text) {
        // In chat mode, the chosen contact becomes the target of a 160-character input, and the
        // text is kept in pendingTitle after the box is shown.
        if (backgroundMode) {
            deckView2 = boardController.getContact(boardController.getSelectedIndex());
            deckView = null;
            clearPopups();
            showTextInput(Strings.get(301), "", 160, TextField.ANY, 1);
            pendingTitle = text;
            return;
        }
        queueMenu(Strings.get(7), 23, Strings.get(152), value18, 3, -1);
        requestRedraw(Integer.MAX_VALUE);
    }

    /**
     * Levels cascade: each branch accepts every lower level, so a low level that fails its own
     * test falls through to the next one. Levels above 3 do nothing.
     */
    public final synchronized void handleCommandLevel(int level) {
        // Since value5 is 1 only when setting 10 was 1 at startup, this fires when the setting
        // has since become 2.
        if (level == 0 && settingValue(10) == 2 && value5 == 1) {
            queueMenu(Strings.get(354), 20, Strings.get(152), value18, 1, -1);
        } else {
            if (level <= 1 && !backgroundMode) {
                value18 = 41;
                flag20 = false;
                return;
            }
            // With display mode 1 the pending text is shown in a dialog; otherwise the error
            // message is fetched as a page.
            if (level <= 2 && (text4 != null || text10 != null)) {
                if (displayMode == 1) {
                    queueMenu(text4, 14, Strings.get(21), value18, 1, -1);
                    flag14 = true;
                    return;
                }
                value21 = 14;
                fetchPage(text10, null, false, true, null);
                return;
            }
            if (level <= 3) {
                clearPopups();
                value30 = 1;
                value29 = 85;
                loginNext();
                return;
            }
        }
    }

    /**
     * Each entry is listed only while its flag is false; entries carry the action ids 85 to 89.
     */
    private static MenuItem buildMainMenu(boolean flag, String title) {
        MenuItem menu = new MenuItem(27, title, false);
        if (!flag8) {
            menu.addItem(-1, Strings.get(206), (byte) 1, null, 85, false, null);
        }
        if (!flag9) {
            menu.addItem(-1, Strings.get(344), (byte) 1, null, 86, false, null);
        }
        if (!flag10) {
            menu.addItem(-1, Strings.get(141), (byte) 1, null, 87, false, null);
        }
        if (!flag3) {
            menu.addItem(-1, Strings.get(18), (byte) 1, null, 88, false, null);
        }
        if (!flag11) {
            menu.addItem(-1, Strings.get(363), (byte) 1, null, 89, false, null);
        }
        menu.finish();
        return menu;
    }

    private static MenuItem buildContactMenu(ContactEntry contact) {
        MenuItem menu = new MenuItem(25, Strings.get(237), false);
        // A value of 99 in a type field hides that entry even when the field is set. The phone
        // entry depends on no feature flag; each of the others also needs its static flag.
        if (contact.mainHandle != null && contact.mainPresence != 99) {
            menu.addItem(-1, Strings.get(63), (byte) 1, null, 1, false, null);
        }
        if (flag4 && contact.secondHandle != null && contact.secondPresence != 99) {
            menu.addItem(-1, Strings.get(64), (byte) 1, null, 4, false, null);
        }
        if (flag5 && contact.thirdHandle != null && contact.thirdPresence != 99) {
            menu.addItem(-1, Strings.get(68), (byte) 1, null, 6, false, null);
        }
        if (flag2 && contact.fourthHandle != null && contact.fourthPresence != 99) {
            menu.addItem(-1, Strings.get(62), (byte) 1, null, 8, false, null);
        }
        if (flag6 && contact.fifthHandle != null && contact.fifthPresence != 99) {
            menu.addItem(-1, Strings.get(61), (byte) 1, null, 5, false, null);
        }
        if (flag7 && contact.sixthHandle != null && contact.sixthPresence != 99) {
            menu.addItem(-1, Strings.get(362), (byte) 1, null, 7, false, null);
        }
        menu.finish();
        return menu;
    }

    /**
     * Each entry's value is the mode number stored as setting 8, so the list follows that
     * numbering and not screen size. The current mode is marked "*". An entry gets kind 1 when
     * loadCounter for its mode is nonzero, and kind 2 otherwise.
     */
    private static MenuItem buildResolutionMenu() {
        int mode = settingValue(8);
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
        if (loadCounter(1) != 0) {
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
        if (loadCounter(2) == 0) {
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
        if (loadCounter(3) != 0) {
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
        if (loadCounter(4) != 0) {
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
        if (loadCounter(5) != 0) {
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
        if (loadCounter(6) != 0) {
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
        if (loadCounter(7) == 0) {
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
        if (loadCounter(8) != 0) {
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

	private MenuItem buildAccountMenu() {
		MenuItem accountMenu = new MenuItem(62, Strings.get(151), false);
		accountMenu.addItem(-1, Strings.get(240), (byte) 1,
				flag21 ? Strings.get(147) : Strings
						.get(293), -1, false, null);
		accountMenu.addItem(-1, Strings.get(112), (byte) 1,
				loginMode != 1 ? Strings.get(147) : Strings
						.get(293), -1, false, null);
		accountMenu.finish();
		return accountMenu;
	}

	private MenuItem buildFilterMenu() {
		MenuItem filterMenu = new MenuItem(9, Strings.get(234), false);
		// The int after the marker is the state value each entry stands for. The entry matching
		// value26 gets "*".
		filterMenu.addItem(8, Strings.get(224), (byte) 1,
				value26 == 1 ? "*" : null, 1, false, null);
		filterMenu.addItem(9, Strings.get(28), (byte) 1,
				value26 == 4 ? "*" : null, 4, false, null);
		filterMenu.addItem(10, Strings.get(35), (byte) 1,
				value26 != 3 ? null : "*", 3, false, null);
		filterMenu.addItem(11, Strings.get(26), (byte) 1,
				value26 == 99 ? "*" : null, 99, false, null);
		filterMenu.finish();
		return filterMenu;
	}

	private MenuItem buildCatalogMenu(String options, boolean picture) {
		MenuItem catalogMenu = new MenuItem(8, options, false);
		// With value21 33 an extra first entry with id -1 comes before the contacts.
		if (value21 == 33)
			catalogMenu.addItem(-1, Strings.get(218), (byte) 1,
					null, -1, false, null);
		Vector menuList = boardController.getContacts();
		for (int i = 0; i < menuList.size(); i++)
			catalogMenu.addItem(-1,
					((ContactEntry) menuList.elementAt(i)).label, (byte) 1,
					null, ((ContactEntry) menuList.elementAt(i)).id, false,
					null);
		catalogMenu.finish();
		return catalogMenu;
	}

	public final void publishSelectedNames() {
		String selectedNames = "";
		Vector menuList = currentMenu.getItems();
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
		Strings.setStatus(selectedNames);
	}

	private void refreshMainMenu() {
		// under storeItem's lock and setWordLists' lock, so a resource stored or words set on
		// another thread meanwhile are neither lost nor read half changed
		synchronized (cache) {
			synchronized (list3) {
				mainMenu.clear();
				// Each history word shows its cached title and image when known. Type 3 uses the first
				// image of its array, and unknown words get an entry with only the key.
				for (int i = 0; i < list3.size(); i++) {
					if (cache.containsKey(list3.elementAt(i).toString())) {
						MenuItem menu = (MenuItem) cache.get(list3.elementAt(i)
								.toString());
						switch (menu.kind) {
						case 0:
						case 1:
						case 2:
						case 4: {
							mainMenu.add(new MenuItem(menu.resourceId, menu.key, menu.image));
							break;
						}
						case 3: {
							// a list that failed to unpack (null) or holds no image shows no image
							mainMenu.add(new MenuItem(menu.resourceId, menu.key,
									menu.values == null || menu.values.length == 0 ? null : menu.values[0]));
							break;
						}
						}
					} else
						mainMenu.add(new MenuItem(null, list3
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
	private static void purgeRecordStores() {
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
			Strings.flush();
		}
	}

	/**
	 * Layout is int length, image bytes, int length, then payload bytes. Returns {Image,
	 * ByteArrayInputStream over the payload}. Any exception, including a negative length, returns
	 * null instead.
	 */
	public static Object[] readImageAndStream(byte[] bytestream) {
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
	public static Image[] readImageArray(byte[] bytestream) {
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

	public final void addItem(int type, String idx, String caption,
			String signature, byte[] bytestream) {
		synchronized (cache) {
			Image image = null;
			Image[] images = null;
			if (caption != null)
				caption = caption.trim();
			// An id that is already known is left unchanged.
			if (findMenu(idx) == null) {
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
					images = readImageArray(bytestream);
					break;
				case 4:
					// bad data gives null, and the item is registered without an image
					Object[] unpacked = readImageAndStream(bytestream);
					image = unpacked == null ? null : (Image) unpacked[0];
					break;
				}
				MenuItem menu = new MenuItem(type, idx, caption, signature, image, images, bytestream);
				storeItem(menu, true, bytestream);
			}
		}
	}

	private MenuItem storeItem(MenuItem menu, boolean storeInRMS, byte[] recycleBS) {
		synchronized (cache) {
			if (menu.image == null && menu.values == null) {
				cache.put(menu.key, menu);
			} else {
				cache.put(menu.key, menu);
				switch (menu.kind) {
				case 0:
				case 1:
				case 2:
				case 4: {
					mainMenu.add(menu.resourceId, menu.image, menu.key);
					break;
				}
				case 3: {
					// an empty image list shows no image
					mainMenu.add(menu.resourceId, menu.values.length == 0 ? null : menu.values[0],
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
					cache.put(menu.aliases.substring(i, j), menu.key);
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

	public final void setWordLists(String black, String list) {
		synchronized (list3) {
			// Each call replaces both lists. Words are split on single spaces after trimming the
			// ends, and the main menu is rebuilt from the new history list.
			list3.removeAllElements();
			if (black != null) {
				black = black.trim();
				for (int i = 0, j; i < black.length(); i = j + 1) {
					j = black.indexOf(" ", i);
					if (j == - 1)
						j = black.length();
					// two spaces in a row give no empty word, which would match everywhere
					if (j > i)
						list3.addElement(black.substring(i, j));
				}
			}
		}
		synchronized (list4) {
			list4.removeAllElements();
			if (list != null) {
				list = list.trim();
				for (int i = 0, j; i < list.length(); i = j + 1) {
					j = list.indexOf(" ", i);
					if (j == - 1)
						j = list.length();
					if (j > i)
						list4.addElement(list.substring(i, j));
				}
			}
		}
		refreshMainMenu();
	}

	private String extractMatches(String caption, String matches) {
		synchronized (list3) {
			// Locks are taken list3 then list4. Code holding both must use the same
			// order.
			synchronized (list4) {
				if (matches == null)
					matches = null;
				// At each position history words are tried before list words, and the first word
				// in vector order that matches wins. The index then jumps past the matched word.
				for (int i = 0; i < caption.length(); i++) {
					boolean found = false;
					for (int j = 0; j < list3.size(); j++) {
						String idx = list3.elementAt(j)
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
						for (int j = 0; j < list4.size(); j++) {
							String idx = list4.elementAt(j)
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

	public final void fetchPage(String caption, String signature,
			boolean testing, boolean actionable, PageView handler) {
		synchronized (chatPanel) {
			MultiME.out.println("URL:" + caption);
			// Captions starting with "P" are used as given. All others go through resolveUrl
			// first.
			if (!caption.startsWith("P"))
				caption = Strings.encodeUrl(caption);
			int deckIndex;
			if (handler != null)
				deckIndex = chatPanel.register(handler);
			else
				deckIndex = - 1;
			if (handler == null) {
				handler = new PageView(this, dispatcher);
			}
			if (deckIndex == - 1) {
				// A handler not yet on the deck is pushed. If the push fails the method returns
				// before loading, and popups are neither cleared nor repainted.
				if (chatPanel.open(7, null, handler, testing)) {
					chatPanel.register(handler);
				} else
					return;
			} else {
				// An existing handler is reused. Only when testing is it brought to the front.
				if (testing) {
					chatPanel.show(deckIndex);
				}
			}
			handler.open(caption, signature, false, actionable);
		}
		clearPopups();
		requestRedraw(Integer.MAX_VALUE);
	}

	private void updateContactLabel(ContactEntry person) {
		// In chat mode the dialog is rebuilt. The row keyed by string 200 gets the contact and the
		// row keyed by 201 gets caption shown with a leading "+".
		if (backgroundMode) {
			value18 = 17;
			clearPopups();
			this.alertPopup = new AlertBox(Strings.get(186), 17, null, null);
			boolean stopUpdate = true;
			for (int i = 0; i < this.alertPopup.size(); i++) {
				if (this.alertPopup.getFieldType(i) == 0
						|| this.alertPopup.getFieldType(i) == 3) {
					if (this.alertPopup.getLabel(i) != null
							&& this.alertPopup.getLabel(i).equals(Strings.get(200))) {
						if (person.type == 1
								&& person.value != null) {
							this.alertPopup.setLabel(i, person.value);
							if (person.username != null
									|| person.displayName != null) {
								String name = (person.displayName != null) ? person.displayName
										: person.username;
								name += " (" + person.value + ")";
								this.alertPopup.setDetail(i, name);
							}
						} else if (person.type == 1) {
							if (person.displayName != null) {
								this.alertPopup.setLabel(i, (person.displayName != null) ? person.displayName
										: person.username);
								this.alertPopup.setDetail(i, (person.displayName != null) ? person.displayName
										: person.username);
							}
						} else {
							// Without status 1 the contact row keeps focus and the later jump to
							// the next type 5 row is skipped.
							stopUpdate = false;
							this.alertPopup.removeAt(i);
						}
					} else if (this.alertPopup.getLabel(i) != null
							&& this.alertPopup.getLabel(i).equals(
									Strings.get(201))) {
						this.alertPopup.setLabel(i, text8);
						this.alertPopup.setDetail(i, "+" + text8);
						if (stopUpdate) {
							while (this.alertPopup.getFieldType(i) != 5)
								i++;
							this.alertPopup.removeAt(i);
						}
						break;
					}
				}
			}
			requestRedraw(Integer.MAX_VALUE);
		} else {
			// Outside chat mode only an error dialog is shown.
			flag20 = true;
			queueMenu(Strings.get(7), 23,
					Strings.get(152), value18, 3, - 1);
			requestRedraw(Integer.MAX_VALUE);
		}
	}

	private MenuItem buildChatMenu() {
		MenuItem buddyMenu = new MenuItem(43, Strings.get(70), false);
		buddyMenu.addItem(-1, Strings.get(118),
				(byte) 1, null, - 1, false, null);
		if (alertPopup.getLabel(alertPopup.getSelectedIndex()).equals(
				Strings.get(200))) {
			int online = 0;
			buddyMenu.addItem(-1, Strings.get(119), (byte) 1, null, - 1, false, null);
			// The loop stops at the first contact with status 1, so online is only 0 or 1. Item
			// 279 gets state 1 when someone has status 1 and state 2 otherwise.
			for (int i = 0; i < boardController.size(); i++) {
				if (boardController.getContact(i).type == 1) {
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

	private MenuItem buildStatusMenu() {
		MenuItem statusMenu = new MenuItem(1, Strings.get(191), false);
		// This entry gets state 2 while the dispatcher is busy.
		statusMenu
				.addItem(
						-1,
						Strings.get(242),
						(dispatcher.secure ? (byte) 2 : (byte) 1),
						null, - 1, false, null, true);
		statusMenu.addItem(-1, Strings.get(121),
				(byte) 1, null, - 1, false, null);
		statusMenu.finish();
		return statusMenu;
	}

	private MenuItem buildLoginMenu(boolean main) {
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
		loginMenu = addItems(loginMenu, list13);
		loginMenu.finish();
		return loginMenu;
	}

	private static MenuItem buildHelpMenu() {
		// Every entry gets state 2 while disconnected.
		byte state = ChatSession.enabled ? (byte) 1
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

	private static MenuItem buildSearchMenu() {
		byte active = ChatSession.enabled ? (byte) 1
				: (byte) 2;
		MenuItem helpMenu = new MenuItem(61, Strings.get(44), false);
		helpMenu.addItem(-1, Strings.get(41), active,
				null, - 1, false, null);
		helpMenu.addItem(-1, Strings.get(299), active, null,
				- 1, false, null);
		helpMenu.finish();
		return helpMenu;
	}

	private static MenuItem buildAboutMenu() {
		byte state = ChatSession.enabled ? (byte) 1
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
     * Builds the option menus for each screen. Most builders pick item style 1 when ChatSession.enabled
     * is set and 2 otherwise, then call finish() last. Many choices read the static flags, so those
     * flags must be current before a builder runs.
     */

    private static MenuItem createSettingsMenu() {
        byte style;
        if (!ChatSession.enabled) {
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

    private static MenuItem createAccountMenu() {
        byte style;
        if (ChatSession.enabled) {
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

    private MenuItem createGroupMenu() {
        byte style;
        if (ChatSession.enabled) {
            style = 1;
        } else {
            style = 2;
        }

        // The title comes from activeSettings string 1, so activeSettings must be set before this
        // menu is built.
        MenuItem menu = new MenuItem(51, activeSettings.getString((short)1), false);
        menu.addItem(-1, Strings.get(323), style, null, -1, false, null);
        menu.addItem(-1, Strings.get(287), style, null, -1, true, null);
        menu.addItem(-1, Strings.get(210), style, null, -1, false, null, true);
        // The menu returned by add with the vector replaces the local one. finish() and the return
        // value therefore apply to that returned object. The same order is used in the buddy,
        // history, item and detail menus.
        this.addStatusItems(menu, true);
        menu = this.addItems(menu, this.list8);
        menu.finish();
        return menu;
    }

    private MenuItem createHistoryMenu() {
        byte style;
        if (!ChatSession.enabled) {
            style = 2;
        } else {
            style = 1;
        }

        MenuItem menu = new MenuItem(62, Strings.get(220), false);
        menu.addItem(-1, Strings.get(332), style, null, -1, false, null, true);
        this.addStatusItems(menu, true);
        menu = this.addItems(menu, this.list10);
        menu.finish();
        return menu;
    }

    private MenuItem createBuddyMenu() {
        byte style;
        if (!ChatSession.enabled) {
            style = 2;
        } else {
            style = 1;
        }

        MenuItem menu = new MenuItem(39, Strings.get(110), false);
        menu.addItem(-1, Strings.get(225), style, null, -1, false, null);
        menu.addItem(-1, Strings.get(79), style, null, -1, false, null, true);
        this.addStatusItems(menu, true);
        menu = this.addItems(menu, this.list9);
        menu.finish();
        return menu;
    }

    private static MenuItem createStatusMenu() {
        byte style;
        if (!ChatSession.enabled) {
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
        if (flag8 || flag9 || flag10 || flag3 || flag11) {
            if (flag4 || flag5 || flag2 || flag6 || flag7) {
                menu.addItem(-1, Strings.get(372), style, null, -1, false, null);
            }
        }

        menu.finish();
        return menu;
    }

    private MenuItem createFilterMenu() {
        MenuItem menu = new MenuItem(27, Strings.get(188), false);
        // The first entry is added only if at least one of flag8, flag9, flag10,
        // flag3 or flag11 is set. Its label depends on whether every one of dirty,
        // flag5, connected, flag6 and flag7 is clear. These two groups pair up in
        // the same order as in createMessageMenu.
        if (flag8 || flag9 || flag10 || flag3 || flag11) {
            if (!flag4 && !flag5 && !flag2 && !flag6 && !flag7) {
                menu.addItem(-1, Strings.get(294), (byte)1, null, -1, false, null);
            } else {
                menu.addItem(-1, Strings.get(295), (byte)1, null, -1, false, null);
            }
        }

        if (flag8) {
            menu.addItem(-1, Strings.get(206), (byte)1, null, 85, true, null);
        }

        if (flag9) {
            menu.addItem(-1, Strings.get(344), (byte)1, null, 86, true, null);
        }

        if (flag10) {
            menu.addItem(-1, Strings.get(141), (byte)1, null, 87, true, null);
        }

        if (flag3) {
            menu.addItem(-1, Strings.get(18), (byte)1, null, 88, true, null);
        }

        if (flag11) {
            menu.addItem(-1, Strings.get(363), (byte)1, null, 89, true, null);
        }

        // When none of the five flags is set, no item was added, so this menu is dropped and
        // replaced by the one from buildMainMenu. finish() is then called on that replacement. The
        // trailing item is added only while at least one of the five flags is still clear. With
        // all five set, the menu ends after the last flag entry.
        if (menu.items.size() > 0) {
            if (!flag8 || !flag9 || !flag10 || !flag3 || !flag11) {
                menu.addItem(-1, Strings.get(14), (byte)1, null, -1, true, null);
            }
        } else {
            menu = this.buildMainMenu(false, Strings.get(14));
        }

        menu.finish();
        return menu;
    }

    private MenuItem createItemMenu(ContactEntry contact, boolean expanded, boolean skipBasic) {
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
        if (!ChatSession.enabled) {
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
        // Otherwise the list11 vector is appended.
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
            this.addStatusItems(menu, true);
            menu = this.addItems(menu, this.list11);
        }

        menu.finish();
        return menu;
    }

    public final MenuItem createMessageMenu() {
        String label = Strings.get(296);
        int flagSet = 0;
        int enabled;
        int filterId;
        if (this.value29 != 85) {
            if (this.value29 != 86) {
                if (this.value29 != 87) {
                    if (this.value29 != 88) {
                        if (this.value29 == 89) {
                            filterId = 7;
                            if (flag11) {
                                enabled = 1;
                            } else {
                                enabled = 0;
                            }

                            if (this.settingValue(21) == 1) {
                                flagSet = 1;
                            }

                            if (flag7) {
                                label = Strings.get(297);
                            }
                        } else {
                            filterId = 0;
                            enabled = 0;
                        }
                    } else {
                        filterId = 3;
                        if (flag3) {
                            enabled = 1;
                        } else {
                            enabled = 0;
                        }

                        if (this.settingValue(7) == 1) {
                            flagSet = 1;
                        }

                        if (flag6) {
                            label = Strings.get(297);
                        }
                    }
                } else {
                    filterId = 6;
                    if (flag10) {
                        enabled = 1;
                    } else {
                        enabled = 0;
                    }

                    if (this.settingValue(3) == 1) {
                        flagSet = 1;
                    }

                    if (flag2) {
                        label = Strings.get(297);
                    }
                }
            } else {
                filterId = 4;
                if (flag9) {
                    enabled = 1;
                } else {
                    enabled = 0;
                }

                if (this.settingValue(5) == 1) {
                    flagSet = 1;
                }

                if (flag5) {
                    label = Strings.get(297);
                }
            }
        } else {
            filterId = 2;
            if (flag8) {
                enabled = 1;
            } else {
                enabled = 0;
            }

            if (this.settingValue(4) == 1) {
                flagSet = 1;
            }

            if (flag4) {
                label = Strings.get(297);
            }
        }

        MenuItem menu = new MenuItem(24, this.loginServiceName(), false);
        menu.addItem(-1, label, (byte)1, null, filterId, false, null);
        menu.addItem(-1, Strings.get(108), (byte)1, null, -1, false, null, true);
        label = Strings.get(27);
        String stateLabel;
        // settingValue must return exactly 1 to show the set label. Any other value, including values
        // above 1, shows the unset label.
        if (flagSet == 0) {
            stateLabel = Strings.get(221);
        } else {
            stateLabel = Strings.get(223);
        }

        menu.addItem(-1, label, (byte)1, stateLabel, -1, false, null);
        label = Strings.get(255);
        int style;
        // The style follows the enabled state for this kind, not ChatSession.enabled. For example,
        // value29 87 with flag10 set gives style 1, and with flag10 clear it gives style 2.
        if (enabled != 0) {
            style = 1;
        } else {
            style = 2;
        }

        menu.addItem(-1, label, (byte)style, null, -1, false, null);
        menu.finish();
        return menu;
    }

    private MenuItem createListMenu() {
        Vector extraItems = null;
        // The page is taken at chatPanel.current, so that index must be valid before the menu is
        // built. Type 3 and type 2 each set extraItems. For any other type, only kind 1 sets it,
        // so extraItems can still be null when it reaches add.
        MenuItem page = this.chatPanel.getChat(this.chatPanel.currentIndex);
        MenuItem menu = new MenuItem(29, Strings.get(191), false);
        menu.addItem(-1, Strings.get(342), (byte)1, null, -1, false, null, true);
        if (page.getChatType() != 3) {
            if (page.getChatType() == 2) {
                menu.setSubtitle(Strings.get(135));
                if (page.getImType() == 1) {
                    menu.addItem(-1, Strings.get(330), (byte)1, null, 102, true, "*");
                }

                // Kind 1 always passes. Kinds 4, 6, 8, 5 and 7 pass only while their own instance
                // flag is set: flag26, flag27, flag28, bold and flag30
                // respectively. The page kind itself is passed as the id of the item added next.
                if (page.getImType() == 1 || page.getImType() == 4 && this.flag26 || page.getImType() == 6 && this.flag27 || page.getImType() == 8 && this.flag28 || page.getImType() == 5 && this.flag29 || page.getImType() == 7 && this.flag30) {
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

                extraItems = this.list15;
            } else {
                menu.setSubtitle(Strings.get(237));
                if (page.getImType() == 1) {
                    menu.addItem(-1, Strings.get(329), (byte)1, null, -1, false, null);
                }

                if (page.getImType() == 1 || page.getImType() == 4 && this.flag26 || page.getImType() == 6 && this.flag27 || page.getImType() == 8 && this.flag28 || page.getImType() == 5 && this.flag29 || page.getImType() == 7 && this.flag30) {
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
                    extraItems = this.list7;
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
            extraItems = this.list16;
        }

        menu.addItem(-1, Strings.get(9), (byte)1, null, -1, true, "#");
        if (page.getChatType() == 3) {
            menu.addItem(-1, Strings.get(270), (byte)1, null, -1, false, null);
        }

        menu.addItem(-1, Strings.get(194), (byte)1, null, -1, false, null, true);
        menu.addItem(-1, Strings.get(373), (byte)1, null, -1, true, null);
        menu.addItem(-1, Strings.get(75), (byte)1, null, -1, false, null);
        menu = this.addItems(menu, extraItems);
        menu.finish();
        return menu;
    }

    private static MenuItem createDialogMenu(int mode) {
        // value21 is 55 while the MenuItem is constructed and equals mode afterwards. Code that
        // reads it during construction sees 55, not the caller's mode.
        value21 = 55;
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

        value21 = mode;
        String label = Strings.get(130);
        if (!Strings.isOptionAvailable()) {
            style = 2;
        } else {
            style = 1;
        }

        menu.addItem(-1, label, style, null, -1, false, null);
        label = Strings.get(129);
        if (!Strings.isAltOptionAvailable()) {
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

    private static MenuItem createPrivacyMenu() {
        byte style;
        if (!ChatSession.enabled) {
            style = 2;
        } else {
            style = 1;
        }

        MenuItem menu = new MenuItem(62, Strings.get(183), false);
        String label = Strings.get(27);
        String stateLabel;
        // Each setting counts as on only when its number is exactly 1. activeSettings must be
        // non-null, and numbers 5, 8 and 7 must be present, or intValue fails.
        if (activeSettings.getInt((short)5).intValue() != 1) {
            stateLabel = Strings.get(221);
        } else {
            stateLabel = Strings.get(223);
        }

        menu.addItem(-1, label, style, stateLabel, -1, false, null);
        label = Strings.get(252);
        if (activeSettings.getInt((short)8).intValue() != 1) {
            stateLabel = Strings.get(221);
        } else {
            stateLabel = Strings.get(223);
        }

        menu.addItem(-1, label, style, stateLabel, -1, false, null);
        label = Strings.get(184);
        if (activeSettings.getInt((short)7).intValue() != 1) {
            stateLabel = Strings.get(221);
        } else {
            stateLabel = Strings.get(223);
        }

        menu.addItem(-1, label, style, stateLabel, -1, false, null);
        menu.addItem(-1, Strings.get(59), style, null, -1, false, null);
        menu.finish();
        return menu;
    }

    private MenuItem createProfileMenu() {
        byte style;
        if (!ChatSession.enabled) {
            style = 2;
        } else {
            style = 1;
        }

        MenuItem menu = new MenuItem(62, Strings.get(128), false);
        menu.addItem(-1, Strings.get(12), style, null, -1, true, null);
        menu.addItem(-1, Strings.get(90), style, null, -1, false, null);
        String label;
        // The label reflects boardController.active at build time. The menu has to be rebuilt to
        // show a later change.
        if (!this.boardController.enabled) {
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
     * gives lastIndexOf -1 and so is shown whole. activeSettings and its string 6 must be non-null
     * here. Only some items follow the swapped style; the rest always use style 1.
     */
    private MenuItem createServerMenu() {
        byte style;
        if (!ChatSession.enabled) {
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
        if (this.settingValue(2) == 1) {
            stateLabel = Strings.get(223);
        } else {
            stateLabel = Strings.get(221);
        }

        menu.addItem(-1, label, (byte)1, stateLabel, -1, false, null);
        menu.addItem(-1, Strings.get(57), (byte)1, null, -1, false, null);
        // Shows only the part of setting 6 after its last '-'
        menu.addItem(-1, Strings.get(172), (byte)1, activeSettings.getString((short)6).substring(activeSettings.getString((short)6).lastIndexOf(45) + 1), -1, true, null);
        menu.addItem(-1, Strings.get(71), style, null, -1, false, null);
        menu.addItem(-1, Strings.get(48), (byte)1, null, -1, true, null);
        menu = this.addItems(menu, this.list12);
        menu.finish();
        return menu;
    }

    private MenuItem createDetailMenu(ContactEntry contact) {
        byte style;
        if (ChatSession.enabled) {
            style = 1;
        } else {
            style = 2;
        }

        MenuItem menu = new MenuItem(2, contact.title, false);
        String label;
        // The first item's label switches on contact.blocked and always uses style 1, while the
        // other items follow the swap setting.
        if (contact.checked) {
            label = Strings.get(123);
        } else {
            label = Strings.get(77);
        }

        menu.addItem(-1, label, (byte)1, null, -1, false, null);
        menu.addItem(-1, Strings.get(139), style, null, -1, false, null);
        menu.addItem(-1, Strings.get(136), style, null, -1, false, null, true);
        this.addStatusItems(menu, true);
        menu = this.addItems(menu, this.list6);
        menu.finish();
        return menu;
    }

    /**
     * Main canvas: paints whichever screen value18 selects, with its popups and soft keys, and
     * forwards key events to MultiME. Most of its state is static and shared with other code.
     */

    /**
     * Builds a new options menu on every call. Items depend on the selected buddy-list entry, and
     * entries from list14 are appended last.
     */
    private MenuItem buildMainMenu() {
        int itemStyle;
        // Extended mode uses item style 1 and the basic mode uses style 2. Every item below uses
        // this style.
        if (ChatSession.enabled) {
            itemStyle = 1;
        } else {
            itemStyle = 2;
        }

        MenuItem menu = new MenuItem(10, Strings.get(66), false);
        MenuItem rootMenu = this.chatPanel.getRoot();

        // Entry-specific items appear only when the buddy list has entries. Kind 1 gets one item
        // whose label depends on enabled. Kind 2 gets two items, or three when flagged. Any other
        // kind gets a single item.
        if (this.currentMenu.getItemCount() > 0) {
            MenuItem selected = this.currentMenu.getItem(this.currentMenu.getSelectedIndex());
            if (selected.actionType != 1) {
                if (selected.actionType == 2) {
                    if (selected.extended) {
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
                if (selected.active) {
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
        // layout() runs after addItems so the appended entries are measured too.
        MenuItem result = this.addItems(menu, this.list14);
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
     * Paints only when value1 is nonzero, and most paths clear it to 0 at the end. The order is
     * base screen, then the overlays (contacts, list18, list17), then the gallery, then
     * the soft keys.
     */
    public final void paint(Graphics graphics) {
        boolean drawSoftKeys = true;
        MenuItem currentPage = null;
        int contentBottom = 0;

        if (this.chatPanel != null) {
            currentPage = this.chatPanel.getWindow(this.chatPanel.currentIndex);
        }

        // Pending board updates are flushed before drawing. This is skipped on screen 10 and on a
        // partial board redraw (bit 64 without a full repaint).
        if (value1 != 0) {
            if ((value1 == Integer.MAX_VALUE || (value1 & 64) <= 0) && value18 != 10 && this.boardController != null && this.boardController.getQueuedCount() > 0) {
                this.boardController.flushQueue();
                this.boardController.refresh();
            }

            // Queued notices are shown as prompts once no other popup or text box is open
            if ((!this.list20.isEmpty() || !this.list5.isEmpty()) && this.gallery == null && this.contacts == null && this.list18.isEmpty() && this.list17.isEmpty() && this.display.getCurrent() != this.inputBox && this.display.getCurrent() != this.chatInput && (value18 == 10 || value18 == 6 || value18 == 50)) {
                // Only the first blocked-user notice is shown per paint. Category 1 picks prompt
                // kind 9 or 8 from requestType. Category 2 in state 1 picks the fallback text from
                // result. Each prompt is followed by a full repaint request.
                if (!this.list20.isEmpty()) {
                    MenuItem notice = (MenuItem) this.list20.firstElement();
                    if (notice.category != 2) {
                        if (notice.category == 1) {
                            if (notice.noticeType != 1) {
                                if (notice.noticeType == 2) {
                                    queueMenu(notice.noticeSender, 51, (notice.noticeText != null) ? notice.noticeText : Strings.get(241), value18, 8, -1);
                                }
                            } else {
                                queueMenu(notice.noticeSender, 51, (notice.noticeText != null) ? notice.noticeText : Strings.get(241), value18, 9, -1);
                            }
                        }
                    } else if (notice.requestState == 1) {
                        if (notice.requestType != 0) {
                            if (notice.requestType == 1) {
                                queueMenu(notice.requestSender, 43, (notice.requestText != null) ? notice.requestText : Strings.get(337), value18, 7, -1);
                            }
                        } else {
                            queueMenu(notice.requestSender, 43, (notice.requestText != null) ? notice.requestText : Strings.get(152), value18, 7, -1);
                        }
                    }
                    requestRedraw(Integer.MAX_VALUE);
                } else if (!this.list5.isEmpty()) {
                    // The entry queue is locked while peeking, because it can change outside the
                    // paint call.
                    synchronized (this.list5) {
                        queueMenu(this.peekScreen().getString((short) 4), value21, Strings.get(124), value18, 5, -1);
                    }
                    requestRedraw(Integer.MAX_VALUE);
                }
            }

            // The base screen is drawn on a full repaint, on exactly state 2, when no overlay bit
            // (4, 8, 16) is set, or while the gallery is open.
            if (value1 == Integer.MAX_VALUE || value1 == 2 || (value1 & 4) <= 0 && (value1 & 16) <= 0 && (value1 & 8) <= 0 || this.contacts != null) {
                // On a partial request with a popup or contacts open, the screen underneath is not
                // redrawn. Only pending board changes are flushed, then paint returns.
                if (value1 != Integer.MAX_VALUE && (!this.list18.isEmpty() || !this.list17.isEmpty() || this.gallery != null) && (value1 & 4) == 0 && (value1 & 16) == 0 && (value1 & 8) == 0) {
                    if (this.boardController != null && this.boardController.getQueuedCount() > 0) {
                        this.boardController.flushQueue();
                        this.boardController.refresh();
                    }

                    return;
                }

                if (value18 != 10 && value18 != 6 && value18 != 50 && value18 != 55 && value18 != 48) {
                    if (value18 != 45) {
                        if (value18 != 47) {
                            if (value18 != 7 && value18 != 59) {
                                // alertPopup is rebuilt only when the screen changes, so its
                                // selection survives repaints of the same screen. Screens not
                                // listed below, including 15, need an alertPopup already built for
                                // this screen.
                                if (this.alertPopup == null || this.alertPopup.screenId != value18) {
                                    switch (value18) {
                                        case 1:
                                            this.alertPopup = new AlertBox(Strings.get(372), value18, null, this.boardController.getCountryList());
                                            break;
                                        case 9:
                                            this.alertPopup = new AlertBox(Strings.get(87), value18, null, null);
                                            break;
                                        case 13:
                                        case 54:
                                            this.alertPopup = new AlertBox(Strings.get(86), value18, null, null);
                                            break;
                                        case 14:
                                            this.alertPopup = new AlertBox(Strings.get(126), value18, null, null);
                                            break;
                                        case 15:
                                            this.showAlert();
                                            break;
                                        case 17:
                                            this.alertPopup = new AlertBox(Strings.get(186), value18, null, null);
                                            break;
                                        case 23:
                                            this.alertPopup = new AlertBox(Strings.get(158), value18, null, null);
                                            break;
                                        case 30:
                                            this.alertPopup = new AlertBox(Strings.get(248), value18, null, null);
                                            break;
                                        case 40:
                                            this.alertPopup = new AlertBox(Strings.get(262), value18, null, null);
                                            break;
                                        case 41:
                                            this.alertPopup = new AlertBox(Strings.get(8), value18, null, null);
                                            break;
                                        case 43:
                                            this.alertPopup = new AlertBox(Strings.get(340), value18, null, null);
                                            break;
                                        case 52:
                                            this.alertPopup = new AlertBox(Strings.get(15), value18, null, this.boardController.getCountryList());
                                            break;
                                        case 57:
                                            this.alertPopup = new AlertBox(Strings.get(11), value18, null, this.boardController.getCountryList());
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // errorDialog is created only for screen 49. Screens 18 and 36
                                // draw whichever errorDialog already exists.
                                if ((this.errorDialog == null || this.errorDialog.screenId != value18) && value18 == 49) {
                                    this.errorDialog = new AlertBox(Strings.get(193), value18, null, null);
                                }

                                switch (value18) {
                                    case 18:
                                    case 36:
                                    case 49:
                                        this.errorDialog.paint(graphics);
                                        break;
                                    default:
                                        this.alertPopup.paint(graphics);
                                        break;
                                }
                                // A value of value7 means the content fills the screen. This
                                // value feeds the gallery fit test further down.
                                contentBottom = value7;
                            } else {
                                if (value18 == 7) {
                                    // paintPage returns a link, which is acted on only when it
                                    // differs from text1. A link to a known menu wakes the
                                    // thread waiting on this canvas. Any other link starts a page
                                    // load.
                                    String link = this.mainMenu.paint(graphics);
                                    if (link != null && (text1 == null || !text1.equals(link))) {
                                        if (this.findMenu(link) != null) {
                                            this.flag18 = true;
                                            synchronized (this) {
                                                try {
                                                    this.notify();
                                                } catch (Exception ignored) {}
                                            }
                                        } else {
                                            this.requestName(link, 0);
                                        }
                                    }
                                } else if (value18 == 59) {
                                    this.selectedItem.paint(graphics);
                                }

                                contentBottom = value7;
                                // Full-screen pages hide the soft keys except on a full repaint.
                                if (value1 != Integer.MAX_VALUE) {
                                    drawSoftKeys = false;
                                }
                            }
                        } else {
                            this.gauge.paint(graphics);
                            contentBottom = value7;
                        }
                    } else if (this.pageCounter.state >= 1) {
                        this.pageCounter.paint(graphics);
                        contentBottom = value7;
                    }
                } else {
                    // Bit 1 asks for a deck redraw. A request of exactly 1 is finished after the
                    // deck is drawn, with no overlays or soft keys.
                    if ((value1 & 1) > 0) {
                        this.chatPanel.paint(graphics);
                        if (value1 == 1) {
                            value1 = 0;
                            return;
                        }

                        // Loading cancels the deck animation, so no overlay frame is drawn while a
                        // page loads.
                        if (this.chatPanel.overlayClosing && this.chatPanel.overlayVisible) {
                            this.chatPanel.overlayVisible = false;
                        }

                        // While animating, only the bottom bar and deck overlay are drawn, and
                        // paint returns early.
                        if (this.chatPanel.overlayVisible) {
                            Strings.drawPanel(graphics, 0, value8, 2, value6, value7 - value8, false, false);
                            Strings.fillBackground(graphics, 0, value8, value6, value7 - value8);
                            this.chatPanel.paintOverlay(graphics);
                            this.removeCommands();
                            return;
                        }
                    }

                    // Page content is redrawn for bits 2, 64 or 128. The page type picks the
                    // renderer: 1 board, 2 chat panel, 8 buddy list, 7 content plus deck, anything
                    // else the page's own renderer.
                    if ((value1 & 2) > 0 || (value1 & 64) > 0 || (value1 & 128) > 0) {
                        int pageType = this.chatPanel.getType(this.chatPanel.currentIndex);
                        if (pageType != 1) {
                            if (pageType != 2) {
                                if (pageType != 8) {
                                    if (pageType == 7) {
                                        currentPage.browserView.paint(graphics);
                                        // The clip is reset after the content draw so the deck
                                        // draws across the whole canvas.
                                        graphics.setClip(0, 0, value6, value7);
                                        this.chatPanel.paint(graphics);
                                        if (value1 == 128) {
                                            drawSoftKeys = false;
                                        }
                                        contentBottom = value7;
                                    } else {
                                        this.chatPanel.getChat(this.chatPanel.currentIndex).paintFull(graphics);
                                        contentBottom = value7;
                                        if (value1 != Integer.MAX_VALUE) {
                                            drawSoftKeys = false;
                                        }
                                    }
                                } else {
                                    // A refresh is started only when the list is empty and request
                                    // 713 is not already pending. Without the pending check, every
                                    // repaint would send another request.
                                    if (this.currentMenu.getItemCount() == 0 && !this.dispatcher.hasPending((short) 713)) {
                                        this.dispatcher.requestList();
                                    }

                                    this.currentMenu.paintList(graphics);
                                    contentBottom = value7;
                                }
                            } else {
                                this.chatModel.paint(graphics);
                                contentBottom = value7;
                                if (value1 != Integer.MAX_VALUE) {
                                    drawSoftKeys = false;
                                }
                            }
                        } else {
                            // Bit 64 without a full repaint draws the board in partial mode. The
                            // returned bottom edge sizes the gallery below.
                            if (value1 != Integer.MAX_VALUE && (value1 & 64) > 0) {
                                contentBottom = this.boardController.paintEntries(graphics, true);
                            } else {
                                contentBottom = this.boardController.paintEntries(graphics, false);
                            }

                            if (value1 != Integer.MAX_VALUE) {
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
            if (this.contacts != null) {
                offsetY = this.contacts.height + 2;
            } else {
                offsetY = 2;
            }

            // break overlays skips the remaining overlays but still draws the gallery and soft
            // keys. A return skips both and clears value1 first. Contacts takes precedence over
            // list18, which takes precedence over list17.
            overlays: {
                if (this.gallery != null) {
                    synchronized (this.gallery) {
                        // Contacts gets a full draw on a full repaint or when bit 16 is clear.
                        // With bit 16, only the overlay is updated, and paint stops there.
                        if (value1 == Integer.MAX_VALUE || (value1 & 16) <= 0) {
                            this.gallery.paintDialog(graphics, true);
                            break overlays;
                        }
                        this.gallery.paintDialog(graphics, false);
                        value1 = 0;
                    }
                    return;
                }

                if (!this.list18.isEmpty()) {
                    synchronized (this.list18) {
                        if (value1 == Integer.MAX_VALUE) {
                            // On a full repaint the clip is reset and the background filled before
                            // the popup, so no stale pixels show around it.
                            graphics.setClip(0, 0, value6, value7);
                            Strings.fillBackground(graphics, 0, 0, value6, value7);
                        }

                        ((MenuItem) this.list18.lastElement()).paintMenu(graphics, 0);
                        if (value1 == Integer.MAX_VALUE || (value1 & 8) <= 0) {
                            break overlays;
                        }
                        value1 = 0;
                    }
                    return;
                }

                if (!this.list17.isEmpty()) {
                    synchronized (this.list17) {
                        // Only the topmost popup is redrawn unless everything is repainted
                        int index = 0;
                        while (index < this.list17.size()) {
                            // Lower popups are repainted only on a full repaint. Otherwise just
                            // the topmost popup, the last element, is drawn.
                            if (index == this.list17.size() - 1) {
                                if (value1 == Integer.MAX_VALUE) {
                                    graphics.setClip(0, 0, value6, value7);
                                    Strings.fillBackground(graphics, 0, 0, value6, value7);
                                }

                                ((MenuItem) this.list17.elementAt(index)).paintPopup(graphics, offsetX, offsetY);
                            } else if (value1 == Integer.MAX_VALUE) {
                                ((MenuItem) this.list17.elementAt(index)).paintPopup(graphics, offsetX, offsetY);
                            }
                            index++;
                            offsetX += 10;
                        }

                        // A popup-only update (bit 4) leaves the soft keys as they are.
                        if (value1 != Integer.MAX_VALUE && (value1 & 4) > 0) {
                            drawSoftKeys = false;
                        }
                    }
                }
            }

            if (this.contacts != null) {
                synchronized (this.contacts) {
                    // The flag is true when the gallery height is below value7 -
                    // value8 - 2 - contentBottom. With value7 320, value8 290
                    // and contentBottom 0 the limit is 28. When contentBottom is value7 the
                    // limit is negative and the flag is false.
                    this.contacts.paintDialog(graphics, this.contacts.height < value7 - value8 - 2 - contentBottom);
                    if (value1 == 16) {
                        drawSoftKeys = false;
                    }
                }
            }

            if (drawSoftKeys) {
                graphics.setClip(0, 0, value6, value7);
                // A request of exactly 32 keeps the current soft keys. Otherwise they are chosen
                // with this precedence: contacts, then the top form, then the top menu, then the
                // current screen.
                if (value1 != 32) {
                    MenuItem topMenu = this.peekMenu();
                    MenuItem topForm = this.peekForm();
                    if (this.gallery == null) {
                        if (topForm == null) {
                            if (topMenu == null) {
                                switch (value18) {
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
                                        // command2 always mirrors the first soft key
                                        // wherever it is assigned. Branches that do not assign it
                                        // keep the previous value. Items of type 5 or 10 get
                                        // command1. Screen 9 with the item text from entry
                                        // 197 offers only cancel.
                                        if (this.alertPopup.getFieldType(this.alertPopup.getSelectedIndex()) != 5 && this.alertPopup.getFieldType(this.alertPopup.getSelectedIndex()) != 10) {
                                            if (value18 == 9 && this.alertPopup.getLabel(this.alertPopup.getSelectedIndex()).compareTo(Strings.get(197)) == 0) {
                                                setCommands(command5, null);
                                                break;
                                            }

                                            // && binds tighter than ||. Item type 12 on screens
                                            // 57, 52, 30 and 1 gets back/cancel, and every other
                                            // case takes the confirm branch. Screen 15 adds help,
                                            // and screen 41 has no second key.
                                            if (value18 != 57 && value18 != 52 && value18 != 30 && value18 != 1 || this.alertPopup.getFieldType(this.alertPopup.getSelectedIndex()) != 12) {
                                                if (value18 != 15) {
                                                    if (value18 != 41) {
                                                        setCommands(command8, command5);
                                                    } else {
                                                        setCommands(command8, null);
                                                    }
                                                } else {
                                                    setCommands(command8, command9);
                                                }
                                                command2 = command8;
                                                break;
                                            }

                                            setCommands(command6, command5);
                                            command2 = command6;
                                            break;
                                        }

                                        if (value18 != 15) {
                                            if (value18 == 41) {
                                                setCommands(command1, null);
                                            } else {
                                                setCommands(command1, command5);
                                            }
                                        } else {
                                            setCommands(command1, command9);
                                        }
                                        command2 = command1;
                                        break;
                                    case 6:
                                        switch (this.chatPanel.getType(this.chatPanel.currentIndex)) {
                                            case 4:
                                            case 5:
                                                if (ChatSession.enabled) {
                                                    // In extended mode an unfocused page of type 4 has
                                                    // no first key, and an unfocused page of type 5 gets
                                                    // command23.
                                                    if (!this.chatPanel.getChat(this.chatPanel.currentIndex).pending) {
                                                        if (this.chatPanel.getType(this.chatPanel.currentIndex) != 4) {
                                                            setCommands(command23, command3);
                                                            command2 = command23;
                                                            break;
                                                        }
                                                        setCommands(null, command3);
                                                        command2 = command3;
                                                        break;
                                                    }
                                                    setCommands(command4, command22);
                                                    command2 = command22;
                                                    break;
                                                }
                                                setCommands(command4, null);
                                                command2 = command4;
                                                break;
                                            default:
                                                if (ChatSession.enabled) {
                                                    setCommands(command4, command22);
                                                    command2 = command22;
                                                    break;
                                                }
                                                setCommands(command4, null);
                                                command2 = command4;
                                                break;
                                        }
                                        break;
                                    case 7:
                                        setCommands(command17, command3);
                                        command2 = command17;
                                        break;
                                    case 10:
                                        setCommands(command4, null);
                                        command2 = command4;
                                        break;
                                    case 18:
                                    case 36:
                                        setCommands(command3, null);
                                        break;
                                    case 45:
                                        if (this.pageCounter.state == 2) {
                                            setCommands(command1, command3);
                                            command2 = command1;
                                            break;
                                        }
                                        setCommands(command3, null);
                                        break;
                                    case 47:
                                        if (this.gauge.state != 0) {
                                            if (this.gauge.data != null) {
                                                setCommands(command1, command5);
                                                command2 = command1;
                                                break;
                                            }
                                            setCommands(command5, null);
                                            command2 = command5;
                                            break;
                                        }
                                        setCommands(command1, command3);
                                        command2 = command1;
                                        break;
                                    case 48:
                                        // Screen 48 reads the current deck page, so it needs
                                        // chatPanel set. A collapsed page offers command21 only
                                        // when it has more than one page.
                                        if (!currentPage.browserView.selecting) {
                                            if (currentPage.browserView.pages.size() > 1) {
                                                setCommands(command4, command21);
                                            } else {
                                                setCommands(command4, null);
                                            }
                                            command2 = command4;
                                            break;
                                        }
                                        setCommands(command6, command5);
                                        command2 = command6;
                                        break;
                                    case 49:
                                        setCommands(command1, command9);
                                        command2 = command1;
                                        break;
                                    case 50:
                                        setCommands(command4, null);
                                        command2 = command4;
                                        break;
                                    case 55:
                                        if (ChatSession.enabled) {
                                            setCommands(command4, command10);
                                        } else {
                                            setCommands(command4, null);
                                        }
                                        command2 = command4;
                                        break;
                                    case 59:
                                        setCommands(command6, command3);
                                        command2 = command6;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                setCommands(command6, command5);
                                command2 = command6;
                            }
                        } else {
                            switch (topForm.dialogType) {
                                case 1:
                                    setCommands(command1, null);
                                    command2 = command1;
                                    break;
                                case 2:
                                    setCommands(command5, null);
                                    command2 = command5;
                                    break;
                                case 3:
                                    setCommands(command1, command5);
                                    command2 = command1;
                                    break;
                                case 5:
                                    setCommands(command12, command13);
                                    command2 = command12;
                                    break;
                                case 6:
                                    setCommands(command1, command15);
                                    command2 = command1;
                                    break;
                                case 7:
                                    setCommands(command16, null);
                                    command2 = command16;
                                    break;
                                case 8:
                                    setCommands(command14, command15);
                                    command2 = command14;
                                    break;
                                case 9:
                                    setCommands(command12, command13);
                                    command2 = command12;
                                    break;
                                default:
                                    setCommands(command6, command5);
                                    command2 = command6;
                                    break;
                            }
                        }
                    } else if (this.gallery.style != 4) {
                        setCommands(command5, null);
                        command2 = command5;
                    }
                }
            }

            // Clearing the state makes the next paint a no-op until a new repaint request sets
            // bits.
            value1 = 0;
        }
    }

    /**
     * Does nothing unless ChatSession.enabled is set; that flag is cleared below, so a second call
     * returns at once.
     */
    public final synchronized void restartSession(boolean needShowDialog2) {
        if (ChatSession.enabled) {
            // notifyDestroyed does not return early here; the rest of the teardown still runs.
            if (this.dispatcher.exitRequested) {
                midlet.notifyDestroyed();
            }
            releaseLoader();
            clearPopups();
            this.chatPanel.show(this.chatPanel.currentIndex);
            this.flag25 = true;
            ChatSession.enabled = false;
            flag4 = false;
            flag5 = false;
            flag2 = false;
            flag6 = false;
            flag7 = false;
            // value26 is copied into value28 before being overwritten with 99, so these two
            // lines must stay in this order.
            value28 = value26;
            value26 = 99;
            dispatcher.pendingPackets.removeAllElements();
            dispatcher.pendingReplies.removeAllElements();
            dispatcher.resetState();
            // retryCount is set after dispatcher.reset() so this value is the one left in place.
            dispatcher.sequenceNumber = 1;
            dispatcher.sessionId = null;
            this.boardController.reset();
            ChatStore pageStack = this.chatPanel;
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
            this.currentMenu.pending = true;
            ChatStore pageStack2 = this.chatPanel;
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
                this.contacts = new AlertBox(this, 5, Strings.get(265));
                this.contacts.show();
                dispatcher.reconnecting = true;
                dispatcher.reconnectTimer = new Timer();
                dispatcher.reconnectTimer.schedule(new SessionTask(dispatcher), dispatcher.reconnectDelay);
            }
            dispatcher.closeConnection();
            this.display.setCurrent(this);
            requestRedraw(Integer.MAX_VALUE);
        }
    }

    /**
     * 处理列表中当前选中的一项
     */
    private void handleSelectedTab() {
        MenuItem drawerLeft = this.currentMenu.getItem(this.currentMenu.getSelectedIndex());
        // Kinds other than 1, 2, 3 and 4 are ignored.
        switch (drawerLeft.kind) {
            case 3:     // 会话
                // While the list is flagged and the dispatcher is online, the view is reset
                // instead of acting on the item.
                if (this.currentMenu.pending && ChatSession.enabled) {
                    resendContacts();
                    clearPopups();
                    requestRedraw(Integer.MAX_VALUE);
                    return;
                } else {
                    // An item with a URL opens that page instead of acknowledging the chat.
                    if (drawerLeft.url != null) {
                        fetchPage(drawerLeft.url, null, true, true, null);
                        return;
                    }

                    // 去除通知标签
                    synchronized (this.currentMenu) {
                        MenuItem tmpMenu = this.currentMenu.findGroup(drawerLeft.id);
                        if (tmpMenu.pending) {
                            this.currentMenu.toggleGroup(tmpMenu.id);
                        }
                        drawerLeft.highlighted = false;
                        drawerLeft.label = Strings.get(238);
                        // Kind 3 items acknowledge with 0, kind 1 items with 1.
                        dispatcher.sendAcknowledge(drawerLeft.id, (byte) 0);
                        requestRedraw(2);
                        return;
                    }
                }

            case 4:
                fetchPage(drawerLeft.url, null, true, true, null);
                return;

            case 1:
                if (this.currentMenu.pending && ChatSession.enabled) {
                    resendContacts();
                    clearPopups();
                    requestRedraw(Integer.MAX_VALUE);
                    return;
                } else {
                    MenuItem tmpMenu2 = this.currentMenu.getItem(this.currentMenu.getSelectedIndex());
                    MenuItem drawerLeft2 = this.currentMenu;
                    // Selecting a kind 1 item toggles its expansion before any notification is
                    // handled.
                    boolean z = !tmpMenu2.expanded;
                    drawerLeft2.setExpanded(z, tmpMenu2);  // 展开，关闭目录树
                    publishSelectedNames();
                    if (drawerLeft.isNew) {
                        drawerLeft.isNew = false;
                        MenuItem tmpMenu3 = this.currentMenu.findItem(drawerLeft.id);
                        // Makes sure a kind 3 chat entry exists for this name, creating one or
                        // resetting the existing one, before acknowledging.
                        if (tmpMenu3 == null) {
                            MenuItem tmpMenu4 = new MenuItem(Strings.get(238), 3, drawerLeft.id, 44, null, null);
                            tmpMenu4.highlighted = false;
                            this.currentMenu.addItem(tmpMenu4, false);
                        } else {
                            tmpMenu3.highlighted = false;
                            tmpMenu3.label = Strings.get(238);
                        }
                        dispatcher.sendAcknowledge(drawerLeft.id, (byte) 1);
                        requestRedraw(2);
                        return;
                    }
                    requestRedraw(2);
                    return;
                }

            case 2:
                submit(drawerLeft.label, false);
                return;
        }
    }

    /**
     * 处理 mig33: 开头的命令链接，其它链接作为页面打开
     */
    private void handleMig33Link(String link, PageView context2) {

        // Popups are cleared for every link, including ones that are later ignored.
        clearPopups();
        if (link.startsWith("mig33:")) {
            String lastTitle2 = link.substring("mig33:".length());
            // The command is the text between "mig33:" and the first "(", and the argument runs
            // from there to the last character minus one, so "mig33:sms(123)" gives command "sms"
            // and argument "123". A link without "(" makes substring throw
            // StringIndexOutOfBoundsException.
            String command = lastTitle2.substring(0, lastTitle2.indexOf("("));
            String arg = lastTitle2.substring(lastTitle2.indexOf("(") + 1, lastTitle2.length() - 1);
            if (command.equals("sendScrapbookPhoto")) {
                synchronized (this.chatPanel) {
                    int chatTab = this.chatPanel.find(this.value22, this.text15);
                    if (chatTab != -1) {
                        MenuItem conversation = this.chatPanel.getChat(chatTab);
                        conversation.addMessage(0, activeSettings.getString((short) 1), Strings.get(282), null, (short) 1, -1, -1, null);
                        // A chat id of -1 with no group name sends directly, a group name sends to
                        // the group, and a known chat id sends directly with that id.
                        if (conversation.getContactId() == -1) {
                            if (conversation.chatId == null) {
                                if (conversation.getContactId() == -1 && conversation.chatId == null) {
                                    dispatcher.sendMessage((short) conversation.getImType(), conversation.getContactName(),
                                      conversation.getContactId(), arg, null, (short) 5, -1);
                                }
                            } else {
                                dispatcher.sendChatMessage((short) conversation.getImType(), conversation.chatId, arg,
                                  conversation.getChatType(), null, (short) 5, -1);
                            }
                        } else {
                            dispatcher.sendMessage((short) conversation.getImType(), conversation.getContactName(),
                              conversation.getContactId(), arg, null, (short) 5, -1);
                        }
                        if (this.chatPanel.getType(this.chatPanel.currentIndex) == 7) {
                            this.chatPanel.close(this.chatPanel.currentIndex);
                        }
                        // The tab is looked up again because closing the browser tab above can
                        // change tab indices.
                        int returnTab = this.chatPanel.find(this.value22, this.text15);
                        if (returnTab != -1) {
                            this.chatPanel.show(returnTab);
                        }
                        // Clearing the remembered target means a repeated sendScrapbookPhoto finds
                        // no tab and sends nothing.
                        this.text15 = null;
                        this.value22 = -1;
                    }
                }
                return;
            } else if (command.equals("uploadPhotoToScrapbook")) {
                list17.addElement(createDialogMenu(26));
                requestRedraw(Integer.MAX_VALUE);
                return;
            } else if (command.equals("invokeNativeBrowser")) {
                openUrl(arg);
                return;
            } else if (command.startsWith("setDisplayPicture")) {
                list17.addElement(createDialogMenu(55));
                requestRedraw(Integer.MAX_VALUE);
                return;
            } else if (command.equals("inviteFriend")) {
                showScreenState57(arg);
                return;
            } else if (command.equals("privateChat")) {
                openChat(arg, (byte) 1);
                return;
            } else if (command.equals("call")) {
                openPrivateChat(null, arg);
                return;
            } else if (command.equals("sms")) {
                showPrompt(arg);
                return;
            } else if (command.equals("updateStatus")) {
                showPrompt();
                return;
            } else if (command.equals("joinChatroom")) {
                submit(arg, false);
                return;
            } else if (command.equals("closeTab")) {
                // A non-numeric argument makes parseInt throw NumberFormatException.
                int tabID = Integer.parseInt(arg);
                // The current tab is closed before the target is looked up, whatever the ID.
                this.chatPanel.close(this.chatPanel.currentIndex);
                int tabIndex = -1;
                // IDs 0, 1 and 2 map to tab types 1, 2 and 8; any other ID closes the tab and
                // selects nothing.
                switch (tabID) {
                    case 0:
                        tabIndex = this.chatPanel.indexOf(1);
                        break;
                    case 1:
                        tabIndex = this.chatPanel.indexOf(2);
                        break;
                    case 2:
                        tabIndex = this.chatPanel.indexOf(8);
                        break;
                }
                if (tabIndex != -1) {
                    this.chatPanel.show(tabIndex);
                }
                requestRedraw(Integer.MAX_VALUE);
                return;
            } else if (!command.equals("focusTab")) {
                if (command.equals("close")) {
                    synchronized (this.chatPanel.tabs) {
                        if (this.chatPanel.getType(this.chatPanel.currentIndex) == 7) {
                            this.chatPanel.close(this.chatPanel.currentIndex);
                        }
                    }
                    return;
                } else if (command.equals("newBrowser")) {
                    fetchPage(arg, null, true, true, null);
                    return;
                } else if (command.equals("imMenu")) {
                    this.list17.addElement(createFilterMenu());
                    requestRedraw(Integer.MAX_VALUE);
                    return;
                }
                return;
            } else {
                int tabID2 = Integer.parseInt(arg);
                int tabIndex2 = -1;
                switch (tabID2) {
                    case 0:
                        tabIndex2 = this.chatPanel.indexOf(1);
                        break;
                    case 1:
                        tabIndex2 = this.chatPanel.indexOf(2);
                        break;
                    case 2:
                        tabIndex2 = this.chatPanel.indexOf(8);
                        break;
                }
                if (tabIndex2 != -1) {
                    this.chatPanel.show(tabIndex2);
                    requestRedraw(Integer.MAX_VALUE);
                    return;
                }
                // When no tab of the wanted type exists, ID 1 moves to the next tab, ID 2 opens a
                // type 8 tab and stores setting 19 as 1, and ID 0 does nothing.
                switch (tabID2) {
                    case 1:
                        openMainChat();
                        break;
                    case 2:
                        int tabIndex3 = this.chatPanel.indexOf(8);
                        if (tabIndex3 == -1) {
                            this.chatPanel.open(8, null, null, true);
                            if (this.currentMenu.pending && ChatSession.enabled) {
                                resendContacts();
                            }
                            putSetting(19, 1);
                        } else {
                            this.chatPanel.show(tabIndex3);
                        }
                        clearPopups();
                        requestRedraw(Integer.MAX_VALUE);
                        return;
                }
                return;
            }
        }
        // Links without the "mig33:" prefix are opened as pages after the language code is
        // applied.
        fetchPage(Strings.buildUrl(link, text14), null, true, true, context2);
    }

    /**
     * Canvas that also serves as command listener for itself and for the forms and text boxes it
     * shows. Much of its state is static, and almost every action reads value18 and value21
     * together.
     */

    /**
     * Single handler for every command on this canvas and on the forms and text boxes it shows.
     * Commands are matched by identity against the Command fields. Most paths finish with
     * requestRedraw(Integer.MAX_VALUE); the paths that return earlier leave the refresh delay as
     * it was.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // When previewCommandAction returns true, the command is taken as handled and nothing
        // below runs.
        if (!MultiME.previewCommandAction(this, command, displayable)) {
            if (command != command16) {
                if (command != command14) {
                    if (command != command15) {
                        if (command != command18) {
                            if (command != command19) {
                                if (command != command20) {
                                    if (command == command17) {
                                        // Inserts mainMenu's selected text followed by a space.
                                        // When chatInput passes hasText, the selection goes
                                        // right after the current contents with no space before
                                        // it, so "hi " and ":)" give "hi :) ". Otherwise the
                                        // selection replaces the contents. A blank selection
                                        // returns without changing anything.
                                        String text = chatInput.getString();
                                        String newText;
                                        if (hasText(chatInput)) {
                                            if (mainMenu.getSelectedText() == null || mainMenu.getSelectedText().trim().length() == 0) {
                                                return;
                                            }
                                            newText = text.concat(new StringBuffer().append(mainMenu.getSelectedText()).append(" ")
                                                    .toString());
                                        } else {
                                            newText = new StringBuffer().append(mainMenu.getSelectedText()).append(" ").toString();
                                            if (newText.trim().length() == 0) {
                                                return;
                                            }
                                        }
                                        // The current page is shown again before chatInput becomes
                                        // current.
                                        chatPanel.show(chatPanel.currentIndex);
                                        requestRedraw(Integer.MAX_VALUE);
                                        chatInput.setString(newText);
                                        display.setCurrent(chatInput);
                                        return;
                                    }
                                    if (command == command12) {
                                        // command12 depends on value21. 51 acknowledges the
                                        // head notice with 1, 62 quits, and 108 opens the help
                                        // page. Any other state fetches the top screen's string 5
                                        // and navigates back.
                                        if (value21 != 51) {
                                            if (value21 != 62) {
                                                // Screen 48 with value21 32 is the state that
                                                // result code "4" leaves behind; done opens
                                                // strings[1] inside the app.
                                                if (value18 == 48 && value21 == 32) {
                                                    openUrl(strings[1]);
                                                    return;
                                                }
                                                if (value21 != 108) {
                                                    fetchPage(peekScreen().getString((short) 5), null, true, true, null);
                                                    popForm();
                                                    dropLastQueued();
                                                    return;
                                                }
                                                openUrl("http://www.chatservice.example/sites/index.php?c=help&v=wap&a=apn");
                                                popForm();
                                                clearPopups();
                                                return;
                                            }
                                            midlet.quit();
                                            return;
                                        }
                                        // list20 is consumed from index 0. Each path that
                                        // acknowledges the head entry removes it afterwards, so
                                        // the next notice moves to index 0. These value21 51
                                        // paths call elementAt(0) without a size check, so
                                        // value21 51 must only be set while list20 holds
                                        // an entry.
                                        this.dispatcher.respondToInvite((byte) 1, ((unnamed.MenuItem) list20.elementAt(0)).id);
                                        list20.removeElementAt(0);
                                        popForm();
                                        requestRedraw(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (command == command13) {
                                        if (value21 != 51) {
                                            // command13 in the same state hands strings[1]
                                            // to platformRequest. An exception shows its message
                                            // in an error dialog instead of propagating.
                                            if (value18 == 48 && value21 == 32) {
                                                try {
                                                    midlet.platformRequest(strings[1]);
                                                } catch (Exception ex) {
                                                    queueMenu(new StringBuffer().append(Strings.get(317)).append(ex.getMessage())
                                                            .toString(), value21, Strings.get(120), value18, 2, -1);
                                                }
                                            } else if (value21 != 108) {
                                                // Under value21 108 command13 only pops the
                                                // form; other states also navigate back.
                                                dropLastQueued();
                                            }
                                            popForm();
                                            requestRedraw(Integer.MAX_VALUE);
                                            return;
                                        }
                                        // New acknowledges the head notice with 0, where done uses
                                        // 1.
                                        this.dispatcher.respondToInvite((byte) 0, ((unnamed.MenuItem) list20.elementAt(0)).id);
                                        list20.removeElementAt(0);
                                        popForm();
                                        requestRedraw(Integer.MAX_VALUE);
                                        return;
                                    }
                                    // The canvas becomes current before the capture starts in mode
                                    // 1.
                                    if (command == command11) {
                                        pageCounter.mode = 1;
                                        display.setCurrent(this);
                                        pageCounter.start();
                                        requestRedraw(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (command == command22) {
                                        showChatInput();
                                        return;
                                    }
                                    if (command == command23) {
                                        // The chat item opens only when the current page is of
                                        // type 5.
                                        if (chatPanel.getType(chatPanel.currentIndex) == 5) {
                                            submit(chatPanel.getChat(chatPanel.currentIndex).chatId, true);
                                        }
                                        requestRedraw(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (command == command10) {
                                        resendContacts();
                                        requestRedraw(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (command == command3) {
                                        switch (value18) {
                                            // On screen 6, back closes the current page.
                                            case 6:
                                                chatPanel.close(chatPanel.currentIndex);
                                                break;
                                            case 7:
                                                value18 = 6;
                                                display.setCurrent(chatInput);
                                                requestRedraw(Integer.MAX_VALUE);
                                                break;
                                            // Screen 18 returns to the screen stored in
                                            // alertPopup.
                                            case 18:
                                                value18 = this.alertPopup.returnScreen;
                                                break;
                                            case 36:
                                                value18 = 30;
                                                break;
                                            // Both capture screens end on screen 6. The camera is
                                            // stopped after the canvas is current again and before
                                            // its reference is cleared; the account model is
                                            // simply dropped.
                                            case 45:
                                            case 47:
                                                if (value18 != 47) {
                                                    if (value18 == 45) {
                                                        display.setCurrent(this);
                                                        pageCounter.stop();
                                                        pageCounter = null;
                                                    }
                                                } else {
                                                    gauge = null;
                                                }
                                                value18 = 6;
                                                chatPanel.show(chatPanel.currentIndex);
                                                break;
                                            case 59:
                                                value18 = 6;
                                                display.setCurrent(chatInput);
                                                break;
                                            default:
                                                break;
                                        }
                                        requestRedraw(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (command == command4) {
                                        // While connecting but not yet logged in, only the status
                                        // menu is offered, whatever the screen.
                                        if (!ChatSession.enabled && this.dispatcher.busy) {
                                            list17.addElement(buildStatusMenu());
                                        } else if (value18 != 6) {
                                            if (value18 != 10) {
                                                if (value18 == 48) {
                                                    // The screen-48 menu starts with one item for the
                                                    // page's content type: 278 for types 2 and 6, 106
                                                    // for 3, 4 and 8, and 73 for 7. The context's own
                                                    // entries come next, then items 244, 373 and 76.
                                                    unnamed.MenuItem pageMenu = new unnamed.MenuItem(38, Strings.get(191), false);
                                                    unnamed.PageView context = chatPanel.getDialog(chatPanel.currentIndex);
                                                    switch (context.getType()) {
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
                                                    list17.addElement(pageMenu);
                                                } else if (value18 == 50) {
                                                    // A negative chatModel selection means nothing is
                                                    // selected, and the menu is built for that case.
                                                    if (chatModel.selected < 0) {
                                                        list17.addElement(buildLoginMenu(false));
                                                    } else {
                                                        list17.addElement(buildLoginMenu(true));
                                                    }
                                                } else if (value18 == 55) {
                                                    list17.addElement(buildMainMenu());
                                                }
                                            } else {
                                                // On screen 10 the menu depends on the selected
                                                // entry's kind. Kinds without a case push nothing.
                                                unnamed.ContactEntry contact = boardController.getContact(boardController.getSelectedIndex());
                                                switch (contact.type) {
                                                    case 0:
                                                        list17.addElement(createDetailMenu(contact));
                                                        break;
                                                    case 1:
                                                        list17.addElement(createItemMenu(contact, false, false));
                                                        break;
                                                    case 6:
                                                        list17.addElement(createBuddyMenu());
                                                        break;
                                                    case 7:
                                                        list17.addElement(createHistoryMenu());
                                                        break;
                                                    case 8:
                                                        list17.addElement(createGroupMenu());
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        } else {
                                            list17.addElement(createListMenu());
                                        }
                                        requestRedraw(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (command == command5) {
                                        unnamed.MenuItem topMenu = peekMenu();
                                        unnamed.MenuItem topForm = peekForm();
                                        // Cancel closes the innermost layer first: an active
                                        // dialog, then a current text box, then the top form, then
                                        // the top menu. Only when none of these is present does it
                                        // act on the screen itself.
                                        if (gallery == null) {
                                            if (display.getCurrent() != inputBox && display.getCurrent() != chatInput) {
                                                if (topForm == null) {
                                                    if (topMenu == null) {
                                                        // An open choice field (type 12, checked) is
                                                        // collapsed before any screen-level cancel takes
                                                        // effect.
                                                        if (this.alertPopup.getFieldType(this.alertPopup.getSelectedIndex()) == 12
                                                                && this.alertPopup.isChecked(this.alertPopup.getSelectedIndex())) {
                                                            this.alertPopup.setChecked(this.alertPopup.getSelectedIndex(), false);
                                                            this.alertPopup.collapse(this.alertPopup.getSelectedIndex());
                                                            requestRedraw(Integer.MAX_VALUE);
                                                            return;
                                                        }
                                                        if (value18 != 14 && value18 != 30) {
                                                            switch (value18) {
                                                                case 1:
                                                                case 57:
                                                                    chatPanel.show(chatPanel.currentIndex);
                                                                    break;
                                                                case 13:
                                                                    // Screen 13 returns to 54 when record "25" exists
                                                                    // and to 49 when it does not.
                                                                    if (readFirstString("25") == null) {
                                                                        value18 = 49;
                                                                        break;
                                                                    }
                                                                    value18 = 54;
                                                                    break;
                                                                case 40:
                                                                    value18 = 41;
                                                                    break;
                                                                case 43:
                                                                    value18 = 49;
                                                                    break;
                                                                case 47:
                                                                    gauge.state = 0;
                                                                    gauge.data = null;
                                                                    gauge.status = Strings.get(238);
                                                                    break;
                                                                case 48:
                                                                    chatPanel.getDialog(chatPanel.currentIndex).selecting = false;
                                                                    break;
                                                                case 52:
                                                                    value18 = 10;
                                                                    break;
                                                                case 54:
                                                                    value18 = 15;
                                                                    break;
                                                                default:
                                                                    chatPanel.show(chatPanel.currentIndex);
                                                                    break;
                                                            }
                                                        } else {
                                                            value18 = 15;
                                                            popForm();
                                                            requestRedraw(Integer.MAX_VALUE);
                                                        }
                                                    } else {
                                                        // A type-24 menu restores value30 to 2, and a
                                                        // type-28 menu over a page of type 7 returns to
                                                        // screen 48 before the menu is popped.
                                                        switch (topMenu.type) {
                                                            case 24:
                                                                value30 = 2;
                                                                break;
                                                            case 28:
                                                                if (chatPanel.getType(chatPanel.currentIndex) == 7) {
                                                                    value18 = 48;
                                                                }
                                                                break;
                                                            case 45:
                                                                // value21 44 marks a pending name insert.
                                                                // Clearing it here means a later pick from the
                                                                // participant menu runs the action path instead of
                                                                // inserting a name.
                                                                if (value21 == 44) {
                                                                    value21 = -1;
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        popMenu();
                                                        requestRedraw(Integer.MAX_VALUE);
                                                    }
                                                } else {
                                                    switch (topForm.style) {
                                                        case 40:
                                                            // Cancelling the form with styleId 40 ends capturing
                                                            // and sets value24 to 9.
                                                            value24 = 9;
                                                            flag17 = false;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // Screen 17 pops two forms, the second by the common
                                                    // popForm below. Screen 47 drops gauge and
                                                    // returns to screen 6.
                                                    if (value18 != 17) {
                                                        if (value18 == 47) {
                                                            gauge = null;
                                                            value18 = 6;
                                                            chatPanel.show(chatPanel.currentIndex);
                                                        }
                                                    } else {
                                                        popForm();
                                                    }
                                                    popForm();
                                                    requestRedraw(Integer.MAX_VALUE);
                                                }
                                            } else {
                                                switch (value21) {
                                                    // Cancelling the number prompt of the two-step send
                                                    // goes back to the text prompt (length 160) with
                                                    // draftText restored, or empty when there is no
                                                    // draft.
                                                    case 2:
                                                        {
                                                            String title = Strings.get(301);
                                                            String initialText;
                                                            if (draftText != null) {
                                                                initialText = draftText;
                                                            } else {
                                                                initialText = "";
                                                            }
                                                            showTextInput(title, initialText, 160, TextField.ANY, 1);
                                                            return;
                                                        }
                                                    case 5:
                                                        // Cancelling the text prompt of the number-first
                                                        // flow reopens the number prompt under value21 4
                                                        // with phone constraint 3.
                                                        showTextInput(Strings.get(199), "", 320, TextField.PHONENUMBER, 4);
                                                        return;
                                                    case 6:
                                                        value18 = 17;
                                                        break;
                                                    case 13:
                                                        value18 = 41;
                                                        break;
                                                    case 15:
                                                        value18 = 40;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (value18 == 7 || value18 == 59) {
                                                    chatPanel.show(chatPanel.currentIndex);
                                                }
                                                display.setCurrent(this);
                                                requestRedraw(Integer.MAX_VALUE);
                                            }
                                        } else {
                                            releaseLoader();
                                            // After the dialog closes, the dispatcher's pending
                                            // request is cancelled as well.
                                            this.dispatcher.cancelRequest();
                                            requestRedraw(Integer.MAX_VALUE);
                                        }
                                        requestRedraw(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (command == command6) {
                                        // On dialog screens 57, 30, 52 and 1 this command opens or
                                        // closes the focused choice field. When the field is
                                        // already open, the highlighted option is confirmed first.
                                        // An option with no value and caption 90 then opens the
                                        // group-name prompt under value21 0, whose submit
                                        // calls createGroup.
                                        if (value18 == 57 || value18 == 30 || value18 == 52 || value18 == 1) {
                                            unnamed.MenuItem field = (unnamed.MenuItem) this.alertPopup.fields.elementAt(this.alertPopup.getSelectedIndex());
                                            if (this.alertPopup.isChecked(this.alertPopup.getSelectedIndex())) {
                                                unnamed.MenuItem option = (unnamed.MenuItem) field.items.elementAt(field.selection);
                                                this.alertPopup.closeChoice(this.alertPopup.getSelectedIndex());
                                                if (option.valueText == null && option.caption.equals(Strings.get(90))) {
                                                    value21 = 0;
                                                    showTextInput(Strings.get(138), "", 320, TextField.ANY, value21);
                                                }
                                            }
                                            unnamed.AlertBox dialog = this.alertPopup;
                                            int focus = this.alertPopup.getSelectedIndex();
                                            boolean expand;
                                            if (!this.alertPopup.isChecked(this.alertPopup.getSelectedIndex())) {
                                                expand = true;
                                            } else {
                                                expand = false;
                                            }
                                            // The toggle runs after any confirm, so an open field
                                            // closes and a closed one opens.
                                            dialog.setChecked(focus, expand);
                                            requestRedraw(Integer.MAX_VALUE);
                                            return;
                                        }
                                        if (value18 != 59) {
                                            unnamed.MenuItem menu = peekMenu();
                                            unnamed.PageView context = chatPanel.getDialog(chatPanel.currentIndex);
                                            // An open context menu on the current page takes
                                            // priority; this press only closes it.
                                            if (context != null && context.selecting) {
                                                context.cancelSelection();
                                                context.selecting = false;
                                                requestRedraw(Integer.MAX_VALUE);
                                                return;
                                            }
                                            // With nothing in list17 there is no menu to act
                                            // on, so this returns before menu is used.
                                            if (list17.isEmpty()) {
                                                requestRedraw(Integer.MAX_VALUE);
                                                return;
                                            }
                                            // Separator rows do nothing.
                                            if (!menu.isDisabled(menu.cursor)) {
                                                String label = menu.getLabel(menu.cursor);
                                                switch (menu.type) {
                                                    case 8:
                                                        if (value21 == 33) {
                                                            showPopup(Strings.get(238));
                                                            this.dispatcher.moveContactToGroup(deckView2.id, menu.getId(menu.cursor));
                                                        }
                                                        clearPopups();
                                                        break;
                                                    case 9:
                                                        // changePresence receives the new id and the old
                                                        // value26, so value26 may only be
                                                        // updated after the call.
                                                        this.dispatcher.setPresence(menu.getId(menu.cursor), value26);
                                                        value26 = menu.getId(menu.cursor);
                                                        clearPopups();
                                                        requestRedraw(Integer.MAX_VALUE);
                                                        return;
                                                    case 10:
                                                        if (!label.equals(Strings.get(145))) {
                                                            if (menu.getUrl(menu.cursor) != null) {
                                                                handleMig33Link(menu.getUrl(menu.cursor), (unnamed.PageView) null);
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            break;
                                                        }
                                                        showPopup(Strings.get(264));
                                                        this.dispatcher.requestInfo(1);
                                                        return;
                                                    case 25:
                                                        // MenuItem type 25 lists chat targets, and the item id
                                                        // is the target passed to openChat.
                                                        chatPanel.openChat(deckView2, menu.getId(menu.cursor), 1);
                                                        clearPopups();
                                                        requestRedraw(Integer.MAX_VALUE);
                                                        return;
                                                    case 27:
                                                        // MenuItem type 27 lists IM accounts, and host keeps the
                                                        // item id for later commands. Ids 85, 86, 87, 88 and
                                                        // 89 lead to the setup pages for types 2, 4, 6, 3
                                                        // and 7. Label 108 and the credential confirmation
                                                        // under value21 30 use the same ids.
                                                        value29 = menu.getId(menu.cursor);
                                                        value30 = 2;
                                                        // Label 294 sends action 206 with argument 1 for
                                                        // each configured type that is offline. Label 295
                                                        // sends action 302 for each configured type that is
                                                        // online. Both walk the types in the order 2, 4, 6,
                                                        // 3, 7.
                                                        if (!menu.getLabel(menu.cursor).equals(Strings.get(294))) {
                                                            if (menu.getLabel(menu.cursor).equals(Strings.get(295))) {
                                                                if (flag8 && flag4) {
                                                                    this.dispatcher.sendImCommand((short) 302, 2, -1, false);
                                                                }
                                                                if (flag9 && flag5) {
                                                                    this.dispatcher.sendImCommand((short) 302, 4, -1, false);
                                                                }
                                                                if (flag10 && flag2) {
                                                                    this.dispatcher.sendImCommand((short) 302, 6, -1, false);
                                                                }
                                                                if (flag3 && flag6) {
                                                                    this.dispatcher.sendImCommand((short) 302, 3, -1, false);
                                                                }
                                                                if (flag11 && flag7) {
                                                                    this.dispatcher.sendImCommand((short) 302, 7, -1, false);
                                                                }
                                                                clearPopups();
                                                            } else if (!menu.getLabel(menu.cursor).equals(Strings.get(14))) {
                                                                // For other labels, an unconfigured account opens
                                                                // its setup page and a configured one opens the IM
                                                                // menu. Label 14 opens the account list instead.
                                                                if (value29 != 85) {
                                                                    if (value29 != 86) {
                                                                        if (value29 != 87) {
                                                                            if (value29 != 88) {
                                                                                if (value29 == 89) {
                                                                                    if (!flag11) {
                                                                                        fetchPage(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "7"),
                                                                                                null), null, true, true, null);
                                                                                    } else {
                                                                                        list17.addElement(createMessageMenu());
                                                                                    }
                                                                                }
                                                                            } else if (!flag3) {
                                                                                fetchPage(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "3"),
                                                                                        null), null, true, true, null);
                                                                            } else {
                                                                                list17.addElement(createMessageMenu());
                                                                            }
                                                                        } else if (!flag10) {
                                                                            fetchPage(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "6"),
                                                                                    null), null, true, true, null);
                                                                        } else {
                                                                            list17.addElement(createMessageMenu());
                                                                        }
                                                                    } else if (!flag9) {
                                                                        fetchPage(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "4"),
                                                                                null), null, true, true, null);
                                                                    } else {
                                                                        list17.addElement(createMessageMenu());
                                                                    }
                                                                } else if (!flag8) {
                                                                    fetchPage(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "2"), null),
                                                                            null, true, true, null);
                                                                } else {
                                                                    list17.addElement(createMessageMenu());
                                                                }
                                                            } else {
                                                                list17.addElement(buildMainMenu(false, Strings.get(14)));
                                                            }
                                                        } else {
                                                            if (flag8 && !flag4) {
                                                                this.dispatcher.sendImCommand((short) 206, 2, 1, false);
                                                            }
                                                            if (flag9 && !flag5) {
                                                                this.dispatcher.sendImCommand((short) 206, 4, 1, false);
                                                            }
                                                            if (flag10 && !flag2) {
                                                                this.dispatcher.sendImCommand((short) 206, 6, 1, false);
                                                            }
                                                            if (flag3 && !flag6) {
                                                                this.dispatcher.sendImCommand((short) 206, 3, 1, false);
                                                            }
                                                            if (flag11 && !flag7) {
                                                                this.dispatcher.sendImCommand((short) 206, 7, 1, false);
                                                            }
                                                            clearPopups();
                                                        }
                                                        requestRedraw(Integer.MAX_VALUE);
                                                        return;
                                                    case 28:
                                                        // MenuItem type 28 chooses the photo source. 130 opens
                                                        // the camera on screen 45 and 129 starts
                                                        // gauge on screen 47. 131 opens a picker
                                                        // page: the display-picture one when value21 is
                                                        // 55, the current-chat one otherwise. Other labels
                                                        // return without a refresh.
                                                        if (!menu.getLabel(menu.cursor).equals(Strings.get(130))) {
                                                            if (!menu.getLabel(menu.cursor).equals(Strings.get(129))) {
                                                                if (menu.getLabel(menu.cursor).equals(Strings.get(131))) {
                                                                    // value21 55 marks the display-picture flow. It
                                                                    // opens a different picker page, and the result
                                                                    // handler stores the link as the display picture
                                                                    // instead of sending it.
                                                                    if (value21 != 55) {
                                                                        // value22 and text15 remember the chat
                                                                        // the photo is meant for. Type 4 is keyed by chatId
                                                                        // and every other type by the peer name, which is
                                                                        // the pair findPage receives when the result comes
                                                                        // back.
                                                                        value22 = chatPanel.getType(chatPanel.currentIndex);
                                                                        if (value22 == 4) {
                                                                            text15 = chatPanel.getChat(chatPanel.currentIndex).chatId;
                                                                        } else {
                                                                            text15 = chatPanel.getChat(chatPanel.currentIndex).getContactName();
                                                                        }
                                                                        fetchPage(Strings.buildUrl("/sendFromPhoto/?v=midlet", null), null,
                                                                                true, true, null);
                                                                        return;
                                                                    }
                                                                    fetchPage(Strings.buildUrl("/setDisplayFromPhotos/?v=midlet", null),
                                                                            null, true, true, null);
                                                                    return;
                                                                }
                                                                return;
                                                            }
                                                            value18 = 47;
                                                            clearPopups();
                                                            gauge = new unnamed.FilePicker(this);
                                                            gauge.mode = 0;
                                                            gauge.start();
                                                            requestRedraw(Integer.MAX_VALUE);
                                                            return;
                                                        }
                                                        // Setting up the camera form can throw. On failure
                                                        // the canvas and current page are restored and an
                                                        // error dialog is shown, so mainForm is never
                                                        // left current.
                                                        try {
                                                            value18 = 45;
                                                            clearPopups();
                                                            mainForm = new Form(Strings.get(130));
                                                            ((Displayable) mainForm).addCommand(command11);
                                                            ((Displayable) mainForm).addCommand(command3);
                                                            ((Displayable) mainForm).setCommandListener(this);
                                                            // CameraCapture is created after the form's commands
                                                            // are attached and before the form is shown.
                                                            // command11 on that form later starts it in mode
                                                            // 1, and command3 stops it.
                                                            pageCounter = new unnamed.CameraCapture(this);
                                                            display.setCurrent(mainForm);
                                                            requestRedraw(Integer.MAX_VALUE);
                                                            return;
                                                        } catch (Exception ex) {
                                                            display.setCurrent(this);
                                                            chatPanel.show(chatPanel.currentIndex);
                                                            queueMenu(Strings.get(318), value21, Strings.get(120), 6, 2, -1);
                                                            requestRedraw(Integer.MAX_VALUE);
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
                                                                                                unnamed.MenuItem chat = chatPanel.getChat(chatPanel.currentIndex);
                                                                                                if (chat.getChatType() != 3) {
                                                                                                if (chat.getChatType() != 2) {
                                                                                                if (!optionLabel.equals(Strings.get(133))) {
                                                                                                if (!optionLabel.equals(Strings.get(329))) {
                                                                                                if (!optionLabel.equals(Strings.get(157))) {
                                                                                                if (!optionLabel.equals(Strings.get(45))) {
                                                                                                if (optionLabel.equals(Strings.get(32))) {
                                                                                                queueMenu(Strings.format(Strings.get(34), chat.getUserName()), value21, Strings.get(32), value18, 3, 107);
                                                                                                }
                                                                                                } else {
                                                                                                openPrivateChat(chat.getUserName(), chat.getNumber());
                                                                                                }
                                                                                                } else if (chat.getUserName() != null) {
                                                                                                this.alertPopup = new unnamed.AlertBox(Strings.get(11), 57, chat.getUserName(),
                                                                                                        boardController.getCountryList());
                                                                                                value18 = 57;
                                                                                                clearPopups();
                                                                                                }
                                                                                                } else if (chat.getUserName() != null) {
                                                                                                fetchPage(Strings.buildUrl("/profile/%s/?v=midlet", chat.getUserName()), null,
                                                                                                        true, true, null);
                                                                                                }
                                                                                                } else {
                                                                                                fetchPage(Strings.buildUrl("/store/gift/%s/?v=midlet", chat.getUserName()), null,
                                                                                                        true, true, null);
                                                                                                }
                                                                                                } else {
                                                                                                showPopup(Strings.get(264));
                                                                                                this.dispatcher.leaveGroupChat(chat.chatId, serviceTypeFor((byte) chat.getImType()));
                                                                                                }
                                                                                                } else {
                                                                                                showPopup(Strings.get(176));
                                                                                                this.dispatcher.sendRequest((short) 707, chat.chatId);
                                                                                                }
                                                                                                } else {
                                                                                                list17.addElement(createOptionsMenu());
                                                                                                requestRedraw(Integer.MAX_VALUE);
                                                                                                }
                                                                                                } else {
                                                                                                fetchPage(Strings.buildUrl("/search/rooms/?v=midlet", null), null,
                                                                                                        true, true, null);
                                                                                                }
                                                                                                } else {
                                                                                                fetchPage(Strings.buildUrl("/migStore/?v=midlet", null), null, true,
                                                                                                        true, null);
                                                                                                }
                                                                                            } else {
                                                                                                list17.addElement(currentChat());
                                                                                                requestRedraw(Integer.MAX_VALUE);
                                                                                            }
                                                                                        } else {
                                                                                            unnamed.MenuItem chat = chatPanel.getChat(chatPanel.currentIndex);
                                                                                            if (chat.getChatType() != 3) {
                                                                                                if (chat.getChatType() == 2) {
                                                                                                // The chat id is added to leftGroupChats or
                                                                                                // leftRooms before the leave is sent. The page
                                                                                                // closes without waiting for a reply.
                                                                                                this.dispatcher.pendingGroupChats.addElement(chat.chatId);
                                                                                                this.dispatcher.leaveGroupChat(chat.chatId, serviceTypeFor((byte) chat.getImType()));
                                                                                                }
                                                                                            } else {
                                                                                                this.dispatcher.pendingRooms.addElement(chat.chatId);
                                                                                                this.dispatcher.sendRequest((short) 704, chat.chatId);
                                                                                            }
                                                                                            chatPanel.close(chatPanel.currentIndex);
                                                                                            clearPopups();
                                                                                            requestRedraw(Integer.MAX_VALUE);
                                                                                        }
                                                                                    } else {
                                                                                        fetchPage(Strings.buildUrl("/room/%s/settings",
                                                                                                chatPanel.getChat(chatPanel.currentIndex).chatId), null, true,
                                                                                                true, null);
                                                                                    }
                                                                                } else {
                                                                                    this.dispatcher.requestRoomInfo(chatPanel.getChat(chatPanel.currentIndex).chatId);
                                                                                    clearPopups();
                                                                                    requestRedraw(Integer.MAX_VALUE);
                                                                                }
                                                                            } else {
                                                                                unnamed.MenuItem chat = chatPanel.getChat(chatPanel.currentIndex);
                                                                                if (chat.getChatType() != 3) {
                                                                                    if (chat.getChatType() == 2) {
                                                                                        fetchPage(Strings.buildUrl(Strings.format("/report/groupchat/%s/?v=midlet",
                                                                                                chat.chatId), null), null, true, true, null);
                                                                                    }
                                                                                } else {
                                                                                    fetchPage(Strings.buildUrl(Strings.format("/report/chatroom/%s/?v=midlet",
                                                                                            chat.chatId), null), null, true, true, null);
                                                                                }
                                                                                clearPopups();
                                                                                requestRedraw(Integer.MAX_VALUE);
                                                                            }
                                                                        } else {
                                                                            unnamed.MenuItem membersMenu = new unnamed.MenuItem(32, Strings.get(16), false);
                                                                            membersMenu.category = (byte) menu.getId(menu.cursor);
                                                                            Vector members = boardController.getNumbers(menu.getId(menu.cursor));
                                                                            // An empty group shows error 219 instead of an empty
                                                                            // menu. The size check also guarantees the do-while
                                                                            // has an element on its first pass.
                                                                            if (members.size() <= 0) {
                                                                                queueMenu(Strings.get(219), value21, Strings.get(337), value18, 2, -1);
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
                                                                                list17.addElement(membersMenu);
                                                                            }
                                                                        }
                                                                    } else {
                                                                        list17.addElement(createDialogMenu(-1));
                                                                    }
                                                                } else {
                                                                    showChatInput();
                                                                }
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            unnamed.MenuItem chat = chatPanel.getChat(chatPanel.currentIndex);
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
                                                            fetchPage(new StringBuffer().append(optionUrl).append(query).toString(), null,
                                                                    true, true, null);
                                                            return;
                                                        }
                                                    case 32:
                                                        {
                                                            unnamed.MenuItem chat = chatPanel.getChat(chatPanel.currentIndex);
                                                            // The invite notice is posted in the chat before the
                                                            // request is sent. memberName is looked up only for
                                                            // chats without a chatId, using the index stored in
                                                            // menu.category.
                                                            chatPanel.addNotice(chat.chatId, 5, 3, Strings.format(Strings.get(327), menu.getLabel(menu.cursor)),
                                                                    16741120);
                                                            ChatSession eventDispatcher = this.dispatcher;
                                                            String memberName;
                                                            if (chat.chatId != null) {
                                                                memberName = null;
                                                            } else {
                                                                memberName = chat.getParticipant(menu.category);
                                                            }
                                                            eventDispatcher.sendAction(memberName, menu.getLabel(menu.cursor), chat.chatId, serviceTypeFor((byte) chat.getImType()));
                                                            clearPopups();
                                                            requestRedraw(Integer.MAX_VALUE);
                                                            return;
                                                        }
                                                    case 36:
                                                        // MenuItem type 36 stores the cursor index itself as
                                                        // setting 8.
                                                        putSetting(8, menu.cursor);
                                                        popMenu();
                                                        requestRedraw(Integer.MAX_VALUE);
                                                        return;
                                                    case 38:
                                                        // Labels 73, 106 and 278 are the content-type items
                                                        // placed first in the screen-48 page menu. Choosing
                                                        // one re-enters commandAction with command1,
                                                        // which runs the same submit branch as command7.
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
                                                                        handleMig33Link(menu.getUrl(menu.cursor), context);
                                                                        requestRedraw(Integer.MAX_VALUE);
                                                                        return;
                                                                    }
                                                                    break;
                                                                }
                                                                context.reload();
                                                                clearPopups();
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            String link = context.getLink();
                                                            if (link != null) {
                                                                fetchPage(link, null, true, true, context);
                                                                clearPopups();
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            break;
                                                        }
                                                        commandAction(command1, this);
                                                        requestRedraw(Integer.MAX_VALUE);
                                                        return;
                                                    case 41:
                                                        {
                                                            String number = null;
                                                            int entryKind = 0;
                                                            int focus = this.alertPopup.getSelectedIndex();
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
                                                            unnamed.AlertBox dialog = this.alertPopup;
                                                            if (entryKind != 2) {
                                                                number = selection;
                                                            }
                                                            dialog.setValue(focus, number);
                                                            this.alertPopup.setDisplayValue(focus, selection);
                                                            // Field 1 feeds text2 and any other field
                                                            // feeds text3. The same split picks record
                                                            // "27" or "28" for the stored list.
                                                            if (focus != 1) {
                                                                text3 = this.alertPopup.getValue(focus);
                                                            } else {
                                                                text2 = this.alertPopup.getValue(focus);
                                                            }
                                                            clearPopups();
                                                            requestRedraw(Integer.MAX_VALUE);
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
                                                                        // list1 is replaced by a fresh Vector. It
                                                                        // collects the mobile numbers of kind-1 contacts
                                                                        // that have one, so a contact without a number
                                                                        // shifts its index against the menu's.
                                                                        list1 = null;
                                                                        list1 = new Vector<>();
                                                                        for (int index = 0; index < boardController.size(); index++) {
                                                                            unnamed.ContactEntry contact = boardController.getContact(index);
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
                                                                                    if (list1 == null) {
                                                                                        list1 = new Vector<>();
                                                                                    } else {
                                                                                        list1.addElement(contact.mobile);
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                        contactMenu.finish();
                                                                        list17.addElement(contactMenu);
                                                                    } else {
                                                                        if (!option.equals(Strings.get(243))) {
                                                                            return;
                                                                        }
                                                                        String recordKey;
                                                                        if (this.alertPopup.getSelectedIndex() != 1) {
                                                                            recordKey = "28";
                                                                        } else {
                                                                            recordKey = "27";
                                                                        }
                                                                        Vector records = loadRecordList(recordKey);
                                                                        if (records.size() > 0) {
                                                                            unnamed.MenuItem recordMenu = new unnamed.MenuItem(41, Strings.get(243),
                                                                                    false);
                                                                            for (int index = 0; index < records.size(); index++) {
                                                                                recordMenu.addItem(-1, records.elementAt(index).toString(),
                                                                                        (byte) 1, null, -1, false, null);
                                                                            }
                                                                            recordMenu.finish();
                                                                            list17.addElement(recordMenu);
                                                                        } else {
                                                                            queueMenu(Strings.get(351), 58, Strings.get(243), value18, 1, -1);
                                                                        }
                                                                    }
                                                                    requestRedraw(Integer.MAX_VALUE);
                                                                    return;
                                                                }
                                                                clearPopups();
                                                                String title;
                                                                if (this.alertPopup.getLabel(this.alertPopup.getSelectedIndex()).compareTo(Strings.get(200))
                                                                        != 0) {
                                                                    title = Strings.get(303);
                                                                } else {
                                                                    title = Strings.get(101);
                                                                }
                                                                // Option 119 opens its prompt under value21 6.
                                                                // Submitting it stores the text as text2 for
                                                                // title 101 or as text3 for title 303.
                                                                showTextInput(title, "", 320, TextField.ANY, 6);
                                                                return;
                                                            }
                                                            clearPopups();
                                                            String title;
                                                            if (this.alertPopup.getSelectedIndex() == 1) {
                                                                title = Strings.get(200);
                                                            } else {
                                                                title = Strings.get(201);
                                                            }
                                                            // Option 118 opens a phone prompt already holding
                                                            // "+". The form scan treats a bare "+" as an empty
                                                            // field.
                                                            showTextInput(title, "+", 320, TextField.PHONENUMBER, 6);
                                                            return;
                                                        }
                                                    case 45:
                                                        {
                                                            chatPanel.getChat(chatPanel.currentIndex);
                                                            // value21 44 means the participant list was
                                                            // requested for a name insert. In any other state
                                                            // the pick is the target of the action chosen in the
                                                            // menu below this one.
                                                            if (value21 != 44) {
                                                                String name = peekMenu().getLabel(peekMenu().cursor);
                                                                int action = 102;
                                                                // The action is the selected id of the menu one
                                                                // below the top of list17. With only one menu
                                                                // queued it defaults to 102, the profile page. Ids
                                                                // 100 to 107 cover gift, chat, profile, add contact,
                                                                // command 706, commands 709/710, private chat and
                                                                // contact request.
                                                                if (list17.size() > 1) {
                                                                    unnamed.MenuItem parentMenu = (unnamed.MenuItem) list17.elementAt(list17.size()
                                                                            - 2);
                                                                    action = parentMenu.getId(parentMenu.cursor);
                                                                }
                                                                switch (action) {
                                                                    case 100:
                                                                        fetchPage(Strings.buildUrl("/store/gift/%s/?v=midlet", name), null,
                                                                                true, true, null);
                                                                        break;
                                                                    case 101:
                                                                        // Item id 4 asks for a name first, under value21
                                                                        // 109, instead of starting the chat directly.
                                                                        if (peekMenu().getId(peekMenu().cursor) != 4) {
                                                                            openChat(name, peekMenu().category);
                                                                            break;
                                                                        }
                                                                        showTextInput(Strings.get(119), null, 320, TextField.ANY, 109);
                                                                        break;
                                                                    case 102:
                                                                        fetchPage(Strings.buildUrl("/profile/%s/?v=midlet", name), null, true,
                                                                                true, null);
                                                                        break;
                                                                    case 103:
                                                                        // Category 1 opens the add dialog on screen 57.
                                                                        // Other categories use screen 1, with the category
                                                                        // stored as the dialog's extra text.
                                                                        if (peekMenu().category != 1) {
                                                                            this.alertPopup = new unnamed.AlertBox(Strings.get(372), 1, name,
                                                                                    boardController.getCountryList());
                                                                            unnamed.AlertBox dialog = this.alertPopup;
                                                                            Strings.get(188);
                                                                            dialog.setExtra(new StringBuffer().append("")
                                                                                    .append(peekMenu().category).toString());
                                                                            value18 = 1;
                                                                            break;
                                                                        }
                                                                        this.alertPopup = new unnamed.AlertBox(Strings.get(11), 57, name,
                                                                                boardController.getCountryList());
                                                                        value18 = 57;
                                                                        break;
                                                                    case 104:
                                                                        this.dispatcher.sendRoomRequest((short) 706, name,
                                                                                chatPanel.getChat(chatPanel.currentIndex).chatId);
                                                                        break;
                                                                    case 105:
                                                                        // A null code sends command 709; any code sends 710.
                                                                        if (peekMenu().getTag(peekMenu().cursor) == null) {
                                                                            this.dispatcher.sendRoomRequest((short) 709, name,
                                                                                    chatPanel.getChat(chatPanel.currentIndex).chatId);
                                                                            break;
                                                                        }
                                                                        this.dispatcher.sendRoomRequest((short) 710, name,
                                                                                chatPanel.getChat(chatPanel.currentIndex).chatId);
                                                                        break;
                                                                    case 106:
                                                                        openPrivateChat(name, null);
                                                                        break;
                                                                    case 107:
                                                                        this.dispatcher.requestContact(name, true);
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                clearPopups();
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            // The draft is trimmed and the name appended after
                                                            // one space: "hi " and "xy" give "hi xy", and an
                                                            // empty draft gives " xy".
                                                            draftText = chatInput.getString().trim();
                                                            chatInput.setString(new StringBuffer().append(draftText).append(" ")
                                                                    .append(menu.getLabel(menu.cursor)).toString());
                                                            popMenu();
                                                            value21 = 7;
                                                            display.setCurrent(chatInput);
                                                            return;
                                                        }
                                                    case 47:
                                                        chatPanel.show(menu.getId(menu.cursor));
                                                        clearPopups();
                                                        requestRedraw(Integer.MAX_VALUE);
                                                        return;
                                                    case 57:
                                                        // 67 is the value21 value under which
                                                        // command14 treats the top menu's code as a
                                                        // language to switch to.
                                                        queueMenu(Strings.format(Strings.get(350), menu.getLabel(menu.cursor)), 67, Strings.get(172), value18, 8, -1);
                                                        requestRedraw(Integer.MAX_VALUE);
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
                                                                    deckView2 = boardController.getContact(boardController.getSelectedIndex());
                                                                    fetchPage(new StringBuffer().append(pageUrl).append("cid=")
                                                                            .append(deckView2.id).append("&pres=")
                                                                            .append(deckView2.presence).toString(), null, true,
                                                                            true, null);
                                                                    return;
                                                                }
                                                                if (menu.type == 2) {
                                                                    deckView = boardController.getContact(boardController.getSelectedIndex());
                                                                    fetchPage(new StringBuffer().append(pageUrl).append("gid=")
                                                                            .append(deckView.groupId).toString(), null, true,
                                                                            true, null);
                                                                    return;
                                                                }
                                                                fetchPage(pageUrl, null, true, true, null);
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
                                                        deckView2 = boardController.getContact(boardController.getSelectedIndex());
                                                        unnamed.MenuItem targetMenu = buildContactMenu(deckView2);
                                                        // With one target or none, the chat opens at once on
                                                        // item 0's id; otherwise the target menu is pushed.
                                                        if (targetMenu.getItemCount() <= 1) {
                                                            clearPopups();
                                                            chatPanel.openChat(deckView2, targetMenu.getId(0), 1);
                                                        } else {
                                                            list17.addElement(targetMenu);
                                                        }
                                                        requestRedraw(Integer.MAX_VALUE);
                                                        return;
                                                    }
                                                    fetchPage(Strings.buildUrl("/my/settings/privacy/chat/?v=midlet", null), null, true,
                                                            true, null);
                                                    return;
                                                }
                                                if (label.equals(Strings.get(140))) {
                                                    fetchPage(Strings.buildUrl("/groups/?v=midlet", null), null, true, true, null);
                                                    return;
                                                }
                                                if (label.equals(Strings.get(368))) {
                                                    fetchPage(Strings.buildUrl("/migWorld/new/?v=midlet", null), null, true, true, null);
                                                    return;
                                                }
                                                if (label.equals(Strings.get(369))) {
                                                    fetchPage(Strings.buildUrl("/migWall/?v=midlet", null), null, true, true, null);
                                                    return;
                                                }
                                                if (label.equals(Strings.get(370))) {
                                                    fetchPage(Strings.buildUrl("/hotstuff/?v=midlet", null), null, true, true, null);
                                                    return;
                                                }
                                                if (label.equals(Strings.get(190))) {
                                                    list17.addElement(createAccountMenu());
                                                    requestRedraw(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                if (label.equals(Strings.get(128))) {
                                                    list17.addElement(createProfileMenu());
                                                    requestRedraw(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                if (label.equals(Strings.get(44))) {
                                                    list17.addElement(buildSearchMenu());
                                                    requestRedraw(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                if (label.equals(Strings.get(169))) {
                                                    submit(currentMenu.getItem(currentMenu.getSelectedIndex()).target, false);
                                                    return;
                                                }
                                                if (label.equals(Strings.get(358))) {
                                                    fetchPage(Strings.buildUrl("/room/%s/settings", currentMenu.getItem(currentMenu.getSelectedIndex()).target), null, true,
                                                            true, null);
                                                    return;
                                                }
                                                if (label.equals(Strings.get(9))) {
                                                    list17.addElement(currentChat());
                                                    requestRedraw(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                if (label.equals(Strings.get(256))) {
                                                    unnamed.MenuItem entry = currentMenu.getItem(currentMenu.getSelectedIndex());
                                                    this.dispatcher.removeBookmark(entry.target, entry.id);
                                                    currentMenu.remove(entry);
                                                    clearPopups();
                                                    requestRedraw(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                if (label.equals(Strings.get(288))) {
                                                    if (chatPanel.getType(chatPanel.currentIndex) != 2) {
                                                        list17.addElement(createServerMenu());
                                                        requestRedraw(Integer.MAX_VALUE);
                                                        return;
                                                    }
                                                    fetchPage(Strings.buildUrl("/my/settings/privacy/update/?v=midlet", null), null, true,
                                                            true, null);
                                                    return;
                                                }
                                                if (label.equals(Strings.get(373))) {
                                                    list17.addElement(createOptionsMenu());
                                                    requestRedraw(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                // Closing a page of type 2 resets setting 17 and the
                                                // chat mode and clears chatModel. Closing one of
                                                // type 8 resets setting 19 and marks currentMenu
                                                // checked. Each clears its pending flag before
                                                // showing its dialog, so the dialog appears once.
                                                if (label.equals(Strings.get(76))) {
                                                    if (chatPanel.getType(chatPanel.currentIndex) != 2) {
                                                        if (chatPanel.getType(chatPanel.currentIndex) == 8) {
                                                            putSetting(19, 0);
                                                            if (currentMenu.hasNew) {
                                                                currentMenu.hasNew = false;
                                                                queueMenu(Strings.get(67), -1, Strings.get(152), value18, 1, -1);
                                                            }
                                                            currentMenu.checked = true;
                                                        }
                                                    } else {
                                                        putSetting(17, 0);
                                                        this.dispatcher.requestPage((byte) 0);
                                                        if (chatModel.hasUnread) {
                                                            chatModel.hasUnread = false;
                                                            queueMenu(Strings.get(325), -1, Strings.get(152), value18, 1, -1);
                                                        }
                                                        chatModel.clear();
                                                    }
                                                    clearPopups();
                                                    chatPanel.close(chatPanel.currentIndex);
                                                    requestRedraw(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                if (label.equals(Strings.get(271))) {
                                                    deckView2 = boardController.getContact(boardController.getSelectedIndex());
                                                    showTextInput(Strings.get(343), null, 320, TextField.ANY, 8);
                                                    clearPopups();
                                                    return;
                                                }
                                                if (label.equals(Strings.get(133))) {
                                                    deckView2 = boardController.getContact(boardController.getSelectedIndex());
                                                    fetchPage(Strings.buildUrl("/store/gift/%s/?v=midlet", deckView2.username), null, true, true, null);
                                                    return;
                                                }
                                                if (label.equals(Strings.get(110))) {
                                                    fetchPage(text5, null, true, true, null);
                                                    return;
                                                }
                                                if (label.equals(Strings.get(323))) {
                                                    showPrompt();
                                                    return;
                                                }
                                                if (label.equals(Strings.get(333)) || label.equals(Strings.get(330)) || label.equals(Strings.get(329))) {
                                                    fetchPage(Strings.buildUrl("/profile/%s/?v=midlet", boardController.getContact(boardController.getSelectedIndex()).username), null,
                                                            true, true, null);
                                                    return;
                                                }
                                                if (!label.equals(Strings.get(73))) {
                                                    if (!label.equals(Strings.get(132))) {
                                                        if (!label.equals(Strings.get(332))) {
                                                            if (label.equals(Strings.get(107))) {
                                                                deckView2 = boardController.getContact(boardController.getSelectedIndex());
                                                                // The screen-9 dialog is prefilled by label, using
                                                                // the same labels the form scan reads back: 104
                                                                // display name, 197 username, 199 mobile, 208 home
                                                                // phone, 346 office phone, 20 email, 143 extra phone
                                                                // and 366 notes. Only type-0 fields are filled.
                                                                this.alertPopup = new unnamed.AlertBox(Strings.get(87), 9, null, null);
                                                                for (int index = 0; index < this.alertPopup.size(); index++) {
                                                                    if (this.alertPopup.getFieldType(index) == 0) {
                                                                        if (this.alertPopup.getLabel(index).compareTo(Strings.get(104)) != 0) {
                                                                            if (this.alertPopup.getLabel(index).compareTo(Strings.get(197)) == 0
                                                                                    && deckView2.username != null) {
                                                                                this.alertPopup.setValue(index, deckView2.username);
                                                                            } else if (this.alertPopup.getLabel(index).compareTo(Strings.get(199))
                                                                                    != 0) {
                                                                                if (this.alertPopup.getLabel(index).compareTo(Strings.get(208)) != 0) {
                                                                                    if (this.alertPopup.getLabel(index).compareTo(Strings.get(346)) != 0) {
                                                                                        if (this.alertPopup.getLabel(index).compareTo(Strings.get(20)) != 0) {
                                                                                            if (this.alertPopup.getLabel(index).compareTo(Strings.get(143)) != 0) {
                                                                                                if (this.alertPopup.getLabel(index).compareTo(Strings.get(366)) == 0) {
                                                                                                this.alertPopup.setValue(index, deckView2.notes);
                                                                                                }
                                                                                            } else {
                                                                                                this.alertPopup.setValue(index, deckView2.address);
                                                                                            }
                                                                                        } else {
                                                                                            this.alertPopup.setValue(index, deckView2.email);
                                                                                        }
                                                                                    } else {
                                                                                        this.alertPopup.setValue(index, deckView2.officePhone);
                                                                                    }
                                                                                } else {
                                                                                    this.alertPopup.setValue(index, deckView2.homePhone);
                                                                                }
                                                                            } else {
                                                                                this.alertPopup.setValue(index, deckView2.mobile);
                                                                            }
                                                                        } else {
                                                                            this.alertPopup.setValue(index, deckView2.displayName);
                                                                        }
                                                                    }
                                                                }
                                                                value18 = 9;
                                                                clearPopups();
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(296))) {
                                                                // Labels 296 and 297 send actions 206 and 302 for
                                                                // the single IM type in the item id. The
                                                                // all-accounts path sends the same actions for each
                                                                // configured type.
                                                                this.dispatcher.sendImCommand((short) 206, menu.getId(menu.cursor), 1, false);
                                                                clearPopups();
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(297))) {
                                                                this.dispatcher.sendImCommand((short) 302, menu.getId(menu.cursor), -1, false);
                                                                clearPopups();
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(324))) {
                                                                openMainChat();
                                                                return;
                                                            }
                                                            // Label 108 opens the setup page for the host picked
                                                            // earlier. Host values outside 85 to 89 do nothing.
                                                            if (label.equals(Strings.get(108))) {
                                                                if (value29 != 85) {
                                                                    if (value29 != 86) {
                                                                        if (value29 != 87) {
                                                                            if (value29 != 88) {
                                                                                if (value29 == 89) {
                                                                                    fetchPage(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "7"),
                                                                                            null), null, true, true, null);
                                                                                }
                                                                            } else {
                                                                                fetchPage(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "3"),
                                                                                        null), null, true, true, null);
                                                                            }
                                                                        } else {
                                                                            fetchPage(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "6"),
                                                                                    null), null, true, true, null);
                                                                        }
                                                                    } else {
                                                                        fetchPage(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "4"),
                                                                                null), null, true, true, null);
                                                                    }
                                                                } else {
                                                                    fetchPage(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "2"), null),
                                                                            null, true, true, null);
                                                                }
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(225))) {
                                                                fetchPage(text5, null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(79))) {
                                                                fetchPage(Strings.buildUrl("/mail/compose/?v=midlet", null), null, true,
                                                                        true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(123))) {
                                                                // On room lists (page type 8), 123 deletes the
                                                                // selection and 77 flags the room entry. On contact
                                                                // lists (page type 1) they show and hide the
                                                                // selected contact.
                                                                if (chatPanel.getType(chatPanel.currentIndex) != 8) {
                                                                    if (chatPanel.getType(chatPanel.currentIndex) == 1) {
                                                                        boardController.setFavorite(false, boardController.getSelectedIndex());
                                                                    }
                                                                } else {
                                                                    deleteSelection();
                                                                }
                                                                clearPopups();
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(77))) {
                                                                if (chatPanel.getType(chatPanel.currentIndex) != 8) {
                                                                    if (chatPanel.getType(chatPanel.currentIndex) == 1) {
                                                                        boardController.setFavorite(true, boardController.getSelectedIndex());
                                                                    }
                                                                } else {
                                                                    currentMenu.setFavorite(true, currentMenu.getItem(currentMenu.getSelectedIndex()));
                                                                    refreshRoomList();
                                                                }
                                                                clearPopups();
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(96))) {
                                                                // value21 21 is set before the dialog opens.
                                                                // Confirming it closes an open chat page for the
                                                                // contact and sends command 406 with the contact's
                                                                // id.
                                                                value21 = 21;
                                                                deckView2 = boardController.getContact(boardController.getSelectedIndex());
                                                                StringBuffer buffer = new StringBuffer()
                                                                        .append(Strings.format(Strings.get(97), deckView2.displayName));
                                                                String suffix;
                                                                if (deckView2.hasExtraInfo()) {
                                                                    suffix = Strings.get(311);
                                                                } else {
                                                                    suffix = "";
                                                                }
                                                                queueMenu(buffer.append(suffix).toString(), value21, Strings.get(96), value18, 3, -1);
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(136))) {
                                                                deckView = boardController.getContact(boardController.getSelectedIndex());
                                                                // A group can be removed only when it is empty.
                                                                // memberCount 0 sets value21 22 for the
                                                                // confirmation; otherwise an error dialog opens and
                                                                // value21 is left unchanged.
                                                                if (deckView.memberCount == 0) {
                                                                    value21 = 22;
                                                                    queueMenu(Strings.format(Strings.get(99), deckView.name), value21, Strings.get(98), value18, 3, -1);
                                                                } else {
                                                                    queueMenu(Strings.get(137), value21, Strings.get(337), value18, 2, -1);
                                                                }
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(121))) {
                                                                // Logging out while not logged in quits at once.
                                                                // Otherwise value21 68 marks the pending logout
                                                                // and packet 300 is sent, as command9 does.
                                                                if (!ChatSession.enabled) {
                                                                    midlet.quit();
                                                                    return;
                                                                }
                                                                value21 = 68;
                                                                showPopup(Strings.get(182));
                                                                this.dispatcher.sendCommand((short) 300);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(145))) {
                                                                fetchPage(Strings.buildUrl("/help/home/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(367))) {
                                                                fetchPage(Strings.buildUrl("/games/home/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(371))) {
                                                                fetchPage(Strings.buildUrl("/my/profile/edit/?v=midlet", null), null, true,
                                                                        true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(188))) {
                                                                list17.addElement(createFilterMenu());
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(242))) {
                                                                // Reconnect is requested only while disconnected;
                                                                // popups are cleared in both cases.
                                                                if (!this.dispatcher.syncing) {
                                                                    this.dispatcher.startSync();
                                                                }
                                                                clearPopups();
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(48))) {
                                                                list17.addElement(createChoiceMenu());
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(41))) {
                                                                updateContactLabel(boardController.getContact(boardController.getSelectedIndex()));
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(15))) {
                                                                showScreenState52();
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(39))) {
                                                                showScreenState23();
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(40))) {
                                                                showScreenState57(null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(372))) {
                                                                showScreenState1();
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(13)) || label.equals(Strings.get(139))) {
                                                                if (!label.equals(Strings.get(13))) {
                                                                    if (label.equals(Strings.get(139))) {
                                                                        value21 = 10;
                                                                        deckView = boardController.getContact(boardController.getSelectedIndex());
                                                                    }
                                                                } else {
                                                                    value21 = 0;
                                                                }
                                                                String title;
                                                                if (label.equals(Strings.get(13))) {
                                                                    title = Strings.get(138);
                                                                } else {
                                                                    title = Strings.get(213);
                                                                }
                                                                showTextInput(title, "", 320, TextField.ANY, value21);
                                                                clearPopups();
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(284)) || label.equals(Strings.get(299))) {
                                                                showPrompt("");
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(205))) {
                                                                value21 = 33;
                                                                list17.addElement(buildCatalogMenu(Strings.get(205), false));
                                                                deckView2 = boardController.getContact(boardController.getSelectedIndex());
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(287))) {
                                                                list17.addElement(buildFilterMenu());
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(14))) {
                                                                list17.addElement(buildMainMenu(false, Strings.get(14)));
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(252))) {
                                                                unnamed.SettingsStore settings = activeSettings;
                                                                int value;
                                                                // 1 becomes 0 and any other value becomes 1. Turning
                                                                // the setting off also sets activeSettings key 2 to
                                                                // an empty string.
                                                                if (activeSettings.getInt((short) 8).intValue() == 1) {
                                                                    value = 0;
                                                                } else {
                                                                    value = 1;
                                                                }
                                                                unnamed.MenuItem property;
                                                                settings.put(property = new unnamed.MenuItem((short) 8, value));
                                                                if (activeSettings.getInt((short) 8).intValue() == 0) {
                                                                    activeSettings.put(new unnamed.MenuItem((short) 2, ""));
                                                                }
                                                                saveSettings();
                                                                String title = Strings.get(252);
                                                                String state;
                                                                if (activeSettings.getInt((short) 8).intValue() == 1) {
                                                                    // Label 223 is shown for 1 and 221 for 0, as in the
                                                                    // other toggles.
                                                                    state = Strings.get(223);
                                                                } else {
                                                                    state = Strings.get(221);
                                                                }
                                                                setItemValue(title, state);
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(27))) {
                                                                // On type-24 menus the setting is chosen by menu
                                                                // title, with the same pairs the form scan uses:
                                                                // 206→4, 344→5, 141→3, 18→7, 363→21. Other menus
                                                                // flip activeSettings key 5.
                                                                if (menu.type == 24) {
                                                                    if (!menu.getTitle().equals(Strings.get(206))) {
                                                                        if (!menu.getTitle().equals(Strings.get(344))) {
                                                                            if (!menu.getTitle().equals(Strings.get(141))) {
                                                                                if (!menu.getTitle().equals(Strings.get(18))) {
                                                                                    if (menu.getTitle().equals(Strings.get(363))) {
                                                                                        int value;
                                                                                        if (settingValue(21) == 1) {
                                                                                            value = 0;
                                                                                        } else {
                                                                                            value = 1;
                                                                                        }
                                                                                        putSetting(21, value);
                                                                                        String title = Strings.get(27);
                                                                                        String state;
                                                                                        if (settingValue(21) == 1) {
                                                                                            state = Strings.get(223);
                                                                                        } else {
                                                                                            state = Strings.get(221);
                                                                                        }
                                                                                        setItemValue(title, state);
                                                                                    }
                                                                                } else {
                                                                                    int value;
                                                                                    if (settingValue(7) != 1) {
                                                                                        value = 1;
                                                                                    } else {
                                                                                        value = 0;
                                                                                    }
                                                                                    putSetting(7, value);
                                                                                    String title = Strings.get(27);
                                                                                    String state;
                                                                                    if (settingValue(7) != 1) {
                                                                                        state = Strings.get(221);
                                                                                    } else {
                                                                                        state = Strings.get(223);
                                                                                    }
                                                                                    setItemValue(title, state);
                                                                                }
                                                                            } else {
                                                                                int value;
                                                                                if (settingValue(3) != 1) {
                                                                                    value = 1;
                                                                                } else {
                                                                                    value = 0;
                                                                                }
                                                                                putSetting(3, value);
                                                                                String title = Strings.get(27);
                                                                                String state;
                                                                                if (settingValue(3) != 1) {
                                                                                    state = Strings.get(221);
                                                                                } else {
                                                                                    state = Strings.get(223);
                                                                                }
                                                                                setItemValue(title, state);
                                                                            }
                                                                        } else {
                                                                            int value;
                                                                            if (settingValue(5) != 1) {
                                                                                value = 1;
                                                                            } else {
                                                                                value = 0;
                                                                            }
                                                                            putSetting(5, value);
                                                                            String title = Strings.get(27);
                                                                            String state;
                                                                            if (settingValue(5) != 1) {
                                                                                state = Strings.get(221);
                                                                            } else {
                                                                                state = Strings.get(223);
                                                                            }
                                                                            setItemValue(title, state);
                                                                        }
                                                                    } else {
                                                                        int value;
                                                                        if (settingValue(4) != 1) {
                                                                            value = 1;
                                                                        } else {
                                                                            value = 0;
                                                                        }
                                                                        putSetting(4, value);
                                                                        String title = Strings.get(27);
                                                                        String state;
                                                                        if (settingValue(4) == 1) {
                                                                            state = Strings.get(223);
                                                                        } else {
                                                                            state = Strings.get(221);
                                                                        }
                                                                        setItemValue(title, state);
                                                                    }
                                                                } else {
                                                                    unnamed.SettingsStore settings = activeSettings;
                                                                    int value;
                                                                    if (activeSettings.getInt((short) 5).intValue() != 1) {
                                                                        value = 1;
                                                                    } else {
                                                                        value = 0;
                                                                    }
                                                                    unnamed.MenuItem property;
                                                                    settings.put(property = new unnamed.MenuItem((short) 5, value));
                                                                    saveSettings();
                                                                    String title = Strings.get(27);
                                                                    String state;
                                                                    if (activeSettings.getInt((short) 5).intValue() != 1) {
                                                                        state = Strings.get(221);
                                                                    } else {
                                                                        state = Strings.get(223);
                                                                    }
                                                                    setItemValue(title, state);
                                                                }
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(184))) {
                                                                unnamed.SettingsStore settings = activeSettings;
                                                                int value;
                                                                if (activeSettings.getInt((short) 7).intValue() != 1) {
                                                                    value = 1;
                                                                } else {
                                                                    value = 0;
                                                                }
                                                                unnamed.MenuItem property;
                                                                settings.put(property = new unnamed.MenuItem((short) 7, value));
                                                                String title = Strings.get(184);
                                                                String state;
                                                                if (activeSettings.getInt((short) 7).intValue() == 1) {
                                                                    state = Strings.get(223);
                                                                } else {
                                                                    state = Strings.get(221);
                                                                }
                                                                setItemValue(title, state);
                                                                saveSettings();
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(54))) {
                                                                fetchPage(Strings.buildUrl("/theme/?v=midlet", null), null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(374))) {
                                                                fetchPage(Strings.buildUrl("/my/groups/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(302))) {
                                                                int value;
                                                                if (settingValue(2) == 1) {
                                                                    value = 0;
                                                                } else {
                                                                    value = 1;
                                                                }
                                                                putSetting(2, value);
                                                                String title = Strings.get(302);
                                                                String state;
                                                                if (settingValue(2) != 1) {
                                                                    state = Strings.get(221);
                                                                } else {
                                                                    state = Strings.get(223);
                                                                }
                                                                setItemValue(title, state);
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(90))) {
                                                                showTextInput(Strings.get(138), "", 320, TextField.ANY, 0);
                                                                clearPopups();
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(359))) {
                                                                boardController.setShowOffline(false);
                                                                clearPopups();
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(360))) {
                                                                boardController.setShowOffline(true);
                                                                clearPopups();
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(112))) {
                                                                int value;
                                                                // loginMode 1 shows label 293 and 0 shows 147. The
                                                                // flag21 toggle below shows 147 when it is
                                                                // on.
                                                                if (loginMode == 1) {
                                                                    value = 0;
                                                                } else {
                                                                    value = 1;
                                                                }
                                                                loginMode = value;
                                                                putSetting(11, loginMode);
                                                                String title = Strings.get(112);
                                                                String state;
                                                                if (loginMode == 1) {
                                                                    state = Strings.get(293);
                                                                } else {
                                                                    state = Strings.get(147);
                                                                }
                                                                setItemValue(title, state);
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(240))) {
                                                                boolean enabled;
                                                                if (!flag21) {
                                                                    enabled = true;
                                                                } else {
                                                                    enabled = false;
                                                                }
                                                                flag21 = enabled;
                                                                int value;
                                                                if (!flag21) {
                                                                    value = 0;
                                                                } else {
                                                                    value = 1;
                                                                }
                                                                putSetting(18, value);
                                                                String title = Strings.get(240);
                                                                String state;
                                                                if (flag21) {
                                                                    state = Strings.get(147);
                                                                } else {
                                                                    state = Strings.get(293);
                                                                }
                                                                setItemValue(title, state);
                                                                chatModel.setMuted(flag21);
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(71))) {
                                                                // 61 is the value21 value whose confirmation
                                                                // sets flag19 and wakes the waiting thread.
                                                                queueMenu(Strings.get(245), 61, Strings.get(152), value18, 6, -1);
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(255))) {
                                                                queueMenu(Strings.format(Strings.get(100), loginServiceName()), 30, Strings.get(255), value18, 3, -1);
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(50)) || label.equals(Strings.get(51))) {
                                                                // Label 51 resets setting 9 to 0 first, so it always
                                                                // starts the download. Label 50 starts it only when
                                                                // setting 9 is already 0, and shows the update menu
                                                                // otherwise.
                                                                if (label.equals(Strings.get(51))) {
                                                                    putSetting(9, 0);
                                                                }
                                                                value24 = 1;
                                                                if (settingValue(9) == 0) {
                                                                    flag17 = true;
                                                                    // The progress text starts at value24 * 10, so
                                                                    // step 1 shows "10%".
                                                                    showPopup(Strings.format(Strings.get(80),
                                                                            new StringBuffer().append(value24 * 10)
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
                                                                list17.addElement(buildResolutionMenu());
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(12))) {
                                                                list17.addElement(createStatusMenu());
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(158))) {
                                                                showScreenState23();
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(204))) {
                                                                list17.addElement(createItemMenu(boardController.getContact(boardController.getSelectedIndex()), false, true));
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(172))) {
                                                                showPopup(Strings.get(264));
                                                                this.dispatcher.fetchLanguageList("http://www.chatservice.example/sites/resources/language/l");
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(151))) {
                                                                list17.addElement(buildAccountMenu());
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(183))) {
                                                                list17.addElement(createPrivacyMenu());
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(92))) {
                                                                list17.addElement(buildAboutMenu());
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(55))) {
                                                                list17.addElement(createDialogMenu(55));
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(210))) {
                                                                fetchPage(Strings.buildUrl("/my/profile/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(209))) {
                                                                // The user's own photo page uses activeSettings key
                                                                // 1, the same key used as the sender name when
                                                                // messages are echoed.
                                                                fetchPage(Strings.buildUrl("/photos/%s/?v=midlet", activeSettings.getString((short) 1)), null,
                                                                        true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(195))) {
                                                                list17.addElement(buildHelpMenu());
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(194))) {
                                                                fetchPage(Strings.buildUrl("/migStore/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(146))) {
                                                                fetchPage(Strings.buildUrl("/contact/?v=midlet%s",
                                                                        new StringBuffer().append("&to=")
                                                                        .append(activeSettings.getString((short) 1)).toString()), null,
                                                                        true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(192))) {
                                                                fetchPage(Strings.buildUrl("/my/account/merchantcenter/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(239))) {
                                                                fetchPage(Strings.buildUrl("/my/settings/privacy/profile/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(211))) {
                                                                fetchPage(Strings.buildUrl("/my/settings/privacy/update/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(43))) {
                                                                fetchPage(Strings.buildUrl("/my/settings/privacy/callbyname/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(187))) {
                                                                fetchPage(Strings.buildUrl("/my/blocklist/?v=midlet", null), null, true,
                                                                        true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(270))) {
                                                                fetchPage(Strings.buildUrl("/search/rooms/?v=midlet", null), null, true,
                                                                        true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(91))) {
                                                                fetchPage(Strings.buildUrl("/rooms/create/?v=midlet", null), null, true,
                                                                        true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(235))) {
                                                                list17.addElement(createSettingsMenu());
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(334))) {
                                                                deckView2 = boardController.getContact(boardController.getSelectedIndex());
                                                                // A contact without a username falls back to the
                                                                // user's own photo page.
                                                                if (deckView2.username != null) {
                                                                    fetchPage(Strings.buildUrl("/photos/%s/?v=midlet", deckView2.username), null, true,
                                                                            true, null);
                                                                    return;
                                                                }
                                                                fetchPage(Strings.buildUrl("/photos/%s/?v=midlet", activeSettings.getString((short) 1)), null,
                                                                        true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(38))) {
                                                                deckView2 = boardController.getContact(boardController.getSelectedIndex());
                                                                fetchPage(Strings.buildUrl("/buzz/%s",
                                                                        new StringBuffer().append("?cid=")
                                                                        .append(deckView2.id).append("&pres=")
                                                                        .append(deckView2.presence).append("&v=midlet").toString()),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(185))) {
                                                                deckView2 = boardController.getContact(boardController.getSelectedIndex());
                                                                fetchPage(Strings.buildUrl("/lookout/%s",
                                                                        new StringBuffer().append("?cid=")
                                                                        .append(deckView2.id).append("&pres=")
                                                                        .append(deckView2.presence).append("&v=midlet").toString()),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(36))) {
                                                                fetchPage(Strings.buildUrl("/my/account/buycredit/?v=midlet", null), null,
                                                                        true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(5))) {
                                                                fetchPage(Strings.buildUrl("/my/history/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(69))) {
                                                                fetchPage(Strings.buildUrl("/my/account/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(313))) {
                                                                fetchPage(Strings.buildUrl("/my/account/transfercredit/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(59))) {
                                                                fetchPage(Strings.buildUrl("/my/settings/changepassword/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(Strings.get(57))) {
                                                                fetchPage(Strings.buildUrl("/my/settings/changemobile/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                        } else if (chatPanel.getType(chatPanel.currentIndex) == 1 && boardController.getType(boardController.getSelectedIndex()) == 7) {
                                                            fetchPage(boardController.getContact(boardController.getSelectedIndex()).link, null, true, true, null);
                                                            return;
                                                        }
                                                    } else if (menu.type == 10) {
                                                        deleteSelection();
                                                        clearPopups();
                                                        requestRedraw(Integer.MAX_VALUE);
                                                        return;
                                                    }
                                                } else if (menu.type == 46) {
                                                    // MenuItem type 46 with label 73 prompts for the chat
                                                    // panel's link.
                                                    handleMig33Link(chatModel.getLink(), context);
                                                    return;
                                                }
                                            }
                                        } else if (selectedItem.getSelectedStyle() != -1) {
                                            display.setCurrent(chatInput);
                                            chatPanel.getChat(chatPanel.currentIndex).style = selectedItem.getSelectedStyle();
                                            return;
                                        }
                                    } else if (command != command21) {
                                        if (command != command1 && command != command7) {
                                            if (command == command8) {
                                                // value21 50 is the default, under which the
                                                // text box submit writes the value into the focused
                                                // field; the cases below may replace it.
                                                value21 = 50;
                                                switch (value18) {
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
                                                            if (this.alertPopup.getFieldType(this.alertPopup.getSelectedIndex()) != 0
                                                                    && this.alertPopup.getFieldType(this.alertPopup.getSelectedIndex()) != 1
                                                                    && this.alertPopup.getFieldType(this.alertPopup.getSelectedIndex()) != 16
                                                                    && this.alertPopup.getFieldType(this.alertPopup.getSelectedIndex()) != 9) {
                                                                if (this.alertPopup.getFieldType(this.alertPopup.getSelectedIndex()) == 6) {
                                                                    unnamed.AlertBox dialog;
                                                                    int fieldIndex;
                                                                    boolean checked;
                                                                    if (value18 == 13) {
                                                                        // fields 6 and 7 act as a radio pair
                                                                        if (this.alertPopup.getSelectedIndex() != 6) {
                                                                            if (this.alertPopup.getSelectedIndex() == 7) {
                                                                                fieldIndex = 6;
                                                                                this.alertPopup.setChecked(7, true);
                                                                                dialog = this.alertPopup;
                                                                                checked = false;
                                                                                dialog.setChecked(fieldIndex, checked);
                                                                            }
                                                                        } else {
                                                                            checked = false;
                                                                            this.alertPopup.setChecked(6, true);
                                                                            fieldIndex = 7;
                                                                            dialog = this.alertPopup;
                                                                            dialog.setChecked(fieldIndex, checked);
                                                                        }
                                                                    } else {
                                                                        dialog = this.alertPopup;
                                                                        fieldIndex = this.alertPopup.getSelectedIndex();
                                                                        if (this.alertPopup.isChecked(this.alertPopup.getSelectedIndex())) {
                                                                            checked = false;
                                                                        } else {
                                                                            checked = true;
                                                                        }
                                                                        dialog.setChecked(fieldIndex, checked);
                                                                    }
                                                                    requestRedraw(Integer.MAX_VALUE);
                                                                    return;
                                                                }
                                                                break;
                                                            }
                                                            // The username field on screen 9 cannot be edited.
                                                            if (value18 == 9 && this.alertPopup.getFieldType(this.alertPopup.getSelectedIndex()) == 0
                                                                    && this.alertPopup.getLabel(this.alertPopup.getSelectedIndex()).equals(Strings.get(197))) {
                                                                break;
                                                            }
                                                            // The port field (label 233) on screen 13 opens with
                                                            // constraint 2, TextField's numeric code.
                                                            if (value18 == 13 && this.alertPopup.getFieldType(this.alertPopup.getSelectedIndex()) == 0
                                                                    && this.alertPopup.getLabel(this.alertPopup.getSelectedIndex()).equals(Strings.get(233))) {
                                                                String title = this.alertPopup.getLabel(this.alertPopup.getSelectedIndex());
                                                                String value;
                                                                if (this.alertPopup.getValue(this.alertPopup.getSelectedIndex()) != null) {
                                                                    value = this.alertPopup.getValue(this.alertPopup.getSelectedIndex());
                                                                } else {
                                                                    value = "";
                                                                }
                                                                showTextInput(title, value, 320, TextField.NUMERIC, value21);
                                                                return;
                                                            }
                                                            // Screen 9 edits under value21 11 and screen 15
                                                            // under 9; other screens keep 50.
                                                            if (value18 != 9) {
                                                                if (value18 == 15) {
                                                                    value21 = 9;
                                                                }
                                                            } else {
                                                                value21 = 11;
                                                            }
                                                            String title = this.alertPopup.getLabel(this.alertPopup.getSelectedIndex());
                                                            String value;
                                                            if (this.alertPopup.getValue(this.alertPopup.getSelectedIndex()) != null) {
                                                                value = this.alertPopup.getValue(this.alertPopup.getSelectedIndex());
                                                            } else {
                                                                value = "";
                                                            }
                                                            // input constraints: 3 phone number, 65536 password
                                                            int constraints;
                                                            // Label 227 is masked as a password on every screen
                                                            // except 30.
                                                            if (!this.alertPopup.getLabel(this.alertPopup.getSelectedIndex()).equals(Strings.get(199))) {
                                                                if (this.alertPopup.getLabel(this.alertPopup.getSelectedIndex()).equals(Strings.get(227))
                                                                        && value18 != 30) {
                                                                    constraints = 65536;
                                                                } else {
                                                                    constraints = 0;
                                                                }
                                                            } else {
                                                                constraints = 3;
                                                            }
                                                            showTextInput(title, value, 320, constraints, value21);
                                                            return;
                                                        }
                                                    case 17:
                                                        // On screen 17, type 3 pushes a choice menu and type
                                                        // 6 toggles using the field's own checked flag.
                                                        if (this.alertPopup.getFieldType(this.alertPopup.getSelectedIndex()) != 3) {
                                                            if (this.alertPopup.getFieldType(this.alertPopup.getSelectedIndex()) == 6) {
                                                                unnamed.MenuItem field = (unnamed.MenuItem) this.alertPopup.fields.elementAt(this.alertPopup.getSelectedIndex());
                                                                unnamed.AlertBox dialog = this.alertPopup;
                                                                int focus = this.alertPopup.getSelectedIndex();
                                                                boolean checked;
                                                                if (field.checked) {
                                                                    checked = false;
                                                                } else {
                                                                    checked = true;
                                                                }
                                                                dialog.setChecked(focus, checked);
                                                            }
                                                        } else {
                                                            list17.addElement(buildChatMenu());
                                                        }
                                                        requestRedraw(Integer.MAX_VALUE);
                                                        return;
                                                    default:
                                                        {
                                                            // Other screens edit under value21 27. Screens
                                                            // 40 and 14 use the phone constraint, with
                                                            // value21 15 and 24. On screens 23 and 52 only
                                                            // label 199 gets the phone constraint.
                                                            value21 = 27;
                                                            int constraints = 0;
                                                            if (value18 != 23) {
                                                                if (value18 == 52) {
                                                                    if (this.alertPopup.getLabel(this.alertPopup.getSelectedIndex()).equals(Strings.get(199))) {
                                                                        constraints = 3;
                                                                    }
                                                                } else if (value18 == 17) {
                                                                    if (this.alertPopup.getFieldType(this.alertPopup.getSelectedIndex()) == 6) {
                                                                        unnamed.AlertBox dialog = this.alertPopup;
                                                                        int focus = this.alertPopup.getSelectedIndex();
                                                                        boolean checked;
                                                                        if (this.alertPopup.isChecked(this.alertPopup.getSelectedIndex())) {
                                                                            checked = false;
                                                                        } else {
                                                                            checked = true;
                                                                        }
                                                                        dialog.setChecked(focus, checked);
                                                                        requestRedraw(Integer.MAX_VALUE);
                                                                        return;
                                                                    }
                                                                    value21 = 6;
                                                                    constraints = 0;
                                                                } else if (value18 != 40) {
                                                                    if (value18 == 14) {
                                                                        constraints = 3;
                                                                        value21 = 24;
                                                                    }
                                                                } else {
                                                                    constraints = 3;
                                                                    value21 = 15;
                                                                }
                                                            } else if (this.alertPopup.getLabel(this.alertPopup.getSelectedIndex()).equals(Strings.get(199))) {
                                                                constraints = 3;
                                                            }
                                                            String title = this.alertPopup.getLabel(this.alertPopup.getSelectedIndex());
                                                            String value;
                                                            if (this.alertPopup.getValue(this.alertPopup.getSelectedIndex()) != null) {
                                                                value = this.alertPopup.getValue(this.alertPopup.getSelectedIndex());
                                                            } else {
                                                                value = "";
                                                            }
                                                            showTextInput(title, value, 320, constraints, value21);
                                                            return;
                                                        }
                                                }
                                            } else if (command == command9) {
                                                // On screens 15 and 49 the app quits at once.
                                                // Elsewhere value21 68 is set and a logout is
                                                // sent first.
                                                if (value18 != 15 && value18 != 49) {
                                                    value21 = 68;
                                                    showPopup(Strings.get(182));
                                                    this.dispatcher.sendCommand((short) 300);
                                                    return;
                                                }
                                                midlet.quit();
                                                return;
                                            }
                                        } else {
                                            unnamed.MenuItem form = peekForm();
                                            // While a text box is current, its input is handled
                                            // according to value21, the value it was opened
                                            // with. The form handling further down runs only when
                                            // no text box is current.
                                            if (display.getCurrent() == inputBox || display.getCurrent() == chatInput) {
                                                switch (value21) {
                                                    case 0:
                                                    case 8:
                                                    case 10:
                                                        // value21 0, 8 and 10 share the hasText
                                                        // check. 0 creates a group, 10 sends a request for
                                                        // deckView's group, and 8 sends message type
                                                        // 9 to deckView2.
                                                        if (hasText(inputBox)) {
                                                            if (value21 != 0) {
                                                                if (value21 != 10) {
                                                                    if (value21 == 8) {
                                                                        showPopup(Strings.get(238));
                                                                        this.dispatcher.sendMessage((short) 9, deckView2.username, deckView2.id,
                                                                                inputBox.getString(), null, (short) 1, -1);
                                                                        return;
                                                                    }
                                                                    return;
                                                                }
                                                                showPopup(Strings.get(238));
                                                                this.dispatcher.renameGroup(inputBox.getString(), deckView.groupId);
                                                                return;
                                                            }
                                                            showPopup(Strings.get(238));
                                                            this.dispatcher.addContactByName(inputBox.getString());
                                                            return;
                                                        }
                                                        return;
                                                    // value21 1 and 2 form a two-step send. Step 1
                                                    // keeps the text in draftText and opens the number
                                                    // prompt under value21 2, with constraint 3 and
                                                    // prefilled with deckView2's mobile number when
                                                    // known. Step 2 sends draftText to the number
                                                    // entered. Cancelling step 2 reopens step 1 with the
                                                    // draft.
                                                    case 1:
                                                        if (hasText(inputBox)) {
                                                            draftText = inputBox.getString();
                                                            String title = Strings.get(199);
                                                            String number;
                                                            if (deckView2 != null && deckView2.mobile != null) {
                                                                number = deckView2.mobile;
                                                            } else {
                                                                number = "";
                                                            }
                                                            showTextInput(title, number, 320, TextField.PHONENUMBER, 2);
                                                            return;
                                                        }
                                                        return;
                                                    case 2:
                                                        if (hasText(inputBox)) {
                                                            releaseLoader();
                                                            showPopup(Strings.get(283));
                                                            this.dispatcher.sendMessage((short) 2, inputBox.getString(), -1, draftText, null,
                                                                    (short) 1, -1);
                                                            return;
                                                        }
                                                        return;
                                                    case 4:
                                                        // value21 4 and 5 chain the same way. Step 4
                                                        // keeps the number in draftText and asks for text
                                                        // 104 under value21 5.
                                                        if (hasText(inputBox)) {
                                                            releaseLoader();
                                                            draftText = inputBox.getString();
                                                            showTextInput(Strings.get(104), "", 320, TextField.ANY, 5);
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
                                                            unnamed.MenuItem pickerMenu = buildCatalogMenu(Strings.get(17), false);
                                                            if (pickerMenu.getItemCount() > 1) {
                                                                list17.addElement(pickerMenu);
                                                                requestRedraw(Integer.MAX_VALUE);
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
                                                            // without releaseLoader. Other input runs releaseLoader and
                                                            // is stored as typed. Under value21 6 the text
                                                            // also becomes the field's shown value, and
                                                            // depending on the title it becomes text2
                                                            // (101) or text3 (303).
                                                            if (!((Displayable) inputBox).getTitle().equals(Strings.get(328))) {
                                                                releaseLoader();
                                                                this.alertPopup.setValue(this.alertPopup.getSelectedIndex(), text);
                                                                if (value21 == 6) {
                                                                    this.alertPopup.setDisplayValue(this.alertPopup.getSelectedIndex(), text);
                                                                    if (!((Displayable) inputBox).getTitle()
                                                                            .equals(Strings.get(101))) {
                                                                        if (((Displayable) inputBox).getTitle()
                                                                                .equals(Strings.get(303))) {
                                                                            text3 = text;
                                                                        }
                                                                        break;
                                                                    }
                                                                    text2 = text;
                                                                }
                                                                break;
                                                            }
                                                            this.alertPopup.setValue(this.alertPopup.getSelectedIndex(), inputBox.getString().toLowerCase());
                                                            break;
                                                        }
                                                    case 7:
                                                        {
                                                            String message = chatInput.getString().trim();
                                                            if (message.length() > 0) {
                                                                // The lookup of the current chat, the local echo and
                                                                // the send all run under chatPanel's monitor. Other
                                                                // code that synchronizes on chatPanel therefore
                                                                // cannot change or close the page between them.
                                                                synchronized (chatPanel) {
                                                                    unnamed.MenuItem chat = chatPanel.getChat(chatPanel.currentIndex);
                                                                    // Text starting with "/" is sent but not echoed into
                                                                    // the chat. Any other text is first marked read and
                                                                    // added locally, with text7 applied.
                                                                    if (!message.startsWith("/")) {
                                                                        chat.markRead();
                                                                        chat.addMessage(0, activeSettings.getString((short) 1), message, extractMatches(message, text7),
                                                                                (short) 1, -1, chat.style, text7);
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
                                                                                            if (chat.getDisplayId() != null) {
                                                                                                this.dispatcher.sendMessage((short) chat.getImType(), chat.getDisplayId(), -1, message,
                                                                                                        null, (short) 1, chat.style);
                                                                                            }
                                                                                        } else {
                                                                                            this.dispatcher.sendMessage((short) chat.getImType(), chat.getScreenName(), -1, message,
                                                                                                    null, (short) 1, chat.style);
                                                                                        }
                                                                                    } else {
                                                                                        this.dispatcher.sendMessage((short) chat.getImType(), chat.getMobileNumber(), -1, message,
                                                                                                null, (short) 1, chat.style);
                                                                                    }
                                                                                } else {
                                                                                    this.dispatcher.sendMessage((short) chat.getImType(), chat.getEmailAddress(), -1, message,
                                                                                            null, (short) 1, chat.style);
                                                                                }
                                                                            } else {
                                                                                this.dispatcher.sendMessage((short) chat.getImType(), chat.getUserName(), -1, message,
                                                                                        null, (short) 1, chat.style);
                                                                            }
                                                                        } else {
                                                                            this.dispatcher.sendMessage((short) chat.getImType(), chat.getContactName(), chat.getContactId(),
                                                                                    message, null, (short) 1, chat.style);
                                                                        }
                                                                    } else {
                                                                        this.dispatcher.sendChatMessage((short) chat.getImType(), chat.chatId, message,
                                                                                chat.getChatType(), null, (short) 1, chat.style);
                                                                    }
                                                                }
                                                                // Screen 6 is set only after a non-empty message.
                                                                // Empty input returns with chatInput still current.
                                                                value18 = 6;
                                                                break;
                                                            }
                                                            return;
                                                        }
                                                    case 13:
                                                        if (hasText(inputBox)) {
                                                            showPopup(Strings.get(238));
                                                            this.dispatcher.sendRequest((short) 204, inputBox.getString());
                                                        }
                                                        break;
                                                    case 38:
                                                        if (hasText(inputBox)) {
                                                            clearPopups();
                                                            // The typed name is lowercased both for the new
                                                            // contact and for its field 57.
                                                            unnamed.ContactEntry contact = new unnamed.ContactEntry(inputBox.getString().toLowerCase(),
                                                                    1, 1, 0);
                                                            contact.setField(57, inputBox.getString().toLowerCase());
                                                            chatPanel.openChat(contact, 1, 1);
                                                            break;
                                                        }
                                                        return;
                                                    case 47:
                                                        chatPanel.getDialog(chatPanel.currentIndex).submitInput(inputBox.getString());
                                                        break;
                                                    case 54:
                                                        // updateStatusMessage receives the new text and the
                                                        // old status (activeSettings key 4), so the read
                                                        // must come before the put below overwrites it.
                                                        this.dispatcher.changeStatusMessage(inputBox.getString(), activeSettings.getString((short) 4));
                                                        clearPopups();
                                                        activeSettings.put(new unnamed.MenuItem((short) 4, inputBox.getString()));
                                                        saveSettings();
                                                        requestRedraw(Integer.MAX_VALUE);
                                                        break;
                                                    case 109:
                                                        if (inputBox.getString() != null
                                                                && inputBox.getString().trim().length() > 0) {
                                                            openChat(inputBox.getString(), (byte) 1);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Every case that breaks out of the switch returns
                                                // to the canvas. Cases that return early keep the
                                                // text box showing.
                                                display.setCurrent(this);
                                                requestRedraw(Integer.MAX_VALUE);
                                                return;
                                            }
                                            if (form == null) {
                                                unnamed.PageView context = chatPanel.getDialog(chatPanel.currentIndex);
                                                saveForm: switch (value18) {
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
                                                            // disconnects or consumes flag20, 127 moves
                                                            // to screen 14, 247 requests an update and 307 opens
                                                            // a fixed help page. Only a focused field with none
                                                            // of these labels runs the full scan and save below.
                                                            if (this.alertPopup.getLabel(this.alertPopup.getSelectedIndex()).compareTo(Strings.get(145)) != 0) {
                                                                if (this.alertPopup.getLabel(this.alertPopup.getSelectedIndex()).equals(Strings.get(86))) {
                                                                    value18 = 54;
                                                                    requestRedraw(Integer.MAX_VALUE);
                                                                    return;
                                                                }
                                                                if (!this.alertPopup.getLabel(this.alertPopup.getSelectedIndex()).equals(Strings.get(189))) {
                                                                    if (!this.alertPopup.getLabel(this.alertPopup.getSelectedIndex()).equals(Strings.get(306))) {
                                                                        if (!this.alertPopup.getLabel(this.alertPopup.getSelectedIndex())
                                                                                .equals(Strings.get(148))) {
                                                                            if (!this.alertPopup.getLabel(this.alertPopup.getSelectedIndex())
                                                                                    .equals(Strings.get(117))) {
                                                                                if (!this.alertPopup.getLabel(this.alertPopup.getSelectedIndex())
                                                                                        .equals(Strings.get(262))) {
                                                                                    if (!this.alertPopup.getLabel(this.alertPopup.getSelectedIndex())
                                                                                            .equals(Strings.get(298))) {
                                                                                        if (!this.alertPopup.getLabel(this.alertPopup.getSelectedIndex())
                                                                                                .equals(Strings.get(127))) {
                                                                                            if (!this.alertPopup.getLabel(this.alertPopup.getSelectedIndex())
                                                                                                    .equals(Strings.get(247))) {
                                                                                                if (!this.alertPopup.getLabel(this.alertPopup.getSelectedIndex())
                                                                                                        .equals(Strings.get(307))) {
                                                                                                boolean profileFlag = false;
                                                                                                String notes = null;
                                                                                                String extraField = null;
                                                                                                String mobileNumber = null;
                                                                                                String extraPhone = null;
                                                                                                int valid = 1;
                                                                                                boolean firstRoomOption = false;
                                                                                                String choiceValue = null;
                                                                                                String serverPort = null;
                                                                                                int index = 0;
                                                                                                String username = null;
                                                                                                String emailAddress = null;
                                                                                                String displayName = null;
                                                                                                String accountName = null;
                                                                                                boolean secondRoomOption = false;
                                                                                                String serverAddress = null;
                                                                                                String password = null;
                                                                                                int useSocket = 0;
                                                                                                String officePhone = null;
                                                                                                int selectedType = -1;
                                                                                                int useHttp = 0;
                                                                                                text2 = null;
                                                                                                text3 = null;
                                                                                                String homePhone = null;
                                                                                                // fieldValue falls back to extraPhone unless a field keeps it
                                                                                                while (index < this.alertPopup.size()) {
                                                                                                // Each field is classified first by getFieldType and
                                                                                                // then by its label string. The first required field
                                                                                                // found empty sets valid to 0, adds one line to
                                                                                                // errorMenu and breaks out of the loop. So only that
                                                                                                // field is reported, and the fields after it are
                                                                                                // never read.
                                                                                                String label = this.alertPopup.getLabel(index);
                                                                                                String fieldValue = this.alertPopup.getValue(index);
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
                                                                                                if (this.alertPopup.getFieldType(index) != 0
                                                                                                        && this.alertPopup.getFieldType(index) != 16
                                                                                                        && this.alertPopup.getFieldType(index) != 3) {
                                                                                                if (this.alertPopup.getFieldType(index) != 9) {
                                                                                                if (this.alertPopup.getFieldType(index) == 1) {
                                                                                                // Only the type-1 field labelled 227 is read; it is
                                                                                                // required and always lands in password. Other
                                                                                                // type-1 fields are skipped.
                                                                                                if (label.equals(Strings.get(227))) {
                                                                                                if (hasValue == 0) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(Strings.format(Strings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                if (value18 == 15) {
                                                                                                password = fieldValue.toString();
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                password = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (this.alertPopup.getFieldType(index) != 12) {
                                                                                                if (this.alertPopup.getFieldType(index) == 6) {
                                                                                                if (!this.alertPopup.getValue(index).equals("TC")) {
                                                                                                if (!this.alertPopup.getValue(index).equals(Strings.get(306))) {
                                                                                                if (!this.alertPopup.getValue(index).equals(Strings.get(148))) {
                                                                                                if (!this.alertPopup.getValue(index).equals(Strings.get(289))) {
                                                                                                if (!this.alertPopup.getValue(index).equals(Strings.get(23))) {
                                                                                                if (!this.alertPopup.getValue(index).equals(Strings.get(33))) {
                                                                                                if (!this.alertPopup.getValue(index).equals(Strings.get(252))) {
                                                                                                if (!this.alertPopup.getValue(index).equals(Strings.get(27))) {
                                                                                                if (!this.alertPopup.getValue(index).equals(Strings.get(184))) {
                                                                                                if (!this.alertPopup.getValue(index).equals(Strings.get(46))) {
                                                                                                // Type-6 fields not matched by value above are plain
                                                                                                // on/off settings keyed by their label. Label 206
                                                                                                // maps to setting 4, 344 to 5, 18 to 7, 141 to 3,
                                                                                                // 363 to 21, and any other label to 6. The single
                                                                                                // toggles for label 27 on type-24 menus use the same
                                                                                                // label-to-setting pairs, so both places have to
                                                                                                // change together.
                                                                                                int settingId;
                                                                                                if (!this.alertPopup.getLabel(index).equals(Strings.get(206))) {
                                                                                                if (!this.alertPopup.getLabel(index).equals(Strings.get(344))) {
                                                                                                if (!this.alertPopup.getLabel(index).equals(Strings.get(18))) {
                                                                                                if (!this.alertPopup.getLabel(index).equals(Strings.get(141))) {
                                                                                                if (this.alertPopup.getLabel(index).equals(Strings.get(363))) {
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
                                                                                                if (this.alertPopup.isChecked(index)) {
                                                                                                settingValue = 1;
                                                                                                } else {
                                                                                                settingValue = 0;
                                                                                                }
                                                                                                fieldValue = extraPhone;
                                                                                                putSetting(settingId, settingValue);
                                                                                                } else {
                                                                                                int settingValue;
                                                                                                if (!this.alertPopup.isChecked(index)) {
                                                                                                settingValue = 1;
                                                                                                } else {
                                                                                                settingValue = 2;
                                                                                                }
                                                                                                fieldValue = extraPhone;
                                                                                                putSetting(15, settingValue);
                                                                                                }
                                                                                                } else {
                                                                                                int settingValue;
                                                                                                if (!this.alertPopup.isChecked(index)) {
                                                                                                settingValue = 0;
                                                                                                } else {
                                                                                                settingValue = 1;
                                                                                                }
                                                                                                // The field valued 184 mirrors activeSettings key 7,
                                                                                                // the key the label-184 toggle flips. value28
                                                                                                // becomes 99 when the field is checked and 1 when it
                                                                                                // is not.
                                                                                                activeSettings.put(new unnamed.MenuItem((short) 7, settingValue));
                                                                                                saveSettings();
                                                                                                if (!this.alertPopup.isChecked(index)) {
                                                                                                value28 = 1;
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                value28 = 99;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                }
                                                                                                } else {
                                                                                                int settingValue;
                                                                                                if (this.alertPopup.isChecked(index)) {
                                                                                                settingValue = 1;
                                                                                                } else {
                                                                                                settingValue = 0;
                                                                                                }
                                                                                                fieldValue = extraPhone;
                                                                                                // The field valued 27 writes activeSettings key 5,
                                                                                                // the key the label-27 toggle uses on menus that are
                                                                                                // not type 24.
                                                                                                activeSettings.put(new unnamed.MenuItem((short) 5, settingValue));
                                                                                                saveSettings();
                                                                                                }
                                                                                                } else {
                                                                                                int settingValue;
                                                                                                if (!this.alertPopup.isChecked(index)) {
                                                                                                settingValue = 0;
                                                                                                } else {
                                                                                                settingValue = 1;
                                                                                                }
                                                                                                // The field valued 252 writes activeSettings key 8,
                                                                                                // the key the label-252 toggle flips.
                                                                                                activeSettings.put(new unnamed.MenuItem((short) 8, settingValue));
                                                                                                saveSettings();
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                firstRoomOption = this.alertPopup.isChecked(index);
                                                                                                }
                                                                                                } else {
                                                                                                secondRoomOption = this.alertPopup.isChecked(index);
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                profileFlag = this.alertPopup.isChecked(index);
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (!this.alertPopup.isChecked(index)) {
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                useSocket = 0;
                                                                                                fieldValue = extraPhone;
                                                                                                useHttp = 1;
                                                                                                }
                                                                                                } else if (this.alertPopup.isChecked(index)) {
                                                                                                useHttp = 0;
                                                                                                useSocket = 1;
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                // terms and conditions must be accepted
                                                                                                if (!this.alertPopup.isChecked(index)) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(Strings.get(352));
                                                                                                break;
                                                                                                }
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (value18 != 57 && value18 != 52 && value18 != 1) {
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                // Choice fields (type 12) are read only on screens
                                                                                                // 57, 52 and 1. On any other screen their selection
                                                                                                // has no effect on what is submitted.
                                                                                                unnamed.MenuItem choiceField = (unnamed.MenuItem) this.alertPopup.fields.elementAt(index);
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
                                                                                                if (value18 != 9) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(Strings.format(Strings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                mobileNumber = fieldValue;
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
                                                                                                text3 = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                if (hasValue == 0) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(Strings.format(Strings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                text2 = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (hasValue == 0) {
                                                                                                // Same rule for a text field labelled 199: it is
                                                                                                // required everywhere but screen 9.
                                                                                                if (value18 != 9) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(Strings.format(Strings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                mobileNumber = fieldValue;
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
                                                                                                if (value18 != 9) {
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
                                                                                                // 15 its value is also the username that switchAccount
                                                                                                // receives.
                                                                                                if (hasValue == 0) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(Strings.format(Strings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                accountName = this.alertPopup.getValue(index);
                                                                                                if (value18 == 15) {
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
                                                                                                switch (value18) {
                                                                                                case 1:
                                                                                                {
                                                                                                showPopup(Strings.get(238));
                                                                                                ChatSession eventDispatcher = this.dispatcher;
                                                                                                String type3Value;
                                                                                                // selectedType comes from the choice field captioned
                                                                                                // 188 and decides which updateProfile slot receives
                                                                                                // accountName. Types 3, 2, 4 and 6 fill the fourth
                                                                                                // to seventh arguments, type 7 keeps accountName in
                                                                                                // the eighth, and any other type sends all five as
                                                                                                // null. Example: selectedType 4 sends accountName
                                                                                                // only as the sixth argument, with null in the
                                                                                                // eighth.
                                                                                                if (selectedType == 3) {
                                                                                                type3Value = accountName;
                                                                                                } else {
                                                                                                type3Value = null;
                                                                                                }
                                                                                                String type2Value;
                                                                                                if (selectedType == 2) {
                                                                                                type2Value = accountName;
                                                                                                } else {
                                                                                                type2Value = null;
                                                                                                }
                                                                                                String type4Value;
                                                                                                if (selectedType == 4) {
                                                                                                type4Value = accountName;
                                                                                                } else {
                                                                                                type4Value = null;
                                                                                                }
                                                                                                String type6Value;
                                                                                                if (selectedType == 6) {
                                                                                                type6Value = accountName;
                                                                                                } else {
                                                                                                type6Value = null;
                                                                                                }
                                                                                                if (selectedType != 7) {
                                                                                                accountName = null;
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
                                                                                                eventDispatcher.updateProfile(null, null, null, type3Value, type2Value, type4Value, type6Value,
                                                                                                        accountName, choice, false, null);
                                                                                                break saveForm;
                                                                                                }
                                                                                                case 9:
                                                                                                showPopup(Strings.get(238));
                                                                                                this.dispatcher.updateContact(displayName, mobileNumber, username, homePhone, officePhone, emailAddress, extraPhone, notes,
                                                                                                        deckView2.id, deckView2.groupId);
                                                                                                break saveForm;
                                                                                                case 13:
                                                                                                // flag12 is raised only when no reconnect
                                                                                                // is already under way. The quick-connect paths for
                                                                                                // labels 148 and 306 use the same guard.
                                                                                                if (!flag22) {
                                                                                                flag12 = true;
                                                                                                }
                                                                                                // useSocket and useHttp come from the type-6 fields
                                                                                                // valued 306 and 148. Each checked field sets its
                                                                                                // own flag and clears the other, so when both are
                                                                                                // checked the later one in the dialog wins. With
                                                                                                // neither checked, value5 and the stored
                                                                                                // addresses keep their previous values.
                                                                                                if (useSocket == 0) {
                                                                                                if (useHttp != 0) {
                                                                                                value5 = 1;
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
                                                                                                value5 = 2;
                                                                                                ChatSession.proxyAddress = serverAddress;
                                                                                                ChatSession.proxyPort = serverPort;
                                                                                                }
                                                                                                showPopup(1, Strings.get(308));
                                                                                                this.dispatcher.sendCommand((short) 2);
                                                                                                break saveForm;
                                                                                                case 14:
                                                                                                showPopup(Strings.get(263));
                                                                                                this.dispatcher.submitCode(mobileNumber);
                                                                                                break saveForm;
                                                                                                case 15:
                                                                                                switchAccount(username, password);
                                                                                                break saveForm;
                                                                                                case 17:
                                                                                                showPopup(Strings.get(264));
                                                                                                if (this.alertPopup.getLabel(this.alertPopup.getSelectedIndex())
                                                                                                        .equals(Strings.get(47))) {
                                                                                                // The raw values of fields 1 and 4 are stored under
                                                                                                // record keys "27" and "28" before the numbers are
                                                                                                // submitted. Option 243 in the case-43 menu reads
                                                                                                // the same keys back: "27" when field 1 has focus,
                                                                                                // "28" otherwise.
                                                                                                replaceRecord("27", this.alertPopup.getRawValue(1));
                                                                                                replaceRecord("28", this.alertPopup.getRawValue(4));
                                                                                                ChatSession eventDispatcher = this.dispatcher;
                                                                                                // text2 and text3 were set to null at
                                                                                                // the start of the scan above. The scan refilled
                                                                                                // them from the fields labelled 200 and 201, which
                                                                                                // hold what the case-41 picker or a value21 6
                                                                                                // text box stored there.
                                                                                                String secondNumber = text3;
                                                                                                String firstNumber = text2;
                                                                                                int option;
                                                                                                // Without flag13 the option is fixed
                                                                                                // at 1. Otherwise it is setting 15, which the scan
                                                                                                // stores as 1 for an unchecked field valued 46 and
                                                                                                // as 2 for a checked one.
                                                                                                if (!flag13) {
                                                                                                option = 1;
                                                                                                } else {
                                                                                                option = settingValue(15);
                                                                                                }
                                                                                                eventDispatcher.submitDetails(secondNumber, firstNumber, 1, option);
                                                                                                break saveForm;
                                                                                                }
                                                                                                if (this.alertPopup.getLabel(this.alertPopup.getSelectedIndex())
                                                                                                        .equals(Strings.get(78))) {
                                                                                                this.dispatcher.submitDetails(text3, text2, 1, 0);
                                                                                                }
                                                                                                break saveForm;
                                                                                                case 23:
                                                                                                showPopup(Strings.get(238));
                                                                                                this.dispatcher.updateAccount(mobileNumber, displayName);
                                                                                                break saveForm;
                                                                                                case 30:
                                                                                                showPopup(Strings.get(238));
                                                                                                this.dispatcher.register(accountName, password, mobileNumber,
                                                                                                        unnamed.AlertBox.sharedSettings.getString((short) 2), extraField);
                                                                                                break saveForm;
                                                                                                case 40:
                                                                                                showPopup(Strings.get(238));
                                                                                                this.dispatcher.sendRequest((short) 205, mobileNumber);
                                                                                                break saveForm;
                                                                                                case 52:
                                                                                                {
                                                                                                showPopup(Strings.get(238));
                                                                                                ChatSession eventDispatcher = this.dispatcher;
                                                                                                int choice;
                                                                                                if (choiceValue != null && !choiceValue.equals(Strings.get(218))) {
                                                                                                choice = Integer.parseInt(choiceValue);
                                                                                                } else {
                                                                                                choice = -1;
                                                                                                }
                                                                                                eventDispatcher.updateProfile(displayName, mobileNumber, null, null, null, null, null,
                                                                                                        null, choice, false, null);
                                                                                                break saveForm;
                                                                                                }
                                                                                                case 53:
                                                                                                {
                                                                                                showPopup(Strings.get(238));
                                                                                                int isType4;
                                                                                                if (!this.alertPopup.getLabel(this.alertPopup.getSelectedIndex())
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
                                                                                                this.dispatcher.updatePrivacy(text12, (byte) isType4, (byte) firstOption,
                                                                                                        (byte) secondOption);
                                                                                                break saveForm;
                                                                                                }
                                                                                                case 57:
                                                                                                {
                                                                                                showPopup(Strings.get(238));
                                                                                                ChatSession eventDispatcher = this.dispatcher;
                                                                                                int choice;
                                                                                                if (choiceValue != null && !choiceValue.equals(Strings.get(218))) {
                                                                                                choice = Integer.parseInt(choiceValue);
                                                                                                } else {
                                                                                                choice = -1;
                                                                                                }
                                                                                                eventDispatcher.updateProfile(null, null, accountName, null, null, null, null,
                                                                                                        null, choice, profileFlag, null);
                                                                                                break saveForm;
                                                                                                }
                                                                                                default:
                                                                                                break saveForm;
                                                                                                }
                                                                                                }
                                                                                                // Only a failed validation reaches this line. Every
                                                                                                // case of the switch above leaves with break
                                                                                                // saveForm, which jumps past it, so list18 only
                                                                                                // ever receives a menu that holds at least one
                                                                                                // missing-field line.
                                                                                                list18.addElement(errorMenu);
                                                                                                break;
                                                                                                }
                                                                                                openUrl("http://www.chatservice.example/sites/index.php?c=help&v=wap&a=tc");
                                                                                                break;
                                                                                            }
                                                                                            showPopup(1, Strings.get(264));
                                                                                            this.dispatcher.checkForUpdate();
                                                                                            requestRedraw(Integer.MAX_VALUE);
                                                                                            break;
                                                                                        }
                                                                                        value18 = 14;
                                                                                        break;
                                                                                    }
                                                                                    // flag20 is a one-shot flag. When it is set,
                                                                                    // this press only clears it and skips disconnect(2).
                                                                                    // A later press disconnects unless something has set
                                                                                    // the flag again.
                                                                                    if (flag20) {
                                                                                        flag20 = false;
                                                                                    } else {
                                                                                        handleCommandLevel(2);
                                                                                    }
                                                                                    chatPanel.show(chatPanel.currentIndex);
                                                                                    break;
                                                                                }
                                                                                value18 = 40;
                                                                                break;
                                                                            }
                                                                            showTextInput(Strings.get(117), "", 320, TextField.NUMERIC, 13);
                                                                            return;
                                                                        }
                                                                        // The gateway is reset to the fixed default and
                                                                        // sessionId is cleared before packet 2 is sent, so
                                                                        // no address has to be typed for this path.
                                                                        if (!flag22) {
                                                                            flag12 = true;
                                                                        }
                                                                        value5 = 1;
                                                                        ChatSession.gatewayUrl = "http://gateway.chatservice.example/";
                                                                        this.dispatcher.sessionId = null;
                                                                        showPopup(1, new StringBuffer().append(Strings.get(308))
                                                                                .append(Strings.get(148)).toString());
                                                                        this.dispatcher.sendCommand((short) 2);
                                                                        requestRedraw(Integer.MAX_VALUE);
                                                                        return;
                                                                    }
                                                                    // The socket path keeps socketHost and socketPort as
                                                                    // they were. Only value5 and sessionId
                                                                    // change before packet 2 is sent.
                                                                    if (!flag22) {
                                                                        flag12 = true;
                                                                    }
                                                                    value5 = 2;
                                                                    this.dispatcher.sessionId = null;
                                                                    showPopup(1, new StringBuffer().append(Strings.get(308))
                                                                            .append(Strings.get(306)).toString());
                                                                    this.dispatcher.sendCommand((short) 2);
                                                                    requestRedraw(Integer.MAX_VALUE);
                                                                    return;
                                                                }
                                                                // socketPort is preset before screen 13 opens, so
                                                                // the port field there starts from this value.
                                                                ChatSession.proxyPort = "25";
                                                                value18 = 13;
                                                                requestRedraw(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (value18 != 17) {
                                                                if (value18 == 30) {
                                                                    showPopup(Strings.get(264));
                                                                    this.dispatcher.requestInfo(5);
                                                                }
                                                                break;
                                                            }
                                                            showPopup(Strings.get(264));
                                                            this.dispatcher.requestInfo(4);
                                                            break;
                                                        }
                                                    case 43:
                                                        if (!this.alertPopup.getLabel(this.alertPopup.getSelectedIndex()).equals(Strings.get(183))) {
                                                            if (!this.alertPopup.getLabel(this.alertPopup.getSelectedIndex()).equals(Strings.get(248))) {
                                                                if (this.alertPopup.getLabel(this.alertPopup.getSelectedIndex()).equals(Strings.get(56))) {
                                                                    showPopup(Strings.get(264));
                                                                    this.dispatcher.fetchLanguageList("http://www.chatservice.example/sites/resources/language/l");
                                                                }
                                                            } else {
                                                                showPopup(1, Strings.get(264));
                                                                this.dispatcher.checkForUpdate();
                                                            }
                                                        } else {
                                                            value18 = 15;
                                                        }
                                                        requestRedraw(Integer.MAX_VALUE);
                                                        return;
                                                    case 45:
                                                    case 47:
                                                        // On screen 47, while gauge.state is 0, the
                                                        // press only browses. The photo is sent by a later
                                                        // press, once state has changed.
                                                        if (value18 == 47 && gauge.state == 0) {
                                                            gauge.capture();
                                                            requestRedraw(Integer.MAX_VALUE);
                                                            return;
                                                        }
                                                        // value21 decides where the picked photo goes.
                                                        // -1 sends it into the current chat, 26 uploads it
                                                        // to a page target, and 55 uploads it with flag 1
                                                        // and returns to screen 10. Any other value leaves
                                                        // without acting. The image always comes from
                                                        // pageCounter on screen 45 and from gauge
                                                        // on screen 47.
                                                        if (value21 == -1) {
                                                            synchronized (chatPanel) {
                                                                unnamed.MenuItem chat = chatPanel.getChat(chatPanel.currentIndex);
                                                                chat.markRead();
                                                                chat.addMessage(0, activeSettings.getString((short) 1), Strings.get(282), null, (short) 1,
                                                                        -1, -1, null);
                                                                // A private chat with a contact id, and one with
                                                                // neither contact id nor chatId, both go through
                                                                // sendMessage with caption 282. A chat that has a
                                                                // chatId goes through sendGroupMessage with null
                                                                // text.
                                                                if (chat.getContactId() == -1) {
                                                                    if (chat.chatId == null) {
                                                                        if (chat.getContactId() == -1 && chat.chatId == null) {
                                                                            ChatSession eventDispatcher = this.dispatcher;
                                                                            short imType = (short) chat.getImType();
                                                                            String peerName = chat.getContactName();
                                                                            int contactId = chat.getContactId();
                                                                            String caption = Strings.get(282);
                                                                            byte[] imageData;
                                                                            if (value18 != 45) {
                                                                                imageData = gauge.data;
                                                                            } else {
                                                                                imageData = pageCounter.data;
                                                                            }
                                                                            eventDispatcher.sendMessage(imType, peerName, contactId, caption, imageData, (short) 2, -1);
                                                                        }
                                                                    } else {
                                                                        ChatSession eventDispatcher = this.dispatcher;
                                                                        short imType = (short) chat.getImType();
                                                                        String chatId = chat.chatId;
                                                                        int chatKind = chat.getChatType();
                                                                        byte[] imageData;
                                                                        if (value18 != 45) {
                                                                            imageData = gauge.data;
                                                                        } else {
                                                                            imageData = pageCounter.data;
                                                                        }
                                                                        eventDispatcher.sendChatMessage(imType, chatId, null, chatKind, imageData, (short) 2,
                                                                                -1);
                                                                    }
                                                                } else {
                                                                    ChatSession eventDispatcher = this.dispatcher;
                                                                    short imType = (short) chat.getImType();
                                                                    String peerName = chat.getContactName();
                                                                    int contactId = chat.getContactId();
                                                                    String caption = Strings.get(282);
                                                                    byte[] imageData;
                                                                    if (value18 != 45) {
                                                                        imageData = gauge.data;
                                                                    } else {
                                                                        imageData = pageCounter.data;
                                                                    }
                                                                    eventDispatcher.sendMessage(imType, peerName, contactId, caption, imageData, (short) 2, -1);
                                                                }
                                                            }
                                                            value18 = 6;
                                                            break;
                                                        }
                                                        if (value21 == 26) {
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
                                                            showPopup(Strings.get(238));
                                                            ChatSession eventDispatcher = this.dispatcher;
                                                            byte[] imageData;
                                                            if (value18 != 45) {
                                                                imageData = gauge.data;
                                                            } else {
                                                                imageData = pageCounter.data;
                                                            }
                                                            eventDispatcher.uploadPhoto((short) 1, imageData, photoTarget, (byte) 0);
                                                            value18 = 48;
                                                            value21 = -1;
                                                            return;
                                                        }
                                                        if (value21 == 55) {
                                                            showPopup(Strings.get(238));
                                                            ChatSession eventDispatcher = this.dispatcher;
                                                            byte[] imageData;
                                                            if (value18 == 45) {
                                                                imageData = pageCounter.data;
                                                            } else {
                                                                imageData = gauge.data;
                                                            }
                                                            eventDispatcher.uploadPhoto((short) 1, imageData, (short) -1, (byte) 1);
                                                            value18 = 10;
                                                            value21 = -1;
                                                            return;
                                                        }
                                                        return;
                                                    case 48:
                                                        // strings is static and outlives this call. The
                                                        // command12 and command13 branches read
                                                        // strings[1] later, when value18 is 48
                                                        // and value21 is 32, which is the state set
                                                        // below for result code "4".
                                                        strings = context.getAction();
                                                        clearPopups();
                                                        handleResult: {
                                                            if (strings != null) {
                                                                // Result code "2" completes a photo pick. With
                                                                // value21 55 the returned link becomes the
                                                                // display picture. Otherwise it is sent as type 5
                                                                // into the chat recorded in value22 and
                                                                // text15 when the pick began.
                                                                if (strings[0].equals("2")) {
                                                                    if (value21 != 55) {
                                                                        synchronized (chatPanel) {
                                                                            // The chat is found again by the saved type and id
                                                                            // because the current page may differ from the one
                                                                            // that started the pick. If that chat no longer
                                                                            // exists, the method returns without closing this
                                                                            // page or refreshing.
                                                                            int pageIndex = chatPanel.find(value22, text15);
                                                                            if (pageIndex == -1) {
                                                                                return;
                                                                            }
                                                                            unnamed.MenuItem chat = chatPanel.getChat(pageIndex);
                                                                            chat.addMessage(0, activeSettings.getString((short) 1), Strings.get(282), null,
                                                                                    (short) 1, -1, -1, null);
                                                                            if (chat.getContactId() == -1) {
                                                                                if (chat.chatId == null) {
                                                                                    if (chat.getContactId() == -1 && chat.chatId == null) {
                                                                                        this.dispatcher.sendMessage((short) chat.getImType(), chat.getContactName(), chat.getContactId(),
                                                                                                strings[1], null, (short) 5, chat.style);
                                                                                    }
                                                                                } else {
                                                                                    this.dispatcher.sendChatMessage((short) chat.getImType(), chat.chatId, strings[1],
                                                                                            chat.getChatType(), null, (short) 5, chat.style);
                                                                                }
                                                                            } else {
                                                                                this.dispatcher.sendMessage((short) chat.getImType(), chat.getContactName(), chat.getContactId(),
                                                                                        strings[1], null, (short) 5, chat.style);
                                                                            }
                                                                        }
                                                                        chatPanel.close(chatPanel.register(context));
                                                                        break handleResult;
                                                                    }
                                                                    chatPanel.close(chatPanel.register(context));
                                                                    chatPanel.show(chatPanel.indexOf(1));
                                                                    // setDisplayPicture receives the new link and the
                                                                    // previous value of activeSettings key 3, so the
                                                                    // read must happen before the put below replaces it.
                                                                    // image1 is cleared together with the stored
                                                                    // value.
                                                                    this.dispatcher.setDisplayPicture(strings[1], activeSettings.getString((short) 3));
                                                                    image1 = null;
                                                                    activeSettings.put(new unnamed.MenuItem((short) 3, strings[1]));
                                                                    saveSettings();
                                                                    value21 = -1;
                                                                    requestRedraw(Integer.MAX_VALUE);
                                                                    return;
                                                                }
                                                                // Codes "0" and "1" navigate. A value beginning with
                                                                // the prefix tested below opens a prompt; anything
                                                                // else is fetched with strings[2] as the second
                                                                // argument. Code "4" sets value21 32 and shows
                                                                // the dialog whose done and new commands act on
                                                                // strings[1]. Any other code opens options menu
                                                                // 26.
                                                                if (!strings[0].equals("0") && !strings[0].equals("1")) {
                                                                    if (strings[0].equals("4")) {
                                                                        value21 = 32;
                                                                        queueMenu(Strings.get(122), 32, Strings.get(81), value18, 5, -1);
                                                                    } else {
                                                                        list17.addElement(createDialogMenu(26));
                                                                    }
                                                                } else if (strings[1].startsWith("mig33:")) {
                                                                    strings[1] = strings[1]
                                                                            .substring(strings[1].indexOf("mig33:"),
                                                                            strings[1].length());
                                                                    handleMig33Link(strings[1], context);
                                                                } else {
                                                                    fetchPage(strings[1], strings[2], true, true, context);
                                                                }
                                                            }
                                                        }
                                                        requestRedraw(Integer.MAX_VALUE);
                                                        return;
                                                    case 49:
                                                        value18 = 54;
                                                        requestRedraw(Integer.MAX_VALUE);
                                                        return;
                                                    default:
                                                        return;
                                                }
                                                requestRedraw(Integer.MAX_VALUE);
                                                return;
                                            }
                                            // A form with choice -1 is a confirmation dialog, and
                                            // what confirming does depends on value21.
                                            if (form.selection == -1) {
                                                switch (value21) {
                                                    case 12:
                                                        popForm();
                                                        value18 = 15;
                                                        break;
                                                    case 14:
                                                        // text4 and flag14 are reset and
                                                        // value21 set to 0 before disconnect(3). The
                                                        // page of type 2 is then deactivated.
                                                        text4 = null;
                                                        flag14 = false;
                                                        popForm();
                                                        value21 = 0;
                                                        handleCommandLevel(3);
                                                        chatPanel.setActive(chatPanel.indexOf(2), false);
                                                        break;
                                                    case 15:
                                                        if (hasText(inputBox)) {
                                                            releaseLoader();
                                                            showPopup(Strings.get(260));
                                                            this.dispatcher.sendRequest((short) 205, inputBox.getString());
                                                            return;
                                                        }
                                                        return;
                                                    case 18:
                                                        // flag20 is consumed here the same way as in
                                                        // the form handling: the first confirmation only
                                                        // clears it and moves to screen 10.
                                                        if (flag20) {
                                                            flag20 = false;
                                                            value18 = 10;
                                                        } else {
                                                            handleCommandLevel(1);
                                                        }
                                                        popForm();
                                                        break;
                                                    case 20:
                                                        handleCommandLevel(1);
                                                        break;
                                                    case 21:
                                                        {
                                                            popForm();
                                                            showPopup(Strings.get(238));
                                                            clearPopups();
                                                            int pageIndex = chatPanel.indexOf(deckView2.username);
                                                            if (pageIndex > 0) {
                                                                chatPanel.close(pageIndex);
                                                            }
                                                            this.dispatcher.sendContactRequest((short) 406, deckView2.id);
                                                            return;
                                                        }
                                                    case 22:
                                                        showPopup(Strings.get(238));
                                                        this.dispatcher.sendContactRequest((short) 409, deckView.groupId);
                                                        return;
                                                    case 23:
                                                        popForm();
                                                        clearPopups();
                                                        value18 = 41;
                                                        break;
                                                    case 28:
                                                        popForm();
                                                        dial(draftText);
                                                        break;
                                                    case 29:
                                                        popForm();
                                                        showPopup(Strings.get(261));
                                                        this.dispatcher.submitDetails(draftText, pendingTitle, 0, 1);
                                                        break;
                                                    case 30:
                                                        value30 = 3;
                                                        // optionStore is created on first use with id 906.
                                                        if (optionStore == null) {
                                                            optionStore = new unnamed.SettingsStore((short) 906);
                                                        }
                                                        // host selects which two optionStore keys are set
                                                        // empty before the credentials are submitted: 85
                                                        // uses 15/16, 86 uses 18/19, 88 uses 21/22, 87 uses
                                                        // 24/25 and 89 uses 27/28.
                                                        if (value29 != 85) {
                                                            if (value29 != 86) {
                                                                if (value29 != 88) {
                                                                    if (value29 != 87) {
                                                                        if (value29 == 89) {
                                                                            showPopup(Strings.get(365));
                                                                            optionStore.put(new unnamed.MenuItem((short) 27, ""));
                                                                            optionStore.put(new unnamed.MenuItem((short) 28, ""));
                                                                        }
                                                                    } else {
                                                                        showPopup(Strings.get(254));
                                                                        optionStore.put(new unnamed.MenuItem((short) 24, ""));
                                                                        optionStore.put(new unnamed.MenuItem((short) 25, ""));
                                                                    }
                                                                } else {
                                                                    showPopup(Strings.get(253));
                                                                    optionStore.put(new unnamed.MenuItem((short) 21, ""));
                                                                    optionStore.put(new unnamed.MenuItem((short) 22, ""));
                                                                }
                                                            } else {
                                                                showPopup(Strings.get(258));
                                                                optionStore.put(new unnamed.MenuItem((short) 18, ""));
                                                                optionStore.put(new unnamed.MenuItem((short) 19, ""));
                                                            }
                                                        } else {
                                                            showPopup(Strings.get(257));
                                                            optionStore.put(new unnamed.MenuItem((short) 15, ""));
                                                            optionStore.put(new unnamed.MenuItem((short) 16, ""));
                                                        }
                                                        this.dispatcher.submitImSettings((byte) 1);
                                                        break;
                                                    case 43:
                                                        popForm();
                                                        if (list20.size() > 0) {
                                                            list20.removeElementAt(0);
                                                        }
                                                        break;
                                                    case 61:
                                                        // flag19 is set before notify, so it is
                                                        // already in place when the waiting thread resumes.
                                                        flag19 = true;
                                                        clearPopups();
                                                        popForm();
                                                        showPopup(Strings.get(238));
                                                        synchronized (this) {
                                                            try {
                                                                ((Object) this).notify();
                                                            } catch (Exception ex) {}
                                                            break;
                                                        }
                                                    default:
                                                        popForm();
                                                        break;
                                                }
                                                requestRedraw(Integer.MAX_VALUE);
                                                return;
                                            }
                                            // 107 is the choice label 32 passes when it opens its
                                            // dialog. Confirming it requests the current chat's
                                            // user as a contact.
                                            switch (form.selection) {
                                                case 107:
                                                    this.dispatcher.requestContact(chatPanel.getChat(chatPanel.currentIndex).getUserName(), true);
                                                    popForm();
                                                    clearPopups();
                                                    requestRedraw(Integer.MAX_VALUE);
                                                    return;
                                                default:
                                                    break;
                                            }
                                        }
                                    } else {
                                        // An open context menu is only closed. Otherwise the link
                                        // is fetched with the fourth fetchPage argument false,
                                        // where the other fetches in this method pass true.
                                        unnamed.PageView context = chatPanel.getDialog(chatPanel.currentIndex);
                                        if (context.selecting) {
                                            context.selecting = false;
                                            requestRedraw(Integer.MAX_VALUE);
                                            return;
                                        }
                                        String link = context.getLink();
                                        if (link != null) {
                                            fetchPage(link, null, true, false, context);
                                            return;
                                        }
                                    }
                                    return;
                                }
                                // In private chats the peer name is appended to the trimmed draft.
                                // In rooms and groups the participant list is requested under
                                // value21 44, and the name is inserted once one is picked from
                                // that list.
                                value18 = 6;
                                unnamed.MenuItem chat = chatPanel.getChat(chatPanel.currentIndex);
                                if (chat.getChatType() != 3 && chat.getChatType() != 2) {
                                    draftText = chatInput.getString().trim();
                                    chatInput.setString(new StringBuffer().append(draftText).append(" ").append(chat.getContactName()).toString());
                                    value21 = 7;
                                    display.setCurrent(chatInput);
                                    return;
                                }
                                value21 = 44;
                                showPopup(Strings.get(176));
                                if (chat.getChatType() == 3) {
                                    this.dispatcher.sendRequest((short) 707, chat.chatId);
                                    return;
                                }
                                this.dispatcher.requestGroupMembers(chat.chatId, (byte) chat.getImType());
                                return;
                            }
                            // Screen 59 is where the chat style is picked; command6 there
                            // applies it and back returns to chatInput.
                            value18 = 59;
                            display.setCurrent(this);
                            requestRedraw(Integer.MAX_VALUE);
                            return;
                        }
                        value18 = 7;
                        display.setCurrent(this);
                        requestRedraw(Integer.MAX_VALUE);
                        return;
                    }
                    // With a form open and value21 51, dismissing acknowledges the head notice
                    // with 0 and removes it.
                    if (peekForm() != null && value21 == 51) {
                        this.dispatcher.respondToInvite((byte) 0, ((unnamed.MenuItem) list20.elementAt(0)).id);
                        list20.removeElementAt(0);
                    }
                    popForm();
                    clearPopups();
                    requestRedraw(Integer.MAX_VALUE);
                    return;
                }
                // Accept under value21 51 opens the notice's link when it has one and
                // acknowledges with 1. Under 67 it switches language, and under 108 it opens the
                // help page.
                if (value21 != 51) {
                    if (value21 == 67) {
                        unnamed.MenuItem menu = peekMenu();
                        // "en-US" needs no download. The built-in strings are loaded, the code is
                        // stored under activeSettings key 6, and the strings are reloaded before
                        // alertPopup and errorDialog are dropped. Any other code is downloaded
                        // from the item's URL.
                        if (menu.getTag(menu.cursor).equals("en-US")) {
                            languagePack = reloadSettings(true);
                            activeSettings.put(new unnamed.MenuItem((short) 6, menu.getTag(menu.cursor)));
                            saveSettings();
                            reloadStrings();
                            clearPopups();
                            popForm();
                            this.alertPopup = null;
                            errorDialog = null;
                            this.dispatcher.setLanguage("en-US");
                            requestRedraw(Integer.MAX_VALUE);
                        } else {
                            String languageUrl = menu.getUrl(menu.cursor);
                            showPopup(Strings.get(264));
                            this.dispatcher.downloadLanguage(languageUrl);
                        }
                    } else if (value21 == 108) {
                        openUrl("http://www.chatservice.example/sites/index.php?c=help&v=wap&a=apn");
                        popForm();
                        clearPopups();
                    }
                } else {
                    if (((unnamed.MenuItem) list20.elementAt(0)).target != null) {
                        fetchPage(((unnamed.MenuItem) list20.elementAt(0)).target, null, true, true, null);
                    }
                    this.dispatcher.respondToInvite((byte) 1, ((unnamed.MenuItem) list20.elementAt(0)).id);
                    list20.removeElementAt(0);
                }
                requestRedraw(Integer.MAX_VALUE);
                return;
            }
            // Close pops the form and drops the head of list20 when there is one.
            popForm();
            if (list20.size() > 0) {
                list20.removeElementAt(0);
            }
            requestRedraw(Integer.MAX_VALUE);
            return;
        }
    }

    /**
     * Canvas that turns key presses into actions. The open overlay decides who gets a key first: the
     * contacts dialog, then a form, then a menu. Only when none is open does value18 choose the
     * handler. Most state is static so other classes can read it. staticSuperCleaningRoutine resets it
     * when the class unloads.
     */

    // Initial values of the static fields, applied when MultiME loads the class.
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("com.quavovia.Roshan.m");
        backgroundMode = true;
        buttonId = 12;
        margin = 25;
        displayMode = 1;
        draftText = "";
        pendingTitle = "";
    }

    /**
     * Handles one key press. While contacts is non-null it swallows UP, DOWN, LEFT, RIGHT and
     * FIRE. Digit and pound keys are still checked below. Inside each screen case, a handler that
     * returns false means nothing moved (for example, already at the edge), so no repaint is
     * requested.
     */
    public void __keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        MenuItem menu = peekMenu();
        MenuItem form = peekForm();
        // This is read before the switch for every key, not only on screen 48. So chatPanel and its
        // currentIndex must be valid whenever a key arrives.
        PageView command = chatPanel.getDialog(chatPanel.currentIndex);
        switch (gameAction) {
            case UP:
                if (gallery == null) {
                    if (form == null) {
                        if (menu == null) {
                            switch (value18) {
                                case 6:
                                    // At the top of the page scrollUp returns false, and the key
                                    // falls out with no repaint.
                                    if (chatPanel.getChat(chatPanel.currentIndex).lineUp()) {
                                        requestRedraw(2);
                                        return;
                                    }
                                    break;
                                case 7:
                                    if (mainMenu.moveUp()) {
                                        requestRedraw(2);
                                        return;
                                    }
                                    break;
                                case 10:
                                    // These screens always repaint, whether or not the selection
                                    // moved.
                                    boardController.moveUp();
                                    requestRedraw(2);
                                    return;
                                case 18:
                                case 36:
                                case 49:
                                    errorDialog.moveUp();
                                    requestRedraw(Integer.MAX_VALUE);
                                    return;
                                case 47:
                                    gauge.moveUp();
                                    requestRedraw(Integer.MAX_VALUE);
                                    return;
                                case 48:
                                    command.scrollUp();
                                    requestRedraw(2);
                                    return;
                                case 50:
                                    if (chatModel.moveUp()) {
                                        requestRedraw(2);
                                        return;
                                    }
                                    break;
                                case 55:
                                    if (currentMenu.selectPrevious()) {
                                        requestRedraw(2);
                                        return;
                                    }
                                    break;
                                case 59:
                                    if (selectedItem.moveUp()) {
                                        requestRedraw(2);
                                        return;
                                    }
                                    break;
                                default:
                                    // Any screen not listed here scrolls alertPopup.
                                    alertPopup.selectPrevious();
                                    requestRedraw(Integer.MAX_VALUE);
                                    return;
                            }
                            break;
                        }
                        // An open menu takes UP ahead of every screen. Only a form or the contacts
                        // dialog is checked before it.
                        menu.focusPrevious();
                        requestRedraw(4);
                        return;
                    }
                    if (form.scrollUp()) {
                        requestRedraw(8);
                        return;
                    }
                }
                break;
            case LEFT:
                // LEFT and RIGHT are ignored while the contacts dialog is open or any dialog is
                // queued.
                if (gallery == null && list18.isEmpty()) {
                    if (list17.isEmpty()) {
                        // With a single page the arrow keys do nothing here. That includes screens
                        // 7, 47 and 59, whose own left and right moves are inside this check.
                        if (chatPanel.tabs.size() != 1) {
                            switch (value18) {
                                case 6:
                                case 10:
                                case 48:
                                case 50:
                                case 55:
                                    // Page navigation uses 1 for LEFT and 2 for RIGHT.
                                    chatPanel.moveTab(1);
                                    return;
                                case 7:
                                    if (mainMenu.moveLeft()) {
                                        requestRedraw(2);
                                        return;
                                    }
                                    break;
                                case 47:
                                    if (gauge.moveLeft()) {
                                        requestRedraw(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                case 59:
                                    if (selectedItem.moveLeft()) {
                                        requestRedraw(2);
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
                    if (list17.size() > 1) {
                        popMenu();
                        requestRedraw(Integer.MAX_VALUE);
                        return;
                    }
                }
                break;
            case RIGHT:
                if (gallery == null && list18.isEmpty()) {
                    if (list17.isEmpty()) {
                        if (chatPanel.tabs.size() != 1) {
                            switch (value18) {
                                case 6:
                                case 10:
                                case 48:
                                case 50:
                                case 55:
                                    chatPanel.moveTab(2);
                                    return;
                                case 7:
                                    if (mainMenu.moveRight()) {
                                        requestRedraw(2);
                                        return;
                                    }
                                    break;
                                case 17:
                                    // On screen 17, RIGHT opens the chat menu only when the
                                    // selected item has type 3.
                                    if (alertPopup.getFieldType(alertPopup.getSelectedIndex()) == 3) {
                                        list17.addElement(buildChatMenu());
                                        requestRedraw(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                case 47:
                                    if (gauge.moveRight()) {
                                        requestRedraw(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                case 59:
                                    if (selectedItem.moveRight()) {
                                        requestRedraw(2);
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    // With menus stacked, RIGHT on a submenu acts like the command5 command.
                    if (menu != null && menu.closesOnRight()) {
                        commandAction(command5, this);
                        return;
                    }
                }
                break;
            case DOWN:
                if (gallery == null) {
                    if (form == null) {
                        if (menu == null) {
                            switch (value18) {
                                case 6:
                                    if (chatPanel.getChat(chatPanel.currentIndex).lineDown()) {
                                        requestRedraw(2);
                                        return;
                                    }
                                    break;
                                case 7:
                                    if (mainMenu.moveDown()) {
                                        requestRedraw(2);
                                        return;
                                    }
                                    break;
                                case 10:
                                    // No repaint is requested here, unlike UP on this screen. The
                                    // repeated key passes true instead of false.
                                    boardController.moveDown(false);
                                    return;
                                case 18:
                                case 36:
                                case 49:
                                    errorDialog.moveDown();
                                    requestRedraw(Integer.MAX_VALUE);
                                    return;
                                case 47:
                                    gauge.moveDown();
                                    requestRedraw(Integer.MAX_VALUE);
                                    return;
                                case 48:
                                    command.scrollDown();
                                    requestRedraw(2);
                                    return;
                                case 50:
                                    if (chatModel.moveDown()) {
                                        requestRedraw(2);
                                        return;
                                    }
                                    break;
                                case 55:
                                    if (currentMenu.selectNext(false)) {
                                        requestRedraw(2);
                                        return;
                                    }
                                    break;
                                case 59:
                                    if (selectedItem.moveDown()) {
                                        requestRedraw(2);
                                        return;
                                    }
                                    break;
                                default:
                                    alertPopup.selectNext();
                                    requestRedraw(Integer.MAX_VALUE);
                                    return;
                            }
                            break;
                        }
                        // An open menu takes DOWN ahead of every screen, the same as for UP.
                        menu.focusNext();
                        requestRedraw(4);
                        return;
                    }
                    if (form.scrollDown()) {
                        requestRedraw(8);
                        return;
                    }
                }
                break;
            case FIRE:
                if (gallery == null) {
                    // While a dialog or menu is queued, FIRE only runs command2. It does
                    // nothing when that command is null.
                    if (list18.isEmpty()) {
                        if (list17.isEmpty()) {
                            if (value18 != 10) {
                                if (value18 != 48) {
                                    if (value18 == 6) {
                                        switch (chatPanel.getType(chatPanel.currentIndex)) {
                                            case 4:
                                            case 5:
                                                // Page types 4 and 5 need a connection. Offline,
                                                // FIRE runs add and then back, the same as for every
                                                // other page type.
                                                if (ChatSession.enabled) {
                                                    if (!chatPanel.getChat(chatPanel.currentIndex).pending) {
                                                        // An unconfirmed type 4 page goes back, and an
                                                        // unconfirmed type 5 page confirms. A confirmed page
                                                        // of either type selects.
                                                        if (chatPanel.getType(chatPanel.currentIndex) == 4) {
                                                            commandAction(command3, this);
                                                            return;
                                                        }
                                                        commandAction(command23, this);
                                                        return;
                                                    }
                                                    commandAction(command22, this);
                                                    // This is break rather than return, but nothing runs
                                                    // after the switch, so the effect is the same.
                                                    break;
                                                }
                                                commandAction(command4, this);
                                                commandAction(command5, this);
                                                return;
                                            default:
                                                if (!ChatSession.enabled) {
                                                    commandAction(command4, this);
                                                    commandAction(command5, this);
                                                    return;
                                                }
                                                commandAction(command22, this);
                                                return;
                                        }
                                        break;
                                    }
                                    if (value18 != 55) {
                                        if (value18 == 50) {
                                            // A negative selectedIndex means no chat line is
                                            // chosen, and FIRE then does nothing.
                                            if (chatModel.selected >= 0) {
                                                commandAction(command2, this);
                                                commandAction(command5, this);
                                                return;
                                            }
                                            break;
                                        }
                                        // If the chat input box is not the current displayable,
                                        // FIRE runs command2. If it is, FIRE edits only when
                                        // value21 is 7.
                                        if (display.getCurrent() != chatInput) {
                                            if (command2 != null) {
                                                commandAction(command2, this);
                                                return;
                                            }
                                            break;
                                        }
                                        if (value21 == 7) {
                                            commandAction(command7, this);
                                            return;
                                        }
                                        break;
                                    }
                                    // Screen 55 acts on FIRE only while online.
                                    if (ChatSession.enabled) {
                                        handleSelectedTab();
                                        return;
                                    }
                                    break;
                                }
                                // The add command is skipped if the entry is already added, but
                                // back always runs.
                                if (!command.closed) {
                                    commandAction(command4, this);
                                }
                                commandAction(command5, this);
                                return;
                            }
                            // On screen 10 the selected entry's type picks the action. Type 0
                            // toggles expansion and type 1 opens its item menu; both work offline.
                            // Types 6, 8 and 7 need ChatSession.enabled, and any other type does
                            // nothing.
                            ContactEntry contact = boardController.getContact(boardController.getSelectedIndex());
                            if (contact.type != 6) {
                                if (contact.type != 1) {
                                    if (contact.type != 0) {
                                        if (contact.type != 8) {
                                            if (contact.type == 7 && ChatSession.enabled) {
                                                fetchPage(boardController.getContact(boardController.getSelectedIndex()).link, null, true, true, null);
                                                return;
                                            }
                                            break;
                                        }
                                        if (ChatSession.enabled) {
                                            showPrompt();
                                            return;
                                        }
                                        break;
                                    }
                                    // The new open state is the inverse of the entry's current
                                    // expanded flag.
                                    boardController.setExpanded(!contact.expanded, boardController.getSelectedIndex());
                                    requestRedraw(Integer.MAX_VALUE);
                                    return;
                                }
                                // The item menu is pushed onto list17, so later keys go to it
                                // until it is popped.
                                list17.addElement(createItemMenu(contact, true, false));
                                requestRedraw(Integer.MAX_VALUE);
                                return;
                            }
                            if (ChatSession.enabled) {
                                // Type 6 fetches the page stored in text5, not a link from the
                                // entry itself. Type 7 uses the entry's link.
                                fetchPage(text5, null, true, true, null);
                                return;
                            }
                            break;
                        }
                        if (command2 != null) {
                            commandAction(command2, this);
                            return;
                        }
                        break;
                    }
                    if (command2 != null) {
                        commandAction(command2, this);
                        return;
                    }
                }
                break;
            default:
                // Digit, star and pound keys reach the screens only when no menu or dialog is
                // queued.
                if (list17.isEmpty() && list18.isEmpty()) {
                    // Pound opens the options menu only when nothing is open and the screen is
                    // neither 7 nor 59. It is skipped when the options menu has no items.
                    if (keyCode == KEY_POUND && menu == null && form == null && gallery == null && value18 != 7 && value18 != 59) {
                        if (peekMenu() == null && peekForm() == null && currentChat().getItemCount() != 0) {
                            list17.addElement(currentChat());
                            requestRedraw(Integer.MAX_VALUE);
                            return;
                        }
                        break;
                    }
                    if (value18 != 10) {
                        if (value18 != 48) {
                            if (value18 != 7 && value18 != 59) {
                                if (value18 != 50) {
                                    // On screen 6, keys 9, 3, 1 and 7 go to the current page. The
                                    // page repaints only if its handler reports a change.
                                    if (value18 == 6) {
                                        MenuItem current = chatPanel.getChat(chatPanel.currentIndex);
                                        if (keyCode != KEY_NUM9) {
                                            if (keyCode != KEY_NUM3) {
                                                if (keyCode != KEY_NUM1) {
                                                    if (keyCode != KEY_NUM7) {
                                                        // Star also requires contacts to be null. That is
                                                        // not checked for the other keys in this branch.
                                                        if (keyCode == KEY_STAR && list17.size() == 0 && list18.size() == 0
                                                                && gallery == null) {
                                                            if (current.getChatType() != 3) {
                                                                // Each send is guarded by a busy check on its code.
                                                                // A press while that code is busy does nothing, not
                                                                // even the status message.
                                                                if (current.getChatType() == 2 && !dispatcher.hasPending((short) 754)) {
                                                                    showPopup(Strings.get(264));
                                                                    // The count is cast to byte, so a count above 127
                                                                    // wraps. For example, 200 is sent as -56.
                                                                    dispatcher.requestGroupMembers(current.chatId, (byte) current.getImType());
                                                                    return;
                                                                }
                                                                break;
                                                            }
                                                            if (!dispatcher.hasPending((short) 707)) {
                                                                showPopup(Strings.get(176));
                                                                dispatcher.sendRequest((short) 707, current.chatId);
                                                                return;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    if (current.handleKey7()) {
                                                        requestRedraw(Integer.MAX_VALUE);
                                                        return;
                                                    }
                                                    break;
                                                }
                                                if (current.handleKey1()) {
                                                    requestRedraw(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                break;
                                            }
                                            if (current.handleKey3()) {
                                                requestRedraw(Integer.MAX_VALUE);
                                                return;
                                            }
                                            break;
                                        }
                                        if (current.handleKey9()) {
                                            requestRedraw(Integer.MAX_VALUE);
                                            return;
                                        }
                                        break;
                                    }
                                    // On screen 55, keys 3 and 9 page the buddy list, and keys 1
                                    // and 7 jump to the first or last item. Any key on this screen
                                    // then requests a full repaint, including keys with no
                                    // handler.
                                    if (value18 == 55) {
                                        if (keyCode != KEY_NUM3) {
                                            if (keyCode != KEY_NUM9) {
                                                if (keyCode != KEY_NUM1) {
                                                    if (keyCode == KEY_NUM7 && currentMenu.jumpToLast()) {
                                                        requestRedraw(2);
                                                    }
                                                } else if (currentMenu.jumpToFirst()) {
                                                    requestRedraw(2);
                                                }
                                            } else {
                                                currentMenu.pageDown();
                                            }
                                        } else {
                                            currentMenu.pageUp();
                                        }
                                        requestRedraw(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                }
                                // Screen 50 passes keys 9, 3, 7 and 1 to chatModel without
                                // requesting a repaint here.
                                if (keyCode == KEY_NUM9) {
                                    chatModel.handleKey9();
                                    return;
                                }
                                if (keyCode == KEY_NUM3) {
                                    chatModel.handleKey3();
                                    return;
                                }
                                if (keyCode != KEY_NUM1) {
                                    if (keyCode == KEY_NUM7) {
                                        chatModel.handleKey7();
                                        return;
                                    }
                                    break;
                                }
                                chatModel.handleKey1();
                                return;
                            }
                            // Screens 7 and 59 both page mainMenu with keys 9 and 3. A repaint
                            // follows only if the page actually moved.
                            if (keyCode != KEY_NUM9) {
                                if (keyCode == KEY_NUM3 && mainMenu.scrollToStart()) {
                                    requestRedraw(Integer.MAX_VALUE);
                                    return;
                                }
                                break;
                            }
                            if (mainMenu.scrollToEnd()) {
                                requestRedraw(Integer.MAX_VALUE);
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
                    // Screen 10 passes keys 3, 9, 1 and 7 to boardController, with no repaint from
                    // here.
                    if (keyCode == KEY_NUM3) {
                        boardController.handleKey3();
                        return;
                    }
                    if (keyCode != KEY_NUM9) {
                        if (keyCode != KEY_NUM1) {
                            if (keyCode == KEY_NUM7) {
                                boardController.handleKey7();
                                return;
                            }
                            break;
                        }
                        boardController.handleKey1();
                        return;
                    }
                    boardController.handleKey9();
                    return;
                }
                // A menu is queued but no dialog. current is used without a null check, so this
                // path relies on peekMenu returning a menu whenever list17 holds one.
                if (list18.isEmpty()) {
                    MenuItem current = peekMenu();
                    if (keyCode != KEY_NUM9) {
                        if (keyCode != KEY_NUM3) {
                            // Pound activates the menu only when the top menu belongs to screen
                            // 47.
                            if (keyCode == KEY_POUND && current.type == 47) {
                                clearPopups();
                                requestRedraw(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        current.pageBack();
                        requestRedraw(Integer.MAX_VALUE);
                        return;
                    }
                    current.pageForward();
                    requestRedraw(Integer.MAX_VALUE);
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
        MenuItem menu = peekMenu();
        MenuItem form = peekForm();
        if (gameAction != UP && gameAction != DOWN) {
            // LEFT and RIGHT repeat only on screens 7 and 59, and only with no dialog, form or
            // menu open.
            if (gameAction != RIGHT && gameAction != LEFT || gallery != null || form != null || menu != null) {
                return;
            }
            switch (value18) {
                case 7:
                case 59:
                    break;
                default:
                    return;
            }
        } else {
            if (gallery != null) {
                return;
            }
            // With a form open, UP and DOWN skip the checks below and repeat through the final
            // __keyPressed call.
            if (form == null) {
                if (menu == null) {
                    switch (value18) {
                        case 10:
                            if (gameAction == UP) {
                                // Repeating UP stops at the first entry on screen 10.
                                if (boardController.getSelectedIndex() != 0) {
                                    __keyPressed(keyCode);
                                    return;
                                }
                                return;
                            }
                            if (gameAction == DOWN) {
                                // Repeating DOWN passes true, where a single press passes false.
                                boardController.moveDown(true);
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
                                if (gameAction == DOWN && currentMenu.getRowsBelow() != 0 && currentMenu.selectNext(true)) {
                                    requestRedraw(2);
                                    return;
                                }
                                return;
                            }
                            // Repeating UP stops at the top of the list.
                            if (currentMenu.getSelectedIndex() != 0) {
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
        // example, backgroundMode becomes false, buttonId 0, margin 0 and draftText null until that
        // routine runs again.
        flag1 = false;
        value1 = 0;
        value2 = 0;
        strings = null;
        settings = null;
        text1 = null;
        text2 = null;
        text3 = null;
        list1 = null;
        text4 = null;
        flag2 = false;
        value3 = 0;
        text5 = null;
        value4 = 0;
        flag3 = false;
        displayMode = 0;
        smallFont = null;
        graphics = null;
        imageCache = null;
        image1 = null;
        conversation1 = null;
        backgroundMode = false;
        text6 = null;
        value5 = 0;
        largeFont = null;
        text7 = null;
        image2 = null;
        value6 = 0;
        conversation2 = null;
        flag4 = false;
        boldFont = null;
        languagePack = null;
        text8 = null;
        flag5 = false;
        value7 = 0;
        text9 = null;
        activeSettings = null;
        flag6 = false;
        value8 = 0;
        draftText = null;
        value9 = 0;
        flag7 = false;
        pendingTitle = null;
        value10 = 0;
        flag8 = false;
        text10 = null;
        value11 = 0;
        flag9 = false;
        text11 = null;
        value12 = 0;
        flag10 = false;
        value13 = 0;
        flag11 = false;
        text12 = null;
        flag12 = false;
        value14 = 0;
        text13 = null;
        value15 = 0;
        text14 = null;
        flag13 = false;
        buttonId = 0;
        flag14 = false;
        value16 = 0;
        flag15 = false;
        margin = 0;
        autoPlay = false;
        value17 = 0;
        value18 = 0;
        value19 = 0;
        value20 = 0;
        value21 = 0;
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
     * Drops the selected row of the room list (currentMenu, tab type 8): a favourite group is
     * un-favoured, any other row is removed; then the list is saved as after a new favourite.
     */
    private void deleteSelection() {
        MenuItem item = currentMenu.getItem(currentMenu.getSelectedIndex());
        if (item.actionType == 1) {
            currentMenu.setFavorite(false, item);
        } else {
            currentMenu.remove(item);
        }
        refreshRoomList();
    }

    /**
     * Called after a room-list row was marked favourite or dropped. Nothing shows where the
     * favourites are kept, so this only repaints the list.
     */
    private void refreshRoomList() {
        requestRedraw(2);
    }

    /**
     * Called after the bundled "en-US" language was chosen: rebuilds the soft-key commands, whose
     * labels come from Strings.get.
     */
    private void reloadStrings() {
        createCommands();
    }

}
