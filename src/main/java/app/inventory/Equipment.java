/*
 * Gear records read from the item stream. load picks a record layout from the type byte; each
 * layout starts with readBase and most then put a generated attack, defence and agility summary in
 * front of the info text. Types 9 and 10 fill the five-slot resistances array by element. Type 11
 * instead stores three item ids, and getLevelItem picks one of them from a game tally. onUse and
 * applyTo are empty, so BaseItem.use changes nothing for equipment.
 */
package app.inventory;

import game.GameState;
import game.Hero;
import game.Sprite;

import java.io.DataInputStream;
import java.io.IOException;

public final class Equipment extends BaseItem {

	public short resistances[];
	public short attack;
	public short defence;
	public short agility;
	public byte hitBonus;
	public byte dodgeBonus;
	public byte critBonus;
	public byte heroMask;
	public byte elementMask;
	public short extraDamage;
	public short staminaCost;
	public short lifeBonus;
	public short spiritBonus;
	public short bodyBonus;
	/**
	 * Read only by type 11: the tally step size and the ids of the low, mid and high items, which
	 * start at -1 until a record sets them.
	 */
	private short levelStep;
	private short levelLow;
	private short levelMid;
	private short levelHigh;

	public Equipment(byte kind) {
		super(kind);
		attack = 0;
		defence = 0;
		agility = 0;
		// One slot per entry of Hero.elementMasks, in the order that loadArmour and
		// loadResistances index it.
		resistances = new short[5];
		hitBonus = 0;
		dodgeBonus = 0;
		critBonus = 0;
		staminaCost = 0;
		lifeBonus = 0;
		spiritBonus = 0;
		bodyBonus = 0;
		heroMask = 0;
		extraDamage = 0;
		elementMask = 0;
		levelStep = 0;
		levelLow = -1;
		levelMid = -1;
		levelHigh = -1;
	}

	public final void load(DataInputStream dis) {
		try {
			// A type without a case reads nothing. An IOException is printed and swallowed, so a
			// short record leaves only the fields read before the failure.
			switch (type) {
				default: {
					return;
				}
				case 4: {
					super.readBase(dis);
					attack = dis.readShort();
					defence = dis.readShort();
					agility = dis.readShort();
					elementMask = dis.readByte();
					extraDamage = dis.readShort();
					// A short and a byte are read and thrown away; they must still be consumed so
					// that heroMask and the fields after it line up.
					dis.readShort();
					dis.readByte();
					heroMask = dis.readByte();
					// An attack of 9999 marks a longer record that carries three extra shorts for
					// the life, spirit and body bonuses.
					if (attack == 9999) {
						lifeBonus = dis.readShort();
						spiritBonus = dis.readShort();
						bodyBonus = dis.readShort();
					}
					StringBuffer sb = new StringBuffer();
					sb.append(formatStats(attack, defence, agility));
					String elementName = Hero.getElementName(elementMask);
					// The element clause is added only when the mask is nonzero, Hero gives a
					// non-empty name for it and the extra damage is positive.
					if (elementMask != 0 && !elementName.equals("") && extraDamage > 0) {
						sb.append(new StringBuffer().append(",并带有").append(extraDamage).append("点").append(elementName).append("像攻击").toString());
					}
					// The info text read by readBase goes after the generated summary.
					sb.append(getInfo());
					setInfo(sb.toString());
				}
				break;
				case 6: {
					super.readBase(dis);
					attack = dis.readShort();
					defence = dis.readShort();
					agility = dis.readShort();
					heroMask = dis.readByte();
					StringBuffer sb = new StringBuffer();
					sb.append(formatStats(attack, defence, agility));
					sb.append(getInfo());
					setInfo(sb.toString());
				}
				break;
				case 7: {
					super.readBase(dis);
					attack = dis.readShort();
					defence = dis.readShort();
					agility = dis.readShort();
					hitBonus = dis.readByte();
					dodgeBonus = dis.readByte();
					critBonus = dis.readByte();
					heroMask = dis.readByte();
					StringBuffer sb = new StringBuffer();
					sb.append(formatStats(attack, defence, agility));
					sb.append(getInfo());
					setInfo(sb.toString());
				}
				break;
				case 8: {
					super.readBase(dis);
					attack = dis.readShort();
					defence = dis.readShort();
					agility = dis.readShort();
					hitBonus = dis.readByte();
					dodgeBonus = dis.readByte();
					critBonus = dis.readByte();
					heroMask = dis.readByte();
					StringBuffer sb = new StringBuffer();
					sb.append(formatStats(attack, defence, agility));
					sb.append(getInfo());
					setInfo(sb.toString());
				}
				break;
				case 9: {
					loadArmour(dis);
				}
				break;
				case 10: {
					loadResistances(dis);
				}
				break;
				case 11: {
					super.readBase(dis);
					levelStep = dis.readShort();
					levelLow = dis.readShort();
					levelMid = dis.readShort();
					levelHigh = dis.readShort();
					// Type 11 records carry no hero mask byte, so the fixed value 15 is set
					// instead, as type 16 also does.
					heroMask = 15;
				}
				break;
				case 16: {
					super.readBase(dis);
					lifeBonus = dis.readShort();
					spiritBonus = dis.readShort();
					bodyBonus = dis.readShort();
					attack = dis.readShort();
					defence = dis.readShort();
					agility = dis.readShort();
					staminaCost = dis.readShort();
					// Only nonzero bonuses are written, and a '+' appears only on positive values,
					// so zero bonuses leave bare separating spaces. For example, a lifeBonus of 20
					// and an attack of -5, with the rest 0, give the cost text, then the life
					// entry +20, then the attack entry -5. The text read by readBase is replaced,
					// not kept.
					setInfo(new StringBuffer()
							.append("消耗")
							.append(staminaCost)
							.append("点体力,")
							.append(lifeBonus != 0 ? new StringBuffer().append("命").append(lifeBonus > 0 ? "+" : "").append(lifeBonus).toString() : "")
							.append(" ")
							.append(spiritBonus != 0 ? new StringBuffer().append("灵").append(spiritBonus > 0 ? "+" : "").append(spiritBonus).toString() : "")
							.append(" ")
							.append(bodyBonus != 0 ? new StringBuffer().append("体").append(bodyBonus > 0 ? "+" : "").append(bodyBonus).toString() : "")
							.append(" ")
							.append(attack != 0 ? new StringBuffer().append("攻").append(attack > 0 ? "+" : "").append(attack).toString() : "")
							.append(" ")
							.append(defence != 0 ? new StringBuffer().append("防").append(defence > 0 ? "+" : "").append(defence).toString() : "")
							.append(" ")
							.append(agility != 0 ? new StringBuffer().append("敏").append(agility > 0 ? "+" : "").append(agility).toString() : "")
							.toString());
					heroMask = 15;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadResistances(DataInputStream dis) throws IOException {
		super.readBase(dis);
		attack = dis.readShort();
		defence = dis.readShort();
		agility = dis.readShort();
		// Each resistance is one signed byte in the stream, widened to a short.
		for (int i = 0; i < 5; ++i) {
			resistances[i] = dis.readByte();
		}
		spiritBonus = dis.readShort();
		heroMask = dis.readByte();
		StringBuffer sb = new StringBuffer();
		sb.append(formatStats(attack, defence, agility));
		String elementName = null;
		for (int i = 0; i < resistances.length; ++i) {
			// Slot i is named through Hero.elementMasks[i]. Slots with no name or a zero value are
			// left out, and a zero would get a '+' if shown.
			elementName = Hero.getElementName(Hero.elementMasks[i]);
			if (!elementName.equals("") && resistances[i] != 0) {
				sb.append(new StringBuffer()
						.append(elementName)
						.append("像")
						.append(resistances[i] >= 0 ? "+" : "")
						.append(resistances[i])
						.append("% ")
						.toString());
			}
		}
		sb.append(getInfo());
		setInfo(sb.toString());
	}

	private void loadArmour(DataInputStream dis) throws IOException {
		super.readBase(dis);
		attack = dis.readShort();
		defence = dis.readShort();
		agility = dis.readShort();
		elementMask = dis.readByte();
		byte elementVal = dis.readByte();
		// one value applies to every element whose bit is set in the mask
		for (int i = 0; i < Hero.elementMasks.length; ++i) {
			// Slots whose element bit is clear keep their earlier value, which is 0 for a new
			// object.
			if ((elementMask & Hero.elementMasks[i]) != 0) {
				resistances[i] = elementVal;
			}
		}
		hitBonus = dis.readByte();
		dodgeBonus = dis.readByte();
		bodyBonus = dis.readShort();
		heroMask = dis.readByte();
		StringBuffer sb = new StringBuffer();
		sb.append(formatStats(attack, defence, agility));
		sb.append(getInfo());
		setInfo(sb.toString());
	}

	/**
	 * Zero counts as non-negative and gets a '+', unlike the type 16 text. For example, 12, 0 and
	 * -3 give +12, +0 and -3, each followed by a space.
	 */
	private static String formatStats(int attack, int defence, int agility) {
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer().append("攻").append(attack >= 0 ? "+" : "").append(attack).append(" ").toString());
		sb.append(new StringBuffer().append("防").append(defence >= 0 ? "+" : "").append(defence).append(" ").toString());
		sb.append(new StringBuffer().append("敏").append(agility >= 0 ? "+" : "").append(agility).append(" ").toString());
		return sb.toString();
	}

	public final Sprite[] getRenderables(Hero user, Hero target) {
		return null;
	}

	public final boolean isSpecial() {
		return false;
	}

	/**
	 * Returns null for any type other than 11. A levelStep of 0 also returns null, which keeps the
	 * division below from dividing by zero.
	 */
	public final Potion getLevelItem() {
		if (type == 11 && levelStep != 0) {
			// the counter, in steps of levelStep, picks the low, mid or high item
			int counter = GameState.getTally(itemId);
			if (counter < 0) {
				return GameState.getEquipment(levelLow);
			}
			// With a levelStep of 10, a tally of 0 to 9 gives the low item, 10 to 19 falls out of
			// case 1 to the mid item, and 20 or more gives the high item.
			switch (counter / levelStep) {
				default: {
					return GameState.getEquipment(levelHigh);
				}
				case 0: {
					return GameState.getEquipment(levelLow);
				}
				case 1:
			}
			return GameState.getEquipment(levelMid);
		}
		return null;
	}

	protected final void onUse(Hero user) {
	}

	protected final void applyTo(Hero user, Hero target) {
	}
}
