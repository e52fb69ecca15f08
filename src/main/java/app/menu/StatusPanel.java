package app.menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.anim.SpriteFrames;
import app.util.UiUtils;
import app.ui.Panel;
import game.GameState;
import game.Hero;
import main.GameScreen;

/** Status pane showing numeric stats and gauge bars for one hero. */
public final class StatusPanel extends Panel {
    /** Hero whose status is shown. */
    private Hero player = null;
    /** Portrait image for the hero. */
    private Image portrait = null;
    /** Vertical gap between icon rows. */
    private int rowGap = 0;
    /** Horizontal gap between icon columns. */
    private int colGap = 0;
    /** Height of the gauge area at the bottom. */
    private int bodyHeight = 0;
    /** Stat 0, first value of the top row. */
    private int attack = 0;
    /** Last value of the top row. */
    private int level = 0;
    /** Stat 1, middle value of the top row. */
    private int defense = 0;
    /** Stat 8. */
    private int attackBonus = 0;
    /** Stat 9. */
    private int defenseBonus = 0;
    /** Agility value. */
    private int agility = 0;
    /** Attack value. */
    private int attackPower = 0;
    /** Defence value. */
    private int defensePower = 0;
    /** Stat 10. */
    private int luck = 0;
    /** Index of the hero's own element icon. */
    private int iconIndex = 0;
    /** Power of each of the five elements. */
    private int[] elementPowers = new int[5];
    /** Stat 2, first gauge value. */
    private int hp = 0;
    /** Stat 4, second gauge value. */
    private int mp = 0;
    /** Stat 6, third gauge value. */
    private int sp = 0;
    /** Maximum shown beside the first gauge value. */
    private int maxHp = 0;
    /** Maximum shown beside the second gauge value. */
    private int maxMp = 0;
    /** Maximum shown beside the third gauge value. */
    private int maxSp = 0;
    /** Fill of the first gauge bar. */
    private int hpRatio = 0;
    /** Fill of the second gauge bar. */
    private int mpRatio = 0;
    /** Fill of the third gauge bar. */
    private int spRatio = 0;
    /** Fill of the energy bar beside the portrait. */
    private int energyRatio = 0;
    /** Width of every gauge bar. */
    private int valueWidth = 0;

    /**
     * Creates a status panel for the supplied hero.
     *
     * @param hero hero whose status should be shown
     */
    public StatusPanel(Hero hero) {
        // All values are copied here, so later changes to the hero show only in a new panel.
        super(hero.displayName);
        this.player = hero;
        attack = hero.getStat(0);
        level = hero.getCapacity();
        defense = hero.getStat(1);
        attackBonus = hero.getStat(8);
        defenseBonus = hero.getStat(9);
        agility = hero.getAgility();
        attackPower = hero.getAttack();
        defensePower = hero.getDefense();
        luck = hero.getStat(10);
        maxHp = hero.getMaxHp();
        maxMp = hero.getMaxMp();
        maxSp = hero.getMaxSp();
        hp = hero.getStat(2);
        mp = hero.getStat(4);
        sp = hero.getStat(6);
        hpRatio = hero.getHpRatio();
        mpRatio = hero.getMpRatio();
        spRatio = hero.getSpRatio();
        energyRatio = hero.getEnergy();
        // Element powers are queried with the flags 1, 2, 4, 8 and 16 and stored at 0 to 4,
        // matching elementIcons[0] to [4].
        elementPowers[0] = hero.getElementPower(1);
        elementPowers[1] = hero.getElementPower(2);
        elementPowers[2] = hero.getElementPower(4);
        elementPowers[3] = hero.getElementPower(8);
        elementPowers[4] = hero.getElementPower(16);

        iconIndex = hero.getElementIndex();
        portrait = SpriteFrames.loadImage("r" + hero.typeId);
        // Each gauge bar is five digit widths wide.
        valueWidth = GameState.numberWidth * 5;
    }

    /** Computes split point between icon rows and gauge area. */
    protected final void layout() {
        // five text rows plus three bar heights
        bodyHeight = GameState.numberImage.getHeight() * 5
                + GameState.paletteWarm.length * 3;
        // The area above the gauges, less the 4-pixel separator gap, holds seven rows of icon
        // height and nine gaps. These are the top gap, the double gap under the top row, five gaps
        // between icon rows and one gap at the bottom. For example, with a height of 200, a
        // bodyHeight of 60 and a 16-pixel icon, (200-60-4-112)/9 gives 2.
        rowGap = (height - bodyHeight - 4
                - GameState.attackIcon.getHeight() * 7) / 9;
        // Each row holds two icons and two values, each taken as one icon wide, with six gaps.
        // These are the leading gap, one after each icon, a double gap between the halves and a
        // trailing gap. A width of 176 with 16-pixel icons gives 18.
        colGap = (width - (GameState.attackIcon.getWidth() << 2)) / 6;

        // Marks the top of the gauge area, with 4 pixels reserved below it.
        addSeparator(height - bodyHeight - 4);
    }

    /** Status screen has no keyboard behaviour. */
    public final void handleKey(int key, int altKey) {
    }

    /** Nothing needs to be updated here. */
    public final void activate() {
    }

    public final void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);
        // top row: three values separated by strip glyphs
        int left = x + this.colGap;
        int top = y + this.rowGap;
        UiUtils.drawNumber(g, GameState.smallNumberImage, this.attack, left, top);
        // Advances by the digit count times the small digit width. A value of 123 moves three
        // widths, and a minus sign counts as one more.
        left += new StringBuffer().append("").append(this.attack).toString().length() * GameState.smallNumberWidth;
        GameState.drawStrip(g, (byte) 2, left, top);
        left += GameState.stripFrameWidth;
        GameState.drawStrip(g, (byte) 0, left, top);
        left += GameState.stripFrameWidth;
        UiUtils.drawNumber(g, GameState.smallNumberImage, this.defense, left, top);
        left += new StringBuffer().append("").append(this.defense).toString().length() * GameState.smallNumberWidth;
        GameState.drawStrip(g, (byte) 0, left, top);
        left += GameState.stripFrameWidth;
        UiUtils.drawNumber(g, GameState.smallNumberImage, this.level, left, top);

        // icon rows
        top += GameState.attackIcon.getHeight() + (this.rowGap << 1);
        left = x + this.colGap;
        // Anchor 20 is TOP|LEFT. Anchor 36 below is BOTTOM|LEFT, so the portrait's lower-left
        // corner sits at the panel's bottom-left corner.
        g.drawImage(GameState.attackIcon, left, top, 20);
        left += GameState.attackIcon.getWidth() + this.colGap;
        UiUtils.drawNumber(g, GameState.smallNumberImage, this.attackPower, left, top);
        // The value slot is one icon width, so the right-hand icon is placed at a fixed offset
        // whatever the value's length.
        left += GameState.attackIcon.getWidth() + (this.colGap << 1);
        g.drawImage(GameState.defenseIcon, left, top, 20);
        left += GameState.attackIcon.getWidth() + this.colGap;
        UiUtils.drawNumber(g, GameState.smallNumberImage, this.defensePower, left, top);

        top += GameState.attackIcon.getHeight() + this.rowGap;
        left = x + this.colGap;
        g.drawImage(GameState.elementIcon, left, top, 20);
        left += GameState.attackIcon.getWidth() + this.colGap;
        // iconIndex must be a valid index into elementIcons.
        g.drawImage(GameState.elementIcons[this.iconIndex], left, top, 20);
        left += GameState.attackIcon.getWidth() + (this.colGap << 1);
        g.drawImage(GameState.elementIcons[0], left, top, 20);
        left += GameState.attackIcon.getWidth() + this.colGap;
        UiUtils.drawNumber(g, GameState.smallNumberImage, this.elementPowers[0], left, top);

        top += GameState.attackIcon.getHeight() + this.rowGap;
        left = x + this.colGap;
        g.drawImage(GameState.attackBonusIcon, left, top, 20);
        left += GameState.attackIcon.getWidth() + this.colGap;
        UiUtils.drawNumber(g, GameState.smallNumberImage, this.attackBonus, left, top);
        left += GameState.attackIcon.getWidth() + (this.colGap << 1);
        g.drawImage(GameState.elementIcons[1], left, top, 20);
        left += GameState.attackIcon.getWidth() + this.colGap;
        UiUtils.drawNumber(g, GameState.smallNumberImage, this.elementPowers[1], left, top);

        top += GameState.attackIcon.getHeight() + this.rowGap;
        left = x + this.colGap;
        g.drawImage(GameState.defenseBonusIcon, left, top, 20);
        left += GameState.attackIcon.getWidth() + this.colGap;
        UiUtils.drawNumber(g, GameState.smallNumberImage, this.defenseBonus, left, top);
        left += GameState.attackIcon.getWidth() + (this.colGap << 1);
        g.drawImage(GameState.elementIcons[2], left, top, 20);
        left += GameState.attackIcon.getWidth() + this.colGap;
        UiUtils.drawNumber(g, GameState.smallNumberImage, this.elementPowers[2], left, top);

        top += GameState.attackIcon.getHeight() + this.rowGap;
        left = x + this.colGap;
        g.drawImage(GameState.luckIcon, left, top, 20);
        left += GameState.attackIcon.getWidth() + this.colGap;
        UiUtils.drawNumber(g, GameState.smallNumberImage, this.luck, left, top);
        left += GameState.attackIcon.getWidth() + (this.colGap << 1);
        g.drawImage(GameState.elementIcons[3], left, top, 20);
        left += GameState.attackIcon.getWidth() + this.colGap;
        UiUtils.drawNumber(g, GameState.smallNumberImage, this.elementPowers[3], left, top);

        top += GameState.attackIcon.getHeight() + this.rowGap;
        left = x + this.colGap;
        g.drawImage(GameState.agilityIcon, left, top, 20);
        left += GameState.attackIcon.getWidth() + this.colGap;
        UiUtils.drawNumber(g, GameState.smallNumberImage, this.agility, left, top);
        left += GameState.attackIcon.getWidth() + (this.colGap << 1);
        g.drawImage(GameState.elementIcons[4], left, top, 20);
        left += GameState.attackIcon.getWidth() + this.colGap;
        UiUtils.drawNumber(g, GameState.smallNumberImage, this.elementPowers[4], left, top);

        // portrait anchored to the bottom-left corner
        if (this.portrait != null) {
            g.drawRegion(this.portrait, 0, 0,
                    GameScreen.regions[this.player.typeId][0],
                    GameScreen.regions[this.player.typeId][1],
                    0, x, y + this.height, 36);
        }
        GameState.attackIcon.getWidth();

        // energy value and its bar beside the portrait
        int textY = y + this.height - this.bodyHeight + GameState.numberImage.getHeight();
        // Starts just right of the portrait, whose width is regions[typeId][0]. The money icon and
        // the money value go here, not the hero's energy.
        int textX = x + GameScreen.regions[this.player.typeId][0];
        g.drawImage(GameState.moneyIcon, textX, textY, 20);
        textX += GameState.moneyIcon.getWidth();
        UiUtils.drawNumber(g, GameState.numberImage, GameState.money, textX, textY);
        // The bar's y is bodyTop + 3N + 2(L+2), where N is the number height and L is
        // paletteWarm.length. That is the same y as the third value row. With N = 10 and L = 4,
        // both are at bodyTop + 42.
        UiUtils.drawBarChart(g, this.valueWidth,
                x + GameScreen.regions[this.player.typeId][0],
                y + this.height - this.bodyHeight + GameState.numberImage.getHeight() * 3
                + (GameState.paletteWarm.length + 2 << 1),
                this.energyRatio, GameState.paletteBright);

        // gauges: value / maximum with a bar underneath
        int gaugeY = y + this.height - this.bodyHeight + GameState.numberImage.getHeight();
        // The value ends at gaugeX, with the slash at gaugeX and the maximum after it. At 6 pixels
        // per digit, a value of 85 starts 12 pixels left of gaugeX.
        int digitsWidth = String.valueOf(this.hp).length() * GameState.numberWidth;
        // Five gaps plus three icons is the x of the right-hand value column in the icon rows, so
        // the slashes line up with it.
        int gaugeX = x + 5 * this.colGap + 3 * GameState.attackIcon.getWidth();
        UiUtils.drawNumber(g, GameState.numberImage, this.hp, gaugeX - digitsWidth, gaugeY);
        g.drawImage(GameState.slashIcon, gaugeX, gaugeY, 20);
        UiUtils.drawNumber(g, GameState.numberImage, this.maxHp,
                gaugeX + GameState.slashIcon.getWidth(), gaugeY);
        gaugeY += GameState.numberImage.getHeight();
        UiUtils.drawBarChart(g, this.valueWidth, gaugeX, gaugeY, this.hpRatio, GameState.paletteWarm);
        // Every gauge step uses paletteWarm's length, even for bars drawn with other palettes.
        gaugeY += GameState.paletteWarm.length + 2;

        digitsWidth = String.valueOf(this.mp).length() * GameState.numberWidth;
        gaugeX = x + 5 * this.colGap + 3 * GameState.attackIcon.getWidth();
        UiUtils.drawNumber(g, GameState.numberImage, this.mp, gaugeX - digitsWidth, gaugeY);
        g.drawImage(GameState.slashIcon, gaugeX, gaugeY, 20);
        UiUtils.drawNumber(g, GameState.numberImage, this.maxMp,
                gaugeX + GameState.slashIcon.getWidth(), gaugeY);
        gaugeY += GameState.numberImage.getHeight();
        UiUtils.drawBarChart(g, this.valueWidth, gaugeX, gaugeY, this.mpRatio, GameState.paletteCool);
        gaugeY += GameState.paletteWarm.length + 2;

        digitsWidth = String.valueOf(this.sp).length() * GameState.numberWidth;
        gaugeX = x + 5 * this.colGap + 3 * GameState.attackIcon.getWidth();
        UiUtils.drawNumber(g, GameState.numberImage, this.sp, gaugeX - digitsWidth, gaugeY);
        g.drawImage(GameState.slashIcon, gaugeX, gaugeY, 20);
        UiUtils.drawNumber(g, GameState.numberImage, this.maxSp,
                gaugeX + GameState.slashIcon.getWidth(), gaugeY);
        gaugeY += GameState.numberImage.getHeight();
        UiUtils.drawBarChart(g, this.valueWidth, gaugeX, gaugeY, this.spRatio, GameState.paletteDark);
    }
}
