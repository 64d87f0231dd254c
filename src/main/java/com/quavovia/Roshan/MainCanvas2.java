/*
 * Keeps the app's persistent data in MIDP record stores of the "com.quavovia.Roshan.u" suite,
 * reached through MultiME. It covers integer settings, a downloaded profile, language preferences,
 * per-slot counters and an image cache that maps URLs to the record stores holding image bytes.
 * Most writers rebuild a store by deleting it and creating it again with a single record, so a
 * failed write leaves the store missing and later readers fall back to a bundled resource. Image
 * caching and lookup synchronize on the shared imageCache table, and clearResourceCache
 * synchronizes on resourceIndex. The preference methods read and update the shared static
 * userPrefs, which must be set before they run.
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
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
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

public final class MainCanvas2 extends Canvas implements CommandListener, Runnable, PublicKeys {
	/**
	 * Lets incrementBusy notify the worker only once; while it stays set, later calls only raise
	 * busyCount.
	 */
	private static boolean busy;
	/**
	 * Redraw bits gathered by requestRepaint; several requests made before the next paint add up in
	 * one value.
	 * Repaint bitmask read by paint. Integer.MAX_VALUE forces a full redraw, and since it has
	 * every low bit set, every (redrawFlags & n) > 0 test also passes. Bit 1 draws the tab strip,
	 * bits 2, 64 and 128 draw the tab content, 4 the dialog stack, 8 the item list and 16 the
	 * active dialog. The exact value 32 skips the soft-key update. paint resets it to 0 on its
	 * normal exit.
	 */
	private static int redrawFlags;
	/**
	 * Counts the 250 ms animation ticks between blink toggles; the run loop keeps it between 0 and
	 * 2 and resets it when animation stops.
	 */
	private static int tickCount;
	private static String[] dialogAction;
	/**
	 * Lazily filled by loadIntSettings on the first saveSetting call, then written whole to store "49"
	 * after every change.
	 * Filled on the first loadIntSetting call; defaults are stored here when first read, so later reads
	 * return the stored value.
	 * Set by loadIntSettings from record 1 of store "49"; after that call it is never null,
	 * though it may be empty.
	 */
	private static unnamed.SettingsStore settings;
	/**
	 * paint compares the string returned by emoticonPalette.paint on screen 7 against this value, and
	 * skips the follow-up when they are equal.
	 */
	private static String pendingResourceName;
	private static String calleeNumber;
	private static String callerNumber;
	private static Vector contactMobiles;
	public static String serverNotice;
	/**
	 * Companion flags im2SignedIn, im4SignedIn, im6SignedIn, im3SignedIn and im7SignedIn pair with
	 * im2Configured, im4Configured, im6Configured, im3Configured and im7Configured respectively. In
	 * buildImAccountOptionsMenu a set companion switches the first label from string 296 to 297.
	 */
	public static boolean im6SignedIn;
	public static int contentHeight;
	public static String mailUrl;
	public static int boldEllipsisWidth;
	public static boolean im3Configured;
	public static byte serverNoticeMode;
	public static Font normalFont;
	public static Graphics measureGraphics;
	/**
	 * Maps an image URL to the name of the record store holding its bytes, or to "" when the URL
	 * is known but has no bytes; loadCachedImage and cacheData lock on it.
	 * Filled from a record store during setup, with the map itself used as the lock while it is
	 * filled.
	 * Maps a key to a record store name. evictOldestCachedImages locks this table and removes entries
	 * from it.
	 */
	public static Hashtable imageCache;
	public static Image displayPictureImage;
	public static unnamed.SettingsStore defaultConfig;
	public static boolean mobileVerified;
	public static String appVersion;
	/**
	 * The constructor sets this to 1 when flag 10 reads 1 and to 2 otherwise; continueAfterLogin tests
	 * it together with flag 10.
	 */
	public static int connectionType;
	public static Font boldFont;
	public static String ownMessageTokens;
	public static Image logoImage;
	public static int screenWidth;
	public static unnamed.SettingsStore serverConfig;
	public static boolean im2SignedIn;
	public static Font largeFont;
	public static unnamed.SettingsStore languagePack;
	public static String mobileNumber;
	public static boolean im4SignedIn;
	public static int screenHeight;
	public static String platformName;
	/**
	 * Must be non-null before the preference and profile methods run, since they call getString on
	 * it without a null check.
	 * Filled by the constructor from store "46", the same store that saveUserPrefs writes back to
	 * record 1.
	 * Read directly by the profile, status and detail builders with no null check, so it must be
	 * assigned before they run. The status builder treats integer keys 5, 7 and 8 as on only when
	 * they equal exactly 1.
	 */
	public static unnamed.SettingsStore userPrefs;
	public static boolean im3SignedIn;
	public static int tabBarHeight;
	public static String inputText;
	public static int viewHeight;
	public static boolean im7SignedIn;
	public static String pendingRecipient;
	public static int viewWidth;
	/**
	 * im2Configured, im4Configured, im6Configured, im3Configured and im7Configured each add one entry to
	 * the alerts menu. Each also enables the last entry of the matching tab menu.
	 */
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
	/**
	 * Default of 12 comes from staticClinitSuperClone, and the cleaning routine zeroes it.
	 */
	public static int iconSize;
	public static boolean versionNoticeShown;
	public static int thumbnailSize;
	public static boolean animating;
	/**
	 * Default of 25 comes from staticClinitSuperClone, and the cleaning routine zeroes it.
	 */
	public static int doubleRowHeight;
	/**
	 * Starts false and is set to true when a saveIdAndTime write fails; from then on that
	 * method skips writing.
	 */
	public static boolean idStoreFailed;
	public static int previewSizeMode;
	/**
	 * Selects the base view in paint. Values 10, 6, 50, 55 and 48 draw the session's tabs, and
	 * any other value draws a full-screen view or form.
	 * Chooses which screen-specific branch handles a key once no dialog, menu or item list has
	 * taken it; the values with handlers here are 6, 7, 10, 17, 18, 36, 47, 48, 49, 50, 55 and 59.
	 */
	public static int currentScreen;
	public static int serverPort;
	public static int timeout;
	/**
	 * Written only by buildPhotoSourceMenu, where it ends up holding the mode argument.
	 * Checked only on FIRE when messageBox is showing: a value of 7 dispatches sendMessageCommand, and
	 * any other value ignores the key.
	 */
	public static int inputMode;
	private Command okCommand;
	/**
	 * The command that the soft-key assignment in paint treats as primary. Some branches change
	 * the soft keys but leave this field as it was.
	 * Default FIRE action whenever a menu or item list is open, on screen 50 with a selection, and
	 * on screens without their own FIRE handling; when it is null those FIRE presses do nothing.
	 */
	private Command fireCommand;
	private boolean startingUp;
	private int photoChatType;
	private boolean probingCamera;
	/**
	 * Outstanding busy count; decrementBusy decrements it and clearBusy zeroes it, and both stop the
	 * blink.
	 * Raised on every incrementBusy call, including calls that don't notify, so it keeps count of
	 * requests made while the worker is already flagged.
	 */
	private int busyCount;
	/**
	 * Set on screen 7 just before notify() is called on this canvas, when the rendered string
	 * matches an item from findResource.
	 */
	private boolean fullRepaintPending;
	/**
	 * Size index of the next camera snapshot to try; indexes 1 to 8 are probed in turn and a value
	 * above 8 ends the probe.
	 */
	private int probeSizeIndex;
	private boolean resetPending;
	private boolean skipNextBackHandling;
	private Command backCommand;
	private Main midlet;
	private unnamed.FilePicker filePicker;
	private unnamed.CameraCapture cameraCapture;
	private MenuItem soundClip;
	private TextBox inputBox;
	private Thread workerThread;
	private ChatSession chatSession;
	/**
	 * The left and right commands last given to setSoftKeys, compared by reference so an unchanged
	 * pair is not re-added.
	 */
	private Command[] softKeys;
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
	/**
	 * Tokens from the first argument of setTokens. Their order sets both the child order in
	 * rebuildEmoticonPalette and which prefix matchTokens tries first.
	 */
	private Vector paletteTokens;
	private Command emoticonsCommand;
	/**
	 * Tokens from the second argument of setTokens. matchTokens tries these only when no
	 * paletteTokens token matched at a position.
	 */
	private Vector extraEmoticonCodes;
	private Command styleCommand;
	/**
	 * Queue of SettingsStore messages; pushPrompt appends while holding this vector's own
	 * monitor.
	 */
	private Vector pendingPrompts;
	private Command insertNameCommand;
	private Command openLinkCommand;
	private Command writeCommand;
	private Command joinRoomCommand;
	public unnamed.SettingsStore imSettingsPacket;
	/**
	 * Merged into the end of the group menu by buildGroupMenu.
	 */
	public Vector groupMenuExtras;
	/**
	 * Merged into the list menu only when the current menu is neither count 3 nor count 2 and its
	 * mode is 1.
	 */
	public Vector privateChatMenuExtras;
	/**
	 * While non-null, the arrow keys, FIRE and repeats of all keys are ignored.
	 */
	public AlertBox waitDialog;
	public long lastNotifyTime;
	public Form cameraForm;
	public FakeDisplay display;
	/**
	 * Merged into the profile menu by buildMyStatusMenu.
	 */
	public Vector ownRowMenuExtras;
	public unnamed.ContactEntry selectedGroup;
	public AlertManager alertManager;
	public unnamed.ContactList contactList;
	/**
	 * Supplies the current menu that buildChatOptionsMenu reads through getCurrentMenu(currentIndex); it
	 * must be non-null before that builder runs.
	 * open tabs
	 */
	public unnamed.ChatStore chatStore;
	public Strings strings;
	public MenuItem emoticonPalette;
	/**
	 * Merged into the friends menu by buildMailMenu.
	 */
	public Vector mailRowMenuExtras;
	public unnamed.ContactEntry selectedContact;
	/**
	 * Maps a screen name either to a MenuItem or to a String naming another cache key, which
	 * findResource follows one step.
	 * Holds two kinds of value: a MenuItem under its id, and the owning id String under each
	 * extra keyword added by registerItem.
	 */
	public Hashtable resourceIndex;
	/**
	 * wait screen shown after logging out
	 */
	public AlertBox loginStrip;
	public MenuItem roomDirectory;
	/**
	 * Merged into the inbox menu by buildLinkMenu.
	 */
	public Vector linkRowMenuExtras;
	public AlertBox currentForm;
	/**
	 * Merged into the per-contact menu only in its full form, when neither far nor flag2 is set.
	 */
	public Vector contactMenuExtras;
	public AlertBox textScreen;
	/**
	 * Merged into the end of the detail menu by buildMainSettingsMenu.
	 */
	public Vector settingsMenuExtras;
	public Vector alertsMenuExtras;
	/**
	 * Extra entries appended to the menu by buildRoomOptionsMenu through appendItems.
	 */
	public Vector roomDirectoryMenuExtras;
	/**
	 * Merged into the list menu when the current menu has count 2.
	 */
	public Vector groupChatMenuExtras;
	/**
	 * Merged into the list menu when the current menu has count 3.
	 */
	public Vector roomChatMenuExtras;
	/**
	 * Stack of menu pages; pushScreen lays each page out before adding it, and updateItemValue edits
	 * the page on top.
	 * Used as a stack whose top is the last element; getTopScreen, popScreen and clearScreenStack all
	 * lock on this Vector.
	 * Stacked dialogs drawn bottom to top, each one shifted 10 pixels to the right. paint locks
	 * the vector while it iterates over it.
	 * Stack of menus pushed by RIGHT on screen 17, FIRE on a kind 1 contact and the pound key;
	 * LEFT pops it, but never below one entry.
	 */
	public Vector menuStack;
	/**
	 * Also a stack whose top is the last element, read by getTopModal and shrunk by popModal.
	 * Modal items, of which only the last element is drawn. paint locks the vector while drawing.
	 * While non-empty, LEFT, RIGHT and the digit keys are ignored, and FIRE only dispatches
	 * fireCommand.
	 */
	public Vector modalStack;
	public Vector styleColors;
	/**
	 * Pending alerts, looked at by paint through firstElement only while the main screens show
	 * with no overlay open.
	 */
	public Vector pendingInvitations;
	public boolean muted;
	public boolean inWelcomeFlow;
	public boolean blinkPhase;
	public boolean initialized;
	public boolean sessionEnded;
	public int alertOption = 1;
	/**
	 * imType4Enabled, imType8Enabled, imType5Enabled, imType7Enabled and imType6Enabled gate the mode-specific action entry in
	 * buildChatOptionsMenu for modes 4, 8, 5, 7 and 6 respectively.
	 */
	public boolean imType4Enabled;
	public int ownPresence;
	public boolean imType6Enabled;
	public int loginPresence;
	public boolean imType8Enabled;
	/**
	 * Compared against 85 to 89 in buildImAccountOptionsMenu, the same ids that buildImAccountsMenu gives its
	 * per-flag entries. Any other value yields itemId 0 and the default label.
	 */
	public int imAccountId;
	public int imLoginStep;
	public boolean imType5Enabled;
	public boolean imType7Enabled;

	static {
		// Registers this class with MultiME under the same suite name that every record-store call
		// below passes.
		MultiME.classLoaded("com.quavovia.Roshan.u");
		mobileVerified = true;
		iconSize = 12;
		doubleRowHeight = 25;
		serverNoticeMode = 1;
		inputText = "";
		pendingRecipient = "";
	}

	// Deletes every record store whose name starts with "e".
	public final boolean clearResourceCache() {
		// Empties resourceIndex while holding its lock and then deletes matching stores, so nothing
		// can refill the map during the deletes.
		synchronized (resourceIndex) {
			resourceIndex.clear();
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
	public static synchronized void saveSetting(int key, int value) {
		if (settings == null) {
			loadIntSettings();
		}
		RecordStore store = null;
		settings.put(new MenuItem((short) key, value));
		try {
			// The old store is deleted first so the new one holds exactly one record; if the store
			// does not exist the exception is ignored.
			MultiME.deleteRecordStore("49", "com.quavovia.Roshan.u");
		}
		catch (Exception e) {}
		try {
			store = MultiME.openRecordStore("49", true, "com.quavovia.Roshan.u");
			byte[] data = settings.toBytes();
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
	public static final boolean saveIdAndTime(int key, long timestamp) {
		RecordStore store = null;
		deleteIdAndTime();
		if (!idStoreFailed) {
			try {
				store = MultiME.openRecordStore("32", true, "com.quavovia.Roshan.u");
				byte[] data = String.valueOf(key).getBytes();
				store.addRecord(data, 0, data.length);
				data = String.valueOf(timestamp).getBytes();
				store.addRecord(data, 0, data.length);
				return true;
			}
			catch (Exception e) {
				deleteIdAndTime();
				// After the first failure every later call returns false at once without touching
				// storage.
				idStoreFailed = true;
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
	public static Image loadCachedImage(final String s, final boolean b) {
		synchronized (imageCache) {
			RecordStore recordStore = null;
			if (!imageCache.containsKey(s)) {
				return null;
			}
			// A stored name means real bytes exist; the "" marker that cacheData records for a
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
				return Strings.getImage(132);
			}
			return Image.createImage(Strings.getImage(129), 108, 12, 12, 12, Sprite.TRANS_NONE);
		}
	}

	/**
	 * Non-http names go through buildImageUrl first, so both forms of a name share one cache key.
	 * Bytes go into a fresh store named "i" plus the current millisecond count, for example
	 * "i123456789", with the bytes as record 1 and the time as record 2.
	 */
	public final boolean cacheData(final String s, final byte[] array) {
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
					// is removed, evictOldestCachedImages runs and the whole call is retried. With an
					// empty cache it gives up and returns false.
					if (!imageCache.isEmpty()) {
						try {
							MultiME.deleteRecordStore(s3, "com.quavovia.Roshan.u");
						}
						catch (Exception ex2) {}
						evictOldestCachedImages();
						return cacheData(s, array);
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
						evictOldestCachedImages();
						return cacheData(s, array);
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
				// were written, so loadCachedImage never sees a half-written entry.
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
	private static unnamed.SettingsStore loadDefaultConfig(String name) {
		unnamed.SettingsStore properties = new unnamed.SettingsStore();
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
	public static unnamed.SettingsStore loadServerConfig(final boolean b) {
		unnamed.SettingsStore properties = null;
		RecordStore open = null;
		if (!b && isConfigCurrent()) {
			try {
				open = MultiME.openRecordStore("33", false, "com.quavovia.Roshan.u");
				(properties = new unnamed.SettingsStore()).load(new ByteArrayInputStream(open.getRecord(1)));
			}
			catch (Exception e) {
				// a store that can't be read gives the bundled default, not an empty profile
				properties = null;
			}
			finally {
				closeStore(open);
			}
		}
		else {
			try {
				MultiME.deleteRecordStore("33", "com.quavovia.Roshan.u");
			}
			catch (Exception e) {}
			try {
				MultiME.deleteRecordStore("37", "com.quavovia.Roshan.u");
			}
			catch (Exception e) {}
		}
		if (properties == null) {
			return loadDefaultConfig("default_v2");
		}
		return properties;
	}

	/**
	 * With b true the stored preferences are deleted rather than read. Either way, key 6 of
	 * userPrefs is set to the language actually used and saveUserPrefs is called before
	 * returning.
	 */
	public final unnamed.SettingsStore loadLanguagePack(final boolean b) {
		RecordStore open = null;
		unnamed.SettingsStore properties = null;
		if (!b) {
			try {
				open = MultiME.openRecordStore("45", false, "com.quavovia.Roshan.u");
				(properties = new unnamed.SettingsStore()).load(new ByteArrayInputStream(open.getRecord(1)));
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
		// Stored preferences are kept only when their key 1 equals userPrefs key 6 and their
		// key 361 is "1". In every other case, including no stored copy, the bundled "en-US"
		// resource is loaded and key 6 becomes "en-US".
		if (properties != null && userPrefs.get((short) 6).equals(properties.get((short) 1))) {
			if (properties.get((short) 361) != null && properties.get((short) 361).equals("1")) {
				userPrefs.put(new MenuItem((short) 6, properties.get((short) 1)));
			}
			else {
				userPrefs.put(new MenuItem((short) 6, "en-US"));
				properties = loadDefaultConfig("en-US");
			}
		}
		else {
			userPrefs.put(new MenuItem((short) 6, "en-US"));
			properties = loadDefaultConfig("en-US");
		}
		saveUserPrefs();
		return properties;
	}

	/**
	 * The old store "45" is deleted before writing, so a failed write leaves no stored preferences
	 * while the static fields keep their old values.
	 */
	public final boolean saveLanguagePack(final unnamed.SettingsStore currentPrefs) {
		boolean b = true;
		RecordStore open = null;
		try {
			MultiME.deleteRecordStore("45", "com.quavovia.Roshan.u");
		}
		catch (Exception ex) {}
		try {
			final byte[] data = currentPrefs.toBytes();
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
			// Only a successful write updates the static languagePack and userPrefs key 6
			// and persists the settings.
			MainCanvas2.languagePack = currentPrefs;
			userPrefs.put(new MenuItem((short) 6, currentPrefs.get((short) 1)));
			saveUserPrefs();
		}
		return b;
	}

	/**
	 * Replaces store "33" with the serialized profile and store "37" with userPrefs key 1,
	 * so that isConfigCurrent can later match the profile to the account.
	 */
	public static void saveServerConfig(final unnamed.SettingsStore properties) {
		RecordStore open = null;
		try {
			MultiME.deleteRecordStore("33", "com.quavovia.Roshan.u");
		}
		catch (Exception ex) {}
		try {
			MultiME.deleteRecordStore("37", "com.quavovia.Roshan.u");
		}
		catch (Exception ex) {}
		try {
			final byte[] data = properties.toBytes();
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
			// the byte count, which exceeds the char count for a name beyond ASCII
			final byte[] name = userPrefs.get((short) 1).getBytes();
			open.addRecord(name, 0, name.length);
		}
		catch (Exception ex5) {}
		finally {
			closeStore(open);
		}
	}

	/**
	 * Returns false only when store "37" holds a name and userPrefs key 1 is null or
	 * different. For example, a stored "bob" against a current "alice" gives false. A missing or
	 * unreadable store counts as current.
	 */
	public static boolean isConfigCurrent() {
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
		if (string != null && (userPrefs.get((short) 1) == null || !userPrefs.get((short) 1).equals(string))) {
			return false;
		}
		return true;
	}

	/**
	 * Slots 1 to 8 map to stores "17" to "24", so slot 3 reads "19". The first read of a slot
	 * seeds record 1 with "0" and returns 0.
	 */
	private static int readCaptureSupport(final int n) {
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

    /*
     * Serves as the app's main canvas and also as its background worker thread, with static helpers
     * that persist small values in record stores. Single values are written to the first record of a
     * named store, a key/value pair occupies records one and two of one store, and list stores keep
     * either unique entries or at most three history entries. The run loop does a one-time setup while
     * startingUp is true: it loads stored pairs, starts the chat, input and background services, builds
     * the text boxes and session thread, and then either restores a saved session or shows the
     * first-run dialog. Every later pass handles, in priority order, a camera snapshot probe, a
     * pending redraw, a pending reconnect, and then blink and animation timing, or else waits up to
     * thirty seconds. The loop and the drawing code share the static currentScreen, busy, animating and
     * tickCount values.
     */

    // Stores whether a camera snapshot with the given size index worked
    private static void saveCaptureSupport(int var, int state) {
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
    public static void saveRecord(String name, String value) {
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
    public static String storeOrLookupPair(String key, String value) {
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
    private static Vector readAllRecords(String name) {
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

    public static Vector readConnectionErrors() {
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
    public static void logConnectionError(String entry, boolean flag) {
        RecordEnumeration re = null;
        RecordStore rs = null;
        // With connectionType 5 and entry "hi", the stored text is "CT:5:hi".
        entry = "CT:" + connectionType + ":" + entry;
        try {
            rs = MultiME.openRecordStore("41", true, "com.quavovia.Roshan.u");
            byte[] bytes = entry.getBytes();
            // When three or more records exist, the oldest (the lowest id, as ids grow with each
            // add; the enumeration is unordered) is deleted before the add, so the count stays at
            // three.
            if (rs.getNumRecords() >= 3) {
                re = rs.enumerateRecords(null, null, false);
                int oldest = re.nextRecordId();
                while (re.hasNextElement()) {
                    oldest = Math.min(oldest, re.nextRecordId());
                }
                rs.deleteRecord(oldest);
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
            if (!startingUp) {
                if (probingCamera) {
                    if (probeSizeIndex <= 8) {
                        Player player = null;
                        int sizeIndex = probeSizeIndex;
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
                            // Only previewSizeMode 1 sets a display size, and a smaller one when the
                            // platform string contains the checked model name.
                            if (previewSizeMode == 1) {
                                if (platformName.indexOf("EricssonW300c") < 0) {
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
                                    saveCaptureSupport(sizeIndex, 1);
                                }
                            } catch (Exception e) {
                                saveCaptureSupport(sizeIndex, 0);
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
                        probeSizeIndex++;
                        synchronized (waitDialog) {
                            // Progress shows probeSizeIndex times ten after the increment: probing
                            // index 1 shows 20% and probing index 8 shows 90%.
                            waitDialog.setText(Strings.get(238) + (probeSizeIndex * 10) + "%");
                        }
                    } else {
                        // Reached on the pass after index 8, so the probe ends once, then menus
                        // and commands are rebuilt and a full redraw is requested.
                        probingCamera = false;
                        saveSetting(9, 1);
                        closeProgressDialog();
                        buildCameraMenu();
                        requestRepaint(Integer.MAX_VALUE);
                    }
                    // Probe passes do not sleep, so the eight sizes are tried back to back with a
                    // repaint after each.
                    repaint();
                    continue;
                }
                if (!fullRepaintPending) {
                    if (!resetPending) {
                        // Blinking without animation toggles blinkPhase every 750 ms.
                        if (busy && !animating) {
                            blinkPhase = !blinkPhase;
                            requestRepaint(1);
                            try {
                                Thread.sleep(750);
                            } catch (Exception e) {}
                            continue;
                        }
                        if (!busy && animating) {
                            // Animation keeps running only on screen 6, with a redraw every 250
                            // ms; on any other screen it is switched off and the step count reset.
                            if (currentScreen == 6) {
                                synchronized (this) {
                                    try {
                                        Thread.sleep(250);
                                    } catch (Exception e) {}
                                }
                                requestRepaint(2);
                                continue;
                            }
                            tickCount = 0;
                            animating = false;
                            continue;
                        }
                        // With both flags set, tickCount goes 0, 1, 2 over three 250 ms ticks and
                        // the toggle happens at 2, so blinkPhase still flips every 750 ms, the same
                        // rate as blinking alone.
                        if (busy && animating) {
                            if (currentScreen != 6) {
                                tickCount = 0;
                                animating = false;
                                continue;
                            }
                            try {
                                Thread.sleep(250);
                            } catch (Exception e) {}
                            // Blink toggles on every third animation step
                            if (tickCount == 2) {
                                blinkPhase = !blinkPhase;
                                tickCount = 0;
                                requestRepaint(Integer.MAX_VALUE);
                                continue;
                            }
                            tickCount++;
                            requestRepaint(2);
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
                    resetPending = false;
                    Strings.clearEntryIndex();
                    clearResourceCache();
                    resourceIndex.clear();
                    emoticonPalette = new MenuItem(this, false);
                    rebuildEmoticonPalette();
                    restartSession();
                    continue;
                }
                // Cleared before the redraw so that a request made during the redraw is seen on
                // the next pass.
                fullRepaintPending = false;
                requestRepaint(Integer.MAX_VALUE);
                continue;
            }
            // First pass: load stored pairs and set up services and screens
            synchronized (imageCache) {
                RecordStore rs = null;
                RecordEnumeration re = null;
                try {
                    rs = MultiME.openRecordStore("40", false, "com.quavovia.Roshan.u");
                    if (rs.getNumRecords() > 0) {
                        re = rs.enumerateRecords(null, null, false);
                        while (re.hasNextElement()) {
                            byte[] record = re.nextRecord();
                            ByteArrayInputStream bais = new ByteArrayInputStream(record);
                            DataInputStream dis = new DataInputStream(bais);
                            String key = dis.readUTF();
                            String value = dis.readUTF();
                            imageCache.put(key, value);
                            dis.close();
                            bais.close();
                        }
                    }
                } catch (Exception e) {
                } finally {
                    closeStore(rs);
                    if (re != null) {
                        re.destroy();
                    }
                }
            }
            // These settings are read before the services are created, and featureEnabled is set
            // right after the chat service starts.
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
            // Both text boxes take up to 320 characters of any text; this canvas handles their
            // commands.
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
            // A saved session is restored only when account string 1 is non-empty and the store
            // named "25" holds a value. Auto-login further needs integer settings 5 and 8 equal to
            // 1 and non-empty strings 1 and 2.
            if (userPrefs.getString((short) 1).length() > 0 && readStoreString("25") != null) {
                showLoginForm();
                if (userPrefs.getInt((short) 5).intValue() == 1
                        && userPrefs.getInt((short) 8).intValue() == 1
                        && userPrefs.getString((short) 1).length() > 0
                        && userPrefs.getString((short) 2).length() > 0) {
                    // loginPresence is set to 1 unless integer setting 7 equals 1; otherwise it keeps
                    // its earlier value.
                    if (userPrefs.getInt((short) 7).intValue() != 1) {
                        loginPresence = 1;
                    }
                    login(userPrefs.getString((short) 1), userPrefs.getString((short) 2));
                }
            } else {
                // Without saved account data the first-run dialog is shown on screen 49.
                inWelcomeFlow = true;
                textScreen = new AlertBox(Strings.get(193), 49, null, null);
                currentScreen = 49;
            }
            emoticonPalette = new MenuItem(this, false);
            stylePicker = new MenuItem(this, false);
            styleColors = new Vector();
            closeProgressDialog();
            // Clearing startingUp here makes setup run once; every later pass takes the other
            // branch.
            startingUp = false;
            requestRepaint(Integer.MAX_VALUE);
        }
    }

    /**
     * Relies on session, which is only created during setup, so calling this earlier throws a
     * NullPointerException.
     */
    public final void handleTabBarPointer(int type, int n) {
        chatStore.handleTabBarPointer(type, n);
    }

    /**
     * Uses the font baseline when it is above 4 pixels and falls back to the full font height
     * otherwise; a baseline of 12 gives 12, while a baseline of 3 gives the font height.
     */
    public static int lineHeight(Graphics g) {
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
    public final static void deleteIdAndTime() {
        try {
            MultiME.deleteRecordStore("32", "com.quavovia.Roshan.u");
        } catch (Exception e) {
        }
    }

    private void showStatusMessageInput() {
        showInput(Strings.get(323), Strings.get(162), 320, TextField.ANY, 54);
    }

    /**
     * Assumes softKeys has at least two slots; only the first two entries are cleared.
     */
    private void clearCommandSlots() {
        softKeys[0] = null;
        softKeys[1] = null;
    }

    public final synchronized void clearPendingResource() {
        pendingResourceName = null;
    }

    /**
     * Every list must already exist, since one null Vector throws a NullPointerException and
     * leaves the lists after it uncleared; styleColors and resourceIndex are not touched here.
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

    /*
     * Runs the main screen: it keeps screen-wide static state (size, fonts, settings, status flags)
     * and switches between forms, menus and dialogs. Most form switches follow one pattern: set
     * currentScreen, build a AlertBox form or dialog, clear history, then call requestRepaint.
     * requestRepaint ORs bits into redrawFlags before repainting. Soft keys are rebuilt from localized
     * text in reloadCommands and attached through setSoftKeys, which remembers the last pair in
     * softKeys. Settings are read through loadIntSetting, which loads settings on first use and
     * writes defaults back. Outgoing requests go through strings.send or the chatSession.
     */

    private MenuItem buildTabsMenu() {
        return chatStore.buildTabsMenu();
    }

    /**
     * Detaches every command first, because the references are replaced below and the old objects
     * could not be removed afterwards. The new commands take their labels from Strings, so a
     * language change is picked up. Nothing is attached here; setSoftKeys attaches them.
     */
    final public void reloadCommands() {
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
        // OK-type commands go on the positive soft key and BACK-type on the negative one; all
        // share priority 1.
        sendMessageCommand = new Command(Strings.get(281), Command.OK, 1);
        optionsCommand = new Command(Strings.get(191), Command.OK, 1);
        chooseCommand = new Command(Strings.get(278), Command.OK, 1);
        editFieldCommand = new Command(Strings.get(106), Command.OK, 1);
        okCommand = new Command(Strings.get(88), Command.OK, 1);
        captureCommand = new Command(Strings.get(53), Command.OK, 1);
        styleCommand = new Command(Strings.get(60), Command.OK, 1);
        backCommand = new Command(Strings.get(74), Command.BACK, 1);
        cancelCommand = new Command(Strings.get(29), Command.BACK, 1);
        logoutCommand = new Command(Strings.get(121), Command.BACK, 1);
        yesCommand = new Command(Strings.get(348), Command.OK, 1);
        noCommand = new Command(Strings.get(214), Command.BACK, 1);
        insertSmileyCommand = new Command(Strings.get(153), Command.OK, 1);
        emoticonsCommand = new Command(Strings.get(154), Command.OK, 1);
        insertNameCommand = new Command(Strings.get(155), Command.OK, 1);
        closeNoticeCommand = new Command(Strings.get(103), Command.OK, 1);
        acceptCommand = new Command(Strings.get(222), Command.OK, 1);
        declineCommand = new Command(Strings.get(52), Command.BACK, 1);
        openLinkCommand = new Command(Strings.get(29), Command.BACK, 1);
        writeCommand = new Command(Strings.get(342), Command.BACK, 1);
        joinRoomCommand = new Command(Strings.get(251), Command.OK, 1);
        refreshCommand = new Command(Strings.get(244), Command.BACK, 1);
    }

    /**
     * Removes the soft-key commands but leaves sendMessageCommand, emoticonsCommand, styleCommand and
     * insertNameCommand attached, then clears the menu commands too.
     */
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
     * The search box is emptied before it is shown so earlier input is not reused; sendMessageCommand is
     * recorded as the command in effect.
     */
    private void showChatInput() {
        inputMode = 7;
        clearScreenStack();
        clearCommandSlots();
        messageBox.setString("");
        display.setCurrent(messageBox);
        fireCommand = sendMessageCommand;
    }

    public final void pushScreen(MenuItem menuItem) {
        menuItem.finish();
        menuStack.addElement(menuItem);
    }

    /**
     * Also sets the global inputMode and currentScreen as a side effect. Callers that pass the
     * current values, as dialNumber and openUrl do, leave the state unchanged and only append the
     * titled item to modalStack.
     */
    public final void showModalMessage(String title, int menu, String cmd, int state, int type, int actionType) {
        inputMode = menu;
        currentScreen = state;
        MenuItem newItem = new MenuItem(type, cmd, false, false);
        newItem.icon = actionType;
        newItem.setText(title);
        modalStack.addElement(newItem);
    }

    /**
     * Two-entry page of plain type-1 items, laid out before it is returned.
     */
    private static MenuItem buildCameraMenu() {
        MenuItem menuItem = new MenuItem(62, Strings.get(48), false);
        menuItem.addItem(-1, Strings.get(50), (byte) 1, null, 0, false, null);
        menuItem.addItem(-1, Strings.get(51), (byte) 1, null, 0, false, null);
        menuItem.finish();
        return menuItem;
    }

    public final void refreshTabs() {
        chatStore.refresh();
    }

    /**
     * Clears cached text, contacts, session pages, entries and images in one step.
     */
    public final void releaseResources() {
        Strings.reset();
        contactList.reset();
        chatStore.clear();
        roomDirectory.clearItems();
        imageCache.clear();
    }

    /**
     * Resets every contact list and reloads this one before a new session starts, so the session
     * begins with fresh data.
     */
    public final void restartSession() {
        ContactList.unloadCache();
        contactList.reload();
        resetSession(true);
    }

    /**
     * Synchronized with clearBusy so the counter and the blink flag change together. The <= 0 test
     * also covers extra releases: from 1 the count drops to 0 and blinking stops; a further
     * release gives -1 and blink stays false.
     */
    public final synchronized void decrementBusy() {
        busyCount--;
        if (busyCount <= 0) {
            busy = false;
        }
    }

    public final synchronized void clearBusy() {
        busyCount = 0;
        busy = false;
    }

    /**
     * Removes the newest queued message; the queue must not be empty, or Vector throws
     * ArrayIndexOutOfBoundsException.
     */
    private void popPrompt() {
        synchronized (this) {
            pendingPrompts.removeElementAt(pendingPrompts.size() - 1);
        }
    }

    /**
     * Drops a single trailing '\0' from a phone-number box, e.g. "555\0" becomes "555"; only one
     * character is ever removed.
     */
    private void trimTrailingNull() {
        if (inputBox.getConstraints() == TextField.PHONENUMBER && inputBox.getString().length() > 0
                && inputBox.getString().charAt(inputBox.getString().length() - 1) == '\0') {
            inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
        }
    }

    /**
     * False for null or empty text; whitespace alone still counts as text.
     */
    private static boolean hasText(TextBox textBox) {
        if (textBox.getString() == null || textBox.getString().length() <= 0)
            return false;
        return true;
    }

    /**
     * Maps 4→2, 5→3, 6→4, 7→7, 8→6 and everything else to 1; this reverses chatTypeFor, e.g.
     * chatTypeFor(serviceTypeFor(8)) gives 6 and then 8.
     */
    private static byte serviceTypeFor(byte code) {
        switch (code) {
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
        }
        return 1;
    }

    /**
     * Maps 2→4, 3→5, 4→6, 6→8, 7→7 and all other codes to 1; openPrivateChat picks its session types
     * with the same mapping.
     */
    public static final byte chatTypeFor(byte code) {
        switch (code) {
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
        }
        return 1;
    }

    /**
     * Uses the non-screen variant of the settings list, so the page ends with one checkbox item
     * and no extra plain item.
     */
    private MenuItem buildMainMenu() {
        MenuItem menuItem = new MenuItem(62, Strings.get(373), false);
        addCommonMenuItems(menuItem, false);
        menuItem.finish();
        return menuItem;
    }

    /**
     * Gives a label only for imAccountId 85 to 89 and null for any other value.
     */
    private String getImNetworkName() {
        if (imAccountId == 85)
            return Strings.get(206);
        else if (imAccountId == 86)
            return Strings.get(344);
        else if (imAccountId == 87)
            return Strings.get(141);
        else if (imAccountId == 88)
            return Strings.get(18);
        else if (imAccountId == 89)
            return Strings.get(363);
        return null;
    }

    /**
     * Goes through steps 85 to 89 in order. A step fires only when its setting flag is 1,
     * imAccountId has not passed it and its condition holds; imAccountId then moves to that step and
     * an alert is shown. Example: imAccountId 86 with no new friends but new gifts, and flag 3 set,
     * moves to 87 and shows alert 6. When no step fires, imLoginStep becomes 4.
     */
    public final synchronized void loginNextImNetwork() {
        // Step 85 needs imAccountId to be exactly 85 and does not advance it.
        if (loadIntSetting(4) == 1 && imAccountId == 85 && im2Configured) {
            chatSession.sendImCommand((short) 206, 2, 1, false);
        } else if (loadIntSetting(5) == 1 && imAccountId <= 86 && im4Configured) {
            imAccountId = 86;
            chatSession.sendImCommand((short) 206, 4, 1, false);
        } else if (loadIntSetting(3) == 1 && imAccountId <= 87 && im6Configured) {
            imAccountId = 87;
            chatSession.sendImCommand((short) 206, 6, 1, false);
        } else if (loadIntSetting(7) == 1 && imAccountId <= 88 && im3Configured) {
            imAccountId = 88;
            chatSession.sendImCommand((short) 206, 3, 1, false);
        } else if (loadIntSetting(21) == 1 && imAccountId <= 89 && im7Configured) {
            imAccountId = 89;
            chatSession.sendImCommand((short) 206, 7, 1, false);
        } else
            imLoginStep = 4;
    }

    /**
     * The checkbox style is 1 while ChatSession.online is set and 2 otherwise. Nine fixed rows come
     * first; when isScreen is set, text 145 is added as a flagged item followed by one plain
     * type-1 item, and otherwise it is added as a normal item. The same menuItem is returned.
     */
    private static MenuItem addCommonMenuItems(MenuItem menuItem, boolean isScreen) {
        byte checkBoxType = ChatSession.online ? (byte) 1 : (byte) 2;
        menuItem.addItem(-1, Strings.get(195), checkBoxType, null, -1, true, null);
        menuItem.addItem(-1, Strings.get(190), checkBoxType, null, -1, true, null);
        menuItem.addItem(-1, Strings.get(128), checkBoxType, null, -1, true, null);
        menuItem.addItem(-1, Strings.get(158), checkBoxType, null, -1, false, null);
        menuItem.addItem(-1, Strings.get(140), checkBoxType, null, -1, false, null);
        menuItem.addItem(-1, Strings.get(367), checkBoxType, null, -1, false, null, true);
        menuItem.addItem(-1, Strings.get(188), checkBoxType, null, -1, true, null);
        menuItem.addItem(-1, Strings.get(44), checkBoxType, null, -1, true, null);
        menuItem.addItem(-1, Strings.get(288), checkBoxType, null, -1, true, null);
        if (isScreen) {
            menuItem.addItem(-1, Strings.get(145), checkBoxType, null, -1, false, null, true);
            menuItem.addItem(-1, Strings.get(121), (byte) 1, null, -1, false, null);
        } else
            menuItem.addItem(-1, Strings.get(145), checkBoxType, null, -1, false, null);

        return menuItem;
    }

    /**
     * Inserts each item at its own position, clamped to the current end. Example: the target holds
     * 3 items and an item has position 5, so it goes in at index 3. Into an empty target an item
     * goes in at index 0. Items are inserted one by one, so each later position counts the items
     * already added.
     */
    private static MenuItem appendItems(MenuItem newItem, Vector itemsList) {
        if (itemsList != null && itemsList.size() > 0) {
            for (int i = 0; i < itemsList.size(); i++) {
                MenuItem tempItem = (MenuItem) itemsList.elementAt(i);
                if (newItem.items.size() != 0) {
                    if (tempItem.position > newItem.items.size() - 1)
                        newItem.insertEntry(-1, newItem.items.size(), tempItem.label, (byte) 1, null, tempItem.actionId, false, null, false);
                    else
                        newItem.insertEntry(-1, tempItem.position, tempItem.label, (byte) 1, null, tempItem.actionId, false, null, false);
                } else
                    newItem.insertEntry(-1, 0, tempItem.label, (byte) 1, null, tempItem.actionId, false, null, false);
            }
        }
        return newItem;
    }

    /**
     * Sets the value of the first item on the top page whose label equals tag; later items with
     * the same label are left alone, and no match changes nothing. menuStack must not be empty.
     */
    private void updateItemValue(String tag, String value) {
        MenuItem tempItem = (MenuItem) menuStack.elementAt(menuStack.size() - 1);
        for (int i = 0; i < tempItem.items.size(); i++)
            if (((MenuItem) tempItem.items.elementAt(i)).label.equals(tag)) {
                ((MenuItem) tempItem.items.elementAt(i)).valueText = value;
                break;
            }
    }

    /**
     * Does nothing while dialog 922 is showing. With a null itemName the value is shown as text;
     * otherwise only the field name is passed and value is not used.
     */
    final public void sendPageField(String itemName, String value) {
        if (!chatSession.hasPending((short) 922)) {
            if (itemName == null) {
                chatSession.sendValue(value);
            } else
                chatSession.sendKey(itemName);
        }
    }

    /**
     * Rebuilds commands only when either key differs by reference. clearCommands also removes the
     * menu commands, and null leaves that side empty.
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

    /**
     * Unless wait is set, a full-screen message with text 170 is shown first; the message is
     * always posted.
     */
    public final void joinRoom(String msg, boolean wait) {
        if (!wait) {
            showWaitDialog(Strings.get(170));
        }
        chatSession.joinRoom(msg, false);
    }

    /**
     * pendingResourceName works as a latch: the first call made while it is null and ChatSession.online is set
     * stores s and sends the request through chatSession, and further calls do nothing until it is null again.
     */
    public final synchronized void requestResource(String s, int type) {
        if (pendingResourceName == null && ChatSession.online) {
            pendingResourceName = s;
            chatSession.requestResource(s, type);
        }
    }

    /**
     * Removing before adding keeps styleCommand from being attached twice to the search box.
     */
    public final void setSendCommandVisible(boolean visible) {
        messageBox.removeCommand(styleCommand);
        if (visible) {
            messageBox.addCommand(styleCommand);
        }
    }

    /**
     * While a dialog or pending screen exists, bit 0x10 is always added; e.g. flags 16 with a
     * dialog gives just 0x10. Integer.MAX_VALUE sets every bit except the sign bit, which is how
     * callers ask for a full redraw.
     */
    public final void requestRepaint(int flags) {
        if (waitDialog != null || loginStrip != null)
            redrawFlags |= 0x10;
        redrawFlags |= flags;
        repaint();
    }

    /**
     * Opens the session page with key 2 and selects tab 1 when it is not open yet; otherwise
     * selects the existing page. Then stores 1 under key 17.
     */
    final private void openAlertsTab() {
        int index = chatStore.indexOf(2);
        if (index == -1) {
            chatStore.open(2, null, null, true);
            chatSession.setAlertsFeed((byte) 1);
        } else
            chatStore.show(index);
        saveSetting(17, 1);
        clearScreenStack();
        requestRepaint(Integer.MAX_VALUE);
    }

    final private void showInviteForm() {
        // The state code given to the form matches currentScreen, so both describe the same screen
        // when the next paint runs.
        currentScreen = 23;
        currentForm = new AlertBox(Strings.get(158), 23, null, null);
        clearScreenStack();
        requestRepaint(Integer.MAX_VALUE);
    }

    final private void showAddImContactForm() {
        currentScreen = 1;
        // The form is built around the current contact selection, read at this moment.
        currentForm = new AlertBox(Strings.get(372), 1, null, contactList.getGroupsForForm());
        clearScreenStack();
        requestRepaint(Integer.MAX_VALUE);
    }

    final private void showAddPhoneContactForm() {
        currentScreen = 52;
        currentForm = new AlertBox(Strings.get(15), 52, null, contactList.getGroupsForForm());
        clearScreenStack();
        requestRepaint(Integer.MAX_VALUE);
    }

    final private void showAddContactForm(String title) {
        currentScreen = 57;
        // Like showAddPhoneContactForm, but the form also carries the given title.
        currentForm = new AlertBox(Strings.get(11), 57, title, contactList.getGroupsForForm());
        clearScreenStack();
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Synchronized with showProgressDialog so waitDialog is never replaced while another dialog is being
     * set up. The canvas is made current before the dialog is shown.
     */
    final private synchronized void showWaitDialog(String text) {
        waitDialog = new AlertBox(this, 3, text);
        display.setCurrent(this);
        requestRepaint(Integer.MAX_VALUE);
        waitDialog.show();
    }

    /**
     * Style 4 redraws only the dialog bit 16; every other style asks for a full redraw.
     */
    final private synchronized void showProgressDialog(int style, String text) {
        waitDialog = new AlertBox(this, style, text);
        display.setCurrent(this);
        if (style == 4)
            requestRepaint(16);
        else
            requestRepaint(Integer.MAX_VALUE);
        waitDialog.show();
    }

    /**
     * Starts a loader only when none exists or the last one has finished; while one is running,
     * the new file is dropped.
     */
    public final void playSoundClip(byte[] file, String source) {
        if (soundClip == null || soundClip.isFinished()) {
            soundClip = new MenuItem(file);
            soundClip.start();
        }
    }

    /**
     * Rebuilds the panel from scratch; every element of downloads must be an Integer.
     */
    public final void rebuildStyleChooser() {
        stylePicker.clear();
        for (int i = 0; i < styleColors.size(); i++)
            stylePicker.add(new MenuItem(((Integer) styleColors.elementAt(i)).intValue()));
    }

    /**
     * Dismisses alerts 713 and 716 before adding one type-1 alert per entry key; with no entries
     * only the dismissals happen.
     */
    public final void refreshRoomLists() {
        chatSession.sendCommand((short) 713);
        chatSession.sendCommand((short) 716);
        Vector tempTable = roomDirectory.getItems();
        if (tempTable != null) {
            for (int i = 0; i < tempTable.size(); i++) {
                chatSession.subscribe(((MenuItem) tempTable.elementAt(i)).key, (byte) 1);
            }
        }
    }

    /**
     * With a null protocol, Manager returns every content type the device supports; only those
     * containing "audio", such as "audio/amr", are kept, and the previous list is replaced.
     */
    final public void detectAudioTypes() {
        String[] tempTypes = Manager.getSupportedContentTypes(null);
        audioContentTypes = new Vector();
        for (int i = 0; i < tempTypes.length; i++) {
            if (tempTypes[i].indexOf("audio") >= 0) {
                audioContentTypes.addElement(tempTypes[i]);
            }
        }
    }

    /**
     * Skips the call before screenWidth is first set (still 0) and when the width has not changed,
     * so a change in height alone is also skipped. Example: 240x320 with a 20-pixel bar gives
     * contentHeight 300, a chat area of 236x296, PageView limits of 232x296 and a contact view 236
     * wide and 296 high.
     */
    protected final void sizeChanged(int w, int h) {
        if (MainCanvas2.screenWidth == 0 || MainCanvas2.screenWidth == getWidth())
            return;
        MainCanvas2.screenWidth = getWidth();
        // contentHeight first takes the full height, then loses the bar height on the next line.
        contentHeight = MainCanvas2.screenHeight = getHeight();
        contentHeight -= tabBarHeight;

        alertManager.width = screenWidth - 4;
        alertManager.height = screenHeight - tabBarHeight - 4;

        PageView.width = screenWidth - 4;
        PageView.width -= 4;
        PageView.height = screenHeight - tabBarHeight - 4;
        if (alertManager != null) {
            alertManager.layout(muted);
        }
        contactList.viewHeight = contentHeight - 4;
        contactList.viewWidth = screenWidth - 4;
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Picks the field key and session type from type: 2 and 3 go to types 4 and 5, 4 to 6, 6 to
     * 8, 7 to 7, and anything else to type 1 with field 57.
     */
    private void openPrivateChat(String name, byte type) {
        ContactEntry temp_con = new ContactEntry(name, 1, 1, 0);
        switch (type) {
        case 2:
            temp_con.setField(59, name);
            chatStore.openChat(temp_con, 4, 1);
            break;
        case 3:
            temp_con.setField(77, name);
            chatStore.openChat(temp_con, 5, 1);
            break;
        case 4:
            temp_con.setField(75, name);
            chatStore.openChat(temp_con, 6, 1);
            break;
        case 6:
            temp_con.setField(79, name);
            chatStore.openChat(temp_con, 8, 1);
            break;
        case 7:
            temp_con.setField(81, name);
            chatStore.openChat(temp_con, 7, 1);
            break;
        default:
            temp_con.setField(57, name);
            chatStore.openChat(temp_con, 1, 1);
            break;
        }
        clearScreenStack();
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * The name field is set only for a non-null name; the state always goes in field 1 before the
     * entry is applied.
     */
    private void showCallForm(String name, String state) {
        ContactEntry temp_con = new ContactEntry(name, 1, 1, 0);
        if (name != null)
            temp_con.setField(57, name);
        temp_con.setField(1, state);
        clearScreenStack();
        openCallForm(temp_con);
        requestRepaint(Integer.MAX_VALUE);
    }

    final public void pushPrompt(SettingsStore temp_nv) {
        synchronized (pendingPrompts) {
            pendingPrompts.addElement(temp_nv);
        }
    }

    /**
     * Locked on resourceIndex so the map and emoticonPalette are updated together; a repeated path
     * replaces the earlier Hashtable entry.
     */
    public final void cacheImage(String path, Image img) {
        synchronized (resourceIndex) {
            resourceIndex.put(path, new MenuItem(1, path, null, Strings.get(218), img, null,
                    null));
            emoticonPalette.setTokenImage(Strings.get(218), img, path);
        }
    }

    /**
     * Loads the settings on first use and returns a stored value when there is one. Otherwise the
     * default is written back, so it stays fixed. Example: key 5 first read while im4Configured is
     * true stores 1, and later calls return 1 even after im4Configured turns false. Defaults are 0
     * for the listed keys, 2 for 10 and 15, 12 for key 12 and 1 for all others.
     */
    public static int loadIntSetting(int key) {
        if (settings == null)
            loadIntSettings();
        if (settings.getInt((short) key) != null)
            return settings.getInt((short) key);
        int flag = 1;
        // defaults for settings that are not stored yet
        switch (key) {
        case 3:
        case 4:
        case 7:
        case 8:
        case 9:
        case 17:
        case 18:
        case 21:
            flag = 0;
            break;
        case 5:
            if (im4Configured)
                flag = 1;
            else
                flag = 0;
            break;
        case 10:
        case 15:
            flag = 2;
            break;
        case 12:
            flag = 12;
            break;
        default:
            break;
        }
        settings.put(new MenuItem((short) key, flag));
        return flag;
    }

    /**
     * Both values are also kept as decimal strings, e.g. 7 and 123 become "7" and "123". Request
     * 420 carries them under keys 1 and 2.
     */
    public final void sendIdAndTime(int val1, long val2) {
        savedIdText = "" + val1;
        savedTimeText = "" + val2;
        SettingsStore temp_nv = new SettingsStore((short) 420);
        temp_nv.put(new MenuItem((short) 1, val1));
        temp_nv.put(new MenuItem((short) 2, val2));
        strings.send(temp_nv);
    }

    /**
     * Links not starting with "http" (so "https" links pass too) are prefixed with account setting
     * 9 and get a square size query. Example: "/p/1" with thumbnailSize 64 becomes the base plus
     * "/p/1?w=64&h=64&a=1&c=1". link must not be null.
     */
    public static String buildImageUrl(String link) {
        if (!link.startsWith("http"))
            return userPrefs.getString((short) 9) + link + "?w=" + MainCanvas2.thumbnailSize + "&h=" + MainCanvas2.thumbnailSize
                    + "&a=1&c=1";
        return link;
    }

    /**
     * Looks for the key followed by a space, e.g. key 12 in "5 a 12 b" gives 4; an empty string
     * gives -1.
     */
    public static int indexOfField(short fieldKey, String temp_sp) {
        if (temp_sp.length() != 0)
            return temp_sp.indexOf(fieldKey + " ");
        return -1;
    }

    /**
     * platformRequest returns true when the application must exit before the call can be made, and
     * only then is it destroyed. A failure adds an error entry of type 21 and keeps the current
     * menu and screen state.
     */
    final public void dialNumber(String temp_str) {
        try {
            if (midlet.platformRequest("tel:" + temp_str))
                midlet.notifyDestroyed();
        } catch (Exception e) {
            showModalMessage(Strings.get(315), inputMode, Strings.get(120), currentScreen, 21, -1);
        }
    }

    /**
     * Unlike dialNumber, the application is destroyed after any request that does not throw. A
     * failure adds a type-2 entry whose text includes the exception message.
     */
    private void openUrl(String temp_url) {
        try {
            midlet.platformRequest(temp_url);
            midlet.notifyDestroyed();
        } catch (Exception e) {
            showModalMessage(Strings.get(317) + e.getMessage(), inputMode, Strings.get(120), currentScreen, 2, -1);
        }
    }

    /*
     * This is the app's main canvas, command listener and worker Runnable, and much of its state is
     * static fields that other code reads directly: fonts, layout metrics, settings and status flags.
     * The constructor loads the saved account settings, fills in defaults, works out the layout from
     * the small font, creates the shared collections, shows a first dialog and only then starts a
     * worker thread that runs on this object. Callers wake that thread through wake and incrementBusy
     * on this object's monitor. Screens are cached by name, dialogs and items are kept as stacks, and
     * every record store is opened through MultiME under one owner string.
     */

    /**
     * The whole lookup runs under the cache lock, so a caller asking for a name that is not cached
     * waits while another thread loads and registers it. A null from the loader is not registered,
     * so the next call for that name tries to load it again.
     */
    public final MenuItem findResource(String name) {
        synchronized (resourceIndex) {
            if (resourceIndex.containsKey(name)) {
                // a String entry is an alias for another cached screen
                if (resourceIndex.get(name) instanceof String) {
                    name = resourceIndex.get(name).toString();
                }
                return (MenuItem) resourceIndex.get(name);
            }
            MenuItem screen = Strings.loadEntry(name);
            if (screen != null) {
                registerItem(screen, false, null);
            }
            return screen;
        }
    }

    public final void showInput(String title, String text, int maxSize, int constraints, int action) {
        inputBox.setTitle(title);
        // Emptying the box first means the old contents can't be truncated or rejected when the
        // new constraints and maximum size are applied.
        inputBox.setString(null);
        try {
            // If the device rejects these constraints, the exception is ignored and the box is
            // still shown.
            inputBox.setConstraints(constraints);
        } catch (Exception e) { }
        inputBox.setMaxSize(maxSize);
        // The test is >=, so text that exactly fills the limit is also dropped: with maxSize 160,
        // a 160-character text opens an empty box.
        if (text != null && text.length() >= maxSize) {
            inputBox.setString(null);
        } else {
            inputBox.setString(text);
        }
        // Menu commands are cleared and inputMode set before the box is shown, so the action code
        // is in place when a command arrives from the box.
        clearCommandSlots();
        inputMode = action;
        display.setCurrent(inputBox);
        fireCommand = okCommand;
    }

    /**
     * Wakes a thread waiting on this object without touching busyCount or busy.
     */
    public final void wake() {
        synchronized (this) {
            try {
                notify();
            } catch (Exception e) { }
        }
    }

    /**
     * Several calls between wake-ups produce only one notify: the first call sets initialized
     * and notifies, and later calls only count.
     */
    public final void incrementBusy() {
        synchronized (this) {
            busyCount++;
            if (!busy) {
                busy = true;
                try {
                    notify();
                } catch (Exception e) { }
            }
        }
    }

    /**
     * The dialog is closed and the field cleared under the dialog's own lock, so two callers
     * cannot both close the same dialog while holding it.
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
     * Empties the whole dialog stack, so getTopScreen returns null until something is pushed again.
     */
    public final void clearScreenStack() {
        synchronized (menuStack) {
            menuStack.removeAllElements();
        }
    }

    /**
     * Removes the top item; on an empty list it does nothing.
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
     * Returns the top dialog without removing it, or null when the stack is empty.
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

    /**
     * Returns the last option pushed, or null when there are none; the element is cast to
     * SettingsStore.
     */
    private SettingsStore getTopPrompt() {
        synchronized (pendingPrompts) {
            if (pendingPrompts.size() <= 0) {
                return null;
            }
            return (SettingsStore) pendingPrompts.elementAt(pendingPrompts.size() - 1);
        }
    }

    // reads the number kept in record 2 of the given store; 0 when it cannot be read
    private static long readLongRecord(String storeName) {
        // The store is opened without create, so a missing store, a missing record 2 or text that
        // is not a decimal number all come back as 0; a record holding the bytes "1234" gives
        // 1234.
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore(storeName, false, "com.quavovia.Roshan.u");
            return Long.parseLong(new String(store.getRecord(2)));
        } catch (Exception e) {
            return 0L;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Store "32" is created if it doesn't exist; an empty store gives null, and so does a recordId
     * that is not in the store, because the exception is caught.
     */
    private static String readStringRecord(int recordId) {
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore("32", true, "com.quavovia.Roshan.u");
            if (store.getNumRecords() == 0) {
                return null;
            }
            return new String(store.getRecord(recordId));
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Reads record 1 as text; the store is created if absent, and an empty store or any failure
     * gives null.
     */
    public static String readStoreString(String storeName) {
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore(storeName, true, "com.quavovia.Roshan.u");
            if (store.getNumRecords() == 0) {
                return null;
            }
            return new String(store.getRecord(1));
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Serializes userPrefs and writes it to store "46"; any failure is ignored, so a failed
     * save leaves whatever record was there before.
     */
    public static void saveUserPrefs() {
        RecordStore store = null;
        try {
            byte[] data = userPrefs.toBytes();
            store = MultiME.openRecordStore("46", true, "com.quavovia.Roshan.u");
            // In a fresh store the first added record gets ID 1, which is why later saves can
            // overwrite record 1 directly.
            if (store.getNumRecords() <= 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * settings is replaced before the store is opened, so an empty store or a load failure
     * leaves it empty rather than null.
     */
    private static void loadIntSettings() {
        settings = new SettingsStore();
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore("49", true, "com.quavovia.Roshan.u");
            if (store.getNumRecords() > 0) {
                settings.load(new ByteArrayInputStream(store.getRecord(1)));
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    public MainCanvas2(Main midlet2) {
        midlet = midlet2;
        appVersion = this.midlet.getAppProperty("MIDlet-Version");

        // Flag 10 is read once here; connectionType is 1 only when it reads 1, and 2 for any
        // other value.
        int mode = loadIntSetting(10);

        connectionType = 2;
        if (mode == 1) connectionType = 1;

        RecordStore rs = null;
        strings = new Strings();
        // a non-empty "Server" store is left from an older install: remove all record stores
        try {
            // Opening without create means a missing "Server" store throws and nothing is deleted;
            // only a store holding records leads to the wipe.
            rs = MultiME.openRecordStore("Server", false, "com.quavovia.Roshan.u");
            if (rs.getNumRecords() > 0) {
                // The store is closed before the delete loop, because RMS refuses to delete a
                // store that is still open; each delete has its own catch so one failure doesn't
                // stop the rest.
                closeStore(rs);
                String[] stores = MultiME.listRecordStores("com.quavovia.Roshan.u");
                for (int i = 0; i < stores.length; i++) {
                    try {
                        MultiME.deleteRecordStore(stores[i], "com.quavovia.Roshan.u");
                    } catch (Exception ex) { }
                }
            }
        } catch (Exception e) { } finally { closeStore(rs); }

        rs = null;
        SettingsStore ts = new SettingsStore();
        try {
            // This loads what saveUserPrefs wrote; if the store or its first record is missing, ts
            // stays empty and every key below gets its default.
            rs = MultiME.openRecordStore("46", false, "com.quavovia.Roshan.u");
            ts.load(new ByteArrayInputStream(rs.getRecord(1)));
        } catch (Exception e) { } finally { closeStore(rs); }

        // fill in defaults for missing settings
        if (ts.get((short) 1) == null) {
            ts.put(new MenuItem((short) 1, ""));
        }
        if (ts.get((short) 2) == null) {
            ts.put(new MenuItem((short) 2, ""));
        }
        if (ts.get((short) 3) == null) {
            ts.put(new MenuItem((short) 3, ""));
        }
        if (ts.get((short) 4) == null) {
            ts.put(new MenuItem((short) 4, ""));
        }
        if (ts.get((short) 5) == null) {
            // Keys 5 and 8 default to 1 and key 7 to 0; because key 8 starts at 1,
            // showLoginForm prefills the stored user name and password unless the setting has
            // been changed.
            ts.put(new MenuItem((short) 5, 1));
        }
        if (ts.get((short) 6) == null) {
            ts.put(new MenuItem((short) 6, "en-US"));
        }
        if (ts.get((short) 7) == null) {
            ts.put(new MenuItem((short) 7, 0));
        }
        if (ts.get((short) 8) == null) {
            ts.put(new MenuItem((short) 8, 1));
        }
        if (ts.get((short) 9) == null) {
            ts.put(new MenuItem((short) 9, ""));
        }
        if (ts.get((short) 10) == null) {
            ts.put(new MenuItem((short) 10, ""));
        }
        if (ts.get((short) 11) == null) {
            ts.put(new MenuItem((short) 11, (short) 1));
        }

        // userPrefs is assigned before the profile and preferences are loaded.
        userPrefs = ts;
        defaultConfig = loadServerConfig(false);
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

        // The canvas size is read once here, so every layout value below is fixed at construction.
        screenWidth  = getWidth();
        screenHeight = getHeight();

        // off-screen Graphics used only for font metrics
        measureGraphics = Image.createImage(1, 1).getGraphics();
        // The font is set before lineHeight is called, so textHeight reflects the small plain
        // proportional font.
        measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        textHeight = lineHeight(measureGraphics);

        normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont  = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        ellipsisWidth     = normalFont.stringWidth("...");
        boldEllipsisWidth = boldFont.stringWidth("...");
        normalFont.stringWidth("(25/25)");
        boldCounterWidth        = boldFont.stringWidth("(25/25)");
        spaceWidth        = normalFont.stringWidth(" ");

        // With textHeight 14 and a 240x320 screen: tabBarHeight is 23, contentHeight is 297,
        // thumbnailSize is 20, viewHeight is 293 and viewWidth is 236.
        tabBarHeight = textHeight + 6 + 3;
        contentHeight        = screenHeight - tabBarHeight;
        thumbnailSize     = textHeight + 6;
        viewHeight = contentHeight - 4;
        viewWidth   = screenWidth - 4;

        // A font reporting a height of 5 or less falls back to its baseline position plus 3.
        lineSpacing = (measureGraphics.getFont().getHeight() > 5
                ? measureGraphics.getFont().getHeight() : measureGraphics.getFont().getBaselinePosition() + 3);

        ownRowMenuExtras  = new Vector();
        mailRowMenuExtras    = new Vector();
        linkRowMenuExtras = new Vector();
        contactMenuExtras       = new Vector();
        groupMenuExtras   = new Vector();
        settingsMenuExtras      = new Vector();
        alertsMenuExtras   = new Vector();
        roomDirectoryMenuExtras     = new Vector();
        privateChatMenuExtras    = new Vector();
        groupChatMenuExtras    = new Vector();
        roomChatMenuExtras  = new Vector();

        cameraForm = new Form(Strings.get(130));

        // Addition binds tighter than the shift, so this is (textHeight + 6) * 2 - 2; a line
        // height of 14 gives 38.
        doubleRowHeight = (lineHeight(measureGraphics) + 6 << 1) - 2;

        iconSize = loadIntSetting(12);

        menuStack = new Vector();
        modalStack = new Vector();

        // display must be set before showProgressDialog, since showing a dialog can require the display.
        display = FakeDisplay.getDisplay(midlet);

        showProgressDialog(4, Strings.get(177));

        // The worker thread starts last, after every field it might read has been assigned.
        workerThread = new Thread(this);
        workerThread.start();
    }

    /**
     * Sets up the login form for screen 15, prefilling credentials only when setting 8 equals 1.
     */
    public final void showLoginForm() {
        inWelcomeFlow = false;
        currentScreen = 15;

        currentForm = new AlertBox(Strings.get(183), currentScreen, null, null);

        // setting 8 == 1: prefill the stored user name and password
        boolean remember = (userPrefs.getInt((short) 8).intValue() == 1);
        // When setting 8 is not 1, both fields start as null.
        currentForm.setLoginFields(
                remember ? userPrefs.getString((short) 1) : null,
                remember ? userPrefs.getString((short) 2) : null);
    }

    /**
     * The progress screen is shown first and the login sent last, after the cache and session
     * are in the right state for the chosen account.
     */
    private void login(String user, String password) {
        contactList.reset();
        loginStrip = new AlertBox(this, 5, Strings.get(83));
        loginStrip.show();

        // The typed name is lowercased before it is compared, so a stored name that contains
        // capitals never matches and always takes the other-account branch.
        if (user.toLowerCase().equals(userPrefs.getString((short) 1))) {
            // same account: drop the cache only when it is incomplete
            if ((savedIdText != null) && (!contactList.isCacheLoaded() || !contactList.isCacheInSync()))
            {
                ContactList.clearCache();
                contactList.reset();
            }
        }
        else {
            // another account: drop the previous account's data
            ContactList.clearCache();

            try {
                // Stores "43" and "44" are dropped along with the contact cache when a different
                // account logs in.
                MultiME.deleteRecordStore("43", "com.quavovia.Roshan.u");
                MultiME.deleteRecordStore("44", "com.quavovia.Roshan.u");

                chatStore.clear();
            } catch (Exception e) { }
        }
        // The session is moved to view 1 on both branches before the login request is made.
        chatStore.setActive(chatStore.getOrOpenTab(1));
        chatSession.login(user, password);
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Offline, it shows a notice entry instead of the input box.
     */
    private void composeSms(String param) {
        if (mobileVerified) {
            selectedContact = contactList.getContact(contactList.getSelectedIndex());
            selectedGroup = null;
            clearScreenStack();
            // The box allows 160 characters of any text and action 1;
            // pendingRecipient is set after the box is shown.
            showInput(Strings.get(301), "", 160, TextField.ANY, 1);
            pendingRecipient = param;
            return;
        }
        showModalMessage(Strings.get(7), 23, Strings.get(152), currentScreen, 3, -1);
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * state acts as a threshold, and the checks run in order: state 0 with flag 10 at 2 and
     * connectionType 1 shows a notice; up to 1 while offline moves to screen 41; up to 2 with a
     * pending message or target handles it; otherwise up to 3 queues action 1 with parameter 85.
     * An online state 0 with nothing pending falls through to the last branch, and states above 3
     * do nothing.
     */
    public final synchronized void continueAfterLogin(int state) {
        if (state == 0 && loadIntSetting(10) == 2 && connectionType == 1)
        {
            showModalMessage(Strings.get(354), 20, Strings.get(152), currentScreen, 1, -1);
        } else if ((state <= 1) && !mobileVerified)
        {
            currentScreen = 41;
            skipNextBackHandling = false;
        } else if ((state <= 2) && ((serverNotice != null) || (serverNoticeUrl != null)))
        {
            // serverNoticeMode 1 shows serverNotice as an entry and marks the error; any other type
            // opens serverNoticeUrl with inputMode 14.
            if (serverNoticeMode == 1)
            {
                showModalMessage(serverNotice, 14, Strings.get(21), currentScreen, 1, -1);
                versionNoticeShown = true;
            } else {
                inputMode = 14;
                openUrl(serverNoticeUrl, null, false, true, null);
            }
        } else if (state <= 3)
        {
               clearScreenStack();

               // The action code and parameter are set before loginNextImNetwork runs.
               imLoginStep = 1;
               imAccountId = 85;
               loginNextImNetwork();
        }
    }

    // entries whose flag is set are left out
    private static MenuItem buildAddImAccountMenu(boolean rootCmd, String rootTitle) {
        MenuItem top = new MenuItem(27, rootTitle, false);

        if (!im2Configured)
        {
            // The items carry action codes 85 to 89, in order, for the five flags.
            top.addItem(-1, Strings.get(206), (byte) 1, null, 85, false, null);
        }
        if (!im4Configured)
        {
            top.addItem(-1, Strings.get(344), (byte) 1, null, 86, false, null);
        }
        if (!im6Configured)
        {
            top.addItem(-1, Strings.get(141), (byte) 1, null, 87, false, null);
        }
        if (!im3Configured)
        {
            top.addItem(-1, Strings.get(18), (byte) 1, null, 88, false, null);
        }
        if (!im7Configured)
        {
            top.addItem(-1, Strings.get(363), (byte) 1, null, 89, false, null);
        }

        top.finish();
        return top;
    }

    // one entry per detail of the contact that is set and whose state is not 99
    private static MenuItem buildChatNetworkMenu(ContactEntry p) {
        // Only the first entry depends on the contact alone; each of the other five also needs its
        // static flag (im2SignedIn, im4SignedIn, im6SignedIn, im3SignedIn, im7SignedIn) to be set.
        MenuItem m = new MenuItem(25, Strings.get(237), false);
        if (p.mainHandle != null && p.mainPresence != 99)
        {
            m.addItem(-1, Strings.get(63), (byte) 1, null, 1, false, null);
        }
        if (im2SignedIn && p.im2Handle != null && p.im2Presence != 99)
        {
            m.addItem(-1, Strings.get(64), (byte) 1, null, 4, false, null);
        }
        if (im4SignedIn && p.im4Handle != null && p.im4Presence != 99)
        {
            m.addItem(-1, Strings.get(68), (byte) 1, null, 6, false, null);
        }
        if (im6SignedIn && p.im6Handle != null && p.im6Presence != 99)
        {
            m.addItem(-1, Strings.get(62), (byte) 1, null, 8, false, null);
        }
        if (im3SignedIn && p.im3Handle != null && p.im3Presence != 99)
        {
            m.addItem(-1, Strings.get(61), (byte) 1, null, 5, false, null);
        }
        if (im7SignedIn && p.im7Handle != null && p.im7Presence != 99)
        {
            m.addItem(-1, Strings.get(362), (byte) 1, null, 7, false, null);
        }
        m.finish();
        return m;
    }

    // the selected resolution is marked with "*"
    private static MenuItem buildResolutionMenu() {
        // Flag 8 picks the marked row, 0 to 8. For example, 2 puts "*" only on "240x320"; a value
        // outside 0 to 8 marks no row.
        int sel = loadIntSetting(8);
        MenuItem m = new MenuItem(36, Strings.get(50), false);
        m.addItem(-1, Strings.get(49), (byte) 1, sel != 0 ? null : "*", 0, false, null);
        // Each size row gets type 1 when its readCaptureSupport value is non-zero and type 2 when it is
        // 0; the first row is always type 1.
        m.addItem(-1, "128x160", (byte) (readCaptureSupport(1) != 0 ? 1 : 2), sel != 1 ? null : "*", 1, false, null);
        m.addItem(-1, "240x320", (byte) (readCaptureSupport(2) == 0 ? 2 : 1), sel == 2 ? "*" : null, 2, false, null);
        m.addItem(-1, "288x352", (byte) (readCaptureSupport(3) != 0 ? 1 : 2), sel != 3 ? null : "*", 3, false, null);
        m.addItem(-1, "480x640", (byte) (readCaptureSupport(4) != 0 ? 1 : 2), sel == 4 ? "*" : null, 4, false, null);
        m.addItem(-1, "160x120", (byte) (readCaptureSupport(5) != 0 ? 1 : 2), sel == 5 ? "*" : null, 5, false, null);
        m.addItem(-1, "320x240", (byte) (readCaptureSupport(6) != 0 ? 1 : 2), sel != 6 ? null : "*", 6, false, null);
        m.addItem(-1, "352x288", (byte) (readCaptureSupport(7) == 0 ? 2 : 1), sel == 7 ? "*" : null, 7, false, null);
        m.addItem(-1, "640x480", (byte) (readCaptureSupport(8) != 0 ? 1 : 2), sel != 8 ? null : "*", 8, false, null);
        m.finish();
        return m;
    }

    /*
     * Builds the canvas's option menus and keeps a registry of image items keyed by id and by keyword
     * in resourceIndex. Binary blobs are decoded into images, either one image followed by a data block
     * or a counted array of images. New items are stored in the map, in emoticonPalette and through
     * Strings. Two space-separated token lists, paletteTokens and extraEmoticonCodes, drive both rebuildEmoticonPalette and
     * the greedy prefix matcher. URLs are opened through the shared session. Old cached record
     * stores are pruned by timestamp. resourceIndex, paletteTokens, extraEmoticonCodes, chatStore and imageCache are
     * each locked while changed, so background loaders and the UI thread can share them.
     */
    /**
     * Menus built here all follow one pattern: create a MenuItem with an id and a localized title,
     * add options, then pack it before returning.
     */

    private MenuItem buildAlertSettingsMenu() {
        MenuItem menu = new MenuItem(62, Strings.get(151), false);
        // The second column of each option shows string 147 or 293 to reflect the current expanded
        // flag and whether alertOption differs from 1.
        menu.addItem(-1, Strings.get(240), (byte)1, muted ? Strings.get(147) : Strings.get(293), -1, false, null);
        menu.addItem(-1, Strings.get(112), (byte)1, alertOption != 1 ? Strings.get(147) : Strings.get(293), -1, false, null);
        menu.finish();
        return menu;
    }

    private MenuItem buildPresenceMenu() {
        MenuItem menu = new MenuItem(9, Strings.get(234), false);
        // The option whose code equals ownPresence gets a "*" marker. Each option carries its
        // state value (1, 4, 3, 99) as its code.
        menu.addItem(8, Strings.get(224), (byte)1, ownPresence == 1 ? "*":null, 1, false, null);
        menu.addItem(9, Strings.get(28), (byte)1, ownPresence == 4 ? "*":null, 4, false, null);
        menu.addItem(10, Strings.get(35), (byte)1, ownPresence == 3 ? "*":null, 3, false, null);
        menu.addItem(11, Strings.get(26), (byte)1, ownPresence == 99 ? "*":null, 99, false, null);
        menu.finish();
        return menu;
    }

    private MenuItem buildGroupPickerMenu(String title, boolean hasCheckBoxes) {
        MenuItem menu = new MenuItem(8, title, false);        
        // Only when inputMode is 33 is a leading extra option added before the contact entries.
        if(inputMode == 33) {
            menu.addItem(-1, Strings.get(218), (byte)1, null, -1, false, null);
        }
        Vector data = contactList.getGroups();
        // Adds one option per contact entry, using the entry's label as text and its code as the
        // option value.
        for(int i=0; i<data.size(); ++i)
            menu.addItem(-1, ((ContactEntry)data.elementAt(i)).label, (byte)1, null, ((ContactEntry)data.elementAt(i)).id, false, null); 
        menu.finish();
        return menu;        
    }

    /**
     * Joins the text of every selected child of roomDirectory, each followed by a space, and passes
     * the result to Strings. With no selection this is the empty string. Both branches below
     * produce the same concatenation.
     */
    public final void rememberExpandedGroups() {
        String value = "";
        Vector data = roomDirectory.getItems();        
        for(int i=0; i<data.size(); ++i) {
            MenuItem e = (MenuItem)data.elementAt(i);
            if(e.selected) {
                if(value.length() > 0)
                    value += e.label + " ";
                else
                    value = e.label + " "; 
            }
        }
        Strings.setExpandedGroupLabels(value);        
    }

    /**
     * Rebuilds emoticonPalette's children in paletteTokens order. A token found in resourceIndex becomes a
     * copy with that item's tag, id and image. Type 3 items use the first image of their array.
     * Unknown tokens become placeholders with a null tag and image.
     */
    private void rebuildEmoticonPalette() {
        // under registerItem's lock and setTokens' lock, so a resource registered or tokens set
        // on another thread meanwhile are neither lost nor read half changed
        synchronized (resourceIndex) {
            synchronized (paletteTokens) {
                emoticonPalette.clear();
                for(int i=0; i<paletteTokens.size(); ++i) {
                    if(resourceIndex.containsKey(paletteTokens.elementAt(i).toString())) {
                        MenuItem item = (MenuItem)resourceIndex.get(paletteTokens.elementAt(i).toString());
                        switch(item.kind) {
                        case 2: 
                        case 1: 
                        case 4: 
                        case 0: 
                            emoticonPalette.add(new MenuItem(item.resourceId, item.key, item.image));
                            break;
                        case 3: 
                            // a list that failed to unpack (null) or holds no image shows no image
                            emoticonPalette.add(new MenuItem(item.resourceId, item.key,
                                    item.imageArray == null || item.imageArray.length == 0 ? null : item.imageArray[0]));
                            break;
                        } 
                    } else {
                        emoticonPalette.add(new MenuItem(null, paletteTokens.elementAt(i).toString(), null));
                    }
                } 
            }
        }
    }

    /**
     * Sorts every cache entry by the long read from its store, then deletes the older half of the
     * stores and persists the smaller cache. The whole run holds the imageCache lock, so no entry
     * can be added partway through.
     */
    private static void evictOldestCachedImages() {
        Vector temp;
        int left;
        int k;
        int middle;
        int right;
        MenuItem item2;
        synchronized(MainCanvas2.imageCache) {
            // Sort the cached entries by timestamp, then drop the older half.
            temp = new Vector();
            for(Enumeration e=MainCanvas2.imageCache.keys(); e.hasMoreElements(); ) {
                Object key = e.nextElement();
                MenuItem item = new MenuItem(key.toString(),
                                       MainCanvas2.imageCache.get(key).toString(),
                                       readLongRecord(MainCanvas2.imageCache.get(key).
                                                          toString()));
                // Insertion sort into ascending timestamp order. An item older than the head goes
                // in front, one newer than the tail goes at the end, and anything else is placed
                // by binary search.
                if(temp.size() == 0)
                    temp.insertElementAt(item, 0);                
                else if(item.sortKey >= (item2 = (MenuItem)temp.elementAt(0)).sortKey) {
                    if(item.sortKey > (item2 = (MenuItem)temp.elementAt(temp.size() - 1)).sortKey)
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
                            item2 = (MenuItem)temp.elementAt(middle);
                            if(item.sortKey > item2.sortKey)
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
                item2 = (MenuItem)temp.elementAt(k);
                try {
                    // A failed delete is ignored, and the cache entry below is still removed.
                    MultiME.deleteRecordStore(item2.storeName, "com.quavovia.Roshan.u");
                }
                catch(Exception e1) {}
                MainCanvas2.imageCache.remove(item2.cacheKey);
            }

            // Persists the reduced cache so it matches the stores that remain.
            Strings.saveImageCacheIndex();
        }
    }

    // Reads an image block followed by a second data block.
    public static Object[] unpackImageStream(byte contents[]) {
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
    public static Image[] unpackImages(byte contents[]) {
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
     * Decodes content by type and registers the item under the resourceIndex lock. Types 0 to 2 hold
     * one image, type 3 an image array, and type 4 a bundle whose image comes first. Any other
     * type is registered with no image.
     */
    public final void addResource(int type, String id, String tag, String keywords, byte content[]) {
        synchronized(resourceIndex) {
            Image image;
            Image images[];
            MenuItem item;
            if(tag != null)
                tag = tag.trim();
            // An id that findResource already resolves is left untouched, so a repeated download
            // does not register or store it twice.
            if(findResource(id) != null)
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
                images = unpackImages(content);
                break;                
            case 4:                 
                // bad data gives null, and the item is registered without an image
                Object[] bundle = unpackImageStream(content);
                image = bundle == null ? null : (Image) bundle[0];
                break;                
            default:
                break;
            }
            item = new MenuItem(type, id, tag, keywords, image, images, content);
            registerItem(item, true, content);
        }
    }

    /**
     * Puts the item in resourceIndex and, when it has an image, shows it in emoticonPalette and
     * optionally persists it. Every keyword other than the id is then mapped to the id. Returns
     * null as soon as any store call fails. Entries already put into the map before that point
     * stay there.
     */
    private MenuItem registerItem(MenuItem item, boolean storeRecords, byte content[]) {
        synchronized(resourceIndex) {
            // Items without images are still mapped by id, but they are neither shown in
            // emoticonPalette nor stored.
            if(item.image != null || item.imageArray != null) {
                resourceIndex.put(item.key, item);
                switch(item.kind) {
                case 2: 
                case 1: 
                case 4: 
                case 0:
                    emoticonPalette.setTokenImage(item.resourceId, item.image, item.key);
                    break;                    
                case 3:
                    // Type 3 items are shown using only the first image of their array, if any.
                    emoticonPalette.setTokenImage(item.resourceId, item.imageArray.length == 0 ? null : item.imageArray[0], item.key);
                    break;                    
                } 
                if(storeRecords &&
                   !Strings.storeEntry(item.kind, item.key, item.aliases, item.resourceId, content))
                    return null;
            } else {
                resourceIndex.put(item.key, item);
            }
            if(item.aliases == null || item.aliases.length() == 0)
                return item;
            int next;
            // Splits keywords on single spaces. The for update moves past each separator,
            // including after continue. For id "smile" and keywords "smile :)", "smile" is skipped
            // and ":)" maps to "smile".
            for(int last = 0; last < item.aliases.length(); last = next + 1) {
                next = item.aliases.indexOf(" ", last);
                if(next == -1)
                    next = item.aliases.length();
                if(item.aliases.substring(last, next).equals(item.key))
                    continue;
                resourceIndex.put(item.aliases.substring(last, next), item.key);
                // Each alias is stored as its own type 0 record with no tag or content. Without
                // that record the mapping would exist only in memory.
                if(storeRecords && !Strings.storeEntry(0, item.key,
                                                     item.aliases.substring(last, next),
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
    public final void setTokens(String f, String a) {
        synchronized(paletteTokens) {
            paletteTokens.removeAllElements();
            if(f != null) {
                f = f.trim();
                // Setting last to the separator index, and then the loop's ++, skips the space.
                // "ab cd" yields "ab" and "cd".
                for(int last = 0; last < f.length(); ++last) {
                    int next = f.indexOf(" ", last);
                    if(next == -1)
                        next = f.length();
                    String t = f.substring(last, next);
                    // two spaces in a row give no empty token, which would match everywhere
                    if (t.length() > 0)
                        paletteTokens.addElement(t);
                    last = next;
                }

            }
        }
        synchronized(extraEmoticonCodes) {
            extraEmoticonCodes.removeAllElements();
            if(a != null) {
                a = a.trim();
                for(int last = 0; last < a.length(); ++last) {
                    int next = a.indexOf(" ", last);
                    if(next == -1)
                        next = a.length();
                    String t = a.substring(last, next);
                    if (t.length() > 0)
                        extraEmoticonCodes.addElement(t);
                    last = next;
                }

            }
        }
        rebuildEmoticonPalette();
    }

    /**
     * Scans src left to right and at each position takes the first matching token, trying
     * paletteTokens before extraEmoticonCodes. Each new token is appended to old, space-separated, and the scan
     * jumps past it. Returns old unchanged when nothing matches.
     */
    private String matchTokens(String src, String old) {
        synchronized(paletteTokens) {
            synchronized(extraEmoticonCodes) {
                for(int last = 0; last < src.length(); ++last) {
                    boolean found = false;
                    for(int k = 0; k < paletteTokens.size(); ++k) {
                        String f = paletteTokens.elementAt(k).toString();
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
                    for(int k = 0; k < extraEmoticonCodes.size(); ++k) {
                        String f = extraEmoticonCodes.elementAt(k).toString();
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
     * Resolves the URL, finds or opens a session slot for the action, and loads the URL into it
     * while holding the session lock. History clearing and the redraw come after the lock is
     * released.
     */
    public final void openUrl(String url, String title,
                              boolean autoClose, boolean replaceChild,
                              PageView action) {
        synchronized(chatStore) {
            MultiME.out.println("URL:" + url);
            // URLs that start with "P" are used as given; all others go through
            // Strings.encodeUrl.
            if(!url.startsWith("P"))
                url = Strings.encodeUrl(url);
            int pos = -1;
            if(action != null)
                pos = chatStore.indexOfPage(action);
            if(action == null)
                action = new PageView(this, chatSession);
            // A new or unregistered action gets a fresh slot opened with code 7. If open fails,
            // nothing is loaded and no redraw happens. An existing slot is only brought forward
            // when autoClose is set.
            if(pos == -1) {
                if(!chatStore.open(7, null, action, autoClose))
                    return;                
                chatStore.indexOfPage(action);
            } else {
                if(autoClose)
                    chatStore.show(pos);
            }
            action.open(url, title, false, replaceChild);
        }
        clearScreenStack();
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * With mobileVerified, builds a fresh form (currentScreen 17) and fills it from the entry.
     * Otherwise it marks the canvas as closing and adds an entry through showModalMessage. Both paths
     * request a full redraw.
     */
    private void openCallForm(ContactEntry e) {
        if(mobileVerified) {
            MainCanvas2.currentScreen = 17;
            clearScreenStack();
            currentForm = new AlertBox(Strings.get(186), 17, null, null);
            boolean stop = true;
            int k;
            // Only fields of type 0 or 3 are examined. The field keyed by string 200 gets the
            // entry's address or name, and the field keyed by string 201 ends the scan.
            for(k = 0; k < currentForm.size(); ++k) {
                if(currentForm.getFieldType(k) == 0 ||
                   currentForm.getFieldType(k) == 3) {
                    if(currentForm.getLabel(k) != null &&
                       currentForm.getLabel(k).equals(Strings.get(200))) {
                        // For kind 1 with an address, the value is the address. The label becomes
                        // "name (address)", using displayName over mobileNumber when both exist.
                        if(e.type == 1 &&
                           e.phoneNumber != null) {
                            currentForm.setLabel(k, e.phoneNumber);
                            if(e.username != null || e.displayName != null)
                                currentForm.setDetail(k,
                                                              (e.displayName != null ?
                                                               e.displayName : e.username) +
                                                              " (" + e.phoneNumber + ")");

                        } else if(e.type == 1) {
                            // Without an address, value and label are both set only when
                            // displayName exists, so the label is then displayName.
                            if(e.displayName != null) {
                                currentForm.setLabel(k,
                                                              e.displayName != null ?
                                                              e.displayName : e.username);
                                currentForm.setDetail(k,
                                                              e.displayName != null ?
                                                              e.displayName : e.username);

                            }
                        } else {
                            // Any entry that is not kind 1 leaves the field empty and focuses it,
                            // and clearing stop keeps that focus.
                            stop = false;
                            currentForm.removeAt(k);
                        }
                    } else if(currentForm.getLabel(k) != null &&
                              currentForm.getLabel(k).equals(Strings.get(201))) {
                        currentForm.setLabel(k, MainCanvas2.mobileNumber);
                        currentForm.setDetail(k, "+" + MainCanvas2.mobileNumber);
                        // When the earlier field was filled, focus moves forward to the first
                        // field of type 5 at or after this one.
                        if(stop) {
                            while(currentForm.getFieldType(k) != 5) {
                                k++;
                            }

                            currentForm.removeAt(k);
                        }
                        break; 
                    }
                }

            }
            requestRepaint(Integer.MAX_VALUE);
        } else {
            skipNextBackHandling = true;
            showModalMessage(Strings.get(7),
                                          23,
                                          Strings.get(152),
                                          MainCanvas2.currentScreen, 3,
                                      -1);

            requestRepaint(Integer.MAX_VALUE);
        }
    }

    private MenuItem buildNumberSourceMenu() {
        MenuItem menu = new MenuItem(43, Strings.get(70), false);
        menu.addItem(-1, Strings.get(118), (byte)1, null, -1, false, null);
        // Extra options appear only when the focused form field is keyed by string 200.
        if(currentForm.getLabel(currentForm.getSelectedIndex()).equals(Strings.get(200))) {
            int nProfils = 0;
            menu.addItem(-1, Strings.get(119), (byte)1, null, -1, false, null);
            // Stops at the first entry of kind 1, so nProfils is 0 or 1 and only records whether
            // any such entry exists. That decides whether the option below gets state 2 or 1.
            for(int i=0; i<contactList.size(); ++i)
                if(contactList.getContact(i).type == 1) {
                    nProfils += 1;
                    break;
                }
            if(nProfils <= 0)
                menu.addItem(-1, Strings.get(279), (byte)2, null, -1, false, null);
            else {
                menu.addItem(-1, Strings.get(279), (byte)1, null, -1, false, null);
            }

        }
        menu.addItem(-1, Strings.get(243), (byte)1, null, -1, false, null);
        menu.finish();
        return menu;
    }

    private MenuItem buildOfflineMenu() {
        MenuItem menu = new MenuItem(1, Strings.get(191), false);
        // The first option gets state 2 while chatSession.secure is set, otherwise 1.
        int state = 2;
        if(!chatSession.secure)
            state = 1;
        menu.addItem(-1, Strings.get(242), (byte)state, null, -1, false, null, true);
        menu.addItem(-1, Strings.get(121), (byte)1, null, -1, false, null);
        menu.finish();
        return menu;
    }

    private MenuItem buildAlertsOptionsMenu(boolean connected) {
        MenuItem menu = new MenuItem(46, Strings.get(191), false);
        // The first option is offered only when connected is true.
        if(connected) {
            menu.addItem(-1, Strings.get(73), (byte)1, null, -1, false, null, true);
        }
        menu.addItem(-1, Strings.get(288), (byte)1, null, -1, false, null, true);
        menu.addItem(-1, Strings.get(373), (byte)1, null, -1, true, null);
        menu.addItem(-1, Strings.get(76), (byte)1, null, -1, false, null);
        // appendItems returns the menu to use, so its result replaces menu before packing.
        menu = appendItems(menu, alertsMenuExtras);
        menu.finish();
        return menu;
    }

    private static MenuItem buildCommunityMenu() {
        // Every option in this menu shares one state: 1 when ChatSession.online is set,
        // otherwise 2. The About and Help menus below follow the same rule.
        byte state = 2;
        if(ChatSession.online)
            state = 1;
        MenuItem menu = new MenuItem(59, Strings.get(195), false);
        menu.addItem(-1, Strings.get(368), state, null, -1, false, null);
        menu.addItem(-1, Strings.get(369), state, null, -1, false, null);
        menu.addItem(-1, Strings.get(194), state, null, -1, false, null);
        menu.addItem(-1, Strings.get(370), state, null, -1, false, null);
        menu.addItem(-1, Strings.get(192), state, null, -1, false, null);
        menu.finish();
        return menu;
    }

    private static MenuItem buildCallAndSmsMenu() {
        byte state = 2;
        if(ChatSession.online)
            state = 1;
        MenuItem menu = new MenuItem(61, Strings.get(44),false);
        menu.addItem(-1, Strings.get(41), state, null, -1, false, null);
        menu.addItem(-1, Strings.get(299), state, null, -1, false, null);
        menu.finish();
        return menu;
    }

    private static MenuItem buildCreditAccountMenu() {
        byte state = 2;
        if(ChatSession.online)
            state = 1;
        MenuItem menu = new MenuItem(62, Strings.get(92),false);
        menu.addItem(-1, Strings.get(69), state, null, -1, false, null);
        menu.addItem(-1, Strings.get(5), state, null, -1, false, null);
        menu.addItem(-1, Strings.get(36), state, null, -1, false, null);
        menu.addItem(-1, Strings.get(313), state, null, -1, false, null);
        menu.finish();
        return menu;
    }

    /*
     * Builds the MenuItem trees that this canvas shows: admin, settings, profile, inbox, friends,
     * help, alerts, per-contact, tab, list, mode, status, privacy, detail and group menus. Each
     * builder creates a MenuItem with a type code and a Strings title, appends entries with
     * addItem, and calls build() once as its last step before returning. Builders that fold in a
     * per-screen Vector pass their menu through appendItems, then build and return the menu that call
     * yields rather than the one they started with. Which entries appear depends on
     * ChatSession.online, the public static flags, userPrefs and instance fields such as
     * imAccountId and the can* flags, so these must be set before a builder runs.
     */
    /**
     * Throughout the builders, the byte passed to addItem is 1 by default and 2 when
     * ChatSession.online is false. The same 1-or-2 choice is driven by actionEnabled in buildImAccountOptionsMenu
     * and by Strings.isCameraAvailable and isFileAccessAvailable in buildPhotoSourceMenu.
     */

    /**
     * Static builders such as this one depend only on ChatSession and Strings, so repeated calls
     * produce the same entries.
     */
    private static MenuItem buildPrivacySettingsMenu() {
        byte b2 = 1;
        if (!ChatSession.online) b2 = 2;
        MenuItem mainMenuItem = new MenuItem(62, Strings.get(235), false);
        mainMenuItem.addItem(-1, Strings.get(239), b2, null, -1, false, null);
        mainMenuItem.addItem(-1, Strings.get(211), b2, null, -1, false, null);
        mainMenuItem.addItem(-1, Strings.get(43), b2, null, -1, false, null);
        mainMenuItem.addItem(-1, Strings.get(237), b2, null, -1, false, null);
        mainMenuItem.addItem(-1, Strings.get(187), b2, null, -1, false, null);
        mainMenuItem.finish();
        return mainMenuItem;
    }

    private static MenuItem buildMyProfileMenu() {
        byte b2 = 1;
        if (!ChatSession.online) b2 = 2;
        MenuItem settingsMenuItem = new MenuItem(62, Strings.get(190), false);
        settingsMenuItem.addItem(-1, Strings.get(210), b2, null, -1, false, null);
        settingsMenuItem.addItem(-1, Strings.get(374), b2, null, -1, false, null);
        settingsMenuItem.addItem(-1, Strings.get(287), b2, null, -1, true, null);
        settingsMenuItem.addItem(-1, Strings.get(55), b2, null, -1, true, null);
        settingsMenuItem.addItem(-1, Strings.get(371), b2, null, -1, false, null);
        settingsMenuItem.addItem(-1, Strings.get(209), b2, null, -1, false, null);
        settingsMenuItem.addItem(-1, Strings.get(54), b2, null, -1, false, null);
        settingsMenuItem.addItem(-1, Strings.get(92), b2, null, -1, true, null);
        settingsMenuItem.finish();
        return settingsMenuItem;
    }

    private MenuItem buildMyStatusMenu() {
        byte b2 = 1;
        if (!ChatSession.online) b2 = 2;
        // The title is the account's stored string for key 1, not a fixed label.
        MenuItem mainMenuItem = new MenuItem(51, userPrefs.getString((short) 1), false);
        mainMenuItem.addItem(-1, Strings.get(323), b2, null, -1, false, null);
        mainMenuItem.addItem(-1, Strings.get(287), b2, null, -1, true, null);
        // In the profile, inbox, friends, item and group menus, this eight-argument addItem with a
        // trailing true is always the entry added just before addCommonMenuItems.
        mainMenuItem.addItem(-1, Strings.get(210), b2, null, -1, false, null, true);
        addCommonMenuItems(mainMenuItem, true);

        MenuItem mainMenuItem2 = appendItems(mainMenuItem, ownRowMenuExtras);
        mainMenuItem2.finish();
        return mainMenuItem2;
    }

    private MenuItem buildLinkMenu() {
        byte b2 = 1;
        if (!ChatSession.online) {
            b2 = 2;
        }
        MenuItem mainMenuItem = new MenuItem(62, Strings.get(220), false);
        mainMenuItem.addItem(-1, Strings.get(332), b2, null, -1, false, null, true);
        addCommonMenuItems(mainMenuItem, true);

        MenuItem mainMenuItem2 = appendItems(mainMenuItem, linkRowMenuExtras);
        mainMenuItem2.finish();
        return mainMenuItem2;
    }

    private MenuItem buildMailMenu() {
        byte b2 = 1;
        if (!ChatSession.online) {
            b2 = 2;
        }
        MenuItem mainMenuItem = new MenuItem(39, Strings.get(110), false);
        mainMenuItem.addItem(-1, Strings.get(225), b2, null, -1, false, null);
        mainMenuItem.addItem(-1, Strings.get(79), b2, null, -1, false, null, true);
        addCommonMenuItems(mainMenuItem, true);

        MenuItem mainMenuItem2 = appendItems(mainMenuItem, mailRowMenuExtras);
        mainMenuItem2.finish();
        return mainMenuItem2;
    }

    private static MenuItem buildAddContactMenu() {
        byte b2 = 1;
        if (!ChatSession.online) b2 = 2;
        MenuItem mainMenuItem = new MenuItem(62, Strings.get(12), false);
        mainMenuItem.addItem(-1, Strings.get(40), b2, null, -1, false, null);
        mainMenuItem.addItem(-1, Strings.get(39), b2, null, -1, false, null);
        mainMenuItem.addItem(-1, Strings.get(15), b2, null, -1, false, null);
        // The extra entry needs at least one of the five alert flags and at least one of their
        // companions, the same test that makes buildImAccountsMenu choose string 295. Example: im3Configured
        // true and im3SignedIn true gives four entries; im3Configured true alone gives three.
        if ((im2Configured || im4Configured || im6Configured || im3Configured || im7Configured) && (im2SignedIn || im4SignedIn || im6SignedIn || im3SignedIn || im7SignedIn)) {
            mainMenuItem.addItem(-1, Strings.get(372), b2, null, -1, false, null);
        }
        mainMenuItem.finish();
        return mainMenuItem;
    }

    private MenuItem buildImAccountsMenu() {
        MenuItem mainMenuItem = new MenuItem(27, Strings.get(188), false);
        // The header entry is chosen first, so it always precedes the per-flag entries. Its text
        // is 295 when any companion flag is set and 294 otherwise.
        if (im2Configured || im4Configured || im6Configured || im3Configured || im7Configured) {
            if (im2SignedIn || im4SignedIn || im6SignedIn || im3SignedIn || im7SignedIn) {
                mainMenuItem.addItem(-1, Strings.get(295), (byte) 1, null, -1, false, null);
            } else {
                mainMenuItem.addItem(-1, Strings.get(294), (byte) 1, null, -1, false, null);
            }
        }
        // The ids 85 to 89 on these entries are the values buildImAccountOptionsMenu matches against
        // imAccountId.
        if (im2Configured) {
            mainMenuItem.addItem(-1, Strings.get(206), (byte) 1, null, 85, true, null);
        }
        if (im4Configured) {
            mainMenuItem.addItem(-1, Strings.get(344), (byte) 1, null, 86, true, null);
        }
        if (im6Configured) {
            mainMenuItem.addItem(-1, Strings.get(141), (byte) 1, null, 87, true, null);
        }
        if (im3Configured) {
            mainMenuItem.addItem(-1, Strings.get(18), (byte) 1, null, 88, true, null);
        }
        if (im7Configured) {
            mainMenuItem.addItem(-1, Strings.get(363), (byte) 1, null, 89, true, null);
        }
        // Because the header entry is added whenever any of the five flags is set, the size is
        // zero only when all five are false.
        if (mainMenuItem.items.size() > 0) {
            // The trailing entry is skipped only when all five flags are set. Example: only
            // im6Configured true with im6SignedIn false gives 294, 141 with id 87, then 14, for
            // three entries.
            if (!im2Configured || !im4Configured || !im6Configured || !im3Configured || !im7Configured) {
                mainMenuItem.addItem(-1, Strings.get(14), (byte) 1, null, -1, true, null);
            }
        } else {
            // With no flag set, the result is replaced wholesale by buildAddImAccountMenu, and that menu
            // is what gets built and returned.
            mainMenuItem = buildAddImAccountMenu(false, Strings.get(14));
        }
        mainMenuItem.finish();
        return mainMenuItem;
    }

    private MenuItem buildContactOptionsMenu(ContactEntry menuItem, boolean far, boolean flag2) {
        MenuItem mainMenuItem;
        String string = null;
        // Title falls back from the name to the detail, then to a default label
        if (Strings.isEmpty(menuItem.displayName)) {
            if (!Strings.isEmpty(menuItem.username)) string = menuItem.username;
            else string = Strings.get(191);
        } else {
            string = menuItem.displayName;
        }

        mainMenuItem = new MenuItem(1, string, false);

        byte b2 = 1;
        if (!ChatSession.online) b2 = 2;
        // flag2 suppresses this first block entirely. For type 99, a missing detail forces state 2
        // on entry 237 whatever ChatSession.online says.
        if (!flag2) {
            if (menuItem.type == 99) {
                if (menuItem.username == null) mainMenuItem.addItem(-1, Strings.get(237), (byte) 2, null, -1, false, null);
                else mainMenuItem.addItem(-1, Strings.get(271), b2, null, -1, false, null);
            } else mainMenuItem.addItem(-1, Strings.get(237), b2, null, -1, false, null);
            mainMenuItem.addItem(-1, Strings.get(41), b2, null, -1, false, null);
            mainMenuItem.addItem(-1, Strings.get(299), b2, null, -1, false, null);
            if (menuItem.username != null) mainMenuItem.addItem(-1, Strings.get(333), b2, null, -1, false, null);
        }
        // The full form, with settings and emoticons items, needs both far and flag2 false.
        // Example: a named contact of type 1 with a detail gets 237, 41, 299, 333, 204, the
        // setting items, then emoticons.
        if (!far && !flag2) {
            mainMenuItem.addItem(-1, Strings.get(204), b2, null, -1, true, null, true);
            addCommonMenuItems(mainMenuItem, true);
            mainMenuItem = appendItems(mainMenuItem, contactMenuExtras);
        } else {
            // This is the far or flag2 form. Detail-based entries appear only when detail is
            // non-null, and entry 110 is left out for type 99.
            if (menuItem.username != null) {
                mainMenuItem.addItem(-1, Strings.get(133), b2, null, -1, false, null);
                mainMenuItem.addItem(-1, Strings.get(185), b2, null, -1, false, null);
                mainMenuItem.addItem(-1, Strings.get(38), b2, null, -1, false, null);
                if (menuItem.type != 99) {
                    mainMenuItem.addItem(-1, Strings.get(110), b2, null, -1, false, null);
                }
                mainMenuItem.addItem(-1, Strings.get(334), b2, null, -1, false, null);
            }
            mainMenuItem.addItem(-1, Strings.get(205), b2, null, -1, true, null);
            mainMenuItem.addItem(-1, Strings.get(107), b2, null, -1, false, null);
            mainMenuItem.addItem(-1, Strings.get(96), b2, null, -1, false, null);
        }
        mainMenuItem.finish();
        return mainMenuItem;
    }

    public final MenuItem buildImAccountOptionsMenu() {
        String label = Strings.get(296);
        boolean actionEnabled = false;
        boolean flagSet = false;
        int itemId = 0;
        // Each tab id (85..89) selects its own enable flag, stored setting and label
        if (this.imAccountId != 85) {
            if (this.imAccountId == 86) {
                itemId = 4;
                if (im4Configured) actionEnabled = true;

                if (this.loadIntSetting(5) == 1) flagSet = true;

                if (im4SignedIn) label = Strings.get(297);
            } else if (this.imAccountId == 87) {
                itemId = 6;
                if (im6Configured) actionEnabled = true;

                if (this.loadIntSetting(3) == 1) flagSet = true;

                if (im6SignedIn) label = Strings.get(297);
            } else if (this.imAccountId == 88) {
                itemId = 3;
                if (im3Configured) actionEnabled = true;

                if (this.loadIntSetting(7) == 1) flagSet = true;

                if (im3SignedIn) label = Strings.get(297);
            } else if (this.imAccountId == 89) {
                itemId = 7;
                if (im7Configured) actionEnabled = true;

                if (this.loadIntSetting(21) == 1) flagSet = true;

                if (im7SignedIn) label = Strings.get(297);
            }
        } else {
            itemId = 2;
            if (im2Configured) actionEnabled = true;

            if (this.loadIntSetting(4) == 1) flagSet = true;

            if (im2SignedIn) label = Strings.get(297);
        }

        // Example: imAccountId 87, im6Configured true, im6SignedIn false and loadIntSetting(3) equal to 0.
        // The menu gets label 296 with id 6, a third entry showing 221, and a last entry in state
        // 1.
        MenuItem menu = new MenuItem(24, getImNetworkName(), false);
        menu.addItem(-1, label, (byte) 1, null, itemId, false, null);
        menu.addItem(-1, Strings.get(108), (byte) 1, null, -1, false, null, true);
        // The shown value is 223 when the tab's stored flag equals 1 and 221 otherwise, the same
        // pair used by the status and detail menus.
        menu.addItem(-1, Strings.get(27), (byte) 1, flagSet ? Strings.get(223) : Strings.get(221), -1, false, null);
        menu.addItem(-1, Strings.get(255), (byte) (actionEnabled ? 1 : 2), null, -1, false, null);
        menu.finish();
        return menu;
    }

    private MenuItem buildChatOptionsMenu() {
        // The builder branches on this menu's count: 3 selects roomChatMenuExtras, 2 selects
        // groupChatMenuExtras, and anything else selects privateChatMenuExtras but only in mode 1.
        MenuItem current = chatStore.getChat(chatStore.currentIndex);
        MenuItem menu = new MenuItem(29, Strings.get(191), false);
        menu.addItem(-1, Strings.get(342), (byte) 1, null, -1, false, null, true);
        Vector vector = null;
        // Only the count-3 branch takes its title from the current menu; the other branches set
        // fixed titles.
        if (current.getChatType() == 3) {
            menu.setSubtitle(current.chatId);
            menu.addItem(-1, Strings.get(330), (byte) 1, null, 102, true, "*");
            menu.addItem(-1, Strings.get(237), (byte) 1, null, 101, true, null);
            menu.addItem(-1, Strings.get(157), (byte) 1, null, 103, true, null);
            menu.addItem(-1, Strings.get(133), (byte) 1, null, 100, true, null);
            menu.addItem(-1, Strings.get(171), (byte) 1, null, 104, true, null);
            menu.addItem(-1, Strings.get(32), (byte) 1, null, 105, true, null);
            menu.addItem(-1, Strings.get(259), (byte) 1, null, -1, false, null);
            menu.addItem(-1, Strings.get(45), (byte) 1, null, 106, true, null);
            menu.addItem(-1, Strings.get(358), (byte) 1, null, -1, false, null);
            menu.addItem(-1, Strings.get(267), (byte) 1, null, -1, false, null, true);

            vector = roomChatMenuExtras;
        } else if (current.getChatType() == 2) {
            menu.setSubtitle(Strings.get(135));
            if (current.getImType() == 1) {
                menu.addItem(-1, Strings.get(330), (byte) 1, null, 102, true, "*");
            }
            // Mode 1 always gets the action entry, while modes 4, 6, 8, 5 and 7 need imType4Enabled,
            // imType6Enabled, imType8Enabled, imType5Enabled and imType7Enabled respectively. The entry's id is the mode
            // itself. Example: count 2, mode 6, imType6Enabled false leaves only 342 and 292 before the
            // common tail.
            if (((current.getImType() == 1) || ((current.getImType() == 4) && (this.imType4Enabled)) || ((current.getImType() == 6) && (this.imType6Enabled)) || ((current.getImType() == 8) && (this.imType8Enabled)) || ((current.getImType() == 5) && (this.imType5Enabled)) || ((current.getImType() == 7) && (this.imType7Enabled)))) {
                menu.addItem(-1, Strings.get(16), (byte) 1, null, current.getImType(), true, null);
                menu.addItem(-1, Strings.get(237), (byte) 1, null, 101, true, null);
                menu.addItem(-1, Strings.get(157), (byte) 1, null, 103, true, null);
            }
            menu.addItem(-1, Strings.get(292), (byte) 1, null, -1, true, null);
            if (current.getImType() == 1) {
                menu.addItem(-1, Strings.get(133), (byte) 1, null, 100, true, null);
                menu.addItem(-1, Strings.get(32), (byte) 1, null, 105, true, null);
                menu.addItem(-1, Strings.get(259), (byte) 1, null, -1, false, null);
                menu.addItem(-1, Strings.get(45), (byte) 1, null, 106, true, null, true);
            }
            vector = groupChatMenuExtras;
        } else {
            menu.setSubtitle(Strings.get(237));
            if (current.getImType() == 1) {
                menu.addItem(-1, Strings.get(329), (byte) 1, null, -1, false, null);
            }

            // Same mode gate as the count-2 branch, but only the single action entry is added
            // here.
            if (((current.getImType() == 1) || ((current.getImType() == 4) && (this.imType4Enabled)) || ((current.getImType() == 6) && (this.imType6Enabled)) || ((current.getImType() == 8) && (this.imType8Enabled)) || ((current.getImType() == 5) && (this.imType5Enabled)) || ((current.getImType() == 7) && (this.imType7Enabled)))) {
                menu.addItem(-1, Strings.get(16), (byte) 1, null, current.getImType(), true, null);
            }

            // Only the overload used differs by mode: for modes other than 1, entry 292 uses the
            // trailing-true form.
            if (current.getImType() == 1) {
                menu.addItem(-1, Strings.get(292), (byte) 1, null, -1, true, null);
            } else {
                menu.addItem(-1, Strings.get(292), (byte) 1, null, -1, true, null, true);
            }
            if (current.getImType() == 1) {
                menu.addItem(-1, Strings.get(133), (byte) 1, null, 100, false, null);
                menu.addItem(-1, Strings.get(32), (byte) 1, null, -1, false, null);
                menu.addItem(-1, Strings.get(45), (byte) 1, null, -1, false, null, true);
                // For any mode other than 1 in this branch, vector stays null when passed to
                // appendItems.
                vector = privateChatMenuExtras;
            }
        }

        // This tail is appended in every branch. Entry 270 is added only for count 3.
        menu.addItem(-1, Strings.get(9), (byte) 1, null, -1, true, "#");
        if (current.getChatType() == 3) {
            menu.addItem(-1, Strings.get(270), (byte) 1, null, -1, false, null);
        }
        menu.addItem(-1, Strings.get(194), (byte) 1, null, -1, false, null, true);
        menu.addItem(-1, Strings.get(373), (byte) 1, null, -1, true, null);
        menu.addItem(-1, Strings.get(75), (byte) 1, null, -1, false, null);
        MenuItem result = appendItems(menu, vector);
        result.finish();
        return result;
    }

    private static MenuItem buildPhotoSourceMenu(int mode) {
        // inputMode is assigned 55 first and then overwritten with mode, so after the call it
        // always equals the argument.
        inputMode = 55;
        MenuItem mainMenuItem;
        // The title is 326 for mode 26, 55 for mode 55, and 292 for any other mode.
        if (mode == 26) {
            mainMenuItem = new MenuItem(28, Strings.get(326), false);
        } else {
            if (mode == 55) {
                mainMenuItem = new MenuItem(28, Strings.get(55), false);
            } else {
                mainMenuItem = new MenuItem(28, Strings.get(292), false);
            }
        }

        inputMode = mode;
        mainMenuItem.addItem(-1, Strings.get(130), (byte) (Strings.isCameraAvailable() ? 1 : 2), null, -1, false, null);
        mainMenuItem.addItem(-1, Strings.get(129), (byte) (Strings.isFileAccessAvailable() ? 1 : 2), null, -1, false, null);
        // Mode 26 gets only the two entries whose state follows Strings.isCameraAvailable and isFileAccessAvailable;
        // every other mode also gets entry 131.
        if (mode != 26) {
            mainMenuItem.addItem(-1, Strings.get(131), (byte) 1, null, -1, false, null);
        }
        mainMenuItem.finish();
        return mainMenuItem;
    }

    private static MenuItem buildLoginSettingsMenu() {
        byte idx = 1;
        if (! ChatSession.online) idx = 2;
        MenuItem mainMenuItem = new MenuItem(62, Strings.get(183), false);
        String str;
        // Each of keys 5, 8 and 7 shows 223 only when its stored integer is exactly 1, and 221 for
        // any other value.
        if (userPrefs.getInt((short) 5).intValue() != 1) str = Strings.get(221);
        else str = Strings.get(223);

        mainMenuItem.addItem(-1, Strings.get(27), idx, str, -1, false, null);
        if (userPrefs.getInt((short) 8).intValue() != 1) str = Strings.get(221);
        else str = Strings.get(223);
        mainMenuItem.addItem(-1, Strings.get(252), idx, str, -1, false, null);
        if (userPrefs.getInt((short) 7).intValue() != 1) str = Strings.get(221);
        else str = Strings.get(223);

        mainMenuItem.addItem(-1, Strings.get(184), idx, str, -1, false, null);
        // This last entry carries no value text and takes its state from ChatSession.online like
        // the others.
        mainMenuItem.addItem(-1, Strings.get(59), idx, null, -1, false, null);
        mainMenuItem.finish();

        return mainMenuItem;
    }

    private MenuItem buildContactsMenu() {
        byte b2 = 1;
        if (!ChatSession.online) b2 = 2;
        MenuItem mainMenuItem = new MenuItem(62, Strings.get(128), false);
        mainMenuItem.addItem(-1, Strings.get(12), b2, null, -1, true, null);
        mainMenuItem.addItem(-1, Strings.get(90), b2, null, -1, false, null);
        // The label is 360 while contactList.showOffline is false and 359 once it is true, so
        // contactList must be non-null here.
        mainMenuItem.addItem(-1, !contactList.showOffline ? Strings.get(360) : Strings.get(359), b2, null, -1, false, null);

        mainMenuItem.addItem(-1, Strings.get(324), b2, null, -1, false, null);
        mainMenuItem.finish();

        return mainMenuItem;
    }

    private MenuItem buildMainSettingsMenu() {
        byte b2 = 1;
        if (!ChatSession.online) b2 = 2;

        MenuItem mainMenuItem = new MenuItem(54, Strings.get(288), false);
        mainMenuItem.addItem(-1, Strings.get(235), b2, null, -1, true, null);
        mainMenuItem.addItem(-1, Strings.get(183), (byte) 1, null, -1, true, null);
        mainMenuItem.addItem(-1, Strings.get(151), (byte) 1, null, -1, true, null);
        mainMenuItem.addItem(-1, Strings.get(302), (byte) 1, loadIntSetting(2) == 1 ? Strings.get(223) : Strings.get(221), -1, false, null);
        mainMenuItem.addItem(-1, Strings.get(57), (byte) 1, null, -1, false, null);
        // Shows only the part of setting 6 after its last '-'
        mainMenuItem.addItem(-1, Strings.get(172), (byte) 1, userPrefs.getString((short) 6).substring(userPrefs.getString((short) 6).lastIndexOf('-') + 1), -1, true, null);
        mainMenuItem.addItem(-1, Strings.get(71), b2, null, -1, false, null);
        mainMenuItem.addItem(-1, Strings.get(48), (byte) 1, null, -1, true, null);

        mainMenuItem = appendItems(mainMenuItem, settingsMenuExtras);
        mainMenuItem.finish();
        return mainMenuItem;
    }

    private MenuItem buildGroupMenu(ContactEntry menuItem) {
        byte b2 = 1;
        if (!ChatSession.online) b2 = 2;
        // The title is the contact's label, and the first entry shows 123 for a group and 77
        // otherwise. That entry always uses state 1, whatever ChatSession.online says.
        MenuItem mainMenuItem = new MenuItem(2, menuItem.title, false);
        mainMenuItem.addItem(-1, menuItem.favourite ? Strings.get(123) : Strings.get(77), (byte) 1, null, -1, false, null);
        mainMenuItem.addItem(-1, Strings.get(139), b2, null, -1, false, null);
        mainMenuItem.addItem(-1, Strings.get(136), b2, null, -1, false, null, true);
        addCommonMenuItems(mainMenuItem, true);
        // Only the menu returned here is built and returned.
        MenuItem mainMenuItem2 = appendItems(mainMenuItem, groupMenuExtras);
        mainMenuItem2.finish();

        return mainMenuItem2;
    }

    /*
     * Paints the client's main screen in layers and picks the soft-key commands for whatever ends up
     * on top. A static bitmask, redrawFlags, says what to redraw, and Integer.MAX_VALUE means a full
     * repaint. When it is zero, paint draws nothing. The base layer is either a full-screen view
     * chosen by currentScreen or the session's current tab. The overlays on top are waitDialog, the
     * top of modalStack, the menuStack and loginStrip. Queued alerts and option requests become
     * entries only while the main screens show with no overlay open. buildRoomOptionsMenu assembles the options
     * menu from the selected entry, the session and roomDirectoryMenuExtras.
     */
    /**
     * A single canvas serves as paint target, command listener and Runnable, and forwards raw key
     * events to the MultiME dispatcher.
     */

    /**
     * Builds the options menu. It first adds items that depend on the selected entry of
     * roomDirectory, then an item when the session's root menu has items, then three fixed items.
     * The result is merged with roomDirectoryMenuExtras and arranged before it is returned.
     */
    private MenuItem buildRoomOptionsMenu() {
        int colour;

        // The colour byte passed to every item is 1 in extended mode and 2 otherwise.
        if(ChatSession.online) {
            colour = 1;
        } else {
            colour = 2;
        }
        
        MenuItem root = new MenuItem(10, Strings.get(66), false);
        MenuItem navRoot = chatStore.buildTabsMenu();

        // The entry-specific items are only added when roomDirectory has at least one item, because
        // getSelectedIndex would otherwise index an empty list.
        if(roomDirectory.getItemCount() > 0) {

            MenuItem item = roomDirectory.getItem(roomDirectory.getSelectedIndex());

            // A type-1 entry gets one item whose label flips between texts 123 and 77 with
            // item.favourite. A type-2 entry gets two items, or three when hasExtraOption is set.
            // Any other type gets the single text-132 item.
            if(item.actionType == 1) {
                root.addItem(-1, item.favourite ? Strings.get(123) : Strings.get(77), (byte) colour, null, -1, false, null, true);
            } else if(item.actionType == 2) {
                if(item.bookmarked) {
                    root.addItem(-1, Strings.get(169), (byte) colour, null, -1, false, null);
                    root.addItem(-1, Strings.get(358), (byte) colour, null, -1, false, null);
                    root.addItem(-1, Strings.get(256), (byte) colour, null, -1, false, null, true);
                } else {
                    root.addItem(-1, Strings.get(169), (byte) colour, null, -1, false, null);
                    root.addItem(-1, Strings.get(358), (byte) colour, null, -1, false, null, true);
                }
            } else {
                root.addItem(-1, Strings.get(132), (byte) colour, null, -1, false, null);
            }
        }

        // The "#" item is offered only when the session's root menu is not empty.
        if(navRoot.items.size() != 0) {
            root.addItem(-1, Strings.get(9), (byte) colour, null, -1, true, "#");
        }

        root.addItem(-1, Strings.get(270), (byte) colour, null, -1, false, null);
        root.addItem(-1, Strings.get(91), (byte) colour, null, -1, false, null, true);
        root.addItem(-1, Strings.get(373), (byte) colour, null, -1, true, null);

        // The merged menu returned by appendItems, not root, is the one that is arranged and
        // returned.
        MenuItem merged = appendItems(root, roomDirectoryMenuExtras);
        merged.finish();
        return merged;
    }

    /**
     * Key repeats go to the shared MultiME handler together with this canvas, so this class does
     * no key handling of its own.
     */
    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    /**
     * Key presses are forwarded the same way as repeats.
     */
    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    /**
     * Draws the base view, then the overlays, then updates the soft keys, while the current
     * redrawFlags limit each stage. A partial repaint of an overlay (flag 8 or 16) or a tab-only
     * repaint (exactly 1) returns early and skips the later stages. The variable y records how far
     * down the base layer drew, and that decides whether loginStrip fits below it.
     */
    public final void paint(Graphics g) {
        // Full-screen views and tab contents clear this on partial repaints, so the soft keys are
        // rewritten only when they could have changed. A full repaint normally keeps it set.
        int showSoftKeys = 1;
        MenuItem currentMenu = null;
        int y = 0;

        if (chatStore != null) {
            currentMenu = chatStore.getTab(chatStore.currentIndex);
        }

        // A zero bitmask means nothing was requested, so the whole method does nothing.
        if(redrawFlags != 0) {

            // Pending contact changes are applied before drawing unless this is a partial repaint
            // with flag 64. The test (redrawFlags & 64) <= 0 holds exactly when bit 64 is clear.
            // Screen 10 never applies them here.
            if(redrawFlags == Integer.MAX_VALUE || (redrawFlags & 64) <= 0) {
                if(currentScreen != 10 && contactList != null && contactList.getQueuedCount() > 0) {
                    contactList.flushQueue();
                    contactList.refresh();
                }
            }

            // Queued alerts and requests are only shown on the main screens with no overlay open
            if((!pendingInvitations.isEmpty() || !pendingPrompts.isEmpty())
                    && waitDialog == null
                    && loginStrip == null
                    && modalStack.isEmpty()
                    && menuStack.isEmpty()
                    && display.getCurrent() != inputBox
                    && display.getCurrent() != messageBox
                    && (currentScreen == 10 || currentScreen == 6 || currentScreen == 50)) {
                // Only the first queued alert is examined on each paint, and it is read with
                // firstElement without being removed here. Category 2 alerts with alertType 1 use
                // status 0 or 1 to pick the default text. Category 1 alerts use requestType 1 or 2
                // to pick the last showModalMessage argument, 9 or 8.
                if(!pendingInvitations.isEmpty()) {
                    MenuItem alert = (MenuItem) pendingInvitations.firstElement();
                    if(alert.category == 2) {
                        if(alert.requestState == 1) {
                            if(alert.requestType != 0) {
                                if(alert.requestType == 1) {
                                    // When the alert carries no note, a default localized text
                                    // stands in for it. Status 1 and status 0 use different
                                    // defaults.
                                    showModalMessage(alert.requestSender, 43, alert.requestText == null ? Strings.get(337) : alert.requestText, currentScreen, 7, -1);
                                }
                            } else {
                                showModalMessage(alert.requestSender, 43, alert.requestText == null ? Strings.get(152) : alert.requestText, currentScreen, 7, -1);
                            }
                        }
                    } else if(alert.category == 1) {
                        if(alert.noticeType != 1) {
                            if(alert.noticeType == 2) {
                                // A null message falls back to text 241, and only the last
                                // showModalMessage argument differs between request types.
                                showModalMessage(alert.noticeSender, 51, alert.noticeText != null ? alert.noticeText : Strings.get(241), currentScreen, 8, -1);
                            }
                        } else {
                            showModalMessage(alert.noticeSender, 51, alert.noticeText != null ? alert.noticeText : Strings.get(241), currentScreen, 9, -1);
                        }
                    }

                    // Turning an alert into an entry asks for a redraw with the same full-repaint
                    // value that paint tests for.
                    requestRepaint(Integer.MAX_VALUE);
                } else if(!pendingPrompts.isEmpty()) {
                    // The vector is locked while getTopPrompt reads from it, so the request cannot
                    // change between the check and the read.
                    synchronized (pendingPrompts) {
                        showModalMessage(getTopPrompt().getString((short) 4), inputMode, Strings.get(124), currentScreen, 5, -1);
                    }
                    requestRepaint(Integer.MAX_VALUE);
                }
            }
            // The base layer is drawn on a full repaint, on a repaint of exactly 2, when no
            // overlay bit (4, 8, 16) is set, or whenever loginStrip exists.
            if(redrawFlags == Integer.MAX_VALUE
                    || redrawFlags == 2
                    || ((redrawFlags & 4) <= 0 && (redrawFlags & 16) <= 0 && (redrawFlags & 8) <= 0)
                    || loginStrip != null) {
                // A partial repaint with overlays open and no overlay bit set would draw the base
                // over them. Instead only the pending contact changes are applied, and paint
                // returns before any drawing.
                if((redrawFlags != Integer.MAX_VALUE)
                        && (!modalStack.isEmpty() || !menuStack.isEmpty() || waitDialog != null)
                        && (redrawFlags & 4) == 0
                        && (redrawFlags & 16) == 0
                        && (redrawFlags & 8) == 0) {
                    if(contactList != null && contactList.getQueuedCount() > 0) {
                        contactList.flushQueue();
                        contactList.refresh();
                    }

                    return;
                }
                // Any screen outside the five tab screens is drawn as a full-screen view, and y
                // becomes screenHeight so that nothing below it is treated as free space.
                if(currentScreen != 10
                        && currentScreen != 6
                        && currentScreen != 50
                        && currentScreen != 55
                        && currentScreen != 48) {
                    if(currentScreen == 45) {
                        // Screen 45 draws nothing until cameraCapture.state reaches 1. Until then y
                        // stays 0.
                        if(cameraCapture.state >= 1) {
                            cameraCapture.paint(g);
                            y = screenHeight;
                        }
                    } else if(currentScreen == 47) {
                        filePicker.paint(g);
                        y = screenHeight;
                    } else if(currentScreen == 7 || currentScreen == 59) {
                        if(currentScreen == 7) {
                            // render returns a string that triggers a follow-up only when it is
                            // non-null and differs from pendingResourceName. If findResource already knows the
                            // string, a thread waiting on this canvas is woken. Otherwise
                            // requestResource is started with it.
                            String cur = emoticonPalette.paint(g);
                            if ((cur != null)
                                    && ((pendingResourceName == null) || !pendingResourceName.equals(cur))) {
                                if (findResource(cur) != null) {
                                    fullRepaintPending = true;
                                    synchronized (this) {
                                        try {
                                            // notify() needs this object's monitor, which is why
                                            // it sits inside synchronized (this).
                                            notify();
                                        } catch (Exception ex) {
                                        }
                                    }
                                } else {
                                    requestResource(cur, 0);
                                }
                            }
                        } else if(currentScreen == 59) {
                            stylePicker.paint(g);
                        }
                        y = screenHeight;
                        // On screens 7 and 59 a partial repaint leaves the soft keys alone, and
                        // only a full repaint reassigns them.
                        if(redrawFlags != Integer.MAX_VALUE) {
                            showSoftKeys = 0;
                        }
                    } else {
                        // currentForm is rebuilt only when it is missing or belongs to another
                        // screen, so switching back and forth rebuilds it each time. Screens with
                        // no case here keep whatever form was there before.
                        if(currentForm == null || currentForm.screenId != currentScreen) {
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
                                // Screen 15 calls showLoginForm instead of building the form
                                // inline.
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
                        // textScreen is built here only for screen 49. Screens 18 and 36 draw
                        // whatever textScreen already holds.
                        if((textScreen == null || textScreen.screenId != currentScreen) && currentScreen == 49) {
                            textScreen = new AlertBox(Strings.get(193), currentScreen, null, null);
                        }
                        // Screens 18, 36 and 49 draw textScreen, and every other form screen
                        // draws currentForm.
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
                        y = screenHeight;
                    }
                } else {
                    // Bit 1 redraws the tab strip. When it is the only bit set, flags are cleared
                    // right away and nothing else is painted.
                    if((redrawFlags & 1) > 0) {
                        chatStore.paint(g);
                        if(redrawFlags == 1) {
                            redrawFlags = 0;
                            return;
                        }
                        // A locked session cannot show its popup, so the flag is dropped before
                        // the check below.
                        if(chatStore.overlayClosing && chatStore.overlayVisible) {
                            chatStore.overlayVisible = false;
                        }
                        // When the popup is visible, the area from y = tabBarHeight to the
                        // bottom of the screen is filled and cleared before the popup and overlay
                        // are drawn. paint then returns early, so tab content and soft keys are
                        // not drawn.
                        if(chatStore.overlayVisible) {
                            Strings.drawPanel(g, 0, tabBarHeight, 2, screenWidth, screenHeight - tabBarHeight, false, false);
                            Strings.fillBackground(g, 0, tabBarHeight, screenWidth, screenHeight - tabBarHeight);
                            chatStore.paintOverlay(g);
                            clearCommands();
                            return;
                        }
                    }
                    // Tab content is drawn for any of bits 2, 64 or 128, and always on a full
                    // repaint because MAX_VALUE contains all three.
                    if((redrawFlags & 2) > 0 || (redrawFlags & 64) > 0 || (redrawFlags & 128) > 0) {

                        switch (chatStore.getType(chatStore.currentIndex)) {
                            case 1:
                                // The contact list reports how far down it drew, and that value
                                // becomes y. Its second argument is true only on a partial repaint
                                // with bit 64 set. For example, flags 66 pass true and MAX_VALUE
                                // passes false.
                                y = contactList.paintEntries(g, (redrawFlags != Integer.MAX_VALUE) && ((redrawFlags & 64) > 0));
                                if(redrawFlags != Integer.MAX_VALUE) {
                                    showSoftKeys = 0;
                                }
                                break;
                            case 2:
                                alertManager.paint(g);
                                y = screenHeight;
                                if(redrawFlags != Integer.MAX_VALUE) {
                                    showSoftKeys = 0;
                                }
                                break;
                            case 7:
                                // The panel may change the clip, so the clip is reset to the whole
                                // screen before the tab strip is drawn again over the panel.
                                currentMenu.browserView.paint(g);
                                g.setClip(0, 0, screenWidth, screenHeight);
                                chatStore.paint(g);
                                // Only a repaint of exactly 128 leaves the soft keys unchanged for
                                // this tab type.
                                if(redrawFlags == 128) {
                                    showSoftKeys = 0;
                                }
                                y = screenHeight;
                                break;
                            case 8:
                                // When the list is empty and the chatSession has no record 713,
                                // defaults are loaded before drawing.
                                if ((roomDirectory.getItemCount() == 0) && !chatSession.hasPending((short) 713)) {
                                    chatSession.requestRoomDirectory();
                                }
                                roomDirectory.paintList(g);
                                y = screenHeight;
                                break;
                            default:
                                chatStore.getChat(chatStore.currentIndex).paintFull(g);
                                y = screenHeight;
                                if(redrawFlags != Integer.MAX_VALUE) {
                                    showSoftKeys = 0;
                                }
                                break;
                        }
                    }
                }
            }

            // offsetX is the left edge of the first stacked dialog. subTitleY starts 2 pixels
            // below loginStrip when one is shown, or at 2 otherwise.
            int offsetX = 3;
            int subTitleY;

            if (loginStrip != null) {
                subTitleY = loginStrip.height + 2;
            } else {
                subTitleY = 2;
            }
            if(waitDialog != null) {
                synchronized (waitDialog) {
                    // The dialog is locked while it draws. A partial repaint with bit 16 draws it
                    // with false, clears the flags and returns without touching the soft keys. A
                    // full repaint draws it with true and goes on.
                    if((redrawFlags != Integer.MAX_VALUE) && (redrawFlags & 16) > 0) {
                        waitDialog.paintDialog(g, false);
                        redrawFlags = 0;
                        return;
                    }

                    waitDialog.paintDialog(g, true);
                }
            } else if(!modalStack.isEmpty()) {
                synchronized (modalStack) {
                    // A full repaint clears the whole screen before the top modal item is drawn at
                    // x 0.
                    if(redrawFlags == Integer.MAX_VALUE) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        Strings.fillBackground(g, 0, 0, screenWidth, screenHeight);
                    }

                    ((MenuItem) modalStack.lastElement()).paintAsPopup(g, 0);
                    // A partial repaint with bit 8 ends after the modal item and leaves the soft
                    // keys as they were.
                    if((redrawFlags != Integer.MAX_VALUE) && (redrawFlags & 8) > 0) {
                        redrawFlags = 0;
                        return;
                    }
                }
            } else if(!menuStack.isEmpty()) {
                synchronized (menuStack) {
                    // Only the top dialog is drawn on partial repaints; a full repaint redraws the whole stack
                    for(int i = 0; i < menuStack.size(); ++i) {
                        if(i == menuStack.size() - 1) {
                            if(redrawFlags == Integer.MAX_VALUE) {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                Strings.fillBackground(g, 0, 0, screenWidth, screenHeight);
                            }

                            ((MenuItem) menuStack.elementAt(i)).paintAsMenu(g, offsetX, subTitleY);
                        } else if (redrawFlags == Integer.MAX_VALUE) {
                            ((MenuItem) menuStack.elementAt(i)).paintAsMenu(g, offsetX, subTitleY);
                        }
                        // Each deeper dialog shifts 10 pixels to the right. With three dialogs
                        // they start at x = 3, 13 and 23.
                        offsetX += 10;
                    }
                    // A partial repaint with bit 4 keeps the current soft keys.
                    if(redrawFlags != Integer.MAX_VALUE) {
                        if((redrawFlags & 4) > 0) {
                            showSoftKeys = 0;
                        }
                    }
                }
            }
            if(loginStrip != null) {
                synchronized (loginStrip) {
                    // The boolean is true when the dialog's height fits between y and the bottom
                    // bar with a 2-pixel margin. For example, with screenHeight 320,
                    // tabBarHeight 30 and y 0 there are 288 pixels, so a height of 200 passes
                    // true. After a full-screen view y equals screenHeight, so the free space is
                    // negative and false is passed.
                    loginStrip.paintDialog(g, (loginStrip.height < screenHeight - tabBarHeight - 2 - y));
                    // A repaint of exactly 16 keeps the current soft keys.
                    if(redrawFlags == 16) {
                        showSoftKeys = 0;
                    }
                }
            }
            // The soft-key commands are chosen by priority. An active dialog comes first, then the
            // top modal item from getTopModal, then currentScreen when getTopScreen is empty, and a
            // history entry otherwise.
            if (showSoftKeys != 0) {

                g.setClip(0, 0, screenWidth, screenHeight);
                // A repaint of exactly 32 resets the clip but skips the command update.
                if(redrawFlags != 32) {
                    MenuItem history = getTopScreen();
                    MenuItem dialog = getTopModal();
                    if(waitDialog == null) {
                        if(dialog != null) {
                            // The modal item's dialogType picks the command pair, and any unlisted
                            // type gets close and cancel.
                            switch (dialog.dialogType) {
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
                        } else if (history == null) {

                            // With no modal item and no history, the commands follow the current
                            // screen. Unlisted screens keep their previous commands.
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
                                    // On form screens the selected item's type decides. Types 5
                                    // and 10 get ok, and most other items get add. The second key
                                    // is help on screen 15, none on screen 41 and cancel
                                    // otherwise.
                                    if (currentForm.getFieldType(currentForm.getSelectedIndex()) == 5
                                            || currentForm.getFieldType(currentForm.getSelectedIndex()) == 10) {
                                        if(currentScreen == 15) {
                                            setSoftKeys(okCommand, logoutCommand);
                                        } else if(currentScreen == 41) {
                                            setSoftKeys(okCommand, null);
                                        } else {
                                            setSoftKeys(okCommand, cancelCommand);
                                        }
                                        fireCommand = okCommand;
                                    } else if (currentScreen == 9 && currentForm.getLabel(currentForm.getSelectedIndex()).compareTo(Strings.get(197)) == 0) {
                                        setSoftKeys(cancelCommand, null);
                                    } else if ((currentScreen == 57 || currentScreen == 52 || currentScreen == 30 || currentScreen == 1) && currentForm.getFieldType(currentForm.getSelectedIndex()) == 12) {
                                        setSoftKeys(chooseCommand, cancelCommand);
                                        fireCommand = chooseCommand;
                                    } else {
                                        if(currentScreen == 15) {
                                            setSoftKeys(editFieldCommand, logoutCommand);
                                        } else if (currentScreen == 41) {
                                            setSoftKeys(editFieldCommand, null);
                                        } else {
                                            setSoftKeys(editFieldCommand, cancelCommand);
                                        }
                                        fireCommand = editFieldCommand;
                                    }
                                    break;
                                case 6:
                                    // On screen 6 the tab type and extended mode decide. In
                                    // extended mode, tab types 4 and 5 show a back command unless
                                    // the tab is editing. Every other case offers send, and
                                    // extended mode adds confirm as the primary command.
                                    if (chatStore.getType(chatStore.currentIndex) == 5 || chatStore.getType(chatStore.currentIndex) == 4) {
                                        if (ChatSession.online) {
                                            if (!chatStore.getChat(chatStore.currentIndex).pending) {
                                                if(chatStore.getType(chatStore.currentIndex) != 4) {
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
                                    } else if (ChatSession.online) {
                                        setSoftKeys(optionsCommand, writeCommand);
                                        fireCommand = writeCommand;
                                    } else {
                                        setSoftKeys(optionsCommand, null);
                                        fireCommand = optionsCommand;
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
                                    // Screen 45 offers ok only at stage 2, and back otherwise.
                                    if (cameraCapture.state == 2) {
                                        setSoftKeys(okCommand, backCommand);
                                        fireCommand = okCommand;
                                    } else {
                                        setSoftKeys(backCommand, null);
                                    }
                                    break;
                                case 47:
                                    // Screen 47 depends on filePicker: state 0 gives ok and back,
                                    // a non-null result gives ok and cancel, and anything else
                                    // gives cancel alone.
                                    if(filePicker.state == 0) {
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
                                    // When the panel is not selecting, the second key appears only
                                    // when the panel has more than one entry.
                                    if(!currentMenu.browserView.selecting) {
                                        if(currentMenu.browserView.pages.size() > 1) {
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
                                    if(ChatSession.online) {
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
                            // A non-null history entry always gets close and cancel.
                            setSoftKeys(chooseCommand, cancelCommand);
                            fireCommand = chooseCommand;
                        }
                    } else if(waitDialog.style != 4) {
                        setSoftKeys(cancelCommand, null);
                        fireCommand = cancelCommand;
                    }
                }
            }
            // Clearing the mask here marks the request as handled, so the next paint does nothing
            // until new flags are set.
            redrawFlags = 0;
        }
    }

    /*
     * Tears down a logged-in session and routes user actions on the main canvas. logout clears the
     * session state held in ChatSession, writes a notice into the open chat tabs, stops tabs of type 7, and
     * can show a wait screen with a timeout timer. handleRoomListSelection acts on the selected menu entry
     * by its kind. handleCommandUrl parses prefixed command strings of the form name(value) and
     * opens any other string in the browser. photoChatType and photoRecipient together identify the chat
     * tab waiting for a photo upload; the sendScrapbookPhoto command uses them and then resets them.
     */

	/**
	 * Does nothing unless ChatSession.online is set, so repeated calls are harmless. When
	 * exitOnLogout is set, notifyDestroyed is requested, but the cleanup below still runs.
	 */
	public final synchronized void resetSession(boolean newLogin) {
		if (ChatSession.online) {
			if (chatSession.exitRequested) {
				midlet.notifyDestroyed();
			}

			closeProgressDialog();
			clearScreenStack();

			chatStore.show(chatStore.currentIndex);

			sessionEnded = true;

			// Clean up
			ChatSession.online = false;
			im2SignedIn = false;
			im4SignedIn = false;
			im6SignedIn = false;
			im3SignedIn = false;

			im7SignedIn = false;
			// loginPresence keeps the state from before logout, since ownPresence is overwritten
			// next.
			loginPresence = ownPresence;
			ownPresence = 99;

			chatSession.pendingPackets.removeAllElements();
			chatSession.pendingReplies.removeAllElements();

			chatSession.resetState();

			// The message sequence restarts at 1 and the session id is dropped, so a new login
			// starts a new session.
			chatSession.sequenceNumber = 1;
			chatSession.sessionId = null;

			contactList.reset();

			// Tell the open chat tabs about the logout
			ChatStore tablist = chatStore;
			String logoutNotice = Strings.get(102);
			// Locking the tabs vector keeps tabs from being added or removed during the loop. Tabs
			// of types 3 and 6 only get the notice; types 4 and 5 also have chat input turned off.
			synchronized (tablist.tabs) {
				for (int i = 0; i < tablist.tabs.size(); i++) {
					switch (((MenuItem) tablist.tabs.elementAt(i)).tabType) {
					case 3:
					case 6:
						((MenuItem) tablist.tabs.elementAt(i)).chatView.addMessage(2, null,
								logoutNotice, null, (short) 6, -1, 16711680,
								null);
						break;
					case 4:
					case 5:
						((MenuItem) tablist.tabs.elementAt(i)).chatView.addMessage(2, null,
								logoutNotice, null, (short) 6, -1, 16711680,
								null);
						((MenuItem) tablist.tabs.elementAt(i)).chatView.pending = false;
						break;
					default:
						break;
					}
				}
			}

			// This flag makes the next selection of a kind 1 or 3 entry refresh the roster before
			// doing anything else.
			roomDirectory.pending = true;

			// stop the browser tabs
			tablist = chatStore;
			synchronized (tablist.tabs) {
				for (int i = 0; i < tablist.tabs.size(); i++) {
					if (((MenuItem) tablist.tabs.elementAt(i)).tabType == 7) {
						((MenuItem) tablist.tabs.elementAt(i)).browserView
								.reset();
					}
				}

			}

			// show the wait screen and start the timeout
			if (newLogin) {

				loginStrip = new AlertBox(this, 5,
						Strings.get(265));
				loginStrip.show();

				// The wait screen is shown first. The SessionTask then runs once after
				// chatSession.reconnectDelay.
				chatSession.reconnecting = true;
				chatSession.reconnectTimer = new Timer();
				chatSession.reconnectTimer.schedule(new SessionTask(chatSession),
						chatSession.reconnectDelay);

			}
			chatSession.closeConnection();

			display.setCurrent(this);

			// Render the screen
			requestRepaint(Integer.MAX_VALUE);
		}

	}

	/**
	 * Acts on the entry at the current selection index by its kind. Kinds 1 and 3 first check
	 * needsUpdate: if it is set while logged in, they only refresh the roster and redraw, so the
	 * user must select the entry again to act on it. Kinds other than 1 to 4 do nothing.
	 */
	private void handleRoomListSelection() {
		MenuItem selectedItem = roomDirectory.getItem(roomDirectory
				.getSelectedIndex());
		switch (selectedItem.actionType) {
		case 1: {

			if (roomDirectory.pending && ChatSession.online) {
				refreshRoomLists();
				clearScreenStack();

				requestRepaint(Integer.MAX_VALUE);
				return;
			}
			MenuItem tmp = roomDirectory.getItem(roomDirectory
					.getSelectedIndex());
			// Toggles expansion: an expanded group collapses and a collapsed one expands.
			roomDirectory.setExpanded(tmp.expanded ? false : true, tmp);
			rememberExpandedGroups();
			// For an unread entry, the flag is cleared, the matching entry is created or
			// relabelled, and a chat request is sent with mode 1. Kind 3 entries send mode 0.
			if (selectedItem.isNew) {
				selectedItem.isNew = false;
				MenuItem tmpEntry = roomDirectory
						.findItem(selectedItem.id);
				if (tmpEntry == null) {
					tmpEntry = new MenuItem(Strings.get(238),
							3,
							selectedItem.id, 44, null, null);
					tmpEntry.highlighted = false;
					roomDirectory.addItem(tmpEntry, false);
				} else {
					tmpEntry.highlighted = false;
					tmpEntry.label = Strings.get(238);

				}
				chatSession.sendAcknowledge(selectedItem.id,
						(byte) 1);
			}

			requestRepaint(2);
			break;
		}
		case 2: {
			joinRoom(selectedItem.label, false);
			break;
		}
		case 3:
			if (roomDirectory.pending && ChatSession.online) {
				refreshRoomLists();
				clearScreenStack();

				requestRepaint(Integer.MAX_VALUE);
				return;

			}
			// An entry with a url opens it in the browser and never starts a chat.
			if (selectedItem.url != null) {
				openUrl(selectedItem.url, null, true, true, null);
				return;

			}
			synchronized (roomDirectory) {
				MenuItem masterEntry = roomDirectory
						.findGroup(selectedItem.id);
				// The parent group is refreshed first when it is stale, so the chat request below
				// applies to current data.
				if (masterEntry.pending) {

					roomDirectory.toggleGroup(masterEntry.id);
				}

				selectedItem.highlighted = false;
				selectedItem.label = Strings.get(238);
				chatSession.sendAcknowledge(selectedItem.id,
						(byte) 0);

				requestRepaint(2);
			}

			return;
		case 4: {

			openUrl(selectedItem.url, null, true, true, null);
			break;
		}
		}
	}

	/**
	 * Text after the prefix must contain "(" and end with ")". For example, closeTab(1) gives cmd
	 * "closeTab" and value "1". A string without the prefix is expanded by Strings.resolveUrl and
	 * opened with the given action.
	 */
	private void handleCommandUrl(String command, PageView action) {
		clearScreenStack();

		// commands look like "mig33:name(value)"
		if (command.startsWith("mig33:")) {
			String tagedCmd = command.substring("mig33:".length());
			String cmd = tagedCmd.substring(0, tagedCmd.indexOf("("));
			String value = tagedCmd.substring(tagedCmd.indexOf("(") + 1,
					tagedCmd.length() - 1);

			if (cmd.equals("sendScrapbookPhoto")) {
				synchronized (chatStore) {

					// The target tab is looked up by photoChatType and photoRecipient. If no tab
					// matches, nothing is sent and the pending values are kept.
					int tabIndex = chatStore.find(photoChatType,
							photoRecipient);
					if (tabIndex != -1)
					{
						MenuItem currentTab = chatStore
								.getChat(tabIndex);
						currentTab.addMessage(0,
								userPrefs
										.getString((short) 1),
								Strings.get(282),
								null, (short) 1, -1, -1, null);
						// Picks the sendPhoto form: with no frame id and no frameOwner, it uses
						// the tab owner and frame id. With frameOwner set, it uses frameOwner and
						// the frame name. With a frame id, it uses the owner and that id.
						if (currentTab.getContactId() == -1) {
							if (currentTab.chatId == null) {

								if (currentTab.getContactId() == -1
										&& currentTab.chatId == null) {
									chatSession.sendMessage(
											(short) currentTab.getImType(),
											currentTab.getContactName(),
											currentTab.getContactId(),
											value,
											null,
											(short) 5,
											-1);
								}
							} else {
								chatSession.sendChatMessage(
										(short) currentTab.getImType(),
										currentTab.chatId,
										value,
										currentTab.getChatType(),
										null,
										(short) 5,
										-1);
							}
						} else {
							chatSession.sendMessage((short) currentTab.getImType(),
									currentTab.getContactName(),
									currentTab.getContactId(),
									value,
									null,
									(short) 5,
									-1);
						}

						// Return to origin
						if (chatStore
								.getType(chatStore.currentIndex) == 7) {
							chatStore.close(chatStore.currentIndex);
						}

						// The tab is looked up again because closing a tab can shift the indexes.
						tabIndex = chatStore.find(photoChatType, photoRecipient);
						if (tabIndex != -1) {
							chatStore.show(tabIndex);
						}
						photoRecipient = null;
						photoChatType = -1;
					}
				}
				return;
			}

			if (cmd.equals("uploadPhotoToScrapbook")) {
				menuStack.addElement(buildPhotoSourceMenu(26));
				requestRepaint(Integer.MAX_VALUE);
				return;

			} else if (cmd.equals("invokeNativeBrowser")) {
				openUrl(value);
				return;
			}
			else if (cmd.startsWith("setDisplayPicture")) {
				menuStack.addElement(buildPhotoSourceMenu(55));
				requestRepaint(Integer.MAX_VALUE);
				return;
			} else if (cmd.equals("inviteFriend")) {
				showAddContactForm(value);
				return;
			}
			else if (cmd.equals("privateChat")) {
				openPrivateChat(value, (byte) 1);
				return;
			} else if (cmd.equals("call")) {
				showCallForm(null, value);
				return;
			} else if (cmd.equals("sms")) {
				composeSms(value);
				return;
			}
			else if (cmd.equals("updateStatus")) {
				showStatusMessageInput();
				return;
			} else if (cmd.equals("joinChatroom")) {
				joinRoom(value, false);
				return;
			} else if (cmd.equals("closeTab")) {
				// Integer.parseInt throws NumberFormatException on a non-numeric value, and this
				// method does not catch it. The current tab is closed first, whatever its type.
				int tabId = Integer.parseInt(value);
				// close current tab
				chatStore.close(chatStore.currentIndex);

				// then switch to the requested tab

				int openTabId = -1;

				// Maps the requested id to a tab type: 0 to 1, 1 to 2, 2 to 8. Any other id leaves
				// nothing selected. For example, closeTab(2) closes the current tab and then
				// selects the first type 8 tab, if one exists.
				switch (tabId) {
				case 0:
					openTabId = chatStore
							.indexOf(1);
					break;
				case 1:
					openTabId = chatStore
							.indexOf(2);
					break;
				case 2:
					openTabId = chatStore
							.indexOf(8);
					break;
				default:
					openTabId = -1;
					break;
				}
				if (openTabId != -1) {
					chatStore.show(openTabId);
				}

				requestRepaint(Integer.MAX_VALUE);
				return;
			} else if (cmd.equals("focusTab")) {
				int tabId = Integer.parseInt(value);

				int openTabId = -1;
				switch (tabId) {
				case 0:
					openTabId = chatStore
							.indexOf(1);
					break;
				case 1:
					openTabId = chatStore
							.indexOf(2);
					break;
				case 2:
					openTabId = chatStore
							.indexOf(8);
					break;
				default:
					openTabId = -1;
					break;
				}

				if (openTabId != -1) {
					chatStore.show(openTabId);
					requestRepaint(Integer.MAX_VALUE);
				} else {
					// the tab is not open yet
					switch (tabId) {
					case 1:
						openAlertsTab();
						break;
					case 2:
						openTabId = chatStore
								.indexOf(8);
						if (openTabId == -1) {
							chatStore
									.open(
											8,
											null,
											null,
											true);
							if (roomDirectory.pending
									&& ChatSession.online) {
								refreshRoomLists();
							}
							saveSetting(
									19,
									1);
						} else {
							chatStore.show(openTabId);
						}
						clearScreenStack();
						requestRepaint(Integer.MAX_VALUE);
						break;

					}
				}

			}

			else if (cmd.equals("close")) {
				synchronized (chatStore.tabs) {

					// Only a current tab of type 7 is closed. Any other tab stays open.
					if (chatStore
							.getType(chatStore.currentIndex) == 7) {
						chatStore.close(chatStore.currentIndex);
					}
				}
				return;
			} else if (cmd.equals("newBrowser")) {
				openUrl(value, null, true, true, null);
				return;
			} else if (cmd.equals("imMenu")) {
				menuStack.addElement(buildImAccountsMenu());
				requestRepaint(Integer.MAX_VALUE);
				return;
			}

			return;
		}

		// Open the browser
		openUrl(Strings.resolveUrl(command, linkBaseUrl), null, true, true,
				action);

	}

    /*
     * Turns key presses and repeats on the main canvas into actions on the current screen's objects,
     * and holds the static display state shared across the program. Each key first checks what is
     * open, in an order that depends on the key: waitDialog, the menus returned by getTopModal and
     * getTopScreen, menuStack and modalStack. Only when nothing open takes the key does currentScreen
     * pick a screen-specific handler. Handlers either ask a screen object to move and request a redraw
     * when it reports a change, or dispatch a stored Command through commandAction. __keyRepeated
     * filters repeats and then reuses __keyPressed, and staticSuperCleaningRoutine wipes the statics
     * that staticClinitSuperClone sets, so setup must run again after a wipe.
     */

	// Sets the static defaults; runs in place of a class initializer.
	public static void staticClinitSuperClone() {
		// Reports the class name to MultiME before any default is assigned.
		MultiME.classLoaded("com.quavovia.Roshan.u");
		mobileVerified = true;
		iconSize = 12;
		doubleRowHeight = 25;
		serverNoticeMode = 1;
		// Both text fields start empty rather than null; the cleaning routine sets them back to
		// null.
		inputText = "";
		pendingRecipient = "";
	}

	public void __keyPressed(int keyCode) {
		// Game actions are tested first; any key that maps to none of UP, LEFT, RIGHT, DOWN or
		// FIRE falls to the default branch, which tests raw key codes instead.
		int gameKey = getGameAction(keyCode);
		MenuItem history = getTopScreen();
		MenuItem modal = getTopModal();
		// Looked up on every key, although only screen 48 uses it.
		PageView action = chatStore.getDialog(chatStore.currentIndex);
		switch (gameKey) {
		case Canvas.UP:
			// UP order: an open dialog swallows the key, a modal menu scrolls, then the history
			// menu moves its selection, and only with neither does the screen handler run.
			if (waitDialog == null) {
				if (modal == null) {
					if (history == null) {
						switch (currentScreen) {
						// Cases that return false from their move call leave the key unused with
						// no redraw.
						case 6:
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
							action.scrollUp();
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
						// Any currentScreen without its own UP case passes the key to
						// currentForm.selectPrevious() and requests a redraw.
						default:
							currentForm.selectPrevious();
							requestRepaint(Integer.MAX_VALUE);
							return;
						}
						break;
					}
					// Reached only with no modal menu and a non-null history menu; its move is
					// redrawn with argument 4.
					history.focusPrevious();
					requestRepaint(4);
					return;
				}
				// A modal menu owns UP; when scrollUp reports false the key is dropped rather than
				// passed on.
				if (modal.scrollUp()) {
					requestRepaint(8);
					return;
				}
			}
			break;
		case Canvas.LEFT:
			if (waitDialog == null && modalStack.isEmpty()) {
				if (menuStack.isEmpty()) {
					// With a single session page the whole switch is skipped, so even screens 7,
					// 47 and 59 ignore LEFT.
					if (chatStore.tabs.size() != 1) {
						switch (currentScreen) {
						case 6:
						case 10:
						case 48:
						case 50:
						case 55:
							// Argument 1 is used by LEFT and 2 by RIGHT on the same set of
							// screens.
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
				// The last remaining dialog is never popped, so with size 2 one LEFT leaves one
				// entry and a further LEFT does nothing.
				if (menuStack.size() > 1) {
					popScreen();
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
			}
			break;
		case Canvas.RIGHT:
			// RIGHT mirrors LEFT: blocked by a dialog or a non-empty modalStack, paged only when the
			// session has more than one page.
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
							// Only an item of type 3 opens the options menu; other types leave
							// RIGHT unused.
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
				// With menus stacked, RIGHT closes the history menu through cancelCommand only when
				// it reports itself closable.
				if (history != null && history.closesOnRight()) {
					commandAction(cancelCommand, this);
					return;
				}
			}
			break;
		case Canvas.DOWN:
			// DOWN follows the same priority as UP, calling the forward-moving method on each
			// object.
			if (waitDialog == null) {
				if (modal == null) {
					if (history == null) {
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
							// Unlike the other cases, this one requests no redraw.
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
							action.scrollDown();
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
					history.focusNext();
					requestRepaint(4);
					return;
				}
				if (modal.scrollDown()) {
					requestRepaint(8);
					return;
				}
			}
			break;
		case Canvas.FIRE:
			// FIRE order: dialog blocks, a non-empty modalStack or menuStack runs fireCommand,
			// and only on the bare screen does currentScreen choose the action.
			if (waitDialog == null) {
				if (modalStack.isEmpty()) {
					if (menuStack.isEmpty()) {
						if (currentScreen != 10) {
							if (currentScreen != 48) {
								if (currentScreen == 6) {
									// On screen 6 the session type and ChatSession.online choose the
									// commands; for example type 4, enabled and not read-only runs
									// backCommand, while with ChatSession.online false every type runs
									// optionsCommand then cancelCommand.
									switch (chatStore.getType(chatStore.currentIndex)) {
									case 4:
									case 5:
										if (ChatSession.online) {
											if (!chatStore.getChat(chatStore.currentIndex).pending) {
												if (chatStore.getType(chatStore.currentIndex) == 4) {
													commandAction(backCommand, this);
													return;
												}
												commandAction(joinRoomCommand, this);
												return;
											}
											// A read-only type 4 or 5 entry with ChatSession.online
											// set runs writeCommand only, without cancelCommand.
											commandAction(writeCommand, this);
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
										// A negative viewWidth means no chat entry is chosen,
										// so FIRE does nothing.
										if (alertManager.selected >= 0) {
											commandAction(fireCommand, this);
											commandAction(cancelCommand, this);
											return;
										}
										break;
									}
									// Screens other than the messageBox use fireCommand; with
									// messageBox showing, only inputMode 7 acts.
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
								if (ChatSession.online) {
									handleRoomListSelection();
									return;
								}
								break;
							}
							// optionsCommand runs only when the action is not active, but
							// cancelCommand always follows it.
							if (!action.nothingFocused) {
								commandAction(optionsCommand, this);
							}
							commandAction(cancelCommand, this);
							return;
						}
						// On the contact screen the entry's kind picks the action: 6 and 7 open a
						// URL and 8 shows the startup alert, each only with ChatSession.online; 1
						// pushes an item menu and 0 toggles its open state.
						ContactEntry contact = contactList.getContact(contactList.getSelectedIndex());
						if (contact.type != 6) {
							if (contact.type != 1) {
								if (contact.type != 0) {
									if (contact.type != 8) {
										if (contact.type == 7 && ChatSession.online) {
											// The entry is fetched again here rather than reusing
											// contact, with the same selected index.
											openUrl(contactList.getContact(contactList.getSelectedIndex()).link, null,
													true, true, null);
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
								contactList.setExpanded(!contact.expanded, contactList.getSelectedIndex());
								requestRepaint(Integer.MAX_VALUE);
								return;
							}
							menuStack.addElement(buildContactOptionsMenu(contact, true, false));
							requestRepaint(Integer.MAX_VALUE);
							return;
						}
						if (ChatSession.online) {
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
			if (menuStack.isEmpty() && modalStack.isEmpty()) {
				// The pound key opens the current list as a menu, but only when nothing is open
				// and the screen is neither 7 nor 59.
				if (keyCode == Canvas.KEY_POUND && history == null && modal == null && waitDialog == null
						&& currentScreen != 7 && currentScreen != 59) {
					// An empty list is never pushed, so pound on a childless list does nothing.
					if (getTopScreen() == null && getTopModal() == null && buildTabsMenu().getItemCount() != 0) {
						menuStack.addElement(buildTabsMenu());
						requestRepaint(Integer.MAX_VALUE);
						return;
					}
					break;
				}
				// Digit keys on the bare screen: 10 acts on contacts, 48 steps the action, 7 and
				// 59 test emoticonPalette, 50 pages chat, 6 queries the page, and 55 edits entries.
				if (currentScreen != 10) {
					if (currentScreen != 48) {
						if (currentScreen != 7 && currentScreen != 59) {
							if (currentScreen != 50) {
								if (currentScreen == 6) {
									MenuItem page = chatStore.getChat(chatStore.currentIndex);
									if (keyCode != Canvas.KEY_NUM9) {
										if (keyCode != Canvas.KEY_NUM3) {
											if (keyCode != Canvas.KEY_NUM1) {
												if (keyCode != Canvas.KEY_NUM7) {
													// The star key shows a full-screen message at most
													// once per flag: after it shows, the flag is set, so
													// a second press finds it and does nothing.
													if (keyCode == Canvas.KEY_STAR && menuStack.size() == 0
															&& modalStack.size() == 0 && waitDialog == null) {
														if (page.getChatType() != 3) {
															if (page.getChatType() == 2
																	&& !chatSession.hasPending((short) 754)) {
																// Flag 754 is only tested here; storeValue records
																// the page value and kind after the message is
																// shown.
																showWaitDialog(Strings.get(264));
																chatSession.requestGroupMembers(page.chatId, (byte) page.getImType());
																return;
															}
															break;
														}
														if (!chatSession.hasPending((short) 707)) {
															showWaitDialog(Strings.get(176));
															chatSession.sendRequest((short) 707, page.chatId);
															return;
														}
													}
													break;
												}
												if (page.handleKey7()) {
													requestRepaint(Integer.MAX_VALUE);
													return;
												}
												break;
											}
											if (page.handleKey1()) {
												requestRepaint(Integer.MAX_VALUE);
												return;
											}
											break;
										}
										if (page.handleKey3()) {
											requestRepaint(Integer.MAX_VALUE);
											return;
										}
										break;
									}
									if (page.handleKey9()) {
										requestRepaint(Integer.MAX_VALUE);
										return;
									}
									break;
								}
								if (currentScreen == 55) {
									if (keyCode != Canvas.KEY_NUM3) {
										if (keyCode != Canvas.KEY_NUM9) {
											if (keyCode != Canvas.KEY_NUM1) {
												// Keys 1 and 7 only request a small redraw when the
												// check passes.
												if (keyCode == Canvas.KEY_NUM7 && roomDirectory.jumpToLast()) {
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
									// Every key reaching screen 55, handled or not, ends with a
									// full redraw.
									requestRepaint(Integer.MAX_VALUE);
									return;
								}
								break;
							}
							if (keyCode == Canvas.KEY_NUM9) {
								alertManager.handleKey9();
								return;
							}
							if (keyCode == Canvas.KEY_NUM3) {
								alertManager.handleKey3();
								return;
							}
							if (keyCode != Canvas.KEY_NUM1) {
								if (keyCode == Canvas.KEY_NUM7) {
									alertManager.handleKey7();
									return;
								}
								break;
							}
							alertManager.handleKey1();
							return;
						}
						if (keyCode != Canvas.KEY_NUM9) {
							if (keyCode == Canvas.KEY_NUM3 && emoticonPalette.scrollToStart()) {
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
					if (keyCode != Canvas.KEY_NUM9) {
						if (keyCode == Canvas.KEY_NUM3) {
							action.pageUp();
							return;
						}
						break;
					}
					action.pageDown();
					return;
				}
				if (keyCode == Canvas.KEY_NUM3) {
					contactList.handleKey3();
					return;
				}
				if (keyCode != Canvas.KEY_NUM9) {
					if (keyCode != Canvas.KEY_NUM1) {
						if (keyCode == Canvas.KEY_NUM7) {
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
			// Reached with menus stacked and no item list; the top history menu is expected to be
			// present here, as it is dereferenced without a null check.
			if (modalStack.isEmpty()) {
				MenuItem top = getTopScreen();
				if (keyCode != Canvas.KEY_NUM9) {
					if (keyCode != Canvas.KEY_NUM3) {
						// Pound clears the history only when the top menu's kind is 47.
						if (keyCode == Canvas.KEY_POUND && top.type == 47) {
							clearScreenStack();
							requestRepaint(Integer.MAX_VALUE);
							return;
						}
						break;
					}
					top.pageBack();
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				top.pageForward();
				requestRepaint(Integer.MAX_VALUE);
				return;
			}
			break;
		}
	}

	public void __keyRepeated(int keyCode) {
		int gameKey = getGameAction(keyCode);
		MenuItem history = getTopScreen();
		MenuItem modal = getTopModal();
		// Only arrow keys repeat; FIRE, digits, star and pound repeats are dropped.
		if (gameKey != Canvas.UP && gameKey != Canvas.DOWN) {
			if (gameKey != Canvas.RIGHT && gameKey != Canvas.LEFT || waitDialog != null || modal != null
					|| history != null) {
				return;
			}
			// Horizontal repeats apply only on screens 7 and 59, with nothing open.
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
			if (modal == null) {
				if (history == null) {
					switch (currentScreen) {
					case 10:
						if (gameKey == Canvas.UP) {
							// A repeated UP stops at the first contact instead of passing the key
							// on.
							if (contactList.getSelectedIndex() != 0) {
								__keyPressed(keyCode);
							}
							return;
						}
						if (gameKey == Canvas.DOWN) {
							// Holding DOWN sets selecting to true, while a single DOWN press sets
							// it to false.
							contactList.moveDown(true);
						}
						return;
					case 48:
						__keyPressed(keyCode);
						return;
					case 55:
						if (gameKey != Canvas.UP) {
							// A repeated DOWN here scrolls with true instead of going through
							// __keyPressed, which scrolls with false.
							if (gameKey == Canvas.DOWN && roomDirectory.getRowsBelow() != 0 && roomDirectory.selectNext(true)) {
								requestRepaint(2);
							}
							return;
						}
						if (roomDirectory.getSelectedIndex() != 0) {
							__keyPressed(keyCode);
						}
						return;
					default:
						__keyPressed(keyCode);
						return;
					}
				}
				// No repeat past the first or last entry of the open menu.
				if (gameKey == Canvas.UP && history.cursor == 0
						|| gameKey == Canvas.DOWN && history.cursor == history.items.size() - 1) {
					return;
				}
				__keyPressed(keyCode);
				return;
			}
		}
		// Reached for UP and DOWN repeats while a modal menu is open, and for allowed LEFT or
		// RIGHT repeats.
		__keyPressed(keyCode);
	}

	public void keyReleased(int keyCode) {
		// Release events are handed to MultiME with this canvas; __keyReleased below handles none
		// of them.
		MultiME.globalKeyReleased(this, keyCode);
	}

	public void __keyReleased(int keyCode) {
	}

	/**
	 * Returns every static to its Java default, including the values staticClinitSuperClone sets,
	 * so margin, row height and font size read 0 and the text fields read null until that setup
	 * runs again.
	 */
	public static void staticSuperCleaningRoutine() {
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
	 * Throws the given Throwable unchanged; the unchecked cast to the inferred type T lets a
	 * checked exception pass without being declared, and the RuntimeException return type only
	 * lets callers write throw before the call.
	 */
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
