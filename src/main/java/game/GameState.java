/*
 * Holds the game's shared runtime state in static fields and the routines that load and change it.
 * Resource loaders fill the hero, magic, item, equipment and monster tables. Items are then
 * decoded on demand by id and kept in an id-sorted cache. The inventory is an array of slots that
 * `findSlot` matches by object identity. This only works because `getItem` hands back one cached
 * instance per id. The class also drives music playback and the local save and settings records.
 * It can pull a save from a server, and it searches heroes, map actors, menu buttons and battle
 * enemies for named animations and sprites.
 */
package game;

import app.anim.AnimationSet;
import app.anim.SpriteFrames;
import app.game.GameMap;
import app.script.ScriptNode;
import app.slot.Slot;
import app.util.UiUtils;
import app.inventory.BaseItem;
import app.inventory.Equipment;
import app.inventory.Potion;
import app.service.AppUtil;
import app.menu.ShopScreen;
import net.HttpRequest;
import app.screen.BattleScene;
import app.screen.MenuScreen;
import app.screen.MenuScreen2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import main.GameScreen;
import main.MainMIDlet;

/** 全局共享状态：玩家地图、英雄数据、物品、音乐与存档等 */
public final class GameState {

    /**
     * Purchase and unlock flags. They are written and read in a fixed order by `saveSettings` and
     * `loadSettings`, and `premium` also turns on `hasBonusA`, `hasBonusB` and `isUnlocked`.
     */
    private static boolean premium = false;
    /**
     * Tier levels start at 1, and the upgrade methods set them to 2, the threshold the
     * `isTier...Upgraded` checks test against.
     */
    private static int tierOne = 1;
    private static int tierTwo = 1;
    private static boolean extraUnlocked = false;
    private static boolean bonusA = false;
    private static boolean bonusB = false;

    public static boolean blackout = false;
    public static short achievementPoints = 0;
    public static ScriptNode runningScript = null;
    public static boolean unlockedByDefault = true;

    public static final int[] paletteWarm = {16775680, 16775680, 16748800, 16748800};
    public static final int[] paletteCool = {65310, 65310, 41491, 41491};
    public static final int[] paletteDark = {982271, 982271, 2236156, 2236156};
    public static final int[] paletteBright = {16775680, 16775680, 13676807, 13676807};

    public static boolean soundOn = true;

    /**
     * Every hero loaded from the hero data, enabled or not; `activeEntries` is the enabled subset
     * rebuilt by `filterActive`.
     */
    public static Hero[] heroes = null;
    /**
     * One row of shorts per hero, each row `Hero.levelIndices.length` long, read ahead of the hero
     * records in `loadHeroes`.
     */
    public static int[][] heroEquipment = null;

    public static boolean[] enabledModes = new boolean[]{false, false, true, true};
    public static byte volume = 100;
    public static boolean paused = false;
    public static String[] labels = null;

    /**
     * Map state snapshots keyed by an `Integer` map id; `cacheMapState` overwrites any earlier
     * snapshot of the same map.
     */
    public static Hashtable cachedStates = new Hashtable();

    /**
     * Monster lookup: parallel id and offset arrays point into one byte blob, and `loadMonster`
     * decodes a single record from its offset.
     */
    private static short[] monsterIds = null;
    private static int[] monsterOffsets = null;
    private static byte[] monsterData = null;

    public static ScriptNode taskScript = null;
    public static short key = -3;

    /**
     * Items already decoded by `getItem`, kept ordered by `itemId` so `findItem` can binary-search
     * them. This also means each id keeps a single shared instance.
     */
    private static BaseItem[] cachedItems = null;
    /**
     * Item index: ids and byte offsets into `itemData`. `sortByKey` sorts them by id so `getItem`
     * can binary-search `itemIds`.
     */
    private static short[] itemIds = null;
    private static int[] itemOffsets = null;
    private static byte[] itemData = null;
    /**
     * Equipment list from the item15 data, sorted by `itemId` in `loadEquipments` for
     * `getSortedItem`.
     */
    public static Potion[] sortedItems = null;

    // 每项为 {id, 数量}
    public static Vector tallies = new Vector();
    public static int cameraMode = 2;
    public static short focusId = -1;

    public static GameMap currentMap = null;

    public static int targetMapId = 1;
    public static int targetTileX = 20;
    public static int targetTileY = 20;

    /**
     * Enabled heroes only. Many inventory methods iterate it without a null check, so it must be
     * built before they run.
     */
    public static Hero[] activeEntries = null;
    /**
     * Indexed by the unsigned value of a byte key, so all 256 possible keys have an entry.
     */
    public static byte[] counters = new byte[256];
    public static int money = 0;

    /**
     * Inventory slots; a null entry is a free slot, and stackable items occupy one slot while each
     * non-stackable copy takes its own.
     */
    private static Slot[] slots = new Slot[255];

    public static Image numberImage = null;
    public static int numberWidth = 0;

    public static Image smallNumberImage = null;
    public static int smallNumberWidth = 0;

    public static Image strip = null;
    public static int stripFrameWidth = 0;

    public static Image attackIcon, defenseIcon, defenseBonusIcon, agilityIcon, attackBonusIcon, luckIcon, elementIcon, moneyIcon, slashIcon, healNumberImage;
    public static Image damageNumberImage, scrollCapImage, statLabelsImage, okKeyImage;

    public static String tipsFile = null;
    public static int tipsCount = 1;

    public static Image backKeyImage, menuKeyImage, shopKeyImage, targetCursorImage, tabImage, selectedTabImage;
    public static Image[] elementIcons = null;
    public static Image arrowImage = null;

    public static boolean noEncounter = false, partyFollows = true;
    public static int flashInterval, flashCount, shakeInterval, shakeFrames, shakeAmplitude, flashColor;
    public static boolean menuOpen = false;
    public static int langIdx = 0;
    public static byte lastScriptId = -1;
    public static byte menuPage = 0;
    public static int returnState = -1;
    public static int returnIndex = -1;
    public static int gridTile = 0;

    /**
     * Indexed by hero `typeId` in `loadHeroes`, so every loaded hero's `typeId` must be 0 to 3.
     */
    private static short[] startingSkills = {594, 599, 603, 607};

    private static Player midiPlayer = null;

    /**
     * Track id that `setVolume` restarts when volume rises from zero with no player; `playMusic`
     * sets it to -1 when asked to stop.
     */
    public static int currentMusic = 3;

    /**
     * Animation sets registered through `addAnimation` and looked up by exact name in
     * `findLoadedAnimation`.
     */
    private static Vector animationCache = new Vector();

    static {
        String[] optionNames = {"\u97f3\u4e50\u72b6\u6001", "\u7b80\u5355\u6218\u6597", "\u52a8\u6001\u5730\u56fe",
                "\u83dc\u5355\u6548\u679c"};
    }

    public static void loadTips() {
        // Stores the tips text in `tipsFile` and, in the same statement, the line count
        // `UiUtils.countLines` works out for the screen width.
        tipsCount = UiUtils.countLines(tipsFile = UiUtils.readRandomString("/tips.dat"), GameScreen.width);
    }

    /**
     * Linear search by `typeId` over all heroes, enabled or not; returns null when heroes are not
     * loaded or none match.
     */
    public static Hero findEntryById(short id) {
        if (heroes == null) {
            return null;
        }
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].typeId == id) {
                return heroes[i];
            }
        }
        return null;
    }

    /**
     * Same search as `findEntryById` but returns the array position, or -1, so callers can address
     * parallel per-hero data.
     */
    public static int indexOfHero(short id) {
        if (heroes == null) {
            return -1;
        }
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].typeId == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches only the enabled party, so a disabled hero with that id yields null.
     */
    public static Hero findActive(short id) {
        if (activeEntries == null) {
            return null;
        }
        for (int i = 0; i < activeEntries.length; i++) {
            if (activeEntries[i].typeId == id) {
                return activeEntries[i];
            }
        }
        return null;
    }

    /**
     * Enabling the hero and rebuilding `activeEntries` happen before the animation check, so a
     * hero that already has an animation set still joins the party.
     */
    public static void addToParty(Hero hero) {
        if (hero == null) {
            return;
        }
        hero.setEnabled(true);
        activeEntries = filterActive(heroes);
        if (hero.animationSet != null) {
            return;
        }
        // The animation resource name is "r" followed by the type id, for example "r2" for type 2.
        hero.animationSet = AnimationSet.load(new StringBuffer().append("r").append(hero.typeId).toString());
    }

    public static void removeFromParty(Hero hero) {
        if (hero == null) {
            return;
        }
        // Clearing the animation set lets it be reclaimed; `addToParty` or `loadActiveImages`
        // reloads it when the hero returns.
        hero.setEnabled(false);
        hero.animationSet = null;
        activeEntries = filterActive(heroes);
    }

    public static void loadHeroes() {
        // Resets script and point state so a new game does not inherit values from a previous
        // session.
        achievementPoints = 0;
        runningScript = null;

        DataInputStream dataInputStream = null;
        InputStream inputStream = null;

        try {
            inputStream = "".getClass().getResourceAsStream("/c.dat");
            if (inputStream != null) {
                dataInputStream = new DataInputStream(inputStream);
                // Layout: a hero count byte, then one row of shorts per hero, then the hero
                // records in the same order.
                int heroCount = dataInputStream.readByte();
                heroEquipment = new int[heroCount][Hero.levelIndices.length];
                for (int i = 0; i < heroCount; i++) {
                    int[] data = heroEquipment[i];
                    for (int j = 0; j < data.length; j++) {
                        data[j] = dataInputStream.readShort();
                    }
                }

                heroes = new Hero[heroCount];
                for (int i = 0; i < heroCount; i++) {
                    Hero hero = new Hero();
                    heroes[i] = hero;
                    hero.loadFromStream(dataInputStream);

                    // 初始化属性
                    heroes[i].stats[2] = heroes[i].getMaxHp();
                    heroes[i].stats[4] = heroes[i].getMaxMp();
                    heroes[i].stats[6] = heroes[i].getMaxSp();

                    // The hero's `typeId` picks its starting entry from `startingSkills`; for
                    // example type 1 gets 599.
                    heroes[i].addEquipment(startingSkills[heroes[i].typeId]);

                    // The value `getLevelBonus` returns for the hero's current level is added to
                    // that hero's inventory.
                    short petItemId = heroes[i].getLevelBonus(heroes[i].level);
                    heroes[i].addToInventory(petItemId);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            // A failure partway through drops the whole hero table, so `filterActive` below yields
            // null rather than a half-loaded party.
            heroes = null;
        } finally {
            UiUtils.closeInput(dataInputStream);
            UiUtils.closeInput(inputStream);
        }

        // Runs after the try block on success and failure alike, then sets map 401 and tile (8,
        // 35) as the destination for the next map change.
        activeEntries = filterActive(heroes);
        targetMapId = 401;
        targetTileX = 8;
        targetTileY = 35;
    }

    public static byte getCounter(byte index) {
        // Bounds check after conversion keeps any byte key inside the 256-entry array;
        // out-of-range results read as 0.
        int slotIndex = UiUtils.toUnsigned(index);
        if (slotIndex < 0 || slotIndex > 255) {
            return 0;
        }

        return counters[slotIndex];
    }

    public static void setCounter(byte index, byte value) {
        // Same conversion and bounds rule as `getCounter`; out-of-range writes are ignored.
        int slotIndex = UiUtils.toUnsigned(index);
        if (slotIndex < 0 || slotIndex > 255) {
            return;
        }

        counters[slotIndex] = value;
    }

    public static void loadMagicTable() {
        DataInputStream dataInputStream = null;
        InputStream inputStream = null;

        try {
            inputStream = "".getClass().getResourceAsStream("/lmagic.dat");
            if (inputStream == null) {
                return;
            }

            dataInputStream = new DataInputStream(inputStream);
            // Layout: a row count byte, then for each row an unsigned byte length followed by that
            // many shorts into `Hero.expTable`.
            int rowCount = dataInputStream.readByte();
            Hero.expTable = new short[rowCount][];

            for (int i = 0; i < rowCount; i++) {
                int valueCount = UiUtils.toUnsigned(dataInputStream.readByte());
                Hero.expTable[i] = new short[valueCount];

                for (int j = 0; j < valueCount; j++) {
                    Hero.expTable[i][j] = dataInputStream.readShort();
                }
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            UiUtils.closeInput(dataInputStream);
            UiUtils.closeInput(inputStream);
        }
    }

    public static void loadItemIndex() {
        InputStream inputStream = "".getClass().getResourceAsStream("/i.dat");
        if (inputStream == null) {
            return;
        }

        DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            int count;
            // A zero or negative count leaves the index arrays unset, and `getItem` then has
            // nothing to search.
            if ((count = dataInputStream.readInt()) <= 0) {
                return;
            }

            itemIds = new short[count + 1];
            itemOffsets = new int[count + 1];
            for (int i = 0; i < 554; ++i) {
                itemIds[i] = dataInputStream.readShort();
                itemOffsets[i] = dataInputStream.readInt();
            }

            int dataSize;
            dataSize = dataInputStream.readInt();
            itemIds[554] = 800;
            itemOffsets[554] = 27567;

            // The data block length is read after the index, then the whole block is read into
            // `itemData`, where `getItem` decodes records by offset.
            itemData = new byte[dataSize];
            dataInputStream.readFully(itemData);
        } catch (IOException exception) {
            exception.printStackTrace();
            return;
        } finally {
            UiUtils.closeInput(inputStream);
            UiUtils.closeInput(dataInputStream);
        }

        // Sorting is required because `getItem` binary-searches `itemIds`; it runs only when
        // loading succeeded.
        sortByKey(itemIds, itemOffsets);
    }

    /**
     * Bubble sort of parallel arrays: each pass moves the smallest remaining key to the front, and
     * the value at the same index moves with it. For keys {5,3,4}: pass one swaps 3 ahead of 5,
     * giving {3,5,4}; pass two swaps 4 ahead of 5, giving {3,4,5}. Mismatched or null arrays are
     * left untouched.
     */
    private static void sortByKey(short[] keys, int[] values) {
        if (keys == null || keys.length <= 1 || values == null || values.length != keys.length) {
            return;
        }

        for (int outer = 1; outer < keys.length; ++outer) {
            for (int inner = keys.length - 1; inner >= outer; inner--) {
                // Equal keys are not swapped, so entries with the same id keep their relative
                // order.
                if (keys[inner] >= keys[inner - 1]) {
                    continue;
                }

                short shortTmp = keys[inner];
                keys[inner] = keys[inner - 1];
                keys[inner - 1] = shortTmp;

                int intTmp = values[inner];
                values[inner] = values[inner - 1];
                values[inner - 1] = intTmp;
            }
        }
    }

    public static void loadEquipments() {
        BaseItem[] items;
        if ((items = readItemList("/item15.dat")) == null) {
            return;
        }

        // Every entry is cast to `Potion`, so the item15 list may only hold the types `readItem`
        // maps to `Potion`.
        sortedItems = new Potion[items.length];
        for (int i = 0; i < items.length; i++) {
            sortedItems[i] = (Potion) items[i];
        }

        if (sortedItems == null || sortedItems.length <= 1) {
            return;
        }

        BaseItem baseItem = null;
        // Same bubble sort as `sortByKey`, ordering by `itemId` so `getSortedItem` can
        // binary-search the array.
        for (int outer = 1; outer < sortedItems.length; ++outer) {
            for (int inner = sortedItems.length - 1; inner >= outer; inner--) {
                if (sortedItems[inner].itemId >= sortedItems[inner - 1].itemId) {
                    continue;
                }
                baseItem = sortedItems[inner];
                sortedItems[inner] = sortedItems[inner - 1];
                sortedItems[inner - 1] = (Potion) baseItem;
            }
        }
    }

    private static BaseItem[] readItemList(String res) {
        InputStream res_fd = "".getClass().getResourceAsStream(res);
        if (res_fd == null) {
            return null;
        }

        DataInputStream resData_fd = new DataInputStream(res_fd);
        try {
            // Layout: a short count followed by that many item records. Any read failure makes the
            // whole list null instead of partial.
            short count = resData_fd.readShort();
            BaseItem[] itemArray = new BaseItem[count];
            for (int i = 0; i < itemArray.length; i++) {
                itemArray[i] = readItem(resData_fd);
            }
            return itemArray;
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        } finally {
            UiUtils.closeInput(resData_fd);
            UiUtils.closeInput(res_fd);
        }
    }

    private static BaseItem readItem(DataInputStream dataInputStream) {
        BaseItem baseInfo = null;

        try {
            // The leading type byte picks the class that decodes the rest of the record: 1, 5, 12,
            // 14 and 15 build a `Potion`; 4, 6 to 11 and 16 build an `Equipment`.
            byte type = dataInputStream.readByte();

            switch (type) {
                case 1:
                case 5:
                case 12:
                case 14:
                case 15:
                    baseInfo = new Potion(type);
                    break;

                case 4:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 16:
                    baseInfo = new Equipment(type);
                    break;

                default:
                    String message = new StringBuffer().append("\u672a\u77e5\u7269\u54c1\u7c7b\u578b:").append(type).toString();
                    break;
            }

            baseInfo.load(dataInputStream);
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        }

        return baseInfo;
    }

    /**
     * Requires `loadMonsters` to have filled the monster index first. A fresh `Level` is decoded
     * on every call, so callers get independent instances.
     */
    public static Level loadMonster(short id) {
        for (int i = 0; i < monsterIds.length; i++) {
            if (monsterIds[i] != id) {
                continue;
            }

            // The stream runs from the record's offset to the end of the blob; the record reader
            // stops at its own end.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(monsterData, monsterOffsets[i], monsterData.length - monsterOffsets[i]);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            Level enemy = new Level();
            enemy.loadFromStream(dataInputStream);

            UiUtils.closeInput(byteArrayInputStream);
            UiUtils.closeInput(dataInputStream);

            return enemy;
        }

        return null;
    }

    public static void loadMonsters() {
        DataInputStream dataInputStream = null;
        InputStream inputStream = null;

        try {
            inputStream = "".getClass().getResourceAsStream("/monster.dat");
            if (inputStream == null) {
                return;
            }
            dataInputStream = new DataInputStream(inputStream);

            // Layout: a short count, then (id short, offset int) pairs, then an int length and the
            // data blob that the offsets point into.
            short count = dataInputStream.readShort();
            monsterIds = new short[count];
            monsterOffsets = new int[count];

            for (int i = 0; i < count; i++) {
                monsterIds[i] = dataInputStream.readShort();
                monsterOffsets[i] = dataInputStream.readInt();
            }

            monsterData = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(monsterData);
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            UiUtils.closeInput(inputStream);
            UiUtils.closeInput(dataInputStream);
        }
    }

    /**
     * Returns two empty slots when no record exists, so the save screen always has slots to show.
     */
    public static PlayerSave[] loadSwords() {
        byte[] data = UiUtils.loadRecord("sword5");
        if (data == null) {
            return new PlayerSave[2];
        }

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

        PlayerSave[] swords = readSwords(dataInputStream);

        // Clears `PlayerSave.templateCache` once every save has been decoded.
        PlayerSave.templateCache.clear();
        UiUtils.closeInput(byteArrayInputStream);
        UiUtils.closeInput(dataInputStream);
        return swords;
    }

    /**
     * Format mirrors `writeSwords`: a short slot count, then for each slot a flag that is true for
     * an empty slot, with packed save data after a false flag. A non-positive count, a packed
     * record that fails to load, or an I/O error all give two fresh empty slots.
     */
    private static PlayerSave[] readSwords(DataInputStream dataInputStream) {
        try {
            short count = dataInputStream.readShort();
            if (count <= 0) {
                return new PlayerSave[2];
            }

            PlayerSave[] swords = new PlayerSave[count];
            for (int i = 0; i < swords.length; i++) {
                if (!dataInputStream.readBoolean()) {
                    swords[i] = new PlayerSave();
                    if (!swords[i].loadPacked(dataInputStream)) {
                        return new PlayerSave[2];
                    }
                }
            }
            return swords;
        } catch (IOException exception) {
            exception.printStackTrace();
            return new PlayerSave[2];
        }
    }

    /**
     * Order matters. `cacheMapState` runs before `pullFromGame` so the current map's snapshot is
     * in `cachedStates` when the game is copied into the save.
     */
    public static void saveSword(int slotIndex) {
        saveSettings();

        PlayerSave swordData = new PlayerSave();
        GameState.cacheMapState();
        swordData.pullFromGame();

        // Existing saves are reread so the other slots are written back unchanged; an out-of-range
        // slot index returns without writing the save record.
        PlayerSave[] swords = loadSwords();
        if (slotIndex < 0 || slotIndex >= swords.length) {
            return;
        }

        swords[slotIndex] = swordData;
        saveSettings();
        UiUtils.saveRecord("sword5", writeSwords(swords));
    }

    public static void cacheMapState() {
        if (currentMap == null) {
            return;
        }

        // The map serialises itself; the snapshot replaces any earlier one for that map id.
        byte[] snapshot = currentMap.saveState();
        cachedStates.put(new Integer(currentMap.mapId), snapshot);
    }

    private static byte[] writeSwords(PlayerSave[] swords) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        try {
            // A null array is written as a zero count, which `readSwords` turns back into two
            // empty slots.
            if (swords == null) {
                dataOutputStream.writeShort(0);
            } else {
                dataOutputStream.writeShort(swords.length);
                for (int i = 0; i < swords.length; i++) {
                    if (swords[i] == null) {
                        dataOutputStream.writeBoolean(true);
                    } else {
                        dataOutputStream.writeBoolean(false);
                        dataOutputStream.write(swords[i].toPackedBytes());
                    }
                }
            }
            return byteArrayOutputStream.toByteArray();
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        } finally {
            UiUtils.closeOutput(byteArrayOutputStream);
            UiUtils.closeOutput(dataOutputStream);
        }
    }

    public static void drawStrip(Graphics graphics, byte frame, int x, int y) {
        // The strip holds frames side by side. Frame 3 with a frame width of 12 starts at x = 36,
        // and the whole strip height is drawn.
        int sourceX = frame * stripFrameWidth;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the top-left corner of the drawn
        // frame.
        UiUtils.drawImageRegion(graphics, strip, sourceX, 0, stripFrameWidth, strip.getHeight(), 0, x, y, 20);
    }

    /**
     * Two passes: count the enabled heroes, then copy them in their original order. No enabled
     * heroes gives an empty array, and a null list gives null.
     */
    public static Hero[] filterActive(Hero[] list) {
        if (list == null) {
            return null;
        }

        int count = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i].isEnabled()) {
                count++;
            }
        }

        Hero[] enabledHeroes = new Hero[count];
        int index = 0;
        for (int j = 0; j < list.length; j++) {
            if (list[j].isEnabled()) {
                enabledHeroes[index] = list[j];
                index++;
                if (index >= count) {
                    return enabledHeroes;
                }
            }
        }

        return enabledHeroes;
    }

    /**
     * Checks the decoded-item cache first. On a miss it finds the record offset in the sorted
     * index, decodes the record from `itemData` and inserts it into the cache. Later calls then
     * return the same instance, which the identity checks in `findSlot` and `countOf` rely on.
     */
    public static BaseItem getItem(int id) {
        BaseItem item = findItem(cachedItems, id);
        if (item == null) {
            int index = UiUtils.binarySearch(itemIds, id);
            if (index < 0) {
                return null;
            }

            int offset = itemOffsets[index];
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(itemData, offset, itemData.length - offset);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            item = readItem(dataInputStream);

            UiUtils.closeInput(byteArrayInputStream);
            UiUtils.closeInput(dataInputStream);
            cachedItems = insertSorted(cachedItems, item);
            return item;
        }

        return item;
    }

    /**
     * Builds a new array one longer, with the item placed before the first entry whose id is not
     * smaller. Inserting id 5 into {2, 7} copies 2, places 5, then shifts 7 one place right. A
     * null item returns the array unchanged.
     */
    private static BaseItem[] insertSorted(BaseItem[] itemArray, BaseItem baseItem) {
        if (baseItem == null) {
            return itemArray;
        }

        BaseItem[] nextItems;
        if (itemArray == null) {
            nextItems = new BaseItem[1];
            nextItems[0] = baseItem;
        } else {
            nextItems = new BaseItem[itemArray.length + 1];
            int index = 0;
            for (index = 0; index < itemArray.length && itemArray[index].itemId < baseItem.itemId; index++) {
                nextItems[index] = itemArray[index];
            }

            nextItems[index] = baseItem;
            index++;
            for (; index < nextItems.length; index++) {
                nextItems[index] = itemArray[index - 1];
            }
        }

        return nextItems;
    }

    /**
     * Drops the item from the decoded cache only. The next `getItem` for that id decodes a new
     * instance, which `findSlot` will not match against slots still holding the old one.
     */
    public static void removeItem(short s) {
        if (cachedItems == null) {
            return;
        }

        for (int i = 0; i < cachedItems.length; i++) {
            if (s != cachedItems[i].itemId) {
                continue;
            }
            if (cachedItems.length == 1) {
                cachedItems = null;
                return;
            }

            BaseItem[] baseInfos = new BaseItem[cachedItems.length - 1];
            System.arraycopy(cachedItems, 0, baseInfos, 0, i);
            System.arraycopy(cachedItems, i + 1, baseInfos, i, cachedItems.length - i - 1);
            cachedItems = baseInfos;
            return;
        }
    }

    /**
     * Only items of type 12, one of the `Potion` types in `readItem`, pass; any other type yields
     * null.
     */
    public static Potion getEquipment(int itemId) {
        BaseItem item;
        if ((item = getItem(itemId)) == null) {
            return null;
        }
        if (item.type != 12) {
            return null;
        }
        return (Potion) item;
    }

    public static Potion getSortedItem(int itemId) {
        BaseItem baseItem;
        if ((baseItem = findItem(sortedItems, itemId)) == null) {
            return null;
        }
        return (Potion) baseItem;
    }

    /**
     * Binary search over an array sorted ascending by `itemId`; a null array or a missing id
     * returns null.
     */
    private static BaseItem findItem(BaseItem[] itemArray, int itemId) {
        if (itemArray == null) {
            return null;
        }

        int start = 0;
        int end = itemArray.length - 1;
        int middle = 0;

        while (start <= end) {
            middle = (start + end) / 2;
            if (itemArray[middle].itemId == itemId) {
                return itemArray[middle];
            }
            if (itemArray[middle].itemId < itemId) {
                start = middle + 1;
            } else {
                end = middle - 1;
            }
        }

        return null;
    }

    public static int addItem(int itemId, int count) {
        BaseItem item = getItem(itemId);
        return addItemStack(item, count);
    }

    /**
     * Checks without changing anything. The id -1 stands for money and passes while the resulting
     * total stays non-negative. Item counts above 255 are refused, and 0 always passes.
     */
    public static boolean canAddItem(int itemId, int count) {
        // 加入金钱
        if (itemId == -1) {
            if (money + count >= 0) {
                return true;
            }
            return false;
        }

        // 加入物品
        BaseItem item;
        if ((item = getItem(itemId)) == null || count > 255) {
            return false;
        }

        int slotIndex = 0;
        if (count == 0) {
            return true;
        }

        if (count > 0) {
            if (item.isStackable()) {
                // A stackable item not yet held is accepted without checking for a free slot. A
                // held stack must stay within 255: with 250 held, adding 10 gives 260 and is
                // refused.
                if ((slotIndex = findSlot(item)) < 0) {
                    return true;
                }
                if (slots[slotIndex].count + count <= 255) {
                    return true;
                }

            } else {
                // Non-stackable copies each need an empty slot, so the count of null slots must
                // cover the requested amount.
                slotIndex = 0;
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i] == null) {
                        ++slotIndex;
                    }
                }
                if (count <= slotIndex) {
                    return true;
                }
            }
            return false;
        } else {
            // A negative count is a removal and passes when what is held covers it: holding 3 with
            // count -4 gives -1 and is refused.
            slotIndex = countSlotItem(itemId);
            if (slotIndex + count >= 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * True when any active hero has this slot index equipped. Listing methods use it to hide
     * equipped slots.
     */
    public static boolean isInUse(int index) {
        if (index < 0 || index >= slots.length) {
            return false;
        }

        for (int i = 0; i < activeEntries.length; i++) {
            int slotIndex = activeEntries[i].indexOfItem(index);
            if (slotIndex >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects free-to-use slot indices whose item category equals `type`; a type of 0 matches
     * every category. Returns null rather than an empty array when nothing matches.
     */
    public static int[] listItemsByType(byte type, boolean unused) {
        Vector indices = new Vector();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null || slots[i].item == null) {
                continue;
            }
            if (type != 0 && slots[i].item.getCategory() != type) {
                continue;
            }
            if (isInUse(i)) {
                continue;
            }
            indices.addElement(new Integer(i));
        }

        if (indices.isEmpty()) {
            return null;
        }

        int[] list = new int[indices.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = ((Integer) indices.elementAt(i)).intValue();
        }

        return list;
    }

    /**
     * Same as `listItemsByType`, but it compares the item's `type` field exactly and has no
     * match-all value.
     */
    public static int[] listItemsByRank(byte rank, boolean unused) {
        Vector indices = new Vector();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null || slots[i].item == null) {
                continue;
            }
            if (slots[i].item.type != rank) {
                continue;
            }
            if (isInUse(i)) {
                continue;
            }
            indices.addElement(new Integer(i));
        }

        if (indices.isEmpty()) {
            return null;
        }

        int[] list = new int[indices.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = ((Integer) indices.elementAt(i)).intValue();
        }

        return list;
    }

    public static boolean tryUseItem(int itemId, int count) {
        BaseItem itemInfo = getItem(itemId);
        return consumeItem(itemInfo, count);
    }

    /**
     * Stackable items are taken from their single stack. Non-stackable copies are removed one at a
     * time from the highest-numbered slot that holds one, and active heroes are unequipped from
     * that slot index. The result reflects only the last reduction.
     */
    public static boolean consumeItem(BaseItem itemInfo, int count) {
        if (itemInfo == null || count <= 0) {
            return false;
        }

        boolean reduceResult = false;
        int slotIndex = 0;
        if (itemInfo.isStackable()) {
            slotIndex = findSlot(itemInfo);
            reduceResult = reduceSlot(slotIndex, count);
        } else {
            slotIndex = 0;
            for (int i = 0; i < count; i++) {
                slotIndex = findSlot(itemInfo);
                reduceResult = reduceSlot(slotIndex, 1);

                // 更新卡牌上的装备
                for (int j = 0; j < activeEntries.length; j++) {
                    int physicalIndex = activeEntries[j].indexOfItem(slotIndex);
                    if (physicalIndex >= 0) {
                        activeEntries[j].clearItemSlot(physicalIndex);
                    }
                }
            }
        }
        return reduceResult;
    }

    /**
     * Returns the slot that was last filled or increased. It returns -1 for a null item, a
     * non-positive count, or running out of slots while placing non-stackable copies; copies
     * placed before that stay in the inventory. It returns -2 when a new stack has no free slot.
     */
    public static int addItemStack(BaseItem itemInfo, int count) {
        if (itemInfo == null || count <= 0) {
            return -1;
        }

        int slotIndex = -1;
        if (itemInfo.isStackable()) {
            if ((slotIndex = findSlot(itemInfo)) < 0) {
                if ((slotIndex = findFreeSlot()) < 0) {
                    return -2;
                }
                // A new stack is capped at 255; an existing stack is raised with
                // `UiUtils.addClamped` to at most 255.
                count = count > 255 ? 255 : count;
                slots[slotIndex] = new Slot(itemInfo, count);
            } else {
                slots[slotIndex].count = UiUtils.addClamped(slots[slotIndex].count, count, 255, 0);
            }
        } else {
            for (int i = 0; i < count; i++) {
                if ((slotIndex = findFreeSlot()) < 0) {
                    return -1;
                }
                slots[slotIndex] = new Slot(itemInfo, 1);
            }
        }

        return slotIndex;
    }

    private static int findFreeSlot() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                return i;
            }
        }
        return -1;
    }

    public static BaseItem getSlotItem(int index) {
        if (index < 0 || index >= slots.length) {
            return null;
        }

        if (slots[index] == null) {
            return null;
        }

        return slots[index].item;
    }

    public static Equipment getSlotWeapon(int index) {
        BaseItem baseInfo;
        if ((baseInfo = getSlotItem(index)) == null) {
            return null;
        }
        if (!baseInfo.isCombatType()) {
            return null;
        }

        return (Equipment) baseInfo;
    }

    public static int getSlotCount(int index) {
        if (index < 0 || index >= slots.length) {
            return 0;
        }
        if (slots[index] == null) {
            return 0;
        }

        return slots[index].count;
    }

    /**
     * Scans from the last slot down and compares items by identity, not by id. It returns the
     * highest-numbered slot holding this exact instance.
     */
    private static int findSlot(BaseItem slotInfo) {
        if (slotInfo == null || slots == null) {
            return -1;
        }

        for (int i = slots.length - 1; i >= 0; i--) {
            if (slots[i] == null) {
                continue;
            }
            if (slots[i].item == null) {
                continue;
            }
            if (slots[i].item == slotInfo) {
                return i;
            }
        }

        return -1;
    }

    /**
     * For stackable items, the stack size of the slot `findSlot` returns; for non-stackable items,
     * the number of slots holding this exact instance.
     */
    public static int countOf(BaseItem itemInfo) {
        if (itemInfo == null) {
            return 0;
        }

        int count = 0;
        int index = 0;

        if (itemInfo.isStackable()) {
            index = findSlot(itemInfo);
            if (index < 0 || index >= slots.length) {
                return 0;
            }
            if (slots[index] == null) {
                return 0;
            }
            count = slots[index].count;
        } else {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == null) {
                    continue;
                }
                if (slots[i].item == null) {
                    continue;
                }
                if (slots[i].item == itemInfo) {
                    ++count;
                }
            }
        }

        return count;
    }

    public static int countSlotItem(int itemId) {
        BaseItem itemInfo = getItem(itemId);
        return countOf(itemInfo);
    }

    /**
     * A start failure releases the player through `stopMusic`, so the next `playMusic` builds a
     * new one.
     */
    public static void startMusic() {
        if (midiPlayer == null) {
            return;
        }
        try {
            midiPlayer.start();
        } catch (Exception exception) {
            exception.printStackTrace();
            stopMusic();
        }
    }

    /**
     * Stops, deallocates and closes the player, then clears the reference. If any step throws, the
     * reference is kept.
     */
    public static void stopMusic() {
        if (midiPlayer == null) {
            return;
        }
        try {
            midiPlayer.stop();
            midiPlayer.deallocate();
            midiPlayer.close();
            midiPlayer = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Clamps to 0..100 and ignores a repeat of the current level. Zero stops playback; a positive
     * level with no player restarts `currentMusic` looping; otherwise it adjusts the running
     * player.
     */
    public static void setVolume(byte level) {
        if (level < 0) {
            level = 0;
        } else if (level > 100) {
            level = 100;
        }

        if (level == volume) {
            return;
        }

        volume = level;
        if (volume == 0) {
            stopMusic();
            return;
        }

        if (midiPlayer == null && volume > 0) {
            playMusic(currentMusic, -1, volume);
            return;
        }

        VolumeControl volumeControl = (VolumeControl) ((Controllable) midiPlayer).getControl("VolumeControl");
        volumeControl.setLevel(level);
    }

    /**
     * A negative id or a non-positive volume stops playback, and only the negative id also clears
     * `currentMusic`. Asking for the track that is already playing does nothing. Otherwise the old
     * player is closed and /midi/<id>.mid is opened; a missing resource leaves music stopped.
     */
    public static void playMusic(int musicId, int repeatCount, int volume) {
        InputStream inputStream = null;
        try {
            if (musicId < 0 || volume <= 0) {
                stopMusic();
                if (musicId < 0) {
                    currentMusic = -1;
                }
                return;
            }
            if (musicId == currentMusic && midiPlayer != null) {
                return;
            }
            if (midiPlayer != null) {
                stopMusic();
            }

            inputStream = GameScreen.instance.getClass().getResourceAsStream(new StringBuffer().append("/midi/").append(musicId).append(".mid").toString());
            if (inputStream == null) {
                return;
            }

            midiPlayer = Manager.createPlayer(inputStream, "audio/midi");
            // Prefetching before the volume and loop settings readies the player; a loop count of
            // -1 repeats the track until it is stopped.
            midiPlayer.prefetch();

            midiPlayer.setLoopCount(repeatCount);
            VolumeControl volumeControl = (VolumeControl) ((Controllable) midiPlayer).getControl("VolumeControl");
            volumeControl.setLevel(volume);
            midiPlayer.start();
            currentMusic = musicId;
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            UiUtils.closeInput(inputStream);
        }
    }

    /**
     * Keeps money within 0..65534: 65000 plus 1000 gives 65534, and 10 minus 30 gives 0.
     */
    public static void addMoney(int count) {
        money += count;
        if (money > 65534) {
            money = 65534;
        } else if (money < 0) {
            money = 0;
        }
    }

    /**
     * Type 0 applies a change: money is adjusted with clamping, a positive amount adds items, and
     * a negative amount consumes them. Type 1 sets an absolute value instead. Other types do
     * nothing.
     */
    public static void applyEffect(int itemId, byte type, int amount) {
        switch (type) {
            case 0:
                if (itemId == -1) {
                    GameState.money = UiUtils.addClamped(GameState.money, amount, 65534, 0);
                    return;
                }

                if (amount > 0) {
                    GameState.addItem(itemId, amount);
                    return;
                }

                if (amount < 0) {
                    GameState.tryUseItem(itemId, -amount);
                }

                break;

            case 1:
                int effectValue = amount;
                int targetItemId = itemId;
                if (itemId == -1) {
                    // Sets money to `amount` clamped to 0..65534, discarding the previous balance.
                    GameState.money = UiUtils.addClamped(0, effectValue, 65534, 0);
                    break;
                }

                BaseItem itemInfo = GameState.getItem(targetItemId);

                int slotIndex;
                // Only an item already in a slot can be set; setting a count of 0 frees the slot
                // through `reduceSlot` with a count well above the 255 cap.
                if ((slotIndex = GameState.findSlot(itemInfo)) < 0) {
                    return;
                }

                GameState.slots[slotIndex].count = UiUtils.addClamped(0, effectValue, 255, 0);
                if (GameState.slots[slotIndex].count == 0) {
                    GameState.reduceSlot(slotIndex, 999);
                }
                return;

            default:
                break;
        }
    }

    /**
     * Subtracts and frees the slot when the count falls to zero or below. Reducing a stack of 3 by
     * 5 empties the slot and still returns true. False is returned only for a bad index, a
     * non-positive count or an empty slot.
     */
    public static boolean reduceSlot(int index, int count) {
        if (index < 0 || index >= slots.length || count <= 0) {
            return false;
        }
        if (slots[index] == null) {
            return false;
        }

        slots[index].count -= count;
        if (slots[index].count <= 0) {
            slots[index] = null;
        }
        return true;
    }

    /**
     * Looks up a named animation set in a fixed order: the current map, heroes by `name`, menu
     * buttons searched from the last, then enemy units when the current state's `layerIndex` is 4.
     * The first match is returned.
     */
    public static AnimationSet findResource(String animationName) {
        if (animationName == null) {
            return null;
        }

        AnimationSet animations = null;

        // 查找地图上的动画
        if (currentMap != null) {
            animations = currentMap.findAnimationSet(animationName);
        }
        if (animations != null) {
            return animations;
        }

        // 查找hero上的动画
        animations = null;
        if (animationName != null && heroes != null) {
            for (int i = 0; i < heroes.length; i++) {
                if (heroes[i].animationSet != null && heroes[i].name.equals(animationName)) {
                    animations = heroes[i].animationSet;
                    break;
                }
            }
        }
        if (animations != null) {
            return animations;
        }

        // 查找ui里的动画
        if (GameScreen.instance.currentState != null) {
            Vector buttons = MenuScreen.getButtons();
            Sprite button = null;
            for (int i = buttons.size() - 1; i >= 0; i--) {
                button = (Sprite) buttons.elementAt(i);
                if (button.name == null || !button.name.equals(animationName)) {
                    continue;
                }
                if (button.animationSet == null) {
                    continue;
                }
                return button.animationSet;
            }
        }

        // 查找怪物身上的动画
        if (GameScreen.instance.currentState == null || GameScreen.instance.currentState.layerIndex != 4) {
            return null;
        }

        BattleScene battle = (BattleScene) GameScreen.instance.currentState;
        Level[] buttons = battle.getEnemyUnits();
        Sprite button = null;
        if (buttons == null) {
            return null;
        }
        for (int i = 0; i < buttons.length; i++) {
            if ((button = buttons[i]) == null) {
                continue;
            }
            if (button.name == null) {
                continue;
            }
            if (!button.name.equals(animationName)) {
                continue;
            }
            if (button.animationSet == null) {
                continue;
            }
            return button.animationSet;
        }

        return null;
    }

    /**
     * Searches loaded animation sets for a sprite by name. It tries heroes, then map actors, then
     * menu buttons, then, in battle (`layerIndex` 4), the active party followed by the enemy
     * units. A null or blank name returns null.
     */
    public static SpriteFrames findSprite(String spriteName) {
        if (spriteName == null || spriteName.trim().length() == 0) {
            return null;
        }

        SpriteFrames sprite = null;

        // 查找hero身上的
        if (heroes != null) {
            for (int i = 0; i < heroes.length; i++) {
                if (heroes[i] == null) {
                    continue;
                }
                if (heroes[i].animationSet == null) {
                    continue;
                }
                if ((sprite = heroes[i].animationSet.getSpriteOf(spriteName)) == null) {
                    continue;
                }
                return sprite;
            }
        }

        // 查找地图上的
        Monster[] monsters;
        if (currentMap != null && (monsters = currentMap.getActors()) != null) {
            for (int i = 0; i < monsters.length; i++) {
                if (monsters[i] == null || monsters[i].animationSet == null || (sprite = monsters[i].animationSet.getSpriteOf(spriteName)) == null) {
                    continue;
                }
                return sprite;
            }
        }

        // 查找ui上
        if (GameScreen.instance.currentState != null) {
            Vector buttons = MenuScreen.getButtons();
            Sprite button = null;
            for (int i = 0; i < buttons.size(); i++) {
                button = (Sprite) buttons.elementAt(i);
                if (button.animationSet == null || (sprite = button.animationSet.getSpriteOf(spriteName)) == null) {
                    continue;
                }
                return sprite;
            }
        }

        // 查找战斗中的
        if (GameScreen.instance.currentState != null && GameScreen.instance.currentState.layerIndex == 4) {
            BattleScene battle = (BattleScene) GameScreen.instance.currentState;
            for (int i = 0; i < activeEntries.length; i++) {
                if (activeEntries[i] == null || activeEntries[i].animationSet == null || (sprite = activeEntries[i].animationSet.getSpriteOf(spriteName)) == null) {
                    continue;
                }
                return sprite;
            }

            Sprite button = null;
            Level[] buttons = battle.getEnemyUnits();
            if (buttons == null) {
                return null;
            }
            for (int i = 0; i < buttons.length; i++) {
                if ((button = buttons[i]) == null) {
                    continue;
                }
                if (button.animationSet == null) {
                    continue;
                }
                if ((sprite = button.animationSet.getSpriteOf(spriteName)) == null) {
                    continue;
                }
                return sprite;
            }
        }

        return null;
    }

    /**
     * Linear search of the animation cache by exact name; a blank name returns null.
     */
    public static AnimationSet findLoadedAnimation(String name) {
        if (name == null || name.trim().length() == 0) {
            return null;
        }

        for (int i = 0; i < animationCache.size(); i++) {
            AnimationSet animationSet = (AnimationSet) animationCache.elementAt(i);
            if (animationSet.name.equals(name)) {
                return animationSet;
            }
        }

        return null;
    }

    public static void clearCachedResources() {
        animationCache.removeAllElements();
    }

    public static void addAnimation(AnimationSet animationSet) {
        if (animationSet == null) {
            return;
        }
        animationCache.addElement(animationSet);
    }

    public static String getLabel(int index) {
        return labels[index];
    }

    public static boolean isTierOneUpgraded() {
        if (tierOne >= 2) {
            return true;
        }
        return false;
    }

    public static boolean isTierTwoUpgraded() {
        if (tierTwo >= 2) {
            return true;
        }
        return false;
    }

    public static boolean isAnyUnlocked() {
        // True when any of `premium`, `extraUnlocked` or `unlockedByDefault` is set.
        if (!premium && !extraUnlocked && !unlockedByDefault) {
            return false;
        }
        return true;
    }

    /**
     * Record layout: `tierOne` and `tierTwo` bytes, four booleans in field order, a purchase count
     * byte, then purchased ids from the last element to the first. `loadSettings` reads back in
     * the same order, and `parseProfile` skips the first four values.
     */
    public static boolean saveSettings() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        try {
            dataOutputStream.writeByte(tierOne);
            dataOutputStream.writeByte(tierTwo);
            dataOutputStream.writeBoolean(premium);
            dataOutputStream.writeBoolean(extraUnlocked);
            dataOutputStream.writeBoolean(bonusA);
            dataOutputStream.writeBoolean(bonusB);
            int size = ShopScreen.purchased.size();
            // Both the count and each id are written as single bytes, so values above 127 read
            // back as negative through `readByte`.
            dataOutputStream.writeByte(size);
            for (int i = size - 1; i >= 0; i--) {
                dataOutputStream.writeByte(((Integer) ShopScreen.purchased.elementAt(i)).byteValue());
            }
            UiUtils.saveRecord("swd_5_gil_pl", byteArrayOutputStream.toByteArray());
        } catch (IOException exception) {
            exception.printStackTrace();
            return false;
        } finally {
            UiUtils.closeOutput(byteArrayOutputStream);
            UiUtils.closeOutput(dataOutputStream);
        }

        return true;
    }

    public static void loadSettings() {
        byte[] data = UiUtils.loadRecord("swd_5_gil_pl");
        if (data == null) {
            return;
        }

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

        try {
            tierOne = dataInputStream.readByte();
            tierTwo = dataInputStream.readByte();
            premium = dataInputStream.readBoolean();
            extraUnlocked = dataInputStream.readBoolean();
            bonusA = dataInputStream.readBoolean();
            bonusB = dataInputStream.readBoolean();
            // A negative count byte skips the loop, restoring no purchases.
            byte count = dataInputStream.readByte();
            for (int i = 0; i < count; i++) {
                ShopScreen.rememberItem(dataInputStream.readByte());
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            UiUtils.closeInput(byteArrayInputStream);
            UiUtils.closeInput(dataInputStream);
        }
    }

    /**
     * The four skipped values line up with the first four fields `saveSettings` writes. The plain
     * save data follows, and a failed load returns null.
     */
    private static PlayerSave parseProfile(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

        try {
            // 跳过设置头部
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.readBoolean();
            dataInputStream.readBoolean();
            PlayerSave swordData = new PlayerSave();
            if (swordData.loadPlain(dataInputStream)) {
                return swordData;
            }
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        } finally {
            UiUtils.closeInput(byteArrayInputStream);
            UiUtils.closeInput(dataInputStream);
        }

        return null;
    }

    /**
     * Builds form parameters from game code, save id and credentials. POST sends them as the body,
     * GET appends them to the server URL from the app property. Each request that throws is
     * retried once with `firstMode` inverted. Data is returned only with response code 200 and a
     * non-null data entry.
     */
    private static byte[] downloadSave(String gameCode, String saveId, String user, String password, boolean firstMode, boolean usePost) {
        if (user == null || password == null) {
            return null;
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(new StringBuffer().append("gamecode=").append(gameCode).toString());
        buffer.append(new StringBuffer().append("&saveid=").append(saveId).toString());
        buffer.append(new StringBuffer().append("&u=").append(user).toString());
        buffer.append(new StringBuffer().append("&p=").append(password).toString());
        String url = MainMIDlet.instance.getAppProperty("SERVER") + "gs/downstore.do?";

        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        HttpRequest request;
        if (usePost) {
            request = new HttpRequest(url, "POST", buffer.toString(), headers);
        } else {
            String getUrl = new StringBuffer().append(url).append(buffer.toString()).toString();
            request = new HttpRequest(getUrl, "GET", (String) null, headers);
        }

        Hashtable response;
        try {
            response = HttpRequest.execute(request, firstMode, null);
        } catch (Exception exception) {
            response = HttpRequest.execute(request, !firstMode, null);
        }

        String contentType = null;
        if (response != null && response.containsKey("contType")) {
            contentType = (String) response.get("contType");
        }

        // 内容类型不符时重新请求一次
        if (contentType == null || contentType.indexOf("audio/midi") == -1) {
            try {
                response = HttpRequest.execute(request, firstMode, null);
            } catch (Exception exception) {
                response = HttpRequest.execute(request, !firstMode, null);
            }
        }

        if (response != null && response.containsKey("respCode")) {
            try {
                if (Integer.parseInt(response.get("respCode").toString()) != 200 || !response.containsKey("data")) {
                    return null;
                }
                if (response.get("data") == null) {
                    return null;
                }
                return (byte[]) response.get("data");
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * Runs `AppUtil.syncSave` first. It then needs a non-blank third credential field and at least
     * four fields, with the first, second and fourth non-null. The first and second fields are
     * user and password. The main save comes from `fetchSave`, and level data from a second
     * download is merged into it through `copyLevelsFrom`.
     */
    public static PlayerSave loadOnlineSave(boolean usePost) {
        AppUtil.syncSave(MainMIDlet.instance, GameScreen.instance, "0118");

        String[] fields = AppUtil.readCredentials();
        if (fields.length < 3 || fields[2] == null || fields[2].trim().length() == 0) {
            return null;
        }

        if (fields.length >= 4 && fields[0] != null && fields[1] != null && fields[3] != null) {
            PlayerSave swordData;
            if ((swordData = fetchSave(usePost, "0117", "swd4", fields[0].trim(), fields[1].trim(), true)) == null) {
                return null;
            }

            String user = fields[0].trim();
            String password = fields[1].trim();
            // `parseProfile` returns null when the second download fails, so `copyLevelsFrom` can
            // receive null here.
            swordData.copyLevelsFrom(parseProfile(downloadSave("0110", "swd3", user, password, true, usePost)));
            return swordData;
        }

        return null;
    }

    /**
     * The response starts with an int status and the rest is collected in 1024-byte chunks. A
     * negative status means the rest is a UTF-8 message for `MenuScreen2.downloadFailedMsg`.
     * Otherwise the bytes go to `parseProfile`.
     */
    private static PlayerSave fetchSave(boolean usePost, String gameCode, String saveId, String user, String password, boolean unused) {
        byte[] data = downloadSave(gameCode, saveId, user, password, true, usePost);
        if (data == null) {
            return null;
        }

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

        byte[] payload;
        try {
            int status = dataInputStream.readInt();
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int read;
            while ((read = dataInputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, read);
            }
            payload = byteArrayOutputStream.toByteArray();

            // 状态为负时内容是提示文字
            if (status < 0) {
                MenuScreen2.downloadFailedMsg = new String(payload, "UTF-8");
                return null;
            }
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        } finally {
            UiUtils.closeInput(byteArrayInputStream);
            UiUtils.closeInput(dataInputStream);
        }

        return parseProfile(payload);
    }

    /**
     * Keeps a running total per id: `addTally(7, 3)` then `addTally(7, -1)` leaves 2. A zero
     * amount is ignored, and an unknown id starts a new entry with the given amount.
     */
    public static void addTally(int id, int amount) {
        if (amount == 0) {
            return;
        }

        int found = -1;
        if (!tallies.isEmpty()) {
            for (int i = 0; i < tallies.size(); i++) {
                int[] entry = (int[]) tallies.elementAt(i);
                if (entry != null && entry.length == 2 && entry[0] == id) {
                    found = i;
                    break;
                }
            }
        }

        if (found < 0) {
            tallies.addElement(new int[]{id, amount});
            return;
        }

        if (found < tallies.size()) {
            int[] entry = (int[]) tallies.elementAt(found);
            entry[1] += amount;
            tallies.setElementAt(entry, found);
        }
    }

    /**
     * Returns the total for the first entry with this id, or 0 when the id is absent or the list
     * is empty.
     */
    public static int getTally(int id) {
        if (tallies != null && tallies.size() != 0) {
            for (int i = 0; i < tallies.size(); i++) {
                int[] entry = (int[]) tallies.elementAt(i);
                if (entry[0] == id) {
                    return entry[1];
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Averages only the first three entries, skipping nulls, with integer division: levels 5, 6
     * and null give 11 / 2 = 5. Null, empty, all-null or a non-positive average give 1.
     */
    public static int averageLevel(Hero[] party) {
        if (party != null && party.length != 0) {
            int count = 0;
            int total = 0;
            for (int i = 0; i < 3; i++) {
                if (party[i] != null) {
                    count++;
                    total += party[i].level;
                }
            }
            if (count == 0) {
                return 1;
            }

            int average;
            if ((average = total / count) <= 0) {
                return 1;
            }
            return average;
        }
        return 1;
    }

    /**
     * Returns the live array, so changes made by callers affect the inventory directly.
     */
    public static Slot[] getSlots() {
        return slots;
    }

    public static void setSlots(Slot[] slots) {
        GameState.slots = slots;
    }

    public static void resetSlots() {
        // Replaces every slot with an empty one; the new array has 256 entries.
        slots = new Slot[256];
    }

    public static int countFreeSlots() {
        int count = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Matches `label`, not `name`, among enabled heroes only.
     */
    public static Hero findEntryByName(String name) {
        if (name == null || activeEntries == null) {
            return null;
        }

        for (int i = 0; i < activeEntries.length; i++) {
            if (name.equals(activeEntries[i].label)) {
                return activeEntries[i];
            }
        }

        return null;
    }

    public static boolean isPremium() {
        return premium;
    }

    public static void unlockPremium(boolean unused) {
        premium = true;
    }

    public static int getTierOne() {
        return tierOne;
    }

    /**
     * The argument is ignored; the tier is set to 2, which `isTierOneUpgraded` accepts.
     */
    public static void upgradeTierOne(int unused) {
        tierOne = 2;
    }

    public static int getTierTwo() {
        return tierTwo;
    }

    public static void upgradeTierTwo(int unused) {
        tierTwo = 2;
    }

    public static boolean hasBonusA() {
        // The bonus is available when it was granted or when `premium` is set.
        if (!bonusA && !premium) {
            return false;
        }
        return true;
    }

    public static void grantBonusA(boolean unused) {
        bonusA = true;
    }

    public static boolean hasBonusB() {
        if (!bonusB && !premium) {
            return false;
        }
        return true;
    }

    public static void grantBonusB(boolean unused) {
        bonusB = true;
    }

    /**
     * An item counts as unlocked under `premium` or when `ShopScreen` has recorded it as
     * purchased.
     */
    public static boolean isUnlocked(int itemId) {
        if (!premium && !ShopScreen.containsItem(itemId)) {
            return false;
        }
        return true;
    }

    /**
     * Releases the animation sets of disabled heroes, leaving the sets of enabled heroes in place.
     */
    public static void releaseInactive() {
        for (int i = 0; i < heroes.length; i++) {
            if (!heroes[i].isEnabled()) {
                heroes[i].animationSet = null;
            }
        }
    }

    /**
     * Loads animation sets by hero `name` for enabled heroes that have none. `addToParty` instead
     * loads by "r" plus `typeId`.
     */
    public static void loadActiveImages() {
        if (heroes == null) {
            return;
        }

        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i] == null) {
                continue;
            }
            if (!heroes[i].isEnabled()) {
                continue;
            }
            if (heroes[i].animationSet != null) {
                continue;
            }

            heroes[i].animationSet = AnimationSet.load(heroes[i].name);
        }
    }

    public static void zh() {
        if (heroes == null) {
            return;
        }

        // Sets stat index 12 of the hero at position 2 to 10; `hb` sets the same stat back to 0.
        heroes[2].stats[12] = 10;
    }

    public static void hb() {
        if (heroes == null) {
            return;
        }

        heroes[2].stats[12] = 0;
    }
}
