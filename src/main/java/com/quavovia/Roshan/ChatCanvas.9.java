/*
 * Turns every soft-key command the platform delivers to this chat canvas into a change of screen,
 * a pushed or popped menu, a text input or a request to the chat session. `commandAction` first
 * offers each command to `MultiME.previewCommandAction`. It then dispatches on which `Command`
 * object fired, and inside each command on shared state: the static `screen` and `inputMode`, the
 * menu on top of `itemStack`, the current popup and the active form. Later commands read and
 * consume that state. For example, `itemQueue` heads feed invite answers, and `actionParts` from a
 * chat dialog feeds the yes and no buttons. Network work goes through `eventHandler`, which is
 * usually preceded by `showInfoScreen` so a progress screen stays up until a reply arrives. Nearly
 * every branch ends with the same `requestRepaint(Integer.MAX_VALUE)` call.
 */
package com.quavovia.Roshan;

import java.util.Hashtable;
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

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

import unnamed.AlertBox;
import unnamed.AlertManager;
import unnamed.ChatDialog;
import unnamed.ChatStore;
import unnamed.Contact3;
import unnamed.ContactList2;
import unnamed.Downloader;
import unnamed.MenuItem;
import unnamed.MenuModel;
import unnamed.SettingsStore;

/**
 * A single canvas that draws every screen and receives every command, including those of its own
 * text boxes and capture form. Much of its state is static, so `screen`, `inputMode` and the
 * pending strings are shared by everything in the program. Two branches call `notify` on this
 * instance to wake a thread that waits on its monitor.
 */
public final class ChatCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {

	private static boolean globalFlag;

	private static int globalCount;

	// parts of the last action returned by a chat dialog
	private static String[] actionParts;

	/**
	 * A settings store kept beside the default, session, user and language stores; none of them is
	 * read in the command handling below.
	 */
	private static SettingsStore extraSettings;

	/**
	 * The phone number last chosen or typed for the form field at index 1. Submitted as the
	 * second-to-last-but-one argument of `submitDetails`.
	 */
	private static String primaryPhone;

	/**
	 * The phone number last chosen or typed for any other form field. It is cleared together with
	 * `primaryPhone` each time a form is validated.
	 */
	private static String secondaryPhone;

	/**
	 * Mobile numbers of the full contacts listed when the contact picker is built. The vector is
	 * rebuilt from empty on every build.
	 */
	private static Vector contactNumbers;

	/**
	 * Held with `invitePending`; both are cleared when an invite-related prompt in input mode 14
	 * is confirmed.
	 */
	public static String pendingText;

	public static boolean imType6Connected;

	public static int statusCode;

	public static String infoUrl;

	public static int itemCount;

	public static boolean imType3Configured;

	public static byte layoutMode;

	public static Font smallFont;

	public static Graphics bufferGraphics;

	public static Hashtable imageCache;

	public static Image displayPicture;

	public static SettingsStore defaultSettings;

	public static boolean compactMode;

	public static String versionText;

	public static int connectionMode;

	public static Font mediumFont;

	public static String messageStyle;

	public static Image logoImage;

	public static int backCount;

	public static SettingsStore sessionSettings;

	public static boolean imType2Connected;

	public static Font largeFont;

	public static SettingsStore languageSettings;

	public static String serverName;

	public static boolean imType4Connected;

	public static SettingsStore userSettings;

	public static boolean imType3Connected;

	public static int lineHeight;

	/**
	 * The first half of a two-step input. It holds a message typed before the number is asked for,
	 * a number for dialling, or the draft of a chat message while a mention is being picked.
	 */
	public static String pendingInput;

	public static boolean imType7Connected;

	/**
	 * Second value submitted with `pendingInput` by `submitDetails` when input mode 29 is
	 * confirmed.
	 */
	public static String pendingValue;

	public static int screenWidth;

	public static boolean imType2Configured;

	public static String currentTitle;

	public static int fontHeight;

	public static boolean imType4Configured;

	public static int menuIndex;

	public static boolean imType6Configured;

	public static boolean imType7Configured;

	public static String accountName;

	/**
	 * Set only when `settingsLoaded` is false and a connection preset or connection form is
	 * applied.
	 */
	public static boolean settingsChanged;

	public static int scrollPosition;

	public static int tickCount;

	public static String lastError;

	/**
	 * When true, the details submitted from screen 17 take their mode from stored setting 15
	 * instead of the fixed value 1.
	 */
	public static boolean useStoredMode;

	public static int contactTotal;

	public static boolean invitePending;

	public static int tabIndex;

	// current screen
	public static int screen;

	public static int selectedIndex;

	// what the open text box or alert is used for
	public static int inputMode;

	private Command okCommand;

	/**
	 * The chat type that was current when a photo was chosen for sending. It is used with
	 * `photoRecipient` to find that chat again once the upload's result arrives.
	 */
	private int photoChatType;

	/**
	 * Cleared, and `progressStep` set to 9, when the user cancels a popup of style 40.
	 */
	private boolean progressActive;

	private int scrollOffset;

	/**
	 * Starts at 1 when an update begins and is shown as a percentage (step × 10). Cancelling sets
	 * it to 9.
	 */
	private int progressStep;

	/**
	 * Set when the alert in input mode 61 is confirmed, just before the waiting thread is
	 * notified.
	 */
	private boolean waitConfirmed;

	/**
	 * A one-shot flag. When set, the next matching confirmation clears it instead of calling
	 * `handleBackPress`.
	 */
	private boolean skipBack;

	private Command backCommand;

	private Main midlet;

	/**
	 * Created when a photo is taken from the phone's files (screen 47) and dropped again on back
	 * or cancel. The photo-sending code reads its `data`.
	 */
	private Downloader downloadTask;

	/**
	 * Created when the camera option is picked (screen 45), started by the capture command, and
	 * stopped and dropped on back. Its `data` holds the captured picture.
	 */
	private MenuModel keyHandler;

	private MenuItem selectedMenu;

	private TextBox inputBox;

	private Thread workerThread;

	private ChatSession eventHandler;

	private Command menuCommand;

	private TextBox messageBox;

	private Command cancelCommand;

	private Command selectCommand;

	private MenuItem styleMenu;

	private Command confirmCommand;

	private Command editCommand;

	private Command logoutCommand;

	private Command syncCommand;

	private Command captureCommand;

	private Command yesCommand;

	private Command noCommand;

	private Command acceptCommand;

	private Command declineCommand;

	private Command dismissCommand;

	/**
	 * Lists kept per canvas; none of these three is touched by the command handling shown here.
	 */
	private Vector pendingItems;

	private String photoRecipient;

	private Command insertCommand;

	private Vector recentItems;

	private Command smileyCommand;

	private Command styleCommand;

	private Vector historyItems;

	private Command mentionCommand;

	private Command linkCommand;

	private Command writeCommand;

	private Command joinCommand;

	/**
	 * A settings message built lazily with code 906. It collects blanked keys for an IM account
	 * before `submitImSettings`.
	 */
	public SettingsStore draftConfig;

	/**
	 * A dialog that, while set, takes over the cancel command: cancel closes it and cancels the
	 * session's outstanding request.
	 */
	public AlertBox activeDialog;

	public long timestamp;

	public Form captureForm;

	public FakeDisplay display;

	public Contact3 selectedGroup;

	public AlertManager alertManager;

	public ContactList2 contactList;

	public ChatStore chatStore;

	public MenuItem chatScreen;

	public Contact3 activeContact;

	public MenuItem roomList;

	/**
	 * The form shown on form screens. Select, edit and OK read and change its currently selected
	 * field.
	 */
	public AlertBox activeForm;

	public AlertBox cachedForm;

	/**
	 * A stack of menus; the last element is the menu on screen. The menu command pushes onto it,
	 * `popMenu` removes the top, and `clearScreenStack` empties it. The member picker also reads
	 * the element below the top.
	 */
	public Vector itemStack;

	/**
	 * Validation failures. One `MenuItem` with the error lines is added each time a form submit is
	 * rejected.
	 */
	public Vector errorQueue;

	/**
	 * Incoming items waiting for an answer. Only the head is read, and each dismiss, accept,
	 * decline, yes or no removes it.
	 */
	public Vector itemQueue;

	public boolean silentMode;

	public boolean settingsLoaded;

	public boolean autoScroll;

	/**
	 * Toggled between 1 and 0 by its menu entry and saved as setting 11.
	 */
	public int alertMode = 1;

	public boolean showTimestamps;

	/**
	 * The last presence chosen. It is sent as the previous value when the next presence is set.
	 */
	public int presence;

	public boolean showAvatars;

	/**
	 * Set to 99 when the checkbox for setting 7 is ticked on a form, and to 1 when it is cleared.
	 */
	public int messageLimit;

	/**
	 * The id of the IM entry picked in the accounts menu (85 to 89). Later steps map it to IM
	 * types 2, 4, 6, 3 and 7 respectively.
	 */
	public int selectedImType;

	/**
	 * Set to 2 when an IM account is chosen or its submenu cancelled, and to 3 once its settings
	 * are submitted.
	 */
	public int imSetupStep;

	public boolean connected;

	public boolean paused;

	/**
	 * Handles one command. Each `command ==` block returns, so at most one block runs per call.
	 * Several blocks fall back on the same label list, and the OK block re-enters this method
	 * once.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		// The `MultiME` layer sees every command first; when it reports the command handled, none
		// of the canvas logic runs.
		if (MultiME.previewCommandAction(this, command, displayable)) {
			return;
		}

		// The size check lets dismiss work when no queued item is waiting, which would otherwise
		// make `removeElementAt(0)` throw.
		if (command == dismissCommand) {
			popModal();
			if (itemQueue.size() > 0) {
				itemQueue.removeElementAt(0);
			}
			requestRepaint(Integer.MAX_VALUE);
			return;
		}

		if (command == acceptCommand) {
			// Mode 51 is an invite taken from the head of `itemQueue`. Accepting first opens the
			// invite's target, if it has one, and then answers with 1. The queue must hold an item
			// here.
			if (inputMode == 51) {
				if (((MenuItem) itemQueue.elementAt(0)).target != null) {
					openUrl(((MenuItem) itemQueue.elementAt(0)).target, null, true, true, null);
				}
				this.eventHandler.respondToInvite((byte) 1, ((MenuItem) itemQueue.elementAt(0)).id);
				itemQueue.removeElementAt(0);
			} else if (inputMode == 67) {
				// Mode 67 follows the language alert raised when a language is picked (menu type
				// 57), so the top menu still holds the chosen language.
				MenuItem menu = topMenu();
				// The `en-US` tag needs no download. The language settings are rebuilt locally,
				// the tag is saved under key 6, and all stacks and cached forms are dropped so
				// they are rebuilt in the new language. Only after that is the session told.
				if (menu.getTag(menu.cursor).equals("en-US")) {
					languageSettings = buildLanguageSettings(true);
					userSettings.put(new MenuItem((short) 6, menu.getTag(menu.cursor)));
					saveSettings();
					reloadLanguage();
					clearScreenStack();
					popModal();
					this.activeForm = null;
					cachedForm = null;
					this.eventHandler.setLanguage("en-US");
					requestRepaint(Integer.MAX_VALUE);
				} else {
					String languageUrl = menu.getUrl(menu.cursor);
					showInfoScreen(Strings.get(264));
					this.eventHandler.downloadLanguage(languageUrl);
				}
			} else if (inputMode == 108) {
				openExternalUrl("http://www.messenger.example/sites/index.php?c=help&v=wap&a=apn");
				popModal();
				clearScreenStack();
			}
			requestRepaint(Integer.MAX_VALUE);
			return;
		}

		// An invite is declined only while a popup is shown in mode 51. Any other decline just
		// closes the modal and the menus.
		if (command == declineCommand) {
			if (currentPopup() != null && inputMode == 51) {
				this.eventHandler.respondToInvite((byte) 0, ((MenuItem) itemQueue.elementAt(0)).id);
				itemQueue.removeElementAt(0);
			}
			popModal();
			clearScreenStack();
			requestRepaint(Integer.MAX_VALUE);
			return;
		}

		// Screen 7 is drawn on the canvas over the message being written. Back or cancel returns
		// to the message box.
		if (command == smileyCommand) {
			screen = 7;
			display.setCurrent(this);
			requestRepaint(Integer.MAX_VALUE);
			return;
		}

		// Screen 59 is the style chooser. Select applies the chosen style to the current chat and
		// goes back to the message box.
		if (command == styleCommand) {
			screen = 59;
			display.setCurrent(this);
			requestRepaint(Integer.MAX_VALUE);
			return;
		}

		// For a one-to-one chat, the contact's name is appended to the trimmed draft. A draft of
		// "hi " and a name "ann" give "hi ann", and the box reopens in send mode 7.
		if (command == mentionCommand) {
			screen = 6;
			MenuItem chat = chatStore.getChat(chatStore.current);
			if (chat.getChatType() != 3 && chat.getChatType() != 2) {
				pendingInput = messageBox.getString().trim();
				messageBox.setString(pendingInput + " " + chat.getContactName());
				inputMode = 7;
				display.setCurrent(messageBox);
				return;
			}
			// rooms and group chats: fetch the member list first
			inputMode = 44;
			showInfoScreen(Strings.get(176));
			// Mode 44 makes the member picker insert the chosen name into the draft instead of
			// acting on it. Type 3 chats ask with request 707; other group chats request members
			// with the chat's IM type.
			if (chat.getChatType() == 3) {
				this.eventHandler.sendRequest((short) 707, chat.chatId);
				return;
			}
			this.eventHandler.requestGroupMembers(chat.chatId, (byte) chat.getImType());
			return;
		}

		// Copies the text selected on the chat screen into the message box, followed by a space. A
		// whitespace-only or missing selection changes nothing. With "hi" typed and "there"
		// selected, the box becomes "hithere ", because no space is added before the selection.
		if (command == insertCommand) {
			String text = messageBox.getString();
			String updated;
			// When the box is empty, the selection plus a space is tested after trimming. A
			// selection of spaces therefore trims to empty and aborts.
			if (hasText(messageBox)) {
				if (chatScreen.getSelectedText() == null || chatScreen.getSelectedText().trim().length() == 0) {
					return;
				}
				updated = text.concat(chatScreen.getSelectedText() + " ");
			} else {
				updated = chatScreen.getSelectedText() + " ";
				if (updated.trim().length() == 0) {
					return;
				}
			}
			chatStore.show(chatStore.current);
			requestRepaint(Integer.MAX_VALUE);
			messageBox.setString(updated);
			display.setCurrent(messageBox);
			return;
		}

		// Checks run in a fixed order: invite, exit confirmation (62), the pending dialog action
		// (screen 48, mode 32), then the help page (108). Any other yes opens the URL stored under
		// key 5 of the top settings.
		if (command == yesCommand) {
			if (inputMode == 51) {
				this.eventHandler.respondToInvite((byte) 1, ((MenuItem) itemQueue.elementAt(0)).id);
				itemQueue.removeElementAt(0);
				popModal();
				requestRepaint(Integer.MAX_VALUE);
				return;
			}
			if (inputMode == 62) {
				midlet.quit();
				return;
			}
			// `actionParts` was filled when the chat dialog returned action "4". Element 1 is the
			// address to open.
			if (screen == 48 && inputMode == 32) {
				openExternalUrl(actionParts[1]);
				return;
			}
			if (inputMode == 108) {
				openExternalUrl("http://www.messenger.example/sites/index.php?c=help&v=wap&a=apn");
				popModal();
				clearScreenStack();
				return;
			}
			// After opening the URL, the modal is closed and `finishPrompt` completes whatever
			// asked the question.
			openUrl(getTopSettings().getString((short) 5), null, true, true, null);
			popModal();
			finishPrompt();
			return;
		}

		// No declines an invite. On the dialog-action prompt it hands the address to the platform
		// instead, showing the exception's message if the platform refuses. Other prompts, except
		// mode 108, are finished.
		if (command == noCommand) {
			if (inputMode == 51) {
				this.eventHandler.respondToInvite((byte) 0, ((MenuItem) itemQueue.elementAt(0)).id);
				itemQueue.removeElementAt(0);
				popModal();
				requestRepaint(Integer.MAX_VALUE);
				return;
			}
			// This is the only branch here that catches a failure from `platformRequest`. The
			// error alert keeps the current screen and mode.
			if (screen == 48 && inputMode == 32) {
				try {
					midlet.platformRequest(actionParts[1]);
				} catch (Exception e) {
					showAlert(Strings.get(317) + e.getMessage(), inputMode, Strings.get(120), screen, 2, -1);
				}
			} else if (inputMode != 108) {
				finishPrompt();
			}
			popModal();
			requestRepaint(Integer.MAX_VALUE);
			return;
		}

		// `keyHandler` only exists after the camera option was picked. Mode 1 is set before
		// `start`, and the display is switched back to the canvas so the canvas receives the
		// result.
		if (command == captureCommand) {
			keyHandler.mode = 1;
			display.setCurrent(this);
			keyHandler.start();
			requestRepaint(Integer.MAX_VALUE);
			return;
		}

		if (command == writeCommand) {
			openTextInput();
			return;
		}

		// Only a chat of type 5 can be joined; the command is otherwise a no-op apart from the
		// repaint.
		if (command == joinCommand) {
			if (chatStore.getType(chatStore.current) == 5) {
				openChannel(chatStore.getChat(chatStore.current).chatId, true);
			}
			requestRepaint(Integer.MAX_VALUE);
			return;
		}

		if (command == syncCommand) {
			syncContacts();
			requestRepaint(Integer.MAX_VALUE);
			return;
		}

		// Back only changes screens that have somewhere to return to. Every other screen just
		// repaints.
		if (command == backCommand) {
			switch (screen) {
				case 6 :
					chatStore.close(chatStore.current);
					break;
				case 7 :
					screen = 6;
					display.setCurrent(messageBox);
					requestRepaint(Integer.MAX_VALUE);
					break;
				// Screen 18 returns to whatever screen the active form recorded when it was
				// opened.
				case 18 :
					screen = this.activeForm.returnScreen;
					break;
				case 36 :
					screen = 30;
					break;
				// Both photo sources return to the current chat. The file picker's downloader is
				// dropped, and the camera handler is stopped and released after the canvas is made
				// current again.
				case 45 :
				case 47 :
					if (screen == 47) {
						downloadTask = null;
					} else if (screen == 45) {
						display.setCurrent(this);
						keyHandler.stop();
						keyHandler = null;
					}
					screen = 6;
					chatStore.show(chatStore.current);
					break;
				case 59 :
					screen = 6;
					display.setCurrent(messageBox);
					break;
				default :
					break;
			}
			requestRepaint(Integer.MAX_VALUE);
			return;
		}

		// The offline menu wins whenever the user is not logged in and the session is busy,
		// whatever screen is showing.
		if (command == menuCommand) {
			// options menu for the current screen
			if (!ChatSession.loggedIn && this.eventHandler.busy) {
				itemStack.addElement(buildOfflineMenu());
			} else if (screen == 6) {
				itemStack.addElement(buildChatOptionsMenu());
			} else if (screen == 10) {
				Contact3 contact = contactList.get(contactList.getSelectedIndex());
				switch (contact.type) {
					case 0 :
						itemStack.addElement(buildDetailMenu(contact));
						break;
					case 1 :
						itemStack.addElement(buildItemMenu(contact, false, false));
						break;
					case 6 :
						itemStack.addElement(buildFriendsMenu());
						break;
					case 7 :
						itemStack.addElement(buildChatMenu());
						break;
					case 8 :
						itemStack.addElement(buildMainListMenu());
						break;
					default :
						break;
				}
			} else if (screen == 48) {
				MenuItem menu = new MenuItem(38, Strings.get(191), false);
				ChatDialog dialog = chatStore.getDialog(chatStore.current);
				switch (dialog.getType()) {
					case 2 :
					case 6 :
						menu.addOption(-1, Strings.get(278), (byte) 1, null, -1, false, null, true);
						break;
					case 3 :
					case 4 :
					case 8 :
						menu.addOption(-1, Strings.get(106), (byte) 1, null, -1, false, null, true);
						break;
					case 7 :
						menu.addOption(-1, Strings.get(73), (byte) 1, null, -1, false, null, true);
						break;
					default :
						break;
				}
				// The dialog's own links are copied in order, with their targets and checked
				// states, and the dialog's title replaces the default title.
				MenuItem dialogMenu = dialog.getMenu();
				if (dialogMenu != null) {
					for (int index = 0; index < dialogMenu.size(); index++) {
						MenuItem entry = (MenuItem) dialogMenu.items.elementAt(index);
						menu.addLink(entry.target, entry.value, entry.checked);
					}
					menu.setTitle(dialogMenu.getTitle());
				}
				// The reload, members and close entries are always added last. Only the members
				// entry is created with its flag set to true.
				menu.addEntry(-1, Strings.get(244), (byte) 1, null, -1, false, null);
				menu.addEntry(-1, Strings.get(373), (byte) 1, null, -1, true, null);
				menu.addEntry(-1, Strings.get(76), (byte) 1, null, -1, false, null);
				menu.layout();
				itemStack.addElement(menu);
			} else if (screen == 50) {
				// A negative `alertManager.selected` means no alert is selected, which gives the
				// shorter main menu.
				if (alertManager.selected < 0) {
					itemStack.addElement(buildMainMenu(false));
				} else {
					itemStack.addElement(buildMainMenu(true));
				}
			} else if (screen == 55) {
				itemStack.addElement(buildInfoMenu());
			}
			requestRepaint(Integer.MAX_VALUE);
			return;
		}

		// Cancel picks the innermost open layer: an active dialog, then a text box, then a popup,
		// then a menu, and finally the form or screen itself.
		if (command == cancelCommand) {
			MenuItem menu = topMenu();
			MenuItem popup = currentPopup();
			if (activeDialog == null) {
				// Neither text box is showing here, so the cancel belongs to the canvas.
				if (display.getCurrent() != inputBox && display.getCurrent() != messageBox) {
					if (popup == null) {
						if (menu == null) {
							// A field of type 12 that is expanded is collapsed first, so the form
							// stays open and a second cancel is needed to leave it.
							if (this.activeForm.getFieldType(this.activeForm.getSelectedIndex()) == 12
									&& this.activeForm.isChecked(this.activeForm.getSelectedIndex())) {
								this.activeForm.setChecked(this.activeForm.getSelectedIndex(), false);
								this.activeForm.collapse(this.activeForm.getSelectedIndex());
								requestRepaint(Integer.MAX_VALUE);
								return;
							}
							// Screens 14 and 30 both go back to screen 15 and close the modal.
							if (screen != 14 && screen != 30) {
								switch (screen) {
									case 1 :
									case 57 :
										chatStore.show(chatStore.current);
										break;
									case 13 :
										// Record "25" decides where cancelling screen 13 lands: 49
										// when the record is absent, otherwise 54.
										if (readRecord("25") == null) {
											screen = 49;
											break;
										}
										screen = 54;
										break;
									case 40 :
										screen = 41;
										break;
									case 43 :
										screen = 49;
										break;
									// Cancelling the file picker leaves screen 47 open with a
									// reset downloader: state 0, no data and a status message.
									case 47 :
										downloadTask.state = 0;
										downloadTask.data = null;
										downloadTask.status = Strings.get(238);
										break;
									case 48 :
										chatStore.getDialog(chatStore.current).selecting = false;
										break;
									case 52 :
										screen = 10;
										break;
									case 54 :
										screen = 15;
										break;
									default :
										chatStore.show(chatStore.current);
										break;
								}
							} else {
								screen = 15;
								popModal();
								requestRepaint(Integer.MAX_VALUE);
							}
						} else {
							// Some menus leave state behind before they are popped. The IM menu
							// resets the setup step, the photo menu of a type 7 chat returns to
							// the dialog screen, and the member picker ends mention mode.
							switch (menu.type) {
								case 24 :
									imSetupStep = 2;
									break;
								case 28 :
									if (chatStore.getType(chatStore.current) == 7) {
										screen = 48;
									}
									break;
								// Setting mode -1 ensures the next member picked is acted on
								// instead of being inserted into a draft.
								case 45 :
									if (inputMode == 44) {
										inputMode = -1;
									}
									break;
								default :
									break;
							}
							popMenu();
							requestRepaint(Integer.MAX_VALUE);
						}
					} else {
						// Cancelling a style 40 popup stops the progress display by moving it to
						// step 9 and clearing the active flag.
						switch (popup.style) {
							case 40 :
								progressStep = 9;
								progressActive = false;
								break;
							default :
								break;
						}
						// Screen 17 closes two modals, one here and one below. Screen 47 abandons
						// the file picker and shows the chat again.
						if (screen != 17) {
							if (screen == 47) {
								downloadTask = null;
								screen = 6;
								chatStore.show(chatStore.current);
							}
						} else {
							popModal();
						}
						popModal();
						requestRepaint(Integer.MAX_VALUE);
					}
				} else {
					// Cancelling a text box steps back through two-step inputs. Mode 2 reopens the
					// first box with `pendingInput`, at 160 characters and in mode 1. Mode 5
					// reopens the number box in mode 4. Other modes move to the screen they belong
					// to.
					switch (inputMode) {
						case 2 : {
							String title = Strings.get(301);
							String value;
							if (pendingInput != null) {
								value = pendingInput;
							} else {
								value = "";
							}
							showInput(title, value, 160, 0, 1);
							return;
						}
						case 5 :
							showInput(Strings.get(199), "", 320, 3, 4);
							return;
						case 6 :
							screen = 17;
							break;
						case 13 :
							screen = 41;
							break;
						case 15 :
							screen = 40;
							break;
						default :
							break;
					}
					// Screens 7 and 59 were reached from the message box, so once it is cancelled
					// the chat itself is shown.
					if (screen == 7 || screen == 59) {
						chatStore.show(chatStore.current);
					}
					display.setCurrent(this);
					requestRepaint(Integer.MAX_VALUE);
				}
			} else {
				// An active dialog only closes together with the session request it was waiting
				// for.
				closeActiveDialog();
				this.eventHandler.cancelRequest();
				requestRepaint(Integer.MAX_VALUE);
			}
			// This call also runs after the branches above, which have already repainted.
			requestRepaint(Integer.MAX_VALUE);
			return;
		}

		// On the form screens listed, select toggles the selected field. An open choice list is
		// closed first, and picking its entry with no value and caption 90 opens the add-contact
		// input in mode 0.
		if (command == selectCommand) {
			if (screen == 57 || screen == 30 || screen == 52 || screen == 1) {
				MenuItem field = (MenuItem) this.activeForm.fields.elementAt(this.activeForm.getSelectedIndex());
				if (this.activeForm.isChecked(this.activeForm.getSelectedIndex())) {
					MenuItem choice = (MenuItem) field.items.elementAt(field.selection);
					this.activeForm.closeChoice(this.activeForm.getSelectedIndex());
					if (choice.value == null && choice.caption.equals(Strings.get(90))) {
						inputMode = 0;
						showInput(Strings.get(138), "", 320, 0, inputMode);
					}
				}
				AlertBox form = this.activeForm;
				int index = this.activeForm.getSelectedIndex();
				// The open state is read again after `closeChoice`, so the toggle uses the state
				// left by the close.
				form.setChecked(index, !this.activeForm.isChecked(this.activeForm.getSelectedIndex()));
				requestRepaint(Integer.MAX_VALUE);
				return;
			}
			// A style of -1 means nothing is chosen, and the chooser stays on screen.
			if (screen == 59) {
				if (styleMenu.getSelectedStyle() != -1) {
					display.setCurrent(messageBox);
					chatStore.getChat(chatStore.current).style = styleMenu.getSelectedStyle();
					return;
				}
				return;
			}
			MenuItem menu = topMenu();
			ChatDialog dialog = chatStore.getDialog(chatStore.current);
			// While a chat dialog is selecting, select only ends the selection.
			if (dialog != null && dialog.selecting) {
				dialog.cancelSelection();
				dialog.selecting = false;
				requestRepaint(Integer.MAX_VALUE);
				return;
			}
			// This check must come before `menu.isDisabled`, because `topMenu()` has no menu to
			// return when the stack is empty.
			if (itemStack.isEmpty()) {
				requestRepaint(Integer.MAX_VALUE);
				return;
			}
			// Disabled entries swallow the select without a repaint.
			if (menu.isDisabled(menu.cursor)) {
				return;
			}
			// Cases that `break` go on to the label list below. Cases that `return` finish the
			// command.
			String label = menu.getLabel(menu.cursor);
			switch (menu.type) {
				// In mode 33, set by the move-to-group entry (label 205), picking a group moves
				// `activeContact` there. The menus close either way.
				case 8 :
					if (inputMode == 33) {
						showInfoScreen(Strings.get(238));
						this.eventHandler.moveContactToGroup(activeContact.id, menu.getId(menu.cursor));
					}
					clearScreenStack();
					break;
				// The previous presence is passed with the new one, and only then is the field
				// updated.
				case 9 :
					this.eventHandler.setPresence(menu.getId(menu.cursor), presence);
					presence = menu.getId(menu.cursor);
					clearScreenStack();
					requestRepaint(Integer.MAX_VALUE);
					return;
				// Label 145 requests information of kind 1. Other entries follow their URL, and an
				// entry without one continues to the label list.
				case 10 :
					if (!label.equals(Strings.get(145))) {
						if (menu.getUrl(menu.cursor) != null) {
							handleLink(menu.getUrl(menu.cursor), (ChatDialog) null);
							requestRepaint(Integer.MAX_VALUE);
							return;
						}
						break;
					}
					showInfoScreen(Strings.get(264));
					this.eventHandler.requestInfo(1);
					return;
				// Opens a chat with `activeContact` over the IM type whose id was picked.
				case 25 :
					chatStore.openChat(activeContact, menu.getId(menu.cursor), 1);
					clearScreenStack();
					requestRepaint(Integer.MAX_VALUE);
					return;
				case 27 :
					// instant messenger accounts
					selectedImType = menu.getId(menu.cursor);
					// The all-accounts entries send login (206) to every IM type that is
					// configured but not connected, and logout (302) to every one that is
					// connected. The other entries are individual accounts, ids 85 to 89.
					imSetupStep = 2;
					if (menu.getLabel(menu.cursor).equals(Strings.get(294))) {
						if (imType2Configured && !imType2Connected) {
							this.eventHandler.sendImCommand((short) 206, 2, 1, false);
						}
						if (imType4Configured && !imType4Connected) {
							this.eventHandler.sendImCommand((short) 206, 4, 1, false);
						}
						if (imType6Configured && !imType6Connected) {
							this.eventHandler.sendImCommand((short) 206, 6, 1, false);
						}
						if (imType3Configured && !imType3Connected) {
							this.eventHandler.sendImCommand((short) 206, 3, 1, false);
						}
						if (imType7Configured && !imType7Connected) {
							this.eventHandler.sendImCommand((short) 206, 7, 1, false);
						}
						clearScreenStack();
					} else if (menu.getLabel(menu.cursor).equals(Strings.get(295))) {
						if (imType2Configured && imType2Connected) {
							this.eventHandler.sendImCommand((short) 302, 2, -1, false);
						}
						if (imType4Configured && imType4Connected) {
							this.eventHandler.sendImCommand((short) 302, 4, -1, false);
						}
						if (imType6Configured && imType6Connected) {
							this.eventHandler.sendImCommand((short) 302, 6, -1, false);
						}
						if (imType3Configured && imType3Connected) {
							this.eventHandler.sendImCommand((short) 302, 3, -1, false);
						}
						if (imType7Configured && imType7Connected) {
							this.eventHandler.sendImCommand((short) 302, 7, -1, false);
						}
						clearScreenStack();
					} else if (menu.getLabel(menu.cursor).equals(Strings.get(14))) {
						itemStack.addElement(buildSettingsMenu(false, Strings.get(14)));
					} else if (selectedImType == 85) {
						if (!imType2Configured) {
							openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "2"), null), null, true, true, null);
						} else {
							itemStack.addElement(buildImAccountMenu());
						}
					} else if (selectedImType == 86) {
						if (!imType4Configured) {
							openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "4"), null), null, true, true, null);
						} else {
							itemStack.addElement(buildImAccountMenu());
						}
					} else if (selectedImType == 87) {
						if (!imType6Configured) {
							openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "6"), null), null, true, true, null);
						} else {
							itemStack.addElement(buildImAccountMenu());
						}
					} else if (selectedImType == 88) {
						if (!imType3Configured) {
							openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "3"), null), null, true, true, null);
						} else {
							itemStack.addElement(buildImAccountMenu());
						}
					} else if (selectedImType == 89) {
						if (!imType7Configured) {
							openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "7"), null), null, true, true, null);
						} else {
							itemStack.addElement(buildImAccountMenu());
						}
					}
					requestRepaint(Integer.MAX_VALUE);
					return;
				case 28 :
					// photo sources
					if (menu.getLabel(menu.cursor).equals(Strings.get(130))) {
						// Building the capture form can throw on devices without a camera API. The
						// handler shows an error alert on the chat screen instead.
						try {
							screen = 45;
							clearScreenStack();
							captureForm = new Form(Strings.get(130));
							captureForm.addCommand(captureCommand);
							captureForm.addCommand(backCommand);
							captureForm.setCommandListener(this);
							keyHandler = new MenuModel(this);
							display.setCurrent(captureForm);
							requestRepaint(Integer.MAX_VALUE);
							return;
						} catch (Exception e) {
							display.setCurrent(this);
							chatStore.show(chatStore.current);
							showAlert(Strings.get(318), inputMode, Strings.get(120), 6, 2, -1);
							requestRepaint(Integer.MAX_VALUE);
							return;
						}
					}
					// The file picker starts a `Downloader` in mode 0 on screen 47. The OK command
					// later captures from it or sends its data.
					if (menu.getLabel(menu.cursor).equals(Strings.get(129))) {
						screen = 47;
						clearScreenStack();
						downloadTask = new Downloader(this);
						downloadTask.mode = 0;
						downloadTask.start();
						requestRepaint(Integer.MAX_VALUE);
						return;
					}
					// Before the photo page opens, the chat type and recipient are recorded: the
					// chat id for type 4, otherwise the contact name. When the upload returns
					// action "2", the chat is found again with these.
					if (menu.getLabel(menu.cursor).equals(Strings.get(131))) {
						// In mode 55 the photo page sets the display picture instead, so no chat
						// is recorded.
						if (inputMode != 55) {
							photoChatType = chatStore.getType(chatStore.current);
							if (photoChatType == 4) {
								photoRecipient = chatStore.getChat(chatStore.current).chatId;
							} else {
								photoRecipient = chatStore.getChat(chatStore.current).getContactName();
							}
							openUrl(Strings.buildUrl("/sendFromPhoto/?v=midlet", null), null, true, true, null);
							return;
						}
						openUrl(Strings.buildUrl("/setDisplayFromPhotos/?v=midlet", null), null, true, true, null);
						return;
					}
					return;
				case 29 : {
					// chat options
					String option = menu.getLabel(menu.cursor);
					// Entries with no URL are matched by label. Entries with a URL get a query
					// naming the chat appended directly, so the stored URL must already end with
					// its separator.
					String url = menu.getUrl(menu.cursor);
					if (url == null) {
						if (option.equals(Strings.get(342))) {
							openTextInput();
						} else if (option.equals(Strings.get(292))) {
							itemStack.addElement(buildOptionsMenu(-1));
						} else if (option.equals(Strings.get(16))) {
							MenuItem numberMenu = new MenuItem(32, Strings.get(16), false);
							numberMenu.category = (byte) menu.getId(menu.cursor);
							Vector numbers = contactList.getNumbers(menu.getId(menu.cursor));
							// Each number becomes an entry of a type 32 menu, and the numbers
							// vector is emptied as it goes. The menu's `category` keeps the id of
							// the entry that opened it, and case 32 uses it to pick the
							// participant.
							if (numbers.size() <= 0) {
								showAlert(Strings.get(219), inputMode, Strings.get(337), screen, 2, -1);
							} else {
								do {
									numberMenu.addEntry(-1, numbers.firstElement().toString(), (byte) 1, null, -1, false, null);
									numbers.removeElementAt(0);
								} while (numbers.size() > 0);
								numberMenu.layout();
								itemStack.addElement(numberMenu);
							}
						} else if (option.equals(Strings.get(259))) {
							MenuItem chat = chatStore.getChat(chatStore.current);
							if (chat.getChatType() == 3) {
								openUrl(Strings.buildUrl(Strings.format("/report/chatroom/%s/?v=midlet", chat.chatId), null), null, true, true, null);
							} else if (chat.getChatType() == 2) {
								openUrl(Strings.buildUrl(Strings.format("/report/groupchat/%s/?v=midlet", chat.chatId), null), null, true, true, null);
							}
							clearScreenStack();
							requestRepaint(Integer.MAX_VALUE);
						} else if (option.equals(Strings.get(267))) {
							this.eventHandler.requestRoomInfo(chatStore.getChat(chatStore.current).chatId);
							clearScreenStack();
							requestRepaint(Integer.MAX_VALUE);
						} else if (option.equals(Strings.get(358))) {
							openUrl(Strings.buildUrl("/room/%s/settings", chatStore.getChat(chatStore.current).chatId), null, true, true, null);
						} else if (option.equals(Strings.get(75))) {
							MenuItem chat = chatStore.getChat(chatStore.current);
							if (chat.getChatType() == 3) {
								this.eventHandler.pendingRooms.addElement(chat.chatId);
								this.eventHandler.sendRequest((short) 704, chat.chatId);
							} else if (chat.getChatType() == 2) {
								this.eventHandler.pendingGroupChats.addElement(chat.chatId);
								this.eventHandler.leaveGroupChat(chat.chatId, mapImType((byte) chat.getImType()));
							}
							chatStore.close(chatStore.current);
							clearScreenStack();
							requestRepaint(Integer.MAX_VALUE);
						} else if (option.equals(Strings.get(9))) {
							itemStack.addElement(buildRoomMenu());
							requestRepaint(Integer.MAX_VALUE);
						} else if (option.equals(Strings.get(194))) {
							openUrl(Strings.buildUrl("/migStore/?v=midlet", null), null, true, true, null);
						} else if (option.equals(Strings.get(270))) {
							openUrl(Strings.buildUrl("/search/rooms/?v=midlet", null), null, true, true, null);
						} else if (option.equals(Strings.get(373))) {
							itemStack.addElement(buildMembersMenu());
							requestRepaint(Integer.MAX_VALUE);
						} else {
							MenuItem chat = chatStore.getChat(chatStore.current);
							if (chat.getChatType() == 3) {
								showInfoScreen(Strings.get(176));
								this.eventHandler.sendRequest((short) 707, chat.chatId);
							} else if (chat.getChatType() == 2) {
								showInfoScreen(Strings.get(264));
								this.eventHandler.requestGroupMembers(chat.chatId, mapImType((byte) chat.getImType()));
							} else if (option.equals(Strings.get(133))) {
								openUrl(Strings.buildUrl("/store/gift/%s/?v=midlet", chat.getUserName()), null, true, true, null);
							} else if (option.equals(Strings.get(329))) {
								if (chat.getUserName() != null) {
									openUrl(Strings.buildUrl("/profile/%s/?v=midlet", chat.getUserName()), null, true, true, null);
								}
							} else if (option.equals(Strings.get(157))) {
								if (chat.getUserName() != null) {
									this.activeForm = new AlertBox(Strings.get(11), 57, chat.getUserName(), contactList.getCountryList());
									screen = 57;
									clearScreenStack();
								}
							} else if (option.equals(Strings.get(45))) {
								contactAction(chat.getUserName(), chat.getNumber());
							} else if (option.equals(Strings.get(32))) {
								showAlert(Strings.format(Strings.get(34), chat.getUserName()), inputMode, Strings.get(32), screen, 3, 107);
							}
						}
						requestRepaint(Integer.MAX_VALUE);
						return;
					}
					// Examples of the appended query: a type 3 chat with id "lobby" gives
					// `roomName=lobby`, and a one-to-one chat on IM type 1 with contact 42 gives
					// `imType=1&cid=42`.
					MenuItem chat = chatStore.getChat(chatStore.current);
					String query;
					if (chat.getChatType() == 3) {
						query = "roomName=" + chat.chatId;
					} else if (chat.getChatType() == 2) {
						query = "gcid=" + chat.chatId;
					} else {
						query = "imType=" + chat.getImType() + "&cid=" + chat.getContactId();
					}
					// The URL opens without clearing the menu stack.
					openUrl(url + query, null, true, true, null);
					return;
				}
				// The action is echoed locally as a notice first. A chat with an id sends it to
				// the whole chat (member null); otherwise it goes to the participant chosen by the
				// menu's category.
				case 32 : {
					MenuItem chat = chatStore.getChat(chatStore.current);
					chatStore.addNotice(chat.chatId, 5, 3, Strings.format(Strings.get(327), menu.getLabel(menu.cursor)), 16741120);
					String member;
					if (chat.chatId != null) {
						member = null;
					} else {
						member = chat.getParticipant(menu.category);
					}
					this.eventHandler.sendAction(member, menu.getLabel(menu.cursor), chat.chatId, mapImType((byte) chat.getImType()));
					clearScreenStack();
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				// The cursor index itself is saved as setting 8.
				case 36 :
					saveSetting(8, menu.cursor);
					popMenu();
					requestRepaint(Integer.MAX_VALUE);
					return;
				case 38 :
					// The primary action label of the dialog menu re-enters this method as the OK
					// command on the canvas.
					if (label.equals(Strings.get(73)) || label.equals(Strings.get(106)) || label.equals(Strings.get(278))) {
						commandAction(okCommand, this);
						requestRepaint(Integer.MAX_VALUE);
						return;
					}
					// Label 29 opens the dialog's current link. With no link it continues to the
					// label list.
					if (menu.getLabel(menu.cursor).equals(Strings.get(29))) {
						String link = dialog.getLink();
						if (link != null) {
							openUrl(link, null, true, true, dialog);
							clearScreenStack();
							requestRepaint(Integer.MAX_VALUE);
							return;
						}
						break;
					}
					if (menu.getLabel(menu.cursor).equals(Strings.get(244))) {
						dialog.reload();
						clearScreenStack();
						requestRepaint(Integer.MAX_VALUE);
						return;
					}
					if (menu.getUrl(menu.cursor) != null) {
						handleLink(menu.getUrl(menu.cursor), dialog);
						requestRepaint(Integer.MAX_VALUE);
						return;
					}
					break;
				// Parses a picked entry. One starting with '+' or a digit is a number and is
				// stored as is (kind 0). "Ann (+6012)" ends with ')', so kind 2 keeps the name
				// "Ann" as the value, up to the character before the space. Any other text is
				// stored whole (kind 1).
				case 41 : {
					// a phone number or "name (number)" picked for the form field
					String name = null;
					int kind = 0;
					int index = this.activeForm.getSelectedIndex();
					String entry = menu.getLabel(menu.cursor);
					if (entry.charAt(0) != '+' && (entry.charAt(0) < '0' || entry.charAt(0) > '9')) {
						if (entry.endsWith(")")) {
							kind = 2;
							name = entry.substring(0, entry.indexOf("(") - 1);
						} else {
							kind = 1;
						}
					}
					AlertBox form = this.activeForm;
					// For kinds 0 and 1 the stored value is the whole entry. The displayed text is
					// always the whole entry.
					if (kind != 2) {
						name = entry;
					}
					form.setValue(index, name);
					this.activeForm.setDisplayValue(index, entry);
					// The field at index 1 feeds `primaryPhone`; every other index feeds
					// `secondaryPhone`.
					if (index != 1) {
						secondaryPhone = this.activeForm.getValue(index);
					} else {
						primaryPhone = this.activeForm.getValue(index);
					}
					clearScreenStack();
					requestRepaint(Integer.MAX_VALUE);
					break;
				}
				// The number-source menu for the selected form field. It can type a number with a
				// prefilled "+", type a name, list contacts, or list numbers used before.
				case 43 : {
					String option = menu.getLabel(menu.cursor);
					// A lone "+" still counts as empty when the form is validated. In MIDP
					// `TextField` terms, constraint 3 is PHONENUMBER.
					if (option.equals(Strings.get(118))) {
						clearScreenStack();
						String title;
						if (this.activeForm.getSelectedIndex() == 1) {
							title = Strings.get(200);
						} else {
							title = Strings.get(201);
						}
						showInput(title, "+", 320, 3, 6);
						return;
					}
					if (option.equals(Strings.get(119))) {
						clearScreenStack();
						String title;
						if (this.activeForm.getLabel(this.activeForm.getSelectedIndex()).compareTo(Strings.get(200)) != 0) {
							title = Strings.get(303);
						} else {
							title = Strings.get(101);
						}
						showInput(title, "", 320, 0, 6);
						return;
					}
					// The contact list keeps only rows of type 1 and names each by username,
					// falling back to display name.
					if (option.equals(Strings.get(279))) {
						MenuItem contactMenu = new MenuItem(41, Strings.get(279), false);
						// The vector is recreated before the loop, so the null test inside never
						// holds and each non-empty mobile is added.
						contactNumbers = null;
						contactNumbers = new Vector();
						for (int index = 0; index < contactList.size(); index++) {
							Contact3 contact = contactList.get(index);
							if (contact.type == 1) {
								String name;
								if (!Strings.isEmpty(contact.username)) {
									name = contact.username;
								} else {
									name = contact.displayName;
								}
								contactMenu.addEntry(-1, name, (byte) 1, null, -1, false, null);
								if (!Strings.isEmpty(contact.mobile)) {
									if (contactNumbers == null) {
										contactNumbers = new Vector();
									} else {
										contactNumbers.addElement(contact.mobile);
									}
								}
							}
						}
						contactMenu.layout();
						itemStack.addElement(contactMenu);
					} else {
						// Labels other than the four known ones return without a repaint.
						if (!option.equals(Strings.get(243))) {
							return;
						}
						String recordName;
						// Previously submitted numbers are read from record "27" for field 1 and
						// "28" otherwise; these are the same records the screen 17 submit writes.
						if (this.activeForm.getSelectedIndex() != 1) {
							recordName = "28";
						} else {
							recordName = "27";
						}
						Vector records = readAllRecords(recordName);
						if (records.size() > 0) {
							MenuItem recordMenu = new MenuItem(41, Strings.get(243), false);
							for (int index = 0; index < records.size(); index++) {
								recordMenu.addEntry(-1, records.elementAt(index).toString(), (byte) 1, null, -1, false, null);
							}
							recordMenu.layout();
							itemStack.addElement(recordMenu);
						} else {
							showAlert(Strings.get(351), 58, Strings.get(243), screen, 1, -1);
						}
					}
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				// The member picker. Without mention mode, the action comes from the menu below it
				// on the stack. When no menu is below, action 102, the profile page, is used.
				case 45 : {
					// a member picked from a room or group chat
					chatStore.getChat(chatStore.current);
					if (inputMode != 44) {
						String name = topMenu().getLabel(topMenu().cursor);
						int action = 102;
						if (itemStack.size() > 1) {
							MenuItem parent = (MenuItem) itemStack.elementAt(itemStack.size() - 2);
							action = parent.getId(parent.cursor);
						}
						switch (action) {
							case 100 :
								openUrl(Strings.buildUrl("/store/gift/%s/?v=midlet", name), null, true, true, null);
								break;
							case 101 :
								// Action 101 starts a chat with the member unless the entry's id
								// is 4, which asks for a name instead (mode 109).
								if (topMenu().getId(topMenu().cursor) != 4) {
									startChat(name, topMenu().category);
									break;
								}
								showInput(Strings.get(119), null, 320, 0, 109);
								break;
							case 102 :
								openUrl(Strings.buildUrl("/profile/%s/?v=midlet", name), null, true, true, null);
								break;
							case 103 :
								// Action 103 opens form 57 for category 1. Other categories open
								// form 1, which carries the category as its extra value.
								if (topMenu().category != 1) {
									this.activeForm = new AlertBox(Strings.get(372), 1, name, contactList.getCountryList());
									AlertBox form = this.activeForm;
									Strings.get(188);
									form.setExtra("" + topMenu().category);
									screen = 1;
									break;
								}
								this.activeForm = new AlertBox(Strings.get(11), 57, name, contactList.getCountryList());
								screen = 57;
								break;
							// Actions 104 and 105 send room requests about the member. An entry
							// with a tag sends 710 instead of 709.
							case 104 :
								this.eventHandler.sendRoomRequest((short) 706, name, chatStore.getChat(chatStore.current).chatId);
								break;
							case 105 :
								if (topMenu().getTag(topMenu().cursor) == null) {
									this.eventHandler.sendRoomRequest((short) 709, name, chatStore.getChat(chatStore.current).chatId);
									break;
								}
								this.eventHandler.sendRoomRequest((short) 710, name, chatStore.getChat(chatStore.current).chatId);
								break;
							case 106 :
								contactAction(name, null);
								break;
							case 107 :
								this.eventHandler.requestContact(name, true);
								break;
							default :
								break;
						}
						clearScreenStack();
						requestRepaint(Integer.MAX_VALUE);
						return;
					}
					pendingInput = messageBox.getString().trim();
					messageBox.setString(pendingInput + " " + menu.getLabel(menu.cursor));
					popMenu();
					inputMode = 7;
					display.setCurrent(messageBox);
					return;
				}
				case 47 :
					chatStore.show(menu.getId(menu.cursor));
					clearScreenStack();
					requestRepaint(Integer.MAX_VALUE);
					return;
				// The choice is confirmed through an alert in mode 67, which the accept command
				// then applies.
				case 57 :
					showAlert(Strings.format(Strings.get(350), menu.getLabel(menu.cursor)), 67, Strings.get(172), screen, 8, -1);
					requestRepaint(Integer.MAX_VALUE);
					return;
				// Other menus with a URL get the selected contact's id and presence (type 1) or
				// group id (type 2) appended. Menus without a URL continue to the label list.
				default : {
					String url = menu.getUrl(menu.cursor);
					if (url != null) {
						if (menu.type == 1) {
							activeContact = contactList.get(contactList.getSelectedIndex());
							openUrl(url + "cid=" + activeContact.id + "&pres=" + activeContact.presence, null, true, true, null);
							return;
						}
						if (menu.type == 2) {
							selectedGroup = contactList.get(contactList.getSelectedIndex());
							openUrl(url + "gid=" + selectedGroup.groupId, null, true, true, null);
							return;
						}
						openUrl(url, null, true, true, null);
						return;
					}
					break;
				}
			}

			// From here on, entries are matched by their localized label text, so a menu entry
			// only works if its caption came from the same `Strings.get` index.
			if (label.equals(Strings.get(237))) {
				// Inside the chat privacy menu (title 235) this label opens the privacy page.
				// Elsewhere it opens a chat with the selected contact, pushing an IM type menu
				// only when more than one type is offered.
				if (!menu.getTitle().equals(Strings.get(235))) {
					activeContact = contactList.get(contactList.getSelectedIndex());
					MenuItem typeMenu = buildImTypeMenu(activeContact);
					if (typeMenu.size() <= 1) {
						clearScreenStack();
						chatStore.openChat(activeContact, typeMenu.getId(0), 1);
					} else {
						itemStack.addElement(typeMenu);
					}
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				openUrl(Strings.buildUrl("/my/settings/privacy/chat/?v=midlet", null), null, true, true, null);
				return;
			}
			if (label.equals(Strings.get(140))) {
				openUrl(Strings.buildUrl("/groups/?v=midlet", null), null, true, true, null);
				return;
			}
			if (label.equals(Strings.get(368))) {
				openUrl(Strings.buildUrl("/migWorld/new/?v=midlet", null), null, true, true, null);
				return;
			}
			if (label.equals(Strings.get(369))) {
				openUrl(Strings.buildUrl("/migWall/?v=midlet", null), null, true, true, null);
				return;
			}
			if (label.equals(Strings.get(370))) {
				openUrl(Strings.buildUrl("/hotstuff/?v=midlet", null), null, true, true, null);
				return;
			}
			if (label.equals(Strings.get(190))) {
				itemStack.addElement(buildMoreMenu());
				requestRepaint(Integer.MAX_VALUE);
				return;
			}
			if (label.equals(Strings.get(128))) {
				itemStack.addElement(buildExtrasMenu());
				requestRepaint(Integer.MAX_VALUE);
				return;
			}
			if (label.equals(Strings.get(44))) {
				itemStack.addElement(buildToolsMenu());
				requestRepaint(Integer.MAX_VALUE);
				return;
			}
			if (label.equals(Strings.get(169))) {
				openChannel(roomList.getChild(roomList.getSelection()).target, false);
				return;
			}
			if (label.equals(Strings.get(358))) {
				openUrl(Strings.buildUrl("/room/%s/settings", roomList.getChild(roomList.getSelection()).target), null, true, true, null);
				return;
			}
			if (label.equals(Strings.get(9))) {
				itemStack.addElement(buildRoomMenu());
				requestRepaint(Integer.MAX_VALUE);
				return;
			}
			if (label.equals(Strings.get(256))) {
				MenuItem room = roomList.getChild(roomList.getSelection());
				this.eventHandler.removeBookmark(room.target, room.id);
				roomList.remove(room);
				clearScreenStack();
				requestRepaint(Integer.MAX_VALUE);
				return;
			}
			// Outside chat type 2 this pushes the privacy options menu; in type 2 it opens the
			// privacy update page.
			if (label.equals(Strings.get(288))) {
				if (chatStore.getType(chatStore.current) != 2) {
					itemStack.addElement(buildPrivacyOptionsMenu());
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				openUrl(Strings.buildUrl("/my/settings/privacy/update/?v=midlet", null), null, true, true, null);
				return;
			}
			if (label.equals(Strings.get(373))) {
				itemStack.addElement(buildMembersMenu());
				requestRepaint(Integer.MAX_VALUE);
				return;
			}
			// Closing a type 2 chat saves setting 17 as 0, ends the session chat, and alerts once
			// about unread items before clearing them. Closing type 8 saves setting 19 and reports
			// new rooms once. Both close the current chat.
			if (label.equals(Strings.get(76))) {
				if (chatStore.getType(chatStore.current) != 2) {
					if (chatStore.getType(chatStore.current) == 8) {
						saveSetting(19, 0);
						if (roomList.hasNew) {
							roomList.hasNew = false;
							showAlert(Strings.get(67), -1, Strings.get(152), screen, 1, -1);
						}
						roomList.checked = true;
					}
				} else {
					saveSetting(17, 0);
					this.eventHandler.endChat((byte) 0);
					if (alertManager.hasUnread) {
						alertManager.hasUnread = false;
						showAlert(Strings.get(325), -1, Strings.get(152), screen, 1, -1);
					}
					alertManager.clear();
				}
				clearScreenStack();
				chatStore.close(chatStore.current);
				requestRepaint(Integer.MAX_VALUE);
				return;
			}
			if (label.equals(Strings.get(271))) {
				activeContact = contactList.get(contactList.getSelectedIndex());
				showInput(Strings.get(343), null, 320, 0, 8);
				clearScreenStack();
				return;
			}
			if (label.equals(Strings.get(133))) {
				activeContact = contactList.get(contactList.getSelectedIndex());
				openUrl(Strings.buildUrl("/store/gift/%s/?v=midlet", activeContact.username), null, true, true, null);
				return;
			}
			if (label.equals(Strings.get(110))) {
				openUrl(infoUrl, null, true, true, null);
				return;
			}
			if (label.equals(Strings.get(323))) {
				showInfo();
				return;
			}
			if (label.equals(Strings.get(333)) || label.equals(Strings.get(330)) || label.equals(Strings.get(329))) {
				openUrl(Strings.buildUrl("/profile/%s/?v=midlet", contactList.get(contactList.getSelectedIndex()).username), null, true, true, null);
				return;
			}
			// These three labels act only on matching menus or chats. Otherwise they fall through
			// to the final return and do nothing.
			if (label.equals(Strings.get(73))) {
				if (menu.type == 46) {
					handleLink(alertManager.getLink(), dialog);
					return;
				}
			} else if (label.equals(Strings.get(132))) {
				if (menu.type == 10) {
					deleteSelected();
					clearScreenStack();
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
			} else if (label.equals(Strings.get(332))) {
				if (chatStore.getType(chatStore.current) == 1 && contactList.getType(contactList.getSelectedIndex()) == 7) {
					openUrl(contactList.get(contactList.getSelectedIndex()).link, null, true, true, null);
					return;
				}
			} else {
				// Labels from here on need no special menu type.
				if (label.equals(Strings.get(107))) {
					// edit the selected contact
					activeContact = contactList.get(contactList.getSelectedIndex());
					// Copies the contact's stored details into the text fields (type 0) whose
					// labels match, then opens the contact form on screen 9.
					this.activeForm = new AlertBox(Strings.get(87), 9, null, null);
					for (int index = 0; index < this.activeForm.size(); index++) {
						if (this.activeForm.getFieldType(index) == 0) {
							if (this.activeForm.getLabel(index).compareTo(Strings.get(104)) == 0) {
								this.activeForm.setValue(index, activeContact.displayName);
							} else if (this.activeForm.getLabel(index).compareTo(Strings.get(197)) == 0 && activeContact.username != null) {
								this.activeForm.setValue(index, activeContact.username);
							} else if (this.activeForm.getLabel(index).compareTo(Strings.get(199)) == 0) {
								this.activeForm.setValue(index, activeContact.mobile);
							} else if (this.activeForm.getLabel(index).compareTo(Strings.get(208)) == 0) {
								this.activeForm.setValue(index, activeContact.homePhone);
							} else if (this.activeForm.getLabel(index).compareTo(Strings.get(346)) == 0) {
								this.activeForm.setValue(index, activeContact.officePhone);
							} else if (this.activeForm.getLabel(index).compareTo(Strings.get(20)) == 0) {
								this.activeForm.setValue(index, activeContact.email);
							} else if (this.activeForm.getLabel(index).compareTo(Strings.get(143)) == 0) {
								this.activeForm.setValue(index, activeContact.address);
							} else if (this.activeForm.getLabel(index).compareTo(Strings.get(366)) == 0) {
								this.activeForm.setValue(index, activeContact.notes);
							}
						}
					}
					screen = 9;
					clearScreenStack();
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(296))) {
					this.eventHandler.sendImCommand((short) 206, menu.getId(menu.cursor), 1, false);
					clearScreenStack();
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(297))) {
					this.eventHandler.sendImCommand((short) 302, menu.getId(menu.cursor), -1, false);
					clearScreenStack();
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(324))) {
					showTerms();
					return;
				}
				if (label.equals(Strings.get(108))) {
					if (selectedImType == 85) {
						openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "2"), null), null, true, true, null);
					} else if (selectedImType == 86) {
						openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "4"), null), null, true, true, null);
					} else if (selectedImType == 87) {
						openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "6"), null), null, true, true, null);
					} else if (selectedImType == 88) {
						openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "3"), null), null, true, true, null);
					} else if (selectedImType == 89) {
						openUrl(Strings.buildUrl(Strings.format("/im/setup/%s/?v=midlet", "7"), null), null, true, true, null);
					}
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(225))) {
					openUrl(infoUrl, null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(79))) {
					openUrl(Strings.buildUrl("/mail/compose/?v=midlet", null), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(123))) {
					if (chatStore.getType(chatStore.current) != 8) {
						if (chatStore.getType(chatStore.current) == 1) {
							contactList.setFavorite(false, contactList.getSelectedIndex());
						}
					} else {
						deleteSelected();
					}
					clearScreenStack();
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(77))) {
					if (chatStore.getType(chatStore.current) != 8) {
						if (chatStore.getType(chatStore.current) == 1) {
							contactList.setFavorite(true, contactList.getSelectedIndex());
						}
					} else {
						roomList.setFavorite(true, roomList.getChild(roomList.getSelection()));
						saveFavorites();
					}
					clearScreenStack();
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				// Deleting a contact goes through a yes/no alert in mode 21. The confirming OK
				// closes the contact's chat and sends request 406.
				if (label.equals(Strings.get(96))) {
					inputMode = 21;
					activeContact = contactList.get(contactList.getSelectedIndex());
					StringBuffer buffer = new StringBuffer().append(Strings.format(Strings.get(97), activeContact.displayName));
					String extra;
					if (activeContact.hasExtraInfo()) {
						extra = Strings.get(311);
					} else {
						extra = "";
					}
					showAlert(buffer.append(extra).toString(), inputMode, Strings.get(96), screen, 3, -1);
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				// Only an empty group can be deleted, through mode 22. A group with members gets
				// an explanatory alert and keeps the current mode.
				if (label.equals(Strings.get(136))) {
					selectedGroup = contactList.get(contactList.getSelectedIndex());
					if (selectedGroup.memberCount == 0) {
						inputMode = 22;
						showAlert(Strings.format(Strings.get(99), selectedGroup.name), inputMode, Strings.get(98), screen, 3, -1);
					} else {
						showAlert(Strings.get(137), inputMode, Strings.get(337), screen, 2, -1);
					}
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				// Logging out sends command 300 in mode 68 while a progress screen shows. A user
				// who is not logged in just quits.
				if (label.equals(Strings.get(121))) {
					if (!ChatSession.loggedIn) {
						midlet.quit();
						return;
					}
					inputMode = 68;
					showInfoScreen(Strings.get(182));
					this.eventHandler.sendCommand((short) 300);
					return;
				}
				if (label.equals(Strings.get(145))) {
					openUrl(Strings.buildUrl("/help/home/?v=midlet", null), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(367))) {
					openUrl(Strings.buildUrl("/games/home/?v=midlet", null), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(371))) {
					openUrl(Strings.buildUrl("/my/profile/edit/?v=midlet", null), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(188))) {
					itemStack.addElement(buildNumbersMenu());
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(242))) {
					if (!this.eventHandler.syncing) {
						this.eventHandler.startSync();
					}
					clearScreenStack();
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(48))) {
					itemStack.addElement(buildAccountMenu());
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(41))) {
					showContactDetails(contactList.get(contactList.getSelectedIndex()));
					return;
				}
				if (label.equals(Strings.get(15))) {
					openInvite();
					return;
				}
				if (label.equals(Strings.get(39))) {
					openInbox();
					return;
				}
				if (label.equals(Strings.get(40))) {
					startCompose(null);
					return;
				}
				if (label.equals(Strings.get(372))) {
					openNumberForm();
					return;
				}
				// Both labels open a single-line input. Label 13 uses mode 0 (add contact); label
				// 139 uses mode 10 (rename) and remembers the selected group.
				if (label.equals(Strings.get(13)) || label.equals(Strings.get(139))) {
					if (label.equals(Strings.get(13))) {
						inputMode = 0;
					} else if (label.equals(Strings.get(139))) {
						inputMode = 10;
						selectedGroup = contactList.get(contactList.getSelectedIndex());
					}
					String title;
					if (label.equals(Strings.get(13))) {
						title = Strings.get(138);
					} else {
						title = Strings.get(213);
					}
					showInput(title, "", 320, 0, inputMode);
					clearScreenStack();
					return;
				}
				if (label.equals(Strings.get(284)) || label.equals(Strings.get(299))) {
					openSearch("");
					return;
				}
				if (label.equals(Strings.get(205))) {
					inputMode = 33;
					itemStack.addElement(buildListMenu(Strings.get(205), false));
					activeContact = contactList.get(contactList.getSelectedIndex());
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(287))) {
					itemStack.addElement(buildAlertsMenu());
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(14))) {
					itemStack.addElement(buildSettingsMenu(false, Strings.get(14)));
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				// Toggles user setting 8 between 1 and 0. Turning it off also blanks setting 2,
				// for example 1 gives 0 plus key 2 "". The change is saved before the confirmation
				// is shown.
				if (label.equals(Strings.get(252))) {
					SettingsStore settings = userSettings;
					int state;
					if (userSettings.getInt((short) 8).intValue() == 1) {
						state = 0;
					} else {
						state = 1;
					}
					settings.put(new MenuItem((short) 8, state));
					if (userSettings.getInt((short) 8).intValue() == 0) {
						userSettings.put(new MenuItem((short) 2, ""));
					}
					saveSettings();
					String title = Strings.get(252);
					String status;
					if (userSettings.getInt((short) 8).intValue() == 1) {
						status = Strings.get(223);
					} else {
						status = Strings.get(221);
					}
					showSettingChange(title, status);
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				// In a type 24 menu, the menu title selects which stored setting flips between 0
				// and 1, and an unknown title changes nothing. Elsewhere user setting 5 is
				// toggled.
				if (label.equals(Strings.get(27))) {
					if (menu.type == 24) {
						int key = -1;
						if (menu.getTitle().equals(Strings.get(206))) {
							key = 4;
						} else if (menu.getTitle().equals(Strings.get(344))) {
							key = 5;
						} else if (menu.getTitle().equals(Strings.get(141))) {
							key = 3;
						} else if (menu.getTitle().equals(Strings.get(18))) {
							key = 7;
						} else if (menu.getTitle().equals(Strings.get(363))) {
							key = 21;
						}
						if (key != -1) {
							saveSetting(key, readSetting(key) != 1 ? 1 : 0);
							showSettingChange(Strings.get(27), readSetting(key) != 1 ? Strings.get(221) : Strings.get(223));
						}
					} else {
						SettingsStore settings = userSettings;
						int state;
						if (userSettings.getInt((short) 5).intValue() != 1) {
							state = 1;
						} else {
							state = 0;
						}
						settings.put(new MenuItem((short) 5, state));
						saveSettings();
						String title = Strings.get(27);
						String status;
						if (userSettings.getInt((short) 5).intValue() != 1) {
							status = Strings.get(221);
						} else {
							status = Strings.get(223);
						}
						showSettingChange(title, status);
					}
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				// Toggles user setting 7; here the confirmation is shown before the save.
				if (label.equals(Strings.get(184))) {
					SettingsStore settings = userSettings;
					int state;
					if (userSettings.getInt((short) 7).intValue() != 1) {
						state = 1;
					} else {
						state = 0;
					}
					settings.put(new MenuItem((short) 7, state));
					String title = Strings.get(184);
					String status;
					if (userSettings.getInt((short) 7).intValue() == 1) {
						status = Strings.get(223);
					} else {
						status = Strings.get(221);
					}
					showSettingChange(title, status);
					saveSettings();
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(54))) {
					openUrl(Strings.buildUrl("/theme/?v=midlet", null), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(374))) {
					openUrl(Strings.buildUrl("/my/groups/?v=midlet", null), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(302))) {
					int state;
					if (readSetting(2) == 1) {
						state = 0;
					} else {
						state = 1;
					}
					saveSetting(2, state);
					String title = Strings.get(302);
					String status;
					if (readSetting(2) != 1) {
						status = Strings.get(221);
					} else {
						status = Strings.get(223);
					}
					showSettingChange(title, status);
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(90))) {
					showInput(Strings.get(138), "", 320, 0, 0);
					clearScreenStack();
					return;
				}
				if (label.equals(Strings.get(359))) {
					contactList.setShowOffline(false);
					clearScreenStack();
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(360))) {
					contactList.setShowOffline(true);
					clearScreenStack();
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				// Status text 293 means on and 147 means off for both alert toggles.
				if (label.equals(Strings.get(112))) {
					if (alertMode == 1) {
						alertMode = 0;
					} else {
						alertMode = 1;
					}
					saveSetting(11, alertMode);
					String title = Strings.get(112);
					String status;
					if (alertMode == 1) {
						status = Strings.get(293);
					} else {
						status = Strings.get(147);
					}
					showSettingChange(title, status);
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				// The new silent state is saved as setting 18 (1 or 0) and applied to the alert
				// manager at once.
				if (label.equals(Strings.get(240))) {
					silentMode = !silentMode;
					saveSetting(18, silentMode ? 1 : 0);
					String title = Strings.get(240);
					String status;
					if (silentMode) {
						status = Strings.get(147);
					} else {
						status = Strings.get(293);
					}
					showSettingChange(title, status);
					alertManager.setMuted(silentMode);
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				// The alert opens in mode 61. Confirming it sets `waitConfirmed` and wakes the
				// waiting thread.
				if (label.equals(Strings.get(71))) {
					showAlert(Strings.get(245), 61, Strings.get(152), screen, 6, -1);
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(255))) {
					showAlert(Strings.format(Strings.get(100), getVersionInfo()), 30, Strings.get(255), screen, 3, -1);
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				// Label 51 first resets setting 9 to 0 so the update starts directly. With setting
				// 9 at 0, progress starts at step 1, shown as 1 × 10 + "%" = "10%". Otherwise the
				// update menu is offered.
				if (label.equals(Strings.get(50)) || label.equals(Strings.get(51))) {
					if (label.equals(Strings.get(51))) {
						saveSetting(9, 0);
					}
					progressStep = 1;
					if (readSetting(9) == 0) {
						progressActive = true;
						showInfoScreen(Strings.format(Strings.get(80), progressStep * 10 + "%"));
						// wake the waiting worker
						synchronized (this) {
							// Wakes one thread waiting on this canvas, if any. `notify` needs the
							// monitor held, hence the synchronized block, and any exception is
							// ignored.
							try {
								notify();
							} catch (Exception e) {
							}
						}
						return;
					}
					itemStack.addElement(buildUpdateMenu());
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(12))) {
					itemStack.addElement(buildHelpMenu());
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(158))) {
					openInbox();
					return;
				}
				if (label.equals(Strings.get(204))) {
					itemStack.addElement(buildItemMenu(contactList.get(contactList.getSelectedIndex()), false, true));
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				// The language list is fetched from a fixed address. Picking from it leads to menu
				// type 57 and then the accept command.
				if (label.equals(Strings.get(172))) {
					showInfoScreen(Strings.get(264));
					this.eventHandler.fetchLanguageList("http://www.messenger.example/sites/resources/language/l");
					return;
				}
				if (label.equals(Strings.get(151))) {
					itemStack.addElement(buildDisplayMenu());
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(183))) {
					itemStack.addElement(buildConnectionMenu());
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(92))) {
					itemStack.addElement(buildNetworkMenu());
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(55))) {
					itemStack.addElement(buildOptionsMenu(55));
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(210))) {
					openUrl(Strings.buildUrl("/my/profile/?v=midlet", null), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(209))) {
					openUrl(Strings.buildUrl("/photos/%s/?v=midlet", userSettings.getString((short) 1)), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(195))) {
					itemStack.addElement(buildStoreMenu());
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(194))) {
					openUrl(Strings.buildUrl("/migStore/?v=midlet", null), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(146))) {
					openUrl(Strings.buildUrl("/contact/?v=midlet%s", "&to=" + userSettings.getString((short) 1)), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(192))) {
					openUrl(Strings.buildUrl("/my/account/merchantcenter/?v=midlet", null), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(239))) {
					openUrl(Strings.buildUrl("/my/settings/privacy/profile/?v=midlet", null), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(211))) {
					openUrl(Strings.buildUrl("/my/settings/privacy/update/?v=midlet", null), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(43))) {
					openUrl(Strings.buildUrl("/my/settings/privacy/callbyname/?v=midlet", null), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(187))) {
					openUrl(Strings.buildUrl("/my/blocklist/?v=midlet", null), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(270))) {
					openUrl(Strings.buildUrl("/search/rooms/?v=midlet", null), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(91))) {
					openUrl(Strings.buildUrl("/rooms/create/?v=midlet", null), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(235))) {
					itemStack.addElement(buildChatPrivacyMenu());
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				if (label.equals(Strings.get(334))) {
					activeContact = contactList.get(contactList.getSelectedIndex());
					if (activeContact.username != null) {
						openUrl(Strings.buildUrl("/photos/%s/?v=midlet", activeContact.username), null, true, true, null);
						return;
					}
					openUrl(Strings.buildUrl("/photos/%s/?v=midlet", userSettings.getString((short) 1)), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(38))) {
					activeContact = contactList.get(contactList.getSelectedIndex());
					openUrl(Strings.buildUrl("/buzz/%s", "?cid=" + activeContact.id + "&pres=" + activeContact.presence + "&v=midlet"), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(185))) {
					activeContact = contactList.get(contactList.getSelectedIndex());
					openUrl(Strings.buildUrl("/lookout/%s", "?cid=" + activeContact.id + "&pres=" + activeContact.presence + "&v=midlet"), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(36))) {
					openUrl(Strings.buildUrl("/my/account/buycredit/?v=midlet", null), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(5))) {
					openUrl(Strings.buildUrl("/my/history/?v=midlet", null), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(69))) {
					openUrl(Strings.buildUrl("/my/account/?v=midlet", null), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(313))) {
					openUrl(Strings.buildUrl("/my/account/transfercredit/?v=midlet", null), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(59))) {
					openUrl(Strings.buildUrl("/my/settings/changepassword/?v=midlet", null), null, true, true, null);
					return;
				}
				if (label.equals(Strings.get(57))) {
					openUrl(Strings.buildUrl("/my/settings/changemobile/?v=midlet", null), null, true, true, null);
					return;
				}
			}
			return;
		}

		// While the dialog is selecting, the link command only ends the selection. Otherwise it
		// opens the dialog's current link with the fourth flag false, unlike the menu paths, which
		// pass true.
		if (command == linkCommand) {
			ChatDialog dialog = chatStore.getDialog(chatStore.current);
			if (dialog.selecting) {
				dialog.selecting = false;
				requestRepaint(Integer.MAX_VALUE);
				return;
			}
			String link = dialog.getLink();
			if (link != null) {
				openUrl(link, null, true, false, dialog);
				return;
			}
			return;
		}

		// OK and confirm share one handler. Text boxes come first, then screens with no popup,
		// then popups.
		if (command == okCommand || command == confirmCommand) {
			MenuItem popup = currentPopup();
			// The input mode tells which question the showing text box answers. Cases that
			// `return` leave the box on screen.
			if (display.getCurrent() == inputBox || display.getCurrent() == messageBox) {
				switch (inputMode) {
					// Empty input leaves the box open. Otherwise mode 0 adds a contact by name, 10
					// renames `selectedGroup`, and 8 sends the text as a type 9 message to
					// `activeContact`.
					case 0 :
					case 8 :
					case 10 :
						if (hasText(inputBox)) {
							if (inputMode == 0) {
								showInfoScreen(Strings.get(238));
								this.eventHandler.addContactByName(inputBox.getString());
								return;
							}
							if (inputMode == 10) {
								showInfoScreen(Strings.get(238));
								this.eventHandler.renameGroup(inputBox.getString(), selectedGroup.groupId);
								return;
							}
							if (inputMode == 8) {
								showInfoScreen(Strings.get(238));
								this.eventHandler.sendMessage((short) 9, activeContact.username, activeContact.id,
										inputBox.getString(), null, (short) 1, -1);
								return;
							}
							return;
						}
						return;
					// Step one of a two-step message: the text is kept in `pendingInput` and a
					// number box opens in mode 2, prefilled with the contact's mobile when known.
					// Mode 2 then sends `pendingInput` to that number.
					case 1 :
						if (hasText(inputBox)) {
							pendingInput = inputBox.getString();
							String title = Strings.get(199);
							String value;
							if (activeContact != null && activeContact.mobile != null) {
								value = activeContact.mobile;
							} else {
								value = "";
							}
							showInput(title, value, 320, 3, 2);
							return;
						}
						return;
					case 2 :
						if (hasText(inputBox)) {
							closeConnectDialog();
							showInfoScreen(Strings.get(283));
							this.eventHandler.sendMessage((short) 2, inputBox.getString(), -1, pendingInput, null, (short) 1, -1);
							return;
						}
						return;
					// Step one of adding by number: the number is kept and a name box opens in
					// mode 5.
					case 4 :
						if (hasText(inputBox)) {
							closeConnectDialog();
							pendingInput = inputBox.getString();
							showInput(Strings.get(104), "", 320, 0, 5);
							return;
						}
						return;
					case 5 :
						if (inputBox.getString() != null && !inputBox.getString().trim().equals("")) {
							MenuItem listMenu = buildListMenu(Strings.get(17), false);
							// The list menu is shown only when it has more than one entry;
							// otherwise, or with a blank name, the box stays open.
							if (listMenu.size() > 1) {
								itemStack.addElement(listMenu);
								requestRepaint(Integer.MAX_VALUE);
								break;
							}
						}
						return;
					// Form edits write the text back into the selected field. An input titled with
					// label 328 is stored lowercased instead.
					case 6 :
					case 9 :
					case 11 :
					case 15 :
					case 24 :
					case 25 :
					case 27 :
					case 50 : {
						String value = inputBox.getString();
						if (!inputBox.getTitle().equals(Strings.get(328))) {
							closeConnectDialog();
							this.activeForm.setValue(this.activeForm.getSelectedIndex(), value);
							// Mode 6 also updates the displayed text and records the number in the
							// phone slot named by the box title.
							if (inputMode == 6) {
								this.activeForm.setDisplayValue(this.activeForm.getSelectedIndex(), value);
								if (inputBox.getTitle().equals(Strings.get(101))) {
									primaryPhone = value;
								} else if (inputBox.getTitle().equals(Strings.get(303))) {
									secondaryPhone = value;
								}
							}
							break;
						}
						this.activeForm.setValue(this.activeForm.getSelectedIndex(), inputBox.getString().toLowerCase());
						break;
					}
					case 7 : {
						// send the typed chat message
						String text = messageBox.getString().trim();
						// Blank text keeps the message box open.
						if (text.length() > 0) {
							// The chat is read and updated while `chatStore` is locked, the same
							// lock used when photos are sent.
							synchronized (chatStore) {
								MenuItem chat = chatStore.getChat(chatStore.current);
								// Text starting with "/" is sent but not added to the local
								// history.
								if (!text.startsWith("/")) {
									chat.markRead();
									chat.addMessage(0, userSettings.getString((short) 1), text, formatMessage(text, messageStyle),
											(short) 1, -1, chat.style, messageStyle);
								}
								// A chat with no id and no contact id is addressed by the first
								// known identity, in this order: user name, email, mobile, screen
								// name, display id. If none is known nothing is sent, but the
								// message stays in the history.
								if (chat.chatId == null) {
									if (chat.getContactId() == -1) {
										if (chat.getUserName() != null) {
											this.eventHandler.sendMessage((short) chat.getImType(), chat.getUserName(), -1, text,
													null, (short) 1, chat.style);
										} else if (chat.getEmailAddress() != null) {
											this.eventHandler.sendMessage((short) chat.getImType(), chat.getEmailAddress(), -1, text,
													null, (short) 1, chat.style);
										} else if (chat.getMobileNumber() != null) {
											this.eventHandler.sendMessage((short) chat.getImType(), chat.getMobileNumber(), -1, text,
													null, (short) 1, chat.style);
										} else if (chat.getScreenName() != null) {
											this.eventHandler.sendMessage((short) chat.getImType(), chat.getScreenName(), -1, text,
													null, (short) 1, chat.style);
										} else if (chat.getDisplayId() != null) {
											this.eventHandler.sendMessage((short) chat.getImType(), chat.getDisplayId(), -1, text,
													null, (short) 1, chat.style);
										}
									} else {
										this.eventHandler.sendMessage((short) chat.getImType(), chat.getContactName(), chat.getContactId(),
												text, null, (short) 1, chat.style);
									}
								} else {
									// Chats with an id send to the chat itself, with its chat type
									// and style.
									this.eventHandler.sendChatMessage((short) chat.getImType(), chat.chatId, text,
											chat.getChatType(), null, (short) 1, chat.style);
								}
							}
							// After a send the canvas returns to the chat screen.
							screen = 6;
							break;
						}
						return;
					}
					// Blank input sends nothing, but the box is still closed below.
					case 13 :
						if (hasText(inputBox)) {
							showInfoScreen(Strings.get(238));
							this.eventHandler.sendRequest((short) 204, inputBox.getString());
						}
						break;
					// Opens a one-to-one chat with a new contact built from the lowercased name.
					case 38 :
						if (hasText(inputBox)) {
							clearScreenStack();
							Contact3 contact = new Contact3(inputBox.getString().toLowerCase(), 1, 1, 0);
							contact.setAttribute(57, inputBox.getString().toLowerCase());
							chatStore.openChat(contact, 1, 1);
							break;
						}
						return;
					// Mode 47 passes the text, even when empty, to the current chat dialog.
					case 47 :
						chatStore.getDialog(chatStore.current).submitInput(inputBox.getString());
						break;
					// The old status from user key 4 is passed with the new one before the key is
					// overwritten and saved.
					case 54 :
						this.eventHandler.changeStatusMessage(inputBox.getString(), userSettings.getString((short) 4));
						clearScreenStack();
						userSettings.put(new MenuItem((short) 4, inputBox.getString()));
						saveSettings();
						requestRepaint(Integer.MAX_VALUE);
						break;
					// A blank name is ignored, and only the box closes.
					case 109 :
						if (inputBox.getString() != null && inputBox.getString().trim().length() > 0) {
							startChat(inputBox.getString(), (byte) 1);
						}
						break;
					default :
						break;
				}
				// Modes that reach here close the text box and return to the canvas.
				display.setCurrent(this);
				requestRepaint(Integer.MAX_VALUE);
				return;
			}

			// With no popup, OK acts on the current screen. Most form screens either act on the
			// selected field or validate all fields and submit.
			if (popup == null) {
				ChatDialog dialog = chatStore.getDialog(chatStore.current);
				// Successful submits `break formAction`, which skips the error queue and lands on
				// the final repaint.
				formAction: switch (screen) {
					case 1 :
					case 9 :
					case 13 :
					case 14 :
					case 15 :
					case 17 :
					case 23 :
					case 30 :
					case 40 :
					case 41 :
					case 52 :
					case 53 :
					case 54 :
					case 57 : {
						// Holds the single error line found by validation, if any.
						MenuItem errors = new MenuItem(2, Strings.get(120), false, false);
						String selectedLabel = this.activeForm.getLabel(this.activeForm.getSelectedIndex());
						// Label 145 skips all field handling. On screens 17 and 30 it requests
						// information instead, kinds 4 and 5.
						if (selectedLabel.compareTo(Strings.get(145)) != 0) {
							if (this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(86))) {
								screen = 54;
								requestRepaint(Integer.MAX_VALUE);
								return;
							}
							// Label 189 presets port "25" and opens connection screen 13.
							if (this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(189))) {
								ChatSession.proxyPort = "25";
								screen = 13;
								requestRepaint(Integer.MAX_VALUE);
								return;
							}
							// The two connection presets clear the session id and reconnect with
							// command 2. Label 306 selects mode 2, and label 148 selects mode 1
							// with the fixed gateway address.
							if (this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(306))) {
								if (!settingsLoaded) {
									settingsChanged = true;
								}
								connectionMode = 2;
								this.eventHandler.sessionId = null;
								showScreen(1, Strings.get(308) + Strings.get(306));
								this.eventHandler.sendCommand((short) 2);
								requestRepaint(Integer.MAX_VALUE);
								return;
							}
							if (this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(148))) {
								if (!settingsLoaded) {
									settingsChanged = true;
								}
								connectionMode = 1;
								ChatSession.gatewayUrl = "http://gateway.messenger.example/";
								this.eventHandler.sessionId = null;
								showScreen(1, Strings.get(308) + Strings.get(148));
								this.eventHandler.sendCommand((short) 2);
								requestRepaint(Integer.MAX_VALUE);
								return;
							}
							// This label asks for numeric input (MIDP constraint 2) in mode 13,
							// which sends request 204.
							if (this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(117))) {
								showInput(Strings.get(117), "", 320, 2, 13);
								return;
							}
							if (this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(262))) {
								screen = 40;
								break;
							}
							// Label 298 leaves the form for the current chat, skipping the back
							// handling once if `skipBack` is set.
							if (this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(298))) {
								if (skipBack) {
									skipBack = false;
								} else {
									handleBackPress(2);
								}
								chatStore.show(chatStore.current);
								break;
							}
							if (this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(127))) {
								screen = 14;
								break;
							}
							if (this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(247))) {
								showScreen(1, Strings.get(264));
								this.eventHandler.checkForUpdate();
								requestRepaint(Integer.MAX_VALUE);
								break;
							}
							if (this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(307))) {
								openExternalUrl("http://www.messenger.example/sites/index.php?c=help&v=wap&a=tc");
								break;
							}

							// collect and check the form fields
							boolean publicProfile = false;
							// Validation walks fields in order and stops at the first required
							// field that is missing. For example, with the name (104) and mobile
							// (199) both empty, only the name error is recorded.
							String notes = null;
							String referrer = null;
							String mobile = null;
							String address = null;
							int valid = 1;
							boolean showStatus = false;
							String countryChoice = null;
							String port = null;
							int index = 0;
							String username = null;
							String email = null;
							String name = null;
							String loginName = null;
							boolean showPhotos = false;
							String serverAddress = null;
							String password = null;
							int useProxy = 0;
							String officePhone = null;
							int numberKind = -1;
							int useGateway = 0;
							primaryPhone = null;
							secondaryPhone = null;
							String homePhone = null;
							// Choice fields and checkboxes that save settings take effect as they
							// are met. Fields before a failing one may already be saved when the
							// submit is rejected.
							while (index < this.activeForm.size()) {
								String fieldLabel = this.activeForm.getLabel(index);
								String fieldValue = this.activeForm.getValue(index);
								int hasValue;
								// A field holding only "+", the prefilled number prefix, counts as
								// empty.
								if (fieldValue != null && fieldValue.length() > 0 && fieldValue.compareTo("+") != 0) {
									hasValue = 1;
								} else {
									hasValue = 0;
								}
								// Types 0, 16 and 3 are matched by label in the final chain. Type
								// 9 is read only as the mobile (199), type 1 only as the password
								// (227), type 6 by its value text, and type 12 as a choice list.
								if (this.activeForm.getFieldType(index) != 0 && this.activeForm.getFieldType(index) != 16
										&& this.activeForm.getFieldType(index) != 3) {
									if (this.activeForm.getFieldType(index) != 9) {
										if (this.activeForm.getFieldType(index) == 1) {
											if (fieldLabel.equals(Strings.get(227))) {
												if (hasValue == 0) {
													valid = 0;
													errors.addLine(Strings.format(Strings.get(167), fieldLabel));
													break;
												}
												password = fieldValue;
											}
										} else if (this.activeForm.getFieldType(index) != 12) {
											if (this.activeForm.getFieldType(index) == 6) {
												if (this.activeForm.getValue(index).equals("TC")) {
													if (!this.activeForm.isChecked(index)) {
														valid = 0;
														errors.addLine(Strings.get(352));
														break;
													}
												} else if (this.activeForm.getValue(index).equals(Strings.get(306))) {
													if (this.activeForm.isChecked(index)) {
														useGateway = 0;
														useProxy = 1;
													}
												} else if (this.activeForm.getValue(index).equals(Strings.get(148))) {
													if (this.activeForm.isChecked(index)) {
														useProxy = 0;
														useGateway = 1;
													}
												} else if (this.activeForm.getValue(index).equals(Strings.get(289))) {
													publicProfile = this.activeForm.isChecked(index);
												} else if (this.activeForm.getValue(index).equals(Strings.get(23))) {
													showPhotos = this.activeForm.isChecked(index);
												} else if (this.activeForm.getValue(index).equals(Strings.get(33))) {
													showStatus = this.activeForm.isChecked(index);
												} else if (this.activeForm.getValue(index).equals(Strings.get(252))) {
													// These settings are saved the moment their box is
													// met, with 1 for ticked and 0 for clear.
													userSettings.put(new MenuItem((short) 8, this.activeForm.isChecked(index) ? 1 : 0));
													saveSettings();
												} else if (this.activeForm.getValue(index).equals(Strings.get(27))) {
													userSettings.put(new MenuItem((short) 5, this.activeForm.isChecked(index) ? 1 : 0));
													saveSettings();
												} else if (this.activeForm.getValue(index).equals(Strings.get(184))) {
													userSettings.put(new MenuItem((short) 7, this.activeForm.isChecked(index) ? 1 : 0));
													saveSettings();
													if (!this.activeForm.isChecked(index)) {
														messageLimit = 1;
													} else {
														messageLimit = 99;
													}
												} else if (this.activeForm.getValue(index).equals(Strings.get(46))) {
													saveSetting(15, !this.activeForm.isChecked(index) ? 1 : 2);
												} else {
													// The field label picks the setting key.
													// Unrecognised labels fall back to key 6.
													int key;
													if (this.activeForm.getLabel(index).equals(Strings.get(206))) {
														key = 4;
													} else if (this.activeForm.getLabel(index).equals(Strings.get(344))) {
														key = 5;
													} else if (this.activeForm.getLabel(index).equals(Strings.get(18))) {
														key = 7;
													} else if (this.activeForm.getLabel(index).equals(Strings.get(141))) {
														key = 3;
													} else if (this.activeForm.getLabel(index).equals(Strings.get(363))) {
														key = 21;
													} else {
														key = 6;
													}
													saveSetting(key, this.activeForm.isChecked(index) ? 1 : 0);
												}
											}
										} else if (screen == 57 || screen == 52 || screen == 1) {
											MenuItem choiceField = (MenuItem) this.activeForm.fields.elementAt(index);
											if (choiceField.selection != 1) {
												if (choiceField.selection != -1) {
													if (choiceField.caption.equals(Strings.get(188))) {
														numberKind = Integer.parseInt(((MenuItem) choiceField.items.elementAt(choiceField.selection)).value);
													} else if (choiceField.caption.equals(Strings.get(134))) {
														countryChoice = ((MenuItem) choiceField.items.elementAt(choiceField.selection)).value;
													}
												}
											} else {
												valid = 0;
												errors.addLine(Strings.format(Strings.get(167), choiceField.caption));
											}
										}
									} else if (fieldLabel.equals(Strings.get(199))) {
										if (hasValue == 0) {
											if (screen != 9) {
												valid = 0;
												errors.addLine(Strings.format(Strings.get(167), fieldLabel));
												break;
											}
										} else {
											mobile = fieldValue;
										}
									}
								} else if (fieldLabel.equals(Strings.get(328))) {
									// The login name (328) is required. On screen 15 it also
									// becomes the username used to log in.
									if (hasValue == 0) {
										valid = 0;
										errors.addLine(Strings.format(Strings.get(167), fieldLabel));
										break;
									}
									loginName = this.activeForm.getValue(index);
									if (screen == 15) {
										username = fieldValue;
									}
								} else if (fieldLabel.equals(Strings.get(104)) || fieldLabel.equals(Strings.get(357))
										|| fieldLabel.equals(Strings.get(212))) {
									// Name fields must contain more than spaces; " " is rejected.
									if (hasValue == 0 || fieldValue.trim().equals("")) {
										valid = 0;
										errors.addLine(Strings.format(Strings.get(167), fieldLabel));
										break;
									}
									name = fieldValue;
								} else if (fieldLabel.equals(Strings.get(197))) {
									if (hasValue == 0) {
										if (screen != 9) {
											valid = 0;
											errors.addLine(Strings.format(Strings.get(167), fieldLabel));
											break;
										}
									} else {
										username = fieldValue;
									}
								} else if (fieldLabel.equals(Strings.get(208))) {
									if (hasValue != 0) {
										homePhone = fieldValue;
									}
								} else if (fieldLabel.equals(Strings.get(20))) {
									if (hasValue != 0) {
										email = fieldValue;
									}
								} else if (fieldLabel.equals(Strings.get(143))) {
									if (hasValue != 0) {
										address = fieldValue;
									}
								} else if (fieldLabel.equals(Strings.get(366))) {
									if (hasValue != 0) {
										notes = fieldValue;
									}
								} else if (fieldLabel.equals(Strings.get(346))) {
									if (hasValue != 0) {
										officePhone = fieldValue;
									}
								} else if (fieldLabel.equals(Strings.get(227))) {
									if (hasValue == 0) {
										valid = 0;
										errors.addLine(Strings.format(Strings.get(167), fieldLabel));
										break;
									}
									password = fieldValue;
								} else if (fieldLabel.equals(Strings.get(268))) {
									if (hasValue == 0) {
										valid = 0;
										errors.addLine(Strings.format(Strings.get(167), fieldLabel));
										break;
									}
									referrer = fieldValue;
								} else if (fieldLabel.equals(Strings.get(199))) {
									if (hasValue == 0) {
										if (screen != 9) {
											valid = 0;
											errors.addLine(Strings.format(Strings.get(167), fieldLabel));
											break;
										}
									} else {
										mobile = fieldValue;
									}
								} else if (fieldLabel.equals(Strings.get(200))) {
									if (hasValue == 0) {
										valid = 0;
										errors.addLine(Strings.format(Strings.get(167), fieldLabel));
										break;
									}
									primaryPhone = fieldValue;
								} else if (fieldLabel.equals(Strings.get(201))) {
									if (hasValue == 0) {
										valid = 0;
										errors.addLine(Strings.format(Strings.get(167), fieldLabel));
										break;
									}
									secondaryPhone = fieldValue;
								} else if (fieldLabel.equals(Strings.get(285))) {
									if (hasValue == 0) {
										valid = 0;
										errors.addLine(Strings.format(Strings.get(167), fieldLabel));
										break;
									}
									serverAddress = fieldValue;
								} else if (fieldLabel.equals(Strings.get(233))) {
									if (hasValue == 0) {
										valid = 0;
										errors.addLine(Strings.format(Strings.get(167), fieldLabel));
										break;
									}
									port = fieldValue;
								}
								// The index advances only when no error broke out of the loop.
								index++;
							}
							// A failed check falls past this switch to the error queue.
							if (valid != 0) {
								switch (screen) {
									// The number kind chooses which one of the profile slots
									// receives the login name. With kind 4 only the third IM slot
									// gets it and the rest are null. The login name's own slot
									// keeps it only for kind 7.
									case 1 : {
										showInfoScreen(Strings.get(238));
										String typeThreeValue;
										if (numberKind == 3) {
											typeThreeValue = loginName;
										} else {
											typeThreeValue = null;
										}
										String typeTwoValue;
										if (numberKind == 2) {
											typeTwoValue = loginName;
										} else {
											typeTwoValue = null;
										}
										String typeFourValue;
										if (numberKind == 4) {
											typeFourValue = loginName;
										} else {
											typeFourValue = null;
										}
										String typeSixValue;
										if (numberKind == 6) {
											typeSixValue = loginName;
										} else {
											typeSixValue = null;
										}
										if (numberKind != 7) {
											loginName = null;
										}
										int country;
										// The country entry with label 218 means no country and
										// maps to -1; any other entry's value is parsed as an
										// integer code.
										if (countryChoice != null && !countryChoice.equals(Strings.get(218))) {
											country = Integer.parseInt(countryChoice);
										} else {
											country = -1;
										}
										this.eventHandler.updateProfile(null, null, null, typeThreeValue, typeTwoValue, typeFourValue,
												typeSixValue, loginName, country, false, null);
										break formAction;
									}
									// Saves the contact form using the id and group of
									// `activeContact`, which was set when the form was opened.
									case 9 :
										showInfoScreen(Strings.get(238));
										this.eventHandler.updateContact(name, mobile, username, homePhone, officePhone, email, address,
												notes, activeContact.id, activeContact.groupId);
										break formAction;
									case 13 :
										if (!settingsLoaded) {
											settingsChanged = true;
										}
										if (useProxy == 0) {
											if (useGateway != 0) {
												connectionMode = 1;
												ChatSession.gatewayUrl = serverAddress;
												if (!serverAddress.startsWith("http://")) {
													ChatSession.gatewayUrl = "http://" + serverAddress;
												}
												if (!serverAddress.endsWith("/")) {
													ChatSession.gatewayUrl = ChatSession.gatewayUrl + "/";
												}
											}
										} else {
											connectionMode = 2;
											ChatSession.proxyAddress = serverAddress;
											ChatSession.proxyPort = port;
										}
										showScreen(1, Strings.get(308));
										this.eventHandler.sendCommand((short) 2);
										break formAction;
									// The mobile from the form is submitted as a code request.
									case 14 :
										showInfoScreen(Strings.get(263));
										this.eventHandler.submitCode(mobile);
										break formAction;
									case 15 :
										login(username, password);
										break formAction;
									// Label 47 saves the raw values of fields 1 and 4 as records
									// "27" and "28" for the number history, then submits with a
									// mode read from setting 15 (or 1). Label 78 submits with mode
									// 0 and saves nothing.
									case 17 :
										showInfoScreen(Strings.get(264));
										if (this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(47))) {
											storeRecord("27", this.activeForm.getRawValue(1));
											storeRecord("28", this.activeForm.getRawValue(4));
											String second = secondaryPhone;
											String first = primaryPhone;
											int mode;
											if (!useStoredMode) {
												mode = 1;
											} else {
												mode = readSetting(15);
											}
											this.eventHandler.submitDetails(second, first, 1, mode);
											break formAction;
										}
										if (this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(78))) {
											this.eventHandler.submitDetails(secondaryPhone, primaryPhone, 1, 0);
										}
										break formAction;
									case 23 :
										showInfoScreen(Strings.get(238));
										this.eventHandler.updateAccount(mobile, name);
										break formAction;
									// Registration takes its fourth value from key 2 of the shared
									// form settings.
									case 30 :
										showInfoScreen(Strings.get(238));
										this.eventHandler.register(loginName, password, mobile, AlertBox.sharedSettings.getString((short) 2),
												referrer);
										break formAction;
									case 40 :
										showInfoScreen(Strings.get(238));
										this.eventHandler.sendRequest((short) 205, mobile);
										break formAction;
									case 52 : {
										showInfoScreen(Strings.get(238));
										int country;
										if (countryChoice != null && !countryChoice.equals(Strings.get(218))) {
											country = Integer.parseInt(countryChoice);
										} else {
											country = -1;
										}
										this.eventHandler.updateProfile(name, mobile, null, null, null, null, null, null, country,
												false, null);
										break formAction;
									}
									// Flags are 1 or 0: the first is set only when the selected
									// field is label 4, the others come from the status and photo
									// checkboxes.
									case 53 : {
										showInfoScreen(Strings.get(238));
										int defaultFlag;
										if (!this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(4))) {
											defaultFlag = 0;
										} else {
											defaultFlag = 1;
										}
										int statusFlag;
										if (!showStatus) {
											statusFlag = 0;
										} else {
											statusFlag = 1;
										}
										int photosFlag;
										if (!showPhotos) {
											photosFlag = 0;
										} else {
											photosFlag = 1;
										}
										this.eventHandler.updatePrivacy(accountName, (byte) defaultFlag, (byte) statusFlag,
												(byte) photosFlag);
										break formAction;
									}
									// Profile form 57 submits the login name, country and
									// public-profile checkbox.
									case 57 : {
										showInfoScreen(Strings.get(238));
										int country;
										if (countryChoice != null && !countryChoice.equals(Strings.get(218))) {
											country = Integer.parseInt(countryChoice);
										} else {
											country = -1;
										}
										this.eventHandler.updateProfile(null, null, loginName, null, null, null, null, null, country,
												publicProfile, null);
										break formAction;
									}
									default :
										break formAction;
								}
							}
							// Only a rejected submit reaches this line.
							errorQueue.addElement(errors);
							break;
						}
						// Reached only for label 145, whose information requests are sent after
						// the switch.
						if (screen != 17) {
							if (screen == 30) {
								showInfoScreen(Strings.get(264));
								this.eventHandler.requestInfo(5);
							}
							break;
						}
						showInfoScreen(Strings.get(264));
						this.eventHandler.requestInfo(4);
						break;
					}
					// Screen 43 moves on by the selected label: connection settings go to screen
					// 15, 248 checks for an update, and 56 fetches the language list.
					case 43 :
						if (this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(183))) {
							screen = 15;
						} else if (this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(248))) {
							showScreen(1, Strings.get(264));
							this.eventHandler.checkForUpdate();
						} else if (this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(56))) {
							showInfoScreen(Strings.get(264));
							this.eventHandler.fetchLanguageList("http://www.messenger.example/sites/resources/language/l");
						}
						requestRepaint(Integer.MAX_VALUE);
						return;
					// Screen 47 with the downloader still in state 0 captures first, so a second
					// OK is needed to send. The photo data then comes from the camera handler on
					// screen 45 and from the downloader otherwise.
					case 45 :
					case 47 :
						// send a captured or downloaded photo
						if (screen == 47 && downloadTask.state == 0) {
							downloadTask.capture();
							requestRepaint(Integer.MAX_VALUE);
							return;
						}
						// Mode -1 sends the photo into the current chat as a type 2 message after
						// adding a placeholder line to the history. A chat with no contact id and
						// no chat id sends to the contact name.
						if (inputMode == -1) {
							synchronized (chatStore) {
								MenuItem chat = chatStore.getChat(chatStore.current);
								chat.markRead();
								chat.addMessage(0, userSettings.getString((short) 1), Strings.get(282), null, (short) 1, -1, -1, null);
								if (chat.getContactId() == -1) {
									if (chat.chatId == null) {
										if (chat.getContactId() == -1 && chat.chatId == null) {
											this.eventHandler.sendMessage((short) chat.getImType(), chat.getContactName(),
													chat.getContactId(), Strings.get(282),
													screen != 45 ? downloadTask.data : keyHandler.data, (short) 2, -1);
										}
									} else {
										this.eventHandler.sendChatMessage((short) chat.getImType(), chat.chatId, null,
												chat.getChatType(), screen != 45 ? downloadTask.data : keyHandler.data,
												(short) 2, -1);
									}
								} else {
									this.eventHandler.sendMessage((short) chat.getImType(), chat.getContactName(),
											chat.getContactId(), Strings.get(282),
											screen != 45 ? downloadTask.data : keyHandler.data, (short) 2, -1);
								}
							}
							screen = 6;
							break;
						}
						// Mode 26 uploads for the dialog. The kind is read from the dialog's
						// action, mapping 3 to 1 and defaulting to 1 without a dialog, and the app
						// waits on screen 48.
						if (inputMode == 26) {
							short photoKind = 1;
							if (dialog != null) {
								String[] action = dialog.getAction();
								if (action == null) {
									return;
								}
								// `Short.parseShort` throws on an action that is not a number;
								// nothing here catches it.
								photoKind = Short.parseShort(action[0]);
								if (photoKind == 3) {
									photoKind = 1;
								}
							}
							showInfoScreen(Strings.get(238));
							this.eventHandler.uploadPhoto((short) 1, screen != 45 ? downloadTask.data : keyHandler.data,
									photoKind, (byte) 0);
							screen = 48;
							inputMode = -1;
							return;
						}
						// Mode 55 uploads the photo as the display picture, then returns to the
						// contact list screen.
						if (inputMode == 55) {
							showInfoScreen(Strings.get(238));
							this.eventHandler.uploadPhoto((short) 1, screen == 45 ? keyHandler.data : downloadTask.data,
									(short) -1, (byte) 1);
							screen = 10;
							inputMode = -1;
							return;
						}
						return;
					// The dialog's action decides what OK does. Part 0 is a code and part 1 its
					// argument.
					case 48 :
						actionParts = dialog.getAction();
						clearScreenStack();
						if (actionParts != null) {
							// Action "2" carries an uploaded photo's reference. It is sent into
							// the chat recorded when the photo was chosen, which is found by
							// `chatStore.find`, and then the dialog closes. If that chat is gone,
							// nothing is sent.
							if (actionParts[0].equals("2")) {
								if (inputMode != 55) {
									synchronized (chatStore) {
										int chatIndex = chatStore.find(photoChatType, photoRecipient);
										if (chatIndex == -1) {
											return;
										}
										MenuItem chat = chatStore.getChat(chatIndex);
										chat.addMessage(0, userSettings.getString((short) 1), Strings.get(282), null, (short) 1,
												-1, -1, null);
										if (chat.getContactId() == -1) {
											if (chat.chatId == null) {
												if (chat.getContactId() == -1 && chat.chatId == null) {
													this.eventHandler.sendMessage((short) chat.getImType(), chat.getContactName(),
															chat.getContactId(), actionParts[1], null, (short) 5, chat.style);
												}
											} else {
												this.eventHandler.sendChatMessage((short) chat.getImType(), chat.chatId,
														actionParts[1], chat.getChatType(), null, (short) 5, chat.style);
											}
										} else {
											this.eventHandler.sendMessage((short) chat.getImType(), chat.getContactName(),
													chat.getContactId(), actionParts[1], null, (short) 5, chat.style);
										}
									}
									chatStore.close(chatStore.indexOfDialog(dialog));
								} else {
									// In mode 55 the reference becomes the new display picture.
									// The old value (user key 3) is passed along, the cached image
									// is dropped so it reloads, and the new value is saved.
									chatStore.close(chatStore.indexOfDialog(dialog));
									chatStore.show(chatStore.indexOfType(1));
									this.eventHandler.setDisplayPicture(actionParts[1], userSettings.getString((short) 3));
									displayPicture = null;
									userSettings.put(new MenuItem((short) 3, actionParts[1]));
									saveSettings();
									inputMode = -1;
									requestRepaint(Integer.MAX_VALUE);
									return;
								}
							} else if (!actionParts[0].equals("0") && !actionParts[0].equals("1")) {
								// Action "4" asks first, in mode 32. Yes then opens
								// `actionParts[1]` externally and no hands it to the platform.
								if (actionParts[0].equals("4")) {
									inputMode = 32;
									showAlert(Strings.get(122), 32, Strings.get(81), screen, 5, -1);
								} else {
									itemStack.addElement(buildOptionsMenu(26));
								}
							} else if (actionParts[1].startsWith("mig33:")) {
								// Links with the app's own scheme prefix go to `handleLink`, not
								// the browser.
								actionParts[1] = actionParts[1].substring(actionParts[1].indexOf("mig33:"), actionParts[1].length());
								handleLink(actionParts[1], dialog);
							} else {
								// Other links open with part 2 passed as the second argument, so
								// these actions must have three parts.
								openUrl(actionParts[1], actionParts[2], true, true, dialog);
							}
						}
						requestRepaint(Integer.MAX_VALUE);
						return;
					// Screen 49 moves on to screen 54.
					case 49 :
						screen = 54;
						requestRepaint(Integer.MAX_VALUE);
						return;
					default :
						return;
				}
				requestRepaint(Integer.MAX_VALUE);
				return;
			}

			// A popup with no selected entry is an alert or prompt, and `inputMode` tells what it
			// confirms.
			if (popup.selection == -1) {
				switch (inputMode) {
					case 12 :
						popModal();
						screen = 15;
						break;
					// Confirming mode 14 drops the pending invite text, resets to mode 0, runs
					// back handling 3 and deactivates the type 2 chat.
					case 14 :
						pendingText = null;
						invitePending = false;
						popModal();
						inputMode = 0;
						handleBackPress(3);
						chatStore.setActive(chatStore.indexOfType(2), false);
						break;
					// Mode 15 sends the number typed in the input box as request 205; a blank box
					// leaves everything as it is.
					case 15 :
						if (hasText(inputBox)) {
							closeConnectDialog();
							showInfoScreen(Strings.get(260));
							this.eventHandler.sendRequest((short) 205, inputBox.getString());
							return;
						}
						return;
					// Mode 18 either spends the one-shot `skipBack`, landing on screen 10, or runs
					// back handling 1.
					case 18 :
						if (skipBack) {
							skipBack = false;
							screen = 10;
						} else {
							handleBackPress(1);
						}
						popModal();
						break;
					case 20 :
						handleBackPress(1);
						break;
					// Mode 21 deletes `activeContact`: its chat is closed first, only when found
					// at an index above 0, and then request 406 is sent.
					case 21 : {
						popModal();
						showInfoScreen(Strings.get(238));
						clearScreenStack();
						int chatIndex = chatStore.indexOf(activeContact.username);
						if (chatIndex > 0) {
							chatStore.close(chatIndex);
						}
						this.eventHandler.sendContactRequest((short) 406, activeContact.id);
						return;
					}
					case 22 :
						showInfoScreen(Strings.get(238));
						this.eventHandler.sendContactRequest((short) 409, selectedGroup.groupId);
						return;
					case 23 :
						popModal();
						clearScreenStack();
						screen = 41;
						break;
					// Dials the number kept in `pendingInput`.
					case 28 :
						popModal();
						dialNumber(pendingInput);
						break;
					// Submits `pendingInput` and `pendingValue` with arguments 0 and 1.
					case 29 :
						popModal();
						showInfoScreen(Strings.get(261));
						this.eventHandler.submitDetails(pendingInput, pendingValue, 0, 1);
						break;
					// Mode 30 blanks the two stored keys belonging to the chosen IM account and
					// submits. Ids 85, 86, 88, 87 and 89 use the key pairs 15/16, 18/19, 21/22,
					// 24/25 and 27/28.
					case 30 :
						imSetupStep = 3;
						if (draftConfig == null) {
							draftConfig = new SettingsStore((short) 906);
						}
						if (selectedImType == 85) {
							showInfoScreen(Strings.get(257));
							draftConfig.put(new MenuItem((short) 15, ""));
							draftConfig.put(new MenuItem((short) 16, ""));
						} else if (selectedImType == 86) {
							showInfoScreen(Strings.get(258));
							draftConfig.put(new MenuItem((short) 18, ""));
							draftConfig.put(new MenuItem((short) 19, ""));
						} else if (selectedImType == 88) {
							showInfoScreen(Strings.get(253));
							draftConfig.put(new MenuItem((short) 21, ""));
							draftConfig.put(new MenuItem((short) 22, ""));
						} else if (selectedImType == 87) {
							showInfoScreen(Strings.get(254));
							draftConfig.put(new MenuItem((short) 24, ""));
							draftConfig.put(new MenuItem((short) 25, ""));
						} else if (selectedImType == 89) {
							showInfoScreen(Strings.get(365));
							draftConfig.put(new MenuItem((short) 27, ""));
							draftConfig.put(new MenuItem((short) 28, ""));
						}
						this.eventHandler.submitImSettings((byte) 1);
						break;
					case 43 :
						popModal();
						if (itemQueue.size() > 0) {
							itemQueue.removeElementAt(0);
						}
						break;
					// Mode 61 records the confirmation, clears the screen, shows progress, and
					// wakes the thread waiting on this canvas.
					case 61 :
						waitConfirmed = true;
						clearScreenStack();
						popModal();
						showInfoScreen(Strings.get(238));
						// wake the waiting worker
						synchronized (this) {
							try {
								notify();
							} catch (Exception e) {
							}
						}
						break;
					default :
						popModal();
						break;
				}
				requestRepaint(Integer.MAX_VALUE);
				return;
			}
			// A popup with a selection is acted on only for 107, raised by the add-contact prompt,
			// which requests the current chat's user as a contact.
			switch (popup.selection) {
				case 107 :
					this.eventHandler.requestContact(chatStore.getChat(chatStore.current).getUserName(), true);
					popModal();
					clearScreenStack();
					requestRepaint(Integer.MAX_VALUE);
					return;
				default :
					break;
			}
			return;
		}

		// Edit defaults to mode 50. On the form screens it toggles checkboxes or opens a text box
		// for the selected field.
		if (command == editCommand) {
			inputMode = 50;
			switch (screen) {
				case 1 :
				case 9 :
				case 13 :
				case 15 :
				case 23 :
				case 30 :
				case 52 :
				case 53 :
				case 57 : {
					// Fields of types other than 0, 1, 16 and 9 get no text box. Checkboxes (type
					// 6) toggle, and other types do nothing.
					if (this.activeForm.getFieldType(this.activeForm.getSelectedIndex()) != 0
							&& this.activeForm.getFieldType(this.activeForm.getSelectedIndex()) != 1
							&& this.activeForm.getFieldType(this.activeForm.getSelectedIndex()) != 16
							&& this.activeForm.getFieldType(this.activeForm.getSelectedIndex()) != 9) {
						if (this.activeForm.getFieldType(this.activeForm.getSelectedIndex()) == 6) {
							if (screen == 13) {
								// the two connection choices exclude each other
								if (this.activeForm.getSelectedIndex() == 6) {
									// On screen 13, fields 6 and 7 behave as one radio pair:
									// checking either unchecks the other.
									this.activeForm.setChecked(6, true);
									this.activeForm.setChecked(7, false);
								} else if (this.activeForm.getSelectedIndex() == 7) {
									this.activeForm.setChecked(7, true);
									this.activeForm.setChecked(6, false);
								}
							} else {
								AlertBox form = this.activeForm;
								int index = this.activeForm.getSelectedIndex();
								form.setChecked(index, !this.activeForm.isChecked(this.activeForm.getSelectedIndex()));
							}
							requestRepaint(Integer.MAX_VALUE);
							return;
						}
						break;
					}
					// The username (197) on the contact form cannot be edited.
					if (screen == 9 && this.activeForm.getFieldType(this.activeForm.getSelectedIndex()) == 0
							&& this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(197))) {
						break;
					}
					// The port on screen 13 is edited with the numeric constraint 2, keeping mode
					// 50.
					if (screen == 13 && this.activeForm.getFieldType(this.activeForm.getSelectedIndex()) == 0
							&& this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(233))) {
						String title = this.activeForm.getLabel(this.activeForm.getSelectedIndex());
						String value;
						if (this.activeForm.getValue(this.activeForm.getSelectedIndex()) != null) {
							value = this.activeForm.getValue(this.activeForm.getSelectedIndex());
						} else {
							value = "";
						}
						showInput(title, value, 320, 2, inputMode);
						return;
					}
					// The contact form uses mode 11 and the login form mode 9. Both are written
					// back to the field like mode 50.
					if (screen == 9) {
						inputMode = 11;
					} else if (screen == 15) {
						inputMode = 9;
					}
					String title = this.activeForm.getLabel(this.activeForm.getSelectedIndex());
					String value;
					if (this.activeForm.getValue(this.activeForm.getSelectedIndex()) != null) {
						value = this.activeForm.getValue(this.activeForm.getSelectedIndex());
					} else {
						value = "";
					}
					// A mobile field gets constraint 3 (MIDP PHONENUMBER). The password gets 65536
					// (PASSWORD) everywhere except screen 30, where it is shown as typed.
					int constraints;
					if (this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(199))) {
						constraints = 3;
					} else if (this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(227))
							&& screen != 30) {
						constraints = 65536;
					} else {
						constraints = 0;
					}
					showInput(title, value, 320, constraints, inputMode);
					return;
				}
				// On screen 17, a type 3 field opens a choice menu and a checkbox toggles.
				case 17 :
					if (this.activeForm.getFieldType(this.activeForm.getSelectedIndex()) != 3) {
						if (this.activeForm.getFieldType(this.activeForm.getSelectedIndex()) == 6) {
							MenuItem field = (MenuItem) this.activeForm.fields.elementAt(this.activeForm.getSelectedIndex());
							AlertBox form = this.activeForm;
							int index = this.activeForm.getSelectedIndex();
							form.setChecked(index, !field.checked);
						}
					} else {
						itemStack.addElement(buildChoiceMenu());
					}
					requestRepaint(Integer.MAX_VALUE);
					return;
				// Other screens use mode 27 with unrestricted text. Screen 40 asks for a phone
				// number in mode 15, and screen 14 does the same in mode 24.
				default : {
					inputMode = 27;
					int constraints = 0;
					if (screen == 23) {
						if (this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(199))) {
							constraints = 3;
						}
					} else if (screen == 52) {
						if (this.activeForm.getLabel(this.activeForm.getSelectedIndex()).equals(Strings.get(199))) {
							constraints = 3;
						}
					} else if (screen == 17) {
						if (this.activeForm.getFieldType(this.activeForm.getSelectedIndex()) == 6) {
							AlertBox form = this.activeForm;
							int index = this.activeForm.getSelectedIndex();
							form.setChecked(index, !this.activeForm.isChecked(this.activeForm.getSelectedIndex()));
							requestRepaint(Integer.MAX_VALUE);
							return;
						}
						inputMode = 6;
						constraints = 0;
					} else if (screen == 40) {
						constraints = 3;
						inputMode = 15;
					} else if (screen == 14) {
						constraints = 3;
						inputMode = 24;
					}
					String title = this.activeForm.getLabel(this.activeForm.getSelectedIndex());
					String value;
					if (this.activeForm.getValue(this.activeForm.getSelectedIndex()) != null) {
						value = this.activeForm.getValue(this.activeForm.getSelectedIndex());
					} else {
						value = "";
					}
					showInput(title, value, 320, constraints, inputMode);
					return;
				}
			}
			return;
		}

		// On screens 15 and 49 logout quits immediately. Elsewhere the session is asked to log out
		// (command 300) in mode 68.
		if (command == logoutCommand) {
			if (screen != 15 && screen != 49) {
				inputMode = 68;
				showInfoScreen(Strings.get(182));
				this.eventHandler.sendCommand((short) 300);
				return;
			}
			midlet.quit();
			return;
		}
	}
}
