/*
 * Draws the chat application's screen from a set of redraw flags and the current screen number,
 * and builds the contact options menu. paint() first flushes queued session entries, then turns
 * the oldest queued request or notice, or a pending favourite, into a message once nothing covers
 * the screen. It then draws the base screen chosen by currentScreen and chatStore's window type.
 * Over that it layers the active dialog, the top menu or the popup stack, and the close dialog.
 * Last, it picks the two soft-key commands for whatever is on top and clears pendingCount.
 */
package com.quavovia.Roshan;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

import unnamed.AlertBox;
import unnamed.AlertManager;
import unnamed.ChatStore;
import unnamed.ContactList2;
import unnamed.Downloader;
import unnamed.MenuItem;
import unnamed.MenuModel;

/**
 * Keys are handed to MultiME's global handlers together with this canvas, so no key logic runs in
 * this class itself.
 */
public final class ChatCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {

	// bit flags telling paint() which parts to redraw; 0x7fffffff redraws everything
	private static int pendingCount;
	private static String[] labels;
	private static String cachedName;

	public static boolean hasExtraMenu;
	public static int ellipsisWidth;
	public static String lastMessage;
	public static int screenWidth;
	public static Font largeFont;
	public static int screenHeight;
	public static int depth;
	public static String authToken;
	public static int currentScreen;
	public static int commandId;

	private Command okCommand;
	private Command cancelCommand2;
	private boolean isVisible;
	private Command backCommand;
	private Downloader downloadTask;
	private MenuModel keyHandler;
	private TextBox inputBox;
	private ChatSession eventHandler;
	private Command sendCommand;
	private TextBox searchBox;
	private Command cancelCommand;
	private Command backCommand2;
	private MenuItem detailPanel;
	private Command helpCommand;
	private Command nextCommand;
	private Command settingsCommand;
	private Command confirmCommand;
	private Command deleteCommand;
	private Command editCommand2;
	private Command copyCommand;
	private Command deleteCommand2;
	private Command composeCommand;
	private Vector favoriteItems;
	private Command aboutCommand;
	private Command cancelCommand3;
	private Command joinCommand;

	public AlertBox activeDialog;
	public FakeDisplay display;
	public AlertManager alertManager;
	public ContactList2 session;
	public ChatStore chatStore;
	public MenuItem chatScreen;
	public AlertBox closeDialog;
	public MenuItem contactList2;
	public AlertBox activeForm;
	public AlertBox errorAlert;
	public Vector groupList;
	public Vector itemStack;
	public Vector menuItems;
	public Vector itemQueue;
	public int columnCount;

	/**
	 * The menu's entries depend on the selected contact's itemType. Type 1 gets one entry whose
	 * label depends on active. Type 2 gets three entries when extended is set and two otherwise.
	 * Any other type gets a single entry. Fixed entries always follow.
	 */
	private MenuItem buildOptionsMenu() {
		int style;
		// Every entry gets the same style byte: 1 when a right soft key exists, 2 otherwise.
		if (ChatSession.hasRightSoftKey) {
			style = 1;
		} else {
			style = 2;
		}
		MenuItem menu = new MenuItem(10, Strings.getString(66), false);
		MenuItem root = chatStore.getRoot();
		// With an empty list there is no selection to read, so only the fixed entries are added.
		if (contactList2.getItemCount() > 0) {
			MenuItem selected = contactList2.getItem(contactList2.getSelectedIndex());
			if (selected.itemType != 1) {
				if (selected.itemType == 2) {
					if (selected.extended) {
						menu.addItem(-1, Strings.getString(169), (byte) style, null, -1, false, null);
						menu.addItem(-1, Strings.getString(358), (byte) style, null, -1, false, null);
						menu.addItemWithSeparator(-1, Strings.getString(256), (byte) style, null, -1, false, null, true);
					} else {
						menu.addItem(-1, Strings.getString(169), (byte) style, null, -1, false, null);
						menu.addItemWithSeparator(-1, Strings.getString(358), (byte) style, null, -1, false, null, true);
					}
				} else {
					menu.addItem(-1, Strings.getString(132), (byte) style, null, -1, false, null);
				}
			} else {
				String label;
				if (selected.active) {
					label = Strings.getString(123);
				} else {
					label = Strings.getString(77);
				}
				menu.addItemWithSeparator(-1, label, (byte) style, null, -1, false, null, true);
			}
		}
		// This entry, marked with "#", appears only when the store root has at least one entry.
		if (root.entries.size() != 0) {
			menu.addItem(-1, Strings.getString(9), (byte) style, null, -1, true, "#");
		}
		menu.addItem(-1, Strings.getString(270), (byte) style, null, -1, false, null);
		menu.addItemWithSeparator(-1, Strings.getString(91), (byte) style, null, -1, false, null, true);
		menu.addItem(-1, Strings.getString(373), (byte) style, null, -1, true, null);
		// pushMenu registers the menu with groupList; the menu it returns is the one prepared and
		// handed back, not the local menu.
		MenuItem result = pushMenu(menu, groupList);
		result.prepare();
		return result;
	}

	public void keyRepeated(int keyCode) {
		MultiME.globalKeyRepeated(this, keyCode);
	}

	public void keyPressed(int keyCode) {
		MultiME.globalKeyPressed(this, keyCode);
	}

	/**
	 * paintCommands decides whether soft keys are laid out at the end. cmd_height is the height
	 * used when sizing the close dialog; it stays 0 unless a base screen sets it.
	 */
	public final void paint(Graphics g) {
		boolean paintCommands = true;
		MenuItem window = null;
		int cmd_height = 0;
		if (chatStore != null) {
			window = chatStore.getWindow(chatStore.currentIndex);
		}
		// With no flags set nothing is drawn at all, not even the soft keys.
		if (pendingCount != 0) {
			// Queued session entries are flushed on a full redraw, or when bit 0x40 is clear, but
			// never on screen 10. For example, pendingCount 0x40 alone skips the flush.
			if ((pendingCount == 0x7fffffff || (pendingCount & 0x40) <= 0) && currentScreen != 10
					&& session != null && session.getQueuedCount() > 0) {
				session.flushQueue();
				session.refresh();
			}
			// show queued requests and notices once nothing else covers the screen
			if ((!itemQueue.isEmpty() || !favoriteItems.isEmpty()) && activeDialog == null && closeDialog == null
					&& menuItems.isEmpty() && itemStack.isEmpty() && display.getCurrent() != inputBox
					&& display.getCurrent() != searchBox
					&& (currentScreen == 10 || currentScreen == 6 || currentScreen == 50)) {
				// Only one item is handled per paint. A category 2 item in requestState 1 becomes
				// a message with code 43 and kind 7. A category 1 item becomes code 51 with kind 9
				// when noticeType is 1 and kind 8 when it is 2. Missing text falls back to a fixed
				// string.
				if (!itemQueue.isEmpty()) {
					MenuItem item = (MenuItem) itemQueue.firstElement();
					if (item.category == 2) {
						if (item.requestState == 1) {
							if (item.requestType == 0) {
								addMessage(item.requestSender, 43, item.requestText != null ? item.requestText : Strings.getString(152), currentScreen, 7, -1);
							} else if (item.requestType == 1) {
								addMessage(item.requestSender, 43, item.requestText != null ? item.requestText : Strings.getString(337), currentScreen, 7, -1);
							}
						}
					} else if (item.category == 1) {
						if (item.noticeType == 1) {
							addMessage(item.noticeSender, 51, item.noticeText != null ? item.noticeText : Strings.getString(241), currentScreen, 9, -1);
						} else if (item.noticeType == 2) {
							addMessage(item.noticeSender, 51, item.noticeText != null ? item.noticeText : Strings.getString(241), currentScreen, 8, -1);
						}
					}
					// A full redraw is requested after the message is added, so the screen catches
					// up on the next paint.
					requestRepaint(0x7fffffff);
				} else if (!favoriteItems.isEmpty()) {
					// The favoriteItems lock is held while the top settings value 4 is read and
					// the message is added.
					synchronized (favoriteItems) {
						addMessage(getTopSettings().getValue((short) 4), commandId, Strings.getString(124), currentScreen, 5, -1);
					}
					requestRepaint(0x7fffffff);
				}
			}

			// The base screen is redrawn on a full redraw, when pendingCount is exactly 2, when
			// none of bits 0x4, 0x10 and 0x8 is set, or whenever a close dialog is open. For
			// example, 0x8 alone with no close dialog skips straight to the overlays.
			if (pendingCount == 0x7fffffff || pendingCount == 2
					|| (pendingCount & 0x4) <= 0 && (pendingCount & 0x10) <= 0 && (pendingCount & 0x8) <= 0
					|| closeDialog != null) {
				// On a partial redraw with a menu, popup or dialog open and no overlay bit set,
				// drawing the base would cover the overlay. The method therefore flushes the queue
				// and returns without clearing pendingCount, so the flags survive to the next
				// paint.
				if (pendingCount != 0x7fffffff && (!menuItems.isEmpty() || !itemStack.isEmpty() || activeDialog != null)
						&& (pendingCount & 0x4) == 0 && (pendingCount & 0x10) == 0 && (pendingCount & 0x8) == 0) {
					if (session != null && session.getQueuedCount() > 0) {
						session.flushQueue();
						session.refresh();
					}
					return;
				}

				if (currentScreen == 10 || currentScreen == 6 || currentScreen == 50 || currentScreen == 55 || currentScreen == 48) {
					// Bit 0x1 paints the chat store. When it is the only flag, the flags are
					// cleared and painting stops there.
					if ((pendingCount & 0x1) > 0) {
						chatStore.paint(g);
						if (pendingCount == 0x1) {
							pendingCount = 0;
							return;
						}
						// A closing overlay is hidden here once, so it is not drawn again below.
						if (chatStore.overlayClosing && chatStore.overlayVisible) {
							chatStore.overlayVisible = false;
						}
						// A visible overlay is drawn on a panel below depth and the commands are
						// cleared. The method then returns, leaving pendingCount set.
						if (chatStore.overlayVisible) {
							Strings.drawPanel(g, 0, depth, 2, screenWidth, screenHeight - depth, false, false);
							Strings.fillBackground(g, 0, depth, screenWidth, screenHeight - depth);
							chatStore.paintOverlay(g);
							clearCommands2();
							return;
						}
					}

					// Bits 0x2, 0x40 and 0x80 redraw the current window's content, chosen by
					// window type.
					if ((pendingCount & 0x2) > 0 || (pendingCount & 0x40) > 0 || (pendingCount & 0x80) > 0) {
						switch (chatStore.getWindowType(chatStore.currentIndex)) {
							case 1:
								// A partial redraw carrying 0x40 passes true to paintEntries. The
								// height it returns becomes cmd_height.
								if (pendingCount != 0x7fffffff && (pendingCount & 0x40) > 0) {
									cmd_height = session.paintEntries(g, true);
								} else {
									cmd_height = session.paintEntries(g, false);
								}
								// On partial redraws of these window types the soft keys already
								// shown are kept.
								if (pendingCount != 0x7fffffff) {
									paintCommands = false;
								}
								break;
							case 2:
								alertManager.paint(g);
								cmd_height = screenHeight;
								if (pendingCount != 0x7fffffff) {
									paintCommands = false;
								}
								break;
							case 8:
								// An empty list triggers one list request, unless request 713 has
								// already been made; the list is painted either way.
								if (contactList2.getItemCount() == 0 && !eventHandler.hasRequested((short) 713)) {
									eventHandler.requestList();
								}
								contactList2.paintList(g);
								cmd_height = screenHeight;
								break;
							case 7:
								// The clip is reset after the chat view so the store paints across
								// the whole screen.
								window.chatView.paint(g);
								g.setClip(0, 0, screenWidth, screenHeight);
								chatStore.paint(g);
								// A redraw of exactly 0x80 leaves the soft keys untouched.
								if (pendingCount == 0x80) {
									paintCommands = false;
								}
								cmd_height = screenHeight;
								break;
							default:
								chatStore.getWindowView(chatStore.currentIndex).paintFull(g);
								cmd_height = screenHeight;
								if (pendingCount != 0x7fffffff) {
									paintCommands = false;
								}
								break;
						}
					}
				} else if (currentScreen == 45) {
					// Screen 45 is drawn only once its state reaches 1. Before that cmd_height
					// stays 0.
					if (keyHandler.state >= 1) {
						keyHandler.paint(g);
						cmd_height = screenHeight;
					}
				} else if (currentScreen == 47) {
					downloadTask.paint(g);
					cmd_height = screenHeight;
				} else if (currentScreen == 7 || currentScreen == 59) {
					if (currentScreen == 7) {
						// chatScreen.paint returns a name. When the name differs from cachedName
						// and a page with that name exists, isVisible is set and a thread waiting
						// on this canvas is woken. Otherwise a login is started for that name.
						// cachedName itself is not changed here.
						String s = chatScreen.paint(g);
						if (s != null && (cachedName == null || !cachedName.equals(s))) {
							if (getPageByName(s) != null) {
								isVisible = true;
								synchronized (this) {
									try {
										notify();
									} catch (Exception ignored) {}
								}
							} else {
								startLogin(s, false);
							}
						}
					} else if (currentScreen == 59) {
						detailPanel.paint(g);
					}

					cmd_height = screenHeight;
					if (pendingCount != 0x7fffffff) {
						paintCommands = false;
					}
				} else {
					// A form is rebuilt only when the screen number differs from the form's.
					// Screen 15 goes through showStatusDialog instead, and unlisted screens keep
					// the previous form.
					if (activeForm == null || activeForm.screenId != currentScreen) {
						switch (currentScreen) {
							case 1:
								activeForm = new AlertBox(Strings.getString(372), currentScreen, null, session.undecodedSettings());
								break;
							case 9:
								activeForm = new AlertBox(Strings.getString(87), currentScreen, null, null);
								break;
							case 13:
							case 54:
								activeForm = new AlertBox(Strings.getString(86), currentScreen, null, null);
								break;
							case 14:
								activeForm = new AlertBox(Strings.getString(126), currentScreen, null, null);
								break;
							case 15:
								showStatusDialog();
								break;
							case 17:
								activeForm = new AlertBox(Strings.getString(186), currentScreen, null, null);
								break;
							case 23:
								activeForm = new AlertBox(Strings.getString(158), currentScreen, null, null);
								break;
							case 30:
								activeForm = new AlertBox(Strings.getString(248), currentScreen, null, null);
								break;
							case 40:
								activeForm = new AlertBox(Strings.getString(262), currentScreen, null, null);
								break;
							case 41:
								activeForm = new AlertBox(Strings.getString(8), currentScreen, null, null);
								break;
							case 43:
								activeForm = new AlertBox(Strings.getString(340), currentScreen, null, null);
								break;
							case 52:
								activeForm = new AlertBox(Strings.getString(15), currentScreen, null, session.undecodedSettings());
								break;
							case 57:
								activeForm = new AlertBox(Strings.getString(11), currentScreen, null, session.undecodedSettings());
								break;
							default:
								break;
						}
					}
					// Only screen 49 builds an error alert here; screens 18 and 36 draw whichever
					// error alert already exists.
					if ((errorAlert == null || errorAlert.screenId != currentScreen) && currentScreen == 49) {
						errorAlert = new AlertBox(Strings.getString(193), currentScreen, null, null);
					}
					switch (currentScreen) {
						case 18:
						case 36:
						case 49:
							errorAlert.paint(g);
							break;
						default:
							activeForm.paint(g);
							break;
					}
					cmd_height = screenHeight;
				}
			}

			// j is the popup offset, starting at 3 and growing by 10 per popup. k is 2, or the
			// close dialog's height plus 2. With three popups, j runs 3, 13, 23.
			int j = 3;
			int k;
			if (closeDialog != null) {
				k = closeDialog.height + 2;
			} else {
				k = 2;
			}
			// At most one of these layers is drawn, in this priority: the active dialog, then the
			// top menu, then the popup stack.
			if (activeDialog != null) {
				synchronized (activeDialog) {
					// A partial redraw with 0x10 repaints only the dialog, clears the flags and
					// returns. The close dialog and the soft keys are skipped.
					if (pendingCount != 0x7fffffff && (pendingCount & 0x10) > 0) {
						activeDialog.paintDialog(g, false);
						pendingCount = 0;
						return;
					}
					activeDialog.paintDialog(g, true);
				}
			} else if (!menuItems.isEmpty()) {
				synchronized (menuItems) {
					// A full redraw clears the background before drawing; only the last menu in
					// the vector is painted.
					if (pendingCount == 0x7fffffff) {
						g.setClip(0, 0, screenWidth, screenHeight);
						Strings.fillBackground(g, 0, 0, screenWidth, screenHeight);
					}

					((MenuItem) menuItems.lastElement()).paintMenu(g, 0);
					// A partial redraw with 0x8 stops after the menu.
					if (pendingCount != 0x7fffffff && (pendingCount & 0x8) > 0) {
						pendingCount = 0;
						return;
					}
				}
			} else if (!itemStack.isEmpty()) {
				synchronized (itemStack) {
					// A full redraw paints every popup from bottom to top, clearing the background
					// just before the last one. A partial redraw paints only the topmost popup.
					for (int l = 0; l < itemStack.size(); l++) {
						if (l == itemStack.size() - 1) {
							if (pendingCount == 0x7fffffff) {
								g.setClip(0, 0, screenWidth, screenHeight);
								Strings.fillBackground(g, 0, 0, screenWidth, screenHeight);
							}
							((MenuItem) itemStack.elementAt(l)).paintPopup(g, j, k);
						} else if (pendingCount == 0x7fffffff) {
							((MenuItem) itemStack.elementAt(l)).paintPopup(g, j, k);
						}
						j += 10;
					}

					if (pendingCount != 0x7fffffff && (pendingCount & 0x4) > 0) {
						paintCommands = false;
					}
				}
			}
			if (closeDialog != null) {
				synchronized (closeDialog) {
					// The second argument is true when the dialog fits below depth. For example,
					// with screenHeight 320, depth 20 and cmd_height 0, it is true while height is
					// under 298.
					closeDialog.paintDialog(g, closeDialog.height < screenHeight - depth - 2 - cmd_height);
					if (pendingCount == 0x10) {
						paintCommands = false;
					}
				}
			}

			// pick the soft keys for whatever is on top
			if (paintCommands) {
				g.setClip(0, 0, screenWidth, screenHeight);
				// A redraw of exactly 0x20 resets the clip but changes no soft keys.
				if (pendingCount != 0x20) {
					MenuItem topModal = getTopScreen();
					MenuItem topmost = getTopModal();

					// Soft keys are chosen from the modal returned by getTopModal first, then from
					// the screen returned by getTopScreen, then from currentScreen. Each branch
					// also stores one of the chosen commands in cancelCommand2. An active dialog
					// whose style is 4 leaves the keys as they were.
					if (activeDialog == null) {
						if (topmost != null) {
							switch (topmost.dialogType) {
								case 1:
									setSoftKeys(okCommand, null);
									cancelCommand2 = okCommand;
									break;
								case 2:
									setSoftKeys(cancelCommand, null);
									cancelCommand2 = cancelCommand;
									break;
								case 3:
									setSoftKeys(okCommand, cancelCommand);
									cancelCommand2 = okCommand;
									break;
								case 5:
									setSoftKeys(confirmCommand, deleteCommand);
									cancelCommand2 = confirmCommand;
									break;
								case 6:
									setSoftKeys(okCommand, copyCommand);
									cancelCommand2 = okCommand;
									break;
								case 7:
									setSoftKeys(deleteCommand2, null);
									cancelCommand2 = deleteCommand2;
									break;
								case 8:
									setSoftKeys(editCommand2, copyCommand);
									cancelCommand2 = editCommand2;
									break;
								case 9:
									setSoftKeys(confirmCommand, deleteCommand);
									cancelCommand2 = confirmCommand;
									break;
								default:
									setSoftKeys(backCommand2, cancelCommand);
									cancelCommand2 = backCommand2;
									break;
							}
						} else if (topModal != null) {
							setSoftKeys(backCommand2, cancelCommand);
							cancelCommand2 = backCommand2;
						} else {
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
									// On form screens, fields of type 5 or 10 get OK. Other fields
									// get Help, except on screen 9 when the focused label matches
									// a fixed string, where only Cancel is shown. Type 12 fields
									// on screens 57, 52, 30 and 1 get Back and Cancel. Screen 15
									// puts Next on the right and screen 41 has no right key.
									if (activeForm.getFieldType(activeForm.getFocusIndex()) != 5
											&& activeForm.getFieldType(activeForm.getFocusIndex()) != 10) {
										if (currentScreen == 9
												&& activeForm.getFieldLabel(activeForm.getFocusIndex()).compareTo(Strings.getString(197)) == 0) {
											setSoftKeys(cancelCommand, null);
											break;
										}
										if (currentScreen != 57 && currentScreen != 52 && currentScreen != 30 && currentScreen != 1
												|| activeForm.getFieldType(activeForm.getFocusIndex()) != 12) {
											if (currentScreen == 15) {
												setSoftKeys(helpCommand, nextCommand);
											} else if (currentScreen == 41) {
												setSoftKeys(helpCommand, null);
											} else {
												setSoftKeys(helpCommand, cancelCommand);
											}
											cancelCommand2 = helpCommand;
											break;
										}
										setSoftKeys(backCommand2, cancelCommand);
										cancelCommand2 = backCommand2;
										break;
									}
									if (currentScreen == 15) {
										setSoftKeys(okCommand, nextCommand);
									} else if (currentScreen == 41) {
										setSoftKeys(okCommand, null);
									} else {
										setSoftKeys(okCommand, cancelCommand);
									}
									cancelCommand2 = okCommand;
									break;
								case 6:
									// Window types 4 and 5 depend on the right soft key and on the
									// editing state. Type 4 shows only Back while not editing.
									switch (chatStore.getWindowType(chatStore.currentIndex)) {
										case 4:
										case 5:
											if (ChatSession.hasRightSoftKey) {
												if (!chatStore.getWindowView(chatStore.currentIndex).editing) {
													if (chatStore.getWindowType(chatStore.currentIndex) != 4) {
														setSoftKeys(joinCommand, backCommand);
														cancelCommand2 = joinCommand;
													} else {
														setSoftKeys(null, backCommand);
														cancelCommand2 = backCommand;
													}
												} else {
													setSoftKeys(sendCommand, cancelCommand3);
													cancelCommand2 = cancelCommand3;
												}
											} else {
												setSoftKeys(sendCommand, null);
												cancelCommand2 = sendCommand;
											}
											break;
										default:
											if (ChatSession.hasRightSoftKey) {
												setSoftKeys(sendCommand, cancelCommand3);
												cancelCommand2 = cancelCommand3;
											} else {
												setSoftKeys(sendCommand, null);
												cancelCommand2 = sendCommand;
											}
											break;
									}
									break;
								case 7:
									setSoftKeys(composeCommand, backCommand);
									cancelCommand2 = composeCommand;
									break;
								case 10:
									setSoftKeys(sendCommand, null);
									cancelCommand2 = sendCommand;
									break;
								case 18:
								case 36:
									setSoftKeys(backCommand, null);
									break;
								case 45:
									// Screen 45 offers OK only in state 2.
									if (keyHandler.state == 2) {
										setSoftKeys(okCommand, backCommand);
										cancelCommand2 = okCommand;
									} else {
										setSoftKeys(backCommand, null);
									}
									break;
								case 47:
									// A download with status 0 offers OK and Back. A finished
									// result offers OK and Cancel. Anything else offers Cancel
									// alone.
									if (downloadTask.status == 0) {
										setSoftKeys(okCommand, backCommand);
										cancelCommand2 = okCommand;
									} else if (downloadTask.result != null) {
										setSoftKeys(okCommand, cancelCommand);
										cancelCommand2 = okCommand;
									} else {
										setSoftKeys(cancelCommand, null);
										cancelCommand2 = cancelCommand;
									}
									break;
								case 48:
									// The right-hand command appears only when the chat view has
									// more than one page.
									if (!window.chatView.editing) {
										if (window.chatView.pages.size() > 1) {
											setSoftKeys(sendCommand, aboutCommand);
										} else {
											setSoftKeys(sendCommand, null);
										}
										cancelCommand2 = sendCommand;
									} else {
										setSoftKeys(backCommand2, cancelCommand);
										cancelCommand2 = backCommand2;
									}
									break;
								case 49:
									setSoftKeys(okCommand, nextCommand);
									cancelCommand2 = okCommand;
									break;
								case 50:
									setSoftKeys(sendCommand, null);
									cancelCommand2 = sendCommand;
									break;
								case 55:
									if (ChatSession.hasRightSoftKey) {
										setSoftKeys(sendCommand, settingsCommand);
									} else {
										setSoftKeys(sendCommand, null);
									}
									cancelCommand2 = sendCommand;
									break;
								case 59:
									setSoftKeys(backCommand2, backCommand);
									cancelCommand2 = backCommand2;
									break;
								default:
									break;
							}
						}
					} else if (activeDialog.style != 4) {
						setSoftKeys(cancelCommand, null);
						cancelCommand2 = cancelCommand;
					}
				}
			}
			// Flags are cleared only when a pass reaches this line; the early returns above may
			// leave them set.
			pendingCount = 0;
		}
	}

}
