package com.quavovia.Roshan;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;

import multime.FakeDisplay;
import multime.misc.PublicKeys;

public final class MainCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
	private static boolean loading;
	private static int repaintFlags;
	private static int lastState;
	private static String[] labels;
	private static unnamed.Conversation settings;
	private static String requestedName;
	private static String statusText;
	private static Vector menuEntries;
	public static String caption;
	public static int contentHeight;
	public static boolean connected4;
	public static Hashtable cache;
	public static Image backgroundImage;
	public static unnamed.Conversation activeSettings;
	public static boolean active;
	public static String title;
	public static int level;
	public static String note;
	public static int screenWidth;
	public static int screenHeight;
	public static String prefix;
	public static unnamed.Conversation serverConfig;
	public static int headerHeight;
	public static String suffix;
	public static boolean connected1;
	public static boolean connected2;
	public static String tag;
	public static boolean connected3;
	public static boolean connected5;
	public static String userIdText;
	public static int mode;
	public static String sessionIdText;
	public static int avatarSize;
	public static int previousState;
	public static int offset;
	public static int count;
	public static int state;
	private Command okCommand88;
	private Command pendingCommand;
	private int loadingCount;
	private boolean stopped;
	private Command backCommand74;
	private AppHost midlet;
	private unnamed.Menu playingItem;
	private TextBox inputBox;
	private Dispatcher dispatcher;
	private Command[] shownCommands;
	private Command okCommand191;
	private TextBox chatInput;
	private Command backCommand29;
	private Command okCommand278;
	private unnamed.Menu idNode;
	private Command okCommand281;
	private Command okCommand106;
	private Command backCommand121;
	private Command backCommand244;
	private Command okCommand53;
	private Command okCommand348;
	private Command backCommand214;
	private Command okCommand222;
	private Command backCommand52;
	private Command okCommand103;
	private Vector audioTypes;
	private Command okCommand153;
	private Command okCommand154;
	private Vector listItems;
	private Command okCommand60;
	private Vector outgoingQueue;
	private Command okCommand155;
	private Command secondBackCommand29;
	private Command backCommand342;
	private Command okCommand251;
	public unnamed.Dialog alertPopup;
	public FakeDisplay display;
	public unnamed.PageStack deckView;
	public unnamed.CatalogModel boardController;
	public unnamed.ChatManager chatManager;
	public ResourceStrings resources;
	public unnamed.Menu imageNode;
	public Hashtable images;
	public unnamed.Dialog overlayPopup;
	public unnamed.Menu contactsNode;
	public unnamed.Dialog screenDialog;
	public Vector menuStack;
	public Vector messageQueue;
	public Vector pendingIds;
	public boolean fullScreen;
	public boolean shown;
	public int loginStep;
	public int loginState;
	public boolean ready;

	/**
	 * removeCommand matches by reference, so every old instance must be removed while the field
	 * still points to it. Once reassigned, the old command could no longer be found. This removes
	 * more commands than removeCommands does.
	 */
	public final void createCommands() {
		removeCommand(okCommand281);
		removeCommand(okCommand191);
		removeCommand(okCommand278);
		removeCommand(okCommand106);
		removeCommand(okCommand88);
		removeCommand(okCommand53);
		removeCommand(backCommand74);
		removeCommand(backCommand29);
		removeCommand(backCommand121);
		removeCommand(okCommand348);
		removeCommand(backCommand214);
		removeCommand(okCommand153);
		removeCommand(okCommand154);
		removeCommand(okCommand60);
		removeCommand(okCommand155);
		removeCommand(okCommand103);
		removeCommand(okCommand222);
		removeCommand(backCommand52);
		removeCommand(secondBackCommand29);
		removeCommand(backCommand342);
		removeCommand(okCommand251);
		removeCommand(backCommand244);
		okCommand281 = new Command(ResourceStrings.get(281), Command.OK, 1);
		okCommand191 = new Command(ResourceStrings.get(191), Command.OK, 1);
		okCommand278 = new Command(ResourceStrings.get(278), Command.OK, 1);
		okCommand106 = new Command(ResourceStrings.get(106), Command.OK, 1);
		okCommand88 = new Command(ResourceStrings.get(88), Command.OK, 1);
		okCommand53 = new Command(ResourceStrings.get(53), Command.OK, 1);
		backCommand74 = new Command(ResourceStrings.get(74), Command.BACK, 1);
		backCommand29 = new Command(ResourceStrings.get(29), Command.BACK, 1);
		backCommand121 = new Command(ResourceStrings.get(121), Command.BACK, 1);
		okCommand348 = new Command(ResourceStrings.get(348), Command.OK, 1);
		backCommand214 = new Command(ResourceStrings.get(214), Command.BACK, 1);
		okCommand153 = new Command(ResourceStrings.get(153), Command.OK, 1);
		okCommand154 = new Command(ResourceStrings.get(154), Command.OK, 1);
		okCommand60 = new Command(ResourceStrings.get(60), Command.OK, 1);
		okCommand155 = new Command(ResourceStrings.get(155), Command.OK, 1);
		okCommand103 = new Command(ResourceStrings.get(103), Command.OK, 1);
		okCommand222 = new Command(ResourceStrings.get(222), Command.OK, 1);
		backCommand52 = new Command(ResourceStrings.get(52), Command.BACK, 1);
		secondBackCommand29 = new Command(ResourceStrings.get(29), Command.BACK, 1);
		backCommand342 = new Command(ResourceStrings.get(342), Command.BACK, 1);
		okCommand251 = new Command(ResourceStrings.get(251), Command.OK, 1);
		backCommand244 = new Command(ResourceStrings.get(244), Command.BACK, 1);
	}

	private void removeCommands() {
		removeCommand(okCommand278);
		removeCommand(okCommand191);
		removeCommand(backCommand74);
		removeCommand(okCommand106);
		removeCommand(okCommand88);
		removeCommand(backCommand121);
		removeCommand(backCommand29);
		removeCommand(okCommand53);
		removeCommand(okCommand348);
		removeCommand(backCommand214);
		removeCommand(okCommand153);
		removeCommand(okCommand103);
		removeCommand(okCommand222);
		removeCommand(backCommand52);
		removeCommand(secondBackCommand29);
		removeCommand(backCommand342);
		removeCommand(okCommand251);
		removeCommand(backCommand244);
		updateCommands();
	}

	/**
	 * The input is cleared each time it opens. pendingCommand is set after the box is shown.
	 */
	private void showChatInput() {
		state = 7;
		updateLayout();
		updateCommands();
		chatInput.setString("");
		display.setCurrent(chatInput);
		pendingCommand = okCommand281;
	}

	/**
	 * The menu is finished before it is pushed.
	 */
	public final void pushMenu(unnamed.Menu menu) {
		menu.finish();
		menuStack.addElement(menu);
	}

	/**
	 * This sets state and previousState. The message is only queued here, not shown.
	 */
	public final void queueMenu(String text, int newState, String menuTitle, int prevState, int kind, int menuTag) {
		state = newState;
		previousState = prevState;
		unnamed.Menu message = new unnamed.Menu(kind, menuTitle, false, false);
		message.tag = menuTag;
		message.setText(text);
		messageQueue.addElement(message);
	}

	private static unnamed.Menu createChoiceMenu() {
		unnamed.Menu menu = new unnamed.Menu(62, ResourceStrings.get(48), false);
		menu.addItem(-1, ResourceStrings.get(50), (byte) 1, null, 0, false, null);
		menu.addItem(-1, ResourceStrings.get(51), (byte) 1, null, 0, false, null);
		menu.finish();
		return menu;
	}

	private unnamed.Menu createOptionsMenu() {
		unnamed.Menu menu = new unnamed.Menu(62, ResourceStrings.get(373), false);
		addStatusItems(menu, false);
		menu.finish();
		return menu;
	}

	private unnamed.Menu currentChat() {
		return chatManager.getCurrent();
	}

	public final void updateChats() {
		chatManager.update();
	}

	public final void resetAll() {
		ResourceStrings.clear();
		boardController.reset();
		chatManager.reset();
		contactsNode.reset();
		cache.clear();
	}

	public final void clearSession() {
		unnamed.CatalogModel.clearAll();
		boardController.clear();
		disconnect(true);
	}

	public final synchronized void resetLoading() {
		loadingCount = 0;
		loading = false;
	}

	/**
	 * If this is called more often than loads were started, the count drops below zero. loading is
	 * cleared at zero or below.
	 */
	public final void endLoading() {
		synchronized (this) {
			loadingCount--;
			if (loadingCount <= 0) {
				loading = false;
			}
		}
	}

	/**
	 * The queue must not be empty, because removeElementAt(-1) throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void dropLastQueued() {
		synchronized (this) {
			outgoingQueue.removeElementAt(outgoingQueue.size() - 1);
		}
	}

	// Strips a trailing NUL character from a phone-number input.
	private void trimInputBox() {
		if (inputBox.getConstraints() == 3 && inputBox.getString().length() > 0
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
			loadSettings();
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
				// This default depends on connected2 only at the first read. It is stored
				// afterwards, so it no longer follows that flag.
				case 5:
					if (connected2) {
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
			settings.add(new unnamed.Menu((short) id, val));
			return val;
		}
		return settings.getInt((short) id);
	}

	public final void sendIds(int userId, long sessionId) {
		userIdText = "" + userId;
		sessionIdText = "" + sessionId;
		unnamed.Conversation packet = new unnamed.Conversation((short) 420);
		packet.add(new unnamed.Menu((short) 1, userId));
		packet.add(new unnamed.Menu((short) 2, sessionId));
		resources.send(packet);
	}

	/**
	 * A relative path gets the server base from serverConfig field 9 and a square size. Example:
	 * with avatarSize 48, "/a.png" becomes base + "/a.png?w=48&h=48&a=1&c=1". Anything starting
	 * with "http" is returned unchanged. A null path throws.
	 */
	public static String imageUrl(String path) {
		if (!path.startsWith("http")) {
			return new StringBuffer().append(serverConfig.getString((short) 9)).append(path).append("?w=")
					.append(avatarSize).append("&h=").append(avatarSize).append("&a=1&c=1").toString();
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
			queueMenu(ResourceStrings.get(315), state, ResourceStrings.get(120), previousState, 21, -1);
		}
	}

	private void openUrl(String url) {
		try {
			// Unlike dial, this always exits after the request.
			midlet.platformRequest(url);
			midlet.notifyDestroyed();
		} catch (Exception e) {
			queueMenu(ResourceStrings.get(317) + e.getMessage(), state, ResourceStrings.get(120), previousState, 2, -1);
		}
	}

	/**
	 * Maps login steps 85 to 89 to a label. Any other step gives null.
	 */
	private String loginServiceName() {
		if (loginStep == 85) {
			return ResourceStrings.get(206);
		}
		if (loginStep == 86) {
			return ResourceStrings.get(344);
		}
		if (loginStep == 87) {
			return ResourceStrings.get(141);
		}
		if (loginStep == 88) {
			return ResourceStrings.get(18);
		}
		if (loginStep == 89) {
			return ResourceStrings.get(363);
		}
		return null;
	}

	// Logs into the next enabled service, in order of the login steps 85 to 89.
	public final synchronized void loginNext() {
		if (settingValue(4) == 1 && loginStep == 85 && connected1) {
			dispatcher.login((short) 206, 2, 1, false);
			return;
		}
		if (settingValue(5) == 1 && loginStep <= 86 && connected2) {
			loginStep = 86;
			dispatcher.login((short) 206, 4, 1, false);
			return;
		}
		if (settingValue(3) == 1 && loginStep <= 87 && connected3) {
			loginStep = 87;
			dispatcher.login((short) 206, 6, 1, false);
			return;
		}
		if (settingValue(7) == 1 && loginStep <= 88 && connected4) {
			loginStep = 88;
			dispatcher.login((short) 206, 3, 1, false);
			return;
		}
		if (settingValue(21) == 1 && loginStep <= 89 && connected5) {
			loginStep = 89;
			dispatcher.login((short) 206, 7, 1, false);
			return;
		}
		loginState = 4;
	}

	/**
	 * Items are enabled (type 1) when online and type 2 when offline. The extra item 121 is always
	 * type 1.
	 */
	private static unnamed.Menu addStatusItems(unnamed.Menu menu, boolean withExtra) {
		byte itemType;
		if (Dispatcher.online) {
			itemType = 1;
		} else {
			itemType = 2;
		}
		menu.addItem(-1, ResourceStrings.get(195), itemType, null, -1, true, null);
		menu.addItem(-1, ResourceStrings.get(190), itemType, null, -1, true, null);
		menu.addItem(-1, ResourceStrings.get(128), itemType, null, -1, true, null);
		menu.addItem(-1, ResourceStrings.get(158), itemType, null, -1, false, null);
		menu.addItem(-1, ResourceStrings.get(140), itemType, null, -1, false, null);
		menu.addItem(-1, ResourceStrings.get(367), itemType, null, -1, false, null, true);
		menu.addItem(-1, ResourceStrings.get(188), itemType, null, -1, true, null);
		menu.addItem(-1, ResourceStrings.get(44), itemType, null, -1, true, null);
		menu.addItem(-1, ResourceStrings.get(288), itemType, null, -1, true, null);
		if (withExtra) {
			menu.addItem(-1, ResourceStrings.get(145), itemType, null, -1, false, null, true);
			menu.addItem(-1, ResourceStrings.get(121), (byte) 1, null, -1, false, null);
			return menu;
		}
		menu.addItem(-1, ResourceStrings.get(145), itemType, null, -1, false, null);
		return menu;
	}

	/**
	 * Items are inserted one by one at their own position, so a later item can shift an earlier
	 * one. Into an empty menu the first item always goes at 0.
	 */
	private static unnamed.Menu addItems(unnamed.Menu menu, Vector source) {
		if (source != null && source.size() > 0) {
			for (int i = 0; i < source.size(); i++) {
				unnamed.Menu item = (unnamed.Menu) source.elementAt(i);
				if (menu.items.size() != 0) {
					// Positions past the end are appended.
					if (item.position > menu.items.size() - 1) {
						menu.insertItem(-1, menu.items.size(), item.label, (byte) 1, null, item.iconIndex, false, null, false);
					} else {
						menu.insertItem(-1, item.position, item.label, (byte) 1, null, item.iconIndex, false, null, false);
					}
				} else {
					menu.insertItem(-1, 0, item.label, (byte) 1, null, item.iconIndex, false, null, false);
				}
			}
		}
		return menu;
	}

	/**
	 * This acts on the top menu of menuStack and sets only the first item whose label matches. An
	 * empty stack throws.
	 */
	private void setItemValue(String label, String value) {
		unnamed.Menu menu = (unnamed.Menu) menuStack.elementAt(menuStack.size() - 1);
		for (int i = 0; i < menu.items.size(); i++) {
			if (((unnamed.Menu) menu.items.elementAt(i)).label.equals(label)) {
				((unnamed.Menu) menu.items.elementAt(i)).value = value;
				break;
			}
		}
	}

	/**
	 * Nothing is sent while request 922 is still pending. A null id falls back to the number.
	 */
	public final void requestProfile(String id, String number) {
		if (!dispatcher.hasRequest((short) 922)) {
			if (id == null) {
				dispatcher.sendAltRequest(number);
				return;
			}
			dispatcher.sendRequest(id);
		}
	}

	/**
	 * Commands are compared by reference, and the softkeys are rebuilt only when one of them
	 * differs. removeCommands calls updateCommands before the new commands are added.
	 */
	private void setCommands(Command left, Command right) {
		if (shownCommands[0] != left || shownCommands[1] != right) {
			removeCommands();
			if (left != null) {
				addCommand(left);
			}
			if (right != null) {
				addCommand(right);
			}
		}
		shownCommands[0] = left;
		shownCommands[1] = right;
	}

	public final void submit(String text, boolean quiet) {
		if (!quiet) {
			showPopup(ResourceStrings.get(170));
		}
		dispatcher.sendText(text, false);
	}

	/**
	 * Only one name request is outstanding at a time. Later calls are ignored until requestedName
	 * is cleared, and all calls are ignored while offline.
	 */
	public final synchronized void requestName(String name, int kind) {
		if (requestedName == null && Dispatcher.online) {
			requestedName = name;
			dispatcher.requestName(name, kind);
		}
	}

	public final void showChatCommand(boolean show) {
		// The command is removed first so that showing it twice never adds it twice.
		chatInput.removeCommand(okCommand60);
		if (show) {
			chatInput.addCommand(okCommand60);
		}
	}

	public final void requestRedraw(int flags) {
		// Popups on screen force the popup layer to be repainted too.
		if (alertPopup != null || overlayPopup != null) {
			repaintFlags |= 0x10;
		}
		repaintFlags |= flags;
		repaint();
	}

	/**
	 * An existing main chat is reused. The status is sent only when the chat is first opened.
	 */
	private void openMainChat() {
		int index = chatManager.find(2);
		if (index == -1) {
			chatManager.open(2, null, null, true);
			dispatcher.sendStatus((byte) 1);
		} else {
			chatManager.select(index);
		}
		saveSetting(17, 1);
		updateLayout();
		requestRedraw(Integer.MAX_VALUE);
	}

	/**
	 * previousState is set to the dialog's own state number.
	 */
	private void showScreenState23() {
		previousState = 23;
		screenDialog = new unnamed.Dialog(ResourceStrings.get(158), 23, null, null);
		updateLayout();
		requestRedraw(Integer.MAX_VALUE);
	}

	private void showScreenState1() {
		previousState = 1;
		screenDialog = new unnamed.Dialog(ResourceStrings.get(372), 1, null, boardController.getItems());
		updateLayout();
		requestRedraw(Integer.MAX_VALUE);
	}

	private void showScreenState52() {
		previousState = 52;
		screenDialog = new unnamed.Dialog(ResourceStrings.get(15), 52, null, boardController.getItems());
		updateLayout();
		requestRedraw(Integer.MAX_VALUE);
	}

	private void showScreenState57(String text) {
		previousState = 57;
		screenDialog = new unnamed.Dialog(ResourceStrings.get(11), 57, text, boardController.getItems());
		updateLayout();
		requestRedraw(Integer.MAX_VALUE);
	}

	private synchronized void showPopup(String text) {
		alertPopup = new unnamed.Dialog(this, 3, text);
		// The canvas must be current before show, so the popup is drawn on it.
		display.setCurrent(this);
		requestRedraw(Integer.MAX_VALUE);
		alertPopup.show();
	}

	/**
	 * Kind 4 repaints only the popup layer (0x10). Other kinds repaint everything.
	 */
	private synchronized void showPopup(int kind, String text) {
		alertPopup = new unnamed.Dialog(this, kind, text);
		display.setCurrent(this);
		if (kind == 4) {
			requestRedraw(16);
		} else {
			requestRedraw(Integer.MAX_VALUE);
		}
		alertPopup.show();
	}

	/**
	 * New data is ignored while the previous clip is still playing.
	 */
	public final void playData(byte[] data, String type) {
		if (playingItem == null || playingItem.isFinished()) {
			playingItem = new unnamed.Menu(data);
			playingItem.start();
		}
	}

	public final void rebuildIdNode() {
		idNode.clear();
		int i = 0;
		while (i < pendingIds.size()) {
			int id = ((Integer) pendingIds.elementAt(i)).intValue();
			i++;
			idNode.add(new unnamed.Menu(id));
		}
	}

	/**
	 * Commands 713 and 716 go out before the contacts, each of which is sent with type 1.
	 */
	public final void resendContacts() {
		int i = 0;
		dispatcher.sendCommand((short) 713);
		dispatcher.sendCommand((short) 716);
		Vector contacts = contactsNode.getChildren();
		if (contacts != null) {
			for (; i < contacts.size(); i++) {
				dispatcher.sendContact(((unnamed.Menu) contacts.elementAt(i)).name, (byte) 1);
			}
		}
	}

	public final void loadAudioTypes() {
		int i = 0;
		// A null protocol asks for the types of all protocols. A type is kept if it contains
		// "audio" anywhere.
		String[] supportedContentTypes = Manager.getSupportedContentTypes(null);
		audioTypes = new Vector();
		for (; i < supportedContentTypes.length; i++) {
			if (supportedContentTypes[i].indexOf("audio") >= 0) {
				audioTypes.addElement(supportedContentTypes[i]);
			}
		}
	}

	/**
	 * Only a width change is handled, and only once screenWidth has been set. Example: 240x320
	 * with headerHeight 30 gives contentHeight 290, a deckView of 236x286, a TextView limit of
	 * 232x286 and a boardController of 236x286.
	 */
	protected final void sizeChanged(int width, int height) {
		if (screenWidth != 0 && screenWidth != getWidth()) {
			screenWidth = getWidth();
			contentHeight = (screenHeight = getHeight()) - headerHeight;
			deckView.width = screenWidth - 4;
			deckView.height = screenHeight - headerHeight - 4;
			unnamed.TextView.maxWidth = screenWidth - 4 - 4;
			unnamed.TextView.maxHeight = screenHeight - headerHeight - 4;
			if (deckView != null) {
				deckView.layout(fullScreen);
			}
			boardController.height = contentHeight - 4;
			boardController.width = screenWidth - 4;
			requestRedraw(Integer.MAX_VALUE);
		}
	}

	/**
	 * The chat type passed to add always equals chatTypeFor(serviceType).
	 */
	private void openChat(String name, byte serviceType) {
		unnamed.ChatWindow chat = new unnamed.ChatWindow(name, 1, 1, 0);
		switch (serviceType) {
			case 2:
				chat.put(59, name);
				chatManager.add(chat, 4, 1);
				break;
			case 3:
				chat.put(77, name);
				chatManager.add(chat, 5, 1);
				break;
			case 4:
				chat.put(75, name);
				chatManager.add(chat, 6, 1);
				break;
			case 6:
				chat.put(79, name);
				chatManager.add(chat, 8, 1);
				break;
			case 7:
				chat.put(81, name);
				chatManager.add(chat, 7, 1);
				break;
			default:
				chat.put(57, name);
				chatManager.add(chat, 1, 1);
				break;
		}
		updateLayout();
		requestRedraw(Integer.MAX_VALUE);
	}

	/**
	 * This chat is shown directly and never added to chatManager. A null name skips field 57.
	 */
	private void openPrivateChat(String name, String text) {
		unnamed.ChatWindow chat = new unnamed.ChatWindow(name, 1, 1, 0);
		if (name != null) {
			chat.put(57, name);
		}
		chat.put(1, text);
		updateLayout();
		showConversation(chat);
		requestRedraw(Integer.MAX_VALUE);
	}

	public final void enqueue(unnamed.Conversation packet) {
		// Writers lock on the queue itself.
		synchronized (outgoingQueue) {
			outgoingQueue.addElement(packet);
		}
	}

	/**
	 * Both stores are updated under the images lock so they stay in step.
	 */
	public final void cacheImage(String key, Image image) {
		synchronized (images) {
			images.put(key, new unnamed.Menu(1, key, null, ResourceStrings.get(218), image, null, null));
			imageNode.putImage(ResourceStrings.get(218), image, key);
		}
	}
}
