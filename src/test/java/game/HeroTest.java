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

	private static void assertSameStats(Hero expected, Hero actual) {
		assertEquals("level", expected.getStat(0), actual.getStat(0));
		for (int i = 2; i < 15; i++) {
			assertEquals("stat " + i, expected.getStat(i), actual.getStat(i));
		}
	}

	/* A hero that starts at level 5 has the growth of level 5, as one that reaches it by experience. */
	@Test
	public void aStartLevelGivesTheGrowthOfThatLevel() throws Exception {
		Hero levelled = hero(1, 4);
		levelled.addStat((byte) 1, levelled.getCapacity() + 1);
		assertSameStats(hero(1, 5), levelled);
	}

	/* Experience for many levels at level 79 stops at level 80 with its growth once. */
	@Test
	public void experiencePastLevel80GrowsTheHeroOnce() throws Exception {
		Hero levelled = hero(0, 79);
		levelled.addStat((byte) 1, 10 * levelled.getCapacity());
		assertSameStats(hero(0, 80), levelled);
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
