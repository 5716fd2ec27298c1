import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle map, its units and the camera. The map is a staggered diamond grid: cell (x, y) has
 * the top-left corner of its tileWidth x tileHeight diamond at map pixel
 * (x * tileWidth + (y odd ? tileWidth / 2 : 0), y * tileHeight / 2). The screen position adds
 * offsetX and offsetY, and a raised cell is lifted by heightLevels[heightMap[y * columns + x]].
 * Directions are the four diagonals: 0 up-left, 1 down-right, 2 down-left, 3 up-right.
 */
public final class Battlefield {
    /** Every unit of the loaded chapter, keyed by the decimal text of its id ("-5"). */
    public static Hashtable units = new Hashtable();

    /** The x extent. */
    public int columns;
    /** The y extent. */
    public int rows;
    public int tileWidth;
    public int tileHeight;
    public int offsetX;
    public int offsetY;
    /** Pixel lift of each height level. */
    public byte[] heightLevels;
    /** Height level per cell, [y * columns + x]; -1 is flat. */
    public byte[] heightMap;
    /** Unit id per cell, [y * columns + x]; -128 is empty. */
    public byte[] unitGrid;
    /** Range marks, [x][y]; 1 is marked. */
    public byte[][] marks;
    /** Trap kind per cell, [x][y]; 0 is none. */
    public byte[][] traps;
    public Vector playerUnits = new Vector();
    public Vector enemyUnits = new Vector();
    /** The fight view: paint draws the units only, over the canvas's fade. */
    public boolean fightMode;
    /** The camera is still scrolling to the cell of a scrollTo(.., false). */
    public boolean scrolling;
    /** Requests for the next paint: draw the range marks, draw the cursor. paint clears them. */
    public boolean showMarks;
    public boolean showCursor;
    public boolean overlayActive;
    public boolean eventPending;
    public boolean eventRunning;

    final BattleCanvas canvas;
    private byte chapter;
    /** Tile frame per cell, [y * columns + x]; -1 is void. */
    private byte[] tiles;
    /** Frames from this one on are obstacles. */
    private byte firstSolid;
    private Image tileImage;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private int targetOffsetX;
    private int targetOffsetY;

    public Battlefield(BattleCanvas canvas) {
        this.canvas = canvas;
        setViewport(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
    }

    /** Drops the units, the camera offset and the per-frame flags before a load. */
    public void reset() {
        units.clear();
        playerUnits.removeAllElements();
        enemyUnits.removeAllElements();
        offsetX = 0;
        offsetY = 0;
        fightMode = false;
        scrolling = false;
        showMarks = false;
        showCursor = false;
        overlayActive = false;
    }

    /** loadMapData creates the units of this chapter only. */
    public void setChapter(byte chapter) {
        this.chapter = chapter;
    }

    /**
     * Reads a map, /res/N.mpd, and creates the units the chapter set by setChapter places on it.
     * Big-endian, as DataInputStream reads it:
     *
     * <pre>
     * u1 columns, u1 rows, u1 tileWidth, u1 tileHeight
     * s1 firstSolid                tile frames from this one on are obstacles
     * u1 L, s1[L] heightLevels     pixel lift of each height level
     * s1[columns*rows] tiles       tile frame per cell, row by row (y * columns + x); -1 void
     * s1[columns*rows] heightMap   height level per cell; -1 flat
     * u1 B                         then B unit lists, one per chapter played on this map:
     *   u1 chapter, u1 N, then N records of 16 bytes:
     *     s1 id, u1 side (0 player, 1 enemy, 2 neither), u1 x, u1 y, u1 facing, u1 level,
     *     s2 hp, s2 energy, s2 attack, s1 trapId (-1 none, 1..3), s1 petId (-1 none, 0 eagle,
     *     1 panda), u1 hasSkill (0/1), u1 attackRange
     * </pre>
     *
     * Every unit starts with 0 exp. The lists of other chapters are skipped.
     */
    public void loadMapData(BattleCanvas canvas, String path) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        columns = in.readUnsignedByte();
        rows = in.readUnsignedByte();
        tileWidth = in.readUnsignedByte();
        tileHeight = in.readUnsignedByte();
        firstSolid = in.readByte();
        heightLevels = readBytes(in, in.readUnsignedByte());
        tiles = readBytes(in, columns * rows);
        heightMap = readBytes(in, columns * rows);
        marks = new byte[columns][rows];
        traps = new byte[columns][rows];
        unitGrid = new byte[columns * rows];
        for (int lists = in.readUnsignedByte(); lists > 0; lists--) {
            int listChapter = in.readUnsignedByte();
            int count = in.readUnsignedByte();
            if (listChapter != chapter) {
                readBytes(in, count * 16);
                continue;
            }
            for (int i = 0; i < count; i++) {
                new Unit(this, in);
            }
        }
        in.close();
        // The enemy AI looks at its lockedTarget first, so every unit needs one of the other side.
        lockTargets(playerUnits, enemyUnits);
        lockTargets(enemyUnits, playerUnits);
        placeUnits();
    }

    /**
     * Reads /res/N.bin, the tile art of the map: u1 S, then S UTF image paths, one tile set each.
     * Each image is a strip of tileWidth x tileHeight frames, frame i at x = i * tileWidth. set
     * picks the image. With restore, the player units then take back their saved state.
     */
    public void loadTiles(String path, byte set, boolean restore) throws Exception {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        in.readUnsignedByte();
        String image = null;
        for (int i = 0; i <= set; i++) {
            image = in.readUTF();
        }
        in.close();
        tileImage = Image.createImage(image);
        if (restore) {
            for (int i = 0; i < playerUnits.size(); i++) {
                ((Unit) playerUnits.elementAt(i)).loadState();
            }
        }
    }

    private static void lockTargets(Vector side, Vector other) {
        for (int i = 0; i < side.size() && !other.isEmpty(); i++) {
            ((Unit) side.elementAt(i)).lockedTarget = (Unit) other.elementAt(0);
        }
    }

    /** Rebuilds unitGrid from the units' cells. */
    private void placeUnits() {
        for (int i = 0; i < unitGrid.length; i++) {
            unitGrid[i] = -128;
        }
        for (Enumeration e = units.elements(); e.hasMoreElements(); ) {
            Unit unit = (Unit) e.nextElement();
            unitGrid[unit.tileY * columns + unit.tileX] = unit.id;
        }
    }

    /** The rectangle scrollTo centres cells in. */
    public void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Puts the camera on a cell, centring it in the viewport: at once, or with instant false by
     * scrolling there in tick until it arrives.
     */
    public void scrollTo(int x, int y, boolean instant) {
        targetOffsetX = viewX + viewWidth / 2 - (x * tileWidth + (y & 1) * tileWidth / 2 + tileWidth / 2);
        targetOffsetY = viewY + viewHeight / 2 - (y * tileHeight / 2 + tileHeight / 2);
        scrolling = !instant;
        if (instant) {
            offsetX = targetOffsetX;
            offsetY = targetOffsetY;
        }
    }

    /** One frame: scrolls the camera, advances every unit and rebuilds unitGrid. */
    public void tick() {
        if (scrolling) {
            offsetX += Math.max(-8, Math.min(8, targetOffsetX - offsetX));
            offsetY += Math.max(-8, Math.min(8, targetOffsetY - offsetY));
            scrolling = offsetX != targetOffsetX || offsetY != targetOffsetY;
        }
        for (Enumeration e = units.elements(); e.hasMoreElements(); ) {
            ((Unit) e.nextElement()).update();
        }
        placeUnits();
    }

    /**
     * Draws the tiles, traps, range marks (when showMarks), units and the canvas's cursor (when
     * showCursor). In fightMode only the units are drawn, over whatever the canvas has drawn.
     */
    public void paint(Graphics g, DirectGraphics dg) {
        if (!fightMode) {
            g.setColor(0);
            g.fillRect(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            // Back to front, so a raised cell covers the cells behind it.
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    int frame = tiles[y * columns + x];
                    int sx = screenX(x, y);
                    int sy = screenY(x, y);
                    if (frame < 0 || sx > BattleCanvas.screenWidth || sx + tileWidth < 0 || sy > BattleCanvas.screenHeight
                            || sy + tileHeight + 16 < 0) {
                        continue;
                    }
                    int lift = lift(x, y);
                    if (lift > 0) {
                        // The two front faces of the raised block, down to the ground.
                        int midX = sx + tileWidth / 2;
                        int midY = sy + tileHeight / 2;
                        int bottom = sy + tileHeight;
                        g.setColor(0x5a4630);
                        g.fillTriangle(sx, midY, midX, bottom, midX, bottom + lift);
                        g.fillTriangle(sx, midY, midX, bottom + lift, sx, midY + lift);
                        g.setColor(0x3c2e20);
                        g.fillTriangle(sx + tileWidth, midY, midX, bottom, midX, bottom + lift);
                        g.fillTriangle(sx + tileWidth, midY, midX, bottom + lift, sx + tileWidth, midY + lift);
                    }
                    g.drawRegion(tileImage, frame * tileWidth, 0, tileWidth, tileHeight, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
                }
            }
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    int sx = screenX(x, y);
                    int sy = screenY(x, y);
                    if (showMarks && marks[x][y] == 1) {
                        g.setColor(0x4878f0);
                        g.fillTriangle(sx + tileWidth / 2, sy + 2, sx + tileWidth - 4, sy + tileHeight / 2, sx + 4, sy + tileHeight / 2);
                        g.fillTriangle(sx + tileWidth / 2, sy + tileHeight - 2, sx + tileWidth - 4, sy + tileHeight / 2, sx + 4,
                                sy + tileHeight / 2);
                    }
                    if (traps[x][y] != 0) {
                        canvas.trapIcons.drawCell(g, sx + 1, sy + 2, 1, traps[x][y]);
                    }
                }
            }
        }
        // Units from back to front.
        Unit[] sorted = new Unit[units.size()];
        int count = 0;
        for (Enumeration e = units.elements(); e.hasMoreElements(); ) {
            Unit unit = (Unit) e.nextElement();
            int at = count++;
            while (at > 0 && sorted[at - 1].pixelY > unit.pixelY) {
                sorted[at] = sorted[at - 1];
                at--;
            }
            sorted[at] = unit;
        }
        for (int i = 0; i < count; i++) {
            Unit unit = sorted[i];
            unit.draw(g, unit.pixelX + offsetX, unit.pixelY + offsetY - unit.elevation, unit.facing, false);
        }
        if (!fightMode && showCursor) {
            canvas.drawCursor(g);
        }
        showMarks = false;
        showCursor = false;
        overlayActive = false;
    }

    private int screenX(int x, int y) {
        return x * tileWidth + (y & 1) * tileWidth / 2 + offsetX;
    }

    private int screenY(int x, int y) {
        return y * tileHeight / 2 + offsetY - lift(x, y);
    }

    /** Pixel lift of a cell. */
    int lift(int x, int y) {
        int level = heightMap[y * columns + x];
        return level >= 0 ? heightLevels[level] : 0;
    }

    /**
     * True off the map, on a void cell, on an obstacle (unless for the cursor), and, with
     * unitsBlock, on a cell that holds a unit.
     */
    public boolean isBlocked(int x, int y, boolean unitsBlock, boolean cursor) {
        if (x < 0 || y < 0 || x >= columns || y >= rows) {
            return true;
        }
        int cell = y * columns + x;
        if (tiles[cell] < 0 || tiles[cell] >= firstSolid && !cursor) {
            return true;
        }
        return unitsBlock && unitGrid[cell] != -128;
    }

    /**
     * The neighbour of (x, y) in direction dir as {x, y, climb}, or null off the map. climb is the
     * height-level difference, and 2 for a void cell or an obstacle. The last argument is not
     * used.
     */
    public byte[] adjacentTile(int x, int y, int dir, boolean flag) {
        int odd = y & 1;
        int nx = dir == 0 || dir == 2 ? x - 1 + odd : x + odd;
        int ny = dir == 0 || dir == 3 ? y - 1 : y + 1;
        if (nx < 0 || ny < 0 || nx >= columns || ny >= rows) {
            return null;
        }
        int cell = ny * columns + nx;
        int climb = tiles[cell] < 0 || tiles[cell] >= firstSolid ? 2 : Math.abs(heightMap[cell] - heightMap[y * columns + x]);
        return new byte[]{(byte) nx, (byte) ny, (byte) climb};
    }

    public Unit unitById(int id) {
        return (Unit) units.get("" + id);
    }

    /**
     * The direction from one cell toward another, along the diagonal that closes more of the
     * distance. In the diagonal frame a = x + (y + 1) / 2, b = x - y / 2, directions 0 and 1 step
     * a by -1 and +1, and 2 and 3 step b by -1 and +1.
     */
    public static byte direction(int x1, int y1, int x2, int y2) {
        int da = x2 + (y2 + 1) / 2 - (x1 + (y1 + 1) / 2);
        int db = x2 - y2 / 2 - (x1 - y1 / 2);
        if (Math.abs(da) >= Math.abs(db)) {
            return (byte) (da < 0 ? 0 : 1);
        }
        return (byte) (db < 0 ? 2 : 3);
    }

    public static byte opposite(int dir) {
        return (byte) (dir ^ 1);
    }

    /** 0 when both face the same way (a hit from behind), 2 face to face, else 1 (the side). */
    public static byte tierBetween(int attackerFacing, int defenderFacing) {
        if (attackerFacing == defenderFacing) {
            return 0;
        }
        return (byte) (opposite(attackerFacing) == defenderFacing ? 2 : 1);
    }

    /** The name shown for a unit id. */
    public static String getName(int id) {
        switch (id) {
            case -5:
                return "光明";
            case -6:
                return "努傀";
            case -7:
                return "努儡";
            case -9:
                return "无极";
            case -11:
                return "尸人";
            case -12:
            case -17:
            case -18:
                return "皇城兵";
            case -10:
            case -13:
            case -15:
            case -16:
                return "骷髅兵";
            case -14:
                return "情怡";
            case -19:
                return "修罗";
            case -20:
            case -21:
                return "稻草人";
            case -22:
                return "幻灭";
            default:
                return "怪物";
        }
    }

    /** Reads exactly n bytes. */
    public static byte[] readBytes(DataInputStream in, int n) throws IOException {
        byte[] bytes = new byte[n];
        in.readFully(bytes);
        return bytes;
    }
}
