/*
 * Shows the inventory slots of one item category and lets the player use or discard them. layout
 * asks GameState for the category's slot ids, keeps them in itemIds with each slot item's info
 * text in itemDescs at the same index, and mirrors both in the item list; every removal takes the
 * same index out of all three so rows stay aligned with their slot. handleKey drives selection and
 * the action dialogs through keyCode, and scrolling of the info label through rawCode. Using a
 * type-1 item ends in Potion.use with either one chosen entry or all active entries as targets.
 */
package app.menu;

import app.inventory.BaseItem;
import app.inventory.Potion;
import app.ui.Dialog;
import app.ui.ItemList;
import app.ui.MarqueeLabel;
import app.ui.Panel;
import game.GameState;
import game.Hero;
import java.util.Vector;

public final class InventoryScreen extends Panel {
   private static String[] actionLabels = new String[]{"使用", "丢弃", "返回"};
   private static String[] returnDiscardLabels = new String[]{"返回", "丢弃"};
   /**
    * Passed to GameState.listItemsByType in layout; -1 is only the value before the constructor
    * assigns it.
    */
   private byte category = -1;
   private ItemList itemList = null;
   private MarqueeLabel infoLabel = null;
   /**
    * Holds slot ids, not item ids; list row idx, itemIds idx and itemDescs idx refer to the same
    * slot.
    */
   private Vector itemIds = new Vector();
   private Vector itemDescs = new Vector();

   public InventoryScreen(String title, byte category) {
      super(title);
      this.category = category;
   }

   protected final void layout() {
      this.itemList = new ItemList();
      this.itemList.x = 0;
      this.itemList.y = 0;
      this.itemList.width = this.width;
      this.itemList.height = this.height - MarqueeLabel.GAP - 4;
      int[] ids = GameState.listItemsByType(this.category, true);
      // A null result leaves the list empty, and the info label then gets no text.
      if (ids != null) {
         for(int i = 0; i < ids.length; ++i) {
            this.itemIds.addElement(new Integer(ids[i]));
         }
      }

      if (this.itemIds.size() > 0) {
         BaseItem item = null;

         for(int i = 0; i < this.itemIds.size(); ++i) {
            Integer slotId = (Integer)this.itemIds.elementAt(i);
            item = GameState.getSlotItem(slotId);
            int count = GameState.getSlotCount(slotId);
            this.itemList.add(item.name, new StringBuffer().append("").append(count).toString());
            // Descriptions are cached once here, so later count changes only touch the list rows.
            this.itemDescs.addElement(item.getInfo());
         }
      }

      this.addChild(this.itemList);
      int sepY = 0 + this.itemList.height;
      this.addSeparator(sepY);
      sepY += 4;
      this.infoLabel = new MarqueeLabel();
      this.infoLabel.x = 0;
      this.infoLabel.y = sepY;
      this.infoLabel.width = this.width - 8;
      this.infoLabel.height = MarqueeLabel.GAP;
      if (this.itemDescs.size() > 0) {
         this.infoLabel.setText((String)this.itemDescs.elementAt(0));
      }

      this.addChild(this.infoLabel);
   }

   public final void handleKey(int keyCode, int rawCode) {
      if (keyCode != 0 || rawCode != 0) {
         switch(keyCode) {
            case 50:
               this.itemList.selectPrevious();
               this.updateDetail();
               break;
            case 53:
               int idx = this.itemList.getSelectedIndex();
               // The bounds check covers an empty list, where the selected index has no slot.
               if (idx >= 0 && idx < this.itemIds.size()) {
                  Integer slotId = (Integer)this.itemIds.elementAt(idx);
                  int slot = slotId;
                  BaseItem item = GameState.getSlotItem(slot);
                  if (item != null) {
                     Dialog d = null;
                     // Type 1 items get use/discard/back, type 15 leaves the switch before any
                     // dialog, and every other type gets back/discard only.
                     if (item.type == 1) {
                        d = Dialog.createList(actionLabels, (byte)0, (byte)1, true);
                     } else {
                        // items of type 15 offer no actions
                        if (item.type == 15) {
                           break;
                        }
                        d = Dialog.createList(returnDiscardLabels, (byte)0, (byte)1, true);
                     }

                     int choice = d.run();
                     // Choice 1 means an entry was confirmed; its label is then read with
                     // getTitle.
                     if (choice == 1) {
                        String title = d.getTitle();
                        Hero hero;
                        Dialog list;
                        int choice2;
                        String title2;
                        if (title.equals("使用")) {
                           // The cast relies on type-1 items being Potion instances.
                           Potion potion = (Potion)item;
                           hero = null;
                           // Scope 1 asks the player to pick one entry by label from
                           // GameState.activeEntries and resolves the label back to a Hero;
                           // without a match nothing is consumed.
                           if (potion.targetScope == 1) {
                              String[] names = new String[GameState.activeEntries.length];

                              for(int i = 0; i < names.length; ++i) {
                                 names[i] = GameState.activeEntries[i].label;
                              }

                              list = Dialog.createList(names, (byte)0, (byte)1, true);
                              choice2 = list.run();
                              if (choice2 == 1) {
                                 title2 = list.getTitle();
                                 hero = GameState.findEntryByName(title2);
                                 if (hero != null) {
                                    // The slot is read again after the dialog and must still hold
                                    // a type-1 item before one unit is taken.
                                    item = GameState.getSlotItem(slot);
                                    if (item != null && item.type == 1) {
                                       // One unit is removed first; when the count reaches zero
                                       // the row and both vectors lose index idx together,
                                       // otherwise the row shows the new count.
                                       GameState.reduceSlot(slot, 1);
                                       int count = GameState.getSlotCount(slot);
                                       if (count <= 0) {
                                          this.itemList.remove(idx);
                                          this.itemIds.removeElementAt(idx);
                                          this.itemDescs.removeElementAt(idx);
                                       } else {
                                          this.itemList.set(idx, item.name, new StringBuffer().append("").append(count).toString());
                                       }

                                       // The chosen hero is passed as both of the first two
                                       // arguments, with null as the third.
                                       item.use(hero, hero, null);
                                    }
                                 }
                              }
                           } else {
                              // Any other scope offers an apply-to-all choice; on confirm one unit
                              // is consumed and use gets activeEntries[0] plus the whole
                              // activeEntries array.
                              list = Dialog.createList(new String[]{"全部", "返回"}, (byte)0, (byte)1, true);
                              choice2 = list.run();
                              if (choice2 == 1) {
                                 title2 = list.getTitle();
                                 if (title2.equals("全部")) {
                                    GameState.reduceSlot(slot, 1);
                                    int count = GameState.getSlotCount(slot);
                                    if (count <= 0) {
                                       this.itemList.remove(idx);
                                       this.itemIds.removeElementAt(idx);
                                       this.itemDescs.removeElementAt(idx);
                                    } else {
                                       this.itemList.set(idx, potion.name, new StringBuffer().append("").append(count).toString());
                                    }

                                    potion.use(GameState.activeEntries[0], null, GameState.activeEntries);
                                 }
                              }
                           }
                        } else if (title.equals("丢弃")) {
                           // The row is removed without reading the count back, so discard treats
                           // the whole slot as gone; 999 is passed as the amount.
                           GameState.reduceSlot(slot, 999);
                           this.itemList.remove(idx);
                           this.itemIds.removeElementAt(idx);
                           this.itemDescs.removeElementAt(idx);
                        }
                     }
                  }
               }
               break;
            case 54:
            case 55:
            case 57:
            default:
               break;
            case 56:
               this.itemList.selectNext();
               this.updateDetail();
         }

         // Runs after the keyCode switch on every event, so one event can both move the selection
         // and scroll; only rawCode 51 (up) and 57 (down) act.
         switch(rawCode) {
            case 51:
               this.infoLabel.scrollUp();
               break;
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            default:
               break;
            case 57:
               this.infoLabel.scrollDown();
         }
      }

   }

   private void updateDetail() {
      int idx = this.itemList.getSelectedIndex();
      // Indices outside itemDescs leave the previous text; otherwise the label is reset before
      // taking the new row's text.
      if (idx >= 0 && idx < this.itemDescs.size()) {
         this.infoLabel.reset();
         this.infoLabel.setText((String)this.itemDescs.elementAt(idx));
      }
   }

   /**
    * Needs infoLabel, which exists only after layout.
    */
   public final void activate() {
      this.infoLabel.nudgeUp();
   }
}
