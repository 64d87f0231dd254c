package com.quavovia.Roshan;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;

import multime.FakeDisplay;
import multime.misc.PublicKeys;

import unnamed.AlertBox;
import unnamed.AlertManager;
import unnamed.ChatDialog;
import unnamed.ChatStore;
import unnamed.Contact3;
import unnamed.ContactList2;
import unnamed.MenuItem;
import unnamed.SettingsStore;

public final class ChatCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {

	private static boolean busy;
	private static int pendingCount;
	private static int blinkCount;
	private static String[] labels;
	private static SettingsStore configCache;
	private static String cachedName;
	private static String statusText;
	private static Vector cachedItems;
	public static int contentHeight;
	public static String userId;
	public static boolean connected;
	public static Hashtable imageCache;
	public static Image placeholderImage;
	public static SettingsStore activeConfig;
	public static boolean hasFocus;
	public static String nickname4;
	public static int maxRetries;
	public static Font boldFont;
	public static String nickname;
	public static int screenWidth;
	public static Font largeFont;
	public static int screenHeight;
	public static SettingsStore configStore;
	public static int depth;
	public static String nickname2;
	public static boolean hasCallAlert;
	public static String nickname3;
	public static boolean connected3;
	public static boolean expanded;
	public static boolean hasExitItem;
	public static boolean hasCloseItem;
	public static String sentIdText;
	public static String sentValueText;
	public static int dialogHeight;
	public static int currentScreen;
	public static int historySize;
	public static int listOffset;
	public static int previousScreen;
	private Command okCommand;
	private Command lastCommand;
	private int busyCount;
	private boolean dirty;
	private Command backCommand;
	private Main midlet;
	private MenuItem currentAttribute;
	private TextBox inputBox;
	private ChatSession eventHandler;
	private Command[] commands;
	private Command exitCommand;
	private TextBox messageBox;
	private Command cancelCommand;
	private Command backCommand2;
	private MenuItem chatPanel;
	private Command editCommand;
	private Command helpCommand;
	private Command nextCommand;
	private Command settingsCommand;
	private Command profileCommand;
	private Command confirmCommand;
	private Command deleteCommand;
	private Command editCommand2;
	private Command copyCommand;
	private Command deleteCommand2;
	private Vector audioTypes;
	private Command composeCommand;
	private Command bookmarkCommand;
	private Vector favoriteItems;
	private Command dismissCommand;
	private Vector historyStack;
	private Command deleteCommand3;
	private Command aboutCommand;
	private Command cancelCommand2;
	private Command joinCommand;
	public AlertBox activeDialog;
	public FakeDisplay display;
	public AlertManager alertManager;
	public ContactList2 session;
	public ChatStore chatStore;
	public Strings requestSender;
	public MenuItem chatScreen;
	public Hashtable channelsByName;
	public AlertBox closeDialog;
	public MenuItem contactList2;
	public AlertBox activeForm;
	public Vector itemStack;
	public Vector itemStack2;
	public Vector candidates;
	public boolean compactView;
	public boolean alertVisible;
	public int authStage;
	public int columnCount;
	public boolean connected4;

	public final void reloadCommands() {
		this.removeCommand(this.editCommand);
		this.removeCommand(this.exitCommand);
		this.removeCommand(this.backCommand2);
		this.removeCommand(this.helpCommand);
		this.removeCommand(this.okCommand);
		this.removeCommand(this.profileCommand);
		this.removeCommand(this.backCommand);
		this.removeCommand(this.cancelCommand);
		this.removeCommand(this.nextCommand);
		this.removeCommand(this.confirmCommand);
		this.removeCommand(this.deleteCommand);
		this.removeCommand(this.composeCommand);
		this.removeCommand(this.bookmarkCommand);
		this.removeCommand(this.dismissCommand);
		this.removeCommand(this.deleteCommand3);
		this.removeCommand(this.deleteCommand2);
		this.removeCommand(this.editCommand2);
		this.removeCommand(this.copyCommand);
		this.removeCommand(this.aboutCommand);
		this.removeCommand(this.cancelCommand2);
		this.removeCommand(this.joinCommand);
		this.removeCommand(this.settingsCommand);
		this.editCommand = new Command(Strings.get(281), 4, 1);
		this.exitCommand = new Command(Strings.get(191), 4, 1);
		this.backCommand2 = new Command(Strings.get(278), 4, 1);
		this.helpCommand = new Command(Strings.get(106), 4, 1);
		this.okCommand = new Command(Strings.get(88), 4, 1);
		this.profileCommand = new Command(Strings.get(53), 4, 1);
		this.backCommand = new Command(Strings.get(74), 2, 1);
		this.cancelCommand = new Command(Strings.get(29), 2, 1);
		this.nextCommand = new Command(Strings.get(121), 2, 1);
		this.confirmCommand = new Command(Strings.get(348), 4, 1);
		this.deleteCommand = new Command(Strings.get(214), 2, 1);
		this.composeCommand = new Command(Strings.get(153), 4, 1);
		this.bookmarkCommand = new Command(Strings.get(154), 4, 1);
		this.dismissCommand = new Command(Strings.get(60), 4, 1);
		this.deleteCommand3 = new Command(Strings.get(155), 4, 1);
		this.deleteCommand2 = new Command(Strings.get(103), 4, 1);
		this.editCommand2 = new Command(Strings.get(222), 4, 1);
		this.copyCommand = new Command(Strings.get(52), 2, 1);
		this.aboutCommand = new Command(Strings.get(29), 2, 1);
		this.cancelCommand2 = new Command(Strings.get(342), 2, 1);
		this.joinCommand = new Command(Strings.get(251), 4, 1);
		this.settingsCommand = new Command(Strings.get(244), 2, 1);
	}

	private void clearCommands() {
		this.removeCommand(this.backCommand2);
		this.removeCommand(this.exitCommand);
		this.removeCommand(this.backCommand);
		this.removeCommand(this.helpCommand);
		this.removeCommand(this.okCommand);
		this.removeCommand(this.nextCommand);
		this.removeCommand(this.cancelCommand);
		this.removeCommand(this.profileCommand);
		this.removeCommand(this.confirmCommand);
		this.removeCommand(this.deleteCommand);
		this.removeCommand(this.composeCommand);
		this.removeCommand(this.deleteCommand2);
		this.removeCommand(this.editCommand2);
		this.removeCommand(this.copyCommand);
		this.removeCommand(this.aboutCommand);
		this.removeCommand(this.cancelCommand2);
		this.removeCommand(this.joinCommand);
		this.removeCommand(this.settingsCommand);
		this.updateCommands();
	}

	private void showMessageBox() {
		previousScreen = 7;
		this.resetView();
		this.updateCommands();
		this.messageBox.setString("");
		this.display.setCurrent(this.messageBox);
		this.lastCommand = this.editCommand;
	}

	public final void pushItem(MenuItem item) {
		item.layout();
		this.itemStack.addElement(item);
	}

	public final void addMessage(String text, int returnScreen, String title, int screen,
	                             int type, int icon) {
		previousScreen = returnScreen;
		currentScreen = screen;
		MenuItem message = new MenuItem(type, title, false, false);
		message.icon = icon;
		message.setText(text);
		this.itemStack2.addElement(message);
	}

	private static MenuItem buildAboutMenu() {
		MenuItem menu = new MenuItem(62, Strings.get(48), false);
		menu.addEntry(-1, Strings.get(50), ((byte) 1), null, 0, false, null);
		menu.addEntry(-1, Strings.get(51), ((byte) 1), null, 0, false, null);
		menu.layout();
		return menu;
	}

	private MenuItem buildMainMenu() {
		MenuItem menu = new MenuItem(62, Strings.get(373), false);
		fillSettings(menu, false);
		menu.layout();
		return menu;
	}

	private MenuItem currentPage() {
		return this.chatStore.current();
	}

	public final void refreshPage() {
		this.chatStore.refresh();
	}

	public final void releaseResources() {
		Strings.reset();
		this.session.clearAll();
		this.chatStore.clear();
		this.contactList2.clearItems();
		imageCache.clear();
	}

	public final void onResume() {
		ContactList2.resetAll();
		this.session.reload();
		this.resetSession(true);
	}

	public final synchronized void clearBusy() {
		this.busyCount = 0;
		busy = false;
	}

	public final void decrementBusy() {
		synchronized (this) {
			--this.busyCount;
			if (this.busyCount <= 0) {
				busy = false;
			}
		}
	}

	private void popTask() {
		synchronized (this) {
			this.historyStack.removeElementAt(this.historyStack.size() - 1);
		}
	}

	// Drops a trailing NUL character that a box with constraint 3 may leave behind.
	private void trimTrailingNull() {
		if (this.inputBox.getConstraints() == 3) {
			if (this.inputBox.getString().length() > 0) {
				if (this.inputBox.getString().charAt(this.inputBox.getString().length() - 1) == '\u0000') {
					this.inputBox.setString(this.inputBox.getString()
							.substring(0, this.inputBox.getString().length() - 1));
				}
			}
		}
	}

	private static boolean hasText(TextBox box) {
		if (box.getString() != null && box.getString().length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	private static byte unmapType(byte type) {
		switch (type) {
			case '\u0004': {
				return (byte) 2;
			}
			case '\u0005': {
				return (byte) 3;
			}
			case '\u0006': {
				return (byte) 4;
			}
			case '\u0007': {
				return (byte) 7;
			}
			case '\b': {
				return (byte) 6;
			}
		}

		return (byte) 1;
	}

	public static final byte mapType(byte type) {
		switch (type) {
			case 1: {
				return (byte) 1;
			}
			case 2: {
				return (byte) 4;
			}
			case 3: {
				return (byte) 5;
			}
			case 4: {
				return (byte) 6;
			}
			case 5: {
				return (byte) 1;
			}
			case 6: {
				return (byte) 8;
			}
			case 7: {
				return (byte) 7;
			}
			default: {
				return (byte) 1;
			}
		}

	}

	// Returns the stored value of a setting, storing its default first when none is stored yet.
	public static int loadIntSetting(int key) {
		if (configCache == null) {
			loadSettings();
		}

		int value;
		int enabled = 1;
		if (configCache.getInt(((short) key)) == null) {
			byte disabled = 0;
			switch (key) {
				case 3:
				case 4:
				case 7:
				case 8:
				case 9:
				case 17:
				case 18:
				case 21: {
					value = disabled;
					break;
				}
				case 5: {
					if (connected3) {
						value = enabled;
					} else {
						value = disabled;
					}

					break;
				}
				case 10:
				case 15: {
					value = 2;
					break;
				}
				case 12: {
					value = 12;
					break;
				}
				default: {
					value = 1;
				}
			}

			configCache.add(new MenuItem(((short) key), value));
			return value;
		} else {
			return configCache.getInt(((short) key));
		}
	}

	public final void postStatus(int id, long value) {
		sentIdText = new StringBuffer().append("").append(id).toString();
		sentValueText = new StringBuffer().append("").append(value).toString();
		SettingsStore packet = new SettingsStore((short) 420);
		packet.add(new MenuItem(((short) 1), id));
		packet.add(new MenuItem(((short) 2), value));
		this.requestSender.send(packet);
	}

	public static String buildImageUrl(String path) {
		if (!path.startsWith("http")) {
			path = new StringBuffer().append(configStore.getString(((short) 9)))
					.append(path).append("?w=").append(dialogHeight).append("&h=")
					.append(dialogHeight).append("&a=1&c=1").toString();
		}

		return path;
	}

	public static int indexOfField(short field, String text) {
		if (text.length() != 0) {
			return text.indexOf(new StringBuffer().append(field).append(" ")
					.toString());
		} else {
			return -1;
		}
	}

	public final void dialNumber(String number) {
		try {
			if (this.midlet.platformRequest(new StringBuffer().append("tel:")
					.append(number).toString())) {
				this.midlet.notifyDestroyed();
			}
		} catch (Exception ignored) {
			this.addMessage(Strings.get(315), previousScreen, Strings.get(120), currentScreen,
					21, -1);
		}
	}

	private void openUrl(String url) {
		try {
			this.midlet.platformRequest(url);
			this.midlet.notifyDestroyed();
		} catch (Exception error) {
			this.addMessage(new StringBuffer().append(Strings.get(317))
					.append(error.getMessage()).toString(), previousScreen, Strings.get(120),
					currentScreen, 2, -1);
		}
	}

	private String getStatusLabel() {
		if (this.authStage != 85) {
			if (this.authStage != 86) {
				if (this.authStage != 87) {
					if (this.authStage == 88) {
						return Strings.get(18);
					}

					if (this.authStage == 89) {
						return Strings.get(363);
					}

					return null;
				} else {
					return Strings.get(141);
				}
			} else {
				return Strings.get(344);
			}
		} else {
			return Strings.get(206);
		}
	}

	public final synchronized void advanceStatus() {
		if (loadIntSetting(4) == 1) {
			if (this.authStage == 85) {
				if (hasCallAlert) {
					this.eventHandler.sendStatus(((short) 206), 2, 1, false);
					return;
				}
			}
		}

		if (loadIntSetting(5) == 1) {
			if (this.authStage <= 86) {
				if (connected3) {
					this.authStage = 86;
					this.eventHandler.sendStatus(((short) 206), 4, 1, false);
					return;
				}
			}
		}

		if (loadIntSetting(3) == 1) {
			if (this.authStage <= 87) {
				if (expanded) {
					this.authStage = 87;
					this.eventHandler.sendStatus(((short) 206), 6, 1, false);
					return;
				}
			}
		}

		if (loadIntSetting(7) == 1) {
			if (this.authStage <= 88) {
				if (connected) {
					this.authStage = 88;
					this.eventHandler.sendStatus(((short) 206), 3, 1, false);
					return;
				}
			}
		}

		if (loadIntSetting(21) == 1) {
			if (this.authStage <= 89) {
				if (hasExitItem) {
					this.authStage = 89;
					this.eventHandler.sendStatus(((short) 206), 7, 1, false);
					return;
				}
			}
		}

		this.columnCount = 4;
	}

	private static MenuItem fillSettings(MenuItem menu, boolean withExtra) {
		byte type = ChatSession.enabled ? ((byte) 1) : 2;
		menu.addEntry(-1, Strings.get(195), type, null, -1, true, null);
		menu.addEntry(-1, Strings.get(190), type, null, -1, true, null);
		menu.addEntry(-1, Strings.get(128), type, null, -1, true, null);
		menu.addEntry(-1, Strings.get(158), type, null, -1, false, null);
		menu.addEntry(-1, Strings.get(140), type, null, -1, false, null);
		menu.addEntryMarked(-1, Strings.get(367), type, null, -1, false, null, true);
		menu.addEntry(-1, Strings.get(188), type, null, -1, true, null);
		menu.addEntry(-1, Strings.get(44), type, null, -1, true, null);
		menu.addEntry(-1, Strings.get(288), type, null, -1, true, null);
		if (withExtra) {
			menu.addEntryMarked(-1, Strings.get(145), type, null, -1, false, null, true);
			menu.addEntry(-1, Strings.get(121), ((byte) 1), null, -1, false, null);
		} else {
			menu.addEntry(-1, Strings.get(145), type, null, -1, false, null);
		}

		return menu;
	}

	private static MenuItem appendItems(MenuItem menu, Vector items) {
		if (items != null && items.size() > 0) {
			int index;
			for (index = 0; index < items.size(); ++index) {
				MenuItem item = (MenuItem) items.elementAt(index);
				if (menu.children.size() != 0) {
					if (item.position > menu.children.size() - 1) {
						menu.insertEntry(-1, menu.children.size(), item.label, ((byte) 1),
								null, item.imageIndex, false, null, false);
					} else {
						menu.insertEntry(-1, item.position, item.label, ((byte) 1), null,
								item.imageIndex, false, null, false);
					}
				} else {
					menu.insertEntry(-1, 0, item.label, ((byte) 1), null, item.imageIndex,
							false, null, false);
				}
			}
		}

		return menu;
	}

	private void updateItemValue(String label, String value) {
		MenuItem menu = (MenuItem) this.itemStack.elementAt(this.itemStack.size() - 1);
		for (int index = 0; index < menu.children.size(); ++index) {
			if (((MenuItem) menu.children.elementAt(index)).label.equals(label)) {
				((MenuItem) menu.children.elementAt(index)).valueText = value;
				break;
			}
		}
	}

	public final void updateField(String key, String value) {
		if (!this.eventHandler.hasPending(((short) 922))) {
			if (key == null) {
				this.eventHandler.sendValue(value);
			} else {
				this.eventHandler.sendKey(key);
			}
		}
	}

	private void setSoftKeys(Command left, Command right) {
		if (this.commands[0] != left || this.commands[1] != right) {
			this.clearCommands();
			if (left != null) {
				this.addCommand(left);
			}

			if (right != null) {
				this.addCommand(right);
			}
		}

		this.commands[0] = left;
		this.commands[1] = right;
	}

	public final void openChat(String name, boolean silent) {
		if (!silent) {
			this.showInfoScreen(Strings.get(170));
		}

		this.eventHandler.requestChat(name, false);
	}

	public final synchronized void startLogin(String name, int mode) {
		if (cachedName == null) {
			if (ChatSession.enabled) {
				cachedName = name;
				this.eventHandler.login(name, mode);
			}
		}
	}

	public final void setSendSearchVisible(boolean visible) {
		this.messageBox.removeCommand(this.dismissCommand);
		if (visible) {
			this.messageBox.addCommand(this.dismissCommand);
		}
	}

	public final void requestRepaint(int flags) {
		if (this.activeDialog != null || this.closeDialog != null) {
			pendingCount |= 16;
		}

		pendingCount |= flags;
		this.repaint();
	}

	private void openStorePage() {
		int index = this.chatStore.indexOf(2);
		if (index == -1) {
			this.chatStore.open(2, null, null, true);
			this.eventHandler.requestPage(((byte) 1));
		} else {
			this.chatStore.select(index);
		}

		saveSetting(17, 1);
		this.resetView();
		this.requestRepaint(Integer.MAX_VALUE);
	}

	private void openSearch() {
		currentScreen = 23;
		this.activeForm = new AlertBox(Strings.get(158), 23, null, null);
		this.resetView();
		this.requestRepaint(Integer.MAX_VALUE);
	}

	private void openFriends() {
		currentScreen = 1;
		this.activeForm = new AlertBox(Strings.get(372), 1, null, this.session.getEntries());
		this.resetView();
		this.requestRepaint(Integer.MAX_VALUE);
	}

	private void openContacts() {
		currentScreen = 52;
		this.activeForm = new AlertBox(Strings.get(15), 52, null, this.session.getEntries());
		this.resetView();
		this.requestRepaint(Integer.MAX_VALUE);
	}

	private void openChannel(String name) {
		currentScreen = 57;
		this.activeForm = new AlertBox(Strings.get(11), 57, name, this.session.getEntries());
		this.resetView();
		this.requestRepaint(Integer.MAX_VALUE);
	}

	private synchronized void showInfoScreen(String text) {
		this.activeDialog = new AlertBox(this, 3, text);
		this.display.setCurrent(this);
		this.requestRepaint(Integer.MAX_VALUE);
		this.activeDialog.show();
	}

	private synchronized void showScreen(int type, String text) {
		this.activeDialog = new AlertBox(this, type, text);
		this.display.setCurrent(this);
		if (type == 4) {
			this.requestRepaint(16);
		} else {
			this.requestRepaint(Integer.MAX_VALUE);
		}

		this.activeDialog.show();
	}

	public final void setResponse(byte[] data, String name) {
		if (this.currentAttribute == null || this.currentAttribute.isFinished()) {
			this.currentAttribute = new MenuItem(data);
			this.currentAttribute.start();
		}
	}

	public final void rebuildList() {
		this.chatPanel.removeAll();
		int index = 0;
		while (index < this.candidates.size()) {
			int value = ((Integer) this.candidates.elementAt(index)).intValue();
			++index;

			MenuItem item = new MenuItem(value);
			this.chatPanel.append(item);
		}
	}

	public final void syncContacts() {
		int index = 0;

		this.eventHandler.sendCommand(((short) 713));
		this.eventHandler.sendCommand(((short) 716));
		Vector items = this.contactList2.getItems();
		if (items != null) {
			while (index < items.size()) {
				this.eventHandler.subscribe((((MenuItem) items.elementAt(index)).key), ((byte) 1));
				++index;
			}
		}
	}

	public final void detectAudioTypes() {
		int index = 0;
		String[] contentTypes = Manager.getSupportedContentTypes(((String) null));
		this.audioTypes = new Vector();
		while (index < contentTypes.length) {
			if (contentTypes[index].indexOf("audio") >= 0) {
				this.audioTypes.addElement(contentTypes[index]);
			}

			++index;
		}
	}

	protected final void sizeChanged(int width, int height) {
		if (screenWidth != 0) {
			if (screenWidth != this.getWidth()) {
				screenWidth = this.getWidth();
				screenHeight = this.getHeight();
				contentHeight = screenHeight - depth;
				this.alertManager.width = screenWidth - 4;
				this.alertManager.height = screenHeight
						- depth - 4;
				ChatDialog.width = screenWidth - 4 - 4;
				ChatDialog.height = screenHeight - depth - 4;
				if (this.alertManager != null) {
					this.alertManager.layout(this.compactView);
				}

				this.session.viewHeight = contentHeight - 4;
				this.session.viewWidth = screenWidth - 4;
				this.requestRepaint(Integer.MAX_VALUE);
			}
		}
	}

	private void sendMessageByType(String text, byte type) {
		Contact3 message = new Contact3(text, 1, 1, 0);
		switch (type) {
			case 2: {
				message.setField(59, text);
				this.chatStore.add(message, 4, 1);
				break;
			}
			case 3: {
				message.setField(77, text);
				this.chatStore.add(message, 5, 1);
				break;
			}
			case 4: {
				message.setField(75, text);
				this.chatStore.add(message, 6, 1);
				break;
			}
			case 6: {
				message.setField(79, text);
				this.chatStore.add(message, 8, 1);
				break;
			}
			case 7: {
				message.setField(81, text);
				this.chatStore.add(message, 7, 1);
				break;
			}
			default: {
				message.setField(57, text);
				this.chatStore.add(message, 1, 1);
				break;
			}
		}

		this.resetView();
		this.requestRepaint(Integer.MAX_VALUE);
	}

	private void sendChatMessage(String recipient, String text) {
		Contact3 message = new Contact3(recipient, 1, 1, 0);
		if (recipient != null) {
			message.setField(57, recipient);
		}

		message.setField(1, text);
		this.resetView();
		this.sendPacket(message);
		this.requestRepaint(Integer.MAX_VALUE);
	}

	public final void enqueueTask(SettingsStore packet) {
		synchronized (this.historyStack) {
			this.historyStack.addElement(packet);
		}
	}

	public final void cacheImage(String name, Image image) {
		synchronized (this.channelsByName) {
			this.channelsByName.put(name, new MenuItem(1, name, null,
					Strings.get(218), image, null, null));
			this.chatScreen.addImage(Strings.get(218), image, name);
		}
	}
}
