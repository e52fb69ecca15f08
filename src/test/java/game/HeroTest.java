package game;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import app.inventory.Equipment;

public class HeroTest {

	@BeforeClass
	public static void boot() throws Exception {
		main.Phone.boot();
	}

	/* A hero of the given type read as c.dat holds it, starting at the given level. */
	private static Hero hero(int type, int level) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(type);
		out.writeUTF("h");
		out.writeUTF("h");
		out.writeUTF("r" + type);
		out.writeBoolean(false);
		out.writeShort(level);
		out.write(new byte[3]);
		Hero hero = new Hero();
		hero.loadFromStream(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return hero;
	}

	/* Body armour (slot 2) adds its defence, evasion and magic percentages once. */
	@Test
	public void armourBonusesCountOnce() throws Exception {
		Equipment coat = new Equipment((byte) 7);
		coat.hitBonus = 10;
		coat.dodgeBonus = 5;
		coat.critBonus = 3;
		int slot = GameState.addItemStack(coat, 1);
		try {
			Hero hero = hero(0, 1);
			hero.setItemSlot(slot, 2);
			assertEquals(10, hero.getEquipDefense());
			assertEquals(5, hero.getEquipEvasion());
			assertEquals(3, hero.getEquipMagic());
		} finally {
			GameState.reduceSlot(slot, 1);
		}
	}
}
