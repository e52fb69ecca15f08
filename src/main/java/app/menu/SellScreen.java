/*
 * Lets the player choose quantities of inventory items to sell for half their value. The
 * constructor snapshots each category-0 slot into a Slot record (item, count, slot index) in
 * items, with a parallel counts vector of chosen quantities starting at 0. layout stacks the money
 * label, sale-value label, item list and detail label, and handleKey adjusts counts and
 * totalValue. commitSale credits the money, reduces the real inventory slots and drops rows that
 * run out, keeping list rows, items and counts at the same index.
 */
package app.menu;

import app.slot.Slot;
import app.ui.Dialog;
import app.ui.ItemList;
import app.ui.MarqueeLabel;
import app.ui.Panel;
import app.util.UiUtils;
import game.GameState;
import java.util.Vector;

public final class SellScreen extends Panel {
   private ItemList itemList = null;
   private MarqueeLabel coinsLabel = null;
   private MarqueeLabel valueLabel = null;
   private MarqueeLabel resultLabel = null;
   private Vector items = new Vector();
   private Vector counts = new Vector();
   /**
    * Sum of value / 2 over every chosen unit, kept in step with counts by the increase and
    * decrease keys.
    */
   private int totalValue = 0;
   private static String[] buttonLabels = new String[]{"返回", "确定卖出"};

   public SellScreen() {
      super("卖出");
      int[] indices = GameState.listItemsByType((byte)0, true);
      if (indices != null) {
         Slot slot = null;
         int count = 0;

         for(int i = 0; i < indices.length; ++i) {
            slot = new Slot();
            count = GameState.getSlotCount(indices[i]);
            slot.item = GameState.getSlotItem(indices[i]);
            slot.count = count;
            // The GameState slot id is kept so commitSale can reduce the matching slot.
            slot.index = indices[i];
            this.items.addElement(slot);
            this.counts.addElement(new Integer(0));
         }
      }

   }

   protected final void layout() {
      this.coinsLabel = new MarqueeLabel();
      this.coinsLabel.x = 0;
      this.coinsLabel.y = 0;
      this.coinsLabel.width = this.width;
      this.coinsLabel.height = UiUtils.lineHeight;
      this.coinsLabel.setText(new StringBuffer().append("拥有金钱:").append(GameState.money).toString());
      this.addChild(this.coinsLabel);
      int sepY = 0 + this.coinsLabel.height;
      this.addSeparator(sepY);
      sepY += 4;
      this.valueLabel = new MarqueeLabel();
      this.valueLabel.x = 0;
      this.valueLabel.y = sepY;
      this.valueLabel.width = this.width;
      this.valueLabel.height = UiUtils.lineHeight;
      this.valueLabel.setText(new StringBuffer().append("物品价值:0").toString());
      this.addChild(this.valueLabel);
      sepY += this.valueLabel.height;
      this.addSeparator(sepY);
      sepY += 4;
      this.itemList = new ItemList();
      this.itemList.x = 0;
      this.itemList.y = sepY;
      this.itemList.width = this.width;
      this.itemList.height = this.height - sepY - MarqueeLabel.GAP - 4;
      this.fillItemList();
      this.addChild(this.itemList);
      sepY += this.itemList.height;
      this.addSeparator(sepY);
      sepY += 4;
      this.resultLabel = new MarqueeLabel();
      this.resultLabel.x = 0;
      this.resultLabel.y = sepY;
      this.resultLabel.width = this.width;
      this.resultLabel.height = MarqueeLabel.GAP;
      this.updateDetail();
      this.addChild(this.resultLabel);
   }

   // items sell for half their value
   private void fillItemList() {
      Slot slot = null;

      for(int i = 0; i < this.items.size(); ++i) {
         slot = (Slot)this.items.elementAt(i);
         // Integer division: an item of value 25 sells for 12.
         this.itemList.add(slot.item.name, new StringBuffer().append(slot.item.value / 2).append("[").append(slot.count).append("]").append("<").append(0).append(">").toString());
      }

   }

   private void updateDetail() {
      int idx = this.itemList.getSelectedIndex();
      if (idx >= 0 && idx < this.items.size()) {
         Slot slot = (Slot)this.items.elementAt(idx);
         this.resultLabel.setText(slot.item.getInfo());
      }
   }

   public final void handleKey(int keyCode, int rawCode) {
      if (keyCode != 0 || rawCode != 0) {
         switch(keyCode) {
            case 50:
               this.itemList.selectPrevious();
               this.updateDetail();
               break;
            case 52: {
               int idx = this.itemList.getSelectedIndex();
               // Guards an empty list, where no row is selected.
               if (idx < 0 || idx >= this.items.size()) {
                  break;
               }
               int count = (Integer)this.counts.elementAt(idx);
               if (count != 0) {
                  Slot slot = (Slot)this.items.elementAt(idx);
                  --count;
                  this.totalValue -= slot.item.value / 2;
                  this.valueLabel.setText(new StringBuffer().append("物品价值:").append(this.totalValue).toString());
                  this.counts.setElementAt(new Integer(count), idx);
                  this.itemList.set(idx, slot.item.name, new StringBuffer().append(slot.item.value / 2).append("[").append(slot.count).append("]").append("<").append(count).append(">").toString());
               }
            }
            case 55:
            case 57:
            default:
               break;
            case 54: {
               int idx = this.itemList.getSelectedIndex();
               if (idx < 0 || idx >= this.items.size()) {
                  break;
               }
               int count = (Integer)this.counts.elementAt(idx);
               Slot slot = (Slot)this.items.elementAt(idx);
               // The chosen count is capped at the snapshot count: with 3 in the slot, a fourth
               // increase is ignored.
               if (count < slot.count) {
                  ++count;
                  this.totalValue += slot.item.value / 2;
                  this.valueLabel.setText(new StringBuffer().append("物品价值:").append(this.totalValue).toString());
                  this.counts.setElementAt(new Integer(count), idx);
                  this.itemList.set(idx, slot.item.name, new StringBuffer().append(slot.item.value / 2).append("[").append(slot.count).append("]").append("<").append(count).append(">").toString());
               }
               break;
            }
            case 56:
               this.itemList.selectNext();
               this.updateDetail();
               break;
            case 53: {
               // There is no money check here; confirming runs commitSale with whatever is
               // currently selected.
               Dialog d = Dialog.createList(buttonLabels, (byte)0, (byte)1, true);
               int res = d.run();
               if (res == 1) {
                  String title = d.getTitle();
                  if (title.equals("确定卖出")) {
                     this.commitSale();
                  }
               }
            }
         }
      }

   }

   private void commitSale() {
      // Money is credited first; each chosen count is then reset to zero and taken off both the
      // snapshot and the real slot through reduceSlot.
      GameState.money += this.totalValue;
      int count = 0;
      Slot slot = null;
      Vector removalQueue = new Vector();

      for(int i = 0; i < this.items.size(); ++i) {
         count = (Integer)this.counts.elementAt(i);
         if (count > 0) {
            slot = (Slot)this.items.elementAt(i);
            this.counts.setElementAt(new Integer(0), i);
            int remaining = slot.count - count;
            slot.count = remaining;
            GameState.reduceSlot(slot.index, count);
            // Emptied rows are only queued here so indices stay valid for the rest of the loop.
            if (remaining <= 0) {
               removalQueue.addElement(new Integer(i));
            } else {
               this.itemList.set(i, slot.item.name, new StringBuffer().append(slot.item.value / 2).append("[").append(remaining).append("]").append("<").append(0).append(">").toString());
            }
         }
      }

      // each earlier removal shifts the later indices down by one
      for(int i = 0; i < removalQueue.size(); ++i) {
         // The queue is in ascending order, e.g. queued rows 1 and 3: row 1 is removed first, then
         // the former row 3 sits at 3 - 1 = 2.
         int remIdx = (Integer)removalQueue.elementAt(i);
         this.itemList.remove(remIdx - i);
         this.items.removeElementAt(remIdx - i);
         this.counts.removeElementAt(remIdx - i);
      }

      this.totalValue = 0;
      this.coinsLabel.setText(new StringBuffer().append("拥有金钱:").append(GameState.money).toString());
      this.valueLabel.setText(new StringBuffer().append("物品价值:").append(this.totalValue).toString());
      // Refreshes the detail text, since the selected row may have been removed.
      this.updateDetail();
      Dialog.createTimed("卖出成功!", 3000L).run();
   }

   /**
    * Needs resultLabel, which exists only after layout.
    */
   public final void activate() {
      this.resultLabel.nudgeUp();
   }
}
