/*
 * Tears down a logged-in session and routes user actions on the main canvas. logout clears the
 * session state held in Config, writes a notice into the open chat tabs, stops tabs of type 7, and
 * can show a wait screen with a timeout timer. handleSelectedItem acts on the selected menu entry
 * by its kind. handleMig33Command parses prefixed command strings of the form name(value) and
 * opens any other string in the browser. pendingFrameId and lastMessage together identify the chat
 * tab waiting for a photo upload; the sendScrapbookPhoto command uses them and then resets them.
 */
package com.quavovia.Roshan;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

import multime.FakeDisplay;
import multime.misc.PublicKeys;

import unnamed.ActionItem;
import unnamed.Contact2;
import unnamed.ContactList;
import unnamed.InputDispatcher;
import unnamed.MenuItem2;
import unnamed.Preferences;

public final class MainCanvas2 extends Canvas implements CommandListener, Runnable, PublicKeys {
	public MenuItem2 activeEntry;
	public InputDispatcher navigator; // open tabs
	private Config controller;
	private DeviceContext midlet;
	// Commands
	private Command sendCommand, helpCommand;

	public FakeDisplay display;

	public Vector dialogStack;

	private int captureStep;

	private static String[] labels;

	private static Preferences cachedSettings;

	public static Font largeFont, bodyFont;

	public static String headerText;
	public static String baseUrl;
	public static boolean buttonEnabled;
	public static String userName;
	public static boolean busy, loading;
	public static boolean giftsChanged, alertsChanged;

	public static String statusText;
	public static String errorText;
	public static int deviceProfile;
	public static boolean focused;

	public static Preferences accountSettings;

	public ContactList contactList;
	// wait screen shown after logging out
	public Contact2 pendingScreen;
	public Form form;
	public static int menuState, displayMode;
	public int lastStatus, currentState;
	private int busyCount;

	private String lastMessage;

	public boolean canDelete;

	private int pendingFrameId; // frame the pending photo upload belongs to

	/**
	 * Does nothing unless Config.loggedIn is set, so repeated calls are harmless. When
	 * exitOnLogout is set, notifyDestroyed is requested, but the cleanup below still runs.
	 */
	public final synchronized void logout(boolean newLogin) {
		if (Config.loggedIn) {
			if (controller.exitOnLogout) {
				midlet.notifyDestroyed();
			}

			clearPrimaryLoader();
			clearHistory2();

			navigator.selectTab(navigator.currentIndex);

			canDelete = true;

			// Clean up
			Config.loggedIn = false;
			busy = false;
			buttonEnabled = false;
			giftsChanged = false;
			alertsChanged = false;

			focused = false;
			// lastStatus keeps the state from before logout, since currentState is overwritten
			// next.
			lastStatus = currentState;
			currentState = 99;

			controller.outgoingQueue.removeAllElements();
			controller.incomingQueue.removeAllElements();

			controller.resetNotifications();

			// The message sequence restarts at 1 and the session id is dropped, so a new login
			// starts a new session.
			controller.sequenceNumber = 1;
			controller.sessionId = null;

			contactList.refreshRoster();

			// Tell the open chat tabs about the logout
			InputDispatcher tablist = navigator;
			String logoutNotice = Localizer.getString(102);
			// Locking the tabs vector keeps tabs from being added or removed during the loop. Tabs
			// of types 3 and 6 only get the notice; types 4 and 5 also have chat input turned off.
			synchronized (tablist.tabs) {
				for (int i = 0; i < tablist.tabs.size(); i++) {
					switch (((MenuItem2) tablist.tabs.elementAt(i)).tabType) {
					case 3:
					case 6:
						((MenuItem2) tablist.tabs.elementAt(i)).chat.addMessage(2, null,
								logoutNotice, null, (short) 6, -1, 16711680,
								null);
						break;
					case 4:
					case 5:
						((MenuItem2) tablist.tabs.elementAt(i)).chat.addMessage(2, null,
								logoutNotice, null, (short) 6, -1, 16711680,
								null);
						((MenuItem2) tablist.tabs.elementAt(i)).chat.inputEnabled = false;
						break;
					default:
						break;
					}
				}
			}

			// This flag makes the next selection of a kind 1 or 3 entry refresh the roster before
			// doing anything else.
			activeEntry.needsUpdate = true;

			// stop the browser tabs
			tablist = navigator;
			synchronized (tablist.tabs) {
				for (int i = 0; i < tablist.tabs.size(); i++) {
					if (((MenuItem2) tablist.tabs.elementAt(i)).tabType == 7) {
						((MenuItem2) tablist.tabs.elementAt(i)).browser
								.stop();
					}
				}

			}

			// show the wait screen and start the timeout
			if (newLogin) {

				pendingScreen = new Contact2(this, 5,
						Localizer.getString(265));
				pendingScreen.show();

				// The wait screen is shown first. The TimeoutTask then runs once after
				// controller.timeoutDelay.
				controller.timerRunning = true;
				controller.timer = new Timer();
				controller.timer.schedule(new TimeoutTask(controller),
						controller.timeoutDelay);

			}
			controller.refresh();

			display.setCurrent(this);

			// Render the screen
			requestRedraw(Integer.MAX_VALUE);
		}

	}

	/**
	 * Acts on the entry at the current selection index by its kind. Kinds 1 and 3 first check
	 * needsUpdate: if it is set while logged in, they only refresh the roster and redraw, so the
	 * user must select the entry again to act on it. Kinds other than 1 to 4 do nothing.
	 */
	private void handleSelectedItem() {
		MenuItem2 selectedItem = activeEntry.itemAt(activeEntry
				.getSelectedIndex());
		switch (selectedItem.kind) {
		case 1: {

			if (activeEntry.needsUpdate && Config.loggedIn) {
				refreshRoster();
				clearHistory2();

				requestRedraw(Integer.MAX_VALUE);
				return;
			}
			MenuItem2 tmp = activeEntry.itemAt(activeEntry
					.getSelectedIndex());
			// Toggles expansion: an expanded group collapses and a collapsed one expands.
			activeEntry.setExpanded(tmp.expanded ? false : true, tmp);
			showSelection();
			// For an unread entry, the flag is cleared, the matching entry is created or
			// relabelled, and a chat request is sent with mode 1. Kind 3 entries send mode 0.
			if (selectedItem.unread) {
				selectedItem.unread = false;
				MenuItem2 tmpEntry = activeEntry
						.findById(selectedItem.id);
				if (tmpEntry == null) {
					tmpEntry = new MenuItem2(Localizer.getString(238),
							3,
							selectedItem.id, 44, null, null);
					tmpEntry.highlighted = false;
					activeEntry.addItem(tmpEntry, false);
				} else {
					tmpEntry.highlighted = false;
					tmpEntry.label = Localizer.getString(238);

				}
				controller.requestChat(selectedItem.id,
						(byte) 1);
			}

			requestRedraw(2);
			break;
		}
		case 2: {
			showMessage(selectedItem.label, false);
			break;
		}
		case 3:
			if (activeEntry.needsUpdate && Config.loggedIn) {
				refreshRoster();
				clearHistory2();

				requestRedraw(Integer.MAX_VALUE);
				return;

			}
			// An entry with a url opens it in the browser and never starts a chat.
			if (selectedItem.url != null) {
				openUrl(selectedItem.url, null, true, true, null);
				return;

			}
			synchronized (activeEntry) {
				MenuItem2 masterEntry = activeEntry
						.findParent(selectedItem.id);
				// The parent group is refreshed first when it is stale, so the chat request below
				// applies to current data.
				if (masterEntry.needsUpdate) {

					activeEntry.refreshGroup(masterEntry.id);
				}

				selectedItem.highlighted = false;
				selectedItem.label = Localizer.getString(238);
				controller.requestChat(selectedItem.id,
						(byte) 0);

				requestRedraw(2);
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
	 * "closeTab" and value "1". A string without the prefix is expanded by Localizer.buildUrl and
	 * opened with the given action.
	 */
	private void handleMig33Command(String command, ActionItem action) {
		clearHistory2();

		// commands look like "mig33:name(value)"
		if (command.startsWith("mig33:")) {
			String tagedCmd = command.substring("mig33:".length());
			String cmd = tagedCmd.substring(0, tagedCmd.indexOf("("));
			String value = tagedCmd.substring(tagedCmd.indexOf("(") + 1,
					tagedCmd.length() - 1);

			if (cmd.equals("sendScrapbookPhoto")) {
				synchronized (navigator) {

					// The target tab is looked up by pendingFrameId and lastMessage. If no tab
					// matches, nothing is sent and the pending values are kept.
					int tabIndex = navigator.indexOfFrame(pendingFrameId,
							lastMessage);
					if (tabIndex != -1)
					{
						MenuItem2 currentTab = navigator
								.tabAt(tabIndex);
						currentTab.addMessage(0,
								accountSettings
										.getValue((short) 1),
								Localizer.getString(282),
								null, (short) 1, -1, -1, null);
						// Picks the sendPhoto form: with no frame id and no frameOwner, it uses
						// the tab owner and frame id. With frameOwner set, it uses frameOwner and
						// the frame name. With a frame id, it uses the owner and that id.
						if (currentTab.getFrameId() == -1) {
							if (currentTab.frameOwner == null) {

								if (currentTab.getFrameId() == -1
										&& currentTab.frameOwner == null) {
									controller.sendPhoto(
											(short) currentTab.getTabId(),
											currentTab.getOwner(),
											currentTab.getFrameId(),
											value,
											null,
											(short) 5,
											-1);
								}
							} else {
								controller.sendPhoto(
										(short) currentTab.getTabId(),
										currentTab.frameOwner,
										value,
										currentTab.getFrameName(),
										null,
										(short) 5,
										-1);
							}
						} else {
							controller.sendPhoto((short) currentTab.getTabId(),
									currentTab.getOwner(),
									currentTab.getFrameId(),
									value,
									null,
									(short) 5,
									-1);
						}

						// Return to origin
						if (navigator
								.typeAt(navigator.currentIndex) == 7) {
							navigator.closeTab(navigator.currentIndex);
						}

						// The tab is looked up again because closing a tab can shift the indexes.
						tabIndex = navigator.indexOfFrame(pendingFrameId, lastMessage);
						if (tabIndex != -1) {
							navigator.selectTab(tabIndex);
						}
						lastMessage = null;
						pendingFrameId = -1;
					}
				}
				return;
			}

			if (cmd.equals("uploadPhotoToScrapbook")) {
				dialogStack.addElement(buildModeMenu(26));
				requestRedraw(Integer.MAX_VALUE);
				return;

			} else if (cmd.equals("invokeNativeBrowser")) {
				openNativeBrowser(value);
				return;
			}
			else if (cmd.startsWith("setDisplayPicture")) {
				dialogStack.addElement(buildModeMenu(55));
				requestRedraw(Integer.MAX_VALUE);
				return;
			} else if (cmd.equals("inviteFriend")) {
				showDetail(value);
				return;
			}
			else if (cmd.equals("privateChat")) {
				addResult(value, (byte) 1);
				return;
			} else if (cmd.equals("call")) {
				addStatus(null, value);
				return;
			} else if (cmd.equals("sms")) {
				promptInput(value);
				return;
			}
			else if (cmd.equals("updateStatus")) {
				showStartupAlert();
				return;
			} else if (cmd.equals("joinChatroom")) {
				showMessage(value, false);
				return;
			} else if (cmd.equals("closeTab")) {
				// Integer.parseInt throws NumberFormatException on a non-numeric value, and this
				// method does not catch it. The current tab is closed first, whatever its type.
				int tabId = Integer.parseInt(value);
				// close current tab
				navigator.closeTab(navigator.currentIndex);

				// then switch to the requested tab

				int openTabId = -1;

				// Maps the requested id to a tab type: 0 to 1, 1 to 2, 2 to 8. Any other id leaves
				// nothing selected. For example, closeTab(2) closes the current tab and then
				// selects the first type 8 tab, if one exists.
				switch (tabId) {
				case 0:
					openTabId = navigator
							.indexOfType(1);
					break;
				case 1:
					openTabId = navigator
							.indexOfType(2);
					break;
				case 2:
					openTabId = navigator
							.indexOfType(8);
					break;
				default:
					openTabId = -1;
					break;
				}
				if (openTabId != -1) {
					navigator.selectTab(openTabId);
				}

				requestRedraw(Integer.MAX_VALUE);
				return;
			} else if (cmd.equals("focusTab")) {
				int tabId = Integer.parseInt(value);

				int openTabId = -1;
				switch (tabId) {
				case 0:
					openTabId = navigator
							.indexOfType(1);
					break;
				case 1:
					openTabId = navigator
							.indexOfType(2);
					break;
				case 2:
					openTabId = navigator
							.indexOfType(8);
					break;
				default:
					openTabId = -1;
					break;
				}

				if (openTabId != -1) {
					navigator.selectTab(openTabId);
					requestRedraw(Integer.MAX_VALUE);
				} else {
					// the tab is not open yet
					switch (tabId) {
					case 1:
						clearHistory();
						break;
					case 2:
						openTabId = navigator
								.indexOfType(8);
						if (openTabId == -1) {
							navigator
									.openTab(
											8,
											null,
											null,
											true);
							if (activeEntry.needsUpdate
									&& Config.loggedIn) {
								refreshRoster();
							}
							saveIntPair(
									19,
									1);
						} else {
							navigator.selectTab(openTabId);
						}
						clearHistory2();
						requestRedraw(Integer.MAX_VALUE);
						break;

					}
				}

			}

			else if (cmd.equals("close")) {
				synchronized (navigator.tabs) {

					// Only a current tab of type 7 is closed. Any other tab stays open.
					if (navigator
							.typeAt(navigator.currentIndex) == 7) {
						navigator.closeTab(navigator.currentIndex);
					}
				}
				return;
			} else if (cmd.equals("newBrowser")) {
				openUrl(value, null, true, true, null);
				return;
			} else if (cmd.equals("imMenu")) {
				dialogStack.addElement(buildAlertsMenu());
				requestRedraw(Integer.MAX_VALUE);
				return;
			}

			return;
		}

		// Open the browser
		openUrl(Localizer.buildUrl(command, headerText), null, true, true,
				action);

	}

}
