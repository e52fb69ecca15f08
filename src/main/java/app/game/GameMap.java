/*
 * Loads a tile map from its binary resource, draws it through a screen-sized scroll buffer, and
 * answers walkability, actor, script and path queries on it. The constructor reads "/map/<id>.m2":
 * readTiles fills the layered tileData and tilesets, readActors builds the actors, and
 * loadTileImages fetches the tileset images and creates the buffer. Each frame, update advances
 * tile animations and actors and recentres the camera, and paint then either redraws the whole
 * buffer or shifts it as a wrapping ring and fills only the exposed strips. The scroll fields,
 * buffer offsets and lastView fields are shared by paint, shiftBuffer and fillBufferEdges, and
 * many inputs come from GameState statics.
 */
package app.game;

import app.anim.AnimationSet;
import app.script.ScriptNode;
import app.ui.Widget;
import app.util.ImageArchive;
import app.util.UiUtils;
import game.GameState;
import game.Monster;
import game.Sprite;
import main.GameScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameMap extends Widget
{
    private int flickerCounter;
    private String mapName;
    /**
     * Set from the map header: true unless the header byte equals 1.
     */
    public boolean canScroll;
    /**
     * Top-left of the view in map pixels; written by centerOn, slideTo and approachScroll and read
     * by paint.
     */
    public int scrollX, scrollY;
    private int centerX, centerY;
    /**
     * Scroll position at the last paint; paint compares it with scrollX/scrollY to get the frame's
     * movement. -999 marks "not painted yet", though the first frame is a full redraw anyway
     * because loadTileImages sets needsRedraw.
     */
    private int lastViewX, lastViewY;
    public int mapId;


    /**
     * Per layer, rows*cols cells of two bytes each: tileset index (255 = empty) and the cell index
     * inside that tileset. Layer l starts at l*rows*cols*2.
     */
    private byte[] tileData;
    private TileSprite[] tilesets;
    protected Monster[] actors;
    /**
     * Time of the last tile-animation step; update advances frames at most once per 300 ms.
     */
    private long lastAnimTime;
    private int cols, rows, layers;
    /**
     * Raw map resource kept after construction so loadScript can parse the script table again
     * without rereading it.
     */
    private byte[] mapBytes;
    /**
     * flashCounter/flashLimit and shakeCounter/shakeLimit are per-paint counters for the flash and
     * shake cycles driven by GameState settings.
     */
    private int flashCounter;
    private int flashLimit;
    private boolean flashState;
    private int shakeCounter;
    private int shakeLimit;


    /**
     * Screen-sized image used as a wrapping ring: the map point at (scrollX, scrollY) sits at
     * buffer point (bufferOffsetX, bufferOffsetY), and paint splits the buffer at that seam when
     * copying it to the screen.
     */
    private Image scrollBuffer;
    private int bufferOffsetX;
    private int bufferOffsetY;
    /**
     * Forces paint to rebuild the whole buffer on the next frame; set after images are loaded.
     */
    private boolean needsRedraw = true;



    protected GameMap(int id)
    {
        super((byte)2);
        flickerCounter = 0;
        mapName = "";
        canScroll = true;
        scrollX = scrollY = 0;
        centerX = centerY = 0;
        lastViewX = -999;
        lastViewY = -999;
        mapId = -1;
        rows = cols = -1;
        layers = 1;
        tileData = null;
        tilesets = null;
        actors = null;
        lastAnimTime = 0L;
        mapBytes = null;
        flashCounter = 0;
        flashLimit = 0;
        flashState = true;
        shakeCounter = 0;
        shakeLimit = 0;
        bufferOffsetX = 0;
        bufferOffsetY = 0;
        scrollBuffer = null;
        mapId = id;

        // tile images are only loaded when the map resource exists
        boolean hasData = true;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try
        {
            // Always null at this point in the constructor, so the resource is always read here;
            // loadScript uses the same guard to reuse the cached bytes.
            if(mapBytes == null)
                mapBytes = UiUtils.readResource((new StringBuffer("/map/")).append(mapId).append(".m2").toString());
            if(mapBytes == null)
            {
                hasData = false;
            } else
            {
                bais = new ByteArrayInputStream(mapBytes);
                dis = new DataInputStream(bais);

                mapName = dis.readUTF();
                // Header layout: name, scroll flag, an int giving the size of the script table,
                // one more int, then the table itself, which loadScript walks and the constructor
                // skips.
                canScroll = dis.readByte() != 1;
                int skipBytes = dis.readInt();
                dis.readInt();
                dis.skip(skipBytes);
                // Tiles must be read before actors because the actor records follow the tile
                // layers in the stream.
                readTiles(dis);
                actors = readActors(dis);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            UiUtils.closeInput(bais);
            UiUtils.closeInput(dis);
        }
        // When the resource is missing, tilesets stays null and no images or scroll buffer are
        // created.
        if(hasData)
            loadTileImages();

        // The map widget always covers the whole screen.
        width = GameScreen.screenWidth;
        height = GameScreen.screenHeight;
        leftIcon = 3;
        rightIcon = 5;
    }

    /**
     * Returns null when the stream is exhausted or the count is zero or negative; otherwise each
     * Monster reads its own record in file order, so the array order matches the file.
     */
    private static Monster[] readActors(DataInputStream dis)
            throws IOException
    {
        Monster monsters[] = null;
        if(dis.available() == 0)
            return null;
        short sz = dis.readShort();
        if(sz <= 0)
            return null;
        monsters = new Monster[sz];
        for(int i = 0; i < sz; i++)
        {
            monsters[i] = new Monster();
            monsters[i].load(dis);
        }

        return monsters;
    }

    /**
     * Takes pixel coordinates and tests the 16-pixel tile under them, e.g. (40, 17) is tile (2,
     * 1). A point outside the map is never walkable.
     */
    public final boolean isWalkable(int px, int py)
    {
        int tx = px / 16;
        int ty = py / 16;
        if(tx < 0 || ty < 0 || ty >= rows || tx >= cols)
            return false;
        // An actor on the tile whose blocking flag is false makes the tile unwalkable, as the code
        // is written.
        Monster block = findActorAt(tx, ty, false);
        if(block != null && !block.blocking)
            return false;
        for(int l = 0; l < layers; l++)
        {
            int offset = l * (cols * rows) * 2;
            int cell = offset + (ty * cols + tx) * 2;
            int id = UiUtils.toUnsigned(tileData[cell]);
            // An empty cell blocks only on layer 0; on upper layers it means "nothing here" and
            // the next layer is checked.
            if(id == 255)
            {
                if(l != 0)
                    continue;
                return false;
            }
            if(id >= tilesets.length)
                return false;
            TileSprite tile = tilesets[id];
            // The cell index inside the tileset selects a bit of blockMask; a set bit blocks.
            // Example: cell 3 with blockMask 8 (bit 3 set) blocks, with blockMask 4 it passes.
            // Cell 255 always blocks.
            int floor = UiUtils.toUnsigned(tileData[cell + 1]);
            boolean passable = floor != 255 && (tile.blockMask & 1L << floor) == 0L;
            if(!passable)
                return false;
        }

        return true;
    }

    public final Monster findActor(int tx, int ty)
    {
        return findActorAt(tx, ty, false);
    }

    private Monster findActorAt(int tx, int ty, boolean onlyAlive)
    {
        if(actors == null || actors.length <= 0)
            return null;
        Monster target = null;
        for(int i = 0; i < actors.length; i++)
        {
            Monster m = actors[i];
            if(m.getTileX() != tx || m.getTileY() != ty)
                continue;
            if(onlyAlive && !m.enabled)
                continue;
            target = m;
            break;
        }

        return target;
    }

    /**
     * Only an enabled actor on the tile whose getMode() is 2 yields a script, loaded from the map
     * resource by the actor's typeId; every other case returns null.
     */
    public final ScriptNode findScriptAt(int tx, int ty, byte mode)
    {
        Monster m = findActorAt(tx, ty, true);
        if(m != null && m.getMode() == 2 && m.enabled)
        {
            return loadScript(m.typeId);
        } else
        {
            return null;
        }
    }

    /**
     * Width in pixels is cols*16; getPixelHeight does the same for rows.
     */
    public final int getPixelWidth()
    {
        return cols << 4;
    }

    public final int getPixelHeight()
    {
        return rows << 4;
    }

    public final void update()
    {
        // Tile animations step only while GameState.enabledModes[2] is set and more than 300 ms
        // have passed since the last step.
        if(GameState.enabledModes[2] && System.currentTimeMillis() - lastAnimTime > 300L)
        {
            lastAnimTime = System.currentTimeMillis();
            for(int i = 0; i < tilesets.length; i++)
            {
                TileSprite tile = tilesets[i];
                if(tile.data == null)
                    continue;
                // tile.data holds triples {cell index, frame count, current frame}; the current
                // frame wraps modulo the count, e.g. count 4 goes 0,1,2,3,0. Entries with one
                // frame or fewer never change.
                for(int j = 0; j < tile.data.length; j += 3)
                {
                    int total = tile.data[j + 1];
                    if(total > 1)
                    {
                        byte current = tile.data[j + 2];
                        current = (byte)((current + 1) % total);
                        tile.data[j + 2] = current;
                    }
                }

            }

        }
        if(actors != null && actors.length > 0)
        {
            for(int i = 0; i < actors.length; i++)
            {
                // Each actor ticks before it thinks; party entries in GameState.activeEntries tick
                // after all actors.
                actors[i].tick();
                actors[i].think();
            }

        }
        for(int i = 0; i < GameState.activeEntries.length; i++)
            GameState.activeEntries[i].tick();

        // Unless cameraMode is 2, the view follows the sprite with GameState.focusId, looked up on
        // GameState.currentMap rather than on this instance.
        if(GameState.cameraMode != 2)
        {
            Sprite focus = GameState.currentMap.findSprite(GameState.focusId);
            if(focus != null)
                centerOn(focus);
        }
    }

    public final Monster[] getActors()
    {
        return actors;
    }

    /**
     * Party entry 0 is checked first, so it wins over any actor with the same typeId.
     */
    public final Sprite findSprite(short kind)
    {
        if(GameState.activeEntries[0].typeId == kind)
            return GameState.activeEntries[0];
        else
            return findActorById(kind);
    }

    public final Monster findActorById(short kind)
    {
        if(actors == null)
            return null;
        for(int i = 0; i < actors.length; i++)
        {
            Monster m = actors[i];
            if(m.typeId == kind)
                return m;
        }

        return null;
    }

    /**
     * Reads layer count, columns, rows and tileset count, then each tileset record, then the
     * layers of global tile ids. Each tileset's index is the sum of the counts of the tilesets
     * before it, so with counts 10 and 6 the second tileset owns global ids 10..15.
     */
    private void readTiles(DataInputStream dis)
            throws IOException
    {
        layers = dis.readByte();
        cols = UiUtils.toUnsigned(dis.readByte());
        rows = UiUtils.toUnsigned(dis.readByte());
        tilesets = new TileSprite[UiUtils.toUnsigned(dis.readByte())];
        int baseId = 0;
        for(int i = 0; i < tilesets.length; i++)
        {
            tilesets[i] = new TileSprite(this);
            tilesets[i].index = baseId;
            TileSprite tile = tilesets[i];
            tile.name = dis.readUTF();
            tile.count = UiUtils.toUnsigned(dis.readByte());
            tile.cellHeight = dis.readShort();
            tile.flags = dis.readByte();
            // The low nibble of flags selects the orientation group and the high nibble the edge;
            // together they pick tile.transform, and any edge other than 1, 2 or 4 falls to each
            // group's default branch.
            int orient = tile.flags & 0xf;
            int edge = tile.flags >> 4 & 0xf;
            switch(orient)
            {
                case 1:
                    switch(edge)
                    {
                        default:
                            tile.transform = 1;
                            break;

                        case 1:
                            tile.transform = 4;
                            break;

                        case 2:
                            tile.transform = 2;
                            break;

                        case 4:
                            tile.transform = 7;
                            break;
                    }
                    break;

                case 2:
                    switch(edge)
                    {
                        default:
                            tile.transform = 2;
                            break;

                        case 1:
                            tile.transform = 7;
                            break;

                        case 2:
                            tile.transform = 1;
                            break;

                        case 4:
                            tile.transform = 4;
                            break;
                    }
                    break;

                default:
                    switch(edge)
                    {
                        default:
                            tile.transform = 0;
                            break;

                        case 1:
                            tile.transform = 5;
                            break;

                        case 2:
                            tile.transform = 3;
                            break;

                        case 4:
                            tile.transform = 6;
                            break;
                    }
                    break;
            }
            tile.plName = dis.readUTF();
            tile.blockMask = dis.readLong();
            // Animation entries are stored as {cell index, frame count}; a third byte per entry is
            // added here to hold the running frame that update advances.
            int sz = UiUtils.toUnsigned(dis.readByte());
            if(sz > 0)
            {
                tile.data = new byte[sz * 3];
                for(int j = 0; j < sz; j++)
                {
                    tile.data[j * 3] = dis.readByte();
                    tile.data[j * 3 + 1] = dis.readByte();
                    tile.data[j * 3 + 2] = 0;
                }

            }
            // Accumulates the global id range so the next tileset starts after this one's cells.
            baseId += tilesets[i].count;
        }

        // The file stores one global id byte per cell; it is converted here to the two-byte
        // (tileset, cell) form that every other reader expects.
        tileData = new byte[(rows * cols << 1) * layers];
        byte newRef[] = null;
        int base = 0;
        for(int i = 0; i < layers; i++)
        {
            base = i * rows * cols << 1;
            for(int j = 0; j < rows; j++)
            {
                for(int k = 0; k < cols; k++)
                {
                    byte src = dis.readByte();
                    int id = UiUtils.toUnsigned(src);
                    newRef = null;
                    if(id != 255)
                    {
                        // Finds the tileset whose id range holds the global id, e.g. id 12 with
                        // ranges 0..9 and 10..15 becomes tileset 1, cell 2.
                        for(int l = 0; l < tilesets.length; l++)
                            if(id >= tilesets[l].index && id < tilesets[l].index + tilesets[l].count)
                            {
                                int r = id - tilesets[l].index;
                                newRef = new byte[] {
                                    (byte)l, UiUtils.toSignedByte(r)
                                };
                                break;
                            }

                    }
                    // Global id 255, or an id no tileset covers, is stored as (-1, -1), which
                    // reads back as 255 through toUnsigned and so counts as empty.
                    if(newRef == null)
                        newRef = (new byte[] {
                                -1, -1
                        });
                    tileData[base + (j * cols + k << 1)] = newRef[0];
                    tileData[base + (j * cols + k << 1) + 1] = newRef[1];
                }

            }

        }

    }

    /**
     * Tries archives "/m0.pak" to "/m4.pak" in turn; each pass only fills tilesets that still lack
     * an image, reusing an image already loaded for the same name and palette.
     */
    public final void loadTileImages()
    {
        ImageArchive pak = null;
        for(int pass = 0; pass < 5; pass++)
        {
            pak = ImageArchive.open((new StringBuffer("/m")).append(pass).append(".pak").toString());
            // loaded stays true only when a pass finds no tileset missing an image, so the loop
            // stops on the pass after everything is loaded, or after five passes.
            boolean loaded = true;
            for(int i = 0; i < tilesets.length; i++)
            {
                if(tilesets[i].image != null)
                    continue;
                loaded = false;
                TileSprite tile = tilesets[i];
                String name = tile.name;
                String plName = tile.plName;
                Image image;
                if(name != null && name.length() != 0)
                {
                    Image cached = findLoadedImage(name, plName);
                    if(cached != null)
                        image = cached;
                    else if(plName != null && plName.trim().length() != 0)
                    {
                        // When the archive could not be opened, pak is null and the image comes
                        // from loose files under "/map/" instead.
                        if(pak != null)
                        {
                            byte raw[] = pak.getBytes((new StringBuffer()).append(name).append(".png").toString());
                            if(raw == null)
                            {
                                image = null;
                            } else
                            {
                                // The patch is applied to a private copy of the archive bytes, so
                                // the archive's own data is left as it was.
                                byte copy[] = new byte[raw.length];
                                System.arraycopy(raw, 0, copy, 0, raw.length);
                                image = UiUtils.applyPatch(copy,
                                        UiUtils.readResource((new StringBuffer("/map/")).append(plName).append(".pl").toString()));
                            }
                        } else
                        {
                            image = UiUtils.loadPatchedImage((new StringBuffer("/map/")).append(name).append(".png").toString(),
                                    (new StringBuffer("/map/")).append(plName).append(".pl").toString());
                        }
                    } else
                    {
                        image = pak != null ? pak.getImage((new StringBuffer()).append(name).append(".png").toString())
                                : UiUtils.loadImage((new StringBuffer("/map/")).append(name).append(".png").toString());
                    }
                } else
                {
                    image = null;
                }
                tile.image = image;
                if(tile.image == null)
                    continue;
                // Edge values 1 and 4 count 16-pixel cells down the image height; all others count
                // along the width.
                int edge = tile.flags >> 4 & 0xf;
                switch(edge)
                {
                    case 1:
                    case 4:
                        tile.columns = tile.image.getHeight() / 16;
                        break;

                    case 2:
                    default:
                        tile.columns = tile.image.getWidth() / 16;
                        break;
                }
            }

            if(loaded)
                break;
        }

        // The scroll buffer is created only here, and paint reads its size, so paint needs this
        // method to have run; needsRedraw forces the first frame to fill it completely.
        scrollBuffer = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        needsRedraw = true;
    }

    /**
     * Per frame: flash and shake effects, then the buffered tile layers, then row by row the tall
     * top-layer tiles and the sprites standing on that row, then an optional blackout.
     */
    public final void paint(Graphics g, int offsetX, int offsetY)
    {
        // While a flash is set, every other paint fills the screen with flashColor and returns
        // without drawing the map, until flashCounter passes flashCount; then flashLimit counts
        // paints up to flashInterval and the cycle restarts.
        if(GameState.flashCount > 0)
        {
            if(flashCounter <= GameState.flashCount)
            {
                flashState = !flashState;
                if(flashState)
                {
                    g.setColor(GameState.flashColor);
                    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    flashCounter++;
                    if(flashCounter > GameState.flashCount)
                        flashLimit = 0;
                    return;
                }
            }
            if(flashLimit >= GameState.flashInterval)
            {
                flashCounter = 0;
                flashLimit = 0;
            } else
            {
                flashLimit++;
            }
        }
        // Undoes any translation left on g so the shake offset always starts from the screen
        // origin.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        // For shakeFrames paints the whole scene is offset by random amounts of up to
        // shakeAmplitude, then shakeInterval calm paints follow before the cycle repeats.
        if(GameState.shakeFrames > 0 && GameState.shakeAmplitude > 0)
        {
            if(shakeCounter <= GameState.shakeFrames)
            {
                shakeCounter++;
                g.translate(UiUtils.randomSigned(GameState.shakeAmplitude), UiUtils.randomSigned(GameState.shakeAmplitude));
                if(shakeCounter > GameState.shakeFrames)
                    shakeLimit = 0;
            } else
            if(shakeLimit >= GameState.shakeInterval)
            {
                shakeCounter = 0;
                shakeLimit = 0;
            } else
            {
                shakeLimit++;
            }
        }

        int bufWidth = scrollBuffer.getWidth();
        int bufHeight = scrollBuffer.getHeight();
        int dx = scrollX - lastViewX;
        int dy = scrollY - lastViewY;
        // A move as large as the buffer leaves nothing reusable, so the buffer is rebuilt; e.g.
        // with a 240-pixel-wide buffer a 240-pixel horizontal jump forces a full redraw.
        boolean needFullRedraw = needsRedraw || Math.abs(dx) >= bufWidth || Math.abs(dy) >= bufHeight;

        if(needFullRedraw)
        {
            Graphics bufferGraphics = scrollBuffer.getGraphics();
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, bufWidth, bufHeight);
            drawTileRegion(bufferGraphics, scrollX, scrollY, bufWidth, bufHeight, 0, 0);
            bufferOffsetX = 0;
            bufferOffsetY = 0;
            g.drawImage(scrollBuffer, 0, 0, 20);
            needsRedraw = false;
        } else
        {
            int saveScrollX = scrollX;
            int saveScrollY = scrollY;
            int actualDx = 0;
            int actualDy = 0;

            // A move that crosses the buffer edge is split into the part up to the edge and the
            // rest. Example: width 240, offset 230, dx 20: excess 10, scrollX is rolled back by 10
            // so the strip up to column 240 is drawn for the right map position, the offset wraps
            // to 0, and the remaining 10 is applied below.
            if(dx > 0 && bufferOffsetX + dx > bufWidth)
            {
                int excess = bufWidth - bufferOffsetX;
                bufferOffsetX = bufWidth;
                scrollX = saveScrollX - (dx - excess);
                int remaining = shiftBuffer(dy, bufHeight, excess);
                actualDx = dx - excess;
                bufferOffsetX = 0;
                actualDy = remaining;
            } else if(dx < 0 && bufferOffsetX + dx < 0)
            {
                int excess = -bufferOffsetX;
                bufferOffsetX = 0;
                scrollX = saveScrollX - (dx - excess);
                int remaining = shiftBuffer(dy, bufHeight, excess);
                actualDx = dx - excess;
                bufferOffsetX = bufWidth;
                actualDy = remaining;
            } else
            {
                // No horizontal wrap: the seam moves by dx and shiftBuffer draws the exposed
                // column strip together with any vertical shift.
                bufferOffsetX += dx;
                actualDx = 0;
                actualDy = shiftBuffer(dy, bufHeight, dx);
            }

            // Applies the parts left over after a wrap; fillBufferEdges then draws the strips they
            // expose. scrollX and scrollY are restored first because shiftBuffer and the wrap
            // branches change them temporarily.
            bufferOffsetX += actualDx;
            bufferOffsetY += actualDy;
            scrollX = saveScrollX;
            scrollY = saveScrollY;

            fillBufferEdges(scrollBuffer, bufferOffsetX, bufferOffsetY, actualDx, actualDy, scrollX, scrollY);

            // The four copies cut the buffer at the seam so that buffer point (bufferOffsetX,
            // bufferOffsetY) lands at the screen's top-left; anchors 40, 36, 24 and 20 are MIDP's
            // BOTTOM|RIGHT, BOTTOM|LEFT, TOP|RIGHT and TOP|LEFT.
            UiUtils.drawImageRegion(g, scrollBuffer, 0, 0, bufferOffsetX, bufferOffsetY, 0, GameScreen.screenWidth, GameScreen.screenHeight, 40);
            UiUtils.drawImageRegion(g, scrollBuffer, bufferOffsetX, 0, GameScreen.screenWidth - bufferOffsetX, bufferOffsetY, 0, 0, GameScreen.screenHeight, 36);
            UiUtils.drawImageRegion(g, scrollBuffer, 0, bufferOffsetY, bufferOffsetX, GameScreen.screenHeight - bufferOffsetY, 0, GameScreen.screenWidth, 0, 24);
            UiUtils.drawImageRegion(g, scrollBuffer, bufferOffsetX, bufferOffsetY, GameScreen.screenWidth - bufferOffsetX, GameScreen.screenHeight - bufferOffsetY, 0, 0, 0, 20);
        }

        lastViewX = scrollX;
        lastViewY = scrollY;

        Monster actor = null;

        int tileSize = 16;
        // Visits only the rows and columns on screen plus one, clamped to the map; e.g. scrollY 40
        // on a 320-pixel screen gives rows 2 to 22.
        int startCol = Math.max(0, scrollX / 16);
        int startRow = Math.max(0, scrollY / 16);
        int endCol = Math.min(cols, startCol + GameScreen.screenWidth / 16 + 1);
        int endRow = Math.min(rows, startRow + GameScreen.screenHeight / 16 + 1);
        // top layer: tall tiles drawn over the sprites
        int base = (layers - 1) * 2 * rows * cols;
        int id = 0;
        int r = 0;
        // Screen y of the bottom edge of the first visible row: tiles are placed by their bottom
        // edge. Example: startRow 2, scrollY 40 gives 16 + 32 - 40 = 8.
        int tvh = tileSize + (startRow << 4) - scrollY;
        for(int tv = startRow; tv < endRow; tv++)
        {
            int tmh = -scrollX + (startCol << 4);
            for(int tu = startCol; tu < endCol; tu++)
            {
                int offset = base + (tv * cols + tu << 1);
                id = UiUtils.toUnsigned(tileData[offset]);
                // Only top-layer cells taller than 16 pixels are drawn again here, and only when
                // isCoveredAt finds a sprite near them, so those tiles overlap the sprites drawn
                // on earlier rows.
                if(id != 255 && id < tilesets.length && tilesets[id].cellHeight > 16)
                {
                    r = tileData[offset + 1];
                    boolean shouldDraw = tilesets[id].image != null && isCoveredAt(tu, tv);
                    if(shouldDraw)
                    {
                        TileSprite tile = tilesets[id];
                        int frameOffset = 0;
                        // Adds the running animation frame of the matching {cell, count, frame}
                        // entry to the cell index.
                        if(tile.data != null && tile.data.length >= 3)
                        {
                            for(int k = 0; k < tile.data.length; k += 3)
                                if(tile.data[k] == r)
                                {
                                    frameOffset = tile.data[k + 2];
                                    break;
                                }
                        }
                        GameScreen.tilesDrawn++;
                        tilesets[id].drawCell(g, r + frameOffset, 1, tmh, tvh);
                    }
                }
                tmh += 16;
            }

            int localScrollX = scrollX;
            int localScrollY = scrollY;

            // Sprites are drawn after their row's tiles, so a sprite on a lower row covers
            // everything drawn for the rows above it. The +8 and +16 point at the horizontal
            // middle and bottom of the sprite's 16-pixel cell, the same bottom reference the tiles
            // use.
            if(actors != null)
            {
                for(int ai = actors.length - 1; ai >= 0; ai--)
                {
                    actor = actors[ai];
                    if(actor == null || !actor.visible || actor.animation == null || actor.getTileY() != tv)
                        continue;
                    actor.draw(g, (actor.posX - localScrollX) + 8, (actor.posY - localScrollY) + tileSize);
                }

            }
            if(GameState.activeEntries != null)
            {
                int start = 0;
                // Only party entry 0 is drawn unless partyFollows is set.
                if(GameState.partyFollows)
                    start = GameState.activeEntries.length - 1;
                for(int ai = start; ai >= 0; ai--)
                {
                    Sprite p = GameState.activeEntries[ai];
                    if(p == null || p.getTileY() != tv)
                        continue;
                    p.draw(g, (p.posX - localScrollX) + 8, (p.posY - localScrollY) + tileSize);
                }

            }
            tvh += 16;
        }

        if(GameState.blackout)
        {
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
    }

    /**
     * The vertical counterpart of the horizontal wrap in paint; offset is the width of the column
     * strip drawn in the same call. Returns the part of dy not yet applied, e.g. height 160,
     * offset 150, dy 20 fills rows 150..160, wraps the seam to 0 and returns 10. It leaves scrollY
     * changed, so the caller restores it.
     */
    private int shiftBuffer(int dy, int bufHeight, int offset)
    {
        int actualDy = 0;
        if(dy > 0 && bufferOffsetY + dy > bufHeight)
        {
            int excess = bufHeight - bufferOffsetY;
            bufferOffsetY = bufHeight;
            scrollY -= dy - excess;
            fillBufferEdges(scrollBuffer, bufferOffsetX, bufferOffsetY, offset, excess, scrollX, scrollY);
            bufferOffsetY = 0;
            actualDy = excess;
        } else if(dy < 0 && bufferOffsetY + dy < 0)
        {
            int excess = -bufferOffsetY;
            bufferOffsetY = 0;
            scrollY -= dy - excess;
            fillBufferEdges(scrollBuffer, bufferOffsetX, bufferOffsetY, offset, excess, scrollX, scrollY);
            bufferOffsetY = bufHeight;
            actualDy = excess;
        } else
        {
            actualDy = dy;
            bufferOffsetY += actualDy;
            fillBufferEdges(scrollBuffer, bufferOffsetX, bufferOffsetY, offset, actualDy, scrollX, scrollY);
        }
        return dy - actualDy;
    }

    /**
     * True when a visible actor or a party entry stands in columns x-1..x+1 on the rows that the
     * tall top-layer tile at (x, y) reaches up into, one row per extra 16 pixels; e.g. cellHeight
     * 48 checks rows y-1 and y-2.
     */
    private boolean isCoveredAt(int x, int y)
    {
        int info[] = getContentAt(x, y, layers - 1);
        // Empty or out-of-map cells, and cells no taller than 16, never count as covered.
        if(info == null)
            return false;
        int other = info[0];
        int startA = GameState.partyFollows && GameState.activeEntries != null ? GameState.activeEntries.length - 1 : 0;
        Monster m = null;
        int h = tilesets[other].cellHeight;
        int row = y - 1;
        while(h > 16)
        {
            for(int dx = -1; dx < 2; dx++)
            {
                if(actors != null)
                {
                    for(int ai = actors.length - 1; ai >= 0; ai--)
                    {
                        m = actors[ai];
                        if(m == null || !m.visible || m.animation == null)
                            continue;
                        if(m.getTileY() == row && m.getTileX() == x + dx)
                            return true;
                    }

                }
                if(GameState.activeEntries != null)
                {
                    for(int ai = startA; ai >= 0; ai--)
                    {
                        Sprite s = GameState.activeEntries[ai];
                        if(s == null)
                            continue;
                        if(s.getTileY() == row && s.getTileX() == x + dx)
                            return true;
                    }

                }
            }

            h -= 16;
            row--;
        }

        // Also true when the top-layer tile one row above is itself covered; the recursion ends
        // because y falls until the cell is outside the map, empty, or no taller than 16.
        h = tilesets[other].cellHeight;
        int dy = y - 1;
        for(; h > 16; h -= 16)
            if(isCoveredAt(x, dy))
                return true;

        return false;
    }

    /**
     * Redraws the strips of the ring buffer that a move of dx, dy has just exposed, clearing each
     * to black first. Every strip is drawn in two pieces because the wrap seam at offsetY or
     * offsetX cuts it, and each piece shows a different part of the map.
     */
    private void fillBufferEdges(Image buffer, int offsetX, int offsetY, int dx, int dy, int localScrollX, int localScrollY)
    {
        int screenW = 0;
        int screenH = 0;
        int x1 = 0;
        int y1 = 0;
        int startX = 0;
        int startY = 0;
        int bufWidth = buffer.getWidth();
        int bufHeight = buffer.getHeight();
        Graphics bufferGraphics = buffer.getGraphics();

        if(dx != 0)
        {
            if(dx > 0)
            {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(offsetX - dx, 0, dx, bufHeight);
                // For a rightward move the new columns show the map's right edge of view, scrollX
                // + bufWidth - dx; the part below the seam shows rows from scrollY, the part above
                // shows rows from scrollY + bufHeight - offsetY.
                x1 = localScrollX + bufWidth - dx;
                y1 = localScrollY;
                screenW = dx;
                screenH = bufHeight - offsetY;
                startX = offsetX - dx;
                startY = offsetY;
                drawTileRegion(bufferGraphics, x1, y1, screenW, screenH, startX, startY);
                y1 = localScrollY + bufHeight - offsetY;
                screenH = offsetY;
                startY = 0;
                drawTileRegion(bufferGraphics, x1, y1, screenW, screenH, startX, startY);
            } else
            {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(offsetX, 0, -dx, bufHeight);
                x1 = localScrollX;
                y1 = localScrollY;
                screenW = -dx;
                screenH = bufHeight - offsetY;
                startX = offsetX;
                startY = offsetY;
                drawTileRegion(bufferGraphics, x1, y1, screenW, screenH, startX, startY);
                y1 = localScrollY + bufHeight - offsetY;
                screenH = offsetY;
                startY = 0;
                drawTileRegion(bufferGraphics, x1, y1, screenW, screenH, startX, startY);
            }
        }
        if(dy != 0)
        {
            if(dy > 0)
            {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, offsetY - dy, bufWidth, dy);
                // For a downward move the new rows show the bottom of the view; the part right of
                // offsetX shows columns from scrollX, the part left of it the columns after
                // bufWidth - offsetX.
                x1 = localScrollX;
                y1 = localScrollY + bufHeight - dy;
                screenW = bufWidth - offsetX;
                screenH = dy;
                startX = offsetX;
                startY = offsetY - dy;
                drawTileRegion(bufferGraphics, x1, y1, screenW, screenH, startX, startY);
                x1 = localScrollX + bufWidth - offsetX;
                screenW = offsetX;
                startX = 0;
                drawTileRegion(bufferGraphics, x1, y1, screenW, screenH, startX, startY);
            } else
            {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, offsetY, bufWidth, -dy);
                x1 = localScrollX;
                y1 = localScrollY;
                screenW = bufWidth - offsetX;
                screenH = -dy;
                startX = offsetX;
                startY = offsetY;
                drawTileRegion(bufferGraphics, x1, y1, screenW, screenH, startX, startY);
                x1 = localScrollX + screenW;
                screenW = offsetX;
                startX = 0;
                drawTileRegion(bufferGraphics, x1, y1, screenW, screenH, startX, startY);
            }
        }
    }

    /**
     * Draws every layer of the map rectangle starting at (localScrollX, localScrollY) into g at
     * (startX, startY), clipped to that area; the previous clip is restored afterwards.
     */
    private void drawTileRegion(Graphics g, int localScrollX, int localScrollY, int screenW, int screenH, int startX, int startY)
    {
        if(screenW == 0 || screenH == 0)
            return;

        int savedClip[] = UiUtils.saveClip(g);
        g.clipRect(startX, startY, screenW, screenH);

        int startCol = localScrollX / 16;
        int startRow = localScrollY / 16;
        int endX = localScrollX + screenW;
        // Rows up to 80 pixels below the region are also visited; the clip keeps their output
        // inside the region, so only the parts of tall cells that reach up into it show.
        int endY = localScrollY + screenH + 80;
        int r = 0;
        for(int i = 0; i < layers; i++)
        {
            int base = i * 2 * cols * rows;
            for(int tvh = startRow << 4; tvh < endY; tvh += 16)
            {
                for(int tmh = startCol << 4; tmh < endX; tmh += 16)
                {
                    int tu = tmh / 16;
                    int tv = tvh / 16;
                    if(tu < 0 || tu >= cols || tv < 0 || tv >= rows)
                        continue;
                    int offset = base + (tv * cols + tu << 1);
                    int id = UiUtils.toUnsigned(tileData[offset]);
                    r = tileData[offset + 1];
                    if(id != 255 && id < tilesets.length)
                    {
                        int drawX = (tmh - localScrollX) + startX;
                        int drawY = ((tvh - localScrollY) + startY) + 16;
                        GameScreen.tilesDrawn++;
                        tilesets[id].drawCell(g, r, 1, drawX, drawY);
                    }
                }

            }

        }

        UiUtils.restoreClip(g, savedClip);
    }

    /**
     * Puts the sprite's tile centre at the screen centre, clamped to the bounds of
     * GameState.currentMap; e.g. posX 100 with halfScreenWidth 120 gives -12, which is clamped to
     * 0.
     */
    public final void centerOn(Sprite p)
    {
        if(p == null)
            return;
        centerX = p.posX + 8 - GameScreen.halfScreenWidth;
        centerY = p.posY - 8 - GameScreen.halfScreenHeight;
        if(centerX < 0)
            centerX = 0;
        if(centerY < 0)
            centerY = 0;
        if(centerX + GameScreen.screenWidth > GameState.currentMap.cols << 4)
            centerX = (GameState.currentMap.cols << 4) - GameScreen.screenWidth;
        if(centerY + GameScreen.screenHeight > GameState.currentMap.rows << 4)
            centerY = (GameState.currentMap.rows << 4) - GameScreen.screenHeight;
        scrollX = centerX;
        scrollY = centerY;
    }

    /**
     * Moves the view one step toward (x, y) by whatever easing UiUtils.easePoint applies.
     */
    public final void slideTo(int x, int y)
    {
        int result[] = UiUtils.easePoint(scrollX, scrollY, x, y);
        scrollX = result[0];
        scrollY = result[1];
    }

    /**
     * Moves each axis by |speed| toward the target without passing it, e.g. scrollX 10 to 25 at
     * speed 8 gives 18, then 25.
     */
    public final void approachScroll(int x, int y, int speed)
    {
        if(x != scrollX)
            if(x > scrollX)
            {
                scrollX += Math.abs(speed);
                if(scrollX > x)
                    scrollX = x;
            } else
            {
                scrollX -= Math.abs(speed);
                if(scrollX < x)
                    scrollX = x;
            }
        if(y != scrollY)
            if(y > scrollY)
            {
                scrollY += Math.abs(speed);
                if(scrollY > y)
                    scrollY = y;
            } else
            {
                scrollY -= Math.abs(speed);
                if(scrollY < y)
                    scrollY = y;
            }
    }

    /**
     * Grid search in tile coordinates. Nodes are int[4] {x, y, cost, direction used to reach it};
     * the start gets direction 4. The cheapest open node is closed each round until the target is
     * closed or no open nodes remain, in which case the result is null; the same happens when
     * start equals target.
     */
    public final byte[] findPath(int sx, int sy, int dx, int dy)
    {
        if(sx == dx && sy == dy)
            return null;
        Vector openList = new Vector();
        Vector closedList = new Vector();
        boolean found = false;
        int current[] = {
                sx, sy, UiUtils.pathLength(sx, dx, dy), 4
        };
        closedList.addElement(current);
        do
        {
            int cx = current[0];
            int cy = current[1];
            // Direction codes: 2 = up, 3 = down, 0 = left, 1 = right; neighbour reverses them to
            // find the tile a node was reached from.
            expandNode(cx, cy - 1, sx, sy, dx, dy, openList, closedList, (byte)2);
            expandNode(cx, cy + 1, sx, sy, dx, dy, openList, closedList, (byte)3);
            expandNode(cx - 1, cy, sx, sy, dx, dy, openList, closedList, (byte)0);
            expandNode(cx + 1, cy, sx, sy, dx, dy, openList, closedList, (byte)1);
            current = findCheapestNode(openList);
            if(current == null)
                break;
            openList.removeElement(current);
            closedList.addElement(current);
            found = current[0] == dx && current[1] == dy;
        } while(!found);
        return buildPath(closedList, current, sx, sy);
    }

    /**
     * Adds a walkable tile that is in neither list; a tile's first-found cost and direction are
     * never updated later. An unwalkable target is never added, so the search then ends with null.
     */
    private void expandNode(int nx, int ny, int sx, int sy, int dx, int dy, Vector openList, Vector closedList, byte r)
    {
        if(!isWalkable(nx << 4, ny << 4))
            return;
        int opened[] = null;
        int closed[] = null;
        opened = findNode(nx, ny, openList);
        if(opened != null)
            return;
        closed = findNode(nx, ny, closedList);
        if(closed != null)
            return;
        opened = new int[4];
        opened[0] = nx;
        opened[1] = ny;
        opened[2] = UiUtils.pathLength(nx, sx, sy) + UiUtils.pathLength(nx, dx, dy);
        opened[3] = r;
        openList.addElement(opened);
    }

    /**
     * Linear scan; on equal cost the node added first wins.
     */
    private static int[] findCheapestNode(Vector list)
    {
        if(list.size() == 0)
            return null;
        int cheapest[] = (int[])list.elementAt(0);
        int next[] = null;
        for(int i = 1; i < list.size(); i++)
        {
            next = (int[])list.elementAt(i);
            if(next[2] < cheapest[2])
                cheapest = next;
        }

        return cheapest;
    }

    /**
     * Walks back from the target through neighbour and the closed list until it reaches the start,
     * collecting Sprite.opposite of each node's direction, then reverses the list so the result
     * runs from start to target.
     */
    private byte[] buildPath(Vector list, int node[], int sx, int sy)
    {
        if(node == null || node[0] == sx && node[1] == sy)
            return null;
        int prev[] = neighbour(node[0], node[1], node[3]);
        Vector moves = new Vector();
        moves.addElement(new Integer(Sprite.opposite(node[3])));
        for(node = null; prev[0] != sx || prev[1] != sy;)
        {
            node = findNode(prev[0], prev[1], list);
            if(node == null)
                return null;
            prev = neighbour(node[0], node[1], node[3]);
            moves.addElement(new Integer(Sprite.opposite(node[3])));
        }

        byte path[] = new byte[moves.size()];
        for(int i = 0; i < path.length; i++)
            path[i] = ((Integer)moves.elementAt(path.length - 1 - i)).byteValue();

        return path;
    }

    private static int[] findNode(int x, int y, Vector list)
    {
        int next[] = null;
        for(int i = 0; i < list.size(); i++)
        {
            next = (int[])list.elementAt(i);
            if(next[0] == x && next[1] == y)
                return next;
        }

        return null;
    }

    /**
     * Returns the tile one step against the direction: code 0 (moved left) gives x+1, 1 gives x-1,
     * 2 gives y+1, 3 gives y-1; any other code, such as the start marker 4, gives null.
     */
    public static int[] neighbour(int x, int y, int r)
    {
        switch(r)
        {
            case 0:
                return (new int[] {
                        x + 1, y
                });

            case 1:
                return (new int[] {
                        x - 1, y
                });

            case 2:
                return (new int[] {
                        x, y + 1
                });

            case 3:
                return (new int[] {
                        x, y - 1
                });
        }
        return null;
    }

    /**
     * After this, loadTileImages must run again before paint, since paint reads the buffer's size.
     */
    public final void releaseBuffer()
    {
        scrollBuffer = null;
        for(int i = 0; i < tilesets.length; i++)
        {
            TileSprite tileset = tilesets[i];
            tileset.image = null;
        }

    }

    public final void clearActorAnimations()
    {
        if(actors == null)
            return;
        for(int i = 0; i < actors.length; i++)
            actors[i].clearAnimation();

    }

    public final void loadActorAnimations()
    {
        if(actors == null)
            return;
        for(int i = 0; i < actors.length; i++)
        {
            Monster m = actors[i];
            // Only visible actors, or enabled actors of kindCode 2, get their animation set
            // loaded.
            if(m.visible || m.kindCode == 2 && m.enabled)
                m.loadAnimationSet();
        }

    }

    public final void restoreActors()
    {
        if(actors == null)
            return;
        for(int i = 0; i < actors.length; i++)
        {
            // Resets each actor to its facing animation and saved frame; a locked actor's
            // animation is mirrored and then unlocked.
            actors[i].setAnimation(actors[i].facing, actors[i].getFrameCount());
            actors[i].setFrame(actors[i].savedFrame);
            if(actors[i].animation != null && actors[i].locked)
                actors[i].animation.setMirrored(true);
            actors[i].locked = false;
        }

    }

    /**
     * Reads an unsigned count byte, then for each entry an actor id byte followed by that actor's
     * own state record; saveState writes the same layout.
     */
    public final void loadState(byte src[])
    {
        if(src == null)
            return;
        ByteArrayInputStream bais = new ByteArrayInputStream(src);
        DataInputStream dis = new DataInputStream(bais);
        int sz = 0;
        int id = 0;
        Monster m = null;
        try
        {
            sz = UiUtils.toUnsigned(dis.readByte());
            if(sz < 0)
                return;
            for(int i = 0; i < sz; i++)
            {
                // The id is read as a signed byte and matched against typeId.
                id = dis.readByte();
                m = findActorById((short)id);
                if(m != null)
                    m.loadState(dis);
            }

        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            UiUtils.closeInput(bais);
            UiUtils.closeInput(dis);
        }
    }

    /**
     * Writes the actor count as one byte, then for each actor its typeId as a byte and the bytes
     * from save(). Returns null only if writing fails.
     */
    public final byte[] saveState()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        int sz = 0;
        Monster m = null;
        try
        {
            sz = actors != null ? actors.length : 0;
            dos.writeByte(sz);
            if(sz > 0)
            {
                for(int i = 0; i < actors.length; i++)
                {
                    m = actors[i];
                    dos.writeByte(m.typeId);
                    dos.write(m.save());
                }

            }
            return baos.toByteArray();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            UiUtils.closeOutput(baos);
            UiUtils.closeOutput(dos);
        }
        return null;
    }

    /**
     * The test box is always 48 by 48 pixels from (rx, ry), checked against a 16-by-16 box at the
     * actor's position; only enabled actors with mode 3 qualify, and the first match in array
     * order is returned.
     */
    public final Monster findActorInRect(int rx, int ry, int rw, int rh, int r)
    {
        if(actors == null)
            return null;
        for(int i = 0; i < actors.length; i++)
        {
            if(actors[i] == null || !actors[i].enabled || actors[i].getMode() != 3)
                continue;
            if(UiUtils.rectsOverlap(rx, ry, 48, 48, actors[i].posX, actors[i].posY, 16, 16))
                return actors[i];
        }

        return null;
    }

    public final ScriptNode getScriptOf(Monster m)
    {
        if(m == null)
            return null;
        return loadScript(m.typeId);
    }

    /**
     * The sprite box is centred horizontally on posX with its bottom at posY + 16; e.g. width 32,
     * height 48 at (100, 200) spans x 84..116 and y 168..216, and this is tested against the view
     * rectangle.
     */
    public final boolean isVisible(Sprite p)
    {
        if(p == null)
            return false;
        int px = p.posX;
        int py = p.posY;
        return UiUtils.rectsOverlap(px - p.width / 2, py - p.height + 16, p.width, p.height, scrollX, scrollY, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Returns the first loaded animation set of an actor with this name, letting other code reuse
     * it.
     */
    public final AnimationSet findAnimationSet(String name)
    {
        if(name == null || actors == null)
            return null;
        for(int i = 0; i < actors.length; i++)
            if(actors[i] != null && actors[i].name.equals(name) && actors[i].animationSet != null)
                return actors[i].animationSet;

        return null;
    }

    public final String getMapName()
    {
        return mapName;
    }

    // reuses an image already loaded by another tileset with the same name and palette
    private Image findLoadedImage(String name, String plName)
    {
        if(tilesets == null || name == null || name.trim().length() == 0)
            return null;
        for(int i = 0; i < tilesets.length; i++)
        {
            if(tilesets[i] != null && tilesets[i].name != null && tilesets[i].image != null && tilesets[i].name.equals(name))
            {
                String pl = tilesets[i].plName;
                // Palettes match when both are null or blank after trimming, or when both are
                // present and equal.
                if((plName == null || plName.trim().length() == 0) && (pl == null || pl.trim().length() == 0)
                        || plName != null && pl != null && pl.equals(plName))
                    return tilesets[i].image;
            }
        }

        return null;
    }

    /**
     * Returns {tileset index, cell index} for a cell of layer l, or null for out-of-range
     * positions and empty or unknown tile ids.
     */
    private int[] getContentAt(int x, int y, int l)
    {
        if(l >= layers || x < 0 || x >= cols || y < 0 || y >= rows)
            return null;
        int offset = l * rows * cols << 1;
        int cell = offset + (y * cols + x << 1);
        int id = UiUtils.toUnsigned(tileData[cell]);
        int content[] = null;
        if(id != 255 && id < tilesets.length)
        {
            int r = tileData[cell + 1];
            content = new int[] {
                    id, r
            };
        }
        return content;
    }

    /**
     * Parses the map header again, skips the two ints, then reads the script table: a count byte
     * followed by one {tag byte, size int} entry per script, with the script bodies after the
     * table in the same order.
     */
    public final ScriptNode loadScript(short id)
    {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try
        {
            if(mapBytes == null)
                mapBytes = UiUtils.readResource((new StringBuffer("/map/")).append(mapId).append(".m2").toString());
            if(mapBytes == null)
                return null;

            bais = new ByteArrayInputStream(mapBytes);
            dis = new DataInputStream(bais);

            String name = dis.readUTF();
            boolean canScroll = dis.readByte() != 1;
            dis.skip(8L);
            int cntEntry = UiUtils.toUnsigned(dis.readByte());
            if(cntEntry <= 0)
                return null;

            byte tag = 0;
            int sz = 0;
            int offset = 0;
            boolean matched = false;
            int i = 0;
            do
            {
                if(i >= cntEntry)
                    break;
                tag = dis.readByte();
                sz = dis.readInt();
                // The sizes of entries before the match add up to the distance from the end of the
                // table to the matching body, e.g. tags 1, 2, 3 with sizes 40, 25, 60 give offset
                // 65 for id 3. Every entry is still read so the stream ends up at the first body.
                if(!matched)
                    if(id == tag)
                        matched = true;
                    else
                    offset += sz;
                i++;
            } while(true);
            if(matched)
            {
                dis.skip(offset);
                ScriptNode entry = ScriptNode.read(dis, null);
                // Records the id of the last script loaded in GameState, narrowed to a byte.
                GameState.lastScriptId = (byte) id;
                return entry;
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            UiUtils.closeInput(dis);
            UiUtils.closeInput(bais);
        }
        return null;
    }

}
