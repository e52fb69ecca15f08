/*
 * Usable items whose whole effect lives in the 27-slot stats array. load fills different slots for
 * types 1, 5, 12, 14 and 15 and writes info text for types 12 and 14. BaseItem.use calls onUse,
 * which adds stats 0 and 1 to the user, and then applyTo on each target; applyTo adds flat and
 * percentage stat changes, attack, defence and agility bonuses, status bits and a computed effect.
 * getRenderables builds the matching number or icon sprites. It calls computeEffect, the same
 * method applyTo uses, and falls back through the stats slots in a fixed order.
 */
package app.inventory;

import game.GameState;
import game.Hero;
import game.ImageSprite;
import game.Sprite;

import app.screen.BattleScene;
import app.util.UiUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Potion extends BaseItem {
    /**
     * The slot meanings follow from applyTo. Slots 2 to 4 are flat additions to Hero stats 2, 4
     * and 6, and slots 5 to 7 are the matching percentages of max HP, MP and SP. Slots 8 to 10 are
     * percentage multipliers for attack, defence and agility. Slot 18 holds the status bits, 19
     * the base amount, 20 the element, 21 the value passed to setBonus and setTag, and 26 the
     * status chance. Slots 0 and 1 go to the user.
     */
    public short[] stats;

    public Potion(byte kind) {
        super(kind);
        stats = new short[27];
        // A value of 100 means unchanged: applyTo and getRenderables skip any multiplier slot that
        // still holds 100.
        stats[8] = 100;
        stats[9] = 100;
        stats[10] = 100;
    }

    public final void load(DataInputStream dis) {
        try {
            switch (type) {
                default: {
                    return;
                }
                case 1: {
                    Potion potion = this;
                    super.readBase(dis);
                    potion.stats[18] = dis.readShort();
                    potion.targetScope = dis.readByte();
                    potion.stats[2] = dis.readShort();
                    // The percentage slots are single signed bytes and the flat amounts are
                    // shorts. They alternate in the stream, so the read order must match the
                    // record exactly.
                    potion.stats[5] = (short) dis.readByte();
                    potion.stats[3] = dis.readShort();
                    potion.stats[6] = (short) dis.readByte();
                    potion.stats[4] = dis.readShort();
                    potion.stats[7] = (short) dis.readByte();
                    potion.stats[11] = dis.readShort();
                    potion.stats[12] = dis.readShort();
                    potion.stats[13] = dis.readShort();
                    potion.stats[14] = dis.readShort();
                    potion.stats[15] = dis.readShort();
                    potion.stats[17] = dis.readShort();
                    potion.stats[16] = dis.readShort();
                    // Type 1 records carry no chance byte, so 100 is set as the limit for the roll
                    // in applyTo.
                    potion.stats[26] = 100;
                }
                break;
                case 5: {
                    Potion potion = this;
                    super.readBase(dis);
                    potion.targetScope = dis.readByte();
                    potion.stats[19] = dis.readShort();
                    potion.flags = dis.readByte();
                    // Two bytes that no slot uses, read only to keep the later fields aligned.
                    dis.readByte();
                    dis.readByte();
                    // The multiplier bytes pass through UiUtils.toUnsigned before they are stored.
                    potion.stats[8] = (short) UiUtils.toUnsigned(dis.readByte());
                    potion.stats[9] = (short) UiUtils.toUnsigned(dis.readByte());
                    potion.stats[10] = (short) UiUtils.toUnsigned(dis.readByte());
                    potion.stats[18] = dis.readShort();
                    potion.stats[21] = (short) dis.readByte();
                    potion.stats[26] = 100;
                }
                break;
                case 12: {
                    Potion potion = this;
                    super.readBase(dis);
                    potion.flags = dis.readByte();
                    potion.targetScope = dis.readByte();
                    potion.stats[24] = (short) dis.readByte();
                    potion.stats[8] = (short) UiUtils.toUnsigned(dis.readByte());
                    potion.stats[9] = (short) UiUtils.toUnsigned(dis.readByte());
                    potion.stats[10] = (short) UiUtils.toUnsigned(dis.readByte());
                    potion.stats[20] = (short) dis.readByte();
                    potion.stats[19] = dis.readShort();
                    potion.stats[18] = dis.readShort();
                    potion.stats[21] = (short) dis.readByte();
                    // Unlike types 1 and 5, type 12 reads its own status chance from the record.
                    potion.stats[26] = (short) dis.readByte();
                    potion.stats[2] = dis.readShort();
                    potion.stats[5] = (short) dis.readByte();
                    potion.stats[3] = dis.readShort();
                    potion.stats[4] = dis.readShort();
                    potion.stats[22] = dis.readShort();
                    potion.stats[0] = dis.readShort();
                    potion.stats[1] = dis.readShort();
                    StringBuffer sb = new StringBuffer();
                    String elementName = null;
                    // A positive stats[19] gives damage wording followed by the cost and the
                    // original info, then returns early. Otherwise only the first positive of
                    // life, mana and stamina is named and the info is replaced. With no positive
                    // value at all, the info from readBase stays as read.
                    if (potion.stats[19] > 0) {
                        sb.append("造成");
                        sb.append(describeTarget(potion.targetScope));
                        sb.append(new StringBuffer().append(potion.stats[19]).append("点").toString());
                        elementName = Hero.getElementName(potion.stats[20]);
                        // An empty element name falls back to the normal-damage wording instead of
                        // naming an element.
                        String elementType = elementName.equals("") ? "正常" : new StringBuffer().append(elementName).append("象").toString();
                        sb.append(new StringBuffer().append(elementType).append("伤害,").toString());
                        sb.append(potion.describeCost());
                        potion.setInfo(new StringBuffer().append(sb.toString()).append(potion.getInfo()).toString());
                        return;
                    } else if (potion.stats[2] > 0 || potion.stats[3] > 0 || potion.stats[4] > 0) {
                        sb.append("恢复");
                        sb.append(describeTarget(potion.targetScope));
                        if (potion.stats[2] > 0) {
                            sb.append(new StringBuffer().append("生命").append(potion.stats[2]).toString());
                        } else if (potion.stats[3] > 0) {
                            sb.append(new StringBuffer().append("灵力").append(potion.stats[3]).toString());
                        } else if (potion.stats[4] > 0) {
                            sb.append(new StringBuffer().append("体力").append(potion.stats[4]).toString());
                        }
                        sb.append("点,");
                        sb.append(potion.describeCost());
                        potion.setInfo(sb.toString());
                    }
                }
                break;
                case 14: {
                    Potion potion = this;
                    super.readBase(dis);
                    potion.targetScope = dis.readByte();
                    // One byte is skipped to keep stats[19] and the later fields aligned.
                    dis.readByte();
                    potion.stats[19] = dis.readShort();
                    potion.stats[22] = dis.readShort();
                    potion.stats[25] = dis.readShort();
                    potion.stats[23] = (short) dis.readByte();
                    StringBuffer sb = new StringBuffer();
                    sb.append("造成");
                    sb.append(describeTarget(potion.targetScope));
                    sb.append("最少");
                    sb.append(potion.stats[19]);
                    sb.append("点以上的正常伤害");
                    potion.setInfo(sb.toString());
                    return;
                }
                // Type 15 reads only the shared header, so its stats keep the constructor defaults
                // and applyTo changes no multiplier.
                case 15: {
                    super.readBase(dis);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final Sprite[] getRenderables(Hero hero, Hero target) {
        // Without a target there is no position to draw at, so null is returned before any image
        // is used.
        if (target == null) {
            return null;
        }

        Image sheet = GameState.healNumberImage;
        Sprite[] sprites = null;
        int baseX = target.posX;
        int baseY = target.posY - target.height / 2;
        int effect;
        int amount;
        // The checks run in a fixed order: the computed effect, then flat life, life, mana and
        // stamina percentages, then flat stamina. Only when flat mana is also zero does it draw a
        // status icon or multiplier arrows; otherwise flat mana is the number shown.
        if ((effect = this.computeEffect(hero, target)) != 0) {
            // A negative effect is drawn as damage and a positive one as healing; for example, an
            // effect of -42 draws 42 from damageNumberImage.
            sheet = effect < 0 ? GameState.damageNumberImage : GameState.healNumberImage;
            amount = Math.abs(effect);
        } else if (this.stats[2] != 0) {
            amount = this.stats[2];
        } else if (this.stats[5] != 0) {
            // Integer arithmetic: a max HP of 300 with stats[5] at 20 shows 300*20/100 = 60.
            amount = target.getMaxHp() * this.stats[5] / 100;
        } else if (this.stats[6] != 0) {
            amount = target.getMaxMp() * this.stats[6] / 100;
        } else if (this.stats[7] != 0) {
            amount = target.getMaxSp() * this.stats[7] / 100;
        } else if (this.stats[4] != 0) {
            amount = this.stats[4];
        } else {
            if (this.stats[3] == 0) {
                if (this.stats[18] > 0) {
                    // the status sheet holds 13 frames side by side
                    for (int i = 0; i < 15; ++i) {
                        // The lowest set status bit picks the icon, and bit i cuts out frame i-1
                        // of the status sheet.
                        if ((this.stats[18] & (1 << i)) != 0) {
                            sprites = new Sprite[1];
                            int statusX = target.posX - BattleScene.statusImage.getWidth() / 13 / 2;
                            int statusY = target.posY - target.height / 2;
                            sprites[0] = ImageSprite.createAnimated(BattleScene.statusImage, statusX, statusY, (i - 1)
                                    * BattleScene.statusImage.getWidth() / 13, 0, BattleScene.statusImage.getWidth() / 13, BattleScene.statusImage
                                    .getHeight());
                            return sprites;
                        }
                    }
                    return sprites;
                }
                if (this.stats[8] != 100) {
                    // A negative stored value is shifted by 256 before the test, so 100 or more
                    // shows the up arrow and below 100 the down arrow. Only the first changed
                    // multiplier, in attack, defence, agility order, gets arrows.
                    int pct = this.stats[8] < 0 ? this.stats[8] + 256 : this.stats[8];
                    sprites = new Sprite[2];
                    sprites[0] = ImageSprite.createFromImage(pct >= 100 ? BattleScene.upImage : BattleScene.downImage, baseX
                            - BattleScene.downImage.getWidth(), baseY);
                    sprites[1] = ImageSprite.createFromImage(BattleScene.actionImages[0], baseX, baseY);
                } else if (this.stats[9] != 100) {
                    int pct = this.stats[9] < 0 ? this.stats[9] + 256 : this.stats[9];
                    sprites = new Sprite[2];
                    sprites[0] = ImageSprite.createFromImage(pct >= 100 ? BattleScene.upImage : BattleScene.downImage, baseX
                            - BattleScene.downImage.getWidth(), baseY);
                    sprites[1] = ImageSprite.createFromImage(BattleScene.actionImages[1], baseX, baseY);
                } else if (this.stats[10] != 100) {
                    int pct = this.stats[10] < 0 ? this.stats[10] + 256 : this.stats[10];
                    sprites = new Sprite[2];
                    sprites[0] = ImageSprite.createFromImage(pct >= 100 ? BattleScene.upImage : BattleScene.downImage, baseX
                            - BattleScene.downImage.getWidth(), baseY);
                    sprites[1] = ImageSprite.createFromImage(BattleScene.actionImages[2], baseX, baseY);
                }
                return sprites;
            }
            amount = this.stats[3];
        }
        // the number sheet holds ten digit glyphs; centre the number over the target
        int startX = target.posX - String.valueOf(amount).length() * sheet.getWidth() / 10 / 2;
        int drawY = target.posY - target.height / 2;
        // For an amount of 125 on a 100-pixel-wide sheet, three digits times 10 pixels halved
        // gives 15, so the number starts 15 pixels left of posX.
        return new Sprite[]{ImageSprite.createNumber(amount, startX, drawY, sheet)};
    }

    public final boolean isSpecial() {
        // True only when stats[18] is negative as a short, meaning bit 15 is set, and bit 0 is set
        // too. Such items skip the status icon branch of getRenderables, which needs stats[18]
        // above 0.
        return this.stats[18] < 0 && (this.stats[18] & 1) != 0;
    }

    protected final void onUse(Hero hero) {
        if (hero == null) {
            return;
        }
        // describeCost reports negative values in these two slots as the cost, so a cost is stored
        // as a negative number.
        hero.addStat((byte) 4, this.stats[0]);
        hero.addStat((byte) 6, this.stats[1]);
    }

    protected final void applyTo(Hero hero, Hero target) {
        if (hero == null || target == null) {
            return;
        }
        // Dead targets are left untouched unless isSpecial holds.
        if (target.isDead() && !this.isSpecial()) {
            return;
        }
        target.addStat((byte) 2, this.stats[2]);
        // The percentage parts use integer division, so a small maximum can round to nothing; a
        // max of 9 at 10% adds 0.
        target.addStat((byte) 2, target.getMaxHp() * this.stats[5] / 100);
        target.addStat((byte) 4, this.stats[3]);
        target.addStat((byte) 4, target.getMaxMp() * this.stats[6] / 100);
        target.addStat((byte) 6, this.stats[4]);
        target.addStat((byte) 6, target.getMaxSp() * this.stats[7] / 100);
        if (this.stats[8] != 100) {
            // Any earlier bonus in the slot is cleared before the new difference is set. For
            // example, an attack of 80 with stats[8] at 150 sets 80*150/100 - 80 = 40, with
            // stats[21] passed alongside.
            target.clearBonus(0);
            target.setBonus(0, target.getAttack() * this.stats[8] / 100 - target.getAttack(), this.stats[21]);
        }
        if (this.stats[9] != 100) {
            target.clearBonus(1);
            target.setBonus(1, target.getDefense() * this.stats[9] / 100 - target.getDefense(), this.stats[21]);
        }
        if (this.stats[10] != 100) {
            target.clearBonus(2);
            target.setBonus(2, target.getAgility() * this.stats[10] / 100 - target.getAgility(), this.stats[21]);
        }
        target.addStat((byte) 3, this.stats[11]);
        target.addStat((byte) 5, this.stats[12]);
        target.addStat((byte) 7, this.stats[13]);
        target.addStat((byte) 8, this.stats[14]);
        target.addStat((byte) 10, this.stats[15]);
        target.addStat((byte) 9, this.stats[16]);
        target.addStat((byte) 11, this.stats[17]);
        // The status bits apply only when the roll falls below stats[26] and stats[18] holds at
        // least one bit.
        if (UiUtils.randomNonNegative(100) < this.stats[26] && this.stats[18] != 0) {
            target.applyStatus(this.stats[18]);
        }
        if (this.stats[21] > 0) {
            target.setTag(this.stats[21]);
        }
        // The computed effect is added to stat 2 last, after every other change, and a negative
        // result lowers it.
        target.addStat((byte) 2, this.computeEffect(hero, target));
    }

    /**
     * Types 12 and 14 ask Hero.computeDamage with element stats[20] and base stats[19]. Type 5
     * gives minus stats[19], and every other type gives 0.
     */
    private int computeEffect(Hero hero, Hero target) {
        int damage = 0;
        switch (this.type) {
            case 12:
            case 14: {
                damage = Hero.computeDamage(this.stats[20], this.stats[19], target);
                // A guarded target scales a negative result to 50 plus
                // UiUtils.randomNonNegative(50) percent of itself.
                if (damage < 0 && target.guarded) {
                    int reductionPct = 50 + UiUtils.randomNonNegative(50);
                    damage = damage * reductionPct / 100;
                }
                break;
            }
            case 5: {
                damage = -this.stats[19];
            }
        }
        // Targets with a typeId below 4 take the raw value. The rest have it multiplied by
        // BattleScene.reviveCount + 1, so a reviveCount of 2 triples it.
        if (target.typeId < 4) {
            return damage;
        }
        return (BattleScene.reviveCount + 1) * damage;
    }

    /**
     * Only negative cost slots are listed, as positive amounts. When both slots are zero or
     * positive, only the cost prefix remains.
     */
    private String describeCost() {
        StringBuffer sb = new StringBuffer();
        sb.append("消耗");
        if (this.stats[0] < 0) {
            sb.append(new StringBuffer().append(-this.stats[0]).append("灵力 ").toString());
        }
        if (this.stats[1] < 0) {
            sb.append(new StringBuffer().append(-this.stats[1]).append("体力 ").toString());
        }
        return sb.toString();
    }

    /**
     * Any scope other than 0 or 1 gives an empty string, leaving the description without a target
     * word.
     */
    private static String describeTarget(int scope) {
        switch (scope) {
            case 0: {
                return "全体";
            }
            case 1: {
                return "单体";
            }
        }
        return "";
    }
}
