/*
 * Holds one saved game and moves it between the live GameState, a byte stream and the screen.
 * pullFromGame snapshots GameState into the fields, and pushToGame or prepareNewGame write them
 * back. Two byte formats exist, toPackedBytes with loadPacked and toBytes with loadPlain, and each
 * reader must consume fields in exactly the order its writer emits them: flags, map id, title,
 * tile, blob, money-like int, items, grid, roster, blob table, name, active flag, pairs, optional
 * scene, sequence. Animation sets for enabled heroes are shared through the static templateCache,
 * so every save resolving the same name gets the same object.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.anim.AnimationSet;
import app.script.ScriptNode;
import app.slot.Slot;
import app.util.UiUtils;
import app.inventory.BaseItem;

// Saved game snapshot: roster, inventory, stored blobs, event pairs and script state.
public final class PlayerSave {
   // Animation sets already loaded, keyed by name.
    public static Hashtable templateCache = new Hashtable();
    private String name = "";
    private int id = 0;
    private String title = null;
    private int tileX = 0;
    private int tileY = 0;
    /**
     * Byte array written with a signed short length prefix; pullFromGame takes GameState.counters
     * by reference, so the save and the game share one array until one side replaces it.
     */
    private byte[] blob = null;
    /**
     * Holds GameState.money despite its name; draw shows it beside the money icon.
     */
    private int flags = 0;
    /**
     * Subset of roster chosen by GameState.filterActive; rebuilt whenever roster is rebuilt, and
     * it is what draw iterates.
     */
    private Hero[] party = null;
    private Hero[] roster = null;
    /**
     * 256 entries so every index readItems can decode from one unsigned byte (0..255) has a slot.
     */
    private Slot[] items = new Slot[256];
    private Hashtable blobTable = null;
    /**
     * One row per saved equipment set; loaders size each row as Hero.levelIndices.length, so rows
     * written by the save must have that many columns to read back aligned.
     */
    private int[][] grid = null;
    public static int rowHeight = 0;
    private boolean active = true;
    /**
     * Each element is an int[2]; writePairs and readPairs move both ints of every element.
     */
    private Vector pairs = new Vector();
    private boolean flagA = false;
    private boolean flagB = true;
    private boolean flagC = true;
    private boolean flagD = true;
    private short sequence = 0;
    /**
     * Written only when non-null, behind a one-byte marker.
     */
    private ScriptNode scene = null;

    public PlayerSave() {
        // Created here so the loaders can put entries without a null check; pullFromGame later
        // replaces it with GameState.cachedStates.
        this.blobTable = new Hashtable();
    }

   // Reads the format written by toPackedBytes: flagB and flagD share one byte, blob keys are shorts.
   public final boolean loadPacked(DataInputStream ds) {
      try {
         this.flagA = ds.readBoolean();
         // Bit 0 gives flagB and bit 1 gives flagD, so a stored byte of 3 sets both and 2 sets
         // only flagD.
         byte packedFlags = ds.readByte();
         this.flagB = (packedFlags & 1) != 0;
         this.flagD = (packedFlags & 2) != 0;
         this.flagC = ds.readBoolean();
         this.id = ds.readInt();
         this.title = ds.readUTF();
         this.tileX = ds.readInt();
         this.tileY = ds.readInt();
         short blobLength = ds.readShort();
         // The length is a signed short, so the blob is sized from exactly what toPackedBytes
         // wrote as blob.length.
         this.blob = new byte[blobLength];
         ds.read(this.blob);
         this.flags = ds.readInt();
         this.readItems(ds);
         // Row count is one signed byte; column count is not stored and comes from
         // Hero.levelIndices.length.
         int rows = ds.readByte();
         this.grid = new int[rows][Hero.levelIndices.length];

         int i;
         int j;
         for(i = 0; i < this.grid.length; ++i) {
            for(j = 0; j < this.grid[i].length; ++j) {
               this.grid[i][j] = ds.readShort();
            }
         }

         // i is reused here as the roster count read from a single byte.
         i = ds.readByte();
         this.roster = new Hero[i];

         String templateName;
         for(j = 0; j < i; ++j) {
            this.roster[j] = new Hero();
            this.roster[j].loadState(ds);
            // Only enabled heroes get an animation set and start animation 1; disabled ones keep
            // whatever loadState left.
            if (this.roster[j].isEnabled()) {
               templateName = this.roster[j].name;
               this.roster[j].animationSet = resolveTemplate(templateName);
               this.roster[j].setAnimation(1, -1);
            }
         }

         // party must be recomputed after the roster loop because it is derived from the freshly
         // loaded heroes.
         this.party = GameState.filterActive(this.roster);
         short entryCount = ds.readShort();

         int entry;
         short length;
         // Entries with zero or negative length carry no bytes and are not stored, matching
         // writeBlobs which writes length 0 for null data.
         for(entry = 0; entry < entryCount; ++entry) {
            short key = ds.readShort();
            length = ds.readShort();
            if (length > 0) {
               byte[] data = new byte[length];
               ds.read(data);
               this.blobTable.put(new Integer(key), data);
            }
         }

         this.name = ds.readUTF();
         this.active = ds.readBoolean();
         this.readPairs(ds);
         // Only a marker of exactly 1 means scene bytes follow; 0 leaves scene at its previous
         // value.
         if (ds.readByte() == 1) {
            this.scene = ScriptNode.read(ds, null);
         }

         this.sequence = ds.readShort();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

    // Reads the format written by toBytes: each flag is a boolean, blob keys are unsigned bytes.
    public final boolean loadPlain(DataInputStream ds) {
        try {
            this.flagA = ds.readBoolean();
            // flagD is not part of this format, so it keeps whatever value the object already had.
            this.flagB = ds.readBoolean();
            this.flagC = ds.readBoolean();
            this.id = ds.readInt();
            this.title = ds.readUTF();
            this.tileX = ds.readInt();
            this.tileY = ds.readInt();
            short blobLength = ds.readShort();
            this.blob = new byte[blobLength];
            ds.read(this.blob);
            this.flags = ds.readInt();
            this.readItems(ds);
            int rows = ds.readByte();
            this.grid = new int[rows][Hero.levelIndices.length];

            int i;
            int j;
            for(i = 0; i < this.grid.length; ++i) {
               for(j = 0; j < this.grid[i].length; ++j) {
                  this.grid[i][j] = ds.readShort();
               }
            }

            i = ds.readByte();
            this.roster = new Hero[i];

            String templateName;
            for(j = 0; j < i; ++j) {
               this.roster[j] = new Hero();
               this.roster[j].loadState(ds);
               if (this.roster[j].isEnabled()) {
                  templateName = this.roster[j].name;
                  this.roster[j].animationSet = resolveTemplate(templateName);
                  this.roster[j].setAnimation(1, -1);
               }
            }

            this.party = GameState.filterActive(this.roster);
            int entryCount = ds.readShort();

            int entry;
            int key;
            int length;
            for(entry = 0; entry < entryCount; ++entry) {
               // Keys here are one unsigned byte (0..255), unlike the short keys of the packed
               // format; toBytes writes a count of zero, so its own output never reaches this
               // loop.
               key = UiUtils.toUnsigned(ds.readByte());
               length = ds.readShort();
               if (length > 0) {
                  byte[] data = new byte[length];
                  ds.read(data);
                  this.blobTable.put(new Integer(key), data);
               }
            }

            this.name = ds.readUTF();
            this.active = ds.readBoolean();
            this.readPairs(ds);
            if (ds.readByte() == 1) {
               this.scene = ScriptNode.read(ds, null);
            }

            this.sequence = ds.readShort();
            return true;
         } catch (Exception e) {
            e.printStackTrace();
            return false;
         }
      }

    /**
     * Serializes the snapshot in the format loadPacked reads, including the blob table; returns
     * null if any write throws.
     */
    public final byte[] toPackedBytes() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeBoolean(this.flagA);
            byte emptyFlags = 0;
            // Packs flagB into bit 0 and flagD into bit 1: flagB true and flagD false gives 1,
            // both true gives 3.
            int packedFlags = emptyFlags | (this.flagB ? 1 : 0);
            packedFlags |= this.flagD ? 2 : 0;
            out.writeByte(packedFlags);
            out.writeBoolean(this.flagC);
            out.writeInt(this.id);
            out.writeUTF(this.title);
            out.writeInt(this.tileX);
            out.writeInt(this.tileY);
            // title and blob must be non-null here; writeUTF and blob.length are reached
            // unconditionally.
            out.writeShort(this.blob.length);
            out.write(this.blob);
            out.writeInt(this.flags);
            this.writeItems(out);
            int rows = this.grid.length;
            out.writeByte(rows);

            int j;
            int i;
            for(i = 0; i < this.grid.length; ++i) {
               for(j = 0; j < this.grid[i].length; ++j) {
                  out.writeShort(this.grid[i][j]);
               }
            }

            // Each hero's serialize output is written with no length prefix, so loadState on the
            // reading side must consume exactly those bytes.
            i = this.roster.length;
            out.writeByte(i);

            for(j = 0; j < this.roster.length; ++j) {
               byte[] heroBytes = this.roster[j].serialize();
               out.write(heroBytes);
            }

            // Only this format writes the blob table; toBytes writes an empty count instead.
            this.writeBlobs(out);
            out.writeUTF(this.name);
            out.writeBoolean(this.active);
            this.writePairs(out);
            byte[] sceneBytes = null;
            if (this.scene != null) {
               sceneBytes = this.scene.toBytes();
            }

            // Marker 1 followed by the scene bytes, or a lone 0, is what both loaders test for.
            if (sceneBytes != null) {
               out.writeByte(1);
               out.write(sceneBytes);
            } else {
               out.writeByte(0);
            }

            out.writeShort(this.sequence);
            return buffer.toByteArray();
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         } finally {
            // Both streams are closed on every path, including after the successful return value
            // has been built.
            UiUtils.closeOutput(buffer);
            UiUtils.closeOutput(out);
         }
      }

    /**
     * Serializes in the format loadPlain reads: separate booleans for flagA, flagB and flagC, no
     * flagD, and an empty blob table.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeBoolean(this.flagA);
            out.writeBoolean(this.flagB);
            out.writeBoolean(this.flagC);
            out.writeInt(this.id);
            out.writeUTF(this.title);
            out.writeInt(this.tileX);
            out.writeInt(this.tileY);
            out.writeShort(this.blob.length);
            out.write(this.blob);
            out.writeInt(this.flags);
            this.writeItems(out);
            int rows = this.grid.length;
            out.writeByte(rows);

            int j;
            int i;
            for(i = 0; i < this.grid.length; ++i) {
               for(j = 0; j < this.grid[i].length; ++j) {
                  out.writeShort(this.grid[i][j]);
               }
            }

            i = this.roster.length;
            out.writeByte(i);

            for(j = 0; j < this.roster.length; ++j) {
               byte[] heroBytes = this.roster[j].serialize();
               out.write(heroBytes);
            }

            // No blob entries in this format.
            out.writeShort(0);
            out.writeUTF(this.name);
            out.writeBoolean(this.active);
            this.writePairs(out);
            byte[] sceneBytes = null;
            if (this.scene != null) {
               sceneBytes = this.scene.toBytes();
            }

            if (sceneBytes != null) {
               out.writeByte(1);
               out.write(sceneBytes);
            } else {
               out.writeByte(0);
            }

            out.writeShort(this.sequence);
            return buffer.toByteArray();
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         } finally {
            UiUtils.closeOutput(buffer);
            UiUtils.closeOutput(out);
         }
      }

        /**
         * Emits the entry count as a short, then for each key a short key, a short length and the
         * bytes; key order follows the Hashtable enumeration, which loadPacked does not depend on.
         */
        private void writeBlobs(DataOutputStream ds) throws IOException {
        ds.writeShort((short)this.blobTable.size());
        Enumeration keys = this.blobTable.keys();
        Integer key = null;
        byte[] data = null;

        while(keys.hasMoreElements()) {
            key = (Integer)keys.nextElement();
            ds.writeShort(key);
            data = (byte[])((byte[])this.blobTable.get(key));
            // A null value is written as length 0 so the reader skips it rather than storing an
            // empty array.
            if (data == null) {
                ds.writeShort(0);
            } else {
                ds.writeShort(data.length);
                ds.write(data);
            }
        }
    }

    /**
     * Writes a one-byte count of occupied slots, then for each one its index byte, item id short
     * and count byte; with slots 3 and 10 filled the output is 2, then (3, id, count), then (10,
     * id, count).
     */
    private void writeItems(DataOutputStream ds) throws IOException {
        if (this.items == null) {
            ds.writeByte(0);
        } else {
            int used = 0;

            int index;
            for(index = 0; index < this.items.length; ++index) {
                if (this.items[index] != null) {
                    ++used;
                }
            }

            // toSignedByte lets counts up to 255 fit one byte; readItems turns it back with
            // toUnsigned, so 200 round-trips as 200.
            ds.writeByte(UiUtils.toSignedByte(used));

            for(index = 0; index < this.items.length; ++index) {
                if (this.items[index] != null) {
                    ds.writeByte(index);
                    ds.writeShort(this.items[index].item.itemId);
                    ds.writeByte(this.items[index].count);
                }
            }
        }
    }

    /**
     * Fills only the slots named in the stream and leaves the other entries of items as they were.
     */
    private void readItems(DataInputStream ds) throws IOException {
        int used = UiUtils.toUnsigned(ds.readByte());
        if (used > 0) {
            int index = 0;
            Slot slot = null;

            for(int n = 0; n < used; ++n) {
                // Index and count are read unsigned, so values 128..255 written by writeItems come
                // back intact.
                index = UiUtils.toUnsigned(ds.readByte());
                slot = new Slot();
                slot.item = GameState.getItem(ds.readShort());
                slot.count = UiUtils.toUnsigned(ds.readByte());
                this.items[index] = slot;
            }
        }
    }

    /**
     * Copies live game state into this save. Heroes are passed through copy(), but counters,
     * heroEquipment, tallies, cachedStates and taskScript are taken as references, so later
     * changes to those game objects show up in this save too.
     */
    public final void pullFromGame() {
        this.flagA = GameState.enabledModes[1];
        this.flagB = GameState.enabledModes[2];
        this.flagD = GameState.enabledModes[3];
        this.flagC = GameState.soundOn;
        this.id = GameState.currentMap.mapId;
        this.title = GameState.currentMap.getMapName();
        // The saved tile comes from the first active entry, so at least one active entry must
        // exist when this runs.
        this.tileX = GameState.activeEntries[0].getTileX();
        this.tileY = GameState.activeEntries[0].getTileY();
        this.blob = GameState.counters;
        this.flags = GameState.money;
        this.roster = new Hero[GameState.heroes.length];

        for(int i = 0; i < GameState.heroes.length; ++i) {
            this.roster[i] = GameState.heroes[i].copy();
            if (this.roster[i].isEnabled()) {
                String templateName = this.roster[i].name;
                this.roster[i].animationSet = resolveTemplate(templateName);
                this.roster[i].setAnimation(1, -1);
            }
        }

        this.party = GameState.filterActive(this.roster);
        this.items = GameState.getSlots();
        this.blobTable = GameState.cachedStates;
        // name is replaced by the current time string, which draw shows at the right edge.
        this.name = UiUtils.currentTimeString();
        this.grid = GameState.heroEquipment;
        this.active = GameState.partyFollows;
        this.pairs = GameState.tallies;
        this.scene = GameState.taskScript;
        this.sequence = GameState.achievementPoints;
    }

    /**
     * Writes the save back into GameState. The map id goes to targetMapId and the tile to the
     * target fields, so the move to that map is left to the code that reads those targets; title
     * is not pushed.
     */
    public final void pushToGame() {
        GameState.enabledModes[1] = this.flagA;
        GameState.enabledModes[2] = this.flagB;
        GameState.enabledModes[3] = this.flagD;
        GameState.soundOn = this.flagC;
        GameState.targetMapId = this.id;
        GameState.targetTileX = this.tileX;
        GameState.targetTileY = this.tileY;
        GameState.counters = this.blob;
        GameState.money = this.flags;
        GameState.setSlots(this.items);
        // Heroes are copied, but each copy reuses the roster's animation set instead of resolving
        // it again.
        GameState.heroes = new Hero[this.roster.length];

        for(int i = 0; i < GameState.heroes.length; ++i) {
            GameState.heroes[i] = this.roster[i].copy();
            GameState.heroes[i].animationSet = this.roster[i].animationSet;
        }

        // activeEntries is rebuilt from the new heroes so it never points at the replaced array.
        GameState.activeEntries = GameState.filterActive(GameState.heroes);
        GameState.cachedStates = this.blobTable;
        GameState.heroEquipment = this.grid;
        GameState.partyFollows = this.active;
        GameState.tallies = this.pairs;
        GameState.taskScript = this.scene;
        GameState.achievementPoints = this.sequence;
    }

   // Resets the game to fixed starting values, re-grants missing items and rebuilds hero stats from this save.
   public final void prepareNewGame() {
      GameState.targetMapId = 401;
      GameState.targetTileX = 8;
      GameState.targetTileY = 35;

      int i;
      int typeId;
      if (this.items != null) {
         for(typeId = 0; typeId < this.items.length; ++typeId) {
            // Re-grants one unit of a saved slot's item only if the game now holds none of it, and
            // only when the item's type is 11 or is 15 with an id other than 1001.
            if (this.items[typeId] != null && this.items[typeId].item != null && (this.items[typeId].item.type == 15 && this.items[typeId].item.itemId != 1001 || this.items[typeId].item.type == 11) && GameState.countOf(this.items[typeId].item) <= 0) {
               GameState.addItem(this.items[typeId].item.itemId, 1);
            }
         }
      }

      BaseItem item = null;
      if (this.grid != null) {
         for(i = 0; i < this.grid.length; ++i) {
            // Equipment rows are checked only for heroes that are not enabled in the game; row i
            // is matched to GameState.heroes[i], so heroes must have at least as many entries as
            // grid has rows.
            if (!GameState.heroes[i].isEnabled()) {
               for(int j = 0; j < this.grid[i].length; ++j) {
                  item = GameState.getItem(this.grid[i][j]);
                  if (item != null && item.type == 11 && GameState.countSlotItem(this.grid[i][j]) <= 0) {
                     GameState.addItem(this.grid[i][j], 1);
                  }
               }
            }
         }
      }

      if (this.roster != null) {
         i = 0;
         typeId = 0;

         for(int hero = 0; hero < this.roster.length; ++hero) {
            typeId = this.roster[hero].typeId;
            // Takes the larger of the saved level and the type's base value at column 9; for a
            // saved level of 30 and base 5 this gives 30.
            i = Math.max(this.roster[hero].level, Hero.baseStats[typeId][9]);
            GameState.heroes[hero].level = Hero.baseStats[typeId][9];
            GameState.heroes[hero].loadBaseStats();
            // The level is reset to the base value, stats are reloaded, then stat 0 gets the
            // remembered value capped at 65: 30 stays 30, 80 becomes 65.
            GameState.heroes[hero].setStat((byte)0, Math.min(65, i));
            GameState.heroes[hero].setStat((byte)12, this.roster[hero].getStat(12));
         }
      }

      GameState.activeEntries = GameState.filterActive(GameState.heroes);
      GameState.tallies = this.pairs;
   }

    /**
     * Renders one summary entry: title at the top-left and name at the top-right of the row
     * (anchors 20 and 24 are TOP|LEFT and TOP|RIGHT in MIDP Graphics), the money value under them,
     * then the party below.
     */
    public final void draw(Graphics graphics, int x, int y, int width) {
        // The width is split into quarters and party members start one quarter in; with x 0 and
        // width 240 they land at 60, 120, 180 and 240.
        int partyX = x + width / 4;
        graphics.setColor(16777215);
        graphics.drawString(this.title, x, y, 20);
        graphics.drawString(this.name, x + width, y, 24);
        int rowY = y;
        rowY = rowY + UiUtils.lineHeight;
        graphics.drawImage(GameState.moneyIcon, x, rowY, 20);
        UiUtils.drawNumber(graphics, GameState.numberImage, this.flags, x + GameState.numberWidth + GameState.moneyIcon.getWidth(), rowY);
        rowY += UiUtils.lineHeight;
        // The extra 50 pixels leave room above rowY for the level number and strip drawn over each
        // hero.
        rowY += 50;

        for(int i = 0; i < this.party.length; ++i) {
            this.party[i].tick();
            this.party[i].draw(graphics, partyX + i * width / 4, rowY);
            // Each member's level is drawn directly above its strip, so its y is rowY minus both
            // image heights; tick is called on each member every time this draws.
            UiUtils.drawNumber(graphics, GameState.smallNumberImage, this.party[i].level, partyX + i * width / 4 + 10, rowY - GameState.smallNumberImage.getHeight() - GameState.strip.getHeight());
            GameState.drawStrip(graphics, (byte)2, partyX + i * width / 4 + 10, rowY - GameState.strip.getHeight());
        }

    }

    /**
     * Writes a one-byte count, then two ints per pair; a null vector is written as count 0, which
     * readPairs turns into an empty vector.
     */
    private void writePairs(DataOutputStream ds) throws IOException {
        if (this.pairs == null) {
            ds.writeByte(0);
        } else {
            byte count = (byte)this.pairs.size();
            ds.writeByte(count);
            int[] pair = null;

            for(int i = 0; i < this.pairs.size(); ++i) {
                pair = (int[])((int[])this.pairs.elementAt(i));
                ds.writeInt(pair[0]);
                ds.writeInt(pair[1]);
            }

        }
    }

    /**
     * Always replaces pairs with a new vector, so nothing from before the load survives even when
     * the count is 0.
     */
    private void readPairs(DataInputStream ds) throws IOException {
        this.pairs = new Vector();
        byte count = ds.readByte();
        int[] pair = null;

        for(byte i = 0; i < count; ++i) {
            pair = new int[2];
            pair[0] = ds.readInt();
            pair[1] = ds.readInt();
            this.pairs.addElement(pair);
        }
    }

    /**
     * Looks a name up in templateCache and loads it on a miss; a null name returns null without
     * touching the cache.
     */
    private static AnimationSet resolveTemplate(String name) {
        if (name == null) {
            return null;
        } else {
            AnimationSet set = (AnimationSet)templateCache.get(name);
            // Only successful loads are cached, so a name whose load returns null is tried again
            // on the next call.
            if (set == null) {
                set = AnimationSet.load(name);
                if (set != null) {
                    templateCache.put(name, set);
                }
            }

            return set;
        }
    }

    /**
     * Copies stat 12 of each hero from another save at the same index; a null argument does
     * nothing, and the other save's roster must be at least as long as this one.
     */
    public final void copyLevelsFrom(PlayerSave other) {
        if (other != null) {
            int stat = 0;

            for(int i = 0; i < this.roster.length; ++i) {
                stat = other.roster[i].getStat(12);
                this.roster[i].setStat((byte)12, stat);
            }

        }
    }
}
