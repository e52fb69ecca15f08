/*
 * Lists the saves returned by GameState.loadSwords in a selector strip and loads the chosen one.
 * On confirm it clears GameState.currentMap, schedules a new BattleScreen as the next screen,
 * copies the save into the game with pushToGame and closes the parent with result 1; non-premium
 * players first see a notice dialog created with -1 as its duration.
 */
package app.menu;

import app.ui.Dialog;
import app.ui.Panel;
import app.ui.SelectorStrip;
import app.screen.BattleScreen;
import game.GameState;
import game.PlayerSave;
import main.GameScreen;

public final class ReadScreen extends Panel {
   private SelectorStrip menu = null;
   /**
    * Filled in layout, so handleKey depends on layout having run; an empty save slot is a null
    * entry.
    */
   private PlayerSave[] saves = null;
   private static String[] labels = new String[]{"返回", "读取"};

   public ReadScreen() {
      super("");
   }

   public final void handleKey(int keyCode, int rawCode) {
      switch(keyCode) {
         case 50:
            this.menu.selectPrevious();
            break;
         case 53:
            int idx = this.menu.getSelectedIndex();
            // Confirming a null entry does nothing.
            if (this.saves[idx] != null) {
               Dialog d = Dialog.createList(labels, (byte)0, (byte)1, true);
               int res = d.run();
               if (res == 1) {
                  String title = d.getTitle();
                  if (title.equals("读取")) {
                     GameState.currentMap = null;
                     if (GameState.isPremium()) {
                        GameScreen.instance.currentState.setNextScreen(new BattleScreen());
                     } else {
                        Dialog.createTimed("使用一次性付费,\n游戏中不再需要扣费,超强装备,金钱完全免费用,\n还有更多惊喜等着你!\n按右键秘籍菜单可查看", -1L).run();
                        GameScreen.instance.currentState.setNextScreen(new BattleScreen());
                     }

                     // Runs after the next screen is chosen and before the parent is closed with
                     // result 1.
                     this.saves[idx].pushToGame();
                     this.parent.closeWithResult(1);
                  }
               }
            }
         case 54:
         case 55:
         case 57:
         default:
            break;
         case 56:
            this.menu.selectNext();
      }

   }

   protected final void layout() {
      this.saves = GameState.loadSwords();
      this.menu = new SelectorStrip(this.saves);
      this.menu.x = 0;
      this.menu.y = 0;
      this.menu.width = this.width;
      this.menu.height = this.height;
      this.addChild(this.menu);
   }

   public final void activate() {
   }
}
