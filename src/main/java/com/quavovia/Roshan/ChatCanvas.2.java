/*
 * Main canvas of a chat client: it owns the shared lists, fonts and screen state, runs a
 * background worker loop, and keeps small values in record stores opened through MultiME. The
 * worker's run loop does one-time startup, probes camera snapshot sizes, or drives blink repaints
 * while busy. Startup loads cached pairs and settings, then starts ContactList2, ChatStore,
 * AlertManager and ChatSession in that order and may log in automatically. The static helpers
 * store a single value as record 1, a key/value pair as records 1 and 2, a de-duplicated entry, or
 * a list of at most three recent entries. Every helper closes its store in finally and ignores
 * exceptions.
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
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import multime.MultiME;
import multime.misc.PublicKeys;

import unnamed.AlertBox;
import unnamed.AlertManager;
import unnamed.ChatStore;
import unnamed.ContactList2;
import unnamed.MenuItem;
import unnamed.SettingsStore;

public final class ChatCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    public ChatStore chatStore;
    /**
     * Settings store for reading and saving settings.
     */
    public static SettingsStore configStore;
    /**
     * When true, the idle loop flips blinkState on a timer instead of waiting: every 750 ms in
     * general, or every third 250 ms tick on screen 6.
     */
    private static boolean busy;
    public static String description;
    /**
     * One-shot request read by run: the loop clears it, reloads strings, stores, channels and the
     * token tree, and then calls onResume.
     */
    private boolean isModal;
    /**
     * Connection type setting.
     */
    public int connectionType = 1;
    private static String lastMessage;
    /**
     * One-shot flag read by run: the loop clears it and follows with a full repaint.
     */
    private boolean isVisible;
    public Vector chatList;
    public Vector candidates;
    public static String authToken;
    public static String heading;
    public Vector alertList;
    public Vector groupList;
    public ContactList2 session;
    public int columnCount;
    public Vector contactList;
    private static Vector cachedItems;
    public static int currentScreen;
    public static String buffer;
    public static String errorMessage;
    /**
     * When 1, the camera probe sets a preview display size before it starts the player.
     */
    public static int captureMode;
    /**
     * Snapshot size index under test. The loop handles 1 through 8 and shows progress as
     * captureStep times 10 percent.
     */
    private int captureStep;
    private boolean capturing;
    private ChatSession eventHandler;
    public static int lastKey;
    public Vector groupList2;
    private static String cachedName;
    public Vector contactList3;

    public MenuItem contactList2;

    /**
     * Filled at startup from store "40" with key/value string pairs. The load holds this table's
     * lock for its whole length.
     */
    public static Hashtable imageCache;
    public static byte cacheVersion;

    private Thread workerThread;
    public Vector chatEntries;
    public Vector albumEntries;
    public Vector accountEntries;
    public Vector historyList;
    public AlertManager alertManager;
    /**
     * While true, each pass of run does the one-time startup. Startup clears it at the end.
     */
    private boolean isActive;
    public int cursorY;
    private TextBox inputBox;
    private Command[] commands;
    public AlertBox activeDialog;
    public AlertBox errorAlert;
    public Vector filterList;
    private Command okCommand;
    private Command cancelCommand;
    private Command editCommand;
    private Command bookmarkCommand;
    private Command deleteCommand3;
    private TextBox messageBox;
    private Main midlet;
    private MenuItem chatPanel;

    public boolean isLoaded;
    public MenuItem chatScreen;
    public boolean alertVisible;

    private static String lastMessage2;

    /**
     * Added to every recent entry as the "CT:<cacheHits>:" prefix.
     */
    public static int cacheHits;

    public Hashtable channelsByName;

    public boolean compactView;
    public static Font largeFont;
    public static Font boldFont;
    public static Font smallFont;

    public static Graphics canvasGraphics;
    public static String errorText;
    private static String[] labels;

    /**
     * Counts 250 ms ticks on screen 6 while busy. When it reaches 2, blinkState flips and the
     * count resets.
     */
    private static int blinkCount;
    public static boolean blinkActive;
    public boolean blinkState;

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
                    String s4 = new String(recordstore.getRecord(2));
                    return s4;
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
        // Example: with cacheHits 5 and s "abc", the stored text is "CT:5:abc".
        s = (new StringBuffer()).append("CT:").append(cacheHits).append(":").append(s).toString();
        try
        {
            recordstore = MultiME.openRecordStore("41", true, "com.quavovia.Roshan.h");
            byte abyte0[] = s.getBytes();
            // With three or more records stored, the record whose id the enumeration yields first
            // is deleted before the add, so the count stays at three.
            if(recordstore.getNumRecords() >= 3)
            {
                recordenumeration = recordstore.enumerateRecords(null, null, false);
                recordstore.deleteRecord(recordenumeration.nextRecordId());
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
	 * while isActive, the probe while capturing, a pending isVisible, a pending isModal, then
	 * blinking or idle waiting.
	 */
	public final void run()
	{
		do
		{
			if(!isActive)
			{
				if(capturing)
				{
					// Probe the camera's snapshot sizes one at a time
					if(captureStep <= 8)
					{
						Player player = null;
						int j = captureStep;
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

							if(captureMode == 1)
							{
								// The preview is 120x160 unless description contains the listed
								// device string, in which case it is 116x108.
								if(description.indexOf("EricssonW300c") < 0){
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
						captureStep++;
						synchronized(activeDialog)
						{
							activeDialog.setText((new StringBuffer()).append(Strings.get(238)).append(captureStep * 10).append("%").toString());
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
				if(!isVisible)
				{
					if(!isModal)
					{
						// Busy but not yet blinking: flips blinkState and repaints with argument 1
						// every 750 ms.
						if(busy && !blinkActive)
						{
							boolean flag;
							if(blinkState)
								flag = false;
							else
								flag = true;
							blinkState = flag;
							requestRepaint(1);
							try
							{
								Thread.sleep(750L);
							}
							catch(Exception exception5) { }
						} else
						if(!busy && blinkActive)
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
								blinkCount = 0;
								blinkActive = false;
							}
						} else
						{
							if(busy && blinkActive)
							{
								if(currentScreen == 6)
								{
									try
									{
										Thread.sleep(250L);
									}
									catch(Exception exception7) { }
									// Counts ticks 0, 1, 2 and flips on the third, so blinkState
									// changes about every 750 ms with a full repaint.
									if(blinkCount == 2)
									{
										boolean flag1;
										if(blinkState)
											flag1 = false;
										else
											flag1 = true;
										blinkState = flag1;
										blinkCount = 0;
										requestRepaint(0x7fffffff);
									} else
									{
										blinkCount++;
										requestRepaint(2);
									}
								} else
								{
									blinkCount = 0;
									blinkActive = false;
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
						isModal = false;
						Strings.clear();
						clearRecordStores();
						channelsByName.clear();
						chatScreen = new MenuItem(this, false);
						rebuildTokenTree();
						onResume();
					}
				} else
				{
					isVisible = false;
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
					try{
						recordstore = MultiME.openRecordStore("40", false, "com.quavovia.Roshan.h");
						if(recordstore.getNumRecords() > 0)
						{
							RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);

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
					}
				}
				// Settings load before the components are built. Each component is created after
				// the ones it takes as arguments: ChatStore needs session, and ChatSession needs
				// both.
				errorMessage = readStringRecord(1);
				heading = readStringRecord(2);
				connectionType = loadIntSetting(11);
				compactView = loadIntSetting(18) == 1;
				session = new ContactList2(this);
				session.start();
				ContactList2 contactlist2 = session;
				boolean flag2;
				if(loadIntSetting(20) == 1)
					flag2 = true;
				else
					flag2 = false;
				contactlist2.enabled = flag2;
				contactList2 = new MenuItem(this);
				chatStore = new ChatStore(this, session);
				chatStore.start();
				alertManager = new AlertManager(this);
				alertManager.start();
				rebuildCommands();
				setCommandListener(this);
				// Both text boxes allow 320 characters with constraint 0, which is TextField.ANY.
				messageBox = new TextBox(Strings.get(343), "", 320, 0);
				messageBox.addCommand(editCommand);
				messageBox.addCommand(cancelCommand);
				messageBox.addCommand(bookmarkCommand);
				messageBox.addCommand(deleteCommand3);
				messageBox.setCommandListener(this);
				inputBox = new TextBox("", "", 320, 0);
				inputBox.addCommand(okCommand);
				inputBox.addCommand(cancelCommand);
				inputBox.setCommandListener(this);
				eventHandler = new ChatSession(this, midlet, session, chatStore);
				eventHandler.start();
				// A status dialog appears only when setting string 1 is non-empty and store "25"
				// has a value. Auto-login follows when numbers 5 and 8 are 1 and strings 1 and 2
				// are non-empty. Otherwise the canvas marks itself loaded and shows the alert on
				// screen 49.
				if(configStore.getString((short)1).length() > 0 && readStoreString("25") != null)
				{
					showStatusDialog();
					if(configStore.getNumber((short)5).intValue() == 1 && configStore.getNumber((short)8).intValue() == 1 && configStore.getString((short)1).length() > 0 && configStore.getString((short)2).length() > 0)
					{
						// cursorY becomes 1 unless setting number 7 is 1.
						if(configStore.getNumber((short)7).intValue() != 1)
							cursorY = 1;
						login(configStore.getString((short)1), configStore.getString((short)2));
					}
				} else
				{
					isLoaded = true;
					errorAlert = new AlertBox(Strings.get(193), 49, null, null);
					currentScreen = 49;
				}
				chatScreen = new MenuItem(this, false);
				chatPanel = new MenuItem(this, false);
				filterList = new Vector();
				closeConnectDialog();
				// Clearing isActive ends startup. Later passes take the capture, flag, blink or
				// idle branches.
				isActive = false;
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
        showInputBox(Strings.get(323), Strings.get(162), 320, 0, 54);
    }

    private void clearCommands() {
        commands[0] = null;
        commands[1] = null;
    }

    public final synchronized void clearCachedName() {
        cachedName = null;
    }

    /**
     * Empties the lists in place rather than replacing them, so every holder of a reference sees
     * them empty.
     */
    public final void clearAllLists() {
        chatList.removeAllElements();
        candidates.removeAllElements();
        alertList.removeAllElements();
        groupList.removeAllElements();
        contactList.removeAllElements();
        groupList2.removeAllElements();
        contactList3.removeAllElements();
        chatEntries.removeAllElements();
        albumEntries.removeAllElements();
        accountEntries.removeAllElements();
        historyList.removeAllElements();
    }
}
