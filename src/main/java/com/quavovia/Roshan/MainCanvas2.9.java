/*
 * Turns key presses and repeats on the main canvas into actions on the current screen's objects,
 * and holds the static display state shared across the program. Each key first checks what is
 * open, in an order that depends on the key: activeDialog, the menus returned by peekModal and
 * peekHistory, dialogStack and itemList. Only when nothing open takes the key does screenState
 * pick a screen-specific handler. Handlers either ask a screen object to move and request a redraw
 * when it reports a change, or dispatch a stored Command through commandAction. __keyRepeated
 * filters repeats and then reuses __keyPressed, and staticSuperCleaningRoutine wipes the statics
 * that staticClinitSuperClone sets, so setup must run again after a wipe.
 */
package com.quavovia.Roshan;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

import unnamed.ActionItem;
import unnamed.ChatService;
import unnamed.Contact2;
import unnamed.Contact4;
import unnamed.ContactList;
import unnamed.DownloadTask;
import unnamed.InputDispatcher;
import unnamed.MenuItem2;
import unnamed.Preferences;

public final class MainCanvas2 extends Canvas implements CommandListener, Runnable, PublicKeys {

	private static boolean blink;

	private static int dirtyFlags;

	private static int highlightRow;

	private static String[] textLines;

	private static Preferences cachedSettings;

	private static String savedText;

	private static String lastInput;

	private static String lastTitle;

	private static Vector pendingItems;

	public static String titleText;

	public static boolean focused;

	public static int screenHeight;

	public static String errorText;

	public static int screenWidth;

	public static boolean audioAllowed;

	public static byte fontSize;

	public static Font smallFont;

	public static Graphics offscreenGraphics;

	public static Hashtable imageCache;

	public static Image offscreenImage;

	public static Preferences accountSettings;

	public static boolean debugEnabled;

	public static String messageText;

	public static int fontHeight;

	public static Font mediumFont;

	public static String promptText;

	public static Image logoImage;

	public static int bottomY;

	public static Preferences appSettings;

	public static boolean offsetEnabled;

	public static Font largeFont;

	public static Preferences userSettings;

	public static String headerLabel;

	public static boolean busy;

	public static int menuIndex;

	public static String footerLabel;

	public static Preferences systemSettings;

	public static boolean alertsChanged;

	public static int keyLabel;

	public static String inputText;

	public static int lastCommand;

	public static boolean menuVisible;

	public static String searchText;

	public static int buttonLabel;

	public static boolean hasPendingError;

	public static String labelText;

	public static int statusCode;

	public static boolean loading;

	public static String infoText;

	public static int bottomBarHeight;

	public static boolean hasNewFriends;

	public static int contentBottomY;

	public static boolean buttonEnabled;

	public static String hintText;

	public static boolean hasNewRequests;

	public static int countWidth;

	public static String noticeText;

	public static int contentWidth;

	public static String userName;

	public static boolean hasNewGifts;

	/**
	 * Default of 12 comes from staticClinitSuperClone, and the cleaning routine zeroes it.
	 */
	public static int marginSize;

	public static boolean soundEnabled;

	public static int imageSize;

	public static boolean vibrationEnabled;

	/**
	 * Default of 25 comes from staticClinitSuperClone, and the cleaning routine zeroes it.
	 */
	public static int rowHeight;

	public static boolean fullScreen;

	public static int connectionState;

	/**
	 * Chooses which screen-specific branch handles a key once no dialog, menu or item list has
	 * taken it; the values with handlers here are 6, 7, 10, 17, 18, 36, 47, 48, 49, 50, 55 and 59.
	 */
	public static int screenState;

	public static int currentTarget;

	public static int fallbackTarget;

	/**
	 * Checked only on FIRE when searchBox is showing: a value of 7 dispatches extraCommand, and
	 * any other value ignores the key.
	 */
	public static int menuState;

	/**
	 * Default FIRE action whenever a menu or item list is open, on screen 50 with a selection, and
	 * on screens without their own FIRE handling; when it is null those FIRE presses do nothing.
	 */
	private Command activeCommand;

	private int busyCount;

	private int activeCommandIndex;

	private Command backCommand;

	private DownloadTask cachedForm;

	private Config controller;

	private Command sendCommand;

	private TextBox searchBox;

	private Command closeCommand;

	private MenuItem2 detailPanel;

	private Command extraCommand;

	private Vector friendList;

	private Command optionsCommand;

	private Command confirmCommand;

	private Command aboutCommand;

	/**
	 * While non-null, the arrow keys, FIRE and repeats of all keys are ignored.
	 */
	public Contact2 activeDialog;

	public FakeDisplay display;

	public ChatService chatService;

	public ContactList contactList;

	public InputDispatcher navigator;

	public MenuItem2 currentItem;

	public MenuItem2 activeEntry;

	public Contact2 currentForm;

	public Contact2 errorDialog;

	/**
	 * Stack of menus pushed by RIGHT on screen 17, FIRE on a kind 1 contact and the pound key;
	 * LEFT pops it, but never below one entry.
	 */
	public Vector dialogStack;

	/**
	 * While non-empty, LEFT, RIGHT and the digit keys are ignored, and FIRE only dispatches
	 * activeCommand.
	 */
	public Vector itemList;

	// Sets the static defaults; runs in place of a class initializer.
	public static void staticClinitSuperClone() {
		// Reports the class name to MultiME before any default is assigned.
		MultiME.classLoaded("com.quavovia.Roshan.u");
		debugEnabled = true;
		marginSize = 12;
		rowHeight = 25;
		fontSize = 1;
		// Both text fields start empty rather than null; the cleaning routine sets them back to
		// null.
		inputText = "";
		searchText = "";
	}

	public void __keyPressed(int keyCode) {
		// Game actions are tested first; any key that maps to none of UP, LEFT, RIGHT, DOWN or
		// FIRE falls to the default branch, which tests raw key codes instead.
		int gameKey = getGameAction(keyCode);
		MenuItem2 history = peekHistory();
		MenuItem2 modal = peekModal();
		// Looked up on every key, although only screen 48 uses it.
		ActionItem action = navigator.entryAt(navigator.currentIndex);
		switch (gameKey) {
		case Canvas.UP:
			// UP order: an open dialog swallows the key, a modal menu scrolls, then the history
			// menu moves its selection, and only with neither does the screen handler run.
			if (activeDialog == null) {
				if (modal == null) {
					if (history == null) {
						switch (screenState) {
						// Cases that return false from their move call leave the key unused with
						// no redraw.
						case 6:
							if (navigator.menuAt(navigator.currentIndex).isReady()) {
								requestRedraw(2);
								return;
							}
							break;
						case 7:
							if (currentItem.moveUp()) {
								requestRedraw(2);
								return;
							}
							break;
						case 10:
							contactList.refresh();
							requestRedraw(2);
							return;
						case 18:
						case 36:
						case 49:
							errorDialog.notifyChange();
							requestRedraw(Integer.MAX_VALUE);
							return;
						case 47:
							cachedForm.cancel();
							requestRedraw(Integer.MAX_VALUE);
							return;
						case 48:
							action.execute();
							requestRedraw(2);
							return;
						case 50:
							if (chatService.isActive()) {
								requestRedraw(2);
								return;
							}
							break;
						case 55:
							if (activeEntry.isExpandable()) {
								requestRedraw(2);
								return;
							}
							break;
						case 59:
							if (detailPanel.moveUp()) {
								requestRedraw(2);
								return;
							}
							break;
						// Any screenState without its own UP case passes the key to
						// currentForm.close() and requests a redraw.
						default:
							currentForm.close();
							requestRedraw(Integer.MAX_VALUE);
							return;
						}
						break;
					}
					// Reached only with no modal menu and a non-null history menu; its move is
					// redrawn with argument 4.
					history.selectPrevious();
					requestRedraw(4);
					return;
				}
				// A modal menu owns UP; when scrollUp reports false the key is dropped rather than
				// passed on.
				if (modal.scrollUp()) {
					requestRedraw(8);
					return;
				}
			}
			break;
		case Canvas.LEFT:
			if (activeDialog == null && itemList.isEmpty()) {
				if (dialogStack.isEmpty()) {
					// With a single navigator page the whole switch is skipped, so even screens 7,
					// 47 and 59 ignore LEFT.
					if (navigator.pages.size() != 1) {
						switch (screenState) {
						case 6:
						case 10:
						case 48:
						case 50:
						case 55:
							// Argument 1 is used by LEFT and 2 by RIGHT on the same set of
							// screens.
							navigator.switchPage(1);
							return;
						case 7:
							if (currentItem.moveLeft()) {
								requestRedraw(2);
								return;
							}
							break;
						case 47:
							if (cachedForm.pageBack()) {
								requestRedraw(Integer.MAX_VALUE);
								return;
							}
							break;
						case 59:
							if (detailPanel.moveLeft()) {
								requestRedraw(2);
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
				if (dialogStack.size() > 1) {
					popDialog();
					requestRedraw(Integer.MAX_VALUE);
					return;
				}
			}
			break;
		case Canvas.RIGHT:
			// RIGHT mirrors LEFT: blocked by a dialog or a non-empty itemList, paged only when the
			// navigator has more than one page.
			if (activeDialog == null && itemList.isEmpty()) {
				if (dialogStack.isEmpty()) {
					if (navigator.pages.size() != 1) {
						switch (screenState) {
						case 6:
						case 10:
						case 48:
						case 50:
						case 55:
							navigator.switchPage(2);
							return;
						case 7:
							if (currentItem.moveRight()) {
								requestRedraw(2);
								return;
							}
							break;
						case 17:
							// Only an item of type 3 opens the options menu; other types leave
							// RIGHT unused.
							if (currentForm.getItemType(currentForm.getSelection()) == 3) {
								dialogStack.addElement(buildOptionsMenu());
								requestRedraw(Integer.MAX_VALUE);
								return;
							}
							break;
						case 47:
							if (cachedForm.pageForward()) {
								requestRedraw(Integer.MAX_VALUE);
								return;
							}
							break;
						case 59:
							if (detailPanel.moveRight()) {
								requestRedraw(2);
								return;
							}
							break;
						default:
							break;
						}
					}
					break;
				}
				// With menus stacked, RIGHT closes the history menu through closeCommand only when
				// it reports itself closable.
				if (history != null && history.isClosable()) {
					commandAction(closeCommand, this);
					return;
				}
			}
			break;
		case Canvas.DOWN:
			// DOWN follows the same priority as UP, calling the forward-moving method on each
			// object.
			if (activeDialog == null) {
				if (modal == null) {
					if (history == null) {
						switch (screenState) {
						case 6:
							if (navigator.menuAt(navigator.currentIndex).canAdvance()) {
								requestRedraw(2);
								return;
							}
							break;
						case 7:
							if (currentItem.moveDown()) {
								requestRedraw(2);
								return;
							}
							break;
						case 10:
							// Unlike the other cases, this one requests no redraw.
							contactList.setSelecting(false);
							return;
						case 18:
						case 36:
						case 49:
							errorDialog.focusNext();
							requestRedraw(Integer.MAX_VALUE);
							return;
						case 47:
							cachedForm.advance();
							requestRedraw(Integer.MAX_VALUE);
							return;
						case 48:
							action.skip();
							requestRedraw(2);
							return;
						case 50:
							if (chatService.hasMore()) {
								requestRedraw(2);
								return;
							}
							break;
						case 55:
							if (activeEntry.scroll(false)) {
								requestRedraw(2);
								return;
							}
							break;
						case 59:
							if (detailPanel.moveDown()) {
								requestRedraw(2);
								return;
							}
							break;
						default:
							currentForm.selectNext();
							requestRedraw(Integer.MAX_VALUE);
							return;
						}
						break;
					}
					history.selectNext();
					requestRedraw(4);
					return;
				}
				if (modal.scrollDown()) {
					requestRedraw(8);
					return;
				}
			}
			break;
		case Canvas.FIRE:
			// FIRE order: dialog blocks, a non-empty itemList or dialogStack runs activeCommand,
			// and only on the bare screen does screenState choose the action.
			if (activeDialog == null) {
				if (itemList.isEmpty()) {
					if (dialogStack.isEmpty()) {
						if (screenState != 10) {
							if (screenState != 48) {
								if (screenState == 6) {
									// On screen 6 the navigator type and Config.enabled choose the
									// commands; for example type 4, enabled and not read-only runs
									// backCommand, while with Config.enabled false every type runs
									// sendCommand then closeCommand.
									switch (navigator.getType(navigator.currentIndex)) {
									case 4:
									case 5:
										if (Config.enabled) {
											if (!navigator.menuAt(navigator.currentIndex).readOnly) {
												if (navigator.getType(navigator.currentIndex) == 4) {
													commandAction(backCommand, this);
													return;
												}
												commandAction(aboutCommand, this);
												return;
											}
											// A read-only type 4 or 5 entry with Config.enabled
											// set runs confirmCommand only, without closeCommand.
											commandAction(confirmCommand, this);
											break;
										}
										commandAction(sendCommand, this);
										commandAction(closeCommand, this);
										return;
									default:
										if (!Config.enabled) {
											commandAction(sendCommand, this);
											commandAction(closeCommand, this);
											return;
										}
										commandAction(confirmCommand, this);
										return;
									}
									break;
								}
								if (screenState != 55) {
									if (screenState == 50) {
										// A negative selectedIndex means no chat entry is chosen,
										// so FIRE does nothing.
										if (chatService.selectedIndex >= 0) {
											commandAction(activeCommand, this);
											commandAction(closeCommand, this);
											return;
										}
										break;
									}
									// Screens other than the searchBox use activeCommand; with
									// searchBox showing, only menuState 7 acts.
									if (display.getCurrent() != searchBox) {
										if (activeCommand != null) {
											commandAction(activeCommand, this);
											return;
										}
										break;
									}
									if (menuState == 7) {
										commandAction(extraCommand, this);
										return;
									}
									break;
								}
								if (Config.enabled) {
									handleSelectedItem();
									return;
								}
								break;
							}
							// sendCommand runs only when the action is not active, but
							// closeCommand always follows it.
							if (!action.active) {
								commandAction(sendCommand, this);
							}
							commandAction(closeCommand, this);
							return;
						}
						// On the contact screen the entry's kind picks the action: 6 and 7 open a
						// URL and 8 shows the startup alert, each only with Config.enabled; 1
						// pushes an item menu and 0 toggles its open state.
						Contact4 contact = contactList.getEntry(contactList.getSelectedIndex());
						if (contact.kind != 6) {
							if (contact.kind != 1) {
								if (contact.kind != 0) {
									if (contact.kind != 8) {
										if (contact.kind == 7 && Config.enabled) {
											// The entry is fetched again here rather than reusing
											// contact, with the same selected index.
											openUrl(contactList.getEntry(contactList.getSelectedIndex()).url, null,
													true, true, null);
											return;
										}
										break;
									}
									if (Config.enabled) {
										showStartupAlert();
										return;
									}
									break;
								}
								contactList.toggle(!contact.open, contactList.getSelectedIndex());
								requestRedraw(Integer.MAX_VALUE);
								return;
							}
							dialogStack.addElement(buildItemMenu(contact, true, false));
							requestRedraw(Integer.MAX_VALUE);
							return;
						}
						if (Config.enabled) {
							openUrl(errorText, null, true, true, null);
							return;
						}
						break;
					}
					if (activeCommand != null) {
						commandAction(activeCommand, this);
						return;
					}
					break;
				}
				if (activeCommand != null) {
					commandAction(activeCommand, this);
					return;
				}
			}
			break;
		default:
			if (dialogStack.isEmpty() && itemList.isEmpty()) {
				// The pound key opens the current list as a menu, but only when nothing is open
				// and the screen is neither 7 nor 59.
				if (keyCode == Canvas.KEY_POUND && history == null && modal == null && activeDialog == null
						&& screenState != 7 && screenState != 59) {
					// An empty list is never pushed, so pound on a childless list does nothing.
					if (peekHistory() == null && peekModal() == null && getCurrentList().getChildCount() != 0) {
						dialogStack.addElement(getCurrentList());
						requestRedraw(Integer.MAX_VALUE);
						return;
					}
					break;
				}
				// Digit keys on the bare screen: 10 acts on contacts, 48 steps the action, 7 and
				// 59 test currentItem, 50 pages chat, 6 queries the page, and 55 edits entries.
				if (screenState != 10) {
					if (screenState != 48) {
						if (screenState != 7 && screenState != 59) {
							if (screenState != 50) {
								if (screenState == 6) {
									MenuItem2 page = navigator.menuAt(navigator.currentIndex);
									if (keyCode != Canvas.KEY_NUM9) {
										if (keyCode != Canvas.KEY_NUM3) {
											if (keyCode != Canvas.KEY_NUM1) {
												if (keyCode != Canvas.KEY_NUM7) {
													// The star key shows a full-screen message at most
													// once per flag: after it shows, the flag is set, so
													// a second press finds it and does nothing.
													if (keyCode == Canvas.KEY_STAR && dialogStack.size() == 0
															&& itemList.size() == 0 && activeDialog == null) {
														if (page.getFlagState() != 3) {
															if (page.getFlagState() == 2
																	&& !controller.hasFlag((short) 754)) {
																// Flag 754 is only tested here; storeValue records
																// the page value and kind after the message is
																// shown.
																showFullScreenMessage(Localizer.lookup(264));
																controller.storeValue(page.value, (byte) page.getKind());
																return;
															}
															break;
														}
														if (!controller.hasFlag((short) 707)) {
															showFullScreenMessage(Localizer.lookup(176));
															controller.setFlag((short) 707, page.value);
															return;
														}
													}
													break;
												}
												if (page.canEdit()) {
													requestRedraw(Integer.MAX_VALUE);
													return;
												}
												break;
											}
											if (page.canNavigate()) {
												requestRedraw(Integer.MAX_VALUE);
												return;
											}
											break;
										}
										if (page.canSelect()) {
											requestRedraw(Integer.MAX_VALUE);
											return;
										}
										break;
									}
									if (page.canSave()) {
										requestRedraw(Integer.MAX_VALUE);
										return;
									}
									break;
								}
								if (screenState == 55) {
									if (keyCode != Canvas.KEY_NUM3) {
										if (keyCode != Canvas.KEY_NUM9) {
											if (keyCode != Canvas.KEY_NUM1) {
												// Keys 1 and 7 only request a small redraw when the
												// check passes.
												if (keyCode == Canvas.KEY_NUM7 && activeEntry.canRemove()) {
													requestRedraw(2);
												}
											} else if (activeEntry.canAdd()) {
												requestRedraw(2);
											}
										} else {
											activeEntry.addEntry();
										}
									} else {
										activeEntry.removeEntry();
									}
									// Every key reaching screen 55, handled or not, ends with a
									// full redraw.
									requestRedraw(Integer.MAX_VALUE);
									return;
								}
								break;
							}
							if (keyCode == Canvas.KEY_NUM9) {
								chatService.nextPage();
								return;
							}
							if (keyCode == Canvas.KEY_NUM3) {
								chatService.prevPage();
								return;
							}
							if (keyCode != Canvas.KEY_NUM1) {
								if (keyCode == Canvas.KEY_NUM7) {
									chatService.clear();
									return;
								}
								break;
							}
							chatService.reset();
							return;
						}
						if (keyCode != Canvas.KEY_NUM9) {
							if (keyCode == Canvas.KEY_NUM3 && currentItem.canHide()) {
								requestRedraw(Integer.MAX_VALUE);
								return;
							}
							break;
						}
						if (currentItem.canSort()) {
							requestRedraw(Integer.MAX_VALUE);
							return;
						}
						break;
					}
					if (keyCode != Canvas.KEY_NUM9) {
						if (keyCode == Canvas.KEY_NUM3) {
							action.next();
							return;
						}
						break;
					}
					action.prev();
					return;
				}
				if (keyCode == Canvas.KEY_NUM3) {
					contactList.nextContact();
					return;
				}
				if (keyCode != Canvas.KEY_NUM9) {
					if (keyCode != Canvas.KEY_NUM1) {
						if (keyCode == Canvas.KEY_NUM7) {
							contactList.blockContact();
							return;
						}
						break;
					}
					contactList.ignoreContact();
					return;
				}
				contactList.openContact();
				return;
			}
			// Reached with menus stacked and no item list; the top history menu is expected to be
			// present here, as it is dereferenced without a null check.
			if (itemList.isEmpty()) {
				MenuItem2 top = peekHistory();
				if (keyCode != Canvas.KEY_NUM9) {
					if (keyCode != Canvas.KEY_NUM3) {
						// Pound clears the history only when the top menu's kind is 47.
						if (keyCode == Canvas.KEY_POUND && top.kind == 47) {
							clearHistory2();
							requestRedraw(Integer.MAX_VALUE);
							return;
						}
						break;
					}
					top.moveBack();
					requestRedraw(Integer.MAX_VALUE);
					return;
				}
				top.moveForward();
				requestRedraw(Integer.MAX_VALUE);
				return;
			}
			break;
		}
	}

	public void __keyRepeated(int keyCode) {
		int gameKey = getGameAction(keyCode);
		MenuItem2 history = peekHistory();
		MenuItem2 modal = peekModal();
		// Only arrow keys repeat; FIRE, digits, star and pound repeats are dropped.
		if (gameKey != Canvas.UP && gameKey != Canvas.DOWN) {
			if (gameKey != Canvas.RIGHT && gameKey != Canvas.LEFT || activeDialog != null || modal != null
					|| history != null) {
				return;
			}
			// Horizontal repeats apply only on screens 7 and 59, with nothing open.
			switch (screenState) {
			case 7:
			case 59:
				break;
			default:
				return;
			}
		} else {
			if (activeDialog != null) {
				return;
			}
			if (modal == null) {
				if (history == null) {
					switch (screenState) {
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
							contactList.setSelecting(true);
						}
						return;
					case 48:
						__keyPressed(keyCode);
						return;
					case 55:
						if (gameKey != Canvas.UP) {
							// A repeated DOWN here scrolls with true instead of going through
							// __keyPressed, which scrolls with false.
							if (gameKey == Canvas.DOWN && activeEntry.getItemCount() != 0 && activeEntry.scroll(true)) {
								requestRedraw(2);
							}
							return;
						}
						if (activeEntry.getSelectedIndex() != 0) {
							__keyPressed(keyCode);
						}
						return;
					default:
						__keyPressed(keyCode);
						return;
					}
				}
				// No repeat past the first or last entry of the open menu.
				if (gameKey == Canvas.UP && history.index == 0
						|| gameKey == Canvas.DOWN && history.index == history.children.size() - 1) {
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
		blink = false;
		dirtyFlags = 0;
		highlightRow = 0;
		textLines = null;
		cachedSettings = null;
		savedText = null;
		lastInput = null;
		lastTitle = null;
		pendingItems = null;
		titleText = null;
		focused = false;
		screenHeight = 0;
		errorText = null;
		screenWidth = 0;
		audioAllowed = false;
		fontSize = 0;
		smallFont = null;
		offscreenGraphics = null;
		imageCache = null;
		offscreenImage = null;
		accountSettings = null;
		debugEnabled = false;
		messageText = null;
		fontHeight = 0;
		mediumFont = null;
		promptText = null;
		logoImage = null;
		bottomY = 0;
		appSettings = null;
		offsetEnabled = false;
		largeFont = null;
		userSettings = null;
		headerLabel = null;
		busy = false;
		menuIndex = 0;
		footerLabel = null;
		systemSettings = null;
		alertsChanged = false;
		keyLabel = 0;
		inputText = null;
		lastCommand = 0;
		menuVisible = false;
		searchText = null;
		buttonLabel = 0;
		hasPendingError = false;
		labelText = null;
		statusCode = 0;
		loading = false;
		infoText = null;
		bottomBarHeight = 0;
		hasNewFriends = false;
		contentBottomY = 0;
		buttonEnabled = false;
		hintText = null;
		hasNewRequests = false;
		countWidth = 0;
		noticeText = null;
		contentWidth = 0;
		userName = null;
		hasNewGifts = false;
		marginSize = 0;
		soundEnabled = false;
		imageSize = 0;
		vibrationEnabled = false;
		rowHeight = 0;
		fullScreen = false;
		connectionState = 0;
		screenState = 0;
		currentTarget = 0;
		fallbackTarget = 0;
		menuState = 0;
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
