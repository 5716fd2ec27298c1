import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends FullCanvas implements Runnable {
    private static final String[] mainMenuLabels = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    private static final String[] menuBattle = {"\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u7cfb\u7edf\u8bbe\u7f6e", "\u9000\u51fa\u6218\u6597"};
    public SpriteAnimation heroSprite;
    public SpriteAnimation diaoEffect;
    public SpriteAnimation loadingSprite;
    public byte state;
    public static boolean paused;
    public static int frameCount;
    public static boolean flashEnabled;
    public byte[][][] mapLayers;
    public static byte battleMode;
    public static byte cursorMode;
    public byte[][] blockMap;
    public Unit selectedUnit;
    public Unit selectedUnit2;
    public Unit targetUnit;
    public static DirectGraphics dg;
    boolean inputLocked;
    boolean isPaused;
    private byte currentLine;
    private boolean menuOpen;
    private byte menuCount;
    String currentText;
    private Vector commandQueue;
    private Object[] messageArray;
    private String[] dialogLines;
    public Panel arrowSprite;
    private byte endingType;
    private byte listSize;
    private boolean firstMove;
    private byte slideOffset;
    private byte fadeStep;
    public byte chapter;
    public static byte phase;
    private boolean showHint;
    public Panel buttonSprite;
    public static Image cornerImage1;
    public static Image cornerImage2;
    private Image backgroundImage3;
    public Image cursorImage;
    public static Image cursorImageAlt;
    public Panel attackIcons;
    public static boolean battleStarted;
    private boolean canMove;
    private byte mapLevel;
    public Battlefield battlefield;
    private byte menuCursor;
    static Image digitImage;
    public Vector movePath;
    public byte[][] attackCells;
    public boolean layoutReady;
    public int menuX;
    public int menuY;
    public byte animPhase;
    public int animX;
    public int animY;
    public int infoX;
    public int infoY;
    public static int screenHeight;
    public static int screenWidth;
    private boolean firstTurn;
    MidiPlayer effectA;
    MidiPlayer eventScript;
    private int bannerOffset;
    public byte actionMode;


    private void drawSideLabels(Graphics g, String left, String right) {
        int y0 = screenHeight - 20, i0, i1;
        // Only null hides a side. An empty string still draws the icon.
        if (left != null) {
            i0 = 1;
            this.buttonSprite.drawIcon(g, 7, y0, 1, i0);
        }
        if (right != null) {
            i1 = 2;
            this.buttonSprite.drawIcon(g, screenWidth - 17 - 7, y0, 1, i1);
        }
    }

    // Draws a bordered panel; corners selects which of the four corner images are drawn.
    private static boolean drawFrame(Graphics g, DirectGraphics dg0, int x0, int y0, int w0, int h0, boolean hdFlag, boolean[] corners) {
        int x = x0;
        int y = y0;
        int w = w0;
        int h = h0;
        // The corner image is treated as square, and its width is used as its height too. In the
        // flags, 16384 and 8192 are the DirectGraphics vertical and horizontal flips and 180 is a
        // half turn, which mirrors one corner image into all four.
        Image corner = hdFlag ? cornerImage1 : cornerImage2;
        int width = corner.getWidth();
        if (!hdFlag) {
            // drawRect covers w+1 pixels, so an inset of k uses width w-2k-1 to keep both edges
            // inside the frame.
            g.setColor(2920705);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
            g.setColor(15728485);
            g.drawRect(x + 2, y + 2, w - 5, h - 5);
            g.setColor(12244787);
            g.drawRect(x + 3, y + 3, w - 7, h - 7);
            g.drawRect(x + 4, y + 4, w - 9, h - 9);
            // fillPolygon takes an ARGB colour, so its top byte sets how transparent the inner
            // fill is.
            dg0.fillPolygon(new int[]{x + 5, (x + 5) + (w - 11), (x + 5) + (w - 11), x + 5}, 0, new int[]{y + 5, y + 5, (y + 5) + (h - 11), (y + 5) + (h - 11)}, 0, 4, 1996488704);
            g.setColor(9873722);
            g.drawRect(x + 5, y + 5, w - 11, h - 11);
        }
        if (corners[0]) {
            dg0.drawImage(corner, x, y, 0, 16384);
        }
        if (corners[1]) {
            dg0.drawImage(corner, (x + w) - width, y, 0, 180);
        }
        if (corners[2]) {
            g.drawImage(corner, x, (y + h) - width, 0);
        }
        if (corners[3]) {
            dg0.drawImage(corner, (x + w) - width, (y + h) - width, 0, 8192);
        }
        // The method always returns true.
        return true;
    }

    private void drawLoading(Graphics g) {
        g.translate(0, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int x = (screenWidth / 2) - 5;
        int y = (screenHeight / 2) + 5;
        int yy = y;
        drawOutlinedText(g, "\u8bfb\u53d6\u4e2d . . . . . .", x - 5, yy - 15, 16764006, 6710886);
        this.loadingSprite.drawAndAdvance(g, x - 30, y);
    }

    private void drawMainMenu(Graphics g) {
        g.drawImage(this.backgroundImage3, 0, 0, 0);
        int x0 = (screenWidth - 100) / 2;
        int y0 = ((screenHeight - 110) / 2) + 20;
        drawFrame(g, dg, x0, y0, 100, 110, false, new boolean[]{true, true, true, true});
        int x = (screenWidth - 100) / 2;
        int y1 = y0 + 3;
        int z = y1;
        int x2 = x + 25;
        int y = z + 7;
        for (int n = 0; n < mainMenuLabels.length; n++) {
            if (n == this.menuCursor) {
                drawOutlinedText(g, mainMenuLabels[n], x2, y, 16763904, 0);
            } else {
                // Entry 1 is greyed out while canMove is false, and the entries are 15 pixels
                // apart.
                drawOutlinedText(g, mainMenuLabels[n], x2, y, n == 1 && !this.canMove ? 13421772 : 16777215, 0);
            }
            y += 15;
        }
        drawSideLabels(g, "", null);
    }

    // Draws a non-negative number digit by digit, clipping each digit out of the digit strip image.
    public static final void drawNumber(Graphics g, String text, int x, int y, int spacing) {
        if (text.startsWith("-")) {
            return;
        }
        String numText = text;
        int curX = x;
        int charIdx = 1;
        int len = numText.length();
        if (!numText.equals("0")) {
            for (int n = 0; n < len; n++) {
                int digit = Integer.parseInt(numText.substring(n, charIdx));
                int digitX = curX - (7 * digit);
                g.setClip(digitX + (7 * digit), y, 7, 10);
                g.drawImage(digitImage, digitX, y, 0);
                charIdx++;
                // The step is 7 + spacing - 1, so spacing 1 puts digits edge to edge and spacing 0
                // overlaps them by one pixel.
                curX += 7 + spacing - 1;
            }
        } else {
            g.setClip(x, y, 7, 10);
            g.drawImage(digitImage, x, y, 0);
        }
        // The clip is always reset to the full screen, so any clip the caller had set is lost.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawLabel(Graphics g, int x0, int y0, String text) {
        int x = x0 + 2;
        drawOutlinedText(g, text, x, y0 + 2, 16776960, 0);
    }

    private void drawSettingsMenu(Graphics g) throws Exception {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawFrame(g, dg, 5, 5, screenWidth - 10, screenHeight - 10, true, new boolean[]{true, true, true, true});
        int x = (screenWidth - 100) / 2;
        int y = ((screenWidth - (17 * menuBattle.length)) / 2) + 15;

        for (int i = 0; i < menuBattle.length; i++) {
            if (i == this.menuCursor) {
                drawOutlinedText(g, menuBattle[i], x + 25, y + 3, 16711680, 6710886);
            } else {
                drawOutlinedText(g, menuBattle[i], x + 25, y + 3, 16777215, 6710886);
            }
            y += 17;
        }
        drawSideLabels(g, "", null);
        drawSideLabels(g, "", "");
    }

    private void drawUnitEffect(Graphics g, int x, int y, Unit u) {
        if (u.effectKind >= 0) {
            // Kind 0 draws diaoEffect at (x, y), kind 1 draws hero sequence 1 shifted by (-5,
            // +20), and every other kind draws nothing.
            switch (u.effectKind) {
                case 0:
                    this.diaoEffect.drawAndAdvance(g, x, y);
                    return;
                case 1:
                    this.heroSprite.setSequence(1);
                    this.heroSprite.drawAndAdvance(g, x - 5, y + 20);
                    break;
                case 2:
                    return;
                default:
                    break;
            }
        }
    }

    private boolean updateUnitMove(Graphics g, Unit u) {
        switch (this.animPhase) {
            case 0:
                if (this.layoutReady) {
                    // The effect flies 12 pixels left and 6 down per frame until it reaches menuX
                    // + 10, then drifts back 4 left and 2 up per frame.
                    if (this.animX <= this.menuX + 10) {
                        this.diaoEffect.setSequence(1);
                        this.diaoEffect.drawAndAdvance(g, this.animX, this.animY + 15);
                        // The damage is level*5 cast to byte, so levels above 25 wrap, for example
                        // 26*5 = 130 becomes -126. Clearing layoutReady makes the hit land only
                        // once per flight.
                        u.takeDamage((byte) (this.selectedUnit2.level * 5));
                        this.layoutReady = false;
                        if (!battleStarted) {
                            this.eventScript.play(2, 1);
                        }
                    } else {
                        this.diaoEffect.setSequence(0);
                        this.diaoEffect.drawAndAdvance(g, this.animX, this.animY + 15);
                        this.animX -= 12;
                        this.animY += 6;
                    }
                } else {
                    this.diaoEffect.setSequence(2);
                    this.diaoEffect.drawAndAdvance(g, this.animX, this.animY + 15);
                    this.animX -= 4;
                    this.animY -= 2;
                }
                // The animation ends only when the effect has left the left edge and the unit is
                // no longer active.
                if (this.animX <= 0 && !u.active) {
                    return true;
                }
                return false;
            case 1:
                if (this.layoutReady) {
                    // The hero animation repeats until drawAndAdvance returns true. Damage is
                    // applied on that frame, after which the sprite slides off to the left.
                    this.layoutReady = !this.heroSprite.drawAndAdvance(g, this.menuX, this.menuY);
                    if (!this.layoutReady) {
                        if (!battleStarted) {
                            this.eventScript.play(2, 1);
                        }
                        u.takeDamage((byte) (this.selectedUnit2.level * 5));
                    }
                } else {
                    this.heroSprite.setSequence(1);
                    this.heroSprite.drawAndAdvance(g, this.menuX, this.menuY);
                    if (this.menuX <= 0) {
                        return true;
                    }
                    this.menuY += 2;
                    this.menuX -= 4;
                }
                return false;
            default:
                return false;
        }
    }

    private void drawTerrainIcon(Graphics g, int x, int y, int terrainType) {
        switch (terrainType) {
            case -23:
                this.attackIcons.drawIcon(g, x, y, 1, 5);
                return;
            case -22:
                this.attackIcons.drawIcon(g, x, y, 1, 2);
                return;
            case -21:
            case -20:
                return;
            case -19:
                this.attackIcons.drawIcon(g, x, y, 2, 1);
                return;
            case -18:
            case -17:
                this.attackIcons.drawIcon(g, x, y, 1, 5);
                return;
            case -16:
            case -15:
                this.attackIcons.drawIcon(g, x, y, 2, 2);
                return;
            case -14:
                this.attackIcons.drawIcon(g, x, y, 2, 5);
                return;
            case -13:
                this.attackIcons.drawIcon(g, x, y, 2, 2);
                return;
            case -12:
                this.attackIcons.drawIcon(g, x, y, 1, 5);
                return;
            case -11:
            case -10:
                this.attackIcons.drawIcon(g, x, y, 2, 2);
                return;
            case -9:
                this.attackIcons.drawIcon(g, x, y, 1, 1);
                return;
            case -8:
                this.attackIcons.drawIcon(g, x, y, 2, 3);
                return;
            case -7:
                this.attackIcons.drawIcon(g, x, y, 2, 4);
                return;
            case -6:
                this.attackIcons.drawIcon(g, x, y, 1, 4);
                return;
            case -5:
                this.attackIcons.drawIcon(g, x, y, 1, 3);
                return;
            // Codes -21 and -20 draw nothing. Any code not listed, including non-negative ones,
            // draws the same icon as -9.
            default:
                this.attackIcons.drawIcon(g, x, y, 1, 1);
                return;
        }
    }

    private void drawUnitInfo(Graphics g, DirectGraphics dg0) {
        if (dg0 == null) {
            dg0 = DirectUtils.getDirectGraphics(g);
        }
        if (this.targetUnit == null) {
            return;
        }
        DirectGraphics dg2 = dg0;
        int arrowY = screenHeight - 40;
        // Icon types -20 and -21 skip both the frame and the stats, and phase 6 skips the frame
        // and the terrain name.
        if (!(this.targetUnit.iconType == -20 || this.targetUnit.iconType == -21 || phase == 6)) {
            int i = screenHeight - 42;
            drawFrame(g, dg2, 0, i, screenWidth, 42, false, new boolean[]{true, true, true, true});
        }
        int i = arrowY + 3;
        drawTerrainIcon(g, 2, screenHeight - 65, this.targetUnit.iconType);
        if (phase != 6) {
            int i2 = this.infoX;
            int i3 = i2 - 9;
            int i4 = this.infoY;
            drawOutlinedText(g, Battlefield.terrainName((int) this.targetUnit.iconType), i3, i4 - 15, 16776960, 0);
        }
        if (this.targetUnit.iconType != -20 && this.targetUnit.iconType != -21) {
            g.setColor(16777215);
            int yy = i + 4;
            // Negative hp is shown as 0, and the level is shown one higher than the stored value.
            drawOutlinedText(g, "\u4f53\u529b:" + (this.targetUnit.hp < 0 ? 0 : (int) this.targetUnit.hp), 68, yy, 16777215, 0);
            drawOutlinedText(g, "\u6cd5\u529b:" + this.targetUnit.magic, 113, yy, 16777215, 0);
            int i5 = yy + 14;
            drawOutlinedText(g, "\u653b\u51fb:" + this.targetUnit.attack, 68, i5, 16777215, 0);
            drawOutlinedText(g, "\u7b49\u7ea7:" + (this.targetUnit.level + 1), 113, i5, 16777215, 0);
        }
    }

    // Draws text in lines of at most maxLen characters, 16 pixels apart.
    public static void drawWrappedText(Graphics g, String text, int x0, int y0, byte maxLen, int color) {
        int x = x0;
        int y = y0;
        g.setColor(color);
        while (text.length() > maxLen) {
            int width = maxLen;
            drawOutlinedText(g, text.substring(0, width), x, y, color, 0);
            y += 16;
            text = text.substring(width);
        }
        if (text.length() > 0) {
            drawOutlinedText(g, text, x, y, color, 0);
        }
    }

    public static final void drawText(Graphics g, String text, int x, int y, int foreColor, boolean outline) {
        if (outline) {
            g.setColor(0);
            // The black copy drawn one pixel down and right acts as a shadow, so it must be drawn
            // before the foreground text.
            g.drawString(text, x + 1, y + 1, 0);
        }
        g.setColor(foreColor);
        g.drawString(text, x, y, 0);
    }

    private void drawBottomBar(Graphics g, String text) {
        int y0 = screenHeight - 40;
        g.setColor(16776960);
        // Lines are wrapped at 13 characters.
        drawWrappedText(g, text, 10, y0 + 8, (byte) 13, 16776960);
        drawSoftKeyLabels(g, null, "skip");
    }

    /**
     * Only units that are not ready can act. Modes 2 and 3 also set moved or acted as a side
     * effect, and any other mode never allows an action.
     */
    private boolean canAct(Unit u) {
        switch (this.actionMode) {
            case 1:
                if (!u.ready) {
                    return true;
                }
                return false;
            case 2:
                if (!u.ready) {
                    u.moved = true;
                    return true;
                }
                return false;
            case 3:
                if (!u.ready) {
                    u.acted = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void resetScene() {
        battleStarted = false;
        boolean invalid = false;

        // Modes 1, 2 and 4 enter the battle scene and mode 11 enters mode 2. Every other mode,
        // including 3, restarts the game. The cleanup below runs in all cases.
        switch (battleMode - 1) {
            case 0:
            case 1:
            case 3:
                enterBattleScene();
                break;
            case 2:
            default:
                invalid = true;
                break;
            case 10:
                enterMode((byte) 2);
                break;
        }
        if (invalid) {
            startGame();
        }
        if (this.effectA != null) {
            this.effectA.prepare(0);
            this.effectA.stop2();
        }
        this.effectA = null;
        this.messageArray = null;
        this.commandQueue = null;
        this.showHint = true;
    }

    private void moveUnit(Unit unit, Unit target) {
        // The facing must be set first because getDamage reads attacker.facing to pick the damage
        // tier.
        unit.facing = Battlefield.relationOf((byte) unit.cellX, (byte) unit.cellY, (byte) target.cellX, (byte) target.cellY);
        unit.attackTarget(false, target, (byte) getDamage(unit, target));
        this.state = 10;
    }

    private boolean tryMoveTo(byte[] cell, Unit unit, Unit target) {
        int blockIndex;
        if (cell == null) {
            return false;
        }
        // If the cell is in blockMap and is the unit's own cell, the unit attacks without moving.
        // Otherwise a route is searched.
        if ((blockIndex = indexOfCell(this.blockMap, cell[0], cell[1])) > -1 && cell[0] == unit.cellX && cell[1] == unit.cellY) {
            unit.setLocked(false);
            moveUnit(unit, target);
            return true;
        } else if (blockIndex <= -1 || (this.movePath = findRoute(blockIndex, (byte) 7)) == null) {
            return false;
        }
        return true;
    }

    private void enterStage() throws Exception {
        this.battlefield.clear();
        this.menuCursor = (byte) 0;
        enterState((byte) 5);
    }

    private static void drawFrameAt(Graphics g, int x, int y, int w, int h) {
        drawFrame(g, dg, x, y, w, h, false, new boolean[]{true, true, true, true});
    }

    private void enterMode(byte mode) {
        this.endingType = (byte) 0;
        this.listSize = mode;
        cursorMode = 12;
        initFade(true);
    }

    private void enterBattleScene() {
        phase = 13;
        initFade(true);
    }

    private void retryTurn() throws Exception {
        // The chapter is capped at 2, and below that each retry advances it and re-enters state 2.
        if (this.chapter >= (byte) 2) {
            enterMode((byte) 2);
        } else {
            this.chapter = (byte) (this.chapter + 1);
            enterState((byte) 2);
        }
        this.showHint = false;
    }

    private void enterWinScene() {
        cursorMode = 5;
        this.eventScript.play(9, 1);
        initFade(true);
    }

    private void enterLoseScene() {
        cursorMode = 6;
        this.eventScript.play(8, 1);
        this.bannerOffset = 20;
        initFade(true);
    }

    private byte[][] computeReachable(byte x, byte y, byte team, byte exclude) {
        byte[] nbr;
        int n = 0;
        int i = 0;
        // With exclude 0 a single step is taken from (x, y). Otherwise the start first moves one
        // neighbour over, and slot 0 stays null while slots 1 and 2 are filled.
        byte[][] path = new byte[(exclude == (byte) 0 ? 1 : 3)][];
        i = exclude == (byte) 0 ? 0 : 1;
        if (exclude != (byte) 0) {
            nbr = this.battlefield.findNeighbor(x, y, team, true);
            x = nbr[0];
            y = nbr[1];
        }
        n = i;
        while (n < path.length) {
            byte fromX = n == i ? x : path[n - 1][0];
            byte fromY = n == i ? y : path[n - 1][1];
            if ((nbr = this.battlefield.findNeighbor(fromX, fromY, team, true)) == null) {
                break;
            } else if (this.battlefield.isBlocked(nbr[0], nbr[1], false, false)) {
                break;
            } else {
                path[n] = nbr;
                // Each accepted tile is marked occupied, so the next findNeighbor call does not
                // pick it again. A stop leaves the remaining slots null.
                this.battlefield.occupied[nbr[0]][nbr[1]] = (byte) 1;
                n++;
            }
        }
        return path;
    }

    // Scores the four neighbouring tiles and returns the step data of the cheapest free one.
    private byte[] chooseBestStep(byte fromX, byte fromY, byte team, byte exclude, byte mapWidth, Vector visited) {
        byte[][] paths;
        byte[] result;
        int[] scores = new int[4];
        byte[][] dirs = new byte[4][];
        paths = new byte[4][];
        int best = 0;
        int i = 0;
        while (i < 4) {
            dirs[i] = neighborTile(fromX, fromY, (byte) i, mapWidth);
            if (dirs[i] != null) {
                byte nx = dirs[i][0];
                byte ny = dirs[i][1];
                // A score of 2*mapWidth marks a direction as unusable. The tile remembered from
                // the first move is penalised once only, because firstTurn is cleared here.
                if (this.firstTurn && nx == this.slideOffset && ny == this.fadeStep) {
                    scores[i] = mapWidth + mapWidth;
                    this.firstTurn = false;
                } else if (visited.contains(new StringBuffer().append(nx).append("").append(ny).toString())) {
                    scores[i] = mapWidth + mapWidth;
                } else {
                    byte[] tmp = null;
                    try {
                        tmp = this.attackCells[(mapWidth * ny) + nx];
                        result = tmp;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return null;
                    }
                    if (result == null || this.battlefield.isBlocked(result[0], result[1], false, false)) {
                        scores[i] = mapWidth + mapWidth;
                    } else {
                        paths[i] = new byte[4];
                        paths[i][0] = result[0];
                        paths[i][1] = result[1];
                        paths[i][2] = nx;
                        paths[i][3] = ny;
                        scores[i] = pathCost(nx, ny, team, exclude, fromX, fromY);
                    }
                }
            } else {
                scores[i] = mapWidth + mapWidth;
            }
            i++;
        }
        // The strict < keeps the lowest index on ties. If every direction is marked unusable,
        // index 0 wins and its paths entry is null.
        int best2 = scores[0];
        i = 0;
        int i2 = 0;
        while (i2 < 4) {
            if (scores[i2] < best2) {
                best = i2;
                best2 = scores[i2];
            }
            i2++;
        }
        // Only the first call records its chosen tile, which a later call with firstTurn set then
        // penalises.
        if (this.firstMove) {
            this.slideOffset = dirs[best][0];
            this.fadeStep = dirs[best][1];
            this.firstMove = false;
        }
        return paths[best];
    }

    private static byte[] directionOffsets(byte dir) {
        byte[] result = new byte[2];
        switch (dir) {
            case 0:
            case 1:
                // Directions 0 and 1 give {2, 3}, directions 2 and 3 give {0, 3}, and any other
                // value gives {0, 0}.
                result[0] = 2;
                result[1] = 3;
                break;
            case 2:
            case 3:
                result[0] = 0;
                result[1] = 3;
                break;
        }
        return result;
    }

    private static int getDamage(Unit attacker, Unit defender) {
        byte dir;
        // The damage uses integer division. With attack 7 the tiers give 7, 3 and 2, and any other
        // tier gives 0.
        switch (dir = Battlefield.tierBetween(attacker.facing, defender.facing)) {
            case 0:
                return attacker.attack;
            case 1:
                return attacker.attack / 2;
            case 2:
                return attacker.attack / 3;
            default:
                return 0;
        }
    }

    // Neighbouring tile in direction dir (0 up, 1 down, 2 left, 3 right), or null at the map edge.
    private static byte[] neighborTile(byte x, byte y, byte dir, byte mapCols) {
        switch (dir) {
            case 0:
                if (y > 0) {
                    return new byte[]{x, (byte) (y - 1)};
                }
                break;
            case 1:
                if (y < (mapCols * mapCols) - mapCols) {
                    return new byte[]{x, (byte) (y + 1)};
                }
                break;
            case 2:
                if (x % mapCols > 0) {
                    return new byte[]{(byte) (x - 1), y};
                }
                break;
            case 3:
                if (x % mapCols < mapCols - 1) {
                    return new byte[]{(byte) (x + 1), y};
                }
                break;
        }
        return null;
    }

    private Vector collectTargets(Unit attacker, byte fallbackX, byte fallbackY) {
        selectMoveRange(attacker, (byte) 7);
        Vector targets = null;
        int goalIdx = indexOfCell(this.blockMap, fallbackX, fallbackY);
        targets = findRoute(goalIdx, (byte) 7);
        return targets;
    }

    // Collects up to extent tiles in a line centred on (x, y), stopping each side at the first unusable tile.
    private byte[][] lineTiles(byte x, byte y, int extent, boolean vertical) {
        int n = 0;
        byte[] tmp = null;
        byte[][] cells = new byte[extent][];
        byte farLeft = (byte) (extent / 2);
        byte midIdx = farLeft;
        byte farRight = farLeft;
        cells[extent / 2] = new byte[]{x, y};
        byte[] leftBuf = new byte[]{x, y};
        byte[] rightBuf = new byte[]{x, y};
        while (n < midIdx) {
            farRight = (byte) (farRight + 1);
            farLeft = (byte) (farLeft - 1);
            if (leftBuf != null && (tmp = this.battlefield.findNeighbor(leftBuf[0], leftBuf[1], (byte) (vertical ? 3 : 1), false)) != null && tmp[2] < (byte) 2) {
                cells[farRight] = new byte[2];
                cells[farRight][0] = tmp[0];
                cells[farRight][1] = tmp[1];
                leftBuf[0] = tmp[0];
                leftBuf[1] = tmp[1];
            } else {
                leftBuf = null;
            }
            if (rightBuf != null && (tmp = this.battlefield.findNeighbor(rightBuf[0], rightBuf[1], (byte) (vertical ? 2 : 0), false)) != null && tmp[2] < (byte) 2) {
                cells[farLeft] = new byte[2];
                cells[farLeft][0] = tmp[0];
                cells[farLeft][1] = tmp[1];
                rightBuf[0] = tmp[0];
                rightBuf[1] = tmp[1];
            } else {
                rightBuf = null;
            }
            n++;
        }
        return cells;
    }

    // Builds a diamond of tiles around the unit in a size x size grid.
    private byte[][] rangeTiles(Unit unit, byte size) {
        byte[][] ring = new byte[(size * size)][];
        byte[][] axis = lineTiles((byte) unit.cellX, (byte) unit.cellY, size, true);
        for (int n = 0; n < size; n++) {
            int idx = (size * (size / 2)) + n;
            if (axis[n] != null) {
                ring[idx] = new byte[2];
                ring[idx][0] = axis[n][0];
                ring[idx][1] = axis[n][1];
            }
        }
        int i = 3;
        int n = 1;
        while (n < size - 1) {
            int i2 = (size / 2) - (i / 2);
            int centre = (size * (size / 2)) + n;
            if (ring[centre] != null) {
                byte[][] line = lineTiles(ring[centre][0], ring[centre][1], i, false);
                for (int i3 = i2; i3 < i2 + i; i3++) {
                    int idx = (i3 * size) + n;
                    if (line[i3 - i2] != null) {
                        ring[idx] = new byte[2];
                        ring[idx][0] = line[i3 - i2][0];
                        ring[idx][1] = line[i3 - i2][1];
                    }
                }
            }
            // The run widens by 2 until the middle column and narrows by 2 after it.
            if (n >= size / 2) {
                i -= 2;
            } else {
                i += 2;
            }
            n++;
        }
        return ring;
    }

    /**
     * Returns null if anything throws, and in that case close is not reached.
     */
    public static String decryptText(String key, String source) {
        String tmp2 = null;
        try {
            Cipher cipher = new Cipher();
            cipher.setKey(key);
            tmp2 = Cipher.decrypt(source);
            cipher.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tmp2;
    }

    private Unit findUnitAt(byte tx, byte ty) {
        Unit found = null;

        int n;
        for (n = 0; n < this.battlefield.units.size(); n++) {
            found = (Unit) this.battlefield.units.elementAt(n);
            if (tx == found.cellX && ty == found.cellY) {
                return found;
            }
        }
        // Enemies are searched only when selectedUnit2 has effect kind 2, and selectedUnit2's own
        // cell is skipped.
        if (this.selectedUnit2.effectKind == 2) {
            for (n = 0; n < this.battlefield.enemies.size(); n++) {
                found = (Unit) this.battlefield.enemies.elementAt(n);
                if (tx == found.cellX && ty == found.cellY && (tx != this.selectedUnit2.cellX || ty != this.selectedUnit2.cellY)) {
                    return found;
                }
            }
            return null;
        }

        return null;
    }

    public final void hideNotify() {
        // MIDP calls hideNotify when the canvas leaves the display, so the scripts stop while it
        // is hidden.
        stopScripts();
    }

    private void enterMenu(String[] labels) {
        this.targetUnit = null;
        phase = (byte) 3;
        this.currentLine = (byte) 0;

        this.dialogLines = labels;
        this.inputLocked = false;
        this.menuCount = (byte) this.dialogLines.length;
        this.menuOpen = true;
        this.isPaused = true;

        loadNextDialogLine();
    }

}
