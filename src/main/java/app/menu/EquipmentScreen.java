/*
 * Builds a list of pack items of one slot kind that the given hero can equip, pairing each row
 * with its pack slot and a line of stat differences against the currently equipped item. layout
 * appends to the list, entries and lines together, so row i of each refers to the same item.
 * Moving the highlight refreshes the marquee with that row's line, the select key closes the
 * parent with result 1, and selectedId maps the highlighted row back to its pack index.
 */
package app.menu;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.inventory.BaseItem;
import app.inventory.Equipment;
import app.slot.Slot;
import app.ui.ItemList;
import app.ui.MarqueeLabel;
import app.ui.Panel;
import game.GameState;
import game.Hero;

/** Lists equipment of one slot kind for the active hero */
public final class EquipmentScreen extends Panel {
	/** Currently equipped instance compared against the list highlight */
    private Equipment equipped = null;
    /** Equipment slot category shown in this screen*/
	private byte kind = -1;
	/** Scrollable list of equippable item names*/
	private ItemList list = null;
	/** Status text area for the currently selected item*/
	private MarqueeLabel infoPanel = null;
	/** Slots matching the list rows */
	private Vector entries = new Vector();
	/** Stat-difference lines, one per list row */
	private Vector lines = new Vector();
	/** Hero whose usable equipment is listed */
	private Hero hero = null;
	
    /**
     * Only stores the inputs; nothing is built until layout runs. equipped may be null to compare
     * against bare stats, and hero may be null to skip the per-hero filter.
     */
    public EquipmentScreen(Equipment equipped, byte kind, Hero hero) {
        super("装备");
        this.equipped = equipped;
        this.kind = kind;
        this.hero = hero;
    }

    /**
     * The list leaves room at the bottom for a 4-pixel separator and a marquee of MarqueeLabel.GAP
     * height; with a panel height of 200 and a GAP of 30, the list covers 0 to 165, the separator
     * sits at 166 and the marquee spans 170 to 200.
     */
    protected final void layout() {
        list = new ItemList();
        
    	list.x = 0;
    	list.y = 0;
    	list.width = this.width;
    	list.height = this.height - MarqueeLabel.GAP - 4;
           
        int[] packIdx;

        // When GameState returns null, no rows are added, but the list and marquee are still
        // attached below.
        if ((packIdx = GameState.listItemsByRank(kind, true)) != null) {
            // filter some unequippable items
            int[] filteredPackIdx;

            if (packIdx != null && packIdx.length > 0) {
                if (hero == null) {
                    filteredPackIdx = packIdx;
                } else {
                    // Keeps only slots holding a combat-type item that is not in use and whose
                    // heroMask has the hero's typeId bit; shift binds tighter than &, so typeId 2
                    // tests bit value 4, which a mask of 5 (binary 101) passes and a mask of 3
                    // fails.
                    Vector usable = new Vector();
                    for (int i = 0; i < packIdx.length; ++i) {
                        BaseItem item;
                        if ((item = GameState.getSlotItem(packIdx[i])) != null && item.isCombatType()
                                && !GameState.isInUse(packIdx[i])
                                && (((Equipment) item).heroMask & 1 << hero.typeId) != 0) {
                            usable.addElement(new Integer(packIdx[i]));
                        }
                    }
                    if (usable.isEmpty()) {
                        filteredPackIdx = null;
                    } else {
                        int[] copy = new int[usable.size()];
                        for (int i = 0; i < copy.length; ++i) {
                            copy[i] = ((Integer) usable.elementAt(i)).intValue();
                        }
                        filteredPackIdx = copy;
                    }
                }
            } else {
                filteredPackIdx = null;
            }

            if (filteredPackIdx != null) {
                Equipment weapon;
                for (int i = 0; i < filteredPackIdx.length; ++i) {
                    // A row, its Slot and its line are added only when getSlotWeapon returns an
                    // item, which keeps the three vectors in step.
                    if ((weapon = GameState.getSlotWeapon(filteredPackIdx[i])) != null) {
                    	Slot strip = new Slot();
                        strip.item = weapon;
                        strip.index = filteredPackIdx[i];
                        entries.addElement(strip);
                        list.add(weapon.name, "");

                        // stat difference against the currently equipped item
                        int[] delta = new int[6];
                        // Without an equipped item, each difference is the candidate's own stat;
                        // otherwise it is candidate minus equipped, so attack 12 against an
                        // equipped 15 gives -3.
                        if (equipped == null) {
                            delta[0] = weapon.attack;
                            delta[1] = weapon.defence;
                            delta[2] = weapon.agility;
                            delta[3] = weapon.lifeBonus;
                            delta[4] = weapon.spiritBonus;
                            delta[5] = weapon.bodyBonus;
                        } else {
                            delta[0] = weapon.attack - equipped.attack;
                            delta[1] = weapon.defence - equipped.defence;
                            delta[2] = weapon.agility - equipped.agility;
                            delta[3] = weapon.lifeBonus - equipped.lifeBonus;
                            delta[4] = weapon.spiritBonus - equipped.spiritBonus;
                            delta[5] = weapon.bodyBonus - equipped.bodyBonus;
                        }

                        String line;
                        if (delta != null && delta.length == 6) {
                            // Each stat becomes a label, then "@1+" before a non-negative value or
                            // "@0" before a negative one (whose minus comes from the number), then
                            // "#"; attack -3 yields "攻 @0-3#" and 0 yields "攻 @1+0#".
                            StringBuffer buffer = new StringBuffer();
                            buffer.append("攻 ");
                            buffer.append(delta[0] >= 0 ? "@1+" : "@0");
                            buffer.append(delta[0]);
                            buffer.append("#");
                            buffer.append(" ");
                            buffer.append("防 ");
                            buffer.append(delta[1] >= 0 ? "@1+" : "@0");
                            buffer.append(delta[1]);
                            buffer.append("#");
                            buffer.append(" ");
                            buffer.append("敏 ");
                            buffer.append(delta[2] >= 0 ? "@1+" : "@0");
                            buffer.append(delta[2]);
                            buffer.append("#");
                            buffer.append(" ");
                            buffer.append("命 ");
                            buffer.append(delta[3] >= 0 ? "@1+" : "@0");
                            buffer.append(delta[3]);
                            buffer.append("#");
                            buffer.append(" ");
                            buffer.append("灵 ");
                            buffer.append(delta[4] >= 0 ? "@1+" : "@0");
                            buffer.append(delta[4]);
                            buffer.append("#");
                            buffer.append(" ");
                            // The sixth label comes from GameState.getLabel instead of a literal,
                            // followed by the same space.
                            buffer.append(new StringBuffer().append(GameState.getLabel(76)).append(" ").toString());
                            buffer.append(delta[5] >= 0 ? "@1+" : "@0");
                            buffer.append(delta[5]);
                            buffer.append("#");
                            line = buffer.toString();
                        } else {
                            line = null;
                        }
                        lines.addElement(line);
                    }
                }
            }
        }
        
        this.addChild(list);
        
        // The marquee starts 4 pixels below the separator, matching the 4 subtracted from the list
        // height.
        int chartTop = 0 + list.height;
        this.addSeparator(chartTop);
    	chartTop += 4;
        infoPanel = new MarqueeLabel();
        infoPanel.x = 0;
        infoPanel.y = chartTop;
        infoPanel.width = this.width;
        infoPanel.height = MarqueeLabel.GAP;
        addChild(infoPanel);
        updateDetail();
    }

    public final void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);
    } 
    
    /**
     * The two switches are independent, so one call can both move the highlight and scroll the
     * marquee.
     */
    public final void handleKey(int key, int altKey) {
    	switch (key)
    	{
    	case 50: // KEY_UP
            this.list.selectPrevious();
            this.updateDetail();
            break;
        case 53: // KEY_SELECT
            // Closing leaves entries unchanged, so selectedId still reports the highlighted row
            // afterwards.
            this.parent.closeWithResult(1);
            break;
        case 56:   // KEY_DOWN
            this.list.selectNext();
            this.updateDetail();
            break;
        default:
            break;
        }

        switch (altKey) {
        case 51:
            this.infoPanel.scrollUp();
            return;
        case 57:
            this.infoPanel.scrollDown();
            break;
        default:
            break;
        }
    }
    
    /**
     * An index outside lines, as when no rows were added, leaves the marquee unchanged.
     */
    private void updateDetail() {
        int selected = list.getSelectedIndex();

        if (selected >= 0 && selected < lines.size()) {
            infoPanel.setText((String) lines.elementAt(selected));
            infoPanel.reset();
        }
    }

    public final void activate() {
        infoPanel.nudgeUp();
    }
    
    /**
     * Returns the pack index of the selected row.
     *
     * @return pack index, or -1 when nothing is selected
     */
    public final int selectedId() {
        int selected = list.getSelectedIndex();

        // Because entries stays in step with the list rows, the highlighted row maps straight to
        // its Slot and the pack index recorded in layout.
        if (selected >= 0 && selected < entries.size()) {
            Slot slot = (Slot) entries.elementAt(selected);
            return slot.index;
        } else {
            return -1;
        }
    }
}
