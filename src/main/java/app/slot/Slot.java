/*
 * Pairs an inventory item with a stack count; index starts at -1.
 */
package app.slot;

import app.inventory.BaseItem;

public final class Slot {
	public BaseItem item = null;
	public int index = -1;
	public int count = 0;
	
	public Slot() {	
	}

	public Slot(BaseItem item, int count) {
		this.item = item;
		this.count = count;
	}
	
}
