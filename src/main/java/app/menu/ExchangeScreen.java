/*
 * Lets the player choose quantities of a fixed set of items to buy with in-game money, with a
 * separate money exchange entry as the top row of the list. The constructor resolves item ids into
 * items, and layout stacks the money label, cost label, item list and detail label and fills the
 * list. handleKey then adjusts three parallel vectors (items, selectedCounts, ownedCounts)
 * together with the running totalCost, where list row i + 1 matches vector index i. commitExchange
 * charges the whole total and moves every selected count into the inventory. layout must run
 * before handleKey or activate, because every label and the list are created there.
 */
package app.menu;

import app.service.AppUtil;
import app.ui.Dialog;
import app.ui.ItemList;
import app.ui.MarqueeLabel;
import app.ui.Panel;
import app.util.UiUtils;
import app.inventory.BaseItem;
import game.GameState;
import java.util.Vector;

public final class ExchangeScreen extends Panel {
   /**
    * Holds only ids that resolved to an item, so it can be shorter than the constructor's array;
    * selectedCounts and ownedCounts are filled in the same order by fillItemList and share its
    * indexing.
    */
   private Vector items = new Vector();
   private Vector selectedCounts = new Vector();
   private Vector ownedCounts = new Vector();
   /**
    * Sum of item.value over every selected unit, kept in step with selectedCounts by the increase
    * and decrease keys and set back to zero after a purchase.
    */
   private int totalCost = 0;
   private ItemList itemList = null;
   private MarqueeLabel coinsLabel = null;
   private MarqueeLabel costLabel = null;
   private MarqueeLabel resultLabel = null;
   private static String[] buttonLabels = new String[]{"返回", "确定购买"};

   public ExchangeScreen(int[] itemIds) {
      super("");
      BaseItem item = null;

      // Ids for which GameState.getItem returns null are skipped, e.g. ids {5, 9} where 9 has no
      // item give a one-element items vector.
      for(int i = 0; i < itemIds.length; ++i) {
         item = GameState.getItem(itemIds[i]);
         if (item != null) {
            this.items.addElement(item);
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
      // Each section is followed by a separator and a 4-pixel gap; sepY tracks the next free y
      // position.
      int sepY = 0 + this.coinsLabel.height;
      this.addSeparator(sepY);
      sepY += 4;
      this.costLabel = new MarqueeLabel();
      this.costLabel.x = 0;
      this.costLabel.y = sepY;
      this.costLabel.width = this.width;
      this.costLabel.height = UiUtils.lineHeight;
      this.costLabel.setText(new StringBuffer().append("需要金钱:").append(this.totalCost).toString());
      this.addChild(this.costLabel);
      sepY += this.costLabel.height;
      this.addSeparator(sepY);
      sepY += 4;
      this.itemList = new ItemList();
      this.itemList.x = 0;
      this.itemList.y = sepY;
      this.itemList.width = this.width;
      // The list takes the height left after both header lines and after the bottom detail label
      // of height MarqueeLabel.GAP with its own 4-pixel gap.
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
      // Runs only after fillItemList, so the selected index already refers to a filled row.
      this.updateDetail();
      this.addChild(this.resultLabel);
   }

   // row 0 is the money exchange entry, item rows follow
   private void fillItemList() {
      BaseItem item = null;
      this.itemList.add("兑换金钱", "2元");

      for(int i = 0; i < this.items.size(); ++i) {
         item = (BaseItem)this.items.elementAt(i);
         int owned = GameState.countOf(item);
         // Owned counts are a snapshot taken when the list is built; only commitExchange updates
         // them afterwards.
         this.ownedCounts.addElement(new Integer(owned));
         // Row text is value[owned]<selected>, e.g. value 50 with 3 owned and none chosen reads
         // 50[3]<0>; every handler rebuilds this same format when a count changes.
         this.itemList.add(item.name, new StringBuffer().append(item.value).append("[").append(owned).append("]").append("<").append(0).append(">").toString());
         this.selectedCounts.addElement(new Integer(0));
      }

   }

   private void updateDetail() {
      int idx = this.itemList.getSelectedIndex();
      if (idx == 0) {
         this.resultLabel.setText(ShopScreen.descriptions[0]);
      } else {
         // Item rows sit one below their vector index; the bounds check leaves the old text when
         // no item matches.
         --idx;
         if (idx >= 0 && idx < this.items.size()) {
            BaseItem item = (BaseItem)this.items.elementAt(idx);
            this.resultLabel.setText(item.getInfo());
         }

      }
   }

   public final void handleKey(int keyCode, int rawCode) {
      // An event where both codes are zero is ignored.
      if (keyCode != 0 || rawCode != 0) {
         switch(keyCode) {
            case 50:
               this.itemList.selectPrevious();
               this.updateDetail();
               break;
            case 52: {
               int idx = this.itemList.getSelectedIndex();
               // Row 0 has no count, and a count already at zero is left alone, so totalCost never
               // goes below the cost of what is selected.
               if (idx != 0) {
                  --idx;
                  int count = (Integer)this.selectedCounts.elementAt(idx);
                  if (count != 0) {
                     BaseItem item = (BaseItem)this.items.elementAt(idx);
                     int owned = (Integer)this.ownedCounts.elementAt(idx);
                     --count;
                     this.totalCost -= item.value;
                     this.costLabel.setText(new StringBuffer().append("需要金钱:").append(this.totalCost).toString());
                     this.selectedCounts.setElementAt(new Integer(count), idx);
                     this.itemList.set(idx + 1, item.name, new StringBuffer().append(item.value).append("[").append(owned).append("]").append("<").append(count).append(">").toString());
                  }
               }
            }
            default:
               break;
            case 54: {
               int idx = this.itemList.getSelectedIndex();
               if (idx != 0) {
                  --idx;
                  int count = (Integer)this.selectedCounts.elementAt(idx);
                  BaseItem item = (BaseItem)this.items.elementAt(idx);
                  int owned = (Integer)this.ownedCounts.elementAt(idx);
                  // An item not yet owned needs a free inventory slot; with none free a timed
                  // notice appears and the method returns with the count unchanged.
                  if (owned == 0 && GameState.countFreeSlots() == 0) {
                     Dialog.createTimed("背包已满", 3000L).run();
                     return;
                  }

                  // Owned plus selected is capped at 255: with 250 owned and 5 selected, 5 + 1 +
                  // 250 = 256, so a sixth increase is refused.
                  if (count + 1 + owned <= 255) {
                     ++count;
                     this.totalCost += item.value;
                     this.costLabel.setText(new StringBuffer().append("需要金钱:").append(this.totalCost).toString());
                     this.selectedCounts.setElementAt(new Integer(count), idx);
                     this.itemList.set(idx + 1, item.name, new StringBuffer().append(item.value).append("[").append(owned).append("]").append("<").append(count).append(">").toString());
                  }
               }
            }
            case 51:
            case 55:
            case 57:
               break;
            case 56:
               this.itemList.selectNext();
               this.updateDetail();
               break;
            case 53: {
               int idx = this.itemList.getSelectedIndex();
               // Confirming on row 0 runs the money exchange at once, independent of totalCost;
               // premium players skip tryPurchase. On success money rises by 3000,
               // GameState.addItem(1001, 2) is called, the money label is refreshed and the
               // purchase is recorded.
               if (idx == 0) {
                  boolean ok = false;
                  if (GameState.isPremium()) {
                     ok = true;
                  } else {
                     ok = ShopScreen.tryPurchase(ShopScreen.descriptions[0], 3, 0);
                  }

                  if (ok) {
                     GameState.money += 3000;
                     GameState.addItem(1001, 2);
                     Dialog.createTimed("兑换成功!", 3000L).run();
                     this.coinsLabel.setText(new StringBuffer().append("拥有金钱:").append(GameState.money).toString());
                     AppUtil.recordPurchase(String.valueOf(3), 0);
                  } else {
                     Dialog.createTimed("兑换失败!", 3000L).run();
                  }
               } else {
                  // Any item row opens a back/confirm list; only a confirmed choice titled with
                  // the confirm label and a positive total goes on, and a total of 120 against 100
                  // money shows the not-enough-money notice and keeps the selection.
                  Dialog d = Dialog.createList(buttonLabels, (byte)0, (byte)1, true);
                  int res = d.run();
                  if (res == 1) {
                     String title = d.getTitle();
                     if (title.equals("确定购买") && this.totalCost > 0) {
                        if (this.totalCost > GameState.money) {
                           Dialog.createTimed("金钱不足", 3000L).run();
                        } else {
                           this.commitExchange();
                        }
                     }
                  }
               }
            }
         }
      }

   }

   private void commitExchange() {
      // Money is deducted once for the whole selection before any item is granted; each selected
      // count is then reset to 0, added to ownedCounts, passed to GameState.addItemStack and
      // redrawn at row i + 1.
      GameState.money -= this.totalCost;
      int owned = 0;
      int count = 0;
      BaseItem item = null;

      for(int i = 0; i < this.selectedCounts.size(); ++i) {
         count = (Integer)this.selectedCounts.elementAt(i);
         if (count > 0) {
            item = (BaseItem)this.items.elementAt(i);
            this.selectedCounts.setElementAt(new Integer(0), i);
            owned = (Integer)this.ownedCounts.elementAt(i);
            this.ownedCounts.setElementAt(new Integer(owned + count), i);
            GameState.addItemStack(item, count);
            this.itemList.set(i + 1, item.name, new StringBuffer().append(item.value).append("[").append(owned + count).append("]").append("<").append(0).append(">").toString());
         }
      }

      this.totalCost = 0;
      this.coinsLabel.setText(new StringBuffer().append("拥有金钱:").append(GameState.money).toString());
      this.costLabel.setText(new StringBuffer().append("需要金钱:").append(this.totalCost).toString());
      Dialog.createTimed("购买成功!", 3000L).run();
   }

   /**
    * Needs resultLabel, which exists only after layout.
    */
   public final void activate() {
      this.resultLabel.nudgeUp();
   }
}
