/*
 * Inventory items read from a binary stream. Each subclass's load reads the shared header through
 * readBase and then its own fields, and use checks the target scope before calling onUse once on
 * the user and then applyTo on each target. The type byte alone drives the category and the
 * stacking rules.
 */
package app.inventory;

import game.Hero;
import game.Sprite;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class BaseItem {

	/**
	 * Paired with categoryIds index by index; categoryOf only returns ids from 1 to 6, so each
	 * category has a name here.
	 */
	public static final String[] categoryNames = new String[] { "恢复", "辅助", "法宝", "装备", "活物", "其它" };
	public static final byte[] categoryIds = new byte[] { 1, 2, 3, 4, 5, 6 };
	public short itemId;
	public byte type;
	public String name;
	public short value;
	public byte targetScope;
	public byte flags;
	private String info;

	public BaseItem(byte kind) {
		itemId = -1;
		type = -1;
		name = "";
		info = "";
		value = 0;
		targetScope = 1;
		flags = 0;
		type = kind;
	}

	public abstract void load(DataInputStream dis);

	public abstract boolean isSpecial();

	public final void use(Hero user, Hero target, Hero[] targets) {
		// scope 0 hits every hero in the array, scope 1 the single target
		if (user != null && (targetScope != 0 || targets != null) && (targetScope != 1 || target != null)) {
			onUse(user);
			switch (targetScope) {
				case 0: {
					for (int i = 0; i < targets.length; ++i) {
						applyTo(user, targets[i]);
					}
				}
				break;
				case 1:
					applyTo(user, target);
			}
		}
	}

	protected abstract void applyTo(Hero user, Hero target);

	protected abstract void onUse(Hero user);

	public abstract Sprite[] getRenderables(Hero user, Hero target);

	/**
	 * The stream must hold the id, name, info and value in this order, and subclasses read their
	 * own fields straight after them.
	 */
	protected final void readBase(DataInputStream dis) throws IOException {
		itemId = dis.readShort();
		name = dis.readUTF();
		info = dis.readUTF();
		value = dis.readShort();
	}

	public final boolean isStackable() {
		return type == 1 || type == 5 || itemId == 1001;
	}

	private static byte categoryOf(byte type) {
		switch (type) {
			default: {
				return 6;
			}
			case 4:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10: {
				return 4;
			}
			case 1: {
				return 1;
			}
			case 16: {
				return 5;
			}
			case 5: {
				return 2;
			}
			// Type 11 falls out of the switch to category 3; every unlisted type has already
			// returned 6.
			case 11:
		}
		return 3;
	}

	public final int getCategory() {
		return categoryOf(type);
	}

	public final boolean isCombatType() {
		// Type 16 maps to category 5 and type 11 to category 3, so both are tested by type rather
		// than by category.
		return categoryOf(type) == 4 || type == 16 || type == 11;
	}

	public final String getInfo() {
		return info;
	}

	public final void setInfo(String text) {
		info = text;
	}
}
