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
import unnamed.Browser;
import unnamed.CatalogModel;
import unnamed.Conversation;
import unnamed.Dialog;
import unnamed.Menu;
import unnamed.PageStack;

public final class MainCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
   public Vector chatList;
   public Vector contactItems;
   public Vector contactList;
   public Vector emoticons;
   public Vector avatars;
   public Vector avatars2;
   public Vector buddies;
   public Vector downloads;
   public Vector blockedList;
   public Vector bookmarks;
   public Vector folderItems;
   public Vector groups;
   public Hashtable cache;
   public static String accountName;
   public static String contentType;
   public static String currentUser;
   public static String lastInput;
   public static int cardCount;
   public static int loginType;
   public static int dealerIndex;
   public static boolean autoRefresh;
   public PageStack deckView;
   public Browser chatPanel;
   public CatalogModel boardController;
   public Menu mainMenu;
   public Menu buddyList;
   public Dialog contacts;
   public Dialog errorDialog;
   public boolean firstRun;
   public boolean connecting;
   public boolean blinkState;
   public int loginMode = 1;
   public int iconSize;
   public boolean enabled;
   public static byte displayMode;
   public static Font smallFont;
   public static int currentScreen;
   public static Conversation activeSettings;
   public static Hashtable imageCache;
   private boolean hasFocus;
   private boolean capturing;
   private boolean editing;
   private int captureStep;
   private AppHost midlet;
   private Command exitCommand;
   private Command cancelCommand;
   private Command aboutCommand;
   private Command cancelCommand2;
   private Command editCommand;
   private TextBox chatInput;
   private TextBox inputBox;
   private Thread workerThread;
   private EventDispatcher dispatcher;
   private Menu cardPanel;
   private boolean isNotified;
   private static boolean active;
   private static int counter;
   private static String cachedUrl;
   private static String savedTitle;
   private static String savedText;
   private static Vector choiceItems;
   public static String pendingTitle;
   public static String pendingText;
   private Command[] commands;
   private static String[] labels;

   public static Graphics screenGraphics;


   public static int counter2;

   /**
    * Writes a string value as the first record of the named recordstore
    *
    * @param record_type - name of the recordstore
    * @param data        - the value to be written
    */
   public static void writeRecord(String record_type, String data) {

      RecordStore recordStore = null;

      try {
         recordStore = MultiME.openRecordStore(record_type, true, "com.quavovia.Roshan.m");
         byte[] byteArray = data.getBytes();

         // On an empty store the added record receives id 1, which later writes overwrite.
         if (recordStore.getNumRecords() == 0) {
            recordStore.addRecord(byteArray, 0, byteArray.length);
         } else {
            // Overwrites record id 1, the id RMS gives the first record added to a store. Any
            // exception is swallowed, so a failed write leaves no trace.
            recordStore.setRecord(1, byteArray, 0, byteArray.length);
         }
      } catch (Exception ex) {
      } finally {
         closeStore(recordStore);
      }
   }

   /**
    * Update a value inside the recordstore
    * or if the data value is set to null then retrieve a record value
    *
    * @param record - key kept in the first record
    * @param data   - value kept in the second record, or null to read it
    * @return the stored value when reading and the key matches, otherwise null
    */
   public static String exchangeRecord(String record, String data) {
      RecordStore recordStore = null;

      try {
         byte[] byteArray = null;
         recordStore = MultiME.openRecordStore("42", true, "com.quavovia.Roshan.m");

         if (data != null) {
            byte[] b1 = record.getBytes();
            byteArray = data.getBytes();

            // Writes assume ids 1 and 2 already exist once the store is non-empty. Record 1 keeps
            // the key and record 2 the value.
            if (recordStore.getNumRecords() > 0) {
               recordStore.setRecord(1, b1, 0, b1.length);
               recordStore.setRecord(2, byteArray, 0, byteArray.length);
            } else {
               recordStore.addRecord(b1, 0, b1.length);
               recordStore.addRecord(byteArray, 0, byteArray.length);
            }
         } else {
            if (recordStore.getNumRecords() > 0) {
               String record_name = new String(recordStore.getRecord(1));
               // A value comes back only when the stored key equals the one asked for. Null is
               // returned after every write, on a key mismatch and on any error.
               if (record_name.equals(record))
                  return new String(recordStore.getRecord(2));
            }
         }
      } catch (Exception ex) {
      } finally {
         closeStore(recordStore);
      }
      return null;
   }

   /**
    * Remove all records that already match the specified data,
    * then add the data as a new record
    *
    * @param record_type - name of the recordstore
    * @param data        - the value to be stored
    */
   private static void replaceRecord(String record_type, String data) {
      RecordStore recordStore = null;
      RecordEnumeration enumeration = null;
      try {
         recordStore = MultiME.openRecordStore(record_type, true, "com.quavovia.Roshan.m");
         enumeration = recordStore.enumerateRecords(null, null, false);

         while (enumeration.hasNextElement()) {
            int record_id = enumeration.nextRecordId();
            // Only exact string matches are removed, and every duplicate goes. For example, a
            // store holding "a", "b", "a" becomes "b", then a new "a".
            if (data.compareTo(new String(recordStore.getRecord(record_id))) == 0)
               recordStore.deleteRecord(record_id);
         }

         enumeration.rebuild();
         enumeration.reset();
      } catch (Exception ex) {
      } finally {
         closeStore(recordStore);
         if (enumeration != null)
            enumeration.destroy();
      }

      // The store is reopened separately, so the add still happens when the deletion pass failed.
      try {
         recordStore = MultiME.openRecordStore(record_type, true, "com.quavovia.Roshan.m");
         recordStore.addRecord(data.getBytes(), 0, data.getBytes().length);
      } catch (Exception ex) {
      } finally {
         closeStore(recordStore);
      }
   }

   /**
    * Retrieves all records of an existing recordstore as strings
    *
    * @param record_type - name of the recordstore
    * @return vector_list - list of saved items
    */
   private static Vector loadRecordList(String record_type) {
      RecordStore recordStore = null;
      Vector vector_lst = new Vector();
      RecordEnumeration enumeration = null;

      try {
         // Opened without create, so a missing store yields an empty vector. The result is never
         // null.
         recordStore = MultiME.openRecordStore(record_type, false, "com.quavovia.Roshan.m");
         enumeration = recordStore.enumerateRecords(null, null, false);

         while (enumeration.hasNextElement()) {
            vector_lst.addElement(new String(enumeration.nextRecord()));
         }
      } catch (Exception ex) {
      } finally {
         closeStore(recordStore);

         if (enumeration != null)
            enumeration.destroy();
      }

      return vector_lst;
   }

   /**
    * Retrieves the list of stored history items
    *
    * @return items - vector list
    */
   public static Vector loadHistory() {
      RecordStore recordStore = null;
      Vector items = new Vector();
      RecordEnumeration enumeration = null;

      try {
         // Creates the store if it is absent; an empty store gives an empty vector.
         recordStore = MultiME.openRecordStore("41", true, "com.quavovia.Roshan.m");
         if (recordStore.getNumRecords() > 0) {
            enumeration = recordStore.enumerateRecords(null, null, false);
            byte[] s;

            while (enumeration.hasNextElement()) {
               s = enumeration.nextRecord();
               items.addElement(new String(s));
            }
         }
      } catch (Exception ex) {
      } finally {
         closeStore(recordStore);

         if (enumeration != null)
            enumeration.destroy();
      }
      return items;
   }

   /**
    * Store a maximum of 3 history items, dropping one
    * when the store is already full
    *
    * @param data - text value of the history
    */
   public static void appendHistory(String data, boolean stockitem) {
      RecordStore recordStore = null;
      RecordEnumeration enumeration = null;

      // The login type is prefixed to the data. For example, loginType 2 and data "x" are stored
      // as "CT:2:x".
      data = "CT:" + loginType + ":" + data;

      try {
         recordStore = MultiME.openRecordStore("41", true, "com.quavovia.Roshan.m");

         byte[] byteArray = data.getBytes();

         // With no comparator the RMS enumeration order is unspecified, so the record dropped here
         // is whichever id the enumeration yields first, not necessarily the oldest. The store
         // stays at three records at most.
         if (recordStore.getNumRecords() >= 3) {
            enumeration = recordStore.enumerateRecords(null, null, false);
            recordStore.deleteRecord(enumeration.nextRecordId());
         }
         recordStore.addRecord(byteArray, 0, byteArray.length);
      } catch (Exception ex) {
      } finally {
         closeStore(recordStore);

         if (enumeration != null)
            enumeration.destroy();
      }
   }

   /**
    * Canvas logic thread: loads the stored settings once, then handles
    * the camera size probe, blinking and periodic refresh
    */
   public final void run() {
      while (true) {
         if (hasFocus) {
            // The thread locks imageCache, so imageCache must be non-null before this loop runs.
            synchronized (imageCache) {
               RecordStore recordStore = null;
               try {
                  // Opened without create, so a missing store throws and is caught, and imageCache
                  // keeps its current entries.
                  recordStore = MultiME.openRecordStore("40", false, "com.quavovia.Roshan.m");
                  if (recordStore.getNumRecords() > 0) {
                     RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                     while (enumeration.hasNextElement()) {
                        byte[] input = enumeration.nextRecord();
                        ByteArrayInputStream byte_str = new ByteArrayInputStream(input);
                        DataInputStream reader = new DataInputStream(byte_str);
                        // Each record must hold two UTF strings, key then value. A shorter record
                        // throws, which ends the loop, so later records are not loaded.
                        String a = reader.readUTF();
                        String b = reader.readUTF();

                        imageCache.put(a, b);

                        reader.close();
                        byte_str.close();
                     }
                  }
               } catch (Exception ex) {
               } finally {
                  closeStore(recordStore);
               }
            }

            /*** load the stored settings ***/
            accountName = readRecordString(1);
            contentType = readRecordString(2);

            loginMode = readSetting(11);
            firstRun = (readSetting(18) == 1);

            boardController = new CatalogModel(this);
            boardController.start();
            boardController.loadImages = (readSetting(20) == 1);

            buddyList = new Menu(this);

            deckView = new PageStack(this, boardController);
            deckView.start();

            chatPanel = new Browser(this);
            chatPanel.start();

            startServices();

            setCommandListener(this);

            chatInput = new TextBox(ResourceStrings.get(343), "", 320, 0);
            chatInput.addCommand(editCommand);
            chatInput.addCommand(cancelCommand);
            chatInput.addCommand(aboutCommand);
            chatInput.addCommand(exitCommand);
            chatInput.setCommandListener(this);

            inputBox = new TextBox("", "", 320, 0);
            inputBox.addCommand(cancelCommand2);
            inputBox.addCommand(cancelCommand);
            inputBox.setCommandListener(this);

            dispatcher = new EventDispatcher(this, midlet, boardController, deckView);
            dispatcher.start();

            // Setting text 1 must be non-empty and store "25" must hold a string; otherwise
            // connecting is set and the dialog for screen 49 is shown instead.
            if (activeSettings.getText((short) 1).length() > 0 && readFirstString("25") != null) {
               showAlert();

               // An automatic switchAccount needs numbers 5 and 8 equal to 1 and both texts 1 and
               // 2 non-empty.
               if (activeSettings.getNumber((short) 5).intValue() == 1 && activeSettings.getNumber((short) 8).intValue() == 1 && activeSettings.getText((short) 1).length() > 0 && activeSettings.getText((short) 2).length() > 0) {
                  // iconSize is forced to 1 unless number 7 is 1; otherwise it keeps its current
                  // value.
                  if (activeSettings.getNumber((short) 7).intValue() != 1) {
                     iconSize = 1;
                  }

                  switchAccount(activeSettings.getText((short) 1),
                        activeSettings.getText((short) 2));
               }
            } else {
               connecting = true;
               errorDialog = new Dialog(ResourceStrings.get(193), 49, null, null);
               currentScreen = 49;
            }

            mainMenu = new Menu(this, false);

            cardPanel = new Menu(this, false);
            groups = new Vector();

            releaseLoader();

            // Clearing hasFocus makes this whole setup run once each time hasFocus is set.
            hasFocus = false;

            wake(Integer.MAX_VALUE);
         } else if (capturing) {
            // try each snapshot size once and remember whether it worked
            if (captureStep <= 8) {
               VideoControl video;
               Player p = null;
               Player player;

               try {
                  try {
                     // Falls back to video capture when an image capture player cannot be created.
                     player = Manager.createPlayer("capture://image");
                  } catch (Exception ex) {
                     player = Manager.createPlayer("capture://video");
                  }

                  p = player;

                  player.realize();
                  video = (VideoControl) ((Controllable) player).getControl("VideoControl");
                  video.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);

                  // The display size is set only when dealerIndex is 1: 120x160, or 116x108 when
                  // currentUser contains the named model string.
                  if (dealerIndex == 1) {
                     if (currentUser.indexOf("EricssonW300c") < 0) {
                        video.setDisplaySize(120, 160);
                     } else {
                        video.setDisplaySize(116, 108);
                     }
                  }
                  player.start();

                  String param = null;

                  // Only steps 1 to 8 name a size. Any other step still opens and closes a player
                  // but records nothing.
                  switch (captureStep) {
                     default:
                        break;

                     case 1:
                        param = "&width=128&height=160";
                        break;

                     case 2:
                        param = "&width=240&height=320";
                        break;

                     case 3:
                        param = "&width=288&height=352";
                        break;

                     case 4:
                        param = "&width=480&height=640";
                        break;

                     case 5:
                        param = "&width=160&height=120";
                        break;

                     case 6:
                        param = "&width=320&height=240";
                        break;

                     case 7:
                        param = "&width=352&height=288";
                        break;

                     case 8:
                        param = "&width=640&height=480";
                        break;
                  }
                  if (param != null) {
                     try {
                        video.getSnapshot("encoding=jpeg" + param);
                        // Each size step is stored once, as 1 if the snapshot succeeded and 0 if
                        // it threw.
                        saveCounter(captureStep, 1);
                     } catch (Exception ex) {
                        saveCounter(captureStep, 0);
                     }
                  }
               } catch (Exception mex) {
               } finally {
                  // p is set only after a player exists. A failing stop is ignored so that close
                  // still runs.
                  if (p != null) {
                     try {
                        p.stop();
                     } catch (Exception ex) {
                     }
                     p.close();
                  }
               }

               captureStep++;

               // contacts is locked here, so it must be non-null while capturing is true.
               synchronized (contacts) {
                  // Progress is computed after the increment. For example, finishing step 8 shows
                  // 90%, so the text never reaches 100%.
                  contacts.setMessage(ResourceStrings.get(238) + (captureStep * 10) + "%");
               }
            } else {
               // After step 8 the probe ends for good: capturing is cleared and setting 9 is
               // stored as 1.
               capturing = false;
               saveSetting(9, 1);
               releaseLoader();

               buildDefaultMenu();
               wake(Integer.MAX_VALUE);
            }

            repaint();
         } else if (editing) {
            editing = false;
            wake(Integer.MAX_VALUE);
         } else if (isNotified) {
            isNotified = false;
            // Strings are reloaded before the caches are cleared and the main menu is rebuilt.
            ResourceStrings.init();
            clearCache();
            cache.clear();
            mainMenu = new Menu(this, false);
            refreshMainMenu();
            reloadView();
         } else if (active && !autoRefresh) {
            blinkState = !blinkState;
            wake(1);
            try {
               Thread.sleep(750);
            } catch (Exception e) {
            }
         } else if (active || !autoRefresh) {
            // On screen 6 this ticks every 250 ms and toggles blinkState on every third tick,
            // about 750 ms. Leaving screen 6 resets counter and autoRefresh.
            if (active && autoRefresh) {
               if (currentScreen != 6) {
                  counter = 0;
                  autoRefresh = false;
               } else {
                  try {
                     Thread.sleep(250);
                  } catch (Exception e) {
                  }
                  if (counter == 2) {
                     blinkState = !blinkState;
                     counter = 0;
                     wake(Integer.MAX_VALUE);
                  } else {
                     counter++;
                     wake(2);
                  }
               }
            } else {
               // When neither flag is set, the thread waits up to 30 s or until notified on this
               // canvas.
               synchronized (this) {
                  try {
                     this.wait(30000);
                  } catch (Exception e) {
                  }
               }
            }
         } else {
            // With autoRefresh but not active, wake(2) runs every 250 ms on screen 6. Any other
            // screen stops the refresh.
            if (currentScreen == 6) {
               synchronized (this) {
                  try {
                     Thread.sleep(250);
                  } catch (Exception e) {
                  }
               }
               wake(2);
            } else {
               counter = 0;
               autoRefresh = false;
            }
         }
      }
   }

   /**
    * Pass the given position on to the deck view
    *
    * @param x  - x position
    * @param y  - y position
    */
   public final void onPointerDrag(int x, int y) {
      deckView.drag(x, y);
   }

   /**
    * Retrieve the line height of the graphics' current font
    */
   public static int getLineHeight(Graphics graphics) {
      // A baseline above 4 pixels serves as the line height; a smaller one falls back to the full
      // font height. For example, baseline 12 and height 15 give 12.
      if (graphics.getFont().getBaselinePosition() > 4) {
         return graphics.getFont().getBaselinePosition();
      } else {
         return graphics.getFont().getHeight();
      }
   }

   /**
    * Start a 500 ms vibration; the argument is not used
    *
    * @param duration
    */
   public final void vibrate(int duration) {
      try {
         // The duration is fixed at 500 ms. Errors, such as having no vibrator, are ignored.
         midlet.vibrator.vibrate(500);
      } catch (Exception ex) {
      }
   }

   /**
    * Close the recordstore
    *
    * @param recordStore
    */
   public static final void closeStore(RecordStore recordStore) {
      try {
         // Accepts null and ignores close errors, so callers can use it in finally blocks.
         if (recordStore != null)
            recordStore.closeRecordStore();
      } catch (Exception ex) {
      }
   }

   /**
    * Delete recordstore 32 and its contents
    */
   public static final void deleteStore() {
      try {
         // Deleting a store that does not exist throws, and that exception is ignored.
         MultiME.deleteRecordStore("32", "com.quavovia.Roshan.m");
      } catch (Exception ex) {
      }
   }

   private void showPrompt() {
      showTextInput(ResourceStrings.get(323), ResourceStrings.get(162), 320, 0, 54);
   }

   /**
    * Clear the buttons set for command menu list
    */
   private void clearCommands() {
      // Only the first two command slots are cleared.
      commands[0] = null;
      commands[1] = null;
   }

   /**
    * Clears all the list vectors holding previous data
    */
   public final void clearAllLists() {
      // Only these eleven vectors are emptied; cache and groups keep their contents.
      chatList.removeAllElements();
      contactItems.removeAllElements();
      contactList.removeAllElements();
      emoticons.removeAllElements();
      avatars2.removeAllElements();
      buddies.removeAllElements();
      avatars.removeAllElements();
      downloads.removeAllElements();
      blockedList.removeAllElements();
      bookmarks.removeAllElements();
      folderItems.removeAllElements();
   }

   public final synchronized void clearCachedUrl() {
      cachedUrl = null;
   }
}
