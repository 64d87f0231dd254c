package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import multime.MultiME;
import multime.misc.PublicKeys;
import unnamed.CatalogModel;
import unnamed.CommandContext;
import unnamed.Contact;
import unnamed.Conversation;
import unnamed.Dialog;
import unnamed.Menu;
import unnamed.PageStack;

public final class MainCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
	private static String[] tokens;
	public static Hashtable imageCache;
	public static boolean chatMode;
	public static String statusText;
	public static Conversation contactStore;
	public static Conversation accountStore;
	public static String caption;
	public static int selection;
	public static int offset;
	public static int count;
	public static String message;
	public static int flags;
	public static int currentScreen;
	public static int parentScreen;
	private boolean errorShown;
	private Command backCommand;
	private Menu currentItem;
	private EventDispatcher dispatcher;
	private Command[] commands;
	private Vector historyItems;
	private Vector listItems;
	private Vector menuEntries;
	public Dialog activeDialog;
	public long lastUpdate;
	public CatalogModel boardController;
	public PageStack deckView;
	public Menu mainMenu;
	public Hashtable cache;
	public Menu buddyList;
	public Dialog alertPopup;
	public Vector avatars;
	public boolean firstRun;
	public int loginMode = 1;
	public boolean dirty;
	public int currentState;

	private Menu buildAccountMenu() {
		Menu accountMenu = new Menu(62, StringTable.getString(151), false);
		accountMenu.addItem(-1, StringTable.getString(240), (byte) 1,
				firstRun ? StringTable.getString(147) : StringTable
						.getString(293), -1, false, null);
		accountMenu.addItem(-1, StringTable.getString(112), (byte) 1,
				loginMode != 1 ? StringTable.getString(147) : StringTable
						.getString(293), -1, false, null);
		accountMenu.finish();
		return accountMenu;
	}

	private Menu buildFilterMenu() {
		Menu filterMenu = new Menu(9, StringTable.getString(234), false);
		// The int after the marker is the state value each entry stands for. The entry matching
		// currentState gets "*".
		filterMenu.addItem(8, StringTable.getString(224), (byte) 1,
				currentState == 1 ? "*" : null, 1, false, null);
		filterMenu.addItem(9, StringTable.getString(28), (byte) 1,
				currentState == 4 ? "*" : null, 4, false, null);
		filterMenu.addItem(10, StringTable.getString(35), (byte) 1,
				currentState != 3 ? null : "*", 3, false, null);
		filterMenu.addItem(11, StringTable.getString(26), (byte) 1,
				currentState == 99 ? "*" : null, 99, false, null);
		filterMenu.finish();
		return filterMenu;
	}

	private Menu buildCatalogMenu(String options, boolean picture) {
		Menu catalogMenu = new Menu(8, options, false);
		// With parentScreen 33 an extra first entry with id -1 comes before the contacts.
		if (parentScreen == 33)
			catalogMenu.addItem(-1, StringTable.getString(218), (byte) 1,
					null, -1, false, null);
		Vector menuList = boardController.getContactList();
		for (int i = 0; i < menuList.size(); i++)
			catalogMenu.addItem(-1,
					((Contact) menuList.elementAt(i)).label, (byte) 1,
					null, ((Contact) menuList.elementAt(i)).id, false,
					null);
		catalogMenu.finish();
		return catalogMenu;
	}

	public final void publishSelectedNames() {
		String selectedNames = "";
		Vector menuList = buddyList.getItems();
		for (int i = 0; i < menuList.size(); i++)
			if (((Menu) menuList.elementAt(i)).selected) {
				// Every selected name is followed by a space, so the result has a trailing space.
				// With no selection it is the empty string.
				if (selectedNames.length() > 0)
					selectedNames += ((Menu) menuList
							.elementAt(i)).name + " ";
				else
					selectedNames = ((Menu) menuList.elementAt(i)).name
							+ " ";
			}
		StringTable.setSelection(selectedNames);
	}

	private void refreshMainMenu() {
		mainMenu.removeAll();
		// Each history word shows its cached title and image when known. Type 3 uses the first
		// image of its array, and unknown words get an entry with only the key.
		for (int i = 0; i < historyItems.size(); i++) {
			if (cache.containsKey(historyItems.elementAt(i).toString())) {
				Menu menu = (Menu) cache.get(historyItems.elementAt(i)
						.toString());
				switch (menu.type) {
				case 0:
				case 1:
				case 2:
				case 4: {
					mainMenu.add(new Menu(menu.title, menu.key, menu.image));
					break;
				}
				case 3: {
					mainMenu.add(new Menu(menu.title, menu.key, menu.images[0]));
					break;
				}
				}
			} else
				mainMenu.add(new Menu(null, historyItems
						.elementAt(i).toString(), null));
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
				Menu idx = new Menu(element
						.toString(), imageCache.get(
						element).toString(), readLongRecord(imageCache
						.get(element).toString()));
				if (batch.size() == 0) {
					batch.insertElementAt(idx, 0);
				} else {
					// Older than the current first entry goes to the front, newer than the last
					// goes to the end, and only the middle case needs the search.
					if (idx.lastAccess >= ((Menu) batch
							.elementAt(0)).lastAccess) {
						if (idx.lastAccess > ((Menu) batch
								.elementAt(batch.size() - 1)).lastAccess)
							batch.insertElementAt(idx, batch.size());
						else {
							// Binary search for the insert point. Here batch[0] <= new <=
							// batch[last] holds. The loop keeps the rule that batch[ls] is lower
							// than the new time, so inserting at ls+1 keeps ascending order and
							// puts ties before existing equal entries.
							int ls = 0, rs = batch.size(), ps;
							while (rs > ls + 1) {
								ps = ls + (rs - ls) / 2;
								if (idx.lastAccess > ((Menu) batch
										.elementAt(ps)).lastAccess)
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
				Menu idx = ((Menu) batch.elementAt(i));
				// A failed record store delete is ignored, and the entry still leaves imageCache,
				// so it is never retried from here.
				try {
					MultiME.deleteRecordStore((idx).recordStoreName,
							"com.quavovia.Roshan.m");
				} catch (Exception ex) {
				}
				imageCache.remove(idx.cacheKey);
			}
			StringTable.saveCache();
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
					image = (Image) readImageAndStream(bytestream)[0];
					break;
				}
				Menu menu = new Menu(type, idx, caption, signature, image, images, bytestream);
				storeItem(menu, true, bytestream);
			}
		}
	}

	private Menu storeItem(Menu menu, boolean storeInRMS, byte[] recycleBS) {
		synchronized (cache) {
			if (menu.image == null && menu.images == null) {
				cache.put(menu.key, menu);
			} else {
				cache.put(menu.key, menu);
				switch (menu.type) {
				case 0:
				case 1:
				case 2:
				case 4: {
					mainMenu.setImage(menu.title, menu.image, menu.key);
					break;
				}
				case 3: {
					mainMenu.setImage(menu.title, menu.images[0],
							menu.key);
					break;
				}
				}
				if (storeInRMS) {
					// A null return means the record store write failed. The cache entries put
					// above stay in place.
					if (!StringTable.storeRecord(menu.type, menu.key, menu.aliases, menu.title, recycleBS))
						return null;
				}
			}
			// The cache holds two kinds of values: key -> Menu and alias -> key string. Readers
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
						if (!StringTable.storeRecord(0, menu.key,
								menu.aliases.substring(i, j), null, null))
							return null;
					}
				}
			}
			return menu;
		}
	}

	public final void setWordLists(String black, String list) {
		synchronized (historyItems) {
			// Each call replaces both lists. Words are split on single spaces after trimming the
			// ends, and the main menu is rebuilt from the new history list.
			historyItems.removeAllElements();
			if (black != null) {
				black = black.trim();
				for (int i = 0, j; i < black.length(); i = j + 1) {
					j = black.indexOf(" ", i);
					if (j == - 1)
						j = black.length();
					historyItems.addElement(black.substring(i, j));
				}
			}
		}
		synchronized (listItems) {
			listItems.removeAllElements();
			if (list != null) {
				list = list.trim();
				for (int i = 0, j; i < list.length(); i = j + 1) {
					j = list.indexOf(" ", i);
					if (j == - 1)
						j = list.length();
					listItems.addElement(list.substring(i, j));
				}
			}
		}
		refreshMainMenu();
	}

	private String extractMatches(String caption, String matches) {
		synchronized (historyItems) {
			// Locks are taken historyItems then listItems. Code holding both must use the same
			// order.
			synchronized (listItems) {
				if (matches == null)
					matches = null;
				// At each position history words are tried before list words, and the first word
				// in vector order that matches wins. The index then jumps past the matched word.
				for (int i = 0; i < caption.length(); i++) {
					boolean found = false;
					for (int j = 0; j < historyItems.size(); j++) {
						String idx = historyItems.elementAt(j)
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
						for (int j = 0; j < listItems.size(); j++) {
							String idx = listItems.elementAt(j)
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
			boolean testing, boolean actionable, CommandContext handler) {
		synchronized (deckView) {
			MultiME.out.println("URL:" + caption);
			// Captions starting with "P" are used as given. All others go through resolveUrl
			// first.
			if (!caption.startsWith("P"))
				caption = StringTable.resolveUrl(caption);
			int deckIndex;
			if (handler != null)
				deckIndex = deckView.select(handler);
			else
				deckIndex = - 1;
			if (handler == null) {
				handler = new CommandContext(this, dispatcher);
			}
			if (deckIndex == - 1) {
				// A handler not yet on the deck is pushed. If the push fails the method returns
				// before loading, and popups are neither cleared nor repainted.
				if (deckView.push(7, null, handler, testing)) {
					deckView.select(handler);
				} else
					return;
			} else {
				// An existing handler is reused. Only when testing is it brought to the front.
				if (testing) {
					deckView.bringToFront(deckIndex);
				}
			}
			handler.load(caption, signature, false, actionable);
		}
		clearPopups();
		requestRepaint(Integer.MAX_VALUE);
	}

	private void updateContactLabel(Contact person) {
		// In chat mode the dialog is rebuilt. The row keyed by string 200 gets the contact and the
		// row keyed by 201 gets caption shown with a leading "+".
		if (chatMode) {
			currentScreen = 17;
			clearPopups();
			this.alertPopup = new Dialog(StringTable.getString(186), 17, null, null);
			boolean stopUpdate = true;
			for (int i = 0; i < this.alertPopup.size(); i++) {
				if (this.alertPopup.getType(i) == 0
						|| this.alertPopup.getType(i) == 3) {
					if (this.alertPopup.getKey(i) != null
							&& this.alertPopup.getKey(i).equals(StringTable.getString(200))) {
						if (person.status == 1
								&& person.userId != null) {
							this.alertPopup.setValue(i, person.userId);
							if (person.name != null
									|| person.displayName != null) {
								String name = (person.displayName != null) ? person.displayName
										: person.name;
								name += " (" + person.userId + ")";
								this.alertPopup.setText(i, name);
							}
						} else if (person.status == 1) {
							if (person.displayName != null) {
								this.alertPopup.setValue(i, (person.displayName != null) ? person.displayName
										: person.name);
								this.alertPopup.setText(i, (person.displayName != null) ? person.displayName
										: person.name);
							}
						} else {
							// Without status 1 the contact row keeps focus and the later jump to
							// the next type 5 row is skipped.
							stopUpdate = false;
							this.alertPopup.focus(i);
						}
					} else if (this.alertPopup.getKey(i) != null
							&& this.alertPopup.getKey(i).equals(
									StringTable.getString(201))) {
						this.alertPopup.setValue(i, caption);
						this.alertPopup.setText(i, "+" + caption);
						if (stopUpdate) {
							while (this.alertPopup.getType(i) != 5)
								i++;
							this.alertPopup.focus(i);
						}
						break;
					}
				}
			}
			requestRepaint(Integer.MAX_VALUE);
		} else {
			// Outside chat mode only an error dialog is shown.
			errorShown = true;
			showDialog(StringTable.getString(7), 23,
					StringTable.getString(152), currentScreen, 3, - 1);
			requestRepaint(Integer.MAX_VALUE);
		}
	}

	private Menu buildChatMenu() {
		Menu buddyMenu = new Menu(43, StringTable.getString(70), false);
		buddyMenu.addItem(-1, StringTable.getString(118),
				(byte) 1, null, - 1, false, null);
		if (alertPopup.getKey(alertPopup.getFocused()).equals(
				StringTable.getString(200))) {
			int online = 0;
			buddyMenu.addItem(-1, StringTable.getString(119), (byte) 1, null, - 1, false, null);
			// The loop stops at the first contact with status 1, so online is only 0 or 1. Item
			// 279 gets state 1 when someone has status 1 and state 2 otherwise.
			for (int i = 0; i < boardController.size(); i++) {
				if (boardController.getContact(i).status == 1) {
					online++;
					break;
				}
			}
			if (online > 0)
				buddyMenu.addItem(-1, StringTable.getString(279), (byte) 1,
					null, - 1, false, null);
			else
				buddyMenu.addItem(-1, StringTable.getString(279), (byte) 2,
					null, - 1, false, null);
		}
		buddyMenu.addItem(-1, StringTable.getString(243),
				(byte) 1, null, - 1, false, null);
		buddyMenu.finish();
		return buddyMenu;
	}

	private Menu buildStatusMenu() {
		Menu statusMenu = new Menu(1, StringTable.getString(191), false);
		// This entry gets state 2 while the dispatcher is busy.
		statusMenu
				.addItem(
						-1,
						StringTable.getString(242),
						(dispatcher.busy ? (byte) 2 : (byte) 1),
						null, - 1, false, null, true);
		statusMenu.addItem(-1, StringTable.getString(121),
				(byte) 1, null, - 1, false, null);
		statusMenu.finish();
		return statusMenu;
	}


	private Menu buildLoginMenu(boolean main) {
		Menu loginMenu = new Menu(46, StringTable.getString(191), false);
		if (main)
			loginMenu.addItem(-1, StringTable.getString(73),
					(byte) 1, null, - 1, false, null, true);
		loginMenu.addItem(-1, StringTable.getString(288),
				(byte) 1, null, - 1, false, null, true);
		loginMenu.addItem(-1, StringTable.getString(373),
				(byte) 1, null, - 1, true, null);
		loginMenu.addItem(-1, StringTable.getString(76),
				(byte) 1, null, - 1, false,
				null);
		loginMenu = appendItems(loginMenu, avatars);
		loginMenu.finish();
		return loginMenu;
	}

	private static Menu buildHelpMenu() {
		// Every entry gets state 2 while disconnected.
		byte state = EventDispatcher.connected ? (byte) 1
				: (byte) 2;
		Menu helpMenu = new Menu(59, StringTable.getString(195), false);
		helpMenu.addItem(-1, StringTable.getString(368), state,
				null, - 1, false, null);
		helpMenu.addItem(-1, StringTable.getString(369), state,
				null, - 1, false, null);
		helpMenu.addItem(-1, StringTable.getString(194), state,
				null, - 1, false, null);
		helpMenu.addItem(-1, StringTable.getString(370), state,
				null, - 1, false, null);
		helpMenu.addItem(-1, StringTable.getString(192), state, null,
				- 1, false, null);
		helpMenu.finish();
		return helpMenu;
	}

	private static Menu buildSearchMenu() {
		byte active = EventDispatcher.connected ? (byte) 1
				: (byte) 2;
		Menu helpMenu = new Menu(61, StringTable.getString(44), false);
		helpMenu.addItem(-1, StringTable.getString(41), active,
				null, - 1, false, null);
		helpMenu.addItem(-1, StringTable.getString(299), active, null,
				- 1, false, null);
		helpMenu.finish();
		return helpMenu;
	}

	private static Menu buildAboutMenu() {
		byte state = EventDispatcher.connected ? (byte) 1
				: (byte) 2;
		Menu helpMenu = new Menu(62, StringTable.getString(92), false);
		helpMenu.addItem(-1, StringTable.getString(69), state, null,
				- 1, false, null);
		helpMenu.addItem(-1, StringTable.getString(5), state, null,
				- 1, false, null);
		helpMenu.addItem(-1, StringTable.getString(36), state, null,
				- 1, false, null);
		helpMenu.addItem(-1, StringTable.getString(313),
				state, null, - 1, false, null);
		helpMenu.finish();
		return helpMenu;
	}

}
