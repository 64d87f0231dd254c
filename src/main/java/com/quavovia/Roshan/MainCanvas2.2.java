/*
 * Serves as the app's main canvas and also as its background worker thread, with static helpers
 * that persist small values in record stores. Single values are written to the first record of a
 * named store, a key/value pair occupies records one and two of one store, and list stores keep
 * either unique entries or at most three history entries. The run loop does a one-time setup while
 * needsInit is true: it loads stored pairs, starts the chat, input and background services, builds
 * the text boxes and session thread, and then either restores a saved session or shows the
 * first-run dialog. Every later pass handles, in priority order, a camera snapshot probe, a
 * pending redraw, a pending reconnect, and then blink and animation timing, or else waits up to
 * thirty seconds. The loop and the drawing code share the static screen, blinking, animating and
 * blinkStep values.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import multime.MultiME;
import multime.misc.PublicKeys;

import unnamed.BackgroundTask;
import unnamed.ChatService;
import unnamed.Contact2;
import unnamed.InputDispatcher;
import unnamed.MenuItem2;
import unnamed.Preferences;

public final class MainCanvas2 extends Canvas implements CommandListener, Runnable, PublicKeys
{
    static boolean blinking;
    /**
     * Counts the 250 ms animation ticks between blink toggles; the run loop keeps it between 0 and
     * 2 and resets it when animation stops.
     */
    static int blinkStep;
    static String[] stringTable;
    static String pendingInput;
    static Vector pendingMessages;
    public static String lastError;
    public static byte fontSize;
    static public Font smallFont;
    static public Graphics graphics;
    /**
     * Filled from a record store during setup, with the map itself used as the lock while it is
     * filled.
     */
    static public Hashtable storedPairs;
    public static String baseUrl;
    public static int historyKey;
    static public Font largeFont;
    static public Font bodyFont;
    public static String platform;
    public static Preferences accountSettings;
    public static String userName;
    public static int keyCode;
    public static String firstStoredValue;
    public static String secondStoredValue;
    public static boolean animating;
    public static int deviceProfile;
    public static int screen;
    public static int connectionState;
    private Command acceptCommand;
    private boolean needsInit;
    private boolean probingCamera;
    private boolean redrawRequested;
    /**
     * Size index of the next camera snapshot to try; indexes 1 to 8 are probed in turn and a value
     * above 8 ends the probe.
     */
    private int probeIndex;
    private boolean reconnectRequested;
    private DeviceContext midlet;
    private TextBox inputBox;
    private Thread worker;
    private SessionThread session;
    private Command[] labels;
    private TextBox messageBox;
    private Command cancelCommand;
    private MenuItem2 previousItem;
    private Command sendCommand;
    private Command clearCommand;
    private Command optionsCommand;
    private Command selectCommand;
    public Vector contactList2;
    public Vector favoriteItems2;
    public Contact2 statusDialog;
    public Vector favoriteItems;
    public BackgroundTask backgroundTask;
    public ChatService chatService;
    public InputDispatcher io;
    public MenuItem2 currentItem;
    public Vector detailItems;
    public Hashtable sessionData;
    public MenuItem2 rootItem;
    public Vector contactEntries;
    public Vector dataList;
    public Contact2 dialog;
    public Vector alertList;
    public Vector emoticonList;
    public Vector extraItems;
    public Vector blockedList;
    public Vector searchResults;
    public Vector messageQueue;
    public boolean preferenceFlag;
    public boolean firstRun;
    public boolean blinkOn;
    public int layoutMode = 1;
    public int loginMode;

    // Stores whether a camera snapshot with the given size index worked
    private static void saveCaptureResult(int var, int state) {
        RecordStore recordStore = null;
        try {
            switch (var) {
                case 1:
                    recordStore = MultiME.openRecordStore("17", true, "com.quavovia.Roshan.u");
                    break;
                case 2:
                    recordStore = MultiME.openRecordStore("18", true, "com.quavovia.Roshan.u");
                    break;
                case 3:
                    recordStore = MultiME.openRecordStore("19", true, "com.quavovia.Roshan.u");
                    break;
                case 4:
                    recordStore = MultiME.openRecordStore("20", true, "com.quavovia.Roshan.u");
                    break;
                case 5:
                    recordStore = MultiME.openRecordStore("21", true, "com.quavovia.Roshan.u");
                    break;
                case 6:
                    recordStore = MultiME.openRecordStore("22", true, "com.quavovia.Roshan.u");
                    break;
                case 7:
                    recordStore = MultiME.openRecordStore("23", true, "com.quavovia.Roshan.u");
                    break;
                case 8:
                    recordStore = MultiME.openRecordStore("24", true, "com.quavovia.Roshan.u");
                    break;
            }
            String strState = "" + state;
            byte[] buffer = strState.getBytes();
            // An empty store gets its first record added; otherwise record id 1 is overwritten, so
            // the store keeps a single value.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(buffer, 0, buffer.length);
            } else {
                recordStore.setRecord(1, buffer, 0, buffer.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(recordStore);
        }
    }

    /**
     * Keeps one string per named store using the same add-or-overwrite-record-1 pattern; any
     * failure is swallowed and the caller gets no signal.
     */
    public static void saveString(String name, String value) {
        RecordStore recordStore = null;
        try {
            recordStore = MultiME.openRecordStore(name, true, "com.quavovia.Roshan.u");
            byte[] bytes = value.getBytes();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(bytes, 0, bytes.length);
            } else {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(recordStore);
        }
    }

    // With a value: stores the key/value pair. Without: returns the stored value if the key matches
    public static String rememberPair(String key, String value) {
        RecordStore recordStore = null;
        String result = null;
        try {
            recordStore = MultiME.openRecordStore("42", true, "com.quavovia.Roshan.u");
            // A non-null value writes the key to record 1 and the value to record 2. A null value
            // turns the call into a lookup.
            if (value != null) {
                byte[] keyBytes = key.getBytes();
                byte[] valueBytes = value.getBytes();
                if (recordStore.getNumRecords() > 0) {
                    recordStore.setRecord(1, keyBytes, 0, keyBytes.length);
                    recordStore.setRecord(2, valueBytes, 0, valueBytes.length);
                } else {
                    recordStore.addRecord(keyBytes, 0, keyBytes.length);
                    recordStore.addRecord(valueBytes, 0, valueBytes.length);
                }
            } else if (recordStore.getNumRecords() > 0
                    && new String(recordStore.getRecord(1)).equals(key)) {
                result = new String(recordStore.getRecord(2));
            }
        } catch (Exception e) {
            // Any storage failure makes the lookup return null, the same result as a key mismatch.
            return null;
        } finally {
            closeStore(recordStore);
        }
        return result;
    }

    // Removes equal records from the store, then appends the record
    private static void addUniqueRecord(String name, String record) {
        RecordStore recordStore = null;
        RecordEnumeration enumeration = null;
        try {
            recordStore = MultiME.openRecordStore(name, true, "com.quavovia.Roshan.u");
            enumeration = recordStore.enumerateRecords(null, null, false);
            // Every record whose text equals the new one exactly (compareTo of 0) is deleted, so
            // after the append the record appears once and is the most recently added.
            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                if (record.compareTo(new String(recordStore.getRecord(recordId))) == 0) {
                    recordStore.deleteRecord(recordId);
                }
            }
            enumeration.rebuild();
            enumeration.reset();
        } catch (Exception e) {
        } finally {
            // The store is closed between the delete pass and the append; the append is still
            // tried when the delete pass failed.
            closeStore(recordStore);
            if (enumeration != null) {
                enumeration.destroy();
            }
        }
        try {
            recordStore = MultiME.openRecordStore(name, true, "com.quavovia.Roshan.u");
            recordStore.addRecord(record.getBytes(), 0, record.getBytes().length);
        } catch (Exception e) {
        } finally {
            closeStore(recordStore);
        }
    }

    /**
     * The store is opened without creating it, so a missing store throws inside the try and an
     * empty Vector is returned.
     */
    private static Vector readRecords(String name) {
        Vector records = new Vector();
        RecordEnumeration re = null;
        RecordStore rs = null;
        try {
            rs = MultiME.openRecordStore(name, false, "com.quavovia.Roshan.u");
            re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                records.addElement(new String(re.nextRecord()));
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
            if (re != null) {
                re.destroy();
            }
        }
        return records;
    }

    public static Vector readHistory() {
        Vector history = new Vector();
        RecordEnumeration re = null;
        RecordStore rs = null;
        try {
            // Opened with create set to true, so a first call creates the store and returns the
            // empty Vector through the early return; the finally block still closes it.
            rs = MultiME.openRecordStore("41", true, "com.quavovia.Roshan.u");
            if (rs.getNumRecords() <= 0) {
                return history;
            }
            re = rs.enumerateRecords(null, null, false);
            while(re.hasNextElement()) {
                history.addElement(new String(re.nextRecord()));
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
            if (re != null) {
                re.destroy();
            }
        }
        return history;
    }

    // Keeps at most three history entries, dropping the oldest
    public static void addHistory(String entry, boolean flag) {
        RecordEnumeration re = null;
        RecordStore rs = null;
        // With historyKey 5 and entry "hi", the stored text is "CT:5:hi".
        entry = "CT:" + historyKey + ":" + entry;
        try {
            rs = MultiME.openRecordStore("41", true, "com.quavovia.Roshan.u");
            byte[] bytes = entry.getBytes();
            // When three or more records exist, one record from an unordered enumeration is
            // deleted before the add, so the count stays at three.
            if (rs.getNumRecords() >= 3) {
                re = rs.enumerateRecords(null, null, false);
                rs.deleteRecord(re.nextRecordId());
            }
            rs.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        } finally {
            closeStore(rs);
            if (re != null) {
                re.destroy();
            }
        }
    }

    /**
     * Never returns. Each branch ends in continue, so one pass handles one condition and the next
     * pass re-checks all flags from the top.
     */
    public final void run() {
        while (true) {
            if (!needsInit) {
                if (probingCamera) {
                    if (probeIndex <= 8) {
                        Player player = null;
                        int sizeIndex = probeIndex;
                        String sizeParams = null;
                        try {
                            try {
                                // Tries the image capture locator first and falls back to the
                                // video one if creating the player fails.
                                player = Manager.createPlayer("capture://image");
                            } catch (Exception e) {
                                player = Manager.createPlayer("capture://video");
                            }
                            player.realize();
                            VideoControl control = (VideoControl) player.getControl("VideoControl");
                            control.initDisplayMode(0, null);
                            // Only deviceProfile 1 sets a display size, and a smaller one when the
                            // platform string contains the checked model name.
                            if (deviceProfile == 1) {
                                if (platform.indexOf("EricssonW300c") < 0) {
                                    control.setDisplaySize(120, 160);
                                } else {
                                    control.setDisplaySize(116, 108);
                                }
                            }
                            player.start();
                            switch (sizeIndex) {
                                case 1:
                                    sizeParams = "&width=128&height=160";
                                    break;
                                case 2:
                                    sizeParams = "&width=240&height=320";
                                    break;
                                case 3:
                                    sizeParams = "&width=288&height=352";
                                    break;
                                case 4:
                                    sizeParams = "&width=480&height=640";
                                    break;
                                case 5:
                                    sizeParams = "&width=160&height=120";
                                    break;
                                case 6:
                                    sizeParams = "&width=320&height=240";
                                    break;
                                case 7:
                                    sizeParams = "&width=352&height=288";
                                    break;
                                case 8:
                                    sizeParams = "&width=640&height=480";
                                    break;
                                default:
                                    break;
                            }
                            try {
                                // A snapshot that returns records 1 for this index and one that
                                // throws records 0. If the player cannot be built or started, the
                                // outer catch is reached and nothing is recorded for the index.
                                if (sizeParams != null) {
                                    control.getSnapshot("encoding=jpeg" + sizeParams);
                                    saveCaptureResult(sizeIndex, 1);
                                }
                            } catch (Exception e) {
                                saveCaptureResult(sizeIndex, 0);
                            }
                        } catch (Exception e) {
                        } finally {
                            // Stop failures are ignored so that close always runs on a created
                            // player.
                            if (player != null) {
                                try {
                                    player.stop();
                                } catch (Exception e) {}
                                player.close();
                            }
                        }
                        probeIndex++;
                        synchronized (statusDialog) {
                            // Progress shows probeIndex times ten after the increment: probing
                            // index 1 shows 20% and probing index 8 shows 90%.
                            statusDialog.setText(Localizer.get(238) + (probeIndex * 10) + "%");
                        }
                    } else {
                        // Reached on the pass after index 8, so the probe ends once, then menus
                        // and commands are rebuilt and a full redraw is requested.
                        probingCamera = false;
                        writeSetting(9, 1);
                        refreshCommands();
                        buildMenu();
                        requestRedraw(Integer.MAX_VALUE);
                    }
                    // Probe passes do not sleep, so the eight sizes are tried back to back with a
                    // repaint after each.
                    repaint();
                    continue;
                }
                if (!redrawRequested) {
                    if (!reconnectRequested) {
                        // Blinking without animation toggles blinkOn every 750 ms.
                        if (blinking && !animating) {
                            blinkOn = !blinkOn;
                            requestRedraw(1);
                            try {
                                Thread.sleep(750);
                            } catch (Exception e) {}
                            continue;
                        }
                        if (!blinking && animating) {
                            // Animation keeps running only on screen 6, with a redraw every 250
                            // ms; on any other screen it is switched off and the step count reset.
                            if (screen == 6) {
                                synchronized (this) {
                                    try {
                                        Thread.sleep(250);
                                    } catch (Exception e) {}
                                }
                                requestRedraw(2);
                                continue;
                            }
                            blinkStep = 0;
                            animating = false;
                            continue;
                        }
                        // With both flags set, blinkStep goes 0, 1, 2 over three 250 ms ticks and
                        // the toggle happens at 2, so blinkOn still flips every 750 ms, the same
                        // rate as blinking alone.
                        if (blinking && animating) {
                            if (screen != 6) {
                                blinkStep = 0;
                                animating = false;
                                continue;
                            }
                            try {
                                Thread.sleep(250);
                            } catch (Exception e) {}
                            // Blink toggles on every third animation step
                            if (blinkStep == 2) {
                                blinkOn = !blinkOn;
                                blinkStep = 0;
                                requestRedraw(Integer.MAX_VALUE);
                                continue;
                            }
                            blinkStep++;
                            requestRedraw(2);
                            continue;
                        }
                        synchronized (this) {
                            try {
                                // Idle state: the thread waits on this object for up to thirty
                                // seconds, or less if notified, then re-checks the flags.
                                wait(30000);
                            } catch (Exception e) {}
                            continue;
                        }
                    }
                    // The flag is cleared first so that one request causes exactly one reconnect,
                    // which resets shared state and the current menu item before connecting again.
                    reconnectRequested = false;
                    Localizer.reset();
                    closeConnection();
                    sessionData.clear();
                    currentItem = new MenuItem2(this, false);
                    resetState();
                    connect();
                    continue;
                }
                // Cleared before the redraw so that a request made during the redraw is seen on
                // the next pass.
                redrawRequested = false;
                requestRedraw(Integer.MAX_VALUE);
                continue;
            }
            // First pass: load stored pairs and set up services and screens
            synchronized (storedPairs) {
                RecordStore rs = null;
                try {
                    rs = MultiME.openRecordStore("40", false, "com.quavovia.Roshan.u");
                    if (rs.getNumRecords() > 0) {
                        RecordEnumeration re = rs.enumerateRecords(null, null, false);
                        while (re.hasNextElement()) {
                            byte[] record = re.nextRecord();
                            ByteArrayInputStream bais = new ByteArrayInputStream(record);
                            DataInputStream dis = new DataInputStream(bais);
                            String key = dis.readUTF();
                            String value = dis.readUTF();
                            storedPairs.put(key, value);
                            dis.close();
                            bais.close();
                        }
                    }
                } catch (Exception e) {
                } finally {
                    closeStore(rs);
                }
            }
            // These settings are read before the services are created, and featureEnabled is set
            // right after the chat service starts.
            firstStoredValue = readStoredString(1);
            secondStoredValue = readStoredString(2);
            layoutMode = readSetting(11);
            preferenceFlag = readSetting(18) == 1;
            chatService = new ChatService(this);
            chatService.start();
            chatService.featureEnabled = readSetting(20) == 1;
            rootItem = new MenuItem2(this);
            io = new InputDispatcher(this, chatService);
            io.start();
            backgroundTask = new BackgroundTask(this);
            backgroundTask.start();
            createCommands();
            setCommandListener(this);
            // Both text boxes take up to 320 characters with constraint 0, which is TextField.ANY;
            // this canvas handles their commands.
            messageBox = new TextBox(Localizer.get(343), "", 320, 0);
            messageBox.addCommand(sendCommand);
            messageBox.addCommand(cancelCommand);
            messageBox.addCommand(clearCommand);
            messageBox.addCommand(optionsCommand);
            messageBox.setCommandListener(this);
            inputBox = new TextBox("", "", 320, 0);
            inputBox.addCommand(acceptCommand);
            inputBox.addCommand(cancelCommand);
            inputBox.setCommandListener(this);
            session = new SessionThread(this, midlet, chatService, io);
            session.start();
            // A saved session is restored only when account string 1 is non-empty and the store
            // named "25" holds a value. Auto-login further needs integer settings 5 and 8 equal to
            // 1 and non-empty strings 1 and 2.
            if (accountSettings.getString((short) 1).length() > 0 && loadString("25") != null) {
                restoreSession();
                if (accountSettings.getInteger((short) 5).intValue() == 1
                        && accountSettings.getInteger((short) 8).intValue() == 1
                        && accountSettings.getString((short) 1).length() > 0
                        && accountSettings.getString((short) 2).length() > 0) {
                    // loginMode is set to 1 unless integer setting 7 equals 1; otherwise it keeps
                    // its earlier value.
                    if (accountSettings.getInteger((short) 7).intValue() != 1) {
                        loginMode = 1;
                    }
                    startLogin(accountSettings.getString((short) 1), accountSettings.getString((short) 2));
                }
            } else {
                // Without saved account data the first-run dialog is shown on screen 49.
                firstRun = true;
                dialog = new Contact2(Localizer.get(193), 49, null, null);
                screen = 49;
            }
            currentItem = new MenuItem2(this, false);
            previousItem = new MenuItem2(this, false);
            messageQueue = new Vector();
            refreshCommands();
            // Clearing needsInit here makes setup run once; every later pass takes the other
            // branch.
            needsInit = false;
            requestRedraw(Integer.MAX_VALUE);
        }
    }

    /**
     * Relies on io, which is only created during setup, so calling this earlier throws a
     * NullPointerException.
     */
    public final void dispatchInput(int type, int n) {
        io.dispatch(type, n);
    }

    /**
     * Uses the font baseline when it is above 4 pixels and falls back to the full font height
     * otherwise; a baseline of 12 gives 12, while a baseline of 3 gives the font height.
     */
    public static int getLineHeight(Graphics g) {
        int baseline = g.getFont().getBaselinePosition();
        if (baseline > 4) {
            return baseline;
        }
        return g.getFont().getHeight();
    }

   public final void vibrate(int duration) {
       try {
           midlet.display.vibrate(500);
       } catch (Exception e) {}
   }

    /**
     * Accepts null and swallows close errors, so every helper can call it from a finally block
     * whether or not the open succeeded.
     */
    public static final void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Failures, such as the store not existing, are ignored.
     */
    public final static void deleteCache() {
        try {
            MultiME.deleteRecordStore("32", "com.quavovia.Roshan.u");
        } catch (Exception e) {
        }
    }

    private void showStartupAlert() {
        showTextBox(Localizer.get(323), Localizer.get(162), 320, 0, 54);
    }

    /**
     * Assumes labels has at least two slots; only the first two entries are cleared.
     */
    private void clearMenuCommands() {
        labels[0] = null;
        labels[1] = null;
    }

    public final synchronized void clearPendingInput() {
        pendingInput = null;
    }

    /**
     * Every list must already exist, since one null Vector throws a NullPointerException and
     * leaves the lists after it uncleared; messageQueue and sessionData are not touched here.
     */
    public final void clearAllLists() {
        contactEntries.removeAllElements();
        dataList.removeAllElements();
        contactList2.removeAllElements();
        alertList.removeAllElements();
        extraItems.removeAllElements();
        detailItems.removeAllElements();
        emoticonList.removeAllElements();
        favoriteItems.removeAllElements();
        searchResults.removeAllElements();
        blockedList.removeAllElements();
        favoriteItems2.removeAllElements();
    }
}
