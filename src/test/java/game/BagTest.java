package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.slot.Slot;

public class BagTest {

	@BeforeClass
	public static void boot() throws Exception {
		main.Phone.boot();
	}

	/* 布衣 (220) takes a bag slot each: ten fit in an empty bag, none in a full one. */
	@Test
	public void theBagHasRoomForItemsThatTakeASlotEach() {
		Slot[] bag = GameState.getSlots();
		GameState.setSlots(new Slot[256]);
		try {
			assertTrue(GameState.canAddItem(220, 10));
			GameState.addItem(220, 256);
			assertFalse(GameState.canAddItem(220, 1));
		} finally {
			GameState.setSlots(bag);
		}
	}
}
