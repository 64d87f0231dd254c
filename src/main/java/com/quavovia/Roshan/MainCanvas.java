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

import unnamed.Browser;
import unnamed.CatalogModel;
import unnamed.ChatList;
import unnamed.Conversation;
import unnamed.Dialog;
import unnamed.Gauge;
import unnamed.Menu;
import unnamed.PageCounter;
import unnamed.PageStack;

public final class MainCanvas extends Canvas
    implements CommandListener, Runnable, PublicKeys
{

    private static boolean flag1;
    private static int value1;
    private static int value2;
    private static String strings[];
    private static Conversation settings;
    private static String text1;
    private static String text2;
    private static String text3;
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
    public static Conversation conversation1;
    public static boolean backgroundMode;
    public static String text6;
    public static int value5;
    public static Font largeFont;
    public static String text7;
    public static Image image2;
    public static int value6;
    public static Conversation conversation2;
    public static boolean flag4;
    public static Font boldFont;
    public static Conversation languagePack;
    public static String text8;
    public static boolean flag5;
    public static int value7;
    public static String text9;
    public static Conversation activeSettings;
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
    public static int value18;
    public static int value19;
    public static int value20;
    public static int value21;
    private Command command1;
    private Command command2;
    private boolean flag16;
    private int value22;
    private boolean flag17;
    private int value23;
    private boolean flag18;
    private int value24;
    private boolean flag19;
    private boolean flag20;
    private Command command3;
    private AppHost midlet;
    private Gauge gauge;
    private PageCounter pageCounter;
    private Menu currentItem;
    private TextBox inputBox;
    private Thread workerThread;
    private Dispatcher dispatcher;
    private Command commands[];
    private Command command4;
    private TextBox chatInput;
    private Command command5;
    private Command command6;
    private Menu selectedItem;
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
    public Conversation optionStore;
    public Vector list6;
    public Vector list7;
    public Dialog gallery;
    public long value25;
    public Form mainForm;
    public FakeDisplay display;
    public Vector list8;
    public PageStack deckView;
    public ChatList chatModel;
    public CatalogModel boardController;
    public Browser chatPanel;
    public Splash splash;
    public Menu mainMenu;
    public Vector list9;
    public PageStack deckView2;
    public Hashtable cache;
    public Dialog contacts;
    public Menu currentMenu;
    public Vector list10;
    public Dialog alertPopup;
    public Vector list11;
    public Dialog errorDialog;
    public Vector list12;
    public Vector list13;
    public Vector list14;
    public Vector list15;
    public Vector list16;
    public Vector list17;
    public Vector list18;
    public Vector list19;
    public Vector list20;
    public boolean flag21;
    public boolean flag22;
    public boolean flag23;
    public boolean flag24;
    public boolean flag25;
    public int loginMode = 1;
    public boolean flag26;
    public int value26;
    public boolean flag27;
    public int value28;
    public boolean flag28;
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
            initSettings();
        RecordStore store = null;
        // The in-memory table is updated first, so it holds the new value even if writing the
        // store fails.
        settings.put(new Menu((short)key, value));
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
            byte data[] = settings.toByteArray();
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
                return Splash.getImage(132);
            // This crops a 12 by 12 region at x 108, y 12 of image 129, with no transform.
            return Image.createImage(Splash.getImage(129), 108, 12, 12, 12, 0);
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
            // recordKey first.
            if(url.startsWith("http"))
                key = url;
            else
                key = recordKey(url);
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
                        freeCacheSpace();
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
                        freeCacheSpace();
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

    private static Conversation loadSettingsResource(String name)
    {
        Conversation table = new Conversation();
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

    public static Conversation loadSettings(boolean reset)
    {
        Conversation table = null;
        RecordStore store = null;
        // When a reset is requested or the saved value no longer matches, both stores are removed
        // and the bundled "default_v2" resource is used.
        if(reset || !isSettingsValid())
        {
            try
            {
                MultiME.deleteRecordStore("33", "com.quavovia.Roshan.m");
                MultiME.deleteRecordStore("37", "com.quavovia.Roshan.m");
            }
            catch(Exception ignored) { }
        } else
        {
            try
            {
                store = MultiME.openRecordStore("33", false, "com.quavovia.Roshan.m");
                table = new Conversation();
                table.load(new ByteArrayInputStream(store.getRecord(1)));
            }
            catch(Exception ignored) { }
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

    public final Conversation reloadSettings(boolean reset)
    {
        RecordStore store = null;
        Conversation table = null;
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
                table = new Conversation();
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
        if(table != null && activeSettings.getString((short)6).equals(table.getString((short)1)))
        {
            if(table.getString((short)361) != null && table.getString((short)361).equals("1"))
            {
                activeSettings.put(new Menu((short)6, table.getString((short)1)));
            } else
            {
                activeSettings.put(new Menu((short)6, "en-US"));
                table = loadSettingsResource("en-US");
            }
        } else
        {
            activeSettings.put(new Menu((short)6, "en-US"));
            table = loadSettingsResource("en-US");
        }
        // This runs on every path, so key 6 is saved whichever table is returned.
        saveUserSettings();
        return table;
    }

    public final boolean storeSettings(Conversation table)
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
            byte data[] = table.toByteArray();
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
            activeSettings.put(new Menu((short)6, table.getString((short)1)));
            saveUserSettings();
        }
        return saved;
    }

    /**
     * This writes the table to "33" and the current key 1 of activeSettings to "37";
     * isSettingsValid compares against that value.
     */
    public static void writeSettings(Conversation table)
    {
        RecordStore store = null;
        try
        {
            MultiME.deleteRecordStore("33", "com.quavovia.Roshan.m");
            MultiME.deleteRecordStore("37", "com.quavovia.Roshan.m");
        }
        catch(Exception ignored) { }
        try
        {
            byte data[] = table.toByteArray();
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
            store.addRecord(activeSettings.getString((short)1).getBytes(), 0, activeSettings.getString((short)1).length());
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
        if(savedValue != null && (activeSettings.getString((short)1) == null || !activeSettings.getString((short)1).equals(savedValue)))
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
}
