package app.slot;

import app.inventory.BaseItem;

public final class Slot {
	public BaseItem sprite = null;
	public int index = -1;
	public int count = 0;
	
	public Slot() {	
	}

	public Slot(BaseItem sprite, int count) {
		this.sprite = sprite;
		this.count = count;
	}
	
}
