/*
 * Map entity that loads its spawn record, runs a queue of ScriptNode tasks each frame, and saves
 * or restores its live state. think runs the head task. Then, for mode 3 on an exact tile, it
 * starts a battle or the map's script when the player is adjacent. With an empty queue and aiState
 * 1, it queues random single-tile walks that stay inside a box around the home tile. save and
 * loadState share one byte layout, and kindCode 2 marks a monster that opens a BattleScene and
 * reads packed flags in load.
 */
package game;

import app.game.GameMap;
import app.script.ScriptNode;
import app.ui.Widget;
import app.util.UiUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import main.GameScreen;
import app.screen.BattleScene;
import app.screen.MenuScreen;

public final class Monster extends Sprite {
	private Vector tasks = null;
	private byte mode = -1;
	private byte aiState = 0;
	private short rangeX = 0;
	private short rangeY = 0;
	private int homeX = 0;
	private int homeY = 0;
	
	/**
	 * A time in System.currentTimeMillis units; the idle wander is not tried again before it.
	 */
	private long nextActionTime = 0;
	
	public byte kindCode = 1;
	private int flags = 0;
	public short statA = 0;
	public short statB = 0;
	public short statC = 0;
	
	public boolean hidden = false;
	
	public Monster() {
		super((byte) 7);
		tasks = new Vector();
	}
	
	public final void draw(Graphics g, int x, int y) {
		if(!this.visible)
			return;
		
		super.draw(g, x, y);
	}

	/**
	 * Nothing runs while disabled, while any script runs, or while a menu layer sits above the
	 * current map, so monsters neither move nor trigger under menus.
	 */
	public final void think() {
		if(!this.enabled
			|| GameState.runningScript != null)
			return;
		Widget top = MenuScreen.peekLayer();
		if(null == top
				|| top != GameState.currentMap)
			return; 
		do {
			Monster mon = this;
			if(mon.tasks.isEmpty()) {
				break;
			}
			
			ScriptNode node = (ScriptNode)mon.tasks.elementAt(0);
			// The head task runs once per call and is removed only after it reports finished, so a
			// multi-frame walk stays at index 0 across calls.
			node.execute();
			boolean pop = false;
			if(node.isFinished()) {
				pop = true;
			}
			if(pop) {
				mon.tasks.removeElementAt(0);
			}
			
			Monster mon1 = this;
			Sprite sp = this;
			boolean flag2 = false;
			// The contact check sits inside the task branch, so it runs only on calls that
			// executed a task. It also needs pixel coordinates that are exact multiples of 16:
			// posX 48 passes and 50 fails.
			if(mon1.mode != 3) {
				flag2 = false;
			} else if(sp.posX % 16 != 0 || sp.posY % 16 != 0) {
				flag2 = false;
			} else {
				// player must be at most one tile away, diagonals included
				Sprite sp1 = GameState.activeEntries[0];
				int dx = Math.abs(sp1.getTileX() - sp.getTileX());
				int dy = Math.abs(sp1.getTileY() - sp.getTileY());
				int dist = dx + dy;
				
				if(dx < 2) {
					if(dy < 2) {
						if(dist <= 2) {
							flag2 = true;
						} else {
							flag2 = false;
						}
					} else {
						flag2 = false;
					}
				} else {
					flag2 = false;
				}
			}
			
			if(flag2) {
				// kindCode 2 opens a battle unless the monster is hidden or encounters are off;
				// any other kind starts the map script keyed by typeId.
				if(mon1.kindCode == 2) {
					if(!mon1.hidden && !GameState.noEncounter) {
						GameScreen.instance.currentState.setNextScreen(BattleScene.fromMonster(mon1));
					}
				} else {
					GameState.runningScript = GameState.currentMap.loadScript(mon1.typeId);
				} 
			}
			
			// A fresh delay starts only once the queue has drained.
			if(mon.tasks.isEmpty()) {
				mon.scheduleNextAction();
			}
			return;
		} while(false);
		
		Monster mon = this;
		
		if(mon.visible && mon.enabled) {
			if(mon.aiState == 1) {
				if(mon.nextActionTime < System.currentTimeMillis()) {
					if(GameState.currentMap.isVisible(mon)) {
						
						int[] pair = { mon.getTileX(), mon.getTileY() };
						int dx = 0;
						int dy = 0;
						// Up to three random steps are tried, and each accepted one queues a walk
						// and moves the trial tile, so one call can queue up to three steps. With
						// home (5,5) and rangeX 1, a step to x 7 gives dx 2 and is dropped.
						for (int i = 0; i < 3; i++) {
							int dirPick = UiUtils.randomNonNegative(4);
							int[] pair2 = GameMap.neighbour(pair[0], pair[1], dirPick);
							
							// Tile numbers shift left by 4 to become pixel coordinates for the
							// walkability test.
							if(GameState.currentMap.isWalkable(pair2[0] << 4, pair2[1] << 4)) {
								dx = Math.abs(pair2[0] - mon.homeX);
								if(dx <= mon.rangeX) {
									dy = Math.abs(pair2[1] - mon.homeY);
									if(dy > mon.rangeY) {
										continue;
									} else {
										pair = pair2;

										ScriptNode sn = ScriptNode.createWalk(mon.typeId, (byte)dirPick, (short)1, (byte)dirPick, (short)2);
										mon.tasks.addElement((Object)sn);
									}
								}
							}
						}
						mon.scheduleNextAction();
					}
				}
			}
		}
	}
	
	/**
	 * The delay is 2 ms plus the random draw in whole seconds, so a draw of 2 gives now + 2002 ms.
	 */
	private void scheduleNextAction() {
		final long attackRate = 2;
		final long attackRange = UiUtils.randomNonNegative(3);
		nextActionTime = System.currentTimeMillis() + attackRate + (attackRange * 1000);
	}

	
	/**
	 * Reads the spawn record in fixed order, and tile coordinates become pixels by shifting left
	 * 4, so tile 3 becomes 48. The home tile is taken from that position. A failed read is printed
	 * and leaves later fields unchanged.
	 */
	public final void load(DataInputStream ds) {
		try {
			typeId = (short)ds.readShort();
			label = (String)ds.readUTF();
			
			name = (String)ds.readUTF();
			posX = (int)((short)ds.readShort() << 4);
			posY = (int)((short)ds.readShort() << 4);

			mode = (byte)ds.readByte();
			visible = ds.readByte() == 1;
			blocking = ds.readByte() == 1;
			enabled = ds.readByte() == 1;
			aiState = (byte)ds.readByte();
			rangeX = (short)ds.readShort();
			rangeY = (short)ds.readShort();
			homeX = getTileX();
			homeY = getTileY();
			
			// setSpeed ignores values outside 0..4 and keeps the previous speed. Unless the
			// monster is fixed, facing is derived from speed, so speeds 0..3 give 4..7 and speed 4
			// gives -1.
			setSpeed((byte)ds.readByte());
			this.fixed = ds.readBoolean();
			if(this.fixed) {
				this.facing = 0;
			} else {
				this.facing = Sprite.toDirectionIndex(speed, false);
			}
			
			kindCode = (byte)ds.readByte();
			// Only kind 2 carries the flags word and the three stats; other kinds keep their
			// current values.
			if(kindCode == 2) {
				flags = ds.readInt();
				statA = (short)ds.readShort();
				statB = (short)ds.readShort();
				statC = (short)ds.readShort();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Bits 24 and 25 of flags are tested one at a time, and the lower three bytes are read whole.
	 * For flags 0x01102030, isPassive is true, isAggressive is false, and the bytes read 16, 32
	 * and 48.
	 */
	public final boolean isPassive() {
		return ((flags >> 24) & 0x00000001) != 0;
	}
	
	public final boolean isAggressive() {
		return ((flags >> 24) & 0x00000002) != 0;
	}
	
	public final int getHighByte() {
		return ((flags >> 16) & 0x000000FF);
	}
	
	public final int getMidByte() {
		return ((flags >> 8) & 0x000000FF);
	}
	
	public final int getLowByte() {
		return (flags & 0x000000FF);
	}
	
	public final byte getMode() { return mode; }
	
	/**
	 * Position is saved as whole tiles, so any pixel offset is lost: posX 40 saves as tile 2 and
	 * reloads as 32. Returns null if writing fails.
	 */
	public final byte[] save() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		byte[] ret = null;
		
		try {
			dos.writeShort(getTileX());
			dos.writeShort(getTileY());
			// visible, blocking and enabled pack into bits 2, 1 and 0, and loadState unpacks the
			// same bits.
			dos.writeByte(
				(byte)
				((visible ? 1 : 0) << 2
				| ((blocking ? 1 : 0) << 1)
				| (enabled ? 1 : 0)));
			dos.writeByte(speed);
			dos.writeByte(facing);
			dos.writeByte(mode);
			// A null name is written as an empty string, and a null animation as frame -1 and
			// false, so every record has the same fields.
			dos.writeUTF(name == null ? "" : name);
			dos.writeByte(animation == null ? -1 : animation.getFrameIndex());
			dos.writeBoolean(animation == null ? false : animation.isMirrored());
			
			ret = bos.toByteArray();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			ret = null;
		} finally {
			UiUtils.closeOutput(bos);
			UiUtils.closeOutput(dos);
		}
		
		return ret;
	}
	
	/**
	 * Reads fields in the order save writes them. The frame goes into savedFrame and the mirrored
	 * flag into locked, not into the live animation.
	 */
	public final void loadState(DataInputStream ds) {
		try {
			posX = (int)((short)ds.readShort() << 4);
			posY = (int)((short)ds.readShort() << 4);
			int talem = (int)ds.readByte();
			visible = (talem & 0x04) != 0;
			blocking = (talem & 0x02) != 0;
			enabled = (talem & 0x01) != 0;
			setSpeed(ds.readByte());
			facing = (byte)ds.readByte();
			mode = (byte)ds.readByte();
			name = (String)ds.readUTF();
			savedFrame = (byte)ds.readByte();
			locked = ds.readBoolean();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public final void setMode(byte mode) {
		this.mode = mode;
	}
	
	public final void setAiState(byte _aiState) {
		this.aiState = _aiState;
	}
	
	public final void setRangeX(short _rangeX) {
		this.rangeX = _rangeX;
	}
	
	public final void setRangeY(short _rangeY) {
		this.rangeY = _rangeY;
	}

}
