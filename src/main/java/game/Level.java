/*
 * Loads one level record from a binary stream into Hero fields and into two tables that map Potion
 * objects from GameState to positive byte counts, then serves random draws from those tables.
 * loadFromStream must run before the picks, because both tables start empty and pickRandom returns
 * null on an empty table. removeKey lowers an entry's count in both tables, and releaseEntries
 * hands every key's itemId back to GameState.removeItem.
 */
package game;

import app.util.UiUtils;
import app.inventory.Potion;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class Level extends Hero {
	public int mapSeed = 0;
	public short levelFlags = 0;
	public byte levelKind = 0;
	
	private Hashtable itemTable = new Hashtable(); // Key is item, entry is qty, byte
	private Hashtable enemyTable = new Hashtable(); // Same as above
	
	/**
	 * originX and originY are the base values that getAttack and getDefense add bonuses to.
	 */
	private int originX = 0;
	private int originY = 0;
	
	public Level() {
		this.type = 8;
	}
	
	/**
	 * Fields are read in a fixed order, so any change here must match the layout of the record. On
	 * a failed read the exception is printed, and fields read so far keep their new values.
	 */
	public final void loadFromStream(DataInputStream ds) {
		byte equipQty = 0;
		Potion equipBase = null;
		try {
			typeId = (short)ds.readShort();
			label = (String)ds.readUTF();

			width = (short)ds.readShort();
			height = (short)ds.readShort();
			// Read and discarded to keep the stream position aligned; the short and byte read just
			// before element serve the same purpose.
			ds.readByte();
			
			level = (short)ds.readShort();
			stats[2] = ds.readInt();
			// The one int read fills both stats[2] and stats[3].
			stats[3] = stats[2];
			
			originX = (short)ds.readShort();
			originY = (short)ds.readShort();
			
			stats[8] = (short)ds.readShort();
			stats[9] = (short)ds.readShort();
			stats[11] = (short)ds.readShort();
			stats[10] = (short)ds.readShort();
			
			experience = ds.readInt();
			mapSeed = ds.readInt();
			levelFlags = (short)ds.readShort();
			levelKind = (byte)ds.readByte();
			
			ds.readShort();
			ds.readByte();
			element = ds.readByte();
			setElementBonuses(element, ds.readByte());
			
			// A count byte of zero, or one above 127 that turns negative, skips the loop. Entries
			// with an unknown id or a count of zero or less are dropped.
			equipQty = (byte)ds.readByte();
			if(equipQty > 0) {
				for(int j = 0; j < equipQty; ++j) {
					int k = (short)ds.readShort();
					byte val = (byte)ds.readByte();
				
					equipBase = GameState.getEquipment(k);
					if(null != equipBase) {
						if(val > 0) {
							itemTable.put((Object)equipBase, new Byte((byte)val));
						}
					}
				}
			}
			
			equipQty = (byte)ds.readByte();
			if(equipQty > 0) {
				for(int j = 0; j < equipQty; ++j) {
					int k = (short)ds.readShort();
					byte val = (byte)ds.readByte();
				
					equipBase = GameState.getEquipment(k);
					if(null != equipBase) {
						if(val > 0) {
							enemyTable.put((Object)equipBase, new Byte((byte)val));
						}
					}
				}
			}
			
			// The short becomes a name such as "r12" for a stored 12.
			name = "r" + ds.readShort();
			
			immunityMask = ds.readShort();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws one index and returns the key at that position in the Hashtable's enumeration order,
	 * which is not insertion order. If that key's count is zero, or no key sits at that index, it
	 * returns null rather than trying another key.
	 */
	private static Potion pickRandom(Hashtable table) {
		if(null == table || table.isEmpty())
			return null;
		
		final int idx = UiUtils.randomNonNegative(table.size());
		Enumeration enume = table.keys();
		Object eKey = null;
		int keyIdx = 0;
		Byte value = null;
		while(enume.hasMoreElements()) {
			eKey = (Object)enume.nextElement();
			value = (Byte)table.get(eKey);
			// For three keys and idx 1, the second enumerated key is returned only if its count is
			// above zero.
			if(keyIdx == idx) {
				if(((byte)value.byteValue()) > 0) {
					final Potion key = (Potion)eKey;
					return key;
				}
			}
			keyIdx++;
		}
		return null;
	}
	
	public final Potion pickFirstTable() {
		return pickRandom(itemTable);
	}
	
	public final Potion pickSecondTable() {
		return pickRandom(enemyTable);
	}

	/**
	 * Only keys already present change; a null table or key, a missing key, or a zero delta leaves
	 * the table as it is. The new count comes from UiUtils.addClamped with 127 and 0 as bounds.
	 */
	private static void adjustCount(Hashtable table, Potion equipBase, int delta) {
		if(null == table || null == equipBase || delta == 0)
			return;
		
		Byte value = null;
		value = (Byte)table.get((Object)equipBase);
		if(null == value)
			return;
		
		byte cur = ((byte)value.byteValue());
		cur = (byte)UiUtils.addClamped(cur, delta, 127, 0);
		table.put((Object)equipBase, new Byte((byte)cur));
	}

	/**
	 * Takes one from the key's count in each table that holds it; a key found in neither table is
	 * ignored.
	 */
	public final void removeKey(Potion equipBase, int itemIndex) {
		if(null == equipBase)
			return;
		
		adjustCount(itemTable, equipBase, -1);
		adjustCount(enemyTable, equipBase, -1);
	}
	
	public final void releaseEntries() {
		Enumeration enume = itemTable.keys();
		Potion equipBase = null;
		while(enume.hasMoreElements()) {
			equipBase = (Potion)enume.nextElement();
			
			// Each key's itemId goes to GameState.removeItem, whatever its remaining count.
			GameState.removeItem(equipBase.itemId);
		}
		
		enume = enemyTable.keys();
		while(enume.hasMoreElements()) {
			equipBase = (Potion)enume.nextElement();

			GameState.removeItem(equipBase.itemId);
		}
	}
	
	public final int getAttack() {
		return originX + bonuses[0];
	}
	
	public final int getDefense() {
		return originY + bonuses[1];
	}
	
	public final int getAgility() {
		return stats[11] + bonuses[2];
	}

}
