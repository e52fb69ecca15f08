/*
 * Runs a turn-based battle screen. update loads the art, copies the party into five slots and
 * loads up to three enemies; reset puts the map and party back afterwards. Each onKeyPressed tick
 * advances sprites and runs the head node of every per-unit script queue, then steps a state
 * machine in handleState: gauges fill in state 3, the ready unit gets an action in state 4, state
 * 1 waits for queued nodes and animations to finish, and state 2 pays out rewards or offers a
 * revive. Player choices come in through onChanged and take effect through the phase field, while
 * static helpers let other code queue potions, skills, slot items and equipment against a scene.
 */
package app.screen;

import app.anim.AnimationFrame;
import app.anim.AnimationPlayer;
import app.anim.AnimationSet;
import app.inventory.BaseItem;
import app.inventory.Equipment;
import app.inventory.Potion;
import app.menu.ExchangeScreen;
import app.menu.MessageScreen;
import app.menu.ShopScreen;
import app.script.ScriptNode;
import app.service.AppUtil;
import app.slot.Slot;
import app.ui.Dialog;
import app.ui.Screen;
import app.ui.StackContainer;
import app.ui.TabPanel;
import app.ui.Widget;
import app.ui.WidgetListener;
import app.util.Gradient;
import app.util.ImageArchive;
import app.util.UiUtils;
import game.GameState;
import game.Hero;
import game.ImageSprite;
import game.Level;
import game.Monster;
import game.Sprite;
import main.GameScreen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle state lives in instance fields, but the status and action images and the revive counter
 * are static and shared by every instance; reset nulls the images again.
 */
public final class BattleScene extends MenuScreen implements WidgetListener {
    /**
     * Screen positions of the five party slots. render draws panels for slots 0 to 2 and draws
     * slots 3 and 4 at their own positions; enemyPositions gives one row per enemy index.
     */
    private static final short[][] slotPositions;
    private static final short[][] enemyPositions;
    private Image topImage = null;
    private Image bottomImage = null;
    private Image backgroundImage = null;
    private Image statusBorderImage = null;
    private Image missImage = null;
    private Image angryImage = null;
    /**
     * Images loaded by update and nulled by reset; drawStatusIcon returns early while statusImage
     * is null.
     */
    public static Image statusImage;
    public static Image[] actionImages;
    public static Image upImage;
    public static Image downImage;
    /**
     * Revive limit and counter. update and reset zero reviveCount, each purchased revive in
     * handleBattleEnd raises it, and no more revives are offered once it reaches maxRevives.
     */
    private static int maxRevives;
    public static int reviveCount;
    /**
     * Timed dialogs built on victory, shown one per tick by handleBattleEnd step 1 before the
     * screen is left.
     */
    private Vector messageQueue = new Vector();
    /**
     * Five slots, any of which may be null; useEquipment can replace an entry with a Level unit.
     */
    public Hero[] playerUnits = null;
    /**
     * Per-slot max HP, MP and SP captured in initPlayerUnits. render divides current values by
     * these, so the bars stay relative to the maxima at battle start.
     */
    private int[][] unitStats = null;
    public Level[] enemyUnits = null;
    /**
     * Head of a prev/next linked list of sprites kept in order by Sprite.sortByY. render draws
     * along it, and onKeyPressed re-sorts a unit after a kind-29 node runs on it.
     */
    private Sprite unitChain = null;
    /**
     * Sprite of the last queued potion or enemy-skill effect. applyEffectHits reads its animation
     * for hit frames, and state 1's exit clears it.
     */
    private Sprite effectSprite = null;
    /**
     * Integer mean of enemy stat 0, set by initEnemyUnits and used by the escape chance in
     * onChanged.
     */
    private int averageEnemyLevel = 0;
    /**
     * Leader position, facing, frame and frame count saved by update, so reset can put every party
     * member back where the map had the leader.
     */
    private int[] startPosition = null;
    private int startFacing = -1;
    private int startFrame = -1;
    private int startLoopCount = -1;
    /**
     * Map animation sets of the party; initPlayerUnits swaps in battle sets and reset restores
     * these.
     */
    private AnimationSet[] mapAnimationSets = null;
    /**
     * One row per map actor holding getFrameCount(), getFrameIndex() and 1 if mirrored. reset
     * reapplies the rows only when the actor count still matches.
     */
    private int[][] savedMonsterStates = null;
    /**
     * Each factory sets one of scriptNode or monster, and most setup code branches on which one is
     * non-null.
     */
    private ScriptNode scriptNode = null;
    /**
     * Maps each unit sprite to a Vector of ScriptNode steps. queueFor needs the owner to be
     * registered here first, as the init methods and useEquipment do.
     */
    private Hashtable queues = null;
    private Dialog dialog = null;
    /**
     * Unit whose gauge filled and who acts this turn. State 3 chooses it and state 1's exit clears
     * it.
     */
    private Hero activeUnit = null;
    /**
     * Unit the current action is aimed at; setHitAnimation and the stat-14 gain in queueAttack
     * read it.
     */
    private Hero targetUnit = null;
    /**
     * Potion being resolved. applyEffectHits does nothing while it is null.
     */
    private Potion activePotion = null;
    /**
     * Chooses the hit-frame handler in state 1: 0 for a plain attack, 1 and 5 for the effect
     * sprite, 2 for the attacker's skill animation. Values 3 and 4 are set for slot items and the
     * capture option and sync no hit reaction.
     */
    private byte actionMode = 0;
    /**
     * Copied from a potion's flags and targetScope. A targetType of 0 hits every unit on a side
     * and 1 hits only targetUnit, in both applyEffectHits and applySkillHits.
     */
    private byte targetMode = 1;
    private byte targetType = 1;
    /**
     * True when the acting unit fights for the party. applyEffectHits uses it to choose the side
     * being hit.
     */
    private boolean playerSide = true;
    /**
     * State requested by dialog callbacks. While a layer is open, onKeyPressed takes it as the
     * next state and then sets it to 5, the value handleState also uses for no change.
     */
    private byte phase = 3;
    private int savedTrack = -1;
    private Monster monster = null;
    /**
     * Result of the last attack roll. State 1 skips the plain-attack hit reaction while it is
     * true, and state 1's exit clears it.
     */
    private boolean missed = false;
    /**
     * Current state for handleState: 0 waiting on the command dialog, 1 resolving queued actions,
     * 2 battle end, 3 filling gauges, 4 choosing the active unit's action.
     */
    private byte state = -1;
    /**
     * Scan positions kept across ticks, so the next gauge check starts after the unit that last
     * became ready.
     */
    private int playerCursor = 0;
    private int enemyCursor = 0;

    static {
        slotPositions = new short[][]{{209, 138}, {181, 170}, {209, 200}, {141, 140}, {141, 190}};
        enemyPositions = new short[][]{{54, 138}, {81, 185}, {41, 215}};
        statusImage = null;
        actionImages = null;
        upImage = null;
        downImage = null;
        maxRevives = 3;
        reviveCount = 0;
    }

    /**
     * Battle set up by a script node. Its arg1 to arg3 pick enemies, flag and repeat pick the
     * backdrop images, arg4 picks music when non-negative, and its mode bits gate item use and
     * revives.
     */
    public static BattleScene fromScript(ScriptNode node) {
        BattleScene battle = new BattleScene();
        battle.scriptNode = node;
        return battle;
    }

    /**
     * Battle started from a map monster. statA to statC pick enemies, its byte getters pick the
     * backdrop and music, and reset hides the monster afterwards.
     */
    public static BattleScene fromMonster(Monster monster) {
        BattleScene battle = new BattleScene();
        battle.monster = monster;
        return battle;
    }

    /**
     * Starts in state 3, so the first tick begins filling gauges.
     */
    private BattleScene() {
        super((byte) 4);
        this.state = 3;
    }

    /**
     * Loads the battle. Map actor animation state is saved first because the map's actor
     * animations and buffer are released right after. Images then come from /b.pak and the party
     * and enemies are set up. The load screen is held for at least 1500 ms: if loading took 400 ms
     * the final sleep is 1100 ms, and if it took longer than 1500 ms the sleep is 100 ms.
     */
    public final void update() {
        reviveCount = 0;
        this.loading = true;
        GameState.loadTips();
        Monster[] originalEntries = GameState.currentMap.getActors();
        if (originalEntries != null) {
            this.savedMonsterStates = new int[originalEntries.length][3];
            for (int i = 0; i < this.savedMonsterStates.length; i++) {
                this.savedMonsterStates[i][0] = originalEntries[i].getFrameCount();
                this.savedMonsterStates[i][1] = originalEntries[i].getFrameIndex();
                this.savedMonsterStates[i][2] = originalEntries[i].animation != null && originalEntries[i].animation.isMirrored() ? 1 : 0;
            }
        }
        // Map resources are freed and System.gc is called before battle art loads; progress is
        // repainted at 10, 20 and 100 percent.
        GameState.clearCachedResources();
        GameState.currentMap.releaseBuffer();
        GameState.currentMap.clearActorAnimations();
        System.gc();
        UiUtils.sleep(100L);
        super.setProgress(10);
        GameScreen.instance.repaintNow();
        long startTime = System.currentTimeMillis();
        this.queues = new Hashtable();
        ImageArchive archive = ImageArchive.open("/b.pak");
        // Backdrop images are named by number: a script flag of 3 loads 3_t.png. The bottom half
        // uses repeat, or the monster's low byte.
        if (this.scriptNode != null) {
            this.topImage = archive.getImage(new StringBuffer().append(this.scriptNode.flag).append("_t.png").toString());
            this.bottomImage = archive.getImage(new StringBuffer().append(this.scriptNode.repeat).append("_b.png").toString());
        } else {
            this.topImage = archive.getImage(new StringBuffer().append(this.monster.getMidByte()).append("_t.png").toString());
            this.bottomImage = archive.getImage(new StringBuffer().append(this.monster.getLowByte()).append("_b.png").toString());
        }
        // If either half is missing, both are replaced by the 0 pair rather than mixing two sets.
        if (this.topImage == null || this.bottomImage == null) {
            this.bottomImage = archive.getImage("0_b.png");
            this.topImage = archive.getImage("0_t.png");
        }
        this.backgroundImage = archive.getImage("bg.png");
        statusImage = archive.getImage("status.png");
        actionImages = new Image[3];
        actionImages[0] = archive.getImage("a.png");
        actionImages[1] = archive.getImage("d.png");
        actionImages[2] = archive.getImage("s.png");
        upImage = archive.getImage("up.png");
        downImage = archive.getImage("down.png");
        this.missImage = archive.getImage("miss.png");
        this.statusBorderImage = archive.getImage("statusBorder.png");
        this.angryImage = archive.getImage("angry.png");
        super.setProgress(20);
        GameScreen.instance.repaintNow();
        // Only the leader's position and frame are saved; reset moves every party member to this
        // one spot.
        this.startPosition = new int[2];
        this.startPosition[0] = GameState.activeEntries[0].posX;
        this.startPosition[1] = GameState.activeEntries[0].posY;
        this.startFacing = GameState.activeEntries[0].facing;
        this.startFrame = GameState.activeEntries[0].getFrameIndex();
        this.startLoopCount = GameState.activeEntries[0].getFrameCount();
        this.mapAnimationSets = new AnimationSet[GameState.activeEntries.length];
        for (int i = 0; i < this.mapAnimationSets.length; i++) {
            this.mapAnimationSets[i] = GameState.activeEntries[i].animationSet;
        }
        // Order matters: the first two calls register queues in the Hashtable created above, and
        // initUnitChain links the units they produced.
        initPlayerUnits();
        initEnemyUnits();
        initUnitChain();
        // The current track is saved for reset. A script battle with arg4 below 0 leaves the music
        // unchanged.
        this.savedTrack = GameState.currentMusic;
        if (this.scriptNode != null && this.scriptNode.arg4 >= 0) {
            GameState.playMusic(this.scriptNode.arg4, -1, GameState.volume);
        } else if (this.monster != null) {
            GameState.playMusic(this.monster.getHighByte(), -1, GameState.volume);
        }
        super.setProgress(100);
        GameScreen.instance.repaintNow();
        this.loading = false;
        long remaining = 1500L - (System.currentTimeMillis() - startTime);
        UiUtils.sleep(remaining <= 0L ? 100L : remaining);
    }

    /**
     * Tears the battle down and returns to the map. Dead party members come back with stat 2 set
     * to 1, gauges and status are cleared, map animation sets and the leader's saved pose are
     * restored, and the prev/next links used by unitChain are cut. Progress goes 0, 30, 60, 100,
     * with the same 1500 ms minimum as update, timed from after the enemies are released.
     */
    public final void reset() {
        reviveCount = 0;
        super.reset();
        this.loading = true;
        GameState.loadTips();
        super.setProgress(0);
        this.bottomImage = null;
        this.topImage = null;
        this.backgroundImage = null;
        statusImage = null;
        actionImages = null;
        upImage = null;
        downImage = null;
        this.angryImage = null;
        this.missImage = null;
        this.statusBorderImage = null;
        this.queues.clear();
        this.queues = null;
        this.dialog = null;
        // The loop is bounded by activeEntries.length, so only slots filled from the party are
        // restored; all of them go to the leader's saved position.
        for (int i = 0; i < GameState.activeEntries.length; i++) {
            if (this.playerUnits[i].isDead()) {
                this.playerUnits[i].setStat((byte) 2, 1);
            }
            this.playerUnits[i].tickGauge();
            this.playerUnits[i].applyStatus((short) 0);
            this.playerUnits[i].animationSet = this.mapAnimationSets[i];
            this.playerUnits[i].setAnimation(this.startFacing, this.startLoopCount);
            this.playerUnits[i].setFrame(this.startFrame);
            GameState.activeEntries[i].posX = this.startPosition[0];
            GameState.activeEntries[i].posY = this.startPosition[1];
        }
        GameState.currentMap.centerOn(GameState.activeEntries[0]);
        // Clearing prev and next unhooks the units from unitChain, which sortByY built through
        // these fields.
        if (this.playerUnits != null) {
            for (int i = 0; i < this.playerUnits.length; i++) {
                Sprite sprite = this.playerUnits[i];
                if (sprite != null) {
                    sprite.prev = null;
                    sprite.next = null;
                }
            }
        }
        this.playerUnits = null;
        for (int i = 0; i < this.enemyUnits.length; i++) {
            if (this.enemyUnits[i] != null) {
                this.enemyUnits[i].releaseEntries();
            }
        }
        this.enemyUnits = null;
        super.setProgress(30);
        GameScreen.instance.repaintNow();
        long startTime = System.currentTimeMillis();
        GameState.currentMap.loadActorAnimations();
        if (GameState.currentMap != null) {
            Monster[] activeList = GameState.currentMap.getActors();
            // Saved rows are applied only when the reloaded actor list has the same length, so
            // each row still lines up by index with the actor it came from.
            if (activeList != null && this.savedMonsterStates != null && activeList.length == this.savedMonsterStates.length) {
                for (int i = 0; i < activeList.length; i++) {
                    activeList[i].setAnimation(activeList[i].facing, this.savedMonsterStates[i][0]);
                    activeList[i].setFrame(this.savedMonsterStates[i][1]);
                    if (this.savedMonsterStates[i][2] == 1 && activeList[i].animation != null) {
                        activeList[i].animation.setMirrored(true);
                    }
                }
            }
        }
        super.setProgress(60);
        GameScreen.instance.repaintNow();
        GameState.currentMap.loadTileImages();
        super.setProgress(100);
        GameScreen.instance.repaintNow();
        // Runs whether the battle was won, lost or escaped, because reset does not check the
        // outcome.
        if (this.monster != null) {
            this.monster.hidden = true;
            this.monster.visible = false;
            this.monster.blocking = true;
            this.monster.clearAnimation();
        }
        if (this.scriptNode != null) {
            this.scriptNode.reset();
        }
        // Restores the track saved in update; the tip data loaded for the loading screens is
        // dropped at the end.
        GameState.playMusic(this.savedTrack, -1, GameState.volume);
        long remaining = 1500L - (System.currentTimeMillis() - startTime);
        UiUtils.sleep(remaining <= 0L ? 100L : remaining);
        this.loading = false;
        GameState.tipsFile = null;
        GameState.tipsCount = 0;
    }

    /**
     * Fills three enemy slots from ids, where 0 means empty. Each enemy gets a queue, its
     * enemyPositions row and a reset gauge. averageEnemyLevel is the integer mean of stat 0 over
     * the enemies present, so levels 10 and 15 give 12. The division needs at least one non-zero
     * id.
     */
    private void initEnemyUnits() {
        this.enemyUnits = new Level[3];
        if (this.scriptNode != null) {
            this.enemyUnits[0] = this.scriptNode.arg1 == 0 ? null : GameState.loadMonster(this.scriptNode.arg1);
            this.enemyUnits[1] = this.scriptNode.arg2 == 0 ? null : GameState.loadMonster(this.scriptNode.arg2);
            this.enemyUnits[2] = this.scriptNode.arg3 == 0 ? null : GameState.loadMonster(this.scriptNode.arg3);
        } else {
            this.enemyUnits[0] = this.monster.statA == 0 ? null : GameState.loadMonster(this.monster.statA);
            this.enemyUnits[1] = this.monster.statB == 0 ? null : GameState.loadMonster(this.monster.statB);
            this.enemyUnits[2] = this.monster.statC == 0 ? null : GameState.loadMonster(this.monster.statC);
        }
        int count = 0;
        int levelSum = 0;
        for (int i = 0; i < this.enemyUnits.length; i++) {
            if (this.enemyUnits[i] != null) {
                levelSum += this.enemyUnits[i].getStat(0);
                count++;
                // The queue is registered before any node can be queued for this enemy.
                this.queues.put(this.enemyUnits[i], new Vector());
                this.enemyUnits[i].loadAnimationSet();
                this.enemyUnits[i].setAnimation(0, -1);
                this.enemyUnits[i].posX = enemyPositions[i][0];
                this.enemyUnits[i].posY = enemyPositions[i][1];
                this.enemyUnits[i].resetGauge();
            }
        }
        this.averageEnemyLevel = levelSum / count;
    }

    /**
     * While loading, only the progress bar is drawn. Otherwise it draws the two backdrop halves,
     * three party panels along the bottom, slots 3 and 4, the Y-sorted unit chain, status icons
     * (left out in state 1), the active unit's label anchored top-right at the screen edge, and
     * the menu layers last.
     */
    public final void render(Graphics g) {
        clearScreen(g);
        if (this.loading) {
            MenuScreen.drawProgress(g, this.progress);
            return;
        }
        if (this.topImage != null) {
            g.drawImage(this.topImage, 0, 0, 20);
        }
        if (this.bottomImage != null) {
            // The bottom half sits below the top image, so it reads topImage's height; update's
            // fallback loads both halves together.
            g.drawImage(this.bottomImage, 0, this.topImage.getHeight(), 20);
        }
        // Each panel takes the background tile's size, or a square a third of the screen width
        // wide when no tile image is loaded; panels sit on the bottom edge.
        int tileWidth;
        int tileHeight;
        if (this.backgroundImage != null) {
            tileWidth = this.backgroundImage.getWidth();
            tileHeight = this.backgroundImage.getHeight();
        } else {
            tileWidth = GameScreen.screenWidth / 3;
            tileHeight = GameScreen.screenWidth / 3;
        }
        for (int i = 0; i < 3; i++) {
            int drawX = i * tileWidth;
            int drawY = GameScreen.screenHeight - tileHeight;
            Hero hero = this.playerUnits[i];
            int[] stats = this.unitStats[i];
            if (this.backgroundImage != null) {
                g.drawImage(this.backgroundImage, drawX, drawY, 20);
            } else {
                g.setColor(15454341);
                g.fillRect(drawX, drawY, GameScreen.screenWidth / 3, GameScreen.screenWidth / 3);
            }
            // Bars are drawn only for a slot with a hero; initPlayerUnits gives every stats row
            // three entries.
            if (hero != null && stats != null && stats.length == 3) {
                int barX = drawX + 5;
                int barY = drawY + 4;
                int gaugePercent = hero.getGaugePercent();
                g.setColor(0);
                g.fillRect(barX, barY, 35, 6);
                // Gauge bar is 35 pixels wide, scaled by getGaugePercent, and drawn as one
                // vertical line per column; 60 percent fills 21 columns.
                int fillWidth = gaugePercent * 35 / 100;
                if (fillWidth != 0) {
                    // per-column color steps from red-orange towards yellow
                    int redStep;
                    if ((redStep = 0 / fillWidth) == 0) {
                        redStep = -1;
                    }
                    int greenStep;
                    if ((greenStep = 180 / fillWidth) == 0) {
                        greenStep = 1;
                    }
                    int blueStep;
                    if ((blueStep = -1 / fillWidth) == 0) {
                        blueStep = -1;
                    }
                    // Each next colour is red 255 + i2*redStep, green 70 + i2*greenStep and blue 1
                    // + i2*blueStep, each clamped to 0..255. With 21 columns greenStep is 180/21 =
                    // 8 and the other two steps become -1, so after column 5 the next colour is
                    // red 250, green 110, blue 0. Updates stop once the colour equals the value
                    // tested below.
                    int color = 16729601;
                    for (int i2 = 0; i2 < fillWidth; i2++) {
                        g.setColor(color);
                        g.drawLine(barX + i2, barY, barX + i2, barY + 6 - 1);
                        if (color != 16775680) {
                            int r;
                            if ((r = 255 + i2 * redStep) > 255) {
                                r = 255;
                            } else if (r < 0) {
                                r = 0;
                            }
                            int green;
                            if ((green = 70 + i2 * greenStep) > 255) {
                                green = 255;
                            } else if (green < 0) {
                                green = 0;
                            }
                            int b;
                            if ((b = 1 + i2 * blueStep) > 255) {
                                b = 255;
                            } else if (b < 0) {
                                b = 0;
                            }
                            color = r << 16 | green << 8 | b;
                        }
                    }
                }
                // Under the gauge, getEnergy() is drawn as a bright bar. Stat labels follow, then
                // three number/bar pairs for stats 2, 4 and 6, measured against the
                // start-of-battle max HP, MP and SP.
                barY += 9;
                drawStatBars(g, 35, barX, barY, hero.getEnergy(), GameState.paletteBright);
                g.drawImage(GameState.statLabelsImage, drawX + 6, drawY + 23, 20);
                int statX = drawX + 29;
                int statY = drawY + 23;
                // Percentages divide current values by the saved maxima: 150 of 200 gives 75.
                // drawStatBars caps anything over 100.
                int hpBar = hero.getHp() * 100 / stats[0];
                UiUtils.drawNumber(g, GameState.numberImage, hero.getStat(2), statX, statY);
                statY += GameState.numberImage.getHeight();
                drawStatBars(g, 35, statX + 10, statY, hpBar, GameState.paletteWarm);
                statY += 2 + GameState.paletteWarm.length;
                int mpBar = hero.getMp() * 100 / stats[1];
                UiUtils.drawNumber(g, GameState.numberImage, hero.getStat(4), statX, statY);
                statY += GameState.numberImage.getHeight();
                drawStatBars(g, 35, statX + 10, statY, mpBar, GameState.paletteCool);
                statY += 2 + GameState.paletteCool.length;
                int spBar = hero.getSp() * 100 / stats[2];
                UiUtils.drawNumber(g, GameState.numberImage, hero.getStat(6), statX, statY);
                drawStatBars(g, 35, statX + 10, statY + GameState.numberImage.getHeight(), spBar, GameState.paletteDark);
                hero.draw(g, drawX + 80 - 12, drawY + 21 + 5, (short) 20);
            }
        }
        // Slots 3 and 4 have no panel and are drawn straight from playerUnits, which covers units
        // useEquipment places there after initUnitChain has run.
        for (int i = 3; i < 5; i++) {
            if (this.playerUnits[i] != null) {
                this.playerUnits[i].draw(g, this.playerUnits[i].posX, this.playerUnits[i].posY);
            }
        }
        for (Sprite sprite = this.unitChain; sprite != null; sprite = sprite.next) {
            sprite.draw(g, sprite.posX, sprite.posY);
        }
        // Enemy icons sit centred above the sprite. Party icons are shifted left by half the unit
        // width and half the border width, raised by three quarters of the height, and drawn with
        // flip set.
        if (this.state != 1) {
            for (int i = 0; i < this.enemyUnits.length; i++) {
                if (this.enemyUnits[i] != null && !this.enemyUnits[i].isDead() && this.enemyUnits[i].animation != null) {
                    drawStatusIcon(g, this.enemyUnits[i], this.enemyUnits[i].posX + this.enemyUnits[i].width / 2,
                            this.enemyUnits[i].posY - this.enemyUnits[i].height, false);
                }
            }
            for (int i = 0; i < this.playerUnits.length; i++) {
                if (this.playerUnits[i] != null && !this.playerUnits[i].isDead() && this.playerUnits[i].animation != null) {
                    drawStatusIcon(g, this.playerUnits[i], this.playerUnits[i].posX - this.playerUnits[i].width / 2 - this.statusBorderImage.getWidth() / 2,
                            this.playerUnits[i].posY - this.playerUnits[i].height * 3 / 4, true);
                }
            }
        }
        if (this.activeUnit != null) {
            Gradient.drawOutlinedText(g, 0, this.activeUnit.label, GameScreen.screenWidth, 0, 24);
        }
        paintLayers(g);
    }

    /**
     * Draws a framed bar whose height is the gradient length, one line per palette colour. The
     * track is always drawn; the fill is skipped at 0 or below and clamped at 100. With maxW 35 at
     * 50 percent the width is (35-2)*50/100 = 16, so lines run from x+1 to x+16.
     */
    private static void drawStatBars(Graphics g, int maxW, int x, int y, int percent, int[] gradient) {
        if (gradient == null) return;
        int h = gradient.length;
        g.setColor(3739672);
        g.fillRect(x, y, maxW, h + 2);
        if (percent <= 0) return;
        if (percent > 100) percent = 100;
        int barW = (maxW - 2) * percent / 100;
        for (int i = 0; i < h; i++) {
            g.setColor(gradient[i]);
            g.drawLine(x + 1, y + 1 + i, x + barW, y + 1 + i);
        }
    }

    /**
     * Handles a choice from the command dialog built by createTabs, matching its title against the
     * same labels. Branches that start an action queue nodes for activeUnit, set phase to 1 (2
     * after a successful escape) and close the dialog, and onKeyPressed then moves to that state.
     * Sub-menu branches hide the dialog and then show it again or close it, depending on the
     * sub-menu's result. The literal last tab opens an ExchangeScreen with ShopScreen.itemCodes,
     * and events from any other widget just close that widget.
     */
    public final void onChanged(Widget w) {
        if (w == this.dialog) {
            String action = this.dialog.getTitle();
            if (!action.equals("商店")) {
                // Attack needs a choice from the enemy picker (result 1); otherwise the dialog is
                // shown again and nothing is queued.
                if (action.equals(GameState.labels[16])) {
                    this.dialog.visible = false;
                    this.targetType = 1;
                    this.targetMode = 1;
                    ItemMenu selector = new ItemMenu(this, this.enemyUnits, this.targetMode, this.targetType, false);
                    if (selector.run() != 1) {
                        this.dialog.visible = true;
                        return;
                    }
                    Hero target = selector.getSelected();
                    this.targetMode = 1;
                    this.targetType = 1;
                    this.actionMode = 0;
                    this.targetUnit = target;
                    queueMeleeAttack(this.activeUnit, this.targetUnit);
                    this.phase = 1;
                    this.dialog.close();
                } else if (action.equals(GameState.labels[17])) {
                    if (this.activeUnit.isSilenced()) {
                        Dialog.createTimed(GameState.labels[61], 3000L).run();
                        return;
                    }
                    if (this.activeUnit.getEnergy() != 100) {
                        Dialog.createTimed(GameState.labels[62], 2000L).run();
                        return;
                    }
                    this.dialog.visible = false;
                    TabPanel tabs = new TabPanel(GameScreen.screenWidth / 10, GameScreen.screenHeight / 8,
                            (GameScreen.screenWidth << 2) / 5, GameScreen.screenHeight * 3 / 4);
                    tabs.addPanel(new SkillMenu(this, this.activeUnit));
                    if (tabs.run() != 2) {
                        this.dialog.close();
                        return;
                    }
                    this.dialog.visible = true;
                } else if (action.equals(GameState.labels[18])) {
                    if (!this.canUseItems()) {
                        Dialog.createTimed(GameState.labels[64], 3000L).run();
                        return;
                    }
                    boolean escaped;
                    if (this.activeUnit != null) {
                        int chance;
                        int level = this.activeUnit.getStat(0);
                        if (level >= this.averageEnemyLevel) {
                            chance = 100 - 2500 / (level - this.averageEnemyLevel + 50);
                        } else {
                            chance = 2500 / (50 - level + this.averageEnemyLevel);
                        }
                        escaped = UiUtils.randomNonNegative(100) < chance;
                    } else {
                        escaped = false;
                    }
                    Screen message;
                    if (escaped) {
                        message = Dialog.createTimed(GameState.labels[27], 3000L);
                        this.phase = 2;
                        this.activeUnit.resetGauge();
                    } else {
                        message = Dialog.createTimed(GameState.labels[63], 3000L);
                        this.phase = 1;
                    }
                    message.run();
                    this.dialog.close();
                } else if (action.equals(GameState.labels[7])) {
                    // The item list is refused when silenced. Here a tab result other than 2
                    // closes the dialog, and 2 returns to it.
                    if (this.activeUnit.isSilenced()) {
                        Dialog.createTimed(GameState.labels[71], 3000L).run();
                        return;
                    }
                    this.dialog.visible = false;
                    TabPanel tabs = new TabPanel(GameScreen.screenWidth / 10, GameScreen.screenHeight / 8,
                            (GameScreen.screenWidth << 2) / 5, GameScreen.screenHeight * 3 / 4);
                    tabs.addPanel(new ItemListScreen(this, this.activeUnit, false));
                    if (tabs.run() != 2) {
                        this.dialog.close();
                        return;
                    }
                    this.dialog.visible = true;
                } else if (action.equals(GameState.labels[60])) {
                    this.activeUnit.setAnimation(9, 0);
                    this.phase = 1;
                    this.activeUnit.guarded = true;
                    this.dialog.close();
                } else if (action.equals(GameState.labels[8])) {
                    this.dialog.visible = false;
                    TabPanel tabs = new TabPanel(GameScreen.screenWidth / 10, GameScreen.screenHeight / 8,
                            (GameScreen.screenWidth << 2) / 5, GameScreen.screenHeight * 3 / 4);
                    tabs.addPanel(new InventoryScreen(this, (byte) 1));
                    tabs.addPanel(new InventoryScreen(this, (byte) 2));
                    tabs.addPanel(new InventoryScreen(this, (byte) 5));
                    if (tabs.run() == 2) {
                        this.dialog.visible = true;
                        return;
                    }
                    this.dialog.close();
                } else if (action.equals(GameState.getLabel(77))) {
                    this.dialog.visible = false;
                    ItemMenu selector = new ItemMenu(this, this.enemyUnits, (byte) 1, (byte) 1, false);
                    if (selector.run() == 1) {
                        Hero target = selector.getSelected();
                        this.targetMode = 1;
                        this.targetType = 1;
                        this.actionMode = 4;
                        boolean captured = false;
                        if (this.canUseItems()) {
                            Hero user = this.activeUnit;
                            boolean success;
                            if (user != null && target != null) {
                                int levelDiff = user.getStat(0) - target.getStat(0);
                                int hpRatio = target.getHpRatio();
                                success = levelDiff >= 0 && hpRatio < 50
                                        && ((50 + levelDiff * 2 / 100) * (50 - hpRatio) << 1) / 100 >= UiUtils.randomNonNegative(100);
                            } else {
                                success = false;
                            }
                            if (success) {
                                captured = true;
                                GameState.addItem(-target.typeId, 1);
                            }
                        }
                        // Nodes are queued on the user whether the capture worked or not. Success
                        // plays a target animation, moves the target toward the user and zeroes
                        // stat 2; failure floats the miss image.
                        Hero user = this.activeUnit;
                        if (user != null && target != null) {
                            int hitY = target.posY - target.height / 2;
                            queueFor(user, ScriptNode.createAnimation(user, 17, 1, 8, null, user.highlighted));
                            queueFor(user, buildStatusNode(user));
                            if (captured) {
                                ScriptNode[][] grid = new ScriptNode[2][1];
                                grid[0][0] = ScriptNode.createAnimation(target, 3, 0, -1, null, target.highlighted);
                                grid[1][0] = ScriptNode.createWithTarget(user.posX, user.posY, target, 2, 1);
                                queueFor(user, ScriptNode.createGrid(grid));
                                queueFor(user, ScriptNode.createMessage(new StringBuffer().append(GameState.getLabel(77))
                                        .append(GameState.getLabel(78)).toString(), (byte) 0));
                                queueFor(user, ScriptNode.createStatChange(target, (byte) 2, (short) 0, (byte) 1));
                            } else {
                                int missX = target.posX - this.missImage.getWidth() / 2;
                                ImageSprite miss = ImageSprite.createFromImage(this.missImage, missX, hitY);
                                MenuScreen.addButton(miss);
                                queueFor(user, ScriptNode.createWithTarget(missX, hitY - target.height / 2, miss, 2, 1));
                                queueFor(user, ScriptNode.createMessage(new StringBuffer().append(GameState.getLabel(77))
                                        .append(GameState.getLabel(79)).toString(), (byte) 0));
                            }
                        }
                        this.phase = 1;
                        this.dialog.close();
                        return;
                    }
                    this.dialog.visible = true;
                } else if (action.equals(GameState.getLabel(25))) {
                    this.dialog.visible = false;
                    TabPanel tabs = new TabPanel(GameScreen.screenWidth / 10, GameScreen.screenHeight / 8,
                            (GameScreen.screenWidth << 2) / 5, GameScreen.screenHeight * 3 / 4);
                    tabs.addPanel(new ItemListScreen(this, this.activeUnit, true));
                    if (tabs.run() == 2) {
                        this.dialog.visible = true;
                        return;
                    }
                    this.dialog.close();
                }
                return;
            }
            // The exchange screen is centred with GameScreen's width and height and returns
            // without changing phase or closing the command dialog.
            int x = (GameScreen.screenWidth - GameScreen.width) / 2;
            int y = (GameScreen.screenHeight - GameScreen.height) / 2;
            StackContainer container = new StackContainer(x, y, GameScreen.width, GameScreen.height);
            container.addPanel(new ExchangeScreen(ShopScreen.itemCodes));
            container.run();
        } else {
            w.close();
        }
    }

    /**
     * Activation only removes the widget from the layer stack.
     */
    public final void onActivated(Widget w) {
        MenuScreen.removeLayer(w);
    }

    /**
     * Builds the per-target steps for a slot item: a target animation when item.flags is 1 or the
     * r576 effect otherwise, a float node per renderable from getRenderables, and the target's
     * status node. Renderables are added as buttons so tickUnits advances them. Returns null when
     * either argument is null.
     */
    private ScriptNode[] buildItemNodes(Hero target, BaseItem item) {
        if (item != null && target != null) {
            Vector nodes = new Vector();
            ScriptNode node;
            if (item.flags == 1) {
                node = ScriptNode.createAnimation(target, 2, 0, 0, null, target.highlighted);
            } else {
                node = ScriptNode.createEffect("r576", (short) target.posX, (short) target.posY, 0);
            }
            nodes.addElement(node);
            Sprite[] digits = item.getRenderables(null, target);
            if (digits != null) {
                for (int i = 0; i < digits.length; i++) {
                    MenuScreen.addButton(digits[i]);
                }
                ScriptNode[][] grid = new ScriptNode[digits.length][1];
                for (int i = 0; i < grid.length; i++) {
                    grid[i][0] = ScriptNode.createWithTarget(digits[i].posX, digits[i].posY - target.height / 2, digits[i], 2, 1);
                }
                nodes.addElement(ScriptNode.createGrid(grid));
            }
            nodes.addElement(buildStatusNode(target));
            ScriptNode[] sequence = new ScriptNode[nodes.size()];
            nodes.copyInto(sequence);
            return sequence;
        }
        return null;
    }

    /**
     * Queues the attack used for type 8 units. The steps are an optional move beside the target
     * (skipped when GameState.enabledModes[1] is set), the attack animation, damage or a miss, the
     * return move, then the idle animation. A roll above 95 misses, or above 20 when the attacker
     * is poisoned. playerSide picks which side of the target the attacker stops on.
     */
    private void queueAttack(Hero attacker, Hero target, boolean playerSide) {
        if (attacker != null && target != null) {
            int originX = attacker.posX;
            int originY = attacker.posY;
            this.missed = UiUtils.randomNonNegative(100) > 95 - (attacker.isPoisoned() ? 75 : 0);
            if (!GameState.enabledModes[1]) {
                short lungeX;
                if (playerSide) {
                    lungeX = (short) (target.posX + target.width / 2 + attacker.width / 2);
                } else {
                    lungeX = (short) (target.posX - target.width / 2 - attacker.width / 2);
                }
                queueFor(attacker, ScriptNode.createWithTarget(lungeX, target.posY + 1, attacker, 999, 2));
            }
            // On a miss the target is first displaced sideways; after the miss image floats it is
            // sent back to its own position.
            if (this.missed) {
                if (playerSide) {
                    queueFor(attacker, ScriptNode.createWithTarget(target.posX - target.width / 2, target.posY, target, 4, 2));
                } else {
                    queueFor(attacker, ScriptNode.createWithTarget(target.posX + target.width / 2, target.posY, target, 4, 2));
                }
            }
            queueFor(attacker, ScriptNode.createAnimation(attacker, 1, 0, 0, null, attacker.highlighted));
            int hitY = target.posY - target.height / 2;
            if (!this.missed) {
                int damage = attacker.calcAttackDamage(target, false);
                // Damage is queued as a stat-2 change and only applies when the node runs, so it
                // lands in step with the animation. Stat 14 rises by damage as a percent of
                // targetUnit's max HP, at least 1: 30 damage against 200 max gives 15.
                queueFor(attacker, ScriptNode.createStatChange(target, (byte) 2, (short) -damage, (byte) 0));
                int chargeUp = damage * 100 / this.targetUnit.getMaxHp();
                queueFor(attacker, ScriptNode.createStatChange(target, (byte) 14, (short) (chargeUp <= 0 ? 1 : chargeUp), (byte) 0));
                Image digitSheet = GameState.damageNumberImage;
                // Centres the number by treating the damage sheet as ten digit columns: 123 on a
                // 100-pixel sheet shifts left by 3*100/10/2 = 15.
                int hitX = target.posX - String.valueOf(damage).length() * digitSheet.getWidth() / 10 / 2;
                Sprite[] sprites = new Sprite[1];
                sprites[0] = ImageSprite.createNumber(damage, hitX, hitY, GameState.damageNumberImage);
                MenuScreen.addButton(sprites[0]);
                ScriptNode[] hitGroup = buildHitNodes(sprites, target);
                if (hitGroup != null) {
                    for (int i = 0; i < hitGroup.length; i++) {
                        queueFor(attacker, hitGroup[i]);
                    }
                }
            } else {
                int missX = target.posX - this.missImage.getWidth() / 2;
                ImageSprite miss = ImageSprite.createFromImage(this.missImage, missX, hitY);
                MenuScreen.addButton(miss);
                queueFor(attacker, ScriptNode.createWithTarget(missX, hitY - target.height / 2, miss, 2, 1));
                queueFor(attacker, ScriptNode.createWithTarget(target.posX, target.posY, target, 4, 2));
            }
            if (!GameState.enabledModes[1]) {
                queueFor(attacker, ScriptNode.createWithTarget((short) originX, (short) originY, attacker, 999, 2));
            }
            queueFor(attacker, ScriptNode.createAnimation(attacker, 0, -1, -1, null, attacker.highlighted));
        }
    }

    /**
     * Wraps each digit or effect sprite in its own grid row that sends it 20 pixels up, then
     * appends the target's status node. Callers queue the returned steps in order; null comes back
     * when either argument is null.
     */
    private ScriptNode[] buildHitNodes(Sprite[] digits, Hero target) {
        if (target != null && digits != null) {
            Vector nodes = new Vector();
            ScriptNode[][] w = new ScriptNode[digits.length][1];
            for (int i = 0; i < digits.length; i++) {
                w[i][0] = ScriptNode.createWithTarget(digits[i].posX, digits[i].posY - 20, digits[i], 2, 1);
            }
            nodes.addElement(ScriptNode.createGrid(w));
            nodes.addElement(buildStatusNode(target));
            ScriptNode[] sequence = new ScriptNode[nodes.size()];
            nodes.copyInto(sequence);
            return sequence;
        }
        return null;
    }

    /**
     * Groups three checks on stat 2, the value damage subtracts from, against 1, maxHp/5 and
     * maxHp/5 - 1 (40 and 39 for a max of 200). Each check carries an animation and a wrapper that
     * points back at the check. Type 8 units use animations 3, 0, 0 and others 11, 10, 8, matching
     * the poses restoreIdleAnimations picks. Thresholds are fixed from getMaxHp when the node is
     * built.
     */
    private static ScriptNode buildStatusNode(Hero hero) {
        if (hero == null) {
            return null;
        }
        boolean isMonster = hero.type == 8;
        ScriptNode[] statuses = new ScriptNode[3];
        statuses[0] = ScriptNode.createStatCheck(hero, (byte) 2, (byte) 2, 1, null);
        statuses[0].children = new ScriptNode[2];
        if (isMonster) {
            statuses[0].children[0] = ScriptNode.createAnimation(hero, 3, 0, -1, null, hero.highlighted);
        } else {
            statuses[0].children[0] = ScriptNode.createAnimation(hero, 11, -1, -1, null, hero.highlighted);
        }
        statuses[0].children[1] = ScriptNode.createWrapper(statuses[0]);
        statuses[1] = ScriptNode.createStatCheck(hero, (byte) 2, (byte) 2, (short) (hero.getMaxHp() / 5), null);
        statuses[1].children = new ScriptNode[2];
        if (isMonster) {
            statuses[1].children[0] = ScriptNode.createAnimation(hero, 0, -1, -1, null, hero.highlighted);
        } else {
            statuses[1].children[0] = ScriptNode.createAnimation(hero, 10, -1, -1, null, hero.highlighted);
        }
        statuses[1].children[1] = ScriptNode.createWrapper(statuses[1]);
        statuses[2] = ScriptNode.createStatCheck(hero, (byte) 2, (byte) 0, (short) (hero.getMaxHp() / 5 - 1), null);
        statuses[2].children = new ScriptNode[2];
        if (isMonster) {
            statuses[2].children[0] = ScriptNode.createAnimation(hero, 0, -1, -1, null, hero.highlighted);
        } else {
            statuses[2].children[0] = ScriptNode.createAnimation(hero, 8, -1, -1, null, hero.highlighted);
        }
        statuses[2].children[1] = ScriptNode.createWrapper(statuses[2]);
        return ScriptNode.createGroup(statuses);
    }

    /**
     * Queues the attack used for other units. It uses the same miss roll as queueAttack plus a
     * separate roll above 95 for an angry strike, which shows the angry image, uses animation 21
     * and passes true to calcAttackDamage. Movement uses animations 13 and 14 and a fourth
     * argument of 8 instead of 999. No stat-14 gain is queued, and the attacker's status node
     * comes last.
     */
    private void queueMeleeAttack(Hero attacker, Hero target) {
        if (attacker != null && target != null) {
            int originX = attacker.posX;
            int originY = attacker.posY;
            this.missed = UiUtils.randomNonNegative(100) > 95 - (attacker.isPoisoned() ? 75 : 0);
            boolean angry = UiUtils.randomNonNegative(100) > 95;
            if (angry && !this.missed) {
                Sprite angrySprite = ImageSprite.createFromImage(this.angryImage, attacker.posX - attacker.width / 2, attacker.posY - attacker.height / 2);
                MenuScreen.addButton(angrySprite);
                queueFor(attacker, ScriptNode.createWithTarget(angrySprite.posX, angrySprite.posY - attacker.height, angrySprite, 2, 1));
            }
            if (!GameState.enabledModes[1]) {
                queueFor(attacker, ScriptNode.createAnimation(attacker, 13, -1, -1, null, attacker.highlighted));
                queueFor(attacker, ScriptNode.createWithTarget((short) (target.posX + target.width / 2 + attacker.width / 2), target.posY + 1, attacker, 8, 2));
            }
            if (this.missed) {
                queueFor(attacker, ScriptNode.createWithTarget(target.posX - target.width / 2, target.posY, target, 4, 2));
            }
            ScriptNode attack;
            if (!this.missed && angry) {
                attack = ScriptNode.createAnimation(attacker, 21, 0, 8, null, attacker.highlighted);
            } else {
                attack = ScriptNode.createAnimation(attacker, 15, 0, 8, null, attacker.highlighted);
            }
            queueFor(attacker, attack);
            int hitY = target.posY - target.height / 2;
            if (this.missed) {
                int hitX = target.posX - this.missImage.getWidth() / 2;
                ImageSprite miss = ImageSprite.createFromImage(this.missImage, hitX, hitY);
                MenuScreen.addButton(miss);
                queueFor(attacker, ScriptNode.createWithTarget(hitX, hitY - 20, miss, 2, 1));
                queueFor(attacker, ScriptNode.createWithTarget(target.posX, target.posY, target, 4, 2));
            } else {
                int damage = attacker.calcAttackDamage(target, angry);
                queueFor(attacker, ScriptNode.createStatChange(target, (byte) 2, (short) -damage, (byte) 0));
                Sprite[] sprites = new Sprite[1];
                Image digitSheet = GameState.damageNumberImage;
                sprites[0] = ImageSprite.createNumber(damage, target.posX - String.valueOf(damage).length() * digitSheet.getWidth() / 20, hitY, digitSheet);
                for (int i = 0; i < sprites.length; i++) {
                    MenuScreen.addButton(sprites[i]);
                }
                ScriptNode[] hitGroup = buildHitNodes(sprites, target);
                if (hitGroup != null) {
                    for (int i = 0; i < hitGroup.length; i++) {
                        queueFor(attacker, hitGroup[i]);
                    }
                }
            }
            if (!GameState.enabledModes[1]) {
                queueFor(attacker, ScriptNode.createAnimation(attacker, 14, -1, -1, null, attacker.highlighted));
                queueFor(attacker, ScriptNode.createWithTarget((short) originX, (short) originY, attacker, 8, 2));
            }
            queueFor(attacker, buildStatusNode(attacker));
        }
    }

    /**
     * Queues a potion cast by user: a cast animation (1 for type 8, else 16), an effect sprite
     * named r plus stats[22] placed by targetScope, a special node, then per-target hit steps as a
     * grid. For scope 0 the effect sits a third of the way across, two thirds when flags is 0, at
     * ((screenHeight - background height) * 4) / 5; 320 and 80 give 192. Flags 1 aims at
     * enemyUnits, otherwise at playerUnits. Type 6 users also get their status node.
     */
    private void queueItemUse(Hero user, Hero target, Potion item) {
        if (user != null && item != null && (item.targetScope != 1 || target != null)) {
            ScriptNode cast;
            if (user.type == 8) {
                cast = ScriptNode.createAnimation(user, 1, 0, 0, null, user.highlighted);
            } else {
                cast = ScriptNode.createAnimation(user, 16, -1, 8, null, user.highlighted);
            }
            queueFor(user, cast);
            short baseX = 0;
            short baseY = 0;
            switch (item.targetScope) {
                case 0:
                    baseX = (short) (GameScreen.screenWidth / 3);
                    baseY = (short) ((GameScreen.screenHeight - this.backgroundImage.getHeight() << 2) / 5);
                    if (item.flags == 0) {
                        baseX += GameScreen.screenWidth / 3;
                    }
                    break;
                case 1:
                    baseX = (short) target.posX;
                    baseY = (short) target.posY;
                    break;
                default:
                    break;
            }
            this.effectSprite = new MessageScreen("r" + item.stats[22]);
            this.effectSprite.posX = baseX;
            this.effectSprite.posY = baseY;
            this.effectSprite.loadAnimationSet();
            this.effectSprite.visible = true;
            this.effectSprite.setAnimation(-1, -1);
            // Registering the effect as a button lets tickUnits advance it; state 1's exit drops
            // all buttons when the turn ends.
            MenuScreen.addButton(this.effectSprite);
            queueFor(user, ScriptNode.createAnimation(this.effectSprite, 0, 0, -1, null, this.effectSprite.highlighted));
            Hero[] targets = item.flags == 1 ? this.enemyUnits : this.playerUnits;
            queueFor(user, ScriptNode.createSpecial(item, user, target, targets));
            ScriptNode[][] matrix = null;
            switch (item.targetScope) {
                case 0:
                    matrix = new ScriptNode[targets.length][];
                    for (int i = 0; i < targets.length; i++) {
                        matrix[i] = buildBaseItemNodes(item, user, targets[i]);
                    }
                    break;
                case 1:
                    matrix = new ScriptNode[1][];
                    matrix[0] = buildBaseItemNodes(item, user, target);
                    break;
                default:
                    break;
            }
            queueFor(user, ScriptNode.createGrid(matrix));
            if (user.type == 6) {
                queueFor(user, buildStatusNode(user));
            }
        }
    }

    /**
     * Enemy counterpart of queueItemUse with the sides swapped, so flags 1 aims at playerUnits.
     * Scope 0 puts the effect at half the screen height, a third or two thirds across, and passes
     * true as the last createAnimation argument; scope 1 puts it on the target. No status node is
     * queued for the caster.
     */
    private void queueEnemySkill(Level enemy, Hero target, Potion item) {
        if (enemy != null && item != null) {
            Hero[] targets = item.flags == 1 ? this.playerUnits : this.enemyUnits;
            queueFor(enemy, ScriptNode.createAnimation(enemy, 1, 0, 0, null, enemy.highlighted));
            this.effectSprite = new MessageScreen("r" + item.stats[22]);
            this.effectSprite.loadAnimationSet();
            this.effectSprite.setAnimation(-1, -1);
            this.effectSprite.visible = true;
            MenuScreen.addButton(this.effectSprite);
            short baseX = 0;
            short baseY = 0;
            boolean popup = false;
            switch (item.targetScope) {
                case 0:
                    baseY = (short) (GameScreen.screenHeight / 2);
                    popup = true;
                    if (item.flags == 0) {
                        baseX = (short) (GameScreen.screenWidth / 3);
                        break;
                    }
                    baseX = (short) ((GameScreen.screenWidth << 1) / 3);
                    break;
                case 1:
                    baseX = (short) target.posX;
                    baseY = (short) target.posY;
                    break;
                default:
                    break;
            }
            this.effectSprite.posX = baseX;
            this.effectSprite.posY = baseY;
            queueFor(enemy, ScriptNode.createAnimation(this.effectSprite, 0, 0, -1, null, popup));
            queueFor(enemy, ScriptNode.createSpecial(item, enemy, target, targets));
            ScriptNode[][] matrix = null;
            switch (item.targetScope) {
                case 0:
                    matrix = new ScriptNode[targets.length][];
                    for (int i = 0; i < targets.length; i++) {
                        matrix[i] = buildBaseItemNodes(item, enemy, targets[i]);
                    }
                    break;
                case 1:
                    matrix = new ScriptNode[1][];
                    matrix[0] = buildBaseItemNodes(item, enemy, target);
                    break;
                default:
                    break;
            }
            queueFor(enemy, ScriptNode.createGrid(matrix));
        }
    }

    /**
     * Hit steps for one target of a potion or skill. Dead targets are skipped unless the item
     * isSpecial, and null renderables give null, leaving that grid row empty.
     */
    private ScriptNode[] buildBaseItemNodes(BaseItem e, Hero source, Hero target) {
        if (e != null && target != null && (!target.isDead() || e.isSpecial())) {
            Sprite[] visualEffect = e.getRenderables(source, target);
            if (visualEffect == null) {
                return null;
            }
            for (int i = 0; i < visualEffect.length; i++) {
                if (visualEffect[i] != null) MenuScreen.addButton(visualEffect[i]);
            }
            return buildHitNodes(visualEffect, target);
        }
        return null;
    }

    /**
     * Appends to the owner's queue. An owner missing from queues gives null from get, and
     * addElement on it throws NullPointerException.
     */
    private void queueFor(Sprite owner, ScriptNode node) {
        ((Vector) this.queues.get(owner)).addElement(node);
    }

    /**
     * Per-tick driver. It ticks units and buttons, then runs the head node of every non-empty
     * queue once and removes that node when it is finished, so each queue stays in order while
     * different units' queues advance side by side. With a menu layer open, the layer gets the key
     * and the pending phase becomes the next state; otherwise the current state's update (subState
     * 1) picks it. On a change, the old state's exit (2) runs, then the new state's enter (0).
     */
    public final void onKeyPressed(int keyCode, int heldKey) {
        tickUnits();
        MenuScreen.updateLayers();
        Enumeration e = this.queues.elements();
        boolean busy = false;
        while (e.hasMoreElements()) {
            Vector vector = (Vector) e.nextElement();
            if (!vector.isEmpty()) {
                busy = true;
                ScriptNode current = (ScriptNode) vector.elementAt(0);
                current.execute();
                // After a kind-29 node on a type 8 or type 6 unit, the unit is re-sorted into
                // unitChain so draw order keeps following Y.
                if (current.kind == 29 &&
                        (current.target.type == 8 || current.target.type == 6)) {
                    this.unitChain = Sprite.sortByY(this.unitChain, current.target);
                }
                if (current.isFinished()) {
                    vector.removeElement(current);
                }
            }
        }
        byte nextState;
        if (!MenuScreen.isLayerStackEmpty()) {
            Widget currentLayer = MenuScreen.peekLayer();
            currentLayer.handleKey(keyCode, heldKey);
            nextState = this.phase;
            this.phase = 5;
        } else {
            nextState = handleState(this.state, (byte) 1, keyCode, heldKey);
        }
        if (nextState != 5 && nextState != this.state) {
            handleState(this.state, (byte) 2, keyCode, heldKey);
            this.state = nextState;
            handleState(this.state, (byte) 0, keyCode, heldKey);
        }
    }

    /**
     * Sets the target's reaction only while the given animation's current frame is a hit frame, so
     * the reaction lines up with the strike. Dead targets are left alone; type 8 uses animation 2
     * and others 12.
     */
    private void setHitAnimation(AnimationPlayer attackAnim, Hero target) {
        if (attackAnim != null && target != null && !target.isDead()) {
            AnimationFrame frame = attackAnim.getCurrentFrame();
            if (frame == null || !frame.isHitFrame()) {
                return;
            }
            if (target.type == 8) {
                target.setAnimation(2, 0);
                return;
            }
            target.setAnimation(12, 0);
        }
    }

    /**
     * True when there are no queues or none of them holds a node.
     */
    private boolean allQueuesEmpty() {
        if (this.queues.isEmpty()) {
            return true;
        }
        Enumeration e = this.queues.elements();
        while (e.hasMoreElements()) { if (!((Vector) e.nextElement()).isEmpty()) return false; }
        return true;
    }

    /**
     * True when every enemy slot is null or dead, so all-null slots also count as done.
     */
    private boolean allEnemiesDone() {
        for (int i = 0; i < this.enemyUnits.length; i++) {
            if (this.enemyUnits[i] != null &&
                    !this.enemyUnits[i].isDead()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every party slot is null or dead.
     */
    private boolean allPlayersDefeated() {
        for (int i = 0; i < this.playerUnits.length; i++) {
            if (this.playerUnits[i] != null &&
                    !this.playerUnits[i].isDead()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Skill reactions follow the active unit's own animation: scope 0 tries every enemy slot
     * (setHitAnimation ignores null and dead ones), scope 1 only targetUnit.
     */
    private void applySkillHits() {
        switch (this.targetType) {
            case 0:
                for (int i = 0; i < this.enemyUnits.length; i++) {
                    this.setHitAnimation(this.activeUnit.animation, this.enemyUnits[i]);
                }
                return;
            case 1:
                this.setHitAnimation(this.activeUnit.animation, this.targetUnit);
                break;
            default:
                break;
        }
    }

    /**
     * Potion and enemy-skill reactions follow effectSprite's animation. The side hit is enemyUnits
     * when playerSide is true and playerUnits otherwise.
     */
    private void applyEffectHits() {
        if (this.activePotion == null) {
            return;
        }
        Hero[] targets = this.playerSide ?
                this.enemyUnits : this.playerUnits;
        switch (this.targetType) {
            case 0:
                for (int i = 0; i < targets.length; i++) {
                    if (targets[i] != null && !targets[i].isDead()) {
                        setHitAnimation(this.effectSprite.animation, targets[i]);
                    }
                }
                return;
            case 1:
                setHitAnimation(this.effectSprite.animation, this.targetUnit);
                break;
            default:
                break;
        }
    }

    /**
     * Counts each positive bonus timer down once per turn and clears that bonus when it reaches 0:
     * 2 becomes 1, then 0 with clearBonus. Zero and negative entries are left alone.
     */
    private static void tickBonuses(Hero hero) {
        if (hero == null) {
            return;
        }
        for (int i = 0; i < hero.bonusRates.length; i++) {
            if (hero.bonusRates[i] > 0) {
                hero.bonusRates[i]--;
                if (hero.bonusRates[i] == 0) {
                    hero.clearBonus(i);
                }
            }
        }
    }

    /**
     * Start-of-turn status damage, at least 1. Only the floating number and the status node are
     * queued, on the target's own queue.
     */
    private void queueDamageNumber(Hero target, int damage) {
        int hitX = target.posX;
        int hitY = target.posY - target.height / 2;
        Image digitSheet = GameState.damageNumberImage;
        int digitWidth = digitSheet.getWidth() / 10;
        int amount = Math.max(1, damage);
        Sprite[] digits = new Sprite[1];
        digits[0] = ImageSprite.createNumber(amount, hitX - String.valueOf(amount).length() * digitWidth / 2, hitY, digitSheet);
        for (int i = 0; i < digits.length; i++) {
            if (digits[i] != null) {
                MenuScreen.addButton(digits[i]);
            }
        }
        // Stat 2 drops now rather than through a node, so a lethal tick is already seen by isDead
        // when state 4's update runs.
        target.addStat((byte) 2, -amount);
        ScriptNode[] numberEffect = buildHitNodes(digits, target);
        if (numberEffect != null) {
            for (int i = 0; i < numberEffect.length; i++) {
                queueFor(target, numberEffect[i]);
            }
        }
    }

    /**
     * True when every present unit's animation reports done; the scan stops at the first unit
     * still animating.
     */
    private boolean allUnitsReady() {
        boolean unitsReady = true;
        int i = 0;
        if (this.playerUnits != null) {
            for (i = 0; i < this.playerUnits.length; i++) {
                if (this.playerUnits[i] != null &&
                        !this.playerUnits[i].isAnimationDone()) {
                    unitsReady = false;
                    break;
                }
            }
        }
        if (this.enemyUnits != null && unitsReady) {
            for (i = 0; i < this.enemyUnits.length; i++) {
                if (this.enemyUnits[i] != null &&
                        !this.enemyUnits[i].isAnimationDone()) {
                    unitsReady = false;
                    break;
                }
            }
        }
        return unitsReady;
    }

    /**
     * 2 (battle end) when either side is wiped out, otherwise 3 to go back to filling gauges.
     */
    private byte nextPhaseResult() {
        if (allEnemiesDone()) {
            return 2;
        }
        if (allPlayersDefeated()) {
            return 2;
        }
        return 3;
    }

    /**
     * Message listing skills a hero gained, one name per line after the hero's label and
     * labels[65]. Null for no hero or an empty list, so the caller queues nothing.
     */
    private static String describeSkills(Hero hero, Potion[] skills) {
        if (hero == null) {
            return null;
        } else if (skills == null) {
            return null;
        } else if (skills.length <= 0) {
            return null;
        }
        final StringBuffer buffer = new StringBuffer();
        buffer.append(hero.label);
        buffer.append(GameState.labels[65]);
        for (int i = 0; i < skills.length; i++) {
            buffer.append(skills[i].name);
            if (i < skills.length - 1) {
                buffer.append("\n");
            }
        }
        return buffer.toString();
    }

    /**
     * Null when stat 0 did not change. Otherwise it gives the new level plus one line for each
     * level gained whose getLevelBonus maps to equipment; going from 4 to 6 checks levels 5 and 6.
     */
    private static String describeLevelUp(Hero unit, int previousLevel) {
        if (unit == null) {
            return null;
        }
        int newLevel = unit.getStat(0);
        if (newLevel == previousLevel) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(unit.label);
        buffer.append(GameState.labels[41]);
        buffer.append(unit.getStat(0));
        buffer.append(GameState.labels[37]);
        for (int level = previousLevel + 1; level <= newLevel; level++) {
            BaseItem skill = GameState.getEquipment((int) unit.getLevelBonus(level));
            if (skill != null) {
                buffer.append("\n");
                buffer.append(GameState.labels[65]);
                buffer.append(skill.name);
            }
        }
        return buffer.toString();
    }

    /**
     * Victory summary. The same experience value appears on two lines, followed by gold and one
     * line per non-null drop.
     */
    private static String describeResult(int experience, int gold, BaseItem[] drops) {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(GameState.labels[34]);
        buffer.append(GameState.labels[42]);
        buffer.append(':');
        buffer.append("\n");
        buffer.append(GameState.labels[39]);
        buffer.append("(存活的)");
        buffer.append(GameState.labels[35]);
        buffer.append('+');
        buffer.append(experience);
        buffer.append("\n");
        buffer.append("法宝经验值");
        buffer.append('+');
        buffer.append(experience);
        buffer.append("\n");
        buffer.append(GameState.labels[32]);
        buffer.append('+');
        buffer.append(gold);
        if (drops != null) {
            for (int i = 0; i < drops.length; i++) {
                if (drops[i] != null) {
                    buffer.append("\n");
                    buffer.append(drops[i].name);
                    buffer.append('+');
                    buffer.append("1");
                    buffer.append(GameState.labels[40]);
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Counts filled enemy slots, dead or alive.
     */
    private int countEnemies() {
        int count = 0;
        for (int i = 0; i < this.enemyUnits.length; i++) {
            if (this.enemyUnits[i] != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Puts units whose animation is done back into a looping pose (second argument -1), skipping
     * units whose getFrameCount() is -1. Type 6 units with an HP ratio of 20 or less take pose 10,
     * living healthier ones pose 8, and other units pose 0. Party mirroring follows highlighted.
     * Dead enemies are skipped.
     */
    private void restoreIdleAnimations() {
        Hero hero = null;
        int i = 0;
        for (i = 0; i < this.playerUnits.length; i++) {
            hero = this.playerUnits[i];
            if (hero != null &&
                    hero.isAnimationDone() &&
                    hero.getFrameCount() != -1) {
                if (hero.getHpRatio() <= 20) {
                    if (hero.type == 6) {
                        hero.setAnimation(10, -1);
                    } else {
                        hero.setAnimation(0, -1);
                    }
                } else if (!hero.isDead()) {
                    if (hero.type == 6) {
                        hero.setAnimation(8, -1);
                    } else {
                        hero.setAnimation(0, -1);
                    }
                }
                if (hero.animation != null) {
                    hero.animation.setMirrored(hero.highlighted);
                }
            }
        }
        for (i = 0; i < this.enemyUnits.length; i++) {
            if (this.enemyUnits[i] != null &&
                    this.enemyUnits[i].isAnimationDone() &&
                    this.enemyUnits[i].getFrameCount() != -1 &&
                    !this.enemyUnits[i].isDead()) {
                this.enemyUnits[i].setAnimation(0, -1);
            }
        }
    }

    /**
     * Copies the party into the first slots of a five-slot array, so the party may have at most
     * five members. Each member loads its battle animation set r<typeId>_1, registers its queue
     * and moves to its slot position. Members below 20 percent of max HP start in pose 10 and
     * others in pose 8: 39 of 200 is below the 40 cutoff.
     */
    private void initPlayerUnits() {
        this.playerUnits = new Hero[5];
        System.arraycopy(GameState.activeEntries, 0,
                this.playerUnits, 0, GameState.activeEntries.length);
        this.unitStats = new int[5][3];
        for (int i = 0; i < this.playerUnits.length; i++) {
            this.unitStats[i] = new int[]{1, 1, 1};
            if (this.playerUnits[i] != null) {
                this.unitStats[i][0] = this.playerUnits[i].getMaxHp();
                this.unitStats[i][1] = this.playerUnits[i].getMaxMp();
                this.unitStats[i][2] = this.playerUnits[i].getMaxSp();
                this.playerUnits[i].animationSet = AnimationSet.load("r" + this.playerUnits[i].typeId + "_1");
                this.queues.put(this.playerUnits[i], new Vector());
                if (this.playerUnits[i].getStat(2) < this.playerUnits[i].getMaxHp() * 20 / 100) {
                    this.playerUnits[i].setAnimation(10, -1);
                } else {
                    this.playerUnits[i].setAnimation(8, -1);
                }
                this.playerUnits[i].posX = slotPositions[i][0];
                this.playerUnits[i].posY = slotPositions[i][1];
                this.playerUnits[i].boostGauge();
            }
        }
    }

    /**
     * Script battles allow it when bit 0 of mode is set, monster battles when isPassive is true.
     * onChanged uses it to gate escape and capture.
     */
    private boolean canUseItems() {
        if (this.scriptNode != null) {
            return (this.scriptNode.mode & 1) != 0;
        }
        return this.monster.isPassive();
    }

    /**
     * Draws one icon for the lowest set bit among bits 0 to 14 of the status flags: the border,
     * then a frame cut from statusImage split into 13 equal columns. The column is the bit index
     * minus one, so flags 8 (bit 3) draws column 2. The border is anchored bottom-left and the
     * icon bottom-centre, 3 pixels above destY.
     */
    private void drawStatusIcon(Graphics g, Hero e, int destX, int destY, boolean flip) {
        if (e == null) return;
        if (e.isDead()) return;
        if (e.getStatusFlags() == 0) return;
        if (statusImage == null) return;
        int frameWidth = statusImage.getWidth() / 13;
        int frameHeight = statusImage.getHeight();
        final short flags = e.getStatusFlags();
        for (int i = 0; i < 15; i++) {
            if ((flags & 1 << i) != 0) {
                UiUtils.drawImageRegion(g, this.statusBorderImage, 0, 0, this.statusBorderImage.getWidth(), this.statusBorderImage.getHeight(), flip ? 2 : 0, destX, destY, 36);
                UiUtils.drawImageRegion(g, statusImage, (i - 1) * frameWidth, 0, frameWidth, frameHeight, 0, destX + this.statusBorderImage.getWidth() / 2, destY - 3, 33);
                return;
            }
        }
    }

    /**
     * State machine step. subState 0 enters a state, 1 updates it each tick and 2 leaves it. The
     * return value is the next state, or 5 for no change. State 0 only waits, because the dialog
     * callback moves on through phase.
     */
    private byte handleState(byte currentState, byte subState, int keyCode, int heldKey) {
        switch (currentState) {
            case 0:
                return 5;
            case 1:
                switch (subState) {
                    case 1: {
                        switch (this.actionMode) {
                            // While actions play, target reactions are synced to a strike frame:
                            // the attacker's animation for plain attacks (not on a miss), the
                            // effect sprite for potions and enemy skills, and the caster's
                            // animation for skills.
                            case 0:
                                if (!this.missed) {
                                    setHitAnimation(this.activeUnit.animation, this.targetUnit);
                                }
                                break;
                            case 1:
                            case 5:
                                applyEffectHits();
                                break;
                            case 2:
                                applySkillHits();
                                break;
                            default:
                                break;
                        }
                        // The next state is chosen only once every queue is empty and every unit
                        // animation has finished, so the turn ends after both.
                        boolean queuesEmpty = allQueuesEmpty();
                        restoreIdleAnimations();
                        boolean ready = allUnitsReady();
                        if (queuesEmpty && ready) {
                            return nextPhaseResult();
                        }
                        break;
                    }
                    // Ends a turn. A positive tag counts down and clears status when it reaches 0
                    // (tag 1 becomes 0 and applyStatus(0) runs), bonuses tick, the gauge resets,
                    // per-turn fields clear, and every button sprite from this action is dropped.
                    case 2: {
                        Hero hero = this.activeUnit;
                        int turns;
                        if (hero != null && (turns = hero.getTag()) > 0) {
                            hero.setTag(turns - 1);
                            if (turns - 1 <= 0) {
                                hero.applyStatus((short) 0);
                            }
                        }
                        tickBonuses(this.activeUnit);
                        this.activeUnit.resetGauge();
                        this.activePotion = null;
                        this.activeUnit = null;
                        this.targetUnit = null;
                        this.missed = false;
                        MenuScreen.buttons.removeAllElements();
                        this.effectSprite = null;
                        break;
                    }
                    default:
                        break;
                }
                return 5;
            case 2:
                return handleBattleEnd(subState);
            // Gauge phase. Each tick resumes at the saved cursor and ticks each living unit's
            // gauge; the first full one becomes activeUnit and the machine moves to state 4. Party
            // slots are scanned before enemies, and a cursor wraps to 0 only after a full pass.
            case 3:
                if (subState == 1) {
                    while (this.playerCursor < this.playerUnits.length) {
                        if (this.playerUnits[this.playerCursor] != null && !this.playerUnits[this.playerCursor].isDead()) {
                            this.playerUnits[this.playerCursor].tickGauge();
                            if (this.playerUnits[this.playerCursor].isGaugeFull()) {
                                this.activeUnit = this.playerUnits[this.playerCursor];
                                this.playerSide = true;
                                this.playerCursor++;
                                return 4;
                            }
                        }
                        this.playerCursor++;
                    }
                    this.playerCursor = 0;
                    while (this.enemyCursor < this.enemyUnits.length) {
                        if (this.enemyUnits[this.enemyCursor] != null && !this.enemyUnits[this.enemyCursor].isDead()) {
                            this.enemyUnits[this.enemyCursor].tickGauge();
                            if (this.enemyUnits[this.enemyCursor].isGaugeFull()) {
                                this.activeUnit = this.enemyUnits[this.enemyCursor];
                                this.enemyCursor++;
                                return 4;
                            }
                        }
                        this.enemyCursor++;
                    }
                    this.enemyCursor = 0;
                }
                return 5;
            case 4:
                switch (subState) {
                    // Entering a turn clears guarded, then applies status damage when the flags
                    // equal one of the listed values exactly, as a percent of stat 2: 2 and 4096
                    // use randomNonNegative(10), 8 uses randomNonNegative(30), 8192 uses 30 plus
                    // randomNonNegative(20), and 1024 uses a flat amount chosen by getTag(). With
                    // 200 in stat 2, flag 8192 and a roll of 10, the loss is 200*40/100 = 80.
                    // Combined flags match no case.
                    case 0: {
                        this.activeUnit.guarded = false;
                        Hero currentUnit = this.activeUnit;
                        if (currentUnit != null && currentUnit.getStatusFlags() != 0) {
                            int loss = 0;
                            switch (currentUnit.getStatusFlags()) {
                                case 2:
                                    queueDamageNumber(currentUnit, currentUnit.getStat(2) * UiUtils.randomNonNegative(10) / 100);
                                    break;
                                case 8:
                                    queueDamageNumber(currentUnit, currentUnit.getStat(2) * UiUtils.randomNonNegative(30) / 100);
                                    break;
                                case 1024:
                                    switch (currentUnit.getTag()) {
                                        case 0:
                                            loss = 55 + UiUtils.randomNonNegative(45);
                                            break;
                                        case 1:
                                            loss = 100 + UiUtils.randomNonNegative(990);
                                            break;
                                        case 2:
                                            loss = 100 + UiUtils.randomNonNegative(8999);
                                            break;
                                        default:
                                            break;
                                    }
                                    queueDamageNumber(currentUnit, loss);
                                    break;
                                case 4096:
                                    queueDamageNumber(currentUnit, currentUnit.getStat(2) * UiUtils.randomNonNegative(10) / 100);
                                    break;
                                case 8192:
                                    queueDamageNumber(currentUnit, currentUnit.getStat(2) * (30 + UiUtils.randomNonNegative(20)) / 100);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Each positive getEquipDefense, getEquipEvasion and getEquipMagic value
                        // restores that percent of max HP, MP and SP into stats 2, 4 and 6; 5 on a
                        // max HP of 300 adds 15.
                        currentUnit = this.activeUnit;
                        if (currentUnit != null) {
                            int value;
                            if ((value = currentUnit.getEquipDefense()) > 0) {
                                currentUnit.addStat((byte) 2, currentUnit.getMaxHp() * value / 100);
                            }
                            if ((value = currentUnit.getEquipEvasion()) > 0) {
                                currentUnit.addStat((byte) 4, currentUnit.getMaxMp() * value / 100);
                            }
                            if ((value = currentUnit.getEquipMagic()) > 0) {
                                currentUnit.addStat((byte) 6, currentUnit.getMaxSp() * value / 100);
                            }
                        }
                        break;
                    }
                    case 1:
                        // Decisions wait until every queue is empty, so start-of-turn damage has
                        // played. A unit it killed ends through nextPhaseResult, an impaired unit
                        // goes straight to state 1, a unit with flag 0x20 picks at random, type 8
                        // units follow the enemy logic, and anything else gets the command dialog.
                        if (allQueuesEmpty()) {
                            if (this.activeUnit.isDead()) {
                                return nextPhaseResult();
                            }
                            if (this.activeUnit.isImpaired()) {
                                return 1;
                            }
                            if ((this.activeUnit.getStatusFlags() & 0x20) != 0) {
                                // confused: the target side is chosen at random
                                Hero hero = this.activeUnit;
                                if (hero != null) {
                                    if (hero == this.playerUnits[3] || hero == this.playerUnits[4]) {
                                        this.playerSide = true;
                                    }
                                    // For type 6 units true means hitting enemies; for others it
                                    // means hitting the party. When pickTarget finds nobody on
                                    // that side, the other side is tried and the flag flipped. The
                                    // flag then also decides between a normal attack with movement
                                    // and a strike in place.
                                    boolean normalAttack = UiUtils.randomNonNegative(100) < 50;
                                    if (hero.type == 6) {
                                        this.targetUnit = hero.pickTarget(normalAttack ? this.enemyUnits : this.playerUnits);
                                        if (this.targetUnit == null) {
                                            this.targetUnit = hero.pickTarget(normalAttack ? this.playerUnits : this.enemyUnits);
                                            normalAttack = !normalAttack;
                                        }
                                    } else {
                                        this.targetUnit = hero.pickTarget(normalAttack ? this.playerUnits : this.enemyUnits);
                                        if (this.targetUnit == null) {
                                            this.targetUnit = hero.pickTarget(normalAttack ? this.enemyUnits : this.playerUnits);
                                            normalAttack = !normalAttack;
                                        }
                                    }
                                    if (normalAttack) {
                                        if (hero.type == 8) {
                                            queueAttack(hero, this.targetUnit, this.playerSide);
                                        } else {
                                            queueMeleeAttack(hero, this.targetUnit);
                                        }
                                    } else {
                                        Hero target = this.targetUnit;
                                        if (target != null) {
                                            queueFor(hero, ScriptNode.createAnimation(hero, hero.type == 6 ? 15 : 1, 0,
                                                    hero.type == 6 ? 8 : 0, null, hero.highlighted));
                                            int hitY = target.posY - target.height / 2;
                                            int damage = hero.calcAttackDamage(target, false);
                                            queueFor(hero, ScriptNode.createStatChange(target, (byte) 2, (short) -damage, (byte) 0));
                                            // The strike in place repeats the damage part of
                                            // queueAttack, stat-14 gain included, but without
                                            // movement or a miss roll.
                                            int chargeUp = damage * 100 / this.targetUnit.getMaxHp();
                                            queueFor(hero, ScriptNode.createStatChange(target, (byte) 14, (short) (chargeUp <= 0 ? 1 : chargeUp), (byte) 0));
                                            Sprite[] sprites = new Sprite[1];
                                            Image digitSheet = GameState.damageNumberImage;
                                            sprites[0] = ImageSprite.createNumber(damage,
                                                    target.posX - String.valueOf(damage).length() * digitSheet.getWidth() / 20, hitY,
                                                    digitSheet);
                                            for (int i = 0; i < sprites.length; i++) {
                                                MenuScreen.addButton(sprites[i]);
                                            }
                                            ScriptNode[] hitGroup = buildHitNodes(sprites, target);
                                            if (hitGroup != null) {
                                                for (int i = 0; i < hitGroup.length; i++) {
                                                    queueFor(hero, hitGroup[i]);
                                                }
                                            }
                                        }
                                    }
                                    this.actionMode = 0;
                                    this.targetType = 1;
                                }
                                return 1;
                            }
                            // Type 8 units outside slots 3 and 4 act for the enemy side and target
                            // the party; units in those slots act for the party and target
                            // enemies.
                            if (this.activeUnit.type == 8) {
                                final Level enemy = (Level) this.activeUnit;
                                if (enemy != null) {
                                    Hero[] defaultTargets;
                                    if (enemy != this.playerUnits[3] && enemy != this.playerUnits[4]) {
                                        this.playerSide = false;
                                        defaultTargets = this.playerUnits;
                                    } else {
                                        this.playerSide = true;
                                        defaultTargets = this.enemyUnits;
                                    }
                                    // An enemy-side unit holding a second-table potion, with
                                    // status flags not exactly 512, uses it on the first living
                                    // ally with an HP ratio below 30 and consumes it with
                                    // removeKey.
                                    final Potion nextPotion = enemy.pickSecondTable();
                                    if (!this.playerSide && this.enemyUnits != null && nextPotion != null
                                            && enemy.getStatusFlags() != 512) {
                                        for (int i = 0; i < this.enemyUnits.length; i++) {
                                            if (this.enemyUnits[i] != null && this.enemyUnits[i].getHpRatio() < 30
                                                    && !this.enemyUnits[i].isDead()) {
                                                this.activePotion = nextPotion;
                                                enemy.removeKey(nextPotion, -1);
                                                this.actionMode = 1;
                                                this.targetType = this.activePotion.targetScope;
                                                this.targetMode = this.activePotion.flags;
                                                this.targetUnit = this.enemyUnits[i];
                                                queueEnemySkill(enemy, this.targetUnit, this.activePotion);
                                                return 1;
                                            }
                                        }
                                    }
                                    // Otherwise a roll below 60 tries a first-table potion, with
                                    // the side chosen by pickTargetSide; party-side units go
                                    // through queueItemUse and enemy-side ones through
                                    // queueEnemySkill. With no potion or a failed roll the unit
                                    // makes a plain queueAttack against its default side.
                                    if (UiUtils.randomNonNegative(100) < 60 && enemy.getStatusFlags() != 512) {
                                        this.activePotion = enemy.pickFirstTable();
                                        if (this.activePotion != null) {
                                            enemy.removeKey(this.activePotion, -1);
                                            this.actionMode = 1;
                                            this.targetType = this.activePotion.targetScope;
                                            this.targetMode = this.activePotion.flags;
                                            this.targetUnit = enemy.pickTarget(pickTargetSide(this.activePotion, this.playerSide));
                                            if (this.playerSide) {
                                                queueItemUse(enemy, this.targetUnit, this.activePotion);
                                                return 1;
                                            }
                                            queueEnemySkill(enemy, this.targetUnit, this.activePotion);
                                            return 1;
                                        }
                                    }
                                    this.targetUnit = enemy.pickTarget(defaultTargets);
                                    queueAttack(enemy, this.targetUnit, this.playerSide);
                                    this.actionMode = 0;
                                    this.targetType = 1;
                                    this.targetMode = 1;
                                }
                                return 1;
                            }
                            // Party members get the command dialog. Returning 0 parks the machine
                            // in state 0 until onChanged sets phase.
                            String[] rawTabs = createTabs(this.activeUnit);
                            this.dialog = Dialog.createSelectableList(rawTabs, (byte) 0, (byte) 4, false, false);
                            MenuScreen.pushLayer(this.dialog);
                            this.dialog.setListener(this);
                            return 0;
                        }
                        break;
                    default:
                        break;
                }
                return 5;
            default:
                return 5;
        }
    }

    /**
     * Step 0 (entering state 2) pays out a win or shows the defeat message, returns living units
     * in slots 3 and 4 as item -typeId, and sets phase to 5 so a value left by onChanged causes no
     * further transition. Step 1 runs each tick: it shows the queued dialogs one per tick, then
     * moves to StoryScreen or LoadScreen, or returns 3 after a paid revive to go back to filling
     * gauges.
     */
    private byte handleBattleEnd(byte step) {
        switch (step) {
            case 0:
                if (allEnemiesDone()) {
                    GameState.playMusic(8, 1, GameState.volume);
                    for (int i = 0; i < 3; i++) {
                        if (this.playerUnits[i] != null) {
                            this.playerUnits[i].setAnimation(18, 0);
                        }
                    }

                    // Experience is the summed stat 1 of every enemy slot, dead or not. It is
                    // doubled when the enemy average level exceeds the party's by more than 5;
                    // otherwise it shifts by a fifth per level of difference. 100 XP with averages
                    // 8 against 10 gives -2*100/5 + 100 = 60, which is then multiplied by
                    // getTierTwo() / 2 and floored at 1.
                    int totalRewardXp = 0;
                    for (int i = 0; i < this.enemyUnits.length; i++) {
                        if (this.enemyUnits[i] != null) {
                            totalRewardXp += this.enemyUnits[i].getStat(1);
                        }
                    }
                    int enemyAvgLv = GameState.averageLevel(this.enemyUnits);
                    int heroAvgLv = GameState.averageLevel(this.playerUnits);
                    int scaledXp;
                    if (enemyAvgLv - 5 > heroAvgLv) {
                        scaledXp = totalRewardXp << 1;
                    } else {
                        scaledXp = (enemyAvgLv - heroAvgLv) * totalRewardXp / 5 + totalRewardXp;
                    }
                    int xpValue = scaledXp * GameState.getTierTwo() / 2;
                    int experience = xpValue <= 0 ? 1 : xpValue;

                    // Gold is the summed mapSeed and is reduced only when enemies average a lower
                    // level than the party: 50 gold at 8 against 10 gives 30, then times
                    // getTierOne() / 2. A negative result becomes 1, while exactly 0 stays 0.
                    int totalGold = 0;
                    for (int i = 0; i < this.enemyUnits.length; i++) {
                        if (this.enemyUnits[i] != null) {
                            totalGold += this.enemyUnits[i].mapSeed;
                        }
                    }
                    int enemyGoldLv = GameState.averageLevel(this.enemyUnits);
                    int heroGoldLv = GameState.averageLevel(this.playerUnits);
                    if (enemyGoldLv < heroGoldLv) {
                        totalGold = (enemyGoldLv - heroGoldLv) * totalGold / 5 + totalGold;
                    }
                    int goldValue = totalGold * GameState.getTierOne() / 2;
                    int goldReward = goldValue < 0 ? 1 : goldValue;

                    // Each enemy drops its levelFlags item when randomNonNegative(100) is at most
                    // levelKind, so a larger levelKind gives a larger chance.
                    BaseItem[] loot = new BaseItem[this.enemyUnits.length];
                    for (int i = 0; i < this.enemyUnits.length; i++) {
                        BaseItem drop = null;
                        if (this.enemyUnits[i] != null) {
                            Level enemy = this.enemyUnits[i];
                            if (UiUtils.randomNonNegative(100) <= enemy.levelKind) {
                                drop = GameState.getItem((int) enemy.levelFlags);
                            }
                        }
                        loot[i] = drop;
                    }

                    GameState.addMoney(goldReward);
                    // Only living members of slots 0 to 2 gain experience and get a level-up
                    // message; previousLevel is read first so describeLevelUp can list each new
                    // level. applyEffect later gets the same amount for every filled slot 0 to 2,
                    // living or not.
                    String[] levelUps = new String[3];
                    for (int i = 0; i < 3; i++) {
                        if (this.playerUnits[i] != null && !this.playerUnits[i].isDead()) {
                            int previousLevel = this.playerUnits[i].getStat(0);
                            this.playerUnits[i].addStat((byte) 1, experience);
                            levelUps[i] = describeLevelUp(this.playerUnits[i], previousLevel);
                        }
                    }

                    if (loot != null) {
                        for (int i = 0; i < loot.length; i++) {
                            GameState.addItemStack(loot[i], 1);
                        }
                    }

                    for (int i = 0; i < 3; i++) {
                        if (this.playerUnits[i] != null) {
                            GameState.activeEntries[i].applyEffect(experience);
                        }
                    }

                    Dialog msg = Dialog.createTimed(describeResult(experience, goldReward, loot), 5000L);
                    this.messageQueue.addElement(msg);
                    for (int i = 0; i < levelUps.length; i++) {
                        if (levelUps[i] != null) {
                            msg = Dialog.createTimed(levelUps[i], 3000L);
                            this.messageQueue.addElement(msg);
                        }
                    }

                    // Skill unlocks check all five slots and call collectDrops with the number of
                    // filled enemy slots.
                    int enemyCount = countEnemies();
                    for (int i = 0; i < this.playerUnits.length; i++) {
                        Potion[] unlocked;
                        String text;
                        if (this.playerUnits[i] != null && (unlocked = this.playerUnits[i].collectDrops(enemyCount)) != null
                                && (text = describeSkills(this.playerUnits[i], unlocked)) != null) {
                            Dialog unlockMsg = Dialog.createTimed(text, 3000L);
                            this.messageQueue.addElement(unlockMsg);
                        }
                    }
                } else if (allPlayersDefeated()) {
                    Dialog.createTimed(GameState.labels[67], 5000L).run();
                }
                for (int i = 3; i < this.playerUnits.length; i++) {
                    if (this.playerUnits[i] == null) continue;
                    if (this.playerUnits[i].isDead()) continue;
                    GameState.addItem(-this.playerUnits[i].typeId, 1);
                }
                this.phase = 5;
                break;
            case 1:
                // When the whole party is down and the battle allows revives (script mode bit with
                // value 2 clear, or a monster that is not aggressive), the player may revive until
                // reviveCount reaches maxRevives. GameState.isPremium() skips the purchase prompt.
                // A revive raises reviveCount, adds two of item 1001, resets the stats of every
                // non-type-8 slot and returns 3. Declining, a failed purchase or the limit leads
                // to StoryScreen; any other outcome, including a defeat that allows no revive,
                // leads to LoadScreen.
                if (this.messageQueue.isEmpty()) {
                    if (allPlayersDefeated()) {
                        boolean revivable = this.scriptNode != null ?
                                (this.scriptNode.mode & 2) == 0 :
                                !this.monster.isAggressive();
                        if (revivable) {
                            if (reviveCount >= maxRevives) {
                                this.nextScreen = new StoryScreen();
                                break;
                            }
                            Dialog.createTimed("全体复活,并全体增加一倍攻击力,直到战斗结束!每场战斗只能复活3次!", 3000L).run();
                            Dialog confirm = Dialog.createList(new String[]{"全体复活", "返回"}, (byte) 0, (byte) 1, true);
                            if (confirm.run() == 1 && confirm.getTitle().equals("全体复活")) {
                                String msg = "是否花费2元全体复活?赠送2个元宝(用于换高级装备),请记得存档!";
                                boolean purchased;
                                if (GameState.isPremium()) {
                                    purchased = true;
                                } else {
                                    purchased = ShopScreen.tryPurchase(msg, 5, 0);
                                }
                                if (purchased) {
                                    reviveCount++;
                                    AppUtil.recordPurchase(String.valueOf(5), 0);
                                    GameState.addItem(1001, 2);
                                    for (int i = 0; i < this.playerUnits.length; i++) {
                                        if (this.playerUnits[i] != null && this.playerUnits[i].type != 8) {
                                            this.playerUnits[i].resetStats();
                                            this.playerUnits[i].setAnimation(8, -1);
                                        }
                                    }
                                    Dialog.createTimed("复活成功!", 3000L).run();
                                    return 3;
                                }
                            }
                            this.nextScreen = new StoryScreen();
                            break;
                        }
                    }
                    this.nextScreen = new LoadScreen();
                    break;
                }
                Dialog msg = (Dialog) this.messageQueue.elementAt(0);
                msg.run();
                this.messageQueue.removeElementAt(0);
                break;
            default:
                break;
        }
        return 5;
    }

    /**
     * Chooses the side a potion lands on from the caster's side: flags 1 means the opposing side,
     * anything else the caster's own. An enemy-side caster (playerSide false) with flags 1 aims at
     * playerUnits. A null potion gives null.
     */
    private Hero[] pickTargetSide(Potion p, boolean playerSide) {
        if (p == null) {
            return null;
        }
        if (playerSide) {
            return p.flags == 1 ?
                    this.enemyUnits : this.playerUnits;
        }
        return p.flags == 1 ?
                this.playerUnits : this.enemyUnits;
    }

    /**
     * Builds the command list that onChanged matches: five fixed commands, the capture command for
     * typeId 0, the special-item command when getSpecialItems is non-empty, labels[18], and the
     * literal title onChanged routes to the exchange screen last. The size starts at 6, counts
     * each optional entry and adds 1, so a typeId 0 actor with special items gets 9.
     */
    private String[] createTabs(Hero actor) {
        if (actor == null) {
            return null;
        }
        int count = 6;
        if (actor.typeId == 0) {
            count++;
        }
        Vector specialItems = actor.getSpecialItems();
        if (specialItems.size() > 0) {
            count++;
        }
        count++;
        String[] rawTabs = new String[count];
        int tabIndex = 0;
        rawTabs[tabIndex++] = GameState.labels[16];
        rawTabs[tabIndex++] = GameState.labels[7];
        rawTabs[tabIndex++] = GameState.labels[8];
        rawTabs[tabIndex++] = GameState.labels[17];
        rawTabs[tabIndex++] = GameState.labels[60];
        if (actor.typeId == 0) {
            rawTabs[tabIndex++] = GameState.getLabel(77);
        }
        if (specialItems.size() > 0) {
            rawTabs[tabIndex++] = GameState.getLabel(25);
        }
        rawTabs[tabIndex++] = GameState.labels[18];
        rawTabs[tabIndex] = "商店";
        return rawTabs;
    }

    public final Level[] getEnemyUnits() {
        return this.enemyUnits;
    }

    /**
     * Advances every unit and every button sprite by one tick; party slots go from last to first.
     */
    private void tickUnits() {
        int i = 0;
        for (i = this.playerUnits.length - 1; i >= 0; i--) {
            if (this.playerUnits[i] != null) {
                this.playerUnits[i].tick();
            }
        }
        for (i = 0; i < this.enemyUnits.length; i++) {
            if (this.enemyUnits[i] != null) {
                this.enemyUnits[i].tick();
            }
        }
        if (MenuScreen.buttons.size() > 0) {
            Sprite b = null;
            for (i = 0; i < MenuScreen.buttons.size(); i++) {
                b = (Sprite) MenuScreen.buttons.elementAt(i);
                b.tick();
            }
        }
    }

    /**
     * Starts the chain at party slot 0 and merges every other present party member and enemy in
     * with sortByY.
     */
    private void initUnitChain() {
        this.unitChain = this.playerUnits[0];
        for (int i = 1; i < this.playerUnits.length; i++) {
            if (this.playerUnits[i] != null) {
                this.unitChain = Sprite.sortByY(this.unitChain, this.playerUnits[i]);
            }
        }
        for (int i = 0; i < this.enemyUnits.length; i++) {
            if (this.enemyUnits[i] != null) {
                this.unitChain = Sprite.sortByY(this.unitChain, this.enemyUnits[i]);
            }
        }
    }

    /**
     * Static wrappers that expose private state and actions of a scene to code holding a reference
     * to it.
     */
    static void tickUnits(BattleScene battle) {
        battle.tickUnits();
    }

    /**
     * Walks backwards with wrap-around from current, checking each index once, and returns the
     * first filled slot that is alive, or any filled slot when includeDead is set. Current itself
     * is checked last: current 0 in five slots checks 4, 3, 2, 1, 0. Returns -1 when none qualify
     * or units is null.
     */
    static int findPrevAlive(BattleScene battle, int current, Hero[] units, boolean includeDead) {
        int iterator = current;
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                iterator = (iterator - 1 + units.length) % units.length;
                if (units[iterator] == null || (units[iterator].isDead() && !includeDead)) continue;
                return iterator;
            }
        }
        return -1;
    }

    /**
     * Forward counterpart: from current 3 in five slots it checks 4, 0, 1, 2, 3.
     */
    static int findNextAlive(BattleScene battle, int current, Hero[] units, boolean includeDead) {
        int iterator = current;
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                iterator = (iterator + 1) % units.length;
                if (units[iterator] == null || (units[iterator].isDead() && !includeDead)) continue;
                return iterator;
            }
        }
        return -1;
    }

    static Hero getActiveUnit(BattleScene battle) {
        return battle.activeUnit;
    }

    /**
     * Starts a potion for the active party unit. It copies flags and targetScope into the
     * targeting fields, sets actionMode 1 so the effect sprite drives reactions, queues the cast,
     * and sets phase 1 so resolution starts on the next tick.
     */
    static void startPotion(BattleScene scene, Hero target, Potion potion) {
        scene.targetMode = potion.flags;
        scene.targetType = potion.targetScope;
        scene.actionMode = 1;
        scene.targetUnit = target;
        scene.activePotion = potion;
        scene.queueItemUse(scene.activeUnit, scene.targetUnit, potion);
        scene.phase = 1;
    }

    static Dialog getDialog(BattleScene battle) {
        return battle.dialog;
    }

    /**
     * Closes every open layer, spends staminaCost from stat 6 and loads the unit for item -itemId.
     * If it loads, one item is consumed, any unit already in the slot loses its queue and is
     * returned as an item when alive, and the new unit takes the slot with its own queue and the
     * slot position. The sequence is queued on the active unit and phase 1 starts resolution. When
     * loading fails, stat 6 has already been lowered and phase is left as it was.
     */
    static void useEquipment(BattleScene scene, int index, Equipment equipment) {
        Vector layers = MenuScreen.getLayers();
        for (int i = 0; i < layers.size(); i++) {
            Widget layer = (Widget) layers.elementAt(i);
            layer.close();
        }
        scene.activeUnit.addStat((byte) 6, -equipment.staminaCost);
        Level equipUnit = GameState.loadMonster((short) -equipment.itemId);
        if (equipUnit != null) {
            GameState.consumeItem(equipment, 1);
            if (scene.playerUnits[index] != null) {
                scene.queues.remove(scene.playerUnits[index]);
                if (!scene.playerUnits[index].isDead()) {
                    GameState.addItem(-scene.playerUnits[index].typeId, 1);
                }
            }
            scene.playerUnits[index] = equipUnit;
            // highlighted is passed to each createAnimation for this unit, and
            // restoreIdleAnimations uses it for mirroring.
            scene.playerUnits[index].highlighted = true;
            scene.playerUnits[index].loadAnimationSet();
            scene.playerUnits[index].setAnimation(-1, -1);
            scene.playerUnits[index].posX = slotPositions[index][0];
            scene.playerUnits[index].posY = slotPositions[index][1];
            scene.queues.put(scene.playerUnits[index], new Vector());
            Hero hero = scene.activeUnit;
            if (hero != null) {
                if (scene.playerUnits[index] != null &&
                        !scene.playerUnits[index].isDead()) {
                    ScriptNode reel = ScriptNode.createAnimation(scene.playerUnits[index], -1, -1, -1, null, scene.playerUnits[index].highlighted);
                    scene.queueFor(hero, reel);
                }
                ScriptNode action = ScriptNode.createAnimation(hero, 17, 0, 8, null, hero.highlighted);
                scene.queueFor(hero, action);
                ScriptNode status = buildStatusNode(hero);
                scene.queueFor(hero, status);
                ScriptNode effect = ScriptNode.createEffect("r1002", slotPositions[index][0],
                        (short) (slotPositions[index][1] + 25), 2);
                scene.queueFor(hero, effect);
                action = ScriptNode.createAnimation(scene.playerUnits[index], 0, -1, -1, null, scene.playerUnits[index].highlighted);
                scene.queueFor(hero, action);
            }
            scene.phase = 1;
        }
    }

    /**
     * Uses a slot item. Targeting fields come from the item, and actionMode 3 means state 1 syncs
     * no hit reactions. Steps are queued only when source and item exist and the scope's target is
     * present; scope 0 builds a row for each living target, or each filled one for special items.
     * The slot count drops by one and phase becomes 1 whether or not anything was queued.
     */
    static void useSlot(BattleScene scene, Hero target, Slot slot) {
        scene.targetMode = slot.item.flags;
        scene.targetType = slot.item.targetScope;
        scene.actionMode = 3;
        scene.targetUnit = target;
        Hero source = scene.activeUnit;
        Hero destination = scene.targetUnit;
        Hero[] targets = scene.targetMode == 1 ? scene.enemyUnits : scene.playerUnits;
        BaseItem item = slot.item;
        if (source != null && item != null && (item.targetScope != 0 || targets != null) && (item.targetScope != 1 || destination != null)) {
            scene.queueFor(source, ScriptNode.createAnimation(source, 17, 0, 8, null, source.highlighted));
            scene.queueFor(source, buildStatusNode(source));
            scene.queueFor(source, ScriptNode.createSpecial(item, source, destination, targets));
            ScriptNode effect;
            ScriptNode[][] matrix;
            switch (item.targetScope) {
                case 0:
                    matrix = new ScriptNode[targets.length][];
                    for (int i = 0; i < targets.length; i++) {
                        if (targets[i] != null && (!targets[i].isDead() || item.isSpecial())) {
                            matrix[i] = scene.buildItemNodes(targets[i], item);
                        }
                    }
                    effect = ScriptNode.createGrid(matrix);
                    break;
                case 1:
                    matrix = new ScriptNode[1][];
                    matrix[0] = scene.buildItemNodes(destination, item);
                    effect = ScriptNode.createGrid(matrix);
                    break;
                default:
                    effect = null;
                    break;
            }
            scene.queueFor(source, effect);
        }
        GameState.reduceSlot(slot.index, 1);
        scene.phase = 1;
    }

    /**
     * Starts a skill. Stat 14 is zeroed, targets are always enemyUnits because targetMode is
     * forced to 1, and actionMode 2 syncs reactions to the caster's own animation. Unless
     * enabledModes[1] is set, the caster moves to the screen centre for scope 0 or beside the
     * target for scope 1 and comes back afterwards. The skill animation id is potion.stats[22].
     */
    static void startSkill(BattleScene scene, Hero target, Potion potion) {
        scene.activeUnit.setStat((byte) 14, 0);
        scene.targetMode = 1;
        scene.targetType = potion.targetScope;
        scene.actionMode = 2;
        scene.targetUnit = target;
        Hero source = scene.activeUnit;
        Hero[] destination = scene.targetMode == 1 ? scene.enemyUnits : scene.playerUnits;
        if (source != null && potion != null && (potion.targetScope != 0 || destination != null) && (potion.targetScope != 1 || target != null)) {
            int originX = source.posX;
            int originY = source.posY;
            ScriptNode dance = null;
            if (!GameState.enabledModes[1]) {
                dance = ScriptNode.createAnimation(source, 13, -1, -1, null, source.highlighted);
                scene.queueFor(source, dance);
                short burstX = 0;
                short burstY = 0;
                switch (potion.targetScope) {
                    case 0:
                        burstX = (short) GameScreen.halfScreenWidth;
                        burstY = (short) GameScreen.halfScreenHeight;
                        break;
                    case 1:
                        burstX = (short) (scene.targetUnit.posX + scene.targetUnit.width / 2 + source.width / 2);
                        burstY = (short) scene.targetUnit.posY;
                        break;
                    default:
                        break;
                }
                dance = ScriptNode.createWithTarget(burstX, burstY + 1, source, 8, 2);
                scene.queueFor(source, dance);
            }
            dance = ScriptNode.createAnimation(source, potion.stats[22], 0, 8, null, source.highlighted);
            scene.queueFor(source, dance);
            scene.queueFor(source, ScriptNode.createSpecial(potion, source, target, destination));
            ScriptNode[][] matrix = null;
            switch (potion.targetScope) {
                case 0:
                    matrix = new ScriptNode[destination.length][];
                    for (int i = 0; i < destination.length; i++) {
                        matrix[i] = scene.buildBaseItemNodes(potion, source, destination[i]);
                    }
                    break;
                case 1:
                    matrix = new ScriptNode[1][];
                    matrix[0] = scene.buildBaseItemNodes(potion, source, target);
                    break;
                default:
                    break;
            }
            scene.queueFor(source, ScriptNode.createGrid(matrix));
            if (!GameState.enabledModes[1]) {
                dance = ScriptNode.createAnimation(source, 14, -1, -1, null, source.highlighted);
                scene.queueFor(source, dance);
                dance = ScriptNode.createWithTarget((short) originX, (short) originY, source, 8, 2);
                scene.queueFor(source, dance);
            }
            ScriptNode status = buildStatusNode(source);
            scene.queueFor(source, status);
        }
        scene.phase = 1;
    }
}
