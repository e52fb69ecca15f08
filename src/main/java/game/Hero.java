/*
 * Holds one party member's state: level, experience, a stats array, element bonuses, eleven
 * equipment slots and two item lists. On the map, handleKey turns key codes into 4-pixel steps
 * across 16-pixel tiles and drags the following members along. At each tile boundary it checks for
 * tile scripts and nearby actors. Levels rise through addExperience or setLevel; both apply
 * per-level growth and grant the level's item from expTable. Battle code uses the gauge methods
 * and the derived attack, defense and agility, which add base stats, items in GameState slots and
 * temporary bonuses. serialize and loadState use one field order and must change together.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.anim.AnimationPlayer;
import app.inventory.BaseItem;
import app.inventory.Equipment;
import app.inventory.Potion;
import app.screen.BattleScene;
import app.script.ScriptNode;
import app.util.UiUtils;
import main.GameScreen;

public class Hero extends Sprite {
	/**
	 * Per-typeId rows of item ids, indexed by level minus the type's starting level (baseStats
	 * column 9). The table is not filled here and must be set before getLevelBonus runs.
	 */
	public static short expTable[][];
	/**
	 * One row per typeId 0 to 3. Column 0 is the base experience capacity and column 8 is the
	 * capacity added per level. Column 9 is the starting level. Columns 1 to 7 are loaded into
	 * stats 3, 5, 7, 8, 9, 10 and 11 by loadBaseStats. Example: typeId 0 at level 1 needs 75 + (1
	 * - 1) * 93 = 75 experience.
	 */
	public static final short baseStats[][] = {
		{75, 100, 35, 20, 8, 6, 10, 24, 93, 1}, 
		{552, 344, 203, 42, 11, 10, 19, 27, 109, 4}, 
		{1182, 1205, 305, 339, 44, 35, 43, 31, 87, 13}, 
		{1014, 836, 173, 342, 30, 35, 14, 27, 65, 8}
	};
	/**
	 * Codes 2, 4 and 6 hold the current values capped by getMaxHp, getMaxMp and getMaxSp. Codes 3,
	 * 5 and 7 hold their base maxima, 8 attack, 9 defense and 11 agility. Codes 0, 1 and 14 are
	 * routed to the level, experience and energy fields, so those entries are not used.
	 */
	protected int stats[] = new int[15];
	public static final byte elementMasks[] = {1, 2, 4, 8, 16};
	public static final byte levelIndices[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
	/**
	 * Filled from GameState.labels when the class is initialised, so those labels must exist
	 * before Hero is first used.
	 */
	public static String titles[] = {
		GameState.labels[19], GameState.labels[20], GameState.labels[21], 
		GameState.labels[22], GameState.labels[23], GameState.labels[24], 
		GameState.labels[24], GameState.labels[25], GameState.labels[25], 
		GameState.labels[26], GameState.labels[26]
	};
	public static final byte speeds[] = {4, 6, 7, 8, 9, 10, 10, 11, 11, 16, 16};
	/**
	 * The direction of the last completed tile step. Value 4 matches keyToDirection's no-direction
	 * result. Each follower copies the previous member's value so it retraces that member's path.
	 */
	private byte lastDirection = 4;
	private short statusFlags = 0;
	private int tag = 0;
	public int bonuses[] = null;
	public int bonusRates[] = null;
	/**
	 * Indexes into GameState's slot table, with -1 meaning empty. They are saved as single bytes,
	 * so only 0 to 254 survive a save; 255 reads back as -1.
	 */
	private int itemSlots[] = null;
	/**
	 * Pixels moved in the current tile step: 0, 4, 8 or 12 while walking, reset when it reaches
	 * 16.
	 */
	private byte moveCounter = 0;
	private boolean inParty = false;
	protected int level = 1;
	protected int experience = 0;
	private int energy = 100;
	private int timer = 0;
	public String displayName = "";
	private short goldBonus = 0;
	private short woodBonus = 0;
	private short waterBonus = 0;
	private short fireBonus = 0;
	private short earthBonus = 0;
	private int spareA = 0;
	private int spareB = 0;
	private int spareC = 0;
	private int spareD = 0;
	private int spareE = 0;
	public byte element = 0;
	private byte elementBonus = 0;
	private Vector equipment = new Vector();
	private Vector inventory = new Vector();
	/**
	 * The battle gauge starts at the hero's agility through resetGauge and fills towards gaugeMax.
	 */
	private int gauge = 0;
	private int gaugeMax = 150;
	public boolean guarded = false;
	public short immunityMask = 0;
	
	public Hero() {
		super((byte) 6);
		width = 20;
		height = 50;
		// Every slot starts at -1, so getSlotItem sees no item until setItemSlot records one.
		itemSlots = new int[11];
		for (int i = 0; i < itemSlots.length; i++) {
			itemSlots[i] = -1;
		}
		bonuses = new int[3];
		bonusRates = new int[3];
	}

	/**
	 * Called per frame with an action code and the held key; does nothing while a script runs. In
	 * this method kind 0 means a step is in progress and any other value means standing. The speed
	 * field holds the facing direction: 0 is +x, 1 is -x, 2 is +y and 3 is -y.
	 */
	public final void handleKey(int action, int key) {
		if (GameState.runningScript != null) {
			return;
		}
		// Key code 53 ('5') interacts with the tile in front of the hero
		if (action == 53 && kind != (byte)0) {
			// The tile in front is found by shifting one tile along the facing held in speed.
			int tx = getTileX();
			int ty = getTileY();
			byte dir = speed;
			switch (dir) {
				case 0:
					tx++;
					break;
				case 1:
					tx--;
					break;
				case 2:
					ty++;
					break;
				case 3:
					ty--;
					break;
			}
			Monster monster = GameState.currentMap.findActor(tx, ty);
			ScriptNode script = null;
			// Only an enabled actor in mode 1 responds. Its script runs after it is turned to face
			// the hero, unless it is fixed or its facing lies outside 0 to 7.
			if (monster != null && monster.getMode() == 1 && monster.enabled) {
				if (!monster.fixed && monster.facing >= 0 && monster.facing <= 7) {
					monster.setDirection(opposite((int)dir), false);
				}
				script = (ScriptNode) GameState.currentMap.loadScript(monster.typeId);
			}
			GameState.runningScript = (ScriptNode)script;
			return;
		}
		byte dir;
		// A key for a new direction only turns the hero. Pressing the direction already faced,
		// with a walkable tile ahead, starts a step. Example: facing 0 and holding '6' (54 maps to
		// 0) walks, while '2' (50 maps to 3) just turns to 3.
		if (kind != (byte)0 && (dir = keyToDirection(key)) != (byte)4) {
			if (speed == dir && canMoveDirection(speed)) {
				kind = (byte)0;
				moveCounter = 0;
				setDirection(speed, true);
			} else {
				setSpeed(dir);
				setDirection(dir, false);
			}
		}
		boolean moved = false;
		if (kind == (byte)0) {
			// Each call moves 4 pixels, so four calls cross one 16-pixel tile.
			if (moveCounter < 16) {
				move(speed);
				moveCounter += 4;
				if (GameState.partyFollows) {
					// Each follower steps towards the one ahead once it falls more than a tile behind
					for (int i = 1; i < GameState.activeEntries.length; i++) {
						Hero prev = GameState.activeEntries[i - 1];
						Sprite cur = GameState.activeEntries[i];
						// A Manhattan gap above 16 pixels means the follower is more than one tile
						// behind.
						if (Math.abs(prev.posX - cur.posX) + Math.abs(prev.posY - cur.posY) > 16) {
							if (cur.speed != prev.lastDirection) {
								cur.setSpeed(prev.lastDirection);
							}
							cur.setDirection(cur.speed, true);
							cur.move(cur.speed);
						}
					}
				}
			}
			// The step is done. Each member records its direction here so that, on the next step,
			// follower i uses the direction member i-1 just took.
			if (moveCounter >= 16) {
				moveCounter = 0;
				for (int i = 0; i < GameState.activeEntries.length; i++) {
					GameState.activeEntries[i].lastDirection = GameState.activeEntries[i].speed;
				}
				// Check whether to stop movement:
				// - No key held (key == 0)
				// - Direction changed
				// - Cannot move forward
				if (key == 0 || keyToDirection(key) != speed || !canMoveDirection(speed)) {
					for (int i = 0; i < GameState.activeEntries.length; i++) {
						GameState.activeEntries[i].setDirection(GameState.activeEntries[i].speed, false);
					}
					kind = (byte)1; // Stop moving
				}
				// Check if the tile we're standing on has a script
				GameState.runningScript = (ScriptNode) GameState.currentMap.findScriptAt(getTileX(), getTileY(), (byte) 2);
				if (GameState.runningScript != null) {
					// If we stepped on a script tile, reset direction and stop moving
					for (int i = 0; i < GameState.activeEntries.length; i++) {
						GameState.activeEntries[i].setDirection(GameState.activeEntries[i].speed, false);
					}
					kind = (byte)1;
					return;
				}
				int heroX = GameState.activeEntries[0].posX;
				int heroY = GameState.activeEntries[0].posY;
				if (GameState.currentMap != null && GameState.runningScript == null) {
					// The 48-by-48 pixel box runs from 16 pixels before the leader's position to
					// 32 after it on each axis, so it covers the leader's tile and one tile on
					// each side when positions are tile-aligned.
					Monster encounter = (Monster) GameState.currentMap.findActorInRect(
						heroX - 16, heroY - 16, 
						48, 48, 3);
					if (encounter != null) {
						switch (encounter.kindCode) {
							case 1:
								// Script monster: start its encounter script
								GameState.runningScript = GameState.currentMap.getScriptOf(encounter);
								moved = GameState.runningScript != null;
								break;
							case 2:
								// Battle monster: enqueue the battle scene
								if (!encounter.hidden && !GameState.noEncounter) {
									GameScreen.instance.currentState.setNextScreen(BattleScene.fromMonster(encounter));
									moved = true;
								}
								break;
						}
					}
				}
				// moved is true only when a script or battle was started, and then the whole party
				// stops.
				if (moved) {
					for (int i = 0; i < GameState.activeEntries.length; i++) {
						GameState.activeEntries[i].setDirection(GameState.activeEntries[i].speed, false);
					}
					kind = (byte)1;
				}
			}
		}
	}
	
	/**
	 * Maps keypad codes '2', '4', '6' and '8' to directions 3, 1, 0 and 2. Any other code gives 4,
	 * meaning no direction.
	 */
	private static byte keyToDirection(int key) {
		byte dir;
		switch (key) {
			case 50: dir = 3; break;
			case 52: dir = 1; break;
			case 54: dir = 0; break;
			case 56: dir = 2; break;
			default: dir = 4; break;
		}
		return dir;
	}
	
	/**
	 * Tests the point one 16-pixel tile away along the direction. An unknown direction counts as
	 * blocked.
	 */
	private boolean canMoveDirection(int dir) {
		switch (dir) {
			case 0: return GameState.currentMap.isWalkable(posX + 16, posY);
			case 1: return GameState.currentMap.isWalkable(posX - 16, posY);
			case 2: return GameState.currentMap.isWalkable(posX, posY + 16);
			case 3: return GameState.currentMap.isWalkable(posX, posY - 16);
		}
		return false;
	}
	
	/**
	 * Out-of-range codes read as 0 rather than throwing.
	 */
	public final int getStat(int code) {
		if (code < 0 || code >= stats.length) return 0;
		switch (code) {
			case 0: return level;
			case 1: return experience;
			default: return stats[code];
		}
	}
	
	/**
	 * Code 1 passes value to addExperience as the new experience total, which can level the hero
	 * up. Codes not listed go through assignStat's clamping.
	 */
	public final void setStat(byte code, int value) {
		switch (code) {
			case 0:
				setLevel(value);
				break;
			case 1:
				addExperience(value);
				break;
			case 14:
				setEnergy(value);
				break;
			default:
				assignStat(code, value);
		}
	}
	
	/**
	 * Zero deltas are skipped. Code 1 adds to the current experience before addExperience applies
	 * it as a total. Code 13 treats delta as time passed for collectDrops and discards the
	 * returned list.
	 */
	public final void addStat(byte code, int delta) {
		if (delta == 0) return;
		switch (code) {
			case 0:
				setLevel(level + delta);
				break;
			case 1:
				addExperience(experience + delta);
				break;
			case 13:
				collectDrops(delta);
				break;
			case 14:
				setEnergy(energy + delta);
				break;
			default:
				assignStat(code, getStat(code) + delta);
		}
	}
	
	/**
	 * Advances timer, clamped by UiUtils.clampToMax to 710 and 0. It grants every sorted item
	 * whose stats[23] matches this typeId and whose stats[25] lies in the window (old timer, new
	 * timer]. Example: timer 100 plus 50 grants an item at 120 but not one at 100, since that one
	 * fell in an earlier window. Returns null when nothing was granted.
	 */
	public final Potion[] collectDrops(int seconds) {
		int oldTimer = timer;
		timer += seconds;
		timer = UiUtils.clampToMax(timer, 710, 0);
		Vector drops = new Vector();
		Potion drop = null;
		for (int i = 0; i < GameState.sortedItems.length; i++) {
			if ((GameState.sortedItems[i].stats[23] == typeId) && 
				GameState.sortedItems[i].stats[25] > oldTimer) {
				if (GameState.sortedItems[i].stats[25] <= timer) {
					drop = GameState.getSortedItem(GameState.sortedItems[i].itemId);
					if (drop != null) {
						addEquipment(drop.itemId);
						drops.addElement(drop);
					}
				}
			}
		}
		if (drops.size() == 0) {
			return null;
		}
		Potion[] result = new Potion[drops.size()];
		drops.copyInto(result);
		return result;
	}
	
	/**
	 * Current hp, mp and sp are capped at their derived maxima, which include equipment. Other
	 * codes are capped at 99999. Codes 0 and 1 are ignored because their values live in fields.
	 */
	private void assignStat(byte code, int value) {
		if (code < 0 || code >= stats.length || 
			code == 1 || 
			code == 0) {
			return;
		}
		switch (code) {
			case 2:
				stats[code] = UiUtils.addClamped(0, value, getMaxHp(), 0);
				break;
			case 4:
				stats[code] = UiUtils.addClamped(0, value, getMaxMp(), 0);
				break;
			case 6:
				stats[code] = UiUtils.addClamped(0, value, getMaxSp(), 0);
				break;
			default:
				stats[code] = UiUtils.addClamped(0, value, 99999, 0);
		}
	}
	
	/**
	 * Experience needed to finish the current level. Example: typeId 1 at level 6 needs 552 + (6 -
	 * 4) * 109 = 770.
	 */
	public final int getCapacity() {
		return baseStats[typeId][0] + 
			(level - baseStats[typeId][9]) * baseStats[typeId][8];
	}
	
	/**
	 * exp is the new total. While it exceeds the capacity, the capacity is subtracted, the level
	 * rises, growth is applied and the level's item is granted, stopping at level 80. Example:
	 * typeId 0 at level 1 with 200: 200 - 75 leaves 125 at level 2, whose capacity is 168, so
	 * experience becomes 125. Returns true if any level was gained.
	 */
	private boolean addExperience(int exp) {
		int xp = exp;
		if (xp > Integer.MAX_VALUE) {
			xp = Integer.MAX_VALUE;
		} else if (xp < 0) {
			xp = 0;
		}
		// At level 80 experience is left unchanged.
		if (level >= 80) {
			return false;
		}
		int cap = getCapacity();
		if (xp > cap) {
			while (xp > cap && level < 80) {
				xp -= cap;
				level++;
				cap = getCapacity();
				applyLevelGrowth(level);
				addToInventory(getLevelBonus(level));
			}
			experience = xp;
			return true;
		}
		experience = xp;
		return false;
	}
	
	/**
	 * Returns -1 when the level is below the starting level or beyond the table row.
	 */
	public final short getLevelBonus(int lv) {
		short type = -1;
		int idx = lv - baseStats[typeId][9];
		if (idx >= 0 && idx < expTable[typeId].length) {
			type = expTable[typeId][idx];
		}
		return type;
	}
	
	/**
	 * Adds fixed increments to the base maxima and to stats 8 to 11. A smaller set of increments
	 * applies above level 30. Parity and modulo terms add points only on some levels: for example
	 * typeId 0 reaching level 32 gains 1 agility, because 32 & 3 is 0.
	 */
	private void applyLevelGrowth(int lv) {
		if (lv <= 30) {
			switch (typeId) {
				case 0:
					stats[3] += 98;
					stats[5] += 33;
					stats[7] += 20;
					stats[8] +=  2;
					stats[9] +=  3;
					stats[10] += 3;
					stats[11] += (lv % 2 == 0) ? 1 : 0;
					break;
				case 1:
					stats[3] +=  75;
					stats[5] +=  51;
					stats[7] +=  11;
					stats[8] +=  2;
					stats[9] +=  2;
					stats[10] += 3;
					stats[11] += 1;
					break;
				case 2:
					stats[3] +=  93;
					stats[5] +=  24;
					stats[7] +=  26;
					stats[8] +=  3;
					stats[9] +=  (lv % 2 == 0) ? 3 : 2;
					stats[10] += 3;
					stats[11] += (lv % 2 == 0) ? 1 : 0;
					break;
				case 3:
					stats[3] +=  105;
					stats[5] +=  22;
					stats[7] +=  43;
					stats[8] +=  3;
					stats[9] +=  4;
					stats[10] += 3;
					stats[11] += (lv % 2 == 0) ? 1 : 0;
					break;
			}
		} else {
			switch (typeId) {
				case 0:
					stats[3] +=  59;
					stats[5] +=  20;
					stats[7] +=  12;
					stats[8] +=  2;
					stats[9] +=  2;
					stats[10] += 4;
					stats[11] += (lv & 3) == 0 ? 1 : 0;
					break;
				case 1:
					stats[3] +=  49;
					stats[5] +=  31;
					stats[7] +=  6;
					stats[8] +=  (lv % 2 == 0) ? 1 : 2;
					stats[9] +=  (lv % 2 == 0) ? 1 : 2;
					stats[10] += 2;
					stats[11] += (lv % 2 == 0) ? 1 : 0;
					break;
				case 2:
					stats[3] +=  56;
					stats[5] +=  15;
					stats[7] +=  14;
					stats[8] +=  2;
					stats[9] +=  (lv % 2 == 0) ? 1 : 2;
					stats[10] += 2;
					stats[11] += (lv % 3) == 0 ? 1 : 0;
					break;
				case 3:
					stats[3] +=  63;
					stats[5] +=  13;
					stats[7] +=  26;
					stats[8] +=  2;
					stats[9] +=  2;
					stats[10] +=  1;
					stats[11] += (lv & 3) == 0 ? 1 : 0;
					break;
			}
		}
		// Refills current hp, mp and sp to their new maxima, so each level gained is also a full
		// restore.
		stats[2] = getMaxHp();
		stats[4] = getMaxMp();
		stats[6] = getMaxSp();
	}
	
	/**
	 * Only raises the level; values not above the current level are ignored. The target is capped
	 * at 80, and growth plus the level item apply for each level passed. Example: going from level
	 * 3 to 5 applies levels 4 and 5. Experience is then reset to 0.
	 */
	private void setLevel(int newLevel) {
		if (newLevel < level + 1) {
			return;
		}
		int lv = newLevel;
		if (lv <= 0) {
			lv = 1;
		} else if (lv > 80) {
			lv = 80;
		}
		for (int i = level + 1; i <= lv; i++) {
			applyLevelGrowth(i);
			addToInventory(getLevelBonus(i));
		}
		experience = 0;
		level = lv;
		// Current values are set to the base maxima; assignStat caps them at the
		// equipment-inclusive maxima.
		setStat((byte)2, getStat(3));
		setStat((byte)4, getStat(5));
		setStat((byte)6, getStat(7));
	}
	
	/**
	 * Op 0 adds and op 1 sets; any other op does nothing.
	 */
	public final void applyModifier(byte op, byte code, short value) {
		switch (op) {
			case 0: 
				addStat(code, value);
				break;
			case 1: 
				setStat(code, value);
				break;
		}
	}
	
	public final void draw(Graphics g, int clipX, int clipY, short flags) {
		if (animationSet == null) {
			return;
		}
		// Always paints sequence 20 at the given position.
		AnimationPlayer ap = animationSet.getSequence(20);
		ap.paint(g, clipX, clipY);
	}
	
	public final boolean isEnabled() {
		return inParty;
	}

	public final int getEnergy() {
		return energy;
	}
	
	private void setEnergy(int value) {
		// Energy is kept within 0 to 100 through UiUtils.clampToMax.
		energy = UiUtils.clampToMax(value, 100, 0);
	}
	
	/**
	 * When enabling: adds the hero's listed items and records the slots they got.
	 * When disabling: writes the slotted item ids back to the table, releases the slots and clears them.
	 */
	public final void setEnabled(boolean enabled) {
		// Returning early when nothing changes keeps the table's items from being added twice.
		if (inParty == enabled) {
			return;
		}
		inParty = enabled;
		if (enabled) {
			// Entry i of the hero's table goes to itemSlots index i; setItemSlot ignores entries
			// past index 10.
			for (int i = 0; i < GameState.heroEquipment[typeId].length; i++) {
				int slot = GameState.addItem(GameState.heroEquipment[typeId][i], 1);
				// Only a valid slot (0-255) is recorded
				if (slot >= 0 && slot < 256) {
					setItemSlot(slot, i);
				}
			}
			return;
		}
		BaseItem item = null;
		for (int i = 0; i < GameState.heroEquipment[typeId].length; i++) {
			item = GameState.getSlotItem(itemSlots[i]);
			if (item == null) {
				// Empty slot: mark the table entry as empty
				GameState.heroEquipment[typeId][i] = -1;
			} else {
				// Record the item id and release the slot
				GameState.heroEquipment[typeId][i] = item.itemId;
				GameState.reduceSlot(itemSlots[i], 1);
			}
			clearItemSlot(i);
		}
	}
	
	/**
	 * Progress from the agility start point up to gaugeMax. Example: agility 30 and gauge 90 give
	 * (90 - 30) * 100 / (150 - 30) = 50.
	 */
	public final int getGaugePercent() {
		int baseGauge = getAgility();
		return (gauge - baseGauge) * 100 / (gaugeMax - baseGauge);
	}
	
	public final void resetGauge() {
		gauge = getAgility();
	}
	
	public final void boostGauge() {
		// Unlike tickGauge, this does not cap at gaugeMax, which is why isGaugeFull compares with
		// >=.
		gauge += UiUtils.randomNonNegative(50);
	}
	
	public final void tickGauge() {
		gauge += 4;
		if (gauge > gaugeMax) {
			gauge = gaugeMax;
		}
	}
	
	public final boolean isGaugeFull() {
		if (gauge >= gaugeMax) {
			return true;
		}
		return false;
	}
	
	public final boolean isDead() {
		if (stats[2] <= 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Adds hitBonus over slots 0 to 4 only; empty slots add 0. The two methods below do the same
	 * with dodgeBonus and critBonus.
	 */
	public final int getEquipDefense() {
		int total = 0;
		total = total + ((getItemAt(1) == null) ? (byte)0 : getItemAt(1).hitBonus);
		total = total + ((getItemAt(3) == null) ? (byte)0 : getItemAt(3).hitBonus);
		total = total + ((getItemAt(2) == null) ? (byte)0 : getItemAt(2).hitBonus);
		total = total + ((getItemAt(0) == null) ? (byte)0 : getItemAt(0).hitBonus);
		total = total + ((getItemAt(4) == null) ? (byte)0 : getItemAt(4).hitBonus);
		return total;
	}
	
	public final int getEquipEvasion() {
		int total = 0;
		total = total + ((getItemAt(1) == null) ? (byte)0 : getItemAt(1).dodgeBonus);
		total = total + ((getItemAt(3) == null) ? (byte)0 : getItemAt(3).dodgeBonus);
		total = total + ((getItemAt(2) == null) ? (byte)0 : getItemAt(2).dodgeBonus);
		total = total + ((getItemAt(0) == null) ? (byte)0 : getItemAt(0).dodgeBonus);
		total = total + ((getItemAt(4) == null) ? (byte)0 : getItemAt(4).dodgeBonus);
		return total;
	}
	
	public final int getEquipMagic() {
		int total = 0;
		total = total + ((getItemAt(1) == null) ? (byte)0 : getItemAt(1).critBonus);
		total = total + ((getItemAt(3) == null) ? (byte)0 : getItemAt(3).critBonus);
		total = total + ((getItemAt(2) == null) ? (byte)0 : getItemAt(2).critBonus);
		total = total + ((getItemAt(0) == null) ? (byte)0 : getItemAt(0).critBonus);
		total = total + ((getItemAt(4) == null) ? (byte)0 : getItemAt(4).critBonus);
		return total;
	}
	
	/**
	 * Numeric stats are written as shorts, so values above 32767 do not survive a round trip. Note
	 * stats[10] is written before stats[9]. Each list is written as a count byte followed by item
	 * ids. Returns null if writing fails.
	 */
	public final byte[] serialize() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		try {
			out.writeShort(typeId);
			out.writeUTF(label);
			out.writeUTF(displayName);
			out.writeShort(level);
			out.writeBoolean(inParty);
			out.writeShort(stats[2]);
			out.writeShort(stats[4]);
			out.writeShort(stats[6]);
			out.writeShort(energy);
			out.writeUTF(name);
			out.writeByte(element);
			out.writeByte(elementBonus);
			out.writeShort(timer);
			out.writeInt(experience);
			out.writeShort(stats[3]);
			out.writeShort(stats[5]);
			out.writeShort(stats[7]);
			out.writeShort(stats[8]);
			out.writeShort(stats[10]);
			out.writeShort(stats[9]);
			out.writeShort(stats[11]);
			out.writeShort(stats[12]);
			for (int i = 0; i < itemSlots.length; i++) {
				out.writeByte(itemSlots[i]);
			}
			if (equipment.size() == 0) {
				out.writeByte(0);
			} else {
				out.writeByte(equipment.size());
				Potion item = null;
				for (int i = 0; i < equipment.size(); i++) {
					item = (Potion)equipment.elementAt(i);
					out.writeShort(item.itemId);
				}
			}
			if (inventory.size() == 0) {
				out.writeByte(0);
			} else {
				out.writeByte(inventory.size());
				Potion item = null;
				for (int i = 0; i < inventory.size(); i++) {
					item = (Potion)inventory.elementAt(i);
					out.writeShort(item.itemId);
				}
			}
			return buffer.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			UiUtils.closeOutput(buffer);
			UiUtils.closeOutput(out);
		}
		return null;
	}
	
	/**
	 * Reads exactly what serialize writes. Items are appended to the existing lists, so it expects
	 * a fresh Hero. Equipment ids resolve through getSortedItem and inventory ids through
	 * getEquipment, matching addEquipment and addToInventory; unknown ids are dropped.
	 */
	public final void loadState(DataInputStream stream) throws IOException {
		try {
			typeId = stream.readShort();
			label = stream.readUTF();
			displayName = stream.readUTF();
			level = stream.readShort();
			inParty = stream.readBoolean();
			stats[2] = stream.readShort();
			stats[4] = stream.readShort();
			stats[6] = stream.readShort();
			energy = stream.readShort();
			name = stream.readUTF();
			element = stream.readByte();
			elementBonus = stream.readByte();
			timer = stream.readShort();
			experience = stream.readInt();
			stats[3] = stream.readShort();
			stats[5] = stream.readShort();
			stats[7] = stream.readShort();
			stats[8] = stream.readShort();
			stats[10] = stream.readShort();
			stats[9] = stream.readShort();
			stats[11] = stream.readShort();
			stats[12] = stream.readShort();
			for (int i = 0; i < itemSlots.length; i++) {
				// Bytes are read as unsigned so that the saved -1 comes back as 255 and is
				// restored as an empty slot.
				itemSlots[i] = UiUtils.toUnsigned(stream.readByte());
				if (itemSlots[i] == 255) {
					itemSlots[i] = -1;	// an empty slot, written as the byte of -1
				}
			}
			Vector list = new Vector();
			byte size = 0;
			Potion item = null;
			int itemId = 0;
			size = stream.readByte();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					itemId = stream.readShort();
					item = GameState.getSortedItem(itemId);
					if (item != null) {
						equipment.addElement(item);
					}
				}
			}
			list.removeAllElements();
			size = stream.readByte();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					itemId = stream.readShort();
					item = GameState.getEquipment(itemId);
					if (item != null) {
						inventory.addElement(item);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Reads a definition record rather than a save: type, labels, name, party flag, start level,
	 * element, element bonus and one skipped byte. The level begins at the type's starting level
	 * with base stats loaded, so setLevel's growth adds onto those bases. A start level not above
	 * the starting level is ignored by setLevel.
	 */
	public void loadFromStream(DataInputStream stream) throws IOException {
		typeId = stream.readShort();
		label = stream.readUTF();
		displayName = stream.readUTF();
		name = stream.readUTF();
		setEnabled(stream.readBoolean());
		short startLevel = stream.readShort();
		level = baseStats[typeId][9];
		addToInventory(getLevelBonus(level));
		loadBaseStats();
		setStat((byte)0, startLevel);
		element = stream.readByte();
		elementBonus = stream.readByte();
		stream.readByte();
	}
	
	/**
	 * Returns a signed amount that calcAttackDamage subtracts, so negative values add damage. If
	 * the target has power in resistTo the result is -1.5 times base. Else, if it has power in
	 * weakTo, it is a positive share of base. Otherwise it is -base. Example: element 8, base 20,
	 * target with gold power gives -20 * 3 / 2 = -30 before the random change.
	 */
	public static int computeDamage(int element, int base, Hero target) {
		if (target == null || base == 0) return 0;
		int resistTo = 0;
		switch (element) {
			case 8: resistTo = 1; break;
			case 16: resistTo = 4; break;
			case 1: resistTo = 2; break;
			case 4: resistTo = 8; break;
			case 2: resistTo = 16; break;
			// Value 32 is not an element mask, so getElementPower returns 0 for it and unknown
			// elements reach the last branch.
			default: resistTo = 32; break;
		}
		int weakTo = 0;
		switch (element) {
			case 8: weakTo = 16; break;
			case 16: weakTo = 1; break;
			case 1: weakTo = 4; break;
			case 4: weakTo = 2; break;
			case 2: weakTo = 8; break;
			default: weakTo = 32; break;
		}
		int damage = 0;
		if (target.getElementPower(resistTo) > 0) {
			damage = -base * 3 / 2 * (100 - target.getResistance(element)) / 100;
		} else if (target.getElementPower(weakTo) > 0) {
			damage = base * (target.getResistance(weakTo) + target.getElementPower(weakTo)) / 100;
		} else {
			damage = -base * (100 - target.getResistance(element)) / 100;
		}
		// Adds a random percentage of itself taken from UiUtils.randomSigned(10).
		return damage + damage * UiUtils.randomSigned(10) / 100;
	}
	
	/**
	 * Base attack plus each item's attack over all eleven slots, plus the temporary bonus at index
	 * 0. Defense and agility below follow the same pattern with bonus indexes 1 and 2.
	 */
	public int getAttack() {
		int attack = getStat(8);
		Equipment eq = null;
		for (int i = 0; i < itemSlots.length; i++) {
			eq = getItemAt(i);
			attack += (eq == null) ? 0 : eq.attack;
		}
		return attack + bonuses[0];
	}
	
	public int getDefense() {
		int defense = getStat(9);
		Equipment eq = null;
		for (int i = 0; i < itemSlots.length; i++) {
			eq = getItemAt(i);
			defense += (eq == null) ? 0 : eq.defence;
		}
		return defense + bonuses[1];
	}
	
	public int getAgility() {
		int agility = getStat(11);
		Equipment eq = null;
		for (int i = 0; i < itemSlots.length; i++) {
			eq = getItemAt(i);
			agility += (eq == null) ? 0 : eq.agility;
		}
		return agility + bonuses[2];
	}
	
	/**
	 * Base maximum plus lifeBonus from every slot. Removing an item lowers this cap but does not
	 * lower the current hp until something calls assignStat.
	 */
	public final int getMaxHp() {
		int sum = stats[3];
		Equipment eq = null;
		for (int i = 0; i < itemSlots.length; i++) {
			eq = getItemAt(i);
			sum += (eq == null) ? 0 : eq.lifeBonus;
		}
		return sum;
	}
	
	public final int getMaxMp() {
		int sum = stats[5];
		Equipment eq = null;
		for (int i = 0; i < itemSlots.length; i++) {
			eq = getItemAt(i);
			sum += (eq == null) ? 0 : eq.spiritBonus;
		}
		return sum;
	}
	
	public final int getMaxSp() {
		int sum = stats[7];
		Equipment eq = null;
		for (int i = 0; i < itemSlots.length; i++) {
			eq = getItemAt(i);
			sum += (eq == null) ? 0 : eq.bodyBonus;
		}
		return sum;
	}
	
	/**
	 * Leaves an entry null when its slot is empty or holds an item that is not a combat type.
	 */
	public final Equipment[] getEquippedItems() {
		Equipment[] equipment = new Equipment[itemSlots.length];
		BaseItem item = null;
		for (int i = 0; i < equipment.length; i++) {
			item = GameState.getSlotItem(itemSlots[i]);
			if (item != null && item.isCombatType()) {
				equipment[i] = (Equipment) item;
			}
		}
		return equipment;
	}
	
	public final void setItemSlot(int slot, int index) {
		if (index < 0 || index >= itemSlots.length) {
			return;
		}
		itemSlots[index] = slot;
	}
	
	public final void clearItemSlot(int index) {
		if (index < 0 || index >= itemSlots.length) {
			return;
		}
		itemSlots[index] = -1;
	}
	
	/**
	 * Unlike getEquippedItems, this does not check isCombatType before the cast.
	 */
	public final Equipment getItemAt(int index) {
		if (index < 0 || index >= itemSlots.length) {
			return null;
		}
		BaseItem item = GameState.getSlotItem(itemSlots[index]);
		if (item == null) {
			return null;
		}
		return (Equipment) item;
	}
	
	/**
	 * Total power for one element mask: own bonus, equipped items' values,
	 * plus the element bonus when it is the hero's own element. Never below 0.
	 */
	public final short getElementPower(int mask) {
		int power;
		int index;
		switch (mask) {
			case 1:
				power = goldBonus;
				index = 0;
				break;
			case 2:
				power = woodBonus;
				index = 1;
				break;
			case 4:
				power = waterBonus;
				index = 2;
				break;
			case 8:
				power = fireBonus;
				index = 3;
				break;
			case 16:
				power = earthBonus;
				index = 4;
				break;
			default:
				return 0;
		}
		// Equipment resistances are indexed 0 to 4 in mask order 1, 2, 4, 8, 16. Example: fire
		// bonus 10, items adding 5, element 8 and element bonus 3 give power 18.
		Equipment[] items = getEquippedItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				power += items[i].resistances[index];
			}
		}
		if (mask == element) {
			power += elementBonus;
		}
		if (power < 0) {
			power = 0;
		}
		return (short) power;
	}
	
	/**
	 * Returns 0 for every mask, so the (100 - resistance) factors in computeDamage stay at 100.
	 */
	private int getResistance(int mask) {
		switch (mask) {
			case 1:
				return 0;
			case 2:
				return 0;
			case 4:
				return 0;
			case 8:
				return 0;
			case 16:
				return 0;
			default:
				return 0;
		}
	}
	
	/**
	 * Each set bit selects an element bonus to overwrite with the value clamped through addClamped
	 * to 100 and -100. Example: mask 0x09 sets both gold and fire.
	 */
	public final void setElementBonuses(byte mask, int value) {
		if ((mask & 0x10) != 0) {
			earthBonus = (short) UiUtils.addClamped(0, value, 100, -100);
		}
		if ((mask & 1) != 0) {
			goldBonus = (short) UiUtils.addClamped(0, value, 100, -100);
		}
		if ((mask & 8) != 0) {
			fireBonus = (short) UiUtils.addClamped(0, value, 100, -100);
		}
		if ((mask & 4) != 0) {
			waterBonus = (short) UiUtils.addClamped(0, value, 100, -100);
		}
		if ((mask & 2) != 0) {
			woodBonus = (short) UiUtils.addClamped(0, value, 100, -100);
		}
	}
	
	/**
	 * Unlike addToInventory, this allows duplicate entries.
	 */
	public final void addEquipment(short itemId) {
		Potion item = GameState.getSortedItem(itemId);
		if (item == null) {
			return;
		}
		equipment.addElement(item);
	}
	
	/**
	 * Adds the item unless one with the same id is already in the inventory.
	 */
	public final void addToInventory(short itemId) {
		Potion item = GameState.getEquipment(itemId);
		if (item != null) {
			boolean found = false;
			if (inventory != null && inventory.size() != 0) {
				for (int i = 0; i < inventory.size(); i++) {
					BaseItem entry = (BaseItem) inventory.elementAt(i);
					if (entry != null && entry.itemId == itemId) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				inventory.addElement(item);
			}
		}
	}
	
	/**
	 * Clears the bonus values but leaves bonusRates unchanged.
	 */
	public final void clearGrowth() {
		for (int i = 0; i < bonuses.length; i++) {
			bonuses[i] = 0;
		}
	}
	
	/**
	 * A negative value clears those flags, zero clears all flags; a positive value
	 * replaces the flags unless every one of them is in the immunity mask.
	 */
	public final boolean applyStatus(short flags) {
		if (flags < 0) {
			// The negated value gives the bits to clear; for example -4 clears only bit 4, the one
			// isPoisoned tests.
			statusFlags &= ~-flags;
		} else if (flags == 0) {
			statusFlags = 0;
		} else {
			// Returns false, leaving the flags unchanged, only when every requested flag is in
			// immunityMask.
			if ((short) (flags & ~immunityMask) == 0) {
				return false;
			}
			statusFlags = flags;
		}
		return true;
	}
	
	public final void setTag(int tag) {
		this.tag = tag;
	}
	
	public final int getTag() {
		return tag;
	}
	
	public final short getStatusFlags() {
		return statusFlags;
	}
	
	/**
	 * The stats and itemSlots arrays are copied, but list entries are the same Potion objects.
	 * Status flags, tag, bonuses, the gold to earth bonuses and the gauge start at their defaults.
	 */
	public final Hero copy() {
		Hero copy = new Hero();
		copy.typeId = typeId;
		copy.label = label;
		copy.level = level;
		copy.displayName = displayName;
		copy.inParty = inParty;
		copy.energy = energy;
		copy.name = name;
		copy.element = element;
		copy.elementBonus = elementBonus;
		copy.timer = timer;
		copy.experience = experience;
		System.arraycopy(stats, 0, copy.stats, 0, stats.length);
		System.arraycopy(itemSlots, 0, copy.itemSlots, 0, itemSlots.length);
		Potion item = null;
		if (equipment.size() > 0) {
			for (int i = 0; i < equipment.size(); i++) {
				item = (Potion)equipment.elementAt(i);
				copy.equipment.addElement(item);
			}
		}
		if (inventory.size() > 0) {
			for (int i = 0; i < inventory.size(); i++) {
				item = (Potion)inventory.elementAt(i);
				copy.inventory.addElement(item);
			}
		}
		return copy;
	}
	
	/**
	 * Compares the stored slot numbers with the argument and returns the first matching index, or
	 * -1.
	 */
	public final int indexOfItem(int itemId) {
		for (int i = 0; i < itemSlots.length; i++) {
			if (itemSlots[i] == itemId) {
				return i;
			}
		}
		return -1;
	}
	
	public final boolean isPoisoned() {
		return (statusFlags & 4) != 0;
	}
	
	public final boolean isImpaired() {
		return ((statusFlags & 0x80) != 0) || 
				((statusFlags & 0x100) != 0) || 
				((statusFlags & 0x10) != 0) || 
				((statusFlags & 0x40) != 0);
	}

	public final boolean isSilenced() {
		return ((statusFlags & 0x800) != 0) || 
			   ((statusFlags & 0x200) != 0);
	}
	
	/**
	 * The first pass counts living party members other than this hero; the second fills an array
	 * of that size. Returns null when there are none, otherwise a random pick from
	 * UiUtils.randomNonNegative.
	 */
	public final Hero pickTarget(Hero party[]) {
		int count = 0;
		for (int i = 0; i < party.length; i++) {
			if (party[i] == null || party[i].isDead()) continue;
			if (party[i] == this) continue;
			count++;
		}
		Hero targets[] = null;
		if (count == 0) {
			return null;
		}
		int idx = 0;
		targets = new Hero[count];
		for (int i = 0; i < party.length; i++) {
			if (party[i] == null || party[i].isDead()) continue;
			if (party[i] == this) continue;
			targets[idx] = party[i];
			idx++;
		}
		return targets[UiUtils.randomNonNegative(count)];
	}
	
	public final void clearBonus(int type) {
		if (type < 0 || type >= bonuses.length) {
			return;
		}
		bonuses[type] = 0;
	}
	
	public final void setBonus(int index, int value, int duration) {
		if (index < 0 || index >= bonuses.length) {
			return;
		}
		bonuses[index] = value;
		// duration is only stored here; nothing in this class counts it down.
		bonusRates[index] = duration;
	}
	
	/**
	 * Takes attack minus defense and subtracts the weapon's elemental result, then applies a
	 * random percentage and a reduction if the target is guarded. The result is raised to at least
	 * 1, doubled on a critical, and multiplied by reviveCount + 1 for targets with typeId above 5.
	 * Example: 50 - 20 - (-30) = 60, doubled to 120; with reviveCount 1 and typeId 7 it becomes
	 * 240.
	 */
	public final int calcAttackDamage(Hero target, boolean critical) {
		if (target == null) {
			return 0;
		}
		int damage = getAttack() - target.getDefense();
		int weapon = 0;
		Equipment eq = getItemAt(0);
		if (eq != null) {
			weapon = computeDamage(eq.elementMask, eq.extraDamage, target);
			damage = damage - weapon;
		}
		damage = damage * (100 + UiUtils.randomSigned(10)) / 100;
		if (target.guarded) {
			damage = damage * (50 + UiUtils.randomNonNegative(50)) / 100;
		}
		if (damage <= 0) {
			damage = 1;
		}
		if (critical) {
			damage <<= 1;
		}
		if (target.typeId > 5) {
			damage = (BattleScene.reviveCount + 1) * damage;
		}
		return damage;
	}
	
	/**
	 * Current hp as a whole percentage of the equipment-inclusive maximum. The mp and sp versions
	 * below work the same way.
	 */
	public final int getHpRatio() {
		return getStat(2) * 100 / getMaxHp();
	}
	
	public final int getMpRatio() {
		return getStat(4) * 100 / getMaxMp();
	}
	
	public final int getSpRatio() {
		return getStat(6) * 100 / getMaxSp();
	}
	
	/**
	 * Collects the level item of slots 7 and 8 when those slots hold type-11 equipment.
	 */
	public final Vector getSpecialItems() {
		Vector special = new Vector();
		Equipment leftHand = getItemAt(7);
		Potion item = null;
		if (leftHand != null && leftHand.type == 11) {
			item = leftHand.getLevelItem();
			if (item != null) {
				special.addElement(item);
			}
		}
		Equipment rightHand = getItemAt(8);
		if (rightHand != null && rightHand.type == 11) {
			item = rightHand.getLevelItem();
			if (item != null) {
				special.addElement(item);
			}
		}
		return special;
	}
	
	/**
	 * The value 9999 is clamped by assignStat to each maximum, so this fully restores hp, mp and
	 * sp, sets energy to 100 and clears status flags and tag.
	 */
	public final void resetStats() {
		setStat((byte)2, 9999);
		setStat((byte)4, 9999);
		setStat((byte)6, 9999);
		setStat((byte)14, 100);
		statusFlags = 0;
		tag = 0;
	}
	
	/**
	 * Loads only the base maxima and combat stats; current hp, mp and sp are not changed.
	 */
	public final void loadBaseStats() {
		stats[3] = baseStats[typeId][1];
		stats[5] = baseStats[typeId][2];
		stats[7] = baseStats[typeId][3];
		stats[8] = baseStats[typeId][4];
		stats[9] = baseStats[typeId][5];
		stats[10] = baseStats[typeId][6];
		stats[11] = baseStats[typeId][7];
	}
	
	/**
	 * Passes delta to GameState.addTally for each type-11 item found in slots 7 and 8.
	 */
	public void applyEffect(int delta) {
		BaseItem item = getItemAt(7);
		if (item != null && item.type == 11) {
			GameState.addTally(item.itemId, delta);
		}
		item = getItemAt(8);
		if (item != null && item.type == 11) {
			GameState.addTally(item.itemId, delta);
		}
	}

	/**
	 * Returns an empty string for any value that is not one of the five masks.
	 */
	public static String getElementName(int value) {
		String name = "";
		switch (value) {
			case 8:
				name = "火";
				break;
			case 16:
				name = "土";
				break;
			case 1:
				name = "金";
				break;
			case 4:
				name = "水";
				break;
			case 2:
				name = "木";
				break;
		}
		return name;
	}

	/**
	 * Returns the live Vector, so changes made by callers change this hero's inventory.
	 */
	public final Vector getInventory() {
		return inventory;
	}
	
	public final Potion getInventoryItem(int index) {
		if (index < 0 || index >= inventory.size()) {
			return null;
		}
		return (Potion)inventory.elementAt(index);
	}

	public final Vector getEquipment() {
		return equipment;
	}
		
	/**
	 * Maps the element mask to the same 0 to 4 index that getElementPower uses; an unknown element
	 * also gives 0.
	 */
	public final int getElementIndex() {
		switch (element) {
			case 1:
				return 0;
			case 2:
				return 1;
			case 4:
				return 2;
			case 8:
				return 3;
			case 16:
				return 4;
		}
		return 0;
	}
	
	public final int getHp() {
		return stats[2];
	}

	public final int getMp() {
		return stats[4];
	}

	public final int getSp() {
		return stats[6];
	}
}
