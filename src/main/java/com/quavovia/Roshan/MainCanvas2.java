/*
 * Keeps the app's persistent data in MIDP record stores of the "com.quavovia.Roshan.u" suite,
 * reached through MultiME. It covers integer settings, a downloaded profile, language preferences,
 * per-slot counters and an image cache that maps URLs to the record stores holding image bytes.
 * Most writers rebuild a store by deleting it and creating it again with a single record, so a
 * failed write leaves the store missing and later readers fall back to a bundled resource. Image
 * caching and lookup synchronize on the shared imageCache table, and clearRecordStores2
 * synchronizes on contactMap. The preference methods read and update the shared static
 * accountSettings, which must be set before they run.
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

import unnamed.Contact2;
import unnamed.ChatService;
import unnamed.MenuItem2;

public final class MainCanvas2 extends Canvas implements CommandListener, Runnable, PublicKeys {
	private static boolean initialized;
	private static int frameCount;
	private static int tickCount;
	private static String[] labels;
	/**
	 * Lazily filled by loadExtras on the first saveIntPair call, then written whole to store "49"
	 * after every change.
	 */
	private static unnamed.Preferences cachedSettings;
	private static String lastError;
	private static String pendingText;
	private static String savedText;
	private static Vector pendingEvents;
	public static String buttonLabel;
	public static boolean canSend;
	public static int screenWidth;
	public static String statusText;
	public static int screenHeight;
	public static boolean buttonEnabled;
	public static byte displayMode;
	public static Font largeFont;
	public static Graphics offscreenGraphics;
	/**
	 * Maps an image URL to the name of the record store holding its bytes, or to "" when the URL
	 * is known but has no bytes; loadImage and cacheResource lock on it.
	 */
	public static Hashtable imageCache;
	public static Image logoImage;
	public static unnamed.Preferences defaultProfile;
	public static boolean debugEnabled;
	public static String statusText2;
	public static int bottomY;
	public static Font smallFont;
	public static String titleText;
	public static Image iconImage;
	public static int bottomBarHeight;
	public static unnamed.Preferences profile;
	public static boolean soundEnabled;
	public static Font bodyFont;
	public static unnamed.Preferences currentPrefs;
	public static String userName;
	public static boolean vibrateEnabled;
	public static int fontSize;
	public static String password;
	/**
	 * Must be non-null before the preference and profile methods run, since they call getString on
	 * it without a null check.
	 */
	public static unnamed.Preferences accountSettings;
	public static boolean rememberPassword;
	public static int contentBottomY;
	public static String inputText;
	public static int scrollOffset;
	public static boolean autoLogin;
	public static String searchText;
	public static int selectedIndex;
	public static boolean connected;
	public static String sessionId;
	public static int unreadCount;
	public static boolean loggedIn;
	public static String versionText;
	public static int lineHeight;
	public static boolean fullScreen;
	public static int keyCode;
	public static boolean keyRepeat;
	public static String lastMessage;
	public static boolean paused;
	public static int headerHeight;
	public static String footerText;
	public static int topY;
	public static String errorText;
	public static boolean showHeader;
	public static int iconSize;
	public static boolean showFooter;
	public static int scrollBarWidth;
	public static boolean smallScreen;
	public static int maxVisibleItems;
	/**
	 * Starts false and is set to true when a saveIntAndTimestamp write fails; from then on that
	 * method skips writing.
	 */
	public static boolean pageEnabled;
	public static int centerX;
	public static int centerY;
	public static int marginX;
	public static int marginY;
	public static int imageSize;
	private Command extraCommand;
	private Command refreshCommand;
	private boolean paintPending;
	private int dirtyFlags;
	private boolean notifyPending;
	private int keyState;
	private boolean notifyPending2;
	private int repeatKey;
	private boolean closing;
	private boolean loading;
	private Command sendCommand;
	private Controller chatView;
	private unnamed.Task task;
	private unnamed.View view;
	private MenuItem2 selectedItem;
	private TextBox inputBox;
	private Thread workerThread;
	private Navigator navigator;
	private Command[] menuCommands;
	private Command cancelCommand;
	private TextBox messageBox;
	private Command okCommand;
	private Command chatCommand;
	private MenuItem2 activeItem;
	private Command deleteCommand;
	private Command instantMessageCommand;
	private Command callCommand;
	private Command exitCommand;
	private Command helpCommand;
	private Command backCommand;
	private Command selectCommand;
	private Command menuCommand;
	private Command optionsCommand;
	private Command saveCommand;
	private Vector messageQueue;
	private String currentUrl;
	private Command clearCommand;
	private Vector contactItems;
	private Command addCommand;
	private Vector chatItems;
	private Command editCommand;
	private Vector historyItems;
	private Command openCommand;
	private Command closeCommand;
	private Command nextCommand;
	private Command previousCommand;
	public unnamed.Preferences sessionPrefs;
	public Vector eventQueue;
	public Vector favoriteItems;
	public Contact2 pendingScreen;
	public long lastActivityTime;
	public Form form;
	public FakeDisplay display;
	public Vector contacts;
	public unnamed.Request request;
	public ChatService chatService;
	public unnamed.Options options;
	public unnamed.Session session;
	public Localizer localizer;
	public MenuItem2 currentItem;
	public Vector groups;
	public unnamed.Request pendingRequest;
	public Hashtable contactMap;
	public Contact2 activeDialog;
	public MenuItem2 lastItem;
	public Vector rooms;
	public Contact2 currentScreen;
	public Vector emoticons;
	public Contact2 errorDialog;
	public Vector menuItems;
	public Vector optionItems;
	public Vector extraItems;
	public Vector blockedList;
	public Vector searchResults;
	public Vector statusList;
	public Vector notices;
	public Vector downloads;
	public Vector pendingMessages;
	public boolean canDelete;
	public boolean canBlock;
	public boolean canReport;
	public boolean canLeave;
	public boolean canMute;
	public int layoutMode = 1;
	public boolean visible;
	public int screenState;
	public boolean refreshing;
	public int menuIndex;
	public boolean menuOpen;
	public int menuState;
	public int offsetIndex;
	public boolean sendEnabled;
	public boolean closed;

	static {
		// Registers this class with MultiME under the same suite name that every record-store call
		// below passes.
		MultiME.classLoaded("com.quavovia.Roshan.u");
		debugEnabled = true;
		iconSize = 12;
		maxVisibleItems = 25;
		displayMode = 1;
		inputText = "";
		searchText = "";
	}

	// Deletes every record store whose name starts with "e".
	public final boolean clearRecordStores2() {
		// Empties contactMap while holding its lock and then deletes matching stores, so nothing
		// can refill the map during the deletes.
		synchronized (contactMap) {
			contactMap.clear();
			try {
				String[] names = MultiME.listRecordStores("com.quavovia.Roshan.u");
				for (int i = 0; i < names.length; i++) {
					// A failed delete is ignored so the rest of the names are still tried; false
					// is returned only if listing the stores throws.
					if (names[i].startsWith("e")) {
						try {
							MultiME.deleteRecordStore(names[i].toString(), "com.quavovia.Roshan.u");
						}
						catch (Exception e) {}
					}
				}
				return true;
			}
			catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * Adds or replaces the key/value pair in the cached settings, then rewrites store "49" from
	 * scratch with the whole serialized table as record 1. Errors are swallowed, so the cache can
	 * hold a value that never reached storage.
	 */
	public static synchronized void saveIntPair(int key, int value) {
		if (cachedSettings == null) {
			loadExtras();
		}
		RecordStore store = null;
		cachedSettings.put(new MenuItem2((short) key, value));
		try {
			// The old store is deleted first so the new one holds exactly one record; if the store
			// does not exist the exception is ignored.
			MultiME.deleteRecordStore("49", "com.quavovia.Roshan.u");
		}
		catch (Exception e) {}
		try {
			store = MultiME.openRecordStore("49", true, "com.quavovia.Roshan.u");
			byte[] data = cachedSettings.toByteArray();
			store.addRecord(data, 0, data.length);
		}
		catch (Exception e) {}
		finally {
			closeStore(store);
		}
	}

	/**
	 * Writes the key and then the timestamp as decimal strings, for example key 7 and time 5000
	 * become records "7" and "5000". It returns true only when both records are added.
	 */
	public static final boolean saveIntAndTimestamp(int key, long timestamp) {
		RecordStore store = null;
		deleteCache();
		if (!pageEnabled) {
			try {
				store = MultiME.openRecordStore("32", true, "com.quavovia.Roshan.u");
				byte[] data = String.valueOf(key).getBytes();
				store.addRecord(data, 0, data.length);
				data = String.valueOf(timestamp).getBytes();
				store.addRecord(data, 0, data.length);
				return true;
			}
			catch (Exception e) {
				deleteCache();
				// After the first failure every later call returns false at once without touching
				// storage.
				pageEnabled = true;
			}
			finally {
				closeStore(store);
			}
		}
		return false;
	}

	/**
	 * Returns null when the URL was never registered or its store cannot be read. When the entry
	 * is the "" marker it returns a placeholder instead: image 132 when b is true, otherwise a
	 * 12-by-12 region cut at x 108, y 12 from image 129.
	 */
	public static Image loadImage(final String s, final boolean b) {
		synchronized (imageCache) {
			RecordStore recordStore = null;
			if (!imageCache.containsKey(s)) {
				return null;
			}
			// A stored name means real bytes exist; the "" marker that cacheResource records for a
			// null array skips to the placeholder branch.
			if (imageCache.get(s) != "") {
				try {
					recordStore = MultiME.openRecordStore(imageCache.get(s).toString(), false, "com.quavovia.Roshan.u");
					final byte[] record = recordStore.getRecord(1);
					if (record == null) {
						return null;
					}
					final Image image = Image.createImage(record, 0, record.length);
					// record 2 holds the time the image was last used
					final String string = Long.toString(new Date().getTime());
					// Reading an image refreshes its timestamp, so the most recently viewed images
					// carry the newest times.
					recordStore.setRecord(2, string.getBytes(), 0, string.getBytes().length);
					return image;
				}
				catch (Exception ex) {
					return null;
				}
				finally {
					closeStore(recordStore);
				}
			}
			if (b) {
				return Localizer.getImage(132);
			}
			return Image.createImage(Localizer.getImage(129), 108, 12, 12, 12, 0);
		}
	}

	/**
	 * Non-http names go through buildImageUrl first, so both forms of a name share one cache key.
	 * Bytes go into a fresh store named "i" plus the current millisecond count, for example
	 * "i123456789", with the bytes as record 1 and the time as record 2.
	 */
	public final boolean cacheResource(final String s, final byte[] array) {
		synchronized (imageCache) {
			final String string = Long.toString(new Date().getTime());
			RecordStore recordStore = null;
			String s2;
			if (s.startsWith("http")) {
				s2 = s;
			}
			else {
				s2 = buildImageUrl(s);
			}
			if (array != null) {
				final String s3 = "i" + string;
				try {
					recordStore = MultiME.openRecordStore(s3, true, "com.quavovia.Roshan.u");
					recordStore.addRecord(array, 0, array.length);
					// The timestamp is all ASCII digits, so its char count equals its byte count.
					recordStore.addRecord(string.getBytes(), 0, string.length());
				}
				catch (RecordStoreFullException ex) {
					closeStore(recordStore);
					// When storage is full and the cache still has entries, the half-written store
					// is removed, clearRecordStores runs and the whole call is retried. With an
					// empty cache it gives up and returns false.
					if (!imageCache.isEmpty()) {
						try {
							MultiME.deleteRecordStore(s3, "com.quavovia.Roshan.u");
						}
						catch (Exception ex2) {}
						clearRecordStores();
						return cacheResource(s, array);
					}
					return false;
				}
				catch (Exception ex) {
					closeStore(recordStore);
					try {
						MultiME.deleteRecordStore(s3, "com.quavovia.Roshan.u");
					}
					catch (Exception ex2) {}
					return false;
				}
				finally {
					closeStore(recordStore);
				}
				// store "40" maps the image URL to the name of its record store
				try {
					recordStore = MultiME.openRecordStore("40", true, "com.quavovia.Roshan.u");
					final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
					dataOutputStream.writeUTF(s2);
					dataOutputStream.writeUTF(s3);
					dataOutputStream.flush();
					dataOutputStream.close();
					recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
				}
				catch (RecordStoreFullException ex) {
					closeStore(recordStore);
					if (!imageCache.isEmpty()) {
						try {
							MultiME.deleteRecordStore(s3, "com.quavovia.Roshan.u");
						}
						catch (Exception ex2) {}
						clearRecordStores();
						return cacheResource(s, array);
					}
					return false;
				}
				catch (Exception ex) {
					closeStore(recordStore);
					try {
						MultiME.deleteRecordStore(s3, "com.quavovia.Roshan.u");
					}
					catch (Exception ex2) {}
					return false;
				}
				finally {
					closeStore(recordStore);
				}
				// The URL is registered only after both the image store and its "40" index entry
				// were written, so loadImage never sees a half-written entry.
				imageCache.put(s2, s3);
				return true;
			}
			// A null array registers the URL with the "" marker and writes nothing to storage.
			imageCache.put(s2, "");
			return true;
		}
	}

	/**
	 * Reads a properties resource bundled in the application as "/" plus name and returns null if
	 * it is missing or cannot be parsed.
	 */
	private static unnamed.Preferences loadResource(String name) {
		unnamed.Preferences properties = new unnamed.Preferences();
		InputStream stream = null;
		try {
			stream = MultiME.getResourceAsStream(new Object().getClass(), "/" + name, "com.quavovia.Roshan.u");
			properties.load(stream);
		}
		catch (Exception e) {
			return null;
		}
		finally {
			try {
				if (stream != null) {
					stream.close();
				}
			}
			catch (Exception e) {}
		}
		return properties;
	}

	/**
	 * With b true, or when store "37" belongs to another account, both profile stores are deleted.
	 * Whenever nothing could be read, the bundled "default_v2" resource is returned instead.
	 */
	public static unnamed.Preferences loadProfile(final boolean b) {
		unnamed.Preferences properties = null;
		RecordStore open = null;
		if (!b && isProfileCurrent()) {
			try {
				open = MultiME.openRecordStore("33", false, "com.quavovia.Roshan.u");
				(properties = new unnamed.Preferences()).load(new ByteArrayInputStream(open.getRecord(1)));
			}
			catch (Exception e) {}
			finally {
				closeStore(open);
			}
		}
		else {
			try {
				MultiME.deleteRecordStore("33", "com.quavovia.Roshan.u");
				MultiME.deleteRecordStore("37", "com.quavovia.Roshan.u");
			}
			catch (Exception e) {}
		}
		if (properties == null) {
			return loadResource("default_v2");
		}
		return properties;
	}

	/**
	 * With b true the stored preferences are deleted rather than read. Either way, key 6 of
	 * accountSettings is set to the language actually used and saveSettings is called before
	 * returning.
	 */
	public final unnamed.Preferences loadPreferences(final boolean b) {
		RecordStore open = null;
		unnamed.Preferences properties = null;
		if (!b) {
			try {
				open = MultiME.openRecordStore("45", false, "com.quavovia.Roshan.u");
				(properties = new unnamed.Preferences()).load(new ByteArrayInputStream(open.getRecord(1)));
			}
			catch (Exception e) {}
			finally {
				closeStore(open);
			}
		}
		else {
			try {
				MultiME.deleteRecordStore("45", "com.quavovia.Roshan.u");
			}
			catch (Exception e) {}
		}
		// Stored preferences are kept only when their key 1 equals accountSettings key 6 and their
		// key 361 is "1". In every other case, including no stored copy, the bundled "en-US"
		// resource is loaded and key 6 becomes "en-US".
		if (properties != null && accountSettings.getString((short) 6).equals(properties.getString((short) 1))) {
			if (properties.getString((short) 361) != null && properties.getString((short) 361).equals("1")) {
				accountSettings.put(new MenuItem2((short) 6, properties.getString((short) 1)));
			}
			else {
				accountSettings.put(new MenuItem2((short) 6, "en-US"));
				properties = loadResource("en-US");
			}
		}
		else {
			accountSettings.put(new MenuItem2((short) 6, "en-US"));
			properties = loadResource("en-US");
		}
		saveSettings();
		return properties;
	}

	/**
	 * The old store "45" is deleted before writing, so a failed write leaves no stored preferences
	 * while the static fields keep their old values.
	 */
	public final boolean savePreferences(final unnamed.Preferences currentPrefs) {
		boolean b = true;
		RecordStore open = null;
		try {
			MultiME.deleteRecordStore("45", "com.quavovia.Roshan.u");
		}
		catch (Exception ex) {}
		try {
			final byte[] data = currentPrefs.toByteArray();
			open = MultiME.openRecordStore("45", true, "com.quavovia.Roshan.u");
			open.addRecord(data, 0, data.length);
		}
		catch (Exception ex2) {
			b = false;
		}
		finally {
			closeStore(open);
		}
		if (b) {
			// Only a successful write updates the static currentPrefs and accountSettings key 6
			// and persists the settings.
			MainCanvas2.currentPrefs = currentPrefs;
			accountSettings.put(new MenuItem2((short) 6, currentPrefs.getString((short) 1)));
			saveSettings();
		}
		return b;
	}

	/**
	 * Replaces store "33" with the serialized profile and store "37" with accountSettings key 1,
	 * so that isProfileCurrent can later match the profile to the account.
	 */
	public static void saveProfile(final unnamed.Preferences properties) {
		RecordStore open = null;
		try {
			MultiME.deleteRecordStore("33", "com.quavovia.Roshan.u");
			MultiME.deleteRecordStore("37", "com.quavovia.Roshan.u");
		}
		catch (Exception ex) {}
		try {
			final byte[] data = properties.toByteArray();
			open = MultiME.openRecordStore("33", true, "com.quavovia.Roshan.u");
			open.addRecord(data, 0, data.length);
		}
		catch (Exception ex2) {}
		finally {
			closeStore(open);
		}
		// store "37" remembers which account the saved profile belongs to
		try {
			open = MultiME.openRecordStore("37", true, "com.quavovia.Roshan.u");
			open.addRecord(accountSettings.getString((short) 1).getBytes(), 0, accountSettings.getString((short) 1).length());
		}
		catch (Exception ex5) {}
		finally {
			closeStore(open);
		}
	}

	/**
	 * Returns false only when store "37" holds a name and accountSettings key 1 is null or
	 * different. For example, a stored "bob" against a current "alice" gives false. A missing or
	 * unreadable store counts as current.
	 */
	public static boolean isProfileCurrent() {
		RecordStore open = null;
		String string = null;
		try {
			open = MultiME.openRecordStore("37", false, "com.quavovia.Roshan.u");
			string = new String(open.getRecord(1));
		}
		catch (Exception ex) {}
		finally {
			closeStore(open);
		}
		if (string != null && (accountSettings.getString((short) 1) == null || !accountSettings.getString((short) 1).equals(string))) {
			return false;
		}
		return true;
	}

	/**
	 * Slots 1 to 8 map to stores "17" to "24", so slot 3 reads "19". The first read of a slot
	 * seeds record 1 with "0" and returns 0.
	 */
	private static int loadCounter(final int n) {
		RecordStore recordStore = null;
		int value = 0;
		try {
			switch (n) {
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
			// Any other slot leaves recordStore null, and the exception this causes is caught so
			// the method returns 0. Unparsable record text also returns 0.
			default:
				recordStore = null;
				break;
			}
			if (recordStore.getNumRecords() == 0) {
				final byte[] bytes = ("" + 0).getBytes();
				recordStore.addRecord(bytes, 0, bytes.length);
			}
			else {
				value = Integer.parseInt(new String(recordStore.getRecord(1)));
			}
		}
		catch (Exception ex) {
			return 0;
		}
		finally {
			closeStore(recordStore);
		}
		return value;
	}
}
